/*
 * Wraps a non-null byte array as a Glide Resource and reports the array's length as its size;
 * recycle does nothing, so the array is left to the garbage collector.
 */
package app.buffer;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.engine.Resource;

public class ByteArrayResource implements Resource<byte[]> {
    public final byte[] bytes;

    public ByteArrayResource(byte[] bytes) {
        this.bytes = Preconditions.checkNotNull(bytes);
    }

    @Override
    public byte[] get() {
        return bytes;
    }

    @Override
    public void recycle() {
    }

    @Override
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    public int getSize() {
        return bytes.length;
    }
}
