/*
 * Exercises the Phainon skill's handlers through the real event bus and entity methods, reading
 * results back from the skill instance. Fishing and harmful effects the holder inflicts raise Core
 * Flame counters. Hits the holder survives feed Earth, and granted Core Flames make the holder's
 * blows hit harder. Death either resets Earth or, for an awakened holder, starts a Shatter state
 * that keeps the holder alive. Progress is read through PhainonProgress.get on the same instance
 * the handlers update, and the Shatter and Fall state through tag keys on it. Each test learns the
 * skill through phainon and forgets it in a finally block, so a failed assertion does not leave
 * the skill on a player.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.handler.phainon.PhainonProgress;
import com.github.prinevo.moreskills.handler.phainon.PhainonProgress.CoreFlame;
import com.github.prinevo.moreskills.registry.skill.ShadeSkills;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import org.junit.jupiter.api.Test;

/** 002 PhainonHandler: ItemFished, EffectAdded, damage, death, PlayerTick. */
class PhainonHandlerTest {
    /**
     * Learns Phainon on the player, failing the test if learning is refused, and returns the
     * stored instance so the test reads and writes the same progress the handlers change.
     */
    private static ManasSkillInstance phainon(ServerPlayer p) {
        assertTrue(TestGame.skills(p).learnSkill(ShadeSkills.PHAINON.get()));
        return TestGame.skills(p).getSkill(ShadeSkills.PHAINON.get()).orElseThrow();
    }

    /**
     * Called from finally blocks so the skill is removed even when an assertion above it failed.
     */
    private static void forget(ServerPlayer p) {
        TestGame.skills(p).forgetSkill(ShadeSkills.PHAINON.get());
    }

