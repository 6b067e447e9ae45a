/*
 * Harmful effect that weakens its target through multiplicative attribute modifiers and, in
 * applyEffectTick, drains magicule, spiritual health and aura before dealing magic damage. On a
 * server level it then drags the target toward the nearest Naberius summon within 32 blocks and
 * passes a share of the damage and drained amounts to every such summon and to each summon's
 * online owner. The drained amounts and the hollowed flag computed in applyEffectTick are carried
 * into feedNearbyNaberius, so the victim's drain must happen before the feeding. Hollowing, when
 * magicule or spiritual health hits zero, raises the damage, the shares handed out and the
 * particle count.
 */
package com.github.prinevo.moreskills.effect;

import com.github.prinevo.moreskills.ability.skill.shades.NaberiusSkill;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.awt.Color;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class LifeSeizureEffect extends TensuraMobEffect {

    public LifeSeizureEffect() {
        super(MobEffectCategory.HARMFUL, new Color(56, 120, 72).getRGB());

        // With ADD_MULTIPLIED_TOTAL each value multiplies the final attribute by 1 + amount: max
        // health ×0.55, armor ×0.45, knockback resistance ×0.25, magic cost ×2.5, magicule
        // regeneration ×0.05, aura and spiritual regeneration ×0.15.
        this.addAttributeModifier(
                Attributes.MAX_HEALTH,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "life_seizure_health"),
                -0.45,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );

        this.addAttributeModifier(
                Attributes.ARMOR,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "life_seizure_armor"),
                -0.55,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );

        this.addAttributeModifier(
                Attributes.KNOCKBACK_RESISTANCE,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "life_seizure_grip"),
                -0.75,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );

        this.addAttributeModifier(
                TensuraAttributes.MAGIC_COST_MULTIPLIER,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "life_seizure_cost"),
                1.50,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );

        this.addAttributeModifier(
                TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "life_seizure_mp_regen"),
                -0.95,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );

        this.addAttributeModifier(
                TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "life_seizure_aura_regen"),
                -0.85,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );

        this.addAttributeModifier(
                TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "life_seizure_spiritual_regen"),
                -0.85,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );

        // An amount of -1.0 multiplies by zero, bringing presence concealment and chant speed to
        // 0.
        this.addAttributeModifier(
                TensuraAttributes.PRESENCE_CONCEALMENT,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "life_seizure_revealed"),
                -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );

        this.addAttributeModifier(
                TensuraAttributes.CHANT_SPEED,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "life_seizure_chant_speed"),
                -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
    }

    /**
     * True when the remaining duration is a multiple of 20, e.g. 100 or 80 but not 99.
     */
    public boolean isDurationEffectTick(int duration, int amplifier) {
        return duration % 20 == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        int level = amplifier + 1;
        float max = entity.getMaxHealth();
        // Base damage is the smaller of 30% of max health and a flat-plus-percentage sum, e.g. 100
        // max health at amplifier 0: min(30, 8 + 7 + 4) = 19.
        float damage = Math.min(max * 0.30F, 8.0F + level * 7.0F + max * 0.04F);

        double stolenMagicule = 0.0D;
        double stolenSpiritual = 0.0D;
        double stolenAura = 0.0D;
        boolean hollowed = false;

        // Any failure reading or writing the victim's storage is swallowed, so the base damage
        // still applies; the stolen amounts stay 0 if the lookup itself threw.
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            double magicule = existence.getMagicule();
            double spiritual = existence.getSpiritualHealth();
            double aura = existence.getAura();

            // Each drain has a per-level floor, e.g. level 1 with 100,000 magicule takes max(1500,
            // 100000 × 0.07) = 7,000.
            stolenMagicule = Math.max(1500.0D * level, magicule * (0.05D + 0.020D * level));
            stolenSpiritual = Math.max(1000.0D * level, spiritual * (0.04D + 0.015D * level));
            stolenAura = Math.max(1000.0D * level, aura * (0.04D + 0.015D * level));

            // At or below 35% health the drains grow by 1.75 (7,000 becomes 12,250) and damage
            // gains 5% of max health, before the drains are capped.
            if (entity.getHealth() <= entity.getMaxHealth() * 0.35F) {
                stolenMagicule *= 1.75D;
                stolenSpiritual *= 1.75D;
                stolenAura *= 1.75D;
                damage += entity.getMaxHealth() * 0.05F;
            }

            // Caps each drain at what the victim actually holds, treating negative stores as zero,
            // so the shares passed on never exceed what was there.
            stolenMagicule = Math.min(stolenMagicule, Math.max(0.0D, magicule));
            stolenSpiritual = Math.min(stolenSpiritual, Math.max(0.0D, spiritual));
            stolenAura = Math.min(stolenAura, Math.max(0.0D, aura));
            existence.setMagicule(Math.max(0.0D, magicule - stolenMagicule));
            existence.setSpiritualHealth(Math.max(0.0D, spiritual - stolenSpiritual));
            existence.setAura(Math.max(0.0D, aura - stolenAura));

            // Read back after the writes, so reaching exactly zero in either magicule or spiritual
            // health counts as hollowed.
            hollowed = existence.getMagicule() <= 0.0D || existence.getSpiritualHealth() <= 0.0D;

            if (hollowed) {
                damage += entity.getMaxHealth() * 0.10F;
            }

            existence.markDirty();
        } catch (Throwable ignored) {
        }

        // Bonuses are added after the 30% cap, e.g. 100 max health at level 1, low and hollowed:
        // 19 + 5 + 10 = 34.
        entity.hurt(entity.damageSources().magic(), damage);

        // Pulling, feeding and particles happen only on the server side.
        if (entity.level() instanceof ServerLevel levelWorld) {
            LivingEntity feeder = findNearestNaberius(entity, levelWorld);
            if (feeder != null) {
                pullToward(entity, feeder, level);
            }

            // Gets the final damage and the capped drain amounts, not the pre-cap values.
            feedNearbyNaberius(entity, levelWorld, damage, stolenMagicule, stolenSpiritual, stolenAura, hollowed);

            levelWorld.sendParticles(
                    ParticleTypes.SOUL,
                    entity.getX(),
                    entity.getY() + entity.getBbHeight() * 0.50D,
                    entity.getZ(),
                    hollowed ? 24 : 12,
                    entity.getBbWidth() * 0.60D,
                    entity.getBbHeight() * 0.40D,
                    entity.getBbWidth() * 0.60D,
                    0.035D
            );
        }

        return true;
    }

    private LivingEntity findNearestNaberius(LivingEntity victim, ServerLevel level) {
        // inflate grows the box by 32 blocks on every side; distances are compared squared, which
        // keeps the same ordering.
        AABB box = victim.getBoundingBox().inflate(32.0D);
        LivingEntity nearest = null;
        double best = Double.MAX_VALUE;

        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && NaberiusSkill.isNaberiusSummon(e))) {
            double distance = living.distanceToSqr(victim);
            if (distance < best) {
                best = distance;
                nearest = living;
            }
        }

        return nearest;
    }

    private void pullToward(LivingEntity victim, LivingEntity feeder, int level) {
        Vec3 vec = feeder.position().subtract(victim.position());
        // Skips a near-zero vector, which normalize could not turn into a usable direction.
        if (vec.lengthSqr() <= 0.001D) {
            return;
        }

        // Pull strength grows with level, e.g. 0.18 + 0.05 = 0.23 at level 1.
        Vec3 pull = vec.normalize().scale(0.18D + level * 0.05D);
        // Keeps 35% of horizontal and 15% of vertical existing motion, then adds the pull plus a
        // small 0.04 lift.
        victim.setDeltaMovement(victim.getDeltaMovement().multiply(0.35D, 0.15D, 0.35D).add(pull.x, 0.04D, pull.z));
        // Marks the motion change so it is sent to the client.
        victim.hurtMarked = true;
    }

    private void feedNearbyNaberius(
            LivingEntity victim,
            ServerLevel level,
            float damage,
            double magicule,
            double spiritual,
            double aura,
            boolean hollowed
    ) {
        AABB box = victim.getBoundingBox().inflate(32.0D);

        // Every summon in range is fed, not only the nearest one used for the pull.
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && NaberiusSkill.isNaberiusSummon(e))) {
            // Heals 1.5× the damage, or 2.5× when hollowed, with a floor of 10, e.g. 19 damage
            // heals 28.5 or 47.5.
            living.heal(Math.max(10.0F, damage * (hollowed ? 2.50F : 1.50F)));

            try {
                IExistence existence = TensuraStorages.getExistenceFrom(living);
                // Each summon gains 25% of each drained amount, or 40% when hollowed.
                existence.setMagicule(existence.getMagicule() + magicule * (hollowed ? 0.40D : 0.25D));
                existence.setSpiritualHealth(existence.getSpiritualHealth() + spiritual * (hollowed ? 0.40D : 0.25D));
                existence.setAura(existence.getAura() + aura * (hollowed ? 0.40D : 0.25D));
                existence.markDirty();
            } catch (Throwable ignored) {
            }

            // The owner is paid only while online, and once per summon, so two summons in range
            // give the owner 20% (36% hollowed) in total.
            UUID ownerId = NaberiusSkill.getNaberiusOwnerUUID(living);
            if (ownerId != null) {
                ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
                if (owner != null) {
                    try {
                        IExistence ownerExistence = TensuraStorages.getExistenceFrom(owner);
                        ownerExistence.setMagicule(ownerExistence.getMagicule() + magicule * (hollowed ? 0.18D : 0.10D));
                        ownerExistence.setSpiritualHealth(ownerExistence.getSpiritualHealth() + spiritual * (hollowed ? 0.18D : 0.10D));
                        ownerExistence.setAura(ownerExistence.getAura() + aura * (hollowed ? 0.18D : 0.10D));
                        ownerExistence.markDirty();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }
}
