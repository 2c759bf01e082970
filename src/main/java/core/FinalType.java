/*
 * Final subclass of BaseType that adds no members.
 */
package core;

public final class FinalType extends BaseType {}
