/*
 * Entry point that starts Ronova handling by initializing RonovaPlayerHandler.
 */
package com.github.prinevo.moreskills.handler.ronova;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;

/** Entry point for the Ronova handlers. */
public final class RonovaHandlers {
    private RonovaHandlers() {
    }

    public static void init(IEventBus modBus) {
        RonovaPlayerHandler.init();
        // Moved in from the first part's copy: silent death (RonovaSoundHandler) is wired only there.
        NeoForge.EVENT_BUS.addListener(RonovaSoundHandler::onSound);
    }
}
