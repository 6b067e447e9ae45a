/*
 * Defines a harmful effect that weakens its target through attribute penalties and, once a second,
 * deals damage and drains magicule, spiritual health and aura. Each pulse damages the victim and
 * drags it toward the closest living Naberius summon within 32 blocks. It then hands healing and a
 * share of the drained pools to every such summon in range and to each summon's online owner. The
 * stolen amounts and the hollowed flag computed in applyEffectTick are what feedNearbyNaberius
 * redistributes, so each feed reflects that same pulse.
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
        super(MobEffectCategory.HARMFUL, new Color(0x38, 0x78, 0x48).getRGB());

        // Each function maps the amplifier i to a fraction applied as ADD_MULTIPLIED_TOTAL,
        // clamped at a floor. For max health, amplifier 0 gives -0.45 and amplifier 1 gives -0.90.
        // Amplifier 2 would give -1.35 but is clamped to -0.95, leaving 5% of max health.
        this.addAttributeModifier(
                Attributes.MAX_HEALTH,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "life_seizure_health"),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                (i) -> Math.max(-0.95, -0.45 * (i + 1))
        );
        this.addAttributeModifier(
                Attributes.ARMOR,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "life_seizure_armor"),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                (i) -> Math.max(-1.0, -0.55 * (i + 1))
        );
        // Knockback resistance is fully removed from amplifier 1 up: -0.75 at amplifier 0, then
        // -1.5 clamped to -1.0.
        this.addAttributeModifier(
                Attributes.KNOCKBACK_RESISTANCE,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "life_seizure_grip"),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                (i) -> Math.max(-1.0, -0.75 * (i + 1))
        );
        // Uses the plain-amount overload instead of a per-amplifier function, and the positive 1.5
        // raises the magic cost rather than lowering it.
        this.addAttributeModifier(
                TensuraAttributes.MAGIC_COST_MULTIPLIER,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "life_seizure_cost"),
                1.5,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        this.addAttributeModifier(
                TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "life_seizure_mp_regen"),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                (i) -> Math.max(-1.0, -0.95 * (i + 1))
        );
        this.addAttributeModifier(
                TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "life_seizure_aura_regen"),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                (i) -> Math.max(-1.0, -0.85 * (i + 1))
        );
        this.addAttributeModifier(
                TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "life_seizure_spiritual_regen"),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                (i) -> Math.max(-1.0, -0.85 * (i + 1))
        );
        // This and the chant-speed entry reach -1.0 already at amplifier 0, so both stats are
        // zeroed at every level.
        this.addAttributeModifier(
                TensuraAttributes.PRESENCE_CONCEALMENT,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "life_seizure_revealed"),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                (i) -> Math.max(-1.0, -1.0 * (i + 1))
        );
        this.addAttributeModifier(
                TensuraAttributes.CHANT_SPEED,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "life_seizure_chant_speed"),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                (i) -> Math.max(-1.0, -1.0 * (i + 1))
        );
    }

    @Override
    public boolean isDurationEffectTick(int duration, int amplifier) {
        // Fires when the remaining duration is a multiple of 20 ticks, about once per second.
        return duration % 20 == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        int level = amplifier + 1;
        float max = entity.getMaxHealth();
        // Damage is a level-based flat part plus 4% of max health, capped at 30% of max health. At
        // level 1, 20 max health gives min(6, 15.8) = 6, while 200 max health gives min(60, 23) =
        // 23.
        float damage = Math.min(max * 0.30F, 8.0F + (float) (level * 7) + max * 0.04F);

        double stolenMagicule = 0.0;
        double stolenSpiritual = 0.0;
        double stolenAura = 0.0;
        boolean hollowed = false;

        // The drain values stay zero if the existence lookup throws, so the pulse still deals
        // damage but passes on nothing from the pools. A throw after they are computed leaves them
        // set.
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);

            double magicule = existence.getMagicule();
            double spiritual = existence.getSpiritualHealth();
            double aura = existence.getAura();

            // Takes whichever is larger, a percentage that grows with level or a flat minimum. At
            // level 1, 100000 magicule gives max(1500, 7000) = 7000 stolen.
            stolenMagicule = Math.max(1500.0 * level, magicule * (0.050 + 0.020 * level));
            stolenSpiritual = Math.max(1000.0 * level, spiritual * (0.040 + 0.015 * level));
            stolenAura = Math.max(1000.0 * level, aura * (0.040 + 0.015 * level));

            // Victims at or below 35% health lose 75% more of each pool and take an extra 5% of
            // max health as damage.
            if (entity.getHealth() <= entity.getMaxHealth() * 0.35F) {
                stolenMagicule *= 1.75;
                stolenSpiritual *= 1.75;
                stolenAura *= 1.75;
                damage += entity.getMaxHealth() * 0.05F;
            }

            // Pools are floored at zero, so a steal larger than the pool empties it. The stolen
            // values passed on later are reduced to what was actually there.
            stolenMagicule = Math.min(stolenMagicule, Math.max(0.0, magicule));
            stolenSpiritual = Math.min(stolenSpiritual, Math.max(0.0, spiritual));
            stolenAura = Math.min(stolenAura, Math.max(0.0, aura));
            existence.setMagicule(Math.max(0.0, magicule - stolenMagicule));
            existence.setSpiritualHealth(Math.max(0.0, spiritual - stolenSpiritual));
            existence.setAura(Math.max(0.0, aura - stolenAura));

            // Only empty magicule or empty spiritual health counts as hollowed; empty aura alone
            // does not.
            hollowed = existence.getMagicule() <= 0.0 || existence.getSpiritualHealth() <= 0.0;
            if (hollowed) {
                damage += entity.getMaxHealth() * 0.10F;
            }

            existence.markDirty();
        } catch (Throwable ignored) {
        }

        // The summons below are fed from this computed damage, not from the health actually lost
        // after any reductions.
        entity.hurt(entity.damageSources().magic(), damage);

        // Pulling, feeding and particles run only on the server side.
        if (entity.level() instanceof ServerLevel serverLevel) {
            LivingEntity feeder = findNearestNaberius(entity, serverLevel);
            // amplifier + 1 is the same level as above, so level 1 pulls with a strength of 0.23.
            if (feeder != null) pullToward(entity, feeder, amplifier + 1);

            feedNearbyNaberius(
                    entity,
                    serverLevel,
                    damage,
                    stolenMagicule,
                    stolenSpiritual,
                    stolenAura,
                    hollowed
            );

            // Hollowed victims emit twice as many soul particles.
            serverLevel.sendParticles(
                    ParticleTypes.SOUL,
                    entity.getX(),
                    entity.getY() + entity.getBbHeight() * 0.5,
                    entity.getZ(),
                    hollowed ? 24 : 12,
                    entity.getBbWidth() * 0.60,
                    entity.getBbHeight() * 0.40,
                    entity.getBbWidth() * 0.60,
                    0.035
            );
        }

        return true;
    }

    private LivingEntity findNearestNaberius(LivingEntity victim, ServerLevel level) {
        AABB box = victim.getBoundingBox().inflate(32.0);
        LivingEntity nearest = null;
        // Compares squared distances, which avoids square roots. Returns null when no living
        // summon is inside the 32-block box.
        double best = Double.MAX_VALUE;
        for (LivingEntity living : level.getEntitiesOfClass(
                LivingEntity.class,
                box,
                e -> e.isAlive() && NaberiusSkill.isNaberiusSummon(e)
        )) {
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
        // Skips near-zero offsets, where normalize would give no usable direction.
        if (vec.lengthSqr() > 0.001) {
            Vec3 pull = vec.normalize().scale(0.18 + level * 0.05);
            // Keeps 35% of the current horizontal motion and 15% of the vertical motion. It then
            // adds the horizontal pull and a small 0.04 upward push.
            victim.setDeltaMovement(victim.getDeltaMovement().multiply(0.35, 0.15, 0.35).add(pull.x, 0.04, pull.z));
            // Flags the entity so its changed motion is sent to clients.
            victim.hurtMarked = true;
        }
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
        AABB box = victim.getBoundingBox().inflate(32.0);

        // Every living summon in range is fed, not only the one the victim was pulled toward.
        for (LivingEntity living : level.getEntitiesOfClass(
                LivingEntity.class,
                box,
                e -> e.isAlive() && NaberiusSkill.isNaberiusSummon(e)
        )) {
            // Heals at least 10, or else 150% of the pulse damage (250% if hollowed).
            living.heal(Math.max(10.0F, damage * (hollowed ? 2.50F : 1.50F)));

            try {
                IExistence ex = TensuraStorages.getExistenceFrom(living);
                // Each summon gains 25% of every stolen amount (40% if hollowed), so the total
                // handed out grows with the number of summons in range.
                ex.setMagicule(ex.getMagicule() + magicule * (hollowed ? 0.40 : 0.25));
                ex.setSpiritualHealth(ex.getSpiritualHealth() + spiritual * (hollowed ? 0.40 : 0.25));
                ex.setAura(ex.getAura() + aura * (hollowed ? 0.40 : 0.25));
                ex.markDirty();
            } catch (Throwable ignored) {
            }

            // Owners are looked up among online players only. They gain 10% (18% if hollowed) per
            // summon, so three summons in range give one owner 30% of each stolen amount.
            UUID ownerId = NaberiusSkill.getNaberiusOwnerUUID(living);
            if (ownerId != null) {
                ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
                if (owner != null) {
                    try {
                        IExistence ownerEx = TensuraStorages.getExistenceFrom(owner);
                        ownerEx.setMagicule(ownerEx.getMagicule() + magicule * (hollowed ? 0.18 : 0.10));
                        ownerEx.setSpiritualHealth(ownerEx.getSpiritualHealth() + spiritual * (hollowed ? 0.18 : 0.10));
                        ownerEx.setAura(ownerEx.getAura() + aura * (hollowed ? 0.18 : 0.10));
                        ownerEx.markDirty();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }
}
