/*
 * Draws the shield effect and the impact shown when it is hit, as immediate-mode primitives
 * through RonovaGfx, setting blend mode, colour and HDR boost before each one. draw sends effect
 * 14 to hit and everything else to shield. shield finds an eye point, an eased look direction and
 * a radius, then draws cap, mandala, wisps, veils, petals, rim, apex and sparks in that fixed
 * order, each scaled by one intensity k. Particles are not stored: each frame recomputes them from
 * age and hashes of the visual's seed, so the only state kept between frames is the eased look
 * direction in v.state.
 */
package com.github.prinevo.moreskills.client.fx.ronova;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Shield effect: a dome cap raised in front of the caster, with a mandala, smoke and veil
 * strands, a petal spray, a thorned rim, an apex glow and sparks. Also draws the impact
 * shown when the shield is hit.
 */
public final class ShieldFx
{
  /**
   * Not instantiable; every member is static.
   */
  private ShieldFx()
  {
  }

  /**
   * Colour constants passed to RonovaGfx.rgb together with an alpha; package-private so other code
   * in this package can reuse them.
   */
  static final int DARK = 0x3A0006;
  static final int BLD = 0x5A0008;
  static final int CRIM = 0xC0102A;
  static final int SCAR = 0xFF2A3A;
  static final int HOT = 0xFFD6D6;

  /**
   * Two sub-regions of the RonovaAtlas.SOFT texture: LINE is used for rings and thin streaks, FLAT
   * for filled quads and thorn bodies.
   */
  static final RonovaRegion LINE = RonovaAtlas.SOFT.sub(0.5f, 0f, 0.5f, 1f);
  static final RonovaRegion FLAT = RonovaAtlas.SOFT.sub(0.5f, 0.5f, 0.5f, 0.5f);

  /**
   * RGB triples in 0..1 that strand() interpolates from root to tip; each tip is dimmer than its
   * root, so strands darken outward.
   */
  private static final float[] WISP_ROOT = {0.06f, 0.02f, 0.03f};
  private static final float[] WISP_TIP = {0.04f, 0.01f, 0.02f};
  private static final float[] VEIL_ROOT = {0.95f, 0.06f, 0.10f};
  private static final float[] VEIL_TIP = {0.35f, 0.00f, 0.03f};
  private static final float[] P0_ROOT = {1.0f, 0.20f, 0.16f};
  private static final float[] P0_TIP = {0.75f, 0.08f, 0.08f};
  private static final float[] P1_ROOT = {0.9f, 0.12f, 0.12f};
  private static final float[] P1_TIP = {0.6f, 0.05f, 0.06f};

  /**
   * Polar half-angle of the cap, in radians from the look axis; the cap, rim ring, thorns and rim
   * emitters all use it so they meet at the same edge, and spark directions are clamped to it.
   */
  private static final double TH_MAX = 1.05; // ~60°

  public static void draw(RonovaVisual v, float age, float alpha)
  {
    // Any rejected input draws nothing at all rather than partially drawing.
    if (v == null || v.fx == null || !Float.isFinite(age) || !Float.isFinite(alpha) || age < 0f) {
      return;
    }
    // Effect 14 is the per-hit impact; everything else draws the shield itself.
    if (v.fx.effect() == 14) {
      // The impact ignores alpha; it takes its fade from v.left() instead.
      hit(v, age);
    } else {
      shield(v, age, alpha);
    }
  }

  // -------------------------------------------------------------------------
  // The shield dome
  // -------------------------------------------------------------------------

  private static void shield(RonovaVisual v, float age, float alpha)
  {
    Entity e = v.owner();
    // Without an owner, the fx origin raised by 1.62 is used as the eye point.
    Vec3 eye = e == null ? v.fx.origin().add(0, 1.62, 0) : RonovaGfx.eye(e);
    if (!finite(eye)) {
      return;
    }
    // smoothLook must run every frame: it keeps its own timestamp, and a gap in calls only shows
    // up as a larger (clamped) step.
    Vec3 look = smoothLook(v, lookOf(v, e));
    // Radius 3 gives scale 1 and a 3.6 dome; radius 12 gives 4, clamped to 2.5, so r0 = 9; a
    // non-finite radius uses 1.
    float scale = Float.isFinite(v.fx.radius()) ? Mth.clamp(v.fx.radius() / 3f, 0.5f, 2.5f) : 1f;
    float r0 = 3.6f * scale; // full dome radius

    // Grows from 0.3 of the radius over 0.7s, shrinks and fades as the visual runs out.
    float grow = RonovaGfx.smooth(age / 0.7);
    // lower stays 1 while v.left() is at least 0.5, then falls with it, shrinking R to 0.7 of its
    // grown size.
    float lower = RonovaGfx.clamp01(v.left() * 2f); // dissolve
    // Worked ends: grow 0 and lower 1 give R = 0.3·r0; grow 1 and lower 1 give R = r0; grow 1 and
    // lower 0 give R = 0.7·r0.
    float R = r0 * (0.3f + 0.7f * grow) * (0.7f + 0.3f * lower);
    // Master intensity that every layer multiplies into its alpha: a fast fade-in over 0.18 s,
    // times alpha, times a 0.2..1 ramp that follows grow.
    float k = RonovaGfx.smooth(age / 0.18) * alpha * (0.2f + 0.8f * grow);

    // Below this nothing would be visible, so all geometry work is skipped.
    if (k <= 0.003f) {
      return;
    }

    // Cap apex sits 2.4 * scale ahead of the eye, slightly lowered.
    Vec3 c = eye.add(look.scale(2.4 * scale)).add(0, -0.25 * scale, 0);
    // Putting the centre R behind c puts c on the sphere at polar angle 0, so as R grows the
    // centre moves back while the apex stays fixed at c.
    Vec3 sph = c.subtract(look.scale(R)); // sphere centre
    // right and up are perpendicular to look; u, w and look form the frame that onCap and dome
    // work in.
    RonovaGfx.Basis b = RonovaGfx.Basis.of(c, look); // forward = the shield's facing
    Vec3 u = b.right();
    Vec3 w = b.up();

    long seed = v.seed();
    // 0.36 is 0.6 squared: the camera is within 0.6 of the owner's eye, i.e. the owner's own view,
    // and soft then dims cap, mandala, wisps and apex to 0.45.
    boolean pov = e != null && RonovaGfx.camera.distanceToSqr(eye) < 0.36;
    float lod = lod(c);
    float soft = pov ? 0.45f : 1f;
    // pulse ranges about 0.697 to 1.003 (0.85 × 0.82 to 0.85 × 1.18) and sizes the apex and
    // brightens the inner mandala band.
    float pulse = (float) (1.0 + 0.12 * Math.sin(23f * age) + 0.06 * Math.sin(9f * age)) * 0.85f;

    // 1 — the cap: dark fabric with an additive shimmer.
    cap(sph, R, look, u, w, age, k * soft);

    // 2 — the mandala, revealed from the centre outward, then spinning.
    mandala(sph, R, look, u, w, age, k, soft, pulse);

    // 3 — dark smoke wisps spreading over the dome.
    int wisps = Math.max(6, Math.round(16 * Math.max(0.4f, lod)));
    // lod is floored at 0.4 before scaling: lod 1 gives 16 wisps and 18 veils; lod 0.08 gives
    // round(6.4) = 6 and round(7.2) = 7, which the minimums also guarantee.
    int veils = Math.max(7, Math.round(18 * Math.max(0.4f, lod)));

    // Direction to the camera; veils and petals offset their base along it so layers that would
    // otherwise coincide with the cap are separated toward or away from the viewer.
    Vec3 tc = toCam(c);

    for (int i = 0; i < wisps; i++) {
      // Random starting azimuth plus a per-wisp drift of up to ±0.125 rad/s, in either direction.
      double a0 = h(seed, i, 11) * Math.PI * 2 + age * 0.25 * (h(seed, i, 12) - 0.5);
      double len = R * (0.80 + 0.4 * h(seed, i, 13));
      // Wisps root 0.35 behind the sphere centre, are fully revealed (1.0), have no fabric
      // shimmer, fade 0.85 toward the tip and have glow 0, so only the alpha pass is drawn; width
      // is 0.375·R.
      strand(sph.subtract(look.scale(0.35)), R, look, u, w, a0, 0.9 * (h(seed, i, 14) - 0.5),
        len, 0.90 * R / 2.4, RonovaAtlas.SMOKE.frame(i & 3), true,
        WISP_ROOT, WISP_TIP, 0.5f * k * soft, 0.12, 0.6 * age, 1.7 * i, 1.0, 0.0, 0.85, 0f);
    }

    // 4 — crimson veils that appear and fade on their own cycles over the dome surface.
    for (int i = 0; i < veils; i++) {
      // Each veil loops on its own period of 1.6 to 2.8 s; ph adds a random phase, and q is the
      // position inside the current cycle in 0..1.
      double period = 1.6 + 1.2 * h(seed, i, 31);
      double ph = age / period + h(seed, i, 32);
      double q = ph - Math.floor(ph);
      // floor(ph) goes up by one each cycle, so hs reseeds the veil and it reappears with a new
      // azimuth, bend, length and width; for example cycle 2 uses seed + 12014.
      long hs = seed + (long) Math.floor(ph) * 6007L;
      // life rises over the first 30% of the cycle and fades from 0.55 to the end of the cycle.
      float life = RonovaGfx.smooth(q / 0.3) * (1f - RonovaGfx.smooth((q - 0.55) / 0.45));

      if (life <= 0.01f) {
        continue;
      }

      // vertical is false, so the texture's u runs along the veil; fabric 1 adds the width and
      // brightness ripple, and glow 1.8 adds an additive pass.
      strand(sph.subtract(tc.scale(0.12)), R, look, u, w,
        h(hs, i, 33) * Math.PI * 2, (h(hs, i, 36) - 0.5) * 1.4,
        R * (0.9 + 0.5 * h(hs, i, 34)), 0.8 + 0.7 * h(hs, i, 35), RonovaAtlas.VEIL, false,
        VEIL_ROOT, VEIL_TIP, 0.22f * life * k, 0.18, 0.8 * age, 2.3 * i, 1.0, 1.0, 0.85, 1.8f);
    }

    // 5 — two rings of petals opening one after the other.
    petals(sph, R, look, u, w, tc, age, k, seed);

    // 6 — the rim: shadow ring, glowing band and thorns.
    rim(sph, R, look, u, w, age, k, seed);

    // 7 — apex point-light stack.
    apex(c, R, age, k, alpha, soft, pulse);

    // 8 — sparks, smoke and embers off the dome.
    sparks(sph, R, look, u, w, age, k, lod, seed);
  }

