/*
 * Builds the ordered HTTP/2 header list for an outgoing gRPC request. createRequestHeaders first
 * strips reserved keys from the caller's metadata. It then writes scheme, method, authority and
 * path as pseudo-headers, followed by user-agent, content-type and te. Last, appendHeaders adds
 * the remaining metadata. The constant Header instances are shared by every request built here.
 */
package transport.http2;

import io.grpc.internal.GrpcUtil;
import io.grpc.internal.TransportFrameUtil;

import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Preconditions;
import io.grpc.InternalMetadata;
import io.grpc.Metadata;
import io.grpc.okhttp.internal.framed.Header;
import okio.ByteString;

class RequestHeaders {
    public static final Header HTTPS_SCHEME = new Header(Header.TARGET_SCHEME, "https");
    public static final Header HTTP_SCHEME = new Header(Header.TARGET_SCHEME, "http");
    public static final Header POST_METHOD = new Header(Header.TARGET_METHOD, "POST");
    public static final Header GET_METHOD = new Header(Header.TARGET_METHOD, "GET");
    public static final Header CONTENT_TYPE_GRPC = new Header(GrpcUtil.CONTENT_TYPE_KEY.name(), "application/grpc");
    public static final Header TE_TRAILERS = new Header("te", "trailers");

    /**
     * Metadata is converted into alternating key and value byte arrays, so index i holds a key and
     * i+1 its value. For example, two entries give length 4 with keys at 0 and 2. Keys that are
     * empty or start with ':' are skipped together with their value.
     */
    private static List<Header> appendHeaders(List<Header> list, Metadata headers) {
        byte[][] headerValues = TransportFrameUtil.toHttp2Headers(headers);
        for (int i = 0; i < headerValues.length; i += 2) {
            ByteString key = ByteString.of(headerValues[i]);
            // filter out pseudo-headers
            if (key.size() == 0 || key.getByte(0) == ':') {
                continue;
            }
            ByteString val = ByteString.of(headerValues[i + 1]);
            list.add(new Header(key, val));
        }
        return list;
    }

    public static List<Header> createRequestHeaders(
            Metadata headers,
            String defaultPath,
            String authority,
            String userAgent,
            boolean isGet,
            boolean isHttp) {
        Preconditions.checkNotNull(headers, "headers");
        Preconditions.checkNotNull(defaultPath, "defaultPath");
        Preconditions.checkNotNull(authority, "authority");

        // Drops the caller's entries under keys that are written below with fixed values
        // (GrpcUtil.CONTENT_TYPE_KEY and GrpcUtil.USER_AGENT_KEY are reused there), so each appears
        // once. This changes the passed-in headers.
        removeReservedHeaders(headers);

        // The capacity is the metadata count plus seven, one for each fixed header added below. It
        // is only a sizing hint and does not limit the list.
        List<Header> http2Requests = new ArrayList<>(InternalMetadata.headerCount(headers) + 7);

        if (isHttp) {
            http2Requests.add(HTTP_SCHEME);
        } else {
            http2Requests.add(HTTPS_SCHEME);
        }

        if (isGet) {
            http2Requests.add(GET_METHOD);
        } else {
            http2Requests.add(POST_METHOD);
        }

        http2Requests.add(new Header(Header.TARGET_AUTHORITY, authority));
        http2Requests.add(new Header(Header.TARGET_PATH, defaultPath));
        // The user-agent key was removed from the metadata, so the value passed in here is the
        // only user-agent header sent.
        http2Requests.add(new Header(GrpcUtil.USER_AGENT_KEY.name(), userAgent));

        // All non-pseudo headers must come after pseudo headers.
        http2Requests.add(CONTENT_TYPE_GRPC);
        http2Requests.add(TE_TRAILERS);

        return appendHeaders(http2Requests, headers);
    }

    /**
     * Discards every value under each of the three keys. te is included because TE_TRAILERS is
     * always added.
     */
    private static void removeReservedHeaders(Metadata headers) {
        headers.discardAll(GrpcUtil.CONTENT_TYPE_KEY);
        headers.discardAll(GrpcUtil.TE_HEADER);
        headers.discardAll(GrpcUtil.USER_AGENT_KEY);
    }
}
