/*
 * Defines a beneficial status effect that raises health, damage, armor, knockback resistance,
 * regeneration and dodge stats through attribute modifiers. On ticks allowed by
 * isDurationEffectTick, applyEffectTick heals the holder and adds magicule, aura and spiritual
 * health that scale with the level, which is the amplifier plus one. Below 30% health it also
 * grants haki coat and instant regeneration, heals again and shoves nearby non-allied entities
 * away. Below 15% health it adds a larger resource bonus on top. Both thresholds are checked
 * against health after the heals made earlier in the same tick.
 */
package com.github.prinevo.moreskills.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.awt.Color;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;

public class NaberiusWillEffect extends TensuraMobEffect {
    public NaberiusWillEffect() {
        super(MobEffectCategory.BENEFICIAL, new Color(120, 185, 120).getRGB());

        // ADD_MULTIPLIED_TOTAL with 0.75 multiplies the final max health by 1.75, e.g. 20 becomes
        // 35.
        addAttributeModifier(
                Attributes.MAX_HEALTH,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_will_health"),
                0.75, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        addAttributeModifier(
                Attributes.ATTACK_DAMAGE,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_will_damage"),
                0.45, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        addAttributeModifier(
                Attributes.ARMOR,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_will_armor"),
                40.0, AttributeModifier.Operation.ADD_VALUE
        );
        addAttributeModifier(
                Attributes.KNOCKBACK_RESISTANCE,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_will_knockback"),
                0.5, AttributeModifier.Operation.ADD_VALUE
        );
        // A 1.50 total multiplier makes each regeneration multiplier 2.5 times its value, e.g. 1.0
        // becomes 2.5.
        addAttributeModifier(
                TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_will_mp_regen"),
                1.50, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        addAttributeModifier(
                TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_will_aura_regen"),
                1.50, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        addAttributeModifier(
                TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_will_spiritual_regen"),
                75.0, AttributeModifier.Operation.ADD_VALUE
        );
        addAttributeModifier(
                TensuraAttributes.DODGE_INVULNERABILITY,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_will_dodge_invulnerability"),
                0.35, AttributeModifier.Operation.ADD_VALUE
        );
        addAttributeModifier(
                TensuraAttributes.DODGE_STRENGTH,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_will_dodge_strength"),
                0.35, AttributeModifier.Operation.ADD_VALUE
        );
    }

    @Override
    public boolean isDurationEffectTick(int duration, int amplifier) {
        // The tick logic runs only when the duration is a multiple of 80.
        return duration % 80 == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        int level = amplifier + 1;
        // Heals 2.5% of max health but never less than 6: a max of 100 heals 6, and a max of 400
        // heals 10.
        entity.heal(Math.max(6.0f, entity.getMaxHealth() * 0.025f));

        // The check comes after the first heal, so that heal can lift the holder out of this
        // branch.
        if (entity.getHealth() <= entity.getMaxHealth() * 0.30f) {
            // The 100-tick buffs outlast the 80-tick interval, so they stay up without a gap while
            // health remains low. Haki coat gets one more amplifier level than this effect.
            entity.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT),
                    100, 1 + amplifier, false, false, true
            ));
            entity.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION),
                    100, amplifier, false, false, true
            ));
            // Heals a further 8% of max health, at least 12, e.g. 16 for a max of 200.
            entity.heal(Math.max(12.0f, entity.getMaxHealth() * 0.08f));

            // Searches a box of 5 + level blocks around the holder's block, e.g. 6 at level 1,
            // excluding the holder, dead entities and allies.
            for (LivingEntity target : entity.level().getEntitiesOfClass(
                    LivingEntity.class,
                    new AABB(entity.blockPosition()).inflate(5.0 + level),
                    candidate -> candidate != entity && candidate.isAlive() && !candidate.isAlliedTo(entity)
            )) {
                var vec = target.position().subtract(entity.position());
                // Targets almost exactly on the holder are skipped, because a near-zero offset has
                // no usable direction to normalize.
                if (vec.lengthSqr() > 0.001) {
                    // The horizontal push is 0.80 + 0.15 × level, e.g. 0.95 at level 1. The
                    // vertical part is always a fixed 0.35 lift, whatever the level.
                    var push = vec.normalize().scale(0.80 + level * 0.15);
                    target.setDeltaMovement(target.getDeltaMovement().add(push.x, 0.35, push.z));
                    // Setting hurtMarked makes the server send the changed velocity to clients.
                    target.hurtMarked = true;
                }
            }
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.SOUL_FIRE_FLAME, 2.0);
        }

        try {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            // Every pulse adds 2500 × level magicule and aura and 1200 × level spiritual health,
            // e.g. 5000 and 2400 at level 2.
            existence.setMagicule(existence.getMagicule() + 2500.0 * level);
            existence.setAura(existence.getAura() + 2500.0 * level);
            existence.setSpiritualHealth(existence.getSpiritualHealth() + 1200.0 * level);

            // This is checked after all heals in this tick. Below 15% health the holder gets an
            // extra 6500 × level magicule and aura and 4000 × level spiritual health.
            if (entity.getHealth() <= entity.getMaxHealth() * 0.15f) {
                existence.setMagicule(existence.getMagicule() + 6500.0 * level);
                existence.setAura(existence.getAura() + 6500.0 * level);
                existence.setSpiritualHealth(existence.getSpiritualHealth() + 4000.0 * level);
            }
            existence.markDirty();
        } catch (Throwable ignored) {
        }
        return true;
    }
}
