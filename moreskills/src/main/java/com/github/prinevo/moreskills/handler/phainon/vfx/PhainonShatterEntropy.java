/*
 * Spawns a server-side visual burst around a living caster, and does nothing when the caster's
 * level is not a ServerLevel. One marker and two effects, NEBULA and FIRE, share a center one
 * block above the caster's feet, an upward direction and the value 1200. The two effects take
 * their seeds from the two halves of the caster's UUID, so they differ from each other and repeat
 * for the same caster.
 */
package com.github.prinevo.moreskills.handler.phainon.vfx;

import com.github.prinevo.cosmicentropy.core.EffectKind;
import com.github.prinevo.cosmicentropy.platform.neoforge.ServerEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class PhainonShatterEntropy {
   private PhainonShatterEntropy() {
   }

   public static void start(LivingEntity caster) {
      if (caster.level() instanceof ServerLevel level) {
         Vec3 center = caster.position().add(0.0, 1.0, 0.0);
         PhainonEntropyMarkers.marker(
            level, caster, 5784873721357402112L, center, new Vec3(0.0, 1.0, 0.0), 1200, 24.0F
         );
         ServerEffects.spawn(
            level,
            EffectKind.NEBULA,
            center,
            new Vec3(0.0, 1.0, 0.0),
            1200,
            caster.getUUID().getMostSignificantBits(),
            22.0F,
            3.0F,
            0.45F,
            0.65F
         );
         ServerEffects.spawn(
            level,
            EffectKind.FIRE,
            center,
            new Vec3(0.0, 1.0, 0.0),
            1200,
            caster.getUUID().getLeastSignificantBits(),
            17.0F,
            4.0F,
            0.65F,
            0.35F
         );
      }
   }
}
