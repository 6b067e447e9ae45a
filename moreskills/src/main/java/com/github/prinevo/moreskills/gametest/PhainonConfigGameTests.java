/*
 * Game tests for the Phainon shade skill cover four areas: its native acquisition requirements,
 * how Core Flames pass through subordinate vessels, where its grand config section sits, and
 * whether its config values reach moves and status immunities. The static helpers supply the seven
 * prerequisites, learn a skill and return the stored instance, and release Phainon from an owner.
 * Every test releases Phainon in a finally block. The config test also saves each config value it
 * changes and writes it back there. Separate batch names keep the tests in different groups.
 */
package com.github.prinevo.moreskills.gametest;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.UniqueOwnerSkillHandler;
import com.github.prinevo.moreskills.handler.phainon.PhainonDelivererActions;
import com.github.prinevo.moreskills.handler.phainon.PhainonHandler;
import com.github.prinevo.moreskills.handler.phainon.PhainonProgress;
import com.github.prinevo.moreskills.registry.skill.ShadeSkills;
import com.mojang.authlib.GameProfile;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.battlewill.MeleeArts;
import io.github.manasmods.tensura.registry.battlewill.UtilityArts;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing disabled, the template name "phainon_arena" is used as given and is not prefixed
 * with the class name.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("tensuramoreskills")
public final class PhainonConfigGameTests {
    /**
     * The seven skills must all be learned and fully mastered before Phainon can be acquired. The
     * first test masters all of them, then unmasters each one in turn.
     */
    private static List<ManasSkill> requirements() {
        return List.of(UniqueSkills.BERSERKER.get(), ExtraSkills.FLAME_DOMINATION.get(), ExtraSkills.HEAT_WAVE.get(),
                MeleeArts.AURA_SWORD.get(), MeleeArts.HEAVY_SLASH.get(), MeleeArts.OGRE_SWORD_GUILLOTINE.get(),
                UtilityArts.VIOLENT_BREAK.get());
    }

    /**
     * Returns the instance held in the owner's skill storage rather than the freshly created one,
     * so later mastery changes affect what the acquisition check reads. orElseThrow fails the test
     * if learning was rejected.
     */
    private static ManasSkillInstance learn(LivingEntity owner, ManasSkill skill) {
        SkillHelper.learnSkill(owner, skill.createDefaultInstance());
        return SkillAPI.getSkillsFrom(owner).getSkill(skill).orElseThrow();
    }

    /**
     * Does nothing when the owner holds no Phainon. Otherwise it releases the skill through
     * UniqueOwnerSkillHandler and then forgets it from the owner's storage.
     */
    private static void release(LivingEntity owner) {
        PhainonHandler.getPhainon(owner).ifPresent(instance -> {
            UniqueOwnerSkillHandler.releaseSkill(instance, owner);
            SkillAPI.getSkillsFrom(owner).forgetSkill(ShadeSkills.PHAINON.get());
        });
    }

