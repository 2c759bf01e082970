package device;

/**
 * Generic class to hold a value that can be used instead of specific value holder classes (e.g. Integer, Boolean...)
 *
 */
public final class ValueHolder<T> {
  /**
   * Public and mutable; may hold null.
   */
  public T value;

  public ValueHolder(T initialValue) {
    value = initialValue;
  }
}
