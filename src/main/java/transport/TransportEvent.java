package transport;

/**
 * The static factories differ only in priority and transformer; they pass null for every other
 * constructor argument.
 */
public abstract class TransportEvent<T> {

    public abstract T getPayload();

    public abstract EventMetadata getMetadata();

    /**
     * Custom defined event code that can be used to identify the event code the current {@link TransportEvent} is associated to.
     *
     * @return the eventCode
     */
    public abstract Integer getEventCode();

    /**
     * The priority the current TransportEvent is sent with.
     */
    public abstract Priority getPriority();

    /**
     * The transformer associated to the current {@link TransportEvent}
     *
     * @return the transformer
     */
    public abstract Transformer getTransformer();

    /**
     * Creates an instance of the TransportEvent for the passed payload with
     * {@link Priority#DEFAULT}.
     *
     * @param eventPayload wrapped inside the generic transport
     * @return TransportEvent
     */
    public static <T> TransportEvent<T> ofDefault(final T eventPayload) {
        // DEFAULT priority, without a transformer.
        return new TransportEventImpl<>(null, eventPayload, Priority.DEFAULT, null, null);
    }

    /**
     * Creates an instance of the TransportEvent for the passed payload and
     * the {@link Transformer} object with {@link Priority#DEFAULT}.
     *
     * @param eventPayload wrapped inside the generic transport
     * @param transformer  the transform to use for the event dispatching
     * @return TransportEvent
     */
    public static <T> TransportEvent<T> ofWithTransformer(final T eventPayload, final Transformer transformer) {
        // Same as ofDefault but carries the given transformer, which may be null.
        return new TransportEventImpl<>(null, eventPayload, Priority.DEFAULT, transformer, null);
    }

    /**
     * Creates an instance of the TransportEvent for the passed payload with
     * {@link Priority#HIGHEST}.
     *
     * @param eventPayload wrapped inside the generic transport
     * @return TransportEvent
     */
    public static <T> TransportEvent<T> ofHighest(final T eventPayload) {
        // HIGHEST priority, without a transformer.
        return new TransportEventImpl<>(null, eventPayload, Priority.HIGHEST, null, null);
    }
}