  /**
   * The cap itself: quad strips over theta in [0, TH_MAX] from the look axis. Dark
   * fabric that grows more opaque toward the rim, with an additive shimmer on top.
   */
  private static void cap(Vec3 sph, float R, Vec3 look, Vec3 u, Vec3 w,
                          float age, float k)
  {
    // 6 × 28 = 168 quads, each drawn twice (fabric, then shimmer).
    final int rings = 6, segs = 28;

    for (int i = 0; i < rings; i++) {
      double t0 = TH_MAX * i / rings;
      double t1 = TH_MAX * (i + 1) / rings;
      float f0 = i / (float) rings;
      float f1 = (i + 1) / (float) rings;
      // For the outer ring (i = 5): a0 = 0.14 + 0.30·(5/6)² ≈ 0.348, and a1 = 0.44 × 0.15 = 0.066
      // after the edge fade.
      float a0 = 0.14f + 0.30f * f0 * f0; // most transparent at the apex, denser at the rim
      float a1 = 0.14f + 0.30f * f1 * f1;

      // The outermost edge fades out instead of ending hard.
      if (i == rings - 1) {
        a1 *= 0.15f;
      }

      for (int j = 0; j < segs; j++) {
        double p0 = Math.PI * 2 * j / segs;
        double p1 = Math.PI * 2 * (j + 1) / segs;
        // A and B lie on the inner edge and C and D on the outer edge, in opposite azimuth order
        // so the quad winds consistently; a0 is applied to A and B, a1 to C and D.
        Vec3 A = onCap(sph, R, look, u, w, t0, p0);
        Vec3 B = onCap(sph, R, look, u, w, t0, p1);
        Vec3 C = onCap(sph, R, look, u, w, t1, p1);
        Vec3 D = onCap(sph, R, look, u, w, t1, p0);
        // Blend mode and colour are reset every quad because the shimmer pass below leaves
        // additive mode and HDR set.
        RonovaGfx.alpha();
        RonovaGfx.rgb(DARK, k);
        RonovaGfx.quad(A, B, C, D, FLAT, 0, 0, 1, 1, a0, a0, a1, a1);

        // Additive crimson shimmer over the fabric.
        RonovaGfx.add();
        RonovaGfx.rgb(CRIM, k * 0.2f);
        RonovaGfx.hdr(1.6f);

        RonovaGfx.quad(A, B, C, D, FLAT, 0, 0, 1, 1,
          shimmer(t0, p0, age, f0), shimmer(t0, p1, age, f0),
          shimmer(t1, p1, age, f1), shimmer(t1, p0, age, f1));
      }
    }
  }

  private static float shimmer(double th, double phi, float age, float f)
  {
    // A band pattern that travels outward in polar angle over time and is bent around the azimuth;
    // negative values are clamped to 0, and the fourth power below turns it into thin bright
    // crests.
    double s = Math.max(0, Math.sin(th * 9.0 - age * 3.1 + Math.sin(phi * 3.0 + age * 0.7) * 1.5));
    // The f³·0.6 term brightens toward the rim; at the outer edge (f = 1) the total is cut to 0.2
    // to match the fabric's edge fade, e.g. s = 0 gives 0.6 × 0.2 = 0.12.
    return (float) (s * s * s * s * 0.7 + f * f * f * 0.6) * (f >= 0.999f ? 0.2f : 1f);
  }

  /** Point on the sphere at polar angle th from the look axis and azimuth phi around it. */
  static Vec3 onCap(Vec3 sph, double R, Vec3 look, Vec3 u, Vec3 w, double th, double phi)
  {
    // Called with a zero centre and radius 1, this returns the unit outward normal, which sparks()
    // uses as a direction.
    double s = Math.sin(th);
    Vec3 a = sph.add(u.scale(Math.cos(phi) * s * R));
    a = a.add(w.scale(Math.sin(phi) * s * R));
    return a.add(look.scale(Math.cos(th) * R));
  }

