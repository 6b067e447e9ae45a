/*
 * Game tests that drive the Phainon skill on AI-less Vindicators against Husks placed in the
 * "phainon_arena" structure. Most tests build a bearer with bearer(), trigger one handler action,
 * and schedule assertions with runAfterDelay at tick offsets counted from the test start. They
 * then hand cleanup to finish(), which always runs release() before reporting success. A target
 * counts as hit through harmed(). The tests that skip finish() discard their entity and call
 * succeed themselves.
 */
package com.github.prinevo.moreskills.gametest;

import com.github.prinevo.moreskills.ability.skill.shades.PhainonSkill;
import com.github.prinevo.moreskills.handler.UniqueOwnerSkillHandler;
import com.github.prinevo.moreskills.handler.phainon.PhainonAcquirementAnimation;
import com.github.prinevo.moreskills.handler.phainon.PhainonDelivererActions;
import com.github.prinevo.moreskills.handler.phainon.PhainonEraNova;
import com.github.prinevo.moreskills.handler.phainon.PhainonFallToMyName;
import com.github.prinevo.moreskills.handler.phainon.PhainonHandler;
import com.github.prinevo.moreskills.handler.phainon.PhainonLetThereBeLight;
import com.github.prinevo.moreskills.handler.phainon.PhainonProgress;
import com.github.prinevo.moreskills.handler.phainon.PhainonSoulscorchEdict;
import com.github.prinevo.moreskills.handler.phainon.PhainonStardeathVerdict;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.github.prinevo.moreskills.registry.skill.ShadeSkills;
import com.mojang.authlib.GameProfile;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The Phainon skill through the real skill and combat stack.
 */
@GameTestHolder("tensuramoreskills")
@PrefixGameTestTemplate(false)
public final class PhainonGameTests {
    /**
     * Structure template shared by every test; with PrefixGameTestTemplate(false) the name is used
     * as written, without the class name in front.
     */
    private static final String ARENA = "phainon_arena";
    private static final double PhainonShatterDebris_RADIUS = 48.0D;

    /** Facing down the arena, with every Core Flame granted and the Deliverer started. */
    private static Vindicator bearer(GameTestHelper helper, float pitch) {
        // Spawned without AI at relative (4.5, 1, 12.5), so it never turns away or wanders; every
        // husk position below is measured from here.
        Vindicator bearer = helper.spawnWithNoFreeWill(EntityType.VINDICATOR, new Vec3(4.5D, 1.0D, 12.5D));
        bearer.setPersistenceRequired();
        // Yaw -90 faces positive X, so husks at larger x are ahead of the bearer; the
        // previous-tick rotations are set to the same values so no stale facing remains.
        bearer.setYRot(-90.0F);
        bearer.setYHeadRot(-90.0F);
        bearer.setYBodyRot(-90.0F);
        // Positive pitch tilts the view downward; most tests pass 0 for a level aim.
        bearer.setXRot(pitch);
        bearer.yRotO = -90.0F;
        bearer.xRotO = pitch;
        PhainonSkill skill = ShadeSkills.PHAINON.get();
        ManasSkillInstance fresh = skill.createDefaultInstance();
        fresh.setMastery(-1.0D);
        SkillHelper.learnSkill(bearer, fresh);
        // Later steps use the instance read back from the bearer's skills, not fresh.
        ManasSkillInstance instance = phainon(bearer);
        if (instance == null) {
            // GameTestHelper.fail throws, so the test ends here before any flame grant or
            // Deliverer start is tried on a missing instance.
            helper.fail("the bearer could not learn Phainon");
            return bearer;
        }
        // Runs on the stored instance: acquisition animation released, all Core Flames granted,
        // then the Deliverer started, giving every test the same starting state.
        PhainonAcquirementAnimation.forceRelease(bearer, instance);
        PhainonHandler.grantAllCoreFlames(bearer, instance);
        PhainonDelivererActions.start(bearer, instance);
        return bearer;
    }

    /**
     * Returns null when the entity holds no Phainon; the test bodies dereference it directly,
     * relying on bearer() having already failed in that case.
     */
    private static ManasSkillInstance phainon(LivingEntity bearer) {
        return PhainonHandler.getPhainon(bearer).orElse(null);
    }

