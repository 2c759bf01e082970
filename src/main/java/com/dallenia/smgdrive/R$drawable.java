/*
 * Holds nothing: a final class with only a private constructor, so it cannot be instantiated.
 */
package com.dallenia.smgdrive;

public final class R$drawable {
    private R$drawable() {
    }
}
