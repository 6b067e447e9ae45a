/*
 * Sends the pathsflash and pathsshake operator commands and checks the values that reach the
 * static PathsClientState. The flash tests advance that state by hand with tick calls to follow
 * its alpha envelope over time. The shake test reads private static fields by reflection, and the
 * radius test counts the players reached by their distance from the sender.
 */
package com.github.prinevo.moreskills.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.client.fx.PathsClientState;
import java.lang.reflect.Field;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class PathsEffectCommandsTest {
    @Test
    void flashReachesTheTargetsClientState() {
        ServerPlayer op = TestGame.player("FlashOp");
        // Created only so that the name FlashTarget resolves, which is why the command reports one
        // player.
        TestGame.player("FlashTarget");
        assertEquals(List.of("Sent Paths flash to 1 player(s)."), TestGame.command(op, "pathsflash FlashTarget white 40 1"));
        assertEquals(PathsClientState.FlashMode.WHITE, PathsClientState.getFlashMode());
        TestGame.command(op, "pathsflash FlashTarget black 40 0.5");
        assertEquals(PathsClientState.FlashMode.BLACK, PathsClientState.getFlashMode());
        // Eight manual client ticks into a 40-tick flash, taken without any server ticking.
        for (int i = 0; i < 8; i++) {
            PathsClientState.tick(false);
        }
        // The envelope peaks near 1, scaled by the sent alpha of 0.5.
        assertTrue(PathsClientState.flashAlpha > 0.4f && PathsClientState.flashAlpha <= 0.5f, "alpha " + PathsClientState.flashAlpha);
    }

    @Test
    void flashFadesAfterItsPeak() {
        ServerPlayer op = TestGame.player("FadeOp");
        TestGame.player("FadeTarget");
        TestGame.command(op, "pathsflash FadeTarget white 40 1");
        for (int i = 0; i < 30; i++) {
            PathsClientState.tick(false);
        }
        // 30 of 40 ticks in, the envelope has fallen to about a third.
        assertTrue(PathsClientState.flashAlpha < 0.5f, "alpha " + PathsClientState.flashAlpha);
    }

    @Test
    void shakeReachesTheTargetsClientState() throws Exception {
        ServerPlayer op = TestGame.player("ShakeOp");
        TestGame.player("ShakeTarget");
        // The arguments are target, duration 77, strength 3 and impact 5. The duration is stored
        // exactly, while strength and impact are only checked as lower bounds.
        assertEquals(List.of("Sent Paths shake to 1 player(s)."), TestGame.command(op, "pathsshake ShakeTarget 77 3 5"));
        assertEquals(77, shakeField("manualShakeDuration"));
        assertTrue((float) shakeField("manualShakeStrength") >= 3.0f);
        assertTrue((float) shakeField("manualShakeImpact") >= 5.0f);
    }

    @Test
    void radiusFormsReachOnlyPlayersInRange() {
        ServerPlayer op = TestGame.player("RadiusOp");
        // The far coordinates keep other tests' players out of the radius counts.
        op.setPos(7331, 64, -7331);
        TestGame.player("RadiusNear").setPos(7334, 64, -7331);
        // RadiusFar is exactly 50 blocks away along z, so it lies outside radius 10 and on the
        // edge of radius 50.
        TestGame.player("RadiusFar").setPos(7331, 64, -7281);
        assertEquals(List.of("Sent Paths flash to 2 player(s)."), TestGame.command(op, "pathsflash radius 10 white 20 1"));
        assertEquals(List.of("Sent Paths shake to 2 player(s)."), TestGame.command(op, "pathsshake radius 10 20 2"));
        // The counts go 2, 2, then 3 (sender, near, far), which shows that a distance equal to the
        // radius counts as in range. This radius form also accepts a fifth argument.
        assertEquals(List.of("Sent Paths shake to 3 player(s)."), TestGame.command(op, "pathsshake radius 50 20 2 4"));
    }

    @Test
    void refusedBelowPermissionTwo() {
        ServerPlayer player = TestGame.player("PathsPlain");
        player.setPermissionLevel(0);
        // Both commands are hidden at level 0, so each one fails as an unknown command.
        assertTrue(TestGame.command(player, "pathsflash PathsPlain white 20 1").getFirst().startsWith("Unknown command"));
        assertTrue(TestGame.command(player, "pathsshake PathsPlain 20 1").getFirst().startsWith("Unknown command"));
    }

    /**
     * Reads a private static field of PathsClientState by name. setAccessible lifts the access
     * check, and get(null) works because the field is static.
     */
    private static Object shakeField(String name) throws Exception {
        Field field = PathsClientState.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
