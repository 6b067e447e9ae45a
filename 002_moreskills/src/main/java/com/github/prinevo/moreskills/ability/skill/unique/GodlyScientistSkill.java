/*
 * Defines a unique skill that, while learned, keeps a set of permanent attribute modifiers on its
 * holder, grants Anti Skill at full mastery, and raises every learned magic to its maximum
 * mastery. Learning, toggling, the periodic server tick and restorePassiveState all lead into
 * ensurePassives, and all but toggling also call masterAllMagic. Forgetting removes the modifiers
 * by the same ids they were added under. Most numeric values come from a config section read on
 * every use, so config changes take effect at the next call. Pressing the skill opens one of two
 * work menus by mode, and only the second mode checks energy, gains mastery and starts a cooldown.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.GodlyScienceSmitheryHandler;
import com.github.prinevo.moreskills.menu.GodlyWorkMenu;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.github.prinevo.moreskills.util.SkillObtainmentHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.NotNull;

public class GodlyScientistSkill extends Skill {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "godly_scientist");
    /**
     * Key of the mastery-gain modifier; ensurePassives adds it under this id and both
     * onForgetSkill and restorePassiveState remove it by the same id, so all three must keep
     * sharing it.
     */
    public static final ResourceLocation UNIVERSE_THREAD = ResourceLocation.fromNamespaceAndPath(
            "tensuramoreskills", "godly_scientist_universe_thread");
    /**
     * Ids for the four analysis and presence modifiers, added together in applyOmniAnalysis and
     * removed together in removeOmniAnalysis.
     */
    public static final ResourceLocation OMNI_ANALYSIS_LEVEL = ResourceLocation.fromNamespaceAndPath(
            "tensuramoreskills", "godly_scientist_analysis_level");
    public static final ResourceLocation OMNI_ANALYSIS_DISTANCE = ResourceLocation.fromNamespaceAndPath(
            "tensuramoreskills", "godly_scientist_analysis_distance");
    public static final ResourceLocation OMNI_PRESENCE = ResourceLocation.fromNamespaceAndPath(
            "tensuramoreskills", "godly_scientist_presence");
    public static final ResourceLocation OMNI_PRESENCE_RADIUS = ResourceLocation.fromNamespaceAndPath(
            "tensuramoreskills", "godly_scientist_presence_radius");

    public GodlyScientistSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * Reads the config section on every call instead of caching it.
     */
    private static MoreSkillsConfigs.GodlyScientistConfig cfg() {
        return MoreSkillsConfigs.GRAND.godlyScientist;
    }

    @NotNull
    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/unique/godly_scientist.png");
    }

    public double getDefaultAcquiringMagiculeCost() {
        return cfg().acquirementMagiculeCost.get();
    }

    public int getAcquirementMastery(LivingEntity entity) {
        return cfg().acquirementMastery.get();
    }

    public int getMaxMastery() {
        return cfg().maxMastery.get();
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Every check must pass, in order: the shared obtainment helper's cost and
        // prerequisite-skill test, the new EP threshold, Black Flame already learned, enough
        // elemental and dragon essences as counted by the smithery handler, and a nether star in
        // either hand.
        if (!SkillObtainmentHelper.canAcquire(
                entity,
                cfg().acquirementMagiculeCost.get(),
                cfg().requiredSkillId.get(),
                cfg().requiredSkillMustBeMastered.get())) {
            return false;
        }
        if (newEP < cfg().requiredEp.get()) return false;
        if (SkillAPI.getSkillsFrom(entity).getSkill(ExtraSkills.BLACK_FLAME.get()).isEmpty()) return false;
        if (GodlyScienceSmitheryHandler.getElementalEssenceCount(entity) < cfg().elementalEssenceRequired.get()) {
            return false;
        }
        if (GodlyScienceSmitheryHandler.getDragonEssenceCount(entity) < cfg().dragonEssenceRequired.get()) {
            return false;
        }
        return entity.getMainHandItem().is(Items.NETHER_STAR) || entity.getOffhandItem().is(Items.NETHER_STAR);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Mode 0 is Genesis and mode 1 is Divine Increment, matching getModeId and
        // getMagiculeCost.
        return 2;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Any mode other than 0 wraps to 0, so with two modes the reverse flag changes nothing.
        return mode == 0 ? 1 : 0;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return mode == 1 ? "godly_scientist.divine_increment" : "godly_scientist.genesis";
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return mode == 1
                ? cfg().divineIncrementCost.get()
                : cfg().genesisCost.get();
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Any mastery of zero or more allows toggling and ticking; only negative mastery blocks
        // them.
        return instance.getMastery() >= 0.0;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0.0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Passive upkeep runs on the server side only.
        if (entity.level().isClientSide()) return;
        long gameTime = entity.level().getGameTime();
        // The interval is clamped to at least 1 so a config value of 0 or less cannot cause a
        // modulo by zero; with 20, passives and magic are refreshed once every 20 game ticks.
        if (gameTime % Math.max(1, cfg().spellMasteryRefreshTicks.get()) == 0) {
            ensurePassives(entity);
            masterAllMagic(entity);
        }
        // Mastery accrues only while toggled, on its own interval, also clamped to at least 1.
        if (instance.isToggled() && gameTime % Math.max(1, cfg().masteryGainIntervalTicks.get()) == 0) {
            instance.addMasteryPoint(entity);
        }
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Negative mastery or a temporary copy of the skill grants nothing on learning.
        if (instance.getMastery() < 0 || instance.isTemporarySkill()) return;
        ensurePassives(entity);
        masterAllMagic(entity);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        ensurePassives(entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ensurePassives(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Removes exactly the modifier ids that ensurePassives adds; Anti Skill and
        // already-mastered magic stay with the holder.
        super.onForgetSkill(instance, entity);
        removeOmniAnalysis(entity);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, UNIVERSE_THREAD);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Menus open only for server-side players; any other entity gets no effect.
        if (!(entity instanceof ServerPlayer player)) return;
        if (mode == 1) {
            // Divine Increment stops if on cooldown or short of its magicule cost; otherwise it
            // opens its menu, adds a mastery point and starts the configured cooldown for this
            // mode alone.
            if (instance.onCoolDown(mode) || isOutOfEnergy(entity, instance, mode, 1.0F)) return;
            GodlyWorkMenu.open(player, GodlyWorkMenu.Kind.DIVINE_INCREMENT);
            instance.addMasteryPoint(entity);
            instance.setCoolDown(cfg().divineIncrementCooldownTicks.get(), mode);
        } else {
            // Genesis checks neither cooldown nor energy here and grants no mastery.
            GodlyWorkMenu.open(player, GodlyWorkMenu.Kind.GENESIS);
        }
    }

    /**
     * Adds four flat ADD_VALUE permanent modifiers; three amounts come from config, while presence
     * sense uses the fixed 255.0.
     */
    public static void applyOmniAnalysis(LivingEntity entity) {
        AttributeHelper.addPermanentAttribute(
                entity, TensuraAttributes.ANALYSIS_LEVEL, OMNI_ANALYSIS_LEVEL, cfg().analysisLevel.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(
                entity,
                TensuraAttributes.ANALYSIS_DISTANCE,
                OMNI_ANALYSIS_DISTANCE,
                cfg().analysisDistance.get(),
                AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(
                entity, TensuraAttributes.PRESENCE_SENSE, OMNI_PRESENCE, 255.0, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(
                entity,
                TensuraAttributes.PRESENCE_SENSE_RADIUS,
                OMNI_PRESENCE_RADIUS,
                cfg().presenceSenseRadius.get(),
                AttributeModifier.Operation.ADD_VALUE);
    }

    public static void removeOmniAnalysis(LivingEntity entity) {
        AttributeHelper.removeAttribute(entity, TensuraAttributes.ANALYSIS_LEVEL, OMNI_ANALYSIS_LEVEL);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.ANALYSIS_DISTANCE, OMNI_ANALYSIS_DISTANCE);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.PRESENCE_SENSE, OMNI_PRESENCE);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.PRESENCE_SENSE_RADIUS, OMNI_PRESENCE_RADIUS);
    }

    /**
     * Re-syncs passives with whether the holder still has this skill: without it the mastery-gain
     * and analysis modifiers are removed, with it they are reapplied and magic is mastered again.
     */
    public static void restorePassiveState(LivingEntity entity) {
        Skills skills = SkillAPI.getSkillsFrom(entity);
        if (skills.getSkill(AllSkills.GODLY_SCIENTIST.get()).isEmpty()) {
            AttributeHelper.removeAttribute(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, UNIVERSE_THREAD);
            removeOmniAnalysis(entity);
            return;
        }
        ensurePassives(entity);
        masterAllMagic(entity);
    }

    private static void ensurePassives(LivingEntity entity) {
        // The multiplier is stored as its excess over 1 under ADD_MULTIPLIED_TOTAL; a config of
        // 3.0 adds 2.0, tripling the total, and values below 1.0 clamp to 0 so gain is never
        // reduced.
        AttributeHelper.addPermanentAttribute(
                entity,
                TensuraAttributes.ABILITY_MASTERY_GAIN,
                UNIVERSE_THREAD,
                Math.max(0.0, cfg().masteryMultiplier.get() - 1.0),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        applyOmniAnalysis(entity);
        giveAntiSkill(entity);
    }

    private static void giveAntiSkill(LivingEntity entity) {
        Skills skills = SkillAPI.getSkillsFrom(entity);
        // Returns early when Anti Skill is already learned, so repeated upkeep never replaces its
        // mastery or tag.
        if (skills.getSkill(UniqueSkills.ANTI_SKILL.get()).isPresent()) return;
        TensuraSkillInstance antiSkill = new TensuraSkillInstance(UniqueSkills.ANTI_SKILL.get());
        // The granted copy starts fully mastered and is tagged NoMagiculeCost before being
        // learned.
        antiSkill.setMastery(antiSkill.getMaxMastery());
        antiSkill.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        SkillHelper.learnSkill(entity, antiSkill);
    }

    private static void masterAllMagic(LivingEntity entity) {
        Skills skills = SkillAPI.getSkillsFrom(entity);
        boolean dirty = false;
        // Iterates a snapshot of the learned list, so mastering callbacks that change learned
        // skills cannot disturb the loop; the collection is marked dirty once if anything changed.
        for (ManasSkillInstance learned : List.copyOf(skills.getLearnedSkills())) {
            if (masterMagicInstance(entity, learned)) {
                dirty = true;
            }
        }
        if (dirty) {
            skills.markDirty();
        }
    }

    public static boolean masterMagicInstance(LivingEntity entity, ManasSkillInstance instance) {
        // Non-magic, temporary or already-maxed instances are left untouched and yield false.
        if (!isMagic(instance) || instance.isTemporarySkill()) return false;
        if (instance.getMastery() >= instance.getMaxMastery()) return false;
        // Mastered state is read before mastery is raised, so onSkillMastered fires only for
        // instances that isMastered did not already count as mastered.
        boolean mastered = instance.isMastered(entity);
        instance.setMastery(instance.getMaxMastery());
        if (!mastered) {
            instance.onSkillMastered(entity);
        }
        instance.markDirty();
        // Returns true only after marking both the instance and the holder's skill collection
        // dirty.
        SkillAPI.getSkillsFrom(entity).markDirty();
        return true;
    }

    public static boolean isMagic(ManasSkillInstance instance) {
        // Counts as magic when the skill is a Magic instance or carries any of the five magic tags
        // checked here.
        return instance.getSkill() instanceof Magic
                || instance.is(TensuraSkillTags.MAGIC)
                || instance.is(TensuraSkillTags.ASPECTUAL_MAGIC)
                || instance.is(TensuraSkillTags.SPIRITUAL_MAGIC)
                || instance.is(TensuraSkillTags.SUMMONING_MAGIC)
                || instance.is(TensuraSkillTags.NECROMANCY_MAGIC);
    }
}
