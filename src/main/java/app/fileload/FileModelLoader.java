/*
 * Glide decoder that passes a File through unchanged, wrapping it in a FileResource so that Glide
 * delivers the file itself rather than a decoded image.
 */
package app.fileload;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import android.support.annotation.NonNull;

import java.io.File;

/**
 * 将给定的 File 直接解码为 File 资源
 */
public class FileModelLoader implements ResourceDecoder<File, File> {
    /**
     * Width, height and options are ignored, so the result is always the same file.
     */
    @Override
    public Resource<File> decode(@NonNull File model, int width, int height, @NonNull Options options) {
        return new FileResource(model);
    }
    @Override
    public boolean handles(@NonNull File model, @NonNull Options options) {
        return true;
    }
}
