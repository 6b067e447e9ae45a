/*
 * Produces scripted camera poses for skill cinematics as pure functions of a skill kind and
 * elapsed seconds, with no shared state. length gives each kind's running time. pose picks the
 * time segment that holds t and builds a camera position and look target from the caster point,
 * horizontal facing and end point; look then turns these into yaw and pitch. letterbox and title
 * derive fade weights over the same clock, and every segment, fade and window eases through
 * smooth, so callers just pass the same kind and t to each method.
 */
package com.github.prinevo.moreskills.client.fx.phainon;

import com.github.prinevo.moreskills.handler.phainon.PhainonRules;

/** Pure cinematic camera scripts for Phainon skills, keyed by skill kind. */
public final class PhainonFilm {
   /**
    * GIANT_FILM equals kind 10's running time in length, and pose uses it so the giant script's
    * last segment eases fully to 1 exactly at the end.
    */
   public static final float GIANT_FILM = 10.30F;
   public static final float CLEAVE_FILM = 4.50F;
   public static final float SHOWER_FILM = 3.60F;
   public static final float LIGHT_FILM = 3.60F;
   
   private PhainonFilm() {
   }
   
   /**
    * Yaw and pitch are degrees produced by look; roll is the degrees the scripts pass straight
    * through, and fov is a value the scripts keep near 1.
    */
   public record Pose(double x, double y, double z, float yaw, float pitch, float roll, float fov) {
   }
   
   /**
    * Kinds 0, 3, 10, 7, 9 and 5 get their own durations; any other kind gets 8.6 seconds, which is
    * where the default script's last segment in pose ends. Kind 0 runs 1.4 seconds longer than
    * kind 3 because it shares kind 3's script with a longer final hold.
    */
   public static float length(int kind) {
      return kind == 0
         ? 6.6F
         : (kind == 3
            ? 5.2F
            : (kind == 10
               ? 10.3F
               : (kind == 7 ? 4.5F : (kind == 9 ? 3.6F : (kind == 5 ? 3.6F : 8.6F)))));
   }
   
