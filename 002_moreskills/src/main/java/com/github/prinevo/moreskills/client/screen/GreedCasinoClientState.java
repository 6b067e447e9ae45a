/*
 * Holds the latest GreedCasinoResultS2C in one static field shared by all callers; setLast
 * replaces it, clear resets it to null.
 */
package com.github.prinevo.moreskills.client.screen;

import com.github.prinevo.moreskills.net.msg.GreedCasinoResultS2C;

public final class GreedCasinoClientState {
    private static GreedCasinoResultS2C last;

    private GreedCasinoClientState() {}

    public static void setLast(GreedCasinoResultS2C msg) { last = msg; }
    public static GreedCasinoResultS2C getLast() { return last; }
    public static void clear() { last = null; }
}
