/*
 * Runs the combat stance of the Naberius skill on the server, plus the active abilities that
 * stance dispatches. An int "stance" in NaberiusSkill.root(player) decides the stance: while it is
 * 1, tick refreshes a fixed set of attribute modifiers, reapplies two passive effects and runs
 * heal, pressure, overgrowth and aura routines on configured intervals. onPressed maps mode
 * numbers 0–7 to abilities, and mode 4 is charged in onHeld and fired in onRelease. Paid abilities
 * generally choose targets, spend magicule through the skill, apply effects and existence
 * transfers, spawn particles and sounds, then set the cooldown for their mode slot. Tuning values
 * come from the config through cfg(), and existence values move through TensuraStorages, with
 * reflection used for soul points and race evolution.
 */
package com.github.prinevo.moreskills.ability.skill.shades;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.NaberiusManager;
import com.github.prinevo.moreskills.registry.effect.ModMobEffects;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps no mutable state of its own. Per-player state lives in the skill's root tag, in entity
 * persistent data, in attribute modifiers and in the Tensura existence storage.
 */
public class NaberiusCombatStanceHandler {
    /**
     * Fixed ids for the combat-stance modifiers. applyCombatAttributes adds them and
     * clearCombatAttributes removes them by these same ids, so both methods must use the same id
     * for each attribute or a modifier would never be removed.
     */
    public static final ResourceLocation COMBAT_HP_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_combat_hp");
    public static final ResourceLocation COMBAT_DAMAGE_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_combat_damage");
    public static final ResourceLocation COMBAT_ARMOR_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_combat_armor");
    public static final ResourceLocation COMBAT_SPEED_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_combat_speed");
    public static final ResourceLocation COMBAT_ATTACK_SPEED_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_combat_attack_speed");
    public static final ResourceLocation COMBAT_REGEN_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_combat_regen");
    public static final ResourceLocation COMBAT_COST_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_combat_cost");
    public static final ResourceLocation COMBAT_DEGRADE_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_combat_degrade");
    public static final ResourceLocation COMBAT_DODGE_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_combat_dodge");
    public static final ResourceLocation COMBAT_PRESENCE_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_combat_presence");
    public static final ResourceLocation COMBAT_DODGE_NEGATE_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_combat_dodge_negate");

    /**
     * Each tuning value is read through this accessor where it is used, rather than being copied
     * into fields of this class.
     */
    private static MoreSkillsConfigs.NaberiusConfig cfg() {
        return MoreSkillsConfigs.GRAND.naberius;
    }

    /**
     * Only a stored value of 1 counts as combat stance. A missing key reads as 0 from CompoundTag,
     * so a fresh player starts in the non-combat stance.
     */
    public static boolean isCombatStance(ServerPlayer player) {
        return NaberiusSkill.root(player).getInt("stance") == 1;
    }

