/*
 * Opens the strain menu for a server player: the menu is built through the server factory, and the
 * opening buffer carries the storage snapshot that the client constructor reads back in the same
 * order.
 */
package com.github.prinevo.moreskills.fungus;

import com.github.prinevo.moreskills.ability.skill.unique.FungusInfectionSkill;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;

public final class FungusInfectionProvider {
    private FungusInfectionProvider() {}

    public static void open(ServerPlayer sp) {
        // 메뉴 생성(서버)
        MenuProvider provider = new SimpleMenuProvider(
                // menu 생성
                (containerId, inv, p) -> FungusInfectionMenu.server(containerId, inv, sp),
                Component.translatable("tensuramoreskills.gui.fungus_infection.title")
        );

        // 패킷 기록(extraDataWriter)
        sp.openMenu(provider, buf -> FungusInfectionSkill.writeStorageSnapshot(sp, buf));
    }
}
