/*
 * Runs an aimed light beam that lasts while the key is held, with state kept per entity UUID in
 * one shared static map. activate creates a BeamState and traces the first ray. onHeld re-aims
 * every 2 held ticks, damages along the latest ray every 6 and grants mastery every 40. Each trace
 * that hits a block surface extends a ground trail of points. The beam ends through onRelease, or
 * through tick once held reports stop; both remove the state and call finish, which erupts the
 * trail and sets the cooldown, while cleanup only drops the state.
 */
package com.github.prinevo.moreskills.handler.arthur;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.ArthurLightDominationVfxPayload;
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

public final class ArthurLightDominationHandler implements ArthurModeHandler {
    /**
     * One beam per entity UUID. A new activate overwrites any existing state without finishing it,
     * and the map is static, so every instance of this handler shares it.
     */
    private static final Map<UUID, BeamState> ACTIVE = new HashMap<>();
    private static final int AIM_INTERVAL = 2;
    private static final int DAMAGE_INTERVAL = 6;
    private static final int MASTERY_INTERVAL = 40;
    /**
     * Once the trail holds 72 points, later samples add nothing, but lastTrailPoint still moves.
     */
    private static final int MAX_TRAIL_POINTS = 72;
    private static final int MAX_INSERTED_POINTS_PER_SAMPLE = 6;
    private static final double TRAIL_POINT_SPACING = 1.35D;
    private static final double BEAM_RADIUS = 3.4D;
    private static final double ERUPTION_RADIUS = 4.8D;
    private static final double ERUPTION_HEIGHT = 18.0D;
    /**
     * Both factors scale the same configured damage. For example, configured 20 gives 6 per beam
     * pulse and an eruption total of 40, of which each target takes half, which is 20.
     */
    private static final float BEAM_DAMAGE_FACTOR = 0.30F;
    private static final float ERUPTION_DAMAGE_FACTOR = 2.0F;

    @Override
    public String modeId() {
        return "arthur_once_and_future_king.light_domination";
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return MoreSkillsConfigs.GRAND.arthur.lightDominationCost.get();
    }

