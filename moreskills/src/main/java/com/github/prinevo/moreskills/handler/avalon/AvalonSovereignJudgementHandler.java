/*
 * Runs a held beam skill on the server: activation traces a ray from the entity's eyes, and each
 * held tick re-aims it, damages enemies near the ray and records where it strikes block surfaces
 * as a trail. Per-entity beam state lives in the static ACTIVE map, shared by every handler
 * instance and keyed by entity UUID. Releasing the key, or tick noticing that holding stopped,
 * removes the state and calls finish, which erupts damage along the recorded trail and starts the
 * cooldown. VFX payloads and sounds are sent at each stage.
 */
package com.github.prinevo.moreskills.handler.avalon;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.AvalonSovereignJudgementVfxPayload;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class AvalonSovereignJudgementHandler implements AvalonSovereignModeHandler {
    /**
     * Holds at most one beam per entity; an entry exists from activate until release, the
     * tick-based finish, death or cleanup.
     */
    private static final Map<UUID, BeamState> ACTIVE = new HashMap<>();
    private static final int AIM_INTERVAL = 2;
    private static final int DAMAGE_INTERVAL = 8;
    private static final int MASTERY_INTERVAL = 60;
    private static final int MAX_TRAIL_POINTS = 56;
    private static final int MAX_INSERTED_POINTS_PER_SAMPLE = 4;
    /**
     * 2400 ticks, two minutes at the standard 20 ticks per second, applied in finish to the mode
     * the beam was started in.
     */
    private static final int COOLDOWN_TICKS = 40 * 60;
    /**
     * Minimum distance between recorded trail points, and also the step used to split larger jumps
     * into several points.
     */
    private static final double TRAIL_POINT_SPACING = 2.0D;
    private static final double BEAM_RADIUS = 8.5D;
    private static final double ERUPTION_RADIUS = 12.0D;
    private static final double ERUPTION_HEIGHT = 42.0D;
    private static final double TERMINAL_RADIUS = 24.0D;
    private static final float BEAM_DAMAGE_FACTOR = 0.90F;
    private static final float ERUPTION_DAMAGE_FACTOR = 6.00F;

    @Override public String name() { return "Judgement"; }
    @Override public double magiculeCost(final LivingEntity entity, final ManasSkillInstance instance) { return MoreSkillsConfigs.GRAND.avalon.sovereignJudgementCost.get(); }

    @Override
    public void activate(final ManasSkillInstance instance, final LivingEntity entity, final int topMode) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (instance.getCoolDown(topMode) > 0) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, topMode)) return;
        // A beam already running for this entity is dropped with only its stop visual, so it gets
        // no eruption and sets no cooldown.
        BeamState previous = ACTIVE.remove(entity.getUUID());
        if (previous != null) stopVisual(level, entity, previous);
        BeamState state = new BeamState(topMode, entity.tickCount); ACTIVE.put(entity.getUUID(), state);
        // The first trace happens right away, so the beam has a ray and, if it hit a block, a
        // first trail point before any held tick.
        BeamRay ray = trace(level, entity, MoreSkillsConfigs.GRAND.avalon.sovereignJudgementRange.get()); state.lastRay = ray;
        AvalonSovereignJudgementVfxPayload.send(level, entity, null, ray.start, ray.end, 12.0F, 14, 0);
        sampleTrail(level, entity, state, ray);
        level.playSound(null, entity.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 6.2F, 1.36F);
        level.playSound(null, entity.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 5.8F, 1.24F);
        level.playSound(null, entity.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 4.2F, 1.68F);
        entity.swing(InteractionHand.MAIN_HAND, true);
    }

    @Override
    public boolean onHeld(final ManasSkillInstance instance, final LivingEntity entity, final int heldTicks, final int topMode) {
        if (entity.level().isClientSide()) return true;
        if (!(entity.level() instanceof ServerLevel level)) return false;
        // With no beam in this same mode nothing is updated and false is returned.
        BeamState state = ACTIVE.get(entity.getUUID()); if (state == null || state.mode != topMode) return false;
        // Refreshing lastHeldTick on each held tick is what keeps tick from finishing the beam.
        state.lastHeldTick = entity.tickCount;
        // Re-aims every 2 held ticks, including heldTicks 0.
        if (heldTicks % AIM_INTERVAL == 0) {
            BeamRay ray = trace(level, entity, MoreSkillsConfigs.GRAND.avalon.sovereignJudgementRange.get()); state.lastRay = ray;
            AvalonSovereignJudgementVfxPayload.send(level, entity, null, ray.start, ray.end, 12.0F, 14, 0);
            sampleTrail(level, entity, state, ray);
        }
        // Damage pulses every 8 held ticks (8, 16, ...) along the most recent aimed ray, and
        // mastery every 60; heldTicks 0 is skipped for both.
        if (heldTicks > 0 && heldTicks % DAMAGE_INTERVAL == 0 && state.lastRay != null) damageBeam(level, entity, instance, state, state.lastRay);
        if (heldTicks > 0 && heldTicks % MASTERY_INTERVAL == 0) instance.addMasteryPoint(entity);
        return true;
    }

    @Override
    public void onRelease(final ManasSkillInstance instance, final LivingEntity entity, final int heldTicks, final int keyNumber, final int topMode) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Taking the state out of the map first means the beam finishes once, whether release or
        // tick reaches it first.
        BeamState state = ACTIVE.remove(entity.getUUID()); if (state == null) return;
        finish(level, entity, instance, state);
    }

    @Override
    public void tick(final ManasSkillInstance instance, final LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        BeamState state = ACTIVE.get(entity.getUUID()); if (state == null) return;
        // A dead or removed entity loses its beam without finish, so no eruption, cooldown or
        // mastery point.
        if (!entity.isAlive() || entity.isRemoved()) { ACTIVE.remove(entity.getUUID()); return; }
        // The beam ends once the key has not been held for more than 3 ticks.
        if (entity.tickCount - state.lastHeldTick <= 3) return;
        // Removing with the expected state fails if the entry was already taken or replaced, which
        // keeps finish from running twice for one beam.
        if (!ACTIVE.remove(entity.getUUID(), state)) return;
        finish(level, entity, instance, state);
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(final ManasSkillInstance instance, final LivingEntity entity, final int keyNumber, final int topMode) {
        // True only while a beam started in this same mode is active.
        BeamState state = ACTIVE.get(entity.getUUID());
        return state != null && state.mode == topMode;
    }

    @Override public void cleanup(final LivingEntity entity) { ACTIVE.remove(entity.getUUID()); }

    /**
     * Expects the state to be out of ACTIVE already; the stop point falls back to the eye when no
     * ray was ever traced. The eruption needs at least two trail points, but the closing VFX,
     * sounds, cooldown and mastery point happen regardless.
     */
    private static void finish(final ServerLevel level, final LivingEntity entity, final ManasSkillInstance instance, final BeamState state) {
        BeamRay ray = state.lastRay; Vec3 stop = ray == null ? RoyalSkillSupport.eye(entity) : ray.end;
        stopVisual(level, entity, state);
        if (state.trail.size() >= 2) eruptTrail(level, entity, instance, state);
        AvalonSovereignJudgementVfxPayload.send(level, entity, null, stop, stop, (float)ERUPTION_RADIUS * 1.50F, 90, 4);
        level.playSound(null, stop.x, stop.y, stop.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 12.0F, 0.52F);
        level.playSound(null, stop.x, stop.y, stop.z, SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 11.0F, 0.66F);
        level.playSound(null, stop.x, stop.y, stop.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 8.0F, 1.18F);
        instance.setCoolDown(COOLDOWN_TICKS, state.mode); instance.addMasteryPoint(entity); instance.markDirty();
    }

    private static void stopVisual(final ServerLevel level, final LivingEntity entity, final BeamState state) {
        BeamRay ray = state.lastRay; Vec3 stop = ray == null ? RoyalSkillSupport.eye(entity) : ray.end;
        AvalonSovereignJudgementVfxPayload.send(level, entity, null, stop, stop, 1.0F, 4, 3);
    }

    /**
     * Casts from 1.35 blocks ahead of the eye along the normalised look direction, clipping
     * against block colliders and ignoring fluids; a zero-length look vector falls back to +Z.
     * surface is set only on a block hit, lifted 0.055 above the hit point, and stays null when
     * the ray reaches full range.
     */
    private static BeamRay trace(final ServerLevel level, final LivingEntity entity, final double range) {
        Vec3 look = entity.getLookAngle(); if (look.lengthSqr() < 1.0E-8D) look = new Vec3(0.0D, 0.0D, 1.0D); look = look.normalize();
        Vec3 start = RoyalSkillSupport.eye(entity).add(look.scale(1.35D));
        Vec3 rawEnd = start.add(look.scale(range));
        BlockHitResult hit = level.clip(new ClipContext(start, rawEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        Vec3 end = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : rawEnd;
        Vec3 surface = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().add(0.0D, 0.055D, 0.0D) : null;
        return new BeamRay(start, end, surface);
    }

    private static void sampleTrail(final ServerLevel level, final LivingEntity entity, final BeamState state, final BeamRay ray) {
        // Rays that hit no block add nothing to the trail.
        if (ray.surface == null) return;
        Vec3 point = ray.surface;
        if (state.trail.isEmpty()) {
            state.trail.add(point); state.lastTrailPoint = point;
            AvalonSovereignJudgementVfxPayload.send(level, entity, null, point, point, 4.8F, 180, 1);
            return;
        }
        // Spacing is measured from the last accepted point, not the last sample, so several short
        // moves add up until together they pass 2 blocks.
        Vec3 last = state.lastTrailPoint; double distance = last.distanceTo(point); if (distance < TRAIL_POINT_SPACING) return;
        // Example: a 5-block jump gives ceil(5 / 2) = 3 points at a third, two thirds and all of
        // the way; a 10-block jump would give 5 but is capped at 4, spaced 2.5 apart.
        int inserts = Math.min(MAX_INSERTED_POINTS_PER_SAMPLE, Math.max(1, (int)Math.ceil(distance / TRAIL_POINT_SPACING)));
        // Once the trail holds 56 points no more are added, though lastTrailPoint still moves on
        // to the newest sample.
        for (int i = 1; i <= inserts && state.trail.size() < MAX_TRAIL_POINTS; i++) {
            Vec3 next = last.lerp(point, i / (double)inserts); Vec3 previous = state.trail.get(state.trail.size() - 1);
            state.trail.add(next);
            AvalonSovereignJudgementVfxPayload.send(level, entity, null, previous, next, 4.8F, 180, 1);
        }
        state.lastTrailPoint = point;
    }

    private static void damageBeam(final ServerLevel level, final LivingEntity owner, final ManasSkillInstance instance,
            final BeamState state, final BeamRay ray) {
        // Broad-phase box around the ray, padded by the beam radius plus 1.5; the exact test below
        // is the distance from the target's mid-height to the ray segment.
        AABB box = new AABB(ray.start, ray.end).inflate(BEAM_RADIUS + 1.5D);
        float configured = MoreSkillsConfigs.GRAND.avalon.sovereignJudgementDamage.get().floatValue();
        // Example: a configured damage of 100 gives 90 per pulse, split as 54 holy then 36 light;
        // the light hit is skipped if the holy hit killed the target.
        float pulseDamage = configured * BEAM_DAMAGE_FACTOR;
        DamageSource holy = RoyalSkillSupport.authoritySource(owner, instance, state.mode, TensuraDamageTypes.HOLY_DAMAGE);
        DamageSource light = RoyalSkillSupport.authoritySource(owner, instance, state.mode, TensuraDamageTypes.LIGHT_ELEMENTAL);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, living -> RoyalSkillSupport.validEnemy(owner, living))) {
            Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
            if (RoyalSkillSupport.distanceToSegment(center, ray.start, ray.end) > BEAM_RADIUS + target.getBbWidth() * 0.5D) continue;
            RoyalSkillSupport.unavoidableDamage(target, holy, pulseDamage * 0.60F);
            if (target.isAlive()) RoyalSkillSupport.unavoidableDamage(target, light, pulseDamage * 0.40F);
            RoyalSkillSupport.markCombat(owner, target);
        }
    }

    /**
     * Total eruption damage is six times the configured damage, scaled per target by how close it
     * is to the trail horizontally and raised near the trail's last point.
     */
    private static void eruptTrail(final ServerLevel level, final LivingEntity owner, final ManasSkillInstance instance, final BeamState state) {
        List<Vec3> trail = state.trail; if (trail.size() < 2) return;
        float configured = MoreSkillsConfigs.GRAND.avalon.sovereignJudgementDamage.get().floatValue();
        float totalDamage = configured * ERUPTION_DAMAGE_FACTOR;
        DamageSource holy = RoyalSkillSupport.authoritySource(owner, instance, state.mode, TensuraDamageTypes.HOLY_DAMAGE);
        DamageSource light = RoyalSkillSupport.authoritySource(owner, instance, state.mode, TensuraDamageTypes.LIGHT_ELEMENTAL);
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (Vec3 point : trail) {
            minX = Math.min(minX, point.x); minY = Math.min(minY, point.y); minZ = Math.min(minZ, point.z);
            // The top bound reaches 42 above the highest point and the bottom 3 below the lowest,
            // and the whole box is then widened by 14 on every side.
            maxX = Math.max(maxX, point.x); maxY = Math.max(maxY, point.y + ERUPTION_HEIGHT); maxZ = Math.max(maxZ, point.z);
        }
        AABB area = new AABB(minX, minY - 3.0D, minZ, maxX, maxY, maxZ).inflate(ERUPTION_RADIUS + 2.0D);
        Vec3 terminal = trail.get(trail.size() - 1);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, living -> RoyalSkillSupport.validEnemy(owner, living))) {
            Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
            // Closeness uses only X and Z, so height is limited only by the search box.
            double nearest = distanceToTrailXZ(center, trail);
            if (nearest > ERUPTION_RADIUS + target.getBbWidth() * 0.5D) continue;
            // edge falls from 1 on the trail line to a floor of 0.55, reached 5.4 blocks out.
            // Example with configured damage 100 (total 600): a target on the trail takes 600 ×
            // (0.70 + 0.45) = 690, or 1207.5 within 24 blocks of the terminal point; at the floor
            // it takes 600 × 0.9475 = 568.5.
            float edge = (float)Math.max(0.55D, 1.0D - nearest / Math.max(ERUPTION_RADIUS, 0.001D));
            float terminalBonus = center.distanceToSqr(terminal) <= TERMINAL_RADIUS * TERMINAL_RADIUS ? 1.75F : 1.0F;
            float damage = totalDamage * (0.70F + edge * 0.45F) * terminalBonus;
            RoyalSkillSupport.unavoidableDamage(target, holy, damage * 0.60F);
            if (target.isAlive()) RoyalSkillSupport.unavoidableDamage(target, light, damage * 0.40F);
            RoyalSkillSupport.markCombat(owner, target);
        }
        int last = trail.size() - 1;
        // Draws one eruption segment per pair of points two apart (0→2, 2→4, ...), the last one
        // clamped to the final point; segments under 0.2 blocks (0.04 squared) are skipped.
        for (int i = 0; i < last; i += 2) {
            Vec3 a = trail.get(i); Vec3 b = trail.get(Math.min(i + 2, last)); if (a.distanceToSqr(b) < 0.04D) continue;
            AvalonSovereignJudgementVfxPayload.send(level, owner, null, a, b, 10.0F, 92, 2);
        }
    }

    /**
     * Returns the smallest horizontal distance from point to any trail segment, projecting onto
     * each segment with t clamped to [0, 1] so segment ends count as points; a zero-length segment
     * uses its start. Fewer than two points leaves Double.MAX_VALUE.
     */
    private static double distanceToTrailXZ(final Vec3 point, final List<Vec3> trail) {
        double best = Double.MAX_VALUE;
        for (int i = 0; i < trail.size() - 1; i++) {
            Vec3 a = trail.get(i), b = trail.get(i + 1); double dx = b.x - a.x, dz = b.z - a.z;
            double len = dx * dx + dz * dz;
            double t = len <= 1.0E-8D ? 0.0D : ((point.x - a.x) * dx + (point.z - a.z) * dz) / len;
            t = Math.max(0.0D, Math.min(1.0D, t));
            double px = a.x + dx * t, pz = a.z + dz * t;
            double ox = point.x - px, oz = point.z - pz; best = Math.min(best, Math.sqrt(ox * ox + oz * oz));
        }
        return best;
    }

    /**
     * Mutable per-beam record: mode fixes which mode's cooldown finish sets, and the trail is only
     * ever appended to.
     */
    private static final class BeamState {
        private final int mode; private final List<Vec3> trail = new ArrayList<>();
        private BeamRay lastRay; private Vec3 lastTrailPoint; private int lastHeldTick;
        private BeamState(final int mode, final int lastHeldTick) { this.mode = mode; this.lastHeldTick = lastHeldTick; }
    }
    /**
     * One traced ray; surface is null unless the ray hit a block.
     */
    private static final class BeamRay {
        private final Vec3 start, end, surface;
        private BeamRay(final Vec3 start, final Vec3 end, final Vec3 surface) { this.start = start; this.end = end; this.surface = surface; }
    }
}
