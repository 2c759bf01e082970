package di;


/**
 * Marker subtype of javax.inject.Provider that adds no members.
 */
public interface Provider<T> extends javax.inject.Provider<T> {}
