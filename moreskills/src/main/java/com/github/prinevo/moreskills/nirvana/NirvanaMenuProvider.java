/*
 * Opens the archive menu for a server player. The server menu is built from live data, and the
 * same sort is used to write the snapshot that the client menu reads from the opening buffer.
 */
package com.github.prinevo.moreskills.nirvana;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;

public final class NirvanaMenuProvider {
    private NirvanaMenuProvider() {}

    /**
     * Defaults to newest-first ordering.
     */
    public static void open(ServerPlayer player) {
        open(player, com.github.prinevo.moreskills.nirvana.NirvanaData.Sort.NEWEST);
    }

    /**
     * The factory ignores the player it is handed and uses the captured one, so stillValid
     * compares against this player.
     */
    public static void open(ServerPlayer player, com.github.prinevo.moreskills.nirvana.NirvanaData.Sort sort) {
        MenuProvider provider = new SimpleMenuProvider(
                (id, inv, p) -> NirvanaMenu.server(id, inv, player, sort),
                Component.translatable("tensuramoreskills.gui.nirvana.title")
        );
        // The archive snapshot is written into the menu's opening buffer.
        player.openMenu(provider, buf -> com.github.prinevo.moreskills.nirvana.NirvanaData.writeMenuSnapshot(player, buf, sort));
    }
}
