package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Static helpers that ask each parser in list order and return the first real answer. An
 * orientation of -1 or a type of UNKNOWN means "no answer", and it is returned when the list is
 * empty.
 */
public final class a_2 {
    public static int a(List<ImageHeaderParser> parsers, InputStream stream, final ArrayPool arrayPool) throws IOException {
        // A null stream returns -1 without asking any parser.
        if (stream == null) {
            return -1;
        }
        // Every parser must read from the same start, so the stream has to support mark and reset.
        if (!stream.markSupported()) {
            stream = new RecyclableBufferedInputStream(stream, arrayPool);
        }
        // 5 MB mark limit so every parser can rewind to the start
        stream.mark(5242880);
        final InputStream is = stream;
        return c(parsers, new f_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    final int orientation = parser.getOrientation(is, arrayPool);
                    return orientation;
                }
                finally {
                    // The reset runs even when the parser throws, so the next parser starts at the
                    // mark again. If a parser reads past the mark limit, the reset can fail.
                    is.reset();
                }
            }
        });
    }

    public static int b(final List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder accountManager, final ArrayPool arrayPool) throws IOException {
        return c(parsers, new f_2() {
            @Override
            public int a(final ImageHeaderParser parser) throws IOException {
                InputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(new FileInputStream(accountManager.rewindAndGet().getFileDescriptor()), arrayPool);
                    final int orientation = parser.getOrientation(is, arrayPool);
                    return orientation;
                }
                finally {
                    if (is != null) {
                        try {
                            is.close();
                        }
                        catch (IOException ex) {}
                    }
                    // This runs after every attempt, whether the parse returned or threw.
                    accountManager.rewindAndGet();
                }
            }
        });
    }

    private static int c(final List<ImageHeaderParser> parsers, final f_2 callback) throws IOException {
        for (int size = parsers.size(), i = 0; i < size; ++i) {
            final int parse = callback.a(parsers.get(i));
            // The first parser that does not return -1 wins, and later parsers are never called.
            if (parse != -1) {
                return parse;
            }
        }
        return -1;
    }

    public static ImageHeaderParser.ImageType d(final List<ImageHeaderParser> parsers, InputStream stream, final ArrayPool arrayPool) throws IOException {
        if (stream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!stream.markSupported()) {
            stream = new RecyclableBufferedInputStream(stream, arrayPool);
        }
        // 5 MB mark limit so every parser can rewind to the start
        stream.mark(5242880);
        final InputStream is = stream;
        return g(parsers, new g_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getType(is);
                }
                finally {
                    // The reset runs whatever the outcome, so each parser sees the stream from the
                    // same start.
                    is.reset();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType e(final List<ImageHeaderParser> parsers, final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return g(parsers, new g_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
                // The parsers share the same buffer object, and nothing here rewinds it between
                // them.
                return imageHeaderParser.getType(byteBuffer);
            }
        });
    }

    public static ImageHeaderParser.ImageType f(final List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder accountManager, final ArrayPool arrayPool) throws IOException {
        return g(parsers, new g_2() {
            @Override
            public ImageHeaderParser.ImageType a(final ImageHeaderParser imageHeaderParser) throws IOException {
                InputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(new FileInputStream(accountManager.rewindAndGet().getFileDescriptor()), arrayPool);
                    final ImageHeaderParser.ImageType type = imageHeaderParser.getType(is);
                    return type;
                }
                finally {
                    if (is != null) {
                        try {
                            is.close();
                        }
                        catch (IOException ex) {}
                    }
                    accountManager.rewindAndGet();
                }
            }
        });
    }

    private static ImageHeaderParser.ImageType g(final List<ImageHeaderParser> parsers, final g_2 callback) throws IOException {
        for (int size = parsers.size(), i = 0; i < size; ++i) {
            final ImageHeaderParser.ImageType parse = callback.a(parsers.get(i));
            // The first type other than UNKNOWN wins.
            if (parse != ImageHeaderParser.ImageType.UNKNOWN) {
                return parse;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    private interface f_2 {
        int a(ImageHeaderParser p0) throws IOException;
    }

    private interface g_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser p0) throws IOException;
    }
}
