/*
 * Drives the modes of the two hellfire-line skills, the tier-1 vanir and the tier-2 vanitas, on
 * one player per test. That player is moved far out along x. Each test spawns zombies at offsets
 * from the holder, then fires a mode by press or hold, with or without sneaking. It then checks
 * enemy health, the mode's cooldown, the magicule pool or flags in the skill instance's tag.
 * Sneaking while using a mode changes the AbsolutionMode selection instead of firing. The sentry
 * test calls HellfireLine.tick by hand after each game tick.
 */
package com.github.prinevo.moreskills.ability.skill;

import static com.github.prinevo.moreskills.ability.skill.SkillTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.handler.hellfire.HellfireLine;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** Modes of vanir_lord_of_hellfire (tier 1) and vanitas_king_of_injustice (tier 2), HellfireLineSkill. */
class HellfireLineModesTest {
    /**
     * Skill id for the tier-1 skill, passed to every helper that takes a skill name.
     */
    private static final String VANIR = "vanir_lord_of_hellfire";
    private static final String VANITAS = "vanitas_king_of_injustice";

    /**
     * Adds 2,000,000 to the caster's x and puts it at y 64, z 0. Casters that start at different x
     * values therefore stay apart after the move.
     */
    private static ServerPlayer holder(String name, String skill) {
        ServerPlayer p = caster(name, skill);
        p.setPos(2_000_000 + p.getX(), 64, 0);
        return p;
    }

    @Test
    void allBurningFlamesHeldBurnsEnemiesAroundAndCoolsDownOnRelease() {
        ServerPlayer p = holder("VanirField", VANIR);
        // This zombie is 3 blocks along the first offset, inside the burning field; the test
        // checks that it lost health, not that it died.
        Zombie z = tough(p, 3, 0);
        hold(p, VANIR, 0, 5);
        assertTrue(z.getHealth() < z.getMaxHealth());
        // After the hold ends, mode 0 must be on cooldown and the HoldingField flag must be
        // cleared.
        assertTrue(instance(p, VANIR).onCoolDown(0));
        assertFalse(instance(p, VANIR).getOrCreateTag().getBoolean("HoldingField"));
    }

    @Test
    void absolutionBeamHitsOnWholeSecondsOnly() {
        ServerPlayer p = holder("VanirBeam", VANIR);
        Zombie ahead = tough(p, 0, 10);
        hold(p, VANIR, 1, 10);
        // A count of 10 is under the 20 ticks of one second, so the beam must not have hit yet.
        assertEquals(ahead.getMaxHealth(), ahead.getHealth(), "no hit before the first whole second");
        // Resets the cooldown before the second hold so that it is not refused. The count of 22
        // passes the 20-tick mark, so at least one hit lands.
        instance(p, VANIR).setCoolDown(0, 1);
        hold(p, VANIR, 1, 22);
        assertTrue(ahead.getHealth() < ahead.getMaxHealth());
        assertTrue(instance(p, VANIR).onCoolDown(1));
    }

    @Test
    void shiftSelectsMultiAbsolutionWhichHitsEnemiesOffTheLine() {
        ServerPlayer p = holder("VanirMulti", VANIR);
        // This zombie is 12 blocks along the first offset and 0 along the second, so a straight
        // beam would miss it; only the multi selection reaches it.
        Zombie side = tough(p, 12, 0);
        p.setShiftKeyDown(true);
        hold(p, VANIR, 1, 3);
        p.setShiftKeyDown(false);
        // A sneaking hold moves AbsolutionMode from its start to 1. The next assertion proves that
        // this change fires no beam and starts no cooldown.
        assertEquals(1, instance(p, VANIR).getOrCreateTag().getInt("AbsolutionMode"));
        assertFalse(instance(p, VANIR).onCoolDown(1), "selecting fires nothing");
        // With sneak released, the same mode fires the selected multi beam and reaches the side
        // zombie.
        hold(p, VANIR, 1, 22);
        assertTrue(side.getHealth() < side.getMaxHealth());
    }

    @Test
    void sentryTogglesAndShootsNearbyEnemies() {
        ServerPlayer p = holder("VanirSentry", VANIR);
        Zombie z = tough(p, 0, 5);
        press(p, VANIR, 2);
        assertTrue(instance(p, VANIR).getOrCreateTag().getBoolean("Sentry"));
        // This runs 40 single ticks, two seconds in all. HellfireLine.tick is called after each
        // one, so the sentry gets the same per-tick calls it gets in play.
        for (int i = 0; i < 40; i++) {
            TestGame.tick(1);
            HellfireLine.tick(p); // HellfireLivingMixin runs this at the end of LivingEntity.tick
        }
        assertTrue(z.getHealth() < z.getMaxHealth());
        press(p, VANIR, 2);
        assertFalse(instance(p, VANIR).getOrCreateTag().getBoolean("Sentry"));
        // Turning the sentry off must also remove the HellfirePulseAt key from the player's
        // persistent data, not just clear the Sentry flag.
        assertFalse(p.getPersistentData().contains("HellfirePulseAt"));
    }

    @Test
    void consumeExecutesAWeakTargetAndCoolsDown() {
        ServerPlayer p = holder("VanirConsume", VANIR);
        // A plain zombie, not a tough one, is used so that mode 3 can finish it in a single press.
        Zombie z = zombie(p, 0, 6);
        press(p, VANIR, 3);
        assertFalse(z.isAlive());
        assertTrue(instance(p, VANIR).onCoolDown(3));
    }

    @Test
    void consumeWithoutTargetCostsNothing() {
        ServerPlayer p = holder("VanirConsumeMiss", VANIR);
        // The magicule pool is read before the press so the test can check that a press with no
        // target costs nothing.
        double mp = magicule(p);
        press(p, VANIR, 3);
        assertEquals(mp, magicule(p));
        assertFalse(instance(p, VANIR).onCoolDown(3));
    }

    @Test
    void vanitasHeavenChantStrikesAroundAfterTheChant() {
        ServerPlayer p = holder("VanitasHeaven", VANITAS);
        Zombie z = tough(p, 4, 0);
        // Two sneaking presses step AbsolutionMode up to 2. Only the tier-2 skill is shown
        // reaching this third selection.
        p.setShiftKeyDown(true);
        press(p, VANITAS, 1);
        press(p, VANITAS, 1);
        p.setShiftKeyDown(false);
        assertEquals(2, instance(p, VANITAS).getOrCreateTag().getInt("AbsolutionMode"));
        // The hold must last through the chant; the strike counts only if the zombie 4 blocks away
        // is hurt and mode 1 goes on cooldown.
        hold(p, VANITAS, 1, 25);
        assertTrue(z.getHealth() < z.getMaxHealth());
        assertTrue(instance(p, VANITAS).onCoolDown(1));
    }

    @Test
    void vanitasDomainbreakerCannotBeChantedInTheOverworld() {
        ServerPlayer p = holder("VanitasDomain", VANITAS);
        double mp = magicule(p);
        // A refused domain chant leaves three things unchanged: no DomainChanting flag, no
        // cooldown on mode 4 and the full magicule pool.
        hold(p, VANITAS, 4, 10);
        assertFalse(instance(p, VANITAS).getOrCreateTag().getBoolean("DomainChanting"));
        assertFalse(instance(p, VANITAS).onCoolDown(4));
        assertEquals(mp, magicule(p));
    }
}