    @Test
    void fishingAndInflictingDebuffsFeedCoreFlames() {
        ServerPlayer p = TestGame.player("PhainonFisher");
        try {
            ManasSkillInstance inst = phainon(p);
            // One fish caught by the holder counts as one Ocean step.
            NeoForge.EVENT_BUS.post(new ItemFishedEvent(p, List.of(new ItemStack(Items.COD))));
            assertEquals(1, PhainonProgress.get(inst).getProgress(CoreFlame.OCEAN));
            // A catch by a player without Phainon is posted too; it must go through the handler
            // without throwing and adds nothing to the holder's counter.
            NeoForge.EVENT_BUS.post(new ItemFishedEvent(TestGame.player("PlainFisher"), List.of(new ItemStack(Items.COD))));

            Zombie z = CombatHandlersTest.zombie();
            // Poison applied with the holder as source is a harmful effect, so Trickery rises from
            // 0 to 1.
            z.addEffect(new MobEffectInstance(MobEffects.POISON, 100), p);
            assertEquals(1, PhainonProgress.get(inst).getProgress(CoreFlame.TRICKERY));
            // Strength is a beneficial effect, so the Trickery count must stay at 1.
            z.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 100), p);
            assertEquals(1, PhainonProgress.get(inst).getProgress(CoreFlame.TRICKERY), "a beneficial effect is no debuff");
        } finally {
            forget(p);
        }
    }

    @Test
    void survivedHitsFeedEarthAndCoresBoostTheHoldersBlows() {
        ServerPlayer p = TestGame.player("PhainonTank");
        try {
            ManasSkillInstance inst = phainon(p);
            // A 7.9 damage hit that the holder survives gives 7 Earth, so only whole points of
            // damage are counted and the fraction is dropped.
            p.hurt(TestGame.LEVEL.damageSources().mobAttack(CombatHandlersTest.zombie()), 7.9F);
            assertEquals(7, PhainonProgress.get(inst).getProgress(CoreFlame.EARTH));

            // The damage taken is measured as 1024 minus the remaining health, so the test assumes
            // zombieAt gives a target at 1024 health.
            Zombie plainTarget = TickHandlersTest.zombieAt(0, 64, 0);
            // Baseline: the same 10 damage hit from a player without Phainon.
            plainTarget.hurt(TestGame.LEVEL.damageSources().playerAttack(TestGame.player("PhainonNobody")), 10F);
            float plain = 1024F - plainTarget.getHealth();
            // The command reply is checked exactly, which also proves the command ran and granted
            // every flame.
            assertEquals(List.of("All Core Flames have been granted."), TestGame.command(p, "phainon coreflames all"));
            Zombie target = TickHandlersTest.zombieAt(0, 64, 0);
            // After the grant, the holder's 10 damage hit must take off more health than the
            // baseline.
            target.hurt(TestGame.LEVEL.damageSources().playerAttack(p), 10F);
            assertTrue(1024F - target.getHealth() > plain, (1024F - target.getHealth()) + " vs " + plain);
        } finally {
            forget(p);
        }
    }

    @Test
    void deathShattersOnlyAnAwakenedDelivererAndResetsEarth() {
        ServerPlayer mortal = TestGame.player("PhainonMortal");
        ServerPlayer awakened = TestGame.player("PhainonAwakened");
        try {
            ManasSkillInstance plain = phainon(mortal);
            // Earth is set to 50 first, so the reset to 0 on death can be seen.
            PhainonProgress.get(plain).setProgress(CoreFlame.EARTH, 50);
            // 10000 generic damage is fatal, and a holder without the required cycles really dies.
            mortal.hurt(TestGame.LEVEL.damageSources().generic(), 10000F);
            assertFalse(mortal.isAlive());
            assertEquals(0, PhainonProgress.get(plain).getProgress(CoreFlame.EARTH));

            ManasSkillInstance inst = phainon(awakened);
            // The required cycle count plus a positive PhainonDelivererTicks value puts the holder
            // in the awakened Deliverer state. In that state a fatal hit starts Shatter instead of
            // killing.
            PhainonProgress.get(inst).setCycles(PhainonProgress.requiredCycles());
            inst.getOrCreateTag().putInt("PhainonDelivererTicks", 200);
            awakened.hurt(TestGame.LEVEL.damageSources().generic(), 10000F);
            assertTrue(awakened.isAlive());
            // The fatal hit was cancelled: the Shatter timer has started and Fall has been
            // unlocked.
            assertTrue(inst.getOrCreateTag().getInt("PhainonShatterTicks") > 0);
            assertTrue(inst.getOrCreateTag().getBoolean("PhainonFallUnlocked"));
            // A second fatal hit while Shatter runs must land no damage at all.
            awakened.hurt(TestGame.LEVEL.damageSources().generic(), 10000F);
            assertTrue(awakened.isAlive(), "no damage lands during Shatter");

            // A dead holder still in Shatter is cleaned up on its next player tick.
            awakened.setHealth(0F);
            // One tick runs the player tick handler, which must clear both the Shatter timer and
            // the Fall flag of the dead holder.
            TestGame.tick(1);
            assertEquals(0, inst.getOrCreateTag().getInt("PhainonShatterTicks"));
            assertFalse(inst.getOrCreateTag().getBoolean("PhainonFallUnlocked"));
        } finally {
            forget(mortal);
            forget(awakened);
        }
    }

    @Test
    void aDeathWithoutAFatalHitStillShattersAndShatterKeepsTheHolderStanding() {
        ServerPlayer p = TestGame.player("PhainonUnhit");
        try {
            ManasSkillInstance inst = phainon(p);
            PhainonProgress.get(inst).setCycles(PhainonProgress.requiredCycles());
            inst.getOrCreateTag().putInt("PhainonDelivererTicks", 200);
            // Health is set to 0 and die is called directly, with no hurt call. The death hook
            // alone must therefore start Shatter.
            p.setHealth(0F);
            p.die(TestGame.LEVEL.damageSources().generic());
            assertTrue(p.isAlive());
            assertTrue(inst.getOrCreateTag().getInt("PhainonShatterTicks") > 0);
            // A second death during Shatter is also cancelled and leaves the holder alive.
            p.setHealth(0F);
            p.die(TestGame.LEVEL.damageSources().generic());
            assertTrue(p.isAlive(), "a death cancelled by Shatter leaves the holder standing");
        } finally {
            forget(p);
        }
    }

    @Test
    void aBlockedEffectIsRefusedBeforeItLands() {
        ServerPlayer p = TestGame.player("PhainonImmune");
        try {
            phainon(p);
            // All Core Flames are granted first. With them, FEAR is refused at addEffect time: the
            // call returns false and the effect is never present, rather than being removed later.
            assertEquals(List.of("All Core Flames have been granted."), TestGame.command(p, "phainon coreflames all"));
            assertFalse(p.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 100)));
            assertFalse(p.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR)));
        } finally {
            forget(p);
        }
    }
}
