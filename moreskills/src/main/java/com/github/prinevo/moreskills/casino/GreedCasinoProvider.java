/*
 * Opens the casino menu for a server player under a translated title. The factory ignores its
 * player argument because GreedCasinoMenu reads the player from the inventory.
 */
package com.github.prinevo.moreskills.casino;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;

public final class GreedCasinoProvider {
    private GreedCasinoProvider() {
    }

    public static void open(ServerPlayer player) {
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, p) -> new GreedCasinoMenu(id, inventory),
                Component.translatable("tensuramoreskills.gui.mammon_casino.title")
        ));
    }
}
