package app.holder;

/**
 * Holds one object, given when the holder is made.
 */
public class ObjectHolder<T>
{
  protected final T value;

  public ObjectHolder(T value)
  {
    this.value = value;
  }
}