  /**
   * The mandala: three concentric bands of the mandala texture projected onto the dome,
   * each turning at its own rate. Two passes: an alpha pass, then an additive crimson
   * glow pass. A bright ring sweeps outward while the mandala is revealed.
   */
  private static void mandala(Vec3 sph, float R, Vec3 look, Vec3 u, Vec3 w,
                              float age, float k, float soft, float pulse)
  {
    float rm = R * 0.90f; // stays inside the cap
    // reveal is 0 until 0.05 s, then eases to 1.08. The 0.08 overshoot is needed so the outermost
    // band edge (fb = 1) reaches full alpha: (1.08 − 1) / 0.08 = 1.
    float reveal = RonovaGfx.easeOut((age - 0.05) / 0.6) * 1.08f; // revealed from the centre out
    // Starts as 2.5 rad and decays to 0 by 0.9 s, so the outer and middle bands unwind into their
    // steady turn rates.
    double spin = 2.5 * (1f - RonovaGfx.easeOut(age / 0.9)); // extra turn that settles over time
    // Oscillates between 0.22 and 0.42 before k and soft are applied.
    float glowA = (0.32f + 0.10f * (float) Math.sin(age * 2.7)) * k * soft;

    // Both passes draw the same three bands: pass 0 sets one colour for all of them, while pass 1
    // sets colour and boost before each band, with the inner band brightest.
    for (int pass = 0; pass < 2; pass++) {
      if (pass == 0) {
        RonovaGfx.alpha();
        RonovaGfx.rgba(1f, 0.92f, 0.92f, 0.46f * k * soft);
      } else {
        RonovaGfx.add();
        RonovaGfx.rgba(1f, 0.22f, 0.28f, glowA);
        RonovaGfx.hdr(2.4f);
      }

      // Outer, middle and inner bands; outer and middle turn in opposite directions.
      disk(sph, R, look, u, w, rm, 0.36f, 1.00f, 6, 48, -0.10 * age - spin, reveal, 0.03f);

      if (pass == 1) {
        RonovaGfx.rgba(1f, 0.30f, 0.34f, glowA * 1.1f);
        RonovaGfx.hdr(2.8f);
      }

      disk(sph, R, look, u, w, rm, 0.17f, 0.36f, 3, 32, 0.17 * age + spin * 1.4, reveal, 0.04f);

      if (pass == 1) {
        RonovaGfx.rgba(1f, 0.45f, 0.45f, glowA * (1.1f + 0.5f * pulse));
        RonovaGfx.hdr(3.2f);
      }

      // The inner band has turn 0 and stays still. Lifts of 0.03, 0.04 and 0.05 stack the inner
      // bands slightly above the outer ones along look.
      disk(sph, R, look, u, w, rm, 0.00f, 0.17f, 3, 24, 0.0, reveal, 0.05f);
    }

    // The reveal: a bright ring of hot light wipes the mandala from the centre out.
    if (reveal < 1.05f) {
      float rr = reveal * rm;
      float a = (1f - RonovaGfx.clamp01(reveal)) * k;
      // Places the ring on the sphere at radius rr: the sqrt gives the sphere height above the
      // centre, plus 0.06 so it sits above the mandala.
      Vec3 at = sph.add(look.scale(Math.sqrt(Math.max(0, R * R - rr * rr)) + 0.06));
      RonovaGfx.add();
      RonovaGfx.rgb(SCAR, a);
      RonovaGfx.hdr(3.5f);
      // A ±0.14 band in SCAR with a ±0.04 core in HOT; the inner radius is clamped at 0 while rr
      // is still small.
      RonovaGfx.ring(at, u, w, Math.max(0, rr - 0.14f), rr + 0.14f, 48, LINE, age, 1);
      RonovaGfx.rgb(HOT, a * 0.8f);
      RonovaGfx.hdr(4.5f);
      RonovaGfx.ring(at, u, w, Math.max(0, rr - 0.04f), rr + 0.04f, 48, LINE, age, 1);
    }
  }

  /** One band of the mandala between radius fractions f0 and f1, clipped by the reveal. */
  private static void disk(Vec3 sph, float R, Vec3 look, Vec3 u, Vec3 w, float rm,
                           float f0, float f1, int bands, int segs, double turn,
                           float reveal, float lift)
  {
    for (int i = 0; i < bands; i++) {
      // The band range is split evenly: for the outer disk (0.36 to 1.00, 6 bands), band 0 spans
      // 0.36 to about 0.467.
      float fa = f0 + (f1 - f0) * i / bands, fb = f0 + (f1 - f0) * (i + 1) / bands;

      if (fa >= reveal) {
        // fa only increases with i, so once one band lies past the reveal front, every later band
        // does too.
        break;
      }

      // Soft front: an edge is at full alpha once reveal is 0.08 past it. For example, reveal 0.40
      // with fa 0.36 gives ea = 0.5, and fb ≈ 0.467 gives eb = 0.
      float ea = RonovaGfx.clamp01((reveal - fa) / 0.08f);
      float eb = RonovaGfx.clamp01((reveal - fb) / 0.08f);

      for (int j = 0; j < segs; j++) {
        double a0 = Math.PI * 2 * j / segs, a1 = Math.PI * 2 * (j + 1) / segs;

        // Texture coordinates of the segment on the round mandala texture, rotated by turn.
        float[] st = {ms(fa, a0 - turn), mt(fa, a0 - turn), ms(fa, a1 - turn), mt(fa, a1 - turn),
          ms(fb, a1 - turn), mt(fb, a1 - turn), ms(fb, a0 - turn), mt(fb, a0 - turn)};

        RonovaGfx.quadUv(dome(sph, R, look, u, w, rm * fa, a0, lift),
          dome(sph, R, look, u, w, rm * fa, a1, lift),
          dome(sph, R, look, u, w, rm * fb, a1, lift),
          dome(sph, R, look, u, w, rm * fb, a0, lift), RonovaAtlas.MANDALA, st,
          ea, ea, eb, eb);
      }
    }
  }

  private static float ms(float f, double a)
  {
    return RonovaGfx.clamp01(0.5 + 0.5 * f * Math.cos(a));
  }

  private static float mt(float f, double a)
  {
    return RonovaGfx.clamp01(0.5 - 0.5 * f * Math.sin(a));
  }

  /** Polar position projected onto the cap: (r, a) in the disk plane, z = sqrt(R²-r²). */
  private static Vec3 dome(Vec3 sph, float R, Vec3 look, Vec3 u, Vec3 w, double r, double a, float lift)
  {
    double x = r * Math.cos(a), y = r * Math.sin(a);
    // Points are on the sphere of radius R around sph; max(0, …) keeps the sqrt real when r
    // exceeds R, and the lift is applied along look, not along the surface normal.
    double z = Math.sqrt(Math.max(0, R * R - x * x - y * y));
    return sph.add(u.scale(x)).add(w.scale(y)).add(look.scale(z + lift));
  }

  // -------------------------------------------------------------------------
  // Petal spray
  // -------------------------------------------------------------------------

