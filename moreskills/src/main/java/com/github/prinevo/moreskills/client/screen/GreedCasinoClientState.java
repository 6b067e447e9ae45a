/*
 * Keeps the latest GreedCasinoResultPayload in one static field for client code to read. It is
 * null until something is set and again after clear().
 */
package com.github.prinevo.moreskills.client.screen;

import com.github.prinevo.moreskills.net.msg.GreedCasinoResultPayload;

public final class GreedCasinoClientState {
    private static GreedCasinoResultPayload last;

    private GreedCasinoClientState() {
    }

    public static void setLast(GreedCasinoResultPayload payload) {
        last = payload;
    }

    public static GreedCasinoResultPayload getLast() {
        return last;
    }

    public static void clear() {
        last = null;
    }
}
