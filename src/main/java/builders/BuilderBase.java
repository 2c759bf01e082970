package builders;

/**
 * The base of the builder classes that WithBuilder names; it is WithBuilder's default when no
 * builder class is given.
 */
public abstract class BuilderBase {}
