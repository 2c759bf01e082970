/*
 * Passes each FrameWriter call, unchanged, to one wrapped writer. A subclass can override only the
 * calls it must intercept and keep plain forwarding for the rest. The delegate is fixed at
 * construction and never replaced. Each method, close and flush included, calls it with the same
 * arguments and lets its exceptions and return values through.
 */
package transport.http2;

import java.io.IOException;
import java.util.List;

import com.google.common.base.Preconditions;
import io.grpc.okhttp.internal.framed.ErrorCode;
import io.grpc.okhttp.internal.framed.FrameWriter;
import io.grpc.okhttp.internal.framed.Header;
import io.grpc.okhttp.internal.framed.Settings;
import okio.Buffer;

/**
 * Implements {@link FrameWriter} as a wrapper for another instance.
 */
abstract class ForwardingFrameWriter implements FrameWriter {
    private final FrameWriter delegate;

    public ForwardingFrameWriter(FrameWriter delegate) {
        // A null delegate fails here with a NullPointerException naming "delegate", rather than at
        // the first forwarded frame.
        this.delegate = Preconditions.checkNotNull(delegate, "delegate");
    }

    @Override
    public void connectionPreface() throws IOException {
        delegate.connectionPreface();
    }

    @Override
    public void data(boolean outFinished, int streamId, Buffer source, int byteCount)
            throws IOException {
        // The source buffer and byteCount are handed on as given, so how many bytes are taken from
        // source is up to the delegate.
        delegate.data(outFinished, streamId, source, byteCount);
    }

    @Override
    public void goAway(int lastGoodStreamId, ErrorCode errorCode, byte[] debugData) throws IOException {
        delegate.goAway(lastGoodStreamId, errorCode, debugData);
    }

    @Override
    public void synStream(boolean outFinished, boolean inFinished, int streamId,
                        int associatedStreamId, List<Header> headerBlock) throws IOException {
        delegate.synStream(outFinished, inFinished, streamId, associatedStreamId, headerBlock);
    }

    @Override
    public void settings(Settings settings) throws IOException {
        delegate.settings(settings);
    }

    @Override
    public void windowUpdate(int streamId, long windowSizeIncrement)
            throws IOException {
        delegate.windowUpdate(streamId, windowSizeIncrement);
    }

    @Override
    public void close() throws IOException {
        // Closing the wrapper closes the delegate. The wrapper holds no other state to release.
        delegate.close();
    }

    @Override
    public void flush() throws IOException {
        delegate.flush();
    }

    @Override
    public void ping(boolean ack, int payload1, int payload2) throws IOException {
        delegate.ping(ack, payload1, payload2);
    }

    @Override
    public int maxDataLength() {
        // Reports the delegate's limit, so callers that split data by it get the wrapped writer's
        // maximum frame payload.
        return delegate.maxDataLength();
    }

    @Override
    public void rstStream(int streamId, ErrorCode errorCode) throws IOException {
        delegate.rstStream(streamId, errorCode);
    }

    @Override
    public void ackSettings(Settings settings) throws IOException {
        delegate.ackSettings(settings);
    }
}
