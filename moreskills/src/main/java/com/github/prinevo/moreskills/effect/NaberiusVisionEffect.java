/*
 * Defines a beneficial status effect that, while active, adds flat bonuses to presence and heat
 * sensing, analysis, chant speed, resistance degradation and dodge negation, and scales magic cost
 * down. On ticks allowed by isDurationEffectTick, applyEffectTick refreshes a future-vision effect
 * on the holder and counts nearby living entities that are not allied with it. When at least one
 * is found, the holder's magicule and aura both grow by an amount tied to that count and to the
 * level, which is the amplifier plus one.
 */
package com.github.prinevo.moreskills.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.awt.Color;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.phys.AABB;

public class NaberiusVisionEffect extends TensuraMobEffect {
    public NaberiusVisionEffect() {
        super(MobEffectCategory.BENEFICIAL, new Color(180, 255, 180).getRGB());

        // Each modifier has its own id in the tensuramoreskills namespace, so the nine bonuses
        // stack with each other and with other sources instead of replacing one another.
        addAttributeModifier(
                TensuraAttributes.PRESENCE_SENSE,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_vision_sense"),
                1.0, AttributeModifier.Operation.ADD_VALUE
        );
        addAttributeModifier(
                TensuraAttributes.PRESENCE_SENSE_RADIUS,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_vision_sense_radius"),
                10.0, AttributeModifier.Operation.ADD_VALUE
        );
        addAttributeModifier(
                TensuraAttributes.HEAT_SENSE_RADIUS,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_vision_heat_radius"),
                4.0, AttributeModifier.Operation.ADD_VALUE
        );
        addAttributeModifier(
                TensuraAttributes.ANALYSIS_LEVEL,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_vision_analysis"),
                100.0, AttributeModifier.Operation.ADD_VALUE
        );
        addAttributeModifier(
                TensuraAttributes.ANALYSIS_DISTANCE,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_vision_analysis_distance"),
                2.0, AttributeModifier.Operation.ADD_VALUE
        );
        addAttributeModifier(
                TensuraAttributes.CHANT_SPEED,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_vision_chant"),
                1.0, AttributeModifier.Operation.ADD_VALUE
        );
        addAttributeModifier(
                TensuraAttributes.RESISTANCE_DEGRADATION,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_vision_pierce"),
                0.25, AttributeModifier.Operation.ADD_VALUE
        );
        addAttributeModifier(
                TensuraAttributes.DODGE_NEGATE_CHANCE,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_vision_dodge_negate"),
                20.0, AttributeModifier.Operation.ADD_VALUE
        );
        // ADD_MULTIPLIED_TOTAL multiplies the final value by (1 + amount), so -0.20 turns a magic
        // cost multiplier of 1.0 into 0.8.
        addAttributeModifier(
                TensuraAttributes.MAGIC_COST_MULTIPLIER,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_vision_cost"),
                -0.20, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
    }

    @Override
    public boolean isDurationEffectTick(int duration, int amplifier) {
        // Lets the tick logic run only when the duration is a multiple of 100, e.g. at 600, 500
        // and 400, not on every tick.
        return duration % 100 == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        int level = amplifier + 1;
        // The 120-tick duration is longer than the 100-tick interval, so each refresh starts
        // before the previous copy runs out and future vision has no gap. Its amplifier is capped
        // at 2, and the flags give a non-ambient effect with hidden particles and a visible icon.
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.FUTURE_VISION),
                120, Math.min(2, amplifier), false, false, true
        ));

        // The box starts as the holder's one-block cell and is grown by 24 + 8 × level in every
        // direction, e.g. 32 blocks at level 1. Only the size of the result is used.
        int sensed = entity.level().getEntitiesOfClass(
                LivingEntity.class,
                new AABB(entity.blockPosition()).inflate(24.0 + level * 8.0),
                target -> target != entity && target.isAlive() && !target.isAlliedTo(entity)
        ).size();
        if (sensed > 0) {
            try {
                IExistence existence = TensuraStorages.getExistenceFrom(entity);
                // The gain is 350 × sensed × level, capped at 5000 × level. At level 1, three
                // targets give 1050 and fourteen give 4900, while fifteen or more hit the 5000
                // cap. Aura gets the same amount.
                existence.setMagicule(existence.getMagicule() + Math.min(5000.0 * level, 350.0 * sensed * level));
                existence.setAura(existence.getAura() + Math.min(5000.0 * level, 350.0 * sensed * level));
                existence.markDirty();
            } catch (Throwable ignored) {}
        }
        // Returning true keeps the effect active after the tick.
        return true;
    }
}