    @GameTest(template = "phainon_arena", batch = "phainon_native_obtainment", timeoutTicks = 40)
    public static void exact_requirements_obtain_at_five_million(GameTestHelper helper) {
        // A random UUID makes each run a different fake player.
        var owner = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "PhainonAcquire"));
        var skill = ShadeSkills.PHAINON.get();
        var mp = owner.getAttribute(TensuraAttributes.MAX_MAGICULE);
        var existence = TensuraStorages.getExistenceFrom(owner);
        // MP is very high and the owner is a True Hero, so the first assertion can only fail
        // because the seven mastered skills are missing.
        existence.setTrueHero(true);
        mp.setBaseValue(100_000_000D);
        existence.setMagicule(100_000_000D);
        try {
            helper.assertTrue(!skill.checkAcquiringRequirement(owner, 0), "Phainon allowed without the seven mastered requirements");
            for (var required : requirements()) {
                var instance = learn(owner, required);
                // Mastery is set to the skill's own maximum, so the test needs no per-skill
                // numbers.
                instance.setMastery(instance.getMaxMastery());
                System.out.println("PHAINON_REQUIREMENT_ID " + required.getRegistryName());
            }
            // Clearing modifiers makes the base value alone set max MP, which the boundary checks
            // below depend on.
            mp.removeModifiers();
            mp.setBaseValue(5_000_000D);
            existence.setMagicule(5_000_000D);
            // Every other condition is met here, so this assertion isolates the True Hero flag.
            existence.setTrueHero(false);
            helper.assertTrue(!skill.checkAcquiringRequirement(owner, 0), "Phainon allowed without True Hero awakening");
            existence.setTrueHero(true);
            // Each prerequisite is unmastered alone and then restored, so every assertion tests
            // exactly one missing requirement.
            for (var required : requirements()) {
                var instance = SkillAPI.getSkillsFrom(owner).getSkill(required).orElseThrow();
                instance.setMastery(0);
                helper.assertTrue(!skill.checkAcquiringRequirement(owner, 0), "Phainon allowed an unmastered prerequisite: " + required.getRegistryName());
                instance.setMastery(instance.getMaxMastery());
            }

            // The threshold is inclusive: 4,999,999 max MP is rejected and 5,000,000 is accepted.
            mp.setBaseValue(4_999_999D);
            helper.assertTrue(!skill.checkAcquiringRequirement(owner, 0), "Phainon allowed below five million MP");
            mp.setBaseValue(5_000_000D);
            helper.assertTrue(skill.checkAcquiringRequirement(owner, 0), "Phainon eligibility rejected exact five million MP");

            // Current MP is set back to exactly 5,000,000 so that the payment can drain it to
            // zero.
            existence.setMagicule(5_000_000D);
            helper.assertValueEqual(existence.getMagicule(), 5_000_000D, "Fixture current MP before obtainment");
            // Learning from the ManasSkill rather than from an instance goes through the skill's
            // own obtainment path, and the returned boolean is asserted.
            helper.assertTrue(SkillHelper.learnSkill(owner, skill), "Native obtainment rejected exact five million MP");
            var obtained = PhainonHandler.getPhainon(owner).orElseThrow();
            // A negative mastery is treated as locked, so any value of 0 or more counts as
            // unlocked.
            helper.assertTrue(obtained.getMastery() >= 0, "Phainon remains locked after all seven requirements and the MP payment");
            // Worked numbers: 5,000,000 − 5,000,000 = 0 for both max MP and current MP.
            helper.assertValueEqual(mp.getBaseValue(), 0D, "Obtainment did not deduct exactly five million max MP");
            helper.assertValueEqual(existence.getMagicule(), 0D, "Obtainment did not deduct exactly five million current MP");
        } finally {
            release(owner);
        }
        helper.succeed();
    }

    @GameTest(template = "phainon_arena", batch = "phainon_vessel_claim", timeoutTicks = 40)
    public static void subordinate_core_flames_still_return(GameTestHelper helper) {
        // Both entities spawn without free will. The vindicator holds Phainon and the husk acts as
        // its subordinate.
        var owner = helper.spawnWithNoFreeWill(EntityType.VINDICATOR, new Vec3(4, 1, 12));
        var subordinate = helper.spawnWithNoFreeWill(EntityType.HUSK, new Vec3(8, 1, 12));
        var fresh = ShadeSkills.PHAINON.get().createDefaultInstance();
        // Mastery −1 puts Phainon on the owner directly, without the acquisition checks used in
        // the first test.
        fresh.setMastery(-1);
        try {
            SkillHelper.learnSkill(owner, fresh);
            var phainon = PhainonHandler.getPhainon(owner).orElseThrow();
            owner.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(100_000_000);
            TensuraStorages.getExistenceFrom(owner).setMagicule(100_000_000);

            var gift = ExtraSkills.HEAT_WAVE.get().createDefaultInstance();
            gift.setMastery(-1);
            SkillHelper.learnSkill(subordinate, gift);
            // The stored Heat Wave instance is set to mastery 0 after learning, because the gift
            // instance was created with −1.
            SkillAPI.getSkillsFrom(subordinate).getSkill(ExtraSkills.HEAT_WAVE.get()).orElseThrow().setMastery(0);
            var chosen = UniqueSkills.CHOSEN_ONE.get().createDefaultInstance();
            chosen.setMastery(chosen.getMaxMastery());
            // Chosen One's inheritance hook is called directly with an instance that no entity
            // holds. The test checks that the subordinate's Heat Wave still reaches the Phainon
            // holder.
            UniqueSkills.CHOSEN_ONE.get().onSubordinateDeath(chosen, owner, subordinate, owner.damageSources().fellOutOfWorld());
            helper.assertTrue(SkillAPI.getSkillsFrom(owner).getSkill(ExtraSkills.HEAT_WAVE.get()).isPresent(),
                    "Chosen One's native inheritance was blocked for a Phainon holder");

            var progress = PhainonProgress.get(phainon);
            var flame = PhainonProgress.CoreFlame.PASSAGE;
            // With one cycle recorded and the subordinate bound to the owner as permanent owner,
            // granting the flame at its maximum is expected to place it on the subordinate instead
            // of the owner.
            progress.setCycles(1);
            TensuraStorages.getExistenceFrom(subordinate).setPermanentOwner(owner.getUUID());
            PhainonHandler.grantOrMessage(owner, phainon, flame, flame.max());
            helper.assertTrue(!progress.has(flame), "Recurrence skipped the subordinate vessel");
            // The vessel tag stores ordinal + 1, so 0 or an absent tag cannot be mistaken for the
            // first flame.
            helper.assertTrue(subordinate.getPersistentData().getInt("PhainonVessel") == flame.ordinal() + 1,
                    "Subordinate did not receive the Core Flame");

            // The death event is built by hand with the owner as attacker. onDeathFinal must then
            // return the flame to the owner and clear the subordinate's tag.
            PhainonHandler.onDeathFinal(new LivingDeathEvent(subordinate, owner.damageSources().mobAttack(owner)));
            helper.assertTrue(progress.has(flame), "Slain subordinate did not return its Core Flame");
            helper.assertTrue(!subordinate.getPersistentData().contains("PhainonVessel"),
                    "Claimed Core Flame remained on the subordinate");
        } finally {
            release(owner);
            // Both spawned mobs are discarded even when an assertion fails, after Phainon is
            // released.
            owner.discard();
            subordinate.discard();
        }
        helper.succeed();
    }

    @GameTest(template = "phainon_arena", timeoutTicks = 40)
    public static void phainon_has_a_dedicated_grand_config_section(GameTestHelper helper) {
        try {
            // getField sees only public fields and throws NoSuchFieldException when the field is
            // absent, which the catch below turns into a test failure.
            var field = MoreSkillsConfigs.GrandConfig.class.getField("phainon");
            helper.assertTrue(field.get(MoreSkillsConfigs.GRAND) != null, "Phainon grand config is null");
            // The whole path list is compared, so extra or reordered segments also fail.
            helper.assertTrue(MoreSkillsConfigs.GRAND.phainon.lightCost.getPath()
                            .equals(List.of("phainon", "moves", "light", "lightCost")),
                    "Light config is nested in an unrelated move section");
            // Checks that the Arthur section's path does not contain a phainon segment.
            helper.assertTrue(!MoreSkillsConfigs.GRAND.arthur.acquirementMagiculeCost.getPath().contains("phainon"),
                    "Phainon changed the existing Arthur config path");
        } catch (ReflectiveOperationException missing) {
            helper.fail("Phainon has no dedicated section in tensuramoreskills-grand.toml");
        }
        helper.succeed();
    }

    @GameTest(template = "phainon_arena", batch = "phainon_config_values", timeoutTicks = 40)
    public static void configured_values_drive_moves_and_immunities(GameTestHelper helper) {
        var owner = helper.spawnWithNoFreeWill(EntityType.VINDICATOR, new Vec3(4, 1, 12));
        var fresh = ShadeSkills.PHAINON.get().createDefaultInstance();
        fresh.setMastery(-1);
        var config = MoreSkillsConfigs.GRAND.phainon;
        // Remember the current config values so they can be restored afterwards
        var cost = config.lightCost.get();
        var duration = config.delivererDurationTicks.get();
        var health = config.delivererHealthMultiplier.get();
        var resistance = config.resistanceDegradation.get();
        var immunities = config.statusImmunitiesEnabled.get();
        // The PASSAGE entries of both per-core maps are held as config objects so they can be
        // changed and then restored in the finally block.
        var target = config.coreFlameRequirements.get("PASSAGE");
        var targetBefore = target.get();
        // Full-core effect IDs are read once here and validated at the end of the test.
        var fullEffects = config.fullCoreEffects.get();
        var perCoreEffects = config.coreImmunities.get("PASSAGE");
        var passageEffects = perCoreEffects.get();
        try {
            SkillHelper.learnSkill(owner, fresh);
            var phainon = PhainonHandler.getPhainon(owner).orElseThrow();
            config.lightCost.set(1_234D);
            // The cost query must return the configured light cost exactly, so changing the value
            // must take effect without a reload.
            helper.assertValueEqual(ShadeSkills.PHAINON.get().getMagiculeCost(owner, phainon, 3), 1_234D,
                    "Configured Light MP cost was ignored");

            config.delivererDurationTicks.set(9_000);
            config.delivererHealthMultiplier.set(2D);
            var baseHealth = owner.getMaxHealth();
            // Duration and health multiplier are set before start, which reads them and writes the
            // tick count into the skill tag.
            PhainonDelivererActions.start(owner, phainon);
            helper.assertTrue(phainon.getOrCreateTag().getInt("PhainonDelivererTicks") == 9_000,
                    "Configured Deliverer duration was ignored");
            // Worked number: a multiplier of 2 doubles the max health measured just before start.
            helper.assertValueEqual(owner.getMaxHealth(), baseHealth * 2F, "Configured Deliverer health multiplier was ignored");

            config.resistanceDegradation.set(2D);
            // Granting every flame applies the resistance-degradation modifier, and its amount
            // must equal the configured 2.
            PhainonHandler.grantAllCoreFlames(owner, phainon);
            helper.assertValueEqual(owner.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION)
                    .getModifier(PhainonHandler.CORE_RESISTANCE_DEGRADATION).amount(), 2D,
                    "Configured resistance attribute was ignored");

            var slow = MobEffects.MOVEMENT_SLOWDOWN;
            owner.addEffect(new MobEffectInstance(slow, 200));
            // tickCount is set to the same value before every tick call, so each immunity check
            // runs under identical tick conditions.
            owner.tickCount = 80;
            PhainonHandler.tick(owner, phainon);
            helper.assertTrue(!owner.hasEffect(slow), "Default Trickery immunity no longer blocks Slowness");
            // Turning immunities off must let Slowness stay. The setting is switched back on
            // afterwards so the per-core check below can run.
            config.statusImmunitiesEnabled.set(false);
            owner.addEffect(new MobEffectInstance(slow, 200));
            owner.tickCount = 80;
            PhainonHandler.tick(owner, phainon);
            helper.assertTrue(owner.hasEffect(slow), "Disabling status immunities had no effect");
            owner.removeEffect(slow);
            config.statusImmunitiesEnabled.set(true);

            var progress = PhainonProgress.get(phainon);
            // Cores are cleared so PASSAGE is granted again under the lowered target of 2. No
            // cycles are set in this test, so the flame goes to the owner.
            progress.clearCores();
            // The unknown ID sits next to Slowness, and Slowness must still be blocked.
            perCoreEffects.set(List.of("minecraft:slowness", "missing:unknown_effect"));
            var flame = PhainonProgress.CoreFlame.PASSAGE;
            target.set(2);
            PhainonHandler.grantOrMessage(owner, phainon, flame, 2);
            helper.assertTrue(progress.has(flame), "Configured Core Flame target was ignored");
            owner.addEffect(new MobEffectInstance(slow, 200));
            owner.tickCount = 80;
            PhainonHandler.tick(owner, phainon);
            helper.assertTrue(!owner.hasEffect(slow), "Configured per-core status immunity was ignored");

            // The overridden PASSAGE list intentionally contains an unknown ID, so it is skipped
            for (var ids : config.coreImmunities.values()) {
                // The comparison is by identity, so only the overridden PASSAGE entry is skipped.
                if (ids == perCoreEffects) continue;
                for (var id : ids.get()) {
                    helper.assertTrue(BuiltInRegistries.MOB_EFFECT.containsKey(ResourceLocation.parse(id)),
                            "Unknown default effect ID: " + id);
                }
            }
            for (var id : fullEffects) {
                helper.assertTrue(BuiltInRegistries.MOB_EFFECT.containsKey(ResourceLocation.parse(id)),
                        "Unknown full-core effect ID: " + id);
            }
        } finally {
            // Config values are written back before the entity is removed. Deliverer mode is
            // stopped before Phainon is released so the health change is undone while the skill is
            // still held.
            config.lightCost.set(cost);
            config.delivererDurationTicks.set(duration);
            config.delivererHealthMultiplier.set(health);
            config.resistanceDegradation.set(resistance);
            config.statusImmunitiesEnabled.set(immunities);
            target.set(targetBefore);
            perCoreEffects.set(passageEffects);
            PhainonHandler.getPhainon(owner).ifPresent(instance -> PhainonDelivererActions.stop(owner, instance));
            release(owner);
            owner.discard();
        }
        helper.succeed();
    }
}