    private static Husk husk(GameTestHelper helper, double x, double z) {
        Husk husk = helper.spawnWithNoFreeWill(EntityType.HUSK, new Vec3(x, 1.0D, z));
        // Persistence keeps the husk from despawning during long delays.
        husk.setPersistenceRequired();
        return husk;
    }

    /**
     * Husks spawn at full health, so any damage or a kill both count as a hit.
     */
    private static boolean harmed(LivingEntity target) {
        return !target.isAlive() || target.getHealth() < target.getMaxHealth();
    }

    private static void release(LivingEntity player) {
        ManasSkillInstance instance = phainon(player);
        if (instance != null) {
            // The Deliverer is stopped first, while the skill is still held, and only then is the
            // unique released and forgotten; the entity is discarded even when it holds no
            // Phainon.
            PhainonDelivererActions.stop(player, instance);
            UniqueOwnerSkillHandler.releaseSkill(instance, player);
            SkillAPI.getSkillsFrom(player).forgetSkill(ShadeSkills.PHAINON.getId());
        }
        player.discard();
    }

    private static void finish(GameTestHelper helper, LivingEntity player, Runnable checks) {
        // The finally block runs release() even when an assertion throws, and succeed() is reached
        // only if every check passed, since a thrown failure skips it.
        try {
            checks.run();
        } finally {
            release(player);
        }
        helper.succeed();
    }

    /** The Deliverer's timer counts down every tick. */
    @GameTest(template = ARENA, batch = "phainon_ticking", timeoutTicks = 100)
    public static void deliverer_ticks_every_tick(GameTestHelper helper) {
        // Level aim, no targets: only the Deliverer timer is checked.
        Vindicator player = bearer(helper, 0.0F);
        helper.runAfterDelay(40L, () -> finish(helper, player, () -> {
            // Read 40 ticks after start; a stored count dropping by one each tick must fall into
            // the 30-value window below 5970, while a slower or stalled timer stays above it.
            int left = phainon(player).getOrCreateTag().getInt("PhainonDelivererTicks");
            helper.assertTrue(left <= 5970 && left > 5940,
                    "The Deliverer's timer is not counting down every tick (" + left + " left)");
        }));
    }

    /** Let There Be Light hits the husk, gives Blaze and lunges the bearer forward. */
    @GameTest(template = ARENA, batch = "phainon_light", timeoutTicks = 120)
    public static void let_there_be_light_hits_and_gains_blaze(GameTestHelper helper) {
        Vindicator player = bearer(helper, 0.0F);
        // Twenty-two blocks ahead and four to the side, so the strike must travel and reach
        // slightly off its line.
        Husk husk = husk(helper, 26.5D, 16.5D);
        PhainonLetThereBeLight.execute(player, phainon(player));
        helper.runAfterDelay(24L, () -> finish(helper, player, () -> {
            helper.assertTrue(harmed(husk), "Let There Be Light did not hit the husk");
            helper.assertTrue(PhainonProgress.get(phainon(player)).getBlaze() >= 1,
                    "Let There Be Light gave no Blaze");
            // The bearer starts at relative x 4.5, so it must have moved more than 9.5 blocks
            // along positive X; absoluteVec turns the relative point into world coordinates to
            // compare with position().
            helper.assertTrue(player.position().x > helper.absoluteVec(new Vec3(14.0D, 0.0D, 0.0D)).x,
                    "the bearer did not lunge forward");
        }));
    }

    /** After the guard, the sweep hits the husk in front and gives Blaze. */
    @GameTest(template = ARENA, batch = "phainon_soulscorch", timeoutTicks = 200)
    public static void soulscorch_swings_after_the_guard(GameTestHelper helper) {
        Vindicator player = bearer(helper, 0.0F);
        // Twenty-six blocks straight ahead on the bearer's line.
        Husk husk = husk(helper, 30.5D, 12.5D);
        PhainonSoulscorchEdict.start(player, phainon(player));

        // The 148-tick wait covers the guard phase and the sweep that follows it; the sweep must
        // leave at least two Blaze.
        helper.runAfterDelay(148L, () -> finish(helper, player, () -> {
            helper.assertTrue(harmed(husk), "Soulscorch Edict's sweep did not hit the husk in front");
            helper.assertTrue(PhainonProgress.get(phainon(player)).getBlaze() >= 2,
                    "Soulscorch Edict gave no Blaze");
        }));
    }

