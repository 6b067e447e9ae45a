/*
 * Builds, once per frame, every uniform the full-screen shader reads, from the active visuals and
 * the camera. A finish pulse comes from the strongest nearby impact. The void uniforms come from
 * the effect-0 ultimate closest to the camera. Up to four effect-6 waves are packed into arrays.
 * Positions are sent relative to the camera, and screen positions come from project. uniforms and
 * fog both use darkness, so the screen darkening and the fog tint rise and fall together.
 */
package com.github.prinevo.moreskills.client.fx.ronova;

import com.github.prinevo.cosmicentropy.api.render.RenderContext;
import com.github.prinevo.moreskills.client.fx.RonovaFilm;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4fc;
import org.joml.Vector4f;

/**
 * CPU side of the full-screen pass: builds every uniform the shader reads from this frame's
 * visuals, and darkens the fog near active voids.
 */
public final class RonovaScreen {
  private RonovaScreen() {}

  /**
   * Every uniform is written on every call, so the shader gets defined values even when visuals is
   * empty. now is in ticks, and ages are ticks divided by 20, giving seconds.
   */
  public static void uniforms(
      RenderContext ctx, Collection<RonovaVisual> visuals, double now, boolean realm, boolean gray) {

    RenderContext.Frame f = ctx.frame();
    Minecraft mc = Minecraft.getInstance();
    double cx = f.cameraX(), cy = f.cameraY(), cz = f.cameraZ();
    Vec3 cam = new Vec3(cx, cy, cz);

    ctx.uniform("uInvViewProjection", f.inverseViewProjection());
    ctx.uniform("uTime", f.seconds());
    // Each dimension is held to at least 1, so a zero-size frame never reaches the shader as zero.
    ctx.uniform("uResolution", Math.max(1, f.width()), Math.max(1, f.height()));
    // Java's % keeps the sign of the operand, so a negative coordinate gives a value in (-4096,
    // 0].
    ctx.uniform("uCameraMod", (float) (cx % 4096.0), (float) (cy % 4096.0), (float) (cz % 4096.0));
    ctx.uniform("uRealm", realm ? 1.0F : 0.0F);

    // pulse holds the strongest impact found so far. impX and impY stay at screen centre unless a
    // projected point replaces them.
    float pulse = 0;
    float pulseAge = 0;
    float impX = 0.5F, impY = 0.5F;
    float castMode = 1F;

    for (RonovaVisual v : visuals) {
      int fx = v.fx.effect();
      if (fx == 0
          || fx == 3
          || fx == 4
          || (fx >= 9 && fx <= 12)
          || fx == 16) continue;
      float age = (float) (now - v.born) / 20f;
      float p = RonovaFilm.impact(fx, age);
      // Only a strictly larger impact wins, so on a tie the visual met first in iteration order
      // keeps the pulse.
      if (p <= pulse) continue;
      // Only visuals within a hundred blocks of the player drive the pulse.
      if (mc.player == null || mc.player.distanceToSqr(v.fx.origin()) > 100 * 100d) continue;
      pulse = p;
      // Measured from the strike rather than the cast.
      pulseAge = age - RonovaFilm.strike(fx);
      // Effect 1 pulses at its target and every other effect pulses at its origin.
      Vec3 at = fx == 1 ? v.fx.target() : v.fx.origin();
      float[] sc = project(f.viewProjection(), at, cam);
      // A point behind the camera keeps the previous screen position, which may belong to a weaker
      // visual or be the centre default.
      if (sc != null) {
        impX = sc[0];
        impY = sc[1];
      }
    }

    // The ultimate nearest the camera drives the void uniforms.
    RonovaVisual ult = null;
    double ultBest = Double.MAX_VALUE;
    for (RonovaVisual v : visuals) {
      // Only effect 0 is considered. With none, ult stays null and the defaults below are sent.
      if (v.fx.effect() != 0) continue;
      double d = v.fx.origin().distanceToSqr(cam);
      if (d < ultBest) {
        ultBest = d;
        ult = v;
      }
    }

    // Defaults for when no ultimate is in range.
    float[] atmo = new float[4];
    float[] atmoK = {450F, 0.09754F, 0.16963F, 1.0F};
    float[] ultc = new float[4];
    float[] ultu = {-1F, 20F, 1F, 0F};
    float[] claim = {-1F, 0F, -1F, 0F};
    float[] flash = {0F, -1F, 0F, 0F};
    float[] hud = {-1F, 0F, 0F, 0F};
    float[] plate = {1F, 0F, 0F, 0F};
    float[] rift = {0F, 0F, 0F, 1F};
    Vec3 rx = new Vec3(1, 0, 0);
    Vec3 ry = new Vec3(0, 1, 0);

    float dark = 0;
    // The comparison is between squared values, so any ultimate more than 520 blocks away is
    // ignored.
    if (ult != null && ultBest < 520.0 * 520.0) {
      float t = (float) (now - ult.born) / 20f;
      float strike = WaveFx.strike(ult);
      float streak = WaveFx.film(ult);
      float kill = WaveFx.radius(ult);
      float vmax = WaveFx.vmax(ult);
      boolean unravel = WaveFx.sacrifice(ult);
      Vec3 c = ult.fx.origin();
      Vec3 ri = WaveFx.riftCentre(ult);
      Vec3 eye = WaveFx.eyeCentre(ult);
      // Horizontal distance from the camera to the cast origin.
      double along = Math.sqrt((cx - c.x) * (cx - c.x) + (cz - c.z) * (cz - c.z));

      float v2 = WaveFx.atmosphere(ult, t);
      float out = WaveFx.atmosphereOut(ult, t);
      // Falls off over 120 blocks, starting 40 blocks past the radius.
      float face = 1F - RonovaGfx.smooth((along - kill - 40.0) / 120.0);
      atmo = new float[] {
        (float) (ri.x - cx), (float) (ri.y - cy), (float) (ri.z - cz), v2 * Math.min(1F, out * 4F)
      };
      // The scale shrinks with out but never below 2% of 450. The second term switches for a
      // sacrifice. The last term oscillates between 0.8 and 1.0 with a 1.6-second period.
      atmoK = new float[] {
        450F * Math.max(0.02F, out), unravel ? 0.11543F : 0.09754F, 0.16963F,
        0.9F + 0.1F * (float) Math.sin(2.0 * Math.PI * t / 1.6)
      };
      // since is negative before the strike, and several fields below test since >= 0.
      float since = t - strike;
      float beyond = WaveFx.reach(ult);

      // dark is later compared against the general darkness, and the larger value is sent.
      dark = v2 * face * 0.45F;

      // Fades out over two seconds once the wave has passed its reach.
      float bigOut = beyond + 1.0F;
      float bigLife = since - bigOut;
      float near = 1F - RonovaGfx.smooth(bigLife / 2.0F);
      // The wave front grows by WaveFx.front but never passes the kill radius.
      float sr = Math.min(kill, WaveFx.front(since, vmax));

      ultc = new float[] {(float) (c.x - cx), (float) (c.y - cy), (float) (c.z - cz), kill};
      ultu = new float[] {since, vmax, WaveFx.faceLife(ult), since >= 0 ? near : 0F};
      // The eyes' claim expands from eyesStart at eyesSpeed, capped just past the radius.
      float eyeFront = Math.min(kill + 2.0F, WaveFx.eyesSpeed(ult) * (t - WaveFx.eyesStart(ult)));
      claim = new float[] {
        eyeFront, t >= WaveFx.eyesStart(ult) ? 1F - RonovaGfx.smooth((t - streak) / 1.0F) : 0F, since >= 0 ? sr : -1F, 0F
      };
      // Tint while the camera is inside the wave front.
      if (since >= 0 && along < sr) flash[0] = 0.28F * near;

      // Short ramp as the wave passes the camera.
      float since2 = t - (strike + WaveFx.pass((float) along, vmax));
      // live runs from 0 to 1 over the 0.45 s after the wave reaches the camera's horizontal
      // distance. flash[1] is set only in that span and only inside the radius.
      float live = since2 / 0.45F;
      if (along < kill && live >= 0 && live <= 1) flash[1] = live;
      // Quick rise, then decay, at the slay moment.
      float since3 = t - WaveFx.slay(ult);
      if (along < kill + 4.0F && since3 >= 0 && since3 < 0.6F) {
        // snap rises linearly to 1 over 0.06 s, then falls to 0 at 0.6 s. For example, since3 =
        // 0.03 gives snap 0.5, and 0.78 * 0.25 gives a flash of 0.195.
        float snap = since3 < 0.06F ? since3 / 0.06F : 1F - (since3 - 0.06F) / 0.54F;
        flash[2] = 0.78F * snap * snap;
      }

      // Brief flash when the stare begins.
      float stare = WaveFx.stare(ult);
      if (t >= stare && t < stare + 0.15F) flash[3] = 0.28F;

      // Beyond 16 blocks past the radius, hud keeps its default with -1 in the first slot.
      if (along < kill + 16.0F) {
        float onset = WaveFx.eyesStart(ult) + 0.6F;
        float wake = RonovaGfx.smooth((t - strike) / 0.35F);
        // seen is the larger of a window around the stare and a fast ramp that starts 0.3 s before
        // the strike.
        float seen = Math.max(
            RonovaGfx.window(t, stare, stare + 0.6F, 0.06F), RonovaGfx.smooth((t - (strike - 0.3F)) / 0.06F));
        hud = new float[] {
          t - onset, seen, face * (1F - RonovaGfx.smooth((t - streak) / 0.5F)), wake
        };
      }

      // The finish pulse follows the eye early in the cast, then the casting hand just before the strike.
      double dc = eye.distanceTo(cam);
      // dk is the 3D distance to the ultimate's origin, recovered from the squared distance found
      // in the search.
      double dk = Math.sqrt(ultBest);
      // The eye window, from 0.45 to 0.8 s, is checked first. Either window overrides whatever
      // pulse the first loop chose, and pulseAge restarts at the window's start.
      if (t >= 0.45f && t < 0.8f && dc < 80.0F + 12.0F * WaveFx.scale(ult)) {
        pulse = 1F;
        pulseAge = t - 0.45f;
        castMode = 0F;
        float[] mc2 = project(f.viewProjection(), eye, cam);
        if (mc2 != null) {
          impX = mc2[0];
          impY = mc2[1];
        }
      } else if (t >= (strike - 0.3f) && t < strike && dk < 80.0) {
        pulse = 1F;
        pulseAge = t - (strike - 0.3f);
        castMode = 1F;
        float[] hc = project(f.viewProjection(), WaveFx.castHand(ult), cam);
        if (hc != null) {
          impX = hc[0];
          impY = hc[1];
        }
      }

      float rE = 2F * WaveFx.scale(ult);
      Vec3 rK = WaveFx.riftX(ult);
      rx = rK;
      Vec3 rR = WaveFx.flat(ult);
      // rx is used as given, and ry is made perpendicular to both rx and flat, then normalised.
      ry = rR.cross(rx).normalize();
      rift = new float[] {
        (float) (eye.x - cx), (float) (eye.y - cy), (float) (eye.z - cz), 5.3504F * rE
      };
      // plate[1] is clamped to [0.07, 1]. Before 0.8 s, 0.07 plus a ramp of up to 0.40 is added to
      // the openness. The seed % 997 lies in (-997, 997) and keeps the seed's sign.
      plate = new float[] {
        castMode, // [0] follow mode: 0 = eye, 1 = hand
        Math.max(0.07F, Math.min(1F,
            WaveFx.openness(t, streak - 0.8F)
            + (t < 0.8F ? 0.07F + 0.40F * RonovaGfx.smooth((t - 0.51F) / 0.2F) : 0F))),
        ult.seed() % 997L, // [2] per-cast seed
        1F
      };
    }
    // Written even when no ultimate is in range.
    plate[0] = castMode;
    ctx.uniform("uFinish", pulse, pulseAge, impX, impY);
    ctx.uniform("uPlate", plate[0], plate[1], plate[2], plate[3]);
    // The general darkness is halved while the ultimate's own darkness applies.
    ctx.uniform("uDarkness", Math.max(darkness(visuals, now) * (dark > 0 ? 0.5F : 1F), dark));
    ctx.uniform("uGray", gray ? 1.0F : 0.0F);
    ctx.uniform("uAtmo", atmo[0], atmo[1], atmo[2], atmo[3]);
    ctx.uniform("uAtmoK", atmoK[0], atmoK[1], atmoK[2], atmoK[3]);
    ctx.uniform("uUltC", ultc[0], ultc[1], ultc[2], ultc[3]);
    ctx.uniform("uUlt", ultu[0], ultu[1], ultu[2], ultu[3]);
    ctx.uniform("uClaim", claim[0], claim[1], claim[2], claim[3]);
    ctx.uniform("uFlash", flash[0], flash[1], flash[2], flash[3]);
    ctx.uniform("uHud", hud[0], hud[1], hud[2], hud[3]);
    ctx.uniform("uRiftC", rift[0], rift[1], rift[2], rift[3]);
    ctx.uniform("uRiftX", (float) rx.x, (float) rx.y, (float) rx.z);
    ctx.uniform("uRiftY", (float) ry.x, (float) ry.y, (float) ry.z);

    RonovaRegion eye = RonovaAtlas.SKY_EYE;
    RonovaRegion tri = RonovaAtlas.WATCHERS;
    ctx.uniform("uEyeRect", eye.u0(), eye.v0(), eye.u1(), eye.v1());
    ctx.uniform("uWatchRect", tri.u0(), tri.v0(), tri.u1(), tri.v1());
    float[] wc = new float[16];
    float[] wu = new float[16];
    // At most four effect-6 visuals fill the 16-float arrays, four floats each, and further ones
    // are skipped. Unused slots stay zero, and uWaveCount says how many slots are live.
    int wn = 0;
    for (RonovaVisual v : visuals) {
      if (wn >= 4 || v.fx.effect() != 6) continue;
      int i = wn++ * 4;
      wc[i] = (float) (v.fx.origin().x - cx);
      wc[i + 1] = (float) (v.fx.origin().y - cy);
      wc[i + 2] = (float) (v.fx.origin().z - cz);
      wc[i + 3] = v.fx.radius();
      wu[i] = (float) (now - v.born) / 20f;
      // Remaining life is in seconds, clamped to [0, 1], so the wave fades over its last second.
      wu[i + 1] = Mth.clamp((float) (v.until - now) / 20f, 0F, 1F);
      wu[i + 2] = 1F;
    }
    ctx.uniform("uWaveCount", wn);
    ctx.uniformVec4Array("uCenters[0]", wc);
    ctx.uniformVec4Array("uWaves[0]", wu);
  }

