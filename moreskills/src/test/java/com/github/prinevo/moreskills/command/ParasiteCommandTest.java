/*
 * Runs each parasite subcommand for a player who holds no bond and checks its exact reply, so
 * every subcommand must refuse with its own message instead of acting.
 */
package com.github.prinevo.moreskills.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.prinevo.moreskills.TestGame;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class ParasiteCommandTest {
    @Test
    void statusWithoutABond() {
        ServerPlayer player = TestGame.player("ParasiteLone");
        // status has its own wording for the no-bond case, separate from the refusal that leave
        // gives below.
        assertEquals(List.of("You are not in a Parasite bond."), TestGame.command(player, "parasite status"));
    }

    @Test
    void bondCommandsRefusedWithoutABond() {
        ServerPlayer player = TestGame.player("ParasiteNoBond");
        assertEquals(List.of("You are not currently bonded as a parasite."), TestGame.command(player, "parasite leave"));
        // symbiosis gives one combined message for an offline parasite or an invalid bond, and
        // that same text covers having no bond at all.
        assertEquals(List.of("Symbiosis could not be used. The parasite may be offline or the bond is invalid."),
                TestGame.command(player, "parasite symbiosis"));
        assertEquals(List.of("You are not a host currently under parasite control."), TestGame.command(player, "parasite reclaim"));
        assertEquals(List.of("You are not currently controlling a host."), TestGame.command(player, "parasite release"));
        assertEquals(List.of("The parasite cannot be expelled yet."), TestGame.command(player, "parasite expel"));
        // Both npc forms, with or without an argument, give the same refusal when the player has
        // no host.
        assertEquals(List.of("Your current host is not an available NPC."), TestGame.command(player, "parasite npc toggle"));
        assertEquals(List.of("Your current host is not an available NPC."), TestGame.command(player, "parasite npc random true"));
    }
}
