/*
 * Builds two timed server-side visual sequences for a caster, and skips either one when the level
 * is not a ServerLevel. guard marks the caster and queues five effects at fixed game-tick offsets
 * from the current time. sweep lays a line of effects out along the look direction, starting from
 * a point five blocks ahead. Each sequence XORs one half of the caster's UUID with small constants
 * to get a seed for each effect, so the effects in one call differ but repeat for the same caster.
 */
package com.github.prinevo.moreskills.handler.phainon.vfx;

import com.github.prinevo.cosmicentropy.core.EffectKind;
import com.github.prinevo.cosmicentropy.platform.neoforge.ServerEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class PhainonSoulscorchEntropy {
   private PhainonSoulscorchEntropy() {
   }

   public static void guard(LivingEntity caster) {
      if (caster.level() instanceof ServerLevel level) {
         Vec3 center = caster.position().add(0.0, 1.2, 0.0);
         Vec3 look = caster.getLookAngle().normalize();
         Vec3 up = new Vec3(0.0, 1.0, 0.0);
         long now = level.getGameTime();
         long seed = caster.getUUID().getLeastSignificantBits();
         PhainonEntropyMarkers.marker(
            level, caster, 5784029296427270144L, center, look, 156, 32.0F
         );
         // Start ticks are offsets from now: the sphere 3.2 blocks above center starts at +8, the
         // spiral at +10, the fire 1.5 blocks ahead at +18, the downward beam from 14 blocks up at
         // +58, and the arc 3 blocks ahead at +70.
         ServerEffects.spawnAt(
            level, EffectKind.SPHERE, center.add(0.0, 3.2, 0.0), up, now + 8L, 82, seed, 6.0F, 3.0F, 0.25F, 0.1F
         );
         ServerEffects.spawnAt(
            level, EffectKind.SPIRAL, center, up, now + 10L, 92, seed ^ 8449L, 14.0F, 2.7F, 0.9F, 0.18F
         );
         ServerEffects.spawnAt(
            level, EffectKind.FIRE, center.add(look.scale(1.5)), up, now + 18L, 84, seed ^ 8450L, 11.0F, 3.4F, 0.8F, 0.16F
         );
         ServerEffects.spawnAt(
            level, EffectKind.BEAM, center.add(0.0, 14.0, 0.0), new Vec3(0.0, -1.0, 0.0), now + 58L, 46, seed ^ 8451L, 10.0F, 4.0F, 0.7F, 0.16F
         );
         ServerEffects.spawnAt(
            level, EffectKind.ARC, center.add(look.scale(3.0)), look, now + 70L, 36, seed ^ 8452L, 28.0F, 4.0F, 1.7F, 0.22F
         );
      }
   }

   public static void sweep(LivingEntity caster) {
      if (caster.level() instanceof ServerLevel level) {
         Vec3 look = caster.getLookAngle().normalize();
         Vec3 up = new Vec3(0.0, 1.0, 0.0);
         Vec3 origin = caster.position().add(0.0, 1.2, 0.0).add(look.scale(5.0));
         long now = level.getGameTime();
         long seed = caster.getUUID().getMostSignificantBits();
         // The beam starts 18 blocks above origin and points mostly down while leaning along the
         // look direction; y = -0.88 sets that tilt before normalize.
         ServerEffects.spawnAt(
            level, EffectKind.BEAM, origin.add(0.0, 18.0, 0.0), new Vec3(look.x, -0.88, look.z).normalize(), now, 24, seed, 30.0F, 4.0F, 4.0F, 0.22F
         );
         ServerEffects.spawnAt(level, EffectKind.ARC, origin, look, now, 34, seed ^ 8705L, 44.0F, 4.0F, 3.2F, 0.34F);
         ServerEffects.spawnAt(
            level, EffectKind.SHOCKWAVE, origin.add(look.scale(8.0)), up, now + 3L, 38, seed ^ 8706L, 42.0F, 4.0F, 2.4F, 0.38F
         );
         ServerEffects.spawnAt(
            level, EffectKind.FIRE, origin.add(look.scale(10.0)), up, now + 4L, 58, seed ^ 8707L, 34.0F, 4.0F, 1.8F, 0.3F
         );

         // Five trailing arcs step 4 blocks and 2 ticks apart. For i = 0 to 4 they sit 5, 9, 13,
         // 17 and 21 blocks past origin and start at now+5 through now+13, with the first float
         // growing from 18 to 26. Because + binds tighter than ^, each seed is seed ^ (8960 + i).
         for (int i = 0; i < 5; i++) {
            ServerEffects.spawnAt(
               level,
               EffectKind.ARC,
               origin.add(look.scale(5 + i * 4)),
               new Vec3(look.x, -0.35, look.z).normalize(),
               now + 5L + i * 2,
               26,
               seed ^ 8960L + i,
               18.0F + i * 2,
               3.4F,
               2.6F,
               0.28F
            );
         }
      }
   }
}