    /** The guard cuts an inbound hit and counters the attacker. */
    @GameTest(template = ARENA, batch = "phainon_counter", timeoutTicks = 120)
    public static void soulscorch_counters_the_attacker(GameTestHelper helper) {
        Vindicator player = bearer(helper, 0.0F);
        // Two blocks behind the bearer, so it is the attacker of the hit below, not a sweep
        // target.
        Husk husk = husk(helper, 2.5D, 12.5D);
        PhainonSoulscorchEdict.start(player, phainon(player));

        helper.runAfterDelay(10L, () -> {
            float before = player.getHealth();
            // Eight damage attributed to the husk while the guard is up; a 75% cut leaves 2, and
            // the check allows a loss of up to 2.5.
            player.hurt(player.damageSources().mobAttack(husk), 8.0F);
            helper.assertTrue(player.getHealth() >= before - 2.5F,
                    "the guard did not cut the blow by 75%");
        });
        // By tick 62 the counter must have damaged the husk that struck.
        helper.runAfterDelay(62L, () -> finish(helper, player, () -> helper.assertTrue(harmed(husk),
                "Soulscorch Edict did not counter the attacker")));
    }

    /** The meteor shower hits at least one of eight husks. */
    @GameTest(template = ARENA, batch = "phainon_shower", timeoutTicks = 200)
    public static void stardeath_shower_hits(GameTestHelper helper) {
        Vindicator player = bearer(helper, 0.0F);
        List<Husk> husks = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Husks at x = 8.5, 14.5 ... 50.5, alternating between z 4.5 and 20.5, eight blocks
            // either side of the bearer's line; e.g. i = 7 gives (50.5, 20.5).
            husks.add(husk(helper, 8.5D + i * 6, i % 2 == 0 ? 4.5D : 20.5D));
        }

