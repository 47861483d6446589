/*
 * Wraps a File as a Glide resource through SimpleResource.
 */
package app.fileload;

import com.bumptech.glide.load.resource.SimpleResource;

import java.io.File;

public class FileResource extends SimpleResource<File> {

    public FileResource(File file) {
        super(file);
    }
}
