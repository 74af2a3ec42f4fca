package app.filedecoder;

import f6.h_2;
import f6.j_2;

import h6.v_2;

import java.io.File;

/**
 * Decoder that accepts any File handed to it and wraps it unchanged, so every file source this is
 * registered for resolves to a FileResource.
 */
public class FileDecoder implements j_2 {

    @Override
    public boolean a(Object e, h_2 loader) {
        // The cast throws ClassCastException if the caller passes anything other than a File.
        return handlesFile(((File) e), loader);
    }

    @Override
    public v_2 b(Object e, int width, int height, h_2 loader) {
        return decodeFile(((File) e), width, height, loader);
    }

    public v_2 decodeFile(File file, int width, int height, h_2 loader) {
        // Width and height are ignored; the file is returned as-is with no scaling or reading.
        return new FileResource(file);
    }

    public boolean handlesFile(File file, h_2 loader) {
        // Accepts every file unconditionally, including ones that do not exist.
        return true;
    }
}
