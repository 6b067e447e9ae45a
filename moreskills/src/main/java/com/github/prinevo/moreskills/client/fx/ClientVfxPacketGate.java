/*
 * Calls a network packet's client handler only when ClientVfxGate allows the named effect;
 * otherwise the handler is not called and nothing else happens.
 */
package com.github.prinevo.moreskills.client.fx;

import dev.architectury.networking.NetworkManager;

import java.util.function.BiConsumer;

public final class ClientVfxPacketGate {
    private ClientVfxPacketGate() {
    }

    public static <T> void run(
            String id,
            T payload,
            NetworkManager.PacketContext context,
            BiConsumer<T, NetworkManager.PacketContext> handler
    ) {
        if (ClientVfxGate.allowed(id)) {
            handler.accept(payload, context);
        }
    }
}
