/*
 * Plays a timed nova burst on the server around a point one block above the entity. It spawns an
 * era-nova marker lasting 150 ticks and a sphere that runs 100 ticks from the current tick. A
 * shockwave and a nebula both begin 55 ticks in, and a call on a client-side level does nothing.
 */
package com.github.prinevo.moreskills.handler.phainon.vfx;

import com.github.prinevo.cosmicentropy.core.EffectKind;
import com.github.prinevo.cosmicentropy.platform.neoforge.ServerEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class PhainonEraNovaEntropy {
    private PhainonEraNovaEntropy() {
    }

    public static void play(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 center = entity.position().add(0.0, 1.0, 0.0);
        long start = level.getGameTime();
        PhainonEntropyMarkers.marker(level, entity, PhainonEntropyMarkers.ERA_NOVA, center, new Vec3(0.0, 1.0, 0.0), 150, 36.0F);
        ServerEffects.spawnAt(level, EffectKind.SPHERE,
                center, new Vec3(0.0, 1.0, 0.0), start, 100, entity.getUUID().getLeastSignificantBits(), 30.0F, 2.4F, 0.3F, 0.5F);
        // The shockwave ends at +119 and the nebula at +145, both within the marker's 150 ticks.
        // The nebula's seed is XORed with 0xE2A0 so it differs from the sphere's, which uses the
        // same low UUID bits.
        ServerEffects.spawnAt(level, EffectKind.SHOCKWAVE,
                center, new Vec3(0.0, 1.0, 0.0), start + 55L, 64, entity.getUUID().getMostSignificantBits(), 54.0F, 4.0F, 1.0F, 0.8F);
        ServerEffects.spawnAt(level, EffectKind.NEBULA,
                center, new Vec3(0.0, 1.0, 0.0), start + 55L, 90, entity.getUUID().getLeastSignificantBits() ^ 0xE2A0L, 58.0F, 3.5F, 0.45F, 0.8F);
    }

}
