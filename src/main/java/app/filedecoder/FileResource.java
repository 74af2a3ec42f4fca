/*
 * Glide resource that holds a File unchanged through SimpleResource.
 */
package app.filedecoder;

import java.io.File;

import com.bumptech.glide.load.resource.SimpleResource;

public class FileResource extends SimpleResource {

    public FileResource(File file) {
        super(file);
    }
}
