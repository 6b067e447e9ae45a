/*
 * Opens the gene editor for a server player. The server-side menu is built through
 * GeneEditorMenu.server, and the extra data written by GeneEditorSkill.writeStorageSnapshot
 * reaches the client constructor, which reads the same lists in the same order.
 */
package com.github.prinevo.moreskills.gene;

import com.github.prinevo.moreskills.ability.skill.unique.GeneEditorSkill;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;

public final class GeneEditorProvider {
    private GeneEditorProvider() {}

    public static void open(ServerPlayer player) {
        MenuProvider provider =
                new SimpleMenuProvider(
                        (id, inv, p) -> GeneEditorMenu.server(id, inv, player),
                        Component.translatable("tensuramoreskills.gui.gene_editor.title"));
        player.openMenu(
                provider, buf -> GeneEditorSkill.writeStorageSnapshot(player, buf));
    }
}