    public static void switchStance(ServerPlayer player) {
        CompoundTag root = NaberiusSkill.root(player);
        int current = root.getInt("stance");
        // A stored 1 becomes 0. A stored 0, or any other value, becomes 1.
        int next = current == 1 ? 0 : 1;
        root.putInt("stance", next);

        // The clear runs on both branches. Leaving the stance drops the modifiers at once rather
        // than waiting for tick, and entering it never stacks a second copy on top of an old one.
        clearCombatAttributes(player);
        if (next == 1) {
            applyCombatAttributes(player);
            if (player.level() instanceof ServerLevel level) {
                // Passing a null skill with free set to true skips the magicule charge and the
                // TensuraMobEffect registration. The switch therefore grants the sustain
                // regeneration effect directly. Its heal part still runs only if the current
                // tickCount happens to be a multiple of the heal interval.
                forceWarPassivePulse(null, player, level, true);
                lifeDeityOvergrowth(level, player,
                        cfg().combatSwitchOvergrowthRadius.get(),
                        cfg().combatSwitchOvergrowthAttempts.get());
                spawnCombatRelease(level, player, cfg().combatSwitchReleaseCharge.get());
            }
            // The true flag sends the text to the action bar instead of chat.
            player.displayClientMessage(Component.literal("Naberius stance: Crimson Eden Warform").withStyle(ChatFormatting.RED), true);
            // A null player argument makes the sound reach every nearby listener, including the
            // user.
            player.level().playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.2F, 0.75F);
        } else {
            player.displayClientMessage(Component.literal("Naberius stance: Grave Archive").withStyle(ChatFormatting.DARK_GREEN), true);
            player.level().playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 0.7F);
        }
    }

    /**
     * Called with the skill and the player's root tag. Outside combat stance it clears the
     * modifiers on every call, so they cannot outlive the stance even if it was changed without
     * switchStance. Each interval config is used as a modulus of tickCount and must be positive.
     * For example, an interval of 20 fires the routine once per second.
     */
    public static void tick(NaberiusSkill skill, ServerPlayer player, ManasSkillInstance instance, ServerLevel level, CompoundTag root) {
        if (!isCombatStance(player)) {
            clearCombatAttributes(player);
            return;
        }

        // The refresh re-adds the modifiers. applyCombatAttributes clears them first, so repeated
        // refreshes never stack.
        if (player.tickCount % cfg().combatAttributeRefreshTicks.get() == 0) {
            applyCombatAttributes(player);
        }

        // Both passive effects are reapplied on every stance tick with the full configured
        // duration, so they cannot lapse while the stance lasts. The flags mean not ambient, no
        // particles, icon shown.
        player.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.NABERIUS_WILL),
                cfg().combatPassiveEffectDurationTicks.get(),
                cfg().combatPassiveEffectAmplifier.get(),
                false, false, true));

        player.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.NABERIUS_VISION),
                cfg().combatPassiveEffectDurationTicks.get(),
                cfg().combatPassiveEffectAmplifier.get(),
                false, false, true));

        // Every routine keys on the same tickCount, so routines whose intervals share factors fire
        // on the same tick. For example, intervals of 20 and 40 both fire at tick 40. Passing the
        // real skill and free set to false here lets the sustain cost be charged.
        if (player.tickCount % cfg().combatForceWarPulseIntervalTicks.get() == 0) forceWarPassivePulse(skill, player, level, false);
        if (player.tickCount % cfg().combatOvergrowthIntervalTicks.get() == 0) lifeDeityOvergrowth(level, player,
                cfg().combatPassiveOvergrowthRadius.get(),
                cfg().combatPassiveOvergrowthAttempts.get());
        // Recovery heals more when health is low. See passiveCombatRecovery.
        if (player.tickCount % cfg().combatRecoveryIntervalTicks.get() == 0) passiveCombatRecovery(skill, player, level);
        // Pressure applies organ decay to anything canHit accepts in range, with no further ally
        // check.
        if (player.tickCount % cfg().combatPressureIntervalTicks.get() == 0) passiveCombatPressure(player, level);
        if (player.tickCount % cfg().combatAuraIntervalTicks.get() == 0) skill.spawnNaberiusAura(level, player);
    }

    /**
     * Each branch handles its own cost, messages and cooldown. A mode outside 0–7 matches no case
     * and does nothing.
     */
    public static void onPressed(NaberiusSkill skill, ServerPlayer player, ManasSkillInstance instance, int mode) {
        // Modes 0 and 1 both cast Genesis Pulse, under mode 1's cooldown (mode 0 keeps none, so
        // sneaking on it still switches stance). Mode 4 only hints here, because its effect lives
        // in onHeld and onRelease.
        switch (mode) {
            case 0, 1 -> {
                // Only the Genesis Pulse branch checks a cooldown here. It reads slot 1, which
                // genesisPulse sets on success.
                if (!instance.onCoolDown(1)) genesisPulse(skill, player, instance);
            }
            case 2 -> spiritWarStep(skill, player, instance);
            case 3 -> samsaraBloom(skill, player, instance);
            case 4 -> player.displayClientMessage(Component.literal("Hold to cast Eden of the Life Deity.").withStyle(ChatFormatting.RED), true);
            case 5 -> {
                // Sneaking on mode 5 bestows a life and otherwise siphons. Both write their
                // cooldown to slot 5, so they share one timer.
                if (player.isShiftKeyDown()) bestowOneLife(skill, player, instance);
                else deathlessLifeSiphon(skill, player, instance);
            }
            // forceEvolution further splits by whether the target is a player and whether the user
            // is sneaking.
            case 6 -> forceEvolution(skill, player, instance);
            case 7 -> createFruitOfLife(skill, player, instance);
        }
    }

    /**
     * Returns false when the mode is not 4, when there is no server level, or when a check tick
     * finds the cost unaffordable. Otherwise it returns true. The hold only tests affordability
     * and never spends; onRelease does the spending.
     */
    public static boolean onHeld(NaberiusSkill skill, ServerPlayer player, ManasSkillInstance instance, int heldTicks, int mode) {
        if (mode != 4) return false;
        if (!(player.level() instanceof ServerLevel level)) return false;

        // Outside check ticks the method does nothing but still returns true.
        if (heldTicks % cfg().combatDomainHoldCheckIntervalTicks.get() == 0) {
            // Charge is whole seconds held at 20 ticks per second, with a floor of 1. For example,
            // 10 ticks gives 1 and 65 ticks gives 3.
            int charge = Math.max(1, heldTicks / 20);
            // The cost rises linearly with charge. With a base of 100, 20 per second and charge 3,
            // the required amount is 160.
            double cost = cfg().combatDomainHoldBaseCost.get() + charge * cfg().combatDomainHoldCostPerSecond.get();
            if (!skill.canAfford(player, cost)) return false;

            spawnCombatCharge(level, player, charge);

            // This check is nested inside the check-interval test, so a pulse fires only on ticks
            // that are multiples of both intervals.
            if (heldTicks % cfg().combatDomainHoldPulseIntervalTicks.get() == 0) {
                // Heals the larger of the minimum and a share of max health. With max health 40
                // and ratio 0.05 the share is 2, so a minimum of 4 heals 4.
                player.heal(Math.max(cfg().combatDomainHoldMinHeal.get().floatValue(), player.getMaxHealth() * cfg().combatDomainHoldHealMaxHealthRatio.get().floatValue()));
                restoreExistence(player,
                        cfg().combatDomainHoldMagiculeRestorePerCharge.get() * charge,
                        cfg().combatDomainHoldAuraRestorePerCharge.get() * charge,
                        cfg().combatDomainHoldSpiritualRestorePerCharge.get() * charge);
                // The radius uses integer division by the divisor and is capped at the max radius.
                // With base 4, divisor 2 and charge 5 the radius is 6. The divisor must be
                // nonzero.
                lifeDeityOvergrowth(level, player,
                        Math.min(cfg().combatDomainHoldOvergrowthMaxRadius.get(),
                                cfg().combatDomainHoldOvergrowthBaseRadius.get()
                                        + charge / cfg().combatDomainHoldOvergrowthChargeDivisor.get()),
                        cfg().combatDomainHoldOvergrowthBaseAttempts.get()
                                + charge * cfg().combatDomainHoldOvergrowthAttemptsPerCharge.get());
                // The amplifier is charge divided by the divisor, capped. With charge 1 and
                // divisor 3 it is 0, so low charges give the base effect level.
                applyAllyRegenPulse(skill, player, level,
                        cfg().combatDomainHoldAllyRadiusBase.get()
                                + charge * cfg().combatDomainHoldAllyRadiusPerCharge.get(),
                        cfg().combatDomainHoldAllyDurationBase.get()
                                + charge * cfg().combatDomainHoldAllyDurationPerCharge.get(),
                        Math.min(cfg().combatDomainHoldAllyMaxAmplifier.get(),
                                charge / cfg().combatDomainHoldAllyAmplifierDivisor.get()));
            }
        }
        return true;
    }

    /**
     * Fires the mode-4 domain using the held duration. A release shorter than the minimum held
     * ticks does nothing, charges nothing and sets no cooldown.
     */
    public static void onRelease(NaberiusSkill skill, ServerPlayer player, ManasSkillInstance instance, int heldTicks, int mode) {
        if (mode != 4) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        if (heldTicks < cfg().combatDomainMinimumHeldTicks.get()) return;

        // Uses the same charge formula as onHeld, so the release matches the charge last shown by
        // the particles.
        int charge = Math.max(1, heldTicks / 20);
        // The cost has a quadratic term. With base 500, 100 per second, 10 per second squared and
        // charge 4, the cost is 500 + 400 + 160 = 1060.
        double cost = cfg().combatDomainReleaseBaseCost.get()
                + charge * cfg().combatDomainReleaseCostPerSecond.get()
                + charge * charge * cfg().combatDomainReleaseCostPerSecondSquared.get();

        // A failed spend returns before any effect or cooldown, so the player can charge and try
        // again.
        if (!skill.spendMagicule(player, cost)) {
            // The cast to long drops any fractional part of the cost for display.
            player.displayClientMessage(Component.literal("Eden of the Life Deity needs " + (long) cost + " MP.").withStyle(ChatFormatting.RED), true);
            return;
        }

        // inflate grows every side of the player's box, vertically too. With radius 8 the area
        // reaches 8 blocks past the box in each direction.
        AABB box = player.getBoundingBox().inflate(cfg().combatDomainRadiusBase.get()
                + charge * cfg().combatDomainRadiusPerCharge.get());

        int hit = 0;
        int blessed = 0;

        // The player is inside the box and passes the isAlive filter, so the player always takes
        // the blessing branch and counts toward blessed.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            // Allies and the player are handled first and then skipped by continue, so the damage
            // path never reaches them.
            if (target == player || isAlly(player, target)) {
                applyInstantRegen(skill, player, target,
                        cfg().combatDomainAllyRegenDurationBase.get() + charge * cfg().combatDomainAllyRegenDurationPerCharge.get(),
                        Math.min(cfg().combatDomainAllyRegenMaxAmplifier.get(),
                                cfg().combatDomainAllyRegenBaseAmplifier.get() + charge / cfg().combatDomainAllyRegenAmplifierDivisor.get()));
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT),
                        cfg().combatDomainAllyHakiDurationBase.get() + charge * cfg().combatDomainAllyHakiDurationPerCharge.get(),
                        Math.min(cfg().combatDomainAllyHakiMaxAmplifier.get(),
                                charge / cfg().combatDomainAllyHakiAmplifierDivisor.get()),
                        false, false, true));
                restoreExistenceTo(target,
                        cfg().combatDomainAllyMagiculeRestoreBase.get() + charge * cfg().combatDomainAllyMagiculeRestorePerCharge.get(),
                        cfg().combatDomainAllyAuraRestoreBase.get() + charge * cfg().combatDomainAllyAuraRestorePerCharge.get(),
                        cfg().combatDomainAllySpiritualRestoreBase.get() + charge * cfg().combatDomainAllySpiritualRestorePerCharge.get());
                blessed++;
                continue;
            }

            // Non-allies still need canHit, which also excludes spectators, subordinates and
            // Naberius summons of any owner.
            if (!canHit(player, target)) continue;

            target.hurt(player.damageSources().magic(),
                    (float) (cfg().combatDomainEnemyDamageBase.get() + charge * cfg().combatDomainEnemyDamagePerCharge.get()));

            // Unlike the ally effects, these debuffs show particles, because the visible flag is
            // true.
            target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.ORGAN_DECAY),
                    cfg().combatDomainEnemyEffectDurationBase.get() + charge * cfg().combatDomainEnemyEffectDurationPerCharge.get(),
                    Math.min(cfg().combatDomainEnemyOrganDecayMaxAmplifier.get(),
                            cfg().combatDomainEnemyOrganDecayBaseAmplifier.get() + charge / cfg().combatDomainEnemyOrganDecayAmplifierDivisor.get()),
                    false, true, true));
            target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.LIFE_SEIZURE),
                    cfg().combatDomainEnemyEffectDurationBase.get() + charge * cfg().combatDomainEnemyEffectDurationPerCharge.get(),
                    Math.min(cfg().combatDomainEnemyLifeSeizureMaxAmplifier.get(),
                            cfg().combatDomainEnemyLifeSeizureBaseAmplifier.get() + charge / cfg().combatDomainEnemyLifeSeizureAmplifierDivisor.get()),
                    false, true, true));

            // Drains the target and credits the same amounts to the player; see stealExistence for
            // the minimum and ratio rule.
            stealExistence(player, target,
                    cfg().combatDomainEnemyMagiculeStealBase.get() + charge * cfg().combatDomainEnemyMagiculeStealPerCharge.get(),
                    cfg().combatDomainEnemyAuraStealBase.get() + charge * cfg().combatDomainEnemyAuraStealPerCharge.get(),
                    cfg().combatDomainEnemySpiritualStealBase.get() + charge * cfg().combatDomainEnemySpiritualStealPerCharge.get());

            // The pull comes after damage and debuffs, so it is applied to targets that are
            // already hurt.
            pullToPlayer(player, target, cfg().combatDomainPullBase.get() + charge * cfg().combatDomainPullPerCharge.get());
            hit++;
        }

        // Heals the larger of a max-health share and the per-target sum. With max health 40 and
        // ratio 0.1 the share is 4. Three hits at 2 each plus two blessed at 1 each gives 8, so 8
        // is healed.
        player.heal(Math.max(player.getMaxHealth() * cfg().combatDomainSelfHealMaxHealthRatio.get().floatValue(),
                hit * cfg().combatDomainSelfHealPerHit.get().floatValue() + blessed * cfg().combatDomainSelfHealPerBlessed.get().floatValue()));
        // Self restoration scales with enemies hit only. Blessed allies add nothing here.
        restoreExistence(player,
                cfg().combatDomainSelfMagiculeRestoreBase.get() + hit * cfg().combatDomainSelfMagiculeRestorePerHit.get(),
                cfg().combatDomainSelfAuraRestoreBase.get() + hit * cfg().combatDomainSelfAuraRestorePerHit.get(),
                cfg().combatDomainSelfSpiritualRestoreBase.get() + hit * cfg().combatDomainSelfSpiritualRestorePerHit.get());

        player.swing(InteractionHand.MAIN_HAND, true);
        // The overgrowth radius adds the raw charge with no divisor or cap, so a long hold can
        // scan a very wide area.
        lifeDeityOvergrowth(level, player,
                cfg().combatDomainReleaseOvergrowthRadiusBase.get() + charge,
                cfg().combatDomainReleaseOvergrowthAttemptsBase.get()
                        + charge * cfg().combatDomainReleaseOvergrowthAttemptsPerCharge.get());
        spawnCombatRelease(level, player, charge + cfg().combatDomainReleaseVisualChargeBonus.get());
        level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.PLAYERS, 2.0F, 0.75F);
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.7F, 1.1F);

        // The cooldown goes into slot 4, and only after a successful release.
        instance.setCoolDown(cfg().combatDomainCooldownTicks.get(), 4);
        player.displayClientMessage(Component.literal("Eden blesses " + blessed + " allies and consumes " + hit + " enemies.").withStyle(ChatFormatting.RED), true);
    }

    /**
     * Spends, then heals, restores existence, blesses allies, coats the player in haki, applies
     * self regeneration, cleanses debuffs and grows plants. The cooldown is set last, so a failed
     * spend leaves slot 1 free.
     */
    private static void genesisPulse(NaberiusSkill skill, ServerPlayer player, ManasSkillInstance instance) {
        if (!(player.level() instanceof ServerLevel level)) return;

        if (!skill.spendMagicule(player, cfg().genesisPulseCost.get())) {
            player.displayClientMessage(Component.literal("Genesis Pulse needs " + cfg().genesisPulseCost.get().longValue() + " MP.").withStyle(ChatFormatting.RED), true);
            return;
        }

        // Heals the larger of the minimum and the max-health share.
        player.heal(Math.max(cfg().genesisPulseMinHeal.get().floatValue(),
                player.getMaxHealth() * cfg().genesisPulseHealMaxHealthRatio.get().floatValue()));
        restoreExistence(player,
                cfg().genesisPulseMagiculeRestore.get(),
                cfg().genesisPulseAuraRestore.get(),
                cfg().genesisPulseSpiritualRestore.get());

        // The ally pulse's filter accepts the player, so the player is counted in blessed and also
        // receives the pulse's regeneration, haki and restoration.
        int blessed = applyAllyRegenPulse(skill, player, level, cfg().genesisPulseAllyRadius.get(),
                cfg().genesisPulseAllyRegenDurationTicks.get(),
                cfg().genesisPulseAllyRegenAmplifier.get());

        player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT),
                cfg().genesisPulseHakiDurationTicks.get(),
                cfg().genesisPulseHakiAmplifier.get(),
                false, false, true));

        // The self regeneration is added after the pulse's. The game merges the two instances of
        // the same effect by its usual addEffect rules.
        applyInstantRegen(skill, player, player,
                cfg().genesisPulseSelfRegenDurationTicks.get(),
                cfg().genesisPulseSelfRegenAmplifier.get());

        // The cleanse runs after the buffs. None of the removed effects is one just granted, so
        // the order does not undo them.
        cleanseCombatDebuffs(player);
        lifeDeityOvergrowth(level, player,
                cfg().genesisPulseOvergrowthRadius.get(),
                cfg().genesisPulseOvergrowthAttempts.get());
        spawnCombatBurst(level, player, cfg().genesisPulseBurstRadius.get());
        level.playSound(null, player.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.1F, 0.8F);

        // Slot 1 is the one onPressed checks for both mode 0 and mode 1.
        instance.setCoolDown(cfg().genesisPulseCooldownTicks.get(), 1);
        player.displayClientMessage(Component.literal("Genesis Pulse restores " + blessed + " allied life signs.").withStyle(ChatFormatting.RED), true);
    }

    /**
     * Launches the player along the look direction and hits everything in a box just ahead.
     * Lifesteal applies only if something was hit.
     */
    private static void spiritWarStep(NaberiusSkill skill, ServerPlayer player, ManasSkillInstance instance) {
        if (!(player.level() instanceof ServerLevel level)) return;

        if (!skill.spendMagicule(player, cfg().spiritWarStepCost.get())) {
            player.displayClientMessage(Component.literal("Spirit War Step needs " + cfg().spiritWarStepCost.get().longValue() + " MP.").withStyle(ChatFormatting.RED), true);
            return;
        }

        // Only the x and z parts of the look vector drive forward speed. Looking straight up or
        // down leaves those parts near 0, so almost only the fixed upward velocity applies.
        Vec3 look = player.getLookAngle().normalize();
        player.setDeltaMovement(player.getDeltaMovement().add(
                look.x * cfg().spiritWarStepForwardVelocity.get(),
                cfg().spiritWarStepUpVelocity.get(),
                look.z * cfg().spiritWarStepForwardVelocity.get()));
        // Setting hurtMarked makes the server send the new velocity to the client. Without it a
        // player's own motion change would not be applied.
        player.hurtMarked = true;

        // The box is built from the player's current position, moved forward along the look vector
        // and then inflated. It does not account for the dash that has just been queued.
        AABB box = player.getBoundingBox()
                .move(look.scale(cfg().spiritWarStepHitboxForwardOffset.get()))
                .inflate(cfg().spiritWarStepHitboxHorizontalInflate.get(),
                        cfg().spiritWarStepHitboxVerticalInflate.get(),
                        cfg().spiritWarStepHitboxHorizontalInflate.get());

        int hit = 0;
        // Only canHit filters targets here. Entities isAlly accepts, such as tamed animals, are
        // not excluded unless they are subordinates or Naberius summons.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, e -> canHit(player, e))) {
            target.hurt(player.damageSources().magic(), cfg().spiritWarStepDamage.get().floatValue());
            target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.LIFE_SEIZURE),
                    cfg().spiritWarStepLifeSeizureDurationTicks.get(),
                    cfg().spiritWarStepLifeSeizureAmplifier.get(),
                    false, true, true));
            stealExistence(player, target,
                    cfg().spiritWarStepMagiculeSteal.get(),
                    cfg().spiritWarStepAuraSteal.get(),
                    cfg().spiritWarStepSpiritualSteal.get());
            knockAway(player, target, cfg().spiritWarStepKnockbackStrength.get());
            hit++;
        }

        // Healing and restoration need at least one hit. The heal is the larger of the minimum and
        // hits times the per-hit amount.
        if (hit > 0) {
            player.heal(Math.max(cfg().spiritWarStepMinHealOnHit.get().floatValue(), hit * cfg().spiritWarStepHealPerHit.get().floatValue()));
            restoreExistence(player,
                    hit * cfg().spiritWarStepMagiculeRestorePerHit.get(),
                    hit * cfg().spiritWarStepAuraRestorePerHit.get(),
                    hit * cfg().spiritWarStepSpiritualRestorePerHit.get());
        }

        spawnCombatBurst(level, player, cfg().spiritWarStepBurstRadius.get());
        level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.6F, 0.55F);

        // The cooldown goes into slot 2 even when nothing was hit.
        instance.setCoolDown(cfg().spiritWarStepCooldownTicks.get(), 2);
        player.displayClientMessage(Component.literal("Spirit War Step cuts through soul-force.").withStyle(ChatFormatting.RED), true);
    }

    /**
     * An area attack. Damage grows with each target's missing health; enemies are drained, pulled
     * in and may be rooted by saplings at their feet.
     */
    private static void samsaraBloom(NaberiusSkill skill, ServerPlayer player, ManasSkillInstance instance) {
        if (!(player.level() instanceof ServerLevel level)) return;

        if (!skill.spendMagicule(player, cfg().samsaraBloomCost.get())) {
            player.displayClientMessage(Component.literal("Samsara Bloom needs " + cfg().samsaraBloomCost.get().longValue() + " MP.").withStyle(ChatFormatting.RED), true);
            return;
        }

        // The radius applies in every direction, vertically too.
        AABB box = player.getBoundingBox().inflate(cfg().samsaraBloomRadius.get());
        int hit = 0;
        int rooted = 0;

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, e -> canHit(player, e))) {
            // Missing health is read before the hit. With max health 100 and current health 40,
            // missing is 60. With base 10 and ratio 0.25 the damage is 10 + 15 = 25.
            float missing = Math.max(0F, target.getMaxHealth() - target.getHealth());
            target.hurt(player.damageSources().magic(),
                    cfg().samsaraBloomDamageBase.get().floatValue() + missing * cfg().samsaraBloomMissingHealthDamageRatio.get().floatValue());

            target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.ORGAN_DECAY),
                    cfg().samsaraBloomEffectDurationTicks.get(),
                    cfg().samsaraBloomOrganDecayAmplifier.get(),
                    false, true, true));
            target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.LIFE_SEIZURE),
                    cfg().samsaraBloomEffectDurationTicks.get(),
                    cfg().samsaraBloomLifeSeizureAmplifier.get(),
                    false, true, true));

            stealExistence(player, target,
                    cfg().samsaraBloomMagiculeSteal.get(),
                    cfg().samsaraBloomAuraSteal.get(),
                    cfg().samsaraBloomSpiritualSteal.get());

            pullToPlayer(player, target, cfg().samsaraBloomPullStrength.get());

            // Rooting is tried only for targets standing on the ground.
            if (target.onGround()) {
                BlockPos p = target.blockPosition();
                for (int i = 0; i < cfg().samsaraBloomRootAttemptsPerTarget.get(); i++) {
                    // Each attempt picks a spot in the 5 by 5 square centred on the target, at the
                    // same height.
                    BlockPos vine = p.offset(level.random.nextInt(5) - 2, 0, level.random.nextInt(5) - 2);
                    // isLoaded is checked first so no unloaded chunk is touched. The spot must be
                    // empty and sit on a full solid block.
                    if (level.isLoaded(vine) && level.isEmptyBlock(vine) && level.getBlockState(vine.below()).isSolidRender(level, vine.below())) {
                        // Flag 3 updates neighbours and sends the change to clients.
                        level.setBlock(vine, Blocks.OAK_SAPLING.defaultBlockState(), 3);
                        // rooted counts placed saplings, possibly several per target. A repeated
                        // pick of the same spot finds it filled and does not count twice.
                        rooted++;
                    }
                }
            }
            hit++;
        }

        // Uses max, so the minimum heal applies even when no target was hit, while restoration
        // from hits is zero in that case.
        player.heal(Math.max(cfg().samsaraBloomMinHeal.get().floatValue(), hit * cfg().samsaraBloomHealPerHit.get().floatValue()));
        restoreExistence(player,
                hit * cfg().samsaraBloomMagiculeRestorePerHit.get(),
                hit * cfg().samsaraBloomAuraRestorePerHit.get(),
                hit * cfg().samsaraBloomSpiritualRestorePerHit.get());

        lifeDeityOvergrowth(level, player,
                cfg().samsaraBloomOvergrowthRadius.get(),
                cfg().samsaraBloomOvergrowthAttempts.get());
        spawnCombatRelease(level, player, cfg().samsaraBloomReleaseCharge.get());
        level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.4F, 0.7F);

        // The cooldown goes into slot 3 after the effects, whatever the number of targets.
        instance.setCoolDown(cfg().samsaraBloomCooldownTicks.get(), 3);
        player.displayClientMessage(Component.literal("Samsara Bloom roots " + rooted + " vessels and harvests " + hit + " souls.").withStyle(ChatFormatting.RED), true);
    }

    /**
     * Single-target drain. It marks the target with NaberiusManager, deals capped damage, may
     * finish off a weakened target, and heals the player from the computed damage.
     */
    private static void deathlessLifeSiphon(NaberiusSkill skill, ServerPlayer player, ManasSkillInstance instance) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, cfg().deathlessLifeSiphonRange.get(), false);
        // No target means no cost and no cooldown.
        if (target == null) {
            player.displayClientMessage(Component.literal("No life can be severed.").withStyle(ChatFormatting.RED), true);
            return;
        }

        if (!skill.spendMagicule(player, cfg().deathlessLifeSiphonCost.get())) {
            player.displayClientMessage(Component.literal("Deathless Life Siphon needs " + cfg().deathlessLifeSiphonCost.get().longValue() + " MP.").withStyle(ChatFormatting.RED), true);
            return;
        }

        if (!(player.level() instanceof ServerLevel level)) return;

        // The mark is placed before any damage, so it is already in place for both hurt calls
        // below.
        NaberiusManager.markLifeBypass(target, player, cfg().deathlessLifeSiphonBypassTicks.get());

        // Damage is the smaller of a max-health cap and base plus a max-health share. With max
        // health 200 and cap ratio 0.5 the cap is 100. A base of 20 plus 0.3 of 200 gives 80, so
        // 80 is dealt.
        float damage = Math.min(
                target.getMaxHealth() * cfg().deathlessLifeSiphonMaxHealthDamageCapRatio.get().floatValue(),
                cfg().deathlessLifeSiphonDamageBase.get().floatValue()
                        + target.getMaxHealth() * cfg().deathlessLifeSiphonDamageMaxHealthRatio.get().floatValue());

        target.hurt(player.damageSources().magic(), damage);
        target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.LIFE_SEIZURE),
                cfg().deathlessLifeSiphonEffectDurationTicks.get(),
                cfg().deathlessLifeSiphonLifeSeizureAmplifier.get(),
                false, true, true));
        target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.ORGAN_DECAY),
                cfg().deathlessLifeSiphonEffectDurationTicks.get(),
                cfg().deathlessLifeSiphonOrganDecayAmplifier.get(),
                false, true, true));

        double stolen = stealExistence(player, target,
                cfg().deathlessLifeSiphonMagiculeSteal.get(),
                cfg().deathlessLifeSiphonAuraSteal.get(),
                cfg().deathlessLifeSiphonSpiritualSteal.get());

        // The finishing blow applies when the target survived and its health is at most the larger
        // of the minimum and a max-health share. With max health 200 and ratio 0.15 that is 30,
        // unless the minimum is higher.
        if (target.isAlive() && target.getHealth() <= Math.max(
                cfg().deathlessLifeSiphonExecuteMinHealth.get().floatValue(),
                target.getMaxHealth() * cfg().deathlessLifeSiphonExecuteMaxHealthRatio.get().floatValue())) {
            // The kill source carries no attacker, so the player is recorded as last attacker
            // before the kill.
            target.setLastHurtByMob(player);
            target.hurt(player.damageSources().genericKill(), Float.MAX_VALUE);
        }

        // The heal uses the computed damage, not the health the target actually lost.
        player.heal(Math.max(cfg().deathlessLifeSiphonMinHeal.get().floatValue(), damage * cfg().deathlessLifeSiphonHealDamageRatio.get().floatValue()));
        // On top of what stealExistence already credited, the magicule it drew is added again as
        // magicule and as aura. Spiritual health receives that figure scaled by the configured
        // ratio.
        restoreExistence(player,
                stolen,
                stolen,
                stolen * cfg().deathlessLifeSiphonSpiritualRestoreStolenRatio.get());

        // The particles run from the target toward the player, showing the direction of the drain.
        spawnDrainLine(level, target, player);
        spawnTargetBurst(level, target, cfg().deathlessLifeSiphonTargetBurstRadius.get());
        level.playSound(null, target.blockPosition(), SoundEvents.WITHER_DEATH, SoundSource.PLAYERS, 1.2F, 0.55F);

        instance.setCoolDown(cfg().deathlessLifeSiphonCooldownTicks.get(), 5);
        player.displayClientMessage(Component.literal("Deathless Life Siphon cuts through extra lives.").withStyle(ChatFormatting.RED), true);
    }

    private static void bestowOneLife(NaberiusSkill skill, ServerPlayer player, ManasSkillInstance instance) {
        // With nothing targeted the player becomes the target, so a bare cast bestows the life on
        // oneself.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, cfg().bestowOneLifeRange.get(), false);
        if (target == null) target = player;

        // Non-allies are refused before any cost is spent.
        if (target != player && !isAlly(player, target)) {
            player.displayClientMessage(Component.literal("Only allies can receive a bestowed life.").withStyle(ChatFormatting.RED), true);
            return;
        }

        // Each entity can carry only one bestowed life. The flag check comes before payment, so a
        // refused target costs nothing.
        if (target.getPersistentData().getBoolean("tms_naberius_bestowed_life")) {
            player.displayClientMessage(Component.literal("That soul already carries a bestowed life.").withStyle(ChatFormatting.RED), true);
            return;
        }

        if (!skill.spendMagicule(player, cfg().bestowOneLifeCost.get())) {
            player.displayClientMessage(Component.literal("Bestow Life needs " + cfg().bestowOneLifeCost.get().longValue() + " MP.").withStyle(ChatFormatting.RED), true);
            return;
        }

        // The flag and the owner's UUID are written only after payment, on the target's persistent
        // data.
        target.getPersistentData().putBoolean("tms_naberius_bestowed_life", true);
        target.getPersistentData().putUUID("tms_naberius_bestowed_life_owner", player.getUUID());

        applyInstantRegen(skill, player, target,
                cfg().bestowOneLifeRegenDurationTicks.get(),
                cfg().bestowOneLifeRegenAmplifier.get());
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT),
                cfg().bestowOneLifeHakiDurationTicks.get(),
                cfg().bestowOneLifeHakiAmplifier.get(),
                false, false, true));
        restoreExistenceTo(target,
                cfg().bestowOneLifeMagiculeRestore.get(),
                cfg().bestowOneLifeAuraRestore.get(),
                cfg().bestowOneLifeSpiritualRestore.get());

        if (player.level() instanceof ServerLevel level) {
            spawnCombatBurst(level, target, cfg().bestowOneLifeBurstRadius.get());
            level.playSound(null, target.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.2F, 0.8F);
        }

        // Slot 5 is the same slot the siphon uses.
        instance.setCoolDown(cfg().bestowOneLifeCooldownTicks.get(), 5);
        player.displayClientMessage(Component.literal("Naberius grants one forbidden life.").withStyle(ChatFormatting.RED), true);
    }

    /**
     * Players are routed to awakening when the user sneaks and to race evolution otherwise. Other
     * entities go to the subordinate versions, which make their own ally check. The player paths
     * make no ally check.
     */
    private static void forceEvolution(NaberiusSkill skill, ServerPlayer player, ManasSkillInstance instance) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, cfg().forceEvolutionRange.get(), false);
        if (target == null) {
            player.displayClientMessage(Component.literal("No soul can be forced to evolve.").withStyle(ChatFormatting.RED), true);
            return;
        }

        if (target instanceof ServerPlayer targetPlayer) {
            if (player.isShiftKeyDown()) forcePlayerAwakening(skill, player, targetPlayer, instance);
            else forcePlayerRaceEvolution(skill, player, targetPlayer, instance);
            return;
        }

        if (player.isShiftKeyDown()) forceSubordinateAwakening(skill, player, target, instance);
        else forceSubordinateEvolution(skill, player, target, instance);
    }

    /**
     * Checks soul points first and then spends magicule. If the race lookup, evolution lookup or
     * evolution call fails after the spend, the magicule cost is refunded with no aura or
     * spiritual health. Soul points are deducted only after the evolution succeeds.
     */
    private static void forcePlayerRaceEvolution(NaberiusSkill skill, ServerPlayer player, ServerPlayer target, ManasSkillInstance instance) {
        int soulCost = cfg().forcePlayerRaceEvolutionSoulCost.get();
        if (getSoulPoints(player) < soulCost) {
            player.displayClientMessage(Component.literal("Race Evolution needs " + soulCost + " soul points.").withStyle(ChatFormatting.RED), true);
            return;
        }

        if (!skill.spendMagicule(player, cfg().forcePlayerRaceEvolutionCost.get())) {
            player.displayClientMessage(Component.literal("Race Evolution needs " + cfg().forcePlayerRaceEvolutionCost.get().longValue() + " MP.").withStyle(ChatFormatting.RED), true);
            return;
        }

        // The race data is handled as a plain Object and read through reflection in
        // getCurrentRace.
        Object raceData = RaceAPI.getRaceFrom(target);
        Object race = getCurrentRace(raceData);
        if (race == null) {
            // The refund adds the cost back through restoreExistence, the same path used for
            // rewards.
            restoreExistence(player, cfg().forcePlayerRaceEvolutionCost.get(), 0D, 0D);
            player.displayClientMessage(Component.literal("That player has no race data.").withStyle(ChatFormatting.RED), true);
            return;
        }

        Object chosen = getReadyEvolution(target, race);
        if (chosen == null) {
            restoreExistence(player, cfg().forcePlayerRaceEvolutionCost.get(), 0D, 0D);
            player.displayClientMessage(Component.literal("That player has no ready race evolution.").withStyle(ChatFormatting.RED), true);
            return;
        }

        if (!invokeRaceEvolution(target, chosen)) {
            restoreExistence(player, cfg().forcePlayerRaceEvolutionCost.get(), 0D, 0D);
            player.displayClientMessage(Component.literal("Race evolution method failed.").withStyle(ChatFormatting.RED), true);
            return;
        }

        // Soul points are read again at deduction time rather than reusing the earlier check.
        setSoulPoints(player, getSoulPoints(player) - soulCost);
        // Both markDirty calls are reflective and do nothing if the object is null or lacks the
        // method.
        markDirty(raceData);
        markDirty(TensuraStorages.getPlayerDataFrom(target));

        if (player.level() instanceof ServerLevel level) {
            spawnCombatRelease(level, target, cfg().forcePlayerRaceEvolutionReleaseCharge.get());
            lifeDeityOvergrowth(level, target,
                    cfg().forcePlayerRaceEvolutionOvergrowthRadius.get(),
                    cfg().forcePlayerRaceEvolutionOvergrowthAttempts.get());
            level.playSound(null, target.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.8F, 0.75F);
        }

        instance.setCoolDown(cfg().forcePlayerRaceEvolutionCooldownTicks.get(), 6);
        player.displayClientMessage(Component.literal("Naberius forces " + target.getName().getString() + " to evolve.").withStyle(ChatFormatting.RED), true);
    }

    /**
     * Awakens a player as a hero when possible and otherwise starts the demon-lord route through
     * the harvest festival. Unlike race evolution, nothing after the soul-point deduction can fail
     * and refund.
     */
    private static void forcePlayerAwakening(NaberiusSkill skill, ServerPlayer player, ServerPlayer target, ManasSkillInstance instance) {
        int soulCost = cfg().forcePlayerAwakeningSoulCost.get();
        if (getSoulPoints(player) < soulCost) {
            player.displayClientMessage(Component.literal("Force Awakening needs " + soulCost + " soul points.").withStyle(ChatFormatting.RED), true);
            return;
        }

        if (!skill.spendMagicule(player, cfg().forcePlayerAwakeningCost.get())) {
            player.displayClientMessage(Component.literal("Force Awakening needs " + cfg().forcePlayerAwakeningCost.get().longValue() + " MP.").withStyle(ChatFormatting.RED), true);
            return;
        }

        // The boolean argument selects which awakening is tested. When both are possible the hero
        // result wins below.
        boolean hero = RaceUtils.canAwaken(target, true);
        boolean demonLord = RaceUtils.canAwaken(target, false);

        if (!hero && !demonLord) {
            // When neither awakening is possible the magicule is refunded and no soul points are
            // taken.
            restoreExistence(player, cfg().forcePlayerAwakeningCost.get(), 0D, 0D);
            player.displayClientMessage(Component.literal("That player cannot awaken right now.").withStyle(ChatFormatting.RED), true);
            return;
        }

        // Soul points are deducted before the awakening call itself.
        setSoulPoints(player, getSoulPoints(player) - soulCost);

        if (hero) RaceHelper.awakening(target, true);
        else ExistenceStorage.enterHarvestFestival(TensuraStorages.getExistenceFrom(target), target);

        if (player.level() instanceof ServerLevel level) {
            spawnCombatRelease(level, target, cfg().forcePlayerAwakeningReleaseCharge.get());
            lifeDeityOvergrowth(level, target,
                    cfg().forcePlayerAwakeningOvergrowthRadius.get(),
                    cfg().forcePlayerAwakeningOvergrowthAttempts.get());
            level.playSound(null, target.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 2.0F, 0.65F);
            level.playSound(null, target.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 2.0F, 0.9F);
        }

        instance.setCoolDown(cfg().forcePlayerAwakeningCooldownTicks.get(), 6);
        player.displayClientMessage(Component.literal(hero
                ? "Naberius forces True Hero awakening."
                : "Naberius forces True Demon Lord awakening.").withStyle(ChatFormatting.RED), true);
    }

    /**
     * Permanent, stacking buffs for an allied non-player entity. Its stage count, starting at 0
     * when absent, raises the soul-point cost, magicule cost and every bonus on each use.
     */
    private static void forceSubordinateEvolution(NaberiusSkill skill, ServerPlayer player, LivingEntity target, ManasSkillInstance instance) {
        if (!isAlly(player, target)) {
            player.displayClientMessage(Component.literal("Only your allies or subordinates can be force-evolved.").withStyle(ChatFormatting.RED), true);
            return;
        }

        int stage = target.getPersistentData().getInt("tms_naberius_evolution_stage");
        // The soul cost grows per stage. With base 10, 5 per stage and stage 2, it is 20 soul
        // points.
        int soulCost = cfg().forceSubordinateEvolutionSoulCostBase.get()
                + stage * cfg().forceSubordinateEvolutionSoulCostPerStage.get();
        if (getSoulPoints(player) < soulCost) {
            player.displayClientMessage(Component.literal("Subordinate Evolution needs " + soulCost + " soul points.").withStyle(ChatFormatting.RED), true);
            return;
        }

        double cost = cfg().forceSubordinateEvolutionCostBase.get()
                + stage * cfg().forceSubordinateEvolutionCostPerStage.get();
        // A failed spend returns before soul points or stage change.
        if (!skill.spendMagicule(player, cost)) {
            player.displayClientMessage(Component.literal("Subordinate Evolution lacks MP.").withStyle(ChatFormatting.RED), true);
            return;
        }

        setSoulPoints(player, getSoulPoints(player) - soulCost);

        // The stage is raised only after both costs are paid. The bonuses below still use the old
        // stage value.
        target.getPersistentData().putInt("tms_naberius_evolution_stage", stage + 1);
        target.getPersistentData().putBoolean("tms_naberius_forced_evolution", true);

        // Values use the stage before the increment, so the first evolution applies the pure base
        // values.
        double hp = cfg().forceSubordinateEvolutionHpBase.get()
                + stage * cfg().forceSubordinateEvolutionHpPerStage.get();
        double dmg = cfg().forceSubordinateEvolutionDamageBase.get()
                + stage * cfg().forceSubordinateEvolutionDamagePerStage.get();
        double speed = cfg().forceSubordinateEvolutionSpeedBase.get()
                + stage * cfg().forceSubordinateEvolutionSpeedPerStage.get();
        // Scale bonus is capped. With base 0.1, 0.1 per stage and cap 0.5, stage 6 gets 0.5 rather
        // than 0.7.
        double scale = Math.min(cfg().forceSubordinateEvolutionScaleCap.get(),
                cfg().forceSubordinateEvolutionScaleBase.get()
                        + stage * cfg().forceSubordinateEvolutionScalePerStage.get());

        // The id suffix is capped, so stages at or past the cap all share one id per attribute.
        // With a cap of 5, stage 7 uses suffix 5.
        int idStage = Math.min(stage, cfg().forceSubordinateEvolutionMaxTrackedModifierStage.get());

        // ADD_MULTIPLIED_TOTAL multiplies the final attribute value by one plus the amount. Scale
        // and degradation use ADD_VALUE instead, adding a flat amount.
        AttributeHelper.addPermanentAttribute(target, Attributes.MAX_HEALTH,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_subordinate_hp_" + idStage),
                hp, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        AttributeHelper.addPermanentAttribute(target, Attributes.ATTACK_DAMAGE,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_subordinate_damage_" + idStage),
                dmg, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        AttributeHelper.addPermanentAttribute(target, Attributes.MOVEMENT_SPEED,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_subordinate_speed_" + idStage),
                speed, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        AttributeHelper.addPermanentAttribute(target, Attributes.SCALE,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_subordinate_scale_" + idStage),
                scale, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(target, TensuraAttributes.RESISTANCE_DEGRADATION,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_subordinate_degrade_" + idStage),
                cfg().forceSubordinateEvolutionDegradationBase.get()
                        + stage * cfg().forceSubordinateEvolutionDegradationPerStage.get(),
                AttributeModifier.Operation.ADD_VALUE);

        // The heal to full follows the new modifiers, so it uses the raised max health.
        target.setHealth(target.getMaxHealth());
        // The haki amplifier rises by one per stage up to the configured maximum; the regeneration
        // below follows the same pattern.
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT),
                cfg().forceSubordinateEvolutionHakiDurationTicks.get(),
                Math.min(cfg().forceSubordinateEvolutionHakiMaxAmplifier.get(),
                        cfg().forceSubordinateEvolutionHakiBaseAmplifier.get() + stage),
                false, false, true));
        applyInstantRegen(skill, player, target,
                cfg().forceSubordinateEvolutionRegenDurationTicks.get(),
                Math.min(cfg().forceSubordinateEvolutionRegenMaxAmplifier.get(),
                        cfg().forceSubordinateEvolutionRegenBaseAmplifier.get() + stage));

        restoreExistenceTo(target,
                cfg().forceSubordinateEvolutionMagiculeRestoreBase.get() + stage * cfg().forceSubordinateEvolutionMagiculeRestorePerStage.get(),
                cfg().forceSubordinateEvolutionAuraRestoreBase.get() + stage * cfg().forceSubordinateEvolutionAuraRestorePerStage.get(),
                cfg().forceSubordinateEvolutionSpiritualRestoreBase.get() + stage * cfg().forceSubordinateEvolutionSpiritualRestorePerStage.get());

        if (player.level() instanceof ServerLevel level) {
            spawnCombatRelease(level, target,
                    cfg().forceSubordinateEvolutionReleaseChargeBase.get() + stage);
            lifeDeityOvergrowth(level, target,
                    cfg().forceSubordinateEvolutionOvergrowthRadiusBase.get() + stage,
                    cfg().forceSubordinateEvolutionOvergrowthAttemptsBase.get()
                            + stage * cfg().forceSubordinateEvolutionOvergrowthAttemptsPerStage.get());
            level.playSound(null, target.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.8F, 0.75F);
            level.playSound(null, target.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.6F, 0.8F);
        }

        instance.setCoolDown(cfg().forceSubordinateEvolutionCooldownTicks.get(), 6);
        player.displayClientMessage(Component.literal(
                "Naberius evolves " + target.getName().getString() + " to Life-Deity Stage " + (stage + 1) + ".").withStyle(ChatFormatting.RED), true);
    }

    /**
     * A one-time awakening for an allied non-player entity. A random form is recorded on the
     * entity, and fixed-id permanent modifiers are added.
     */
    private static void forceSubordinateAwakening(NaberiusSkill skill, ServerPlayer player, LivingEntity target, ManasSkillInstance instance) {
        if (!isAlly(player, target)) {
            player.displayClientMessage(Component.literal("Only your allies or subordinates can be awakened.").withStyle(ChatFormatting.RED), true);
            return;
        }

        // The once-only flag is checked before any cost is spent.
        if (target.getPersistentData().getBoolean("tms_naberius_false_awakening")) {
            player.displayClientMessage(Component.literal("That subordinate has already received false awakening.").withStyle(ChatFormatting.RED), true);
            return;
        }

        int soulCost = cfg().forceSubordinateAwakeningSoulCost.get();
        if (getSoulPoints(player) < soulCost) {
            player.displayClientMessage(Component.literal("False Awakening needs " + soulCost + " soul points.").withStyle(ChatFormatting.RED), true);
            return;
        }

        if (!skill.spendMagicule(player, cfg().forceSubordinateAwakeningCost.get())) {
            player.displayClientMessage(Component.literal("False Awakening needs " + cfg().forceSubordinateAwakeningCost.get().longValue() + " MP.").withStyle(ChatFormatting.RED), true);
            return;
        }

        // Soul points are deducted before the random form is chosen, with no later refund path.
        setSoulPoints(player, getSoulPoints(player) - soulCost);

        // Uses the user's random source, an even chance for each form.
        boolean heroForm = player.getRandom().nextBoolean();
        target.getPersistentData().putBoolean("tms_naberius_false_awakening", true);
        target.getPersistentData().putBoolean(heroForm ? "tms_naberius_false_hero" : "tms_naberius_false_demon_lord", true);

        // These ids carry no stage suffix. One set exists per entity, matching the once-only flag.
        AttributeHelper.addPermanentAttribute(target, Attributes.MAX_HEALTH,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_false_awakening_hp"),
                cfg().forceSubordinateAwakeningHpMultiplier.get(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        AttributeHelper.addPermanentAttribute(target, Attributes.ATTACK_DAMAGE,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_false_awakening_damage"),
                cfg().forceSubordinateAwakeningDamageMultiplier.get(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        AttributeHelper.addPermanentAttribute(target, Attributes.ARMOR,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_false_awakening_armor"),
                cfg().forceSubordinateAwakeningArmorBonus.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(target, Attributes.MOVEMENT_SPEED,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_false_awakening_speed"),
                cfg().forceSubordinateAwakeningSpeedMultiplier.get(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        AttributeHelper.addPermanentAttribute(target, Attributes.SCALE,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_false_awakening_scale"),
                cfg().forceSubordinateAwakeningScaleBonus.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(target, TensuraAttributes.RESISTANCE_DEGRADATION,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_false_awakening_degrade"),
                cfg().forceSubordinateAwakeningDegradationBonus.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(target, TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_false_awakening_shp_regen"),
                cfg().forceSubordinateAwakeningSpiritualRegenBonus.get(), AttributeModifier.Operation.ADD_VALUE);

        // Set to full after the modifiers are added, so the raised max health counts.
        target.setHealth(target.getMaxHealth());
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT),
                cfg().forceSubordinateAwakeningHakiDurationTicks.get(),
                cfg().forceSubordinateAwakeningHakiAmplifier.get(),
                false, false, true));
        applyInstantRegen(skill, player, target,
                cfg().forceSubordinateAwakeningRegenDurationTicks.get(),
                cfg().forceSubordinateAwakeningRegenAmplifier.get());
        restoreExistenceTo(target,
                cfg().forceSubordinateAwakeningMagiculeRestore.get(),
                cfg().forceSubordinateAwakeningAuraRestore.get(),
                cfg().forceSubordinateAwakeningSpiritualRestore.get());

        if (player.level() instanceof ServerLevel level) {
            spawnCombatRelease(level, target, cfg().forceSubordinateAwakeningReleaseCharge.get());
            lifeDeityOvergrowth(level, target,
                    cfg().forceSubordinateAwakeningOvergrowthRadius.get(),
                    cfg().forceSubordinateAwakeningOvergrowthAttempts.get());
            level.playSound(null, target.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 1.4F, 0.75F);
            level.playSound(null, target.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 2.0F, 0.65F);
            level.playSound(null, target.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 2.0F, 0.9F);
        }

        instance.setCoolDown(cfg().forceSubordinateAwakeningCooldownTicks.get(), 6);
        player.displayClientMessage(Component.literal(heroForm
                ? "Naberius creates a False True Hero."
                : "Naberius creates a False True Demon Lord.").withStyle(ChatFormatting.RED), true);
    }

    /**
     * Spends magicule and gives the player a named, glinting enchanted golden apple tagged with a
     * custom data flag. It is given even without a server level, although the visuals then do not
     * run.
     */
    private static void createFruitOfLife(NaberiusSkill skill, ServerPlayer player, ManasSkillInstance instance) {
        if (!skill.spendMagicule(player, cfg().fruitOfLifeCost.get())) {
            player.displayClientMessage(Component.literal("Fruit of Life needs " + cfg().fruitOfLifeCost.get().longValue() + " MP.").withStyle(ChatFormatting.RED), true);
            return;
        }

        ItemStack fruit = new ItemStack(Items.ENCHANTED_GOLDEN_APPLE);
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("tms_fruit_of_life", true);

        // The flag sits in the stack's CUSTOM_DATA component, which is where other code can tell
        // this item apart from a plain apple.
        fruit.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        fruit.set(DataComponents.CUSTOM_NAME, Component.literal("Fruit of Life").withStyle(ChatFormatting.RED));
        fruit.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);

        // The stack has a count of 1, so it either fits in the inventory or is dropped whole at
        // the player.
        if (!player.getInventory().add(fruit)) {
            player.drop(fruit, false);
        }

        if (player.level() instanceof ServerLevel level) {
            lifeDeityOvergrowth(level, player,
                    cfg().fruitOfLifeOvergrowthRadius.get(),
                    cfg().fruitOfLifeOvergrowthAttempts.get());
            spawnCombatRelease(level, player, cfg().fruitOfLifeReleaseCharge.get());
            level.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.6F, 1.2F);
            level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.5F, 0.8F);
        }

        // The cooldown goes into slot 7.
        instance.setCoolDown(cfg().fruitOfLifeCooldownTicks.get(), 7);
        player.displayClientMessage(Component.literal("Naberius grows the Fruit of Life.").withStyle(ChatFormatting.RED), true);
    }

    /**
     * Heals the larger of the minimum and a share of missing health, multiplied when health is at
     * or below the threshold share of max health. With max 40, health 8 and ratio 0.1, the share
     * is 3.2. With threshold 0.3 the limit is 12, so a ×2 multiplier heals 6.4 and adds haki.
     */
    private static void passiveCombatRecovery(NaberiusSkill skill, ServerPlayer player, ServerLevel level) {
        float missing = Math.max(0, player.getMaxHealth() - player.getHealth());
        float heal = Math.max(cfg().combatRecoveryMinHeal.get().floatValue(), missing * cfg().combatRecoveryMissingHealthRatio.get().floatValue());

        if (player.getHealth() <= player.getMaxHealth() * cfg().combatRecoveryLowHealthThreshold.get().floatValue()) {
            heal *= cfg().combatRecoveryLowHealthHealMultiplier.get().floatValue();
            player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT),
                    cfg().combatRecoveryLowHealthHakiDurationTicks.get(),
                    cfg().combatRecoveryLowHealthHakiAmplifier.get(),
                    false, false, true));
        }

        player.heal(heal);
        restoreExistence(player,
                cfg().combatRecoveryMagiculeRestore.get(),
                cfg().combatRecoveryAuraRestore.get(),
                cfg().combatRecoverySpiritualRestore.get());
    }

    /**
     * Applies organ decay to every entity canHit accepts within the radius. It deals no damage and
     * costs nothing.
     */
    private static void passiveCombatPressure(ServerPlayer player, ServerLevel level) {
        AABB box = player.getBoundingBox().inflate(cfg().combatPressureRadius.get());
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, e -> canHit(player, e))) {
            target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.ORGAN_DECAY),
                    cfg().combatPressureOrganDecayDurationTicks.get(),
                    cfg().combatPressureOrganDecayAmplifier.get(),
                    false, true, true));
        }
    }

    /**
     * paid starts true and turns false only when the pulse is not free, tickCount hits the
     * sustain-cost interval and a skill was given. On other ticks the pulse is free. If payment
     * fails, a message replaces the whole pulse for that tick.
     */
    private static void forceWarPassivePulse(NaberiusSkill skill, ServerPlayer player, ServerLevel level, boolean free) {
        boolean paid = true;
        if (!free && player.tickCount % cfg().combatSustainCostIntervalTicks.get() == 0) {
            double cost = cfg().combatSustainCost.get();
            if (skill != null) paid = skill.spendMagicule(player, cost);
        }

        if (!paid) {
            player.displayClientMessage(Component.literal("Crimson Eden needs MP to sustain regeneration.").withStyle(ChatFormatting.RED), true);
            return;
        }

        MobEffectInstance regeneration = new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION),
                cfg().combatSustainRegenDurationTicks.get(),
                cfg().combatSustainRegenAmplifier.get(),
                false, false, true);

        // The effect is first registered through TensuraMobEffect with the player as source and
        // the skill attached. Any exception is swallowed.
        try {
            if (skill != null) TensuraMobEffect.addEffect(player, regeneration, player, skill);
        } catch (Throwable ignored) {
        }

        // The plain addEffect always runs, so the regeneration still applies when the registration
        // above threw or was skipped for a null skill.
        player.addEffect(regeneration);

        // Healing and restoration follow their own interval, separate from how often this pulse
        // runs.
        if (player.tickCount % cfg().combatSustainHealIntervalTicks.get() == 0) {
            player.heal(Math.max(cfg().combatSustainMinHeal.get().floatValue(),
                    player.getMaxHealth() * cfg().combatSustainHealMaxHealthRatio.get().floatValue()));
            restoreExistence(player,
                    cfg().combatSustainMagiculeRestore.get(),
                    cfg().combatSustainAuraRestore.get(),
                    cfg().combatSustainSpiritualRestore.get());
            // The arguments after the position are particle count, spread on each axis and speed.
            // Spread scales with the player's box.
            level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                    player.getX(), player.getY() + player.getBbHeight() * 0.65, player.getZ(),
                    12, player.getBbWidth(), player.getBbHeight() * 0.35, player.getBbWidth(), 0.08);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    player.getX(), player.getY() + 0.4, player.getZ(),
                    18, 1.4, 0.35, 1.4, 0.05);
        }
    }

    /**
     * Tries the Tensura registration with source and skill, swallows any failure, and then always
     * calls plain addEffect on the target.
     */
    private static void applyInstantRegen(NaberiusSkill skill, LivingEntity source, LivingEntity target, int duration, int amplifier) {
        MobEffectInstance regeneration = new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION),
                duration, amplifier, false, false, true);

        try {
            if (skill != null) TensuraMobEffect.addEffect(target, regeneration, source, skill);
        } catch (Throwable ignored) {
        }

        target.addEffect(regeneration);
    }

    /**
     * Returns how many entities were blessed. The filter accepts the player too, so a living
     * caster counts at least once.
     */
    private static int applyAllyRegenPulse(NaberiusSkill skill, ServerPlayer player, ServerLevel level, double radius, int duration, int amplifier) {
        int blessed = 0;
        AABB box = player.getBoundingBox().inflate(radius);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, e -> e.isAlive() && (e == player || isAlly(player, e)))) {
            applyInstantRegen(skill, player, target, duration, amplifier);
            // The haki is one level below the regeneration, floored at 0. Amplifier 2 gives haki
            // 1, and amplifier 0 gives haki 0.
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT),
                    duration, Math.max(0, amplifier - 1), false, false, true));
            // Restoration grows with the amplifier. With base 50, 10 per amplifier and amplifier
            // 2, each target gains 70.
            restoreExistenceTo(target,
                    cfg().allyRegenPulseMagiculeRestoreBase.get()
                            + amplifier * cfg().allyRegenPulseMagiculeRestorePerAmplifier.get(),
                    cfg().allyRegenPulseAuraRestoreBase.get()
                            + amplifier * cfg().allyRegenPulseAuraRestorePerAmplifier.get(),
                    cfg().allyRegenPulseSpiritualRestoreBase.get()
                            + amplifier * cfg().allyRegenPulseSpiritualRestorePerAmplifier.get());
            blessed++;
        }
        return blessed;
    }

    /**
     * Checks run in order and the first decisive one wins. A Naberius summon is an ally only if
     * this player owns it, and a tamable animal only if this player tamed it. Neither falls
     * through to the existence check.
     */
    private static boolean isAlly(ServerPlayer player, LivingEntity target) {
        if (target == player) return true;
        if (SubordinateHelper.isSubordinate(player, target)) return true;

        if (NaberiusSkill.isNaberiusSummon(target)) {
            UUID owner = NaberiusSkill.getNaberiusOwnerUUID(target);
            return owner != null && owner.equals(player.getUUID());
        }

        if (target instanceof TamableAnimal tamable) {
            // An untamed animal has a null owner UUID, and equals with null is false, so it is not
            // an ally.
            return player.getUUID().equals(tamable.getOwnerUUID());
        }

        // An entity matches if its existence storage names the player as summoner, temporary owner
        // or permanent owner. If the lookup throws, the result is false.
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(target);
            if (player.getUUID().equals(existence.getSummoner())) return true;
            if (player.getUUID().equals(existence.getTemporaryOwner())) return true;
            if (player.getUUID().equals(existence.getPermanentOwner())) return true;
        } catch (Throwable ignored) {
        }

        return false;
    }

    /**
     * Each amount is the larger of its minimum and a ratio of the target's current value. With
     * magicule 5000 and ratio 0.05, 250 is drawn; with 1000, a minimum of 100 applies. The target
     * is clamped at 0, but the player still gains the full amount. Returns the magicule drawn, or
     * the minimum if the storage access fails.
     */
    private static double stealExistence(ServerPlayer player, LivingEntity target, double minMagicule, double minAura, double minSpiritual) {
        double stolen = minMagicule;
        try {
            IExistence targetEx = TensuraStorages.getExistenceFrom(target);

            double magicule = Math.max(minMagicule, targetEx.getMagicule() * cfg().combatStealMagiculeRatio.get());
            double aura = Math.max(minAura, targetEx.getAura() * cfg().combatStealAuraRatio.get());
            double spiritual = Math.max(minSpiritual, targetEx.getSpiritualHealth() * cfg().combatStealSpiritualRatio.get());

            targetEx.setMagicule(Math.max(0, targetEx.getMagicule() - magicule));
            targetEx.setAura(Math.max(0, targetEx.getAura() - aura));
            targetEx.setSpiritualHealth(Math.max(0, targetEx.getSpiritualHealth() - spiritual));
            targetEx.markDirty();

            restoreExistence(player, magicule, aura, spiritual);
            stolen = magicule;
        } catch (Throwable ignored) {
            // When the target's storage fails, the player still gains the minimums, so every hit
            // restores something.
            restoreExistence(player, minMagicule, minAura, minSpiritual);
        }
        return stolen;
    }

    /**
     * Adds the amounts to any entity's storage with no upper cap here. A failing storage lookup is
     * swallowed and nothing changes.
     */
    private static void restoreExistenceTo(LivingEntity target, double magicule, double aura, double spiritual) {
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(target);
            existence.setMagicule(existence.getMagicule() + magicule);
            existence.setAura(existence.getAura() + aura);
            existence.setSpiritualHealth(existence.getSpiritualHealth() + spiritual);
            existence.markDirty();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Looks up getSoulPoints by reflection, first on the existence object and then on the player
     * data. If the first method exists but returns a non-number, the result is 0 without trying
     * the fallback. Any failure in the fallback also gives 0.
     */
    private static int getSoulPoints(ServerPlayer player) {
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(player);

            try {
                Method method = existence.getClass().getMethod("getSoulPoints");
                Object value = method.invoke(existence);
                return value instanceof Number number ? number.intValue() : 0;
            } catch (Throwable ignored) {
            }

            Object data = TensuraStorages.getPlayerDataFrom(player);
            Method method = data.getClass().getMethod("getSoulPoints");
            Object value = method.invoke(data);
            return value instanceof Number number ? number.intValue() : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Tries the existence object first and then the player data. The value is clamped at 0, so an
     * over-deduction cannot go negative. If both attempts fail, nothing changes and no error
     * reaches the caller.
     */
    private static void setSoulPoints(ServerPlayer player, int value) {
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(player);

            try {
                Method method = existence.getClass().getMethod("setSoulPoints", int.class);
                method.invoke(existence, Math.max(0, value));
                existence.markDirty();
                return;
            } catch (Throwable ignored) {
            }

            Object data = TensuraStorages.getPlayerDataFrom(player);
            Method method = data.getClass().getMethod("setSoulPoints", int.class);
            method.invoke(data, Math.max(0, value));
            markDirty(data);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Expects getRace to return an Optional. Returns null for an empty Optional, a non-Optional
     * result, or any exception, including a null raceData.
     */
    private static Object getCurrentRace(Object raceData) {
        try {
            Object optionalObj = raceData.getClass().getMethod("getRace").invoke(raceData);
            if (!(optionalObj instanceof Optional<?> optional) || !optional.isPresent()) return null;
            return optional.get();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the first next evolution whose progress meets the required value, in the order the
     * collection iterates. Returns null if nothing qualifies or any reflective step fails.
     */
    private static Object getReadyEvolution(ServerPlayer target, Object race) {
        try {
            Method nextMethod = race.getClass().getMethod("getNextEvolutions", LivingEntity.class);
            Object evolutions = nextMethod.invoke(race, target);
            if (!(evolutions instanceof Iterable<?> iterable)) return null;

            // The second parameter type of the progress method is loaded by name at runtime, which
            // is why it is passed to getMethod as a Class.
            Method progressMethod = race.getClass().getMethod(
                    "getEvolutionProgress",
                    LivingEntity.class,
                    Class.forName("io.github.manasmods.manascore.race.api.ManasRace")
            );

            for (Object next : iterable) {
                Object progress = progressMethod.invoke(race, target, next);
                if (progress instanceof Number number && number.doubleValue() >= cfg().forceRaceEvolutionRequiredProgress.get()) {
                    return next;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Scans RaceHelper's public methods for a three-parameter evolveRace whose first two parameter
     * types accept the target and the chosen race, and calls the first match statically with true
     * as the third argument. A failing call reports false, so the caller refunds.
     */
    private static boolean invokeRaceEvolution(ServerPlayer target, Object chosen) {
        try {
            for (Method method : RaceHelper.class.getMethods()) {
                if (!method.getName().equals("evolveRace") || method.getParameterCount() != 3) continue;
                Class<?>[] types = method.getParameterTypes();
                if (!types[0].isAssignableFrom(target.getClass())) continue;
                if (!types[1].isAssignableFrom(chosen.getClass())) continue;
                method.invoke(null, target, chosen, true);
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Calls markDirty by reflection if the object has it. A null object or a missing method is
     * ignored.
     */
    private static void markDirty(Object object) {
        if (object == null) return;
        try {
            Method method = object.getClass().getMethod("markDirty");
            method.invoke(object);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Makes attempts random picks in a square of side 2 × radius + 1 around the entity, within 3
     * blocks up or down. Radius 3 gives offsets from -3 to 3. Each pick changes at most one block,
     * and the first matching rule wins through continue. Radius must not be negative, since the
     * nextInt bound must be positive.
     */
    private static void lifeDeityOvergrowth(ServerLevel level, LivingEntity entity, int radius, int attempts) {
        BlockPos center = entity.blockPosition();

        for (int i = 0; i < attempts; i++) {
            BlockPos pos = center.offset(
                    entity.getRandom().nextInt(radius * 2 + 1) - radius,
                    entity.getRandom().nextInt(7) - 3,
                    entity.getRandom().nextInt(radius * 2 + 1) - radius
            );

            if (!level.isLoaded(pos)) continue;

            BlockState state = level.getBlockState(pos);
            BlockPos above = pos.above();

            // Dirt-like blocks become grass only when the block above is air.
            if ((state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.ROOTED_DIRT) || state.is(Blocks.PODZOL) || state.is(Blocks.MYCELIUM))
                    && level.getBlockState(above).isAir()) {
                level.setBlock(pos, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
                continue;
            }

            if (state.is(Blocks.GRASS_BLOCK) && level.isEmptyBlock(above)) {
                // roll runs from 0 to 15. Oak, birch, azalea, dandelion and poppy each take one
                // value, fern takes three (3 to 5), and short grass takes the remaining eight,
                // half the rolls.
                int roll = entity.getRandom().nextInt(16);
                if (roll == 0) level.setBlock(above, Blocks.OAK_SAPLING.defaultBlockState(), 3);
                else if (roll == 1) level.setBlock(above, Blocks.BIRCH_SAPLING.defaultBlockState(), 3);
                else if (roll == 2) level.setBlock(above, Blocks.AZALEA.defaultBlockState(), 3);
                else if (roll <= 5) level.setBlock(above, Blocks.FERN.defaultBlockState(), 3);
                else if (roll == 6) level.setBlock(above, Blocks.DANDELION.defaultBlockState(), 3);
                else if (roll == 7) level.setBlock(above, Blocks.POPPY.defaultBlockState(), 3);
                else level.setBlock(above, Blocks.SHORT_GRASS.defaultBlockState(), 3);
                continue;
            }

            // Stone-like blocks with air above turn to moss with a 1 in 6 chance. A failed roll
            // falls through to the bonemeal rule.
            if ((state.is(Blocks.STONE) || state.is(Blocks.COBBLESTONE) || state.is(Blocks.MOSSY_COBBLESTONE))
                    && level.getBlockState(above).isAir() && entity.getRandom().nextInt(6) == 0) {
                level.setBlock(pos, Blocks.MOSS_BLOCK.defaultBlockState(), 3);
                continue;
            }

            // Fallback for any bonemealable block. A grass block with something above reaches this
            // rule, because the planting rule needs an empty block above. Exceptions are
            // swallowed.
            if (state.getBlock() instanceof BonemealableBlock bonemealable) {
                try {
                    if (bonemealable.isValidBonemealTarget(level, pos, state)) {
                        bonemealable.performBonemeal(level, level.random, pos, state);
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        // The particle spread scales with radius whether or not any block changed.
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, entity.getX(), entity.getY() + 0.2, entity.getZ(), 40, radius * 0.75, 0.35, radius * 0.75, 0.05);
        level.sendParticles(ParticleTypes.COMPOSTER, entity.getX(), entity.getY() + 0.4, entity.getZ(), 55, radius * 0.75, 0.45, radius * 0.75, 0.07);
    }

    private static void applyCombatAttributes(ServerPlayer player) {
        // Clearing first lets the same fixed ids be added again on every refresh. Health is kept
        // across the clear so the bonus health survives the refresh.
        float health = player.getHealth();
        clearCombatAttributes(player);

        AttributeHelper.addPermanentAttribute(player, Attributes.MAX_HEALTH, COMBAT_HP_ID,
                cfg().combatMaxHealthMultiplier.get(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        AttributeHelper.addPermanentAttribute(player, Attributes.ATTACK_DAMAGE, COMBAT_DAMAGE_ID,
                cfg().combatAttackDamageMultiplier.get(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        AttributeHelper.addPermanentAttribute(player, Attributes.ARMOR, COMBAT_ARMOR_ID,
                cfg().combatArmorBonus.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(player, Attributes.MOVEMENT_SPEED, COMBAT_SPEED_ID,
                cfg().combatMovementSpeedMultiplier.get(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        AttributeHelper.addPermanentAttribute(player, Attributes.ATTACK_SPEED, COMBAT_ATTACK_SPEED_ID,
                cfg().combatAttackSpeedMultiplier.get(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        AttributeHelper.addPermanentAttribute(player, TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, COMBAT_REGEN_ID,
                cfg().combatSpiritualHealthRegenBonus.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(player, TensuraAttributes.MAGIC_COST_MULTIPLIER, COMBAT_COST_ID,
                cfg().combatMagicCostMultiplierBonus.get(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        AttributeHelper.addPermanentAttribute(player, TensuraAttributes.RESISTANCE_DEGRADATION, COMBAT_DEGRADE_ID,
                cfg().combatResistanceDegradationBonus.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(player, TensuraAttributes.DODGE_INVULNERABILITY, COMBAT_DODGE_ID,
                cfg().combatDodgeInvulnerabilityBonus.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(player, TensuraAttributes.PRESENCE_SENSE, COMBAT_PRESENCE_ID,
                cfg().combatPresenceSenseBonus.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(player, TensuraAttributes.DODGE_NEGATE_CHANCE, COMBAT_DODGE_NEGATE_ID,
                cfg().combatDodgeNegateChanceBonus.get(), AttributeModifier.Operation.ADD_VALUE);
        // Restores health only if the clear lowered it, capped at the new max. With base max 20
        // and a multiplier of 1.0, max is 40. At health 35 the clear caps it to 20; after
        // re-adding, 20 is below 35, so health returns to 35.
        if (health > player.getHealth()) player.setHealth(Math.min(health, player.getMaxHealth()));
    }

    /**
     * Removes each combat modifier by its fixed id. The attributes match applyCombatAttributes one
     * for one.
     */
    private static void clearCombatAttributes(ServerPlayer player) {
        AttributeHelper.removeAttribute(player, Attributes.MAX_HEALTH, COMBAT_HP_ID);
        AttributeHelper.removeAttribute(player, Attributes.ATTACK_DAMAGE, COMBAT_DAMAGE_ID);
        AttributeHelper.removeAttribute(player, Attributes.ARMOR, COMBAT_ARMOR_ID);
        AttributeHelper.removeAttribute(player, Attributes.MOVEMENT_SPEED, COMBAT_SPEED_ID);
        AttributeHelper.removeAttribute(player, Attributes.ATTACK_SPEED, COMBAT_ATTACK_SPEED_ID);
        AttributeHelper.removeAttribute(player, TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, COMBAT_REGEN_ID);
        AttributeHelper.removeAttribute(player, TensuraAttributes.MAGIC_COST_MULTIPLIER, COMBAT_COST_ID);
        AttributeHelper.removeAttribute(player, TensuraAttributes.RESISTANCE_DEGRADATION, COMBAT_DEGRADE_ID);
        AttributeHelper.removeAttribute(player, TensuraAttributes.DODGE_INVULNERABILITY, COMBAT_DODGE_ID);
        AttributeHelper.removeAttribute(player, TensuraAttributes.PRESENCE_SENSE, COMBAT_PRESENCE_ID);
        AttributeHelper.removeAttribute(player, TensuraAttributes.DODGE_NEGATE_CHANCE, COMBAT_DODGE_NEGATE_ID);
        // Removing the health bonus can leave health above the new max. With max 40 falling to 20
        // at health 35, health is set to 20.
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }

    /**
     * Excludes the user, dead entities, spectators, subordinates and Naberius summons of any
     * owner. isAlly is not consulted, so a tamed animal of this player can still be hit.
     */
    private static boolean canHit(ServerPlayer player, LivingEntity target) {
        if (target == player) return false;
        if (!target.isAlive()) return false;
        if (target.isSpectator()) return false;
        if (SubordinateHelper.isSubordinate(player, target)) return false;
        if (NaberiusSkill.isNaberiusSummon(target)) return false;
        return true;
    }

    /**
     * Removes ten control and movement-blocking effects. Genesis Pulse calls it on the player
     * only.
     */
    private static void cleanseCombatDebuffs(ServerPlayer player) {
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.HYPNOSIS));
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN));
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.WEBBED));
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE));
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE));
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.ENERGY_BLOCKADE));
    }

    /**
     * Same as restoreExistenceTo but for the player, with no upper cap and failures ignored.
     */
    private static void restoreExistence(ServerPlayer player, double magicule, double aura, double spiritual) {
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            existence.setMagicule(existence.getMagicule() + magicule);
            existence.setAura(existence.getAura() + aura);
            existence.setSpiritualHealth(existence.getSpiritualHealth() + spiritual);
            existence.markDirty();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Pushes the target horizontally away from the player with a fixed vertical velocity. Targets
     * within about 0.03 blocks, squared distance 0.001, are skipped because the direction there is
     * undefined.
     */
    private static void knockAway(ServerPlayer player, LivingEntity target, double strength) {
        Vec3 vec = target.position().subtract(player.position());
        if (vec.lengthSqr() > 0.001) {
            Vec3 push = vec.normalize().scale(strength);
            target.setDeltaMovement(target.getDeltaMovement().add(push.x, cfg().knockAwayVerticalVelocity.get(), push.z));
            target.hurtMarked = true;
        }
    }

    /**
     * The target's current velocity is damped on each axis before the pull toward the player is
     * added. Stacked pulls therefore do not grow without limit. hurtMarked makes the change reach
     * the client.
     */
    private static void pullToPlayer(ServerPlayer player, LivingEntity target, double strength) {
        Vec3 vec = player.position().subtract(target.position());
        if (vec.lengthSqr() > 0.001) {
            Vec3 pull = vec.normalize().scale(strength);
            target.setDeltaMovement(target.getDeltaMovement()
                    .multiply(cfg().pullHorizontalDamping.get(), cfg().pullVerticalDamping.get(), cfg().pullHorizontalDamping.get())
                    .add(pull.x, cfg().pullVerticalVelocity.get(), pull.z));
            target.hurtMarked = true;
        }
    }

    /**
     * Four particle layers centred on the entity. Spreads scale with radius and the entity's
     * height.
     */
    private static void spawnCombatBurst(ServerLevel level, LivingEntity entity, double radius) {
        level.sendParticles(ParticleTypes.COMPOSTER, entity.getX(), entity.getY() + entity.getBbHeight() * 0.45, entity.getZ(), 45, radius, entity.getBbHeight() * 0.45, radius, 0.08);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, entity.getX(), entity.getY() + entity.getBbHeight() * 0.75, entity.getZ(), 24, radius * 0.7, entity.getBbHeight() * 0.3, radius * 0.7, 0.04);
        level.sendParticles(ParticleTypes.SOUL, entity.getX(), entity.getY() + entity.getBbHeight() * 0.55, entity.getZ(), 28, radius * 0.75, entity.getBbHeight() * 0.35, radius * 0.75, 0.05);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, entity.getX(), entity.getY() + 0.25, entity.getZ(), 18, radius * 0.65, 0.2, radius * 0.65, 0.04);
    }

    /**
     * Damage, composter and soul particles around the target, with spread scaled down from radius.
     */
    private static void spawnTargetBurst(ServerLevel level, LivingEntity target, double radius) {
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, target.getX(), target.getY() + target.getBbHeight() * 0.6, target.getZ(), 24, radius * 0.45, target.getBbHeight() * 0.35, radius * 0.45, 0.08);
        level.sendParticles(ParticleTypes.COMPOSTER, target.getX(), target.getY() + target.getBbHeight() * 0.45, target.getZ(), 30, radius * 0.55, target.getBbHeight() * 0.35, radius * 0.55, 0.06);
        level.sendParticles(ParticleTypes.SOUL, target.getX(), target.getY() + target.getBbHeight() * 0.65, target.getZ(), 22, radius * 0.5, target.getBbHeight() * 0.35, radius * 0.5, 0.05);
    }

    /**
     * The radius grows with charge up to a cap, and particle counts rise with charge. The sound
     * plays when charge is a multiple of its step. Its pitch climbs 0.025 per charge until the
     * +0.5 cap at charge 20.
     */
    private static void spawnCombatCharge(ServerLevel level, ServerPlayer player, int charge) {
        double radius = Math.min(cfg().combatChargeMaxRadius.get(),
                cfg().combatChargeRadiusBase.get() + charge * cfg().combatChargeRadiusPerCharge.get());
        level.sendParticles(ParticleTypes.COMPOSTER, player.getX(), player.getY() + 0.3, player.getZ(), 12 + charge, radius, 0.2, radius, 0.035);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, player.getX(), player.getY() + 1.0, player.getZ(), 6 + charge / 2, radius * 0.75, 0.75, radius * 0.75, 0.025);
        level.sendParticles(ParticleTypes.SOUL, player.getX(), player.getY() + 1.0, player.getZ(), 8 + charge / 2, radius * 0.55, 0.75, radius * 0.55, 0.02);
        if (charge % cfg().combatChargeSoundEveryCharge.get() == 0) {
            level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.9F, 0.75F + Math.min(0.5F, charge * 0.025F));
        }
    }

    /**
     * The radius grows with charge up to the configured maximum. Particle counts stay fixed.
     */
    private static void spawnCombatRelease(ServerLevel level, LivingEntity entity, int charge) {
        double radius = Math.min(cfg().combatReleaseMaxRadius.get(),
                cfg().combatReleaseRadiusBase.get() + charge * cfg().combatReleaseRadiusPerCharge.get());
        level.sendParticles(ParticleTypes.EXPLOSION, entity.getX(), entity.getY() + entity.getBbHeight() * 0.45, entity.getZ(), 2, 0.2, 0.2, 0.2, 0.0);
        level.sendParticles(ParticleTypes.COMPOSTER, entity.getX(), entity.getY() + 0.25, entity.getZ(), 110, radius, 0.25, radius, 0.12);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, entity.getX(), entity.getY() + 1.2, entity.getZ(), 65, radius * 0.75, 1.0, radius * 0.75, 0.08);
        level.sendParticles(ParticleTypes.SOUL, entity.getX(), entity.getY() + 1.0, entity.getZ(), 85, radius * 0.65, 1.0, radius * 0.65, 0.08);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, entity.getX(), entity.getY() + 0.25, entity.getZ(), 55, radius * 0.8, 0.25, radius * 0.8, 0.06);
    }

    /**
     * Draws evenly spaced particles from one entity to the other at 55 percent of each entity's
     * height.
     */
    private static void spawnDrainLine(ServerLevel level, LivingEntity fromEntity, LivingEntity toEntity) {
        Vec3 from = fromEntity.position().add(0, fromEntity.getBbHeight() * 0.55, 0);
        Vec3 to = toEntity.position().add(0, toEntity.getBbHeight() * 0.55, 0);
        Vec3 diff = to.subtract(from);
        for (int i = 0; i < cfg().drainLineParticleSteps.get(); i++) {
            // t runs from 0 to 1 inclusive; 5 steps give 0, 0.25, 0.5, 0.75 and 1. The max with 1
            // avoids dividing by zero when there is a single step, which puts one point at the
            // start.
            double t = i / Math.max(1D, cfg().drainLineParticleSteps.get() - 1D);
            Vec3 p = from.add(diff.scale(t));
            level.sendParticles(ParticleTypes.COMPOSTER, p.x, p.y, p.z, 2, 0.08, 0.08, 0.08, 0.01);
            level.sendParticles(ParticleTypes.SOUL, p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0.01);
        }
    }
}
