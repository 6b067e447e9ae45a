/*
 * Plays a long scheduled strike on the server at a point 19 blocks ahead of the entity along its
 * look direction and 1.6 blocks above its feet. After a fall marker, overlapping stages are placed
 * at fixed tick offsets from the current game time. Nebula and cloud come first overhead, then a
 * vortex, a ring of ten arcs, spheres, a spiral, a beam, and finally shockwaves, fire, a nebula
 * and an arc. Each seed is the UUID's high bits XORed with its own constant, and a call on a
 * client-side level does nothing.
 */
package com.github.prinevo.moreskills.handler.phainon.vfx;

import com.github.prinevo.cosmicentropy.core.EffectKind;
import com.github.prinevo.cosmicentropy.platform.neoforge.ServerEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class PhainonFallToMyNameEntropy {
    private PhainonFallToMyNameEntropy() {
    }

    public static void play(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // Normalizing keeps the 19- and 30-block offsets measured in blocks.
        Vec3 direction = entity.getLookAngle().normalize();
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        Vec3 center = entity.position().add(0.0, 1.6, 0.0).add(direction.scale(19.0));
        long start = level.getGameTime();
        long seed = entity.getUUID().getMostSignificantBits();
        // 164 ticks outlasts the latest stage, the nebula at +120 lasting 38 ticks, which ends at
        // +158.
        PhainonEntropyMarkers.marker(level, entity, PhainonEntropyMarkers.FALL, center, direction, 164, 64.0F);
        ServerEffects.spawnAt(level, EffectKind.NEBULA, center.add(0.0, 12.0, 0.0), up, start, 132, seed ^ 0x5101L, 64.0F, 2.2F, 0.1F, 0.16F);
        ServerEffects.spawnAt(level, EffectKind.CLOUD, center.add(0.0, 8.0, 0.0), up, start + 4L, 124, seed ^ 0x5102L, 58.0F, 2.4F, 0.14F, 0.18F);
        ServerEffects.spawnAt(level, EffectKind.VORTEX, center, direction, start + 24L, 82, seed ^ 0x5103L, 34.0F, 2.8F, 0.46F, 0.22F);
        // Ten arcs at 0.2π (36-degree) steps go once around the centre. Even i tilts the axis up
        // by 0.08 and odd i by 0.16 before normalizing. Each arc starts 2 ticks after the previous
        // one, from +34 to +52, and strength rises 1.5 per arc from 30 to 43.5.
        for (int i = 0; i < 10; i++) {
            double angle = i * Math.PI * 0.2;
            Vec3 axis = new Vec3(Math.cos(angle), 0.08 + (i & 1) * 0.08, Math.sin(angle)).normalize();
            // Addition binds tighter than XOR, so the seed is seed ^ (0x5200 + i), e.g. seed ^
            // 0x5203 for i = 3.
            ServerEffects.spawnAt(level, EffectKind.ARC, center, axis, start + 34L + i * 2L, 58,
                    seed ^ 0x5200L + i, 30.0F + i * 1.5F, 2.5F, 1.5F, 0.2F);
        }
        ServerEffects.spawnAt(level, EffectKind.SPHERE, center, up, start + 72L, 38, seed ^ 0x5301L, 9.0F, 3.4F, 0.2F, 0.1F);
        ServerEffects.spawnAt(level, EffectKind.VORTEX, center, direction, start + 78L, 36, seed ^ 0x5302L, 20.0F, 3.5F, 0.9F, 0.26F);
        ServerEffects.spawnAt(level, EffectKind.SPIRAL, center, direction, start + 80L, 34, seed ^ 0x5303L, 23.0F, 3.2F, 1.8F, 0.2F);
        ServerEffects.spawnAt(level, EffectKind.SPHERE, center, up, start + 92L, 24, seed ^ 0x5304L, 16.0F, 4.0F, 0.18F, 0.18F);
        // The beam origin is 30 blocks back from the centre, which is 11 blocks behind the entity
        // on its look line. It points forward through the centre.
        ServerEffects.spawnAt(level, EffectKind.BEAM, center.add(direction.scale(-30.0)), direction, start + 99L, 18, seed ^ 0x5305L, 15.0F, 4.0F, 1.6F, 0.18F);
        // Three effects begin together at +108, followed by wider shockwaves at +113 (up axis) and
        // +119 (look axis).
        ServerEffects.spawnAt(level, EffectKind.SHOCKWAVE, center, direction, start + 108L, 34, seed ^ 0x5401L, 48.0F, 4.0F, 3.4F, 0.42F);
        ServerEffects.spawnAt(level, EffectKind.FIRE, center, up, start + 108L, 46, seed ^ 0x5402L, 52.0F, 4.0F, 1.8F, 0.4F);
        ServerEffects.spawnAt(level, EffectKind.SPHERE, center, up, start + 108L, 24, seed ^ 0x5403L, 28.0F, 4.0F, 0.36F, 0.28F);
        ServerEffects.spawnAt(level, EffectKind.SHOCKWAVE, center, up, start + 113L, 38, seed ^ 0x5404L, 64.0F, 4.0F, 4.0F, 0.54F);
        ServerEffects.spawnAt(level, EffectKind.SHOCKWAVE, center, direction, start + 119L, 38, seed ^ 0x5405L, 64.0F, 3.8F, 3.5F, 0.5F);
        ServerEffects.spawnAt(level, EffectKind.NEBULA, center, direction, start + 120L, 38, seed ^ 0x5501L, 64.0F, 3.4F, 0.34F, 0.32F);
        ServerEffects.spawnAt(level, EffectKind.ARC, center, direction, start + 122L, 32, seed ^ 0x5502L, 58.0F, 3.7F, 3.2F, 0.34F);
    }
}
