/*
 * Tests of aquilar_lord_of_spacetime that drive its modes through SkillTestKit presses and holds
 * on a caster, then check AquilarLine state, entity flags, cooldowns, magicule and the skill's
 * tag. Mode 0 opens a territory as victim and mode 1 as aggressor, mode 2 seals, mode 4 flings and
 * mode 5 runs Plan L29. Tests that leave a territory or seal behind clear what the player owns in
 * a finally block, so a failed assertion does not carry that state into later tests.
 */
package com.github.prinevo.moreskills.ability.skill;

import static com.github.prinevo.moreskills.ability.skill.SkillTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.handler.aquilar.AquilarLine;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** Modes of aquilar_lord_of_spacetime (AquilarLine): territory, seal, fling, Plan L29. */
class AquilarLineModesTest {
    private static final String LORD = "aquilar_lord_of_spacetime";

    /**
     * Keeps the caster's x offset but adds 1,000,000 to it, and sets y to 64 and z to 0.
     */
    private static ServerPlayer lord(String name) {
        ServerPlayer p = caster(name, LORD);
        p.setPos(1_000_000 + p.getX(), 64, 0);
        return p;
    }

    /**
     * Raising base max health and health to 100000 keeps the zombie alive through a strike, since
     * the Plan L29 test only checks that health fell below max.
     */
    private static Zombie tough(ServerPlayer near) {
        Zombie z = zombie(near, 0, 6);
        z.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100000);
        z.setHealth(100000);
        return z;
    }

    @Test
    void victimAndAggressorOpenATerritoryWithTheAimedTargetAndPressAgainCloses() {
        ServerPlayer p = lord("AquilarVictim");
        Zombie z = zombie(p, 0, 6);
        try {
            press(p, LORD, 0);
            assertTrue(AquilarLine.inTerritory(z) && AquilarLine.inTerritory(p));
            assertFalse(AquilarLine.isAggressor(p));
            // A second mode 0 press closes the territory the first one opened; mode 1 then reopens
            // it with the caster as aggressor.
            press(p, LORD, 0);
            assertFalse(AquilarLine.inTerritory(z), "second victim press closes it");
            press(p, LORD, 1);
            assertTrue(AquilarLine.isAggressor(p) && AquilarLine.inTerritory(z));
        } finally {
            AquilarLine.clearOwned(p);
        }
    }

    @Test
    void territoryNeedsAnAimedTarget() {
        ServerPlayer p = lord("AquilarNoTarget");
        // No zombie is spawned, so there is no aimed target and the press opens nothing.
        press(p, LORD, 0);
        assertFalse(AquilarLine.inTerritory(p));
    }

    @Test
    void olShamakHeldSealsTheTargetAndShiftReleases() {
        ServerPlayer p = lord("AquilarSeal");
        Zombie z = zombie(p, 0, 6);
        try {
            // Held 25 ticks the seal takes hold, while the 5-tick hold in the early-release test
            // leaves the target free but still starts the mode 2 cooldown.
            hold(p, LORD, 2, 25);
            assertTrue(AquilarLine.locked(z), "the target is sealed");
            assertTrue(z.isInvisible() && z.isNoAi());
            assertTrue(instance(p, LORD).onCoolDown(2));
            // Shift plus a press in the seal mode releases the target and restores its visibility
            // and AI.
            p.setShiftKeyDown(true);
            press(p, LORD, 2);
            assertFalse(AquilarLine.locked(z));
            assertFalse(z.isInvisible() || z.isNoAi(), "restrictions restored");
        } finally {
            AquilarLine.clearOwned(p);
        }
    }

    @Test
    void olShamakReleasedEarlyOnlyCoolsDown() {
        ServerPlayer p = lord("AquilarSealEarly");
        Zombie z = zombie(p, 0, 6);
        hold(p, LORD, 2, 5);
        assertFalse(AquilarLine.locked(z));
        assertTrue(instance(p, LORD).onCoolDown(2));
    }

    @Test
    void flingThrowsTheTargetUpAndShiftCyclesDirection() {
        ServerPlayer p = lord("AquilarFling");
        Zombie z = zombie(p, 0, 6);
        // Magicule is read before the hold so the fling's cost shows as a drop.
        double mp = magicule(p);
        hold(p, LORD, 4, 10);
        assertTrue(z.getDeltaMovement().y > 0.4, z.getDeltaMovement().toString());
        assertTrue(magicule(p) < mp);
        assertTrue(instance(p, LORD).onCoolDown(4));
        // A shift press in fling mode moves FlingDirection to 1 and ends Selecting.
        p.setShiftKeyDown(true);
        press(p, LORD, 4);
        assertEquals(1, instance(p, LORD).getOrCreateTag().getInt("FlingDirection"));
        assertFalse(instance(p, LORD).getOrCreateTag().getBoolean("Selecting"), "the release ends the selection");
    }

    @Test
    void planL29QuickReleaseStrikesTheTarget() {
        ServerPlayer p = lord("AquilarL29");
        Zombie z = tough(p);
        hold(p, LORD, 5, 3);
        // The 65 ticks after the short hold let the strike land before health is checked.
        TestGame.tick(65);
        assertTrue(z.getHealth() < z.getMaxHealth());
        assertTrue(instance(p, LORD).onCoolDown(5));
    }

    @Test
    void learningTheLordForgetsTheUniqueTier() {
        // The unique-tier aquilar has 5 modes; learning the lord removes it from storage, and the
        // lord has 6.
        ServerPlayer p = caster("AquilarTier", "aquilar");
        p.setPos(1_000_000 + p.getX(), 64, 0);
        assertEquals(5, instance(p, "aquilar").getSkill().getModes(instance(p, "aquilar")));
        TestGame.skills(p).learnSkill(TestGame.skill(LORD));
        assertTrue(TestGame.skills(p).getSkill(TestGame.skill("aquilar")).isEmpty());
        assertEquals(6, instance(p, LORD).getSkill().getModes(instance(p, LORD)));
    }
}
