/*
 * Plays a short flame effect on the server around a living entity: a core-flame marker, then a
 * fire and a helix effect. All three are centred 1.1 blocks above the entity's feet and point
 * straight up, and a call on a client-side level does nothing.
 */
package com.github.prinevo.moreskills.handler.phainon.vfx;

import com.github.prinevo.cosmicentropy.core.EffectKind;
import com.github.prinevo.cosmicentropy.platform.neoforge.ServerEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class PhainonCoreFlameEntropy {
    private PhainonCoreFlameEntropy() {
    }

    public static void play(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 center = entity.position().add(0.0, 1.1, 0.0);
        PhainonEntropyMarkers.marker(level, entity, PhainonEntropyMarkers.CORE_FLAME, center, new Vec3(0.0, 1.0, 0.0), 64, 5.0F);
        // Fire takes its seed from the UUID's low bits and the helix from its high bits, so the
        // two draw different seeds.
        ServerEffects.spawn(level, EffectKind.FIRE,
                center, new Vec3(0.0, 1.0, 0.0), 58, entity.getUUID().getLeastSignificantBits(), 4.5F, 2.6F, 1.2F, 0.1F);
        ServerEffects.spawn(level, EffectKind.HELIX,
                center, new Vec3(0.0, 1.0, 0.0), 52, entity.getUUID().getMostSignificantBits(), 5.5F, 1.7F, 1.0F, 0.1F);
    }
}
