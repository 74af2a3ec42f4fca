/*
 * Glide decoder that accepts every File source and wraps it unchanged in a FileResource, ignoring
 * the requested width, height and options. handles and decode cast the source to File, so a source
 * of another type throws ClassCastException.
 */
package app.filedecoder;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.File;

public class FileDecoder implements ResourceDecoder {

    @Override
    public boolean handles(Object source, Options options) {
        return handlesFile(((File) source), options);
    }

    @Override
    public Resource decode(Object source, int width, int height, Options options) {
        return decodeFile(((File) source), width, height, options);
    }

    public Resource decodeFile(File file, int width, int height, Options options) {
        return new FileResource(file);
    }

    public boolean handlesFile(File file, Options options) {
        return true;
    }
}
