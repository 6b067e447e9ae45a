/*
 * Tests the asmodayblackhole operator command through TestGame.command, which returns the messages
 * the player was sent. One test spawns a hole and checks the owner's degradation-resistance
 * modifier; the other checks the permission gate and both argument bounds, and that no hole was
 * spawned by the refused calls.
 */
package com.github.prinevo.moreskills.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.handler.AsmodayBlackHoleHandler;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class AsmodayBlackHoleCommandTest {
    @Test
    void spawnsABlackHoleOwnedByThePlayer() {
        ServerPlayer op = TestGame.player("HoleOp");
        assertFalse(AsmodayBlackHoleHandler.hasActiveBlackHole(op));
        // Arguments 20 and 100 lie inside the bounds checked below: the first must be at least 8,
        // the second at most 1200.
        assertEquals(List.of("Spawned Asmoday black hole."), TestGame.command(op, "asmodayblackhole 20 100"));
        assertTrue(AsmodayBlackHoleHandler.hasActiveBlackHole(op));
        // The owner gets the Chrono Divinity degradation bonus while the hole lasts (mastered: 2.25).
        assertEquals(2.25D, op.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION)
                .getModifier(AsmodayBlackHoleHandler.CHRONO_DIVINITY).amount(), 1e-9);
    }

    @Test
    void refusedBelowPermissionTwoOrOutsideTheBounds() {
        ServerPlayer op = TestGame.player("HoleBounds");
        // At level 0 the command is not visible at all, so the dispatcher reports it as unknown
        // rather than refusing it.
        op.setPermissionLevel(0);
        assertTrue(TestGame.command(op, "asmodayblackhole").getFirst().startsWith("Unknown command"));
        op.setPermissionLevel(2);
        // Only the first argument is given, and 5 is below its minimum of 8.
        assertTrue(TestGame.command(op, "asmodayblackhole 5").getFirst().startsWith("Value must not be less than 8.0"));
        assertTrue(TestGame.command(op, "asmodayblackhole 20 2000").getFirst().startsWith("Value must not be more than 1200"));
        // None of the refused calls left a hole behind.
        assertFalse(AsmodayBlackHoleHandler.hasActiveBlackHole(op));
    }
}
