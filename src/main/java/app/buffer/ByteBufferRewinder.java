/*
 * Lets Glide reread a ByteBuffer by resetting its position to zero before each use; the nested
 * Factory builds one of these for any ByteBuffer data.
 */
package app.buffer;

import com.bumptech.glide.load.data.DataRewinder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferRewinder implements DataRewinder {
    public final ByteBuffer buffer;

    public ByteBufferRewinder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public ByteBuffer rewindAndGet() {
        ((Buffer) buffer).position(0);
        // Only the position is reset, not the limit. The Buffer cast makes the call bind to
        // Buffer.position, which also works on runtimes where ByteBuffer has no override of its
        // own.
        return buffer;
    }

    public static class Factory implements DataRewinder.Factory {

        @Override
        public Class getDataClass() {
            return ByteBuffer.class;
        }


        @Override
        public DataRewinder build(Object data) {
            // Data of any other type fails the cast with a ClassCastException.
            return build((ByteBuffer) data);
        }

        public DataRewinder build(ByteBuffer data) {
            return new ByteBufferRewinder(data);
        }
    }
}
