/*
 * Offers a static noOp method whose body is empty.
 */
package app.recipients;

public final class NoOpHelper
{
    public static void noOp()
    {
        // Do nothing
    }
}
