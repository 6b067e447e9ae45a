/*
 * Checks the Nirvana archive menu through its C2S payloads. Lives are seeded straight into
 * NirvanaData, the menu is opened with NirvanaMenuProvider, and each rename or delete payload is
 * sent with a sort order. After every payload the test reads player.containerMenu again, because
 * the menu is reopened with that sort and the new list. A separate test sends an unlock for a life
 * that was never added and checks that no karma is spent.
 */
package com.github.prinevo.moreskills.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.net.msg.NirvanaActionPayload;
import com.github.prinevo.moreskills.nirvana.NirvanaData;
import com.github.prinevo.moreskills.nirvana.NirvanaMenu;
import com.github.prinevo.moreskills.nirvana.NirvanaMenuProvider;
import dev.architectury.networking.NetworkManager;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class MenusTest {
    /**
     * Builds a life compound with Id, Name and Created, stores it with NirvanaData.addLife, and
     * returns the random id that the rename and delete payloads need.
     */
    private static UUID addLife(ServerPlayer player, String name, long created) {
        UUID id = UUID.randomUUID();
        CompoundTag life = new CompoundTag();
        life.putUUID("Id", id);
        life.putString("Name", name);
        life.putLong("Created", created);
        NirvanaData.addLife(player, life);
        return id;
    }

    @Test
    void nirvanaArchiveRenameAndDeleteThroughPayload() {
        ServerPlayer player = TestGame.player("NirvanaUser");
        UUID first = addLife(player, "First", 1L);
        UUID second = addLife(player, "Second", 2L);
        NirvanaMenuProvider.open(player);
        NirvanaMenu menu = assertInstanceOf(NirvanaMenu.class, player.containerMenu);
        // Created 2 is newer than Created 1, so Second comes first in the default order.
        assertEquals("Second", menu.getLives().getFirst().getString("Name"), "newest first");

        // The payload carries OLDEST, so the reopened menu shows the oldest life, First, at the
        // top, with the name trimmed of its surrounding spaces.
        NetworkManager.sendToServer(NirvanaActionPayload.rename(NirvanaData.Sort.OLDEST, first, "  Reborn King  "));
        // The menu is read again from the player, because the old reference no longer shows the
        // new list.
        menu = assertInstanceOf(NirvanaMenu.class, player.containerMenu);
        assertEquals(NirvanaData.Sort.OLDEST, menu.getSort());
        assertEquals("Reborn King", menu.getLives().getFirst().getString("Name"));

        NetworkManager.sendToServer(NirvanaActionPayload.rename(NirvanaData.Sort.OLDEST, second, "   "));
        menu = (NirvanaMenu) player.containerMenu;
        // Under OLDEST the second life is at index 1. A name that is all spaces is replaced by the
        // fallback "Reincarnation 2".
        assertEquals("Reincarnation 2", menu.getLives().get(1).getString("Name"), "a blank name falls back");

        NetworkManager.sendToServer(NirvanaActionPayload.delete(NirvanaData.Sort.NEWEST, first));
        menu = (NirvanaMenu) player.containerMenu;
        // Deleting First leaves one life, Second, whatever the sort order.
        assertEquals(1, menu.getLives().size());
        assertEquals(second, menu.getLives().getFirst().getUUID("Id"));
    }

    @Test
    void nirvanaUnlockRefusedForAMissingLife() {
        ServerPlayer player = TestGame.player("NirvanaRefused");
        NirvanaData.setKarma(player, 1000L);
        // The id is random, so no stored life matches it. The unlock must be refused before any of
        // the 1000 karma is charged.
        NetworkManager.sendToServer(NirvanaActionPayload.unlock(NirvanaData.Sort.NEWEST, UUID.randomUUID(),
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "green_thumb"), 0));
        assertEquals(1000L, NirvanaData.getKarma(player), "no karma spent");
    }
}
