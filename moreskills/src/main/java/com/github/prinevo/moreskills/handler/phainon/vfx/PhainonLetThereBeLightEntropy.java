/*
 * Plays a forward light strike on the server from a point 1.2 blocks ahead of the entity's eyes
 * along its look direction. A light marker, a beam and a trail start at once, then two arcs follow
 * further along the line and a shockwave fires at 10 blocks. A call on a client-side level does
 * nothing.
 */
package com.github.prinevo.moreskills.handler.phainon.vfx;

import com.github.prinevo.cosmicentropy.core.EffectKind;
import com.github.prinevo.cosmicentropy.platform.neoforge.ServerEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class PhainonLetThereBeLightEntropy {
    private PhainonLetThereBeLightEntropy() {
    }

    public static void play(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 direction = entity.getLookAngle().normalize();
        // Here start is a position and tick is the time, unlike the other play methods, where
        // start is a game tick.
        Vec3 start = entity.getEyePosition().add(direction.scale(1.2));
        long tick = level.getGameTime();
        // Each effect after the beam XORs this seed with its own constant, so no two share a seed.
        long seed = entity.getUUID().getLeastSignificantBits();
        PhainonEntropyMarkers.marker(level, entity, PhainonEntropyMarkers.LIGHT, start, direction, 52, 18.0F);
        ServerEffects.spawnAt(level, EffectKind.BEAM,
                start, direction, tick, 22, seed, 22.0F, 4.0F, 5.2F, 0.18F);
        ServerEffects.spawnAt(level, EffectKind.TRAIL,
                start, direction, tick, 38, seed ^ 0x1101L, 17.0F, 4.0F, 5.8F, 0.24F);
        // The arcs at 5 and 9 blocks and the shockwave at 10 start at +4, +7 and +9 ticks. The
        // shockwave uses the world up axis rather than the look direction.
        ServerEffects.spawnAt(level, EffectKind.ARC,
                start.add(direction.scale(5.0)), direction, tick + 4L, 28, seed ^ 0x1102L, 20.0F, 4.0F, 3.4F, 0.38F);
        ServerEffects.spawnAt(level, EffectKind.ARC,
                start.add(direction.scale(9.0)), direction, tick + 7L, 24, seed ^ 0x1103L, 17.0F, 3.7F, 3.8F, 0.42F);
        ServerEffects.spawnAt(level, EffectKind.SHOCKWAVE,
                start.add(direction.scale(10.0)), new Vec3(0.0, 1.0, 0.0), tick + 9L, 24, seed ^ 0x1104L, 15.0F, 3.6F, 2.2F, 0.32F);
    }
}