  /**
   * Two rings of petals: ring 0 (9 long eye-feather petals) opens first, ring 1
   * (8 shorter petals, offset by half a step) opens after it. Each petal uncurls as it
   * opens and then breathes slowly.
   */
  private static void petals(Vec3 sph, float R, Vec3 look, Vec3 u, Vec3 w, Vec3 tc,
                             float age, float k, long seed)
  {
    // Counting down draws ring 1 first, so ring 0's petals, drawn after, overlay it. id = ring·16
    // + i gives every petal its own hash slot.
    for (int ring = 1; ring >= 0; ring--) {
      int n = ring == 0 ? 9 : 8; // different counts keep the two rings from lining up
      for (int i = 0; i < n; i++) {
        int id = ring * 16 + i;
        // Staggered openings: ring 0 petal i starts at 0.04 + 0.035·i (the last one at 0.32 s),
        // and ring 1 at 0.22 + 0.035·i (the last at 0.465 s).
        float delay = (ring == 0 ? 0.04f : 0.22f) + i * 0.035f;
        float e = RonovaGfx.smooth((age - delay) / 0.5);
        float reveal = 1f - (1f - e) * (1f - e); // easeOutQuad

        if (reveal <= 0.01f) {
          continue;
        }

        // Ring 1 is offset by half a step (π/n); each petal is jittered by ±0.125 rad, and the
        // whole spray turns at 0.12 rad/s.
        double a0 = Math.PI * 2 * i / n + (ring == 1 ? Math.PI / n : 0)
          + (h(seed, id, 51) - 0.5) * 0.25 + age * (0.12);
        double len = R * (ring == 0 ? 0.95 + 0.2 * h(seed, id, 52) : 0.62 + 0.12 * h(seed, id, 52))
          * (1.0 + 0.05 * Math.sin(1.7 * age + 1.3 * i)); // slow breathing
        // Width is 0.36 to 0.50 of the length × 1.3, narrowed to 45% while closed (e = 0), with
        // ring 0 a further 0.8 narrower.
        double wid = len * (0.36 + 0.14 * h(seed, id, 55)) * 1.3 * (0.45 + 0.55 * e) * (ring == 0 ? 0.8 : 1.0);
        // A random bend of ±0.9 plus an opening curl of ±2.2 (side chosen by hash) that
        // straightens as e reaches 1.
        double curl = (h(seed, id, 53) - 0.5) * 1.8 + (h(seed, id, 57) < 0.5 ? -1 : 1) * 2.2 * (1f - e);
        // The argument of smooth reaches 1 when e is one third, so petals become visible early in
        // their opening.
        float a = (ring == 0 ? 1f : 0.8f) * k * RonovaGfx.smooth(3f * e);

        // Ring 0 is moved 0.04 toward the camera and ring 1 0.02 away, keeping ring 0 in front;
        // passing reveal makes each petal unroll from its root.
        strand(sph.add(tc.scale(ring == 0 ? 0.04 : -0.02)), R, look, u, w, a0, curl, len, wid,
          ring == 0 ? RonovaAtlas.EYE_FEATHER : RonovaAtlas.PETAL, true,
          ring == 0 ? P0_ROOT : P1_ROOT, ring == 0 ? P0_TIP : P1_TIP,
          a, 0.15, 0.9 * age, h(seed, id, 54) * Math.PI * 2, reveal, 0.35, 0.7, 2.2f);
      }
    }
  }

  // -------------------------------------------------------------------------
  // Rim
  // -------------------------------------------------------------------------

  /**
   * The cap edge: a dark shadow ring, an additive flickering rim band, and thorns
   * pointing outward from the edge.
   */
  private static void rim(Vec3 sph, float R, Vec3 look, Vec3 u, Vec3 w,
                          float age, float k, long seed)
  {
    // The radius of the cap edge in its own plane, R·sin(1.05) ≈ 0.867·R; at is that plane's
    // centre, about 0.498·R along look.
    float rr = (float) (R * Math.sin(TH_MAX));
    // A product of two sines keeps flick between 0.6 and 1.0.
    float flick = 0.8f + 0.2f * (float) Math.sin(age * 31f) * (float) Math.sin(age * 7.3);
    Vec3 at = sph.add(look.scale(R * Math.cos(TH_MAX)));

    // Dark shadow ring under the edge.
    RonovaGfx.alpha();
    RonovaGfx.rgb(DARK, 0.5f * k);
    // The shadow reaches 0.30 inside the edge but only 0.12 outside it.
    RonovaGfx.ring(at, u, w, rr - 0.30f, rr + 0.12f, 56, LINE, 0, 1);

    // The rim band, flickering.
    RonovaGfx.add();
    RonovaGfx.rgb(SCAR, 0.6f * k * flick);
    RonovaGfx.hdr(2.4f);
    RonovaGfx.ring(at, u, w, rr - 0.10f, rr + 0.10f, 56, LINE, age * 0.3f, 1);

    // Thorns: short shards driven outward from the edge.
    int thorns = 18;

    for (int i = 0; i < thorns; i++) {
      // Thorns are evenly spaced, rotate at −0.18 rad/s, and are jittered by ±0.1 rad.
      double phi = Math.PI * 2 * i / thorns - age * 0.18 + (h(seed, i, 71) - 0.5) * 0.2;
      float len = R * (0.16f + 0.12f * h(seed, i, 72)) * (0.85f + 0.15f * (float) Math.sin(age * 2.1 + i));
      Vec3 base = onCap(sph, R, look, u, w, TH_MAX - 0.03, phi); // just inside the edge
      // The tip extends len/R radians past the edge (about len in arc length) and is then pulled
      // back along look by a quarter of len, so thorns sweep backward; base sits 0.03 rad inside
      // the edge.
      Vec3 out = onCap(sph, R, look, u, w, TH_MAX + len / R, phi).subtract(look.scale(len * 0.25));

      // Each thorn is a wide dark alpha streak with a thinner additive streak over it.
      RonovaGfx.alpha();
      RonovaGfx.rgb(BLD, 0.7f * k);
      RonovaGfx.streak(base, out, 0.20f, 0.02f, FLAT, 0, 1, 1, 0.6f);
      RonovaGfx.add();
      RonovaGfx.rgb(CRIM, 0.45f * k * flick);
      RonovaGfx.hdr(2f);
      RonovaGfx.streak(base, out, 0.07f, 0.01f, LINE, 0, 1, 1, 0.2f);
    }
  }

  // -------------------------------------------------------------------------
  // Apex
  // -------------------------------------------------------------------------

  /**
   * The point-light stack at the dome's apex: a flash on appearing, then a steady
   * breathing crimson glow with rotating stars.
   */
  private static void apex(Vec3 c, float R, float age, float k, float alpha, float soft, float pulse)
  {
    // flash drops from 1 to 0 over 0.35 s, while gi rises from 0 to 1 over 0.6 s for the steady
    // glow.
    float flash = 1f - RonovaGfx.smooth(age / 0.35);
    float gi = RonovaGfx.smooth(age / 0.6);
    Vec3 ap = c.add(toCam(c).scale(0.05)); // nudged toward the camera
    RonovaGfx.add();

    // The flash glow and star grow quickly (over 0.2 and 0.15 s) while fading out.
    if (flash > 0) {
      RonovaGfx.rgba(1f, 0.75f, 0.75f, flash * alpha * soft);
      RonovaGfx.hdr(3f);
      RonovaGfx.billboard(ap, 2.5f + 4f * RonovaGfx.smooth(age / 0.2), RonovaAtlas.GLOW, 0);
      RonovaGfx.rgba(1f, 0.95f, 0.95f, flash * alpha * soft);
      RonovaGfx.hdr(4f);
      RonovaGfx.billboard(ap, 3f + 9f * RonovaGfx.smooth(age / 0.15), RonovaAtlas.STAR, 0.4f);
    }

    // Wide glow around the apex.
    RonovaGfx.rgba(1f, 0.05f, 0.07f, 0.35f * k * gi);
    // The wide glows scale with R and grow with gi: from 0.3 to 1 and from 0.4 to 1 of their full
    // size.
    RonovaGfx.billboard(ap, R * 1.6f * (0.3f + 0.7f * gi), RonovaAtlas.GLOW, 0);
    RonovaGfx.rgba(1f, 0.12f, 0.14f, 0.4f * k * gi);
    RonovaGfx.billboard(ap, R * 0.8f * (0.4f + 0.6f * gi), RonovaAtlas.GLOW, 0);

    // The core: two pulsing glows.
    RonovaGfx.rgba(1f, 0.30f, 0.32f, k * soft);
    RonovaGfx.hdr(2f);
    RonovaGfx.billboard(ap, 2.4f * pulse, RonovaAtlas.GLOW, 0);
    RonovaGfx.rgb(HOT, k * soft);
    RonovaGfx.hdr(3.5f);
    RonovaGfx.billboard(ap, pulse, RonovaAtlas.GLOW, 0);

    // Two stars turning in opposite directions.
    RonovaGfx.rgba(1f, 0.92f, 0.90f, 0.8f * k * soft);
    RonovaGfx.hdr(3f);
    RonovaGfx.billboard(ap, 5.2f * pulse, RonovaAtlas.STAR, 0.4f * age);
    RonovaGfx.rgba(1f, 0.20f, 0.25f, 0.5f * k * soft);
    RonovaGfx.hdr(2f);
    RonovaGfx.billboard(ap, 3.4f * pulse, RonovaAtlas.STAR, -0.25f * age + 0.7f);
  }

