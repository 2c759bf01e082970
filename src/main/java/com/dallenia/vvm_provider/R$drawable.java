/*
 * Empty, non-instantiable class whose private constructor blocks construction.
 */
package com.dallenia.vvm_provider;

public final class R$drawable {

    /**
     * Private constructor
     */
    private R$drawable(){}

}
