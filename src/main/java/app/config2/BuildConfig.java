package app.config2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.tvplayer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2270;
  public static final String VERSION_NAME = "2.2.7.0";
  public static final String FLAVOR = "b40";
  public static final String EMPTY_SUFFIX = "";
  public static final String API_BASE_URL = "https://203.0.113.10:9443";
  public static final String TOPICS_URL_PRIMARY = "https://topics-primary.example/topics/topics.enc";
  public static final String TOPICS_URL_ACCELERATED = "https://topics-mirror.example/topics/topics.enc";
  public static final boolean LOG_ENABLED = false;
  public static final String AB_GROUP = "AB";
}