  // -------------------------------------------------------------------------
  // Cinders
  // -------------------------------------------------------------------------

  /**
   * Sparks that arc off the dome and fall, plus smoke and embers rising from the rim,
   * all emitted continuously.
   */
  private static void sparks(Vec3 sph, float R, Vec3 look, Vec3 u, Vec3 w, float age, float k, float lod, long seed)
  {
    // Nothing is emitted while the dome is faint (k below 0.3), whether appearing or dissolving.
    if (k < 0.3f) {
      return;
    }

    // Arcing sparks off the dome, thrown up and out.
    int rate = Math.max(8, Math.round(60 * lod));
    // Particle j is born at j / rate. Only births in the last 1.1 s are walked (the longest spark
    // life is 0.5 + 0.6), and at most 90 per frame; e.g. rate 60 at age 2.0 walks j = 54..120.
    int last = (int) Math.floor(age * rate);
    int first = Math.max(0, (int) Math.ceil((age - 1.1) * rate));

    for (int j = first; j <= last && j - first < 90; j++) {
      float pa = age - j / (float) rate;
      float life = 0.5f + 0.6f * h(seed, j, 81);

      if (pa < 0 || pa > life) {
        continue;
      }

      // Polar angle 0.30 to 1.20, clamped to the cap, so sparks leave from the cap surface.
      double th = 0.30 + 0.9 * h(seed, j, 82), phi = Math.PI * 2 * h(seed, j, 83);
      Vec3 n = onCap(Vec3.ZERO, 1, look, u, w, Math.min(th, TH_MAX), phi);
      // Thrown outward at 1.5 to 3.5, plus 0.6 forward and 0.6 up.
      Vec3 v0 = n.scale(1.5 + 2f * h(seed, j, 84)).add(look.scale(0.6)).add(0, 0.6, 0);
      Vec3 p0 = sph.add(n.scale(R));
      float kk = pa / life;
      // Drag 1.9 and gravity 3.0; alpha holds for the first half of the life and then fades, while
      // kk also cools the colour.
      spark(ballistic(p0, v0, 1.9, 3.0, pa), velocity(v0, 1.9, 3.0, pa),
        0.025f + 0.03f * h(seed, j, 85), kk, k * (1f - RonovaGfx.smooth((kk - 0.5) / 0.5)), 2.6f);
    }

    // Smoke and embers drifting up from the rim.
    int er = Math.max(3, Math.round(14 * lod));
    last = (int) Math.floor(age * er);
    // Smoke and embers live 1.4 to 2.4 s, so a 2.4 s birth window is walked, capped at 40 per
    // frame.
    first = Math.max(0, (int) Math.ceil((age - 2.4) * er));

    for (int j = first; j <= last && j - first < 40; j++) {
      float pa = age - j / (float) er;
      float life = 1.4f + h(seed, j, 91);

      if (pa < 0 || pa > life) {
        continue;
      }

      double phi = Math.PI * 2 * h(seed, j, 92);
      Vec3 n = onCap(Vec3.ZERO, 1, look, u, w, TH_MAX, phi);
      Vec3 p0 = sph.add(n.scale(R));
      // ballistic subtracts gravity, so the negative g of −0.6 lifts these particles.
      Vec3 v0 = n.scale(0.8).add(0, 0.5, 0); // pushed outward, then rising
      Vec3 p = ballistic(p0, v0, 1.2, -0.6, pa);
      float q = pa / life;
      float a = k * RonovaGfx.smooth(q / 0.15) * (1f - RonovaGfx.smooth((q - 0.5) / 0.5));

      // Even indices also get a dark smoke puff, and every third ember uses HOT instead of SCAR.
      if ((j & 1) == 0) {
        RonovaGfx.alpha();
        RonovaGfx.rgb(DARK, 0.45f * a);
        RonovaGfx.billboard(p, 0.5f + 0.9f * q, RonovaAtlas.SMOKE.frame(j), pa * 0.8f + j);
      }

      RonovaGfx.add();
      RonovaGfx.rgb(j % 3 == 0 ? HOT : SCAR, a * (0.6f + 0.4f * (float) Math.sin(pa * 19 + j)));
      RonovaGfx.hdr(2.6f);
      RonovaGfx.billboard(p, 0.14f + 0.1f * h(seed, j, 93), RonovaAtlas.EMBER, pa * 2f + j);
    }
  }

  // -------------------------------------------------------------------------
  // Per-hit impact
  // -------------------------------------------------------------------------

