/*
 * Implements a ten-mode ultimate skill. Each mode has its own magicule cost and cooldown, and its
 * action is handed to IstarothTimeHandler; in the first eight modes, shift picks between two
 * actions. Passive attribute modifiers under three ids are reapplied on learn, on toggle on and on
 * every tick, and onForgetSkill is the only place that removes them. Ticking runs while the skill
 * is toggled or while the handler reports an active temporal state; toggle off and forget clear
 * the handler's per-owner state. Damage and effect hooks pass hits and threats to the handler,
 * which can reduce or cancel incoming damage or reject effects, and mastery grows per press and
 * every configured number of ticks.
 */
package com.github.prinevo.moreskills.ability.skill.shades;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.Istaroth.IstarothTimeHandler;
import com.github.prinevo.moreskills.handler.UniqueOwnerSkillHandler;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class IstarothSkill extends AnimatedShadeSkill {
    /**
     * Every config value is read through get() where it is used, not copied into fields, so each
     * call sees the config's current value.
     */
    private static final MoreSkillsConfigs.IstarothConfig CONFIG = MoreSkillsConfigs.GRAND.istaroth;

    /**
     * CHRONO_DIVINITY tags seven attribute modifiers, PREDICTION the two auto-dodge chances, and
     * OUTSIDE_STREAM the two mastery-only degradations; removeChronoDivinity uses the same ids to
     * take them off again.
     */
    public static final ResourceLocation CHRONO_DIVINITY = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "istaroth_chrono_divinity");
    public static final ResourceLocation PREDICTION = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "istaroth_prediction");
    public static final ResourceLocation OUTSIDE_STREAM = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "istaroth_outside_stream");

    /**
     * Mode indexes run 0 to 9 with no gaps; getModes, nextMode, getModeId, getMagiculeCost and
     * onPressed all depend on this range, so a new mode must be added in each of them.
     */
    public static final int MODE_CHRONICLE = 0;
    public static final int MODE_TIME_SKIP = 1;
    public static final int MODE_DURATION = 2;
    public static final int MODE_STASIS = 3;
    public static final int MODE_REWIND = 4;
    public static final int MODE_CAUSALITY = 5;
    public static final int MODE_LOOP = 6;
    public static final int MODE_BANISHMENT = 7;
    public static final int MODE_WORLD_OF_STILL_SECONDS = 8;
    public static final int MODE_LAST_SECOND = 9;

    private static final ResourceLocation[] ICON_FRAMES = new ResourceLocation[] {
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/ultimate/istaroth_1.png")
    };

    public IstarothSkill() {
        super(Skill.SkillType.ULTIMATE, ICON_FRAMES, 90L);
    }

    @Override
    public int getMaxMastery() {
        return CONFIG.maxMastery.get();
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // A fixed count that ignores the instance, matching the ten mode constants from
        // MODE_CHRONICLE to MODE_LAST_SECOND.
        return 10;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Cycling wraps at both ends: reverse from 0 gives 9, forward from 9 gives 0; an
        // out-of-range value such as 12 goes to 0 going forward, and a negative value goes to 9 in
        // reverse.
        if (reverse) {
            return currentMode <= MODE_CHRONICLE ? MODE_LAST_SECOND : currentMode - 1;
        }
        return currentMode >= MODE_LAST_SECOND ? MODE_CHRONICLE : currentMode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_CHRONICLE -> "istaroth.chronicle";
            case MODE_TIME_SKIP -> "istaroth.time_skip";
            case MODE_DURATION -> "istaroth.duration";
            case MODE_STASIS -> "istaroth.stasis";
            case MODE_REWIND -> "istaroth.rewind";
            case MODE_CAUSALITY -> "istaroth.causality";
            case MODE_LOOP -> "istaroth.loop";
            case MODE_BANISHMENT -> "istaroth.temporal_banishment";
            case MODE_WORLD_OF_STILL_SECONDS -> "istaroth.world_of_still_seconds";
            case MODE_LAST_SECOND -> "istaroth.last_second_creation";
            // Any index outside 0 to 9 falls back to the parent's id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Mastery is checked once and picks between the base and the Mastered config entry for
        // every mode except MODE_CHRONICLE, which has a single cost.
        boolean mastered = instance.isMastered(entity);
        return switch (mode) {
            case MODE_CHRONICLE -> CONFIG.chronicleCost.get();
            case MODE_TIME_SKIP -> mastered ? CONFIG.timeSkipCostMastered.get() : CONFIG.timeSkipCost.get();
            case MODE_DURATION -> mastered ? CONFIG.durationCostMastered.get() : CONFIG.durationCost.get();
            case MODE_STASIS -> mastered ? CONFIG.stasisCostMastered.get() : CONFIG.stasisCost.get();
            case MODE_REWIND -> mastered ? CONFIG.rewindCostMastered.get() : CONFIG.rewindCost.get();
            case MODE_CAUSALITY -> mastered ? CONFIG.causalityCostMastered.get() : CONFIG.causalityCost.get();
            case MODE_LOOP -> mastered ? CONFIG.loopCostMastered.get() : CONFIG.loopCost.get();
            case MODE_BANISHMENT -> mastered ? CONFIG.banishmentCostMastered.get() : CONFIG.banishmentCost.get();
            case MODE_WORLD_OF_STILL_SECONDS ->
                    mastered ? CONFIG.worldOfStillSecondsCostMastered.get() : CONFIG.worldOfStillSecondsCost.get();
            case MODE_LAST_SECOND -> mastered ? CONFIG.lastSecondCostMastered.get() : CONFIG.lastSecondCost.get();
            // Unknown modes cost no magicules.
            default -> 0.0D;
        };
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // onTick keeps running after toggle off for as long as the handler still holds temporal
        // state for the entity. That includes the attribute reapplication and the mastery counter.
        return instance.isToggled() || IstarothTimeHandler.hasActiveTemporalState(entity);
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The cooldown is skipped only in MODE_WORLD_OF_STILL_SECONDS, and only while the handler
        // reports a held world stop for this entity; every other mode respects its cooldown.
        return mode == MODE_WORLD_OF_STILL_SECONDS && IstarothTimeHandler.isHoldingWorldStop(entity);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Applies the bonuses at the mastery level the instance has at learn time, then registers
        // this entity as the skill's exclusive owner.
        applyChronoDivinity(entity, instance.isMastered(entity));
        UniqueOwnerSkillHandler.learnExclusiveSkill(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Order on forget: give up exclusive ownership, strip all eleven modifiers, then clear the
        // handler's state for the entity.
        UniqueOwnerSkillHandler.releaseSkill(instance, entity);
        removeChronoDivinity(entity);
        IstarothTimeHandler.clearOwner(entity);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Reapplies the attribute bonuses at the current mastery level each time the skill is
        // switched on.
        applyChronoDivinity(entity, instance.isMastered(entity));
        entity.sendSystemMessage(Component.literal("Istaroth isolates your timeline.").withStyle(ChatFormatting.GRAY));
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Only handler state is cleared here; the attribute modifiers stay on the entity until
        // onForgetSkill removes them.
        IstarothTimeHandler.clearOwner(entity);
        entity.sendSystemMessage(
                Component.literal("Your timeline rejoins the world.").withStyle(ChatFormatting.DARK_GRAY)
        );
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The helper is called on every tick with the mastered or the base value, so the mastered
        // values are picked up on the first tick after mastery is reached.
        applyChronoDivinity(entity, instance.isMastered(entity));
        IstarothTimeHandler.tickOwner(this, instance, entity);
        CompoundTag tag = instance.getOrCreateTag();
        // The counter lives in the instance's tag; getInt reads 0 for a missing key, so the first
        // tick awards a point. With an interval of 20, points land on counts 0, 20, 40 and so on,
        // and the interval must not be zero because % by zero throws.
        int time = tag.getInt("IstarothMasteryTicks");
        int interval = CONFIG.masteryTickInterval.get();
        if (time % interval == 0) {
            instance.addMasteryPoint(entity);
        }

        // The counter is incremented after the check, so each tick tests the value before its own
        // increment.
        tag.putInt("IstarothMasteryTicks", time + 1);
    }

    @Override
    public boolean onDamageEntity(
            ManasSkillInstance instance,
            LivingEntity entity,
            LivingEntity target,
            DamageSource source,
            Changeable<Float> damage
    ) {
        // Only runs when the owner is the damage source's causing entity. Debt is 80% of the
        // damage when mastered and 55% otherwise, so a 10-damage hit adds 8.0 or 5.5. The damage
        // itself is left unchanged and the method always returns true.
        if (source.getEntity() == entity) {
            IstarothTimeHandler.addTemporalDebt(target, damage.get() * (instance.isMastered(entity) ? 0.80F : 0.55F), entity.getUUID());
            IstarothTimeHandler.onIstarothHitTarget(entity, target, damage.get());
        }

        return true;
    }

    @Override
    public boolean onBeingDamaged(
            ManasSkillInstance instance,
            LivingEntity entity,
            DamageSource source,
            Changeable<Float> damage
    ) {
        // While the skill is toggled off, incoming damage passes through with no handler
        // involvement.
        if (!instance.isToggled()) {
            return true;
        }

        // The handler is told about the threat before any reduction and receives the mutable
        // damage holder, so it can see or change the amount first.
        IstarothTimeHandler.onOwnerThreatened(entity, source, damage);
        // When the stillness reduction applies, the method returns at once and the chronology
        // denial below is never tried for that hit.
        if (IstarothTimeHandler.tryStillnessReduction(entity, damage)) {
            return true;
        }

        // Needs mastery. The damage is set to zero and false is returned, the only path in this
        // method that does not return true.
        if (instance.isMastered(entity) &&
                IstarothTimeHandler.shouldChronologyDeny(entity, source, damage.get())) {
            damage.set(0.0F);
            return false;
        }

        return true;
    }

    @Override
    public boolean onEffectAdded(
            ManasSkillInstance instance,
            LivingEntity entity,
            Entity effectSource,
            Changeable<MobEffectInstance> effect
    ) {
        // Effects are only filtered while the skill is toggled on.
        if (!instance.isToggled()) {
            return true;
        }

        // Returns false exactly when the handler says the effect should be rejected, and true
        // otherwise.
        return !IstarothTimeHandler.shouldRejectEffect(entity, effect.get());
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int key, int mode) {
        // The mastery check comes before the energy check, so an unmastered attempt costs nothing,
        // sets no cooldown and earns no mastery point.
        if (mode == MODE_LAST_SECOND && !instance.isMastered(entity)) {
            entity.sendSystemMessage(
                    Component.literal("The Last Second of Creation requires mastery.").withStyle(ChatFormatting.RED)
            );
            return;
        }

        // If the entity is out of energy, the method returns with no action, no cooldown and no
        // mastery point.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }

        // Shift picks the alternate action in modes 0 to 7; modes 8 and 9 ignore it.
        boolean shift = entity.isShiftKeyDown();
        switch (mode) {
            case MODE_CHRONICLE -> {
                if (shift) {
                    IstarothTimeHandler.manualAnchor(instance, entity);
                    // Each branch sets its own configured cooldown, always on the current mode, so
                    // both actions of a mode share one cooldown slot.
                    instance.setCoolDown(CONFIG.chronicleAnchorCooldownTicks.get(), mode);
                } else {
                    IstarothTimeHandler.chronicle(instance, entity);
                    instance.setCoolDown(CONFIG.chronicleCooldownTicks.get(), mode);
                }
            }
            case MODE_TIME_SKIP -> {
                if (shift) {
                    IstarothTimeHandler.momentumTheft(this, instance, entity);
                    instance.setCoolDown(CONFIG.momentumTheftCooldownTicks.get(), mode);
                } else {
                    IstarothTimeHandler.timeSkip(this, instance, entity);
                    instance.setCoolDown(CONFIG.timeSkipCooldownTicks.get(), mode);
                }
            }
            case MODE_DURATION -> {
                if (shift) {
                    IstarothTimeHandler.eternalMoment(instance, entity);
                    instance.setCoolDown(CONFIG.eternalMomentCooldownTicks.get(), mode);
                } else {
                    IstarothTimeHandler.borrowedSeconds(this, instance, entity);
                    instance.setCoolDown(CONFIG.borrowedSecondsCooldownTicks.get(), mode);
                }
            }
            case MODE_STASIS -> {
                if (shift) {
                    IstarothTimeHandler.objectPermanence(this, instance, entity);
                    instance.setCoolDown(CONFIG.objectPermanenceCooldownTicks.get(), mode);
                } else {
                    IstarothTimeHandler.stillnessOfTheKing(instance, entity);
                    instance.setCoolDown(CONFIG.stasisCooldownTicks.get(), mode);
                }
            }
            case MODE_REWIND -> {
                if (shift) {
                    IstarothTimeHandler.rewindTarget(instance, entity);
                    instance.setCoolDown(CONFIG.rewindTargetCooldownTicks.get(), mode);
                } else {
                    IstarothTimeHandler.rewindSelf(instance, entity);
                    instance.setCoolDown(CONFIG.rewindSelfCooldownTicks.get(), mode);
                }
            }
            case MODE_CAUSALITY -> {
                if (shift) {
                    IstarothTimeHandler.effectBeforeCause(this, instance, entity);
                    instance.setCoolDown(CONFIG.effectBeforeCauseCooldownTicks.get(), mode);
                } else {
                    IstarothTimeHandler.delayedVerdict(this, instance, entity);
                    instance.setCoolDown(CONFIG.delayedVerdictCooldownTicks.get(), mode);
                }
            }
            case MODE_LOOP -> {
                if (shift) {
                    IstarothTimeHandler.condemnedRepeat(this, instance, entity);
                    instance.setCoolDown(CONFIG.condemnedRepeatCooldownTicks.get(), mode);
                } else {
                    IstarothTimeHandler.twentySecondLoop(this, instance, entity);
                    instance.setCoolDown(CONFIG.loopCooldownTicks.get(), mode);
                }
            }
            case MODE_BANISHMENT -> {
                if (shift) {
                    IstarothTimeHandler.pastBurial(this, instance, entity);
                    instance.setCoolDown(CONFIG.pastBurialCooldownTicks.get(), mode);
                } else {
                    IstarothTimeHandler.futureExile(this, instance, entity);
                    instance.setCoolDown(CONFIG.futureExileCooldownTicks.get(), mode);
                }
            }
            case MODE_WORLD_OF_STILL_SECONDS -> {
                IstarothTimeHandler.clockbreakRelease(this, instance, entity);
                // In this mode, pressing performs the release, and the cooldown length depends on
                // mastery.
                instance.setCoolDown(instance.isMastered(entity)
                        ? CONFIG.worldStopReleaseCooldownTicksMastered.get()
                        : CONFIG.worldStopReleaseCooldownTicks.get(), mode);
            }
            case MODE_LAST_SECOND -> {
                IstarothTimeHandler.lastSecondOfCreation(this, instance, entity);
                instance.setCoolDown(CONFIG.lastSecondCooldownTicks.get(), mode);
            }
            // Unknown modes do nothing here but still fall through to the mastery point below.
            default -> {
            }
        }

        // A point is awarded for any press that gets past both early returns.
        instance.addMasteryPoint(entity);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticks, int mode) {
        // Holding only does anything in MODE_WORLD_OF_STILL_SECONDS; false is returned at once for
        // every other mode.
        if (mode != MODE_WORLD_OF_STILL_SECONDS) {
            return false;
        }

        // Energy is checked only on ticks 0, 20, 40 and so on, not on every tick; an empty pool on
        // one of those ticks ends the hold by returning false.
        if (ticks % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return false;
        }

        // The handler receives the held tick count on every accepted tick.
        IstarothTimeHandler.worldOfStillSeconds(this, instance, entity, ticks);
        // The hold continues while ticks is below the configured cap for the mastery level. With a
        // cap of 100, it returns true through tick 99 and false at tick 100.
        return ticks < (instance.isMastered(entity)
                ? CONFIG.worldStopMaxHeldTicksMastered.get()
                : CONFIG.worldStopMaxHeldTicks.get());
    }

    /**
     * Nine modifiers are always applied, with the mastered or base value: multiplied-total for the
     * three vanilla speeds and add-value for the Tensura attributes. Two more are added only with
     * mastery.
     */
    private void applyChronoDivinity(LivingEntity entity, boolean mastered) {
        AttributeHelper.addPermanentAttributeIfHigher(
                entity,
                Attributes.MOVEMENT_SPEED,
                CHRONO_DIVINITY,
                mastered ? CONFIG.chronoMoveSpeedMastered.get() : CONFIG.chronoMoveSpeed.get(),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        AttributeHelper.addPermanentAttributeIfHigher(
                entity,
                Attributes.ATTACK_SPEED,
                CHRONO_DIVINITY,
                mastered ? CONFIG.chronoAttackSpeedMastered.get() : CONFIG.chronoAttackSpeed.get(),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        AttributeHelper.addPermanentAttributeIfHigher(
                entity,
                Attributes.FLYING_SPEED,
                CHRONO_DIVINITY,
                mastered ? CONFIG.chronoFlyingSpeedMastered.get() : CONFIG.chronoFlyingSpeed.get(),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        AttributeHelper.addPermanentAttributeIfHigher(
                entity,
                TensuraAttributes.CHANT_SPEED,
                CHRONO_DIVINITY,
                mastered ? CONFIG.chronoChantSpeedMastered.get() : CONFIG.chronoChantSpeed.get(),
                AttributeModifier.Operation.ADD_VALUE
        );
        AttributeHelper.addPermanentAttributeIfHigher(
                entity,
                TensuraAttributes.PRESENCE_SENSE,
                CHRONO_DIVINITY,
                mastered ? CONFIG.chronoPresenceSenseMastered.get() : CONFIG.chronoPresenceSense.get(),
                AttributeModifier.Operation.ADD_VALUE
        );
        AttributeHelper.addPermanentAttributeIfHigher(
                entity,
                TensuraAttributes.DODGE_INVULNERABILITY,
                CHRONO_DIVINITY,
                mastered ? CONFIG.chronoDodgeInvulnerabilityMastered.get() : CONFIG.chronoDodgeInvulnerability.get(),
                AttributeModifier.Operation.ADD_VALUE
        );
        AttributeHelper.addPermanentAttributeIfHigher(
                entity,
                TensuraAttributes.RESISTANCE_DEGRADATION,
                CHRONO_DIVINITY,
                mastered ? CONFIG.chronoResistanceDegradationMastered.get() : CONFIG.chronoResistanceDegradation.get(),
                AttributeModifier.Operation.ADD_VALUE
        );

        // The two auto-dodge chances use the PREDICTION id, which keeps them apart from the
        // CHRONO_DIVINITY group on removal.
        AttributeHelper.addPermanentAttributeIfHigher(
                entity,
                TensuraAttributes.AUTO_MELEE_DODGE_CHANCE,
                PREDICTION,
                mastered ? CONFIG.predictionMeleeDodgeMastered.get() : CONFIG.predictionMeleeDodge.get(),
                AttributeModifier.Operation.ADD_VALUE
        );
        AttributeHelper.addPermanentAttributeIfHigher(
                entity,
                TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE,
                PREDICTION,
                mastered ? CONFIG.predictionProjectileDodgeMastered.get() : CONFIG.predictionProjectileDodge.get(),
                AttributeModifier.Operation.ADD_VALUE
        );

        // The OUTSIDE_STREAM modifiers are only applied after mastery; before that, this branch
        // adds nothing.
        if (mastered) {
            AttributeHelper.addPermanentAttributeIfHigher(
                    entity,
                    TensuraAttributes.LAW_DEGRADATION,
                    OUTSIDE_STREAM,
                    CONFIG.outsideStreamLawDegradation.get(),
                    AttributeModifier.Operation.ADD_VALUE
            );
            AttributeHelper.addPermanentAttributeIfHigher(
                    entity,
                    TensuraAttributes.SPACE_RESIST_DEGRADATION,
                    OUTSIDE_STREAM,
                    CONFIG.outsideStreamSpaceDegradation.get(),
                    AttributeModifier.Operation.ADD_VALUE
            );
        }
    }

    /**
     * Removes all eleven modifiers by attribute and id, including the two OUTSIDE_STREAM ones that
     * are only added with mastery.
     */
    private void removeChronoDivinity(LivingEntity entity) {
        AttributeHelper.removeAttribute(entity, Attributes.MOVEMENT_SPEED, CHRONO_DIVINITY);
        AttributeHelper.removeAttribute(entity, Attributes.ATTACK_SPEED, CHRONO_DIVINITY);
        AttributeHelper.removeAttribute(entity, Attributes.FLYING_SPEED, CHRONO_DIVINITY);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.CHANT_SPEED, CHRONO_DIVINITY);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.PRESENCE_SENSE, CHRONO_DIVINITY);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.DODGE_INVULNERABILITY, CHRONO_DIVINITY);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, CHRONO_DIVINITY);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, PREDICTION);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, PREDICTION);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.LAW_DEGRADATION, OUTSIDE_STREAM);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.SPACE_RESIST_DEGRADATION, OUTSIDE_STREAM);
    }
}