   /**
    * t is seconds since start, (cx, cy, cz) the caster, (fx, fz) the horizontal facing and (ex,
    * ey, ez) the end point. Offsets scale with the facing's length, so a unit vector keeps the
    * distances as written; t past the script's end just holds the last segment at k = 1.
    */
   public static Pose pose(int kind, double t, double cx, double cy, double cz, double fx, double fz, double ex, double ey, double ez) {
      // (fpx, fpz) is the facing turned 90 degrees in the horizontal plane, so a facing of (1, 0)
      // gives a sideways axis of (0, 1).
      double fpx = -fz;
      double fpz = fx;
      // Kinds 0 and 3 share the final branch; kinds other than 10, 5, 7 and 9 fall to the default
      // script.
      if (kind != 3 && kind != 0) {
         if (kind == 10) {
            double ldx = ex - cx;
            double ldz = ez - cz;
            // The floor of 1 stops a division by zero when the end point sits on the caster, but
            // then the lead vector is shorter than unit: points 0.5 apart give a lead of length
            // 0.5.
            double leadLength = Math.max(1.0, Math.hypot(ldx, ldz));
            double leadDx = ldx / leadLength;
            double leadDz = ldz / leadLength;
            double leadPerpX = -leadDz;
            double leadPerpZ = leadDx;
            if (t < 1.0) {
               double k = smooth(t);
               return look(cx - fx * 3.0 + fpx * 1.2, cy + 1.30, cz - fz * 3.0 + fpz * 1.2, cx + fx * 3.0, cy + 6.0 + 18.0 * k, cz + fz * 3.0, 0.0F, 1.05F);
            } else if (t < 3.10) {
               double k = smooth((t - 1.0) / 2.10);
               // The camera swings 40 degrees around the end point while rising 40 blocks, looking
               // up at a target 560 blocks overhead.
               double climbAngle = Math.toRadians(40.0 * k);
               return look(ex + leadDx * 6.0, ey + 40.0 + 40.0 * k, ez + leadDz * 6.0, ex + Math.cos(climbAngle) * 14.0, ey + 560.0, ez + Math.sin(climbAngle) * 14.0, (float)(25.0 * k), (float)(0.64 - 0.04 * k));
            } else if (t >= 3.80 && t < 4.60f) {
               double k = smooth((t - 3.80) / 0.80);
               return look(cx - leadDx * (7.0 - 2.0 * k) + leadPerpX * 1.6, cy + 1.30 + 0.40 * k, cz - leadDz * (7.0 - 2.0 * k) + leadPerpZ * 1.6, ex, ey + 95.0 - 40.0 * k, ez, (float)(-1.5 * k), (float)(1.22 + 0.06 * k));
            } else if (t < 4.60f) {
               // k is normalised over 3.1 to 4.6 but this branch stops at 3.8, so k only reaches
               // smooth(0.467), about 0.45, before the cut.
               double k = smooth((t - 3.10) / (4.60f - 3.10));
               double preImpactRadius = 110.0 - 10.0 * k;
               return look(ex + (leadPerpX * 0.90 - leadDx * 0.45) * preImpactRadius, ey + 6.0, ez + (leadPerpZ * 0.90 - leadDz * 0.45) * preImpactRadius, ex, ey + 62.0 + 10.0 * k, ez, (float)(1.5 * k), 1.12F);
            } else {
               double k = smooth((t - 4.60f) / (GIANT_FILM - 4.60f));
               double judgementRadius = 112.0 + 10.0 * k;
               return look(ex + (leadPerpX * 0.80 - leadDx * 0.60) * judgementRadius, ey + 4.0 + 2.0 * k, ez + (leadPerpZ * 0.80 - leadDz * 0.60) * judgementRadius, ex, ey + 48.0 - 12.0 * k, ez, 0.0F, 1.1F);
            }
         } else if (kind == 5) {
            Math.max(1.0, Math.hypot(ex - cx, ez - cz));
            if (t < 0.60f) {
               double k = smooth(t / 0.60f);
               return look(cx + fpx * 3.2 + fx * (1.6 + 0.6 * k), cy + 1.50, cz + fpz * 3.2 + fz * (1.6 + 0.6 * k), cx + fx * 6.0, cy + 1.30, cz + fz * 6.0, (float)(-3.0 * k), 1.04F);
            } else if (t < 0.90f) {
               double k = smooth((t - 0.60f) / 0.30f);
               // Between 0.6 and 0.9 seconds the tracked point slides from the caster to the end
               // point, and the camera trails 7 blocks behind it.
               double sx = cx + (ex - cx) * k;
               double sz = cz + (ez - cz) * k;
               double sy = cy + (ey - cy) * k;
               return look(sx - fx * 7.0 + fpx * 2.6, sy + 1.80, sz - fz * 7.0 + fpz * 2.6, sx + fx * 9.0, sy + 1.20, sz + fz * 9.0, 4.0F, 1.28F);
            } else if (t < 2.00) {
               double k = smooth((t - 0.90f) / 1.10f);
               return look(ex + fpx * (11.0 + 3.0 * k) - fx * 5.0, ey + 2.60 + k, ez + fpz * (11.0 + 3.0 * k) - fz * 5.0, ex + fx * 2.0, ey + 1.60 + 2.0 * k, ez + fz * 2.0, (float)(2.0 - 2.0 * k), 1.08F);
            } else {
               double k = smooth((t - 2.0) / (3.60f - 2.0f));
               double farX = ex + fx * 10.0;
               double farZ = ez + fz * 10.0;
               return look(ex - fx * (22.0 + 6.0 * k) + fpx * 7.0, ey + 5.0, ez - fz * (22.0 + 6.0 * k) + fpz * 7.0, farX, ey + 26.0 + 10.0 * k, farZ, 0.0F, 1.0F);
            }
         } else if (kind == 7) {
            // height is how far the caster stands above the end point, never negative. mx, mz lie
            // along the facing at the midpoint of the near and reach distances returned by
            // PhainonRules for that height and 100.0.
            double height = Math.max(0.0, cy - ey);
            double reach = PhainonRules.cleaveReach(height, 100.0);
            double near = PhainonRules.cleaveNear(height, 100.0);
            double mx = cx + fx * (near + reach) * 0.5;
            double mz = cz + fz * (near + reach) * 0.5;
            if (t < 0.75) {
               double k = smooth(t / 0.75);
               double d = 3.1 - 0.7 * k;
               return look(cx + fx * d - fpx * (1.25 - 0.35 * k), cy + 0.15, cz + fz * d - fpz * (1.25 - 0.35 * k), cx, cy + 0.30, cz, (float)(3.0 - 4.0 * k), 0.74F);
            } else if (t < 1.30f) {
               double k = smooth((t - 0.75) / (1.30f - 0.75));
               return look(cx + fx * (12.0 + 5.0 * k) - fpx * (7.0 + 3.0 * k), cy - 4.0 - 3.0 * k, cz + fz * (12.0 + 5.0 * k) - fpz * (7.0 + 3.0 * k), cx, cy + 7.0 + 7.0 * k, cz, (float)(-2.0 * k), 1.05F);
            } else if (t < 1.85) {
               double k = smooth((t - 1.30f) / (1.85 - 1.30f));
               return look(cx + fx * (40.0 + 6.0 * k) + fpx * 22.0, cy - 12.0, cz + fz * (40.0 + 6.0 * k) + fpz * 22.0, cx + fx * 12.0, cy + 12.0 - 14.0 * k, cz + fz * 12.0, (float)(5.0 * k), 1.12F);
            } else if (t < 2.85f) {
               double k = smooth((t - 1.85) / (2.85f - 1.85));
               return look(mx + fpx * (165.0 - 20.0 * k) - fx * 25.0, ey + 16.0, mz + fpz * (165.0 - 20.0 * k) - fz * 25.0, mx - fx * 12.0, ey + 34.0 - 12.0 * k, mz - fz * 12.0, 0.0F, 0.90F);
            } else if (t < 2.85f + 0.35) {
               double k = smooth((t - 2.85f) / 0.35);
               return look(mx + fpx * (120.0 - 55.0 * k) - fx * 10.0, ey + 12.0 - 2.0 * k, mz + fpz * (120.0 - 55.0 * k) - fz * 10.0, mx, ey + 14.0, mz, (float)(3.0 * k), 1.0F);
            } else {
               double k = smooth((t - 2.85f - 0.35) / (4.50f - 2.85f - 0.35));
               return look(mx + fpx * (26.0 - 4.0 * k) - fx * 18.0, ey + 16.0 - 2.0 * k, mz + fpz * (26.0 - 4.0 * k) - fz * 18.0, mx + fx * 8.0, ey + 1.0, mz + fz * 8.0, (float)(-8.0 + 2.0 * k), 1.05F);
            }
         } else if (kind == 9) {
            if (t < 0.70) {
               double k = smooth(t / 0.70);
               return look(cx - fx * 3.2 + fpx * 1.3, cy + 1.10, cz - fz * 3.2 + fpz * 1.3, cx + fx * 3.0, cy + 4.0 + 10.0 * k, cz + fz * 3.0, 0.0F, (float)(1.08 - 0.05 * k));
            } else if (t < 2.10) {
               double k = smooth((t - 0.70) / 1.40);
               return look(cx + fx * 4.0, cy + 3.0, cz + fz * 4.0, cx + fx * (12.0 - 8.0 * k), cy + 140.0, cz + fz * (12.0 - 8.0 * k), (float)(20.0 * k), (float)(1.12 - 0.10 * k));
            } else {
               double k = smooth((t - 2.10) / (3.60f - 2.10));
               return look(cx - fx * (60.0 + 8.0 * k) + fpx * 22.0, cy + 4.0, cz - fz * (60.0 + 8.0 * k) + fpz * 22.0, cx + fx * 10.0, cy + 34.0 - 6.0 * k, cz + fz * 10.0, 0.0F, 1.10F);
            }
         } else if (t < 2.0) {
            double k = smooth(t / 2.0);
            return look(cx + fx * (24.0 - 6.0 * k) + fpx * 3.0, cy + 1.50, cz + fz * (24.0 - 6.0 * k) + fpz * 3.0, cx - fx * 30.0, cy + 6.0 + 4.0 * k, cz - fz * 30.0, (float)(-2.0 * k), 1.10F);
         } else if (t < 2.15f) {
            double k = smooth((t - 2.0) / (2.15f - 2.0));
            return look(cx + fx * (18.0 - 13.0 * k) + fpx * 3.0 * (1.0 - k), cy + 1.50, cz + fz * (18.0 - 13.0 * k) + fpz * 3.0 * (1.0 - k), cx, cy + 2.50, cz, 0.0F, 1.20F);
         } else if (t < 3.42f) {
            double k = smooth((t - 2.15f) / 1.27f);
            return look(cx + fx * (5.0 - k) + fpx * 1.2, cy + 0.90, cz + fz * (5.0 - k) + fpz * 1.2, cx, cy + 2.60 + 0.30 * k, cz, (float)(2.0 * k), (float)(1.05 - 0.05 * k));
         } else if (t < 4.70f) {
            double k = smooth((t - 3.42f) / (4.70f - 3.42f));
            return look(cx + fx * (30.0 - 6.0 * k) + fpx * 5.0, cy + 6.0, cz + fz * (30.0 - 6.0 * k) + fpz * 5.0, cx, cy + 8.0, cz, (float)(-4.0 + 6.0 * k), 1.0F);
         } else if (t < 5.18f) {
            double k = smooth((t - 4.70f) / (5.18f - 4.70f));
            return look(
                  cx + (fx * 0.80 + fpx * 0.60) * (170.0 + 60.0 * k), cy + 40.0, cz + (fz * 0.80 + fpz * 0.60) * (170.0 + 60.0 * k), cx, cy + 20.0 + 30.0 * k, cz, 0.0F, 1.05F
               );
         } else {
            double k = smooth((t - 5.18f) / (8.60f - 5.18f));
            return look(cx + fx * 20.0, cy + 20.0 + 10.0 * k, cz + fz * 20.0, cx, cy + 80.0 + 40.0 * k, cz, (float)(4.0 * k), 1.0F);
         }
      } else {
         // For kind 0 the last segment is stretched by 1.4 seconds so it spans 4.2 to 6.6; for
         // kind 3 it spans 4.2 to 5.2.
         double hold = kind == 0 ? (6.60f - 5.20f) : 0.0;
         if (t < 0.60) {
            double k = smooth(t / 0.60);
            return look(cx + fx * (2.30 - 0.50 * k) + fpx * 0.45, cy + 1.25, cz + fz * (2.30 - 0.50 * k) + fpz * 0.45, cx, cy + 1.35, cz, (float)(-2.0 + 3.0 * k), (float)(1.0 - 0.1 * k));
         } else if (t < 1.00) {
            double k = smooth((t - 0.60) / 0.40);
            return look(cx + fx * (1.80 + 3.50 * k), cy + 1.30 + 0.40 * k, cz + fz * (1.80 + 3.50 * k), cx, cy + 1.20, cz, (float)(4.0 * (1.0 - k)), 1.12F);
         } else if (t < 1.90) {
            double k = smooth((t - 1.00) / 0.90);
            // The offset direction is the facing rotated by angle a toward the sideways axis, so k
            // = 0 places the camera 35 degrees to the other side, 10 blocks out.
            double a = Math.toRadians(-35.0 + 50.0 * k);
            double d = 10.0 - k;
            return look(cx + (fx * Math.cos(a) + fpx * Math.sin(a)) * d, cy + 1.0 + 0.60 * k, cz + (fz * Math.cos(a) + fpz * Math.sin(a)) * d, cx, cy + 3.0, cz, 0.0F, 1.1F);
         } else if (t < 3.10) {
            double k = smooth((t - 1.90) / 1.20);
            double a = Math.toRadians(40.0 - 15.0 * k);
            double d = 9.0 - 2.0 * k;
            return look(
               cx + (fx * Math.cos(a) + fpx * Math.sin(a)) * d,
               cy + 2.2,
               cz + (fz * Math.cos(a) + fpz * Math.sin(a)) * d,
               cx,
               cy + 1.3,
               cz,
               (float)(-2.0 * Math.sin(k * Math.PI)),
               1.05F
            );
         } else if (t < 4.20) {
            double k = smooth((t - 3.10) / 1.10);
            return look(cx - fx * (3.2 + k) + fpx * (1.3 - 0.4 * k), cy + 0.70 + 0.50 * k, cz - fz * (3.2 + k) + fpz * (1.3 - 0.4 * k), cx + fx * 2.0, cy + 2.4, cz + fz * 2.0, (float)(3.0 * (1.0 - k)), 1.12F);
         } else {
            double k = smooth((t - 4.20) / (1.0 + hold));
            return look(cx + fx * (6.0 + 2.5 * k) + fpx * 0.60, cy + 1.60 + 0.60 * k, cz + fz * (6.0 + 2.5 * k) + fpz * 0.60, cx, cy + 1.7, cz, 0.0F, (float)(1.0 + 0.06 * k));
         }
      }
   }
   
