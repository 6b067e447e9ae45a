/*
 * Restores a server player to a fresh baseline. It removes every active effect, strips modifiers
 * from attributes and resets their base values, zeroes movement state, sends the new attribute
 * values to the client, then refills health and food. Attributes are reset in two passes: first
 * every instance found reflectively in the player's attribute map goes to its registered default,
 * then a fixed list of vanilla attributes and every attribute holder on TensuraAttributes are
 * reset. The helpers swallow every throwable, so one failing attribute does not stop the rest.
 */
package com.github.prinevo.moreskills.nirvana;

import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class NirvanaPlayerResetUtil {
    private NirvanaPlayerResetUtil() {
    }

    /**
     * Full reset of effects, attributes, movement state, health and food,
     * dropping all attribute modifiers.
     */
    public static void resetPlayerLikeCharacterResetScroll(ServerPlayer player) {
        removeAllEffects(player);

        clearAndResetAllLoadedAttributes(player);
        resetKnownAttributes(player);

        resetVanillaMovementState(player);
        syncAttributes(player);

        // This runs after both attribute passes, so getMaxHealth returns the reset maximum rather
        // than one raised or lowered by the removed modifiers.
        player.setHealth(player.getMaxHealth());
        // Food and saturation are set to fixed values and do not depend on the player's previous
        // hunger state.
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(5.0F);
    }

    private static void removeAllEffects(ServerPlayer player) {
        // The active effects are copied first because removeEffect changes the player's effect
        // collection, and iterating it directly while removing would throw a
        // ConcurrentModificationException.
        List<MobEffectInstance> effects = new ArrayList<>(player.getActiveEffects());

        for (MobEffectInstance effect : effects) {
            player.removeEffect(effect.getEffect());
        }
    }

    private static void clearAndResetAllLoadedAttributes(ServerPlayer player) {
        for (AttributeInstance instance : copiedAttributeInstances(player)) {
            // Each instance found here, including attributes added by any mod, is reset to its
            // attribute's registered default. Player-specific bases are then corrected by
            // resetKnownAttributes, which runs next.
            hardResetAttribute(instance, instance.getAttribute().value().getDefaultValue());
        }
    }

    /**
     * Where a player's base differs from the attribute's registered default, these explicit values
     * overwrite what the first pass set. Attributes the player does not have are skipped by
     * resetAttributeBase.
     */
    private static void resetKnownAttributes(ServerPlayer player) {
        resetAttributeBase(player, Attributes.MAX_HEALTH, 20.0D);
        resetAttributeBase(player, Attributes.FOLLOW_RANGE, 32.0D);
        resetAttributeBase(player, Attributes.KNOCKBACK_RESISTANCE, 0.0D);
        resetAttributeBase(player, Attributes.MOVEMENT_SPEED, 0.1D);
        resetAttributeBase(player, Attributes.FLYING_SPEED, 0.4D);
        resetAttributeBase(player, Attributes.ATTACK_DAMAGE, 1.0D);
        resetAttributeBase(player, Attributes.ATTACK_KNOCKBACK, 0.0D);
        resetAttributeBase(player, Attributes.ATTACK_SPEED, 4.0D);
        resetAttributeBase(player, Attributes.ARMOR, 0.0D);
        resetAttributeBase(player, Attributes.ARMOR_TOUGHNESS, 0.0D);
        resetAttributeBase(player, Attributes.LUCK, 0.0D);
        resetAttributeBase(player, Attributes.BLOCK_INTERACTION_RANGE, 4.5D);
        resetAttributeBase(player, Attributes.ENTITY_INTERACTION_RANGE, 3.0D);
        resetAttributeBase(player, Attributes.BLOCK_BREAK_SPEED, 1.0D);
        resetAttributeBase(player, Attributes.MINING_EFFICIENCY, 0.0D);
        resetAttributeBase(player, Attributes.SNEAKING_SPEED, 0.3D);
        resetAttributeBase(player, Attributes.SUBMERGED_MINING_SPEED, 0.2D);
        resetAttributeBase(player, Attributes.SWEEPING_DAMAGE_RATIO, 0.0D);
        resetAttributeBase(player, Attributes.OXYGEN_BONUS, 0.0D);
        resetAttributeBase(player, Attributes.WATER_MOVEMENT_EFFICIENCY, 0.0D);
        resetAttributeBase(player, Attributes.MOVEMENT_EFFICIENCY, 0.0D);
        resetAttributeBase(player, Attributes.SAFE_FALL_DISTANCE, 3.0D);
        resetAttributeBase(player, Attributes.FALL_DAMAGE_MULTIPLIER, 1.0D);
        resetAttributeBase(player, Attributes.GRAVITY, 0.08D);
        resetAttributeBase(player, Attributes.JUMP_STRENGTH, 0.42D);
        resetAttributeBase(player, Attributes.SCALE, 1.0D);
        resetAttributeBase(player, Attributes.STEP_HEIGHT, 0.6D);
        resetAttributeBase(player, Attributes.BURNING_TIME, 1.0D);
        resetAttributeBase(player, Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 0.0D);

        // Each static Attribute holder on TensuraAttributes is reset to that attribute's own
        // registered default, not to an explicit value.
        resetAllAttributesFromClass(player, TensuraAttributes.class);

        // Final vanilla movement pass, after the Tensura attributes.
        resetAttributeBase(player, Attributes.MOVEMENT_SPEED, 0.1D);
    }

    /**
     * For instance fields, field.get(null) throws, which lands in the catch and skips them. Static
     * fields that are not holders of an Attribute are passed over by the instanceof check.
     */
    private static void resetAllAttributesFromClass(ServerPlayer player, Class<?> type) {
        for (Field field : type.getDeclaredFields()) {
            try {
                field.setAccessible(true);

                Object value = field.get(null);

                if (value instanceof Holder<?> holder && holder.value() instanceof Attribute) {
                    @SuppressWarnings("unchecked")
                    Holder<Attribute> attributeHolder = (Holder<Attribute>) holder;

                    resetAttributeBase(player, attributeHolder);
                }
            } catch (Throwable ignored) {
                // Fields that are not static or not readable are skipped.
            }
        }
    }

    /**
     * This overload resets the attribute to its registered default. A null instance means the
     * player has no such attribute, so nothing happens.
     */
    private static void resetAttributeBase(ServerPlayer player, Holder<Attribute> holder) {
        try {
            AttributeInstance instance = player.getAttribute(holder);

            if (instance == null) {
                return;
            }

            hardResetAttribute(instance, holder.value().getDefaultValue());
        } catch (Throwable ignored) {
        }
    }

    /**
     * This overload is the same as the one above but takes an explicit base, used by
     * resetKnownAttributes for player-specific values.
     */
    private static void resetAttributeBase(ServerPlayer player, Holder<Attribute> holder, double base) {
        try {
            AttributeInstance instance = player.getAttribute(holder);

            if (instance == null) {
                return;
            }

            hardResetAttribute(instance, base);
        } catch (Throwable ignored) {
        }
    }

    private static void hardResetAttribute(AttributeInstance instance, double base) {
        // Remove the Tensura race modifier, then all modifiers, set the base value,
        // and remove the race modifier once more. Each step is attempted independently.
        try {
            instance.removeModifier(TensuraRace.DEFAULT_RACE_ID);
        } catch (Throwable ignored) {
        }

        try {
            instance.removeModifiers();
        } catch (Throwable ignored) {
        }

        try {
            instance.setBaseValue(base);
        } catch (Throwable ignored) {
        }

        try {
            instance.removeModifier(TensuraRace.DEFAULT_RACE_ID);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stops sprinting and sneaking, clears accumulated fall distance and velocity, and resets the
     * ability speeds. onUpdateAbilities pushes those speeds to the client.
     */
    private static void resetVanillaMovementState(ServerPlayer player) {
        player.setSprinting(false);
        player.setShiftKeyDown(false);
        player.fallDistance = 0.0F;
        player.setDeltaMovement(0.0D, 0.0D, 0.0D);

        player.getAbilities().setWalkingSpeed(0.1F);
        player.getAbilities().setFlyingSpeed(0.05F);
        player.onUpdateAbilities();

        // This flags the player so the zeroed velocity is sent to the client instead of the client
        // keeping its old motion.
        player.hurtMarked = true;
    }

    private static List<AttributeInstance> copiedAttributeInstances(ServerPlayer player) {
        List<AttributeInstance> result = new ArrayList<>();

        try {
            // Reads every Map field of the AttributeMap reflectively and copies the
            // instances out, so they can be modified without touching the live maps.
            for (Field field : AttributeMap.class.getDeclaredFields()) {
                // Only Map-typed fields of AttributeMap are read, since attribute instances are
                // held in maps.
                if (!Map.class.isAssignableFrom(field.getType())) {
                    continue;
                }

                field.setAccessible(true);

                Object value = field.get(player.getAttributes());

                if (!(value instanceof Map<?, ?> attributes)) {
                    continue;
                }

                for (Object object : attributes.values()) {
                    if (!(object instanceof AttributeInstance attribute)) {
                        continue;
                    }

                    // The same instance can be held in more than one map. contains keeps each one
                    // in the list once, so it is not reset twice.
                    if (!result.contains(attribute)) {
                        result.add(attribute);
                    }
                }
            }
        } catch (Throwable ignored) {
            // If reflective traversal fails, the known attributes are still reset afterwards.
        }

        // If reflection fails partway, the instances gathered so far are returned. If it fails at
        // once, the list is empty and the first pass does nothing.
        return result;
    }

    private static void syncAttributes(ServerPlayer player) {
        try {
            // Only the syncable attributes are sent, and only on this player's own connection.
            player.connection.send(new ClientboundUpdateAttributesPacket(
                    player.getId(),
                    player.getAttributes().getSyncableAttributes()
            ));
        } catch (Throwable ignored) {
        }
    }
}
