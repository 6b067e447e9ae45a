/*
 * Defines an ultimate skill whose five modes the owner cycles through and fires by pressing or
 * holding a key, along with passive effects set up when the skill is learned, mastered or toggled.
 * Press and hold handling returns early on the client. Otherwise each mode picks the looked-at
 * entity, validates it, and hands any lasting effect to WitchOfEnvySatellaHandler or
 * WitchOfEnvyDevouringShadowsHandler before setting that mode's cooldown and adding mastery. Being
 * hit by another living entity can copy one of its skills, gated by a game-time cooldown in the
 * instance tag and a random roll. Magicule modifiers use fixed ids, so applying them again
 * replaces rather than stacks.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.WitchOfEnvyDevouringShadowsHandler;
import com.github.prinevo.moreskills.handler.WitchOfEnvySatellaHandler;
import com.github.prinevo.moreskills.net.msg.WitchOfEnvySatellaVfxPayload;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.github.prinevo.moreskills.util.SkillObtainmentHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

/**
 * Ultimate skill that routes mode actions, passive grants and on-hit skill copying, and delegates
 * lasting per-owner state to the two handler classes.
 */
public class WitchOfEnvySatellaSkill extends Skill {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "witch_of_envy_satella");
    /**
     * Fixed modifier ids shared by applyPassiveAttributes and removePassiveAttributes, so removal
     * finds exactly the modifier that was added.
     */
    private static final ResourceLocation MAGICULE_GAIN_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "witch_envy_magicule_gain");
    private static final ResourceLocation MAGICULE_REGEN_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "witch_envy_magicule_regen");

    /**
     * Mode numbers run 0 to 4, matching the count of 5 from getModes and the wraparound bounds in
     * nextMode.
     */
    public static final int MODE_SHADOW_TENDRILS = 0;
    public static final int MODE_SHADOW_HAND = 1;
    public static final int MODE_SHADOW_HANDS = 2;
    public static final int MODE_AUTHORITY_OF_ENVY = 3;
    public static final int MODE_DEVOURING_SHADOWS = 4;
    private static final String SHADOW_COPY_COOLDOWN_UNTIL = "WitchOfEnvyShadowCopyCooldownUntil";

    /**
     * Every cost, range, chance, ratio and cooldown below is read through this accessor at the
     * moment of use rather than cached in a field.
     */
    private static MoreSkillsConfigs.WitchOfEnvySatellaConfig cfg() {
        return MoreSkillsConfigs.GRAND.witchOfEnvySatella;
    }


    public WitchOfEnvySatellaSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    @NotNull
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/ultimate/witch_of_envy_satella.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().acquirementMagiculeCost.get();
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return cfg().acquirementMastery.get();
    }

    @Override
    public int getMaxMastery() {
        return cfg().maxMastery.get();
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Acquisition is decided by the shared helper from three config values: the magicule cost,
        // the id of the prerequisite skill and whether that skill must already be mastered.
        return SkillObtainmentHelper.canAcquire(entity, cfg().acquirementMagiculeCost.get(), cfg().requiredSkillId.get(), cfg().requiredSkillMustBeMastered.get());
    }

    // --- Modes ---

    @Override
    public int getModes(ManasSkillInstance instance) { return 5; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Wraps at both ends: forward from 4 gives 0, reverse from 0 gives 4, and reverse from 2
        // gives 1.
        return reverse ? (currentMode <= 0 ? 4 : currentMode - 1) : (currentMode >= 4 ? 0 : currentMode + 1);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_SHADOW_TENDRILS -> "witch_of_envy_satella.shadow_tendrils";
            case MODE_SHADOW_HAND -> "witch_of_envy_satella.shadow_hand";
            case MODE_SHADOW_HANDS -> "witch_of_envy_satella.shadow_hands";
            case MODE_AUTHORITY_OF_ENVY -> "witch_of_envy_satella.authority_of_envy";
            case MODE_DEVOURING_SHADOWS -> "witch_of_envy_satella.devouring_shadows";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_SHADOW_TENDRILS -> cfg().shadowTendrilsCost.get();
            case MODE_SHADOW_HAND -> cfg().shadowHandCost.get();
            case MODE_SHADOW_HANDS -> cfg().shadowHandsCost.get();
            // Sneaking selects the checkpoint cost because onPressed sends a sneaking press in
            // this mode to setAuthorityCheckpoint instead of the bind or unbind action.
            case MODE_AUTHORITY_OF_ENVY -> entity.isShiftKeyDown() ? cfg().checkpointCost.get() : cfg().authorityOfEnvyCost.get();
            case MODE_DEVOURING_SHADOWS -> cfg().devouringShadowsCost.get();
            default -> 0.0D;
        };
    }

    /**
     * Toggling and ticking are allowed only while mastery is zero or above, the same threshold
     * that onLearnSkill and onToggleOff use.
     */
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return instance.getMastery() >= 0; }
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return instance.getMastery() >= 0; }

    // --- Persistent ultimate setup ---

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Temporary instances and negative mastery stop here, so attributes, granted skills, the
        // revive window and the starting checkpoint are set up only for a lasting instance.
        if (instance.getMastery() < 0 || instance.isTemporarySkill()) return;
        // Both handlers are initialised before ensureReviveWindow and setCheckpoint call into the
        // satella handler.
        WitchOfEnvySatellaHandler.init();
        WitchOfEnvyDevouringShadowsHandler.init();
        applyPassiveAttributes(instance, entity);
        grantPassiveSkills(entity, instance.isMastered(entity));
        WitchOfEnvySatellaHandler.ensureReviveWindow(instance, entity);
        // The starting checkpoint targets the owner itself and passes false for the last flag,
        // whereas a sneaking press in authority mode passes true for a chosen ally.
        WitchOfEnvySatellaHandler.setCheckpoint(entity, entity, instance, false);
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        // Because the modifier ids are fixed, applying again swaps in the mastered gain and regen
        // values. Granting with true adds spiritual attack nullification, and nothing here removes
        // a spiritual attack resistance granted earlier.
        applyPassiveAttributes(instance, entity);
        grantPassiveSkills(entity, true);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        applyPassiveAttributes(instance, entity);
        grantPassiveSkills(entity, instance.isMastered(entity));
        WitchOfEnvySatellaHandler.init();
        WitchOfEnvyDevouringShadowsHandler.init();
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // The modifiers are removed and then added back whenever mastery is zero or above, so
        // toggling off keeps the magicule bonuses for any instance that could be toggled.
        removePassiveAttributes(entity);
        if (instance.getMastery() >= 0) applyPassiveAttributes(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Clears the owner's magicule modifiers and the state both handlers hold for this owner.
        // The Devouring Shadows handler is keyed by UUID.
        removePassiveAttributes(entity);
        WitchOfEnvySatellaHandler.clearOwner(entity);
        WitchOfEnvyDevouringShadowsHandler.stop(entity.getUUID());
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Per-tick owner logic runs only on the server and lives entirely in the handler.
        if (entity.level().isClientSide()) return;
        WitchOfEnvySatellaHandler.tickOwner(this, instance, entity);
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Returns the inverse of trySelfRevive: a successful revive yields false and a failed one
        // yields true.
        return !WitchOfEnvySatellaHandler.trySelfRevive(entity, instance, source);
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // Always returns true, so this hook never blocks the damage. The guards decide only
        // whether a copy is attempted: the skill must be in a slot, the attacker must exist and
        // not be the owner, the copy cooldown must have passed, the attacker's type must lack the
        // no-plunder tag, and it must not be an invulnerable player.
        if (!isInSlot(entity, instance)) return true;
        if (source == null || source.getEntity() == entity || source.getEntity() == null) return true;
        if (shadowCopyOnCooldown(instance, entity)) return true;

        if (source.getEntity().getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) return true;
        if (source.getEntity() instanceof Player player && player.getAbilities().invulnerable) return true;

        // Mastery and the copy cooldown are applied only on a successful copy, so a failed roll
        // leaves the next hit free to try again.
        if (tryCopy(instance, entity, source.getEntity())) {
            instance.addMasteryPoint(entity);
            setShadowCopyCooldown(instance, entity);
        }
        return true;
    }

    // --- Press / Hold / Release ---

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // One energy check gates every mode before dispatch. Failing it does nothing further: no
        // message, cooldown or mastery.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        switch (mode) {
            case MODE_SHADOW_TENDRILS -> castShadowTendrils(instance, entity, mode);
            case MODE_SHADOW_HAND -> startShadowHand(instance, entity, mode);
            case MODE_SHADOW_HANDS -> castShadowHands(instance, entity, mode);
            case MODE_AUTHORITY_OF_ENVY -> {
                if (entity.isShiftKeyDown()) setAuthorityCheckpoint(instance, entity, true);
                else castAuthorityOfEnvy(instance, entity, mode);
            }
            case MODE_DEVOURING_SHADOWS -> castDevouringShadows(instance, entity, mode);
            default -> {}
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode != MODE_SHADOW_HAND) return false;
        // On the client the hold is kept alive by returning true, without running any hold logic.
        if (entity.level().isClientSide()) return true;
        // Energy is checked only on every 20th tick (0, 20, 40 and so on), and returning false
        // ends the hold. Mastery is added at ticks 40, 80 and so on, but never at tick 0.
        if (heldTicks % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, instance, mode)) return false;
        WitchOfEnvySatellaHandler.holdShadowHand(this, instance, entity, heldTicks);
        if (heldTicks > 0 && heldTicks % 40 == 0) instance.addMasteryPoint(entity);
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (mode == MODE_SHADOW_HAND) {
            // Stopping the hand on release is paired with shouldTriggerReleaseOnHeldInterrupt,
            // which asks for this release call even when the hold is interrupted.
            WitchOfEnvySatellaHandler.stopShadowHand(entity.getUUID());
        }
    }


    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        return mode == MODE_SHADOW_HAND;
    }

    /**
     * Darkness-elemental source built for the given mode. The tendril loop reuses a single
     * instance of it for every hit.
     */
    public DamageSource envyDamageSource(LivingEntity owner, ManasSkillInstance instance, int mode) {
        return createSource(instance, owner, TensuraDamageTypes.DARKNESS_ELEMENTAL, mode);
    }

    private void castShadowTendrils(ManasSkillInstance instance, LivingEntity owner, int mode) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(owner, cfg().shadowTendrilsRange.get(), false);
        // An invalid target plays the failure feedback and returns before any cooldown or mastery
        // is applied, which holds for every targeted mode.
        if (!validEnemy(owner, target)) { fail(owner); return; }

        // The tendril count also sets the number of hit pairs below. With a count of 3, the target
        // takes three physical hits and three spiritual hits.
        int tendrils = instance.isMastered(owner) ? cfg().shadowTendrilsCountMastered.get() : cfg().shadowTendrilsCount.get();
        // Visual effects are sent only when the level is a ServerLevel, and the damage below runs
        // either way.
        if (owner.level() instanceof ServerLevel serverLevel) {
            WitchOfEnvySatellaVfxPayload.sendTendrils(serverLevel, owner, target, tendrils, cfg().shadowTendrilsDurationTicks.get(), instance.isMastered(owner));
        }

        DamageSource source = envyDamageSource(owner, instance, mode);
        for (int i = 0; i < tendrils; i++) {
            // Each call resets the target's invulnerableTime, so repeated tendrils are not
            // absorbed by the hurt cooldown of the previous one.
            forceMixedDamage(instance, owner, target, source, cfg().shadowTendrilsPhysicalDamage.get().floatValue(), cfg().shadowTendrilsSpiritualDamage.get().floatValue());
        }

        instance.setCoolDown(cfg().shadowTendrilsCooldownTicks.get(), mode);
        instance.addMasteryPoint(owner);
        owner.swing(InteractionHand.MAIN_HAND, true);
        playDarkCast(owner, 0.68F);
    }


    private void startShadowHand(ManasSkillInstance instance, LivingEntity owner, int mode) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(owner, cfg().shadowHandRange.get(), false);
        if (!validEnemy(owner, target)) { fail(owner); return; }

        // The handler owns the ongoing grab. onHeld keeps feeding it each tick and onRelease stops
        // it.
        WitchOfEnvySatellaHandler.startShadowHand(this, instance, owner, target);
        instance.setCoolDown(cfg().shadowHandCooldownTicks.get(), mode);
        instance.addMasteryPoint(owner);
        owner.swing(InteractionHand.MAIN_HAND, true);
    }


    private void castShadowHands(ManasSkillInstance instance, LivingEntity owner, int mode) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(owner, cfg().shadowHandsRange.get(), false);
        if (!validEnemy(owner, target)) { fail(owner); return; }

        // The handler runs the multi-hand attack on its own, with no hold needed, unlike the
        // single Shadow Hand mode.
        WitchOfEnvySatellaHandler.startShadowHands(this, instance, owner, target);
        instance.setCoolDown(cfg().shadowHandsCooldownTicks.get(), mode);
        instance.addMasteryPoint(owner);
        owner.swing(InteractionHand.MAIN_HAND, true);
        playDarkCast(owner, 0.5F);
    }

    private void castAuthorityOfEnvy(ManasSkillInstance instance, LivingEntity owner, int mode) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(owner, cfg().authorityRange.get(), false);
        if (!validAlly(owner, target)) { failAuthority(owner); return; }

        // Acts as a toggle. If the handler reports that an existing binding was removed, the
        // action ends there, and otherwise a new binding is made. Both paths apply the same
        // cooldown and mastery.
        if (WitchOfEnvySatellaHandler.removeAuthority(owner, target)) {
            instance.setCoolDown(cfg().authorityOfEnvyCooldownTicks.get(), mode);
            instance.addMasteryPoint(owner);
            owner.swing(InteractionHand.MAIN_HAND, true);
            if (owner instanceof Player player) {
                player.displayClientMessage(Component.literal("Authority of Envy removed from " + target.getName().getString()).withStyle(ChatFormatting.DARK_PURPLE), true);
            }
            return;
        }

        WitchOfEnvySatellaHandler.bindAuthority(owner, target, instance);
        instance.setCoolDown(cfg().authorityOfEnvyCooldownTicks.get(), mode);
        instance.addMasteryPoint(owner);
        owner.swing(InteractionHand.MAIN_HAND, true);
        if (owner instanceof Player player) {
            player.displayClientMessage(Component.literal("Authority of Envy bound to " + target.getName().getString()).withStyle(ChatFormatting.DARK_PURPLE), true);
        }
    }

    /**
     * The flag only chooses the wording of the no-target message. The ally must pass validAlly and
     * must already hold the owner's authority before a checkpoint is set.
     */
    private void setAuthorityCheckpoint(ManasSkillInstance instance, LivingEntity owner, boolean fromAuthorityMode) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(owner, cfg().authorityRange.get(), false);
        if (!validAlly(owner, target)) {
            if (owner instanceof Player player) {
                player.displayClientMessage(Component.literal(fromAuthorityMode ? "Nobody with Authority of Envy was selected." : "No ally selected for checkpoint.").withStyle(ChatFormatting.RED), true);
            }
            fail(owner);
            return;
        }
        if (!WitchOfEnvySatellaHandler.hasAuthority(owner, target)) {
            if (owner instanceof Player player) player.displayClientMessage(Component.literal("That ally does not have your Authority of Envy.").withStyle(ChatFormatting.RED), true);
            fail(owner);
            return;
        }
        WitchOfEnvySatellaHandler.setCheckpoint(owner, target, instance, true);
        // Uses the authority mode's cooldown slot, so setting a checkpoint and binding authority
        // share one cooldown.
        instance.setCoolDown(cfg().checkpointCooldownTicks.get(), MODE_AUTHORITY_OF_ENVY);
        instance.addMasteryPoint(owner);
        owner.swing(InteractionHand.MAIN_HAND, true);
    }

    private void castDevouringShadows(ManasSkillInstance instance, LivingEntity owner, int mode) {
        // Needs no target. The only requirement is a server level to hand to the handler, and
        // otherwise it returns without cooldown or feedback.
        if (!(owner.level() instanceof ServerLevel serverLevel)) return;
        WitchOfEnvyDevouringShadowsHandler.start(serverLevel, owner, instance);
        instance.setCoolDown(cfg().devouringShadowsCooldownTicks.get(), mode);
        instance.addMasteryPoint(owner);
        owner.swing(InteractionHand.MAIN_HAND, true);
        playDarkCast(owner, 0.42F);
    }

    // --- Passive attributes and skills ---

    private void applyPassiveAttributes(ManasSkillInstance instance, LivingEntity owner) {
        // Mastery picks the larger or the base config values each time this runs.
        double gain = instance.isMastered(owner) ? cfg().magiculeGainMastered.get() : cfg().magiculeGain.get();
        double regen = instance.isMastered(owner) ? cfg().magiculeRegenMastered.get() : cfg().magiculeRegen.get();

        AttributeInstance gainAttr = owner.getAttribute(TensuraAttributes.MAGICULE_GAIN);
        if (gainAttr != null) gainAttr.addOrReplacePermanentModifier(new AttributeModifier(MAGICULE_GAIN_ID, gain, AttributeModifier.Operation.ADD_VALUE));
        AttributeInstance regenAttr = owner.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        // ADD_MULTIPLIED_TOTAL multiplies the final value by one plus the amount, so the
        // configured regen is turned into a factor. A config of 1.5 gives 0.5, which multiplies
        // regen by 1.5, and a config of 1.0 gives 0, which leaves it unchanged.
        if (regenAttr != null) regenAttr.addOrReplacePermanentModifier(new AttributeModifier(MAGICULE_REGEN_ID, regen - 1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * Missing attributes are skipped, so this is harmless on entities without the Tensura magicule
     * attributes.
     */
    private void removePassiveAttributes(LivingEntity owner) {
        AttributeInstance gainAttr = owner.getAttribute(TensuraAttributes.MAGICULE_GAIN);
        if (gainAttr != null) gainAttr.removeModifier(MAGICULE_GAIN_ID);
        AttributeInstance regenAttr = owner.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (regenAttr != null) regenAttr.removeModifier(MAGICULE_REGEN_ID);
    }

    /**
     * Every grant passes maxed as true. The mastered flag affects only the spiritual entry, which
     * picks nullification over resistance.
     */
    private void grantPassiveSkills(LivingEntity owner, boolean mastered) {
        grant(owner, "tensura:shadow_motion", true);
        grant(owner, "tensura:physical_attack_nullification", true);
        grant(owner, "tensura:magic_darkness_transform", true);
        grant(owner, "tensura:darkness_attack_nullification", true);
        grant(owner, "tensura:spatial_domination", true);
        grant(owner, "tensura:magic_space_transform", true);
        grant(owner, "tensura:holy_attack_resistance", true);
        grant(owner, "tensura:abnormal_condition_nullification", true);
        grant(owner, "tensura:cold_resistance", true);
        grant(owner, "tensura:corrosion_resistance", true);
        grant(owner, "tensura:magic_resistance", true);
        grant(owner, "tensura:pain_nullification", true);
        grant(owner, "tensura:paralysis_resistance", true);
        grant(owner, "tensura:poison_resistance", true);
        grant(owner, "tensura:spatial_attack_nullification", true);
        // Mastered grants Spiritual Attack Nullification, otherwise Spiritual Attack Resistance.
        grant(owner, mastered ? "tensura:spiritual_attack_nullification" : "tensura:spiritual_attack_resistance", true);
        grant(owner, "tensura:wind_attack_resistance", true);
        grant(owner, "tensura:summon_otherworlder", true);
        grant(owner, "tensura:summon_daemon", true);
    }

    private void grant(LivingEntity owner, String id, boolean maxed) {
        // Ids missing from the registry are skipped silently, so an absent skill does not block
        // the other grants.
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id));
        if (skill == null) return;
        var skills = SkillAPI.getSkillsFrom(owner);
        skills.getSkill(skill).ifPresentOrElse(instance -> {
            // An existing instance is raised to at least its max mastery and is never lowered,
            // then marked dirty to sync.
            if (maxed) instance.setMastery(Math.max(instance.getMastery(), instance.getMaxMastery()));
            instance.markDirty();
        }, () -> {
            TensuraSkillInstance granted = new TensuraSkillInstance(skill);
            if (maxed) granted.setMastery(granted.getMaxMastery());
            // A new grant gets a remove time of -1 and a NoMagiculeCost tag before it is learned
            // through SkillHelper.
            granted.setRemoveTime(-1);
            granted.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            SkillHelper.learnSkill(owner, granted);
        });
    }

    // --- Fear aura ---

    public void applyFearAura(ManasSkillInstance instance, LivingEntity witch) {
        WitchOfEnvySatellaHandler.applyFearAura(witch, instance);
    }

    // --- Copying helpers ---

    private boolean tryCopy(ManasSkillInstance envy, LivingEntity owner, Entity source) {
        if (!(source instanceof LivingEntity living)) return false;
        // Candidates must be non-null, not temporary, at zero mastery or above, not this skill,
        // copyable, and not already owned by the owner. Skills the owner already has are never
        // rolled.
        List<ManasSkillInstance> candidates = SkillAPI.getSkillsFrom(living).getLearnedSkills().stream()
                .filter(i -> i != null && !i.isTemporarySkill() && i.getMastery() >= 0)
                .filter(i -> i.getSkill() != this)
                .filter(i -> canCopy(i.getSkill()))
                .filter(i -> SkillAPI.getSkillsFrom(owner).getSkill(i.getSkill()).isEmpty())
                .toList();
        if (candidates.isEmpty()) return false;

        // A candidate is picked uniformly and then its chance is rolled. With a chance of 0.25, a
        // roll of 0.3 fails and a roll of 0.1 goes on to copy. A chance of 1.0 or more always
        // passes.
        ManasSkillInstance selected = candidates.get(owner.getRandom().nextInt(candidates.size()));
        ManasSkill skill = selected.getSkill();
        double chance = copyChance(owner, envy, skill);
        if (owner.getRandom().nextDouble() > chance) return false;
        return copyWholeSkill(envy, owner, living, skill);
    }

    private double copyChance(LivingEntity owner, ManasSkillInstance envy, ManasSkill skill) {
        // Greed authorities, both envy witch skills and any UNIQUE skill use the main copy chance,
        // and everything else uses the basic chance.
        if (isAuthorityOrWitchCopy(skill)) {
            return envy.isMastered(owner) ? cfg().copyChanceMastered.get() : cfg().copyChance.get();
        }
        return envy.isMastered(owner) ? cfg().basicCopyChanceMastered.get() : cfg().basicCopyChance.get();
    }

    private boolean shadowCopyOnCooldown(ManasSkillInstance instance, LivingEntity owner) {
        // A missing tag key reads as 0, so a fresh instance is never on cooldown.
        return owner.level().getGameTime() < instance.getOrCreateTag().getLong("WitchOfEnvyShadowCopyCooldownUntil");
    }

    private void setShadowCopyCooldown(ManasSkillInstance instance, LivingEntity owner) {
        instance.getOrCreateTag().putLong("WitchOfEnvyShadowCopyCooldownUntil",
                owner.level().getGameTime() + Math.max(0, cfg().copyCooldownTicks.get()));
        instance.markDirty();
    }

    private boolean isAuthorityOrWitchCopy(ManasSkill skill) {
        return skill == AllSkills.AUTHORITY_OF_GREED.get()
                || skill == AllSkills.TRUE_AUTHORITY_OF_GREED.get()
                || skill == AllSkills.WITCH_OF_ENVY_SATELLA.get()
                || skill == AllSkills.SATELLA.get()
                || (skill instanceof Skill tensuraSkill && tensuraSkill.getType() == SkillType.UNIQUE);
    }

    private boolean copyWholeSkill(ManasSkillInstance envy, LivingEntity owner, LivingEntity source, ManasSkill skill) {
        // Repeats the copyability and ownership checks, since this method only trusts its
        // arguments.
        if (!canCopy(skill)) return false;
        Skills skills = SkillAPI.getSkillsFrom(owner);
        if (skills.getSkill(skill).isPresent()) return false;

        Changeable<ManasSkill> changeable = Changeable.of(skill);
        // The plunder event can veto the copy or swap the skill through the Changeable, so the
        // learned skill may differ from the one rolled, and the ownership check above covered only
        // the rolled one.
        if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(source, owner, false, changeable).isFalse()) return false;
        ManasSkill result = changeable.get();
        TensuraSkillInstance toAdd = new TensuraSkillInstance(result);
        // Copied mastery is a fraction of max: a max of 100 and a ratio of 0.5 give 50, and a
        // negative ratio is clamped to 0.
        toAdd.setMastery(Math.max(0.0D, toAdd.getMaxMastery() * cfg().copyMasteryRatio.get()));
        // The copy inherits this skill's remove time, and feedback is given only if learning
        // succeeded.
        boolean added = SkillHelper.learnSkill(owner, toAdd, envy.getRemoveTime());
        if (added) {
            owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8F, 0.55F);
            if (owner instanceof Player player) player.displayClientMessage(Component.literal("Envy copied ").append(result.getChatDisplayName(true)).withStyle(ChatFormatting.DARK_PURPLE), true);
        }
        return added;
    }

    private boolean canCopy(ManasSkill skill) {
        ResourceLocation id = skill.getRegistryName();
        if (id == null) return false;
        // The greed authorities return before the NO_PLUNDERING tag is checked, so that tag cannot
        // block them. This check order is what allows them.
        if (skill == AllSkills.AUTHORITY_OF_GREED.get() || skill == AllSkills.TRUE_AUTHORITY_OF_GREED.get()) return true;
        if (SkillAPI.getSkillRegistry().delegate(id).is(TensuraSkillTags.NO_PLUNDERING)) return false;
        if (SkillAPI.getSkillRegistry().delegate(id).is(TensuraSkillTags.COPIABLE_MAGIC)) return true;
        if (SkillAPI.getSkillRegistry().delegate(id).is(TensuraSkillTags.SPIRITUAL_MAGIC)) return true;
        if (skill == SpiritualMagics.DARKNESS.get()
                || skill == SpiritualMagics.SHADOW_BIND.get()
                || skill == SpiritualMagics.DARK_CUBE.get()
                || skill == SpiritualMagics.DARKNESS_CANNON.get()
                || skill == SpiritualMagics.TRUE_DARKNESS.get()) return true;
        // With no tag or listed spell matching, a Skill is copyable only if its type is COMMON,
        // EXTRA, INTRINSIC or UNIQUE. Any other ManasSkill is refused.
        if (skill instanceof Skill tensuraSkill) {
            return tensuraSkill.getType().equals(SkillType.COMMON)
                    || tensuraSkill.getType().equals(SkillType.EXTRA)
                    || tensuraSkill.getType().equals(SkillType.INTRINSIC)
                    || tensuraSkill.getType().equals(SkillType.UNIQUE);
        }
        return false;
    }

    // --- Direct damage helpers ---


    public void forceMixedDamage(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, float physical, float spiritual) {
        // Dead or null targets are ignored. Health and absorption are recorded first so the
        // fallback below can tell whether any damage landed.
        if (target == null || !target.isAlive()) return;
        float beforeHealth = target.getHealth();
        float beforeAbsorb = target.getAbsorptionAmount();
        // invulnerableTime is cleared before each part so the spiritual hit is not cancelled by
        // the hurt cooldown started by the physical hit.
        target.invulnerableTime = 0;
        if (physical > 0.0F) target.hurt(source, physical);
        target.invulnerableTime = 0;
        if (spiritual > 0.0F) TensuraDamageHelper.directSpiritualHurt(target, owner, spiritual);

        float total = Math.max(0.0F, physical + spiritual);
        // If neither health nor absorption went down, the combined total is subtracted by hand,
        // absorption first. Example: absorption 4, health 20, total 10 gives absorption 0 and
        // health 14. Targets with infinite materials are left alone.
        if (target.isAlive() && total > 0.0F && target.getHealth() >= beforeHealth && target.getAbsorptionAmount() >= beforeAbsorb && !target.hasInfiniteMaterials()) {
            float remaining = total;
            float absorb = target.getAbsorptionAmount();
            if (absorb > 0.0F) {
                float amount = Math.min(absorb, remaining);
                target.setAbsorptionAmount(absorb - amount);
                remaining -= amount;
            }
            if (remaining > 0.0F) target.setHealth(Math.max(0.0F, beforeHealth - remaining));
            if (target.getHealth() <= 0.0F) {
                // Damage is recorded in the combat tracker, at least 1, before die is called, so
                // death handling has an entry to use.
                target.getCombatTracker().recordDamage(source, Math.max(1.0F, beforeHealth));
                target.die(source);
            }
        }
        // Whatever path was taken, the target ends marked hurt by the owner, with no hurt cooldown
        // and with hurtMarked set.
        TensuraDamageHelper.markHurt(target, owner);
        target.invulnerableTime = 0;
        target.hurtMarked = true;
    }

    private static double chance01(double configValue) {
        // Values above 1 are read as percentages: 25 becomes 0.25, while 0.25 stays 0.25.
        return configValue > 1.0D ? configValue / 100.0D : configValue;
    }

    private static boolean validEnemy(LivingEntity owner, LivingEntity target) {
        // Enemies must be alive, not the owner, not allied, and, if a player, neither in creative
        // nor spectator mode.
        return target != null && target.isAlive() && target != owner && !target.isAlliedTo(owner) && (!(target instanceof Player player) || (!player.isCreative() && !player.isSpectator()));
    }

    private static boolean validAlly(LivingEntity owner, LivingEntity target) {
        // Any other living player counts as an ally even without a team link, while non-players
        // need an alliance in either direction.
        return target != null && target.isAlive() && target != owner && (target.isAlliedTo(owner) || owner.isAlliedTo(target) || target instanceof Player);
    }

    private void fail(LivingEntity owner) {
        if (owner instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED), true);
        }
        // The null player argument makes the failure sound audible to everyone nearby, including
        // the owner.
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private void failAuthority(LivingEntity owner) {
        if (owner instanceof Player player) player.displayClientMessage(Component.literal("Authority of Envy needs a selected ally.").withStyle(ChatFormatting.RED), true);
        fail(owner);
    }

    private void playDarkCast(LivingEntity owner, float pitch) {
        // Each mode passes its own pitch: 0.68 for tendrils, 0.5 for hands and 0.42 for devouring.
        // Shadow Hand plays no cast sound.
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(), TensuraSoundEvents.CAST_DARK.get(), SoundSource.PLAYERS, 1.0F, pitch);
    }
}
