package core;

/**
 * The open base of the project's final types (FinalType); it adds nothing of its own.
 */
public class BaseType {}
