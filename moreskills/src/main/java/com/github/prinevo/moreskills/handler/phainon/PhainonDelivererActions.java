/*
 * Runs a timed transformation whose state lives in the skill instance tag: "PhainonDelivererTicks"
 * above zero means active and is counted down once per unpaused tick. start resets the related
 * counters, adds attribute modifiers with fixed ids, fills health and sends client effects. tick
 * plays sounds at set points of elapsed time, pauses the countdown while shattered or falling,
 * decays the blaze hit cooldown, keeps flight granted and resends the lasting effect every 100
 * ticks. stop zeroes the counters, removes the modifiers by id, takes away flight only if this
 * class granted it, and caps health at the lowered maximum. Because the ids are fixed, start first
 * calls stop so the modifiers never stack.
 */
package com.github.prinevo.moreskills.handler.phainon;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.AttributeHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.Level;

/**
 * The Deliverer state: boosted health, reach and flight speed plus forced flight while the duration
 * counts down; when it ends the boosts are removed again.
 */
public final class PhainonDelivererActions {

    // Attribute modifier identifiers.
    public static final ResourceLocation DELIVERER_HEALTH =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "phainon_deliverer_health");
    /**
     * The same id is used on both interaction-range attributes; they are separate attribute
     * instances, so the ids don't clash and stop removes both.
     */
    public static final ResourceLocation DELIVERER_REACH =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "phainon_deliverer_reach");
    public static final ResourceLocation DELIVERER_SPEED =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "phainon_deliverer_speed");

    /**
     * The tick counter is the only activity marker; a missing tag reads as 0, which counts as
     * inactive.
     */
    public static boolean isActive(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt("PhainonDelivererTicks") > 0;
    }

    /** Start the state: HP multiplier and reach/speed boosts are granted and health is filled up. */
    public static void start(LivingEntity entity, ManasSkillInstance instance) {
        // Because stop sees the old tick count, an already running lasting effect is also ended
        // before the new one is sent.
        stop(entity, instance); // Clean start, in case it already existed.

        CompoundTag tag = instance.getOrCreateTag();
        // tick measures elapsed time against this same config value, so elapsed starts at 0.
        tag.putInt("PhainonDelivererTicks", MoreSkillsConfigs.GRAND.phainon.delivererDurationTicks.get());
        tag.putInt("PhainonBlaze", 0);
        tag.putInt("PhainonBlazeHitCooldown", 0);
        tag.putInt("PhainonSoulscorchGuard", 0);
        tag.putInt("PhainonShatterTicks", 0);
        // Counters of the other Phainon actions are reset so each transformation starts from zero.
        tag.putBoolean("PhainonFallUnlocked", false);

        // Modifiers added here are removed again in stop().
        AttributeHelper.addPermanentAttribute(entity, Attributes.MAX_HEALTH, DELIVERER_HEALTH,
                MoreSkillsConfigs.GRAND.phainon.delivererHealthMultiplier.get() - 1,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        AttributeHelper.addPermanentAttribute(entity, Attributes.ENTITY_INTERACTION_RANGE, DELIVERER_REACH,
                MoreSkillsConfigs.GRAND.phainon.delivererReachBonus.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, Attributes.BLOCK_INTERACTION_RANGE, DELIVERER_REACH,
                MoreSkillsConfigs.GRAND.phainon.delivererReachBonus.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, Attributes.FLYING_SPEED, DELIVERER_SPEED,
                MoreSkillsConfigs.GRAND.phainon.delivererFlightSpeedBonus.get(), AttributeModifier.Operation.ADD_VALUE);
        // Health is filled after the modifiers are added, so the new maximum is used; with a
        // multiplier of 3 the modifier is 2 as ADD_MULTIPLIED_TOTAL, turning a maximum of 20 into
        // 60.
        entity.setHealth(entity.getMaxHealth());
        instance.markDirty();

        // Transformation effect, then the effect that lasts for the whole duration.
        PhainonFx.send(entity, 3, entity, entity.position(),
                entity.position().add(PhainonFx.flatForward(entity)), 1.0F,
                Math.round(135.19998F), 0);
        // Effect type 4 is the one stop cancels by type, and its length argument is the full
        // duration.
        PhainonFx.send(entity, 4, entity, entity.position(), entity.position(),
                420.0F, MoreSkillsConfigs.GRAND.phainon.delivererDurationTicks.get(), 0);
        Level level = entity.level();
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 5.0F, 0.5F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 5.0F, 0.5F);
    }

    /**
     * Called once per tick; does nothing unless the countdown is running.
     */
    public static void tick(LivingEntity entity, ManasSkillInstance instance) {
        if (!isActive(instance)) return;

        CompoundTag tag = instance.getOrCreateTag();
        // Transformation sounds, timed from the start of the state.
        int elapsed = MoreSkillsConfigs.GRAND.phainon.delivererDurationTicks.get()
                - tag.getInt("PhainonDelivererTicks");
        // Elapsed is duration minus remaining, and the decrement comes later in the method, so the
        // first tick after start sees elapsed 0 and the 12th tick sees 12.
        if (elapsed == 12) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 5.0F, 0.6F);
        }
        if (elapsed == 38) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 4.0F, 0.55F);
        }
        // While shattered or falling the countdown is paused; flight is still kept.
        if (tag.getInt("PhainonShatterTicks") > 0 || PhainonFallToMyName.falling(instance)) {
            keepFlight(entity, instance);
            // Returning here also skips the blaze hit cooldown decrement and the periodic effect
            // resend.
            return;
        }
        // Decrementing before the end check means a duration of 600 gives 600 unpaused ticks, the
        // last of which reaches 0 and calls stop.
        int ticks = tag.getInt("PhainonDelivererTicks") - 1;
        tag.putInt("PhainonDelivererTicks", ticks);
        if (ticks <= 0) {
            stop(entity, instance);
            return;
        }
        // The cooldown only goes down while it is positive, so it never drops below 0.
        if (tag.getInt("PhainonBlazeHitCooldown") > 0) {
            tag.putInt("PhainonBlazeHitCooldown", tag.getInt("PhainonBlazeHitCooldown") - 1);
        }
        keepFlight(entity, instance);
        // Re-send the duration effect every 100 ticks along with the elapsed time.
        if (ticks % 100 == 0) {
            // The age (the value before the seed of 0) is the elapsed time, for example duration
            // 1200 and 1100 ticks left gives 100.
            PhainonFx.send(entity, 4, entity.getId(), entity.position(), entity.position(),
                    420.0F, MoreSkillsConfigs.GRAND.phainon.delivererDurationTicks.get(),
                    MoreSkillsConfigs.GRAND.phainon.delivererDurationTicks.get() - ticks, 0);
        }
    }

    /** End the state and remove the temporary attributes. */
    public static void stop(LivingEntity entity, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // Read before zeroing so the client effect is cancelled only if the state was running.
        boolean wasActive = tag.getInt("PhainonDelivererTicks") > 0;
        tag.putInt("PhainonDelivererTicks", 0);
        tag.putInt("PhainonBlaze", 0);
        tag.putInt("PhainonBlazeHitCooldown", 0);
        tag.putInt("PhainonSoulscorchGuard", 0);

        // Remove the temporary attributes from AttributeHelper.
        AttributeHelper.removeAttribute(entity, Attributes.MAX_HEALTH, DELIVERER_HEALTH);
        // Removal is by id, so calling stop when the modifiers are absent is harmless, which start
        // relies on.
        AttributeHelper.removeAttribute(entity, Attributes.ENTITY_INTERACTION_RANGE, DELIVERER_REACH);
        AttributeHelper.removeAttribute(entity, Attributes.BLOCK_INTERACTION_RANGE, DELIVERER_REACH);
        AttributeHelper.removeAttribute(entity, Attributes.FLYING_SPEED, DELIVERER_SPEED);

        // Flight is taken away only when this class forced it; creative and spectator players keep
        // their flight, but the flag is cleared in every case and the abilities are synced to the
        // client.
        if (entity instanceof ServerPlayer player && tag.getBoolean("PhainonForcedFlight")) {
            Abilities abilities = player.getAbilities();
            if (!player.isCreative() && !player.isSpectator()) {
                abilities.mayfly = false;
                abilities.flying = false;
            }
            tag.putBoolean("PhainonForcedFlight", false);
            player.onUpdateAbilities();
        }
        // Removing the health multiplier can leave current health above the new maximum, so it is
        // capped; dead entities are skipped so they are not given health.
        if (entity.isAlive() && entity.getHealth() > entity.getMaxHealth()) {
            entity.setHealth(entity.getMaxHealth());
        }
        instance.markDirty();
        if (wasActive) PhainonFx.stop(entity, 4, entity);
    }

    /** Grant flight if the player can't fly and remember that it was forced, so stop() can take it away. */
    private static void keepFlight(LivingEntity entity, ManasSkillInstance instance) {
        // Only server players have abilities to change here.
        if (!(entity instanceof ServerPlayer player)) return;
        Abilities abilities = player.getAbilities();
        // A player who can already fly, such as one in creative, is left alone and the flag is not
        // set, so stop will not remove that flight; only mayfly is granted, flying is not switched
        // on.
        if (!abilities.mayfly) {
            instance.getOrCreateTag().putBoolean("PhainonForcedFlight", true);
            abilities.mayfly = true;
            player.onUpdateAbilities();
        }
    }

    /**
     * Only static methods; never instantiated.
     */
    private PhainonDelivererActions() {
    }
}
