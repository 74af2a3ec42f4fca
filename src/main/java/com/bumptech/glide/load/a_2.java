/*
 * Asks a list of image header parsers, in list order, for an image's orientation or image type,
 * reading from an InputStream, a ByteBuffer or a file-descriptor rewinder. Each entry method wraps
 * its source-specific read in a g_2 or h_2 callback and hands it to d or h. Those loops return the
 * first answer that is not -1 or UNKNOWN. After each attempt the callback puts the source back at
 * its start, so every parser sees the same bytes. Streams that cannot mark are wrapped in a
 * RecyclableBufferedInputStream that takes its buffers from the ArrayPool.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;


import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

public abstract class a_2 {
    public interface g_2 {
        int a(ImageHeaderParser parser) throws IOException;
    }

    public interface h_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException;
    }

    /**
     * A null stream yields -1 without asking any parser.
     */
    public static int b(final List<ImageHeaderParser> parsers, final InputStream is,
                        final ArrayPool options) throws IOException {
        if (is == null) {
            return -1;
        }

        final InputStream markable = is.markSupported() ? is : new RecyclableBufferedInputStream(is, options);

        // Each parser reads from the start, so the stream is reset after every attempt.
        markable.mark(5242880);

        return d(parsers, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(markable, options);
                } finally {
                    // Reset runs even when the parser throws, but the exception still leaves d, so
                    // no later parser is tried.
                    markable.reset();
                }
            }
        });
    }

    public static int c(final List<ImageHeaderParser> parsers,
                        final ByteBuffer byteBuffer, final ArrayPool options) throws IOException {
        if (byteBuffer == null) {
            return -1;
        }

        return d(parsers, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(byteBuffer, options);
                } finally {
                    // rewind sets the position to zero, whatever position the buffer had when it
                    // was passed in.
                    byteBuffer.rewind();
                }
            }
        });
    }

    /**
     * There is no null check here; each parser gets a fresh buffered FileInputStream over the
     * descriptor, which rewindAndGet first seeks back to the start.
     */
    public static int a(final List<ImageHeaderParser> parsers,
                        final ParcelFileDescriptorRewinder rewinder, final ArrayPool options) throws IOException {
        return d(parsers, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                RecyclableBufferedInputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(
                            new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()),
                            options);
                    return parser.getOrientation(is, options);
                } finally {
                    if (is != null) {
                        // Returns the stream's buffer to the ArrayPool; it is skipped when
                        // constructing the stream failed.
                        is.release();
                    }
                    // Seeks the descriptor back to the start again, so the next parser or the
                    // caller reads from the beginning.
                    rewinder.rewindAndGet();
                }
            }
        });
    }

    /**
     * Example: for parsers [P1, P2] where P1 gives -1 and P2 gives 6, the result is 6 and no
     * parser after P2 is called. An empty list gives -1.
     */
    public static int d(
            List<ImageHeaderParser> parsers, g_2 orientationParser)
            throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);
            int orientation = orientationParser.a(parser);
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    public static ImageHeaderParser.ImageType f(final List<ImageHeaderParser> parsers,
                                                final InputStream is,
                                                final ArrayPool options) throws IOException {
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        // Mark support is checked the same way as in b; getType takes no ArrayPool, but the
        // wrapper still needs one.
        final InputStream markable = is.markSupported() ? is : new RecyclableBufferedInputStream(is, options);

        markable.mark(5242880);
        return h(parsers, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(markable);
                } finally {
                    markable.reset();
                }
            }
        });
    }

    /**
     * No ArrayPool parameter, because a ByteBuffer needs no buffered wrapper.
     */
    public static ImageHeaderParser.ImageType g(final List<ImageHeaderParser> parsers,
                                                final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return h(parsers, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(byteBuffer);
                } finally {
                    byteBuffer.rewind();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType e(
            final List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder,
            final ArrayPool options) throws IOException {
        return h(parsers, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                RecyclableBufferedInputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(
                            new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()),
                            options);
                    return parser.getType(is);
                } finally {
                    if (is != null) {
                        is.release();
                    }
                    rewinder.rewindAndGet();
                }
            }
        });
    }

    /**
     * Same first-answer search as d, with UNKNOWN as the "no answer" value; an empty list or
     * all-UNKNOWN answers give UNKNOWN.
     */
    public static ImageHeaderParser.ImageType h(
            List<ImageHeaderParser> parsers, h_2 parser) throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser current = parsers.get(i);
            ImageHeaderParser.ImageType type = parser.a(current);
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }
}
