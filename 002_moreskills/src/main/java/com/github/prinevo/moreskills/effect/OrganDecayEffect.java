/*
 * Defines a harmful status effect that weakens its target in two ways. Fixed attribute penalties
 * scale with the amplifier, and a periodic tick deals escalating damage. Each tick drains the
 * entity's spiritual health, magicules and aura from its Tensura existence storage. Low health or
 * emptied reserves unlock larger damage bonuses, and tick strength is signalled to nearby clients
 * through particles. The constructor registers all modifiers once, while isDurationEffectTick
 * gates how often applyEffectTick runs.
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

/**
 * Each modifier below uses ADD_MULTIPLIED_TOTAL, which scales the attribute by (1 + value). The
 * amplifier lambdas therefore return a negative fraction clamped so the attribute never goes below
 * zero.
 */
public class OrganDecayEffect extends TensuraMobEffect {
    public OrganDecayEffect() {
        super(MobEffectCategory.HARMFUL, new Color(92, 52, 52).getRGB());

        // Max health is the only stat clamped at -0.95 rather than -1.0, so at least 5% of it
        // always remains. Amplifier 0 gives -0.75 (25% left), and amplifier 1 gives -1.5, clamped
        // to -0.95.
        addAttributeModifier(Attributes.MAX_HEALTH,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_health"),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                amp -> Math.max(-0.95, -0.75 * (amp + 1)));
        addAttributeModifier(Attributes.ATTACK_DAMAGE,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_damage"),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                amp -> Math.max(-1.0, -0.95 * (amp + 1)));
        addAttributeModifier(Attributes.ARMOR,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_armor"),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                amp -> Math.max(-1.0, -0.50 * (amp + 1)));
        addAttributeModifier(Attributes.MOVEMENT_SPEED,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_speed"),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                amp -> Math.max(-1.0, -0.25 * (amp + 1)));
        addAttributeModifier(Attributes.ATTACK_SPEED,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_attack_speed"),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                amp -> Math.max(-1.0, -0.35 * (amp + 1)));
        addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_balance"),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                amp -> Math.max(-1.0, -0.65 * (amp + 1)));

        addAttributeModifier(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_mp_regen"),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                amp -> Math.max(-1.0, -0.65 * (amp + 1)));
        addAttributeModifier(TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_aura_regen"),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                amp -> Math.max(-1.0, -0.65 * (amp + 1)));
        addAttributeModifier(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_spiritual_regen"),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                amp -> Math.max(-1.0, -0.75 * (amp + 1)));
        // Unlike the others, this modifier is a fixed +0.75 that ignores the amplifier, so magic
        // costs become 1.75 times as large at every level.
        addAttributeModifier(TensuraAttributes.MAGIC_COST_MULTIPLIER,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_magic_cost"), 0.75,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_melee_dodge"),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                amp -> Math.max(-1.0, -0.75 * (amp + 1)));
        addAttributeModifier(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_projectile_dodge"),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                amp -> Math.max(-1.0, -0.75 * (amp + 1)));
        addAttributeModifier(TensuraAttributes.DODGE_STRENGTH,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_dodge_strength"),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                amp -> Math.max(-1.0, -0.80 * (amp + 1)));
        addAttributeModifier(TensuraAttributes.DODGE_INVULNERABILITY,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "organ_decay_dodge_invulnerability"),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                amp -> Math.max(-1.0, -0.80 * (amp + 1)));
    }

    @Override
    public boolean isDurationEffectTick(int duration, int amplifier) {
        // The effect tick runs only when the remaining duration is a multiple of 40 ticks, so
        // damage and drains land in bursts rather than every tick.
        return duration % 40 == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Base damage is 8 + 5 per level plus 4% of missing health. For example, at amplifier 0
        // with 100 max and 50 current health: level 1, missing 50, damage 8 + 5 + 2 = 15.
        final int level = amplifier + 1;
        final float missing = Math.max(0.0F, entity.getMaxHealth() - entity.getHealth());
        float damage = 8.0F + 5.0F * level + missing * 0.04F;
        // At or below 35% health, the extra damage is a fraction of max health; 100 max at level 1
        // adds 100 × 0.045 = 4.5. Movement is also slowed, and hurtMarked pushes the new velocity
        // to the client.
        final boolean criticalBodyFailure = entity.getHealth() <= entity.getMaxHealth() * 0.35F;
        boolean terminalRot = false;

        if (criticalBodyFailure) {
            damage += entity.getMaxHealth() * (0.03F + 0.015F * level);
            entity.setDeltaMovement(entity.getDeltaMovement().multiply(0.35D, 0.15D, 0.35D));
            entity.hurtMarked = true;
        }

        try {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            double spiritual = existence.getSpiritualHealth();
            double magicule = existence.getMagicule();
            double aura = existence.getAura();
            // Each drain is the larger of a flat floor per level and a percentage of the current
            // pool. With 10000 spiritual health at level 1 that is max(700, 300) = 700. The
            // percentage only wins for large pools, such as 100000, which gives 3000.
            double spiritualDrain = Math.max(700.0D * level, spiritual * (0.020D + 0.010D * level));
            double mpDrain = Math.max(700.0D * level, magicule * (0.02D + 0.01D * level));
            double auraDrain = Math.max(500.0D * level, aura * (0.015D + 0.0075D * level));

            if (criticalBodyFailure) {
                spiritualDrain *= 2.0D;
                mpDrain *= 2.0D;
                auraDrain *= 2.0D;
            }

            // The check runs against the pre-drain values, so a pool that this tick will empty
            // flags terminal rot. That adds 8% of max health and later raises the particle count.
            if (spiritual <= spiritualDrain || magicule <= mpDrain) {
                terminalRot = true;
                damage += entity.getMaxHealth() * 0.08F;
            }
            existence.setSpiritualHealth(Math.max(0.0D, spiritual - spiritualDrain));
            existence.setMagicule(Math.max(0.0D, magicule - mpDrain));
            existence.setAura(Math.max(0.0D, aura - auraDrain));

            // Spiritual health is re-read after the setters, so these checks see the drained
            // values; amplifier 2 or above adds 12% of max health once the pool is empty.
            if (amplifier >= 2 && existence.getSpiritualHealth() <= 0.0D) {
                damage += entity.getMaxHealth() * 0.12F;
            }

            // At amplifier 3 or above, with both pools empty, health is cut directly by 20% of
            // max, but never below 1. The magic damage applied afterwards can still finish the
            // entity.
            if (amplifier >= 3 && existence.getSpiritualHealth() <= 0.0D && existence.getMagicule() <= 0.0D) {
                if (entity.getHealth() > 1.0F) {
                    entity.setHealth(Math.max(1.0F, entity.getHealth() - entity.getMaxHealth() * 0.20F));
                }
            }
            existence.markDirty();
        } catch (Throwable ignored) {
        }

        entity.hurt(entity.damageSources().magic(), damage);
        // This keeps health from ending the tick above the current max, which the health modifier
        // may have lowered.
        if (entity.getHealth() > entity.getMaxHealth()) {
            entity.setHealth(entity.getMaxHealth());
        }

        // Particles go out only from the server level, which broadcasts them to clients; the
        // spread is scaled to the entity's bounding box.
        if (entity.level() instanceof ServerLevel serverLevel) {
            int count = terminalRot ? 18 : 8;
            serverLevel.sendParticles(ParticleTypes.DAMAGE_INDICATOR,
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(),
                    count,
                    entity.getBbWidth() * 0.45D, entity.getBbHeight() * 0.35D,
                    entity.getBbWidth() * 0.45D,
                    0.02D);
        }
        return true;
    }
}