  /**
   * A strike absorbed by the shield: a cracked impact mark, shock rings, a core flare,
   * a blood flipbook, sparks, smoke, rising droplets and falling feathers.
   */
  private static void hit(RonovaVisual v, float t)
  {
    Vec3 p = v.fx.origin();

    if (!finite(p)) {
      return;
    }

    Entity e = v.owner();
    // Passing null makes lookOf use the fx target, not the owner's head, so the impact faces the
    // direction stored in the fx.
    Vec3 look = lookOf(v, null);
    Vec3 n = look; // falls back to the look direction

    if (e != null) {
      // Measures from a point 1.2 behind and 0.25 below the owner's eye to the hit. That direction
      // becomes the surface normal only if it is long enough and points forward along look;
      // otherwise n stays look.
      Vec3 d = p.subtract(RonovaGfx.eye(e).add(look.scale(-1.2)).add(0, -0.25, 0));

      if (d.lengthSqr() > 1e-4 && d.normalize().dot(look) > 0) {
        n = d.normalize();
      }
    }

    long seed = v.seed();
    // The impact fades out when v.left() drops below about 0.45, and the core a also fades over
    // the first 0.5 s.
    float fade = RonovaGfx.clamp01(v.left() * 2.2f);
    float a = (1f - RonovaGfx.smooth(t / 0.5)) * fade;
    float lod = lod(p);
    // Radius 2.8 gives scale 1, clamped to 0.5..2; non-finite gives 1.
    float scale = Float.isFinite(v.fx.radius()) ? Mth.clamp(v.fx.radius() / 2.8f, 0.5f, 2f) : 1f;
    RonovaGfx.Basis nb = RonovaGfx.Basis.of(p, n);
    Vec3 tc = toCam(p);
    Vec3 at = p.add(n.scale(0.03));
    // A random rotation in 0..2π per hit, shared by cracks, rings, flare and blood so they line
    // up.
    float turn = h(seed, 0, 1) * 6.283f;
    float grow = RonovaGfx.easeOut(t / 0.09);
    // Flickers between 0.5 and 1.0 at 70 rad/s.
    float flick = 0.75f + 0.25f * (float) Math.sin(t * 70f);

    // Impact mark: a dark crack with two additive cracks stacked on top.
    RonovaGfx.alpha();
    RonovaGfx.rgb(DARK, 0.75f * a);
    // Three crack sprites are stacked 0.01 apart along n so coplanar layers don't fight; the HOT
    // one uses a², so it dies first.
    RonovaGfx.sprite(at, nb.right(), nb.up(), 2.6f * scale * grow, 2.6f * scale * grow, RonovaAtlas.CRACK, turn);
    RonovaGfx.add();
    RonovaGfx.rgb(SCAR, a * flick);
    RonovaGfx.hdr(3.5f);
    RonovaGfx.sprite(at.add(n.scale(0.01)), nb.right(), nb.up(), 2.5f * scale * grow, 2.5f * scale * grow, RonovaAtlas.CRACK, turn);
    RonovaGfx.rgb(HOT, a * a * flick);
    RonovaGfx.hdr(5f);
    RonovaGfx.sprite(at.add(n.scale(0.02)), nb.right(), nb.up(), 1.1f * scale * grow, 1.1f * scale * grow, RonovaAtlas.CRACK, turn + 0.3f);

    // Shock rings spreading from the struck point.
    for (int i = 0; i < 3; i++) {
      // Rings start 0.09 s apart and last 0.45, 0.55 and 0.65 s; an inactive ring is skipped.
      float q = RonovaGfx.clamp01((t - i * 0.09f) / (0.45f + i * 0.1f));

      if (q <= 0 || q >= 1) {
        continue;
      }

      // Ring 0 grows from 0.30 to 2.20 × scale, and ring 2 to 3.80 × scale.
      float rad = (0.30f + (1.9f + i * 0.8f) * RonovaGfx.smooth(q)) * scale;
      float ra = 0.85f * (1f - RonovaGfx.smooth(q)) * fade;

      // Only ring 0 gets a dark underlay; ring 1 uses the RING texture instead of SHOCK.
      if (i == 0) {
        RonovaGfx.alpha();
        RonovaGfx.rgb(DARK, ra * 0.6f);
        RonovaGfx.sprite(at, nb.right(), nb.up(), rad * 2.3f, rad * 2.3f, RonovaAtlas.SHOCK, turn);
      }

      RonovaGfx.add();
      RonovaGfx.rgba(1f, 0.30f, 0.25f, ra);
      RonovaGfx.hdr(2.4f + i * 0.4f);
      RonovaGfx.sprite(at, nb.right(), nb.up(), rad * 2f, rad * 2f, i == 1 ? RonovaAtlas.RING : RonovaAtlas.SHOCK, turn + i);
    }

    // Core flare and stars, fading out.
    RonovaGfx.add();
    // Pulled 0.10 toward the camera so the flare sits in front of the cracks.
    Vec3 sp = p.add(tc.scale(0.10));
    RonovaGfx.rgba(1f, 0.25f, 0.30f, a);
    RonovaGfx.hdr(3f);
    RonovaGfx.billboard(sp, 3.4f * a * scale, RonovaAtlas.STAR, -2.2f * t + 0.4f);
    RonovaGfx.rgba(1f, 0.90f, 0.90f, a);
    RonovaGfx.hdr(4.5f);
    RonovaGfx.billboard(sp, 2.8f * a * scale, RonovaAtlas.STAR, 3f * t);
    RonovaGfx.rgb(HOT, a * a);
    RonovaGfx.hdr(5f);
    RonovaGfx.billboard(sp, 1.2f * scale, RonovaAtlas.GLOW, 0);
    RonovaGfx.rgb(CRIM, 0.6f * a);
    RonovaGfx.hdr(2f);
    RonovaGfx.billboard(sp, 4.2f * scale * (0.6f + 0.4f * grow), RonovaAtlas.FLARE, t * 0.8f + turn);

    // Blood splash flipbook.
    float bq = RonovaGfx.clamp01(t / 0.6f);

    if (bq < 1f) {
      RonovaGfx.alpha();
      RonovaGfx.rgba(1f, 1f, 1f, (1f - RonovaGfx.smooth((bq - 0.6) / 0.4)) * fade * 0.9f);
      RonovaGfx.billboard(p.add(tc.scale(0.05)), 2f * scale, RonovaAtlas.BLOOD.at(bq * 0.999f), turn);
    }

    // Sparks thrown back off the struck side.
    int sparks = Math.max(6, Math.round(18 * lod));

    // All sparks are born at t = 0 and live 0.3 to 0.8 s each.
    for (int i = 0; i < sparks; i++) {
      float life = 0.3f + 0.5f * h(seed, i, 2);

      if (t > life) {
        continue;
      }

      // The seed offsets +17, +29 and +41 give sparks, smoke and feathers unrelated directions
      // from the same seed.
      Vec3 d = dir(seed + 17L, i);

      if (d.dot(n) < 0) {
        d = d.scale(-1); // keep every spark on the struck side
      }

      // Speed 4 to 11 along d, plus 0.6 along the normal.
      Vec3 v0 = d.scale(4f + 7f * h(seed, i, 3)).add(n.scale(0.6));
      float kk = t / life;
      spark(ballistic(p.add(n.scale(0.12)), v0, 1.9, 3.0, t), velocity(v0, 1.9, 3.0, t),
        0.04f + 0.04f * h(seed, i, 4), kk, fade * (1f - RonovaGfx.smooth((kk - 0.5) / 0.5)), 3f);
    }

    // Smoke puffs spreading outward from the impact.
    for (int i = 0; i < 8; i++) {
      // q is the same for every puff, so once it reaches 1 all of them are finished and the loop
      // stops.
      float q = RonovaGfx.clamp01(t / 0.7f);

      if (q >= 1) {
        break;
      }

      Vec3 d = dir(seed + 29L, i).add(n.scale(0.6));
      // If the sum nearly cancels, n is used so normalize never runs on a zero vector.
      d = d.lengthSqr() < 1e-4 ? n : d.normalize();
      // Each puff moves 1.4 × scale outward, eased, and rises 0.4 per second.
      Vec3 pp = p.add(d.scale(1.4 * RonovaGfx.easeOut(q) * scale)).add(0, 0.4 * t, 0);
      float size = (0.5f + 1.2f * q) * 0.9f * scale;
      float pa = (1f - RonovaGfx.smooth(q)) * fade;

      // Every third puff is dark alpha smoke; the rest are additive crimson.
      if (i % 3 == 0) {
        RonovaGfx.alpha();
        RonovaGfx.rgb(DARK, 0.7f * pa);
      } else {
        RonovaGfx.add();
        RonovaGfx.rgb(CRIM, 0.35f * pa);
        RonovaGfx.hdr(1.6f);
      }

      RonovaGfx.billboard(pp, size, RonovaAtlas.SMOKE.frame(i), t * (i % 2 == 0 ? 1.4f : -1.1f) + i);
    }

    // A lingering flickering glow at the impact point.
    float sa = (1f - RonovaGfx.smooth((t - 0.48) / 0.32)) * (0.8f + 0.2f * (float) Math.sin(t * 30f));

    if (sa > 0.01f) {
      RonovaGfx.add();
      RonovaGfx.rgba(1f, 0.10f, 0.10f, 0.8f * sa * fade);
      RonovaGfx.hdr(2f);
      RonovaGfx.billboard(sp, 0.9f * scale, RonovaAtlas.GLOW, 0);
      RonovaGfx.rgba(1f, 0.55f, 0.50f, sa * fade);
      RonovaGfx.hdr(3.5f);
      RonovaGfx.billboard(sp, 0.35f * scale, RonovaAtlas.GLOW, 0);
    }

    // Dark droplets and sparks rising from the impact.
    int rate = Math.max(10, Math.round(40 * lod));
    // Births stop at 0.8 s: min caps the last index, while older particles keep aging out through
    // their life check.
    int last = (int) Math.floor(Math.min(t, 0.8f) * rate);

    for (int j = 0; j <= last; j++) {
      float pa = t - j / (float) rate;
      float life = 0.5f + 0.4f * h(seed, j, 6);

      if (pa < 0 || pa > life) {
        continue;
      }

      // Random horizontal speed up to ±0.6 and upward 1 to 2; with gravity −1 they keep
      // accelerating upward.
      Vec3 v0 = new Vec3(RonovaGfx.signed(seed, j * 3) * 0.6, 1f + h(seed, j, 7), RonovaGfx.signed(seed, j * 3 + 1) * 0.6);
      Vec3 q = ballistic(p, v0, 1.2, -1.0, pa);
      float kk = pa / life;
      float fa = (1f - RonovaGfx.smooth((kk - 0.5) / 0.5)) * fade;

      // About 45% become dark droplets and the rest become sparks.
      if (h(seed, j, 8) < 0.45f) {
        RonovaGfx.alpha();
        RonovaGfx.rgba(0.05f, 0.03f, 0.03f, 0.8f * fa);
        RonovaGfx.billboard(q, 0.25f + 0.3f * kk, RonovaAtlas.SMOKE.frame(j), 2f * pa);
      } else {
        spark(q, velocity(v0, 1.2, -1.0, pa), 0.03f, kk, fa, 2.4f);
      }
    }

    // Feathers knocked off the impact, falling.
    for (int i = 0; i < 3; i++) {
      // Every feather shares the same 0.9 s life, so once one is past it they all are.
      float life = 0.9f;

      if (t > life) {
        break;
      }

      Vec3 d = dir(seed + 41L, i);

      if (d.dot(n) < 0) {
        d = d.scale(-1);
      }

      // Thrown along d·2.2 + n with drag 2.2 and gravity 1.6, so they fall, while swaying ±0.15
      // sideways.
      Vec3 fp = ballistic(p, d.scale(2.2).add(n), 2.2, 1.6, t)
        .add(nb.right().scale(Math.sin(t * 9 + i) * 0.15));
      RonovaGfx.alpha();
      RonovaGfx.rgba(0.25f, 0.04f, 0.05f, (1f - RonovaGfx.smooth((t - 0.4) / 0.5)) * fade);
      RonovaGfx.billboard(fp, 0.45f, RonovaAtlas.FEATHERS_SET.frame(i),
        (float) Math.sin(t * 6 + i * 2) * 0.9f + i);
    }
  }

