package di;

import inject.InstanceProvider;

/**
 * Marker subtype of InstanceProvider that adds no members.
 */
public interface Provider<T> extends InstanceProvider<T> {}