   /**
    * The bars fade in over the first 0.35 seconds, fade out over the last 0.45 and are 0 outside
    * the film. For kind 9, which lasts 3.6 seconds, t = 3.6 gives an outro of 1 - smooth(1) = 0.
    */
   public static float letterbox(int kind, double t) {
      float length = length(kind);
      if (t < 0.0 || t > length) {
         return 0.0F;
      }
      double intro = smooth(Math.min(1.0, t / 0.35));
      double outro = 1.0 - smooth(Math.max(0.0, (t - (length - 0.45)) / 0.45));
      return (float)(intro * outro);
   }
   
   /**
    * Each kind shows its title over a fixed window; kinds 10 and 9 share the same timing, and
    * unknown kinds use 0.2 to 1.6 seconds.
    */
   public static float title(int kind, double t) {
      if (kind == 0) {
         return window(t, 4.3, 6.4, 0.35);
      } else if (kind == 3) {
         return window(t, 0.05, 1.6, 0.20);
      } else if (kind == 10) {
         return window(t, 0.10, 1.50, 0.20);
      } else if (kind == 9) {
         return window(t, 0.10, 1.50, 0.20);
      } else if (kind == 7) {
         return window(t, 0.10, 1.25, 0.20);
      } else {
         return kind == 5 ? window(t, 0.05, 0.55, 0.10) : window(t, 0.20, 1.60, 0.20);
      }
   }
   
