/*
 * Non-instantiable holder class with a private constructor and no members.
 */
package com.dallenia.omtp;

public final class R$drawable {

    private R$drawable() {}
}
