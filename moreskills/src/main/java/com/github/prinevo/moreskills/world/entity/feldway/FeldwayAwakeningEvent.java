/*
 * Runs the staged server-side spectacle of a Feldway awakening: the caller passes elapsed and
 * total ticks to tick on every tick, then calls finish once at the end. tick turns those ticks
 * into a clamped 0..1 progress and runs five effect phases. Each phase gates itself by its own
 * tick threshold or modulus, so they overlap and switch on at different times. The phases emit
 * particles and sounds, speed up the entity's visual day time and drag nearby entities in a rising
 * spiral. The class holds no state; everything comes from the arguments and the entity.
 */
package com.github.prinevo.moreskills.world.entity.feldway;

import com.github.prinevo.moreskills.world.entity.FeldwayAwakeningEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FeldwayAwakeningEvent {
    private FeldwayAwakeningEvent() {
    }

    /**
     * Progress is elapsed over total, clamped to 0..1; for example 150 of 300 ticks gives 0.5,
     * which every phase uses to scale radius, counts and strength.
     */
    public static void tick(FeldwayAwakeningEntity entity, ServerLevel level, int durationTicks, int totalDuration) {
        float progress = Mth.clamp(durationTicks / (float) totalDuration, 0.0F, 1.0F);
        timeDistortion(entity, level, durationTicks, progress);
        bodyLiftPulse(entity, level, durationTicks, progress);
        entityGravityDrag(entity, level, durationTicks, progress);
        skyPressure(entity, level, durationTicks, progress);
        finalCompression(entity, level, durationTicks, totalDuration, progress);
    }

    /**
     * Centres the burst at half the entity's height and stacks the sounds 18 to 44 blocks above
     * it, so the blast is heard as coming from the sky.
     */
    public static void finish(FeldwayAwakeningEntity entity, ServerLevel level) {
        Vec3 center = entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
        level.playSound(null, center.x, center.y + 18.0, center.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 7.0F, 0.42F);
        level.playSound(null, center.x, center.y + 22.0, center.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 7.0F, 0.32F);
        level.playSound(null, center.x, center.y + 30.0, center.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 6.0F, 0.18F);
        level.playSound(null, center.x, center.y + 44.0, center.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 9.0F, 0.25F);
        level.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z, 42, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.SONIC_BOOM, center.x, center.y, center.z, 6, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x, center.y, center.z, 5, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.END_ROD, center.x, center.y + 6.0, center.z, 1200, 18.0, 18.0, 18.0, 0.75);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y + 4.0, center.z, 900, 14.0, 12.0, 14.0, 1.0);
        level.sendParticles(ParticleTypes.WHITE_ASH, center.x, center.y + 4.0, center.z, 1800, 22.0, 14.0, 22.0, 0.45);

        // Blast every nearby non-creative entity outward and upward
        AABB area = new AABB(center, center).inflate(58.0, 52.0, 58.0);
        // Only living entities inside a box of 58 by 52 by 58 half-extents are launched; the
        // awakening entity itself and creative players are skipped.
        for (Entity target : level.getEntitiesOfClass(Entity.class, area, Entity::isAlive)) {
            if (target == entity) {
                continue;
            }
            if (target instanceof Player player && player.isCreative()) {
                continue;
            }
            Vec3 away = target.position().subtract(center);
            // A target almost exactly at the centre has no usable direction, so it gets a random
            // horizontal one tilted upward (y 0.5) and is still thrown.
            if (away.lengthSqr() < 0.01) {
                away = new Vec3(level.random.nextDouble() - 0.5, 0.5, level.random.nextDouble() - 0.5);
            }
            // Turns gravity back on so the launched entity falls back down instead of drifting
            // upward forever.
            target.setNoGravity(false);
            // Adds 5.2 along the outward direction plus 3.2 straight up to the existing velocity,
            // so each target flies out and up.
            target.setDeltaMovement(target.getDeltaMovement().add(away.normalize().scale(5.2).add(0.0, 3.2, 0.0)));
            // Marks the velocity change so the server sends it to clients; without this, players
            // would not feel the push.
            target.hurtMarked = true;
        }
    }

    /**
     * Does nothing before tick 80; after that it runs on every tick and adds to the visual day
     * time each time.
     */
    private static void timeDistortion(FeldwayAwakeningEntity entity, ServerLevel level, int ticks, float progress) {
        if (ticks < 80) {
            return;
        }
        // Advance the visual day time faster and more erratically as progress passes the midpoint
        float violent = Mth.clamp((progress - 0.45F) / 0.55F, 0.0F, 1.0F);
        violent = violent * violent;
        double visual = entity.getVisualDayTime();
        visual += 1200.0 + progress * 28000.0 + violent * 160000.0;
        // Two sine terms make the step uneven: a slow one of ±8000 and a faster one of ±24000
        // scaled by the violence factor.
        visual += Math.sin(ticks * 0.36) * 8000.0;
        visual += Math.sin(ticks * 1.10) * 24000.0 * violent;
        entity.setVisualTime(level, (long) visual);

        Vec3 center = entity.position();
        // A flash high above the entity every 14 ticks, three at a time once progress passes 0.72.
        if (ticks % 14 == 0) {
            level.sendParticles(ParticleTypes.FLASH, center.x, center.y + 34.0, center.z,
                    progress > 0.72F ? 3 : 1, 0.0, 0.0, 0.0, 0.0);
        }
        if (ticks % 24 == 0) {
            level.playSound(null, center.x, center.y + 26.0, center.z,
                    SoundEvents.BEACON_AMBIENT, SoundSource.AMBIENT, 1.8F + progress * 3.0F, 0.08F + progress * 0.14F);
        }
        if (ticks % 34 == 0 && progress > 0.50F) {
            level.playSound(null, center.x, center.y + 32.0, center.z,
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.AMBIENT, 3.4F, 0.05F + progress * 0.08F);
        }
    }

    /**
     * Runs from the first tick. An expanding ring every 10 ticks grows in radius from 1.4 to 25.4
     * (13.4 at progress 0.5), and particle puffs every 5 ticks grow from 12 to 40 reverse-portal
     * particles.
     */
    private static void bodyLiftPulse(FeldwayAwakeningEntity entity, ServerLevel level, int ticks, float progress) {
        Vec3 center = entity.position().add(0.0, 0.65, 0.0);
        if (ticks % 10 == 0) {
            double radius = 1.4 + progress * 24.0;
            ring(level, center, radius, progress);
        }
        if (ticks % 5 == 0) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y + 0.5, center.z,
                    12 + (int) (progress * 28.0F), 0.7 + progress * 1.8, 0.45 + progress, 0.7 + progress * 1.8,
                    0.22 + progress * 0.34);
            level.sendParticles(ParticleTypes.END_ROD, center.x, center.y + 1.0, center.z,
                    6 + (int) (progress * 18.0F), 0.45 + progress, 0.35 + progress, 0.45 + progress,
                    0.08 + progress * 0.18);
        }
        // One-off pulses at these exact ticks; a pulse fires only if the event lasts long enough
        // to reach that tick.
        if (ticks == 120 || ticks == 230 || ticks == 350 || ticks == 450) {
            level.sendParticles(ParticleTypes.FLASH, center.x, center.y + 1.2, center.z, 8, 0.8, 0.8, 0.8, 0.0);
            level.playSound(null, center.x, center.y, center.z,
                    SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.HOSTILE, 4.0F, 0.16F);
        }
    }

    private static void entityGravityDrag(FeldwayAwakeningEntity entity, ServerLevel level, int ticks, float progress) {
        // Starts at tick 170 and then acts on even ticks only, which halves how often the push is
        // applied.
        if (ticks < 170 || ticks % 2 != 0) {
            return;
        }
        Vec3 center = entity.position();
        // Horizontal reach grows from 24 to 106 blocks, and the vertical half-height stays fixed
        // at 90.
        double radius = 24.0 + progress * 82.0;
        AABB area = new AABB(center, center).inflate(radius, 90.0, radius);
        for (Entity target : level.getEntitiesOfClass(Entity.class, area, Entity::isAlive)) {
            if (target == entity) {
                continue;
            }
            if (target instanceof Player player && player.isCreative()) {
                continue;
            }

            // Spiral entities inward around the vertical axis while lifting them
            Vec3 toCenter = new Vec3(center.x - target.getX(), 0.0, center.z - target.getZ());
            if (toCenter.lengthSqr() < 0.01) {
                // An entity on the axis gets an arbitrary +x direction, so the normalisations
                // below never work on a zero vector.
                toCenter = new Vec3(1.0, 0.0, 0.0);
            }
            // Rotating the offset by 90 degrees in the horizontal plane gives the sideways
            // direction that turns the pull into an orbit.
            Vec3 tangent = new Vec3(-toCenter.z, 0.0, toCenter.x).normalize();
            Vec3 pull = toCenter.normalize().scale(0.012 + progress * 0.055);
            Vec3 spiral = tangent.scale(0.028 + progress * 0.105);
            Vec3 lift = new Vec3(0.0, 0.018 + progress * 0.12, 0.0);
            // Keeping 88% of the old velocity before adding pull, spiral and lift means repeated
            // pushes level off instead of growing without limit.
            target.setDeltaMovement(target.getDeltaMovement().scale(0.88).add(pull).add(spiral).add(lift));
            target.hurtMarked = true;
        }
    }

    private static void skyPressure(FeldwayAwakeningEntity entity, ServerLevel level, int ticks, float progress) {
        // Starts at tick 130 and then fires every 8 ticks, with particle count growing from 24 to
        // 98 and ash at twice that count.
        if (ticks < 130 || ticks % 8 != 0) {
            return;
        }
        Vec3 center = entity.position();
        double radius = 20.0 + progress * 78.0;
        int count = 24 + (int) (progress * 74.0F);
        level.sendParticles(ParticleTypes.END_ROD, center.x, center.y + 38.0 + progress * 36.0, center.z,
                count, radius * 0.45, 16.0 + progress * 24.0, radius * 0.45, 0.18 + progress * 0.30);
        level.sendParticles(ParticleTypes.WHITE_ASH, center.x, center.y + 30.0 + progress * 26.0, center.z,
                count * 2, radius * 0.55, 14.0 + progress * 20.0, radius * 0.55, 0.06 + progress * 0.15);
        // Because this phase already runs only on multiples of 8, the thunder here effectively
        // sounds every 24 ticks once progress passes 0.65.
        if (progress > 0.65F && ticks % 24 == 0) {
            level.playSound(null, center.x, center.y + 50.0, center.z,
                    SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 4.5F, 0.20F);
        }
    }

    private static void finalCompression(FeldwayAwakeningEntity entity, ServerLevel level, int ticks, int totalDuration, float progress) {
        // Ticks remaining; this phase runs only in the last 90 ticks, and also once ticks pass the
        // total, since left then goes negative.
        int left = totalDuration - ticks;
        if (left > 90) {
            return;
        }
        Vec3 center = entity.position().add(0.0, 2.0, 0.0);
        if (ticks % 4 == 0) {
            level.sendParticles(ParticleTypes.END_ROD, center.x, center.y + 7.0, center.z,
                    120, 16.0, 14.0, 16.0, 0.34);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y + 4.0, center.z,
                    90, 10.0, 9.0, 10.0, 0.66);
        }
        // Countdown charges whose pitch falls as the end nears: left 80 gives 0.17, left 8 gives
        // about 0.062.
        if (left == 80 || left == 60 || left == 40 || left == 20 || left == 8) {
            level.playSound(null, center.x, center.y, center.z,
                    SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 5.0F, 0.05F + left * 0.0015F);
            level.sendParticles(ParticleTypes.FLASH, center.x, center.y + 3.0, center.z, 7, 0.6, 0.6, 0.6, 0.0);
        }
        // In the last 20 ticks, heavy ash is emitted on every tick rather than every fourth.
        if (left <= 20) {
            level.sendParticles(ParticleTypes.WHITE_ASH, center.x, center.y + 8.0, center.z,
                    420, 22.0, 16.0, 22.0, 0.24);
        }
    }

    /**
     * Places 56 evenly spaced points around the circle, making every third one (19 in all) an end
     * rod. Each height wobbles ±0.35 with two waves per lap, and progress shifts their phase so
     * the ring appears to ripple from one pulse to the next.
     */
    private static void ring(ServerLevel level, Vec3 center, double radius, float progress) {
        int points = 56;
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0 * i / points;
            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;
            double y = center.y + Math.sin(angle * 2.0 + progress * 18.0) * 0.35;
            level.sendParticles(i % 3 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                    x, y, z, 1, 0.0, 0.04, 0.0, 0.05 + progress * 0.08);
        }
    }
}