        PhainonStardeathVerdict.execute(player, phainon(player));
        // Math.round(128.0F) + 4 waits 132 ticks; only one of the eight husks needs to be hit.
        helper.runAfterDelay(Math.round(128.0F) + 4, () -> finish(helper, player, () -> helper.assertTrue(
                husks.stream().anyMatch(PhainonGameTests::harmed),
                "the meteor shower hit none of eight husks")));
    }

    /** Four Blaze call the giant meteor, which hits the husk near its impact
     *  and spends all four Blaze. */
    @GameTest(template = ARENA, batch = "phainon_giant", timeoutTicks = 200)
    public static void stardeath_giant_meteor_hits(GameTestHelper helper) {
        // A 10-degree downward aim with the husk 46 blocks ahead.
        Vindicator player = bearer(helper, 10.0F);
        Husk husk = husk(helper, 50.5D, 12.5D);
        // Four Blaze set in advance selects the giant meteor instead of the shower; afterwards the
        // count must be back to 0.
        PhainonProgress.get(phainon(player)).setBlaze(4);

        PhainonStardeathVerdict.execute(player, phainon(player));
        helper.runAfterDelay(96L, () -> finish(helper, player, () -> {
            helper.assertTrue(harmed(husk), "the giant meteor did not hit the husk near its impact");
            helper.assertTrue(PhainonProgress.get(phainon(player)).getBlaze() == 0,
                    "the giant meteor did not spend four Blaze");
        }));
    }

    /** Shatter the skies scorches the husk beside the bearer, lifts blocks and
     *  keeps the bearer alive through a killing blow; Fall to my name! then
     *  kills a husk fifty blocks out and burns the bearer up. */
    @GameTest(template = ARENA, batch = "phainon_fall", timeoutTicks = 260)
    public static void shatter_then_fall_to_my_name(GameTestHelper helper) {
        Vindicator player = bearer(helper, 0.0F);
        // The near husk is three blocks ahead; the far one is 46 blocks ahead and eight to the
        // side.
        Husk near = husk(helper, 7.5D, 12.5D);
        Husk far = husk(helper, 50.5D, 4.5D);
        PhainonHandler.startShatter(player, phainon(player));

        helper.runAfterDelay(10L, () -> {
            helper.assertTrue(harmed(near), "Shatter the skies' heat did not scorch the husk beside the bearer");
            // Searches 48 blocks in every direction from the bearer's block for block displays
            // tagged as Shatter debris.
            AABB around = new AABB(player.blockPosition()).inflate(48.0D);
            helper.assertTrue(!((ServerLevel) player.level())
                            .getEntities(EntityType.BLOCK_DISPLAY, around,
                                    d -> d.getTags().contains("phainon_shatter_debris"))
                            .isEmpty(),
                    "Shatter the skies lifted no blocks");
            // A killing blow during Shatter the skies must not kill the bearer.
            player.hurt(player.damageSources().mobAttack(far), 1.0e6F);
            helper.assertTrue(player.isAlive(), "the bearer died during Shatter the skies");

            // Started from inside the tick-10 task, so the later checks at 107 and 186 fall 97 and
            // 176 ticks after Fall to my name! begins.
            PhainonFallToMyName.execute(player, phainon(player));
        });
        // Checked outside finish(), so a failure here leaves the cleanup to the tick-186 task.
        helper.runAfterDelay(107L,
                () -> helper.assertTrue(!far.isAlive(), "Fall to my name! did not kill the husk fifty blocks out"));
        helper.runAfterDelay(186L, () -> {
            // Death is read before release(), because discarding the entity would make isAlive
            // false in any case.
            boolean dead = !player.isAlive();
            release(player);
            helper.assertTrue(dead, "the bearer did not burn up at the end of Fall to my name!");
            helper.succeed();
        });
    }

    /** With no MP, pressing the active Pyre during its cooldown cancels it and
     *  leaves the cooldown untouched. */
    @GameTest(template = ARENA, batch = "phainon_cancel", timeoutTicks = 40)
    public static void pyre_cancels_without_energy_and_keeps_cooldown(GameTestHelper helper) {
        Vindicator player = bearer(helper, 0.0F);
        finish(helper, player, () -> {
            ManasSkillInstance instance = phainon(player);
            PhainonSkill skill = ShadeSkills.PHAINON.get();
            // Mode 2 is Pyre; a 1200 cooldown is set while the Deliverer from bearer() is still
            // active.
            instance.setCoolDown(1200, 2);
            // Zero magicule is the no-MP case in which pressing Pyre must cancel it.
            TensuraStorages.getExistenceFrom(player).setMagicule(0.0D);

            // While Pyre is active its press may bypass the cooldown; once it is inactive the same
            // check must refuse it.
            helper.assertTrue(skill.canIgnoreCoolDown(instance, player, 2),
                    "Active Pyre cannot be cancelled during cooldown");
            skill.onPressed(instance, player, 0, 2);

            helper.assertTrue(!PhainonDelivererActions.isActive(instance),
                    "Pyre did not cancel with zero MP");
            helper.assertTrue(instance.getCoolDown(2) == 1200,
                    "Cancelling Pyre changed its recast cooldown");
            helper.assertTrue(!skill.canIgnoreCoolDown(instance, player, 2),
                    "Inactive Pyre bypasses recast cooldown");
            // The Deliverer's max-health modifier must leave together with the Deliverer.
            helper.assertTrue(!player.getAttribute(Attributes.MAX_HEALTH)
                            .hasModifier(PhainonDelivererActions.DELIVERER_HEALTH),
                    "Cancelling Pyre left its health bonus");
        });
    }

    /** Era Nova clears every owned flame, Blaze and all tracked trial counters,
     *  but keeps and increments the cycle count. */
    @GameTest(template = ARENA, batch = "phainon_reset", timeoutTicks = 40)
    public static void era_nova_resets_all_trial_counters(GameTestHelper helper) {
        Vindicator player = bearer(helper, 0.0F);
        finish(helper, player, () -> {
            ManasSkillInstance instance = phainon(player);
            PhainonProgress progress = PhainonProgress.get(instance);
            // Three cycles before Era Nova, so a kept and incremented count reads 4.
            progress.setCycles(3);
            // Flag set by hand so that its removal shows Era Nova reset the sky tracking as well.
            instance.getOrCreateTag().putBoolean("PhainonSkyTracking", true);

            PhainonEraNova.execute(player, instance);

            helper.assertTrue(progress.getCoreFlameCount() == 0 && progress.getBlaze() == 0,
                    "Era Nova retained owned flames or Blaze");
            helper.assertTrue(progress.getCycles() == 4, "Era Nova did not preserve and increment cycles");
            for (PhainonProgress.CoreFlame flame : PhainonProgress.CoreFlame.values()) {
                helper.assertTrue(progress.getProgress(flame) == 0,
                        "Era Nova retained " + flame.display + " trial statistics");
            }
            helper.assertTrue(!instance.getOrCreateTag().getBoolean("PhainonSkyTracking"),
                    "Era Nova retained the previous flight sample");
        });
    }

    /** A completed trial without a subordinate warns about the missing vessel
     *  once, and goes through once a subordinate is available. */
    @GameTest(template = ARENA, batch = "phainon_warning", timeoutTicks = 40)
    public static void missing_vessel_warns_once_and_retries_when_available(GameTestHelper helper) {
        // A one-element array lets the anonymous subclass raise a counter held by this method.
        int[] warnings = {0};
        // Built directly instead of through bearer(), so the override counts every system message
        // containing the missing-subordinate text; no Phainon is learned, the instance lives only
        // in this test.
        Vindicator player = new Vindicator(EntityType.VINDICATOR, helper.getLevel()) {
            @Override
            public void sendSystemMessage(Component message) {
                if (message.getString().contains("needs a subordinate to carry it")) {
                    warnings[0]++;
                }
            }
        };
        // A constructed entity has no position, so it is placed at the usual bearer spot in world
        // coordinates before being added.
        player.setPos(helper.absoluteVec(new Vec3(4.5D, 1.0D, 12.5D)));
        helper.getLevel().addFreshEntity(player);
        TensuraSkillInstance instance = ShadeSkills.PHAINON.get().createDefaultInstance();
        PhainonProgress progress = PhainonProgress.get(instance);
        // One cycle and TIME progress one short of its max set up the missing-vessel case.
        progress.setCycles(1);
        PhainonProgress.CoreFlame flame = PhainonProgress.CoreFlame.TIME;
        progress.setProgress(flame, flame.max - 1);

        // Twenty calls with tickCount advanced by 20 each time (0 to 380) must still produce
        // exactly one warning.
        for (int i = 0; i < 20; i++) {
            player.tickCount = i * 20;
            PhainonHandler.grantOrMessage(player, instance, flame, 20);
        }
        helper.assertTrue(warnings[0] == 1,
                "Missing vessel repeated its warning " + warnings[0] + " times");

        Husk vessel = husk(helper, 8.5D, 12.5D);
        // Making the player the permanent owner turns the husk into an available subordinate.
        TensuraStorages.getExistenceFrom(vessel).setPermanentOwner(player.getUUID());
        PhainonHandler.grantOrMessage(player, instance, flame, 20);
        // The +1 keeps a stored flame apart from the 0 that getInt returns for a missing key.
        helper.assertTrue(vessel.getPersistentData().getInt("PhainonVessel") == flame.ordinal() + 1,
                "Completed trial did not retry after a subordinate became available");
        // The flame is carried by the vessel, so the bearer must not own it yet.
        helper.assertTrue(!progress.has(flame), "Trial skipped the subordinate claim requirement");

        // Clearing cores and the vessel, then returning to one short of max, must let the next
        // call warn a second time.
        progress.clearCores();
        PhainonHandler.clearVessel(vessel);
        vessel.discard();
        progress.setProgress(flame, flame.max - 1);
        PhainonHandler.grantOrMessage(player, instance, flame, 20);
        helper.assertTrue(warnings[0] == 2,
                "Reset did not rearm the missing-vessel warning");
        player.discard();
        helper.succeed();
    }

    /** The royal uniques use the inherited obtainment check instead of their own. */
    @GameTest(template = ARENA, batch = "phainon_royal_obtainment", timeoutTicks = 40)
    public static void royal_uniques_use_inherited_obtainment(GameTestHelper helper) {
        // A FakePlayer with a random profile stands in as the candidate for the royal uniques.
        FakePlayer player = new FakePlayer(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "RoyalAcquireTest"));
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(1.0E7D);

        for (Skill skill : List.of(
                (Skill) AllSkills.CHOSEN_KING.get(),
                (Skill) AllSkills.PENDRAGON.get())) {
            // Even with 1e7 MP the requirement check must refuse the skill.
            helper.assertTrue(!skill.checkAcquiringRequirement(player, 1.0E7D),
                    "Royal unique retains a custom MP obtainment path");
            // getDeclaredMethods lists only methods declared in the skill's own class, so any
            // overload named checkAcquiringRequirement there fails the test; inherited ones are
            // not listed.
            helper.assertTrue(Arrays.stream(skill.getClass().getDeclaredMethods())
                            .noneMatch(method -> method.getName().equals("checkAcquiringRequirement")),
                    "Royal unique overrides the main mod's obtainment");
        }
        helper.succeed();
    }

    /** Mastery halves the cooldown of Pyre and each Phainon mode. */
    @GameTest(template = ARENA, batch = "phainon_cooldowns", timeoutTicks = 40)
    public static void reduced_cooldowns_preserve_casts(GameTestHelper helper) {
        Vindicator player = bearer(helper, 0.0F);
        finish(helper, player, () -> {
            ManasSkillInstance instance = phainon(player);
            PhainonSkill skill = ShadeSkills.PHAINON.get();
            // Enough MP that no press below is cancelled for lack of energy.
            player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(5.0E7D);
            TensuraStorages.getExistenceFrom(player).setMagicule(5.0E7D);
            // Per the assertion, the first press ends the Deliverer started by bearer() and the
            // second starts it again, setting the 2000 cooldown.
            skill.onPressed(instance, player, 0, 2);
            skill.onPressed(instance, player, 0, 2);
            helper.assertTrue(PhainonDelivererActions.isActive(instance)
                            && instance.getCoolDown(2) == 2000,
                    "Unmastered Pyre cooldown is not 2000 seconds");
            // The same cancel-and-restart pair repeated at max mastery must set 1000.
            skill.onPressed(instance, player, 0, 2);
            instance.setMastery(skill.getMaxMastery());
            skill.onPressed(instance, player, 0, 2);
            helper.assertTrue(PhainonDelivererActions.isActive(instance)
                            && instance.getCoolDown(2) == 1000,
                    "Mastered Pyre cooldown is not 1000 seconds");
            for (boolean mastered : new boolean[] {false, true}) {
                instance.setMastery(mastered ? skill.getMaxMastery() : 0.0D);
                // Each row is mode, unmastered cooldown, mastered cooldown, and mastered ? 2 : 1
                // picks the column; e.g. mode 4 expects 20, then 10 once mastered, and mode 3
                // expects 5 then 3.
                for (int[] mode : new int[][] {{1, 200, 100},
                        {3, 5, 3}, {4, 20, 10},
                        {5, 40, 20}, {6, 500, 250}}) {
                    // Mode 6 is pressed only after all Core Flames are granted again.
                    if (mode[0] == 6) {
                        PhainonHandler.grantAllCoreFlames(player, instance);
                    }
                    skill.onPressed(instance, player, 0, mode[0]);
                    helper.assertTrue(instance.getCoolDown(mode[0]) == mode[mastered ? 2 : 1],
                            "Unexpected " + (mastered ? "mastered" : "unmastered") + " cooldown for Phainon mode "
                                    + mode[0]);
                    // After the unmastered mode 6 press, the flames and the Deliverer are restored
                    // so the mastered pass starts from the same state.
                    if (mode[0] == 6 && !mastered) {
                        PhainonHandler.grantAllCoreFlames(player, instance);
                        PhainonDelivererActions.start(player, instance);
                    }
                }
            }
        });
    }

    /**
     * Holds only static test methods; never instantiated.
     */
    private PhainonGameTests() {
    }
}
