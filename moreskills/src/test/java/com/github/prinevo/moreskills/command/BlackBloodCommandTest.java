/*
 * Tests the blackblood command tree against the level's BlackBloodConquestData: listing and
 * cancelling pending roots, the ecology status and list, and the ecology build subcommands that
 * need operator level 2 and a World Heart. The conquest data belongs to the level and is shared by
 * every test, so root counts are read from it rather than fixed, and tests that change the World
 * Heart save it first and restore it in finally. Root cancelling is gated by race, not permission:
 * only a Bloodfiend's cancel takes effect.
 */
package com.github.prinevo.moreskills.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.handler.BlackBloodConquestData;
import com.github.prinevo.moreskills.registry.race.MoreskillsRaces;
import io.github.manasmods.manascore.race.api.RaceAPI;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.Test;

class BlackBloodCommandTest {
    @Test
    void rootsListsAPendingRootAndCancelrootRemovesIt() {
        ServerPlayer player = TestGame.player("RootsPlayer");
        // Level 0 shows that roots and cancelroot are open to non-operators.
        player.setPermissionLevel(0);
        RaceAPI.getRaceFrom(player).setRace(MoreskillsRaces.BLOODFIEND.get(), false);
        BlackBloodConquestData conquest = BlackBloodConquestData.get(TestGame.LEVEL);
        long target = new ChunkPos(913, -917).toLong();
        // True means the launch was accepted; the target is the ChunkPos long key that
        // getPendingRootLaunch later looks up.
        assertTrue(conquest.addPendingRootLaunch(new BlockPos(14600, 70, -14670), target, false, false));

        List<String> roots = TestGame.command(player, "blackblood roots");
        // The header's count comes from totalRootWorkCount, so roots added by other tests don't
        // break it.
        assertTrue(roots.getFirst().startsWith("Black Blood roots: " + conquest.totalRootWorkCount() + " / "), roots.getFirst());
        String line = roots.stream().filter(l -> l.contains("-> chunk 913, -917")).findFirst().orElseThrow();
        assertTrue(line.contains("Pending World Root pending at 14600 70 -14670"), line);
        // The root's number is cut from its listing line: the first character is skipped and the
        // text runs to the first space, so a line that starts with one marker character, then 12
        // and a space, gives 12.
        String index = line.substring(1, line.indexOf(' '));

        // Only Bloodfiends command the roots: a plain player's cancel is refused and the root stays.
        assertEquals(List.of("Command refused: only Bloodfiends can command World Roots."),
                TestGame.command(TestGame.player("RootsStranger"), "blackblood cancelroot " + index));
        // The stranger's refusal left the pending root in place.
        assertTrue(conquest.getPendingRootLaunch(target) != null);
        assertEquals(List.of("Cancelled Black Blood Pending World Root #" + index + " targeting chunk 913, -917."),
                TestGame.command(player, "blackblood cancelroot " + index));
        assertNull(conquest.getPendingRootLaunch(target));
    }

    @Test
    void cancelrootRefusesAnUnknownNumber() {
        ServerPlayer player = TestGame.player("RootsNone");
        RaceAPI.getRaceFrom(player).setRace(MoreskillsRaces.BLOODFIEND.get(), false);
        // One past the total work count can name no root, so the refusal message is expected.
        int missing = BlackBloodConquestData.get(TestGame.LEVEL).totalRootWorkCount() + 1;
        assertEquals(List.of("No Black Blood root exists with number " + missing + "."),
                TestGame.command(player, "blackblood cancelroot " + missing));
    }

    @Test
    void ecologyStatusAndList() {
        ServerPlayer player = TestGame.player("EcologyViewer");
        player.setPermissionLevel(0);
        BlackBloodConquestData conquest = BlackBloodConquestData.get(TestGame.LEVEL);
        BlockPos heart = conquest.worldHeartPos();
        // A known heart position lets the status line be checked exactly; finally restores the
        // earlier value even when an assertion fails.
        conquest.setWorldHeartPos(new BlockPos(-9100, 40, 9100));
        try {
            List<String> status = TestGame.command(player, "blackblood ecology");
            // The status is seven lines: a header, then six more, the second of which carries the
            // World Heart.
            assertEquals(7, status.size());
            assertEquals("Black Blood Ecology", status.getFirst());
            assertTrue(status.get(1).contains("| World Heart: -9100, 40, 9100 |"), status.get(1));
        } finally {
            conquest.setWorldHeartPos(heart);
        }
        assertTrue(TestGame.command(player, "blackblood ecology list").getFirst().startsWith("Ecology structures: "));
    }

    @Test
    void ecologyBuildCommandsRefusedBelowOpTwoOrWithoutAWorldHeart() {
        ServerPlayer plain = TestGame.player("EcologyPlain");
        plain.setPermissionLevel(0);
        // For a non-operator each build subcommand fails as an incorrect argument, not as an
        // unknown command, because the ecology node itself stays open; each variant yields exactly
        // one line.
        for (String sub : List.of("force", "force 3", "spawn", "evolve")) {
            List<String> out = TestGame.command(plain, "blackblood ecology " + sub);
            assertEquals(1, out.size(), sub);
            assertTrue(out.getFirst().startsWith("Incorrect argument for command"), sub + ": " + out);
        }

        ServerPlayer op = TestGame.player("EcologyOp");
        // Far from everything, so no ecology structure lies within the 256 blocks the evolve
        // refusal mentions.
        op.setPos(-20000, 64, -20000);
        BlackBloodConquestData conquest = BlackBloodConquestData.get(TestGame.LEVEL);
        BlockPos heart = conquest.worldHeartPos();
        // With no World Heart, force and spawn give the heart refusal, while evolve answers with
        // its structure search instead.
        conquest.setWorldHeartPos(null);
        try {
            List<String> noHeart = List.of("Ecology requires an enabled Black Blood system and an existing World Heart.");
            assertEquals(noHeart, TestGame.command(op, "blackblood ecology force 2"));
            assertEquals(noHeart, TestGame.command(op, "blackblood ecology spawn"));
            assertEquals(List.of("No ecology structure exists within 256 blocks."), TestGame.command(op, "blackblood ecology evolve"));
        } finally {
            conquest.setWorldHeartPos(heart);
        }
    }
}