    @Override
    public void activate(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Work happens only on the server. If the entity is on cooldown or out of energy, no state
        // is stored, so later onHeld calls return false.
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (instance.getCoolDown(mode) > 0 || EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        // lastHeldTick is seeded with the current tick so that tick does not finish the beam
        // before the first onHeld arrives.
        BeamState state = new BeamState(mode, entity.tickCount);
        ACTIVE.put(entity.getUUID(), state);

        BeamRay ray = trace(level, entity, MoreSkillsConfigs.GRAND.arthur.lightDominationRange.get());
        state.lastRay = ray;
        ArthurLightDominationVfxPayload.send(level, entity, null, ray.start, ray.end, 6.6F, 12, 0);
        sampleTrail(level, entity, state, ray);

        level.playSound(null, entity.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 3.8F, 1.72F);
        level.playSound(null, entity.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 2.8F, 1.62F);
        entity.swing(InteractionHand.MAIN_HAND, true);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // On the client this returns true without touching state, because beam state exists only
        // on the server.
        if (entity.level().isClientSide()) return true;
        if (!(entity.level() instanceof ServerLevel level)) return false;
        BeamState state = ACTIVE.get(entity.getUUID());
        // No state means activate bailed out or the beam already finished. A different mode means
        // the hold belongs to another mode.
        if (state == null || state.mode != mode) return false;

        // tick compares against this value to detect that holding has stopped.
        state.lastHeldTick = entity.tickCount;
        if (heldTicks % AIM_INTERVAL == 0) {
            BeamRay ray = trace(level, entity, MoreSkillsConfigs.GRAND.arthur.lightDominationRange.get());
            state.lastRay = ray;
            ArthurLightDominationVfxPayload.send(level, entity, null, ray.start, ray.end, 6.6F, 12, 0);
            sampleTrail(level, entity, state, ray);
        }

        // heldTicks > 0 skips the first call. Because 6 is even, each damage pulse at 6, 12, 18
        // and so on uses a ray traced on the same tick.
        if (heldTicks > 0 && heldTicks % DAMAGE_INTERVAL == 0 && state.lastRay != null) {
            damageBeam(level, entity, instance, state, state.lastRay);
        }

        if (heldTicks > 0 && heldTicks % MASTERY_INTERVAL == 0) {
            instance.addMasteryPoint(entity);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Removing the state first means a later tick finds nothing and cannot finish the beam a
        // second time.
        BeamState state = ACTIVE.remove(entity.getUUID());
        if (state == null) return;
        finish(level, entity, instance, state);
    }

    @Override
    public void tick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        BeamState state = ACTIVE.get(entity.getUUID());
        if (state == null) return;
        // A dead or removed owner drops the beam without finish, so there is no eruption and no
        // cooldown is set.
        if (!entity.isAlive() || entity.isRemoved()) {
            ACTIVE.remove(entity.getUUID());
            return;
        }
        // Finish the beam once the key has not been reported as held for a few ticks
        if (entity.tickCount - state.lastHeldTick <= 3) return;
        // The two-argument remove only succeeds while the map still holds this exact state, so a
        // replaced beam is not finished.
        if (!ACTIVE.remove(entity.getUUID(), state)) return;
        finish(level, entity, instance, state);
    }

    /**
     * Finishes a beam whose state has already been removed from ACTIVE. It falls back to the eye
     * position when no ray was ever traced. Mastery is granted only when an eruption happens, but
     * the cooldown is always set.
     */
    private static void finish(ServerLevel level, LivingEntity entity, ManasSkillInstance instance, BeamState state) {
        BeamRay ray = state.lastRay;
        Vec3 stop = ray == null ? RoyalSkillSupport.eye(entity) : ray.end;
        ArthurLightDominationVfxPayload.send(level, entity, null, stop, stop, 1.0F, 4, 3);
        if (state.trail.size() >= 2) {
            eruptTrail(level, entity, instance, state);
            instance.addMasteryPoint(entity);
        }
        level.playSound(null, stop.x, stop.y, stop.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 5.0F, 1.28F);
        level.playSound(null, stop.x, stop.y, stop.z, SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 4.2F, 1.52F);
        instance.setCoolDown(MoreSkillsConfigs.GRAND.arthur.lightDominationCooldown.get(), state.mode);
        instance.markDirty();
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        return true;
    }

    @Override
    public void cleanup(LivingEntity entity) {
        ACTIVE.remove(entity.getUUID());
    }

    /**
     * A zero look vector falls back to +Z before normalizing. The ray starts 1.15 blocks ahead of
     * the eye and is clipped against block colliders, ignoring fluids, so the beam stops at the
     * first block. surface is set only on a block hit, 0.045 above the hit point, and it is null
     * in open air, which makes sampleTrail skip that sample.
     */
    private static BeamRay trace(ServerLevel level, LivingEntity entity, double range) {
        Vec3 look = entity.getLookAngle();
        if (look.lengthSqr() < 1.0E-8D) look = new Vec3(0.0D, 0.0D, 1.0D);
        look = look.normalize();
        Vec3 start = RoyalSkillSupport.eye(entity).add(look.scale(1.15D));
        Vec3 rawEnd = start.add(look.scale(range));
        BlockHitResult hit = level.clip(new ClipContext(start, rawEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        Vec3 end = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : rawEnd;
        Vec3 surface = hit.getType() == HitResult.Type.BLOCK
                ? hit.getLocation().add(0.0D, 0.045D, 0.0D)
                : null;
        return new BeamRay(start, end, look, surface);
    }

    /**
     * The first surface point seeds the trail. Later points closer than 1.35 to the last sampled
     * point are ignored. Farther points are filled with ceil(distance / 1.35) evenly spaced
     * points, capped at 6. For example, distance 4.0 gives 3 points at 1/3, 2/3 and the full way,
     * while distance 10 would need 8 and is capped to 6, spaced about 1.67 apart.
     */
    private static void sampleTrail(ServerLevel level, LivingEntity entity, BeamState state, BeamRay ray) {
        if (ray.surface == null) return;
        Vec3 point = ray.surface;
        if (state.trail.isEmpty()) {
            state.trail.add(point);
            state.lastTrailPoint = point;
            ArthurLightDominationVfxPayload.send(level, entity, null, point, point, 3.2F, 160, 1);
            return;
        }
        Vec3 last = state.lastTrailPoint;
        double distance = last.distanceTo(point);
        if (distance < TRAIL_POINT_SPACING) {
            return;
        }
        int inserts = Math.min(MAX_INSERTED_POINTS_PER_SAMPLE, Math.max(1, (int) Math.ceil(distance / TRAIL_POINT_SPACING)));
        for (int i = 1; i <= inserts && state.trail.size() < MAX_TRAIL_POINTS; i++) {
            Vec3 next = last.lerp(point, (double) i / inserts);
            Vec3 previous = state.trail.get(state.trail.size() - 1);
            state.trail.add(next);
            // Each new segment is drawn from the trail's current last entry, so the visual line
            // stays connected.
            ArthurLightDominationVfxPayload.send(level, entity, null, previous, next, 3.2F, 160, 1);
        }
        state.lastTrailPoint = point;
    }

    /**
     * A coarse box around the segment, padded by 4.9, gathers candidates. Each candidate is then
     * kept only if its body center lies within 3.4 plus half its width of the segment, for example
     * 3.7 for a width of 0.6.
     */
    private static void damageBeam(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, BeamState state, BeamRay ray) {
        AABB box = new AABB(ray.start, ray.end).inflate(BEAM_RADIUS + 1.5D);
        float configured = MoreSkillsConfigs.GRAND.arthur.lightDominationDamage.get().floatValue();
        float pulseDamage = configured * BEAM_DAMAGE_FACTOR;
        DamageSource source = RoyalSkillSupport.authoritySource(owner, instance, state.mode, TensuraDamageTypes.LIGHT_ELEMENTAL);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, living -> RoyalSkillSupport.validEnemy(owner, living))) {
            Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
            if (RoyalSkillSupport.distanceToSegment(center, ray.start, ray.end) > BEAM_RADIUS + target.getBbWidth() * 0.5D) continue;
            // Resetting invulnerableTime lets each 6-tick pulse land despite the hurt cooldown
            // from the previous hit.
            target.invulnerableTime = 0;
            target.hurt(source, pulseDamage);
            RoyalSkillSupport.markCombat(owner, target);
        }
    }

    /**
     * The bounding box spans the trail from 2 below up to 18 above each point and is then inflated
     * by 5.8. Hits are judged by horizontal distance to the trail only, so anything inside that
     * vertical span counts. Each target is hit once for half the total. Segments shorter than 0.2
     * blocks get no visual.
     */
    private static void eruptTrail(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, BeamState state) {
        List<Vec3> trail = state.trail;
        if (trail.size() < 2) return;

        float configured = MoreSkillsConfigs.GRAND.arthur.lightDominationDamage.get().floatValue();
        float totalDamage = configured * ERUPTION_DAMAGE_FACTOR;
        DamageSource source = RoyalSkillSupport.authoritySource(owner, instance, state.mode, TensuraDamageTypes.HOLY_DAMAGE);
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (Vec3 point : trail) {
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            minZ = Math.min(minZ, point.z);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y + ERUPTION_HEIGHT);
            maxZ = Math.max(maxZ, point.z);
        }
        AABB area = new AABB(minX, minY - 2.0D, minZ, maxX, maxY, maxZ).inflate(ERUPTION_RADIUS + 1.0D);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, living -> RoyalSkillSupport.validEnemy(owner, living))) {
            Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
            double nearest = distanceToTrailXZ(center, trail);
            if (nearest > ERUPTION_RADIUS + target.getBbWidth() * 0.5D) continue;
            target.invulnerableTime = 0;
            target.hurt(source, totalDamage * 0.5F);
            RoyalSkillSupport.markCombat(owner, target);
        }
        int last = trail.size() - 1;
        for (int i = 0; i < last; i++) {
            Vec3 a = trail.get(i);
            Vec3 b = trail.get(i + 1);
            if (a.distanceToSqr(b) < 0.04D) continue;
            ArthurLightDominationVfxPayload.send(level, owner, null, a, b, 5.2F, 72, 2);
        }
    }

    /**
     * Finds the smallest horizontal distance from the point to any trail segment by projecting it
     * onto each segment with t clamped to 0..1. A segment of near-zero length uses its start
     * point. With fewer than two points it returns Double.MAX_VALUE, and eruptTrail returns early
     * in that case.
     */
    private static double distanceToTrailXZ(Vec3 point, List<Vec3> trail) {
        double best = Double.MAX_VALUE;
        for (int i = 0; i < trail.size() - 1; i++) {
            Vec3 a = trail.get(i);
            Vec3 b = trail.get(i + 1);
            double ax = a.x;
            double az = a.z;
            double bx = b.x;
            double bz = b.z;
            double dx = bx - ax;
            double dz = bz - az;
            double len = dx * dx + dz * dz;
            double t = len <= 1.0E-8D ? 0.0D : ((point.x - ax) * dx + (point.z - az) * dz) / len;
            t = Math.max(0.0D, Math.min(1.0D, t));
            double px = ax + dx * t;
            double pz = az + dz * t;
            double ox = point.x - px;
            double oz = point.z - pz;
            best = Math.min(best, Math.sqrt(ox * ox + oz * oz));
        }
        return best;
    }

    private static final class BeamState {
        private final int mode;
        private final List<Vec3> trail = new ArrayList<>();
        private BeamRay lastRay;
        /**
         * This is the last sampled surface point. It can differ from the trail's final entry once
         * the length cap stops new insertions.
         */
        private Vec3 lastTrailPoint;
        private int lastHeldTick;

        private BeamState(int mode, int lastHeldTick) {
            this.mode = mode;
            this.lastHeldTick = lastHeldTick;
        }
    }

    private static final class BeamRay {
        private final Vec3 start;
        private final Vec3 end;
        private final Vec3 direction;
        /**
         * null when the trace reached full range without hitting a block.
         */
        private final Vec3 surface;

        private BeamRay(Vec3 start, Vec3 end, Vec3 direction, Vec3 surface) {
            this.start = start;
            this.end = end;
            this.direction = direction;
            this.surface = surface;
        }
    }
}
