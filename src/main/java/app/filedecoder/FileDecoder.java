package app.filedecoder;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.File;

/**
 * Decoder that accepts any File handed to it and wraps it unchanged, so every file source this is
 * registered for resolves to a FileResource.
 */
public class FileDecoder implements ResourceDecoder {

    @Override
    public boolean handles(Object e, Options loader) {
        // The cast throws ClassCastException if the caller passes anything other than a File.
        return handlesFile(((File) e), loader);
    }

    @Override
    public Resource decode(Object e, int width, int height, Options loader) {
        return decodeFile(((File) e), width, height, loader);
    }

    public Resource decodeFile(File file, int width, int height, Options loader) {
        // Width and height are ignored; the file is returned as-is with no scaling or reading.
        return new FileResource(file);
    }

    public boolean handlesFile(File file, Options loader) {
        // Accepts every file unconditionally, including ones that do not exist.
        return true;
    }
}
