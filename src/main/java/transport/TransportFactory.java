package transport;

/**
 * Factory that creates {@link Transport} instances.
 */
public interface TransportFactory {
    <T> Transport<T> create(final String serviceName,
                            final Class<T> payloadClass,
                            final Encoding encoding,
                            final ByteTransformer<T, byte[]> byteTransformer);

    /**
     * <b>Deprecated!</b>
     * It is preferred to use {@link #create(String, Class, Encoding, ByteTransformer)}.
     */
    @Deprecated
    <T> Transport<T> createDeprecated(final String serviceName,
                                      final Class<T> payloadClass,
                                      final ByteTransformer<T, byte[]> byteTransformer);
}