  // -------------------------------------------------------------------------
  // Shared strand / spark kernels
  // -------------------------------------------------------------------------

  /**
   * One strand laid over the dome: points follow the sphere of radius {@code dome}
   * outward from the look axis, bending by {@code curl} and waving over time. Drawn as
   * a strip of quads, first with alpha blending, then optionally with an additive glow.
   *
   * @param a0      azimuth around the look axis
   * @param curl    bend of the strand along its length
   * @param wave    wave amplitude as a fraction of the length
   * @param wid     strand width
   * @param reveal  fraction of the strand drawn, from the root
   * @param fabric  1 = cloth (width and brightness shimmer), 0 = uniform
   * @param tipFade how strongly alpha fades toward the tip
   * @param glow    additive pass boost; 0 to skip it
   */
  static void strand(Vec3 sph, double dome, Vec3 look, Vec3 u, Vec3 w,
                     double a0, double curl, double len, double wid,
                     RonovaRegion reg, boolean vertical, float[] root, float[] tip,
                     float alphaV, double wave, double time, double phase,
                     double reveal, double fabric, double tipFade, float glow)
  {
    // A faint, tiny or domeless strand draws nothing; this also keeps the division by dome below
    // safe.
    if (alphaV <= 0.004f || len <= 0.01 || dome <= 0.01) {
      return;
    }

    // 10 segments means 11 sample points along the strand.
    final int N = 10;
    Vec3[] pts = new Vec3[N + 1], nrm = new Vec3[N + 1];
    // The bend sways by ±0.35 over time.
    double curlNow = curl + 0.35 * Math.sin(1.3 * time + phase); // slow sway of the bend

    for (int s = 0; s <= N; s++) {
      double t = s / (double) N;
      // The bend grows as t^1.6, so the root leaves straight and the tip bends the most.
      double a = a0 + curlNow * Math.pow(t, 1.6);
      Vec3 dir = u.scale(Math.cos(a)).add(w.scale(Math.sin(a)));
      Vec3 across = look.cross(dir);
      // wv waves sideways across the strand and wz along the surface normal; both grow toward the
      // tip through their powers of t.
      double wv = Math.sin(4.6 * t - 3.0 * time + phase) * Math.pow(t, 1.25) * wave * 1.35 * len;
      double wz = Math.sin(3.4 * t - 2.3 * time + 1.7 * phase) * Math.pow(t, 1.4) * wave * 0.7 * len;
      // Arc length divided by radius gives the polar angle, capped at 1.35 rad so long strands
      // stop past the rim instead of wrapping around. For example, a tip at len = 1.2·dome gives
      // 1.2 rad.
      double th = Math.min(len * t / dome, 1.35);
      Vec3 n = dir.scale(Math.sin(th)).add(look.scale(Math.cos(th)));
      pts[s] = sph.add(n.scale(dome)).add(across.scale(wv)).add(n.scale(wz));
      nrm[s] = n;
    }

    Vec3[] sides = new Vec3[N + 1];

    for (int s = 0; s <= N; s++) {
      // Central difference of the neighbouring points (one-sided at the ends) crossed with the
      // normal gives the width direction; a degenerate result falls back to u.
      Vec3 sd = pts[Math.min(N, s + 1)].subtract(pts[Math.max(0, s - 1)]).cross(nrm[s]);
      sides[s] = sd.lengthSqr() < 1e-10 ? u : sd.normalize();
    }

    for (int i = 0; i < N; i++) {
      double tA = i / (double) N, tB = (i + 1) / (double) N;

      // Segments past reveal are skipped. A partly revealed one ends at an interpolated point:
      // reveal 0.35 draws segment 3 (0.3 to 0.4) to its midpoint.
      if (tA >= reveal) {
        break;
      }

      double tBc = Math.min(tB, reveal);
      double tm = (tA + tBc) * 0.5;
      Vec3 pa = pts[i], pb = tBc < tB
        ? pts[i].add(pts[i + 1].subtract(pts[i]).scale((tBc - tA) / (tB - tA))) : pts[i + 1];
      // When not fully revealed, alpha ramps over 0.15 behind the reveal front.
      float fa = reveal >= 1 ? 1f : RonovaGfx.clamp01((reveal - tA) / 0.15);
      float fb = reveal >= 1 ? 1f : RonovaGfx.clamp01((reveal - tBc) / 0.15);
      // tw narrows the width by up to 65% and sh brightens by up to 45%; with fabric 0 both are
      // exactly 1.
      double tw = 1 - fabric * 0.65 * (1 - Math.abs(Math.cos(phase + 2.2 * tm - 1.4 * time)));
      double sh = 1 + fabric * 0.45 * Math.pow(Math.max(0, Math.sin(6.0 * tm - 2.6 * time + phase)), 3);
      Vec3 sa = sides[i].scale(wid * 0.5 * tw), sb = sides[i + 1].scale(wid * 0.5 * tw);
      float r = (float) (Mth.lerp(tm, root[0], tip[0]) * sh);
      float g = (float) (Mth.lerp(tm, root[1], tip[1]) * sh);
      float bl = (float) (Mth.lerp(tm, root[2], tip[2]) * sh);
      // For example, tipFade 0.85 at tm = 0.95 leaves 1 − 0.767 ≈ 0.23 of the alpha.
      float al = (float) (alphaV * (1 - tm * tm * tipFade));

      // The alpha pass clamps each channel to 1, since sh can push it higher; the additive pass
      // keeps the raw values and adds the glow boost.
      for (int pass = 0; pass < (glow > 0 ? 2 : 1); pass++) {
        if (pass == 0) {
          RonovaGfx.alpha();
          RonovaGfx.rgba(Math.min(1f, r), Math.min(1f, g), Math.min(1f, bl), al);
        } else {
          RonovaGfx.add();
          RonovaGfx.rgba(r, g, bl, al * 0.55f);
          RonovaGfx.hdr(glow);
        }

        // Vertical strands run the texture's v along their length with the root at v = 1;
        // horizontal ones run u from root to tip.
        if (vertical) {
          RonovaGfx.quad(pa.subtract(sa), pa.add(sa), pb.add(sb), pb.subtract(sb), reg,
            0, (float) (1 - tBc), 1, (float) (1 - tA), fa, fa, fb, fb);
        } else {
          RonovaGfx.quad(pa.subtract(sa), pb.subtract(sb), pb.add(sb), pa.add(sa), reg,
            (float) tA, 0, (float) tBc, 1, fa, fb, fb, fa);
        }
      }
    }
  }

