/*
 * Charges a holy strike on the nearest hostile target and releases it after a configured delay. A
 * key press picks a target and saves the pillar position, remaining ticks, mode and target id in
 * the skill tag, then pins the target in place. Each tick counts down and re-pins the target, and
 * every 20 ticks it plays rising sounds and visuals. At zero it damages the area around the saved
 * pillar, clears the tag and sets the cooldown. The static CHARGING set ties the stored target id
 * to the current server run.
 */
package com.github.prinevo.moreskills.handler.avalon;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.AvalonDivineDisintegrationVfxPayload;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AvalonDivineDisintegrationHandler implements AvalonModeHandler {
    private static final String ACTIVE = "AvalonDivineDisintegrationActive";
    private static final String TICKS = "AvalonDivineDisintegrationTicks";
    private static final String X = "AvalonDivineDisintegrationX";
    private static final String Y = "AvalonDivineDisintegrationY";
    private static final String Z = "AvalonDivineDisintegrationZ";
    private static final String MODE = "AvalonDivineDisintegrationMode";
    private static final String TARGET = "AvalonDivineDisintegrationTarget";
    /**
     * Casters whose charge began in this server run. The stored entity id names the target only
     * within that run; after a restart it may name an unrelated entity, so it is not looked up.
     */
    private static final Set<UUID> CHARGING = new HashSet<>();

    @Override
    public String modeId() {
        return "avalon_god_of_eternal_kingdom.divine_disintegration";
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return MoreSkillsConfigs.GRAND.avalon.divineDisintegrationCost.get();
    }

    @Override
    public void activate(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // A charge already in progress blocks a second one, so the saved pillar and tick count are
        // never overwritten mid-charge.
        if (tag.getBoolean(ACTIVE)) {
            return;
        }
        // With no valid target within range, this returns before the energy check and before any
        // state or cooldown is set.
        LivingEntity target = nearestTarget(level, entity, 160D);
        if (target == null) {
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        // The pillar sits at the target's mid-height, and lockTarget subtracts the same half
        // height. A target of height 2 standing at y 64 gives a pillar at 65 and is pinned back
        // with its feet at 64.
        Vec3 pillar = target.position().add(0D, target.getBbHeight() * 0.5D, 0D);
        int charge = MoreSkillsConfigs.GRAND.avalon.divineDisintegrationChargeTicks.get();
        tag.putBoolean(ACTIVE, true);
        tag.putInt(TICKS, charge);
        tag.putDouble(X, pillar.x);
        tag.putDouble(Y, pillar.y);
        tag.putDouble(Z, pillar.z);
        tag.putInt(MODE, mode);
        // Only the entity id is stored, so a target that unloads or despawns, or a charge carried
        // over a restart, resolves to null later, and the strike still lands on the saved pillar.
        tag.putInt(TARGET, target.getId());
        // Marks the caster so that tick looks up the stored id. The set lives only in memory, so
        // after a restart it is empty and the id is ignored.
        CHARGING.add(entity.getUUID());
        instance.markDirty();
        lockTarget(target, pillar);
        AvalonDivineDisintegrationVfxPayload.send(level, entity, target, pillar.add(0D, 220D, 0D),
                pillar, visualRadius(), charge, 0);
        level.playSound(null, target.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS,
                5.0f, 0.22f);
        level.playSound(null, target.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 4.0f, 0.72f);
        entity.swing(InteractionHand.MAIN_HAND, true);
    }

    @Override
    public void tick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(ACTIVE)) {
            return;
        }
        // ticks drops below zero only if the configured charge was zero or less. The first tick
        // then fires the strike at once and never reaches the progress division.
        int ticks = tag.getInt(TICKS) - 1;
        tag.putInt(TICKS, ticks);
        Vec3 pillar = new Vec3(tag.getDouble(X), tag.getDouble(Y), tag.getDouble(Z));
        LivingEntity targetEntity = CHARGING.contains(entity.getUUID()) ? resolveTarget(level, tag.getInt(TARGET)) : null;
        // Re-pinning every tick undoes any knockback or movement between ticks. A dead or
        // unresolved target leaves the pillar where it was, and the strike still lands there.
        if (targetEntity != null && targetEntity.isAlive()) {
            lockTarget(targetEntity, pillar);
        }
        if (ticks > 0) {
            if (ticks % 20 == 0) {
                // progress rises from 0 toward 1 as the charge runs out. With a 100-tick charge,
                // ticks 40 gives 0.6, so the beacon pitch is 0.32 + 0.6 × 1.55 = 1.25.
                float progress = 1.0f - (ticks / (float) (int) MoreSkillsConfigs.GRAND.avalon.divineDisintegrationChargeTicks.get());
                level.playSound(null, pillar.x, pillar.y, pillar.z, SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS,
                        4.8f, 0.32f + progress * 1.55f);
                level.playSound(null, pillar.x, pillar.y, pillar.z, SoundEvents.END_PORTAL_FRAME_FILL, SoundSource.PLAYERS,
                        2.8f, 0.45f + progress * 0.55f);
                AvalonDivineDisintegrationVfxPayload.send(level, entity, targetEntity, pillar.add(0D, 220D, 0D),
                        pillar, visualRadius(), 24, 2);
            }
            // The tag is marked dirty only on these 20-tick steps, not on every decrement.
            if (ticks % 20 == 0) {
                instance.markDirty();
            }
            return;
        }
        int mode = tag.getInt(MODE);
        float damage = MoreSkillsConfigs.GRAND.avalon.divineDisintegrationDamage.get().floatValue();
        double radius = MoreSkillsConfigs.GRAND.avalon.divineDisintegrationRadius.get();
        // Damage is split 60/40 between holy and disintegration types over the same radius, so a
        // configured 100 deals 60 and 40.
        RoyalSkillSupport.damageArea(entity, instance, mode, pillar, radius, damage * 0.6f, TensuraDamageTypes.HOLY_DAMAGE);
        RoyalSkillSupport.damageArea(entity, instance, mode, pillar, radius, damage * 0.4f, TensuraDamageTypes.DISINTEGRATION);
        AvalonDivineDisintegrationVfxPayload.send(level, entity, targetEntity, pillar.add(0D, 220D, 0D),
                pillar, visualRadius(), 110, 1);
        level.playSound(null, pillar.x, pillar.y, pillar.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS,
                12.0f, 0.30f);
        level.playSound(null, pillar.x, pillar.y, pillar.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
                11.0f, 0.50f);
        level.playSound(null, pillar.x, pillar.y, pillar.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS,
                9.0f, 0.42f);
        // State is cleared in the same tick as the strike, so the next tick reads ACTIVE as false
        // and returns early, and a new press can start a fresh charge once the cooldown allows.
        clear(tag);
        CHARGING.remove(entity.getUUID());
        instance.setCoolDown(MoreSkillsConfigs.GRAND.avalon.divineDisintegrationCooldown.get(), mode);
        instance.addMasteryPoint(entity);
        instance.markDirty();
    }

    private static LivingEntity nearestTarget(ServerLevel level, LivingEntity caster, double radius) {
        AABB area = caster.getBoundingBox().inflate(radius);
        // Candidates must be a living mob or player other than the caster, not a spectator, not an
        // ally according to RoyalSkillSupport and not an invulnerable player. The closest by
        // squared distance wins, and an empty result gives null.
        return level.getEntitiesOfClass(LivingEntity.class, area, target -> target != caster
                        && (target instanceof Mob || target instanceof Player)
                        && target.isAlive()
                        && !target.isSpectator()
                        && !RoyalSkillSupport.isAlly(caster, target)
                        && !(target instanceof Player player && player.getAbilities().invulnerable))
                .stream()
                .min(Comparator.comparingDouble(target -> caster.distanceToSqr(target)))
                .orElse(null);
    }

    private static LivingEntity resolveTarget(ServerLevel level, int id) {
        Entity entity = level.getEntity(id);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Motion is zeroed before and after the teleport, fall distance is reset and mob navigation is
     * stopped. This keeps the pinned target from drifting, walking off or building up fall
     * distance while it is held at the pillar.
     */
    private static void lockTarget(LivingEntity target, Vec3 center) {
        double y = center.y - target.getBbHeight() * 0.5D;
        target.setDeltaMovement(Vec3.ZERO);
        target.fallDistance = 0f;
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
        }
        target.teleportTo(center.x, y, center.z);
        target.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Removes every key that activate writes, so a later getBoolean(ACTIVE) reads false and no
     * stale target id remains.
     */
    private static void clear(CompoundTag tag) {
        tag.remove(ACTIVE);
        tag.remove(TICKS);
        tag.remove(X);
        tag.remove(Y);
        tag.remove(Z);
        tag.remove(MODE);
        tag.remove(TARGET);
    }

    private static float visualRadius() {
        // Visuals use twice the damage radius, so a radius of 6 gives 12. The Double config value
        // is unboxed to double before it is narrowed to float.
        return (float) (double) MoreSkillsConfigs.GRAND.avalon.divineDisintegrationRadius.get() * 2.0f;
    }
}
