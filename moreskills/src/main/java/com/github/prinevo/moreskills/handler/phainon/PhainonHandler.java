/*
 * Runs the server-side logic of the Phainon skill. tick builds core flame progress from ongoing
 * conditions (the burden effect, temporary buffs, owned subordinates, elytra flight) and drives
 * the other Phainon move tickers, while the event handlers add progress from fishing, enchanting,
 * inflicting harmful effects, taking damage and kills. All progress goes through grantOrMessage.
 * After the first cycle it moves a finished flame into the nearest subordinate "vessel", and the
 * owner claims it by killing that vessel (claimVessel). The core flame count drives attribute
 * modifiers, status immunities and damage scaling. A fatal hit or death with enough cycles starts
 * Shatter, which cancels damage and death, and onDeathFinal later restores deaths that count as
 * unrevivable. State is kept in the skill instance tag (through PhainonProgress and raw keys) and
 * in entity persistent data (glide stamp, vessel marker, unrevivable time).
 */
package com.github.prinevo.moreskills.handler.phainon;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.registry.skill.ShadeSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.unique.CookSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.template.subclass.IArenaBoss;
import io.github.manasmods.tensura.item.misc.ResetScrollItem;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.effect.IEffect;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingUseTotemEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEnchantItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Holds only static event subscribers and helpers; the private constructor keeps it from being
 * instantiated.
 */
