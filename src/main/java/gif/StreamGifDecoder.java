/*
 * Glide resource decoder that accepts an InputStream only when animation is enabled and the header
 * parsers identify the data as GIF. decode then buffers the whole stream into memory and passes it
 * as a ByteBuffer to the wrapped decoder. handles and decode receive Object sources and cast them
 * to InputStream, so any other source type fails with ClassCastException.
 */
package gif;

import android.util.Log;

import com.bumptech.glide.load.ImageHeaderParser;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class StreamGifDecoder implements ResourceDecoder {

    public final List parsers;
    public final ResourceDecoder byteBufferDecoder;
    public final ArrayPool arrayPool;

    public StreamGifDecoder(List parsers, ResourceDecoder byteBufferDecoder, ArrayPool arrayPool) {
        this.parsers = parsers;
        this.byteBufferDecoder = byteBufferDecoder;
        this.arrayPool = arrayPool;
    }

    @Override
    public boolean handles(Object source, Options options) throws IOException {
        return isGif((InputStream) source, options);
    }

    @Override
    public Resource decode(Object source, int width, int height, Options options) throws IOException {
        return decode((InputStream) source, width, height, options);
    }

    /**
     * Reads in 16 KiB chunks until read returns -1, so the whole stream ends up in one array. An
     * empty stream yields an empty array, not null.
     */
    public static byte[] readStream(InputStream is) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(16384);
        try {
            byte[] buf = new byte[16384];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        } catch (IOException e) {
            // A read failure is logged when warnings are loggable, and the method returns null.
            if (Log.isLoggable("StreamGifDecoder", Log.WARN)) {
                Log.w("StreamGifDecoder", "Error reading data from stream", e);
            }
            return null;
        }
        return out.toByteArray();
    }

    public Resource decode(InputStream is, int width, int height, Options options) throws IOException {
        byte[] data = readStream(is);
        // A null array means the read failed, so null is returned instead of calling the wrapped
        // decoder.
        if (data == null) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        return this.byteBufferDecoder.decode(buffer, width, height, options);
    }

    public boolean isGif(InputStream is, Options options) throws IOException {
        // When DISABLE_ANIMATION is set, the stream is not read at all and false is returned.
        // Otherwise the parsers are tried with the shared ArrayPool, and only an ImageType of GIF
        // counts.
        if (!options.get(com.bumptech.glide.load.resource.gif.GifOptions.DISABLE_ANIMATION).booleanValue()) {
            return com.bumptech.glide.load.ImageHeaderParserUtils.getType(this.parsers, is, this.arrayPool) == ImageHeaderParser.ImageType.GIF;
        }
        return false;
    }
}
