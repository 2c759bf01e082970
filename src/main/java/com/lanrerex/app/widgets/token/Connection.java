/*
 * Declares an empty final class with no fields or methods.
 */
package com.lanrerex.app.widgets.token;

public final class Connection {
}
