/*
 * Plays a timed burst on the server one block above a living entity. A deliverer marker is aimed
 * along the entity's look direction, fire and nebula effects start at once and run 150 ticks, and
 * a shockwave starts 28 ticks later. A call on a client-side level returns without spawning
 * anything.
 */
package com.github.prinevo.moreskills.handler.phainon.vfx;

import com.github.prinevo.cosmicentropy.core.EffectKind;
import com.github.prinevo.cosmicentropy.platform.neoforge.ServerEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class PhainonDelivererEntropy {
    private PhainonDelivererEntropy() {
    }

    public static void play(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 center = entity.position().add(0.0, 1.0, 0.0);
        // Start ticks below are offsets from this game time, so the shockwave runs from +28 to
        // +64, inside the 150-tick window.
        long start = level.getGameTime();
        PhainonEntropyMarkers.marker(level, entity, PhainonEntropyMarkers.DELIVERER, center, entity.getLookAngle(), 150, 20.0F);
        ServerEffects.spawnAt(level, EffectKind.FIRE,
                center, new Vec3(0.0, 1.0, 0.0), start, 150, entity.getUUID().getLeastSignificantBits(), 15.0F, 3.1F, 0.7F, 0.22F);
        ServerEffects.spawnAt(level, EffectKind.NEBULA,
                center, new Vec3(0.0, 1.0, 0.0), start, 150, entity.getUUID().getMostSignificantBits(), 20.0F, 2.0F, 0.35F, 0.3F);
        // XOR with 0xD311 keeps this seed apart from the nebula's, which uses the same high UUID
        // bits.
        ServerEffects.spawnAt(level, EffectKind.SHOCKWAVE,
                center, new Vec3(0.0, 1.0, 0.0), start + 28L, 36, entity.getUUID().getMostSignificantBits() ^ 0xD311L, 24.0F, 3.6F, 1.4F, 0.4F);
    }
}
