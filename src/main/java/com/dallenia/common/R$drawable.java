/*
 * Final class with no members whose private constructor stops anyone from creating instances.
 */
package com.dallenia.common;

public final class R$drawable {
    private R$drawable() {
    }
}
