/*
 * Runs a timed transformation whose state lives in the skill instance's tag. start sets a
 * 6000-tick counter and adds attribute modifiers, tick counts the counter down, and stop zeroes
 * the counters and removes the modifiers. While PhainonShatterTicks is positive the countdown is
 * frozen. Flight granted through keepFlight is flagged as forced, so that stop revokes only what
 * this code gave.
 */
package com.github.prinevo.moreskills.handler.phainon;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.AttributeHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;

public final class PhainonDelivererActions {
    /**
     * stop removes modifiers by these ids, so they must match what start adds. DELIVERER_REACH is
     * reused on both interaction-range attributes, which works because each attribute holds its
     * own modifiers.
     */
    public static final ResourceLocation DELIVERER_HEALTH = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "phainon_deliverer_health");
    public static final ResourceLocation DELIVERER_REACH = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "phainon_deliverer_reach");
    public static final ResourceLocation DELIVERER_SPEED = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "phainon_deliverer_speed");

    private PhainonDelivererActions() {}

    /**
     * A missing key reads as 0, so a fresh instance counts as inactive.
     */
    public static boolean isActive(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt("PhainonDelivererTicks") > 0;
    }

    public static void start(LivingEntity entity, ManasSkillInstance instance) {
        // Clearing first means a restart begins with the modifiers removed and the counters
        // zeroed.
        stop(entity, instance);
        instance.getOrCreateTag().putInt("PhainonDelivererTicks", 120 * 50);
        instance.getOrCreateTag().putInt("PhainonBlaze", 0);
        instance.getOrCreateTag().putInt("PhainonBlazeHitCooldown", 0);
        instance.getOrCreateTag().putInt("PhainonSoulscorchGuard", 0);
        instance.getOrCreateTag().putInt("PhainonShatterTicks", 0);
        instance.getOrCreateTag().putBoolean("PhainonFallUnlocked", false);
        // ADD_MULTIPLIED_TOTAL with 4.0 multiplies the final value by 5. For example, 20 max
        // health becomes 100, and the setHealth below fills the entity to that new maximum.
        AttributeHelper.addPermanentAttribute(entity, Attributes.MAX_HEALTH, DELIVERER_HEALTH, 4.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        AttributeHelper.addPermanentAttribute(entity, Attributes.ENTITY_INTERACTION_RANGE, DELIVERER_REACH, 3.0D, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, Attributes.BLOCK_INTERACTION_RANGE, DELIVERER_REACH, 3.0D, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, Attributes.FLYING_SPEED, DELIVERER_SPEED, 0.5D, AttributeModifier.Operation.ADD_VALUE);
        entity.setHealth(entity.getMaxHealth());
        entity.sendSystemMessage(Component.literal("He Who Bears the World must Burn.").withStyle(ChatFormatting.GOLD));
    }

    public static void tick(LivingEntity entity, ManasSkillInstance instance) {
        if (!isActive(instance)) return;
        // During the shatter phase neither the duration nor the blaze cooldown ticks down, so
        // expiry cannot call stop mid-shatter. Only flight is kept up.
        if (instance.getOrCreateTag().getInt("PhainonShatterTicks") > 0) {
            keepFlight(entity, instance);
            return;
        }
        int ticks = instance.getOrCreateTag().getInt("PhainonDelivererTicks") - 1;
        instance.getOrCreateTag().putInt("PhainonDelivererTicks", ticks);
        // The modifiers are removed through stop on the tick the count reaches 0.
        if (ticks <= 0) {
            stop(entity, instance);
            return;
        }
        if (instance.getOrCreateTag().getInt("PhainonBlazeHitCooldown") > 0) {
            instance.getOrCreateTag().putInt("PhainonBlazeHitCooldown", instance.getOrCreateTag().getInt("PhainonBlazeHitCooldown") - 1);
        }
        keepFlight(entity, instance);
    }

    public static void stop(LivingEntity entity, ManasSkillInstance instance) {
        instance.getOrCreateTag().putInt("PhainonDelivererTicks", 0);
        instance.getOrCreateTag().putInt("PhainonBlaze", 0);
        instance.getOrCreateTag().putInt("PhainonBlazeHitCooldown", 0);
        instance.getOrCreateTag().putInt("PhainonSoulscorchGuard", 0);
        AttributeHelper.removeAttribute(entity, Attributes.MAX_HEALTH, DELIVERER_HEALTH);
        AttributeHelper.removeAttribute(entity, Attributes.ENTITY_INTERACTION_RANGE, DELIVERER_REACH);
        AttributeHelper.removeAttribute(entity, Attributes.BLOCK_INTERACTION_RANGE, DELIVERER_REACH);
        AttributeHelper.removeAttribute(entity, Attributes.FLYING_SPEED, DELIVERER_SPEED);
        // Flight is revoked only when keepFlight granted it, and never from creative or spectator
        // players. onUpdateAbilities sends the change to the client.
        if (entity instanceof ServerPlayer player && instance.getOrCreateTag().getBoolean("PhainonForcedFlight")) {
            Abilities abilities = player.getAbilities();
            if (!player.isCreative() && !player.isSpectator()) {
                abilities.mayfly = false;
                abilities.flying = false;
            }
            instance.getOrCreateTag().putBoolean("PhainonForcedFlight", false);
            player.onUpdateAbilities();
        }
        // Removing the health modifier lowers max health, for example from 100 back to 20, so
        // current health above the new maximum is cut down. Dead entities are skipped.
        if (entity.isAlive() && entity.getHealth() > entity.getMaxHealth()) {
            entity.setHealth(entity.getMaxHealth());
        }
    }

    /**
     * Grants mayfly only to players who lack it and marks that as forced, so a player who could
     * already fly keeps flight after stop. It does not set flying.
     */
    private static void keepFlight(LivingEntity entity, ManasSkillInstance instance) {
        if (entity instanceof ServerPlayer player) {
            Abilities abilities = player.getAbilities();
            if (!abilities.mayfly) {
                instance.getOrCreateTag().putBoolean("PhainonForcedFlight", true);
                abilities.mayfly = true;
                player.onUpdateAbilities();
            }
        }
    }
}
