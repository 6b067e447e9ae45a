/*
 * Plays a timed star-fall at a given center: one sync marker at the center, then a ring of falling
 * strikes scattered by a deterministic hash, plus one large central strike in giant mode. A salt
 * built from the caster's UUID and the center position drives every varied choice through unit.
 * The same caster at the same spot therefore reproduces the same layout.
 */
package com.github.prinevo.moreskills.handler.phainon.vfx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class PhainonStardeathEntropy {
   private PhainonStardeathEntropy() {
   }

   public static void play(LivingEntity caster, Vec3 center, boolean giant) {
      if (caster.level() instanceof ServerLevel level) {
         long now = level.getGameTime();
         // Mixing in the center's x and z keeps two casts by one caster at different spots from
         // sharing a pattern.
         long salt = caster.getUUID().getLeastSignificantBits()
            ^ Double.doubleToLongBits(center.x * 0.421 + center.z * 0.733);
         Vec3 look = caster.getLookAngle();
         // A near-zero look vector falls back to +Z, so the marker gets a nonzero direction to
         // normalize.
         if (look.lengthSqr() < 1.0E-4) {
            look = new Vec3(0.0, 0.0, 1.0);
         }

         PhainonEntropyMarkers.syncAt(
            level,
            caster,
            5785436671310823424L,
            center,
            look.normalize(),
            now,
            giant ? 122 : 102,
            salt ^ 0x5a4b59454e56L,
            giant ? 2.0F : 1.0F,
            giant ? 2.0F : 0.0F
         );
         int count = giant ? 18 : 24;

         for (int i = 0; i < count; i++) {
            // Because + binds tighter than ^, h = salt ^ (constant + i * 2654435769), which gives
            // each strike its own hash.
            long h = salt ^ 84960161910610L + i * 2654435769L;
            // Golden-angle spacing with a small jitter spreads the strikes evenly around the center.
            double angle = i * 2.399963229728653 + unit(h, 7) * 0.62;
            // Giant mode spreads 18 strikes over radius 10 to 44, starting at now+30 to now+52.
            // Normal mode uses 24 strikes over radius 4 to 28, starting at now+22 to now+40.
            double radius = (giant ? 10.0 : 4.0) + unit(h, 19) * (giant ? 34.0 : 24.0);
            double ox = Math.cos(angle) * radius;
            double oz = Math.sin(angle) * radius;
            // The wind offsets lie within ±0.14 in giant mode and ±0.11 otherwise, which slants
            // each strike slightly off vertical before normalize.
            double wind = (unit(h, 31) - 0.5) * (giant ? 0.28 : 0.22);
            double windZ = (unit(h, 43) - 0.5) * (giant ? 0.28 : 0.22);
            Vec3 fall = new Vec3(wind, -1.0, windZ).normalize();
            Vec3 end = center.add(ox, 0.0, oz);
            long start = now + (giant ? 30L : 22L) + (long)(unit(h, 11) * (giant ? 22.0 : 18.0));
            PhainonEntropyMarkers.syncAt(
               level,
               caster,
               5784310771403980800L,
               end,
               fall,
               start,
               (giant ? 52 : 44) + (int)(unit(h, 23) * (giant ? 14.0 : 14.0)),
               h,
               1.05F + (float)unit(h, 37) * (giant ? 1.55F : 1.35F),
               0.0F
            );
         }

         // Giant mode adds one strike with a fixed tilt at the center itself, starting at now+26,
         // ahead of most of the ring.
         if (giant) {
            Vec3 fall = new Vec3(0.055, -1.0, -0.035).normalize();
            PhainonEntropyMarkers.syncAt(
               level,
               caster,
               5784310771403980800L,
               center,
               fall,
               now + 26L,
               92,
               salt ^ 0x4749414e544d4554L,
               5.0F,
               2.0F
            );
         }
      }
   }

   // Deterministic hash of the seed mapped to a value in [0, 1].
   private static double unit(long seed, int shift) {
      // Different shift values let one h yield separate values for angle, radius, wind and timing.
      // Only the low 16 bits survive the mask, so results step by 1/65535, and the long multiply
      // wraps as part of the mixing.
      long v = seed ^ seed >>> shift;
      v ^= v >>> 33;
      v *= -49064778989728563L;
      v ^= v >>> 33;
      return (v & 65535L) / 65535.0;
   }
}
