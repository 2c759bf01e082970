/*
 * Empty holder class that cannot be instantiated and declares no members.
 */
package com.albebex.dop_service;

public final class R$drawable {
    private R$drawable() {
    }
}
