/*
 * Registers the Ronova death, drop, login, logout, tick and sound handlers on the NeoForge game
 * event bus; each init call adds every listener again.
 */
package com.github.prinevo.moreskills.handler.ronova;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;

public final class RonovaHandlers {
    private RonovaHandlers() {}

    public static void init(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(RonovaDeathHandler::onDeath);
        NeoForge.EVENT_BUS.addListener(RonovaDeathHandler::onDrops);
        NeoForge.EVENT_BUS.addListener(RonovaPlayerHandler::onLogin);
        NeoForge.EVENT_BUS.addListener(RonovaPlayerHandler::onLogout);
        NeoForge.EVENT_BUS.addListener(RonovaPlayerHandler::onTick);
        NeoForge.EVENT_BUS.addListener(RonovaSoundHandler::onSound);
    }
}