  /** Projects a world point to clamped screen UV; null when it is behind the camera. */
  private static float[] project(
      Matrix4fc vp, Vec3 world, Vec3 cam) {
    // The point is made camera-relative before the transform, matching the other position
    // uniforms.
    Vector4f c = vp.transform(
        new Vector4f(
            (float) (world.x - cam.x), (float) (world.y - cam.y), (float) (world.z - cam.z), 1F),
        new Vector4f());
    // A w at or below 0.01 means the point is at or behind the camera plane. A non-finite x or y
    // also returns null.
    if (c.w <= 0.01F || !Float.isFinite(c.x + c.y)) return null;
    // Clip space is mapped to 0..1 and then held to 0.1..0.9. For example, x/w = 1.2 maps to 1.1
    // and is clamped to 0.9.
    return new float[] {
      Mth.clamp(c.x / c.w * 0.5F + 0.5F, 0.1F, 0.9F),
      Mth.clamp(c.y / c.w * 0.5F + 0.5F, 0.1F, 0.9F)
    };
  }

  /** How dark the fog and screen should be near active voids. */
  public static float darkness(Collection<RonovaVisual> visuals, double now) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.player == null) return 0;
    float max = 0;
    for (RonovaVisual v : visuals) {
      int kind = v.fx.effect();
      // Ultimates use the full 3D player distance here, while uniforms uses horizontal camera
      // distance. The falloff has the same shape as face.
      if (kind == 0) {
        float age = (float) (now - v.born) / 20f;
        double along = Math.sqrt(mc.player.distanceToSqr(v.fx.origin()));
        float out = WaveFx.atmosphere(v, age);
        max = Math.max(max, out * (1F - RonovaGfx.smooth((along - WaveFx.radius(v) - 40.0) / 120.0)));
        continue;
      }
      if (kind != 6) continue;
      // A wave darkens only within 16 blocks of its radius. It ramps in over its first second and
      // out over its last second of life.
      if (mc.player.distanceToSqr(v.fx.origin()) >= Math.pow(v.fx.radius() + 16.0F, 2.0)) continue;
      float age = (float) (now - v.born) / 20f;
      float ttl = (float) (v.until - now) / 20f;
      max = Math.max(max, RonovaGfx.smooth(Math.min(1F, age)) * Mth.clamp(ttl, 0F, 1F));
    }
    return max;
  }

  /**
   * Pushes the fog colour toward a dark red near active voids.
   */
  public static void fog(ViewportEvent.ComputeFogColor event,
      Collection<RonovaVisual> visuals, double now) {
    // Scaling by 0.88 keeps the fog from ever reaching the full target colour. Below 0.01, the
    // event is left untouched.
    float d = darkness(visuals, now) * 0.88F;
    if (d > 0.01) {
      // Each channel is interpolated from the event's current value toward a dark red.
      event.setRed(Mth.lerp(d, event.getRed(), 0.24F));
      event.setGreen(Mth.lerp(d, event.getGreen(), 0.003F));
      event.setBlue(Mth.lerp(d, event.getBlue(), 0.014F));
    }
  }
}
