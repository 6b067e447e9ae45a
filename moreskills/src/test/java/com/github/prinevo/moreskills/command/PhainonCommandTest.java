/*
 * Checks the phainon cycles and coreflames operator subcommands on fresh players. show and reset
 * refuse a player who lacks the Phainon skill, while set and all grant the skill first. Values are
 * read back through show, whose caps are 34 cycles and 12 Core Flames.
 */
package com.github.prinevo.moreskills.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.registry.skill.ShadeSkills;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class PhainonCommandTest {
    @Test
    void cyclesGrantPhainonAndAreSetAddedAndShown() {
        ServerPlayer op = TestGame.player("PhainonOp");
        assertEquals(List.of("You do not have Phainon."), TestGame.command(op, "phainon cycles show"));
        // set on a player without the skill grants Phainon, as the next assertion confirms.
        assertEquals(List.of("Phainon cycles set to 12."), TestGame.command(op, "phainon cycles set 12"));
        assertTrue(TestGame.skills(op).getSkill(ShadeSkills.PHAINON.get()).isPresent());
        // Dropping to level 0 hides the command, and setting level 2 again restores it for the
        // rest of the test.
        op.setPermissionLevel(0);
        assertTrue(TestGame.command(op, "phainon cycles show").getFirst().startsWith("Unknown command"));
        op.setPermissionLevel(2);
        // add is relative to the current count: 12 plus 5 gives 17.
        assertEquals(List.of("Phainon cycles are now 17."), TestGame.command(op, "phainon cycles add 5"));
        assertEquals(List.of("Phainon cycles: 17/34"), TestGame.command(op, "phainon cycles show"));
        // all raises the cycles to the cap shown after the slash, 34.
        assertEquals(List.of("Phainon cycles set to 34."), TestGame.command(op, "phainon cycles all"));
        assertEquals(List.of("Phainon cycles: 34/34"), TestGame.command(op, "phainon cycles show"));
    }

    @Test
    void coreFlamesGrantedShownAndReset() {
        ServerPlayer op = TestGame.player("PhainonFlames");
        assertEquals(List.of("You do not have Phainon."), TestGame.command(op, "phainon coreflames show"));
        assertEquals(List.of("You do not have Phainon."), TestGame.command(op, "phainon coreflames reset"));
        assertEquals(List.of("All Core Flames have been granted."), TestGame.command(op, "phainon coreflames all"));
        // show prints more than one line. The second line carries the counters, and granting every
        // flame leaves the cycles at 0.
        assertTrue(TestGame.command(op, "phainon coreflames show").get(1).startsWith("Core Flames: 12/12 | Cycles: 0"));
        // reset now succeeds, because the player was given the skill by all above.
        assertEquals(List.of("All Core Flames have been reset."), TestGame.command(op, "phainon coreflames reset"));
        assertTrue(TestGame.command(op, "phainon coreflames show").get(1).startsWith("Core Flames: 0/12"));
    }
}