@EventBusSubscriber(modid = "tensuramoreskills")
public final class PhainonHandler {
    /**
     * Fixed modifier id. updateCoreAttributes removes by this id before adding, so repeated calls
     * never stack the bonus.
     */
    public static final ResourceLocation CORE_RESISTANCE_DEGRADATION = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "phainon_core_resistance_degradation");
    public static final ResourceLocation CORE_DODGE_NEGATION = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "phainon_core_dodge_negation");
    /**
     * Persistent-data key on a subordinate holding the carried flame's ordinal plus one, so the
     * getInt default of 0 means no flame (ordinal 0 is stored as 1).
     */
    public static final String VESSEL = "PhainonVessel";
    /**
     * UUID of the skill holder the vessel belongs to; isVesselOf compares it so a vessel only
     * counts for its own owner.
     */
    public static final String VESSEL_OWNER = "PhainonVesselOwner";
    /**
     * Boolean set in a player's persisted sub-tag when their carried flame is claimed; onRespawn
     * reads it once and removes it.
     */
    static final String RECURRENCE_RESET = "PhainonRecurrenceReset";

    private PhainonHandler() {
    }

    /**
     * Returns an empty Optional when the entity lacks the skill; every event handler gates its
     * work on this.
     */
    public static Optional<ManasSkillInstance> getPhainon(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(ShadeSkills.PHAINON.get());
    }

    /**
     * Expected to be called every tick for the holder. Work is staggered by tickCount: upkeep
     * every 80 ticks, burden/time checks every 20, romance every 100, vessel refresh every 1200,
     * and sky sampling every 10 while flying.
     */
    public static void tick(LivingEntity entity, ManasSkillInstance instance) {
        if (entity.level().isClientSide()) return;
        CompoundTag tag = instance.getOrCreateTag();
        if (entity.tickCount % 80 == 0) {
            updateCoreAttributes(entity, instance);
            removeBlockedEffects(entity, instance);
            clearOwnedEvil(entity, instance);
        }
        // The key stores a game time. Once more than 2 ticks have passed since it (stamp 1000,
        // cleared at 1003), the key is removed and gravity is restored, so gliding lasts only
        // while the stamp keeps being renewed.
        if (entity.getPersistentData().contains("PhainonGlide") && entity.level().getGameTime() - entity.getPersistentData().getLong("PhainonGlide") > 2) {
            entity.getPersistentData().remove("PhainonGlide");
            entity.setNoGravity(false);
        }
        // Move tickers run every tick, after the periodic upkeep above.
        PhainonDelivererActions.tick(entity, instance);
        PhainonLetThereBeLight.tick(entity, instance);
        PhainonSoulscorchEdict.tick(entity, instance);
        PhainonStardeathVerdict.tick(entity, instance);
        PhainonFallToMyName.tick(entity, instance);
        if (entity.tickCount % 20 == 0) {
            // Adds 20 progress per check, i.e. per second of having the burden effect.
            if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN))) {
                grantOrMessage(entity, instance, PhainonProgress.CoreFlame.WORLDBEARING, 20);
            }
            PhainonProgress progress = PhainonProgress.get(instance);
            // TIME progress must be continuous: any check without a temporary beneficial effect
            // drops it back to 0, unless the flame is already owned.
            if (hasTemporaryBuff(entity)) {
                grantOrMessage(entity, instance, PhainonProgress.CoreFlame.TIME, 20);
            } else if (!progress.has(PhainonProgress.CoreFlame.TIME)) {
                progress.setProgress(PhainonProgress.CoreFlame.TIME, 0);
            }
            // Nested inside the 20-tick block, but because 100 is a multiple of 20 it still fires
            // every 100 ticks.
            if (entity.tickCount % 100 == 0) updateRomance(entity, instance);
        }
        if (entity.tickCount % 1200 == 0) refreshVessels(entity);
        if (entity instanceof Player player && player.isFallFlying()) {
            // The early return skips only the sky sampling, since everything else in tick has
            // already run.
            if (entity.tickCount % 10 != 0) return;
            Vec3 old = new Vec3(tag.getDouble("PhainonSkyX"), tag.getDouble("PhainonSkyY"), tag.getDouble("PhainonSkyZ"));
            Vec3 now = entity.position();
            // The first sample of a flight only records the position; there is no earlier point to
            // measure from yet.
            if (tag.getBoolean("PhainonSkyTracking")) {
                // Progress is the floored straight-line distance between samples: 37.8 blocks
                // gives 37, while 0 or any jump of 200 or more gives nothing.
                int gain = (int) Math.floor(old.distanceTo(now));
                if (gain > 0 && gain < 200) grantOrMessage(entity, instance, PhainonProgress.CoreFlame.SKY, gain);
            }
            tag.putBoolean("PhainonSkyTracking", true);
            tag.putDouble("PhainonSkyX", now.x);
            tag.putDouble("PhainonSkyY", now.y);
            tag.putDouble("PhainonSkyZ", now.z);
        } else {
            // Clearing tracking whenever not flying means the next flight does not count the
            // distance covered on the ground in between.
            tag.putBoolean("PhainonSkyTracking", false);
        }
    }

    /**
     * Removes every running move timer and zeroes the Soulscorch guard, so no move keeps ticking
     * afterwards.
     */
    public static void cancelMoves(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        for (String key : new String[]{"PhainonLightTicks", "PhainonCleaveTicks", "PhainonShowerTicks", "PhainonGiantTicks", "PhainonFallTicks"}) {
            tag.remove(key);
        }
        tag.putInt("PhainonSoulscorchGuard", 0);
    }

    /**
     * Announces each newly reached level in order: from 3, adding 2 announces 4 then 5. If the
     * stored value does not change, no effect or message is sent.
     */
    public static void addBlaze(LivingEntity entity, ManasSkillInstance instance, int amount) {
        PhainonProgress progress = PhainonProgress.get(instance);
        int before = progress.getBlaze();
        progress.addBlaze(amount);
        if (progress.getBlaze() != before) PhainonFx.send(entity, 14, entity, entity.position(), entity.position(), 1.0F, 30, progress.getBlaze());
        for (int n = before + 1; n <= progress.getBlaze(); n++) announceBlaze(entity, n, false);
    }

    /**
     * Draws total filled pips and fills the rest up to 8 with hollow ones; 3 gives three filled
     * and five hollow. The max keeps the hollow count at zero above 8.
     */
    public static void announceBlaze(LivingEntity entity, int total, boolean spent) {
        if (!(entity instanceof Player player)) return;
        String pips = "◆".repeat(total) + "◇".repeat(Math.max(0, 8 - total));
        player.sendSystemMessage(PhainonFx.text(spent ? "Blaze spent: " : "Blaze gained: ").withStyle(spent ? ChatFormatting.RED : ChatFormatting.GOLD).append(PhainonFx.text(total + "/8 ").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD)).append(PhainonFx.text(pips).withStyle(ChatFormatting.GOLD)));
    }

    /**
     * Sends a summary line followed by one line per flame showing progress, maximum and
     * requirement, green if owned and grey if not.
     */
    public static void sendCoreFlameProgress(LivingEntity entity, ManasSkillInstance instance) {
        if (!(entity instanceof Player player)) return;
        PhainonProgress progress = PhainonProgress.get(instance);
        player.sendSystemMessage(PhainonFx.text("Phainon, The Deliverer").withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(PhainonFx.text("Core Flames: " + progress.getCoreFlameCount() + "/12 | Cycles: " + progress.getCycles() + "/" + PhainonProgress.requiredCycles() + " | Blaze: " + progress.getBlaze() + "/8").withStyle(ChatFormatting.YELLOW));
        for (PhainonProgress.CoreFlame flame : PhainonProgress.CoreFlame.values()) {
            boolean has = progress.has(flame);
            player.sendSystemMessage(PhainonFx.text((has ? "[CORE] " : "[----] ") + flame.display + ": " + progress.getProgress(flame) + "/" + flame.max() + " - " + flame.requirementText()).withStyle(has ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        }
    }

    /**
     * Single entry point for flame progress. It does nothing if the flame is owned or a vessel
     * already carries it. In cycle 0, or while still below the maximum, it simply adds progress;
     * otherwise it runs the vessel hand-off.
     */
    public static void grantOrMessage(LivingEntity entity, ManasSkillInstance instance, PhainonProgress.CoreFlame flame, int amount) {
        PhainonProgress progress = PhainonProgress.get(instance);
        if (progress.has(flame) || isVesselHeld(entity, flame)) return;
        // After the first cycle a completed flame must be passed to a subordinate vessel first
        if (progress.getCycles() >= 1 && progress.getProgress(flame) + amount >= flame.max()) {
            LivingEntity vessel = findVessel(entity);
            if (vessel == null) {
                // Holding progress one short of the maximum makes the next grant enter this branch
                // again instead of completing the flame.
                progress.setProgress(flame, flame.max() - 1);
                CompoundTag tag = instance.getOrCreateTag();
                // One bit per flame ordinal (ordinal 3 is bit 8) makes the "needs a subordinate"
                // message appear only once until a vessel takes the flame.
                int waiting = tag.getInt("PhainonWaitingCoreMask");
                int bit = 1 << flame.ordinal();
                if ((waiting & bit) == 0) {
                    tag.putInt("PhainonWaitingCoreMask", waiting | bit);
                    instance.markDirty();
                    entity.sendSystemMessage(PhainonFx.text("The " + flame.display + " Core Flame needs a subordinate to carry it.").withStyle(ChatFormatting.GRAY));
                }
                return;
            }
            // The waiting bit is cleared now that a vessel exists.
            instance.getOrCreateTag().putInt("PhainonWaitingCoreMask", instance.getOrCreateTag().getInt("PhainonWaitingCoreMask") & ~(1 << flame.ordinal()));
            // Progress is set to the maximum, but the flame is not granted: it counts only after
            // claimVessel, and isVesselHeld blocks further grants until then.
            progress.setProgress(flame, flame.max());
            vessel.getPersistentData().putInt(VESSEL, flame.ordinal() + 1);
            vessel.getPersistentData().putUUID(VESSEL_OWNER, entity.getUUID());
            PhainonFx.send(entity, 16, null, entity.position(), vessel.position(), 1.0F, 40, flame.ordinal());
            PhainonFx.send(entity, 17, vessel, vessel.position(), vessel.position(), 1.0F, 72000, flame.ordinal());
            entity.sendSystemMessage(PhainonFx.text("The " + flame.display + " Core Flame passes into " + vessel.getName().getString() + ". Slay them to claim it.").withStyle(ChatFormatting.GOLD));
            return;
        }
        // Reached in cycle 0 or while still below the maximum; gained runs only when add reports
        // completion.
        if (progress.add(flame, amount)) gained(entity, instance, flame);
    }

    /**
     * In cycle 0 completes the flame at once. In later cycles it passes the full maximum to
     * grantOrMessage so the vessel rule still applies.
     */
    public static void grantDirect(LivingEntity entity, ManasSkillInstance instance, PhainonProgress.CoreFlame flame) {
        PhainonProgress progress = PhainonProgress.get(instance);
        if (progress.has(flame)) return;
        if (progress.getCycles() >= 1) {
            grantOrMessage(entity, instance, flame, flame.max());
            return;
        }
        progress.setProgress(flame, flame.max());
        if (progress.grant(flame)) gained(entity, instance, flame);
    }

    /**
     * Cleansing runs before attributes, so a flame just gained (LAW or TRICKERY) takes effect in
     * the same call.
     */
    static void gained(LivingEntity entity, ManasSkillInstance instance, PhainonProgress.CoreFlame flame) {
        clearOwnedEvil(entity, instance);
        updateCoreAttributes(entity, instance);
        PhainonFx.send(entity, 1, entity, entity.position(), entity.position(), 1.0F, Math.round(52.0F), flame.ordinal());
        entity.sendSystemMessage(PhainonFx.text("The " + flame.display + " Core Flame burns within you. (" + PhainonProgress.get(instance).getCoreFlameCount() + "/12)").withStyle(ChatFormatting.GOLD));
    }

    /**
     * Bypasses cycles and vessels entirely, then runs the cleanse, attribute update, effect and
     * message once for all twelve flames.
     */
    public static void grantAllCoreFlames(LivingEntity entity, ManasSkillInstance instance) {
        PhainonProgress progress = PhainonProgress.get(instance);
        for (PhainonProgress.CoreFlame flame : PhainonProgress.CoreFlame.values()) {
            progress.setProgress(flame, flame.max());
            progress.grant(flame);
        }
        clearOwnedEvil(entity, instance);
        updateCoreAttributes(entity, instance);
        PhainonFx.send(entity, 1, entity, entity.position(), entity.position(), 1.0F, Math.round(52.0F), 0);
        entity.sendSystemMessage(PhainonFx.text("All Core Flames have been granted.").withStyle(ChatFormatting.GOLD));
    }

    /**
     * Clears cores and blaze, then recomputes attributes from the cleared count.
     */
    public static void resetAllCoreFlames(LivingEntity entity, ManasSkillInstance instance) {
        PhainonProgress progress = PhainonProgress.get(instance);
        progress.clearCores();
        progress.setBlaze(0);
        updateCoreAttributes(entity, instance);
        entity.sendSystemMessage(PhainonFx.text("All Core Flames have been reset.").withStyle(ChatFormatting.RED));
    }

    /**
     * Removes both modifiers, then re-adds each one whose configured core requirement is met. With
     * a requirement of 6 and 5 cores, neither is present afterwards.
     */
    public static void updateCoreAttributes(LivingEntity entity, ManasSkillInstance instance) {
        int cores = PhainonProgress.get(instance).getCoreFlameCount();
        AttributeHelper.removeAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, CORE_RESISTANCE_DEGRADATION);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, CORE_DODGE_NEGATION);
        if (cores >= MoreSkillsConfigs.GRAND.phainon.resistanceCoreRequirement.get()) {
            AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, CORE_RESISTANCE_DEGRADATION, MoreSkillsConfigs.GRAND.phainon.resistanceDegradation.get(), AttributeModifier.Operation.ADD_VALUE);
        }
        if (cores >= MoreSkillsConfigs.GRAND.phainon.dodgeCoreRequirement.get()) {
            AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, CORE_DODGE_NEGATION, MoreSkillsConfigs.GRAND.phainon.dodgeNegation.get(), AttributeModifier.Operation.ADD_VALUE);
        }
    }

    public static void clearCoreAttributes(LivingEntity entity) {
        AttributeHelper.removeAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, CORE_RESISTANCE_DEGRADATION);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, CORE_DODGE_NEGATION);
    }

    /**
     * Shatter needs a holder still in the world, an active Deliverer, enough cycles, no Shatter
     * already running, and PhainonFallUnlocked unset. That flag is cleared only by
     * cleanupAfterTrueDeath, so Shatter happens once per life.
     */
    public static boolean canStartShatter(LivingEntity entity, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        return !entity.isRemoved() && PhainonDelivererActions.isActive(instance) && PhainonProgress.get(instance).getCycles() >= PhainonProgress.requiredCycles() && tag.getInt("PhainonShatterTicks") <= 0 && !tag.getBoolean("PhainonFallUnlocked");
    }

    /**
     * Starts the Shatter timer, sets the unlock flag that blocks a second Shatter, and extends the
     * Deliverer timer to at least the Shatter duration so Deliverer stays active the whole time.
     */
    public static void startShatter(LivingEntity entity, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt("PhainonShatterTicks", MoreSkillsConfigs.GRAND.phainon.shatterDurationTicks.get());
        tag.putBoolean("PhainonFallUnlocked", true);
        tag.putInt("PhainonDelivererTicks", Math.max(tag.getInt("PhainonDelivererTicks"), MoreSkillsConfigs.GRAND.phainon.shatterDurationTicks.get()));
        // Clamps health into the range 1 to maximum: 0 becomes 1, and a value above the maximum is
        // cut down.
        entity.setHealth(Math.max(1.0F, Math.min(entity.getMaxHealth(), entity.getHealth())));
        entity.invulnerableTime = 0;
        instance.markDirty();
        PhainonFx.send(entity, 11, entity, entity.position(), entity.position(), 45.0F, MoreSkillsConfigs.GRAND.phainon.shatterDurationTicks.get(), 0);
        PhainonShatterDebris.rise(entity);
        entity.sendSystemMessage(PhainonFx.text("Shatter the skies! No fate, no king, no god!").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
    }

    /**
     * Resets blaze, the hit cooldown and Shatter state. Clearing PhainonFallUnlocked makes Shatter
     * available again, and the remaining calls stop moves, debris, Deliverer and Dawnmaker.
     */
    public static void cleanupAfterTrueDeath(LivingEntity entity, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt("PhainonBlaze", 0);
        tag.putInt("PhainonBlazeHitCooldown", 0);
        tag.putInt("PhainonShatterTicks", 0);
        tag.putBoolean("PhainonFallUnlocked", false);
        cancelMoves(instance);
        PhainonShatterDebris.clear(entity);
        PhainonDelivererActions.stop(entity, instance);
        PhainonDawnmaker.restore(entity, instance);
    }

    /**
     * Counts only effects with a finite, positive remaining duration that are beneficial; infinite
     * ones do not qualify.
     */
    private static boolean hasTemporaryBuff(LivingEntity entity) {
        return entity.getActiveEffects().stream().anyMatch(effect -> !effect.isInfiniteDuration() && effect.getDuration() > 0 && effect.getEffect().value().isBeneficial());
    }

    /**
     * Counts living subordinates owned by this entity across the whole level. Reaching the flame
     * maximum grants it in one step; otherwise progress is set to the current count, so it can
     * fall when subordinates die.
     */
    private static void updateRomance(LivingEntity entity, ManasSkillInstance instance) {
        PhainonProgress progress = PhainonProgress.get(instance);
        if (progress.has(PhainonProgress.CoreFlame.ROMANCE) || !(entity.level() instanceof ServerLevel level)) return;
        UUID owner = entity.getUUID();
        int count = 0;
        for (Entity e : level.getAllEntities()) {
            if (e instanceof LivingEntity living && living != entity && living.isAlive() && owner.equals(SubordinateHelper.getSubordinateOwnerUUID(living))) count++;
        }
        if (count >= PhainonProgress.CoreFlame.ROMANCE.max()) grantOrMessage(entity, instance, PhainonProgress.CoreFlame.ROMANCE, PhainonProgress.CoreFlame.ROMANCE.max());
        else progress.setProgress(PhainonProgress.CoreFlame.ROMANCE, count);
    }

    /**
     * Returns the nearest (by squared distance) living subordinate that is not already a vessel.
     * It returns null on the client or when there is none.
     */
    static LivingEntity findVessel(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return null;
        UUID owner = entity.getUUID();
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity e : level.getAllEntities()) {
            if (e instanceof LivingEntity living && living != entity && living.isAlive() && !living.getPersistentData().contains(VESSEL) && owner.equals(SubordinateHelper.getSubordinateOwnerUUID(living))) {
                double d = living.distanceToSqr(entity);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = living;
                }
            }
        }
        return best;
    }

    /**
     * Scans the level for a vessel of this owner whose stored value equals the flame ordinal plus
     * one.
     */
    static boolean isVesselHeld(LivingEntity entity, PhainonProgress.CoreFlame flame) {
        if (!(entity.level() instanceof ServerLevel level)) return false;
        for (Entity e : level.getAllEntities()) {
            if (e instanceof LivingEntity living && isVesselOf(living, entity) && living.getPersistentData().getInt(VESSEL) == flame.ordinal() + 1) return true;
        }
        return false;
    }

    static boolean isVesselOf(LivingEntity vessel, LivingEntity owner) {
        CompoundTag data = vessel.getPersistentData();
        return data.contains(VESSEL) && data.hasUUID(VESSEL_OWNER) && data.getUUID(VESSEL_OWNER).equals(owner.getUUID());
    }

    public static void clearVessel(LivingEntity living) {
        living.getPersistentData().remove(VESSEL);
        living.getPersistentData().remove(VESSEL_OWNER);
    }

    /**
     * Re-sends, for every living vessel of this owner, the same effect call made at hand-off,
     * using the stored value minus one as the ordinal.
     */
    static void refreshVessels(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        for (Entity e : level.getAllEntities()) {
            if (e instanceof LivingEntity living && living.isAlive() && isVesselOf(living, entity)) PhainonFx.send(entity, 17, living, living.position(), living.position(), 1.0F, 72000, living.getPersistentData().getInt(VESSEL) - 1);
        }
    }

    private static void removeBlockedEffects(LivingEntity entity, ManasSkillInstance instance) {
        for (Holder<MobEffect> effect : getBlockedEffects(instance)) entity.removeEffect(effect);
    }

    /**
     * Returns an empty list when immunities are disabled in config. Otherwise it gathers the
     * configured list for each owned flame, looked up by enum name. With all 12 flames every list
     * applies, plus the full-core extras.
     */
    private static List<Holder<MobEffect>> getBlockedEffects(ManasSkillInstance instance) {
        if (!MoreSkillsConfigs.GRAND.phainon.statusImmunitiesEnabled.get()) return List.of();
        PhainonProgress progress = PhainonProgress.get(instance);
        ArrayList<Holder<MobEffect>> list = new ArrayList<>();
        boolean full = progress.getCoreFlameCount() >= 12;
        for (PhainonProgress.CoreFlame flame : PhainonProgress.CoreFlame.values()) {
            if (full || progress.has(flame)) addEffectIds(list, MoreSkillsConfigs.GRAND.phainon.coreImmunities.get(flame.name()).get());
        }
        if (full) addEffectIds(list, MoreSkillsConfigs.GRAND.phainon.fullCoreEffects.get());
        return list;
    }

    /**
     * Ids that fail to parse or are not registered are skipped; the contains check keeps each
     * effect in the list once.
     */
    private static void addEffectIds(List<Holder<MobEffect>> list, List<? extends String> ids) {
        for (String id : ids) {
            ResourceLocation location = ResourceLocation.tryParse(id);
            if (location == null) continue;
            BuiltInRegistries.MOB_EFFECT.getHolder(location).ifPresent(effect -> {
                if (!list.contains(effect)) list.add(effect);
            });
        }
    }

    /**
     * The law cleanse needs its config switch and either LAW or all 12 flames. Removing blocked
     * effects needs TRICKERY or all 12 flames.
     */
    private static void clearOwnedEvil(LivingEntity entity, ManasSkillInstance instance) {
        PhainonProgress progress = PhainonProgress.get(instance);
        if (MoreSkillsConfigs.GRAND.phainon.lawCleansingEnabled.get() && (progress.has(PhainonProgress.CoreFlame.LAW) || progress.getCoreFlameCount() >= 12)) {
            clearSeverance(entity);
            CookSkill.removeCookedHP(entity);
        }
        if (progress.has(PhainonProgress.CoreFlame.TRICKERY) || progress.getCoreFlameCount() >= 12) removeBlockedEffects(entity, instance);
    }

    /**
     * The early return avoids marking the storage dirty when there is no severance to clear.
     */
    private static void clearSeverance(LivingEntity entity) {
        IEffect effect = TensuraStorages.getEffectFrom(entity);
        if (effect.getSeveranceAmount() <= 0.0F) return;
        effect.setSeveranceAmount(0.0F);
        effect.markDirty();
    }

    /**
     * A holder who puts a non-beneficial effect on another entity gains 1 TRICKERY. This event
     * fires before the effect is stored, so a blocked effect is refused in onEffectApplicable.
     */
    @SubscribeEvent
    public static void onEffectAdded(MobEffectEvent.Added event) {
        Entity source = event.getEffectSource();
        if (source instanceof LivingEntity living && source != event.getEntity() && event.getEffectInstance() != null && !event.getEffectInstance().getEffect().value().isBeneficial()) getPhainon(living).ifPresent(instance -> grantOrMessage(living, instance, PhainonProgress.CoreFlame.TRICKERY, 1));
        getPhainon(event.getEntity()).ifPresent(instance -> {
            if (event.getEffectInstance() != null && getBlockedEffects(instance).contains(event.getEffectInstance().getEffect())) event.getEntity().removeEffect(event.getEffectInstance().getEffect());
        });
    }

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        getPhainon(event.getEntity()).ifPresent(instance -> {
            if (getBlockedEffects(instance).contains(event.getEffectInstance().getEffect())) event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        });
    }

    /**
     * Highest priority, so this runs before other listeners change the amount. The target half
     * runs first; the attacker half always runs afterwards, even if the target half cancelled the
     * event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) return;
        getPhainon(target).ifPresent(instance -> {
            CompoundTag tag = instance.getOrCreateTag();
            PhainonProgress progress = PhainonProgress.get(instance);
            // During Shatter or Fall all damage is cancelled and health is kept at 1 or more.
            if (tag.getInt("PhainonShatterTicks") > 0 || PhainonFallToMyName.falling(instance)) {
                event.setCanceled(true);
                target.setHealth(Math.max(target.getHealth(), 1.0F));
                target.invulnerableTime = 0;
                return;
            }
            float incoming = Math.max(0.0F, event.getAmount());
            // A hit is fatal when it meets health plus absorption (20 health and 4 absorption: 24
            // damage is fatal) or when it comes from a kill-command source, whatever its size.
            boolean fatal = incoming >= target.getHealth() + target.getAbsorptionAmount() || isKillCommandDamage(event.getSource());
            if (fatal && canStartShatter(target, instance)) {
                event.setCanceled(true);
                startShatter(target, instance);
                return;
            }
            if (tag.getInt("PhainonSoulscorchGuard") > 0) {
                // The guard multiplier changes the event amount, which the LAW and EARTH steps
                // below then read.
                event.setAmount(event.getAmount() * MoreSkillsConfigs.GRAND.phainon.guardDamageMultiplier.get().floatValue());
                PhainonSoulscorchEdict.struck(target, instance, event.getSource().getEntity());
            }
            // Only hits with an entity source build blaze. The cooldown, shorter when mastered,
            // limits how often hits count.
            if (PhainonDelivererActions.isActive(instance) && tag.getInt("PhainonBlazeHitCooldown") <= 0 && event.getSource().getEntity() != null) {
                addBlaze(target, instance, 1);
                tag.putInt("PhainonBlazeHitCooldown", instance.isMastered(target) ? MoreSkillsConfigs.GRAND.phainon.blazeHitCooldownMasteredTicks.get() : MoreSkillsConfigs.GRAND.phainon.blazeHitCooldownTicks.get());
            }
            if (isLawDamage(event.getSource(), target)) {
                // LAW progress is the truncated amount with a minimum of 1. Once LAW is owned
                // (possibly through this very grant), the hit is cancelled after cleansing.
                grantOrMessage(target, instance, PhainonProgress.CoreFlame.LAW, Math.max(1, (int) event.getAmount()));
                if (MoreSkillsConfigs.GRAND.phainon.lawCleansingEnabled.get() && progress.has(PhainonProgress.CoreFlame.LAW)) {
                    clearSeverance(target);
                    CookSkill.removeCookedHP(target);
                    event.setCanceled(true);
                    return;
                }
            }
            // With STRIFE owned and the config on, damage is ignored while disintegrating.
            if (MoreSkillsConfigs.GRAND.phainon.strifeDamageImmunityEnabled.get() && progress.has(PhainonProgress.CoreFlame.STRIFE) && target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.DISINTEGRATING))) {
                event.setCanceled(true);
                return;
            }
            // Re-reads the amount after the guard multiplier. EARTH grows only from hits the
            // holder survives: 7.9 gives 7 and 0.5 gives 1.
            if ((incoming = Math.max(0.0F, event.getAmount())) > 0.0F && incoming < target.getHealth() + target.getAbsorptionAmount()) grantOrMessage(target, instance, PhainonProgress.CoreFlame.EARTH, Math.max(1, (int) incoming));
        });
        if (!(event.getSource().getEntity() instanceof LivingEntity living) || living == target) return;
        getPhainon(living).ifPresent(instance -> {
            DamageSource source = event.getSource();
            float multiplier = 1.0F;
            // Fire, heat and physical damage scale by cores: with 5 cores and 0.1 per core the
            // multiplier is 1.5, then it is multiplied by the Deliverer factor. The Shatter factor
            // applies to every damage type.
            if (TensuraDamageHelper.isFireDamage(source) || TensuraDamageHelper.isHeat(source) || TensuraDamageHelper.isPhysicalOrBattlewill(source, living)) {
                multiplier += PhainonProgress.get(instance).getCoreFlameCount() * MoreSkillsConfigs.GRAND.phainon.damagePerCore.get().floatValue();
                if (PhainonDelivererActions.isActive(instance)) multiplier *= MoreSkillsConfigs.GRAND.phainon.delivererDamageMultiplier.get().floatValue();
            }
            if (instance.getOrCreateTag().getInt("PhainonShatterTicks") > 0) multiplier *= MoreSkillsConfigs.GRAND.phainon.shatterDamageMultiplier.get().floatValue();
            event.setAmount(event.getAmount() * multiplier);
        });
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) return;
        getPhainon(entity).ifPresent(instance -> {
            // Any death attempt, even one that will be cancelled, resets EARTH progress.
            PhainonProgress.get(instance).setProgress(PhainonProgress.CoreFlame.EARTH, 0);
            if (canStartShatter(entity, instance)) {
                event.setCanceled(true);
                startShatter(entity, instance);
            } else if (instance.getOrCreateTag().getInt("PhainonShatterTicks") > 0 || PhainonFallToMyName.falling(instance)) {
                event.setCanceled(true);
                entity.setHealth(Math.max(entity.getHealth(), 1.0F));
            }
            else cleanupAfterTrueDeath(entity, instance);
        });
        // Kill rewards go only to deaths still uncancelled, including cancellations by other
        // listeners.
        if (event.isCanceled()) return;
        if (!(event.getSource().getEntity() instanceof LivingEntity living) || living == entity) return;
        getPhainon(living).ifPresent(instance -> {
            grantOrMessage(living, instance, PhainonProgress.CoreFlame.DEATH, 1);
            if (isStrifeKill(living, entity)) grantDirect(living, instance, PhainonProgress.CoreFlame.STRIFE);
        });
    }

    /**
     * Runs last and also sees cancelled events. It undoes any cancellation for an unrevivable
     * death, unless the victim holds the skill and is in Shatter or Fall; a victim without the
     * skill maps to true.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDeathFinal(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) return;
        if (event.isCanceled() && unrevivable(entity, event.getSource()) && getPhainon(entity).map(i -> i.getOrCreateTag().getInt("PhainonShatterTicks") <= 0 && !PhainonFallToMyName.falling(i)).orElse(true)) event.setCanceled(false);
        // Vessel claiming is tied to deaths that actually go through.
        if (!event.isCanceled() && event.getSource().getEntity() instanceof LivingEntity living && living != entity) getPhainon(living).ifPresent(instance -> claimVessel(living, instance, entity));
    }

    /**
     * Blocks totems for unrevivable deaths, using the same test as onDeathFinal.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTotem(LivingUseTotemEvent event) {
        if (unrevivable(event.getEntity(), event.getSource())) event.setCanceled(true);
    }

    /**
     * A death is unrevivable while the PhainonUnrevivable game time has not yet passed, or when
     * the killer is another holder with all 12 flames.
     */
    static boolean unrevivable(LivingEntity entity, DamageSource source) {
        if (entity.getPersistentData().getLong("PhainonUnrevivable") >= entity.level().getGameTime()) return true;
        return source.getEntity() instanceof LivingEntity living && living != entity && getPhainon(living).map(i -> PhainonProgress.get(i).getCoreFlameCount() >= 12).orElse(false);
    }

    /**
     * Counts only boss kills made with an empty main hand and no toggled skill.
     */
    static boolean isStrifeKill(LivingEntity killer, LivingEntity victim) {
        boolean boss = victim instanceof IArenaBoss || victim.getType().is(Tags.EntityTypes.BOSSES);
        return boss && killer.getMainHandItem().isEmpty() && SkillAPI.getSkillsFrom(killer).getLearnedSkills().stream().noneMatch(ManasSkillInstance::isToggled);
    }

    /**
     * The vessel marker is cleared before the ordinal range check, so even a bad value leaves the
     * victim unmarked.
     */
    static void claimVessel(LivingEntity owner, ManasSkillInstance instance, LivingEntity victim) {
        if (!isVesselOf(victim, owner)) return;
        int ordinal = victim.getPersistentData().getInt(VESSEL) - 1;
        clearVessel(victim);
        if (ordinal < 0 || ordinal >= PhainonProgress.CoreFlame.values().length) return;
        PhainonProgress.CoreFlame flame = PhainonProgress.CoreFlame.values()[ordinal];
        PhainonProgress progress = PhainonProgress.get(instance);
        PhainonFx.send(owner, 16, null, victim.position(), owner.position(), 1.0F, 40, ordinal);
        progress.setProgress(flame, flame.max());
        if (progress.grant(flame)) gained(owner, instance, flame);
        if (victim instanceof ServerPlayer player) {
            player.sendSystemMessage(PhainonFx.text("The " + flame.display + " Core Flame you carried returns to " + owner.getName().getString() + ". Your existence begins anew.").withStyle(ChatFormatting.GOLD));
            // The flag is written to the persisted sub-tag so onRespawn finds it on the new player
            // entity.
            persisted(player).putBoolean(RECURRENCE_RESET, true);
        }
    }

    /**
     * Creates the persisted sub-tag if missing and returns that stored compound, so writes go into
     * the player's data.
     */
    static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(Player.PERSISTED_NBT_TAG)) data.put(Player.PERSISTED_NBT_TAG, new CompoundTag());
        return data.getCompound(Player.PERSISTED_NBT_TAG);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Returning from the End is not a death, so it is skipped; the flag is one-shot and
        // removed before the reset.
        if (event.isEndConquered() || !(event.getEntity() instanceof ServerPlayer player)) return;
        CompoundTag data = persisted(player);
        if (!data.getBoolean(RECURRENCE_RESET)) return;
        data.remove(RECURRENCE_RESET);
        ResetScrollItem.resetEverything(player);
    }

    @SubscribeEvent
    public static void onFish(ItemFishedEvent event) {
        getPhainon(event.getEntity()).ifPresent(instance -> grantOrMessage(event.getEntity(), instance, PhainonProgress.CoreFlame.OCEAN, 1));
    }

    @SubscribeEvent
    public static void onEnchant(PlayerEnchantItemEvent event) {
        getPhainon(event.getEntity()).ifPresent(instance -> grantOrMessage(event.getEntity(), instance, PhainonProgress.CoreFlame.REASON, 1));
    }

    /**
     * Acts only on dead players: if Deliverer or Shatter state is still set after death, it is
     * cleaned up here.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide() || player.isAlive()) return;
        getPhainon(player).ifPresent(instance -> {
            if (PhainonDelivererActions.isActive(instance) || instance.getOrCreateTag().getInt("PhainonShatterTicks") > 0) cleanupAfterTrueDeath(player, instance);
        });
    }

    /**
     * Severance in either mode counts, and so does any damage id containing "cook", ignoring case.
     */
    private static boolean isLawDamage(DamageSource source, LivingEntity target) {
        if (TensuraDamageHelper.isSeveranceDamage(source, target, true) || TensuraDamageHelper.isSeveranceDamage(source, target, false)) return true;
        String id = source.getMsgId().toLowerCase(Locale.ROOT);
        return id.contains("cook");
    }

    /**
     * Matches case-insensitive substrings for both the joined and the underscored forms of the
     * ids.
     */
    private static boolean isKillCommandDamage(DamageSource source) {
        String id = source.getMsgId().toLowerCase(Locale.ROOT);
        return id.contains("outofworld") || id.contains("out_of_world") || id.contains("generickill") || id.contains("generic_kill");
    }
}
