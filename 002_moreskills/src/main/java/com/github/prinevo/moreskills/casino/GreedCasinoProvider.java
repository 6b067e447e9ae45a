/*
 * Opens the casino menu for a server player through NetworkHooks. It pairs a factory that builds a
 * GreedCasinoMenu from the window id and inventory with a translated title.
 */
package com.github.prinevo.moreskills.casino;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraftforge.network.NetworkHooks;

public final class GreedCasinoProvider {
    private GreedCasinoProvider() {}

    public static void open(ServerPlayer sp) {
        NetworkHooks.openScreen(sp,
                new SimpleMenuProvider(
                        (id, inv, p) -> new GreedCasinoMenu(id, inv),
                        Component.m_237115_("tensuramoreskills.gui.mammon_casino.title")
                )
        );
    }
}
