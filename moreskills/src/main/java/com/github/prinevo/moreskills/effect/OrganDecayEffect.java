/*
 * Defines a harmful status effect that cuts health, damage, armor, speed, regeneration and dodge
 * stats and raises magic cost through attribute modifiers. On ticks allowed by
 * isDurationEffectTick, applyEffectTick builds one magic damage value from the level, missing
 * health and drain results. It then drains spiritual health, magicule and aura from the holder's
 * existence storage, adds damage when those pools run out, and applies the damage in a single hit
 * followed by server-side particles. Below 35% health every loss is doubled and movement is
 * damped.
 */
package com.github.prinevo.moreskills.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.awt.Color;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class OrganDecayEffect extends TensuraMobEffect {
    public OrganDecayEffect() {
        super(MobEffectCategory.HARMFUL, new Color(92, 52, 52).getRGB());

        // A -0.75 total multiplier leaves a quarter of max health, e.g. 100 becomes 25.
        addAttributeModifier(
                Attributes.MAX_HEALTH,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_health"),
                -0.75, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        addAttributeModifier(
                Attributes.ATTACK_DAMAGE,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_damage"),
                -0.95, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        addAttributeModifier(
                Attributes.ARMOR,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_armor"),
                -0.50, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        addAttributeModifier(
                Attributes.MOVEMENT_SPEED,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_speed"),
                -0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        addAttributeModifier(
                Attributes.ATTACK_SPEED,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_attack_speed"),
                -0.35, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        addAttributeModifier(
                Attributes.KNOCKBACK_RESISTANCE,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_balance"),
                -0.65, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        addAttributeModifier(
                TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_mp_regen"),
                -0.65, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        addAttributeModifier(
                TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_aura_regen"),
                -0.65, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        addAttributeModifier(
                TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_spiritual_regen"),
                -0.75, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        // Unlike the other modifiers here, this one is positive: it multiplies magic cost by 1.75.
        addAttributeModifier(
                TensuraAttributes.MAGIC_COST_MULTIPLIER,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_magic_cost"),
                0.75, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        addAttributeModifier(
                TensuraAttributes.AUTO_MELEE_DODGE_CHANCE,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_melee_dodge"),
                -0.75, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        addAttributeModifier(
                TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_projectile_dodge"),
                -0.75, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        addAttributeModifier(
                TensuraAttributes.DODGE_STRENGTH,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_dodge_strength"),
                -0.80, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        addAttributeModifier(
                TensuraAttributes.DODGE_INVULNERABILITY,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_dodge_invulnerability"),
                -0.80, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
    }

    @Override
    public boolean isDurationEffectTick(int duration, int amplifier) {
        // The tick logic runs only when the duration is a multiple of 40.
        return duration % 40 == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        int level = amplifier + 1;
        float missing = Math.max(0.0f, entity.getMaxHealth() - entity.getHealth());
        // Base damage is 8 + 5 × level plus 4% of missing health. At level 1 with 30 of 100
        // health, 70 is missing, giving 8 + 5 + 2.8 = 15.8.
        float damage = 8.0f + level * 5.0f + missing * 0.04f;
        // Max health here already includes this effect's -75% modifier.
        boolean criticalBodyFailure = entity.getHealth() <= entity.getMaxHealth() * 0.35f;
        boolean terminalRot = false;

        if (criticalBodyFailure) {
            // Adds (3% + 1.5% × level) of max health. In the example above, 4.5 is added, making
            // 20.3.
            damage += entity.getMaxHealth() * (0.03f + 0.015f * level);
            // Keeps 35% of horizontal speed and 15% of vertical speed. hurtMarked sends the change
            // to clients.
            entity.setDeltaMovement(entity.getDeltaMovement().multiply(0.35, 0.15, 0.35));
            entity.hurtMarked = true;
        }

        try {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            double spiritual = existence.getSpiritualHealth();
            double magicule = existence.getMagicule();
            double aura = existence.getAura();
            // Each loss is a percentage of the current pool with a flat floor. At level 1,
            // spiritual health and magicule lose 3% but at least 700, so the floor applies up to
            // about 23,333. Aura loses 2.25% but at least 500.
            double spiritualLoss = Math.max(700.0 * level, spiritual * (0.02 + level * 0.01));
            double magiculeLoss = Math.max(700.0 * level, magicule * (0.02 + level * 0.01));
            double auraLoss = Math.max(500.0 * level, aura * (0.015 + level * 0.0075));

            if (criticalBodyFailure) {
                spiritualLoss *= 2.0;
                magiculeLoss *= 2.0;
                auraLoss *= 2.0;
            }

            // Terminal rot is set when spiritual health or magicule cannot cover its loss, meaning
            // that pool will reach zero. It adds 8% of max health to the damage and raises the
            // particle count.
            if (spiritual <= spiritualLoss || magicule <= magiculeLoss) {
                terminalRot = true;
                damage += entity.getMaxHealth() * 0.08f;
            }

            // Each pool is clamped at zero rather than going negative.
            existence.setSpiritualHealth(Math.max(0.0, spiritual - spiritualLoss));
            existence.setMagicule(Math.max(0.0, magicule - magiculeLoss));
            existence.setAura(Math.max(0.0, aura - auraLoss));

            // From amplifier 2 onward, an emptied spiritual pool adds 12% of max health to the
            // damage.
            if (amplifier >= 2 && existence.getSpiritualHealth() <= 0.0) {
                damage += entity.getMaxHealth() * 0.12f;
            }

            // From amplifier 3 onward, with both spiritual health and magicule empty, health drops
            // by 20% of max but not below 1. The hurt call below comes after this, so that hit can
            // still bring health lower.
            if (amplifier >= 3 && existence.getSpiritualHealth() <= 0.0 && existence.getMagicule() <= 0.0
                    && entity.getHealth() > 1.0f) {
                entity.setHealth(Math.max(1.0f, entity.getHealth() - entity.getMaxHealth() * 0.20f));
            }
            existence.markDirty();
        } catch (Throwable ignored) {
        }

        entity.hurt(entity.damageSources().magic(), damage);
        // Clamps current health to the max health, which this effect lowers.
        if (entity.getHealth() > entity.getMaxHealth()) {
            entity.setHealth(entity.getMaxHealth());
        }

        // Particles are sent only from the server level, 18 for terminal rot and 8 otherwise. They
        // are spread over about half the holder's width and a third of its height around its
        // middle.
        if (entity.level() instanceof ServerLevel serverLevel) {
            int count = terminalRot ? 18 : 8;
            serverLevel.sendParticles(
                    ParticleTypes.DAMAGE_INDICATOR,
                    entity.getX(),
                    entity.getY() + entity.getBbHeight() * 0.5,
                    entity.getZ(),
                    count,
                    entity.getBbWidth() * 0.45,
                    entity.getBbHeight() * 0.35,
                    entity.getBbWidth() * 0.45,
                    0.02
            );
        }
        return true;
    }
}
