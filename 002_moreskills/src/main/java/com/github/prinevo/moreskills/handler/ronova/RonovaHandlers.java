/*
 * Entry point that starts Ronova handling by initializing RonovaPlayerHandler.
 */
package com.github.prinevo.moreskills.handler.ronova;

import net.neoforged.bus.api.IEventBus;

/** Entry point for the Ronova handlers. */
public final class RonovaHandlers {
    private RonovaHandlers() {
    }

    public static void init(IEventBus modBus) {
        RonovaPlayerHandler.init();
    }
}
