/*
 * Opens the fungus menu for a player. The server menu fills itself from skill storage, and the
 * client menu is built from the storage snapshot written into the open packet.
 */
package com.github.prinevo.moreskills.fungus;

import com.github.prinevo.moreskills.ability.skill.unique.FungusInfectionSkill;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraftforge.network.NetworkHooks;

public final class FungusInfectionProvider {
  private FungusInfectionProvider() {}

  public static void open(ServerPlayer player) {
    MenuProvider provider = new SimpleMenuProvider(
        (id, inv, p) -> FungusInfectionMenu.server(id, inv, player),
        Component.m_237115_("tensuramoreskills.gui.fungus_infection.title"));

    // The snapshot layout must match what the client constructor reads.
    NetworkHooks.openScreen(player, provider, buf -> {
      FungusInfectionSkill.writeStorageSnapshot(player, buf);
    });
  }
}
