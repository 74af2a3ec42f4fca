package app.filedecoder;

import java.io.File;

import n6.i_2;

/**
 * Resource holding a File, passing it straight to the superclass.
 */
public class FileResource extends i_2 {

    public FileResource(File file) {
        super(file);
    }
}
