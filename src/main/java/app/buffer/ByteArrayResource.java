package app.buffer;

import app.keys.Preconditions;

import app.resource.ResourceHandle;

/**
 * Wraps a byte array as a resource whose size is its length in bytes, e.g. 1024 for a 1 KB array.
 */
public class ByteArrayResource implements ResourceHandle {
    public final byte[] bytes;

    public ByteArrayResource(byte[] bytes) {
        // A null array is rejected here, so get and getSize never see null.
        this.bytes = Preconditions.checkNotNull(bytes);
    }

    @Override
    public byte[] get() {
        return bytes;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public Class getResourceClass() {
        return byte[].class;
    }

    @Override
    public int getSize() {
        return bytes.length;
    }
}