   /**
    * Returns 0 outside [from, to] and otherwise eases in over ramp seconds and out over the final
    * ramp seconds. With from 0.1 and ramp 0.2, t = 0.2 gives in = smooth(0.5) = 0.5.
    */
   static float window(double t, double from, double to, double ramp) {
      if (t < from || t > to) {
         return 0.0F;
      }
      double in = smooth((t - from) / ramp);
      double out = 1.0 - smooth((t - (to - ramp)) / ramp);
      return (float)(in * out);
   }
   
   /**
    * Yaw is atan2(-dx, dz), so a target straight along +z gives yaw 0 and one along +x gives -90.
    * Pitch is negated, so looking up is negative, and the flat distance is floored so a target
    * directly overhead gives a pitch near -90.
    */
   static Pose look(double px, double py, double pz, double tx, double ty, double tz, float roll, float fov) {
      double dx = tx - px;
      double dy = ty - py;
      double dz = tz - pz;
      double flat = Math.sqrt(dx * dx + dz * dz);
      return new Pose(
         px, py, pz, (float)Math.toDegrees(Math.atan2(-dx, dz)), (float)Math.toDegrees(-Math.atan2(dy, Math.max(1.0E-6, flat))), roll, fov
      );
   }
   
   /**
    * Clamps x into [0, 1] and applies 3x² - 2x³, so 0.5 maps to 0.5 and 0.25 to 0.15625, with zero
    * slope at both ends.
    */
   static double smooth(double x) {
      x = Math.max(0.0, Math.min(1.0, x));
      return x * x * (3.0 - 2.0 * x);
   }
}