  /** A single additive spark with a velocity-aligned streak and a bright core. */
  static void spark(Vec3 p, Vec3 vel, float size, float kk, float a, float boost)
  {
    if (a <= 0.004f || !finite(p)) {
      return;
    }

    RonovaGfx.add();
    // As kk goes from 0 to 1, green falls from 0.45 to 0.10 and blue from 0.42 to 0.08, so the
    // spark cools with age.
    RonovaGfx.rgba(1f, 0.45f - 0.35f * kk, 0.42f - 0.34f * kk, a);
    RonovaGfx.hdr(boost);
    // The tail is where the spark was 0.04 s earlier at its current velocity; the streak is
    // skipped when the spark is nearly still, leaving only the glow.
    Vec3 tail = p.subtract(vel.scale(0.04));

    if (tail.distanceToSqr(p) > 1e-5) {
      RonovaGfx.streak(tail, p, size * 2.4f, size * 1.2f, RonovaAtlas.GLOW, 0, 1, 0.3f, 1f);
    }

    RonovaGfx.billboard(p, size * 3.5f, RonovaAtlas.GLOW, 0);
  }

  /** Position of a particle with linear drag k and gravity g at age t. */
  static Vec3 ballistic(Vec3 p0, Vec3 v0, double k, double g, double t)
  {
    // Closed form for drag k and downward gravity g: e = (1 − exp(−k·t)) / k, drop = (g/k)·(t −
    // e); near-zero k uses the drag-free formulas. Example: k 1.9 and t 0.5 give e ≈ 0.323.
    double e = k < 1e-4 ? t : (1 - Math.exp(-k * t)) / k;
    double gy = k < 1e-4 ? 0.5 * g * t * t : (g / k) * (t - e);
    return p0.add(v0.scale(e)).add(0, -gy, 0);
  }

  static Vec3 velocity(Vec3 v0, double k, double g, double t)
  {
    // The time derivative of ballistic, used to point spark streaks along their motion.
    double e = Math.exp(-k * t);
    return v0.scale(e).add(0, -(k < 1e-4 ? g * t : (g / k) * (1 - e)), 0);
  }

  /** Stable unit vector from a hash pair, spread over the whole sphere. */
  static Vec3 dir(long seed, int i)
  {
    // A uniform height z in [−1, 1] with a uniform azimuth gives directions spread evenly over the
    // sphere.
    double z = RonovaGfx.hash(seed, i * 2) * 2 - 1;
    double a = RonovaGfx.hash(seed, i * 2 + 1) * Math.PI * 2;
    double s = Math.sqrt(Math.max(0, 1 - z * z));
    return new Vec3(s * Math.cos(a), z, s * Math.sin(a));
  }

  /** Salted per-particle hash — independent draws from one (seed, i). */
  static float h(long seed, int i, int salt)
  {
    // XOR with the salt times a large odd constant gives each salt its own stream of values for
    // the same (seed, i).
    return RonovaGfx.hash(seed ^ (salt * 7146057691288625177L), i);
  }

  static boolean finite(Vec3 p)
  {
    return p != null && Double.isFinite(p.x) && Double.isFinite(p.y) && Double.isFinite(p.z);
  }

  /** Unit vector from p toward the camera (directional fallback up close). */
  static Vec3 toCam(Vec3 p)
  {
    Vec3 d = RonovaGfx.camera.subtract(p);
    // Within 0.001 of the camera the direction is degenerate, so the reverse of RonovaGfx.forward
    // is used instead.
    return d.lengthSqr() < 1e-6 ? RonovaGfx.forward.scale(-1) : d.normalize();
  }

  /** Distance level of detail: full detail close, fading to sparse far away. */
  static float lod(Vec3 p)
  {
    double d = p.distanceTo(RonovaGfx.camera);
    // Tiers at 20, 48 and 96 blocks, multiplied by the budget floored at 0.12: 30 blocks away with
    // a budget of 1 gives 0.45.
    float l = d < 20 ? 1f : d < 48 ? 0.45f : d < 96 ? 0.18f : 0.08f;
    return l * Math.max(0.12f, RonovaGfx.budget());
  }

  /** World look direction of the owner (or the fx's fixed target). */
  private static Vec3 lookOf(RonovaVisual v, Entity e)
  {
    Vec3 l = e == null ? v.fx.target() : RonovaGfx.look(e);
    // Missing, non-finite or near-zero directions fall back to +Z, so callers always get a unit
    // vector.
    return finite(l) && l.lengthSqr() > 1e-6 ? l.normalize() : new Vec3(0, 0, 1);
  }

  /**
   * Eased look direction for the dome orientation, so quick turns don't snap the dome.
   * The smoothed direction and last time are kept in the visual's state.
   */
  private static Vec3 smoothLook(RonovaVisual v, Vec3 target)
  {
    // Anything but a 4-element double[] in state (for example on the first frame) resets it to the
    // target and returns the target uneased.
    double[] s = v.state instanceof double[] d && d.length == 4 ? d : null;

    if (s == null) {
      v.state = new double[]{target.x, target.y, target.z, RonovaGfx.now};
      return target;
    }

    // Elapsed RonovaGfx.now divided by 20, clamped to 0..0.25. dt 0.05 gives f = 1 − e^−0.8 ≈
    // 0.55, and the 0.25 cap gives 0.98; a backward jump in time clamps to 0 and the direction
    // stays put.
    double dt = Mth.clamp((RonovaGfx.now - s[3]) / 20.0, 0, 0.25);
    double f = 1 - Math.exp(-dt * 16);
    s[3] = RonovaGfx.now;
    Vec3 l = new Vec3(Mth.lerp(f, s[0], target.x), Mth.lerp(f, s[1], target.y), Mth.lerp(f, s[2], target.z));
    // Blending two unit vectors shortens the result, so it is renormalised; a near-zero blend
    // (almost opposite directions) snaps straight to the target.
    l = finite(l) && l.lengthSqr() > 1e-4 ? l.normalize() : target;
    s[0] = l.x;
    s[1] = l.y;
    s[2] = l.z;
    return l;
  }
}
