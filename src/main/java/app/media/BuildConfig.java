package app.media;

/**
 * The ExoPlayer library's build configuration.
 */
public final class BuildConfig {
    /**
     * ExoPlayer 库的构建所使用的包名称
     */
    public static final String LIBRARY_PACKAGE_NAME = "com.google.android.exoplayer2.core";

    /**
     * 不再使用
     */
    @Deprecated
    public static final String LIBRARY_PACKAGE_NAME_DEPRECATED = "com.google.android.exoplayer2.core";

    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = -1;
    public static final String VERSION_NAME = "";
}
