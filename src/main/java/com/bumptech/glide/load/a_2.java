/*
 * Finds an image's orientation and its image type by asking a list of header parsers in turn and
 * returning the first answer that is not unknown. Each public entry point wraps its source (an
 * InputStream, a ByteBuffer or a descriptor rewinder) in a small reader callback. The shared
 * firstOrientation or firstType loop then calls that callback once per parser, in list order. The
 * stream and descriptor callbacks put the source back at its start after every parser, by reset on
 * a marked stream or by rewinding the descriptor, so each parser reads the same leading bytes.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class a_2 {
    /**
     * A null stream yields UNKNOWN_ORIENTATION without asking any parser. A stream without mark
     * support is wrapped in a pool-backed RecyclableBufferedInputStream so that mark and reset
     * become available.
     */
    public static int getOrientation(List<ImageHeaderParser> parsers, InputStream stream, final ArrayPool arrayPool) throws IOException {
        if (stream == null) {
            return ImageHeaderParser.UNKNOWN_ORIENTATION;
        }
        if (!stream.markSupported()) {
            stream = new RecyclableBufferedInputStream(stream, arrayPool);
        }
        // 5 MB mark limit so every parser can rewind to the start
        stream.mark(5242880);
        // The anonymous reader can only capture an effectively final variable, and stream may have
        // been reassigned above, so it is copied here.
        final InputStream is = stream;
        return firstOrientation(parsers, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser parser) throws IOException {
                // The reset in finally returns the stream to the mark even when the parser throws,
                // so the next parser starts at the same place. A thrown exception still propagates
                // and ends the loop.
                try {
                    return parser.getOrientation(is, arrayPool);
                }
                finally {
                    is.reset();
                }
            }
        });
    }

    /**
     * Each parser gets its own freshly opened buffered stream over the descriptor instead of one
     * shared stream with mark and reset.
     */
    public static int getOrientation(final List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder, final ArrayPool arrayPool) throws IOException {
        return firstOrientation(parsers, new OrientationReader() {
            @Override
            public int getOrientation(final ImageHeaderParser parser) throws IOException {
                InputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), arrayPool);
                    return parser.getOrientation(is, arrayPool);
                }
                finally {
                    if (is != null) {
                        try {
                            // A failure on close is swallowed so it cannot replace the parser's
                            // result or the parser's own exception.
                            is.close();
                        }
                        catch (IOException ex) {}
                    }
                    // The descriptor is rewound again so it is left at its start for the next
                    // parser and for the caller.
                    rewinder.rewindAndGet();
                }
            }
        });
    }

    /**
     * Returns the first value that is not UNKNOWN_ORIENTATION. For example, if parsers A, B and C
     * would give unknown, 6 and 3, the result is 6 and C is never called. An empty list returns
     * UNKNOWN_ORIENTATION.
     */
    private static int firstOrientation(final List<ImageHeaderParser> parsers, final OrientationReader reader) throws IOException {
        for (int size = parsers.size(), i = 0; i < size; ++i) {
            final int parse = reader.getOrientation(parsers.get(i));
            if (parse != ImageHeaderParser.UNKNOWN_ORIENTATION) {
                return parse;
            }
        }
        return ImageHeaderParser.UNKNOWN_ORIENTATION;
    }

    /**
     * Follows the same steps as the stream orientation lookup, but returns ImageType.UNKNOWN for a
     * null stream or when no parser recognises the data.
     */
    public static ImageHeaderParser.ImageType getType(final List<ImageHeaderParser> parsers, InputStream stream, final ArrayPool arrayPool) throws IOException {
        if (stream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!stream.markSupported()) {
            stream = new RecyclableBufferedInputStream(stream, arrayPool);
        }
        // 5 MB mark limit so every parser can rewind to the start
        stream.mark(5242880);
        final InputStream is = stream;
        return firstType(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getType(is);
                }
                finally {
                    is.reset();
                }
            }
        });
    }

    /**
     * A null buffer gives UNKNOWN. Otherwise the same buffer object is handed to each parser in
     * turn.
     */
    public static ImageHeaderParser.ImageType getType(final List<ImageHeaderParser> parsers, final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return firstType(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException {
                return imageHeaderParser.getType(byteBuffer);
            }
        });
    }

    public static ImageHeaderParser.ImageType getType(final List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder, final ArrayPool arrayPool) throws IOException {
        return firstType(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(final ImageHeaderParser imageHeaderParser) throws IOException {
                InputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), arrayPool);
                    return imageHeaderParser.getType(is);
                }
                finally {
                    if (is != null) {
                        try {
                            is.close();
                        }
                        catch (IOException ex) {}
                    }
                    rewinder.rewindAndGet();
                }
            }
        });
    }

    /**
     * Stops at the first parser that reports a known type. An empty list, or one where every
     * parser answers UNKNOWN, returns UNKNOWN.
     */
    private static ImageHeaderParser.ImageType firstType(final List<ImageHeaderParser> parsers, final TypeReader reader) throws IOException {
        for (int size = parsers.size(), i = 0; i < size; ++i) {
            final ImageHeaderParser.ImageType parse = reader.getType(parsers.get(i));
            if (parse != ImageHeaderParser.ImageType.UNKNOWN) {
                return parse;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * These two callbacks let a single loop serve every kind of source, because only the
     * per-parser read differs.
     */
    private interface OrientationReader {
        int getOrientation(ImageHeaderParser parser) throws IOException;
    }

    private interface TypeReader {
        ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException;
    }
}
