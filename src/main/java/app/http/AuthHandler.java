/*
 * Declares an abstract request hook that returns a boolean, and an error callback that takes an
 * integer code.
 */
package app.http;

public abstract class AuthHandler {
	public abstract boolean handleRequest(HttpRequest req);

	public abstract void onError(int code);
}
