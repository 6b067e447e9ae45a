/*
 * Draws a beam cast frame by frame as camera-facing sprites, quads and streaks, all computed from
 * the elapsed time `a`, a `fade` factor and a per-visual seed. `draw` reads the origin and target
 * from `v.fx` and derives the growth, dissolve, shrink and width envelopes. It then calls `body`,
 * `muzzle`, `head`, `spray`, `feathers`, `linger` and `blast` in a fixed order, each gated by its
 * own time window. Every random-looking choice comes from `RonovaGfx.hash` keyed by the seed and a
 * per-element counter, so the particles need no stored state between frames. The one value kept is
 * the surface probe result, cached in `v.state`. Each drawing group calls `alpha()` or `add()` and
 * sets its colour and HDR boost just before it draws, rather than relying on what an earlier group
 * left behind.
 */
package com.github.prinevo.moreskills.client.fx.ronova;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Beam cast visuals: the beam body growing from origin to target, the muzzle
 * flash at the origin, the bright head, the spray, drifting feathers, the
 * lingering dissolve and the blast at the target point.
 */
public final class BeamFx {
    /**
     * Packed colours passed to `RonovaGfx.rgb`. `spray` picks entries 1 to 4 with `1 + (int)(h0 *
     * 4)`. In `blast`, `1 + i % 5` covers entries 1 to 5, and the spark loop in `particles` uses
     * `i % 4` for entries 0 to 3. The ember loop uses `2 + i % 3` for entries 2 to 4, so every
     * index the code forms stays inside the six entries.
     */
    private static final int[] BLAST = {0xFFF2F2, 0xFF7399, 0xFF142E, 0xFF2A3A, 0xC0102A, 0xFFB8A0};
    /**
     * `COS6` and `COS12` are the cosines of the two cone edges used by the lens-star test in
     * `muzzle`. Comparing a dot product of unit vectors against them avoids computing an angle
     * each frame. A smaller angle gives a larger cosine, so `COS6` is the inner, fully lit edge.
     */
    private static final double COS6 = Math.cos(Math.toRadians(6.0));
    private static final double COS12 = Math.cos(Math.toRadians(12.0));

    /**
     * Holds only static drawing helpers, so instances are never created.
     */
    private BeamFx() {
    }

    /**
     * Per-frame entry point. `a` is the time since the cast began in seconds, and `fade` scales
     * every alpha the helpers emit. Nothing is returned. The only side effects are draw calls,
     * plus the write to `v.state` the first time the beam reaches its target.
     */
    public static void draw(RonovaVisual v, float a, float fade) {
        Vec3 start = v.fx.origin();
        Vec3 end0 = v.fx.target();
        // Bails out before any geometry is built when an endpoint is null, NaN or infinite, or
        // when the time is not finite. Otherwise the NaN would spread into every derived position
        // and size.
        if (!finite(start) || !finite(end0) || !Float.isFinite(a)) return;

        Vec3 dv0 = end0.subtract(start);
        double dist0 = dv0.length();
        // Clamping the length to [0.5, 512] keeps the grow time and particle counts bounded for a
        // very long beam. It also keeps the beam drawable when the origin and target nearly
        // coincide.
        double total = Mth.clamp(dist0, 0.5, 512.0);
        // A direction cannot be normalised from an almost zero vector, so below 0.001 blocks the
        // owner's look vector is used instead. Otherwise the difference is divided by its own
        // length.
        Vec3 dir = dist0 < 1.0E-3 ? v.ownerLook() : dv0.scale(1.0 / dist0);

        // ---------- geometry / life envelope ----------
        float size = Mth.clamp((Float.isFinite(v.fx.radius()) ? v.fx.radius() : 0.45F) * 2.2F, 0.55F, 1.15F);
        // One seed per visual feeds every hash below. Two beams with different seeds therefore
        // scatter their particles differently, while one beam keeps the same pattern every frame.
        long seed = v.seed();
        float t = a;
        // The front moves at 220 blocks per second, with a floor of 0.08 s. For example, `total =
        // 22` gives 0.1 s. `total = 11` would give 0.05 s and is lifted to 0.08 s.
        float growSecs = (float) Math.max(0.08, total / 220.0);
        // `progress` is `t / growSecs` passed through `clamp01`. With `growSecs = 0.1` and `t =
        // 0.05`, progress is 0.5, so `reach` is half the beam.
        float progress = RonovaGfx.clamp01(t / growSecs);
        float reach = (float) (total * progress);
        // The beam holds at full length for 0.45 s after arriving. It then dissolves over the next
        // 0.55 s: `dissolve = (t - dissStart) / 0.55` through `clamp01`.
        float dissStart = growSecs + 0.45F;
        float dissolve = t < dissStart ? 0.0F : RonovaGfx.clamp01((t - dissStart) / 0.55F);
        // `invis` is `sqrt(1 - dissolve^2.2)` times `fade`. It stays high early and drops steeply
        // at the end. For example, `dissolve = 0.5` gives `sqrt(1 - 0.218)`, about 0.88, while
        // `dissolve = 1` gives 0.
        float invis = (float) Math.sqrt(Math.max(0.0, 1.0 - Math.pow(dissolve, 2.2))) * fade;
        // `shrink` narrows the beam as it dissolves: `(1 - dissolve)^1.4`. At `dissolve = 0.5`
        // this is about 0.38.
        float shrink = (float) Math.pow(1.0F - dissolve, 1.4);
        float coreR = 0.70F * size * shrink;
        // The middle radius keeps at least 12% of its width, through `max(0.12, shrink)`, so a
        // thin bright line survives after the core radius has fully shrunk.
        float midR = 0.30F * size * Math.max(0.12F, shrink);
        float hazeR = 0.45F + 0.55F * size;
        // Two sine terms at 52 and 23 rad/s wobble the width between 0.85 and 1.15 times. The
        // incommensurate rates keep the flicker from looking periodic.
        float pulse = (float) (1.0 + 0.10 * Math.sin(t * 52.0F) + 0.05 * Math.sin(t * 23.0F));

        // `tip` is the current front of the growing beam and `mid` its halfway point. Both move
        // with `reach` rather than with the final target.
        Vec3 tip = start.add(dir.scale(reach));
        Vec3 mid = start.add(dir.scale(reach * 0.5));
        // Unit vector from the beam midpoint toward the camera. `body` shifts each layer along it,
        // so the layers stack in a fixed order relative to the viewer.
        Vec3 body = toCam(mid);
        // Detail is chosen at the point on the drawn segment nearest the camera. A beam that
        // passes close to the viewer therefore keeps full detail even when both ends are far away.
        Vec3 sample = closest(start, dir, reach);
        float lod = lod(sample);

        // ================= BODY BEAM (stacked layers + spiral + fringe) ======
        if (invis > 0.003F && reach > 0.05F) {
            // The body is skipped once it is almost invisible (`invis` at or below 0.003) or still
            // shorter than 0.05 blocks, since nothing visible would come of those layers.
            body(start, tip, dir, body, reach, t, invis, size, shrink, coreR, midR, pulse, lod);
        }

        // ================= FIRING MUZZLE at origin ===========================
        muzzle(start, dir, t, invis, fade, hazeR, pulse, size);

        // ================= TIP HEAD (bright front end) =======================
        if (t < growSecs + 0.06F) {
            // The bright head is drawn only until 0.06 s after the front arrives. It vanishes just
            // after the beam reaches full length.
            head(start, tip, dir, t, invis, coreR, midR, hazeR, pulse);
        }

        // ================= SPRAY ALONG THE BEAM ==============================
        if (t < growSecs + 0.55F + 1.10F) {
            // Spray waves are born until 0.55 s past arrival and live up to 1.10 s after that.
            // `spray` applies the birth bound per wave.
            spray(start, dir, total, growSecs, t, fade, size, coreR, lod, seed);
        }

        // ================= DRIFTING FEATHERS =================================
        feathers(start, dir, total, t, fade, lod, seed);

        // ================= DISSOLVE AFTER-EFFECT ==============================
        if (dissolve > 0.0F) {
            // `linger` receives the time since the dissolve started, so its particles begin at
            // zero exactly when the beam starts to fade.
            linger(start, dir, total, t - dissStart, fade, lod, seed);
        }

        // ================= BLAST AT TARGET POINT ==============================
        float since = t - growSecs;
        // `since` is the time since the front reached the target. A negative value means the beam
        // is still travelling, and no blast is drawn.
        if (since >= 0.0F) {
            // the surface probe is done once and cached on the visual
            float[] s = v.state instanceof float[] prev && prev.length == 4 ? prev : null;
            // The probe runs at most once per visual. Its 4-element result is stored in `v.state`
            // and reused on later frames. Any other object in `v.state`, including an array of
            // another length, is replaced by a fresh probe.
            if (s == null) {
                s = probe(end0, dir);
                v.state = s;
            }
            // Slot 0 is the hit flag and slots 1 to 3 are the face normal. On a miss, the normal
            // is the reversed beam direction.
            Vec3 hn = new Vec3(s[1], s[2], s[3]);
            boolean fz = s[0] > 0.5F;
            // On a hit, the blast centre moves 0.35 along the face normal and 0.10 back along the
            // beam, so the sprites stand off the block face. In the air it stays at the raw
            // target.
            Vec3 bp = fz ? end0.add(hn.scale(0.35)).subtract(dir.scale(0.10)) : end0;
            // Detail for the blast is taken at its own centre rather than along the beam, because
            // the impact can be much nearer to or farther from the camera than the beam segment.
            blast(bp, hn, dir, fz, since, fade, size, lod(bp), seed);
        }
    }

    // ------------------------------------------------------------------ charge
    // The cast buildup at the caster's hand: a dark socket with a red orb,
    // rune circles, inward rings and gathering streaks, then a star flare
    // during the last part of the windup.
    private static void charge(Entity owner, Vec3 restOrigin, Vec3 restDir, float k, float a, float fade, float size, long seed) {
        Vec3 hand = restOrigin;
        Vec3 rune = restDir;
        if (owner != null && owner.isAlive()) {
            Vec3 h = RonovaGfx.hand(owner);
            if (finite(h)) {
                hand = h;
                rune = RonovaGfx.look(owner);
            }
        }
        Vec3 body = toCam(hand);
        float lod = lod(hand);
        float prep = RonovaGfx.clamp01(k / 0.62F);
        float brim = RonovaGfx.clamp01((k - 0.62F) / 0.38F);   // last beats of the window
        float breathe = 1.0F + 0.07F * (float) Math.sin(a * 32.0F);
        float seedR = (0.18F + 0.50F * (float) Math.pow(prep, 1.4)) * breathe * (0.8F + 0.3F * size);

        // dark socket, then the red orb
        RonovaGfx.alpha();
        RonovaGfx.rgba(0.05F, 0.0F, 0.02F, 0.85F * fade);                                   // socket
        RonovaGfx.billboard(hand, seedR * 2.4F, RonovaAtlas.SOFT, 0.0F);
        RonovaGfx.rgb(0x3A0006, 0.9F * fade);
        RonovaGfx.billboard(off(hand, body, 0.003), seedR * 1.5F, RonovaAtlas.SOFT, 0.8F * a);

        // rune circles facing along the look direction, spinning in opposite ways
        RonovaGfx.Basis gb = RonovaGfx.Basis.of(hand.add(rune.scale(0.20)), rune);
        float gS = 0.45F + 1.20F * RonovaGfx.easeOut(prep) + 0.50F * brim;
        RonovaGfx.rgb(0x5A0008, 0.60F * prep * fade);
        RonovaGfx.sprite(gb.origin(), gb.right(), gb.up(), gS, gS,
                RonovaAtlas.RUNE_CIRCLE, a * 2.4F);
        RonovaGfx.add();
        RonovaGfx.rgb(0xFF2A3A, 0.55F * prep * fade);
        RonovaGfx.hdr(2.4F);
        RonovaGfx.sprite(gb.origin(), gb.right(), gb.up(), gS, gS,
                RonovaAtlas.RUNE_CIRCLE, a * 2.4F);
        RonovaGfx.rgb(0xC0102A, 0.45F * prep * fade);                        // deep second spiral
        RonovaGfx.hdr(1.8F);
        RonovaGfx.sprite(gb.origin().add(rune.scale(0.03)), gb.right(), gb.up(), gS * 0.62F, gS * 0.62F,
                RonovaAtlas.RUNE_CIRCLE, -a * 3.1F);
        // rings shrinking inward toward the orb
        for (int i = 0; i < 3; i++) {
            float ph = 1.0F - ((a * 3.2F + i * 0.33F) % 1.0F);
            RonovaGfx.rgba(1.0F, 0.20F, 0.20F, (1.0F - ph) * 0.35F * (0.4F + 0.6F * prep) * fade);
            RonovaGfx.hdr(1.6F);
            RonovaGfx.billboard(off(hand, body, 0.04), (0.5F + 2.2F * ph) * 1.6F, RonovaAtlas.RING, 1.1F * i + a);
        }
        RonovaGfx.rgb(0xC0102A, (0.25F + 0.30F * prep) * fade);             // wide blood halo
        RonovaGfx.hdr(2.0F);
        RonovaGfx.billboard(off(hand, body, 0.04), seedR * 3.2F, RonovaAtlas.HALO, -a * 1.7F);
        RonovaGfx.rgba(1.0F, 0.06F, 0.04F, (0.12F + 0.10F * prep) * fade);
        RonovaGfx.billboard(off(hand, body, 0.05), (0.4F + 0.5F * prep) * (1.0F + 0.12F * (float) Math.sin(a * 9.0F)) * 2.2F,
                RonovaAtlas.GLOW, 0.0F);
        RonovaGfx.rgba(1.0F, 0.15F, 0.12F, 0.6F * fade);
        RonovaGfx.hdr(2.5F);
        RonovaGfx.billboard(off(hand, body, 0.06), seedR * 1.1F, RonovaAtlas.GLOW, 0.0F);
        RonovaGfx.rgb(0xFFD6D6, (0.5F + 0.5F * prep) * fade);
        RonovaGfx.hdr(3.5F);
        RonovaGfx.billboard(off(hand, body, 0.07), seedR * 0.45F, RonovaAtlas.GLOW, 0.0F);

        // streaks gathering into the hand, spawned in 0.05 s waves
        int newest = (int) (a / 0.05F);
        for (int seq = Math.max(0, newest - 10); seq <= newest; seq++) {
            float stage = RonovaGfx.clamp01(seq * 0.05F / 0.31F);
            int count = Math.round((7.0F + 6.0F * stage) * lod);
            for (int i = 0; i < count; i++) {
                int id = seq * 64 + i;
                float life = 0.20F + 0.16F * RonovaGfx.hash(seed, id * 7 + 1);
                float since = a - seq * 0.05F;
                if (since < 0.0F || since > life) continue;
                float lt = since / life;
                float start0 = 1.3F + 1.9F * RonovaGfx.hash(seed, id * 7 + 2);
                float gather = start0 * (1.0F - (float) Math.pow(lt, 1.6));
                Vec3 dir0 = unit(seed, id * 7 + 3);
                Vec3 head = hand.add(dir0.scale(gather));
                Vec3 tail = hand.add(dir0.scale(gather + (0.4F + 0.8F * RonovaGfx.hash(seed, id * 7 + 4)) * (1.0F - lt * 0.5F)));
                int kind = i % 3;
                float alpha = Math.min(1.0F, lt * 5.0F) * (0.45F + 0.55F * Math.min(1.0F, a * 2.0F));
                if (kind == 1) {
                    RonovaGfx.alpha();
                    RonovaGfx.rgba(0.10F, 0.0F, 0.015F, 0.8F * alpha * fade);
                    RonovaGfx.streak(tail, head, 0.12F + 0.10F * RonovaGfx.hash(seed, id), 0.020F,
                            RonovaAtlas.BEAM_STREAK, 0.0F, 1.0F, 1.0F, 1.0F);
                } else {
                    float hs = RonovaGfx.hash(seed, id * 7 + 5);
                    RonovaGfx.add();
                    float cr = 1.0F;
                    float cg = kind == 0 ? 0.04F + 0.16F * hs : 0.15F + 0.30F * hs;
                    float cb = kind == 0 ? 0.02F + 0.08F * hs : 0.12F + 0.20F * hs;
                    RonovaGfx.rgba(cr, cg, cb, (kind == 0 ? 0.55F : 0.75F) * alpha * fade);
                    RonovaGfx.hdr(kind == 0 ? 1.8F : 2.6F);
                    RonovaGfx.streak(tail, head, kind == 0 ? 0.16F : 0.045F, 0.020F,
                            RonovaAtlas.BEAM_STREAK, 0.0F, 1.0F, 1.0F, 1.0F);
                }
            }
        }

        // sparks circling in front of the rune circle
        RonovaGfx.add();
        for (int i = 0; i < Math.round(6 * lod); i++) {
            float na = a * (3 + i) + i * 1.05F;
            float rr = 0.15F + 0.25F * (1.0F - prep) + 0.05F * (float) Math.sin(a * 13.0F + i);
            Vec3 sp = gb.at(Math.cos(na) * rr, Math.sin(na) * rr, -0.15);
            RonovaGfx.rgb(i % 2 == 0 ? 0xFF2A3A : 0xFFD6D6,
                    0.7F * fade * (0.5F + 0.5F * RonovaGfx.hash(seed ^ (long) (a * 20.0F), i)));
            RonovaGfx.hdr(3.0F);
            RonovaGfx.billboard(sp, 0.06F + 0.04F * prep, RonovaAtlas.SPARK, na);
        }
        // star flare in the last part of the windup
        if (brim > 0.0F) {
            float bw = Math.min(1.0F, brim / 0.6F);
            float blow = (1.2F + 2.4F * brim) * (1.0F + 0.45F * (float) Math.abs(Math.sin(brim * 9.42477796076938)));
            float beh = Math.min(1.0F, brim * 4.0F) * fade;
            Vec3 bp = off(hand, body, 0.25);
            if (brim < 0.35F) {                                              // one shockwave ring
                float sh = 1.0F - brim / 0.35F;
                RonovaGfx.rgba(1.0F, 0.40F, 0.40F, 0.6F * sh * fade);
                RonovaGfx.hdr(2.0F);
                RonovaGfx.billboard(hand, (0.4F + brim / 0.35F * 3.0F) * 1.6F, RonovaAtlas.RING, 0.0F);
            }
            RonovaGfx.rgba(1.0F, 0.55F, 0.55F, 0.85F * beh);
            RonovaGfx.hdr(2.2F);
            RonovaGfx.billboard(bp, blow * 0.6F, RonovaAtlas.STAR, 0.785F - 0.3F * brim);
            RonovaGfx.rgb(0xFFD6D6, beh);
            RonovaGfx.hdr(4.0F);
            RonovaGfx.billboard(bp, blow, RonovaAtlas.STAR, 0.35F * brim);
            RonovaGfx.rgb(0xFFD6D6, bw * fade);
            RonovaGfx.hdr(3.0F);
            RonovaGfx.billboard(bp, 0.4F + 1.0F * bw, RonovaAtlas.GLOW, 0.0F);
        }
    }

    // ------------------------------------------------------------------ body
    private static void body(Vec3 start, Vec3 tip, Vec3 dir, Vec3 body, float reach, float t, float invis,
                             float size, float shrink, float coreR, float midR, float pulse, float lod) {
        // Each layer is shifted along `body`, the unit vector toward the camera. The dark haze
        // layers sit 0.30 to 0.45 behind the axis, and the brighter cores move progressively
        // nearer (0.15 to 0.32 in front), which fixes their overlap order. `ol0` and `ol1` are the
        // endpoints of the farthest layer.
        Vec3 ol0 = off(start, body, -0.45);
        Vec3 ol1 = off(tip, body, -0.45);
        // Scroll offsets used as the start of a 0.8-wide texture window. For example, at `t = 1`,
        // `frac(-2.25)` is 0.75, giving `flow0 = 0.15` and a window of [0.15, 0.95]. The window
        // never leaves [0, 1] because `frac` is below one.
        float flow0 = frac(-t * 9.0F * 0.25F) * 0.2F;
        float flow1 = frac(-(t * 9.0F * 0.5F + 0.61F) * 0.25F) * 0.2F;

        // 1) dark hazy outline corona with a slow scroll
        RonovaGfx.alpha();
        // The colour is set with an explicit alpha of `0.75 * invis`, so this layer fades with the
        // dissolve and with `fade`, since `invis` already includes it.
        RonovaGfx.rgba(0.42F, 0.020F, 0.10F, 0.75F * invis);
        // Widths are expressed as multiples of `2 * coreR`, which is the core diameter. This
        // outermost haze is 1.4 times it and does not pulse. The next one is 1.1 times it and
        // does.
        RonovaGfx.streak(ol0, ol1, 2.0F * coreR * 1.4F, RonovaAtlas.BEAM_HAZE, flow1, flow1 + 0.8F);
        RonovaGfx.rgba(0.50F, 0.030F, 0.13F, 0.8F * invis);
        RonovaGfx.streak(off(start, body, -0.30), off(tip, body, -0.30), 2.0F * coreR * 1.1F * pulse,
                RonovaAtlas.BEAM_HAZE, flow0, flow0 + 0.8F);

        // 2) red core, fringe, then the bright inner cores
        RonovaGfx.rgba(0.60F, 0.040F, 0.16F, 0.9F * invis);
        // The red core uses a fixed texture window of [0.10, 0.90]. It does not scroll, unlike the
        // haze layers around it.
        RonovaGfx.streak(off(start, body, -0.15), off(tip, body, -0.15), 2.0F * coreR * 0.85F * pulse,
                RonovaAtlas.BEAM_CORE, 0.10F, 0.90F);
        // `fringe` switches to additive blending for its ember passes. The `alpha()` call on the
        // next line is therefore needed before the bright opaque cores, or they would be drawn
        // additively.
        fringe(start, dir, reach, t, invis, size, shrink, lod);
        RonovaGfx.alpha();
        RonovaGfx.rgba(1.0F, 0.20F, 0.25F, 0.65F * invis);
        RonovaGfx.streak(off(start, body, 0.15), off(tip, body, 0.15), 2.0F * midR * 0.80F * pulse,
                RonovaAtlas.BEAM_CORE, 0.10F, 0.90F);
        RonovaGfx.rgba(1.0F, 0.95F, 0.95F, invis);
        RonovaGfx.streak(off(start, body, 0.30), off(tip, body, 0.30), 2.0F * midR * 0.50F * pulse,
                RonovaAtlas.BEAM_CORE, 0.10F, 0.90F);

        // 3) additive glow layers and counter-scrolling spirals
        RonovaGfx.add();
        // The additive glow reuses the `flow0` scroll, so it moves in step with the inner haze
        // layer beneath it.
        RonovaGfx.rgb(0xC0102A, 0.45F * invis);
        RonovaGfx.hdr(1.6F);
        RonovaGfx.streak(off(start, body, -0.10), off(tip, body, -0.10), 2.0F * coreR * 1.25F * pulse,
                RonovaAtlas.BEAM_HAZE, flow0, flow0 + 0.8F);
        // Two spiral layers scroll at different rates and in opposite directions: `frac(t * 2.3)`
        // and `frac(-t * 3.1)`.
        float spiral = frac(t * 2.3F) * 0.2F;
        float spiral2 = frac(-t * 3.1F) * 0.2F;
        RonovaGfx.rgb(0xFF2A3A, 0.60F * invis);
        RonovaGfx.hdr(2.2F);
        RonovaGfx.streak(off(start, body, 0.20), off(tip, body, 0.20), 2.0F * coreR * 0.80F * pulse,
                RonovaAtlas.BEAM_SPIRAL, spiral, spiral + 0.8F);
        RonovaGfx.rgb(0xC0102A, 0.50F * invis);
        RonovaGfx.hdr(1.8F);
        // The texture range is passed reversed (from `spiral2 + 0.8` down to `spiral2`), which
        // mirrors the spiral texture along the beam so the two spirals twist opposite ways.
        RonovaGfx.streak(off(start, body, 0.22), off(tip, body, 0.22), 2.0F * coreR * 0.65F * pulse,
                RonovaAtlas.BEAM_SPIRAL, spiral2 + 0.8F, spiral2);
        RonovaGfx.rgba(1.0F, 0.20F, 0.25F, 0.36F * invis);
        RonovaGfx.hdr(1.5F);
        RonovaGfx.streak(off(start, body, 0.15), off(tip, body, 0.15), 2.0F * midR * 0.80F * pulse,
                RonovaAtlas.BEAM_CORE, 0.10F, 0.90F);
        RonovaGfx.rgb(0xFFD6D6, 0.55F * invis);
        RonovaGfx.hdr(4.5F);
        RonovaGfx.streak(off(start, body, 0.30), off(tip, body, 0.30), 2.0F * midR * 0.50F * pulse,
                RonovaAtlas.BEAM_CORE, 0.10F, 0.90F);
        // The white centre line is multiplied by `shrink` as well as `invis`. It fades faster than
        // the other layers during the dissolve.
        RonovaGfx.rgb(0xFFFFFF, 0.40F * invis * shrink);
        RonovaGfx.hdr(6.0F);
        RonovaGfx.streak(off(start, body, 0.32), off(tip, body, 0.32), midR * 0.35F * pulse,
                RonovaAtlas.BEAM_CORE, 0.10F, 0.90F);
    }

    // -------------------------------------------------------------- fringe
    // Flame licks standing out on both sides of the beam, cross-fading between
    // two flame frames, with an additive ember pass on every other lick.
    private static void fringe(Vec3 start, Vec3 dir, float reach, float t, float fade,
                               float size, float shrink, float lod) {
        // Spacing is 1.2 divided by `lod * 1.5`, with the divisor kept in [0.4, 1.0]. For example,
        // `lod = 1` gives 1.2 blocks, `lod = 0.4` gives 2.0 blocks, and `lod = 0.1` hits the 0.4
        // floor and gives 3.0 blocks.
        float per = 1.20F / Math.max(0.4F, Math.min(1.0F, lod * 1.5F));   // spacing widens with lower detail
        // At most 72 licks are drawn per side pair. A 30-block reach at 1.2 spacing gives 25.
        int count = Math.min(72, (int) (reach / per));
        for (int i = 0; i < count; i++) {
            // Each lick sits at the centre of its cell: `i * per + per / 2` along the beam.
            Vec3 pos = start.add(dir.scale(i * per + per * 0.5F));
            // `side0` is perpendicular both to the beam and to the view ray, so the licks spread
            // sideways on screen. When the camera lies on the beam line the cross product vanishes
            // and that lick is skipped.
            Vec3 side0 = dir.cross(RonovaGfx.camera.subtract(pos));
            if (side0.lengthSqr() < 1.0E-8) continue;
            side0 = side0.normalize();
            // Height and outward offset both scale with `shrink`, so the licks pull in as the beam
            // dissolves. Each one wobbles with its own phase, set by `i`.
            float height = 1.15F * size * shrink * (0.85F + 0.3F * (float) Math.sin(t * 5.0F + i));
            float off = 0.70F * size * shrink * (1.0F + 0.12F * (float) Math.sin(t * 7.0F + i * 1.7F));
            float scroll = t * 11.0F + i * 0.37F;
            // `scroll` advances 11 frames per second. Its integer part selects the flame frame and
            // its fraction `blend` cross-fades into the next frame. For example, `scroll = 4.3`
            // draws frame `4 + i` at weight 0.7 and frame `5 + i` at weight 0.3.
            int fa = (int) scroll;
            float blend = scroll - fa;
            // `br` cycles through 0.20, 0.28 and 0.36 over every three licks. The same factor
            // scales all three colour channels, so only the brightness varies.
            float br = 0.20F + 0.08F * (i % 3);

            // `s` takes only -1 and +1, mirroring each lick to the two sides of the beam.
            for (int s = -1; s <= 1; s += 2) {
                Vec3 outward = side0.scale(s);
                // The lick base sits just outside the core, at 0.55 of the offset. The sprite
                // centre is then half the lick height farther out, so the lick's inner edge starts
                // at the base.
                Vec3 base = pos.add(side0.scale(s * off * 0.55F));
                Vec3 c = base.add(outward.scale(height * 0.5F));

                RonovaGfx.alpha();
                // The two frame alphas use `1 - blend` and `blend`, so their sum stays at `0.97 *
                // fade` throughout a cross-fade.
                RonovaGfx.rgba(br, 0.05F * br, 0.22F * br, 0.97F * fade * (1.0F - blend));
                RonovaGfx.sprite(c, dir, outward, 1.3F * per / 1.2F, height,
                        RonovaAtlas.FLAME.frame(fa + i), 0.0F);
                RonovaGfx.rgba(br, 0.05F * br, 0.22F * br, 0.97F * fade * blend);
                RonovaGfx.sprite(c, dir, outward, 1.3F * per / 1.2F, height,
                        RonovaAtlas.FLAME.frame(fa + i + 1), 0.0F);

                // The ember pass goes on the -1 side for even `i` and the +1 side for odd `i`, so
                // it alternates sides from one lick to the next.
                if ((i + (s > 0 ? 1 : 0)) % 2 == 0) {
                    RonovaGfx.add();
                    RonovaGfx.rgb(0xC0102A, 0.32F * fade);
                    RonovaGfx.hdr(1.7F);
                    RonovaGfx.sprite(base.add(outward.scale(height * 0.38F)), dir, outward, per * 0.8F, height * 0.7F,
                            RonovaAtlas.FLAME.frame(fa + i + 3), 0.0F);
                }
            }
        }
    }

    // ------------------------------------------------------------- muzzle
    // Ignition flash and fading glow at the origin, a discharge flare one block
    // ahead of it, and a lens star when the camera looks down the barrel.
    private static void muzzle(Vec3 start, Vec3 dir, float t, float invis, float fade,
                               float hazeR, float pulse, float size) {
        // `b` points from the origin toward the camera. It is used only to push the flash sprites
        // slightly toward the viewer.
        Vec3 b = toCam(start);
        RonovaGfx.add();

        // ignition flash: hot glow, star and a shock ring at the mouth
        if (t < 0.15F) {
            // `boost` falls from 1 to 0 over the first 0.15 s and enlarges the flash sprites while
            // it lasts.
            float boost = 1.0F - t / 0.15F;
            RonovaGfx.rgb(0xFFD6D6, fade);
            RonovaGfx.hdr(4.0F);
            RonovaGfx.billboard(off(start, b, 0.10), hazeR * (2.2F + 3.0F * boost) * 0.6F,
                    RonovaAtlas.GLOW, 0.0F);
            RonovaGfx.rgb(0xFFFFFF, fade);
            RonovaGfx.hdr(3.0F);
            RonovaGfx.billboard(off(start, b, 0.12), hazeR * (4.0F + 3.0F * boost) * 0.6F, RonovaAtlas.STAR, 3.0F * t);
            RonovaGfx.rgba(1.0F, 0.50F, 0.50F, 0.5F * boost * fade);
            RonovaGfx.hdr(2.0F);
            // The shock ring radius grows linearly from 0.5 to 3.0 over the same 0.15 s.
            ringQuad(start, dir, 0.5F + (t / 0.15F) * 2.5F);
        }

        // glow, star and spinning ray crown fading over the first 0.45 s
        float f = Math.max(0.0F, 1.0F - t / 0.45F);
        // `f` falls linearly to zero at 0.45 s, so the glow, star and crown end together.
        if (f > 0.0F) {
            RonovaGfx.rgba(1.0F, 0.60F, 0.55F, 0.7F * f * invis);
            RonovaGfx.hdr(2.0F);
            RonovaGfx.billboard(off(start, b, 0.10), hazeR * 1.6F * pulse, RonovaAtlas.GLOW, t);

            RonovaGfx.rgba(1.0F, 0.85F, 0.85F, 0.9F * f * invis);
            RonovaGfx.hdr(2.5F);
            RonovaGfx.billboard(off(start, b, 0.12), hazeR * 3.2F * pulse, RonovaAtlas.STAR, 2.0F * t);

            // the slowly spinning ray crown — six blades
            RonovaGfx.Basis mb = RonovaGfx.Basis.of(start, dir);
            // Six blades are spaced 60 degrees apart in the plane of the basis around `dir`. The
            // set turns at 2.4 rad/s.
            for (int i = 0; i < 6; i++) {
                double ang = i * Math.PI / 3.0 + t * 2.4;
                Vec3 off = mb.right().scale(Math.cos(ang)).add(mb.up().scale(Math.sin(ang)));
                float len = hazeR * (0.9F + 0.5F * f) * (1.0F + 0.2F * (float) Math.sin(t * 30.0F + i));
                RonovaGfx.rgb(i % 2 == 0 ? 0xFF2A3A : 0xC0102A, 0.8F * f * invis);
                RonovaGfx.hdr(2.2F);
                // Each blade is a four-corner quad. It is 0.16 wide at the origin, and its far
                // edge sits `0.7 * len` along the beam and `0.45 * len` out from the axis, so the
                // blades flare forward and outward. Only the left 60% of the crown texture is
                // used.
                RonovaGfx.quad(start.add(off.scale(-0.08)), start.add(off.scale(0.08)),
                        start.add(dir.scale(len * 0.7)).add(off.scale(len * 0.45 + 0.08)),
                        start.add(dir.scale(len * 0.7)).add(off.scale(len * 0.45 - 0.08)),
                        RonovaAtlas.CROWN.sub(0.0F, 0.0F, 0.6F, 1.0F));
            }
        }

        // discharge flare one block ahead, scaled down when the camera is close
        if (t < 0.60F) {
            // The flare sits one block ahead of the origin.
            Vec3 bm = start.add(dir.scale(1.0));
            double mdist = RonovaGfx.camera.distanceTo(bm);
            // Scale runs linearly from 0.12 at 0.5 blocks or less to 1.0 at 6 blocks or more. At
            // 3.25 blocks it is 0.5, so a close camera is not filled by the flare.
            float distScale = (float) Mth.clamp((mdist - 0.5) / 5.5, 0.12, 1.0);
            float age = t / 0.60F;
            // `push` ramps to 1 within 0.05 s. `decay` is `(1 - age)^1.6` over 0.6 s. Their
            // product `en` gives a fast attack and a slow tail.
            float push = Math.min(1.0F, t / 0.05F);
            float decay = (float) Math.pow(1.0F - age, 1.6);
            float en = push * decay;
            float scale = distScale * (0.6F + 0.4F * size);
            RonovaGfx.rgba(1.0F, 0.12F, 0.18F, 0.75F * en * fade);
            RonovaGfx.hdr(1.5F);
            RonovaGfx.billboard(bm, (6.0F + 12.0F * push + 4.0F * age) * scale * 0.5F, RonovaAtlas.GLOW, 0.0F);
            // The ring radius grows as `age^0.55`, quickly at first. The second ring, drawn 1.6
            // blocks farther along the beam, is 70% as large.
            float ring = (0.6F + 11.0F * (float) Math.pow(age, 0.55)) * scale * 0.6F;
            RonovaGfx.rgba(1.0F, 0.55F, 0.6F, 0.85F * decay * fade);
            RonovaGfx.hdr(2.0F);
            ringQuad(bm.add(dir.scale(0.5)), dir, ring);
            RonovaGfx.rgba(1.0F, 0.35F, 0.4F, 0.6F * decay * fade);
            RonovaGfx.hdr(1.6F);
            ringQuad(bm.add(dir.scale(1.6)), dir, 0.7F * ring);
            float star = (5.0F + 11.0F * push) * (1.0F + 0.15F * (float) Math.sin(40.0F * t)) * scale * 0.5F;
            RonovaGfx.rgba(1.0F, 0.45F, 0.55F, 0.9F * en * fade);
            RonovaGfx.hdr(2.0F);
            RonovaGfx.billboard(bm, 1.15F * star, RonovaAtlas.STAR, 0.785F + 0.6F * t);
            RonovaGfx.rgb(0xFFFFFF, en * fade);
            RonovaGfx.hdr(3.5F);
            RonovaGfx.billboard(bm, star, RonovaAtlas.STAR, 0.4F * t);
            // horizontal and vertical lens streaks
            float span = (10.0F + 22.0F * push) * (1.0F - 0.3F * age) * scale * 0.5F;
            RonovaGfx.rgba(1.0F, 0.75F, 0.8F, en * fade);
            RonovaGfx.hdr(2.5F);
            // The lens streaks lie along `RonovaGfx.right` and `RonovaGfx.up` rather than along
            // `dir`. The vertical one is 0.45 times as long as the horizontal one.
            RonovaGfx.streak(bm.subtract(RonovaGfx.right.scale(span)), bm.add(RonovaGfx.right.scale(span)),
                    (0.28F + 0.25F * push) * 2.0F * scale, RonovaAtlas.BEAM_STREAK, 0.1F, 0.9F);
            RonovaGfx.rgba(1.0F, 0.6F, 0.7F, 0.8F * en * fade);
            RonovaGfx.hdr(2.0F);
            RonovaGfx.streak(bm.subtract(RonovaGfx.up.scale(0.45 * span)), bm.add(RonovaGfx.up.scale(0.45 * span)),
                    (0.2F + 0.15F * push) * 2.0F * scale, RonovaAtlas.BEAM_STREAK, 0.1F, 0.9F);
        }

        // lens star when the camera looks down the barrel (within about 12 degrees)
        if (t < 0.75F) {
            Vec3 bm = start.add(dir.scale(1.0));
            Vec3 toEye = RonovaGfx.camera.subtract(bm);
            double eyeDist = toEye.length();
            if (eyeDist > 1.0E-4) {
                // `cone` compares the cosine of the angle between the eye ray and the beam against
                // the two limits. It is 0 at 12 degrees or wider and 1 at 6 degrees or narrower,
                // with `RonovaGfx.smooth` applied to the ramp between. A camera exactly at the
                // flare point is skipped by the `eyeDist` check above.
                float cone = RonovaGfx.smooth((toEye.scale(1.0 / eyeDist).dot(dir) - COS12) / (COS6 - COS12));
                if (cone > 0.01F) {
                    float age = t / 0.75F;
                    // During the first 0.07 s the star opens as `open^2`. After that it settles to
                    // 1 with a 25% overshoot that decays as `exp(-14 * (t - 0.07))` while
                    // oscillating at 30 rad/s.
                    float open = t < 0.07F ? t / 0.07F : 1.0F;
                    // quick open, then a damped overshoot wobble
                    float over = t < 0.07F ? open * open
                            : 1.0F + 0.25F * (float) (Math.exp(-(t - 0.07) * 14.0) * Math.cos((t - 0.07) * 30.0));
                    // `shrink` here is local to the lens star: `(1 - age)^0.85` over 0.75 s. It is
                    // unrelated to the beam's dissolve shrink.
                    float shrink = (float) Math.pow(1.0F - age, 0.85);
                    // Beyond 30 blocks the star grows and whitens. For example, `eyeDist = 45`
                    // gives `1.5^1.1 - 1`, about 0.56. `eyeDist = 60` gives about 1.14, which is
                    // capped at 1.
                    float far = eyeDist > 30.0 ? (float) Math.min(1.0, Math.pow(eyeDist / 30.0, 1.1) - 1.0) : 0.0F;
                    float starSize = 8.5F * size * over * shrink * (0.5F + 0.5F * cone) * (1.0F + far);
                    // Spin eases out to a total of 2.4 rad over the star's life, following `1 - (1
                    // - age)^3`.
                    float spin = 2.4F * (1.0F - (float) Math.pow(1.0F - age, 3.0));
                    Vec3 eyeDir = toEye.scale(1.0 / eyeDist);
                    RonovaGfx.rgba(1.0F, 0.3F + 0.7F * far, 0.4F + 0.6F * far,
                            Math.min(1.0F, 1.4F * shrink * cone) * fade);
                    RonovaGfx.hdr(2.2F);
                    // The three stars are pushed 0.9, 1.0 and 1.05 toward the eye, which keeps
                    // their stacking order fixed.
                    RonovaGfx.billboard(off(bm, eyeDir, 0.9), 1.35F * starSize, RonovaAtlas.STAR, 0.39F - 0.6F * spin);
                    RonovaGfx.rgb(0xFFFFFF, Math.min(1.0F, 1.6F * shrink * cone) * fade);
                    RonovaGfx.hdr(3.5F);
                    RonovaGfx.billboard(off(bm, eyeDir, 1.0), starSize, RonovaAtlas.STAR, spin);
                    // The glint lives from 0.45 s to 0.70 s. Its size and alpha follow a sine hump
                    // that peaks at 0.575 s.
                    float glint = (t - 0.45F) / 0.25F;
                    if (glint > 0.0F && glint < 1.0F) {
                        float sn = (float) Math.sin(Math.PI * glint);
                        RonovaGfx.rgba(1.0F, 0.95F, 0.97F, cone * sn * fade);
                        RonovaGfx.hdr(3.0F);
                        RonovaGfx.billboard(off(bm, eyeDir, 1.05), 8.5F * size * 0.4F * sn, RonovaAtlas.STAR,
                                0.785F + 1.5F * glint);
                    }
                }
            }
        }
    }

    /**
     * Moves `p` by `d` along `towardCam`. Negative `d` moves away from the camera. The vector
     * passed may be any direction, not only a camera vector.
     */
    private static Vec3 off(Vec3 p, Vec3 towardCam, double d) {
        return p.add(towardCam.scale(d));
    }

    /**
     * Returns the unit vector from `p` to the camera. When the camera sits on `p` the difference
     * cannot be normalised, so the reversed view direction `RonovaGfx.forward` is used instead.
     */
    private static Vec3 toCam(Vec3 p) {
        Vec3 d = RonovaGfx.camera.subtract(p);
        return d.lengthSqr() < 1.0E-8 ? RonovaGfx.forward.scale(-1.0) : d.normalize();
    }

    // -------------------------------------------------------------- tip head
    private static void head(Vec3 start, Vec3 end, Vec3 dir, float t, float invis, float coreR, float midR,
                             float size, float pulse) {
        // The head spans from 1.2 `size` behind the front to 1.6 `size` ahead of it.
        Vec3 tip = end.add(dir.scale(1.6 * size));
        Vec3 tail = end.subtract(dir.scale(1.2 * size));
        Vec3 b = toCam(end);
        // a short beam must not stretch its head back past the origin
        if (end.distanceToSqr(start) < 1.5 * 1.5) tail = start;
        // The basis built around the front and `dir` supplies the radial directions for the wisps
        // below.
        RonovaGfx.Basis r = RonovaGfx.Basis.of(end, dir);

        RonovaGfx.alpha();
        RonovaGfx.rgb(0x3A0006, 0.7F * invis);
        // The dark underlay sits 0.20 behind the front relative to the camera. The bright layers
        // after it sit 0.20 to 0.55 in front, with the star nearest.
        RonovaGfx.streak(off(tail, b, -0.20), off(tip, b, -0.20), coreR * 2.6F,
                0.10F, RonovaAtlas.BEAM_HAZE, 0.10F, 0.90F, 1.0F, 1.0F);

        RonovaGfx.add();
        RonovaGfx.rgba(1.0F, 0.25F, 0.30F, 0.85F * invis);
        RonovaGfx.hdr(2.2F);
        RonovaGfx.streak(off(tail, b, 0.20), off(tip, b, 0.20), coreR * 1.8F,
                0.040F, RonovaAtlas.BEAM_CORE, 0.10F, 0.90F, 1.0F, 1.0F);
        RonovaGfx.rgb(0xFFD6D6, invis);
        RonovaGfx.hdr(5.0F);
        RonovaGfx.streak(off(tail, b, 0.35), off(tip, b, 0.35), midR * 1.8F,
                0.020F, RonovaAtlas.BEAM_CORE, 0.10F, 0.90F, 1.0F, 1.0F);

        RonovaGfx.rgb(0xFFFFFF, invis);
        RonovaGfx.hdr(4.0F);
        RonovaGfx.billboard(off(tip, b, 0.50), size * 1.4F * pulse, RonovaAtlas.GLOW, 0.0F);
        RonovaGfx.rgba(1.0F, 0.90F, 0.90F, 0.9F * invis);
        RonovaGfx.hdr(3.0F);
        RonovaGfx.billboard(off(tip, b, 0.55), size * 2.8F, RonovaAtlas.STAR, 6.0F * t);

        // wisps reaching back along the beam
        for (int i = 0; i < 9; i++) {
            // Nine wisps sit at 40-degree steps around the beam, turning at 2.5 rad/s. Each has
            // its own wobble phase, set by `i`.
            double ang = i * Math.PI * 2.0 / 9.0 + t * 2.5;
            float wob = (float) Math.sin(t * 14.0F + i * 1.9);
            Vec3 radial = r.right().scale(Math.cos(ang)).add(r.up().scale(Math.sin(ang)));
            float fork = 4.5F + 2.5F * (0.5F + 0.5F * (float) Math.sin(t * 9.0F + i * 2.3));
            float arc = size * fork;
            float spread = size * (1.4F + 0.5F * wob);
            float warc = size * (0.12F + 0.10F * (i % 3));
            // Each wisp bends through three points. `wa` is far back and wide, `wm` is at 45% of
            // that distance and 70% of the spread, and `wt` is 0.3 behind the front and close to
            // the axis. All three are nudged 0.10 toward the camera.
            Vec3 wa = end.subtract(dir.scale(arc)).add(radial.scale(1.1 * spread + 0.3 * wob)).add(b.scale(0.10));
            Vec3 wm = end.subtract(dir.scale(0.45 * arc)).add(radial.scale(0.7 * spread)).add(b.scale(0.10));
            Vec3 wt = end.subtract(dir.scale(0.3)).add(radial.scale(0.25 * spread)).add(b.scale(0.10));
            float kk = 0.75F + 0.25F * (i % 2);
            RonovaGfx.rgba(kk, 0.04F * kk, 0.12F * kk, 0.8F * invis);
            RonovaGfx.hdr(2.0F);
            // The two segments meet at `wm` with equal width there (`warc * 2.0`). The bend
            // therefore has no visible step.
            RonovaGfx.streak(wa, wm, warc * 0.6F, warc * 2.0F, RonovaAtlas.BEAM_STREAK, 0.0F, 0.5F, 0.3F, 1.0F);
            RonovaGfx.streak(wm, wt, warc * 2.0F, warc * 1.6F, RonovaAtlas.BEAM_STREAK, 0.5F, 1.0F, 1.0F, 1.0F);
        }
    }

    // ---------------------------------------------------------------- spray
    private static void spray(Vec3 start, Vec3 dir, double total, float growSecs, float t, float fade,
                              float size, float coreR, float lod, long seed) {
        // The basis around the origin and `dir` gives the lateral directions. `camSide` is
        // perpendicular to both the beam and the camera vector, so it reads as sideways on screen.
        // When it degenerates, the basis `right` vector is used instead.
        RonovaGfx.Basis b = RonovaGfx.Basis.of(start, dir);
        Vec3 camSide = dir.cross(RonovaGfx.camera.subtract(start));
        Vec3 side = camSide.lengthSqr() < 1.0E-8 ? b.right() : camSide.normalize();
        // A wave of particles is spawned every 0.05 s. Only waves from the last 1.10 s are
        // visited, which is the longest life any type gets with hash values below one (embers:
        // 0.40 + 0.70).
        int newest = (int) Math.floor(t / 0.05F);
        int oldest = Math.max(0, (int) Math.ceil((t - 1.10F) / 0.05F));
        for (int seq = oldest; seq <= newest; seq++) {
            float dt = seq * 0.05F;
            // No wave is born after 0.55 s past arrival. Older waves keep animating until their
            // particles expire.
            if (dt > growSecs + 0.55F) continue;
            // Waves born before 0.20 s past arrival are `rush` waves, with roughly twice as many
            // particles of each type.
            boolean rush = dt < growSecs + 0.20F;
            // `tAlong` is how far the front had reached when the wave was born. For example, with
            // `total = 22` and `growSecs = 0.1`, wave 1 (born at 0.05 s) spreads over 11 blocks.
            float tAlong = (float) (total * RonovaGfx.clamp01(dt / growSecs));
            // Wave 0 has `tAlong = 0`, since the front had not moved yet, so it is skipped.
            if (tAlong < 0.10F) continue;

            // Counts scale with beam `size` and detail. A rush wave at `size = 1` and `lod = 1`
            // gives 9 rays, 4 smoke, 18 embers and 9 of type 3.
            int rays = Math.round((rush ? 9 : 4) * size * lod);
            int smoke = Math.round((rush ? 4 : 2) * size * lod);
            int embers = Math.round((rush ? 18 : 7) * size * lod);
            int coins = Math.round((rush ? 9 : 4) * size * lod);
            for (int type = 0; type < 4; type++) {
                int n = type == 0 ? rays : type == 1 ? smoke : type == 2 ? embers : coins;
                for (int i = 0; i < n; i++) {
                    // Each wave/type pair owns a block of 64 ids. Ids stay distinct only while
                    // every per-type count stays below 64.
                    int id = (seq * 4 + type) * 64 + i;
                    // Hash keys step by 11 per id, so the four per-particle values never share a
                    // key with a neighbouring particle.
                    float h0 = RonovaGfx.hash(seed, id * 11);
                    float h1 = RonovaGfx.hash(seed, id * 11 + 1);
                    float h2 = RonovaGfx.hash(seed, id * 11 + 2);
                    float h3 = RonovaGfx.hash(seed, id * 11 + 3);
                    float life = switch (type) {
                        case 0 -> 0.22F + 0.20F * h3;
                        case 1 -> 0.25F + 0.30F * h3;
                        case 2 -> 0.40F + 0.70F * h3;
                        default -> 0.25F + 0.35F * h3;
                    };
                    float since = t - seq * 0.05F;
                    if (since < 0.0F || since > life) continue;
                    float lt = since / life;
                    double angle = h1 * Math.PI * 2.0;
                    Vec3 lateral = b.right().scale(Math.cos(angle)).add(b.up().scale(Math.sin(angle)));
                    // Type 0 rays with `h2 < 0.6` are bent toward one screen side or the other,
                    // split by `h2 < 0.3`. The rest keep their random lateral angle.
                    if (type == 0 && h2 < 0.6F) {
                        lateral = side.scale(h2 < 0.3F ? 1.0 : -1.0).add(lateral.scale(0.4)).normalize();
                    }
                    // Type 2 particles start at up to `1.3 * size` out from the axis. The others
                    // start near the core radius, and type 3 is pushed out a further 0.3.
                    Vec3 radial = lateral.scale(type == 2 ? 1.3 * size * h2 : coreR * (0.6 + 0.5 * h2) + (type == 3 ? 0.3 : 0.0));
                    // The spawn point lies at a fraction `h0` of `tAlong`, so the particles are
                    // spread along the part of the beam that existed at that moment.
                    Vec3 jitter = start.add(dir.scale(h0 * tAlong)).add(radial);

                    float fwdV = switch (type) {
                        case 0 -> 10.0F + 12.0F * h2;
                        case 1 -> 14.0F + 10.0F * h2;
                        case 2 -> 3.0F + 8.0F * h2;
                        default -> 18.0F + 14.0F * h2;
                    };
                    float radV = switch (type) {
                        case 0 -> 1.2F + 2.5F * h1;
                        case 2 -> 1.0F + 4.0F * h3;
                        default -> 1.5F;
                    };
                    // The initial velocity is mostly forward. Type 3 is fastest at 18 to 32 blocks
                    // per second, and type 2 slowest at 3 to 11.
                    Vec3 v0 = dir.scale(fwdV).add(lateral.scale(radV));
                    // exponential drag: distance travelled is v0 * (1 - e^(-k t)) / k
                    double kk = 1.45;
                    // With drag `k = 1.45`, the distance covered is `v0 * (1 - e^(-k t)) / k`. For
                    // example, at 0.5 s this gives a factor of 0.356, and the travel approaches
                    // `v0 / 1.45` as time goes on.
                    double grow = (1.0 - Math.exp(-kk * since)) / kk;
                    // Only type 2 falls, by `0.5 * t^2`, which is constant acceleration of 1 block
                    // per second squared.
                    double drop = type == 2 ? -0.5 * since * since : 0.0;
                    Vec3 p = jitter.add(v0.scale(grow)).add(0.0, drop, 0.0);
                    Vec3 vd = v0.normalize();
                    // `fade2` equals the fraction of the initial speed that remains. It shortens
                    // each streak as the particle slows.
                    float fade2 = (float) Math.exp(-kk * since);

                    if (type == 2) {
                        RonovaGfx.add();
                        // `h0` selects palette entries 1 to 4, with a separate colour per ember.
                        int idx = 1 + (int) (h0 * 4.0F);
                        RonovaGfx.rgb(BLAST[idx], (1.0F - lt * lt) * fade);
                        RonovaGfx.hdr(2.4F);
                        float es = (0.08F + 0.10F * h1) * 2.0F;
                        RonovaGfx.billboard(p, es, RonovaAtlas.GLOW, 0.0F);
                    } else {
                        float len;
                        float wid;
                        if (type == 0) {
                            len = (1.4F + 2.2F * h1) * size;
                            wid = 0.10F + 0.14F * h3;
                            wid *= size;
                        } else if (type == 1) {
                            len = 1.0F + 1.6F * h1;
                            wid = 0.12F + 0.14F * h0;
                        } else {
                            len = 1.8F + 3.0F * h1;
                            wid = 0.030F + 0.030F * h0;
                        }
                        // The streak tail lies behind the particle along its launch direction. Its
                        // length runs from the full value at launch down to 35% once the particle
                        // has stopped.
                        Vec3 st = p.subtract(vd.scale(len * (0.35 + 0.65 * fade2)));
                        float shade = 1.0F - lt * lt;
                        if (type == 0) {
                            float flick = 0.08F + 0.10F * h0;
                            float phase = (float) Math.sin(since * (12.0F + 10.0F * h1) + h2 * 6.0F);
                            // The ray midpoint is bent sideways by a sine of time, so the
                            // two-segment streak whips while it flies.
                            Vec3 arc = p.add(st).scale(0.5).add(lateral.scale(flick * phase));
                            RonovaGfx.alpha();
                            RonovaGfx.rgba(0.12F + 0.08F * h0, 0.0F, 0.02F, 0.85F * shade * fade);
                            RonovaGfx.streak(st, arc, wid * 0.55F, wid * 0.85F, RonovaAtlas.BEAM_STREAK, 0.0F, 0.5F, 0.6F, 1.0F);
                            RonovaGfx.streak(arc, p, wid * 0.85F, wid, RonovaAtlas.BEAM_STREAK, 0.5F, 1.0F, 1.0F, 1.0F);
                        } else {
                            RonovaGfx.add();
                            RonovaGfx.rgba(1.0F,
                                    type == 1 ? 0.08F + 0.12F * h2 : 0.30F + 0.40F * h2,
                                    type == 1 ? 0.25F + 0.20F * h2 : 0.30F + 0.40F * h0,
                                    (type == 1 ? 0.70F : 0.80F) * shade * fade);
                            RonovaGfx.hdr(type == 1 ? 2.0F : 2.8F);
                            RonovaGfx.streak(st, p, wid * 2.0F, wid * 2.0F, RonovaAtlas.BEAM_STREAK, 0.0F, 1.0F, 0.2F, 1.0F);
                        }
                    }
                }
            }
        }
    }

    // --------------------------------------------------------------- feathers
    // Each feather is born at a point along the beam once the beam front has
    // passed it, is pushed outward, drifts and sinks, then fades.
    private static void feathers(Vec3 start, Vec3 dir, double total, float t, float fade, float lod, long seed) {
        // capped so long casts do not spawn unbounded feathers
        int n = Math.round((float) Math.min(26.0, 4.0 + total * 0.5) * lod);
        // The feather basis matches the spray basis, built around the origin and `dir`.
        RonovaGfx.Basis b = RonovaGfx.Basis.of(start, dir);
        for (int i = 0; i < n; i++) {
            float h0 = RonovaGfx.hash(seed, 900 + i * 5);
            float h1 = RonovaGfx.hash(seed, 901 + i * 5);
            float h2 = RonovaGfx.hash(seed, 902 + i * 5);
            float h3 = RonovaGfx.hash(seed, 903 + i * 5);

            float s = (float) (h0 * total);            // birth point along the beam
            // `g` is the same 220 blocks-per-second front speed used for `growSecs`. A feather is
            // born only after the front has passed its point, plus up to 0.12 s of jitter.
            float g = 220.0F;
            // For example, a feather at 11 blocks with `h1 = 0.5` is born at 11/220 + 0.06 = 0.11
            // s.
            float birth = s / g + h1 * 0.12F;          // time after the beam front reaches s
            float since = t - birth;
            float life = 1.4F + 0.8F * h3;
            if (since < 0.0F || since > life) continue;

            double ang = h2 * Math.PI * 2.0;
            Vec3 lateral = b.right().scale(Math.cos(ang)).add(b.up().scale(Math.sin(ang)));
            float speed = 3.6F * (0.75F + 0.5F * h3);
            // The outward push saturates at `0.7 * speed` blocks, with a 0.7 s time constant.
            float wind = speed * 0.7F * (1.0F - (float) Math.exp(-since / 0.7F));
            float lt = since / life;

            Vec3 p = start.add(dir.scale(s))
                    .add(lateral.scale(0.35F + h1 * 0.9F + wind))
                    .add(Math.sin(since * 4.0F + i) * 0.25, -since * since * 0.35, Math.cos(since * 3.3 + i) * 0.25);
            // The spin direction depends on `h1`. A sine term adds rocking on top of the steady
            // rotation.
            float spin = (float) (since * (2.0F + 3.0F * h0) * (h1 < 0.5F ? 1 : -1) + Math.sin(since * 6.0F + i) * 0.6);
            float sizeF = 0.35F + 0.25F * h2;
            // Each feather fades in over its first 0.125 s and out as `1 - lt^2`. `shade` reaches
            // zero at the end of the feather's life.
            float shade = Math.min(1.0F, since * 8.0F) * (1.0F - lt * lt) * fade;

            // dark feather
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x12000A, 0.9F * shade);
            // The same atlas frame is drawn twice: first dark, then as a slightly larger additive
            // rim whose colour switches halfway through the feather's life.
            RonovaGfx.billboard(p, sizeF * 0.5F, sizeF, RonovaAtlas.FEATHERS_SET.frame(i), spin);

            RonovaGfx.add();
            RonovaGfx.rgb(lt < 0.5F ? 0xFF2A3A : 0xC0102A, 0.45F * shade * (1.0F - lt));
            RonovaGfx.hdr(2.0F);
            RonovaGfx.billboard(p, sizeF * 0.55F, sizeF * 1.05F, RonovaAtlas.FEATHERS_SET.frame(i), spin);
        }
    }

    // ----------------------------------------------------------------- linger
    private static void linger(Vec3 start, Vec3 dir, double total, float lingerT, float fade, float lod, long seed) {
        // Capped at 70 before detail scaling. For example, `total = 20` gives `min(70, 42)`, so 42
        // times `lod`.
        int n = Math.round((float) Math.min(70.0, 10.0 + total * 1.6) * lod);
        for (int i = 0; i < n; i++) {
            float h0 = RonovaGfx.hash(seed, 2000 + i * 6);
            float h1 = RonovaGfx.hash(seed, 2001 + i * 6);
            float h2 = RonovaGfx.hash(seed, 2002 + i * 6);
            float h3 = RonovaGfx.hash(seed, 2003 + i * 6);

            // Births are spread over the first 0.55 s of the dissolve. Each particle then lives
            // 0.8 to 1.7 s.
            float birth = h1 * 0.55F;
            float since = lingerT - birth;
            float life = 0.8F + 0.9F * h3;
            if (since < 0.0F || since > life) continue;
            float lt = since / life;
            // `pop` flickers the ember brightness between 0.2 and 1.0 at 30 rad/s.
            float pop = 0.6F + 0.4F * (float) Math.sin(since * 30.0F + i * 2.1);

            // Particles start at a point along the whole beam, rise at 0.5 to 1.6 blocks per
            // second and sway horizontally. The sway widens as `1 + since`.
            Vec3 p = start.add(dir.scale(h0 * total))
                    .add(Math.sin(i * 1.7 + since * 2.0F) * 0.25 * (1.0F + since),
                            since * (0.5 + 1.1 * h2),
                            Math.cos(i * 2.3 + since * 1.6) * 0.25 * (1.0F + since));

            // By `i % 4`, a quarter of the particles are smoke, a quarter are shards and the
            // remaining half are embers.
            switch (i % 4) {
                case 0 -> {
                    // The smoke advances through four frames over its life, starting at a
                    // different frame for each `i`.
                    int frame = i + (int) (lt * 4.0F);
                    RonovaGfx.alpha();
                    RonovaGfx.rgba(0.05F, 0.005F, 0.01F, 0.55F * (1.0F - lt) * fade);
                    RonovaGfx.billboard(p, 0.5F + 1.3F * lt, RonovaAtlas.SMOKE.frame(frame), h0 * 6.0F + since * 0.5F);
                }
                case 1 -> {
                    float rot = since * (3.0F + 4.0F * h0);
                    RonovaGfx.alpha();
                    RonovaGfx.rgb(0x1A0204, 0.85F * (1.0F - lt) * fade);
                    RonovaGfx.billboard(p, 0.08F + 0.06F * h2, RonovaAtlas.SHARDS.frame(i), rot);
                }
                default -> {
                    RonovaGfx.add();
                    RonovaGfx.rgb(lt < 0.4F ? 0xFF2A3A : 0xC0102A, (1.0F - lt) * pop * fade);
                    RonovaGfx.hdr(2.2F + 1.5F * (1.0F - lt));
                    RonovaGfx.billboard(p, 0.07F + 0.07F * h2, RonovaAtlas.EMBER, h0 * 6.0F);
                }
            }
        }
    }

    // ------------------------------------------------------------------ blast
    // Impact at the target: dark smoke and corona, a glowing core, light
    // streaks, a star flare, shock rings, then fire and particles. On a surface
    // a scorch and crack are laid flat along the hit face.
    private static void blast(Vec3 bp, Vec3 hitNormal, Vec3 dir, boolean onGround, float since, float fade,
                              float size, float lod, long seed) {
        // `mul` scales the whole blast with beam size. For example, `size = 1.15` gives 0.627 and
        // `size = 0.55` gives 0.519.
        float mul = 0.6F * (0.7F + 0.3F * size);
        Vec3 b = toCam(bp);
        // The basis around the hit normal places the scorch, crack and ground rings flat on the
        // face. `fire` and `particles` reuse it as their disk basis.
        RonovaGfx.Basis ba = RonovaGfx.Basis.of(bp, hitNormal);
        // Envelopes in seconds after impact: `grow` eases in over 0.5 s, `grow2` over 0.4 s, and
        // `density` ramps over 0.08 s. `fadeT` holds until 0.65 s and then falls over 0.7 s.
        float grow = RonovaGfx.easeOut(since / 0.5F);
        float grow2 = 1.0F - (float) Math.pow(1.0F - Math.min(1.0F, since / 0.4F), 2.5);
        float fadeT = RonovaGfx.clamp01(1.0F - (since - 0.65F) / 0.7F);
        float density = RonovaGfx.clamp01(since / 0.08F);

        // dark corona
        RonovaGfx.alpha();
        // The three corona layers sit 1, 2 and 3 behind the centre relative to the camera. The
        // farther ones are larger (6, 10 and 14 units times `mul` times 2), so they read as depth.
        RonovaGfx.rgba(0.05F, 0.0F, 0.02F, 0.35F * density * fadeT * fade);
        RonovaGfx.billboard(off(bp, b, -1.0), 6 * mul * 2.0F * grow2, RonovaAtlas.SOFT, 0.0F);
        RonovaGfx.billboard(off(bp, b, -2.0), 10 * mul * 2.0F * grow2, RonovaAtlas.SOFT, 0.0F);
        RonovaGfx.billboard(off(bp, b, -3.0), 14 * mul * 2.0F * grow2, RonovaAtlas.SOFT, 0.0F);

        // dark inner cloud
        RonovaGfx.rgb(0x0A0002, density * RonovaGfx.clamp01(1.0F - since / 1.3F) * 0.9F * fade);
        RonovaGfx.billboard(off(bp, b, -0.6), (3.0F + 9.0F * grow) * mul, RonovaAtlas.SOFT, since * 0.9F);

        // scorch and glowing crack on the hit face
        if (onGround) {
            // The scorch stays until 1.4 s and then fades over 1 s. It outlives most of the blast.
            RonovaGfx.rgb(0x080001, 0.75F * density * RonovaGfx.clamp01(1.0F - (since - 1.4F) / 1.0F) * fade);
            // On a surface `bp` was raised 0.35 along the normal in `draw`. Lowering it by 0.30
            // and adding 0.04 puts the scorch about 0.09 above the face, with the two crack passes
            // 0.01 and 0.02 above that.
            RonovaGfx.sprite(bp.subtract(hitNormal.scale(0.30)).add(hitNormal.scale(0.04)), ba.right(), ba.up(), 9.0F * mul, 9.0F * mul, RonovaAtlas.SOFT, 0.0F);
            float brightGrow = RonovaGfx.easeOut(since / 0.25F);
            RonovaGfx.rgb(0x1A0003, 0.95F * RonovaGfx.clamp01(1.0F - (since - 1.6F) / 0.8F) * fade);
            // Both crack passes use the same rotation from `hash(seed, 7)`, so the additive glow
            // lines up exactly with the dark crack beneath it.
            RonovaGfx.sprite(bp.subtract(hitNormal.scale(0.30)).add(hitNormal.scale(0.05)), ba.right(), ba.up(), 7.0F * mul * brightGrow, 7.0F * mul * brightGrow, RonovaAtlas.RIFT_CRACK, (float) (RonovaGfx.hash(seed, 7) * 6.28));
            RonovaGfx.add();
            // The crack glow fades out over 1.8 s while flickering at 25 rad/s.
            RonovaGfx.rgb(0xFF2A3A, (1.0F - RonovaGfx.clamp01(since / 1.8F)) * (0.6F + 0.4F * (float) Math.sin(since * 25.0F)) * fade);
            RonovaGfx.hdr(2.5F);
            RonovaGfx.sprite(bp.subtract(hitNormal.scale(0.30)).add(hitNormal.scale(0.06)), ba.right(), ba.up(), 7.0F * mul * brightGrow, 7.0F * mul * brightGrow, RonovaAtlas.RIFT_CRACK, (float) (RonovaGfx.hash(seed, 7) * 6.28));
            RonovaGfx.alpha();
        }

        // smoke plumes pushed outward and along the normal
        for (int i = 0; i < 10; i++) {
            // Ten smoke directions come from fixed hash counters 100 to 109, so the plume layout
            // is fixed per seed.
            Vec3 dv = unit(seed, 100 + i);
            // Each plume starts 0.04 s after the one before. `gg` and `alpha` are measured from
            // that delayed start.
            float gg = RonovaGfx.easeOut((since - i * 0.04F) / 0.8F);
            float alpha = RonovaGfx.clamp01((since - i * 0.04F) / 0.1F) * RonovaGfx.clamp01(1.0F - since / 1.8F);
            int frame = i + (int) (since * 6.0F);
            RonovaGfx.rgba(0.040F, 0.0F, 0.015F, alpha * 0.65F * fade);
            // The plumes drift outward with `gg` and along the normal at `1.2 * mul` blocks per
            // second.
            Vec3 sm = bp.add(dv.scale((1.5 + 4.5 * gg) * mul)).add(hitNormal.scale(1.2 * since * mul));
            RonovaGfx.billboard(off(sm, b, -0.4), (2.5F + 3.0F * gg) * mul * 1.4F, RonovaAtlas.SMOKE.frame(frame), i + (i % 2 == 0 ? 0.7F : -0.7F) * since);
        }

        // wide afterglow plus glow puffs spreading outward
        RonovaGfx.add();
        RonovaGfx.rgba(1.0F, 0.1F, 0.25F, 0.3F * (1.0F - since / 2.4F) * fade);
        RonovaGfx.hdr(1.5F);
        RonovaGfx.billboard(bp, 10.0F * mul, RonovaAtlas.GLOW, 0.0F);
        for (int i = 0; i < 12; i++) {
            Vec3 dv = unit(seed, 200 + i);
            float e = RonovaGfx.easeOut(since / 0.6F);
            // The glow puffs stay at full strength until 0.2 s and then fade over 1 s.
            float l = RonovaGfx.clamp01(1.0F - (since - 0.2F));
            RonovaGfx.rgb(BLAST[1 + i % 5], l * 0.7F * fade);
            RonovaGfx.hdr(2.0F);
            // Puff size grows from 2 to 5.5 and distance from 1 to 6, both times `mul`, along the
            // same eased curve `e`.
            float rr = (2.0F + 3.5F * e) * mul;
            RonovaGfx.billboard(bp.add(dv.scale((1.0F + 5.0F * e) * mul)).add(hitNormal.scale(0.8 * since * mul)), rr,
                    RonovaAtlas.GLOW, 0.0F);
        }

        // hot core
        float coreUp = RonovaGfx.easeOut(since / 0.4F);
        // The core radius grows from 6 to 14 times `mul` over 0.4 s. Its two outer layers hold
        // until 0.3 s and fade over 1 s, while the inner hot layer fades over 0.8 s.
        float coreR = (6.0F + 8.0F * coreUp) * mul;
        float coreAlpha = RonovaGfx.clamp01(1.0F - (since - 0.3F));
        RonovaGfx.rgba(1.0F, 0.06F, 0.18F, 0.85F * coreAlpha * fade);
        RonovaGfx.hdr(2.0F);
        RonovaGfx.billboard(bp, coreR, RonovaAtlas.GLOW, 0.0F);
        RonovaGfx.rgba(1.0F, 0.15F, 0.21000001F, 0.75F * coreAlpha * fade);
        RonovaGfx.hdr(2.5F);
        RonovaGfx.billboard(bp, coreR * 0.72F, RonovaAtlas.GLOW, 0.0F);
        RonovaGfx.rgb(0xFFD6D6, RonovaGfx.clamp01(1.0F - since / 0.8F) * fade);
        RonovaGfx.hdr(4.0F);
        RonovaGfx.billboard(bp, coreR * 0.42F, RonovaAtlas.GLOW, 0.0F);

        // light streaks: one column along the normal on a surface, radial in the air
        float streakT = (since - 0.03F) / 0.9F;
        // The streaks live from 0.03 s to 0.93 s, and their width and alpha fall linearly with
        // `streakA`.
        float streakA = 1.0F - streakT;
        if (streakT > 0.0F && streakA > 0.0F) {
            if (onGround) {
                // On a surface a single column rises along the normal, reaching `(6 + 22) * mul`
                // blocks after 0.25 s.
                float len = (6.0F + 22.0F * RonovaGfx.easeOut(since / 0.25F)) * mul;
                float w = 3.6F * streakA * mul;
                RonovaGfx.rgba(1.0F, 0.12F, 0.30F, 0.8F * streakA * fade);
                RonovaGfx.hdr(2.2F);
                RonovaGfx.streak(bp, bp.add(hitNormal.scale(len)), w, 0.1F, RonovaAtlas.BEAM_CORE, 0.1F, 0.9F, 1.0F, 1.0F);
                RonovaGfx.rgb(0xFFD6D6, streakA * fade);
                RonovaGfx.hdr(4.5F);
                RonovaGfx.streak(bp, bp.add(hitNormal.scale(len * 0.85)), 1.2F * streakA * mul, 0.04F, RonovaAtlas.BEAM_CORE, 0.1F, 0.9F, 1.0F, 1.0F);
            } else {
                for (int i = 0; i < 10; i++) {
                    Vec3 dv = unit(seed, 300 + i);
                    // In the air, ten rays point along hashed directions. Each length is drawn
                    // from 5 to 17 times `mul` and eased in over 0.25 s.
                    float len = (5 + 12 * RonovaGfx.hash(seed, 310 + i)) * RonovaGfx.easeOut(since / 0.25F) * mul;
                    RonovaGfx.rgba(1.0F, 0.12F, 0.35F, 0.75F * streakA * fade);
                    RonovaGfx.hdr(2.0F);
                    RonovaGfx.streak(bp, bp.add(dv.scale(len)), 2.2F * streakA, 0.06F, RonovaAtlas.BEAM_CORE, 0.1F, 0.9F, 1.0F, 1.0F);
                    RonovaGfx.rgb(0xFFD6D6, streakA * fade);
                    RonovaGfx.hdr(4.0F);
                    RonovaGfx.streak(bp, bp.add(dv.scale(len)), 0.7F * streakA, 0.02F, RonovaAtlas.BEAM_CORE, 0.1F, 0.9F, 1.0F, 1.0F);
                }
            }
        }

        // burst star + hot flare
        if (since < 0.7F) {
            float burst = 1.0F - since / 0.7F;
            // The star size jumps in over 0.15 s and is then damped by `sqrt(burst)`, so it
            // shrinks slower than its alpha falls.
            float burstSize = (8.0F + 16.0F * RonovaGfx.easeOut(since / 0.15F)) * (float) Math.sqrt(burst) * mul;
            RonovaGfx.rgba(1.0F, 0.2F, 0.4F, burst * fade);
            RonovaGfx.hdr(2.2F);
            RonovaGfx.billboard(off(bp, b, 0.5), burstSize * 0.7F, RonovaAtlas.STAR, 0.785F - since * 1.2F);
            RonovaGfx.rgb(0xFFFFFF, burst * fade);
            RonovaGfx.hdr(4.0F);
            RonovaGfx.billboard(off(bp, b, 0.55), burstSize, RonovaAtlas.STAR, since * 1.5F);
        }
        if (since < 0.35F) {
            float flare = 1.0F - since / 0.35F;
            RonovaGfx.rgb(0xFFFFFF, flare * fade);
            RonovaGfx.hdr(3.0F);
            RonovaGfx.billboard(off(bp, b, 0.6), (4.0F + 18.0F * RonovaGfx.easeOut(since / 0.12F)) * mul, RonovaAtlas.GLOW, 0.0F);
        }

        // shock rings, staggered by 0.12 s
        for (int i = 0; i < 3; i++) {
            // The three rings start 0.12 s apart and each lives 0.9 s. A ring outside its window
            // is skipped.
            float lt = since - i * 0.12F;
            if (lt < 0.0F || lt > 0.9F) continue;
            float wave = lt / 0.9F;
            // Later rings reach larger radii: 15.5, 20.5 and 25.5 times `mul` at the end of their
            // lives.
            float radius = (1.5F + (14 + 5 * i) * RonovaGfx.easeOut(wave)) * mul;
            float halo = 1.0F - wave;
            // On a surface the rings lie in the face plane, stacked 0.08, 0.10 and 0.12 above the
            // point 0.25 below `bp`. In the air they face the `RonovaGfx.right` and `RonovaGfx.up`
            // axes.
            Vec3 center = onGround ? bp.subtract(hitNormal.scale(0.25)).add(hitNormal.scale(0.08 + 0.02 * i)) : bp;
            Vec3 ax = onGround ? ba.right() : RonovaGfx.right;
            Vec3 up = onGround ? ba.up() : RonovaGfx.up;
            RonovaGfx.rgb(i == 0 ? 0xFFD6D6 : 0xFF2A3A, halo * halo * (i == 0 ? 0.9F : 0.6F) * fade);
            RonovaGfx.hdr(i == 0 ? 3.0F : 2.0F);
            RonovaGfx.sprite(center, ax, up, radius * 2.0F, radius * 2.0F, RonovaAtlas.SHOCK, i * 1.3F + lt);
            // Each ring switches to `alpha()` for its dark backing and back to `add()` afterwards.
            // The next ring and the calls after the loop therefore start in additive mode.
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x3A0006, halo * 0.45F * fade);
            RonovaGfx.sprite(center.subtract(hitNormal.scale(0.01)), ax, up, radius * 1.9F, radius * 1.9F, RonovaAtlas.RING, 0.0F);
            RonovaGfx.add();
        }

        // `fire` and `particles` run after the rings, so their sprites are emitted on top of them.
        fire(bp, hitNormal, ba, onGround, since, fade, mul, lod, seed);
        particles(bp, hitNormal, ba, since, fade, mul, lod, seed);
    }

    // ------------------------ burning remains: fire crown -------------
    // A ring of flame licks around the impact (upright on a surface, pointing
    // outward in the air), lower licks at the center and rising flame tiles.
    private static void fire(Vec3 bp, Vec3 hitNormal, RonovaGfx.Basis b, boolean onGround, float since,
                             float fade, float mul, float lod, long seed) {
        // Everything in `fire` is gone by 1.8 s. The early return skips all three loops once
        // `fadeT` reaches zero.
        float fadeT = RonovaGfx.clamp01(1.0F - (since - 0.9F) / 0.9F);
        float impact = RonovaGfx.clamp01(since / 0.08F);
        if (fadeT <= 0.0F) return;

        float crownR = (onGround
                ? (1.0F + 8.5F * (1.0F - (float) Math.exp(-3.0F * since)) + 1.4F * since)
                : (1.0F + 6.5F * (1.0F - (float) Math.exp(-3.2F * since)) + 1.0F * since)) * mul;
        // The crown height eases up over 0.22 s, then decays as `exp(-1.5 * (since - 0.25))`.
        float crownHeight = 3.8F * RonovaGfx.easeOut(since / 0.22F) * (float) Math.exp(-1.5 * Math.max(0.0F, since - 0.25F)) * mul * 1.4F;
        // `crownAlpha` combines the 0.08 s impact ramp with a fade starting at 0.7 s.
        float crownAlpha = impact * RonovaGfx.clamp01(1.0F - (since - 0.7F)) * fade;
        // `crownCount` is 28 licks at full detail. Lower detail is floored at 0.4 times (11 licks)
        // and at a hard minimum of 10.
        int crownCount = Math.max(10, Math.round(28.0F * Math.max(0.4F, lod)));
        float scroll = since * 9.0F;
        for (int i = 0; i < crownCount; i++) {
            // The crown turns slowly at 0.25 rad/s. Its radius grows with an exponential approach
            // plus a linear creep; on a surface this is `1 + 8.5 * (1 - e^(-3t)) + 1.4t`.
            double angle = i * Math.PI * 2.0 / crownCount + since * 0.25;
            // Two hashed sine harmonics vary the lick heights around the ring, giving a ragged
            // crown.
            float wave = 0.8F + 0.2F * (float) Math.sin(3.0 * angle + RonovaGfx.hash(seed, 400 + i) * 6.0F)
                    + 0.12F * (float) Math.sin(7.0 * angle + RonovaGfx.hash(seed, 401 + i) * 6.0F);
            Vec3 outward = b.right().scale(Math.cos(angle)).add(b.up().scale(Math.sin(angle)));
            Vec3 base;
            Vec3 axis;
            // On a surface each lick stands along the normal, 0.5 below the ring. In the air it is
            // placed along a hashed direction and points radially away from the centre.
            if (onGround) {
                axis = hitNormal;
                base = bp.add(outward.scale(crownR)).subtract(hitNormal.scale(0.5));
            } else {
                base = bp.add(unit(seed, 420 + i).scale(crownR * (0.75 + 0.15 * RonovaGfx.hash(seed, 421 + i))));
                axis = base.subtract(bp).normalize();
            }
            float height = crownHeight * wave;
            // The width is 70% of the height plus a floor of `0.4 * mul`, so short licks keep some
            // body.
            float flameSize = height * 0.7F + 0.4F * mul;
            // dark flame body, then an additive ember pass
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x200003, 0.9F * crownAlpha);
            fireSprite(base, axis, flameSize, height, RonovaAtlas.FLAME, scroll + i * 0.7F);
            RonovaGfx.add();
            RonovaGfx.rgb(i % 3 == 0 ? 0xFF2A3A : 0xC0102A, 0.7F * crownAlpha);
            RonovaGfx.hdr(2.0F);
            fireSprite(base.add(axis.scale(0.05)), axis, 0.75F * flameSize, 0.8F * height, RonovaAtlas.FLAME, scroll + i * 0.7F + 3.0F);
        }

        // lower flame licks around the center
        for (int i = 0; i < 7; i++) {
            // The seven centre licks scatter within ±1.2 `mul` across the face plane. Three
            // stacked passes (dark, red, pale) each sit slightly higher along the normal than the
            // one before.
            Vec3 offset = b.right().scale(RonovaGfx.signed(seed, 500 + i) * 1.2 * mul)
                    .add(b.up().scale(RonovaGfx.signed(seed, 501 + i) * 1.2 * mul));
            // The lick height grows to full over 0.35 s, then loses up to 40% after 0.6 s.
            float lickHeight = (4.0F + 4.5F * RonovaGfx.hash(seed, 502 + i)) * (0.35F + 0.65F * RonovaGfx.easeOut(since / 0.35F))
                    * (1.0F - 0.4F * RonovaGfx.easeOut(since - 0.6F)) * mul;
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x2A0004, 0.85F * fadeT * impact * fade);
            fireSprite(bp.add(offset).subtract(hitNormal.scale(0.3)), hitNormal, 0.6F * lickHeight, lickHeight, RonovaAtlas.FLAME, since * 10.0F + i * 1.3F);
            RonovaGfx.add();
            RonovaGfx.rgb(0xFF2A3A, 0.6F * fadeT * impact * fade);
            RonovaGfx.hdr(2.4F);
            fireSprite(bp.add(offset).subtract(hitNormal.scale(0.25)), hitNormal, 0.45F * lickHeight, 0.85F * lickHeight, RonovaAtlas.FLAME, since * 10.0F + i * 1.3F + 2.0F);
            RonovaGfx.rgb(0xFFD6D6, 0.35F * fadeT * impact * fade);
            RonovaGfx.hdr(3.5F);
            fireSprite(bp.add(offset).subtract(hitNormal.scale(0.2)), hitNormal, 0.2F * lickHeight, 0.5F * lickHeight, RonovaAtlas.FLAME, since * 10.0F + i * 1.3F + 4.0F);
        }

        // flame tiles rising along the normal and shrinking as they go
        for (int i = 0; i < 14; i++) {
            // Tile births are spread over the first 0.9 s, and each tile lives 0.8 s.
            float t0 = RonovaGfx.hash(seed, 600 + i) * 0.9F;
            float lt = (since - t0) / 0.8F;
            if (lt <= 0.0F || lt >= 1.0F) continue;
            // The tiles start within ±3 `mul` across the face and rise 5 to 9 times `mul` along
            // the normal over their life, shrinking to 40% of their height.
            Vec3 pos = bp.add(b.right().scale(RonovaGfx.signed(seed, 601 + i) * 3.0F * mul))
                    .add(b.up().scale(RonovaGfx.signed(seed, 602 + i) * 3.0F * mul))
                    .add(hitNormal.scale((5.0F + 4.0F * RonovaGfx.hash(seed, 603 + i)) * lt * mul));
            float tileHeight = (1.2F + 1.2F * RonovaGfx.hash(seed, 604 + i)) * (1.0F - 0.6F * lt) * mul * 1.4F;
            // Alpha follows a sine hump that is zero at birth and death and peaks mid-life.
            float a = (float) Math.sin(Math.PI * lt) * 0.9F * fade;
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x14000A, a * 0.8F);
            fireSprite(pos, hitNormal, tileHeight * 0.55F, tileHeight, RonovaAtlas.FLAME, since * 14.0F + i);
            RonovaGfx.add();
            RonovaGfx.rgb(0xC0102A, a * 0.6F);
            RonovaGfx.hdr(2.0F);
            fireSprite(pos, hitNormal, tileHeight * 0.40F, tileHeight * 0.8F, RonovaAtlas.FLAME, since * 14.0F + i + 2.0F);
        }
    }

    // ------------------------------------ sparks, embers, flame streaks, motes
    private static void particles(Vec3 bp, Vec3 hitNormal, RonovaGfx.Basis b, float since, float fade,
                                  float mul, float lod, long seed) {
        // The four counts scale with detail. The first loop draws spark streaks despite its
        // count's name.
        int smokeCount = Math.round(60 * lod);
        int emberCount = Math.round(50 * lod);
        int spewCount = Math.round(18 * lod);
        int forkCount = Math.round(50 * lod);

        // fast radial sparks, folded off the back side of the hit face
        for (int i = 0; i < smokeCount; i++) {
            // Each loop derives lifetimes and directions from its own hash counter range (700s,
            // 800s, 900s, 1000s), so the groups stay uncorrelated.
            float life = 0.9F + 0.6F * RonovaGfx.hash(seed, 700 + i);
            if (since > life) continue;
            Vec3 dir = unit(seed, 710 + i);
            // A direction pointing into the face is reflected past it with a factor of 1.4. Its
            // normal component becomes `-0.4` times the original, so `d·n = -0.5` turns into +0.2
            // before normalising.
            if (dir.dot(hitNormal) < 0.0) {
                dir = dir.subtract(hitNormal.scale(1.4 * dir.dot(hitNormal))).normalize();
            }
            // Sparks are fast, at 60 to 140 times `mul` times 0.55, and travel under the same 1.45
            // drag as the spray.
            float speed = (60.0F + 80.0F * RonovaGfx.hash(seed, 720 + i)) * mul * 0.55F;
            double kk = 1.45;
            double grow = (1.0 - Math.exp(-kk * since)) / kk;
            Vec3 p = bp.add(dir.scale(speed * grow));
            // The tail shortens with the remaining speed `e^(-kt)` and keeps a minimum of 0.1, so
            // a stopped spark is still a short dash.
            Vec3 tail = p.subtract(dir.scale((1.5 + 2.5 * RonovaGfx.hash(seed, 730 + i)) * Math.exp(-kk * since) + 0.1));
            float lt = since / life;
            RonovaGfx.add();
            RonovaGfx.rgb(BLAST[i % 4], (1.0F - lt * lt) * 0.85F * fade);
            RonovaGfx.hdr(2.6F);
            RonovaGfx.streak(tail, p, 0.080F, 0.080F, RonovaAtlas.BEAM_STREAK, 0.0F, 1.0F, 0.1F, 1.0F);
        }

        // embers thrown out, lifted along the normal, then falling
        for (int i = 0; i < emberCount; i++) {
            float life = 1.4F + RonovaGfx.hash(seed, 800 + i);
            if (since > life) continue;
            Vec3 dir = unit(seed, 810 + i);
            if (dir.dot(hitNormal) < 0.0) {
                // Embers and flame streaks fold with a factor of 1.6, leaving them a stronger
                // outward component: `-0.6` times the original.
                dir = dir.subtract(hitNormal.scale(1.6 * dir.dot(hitNormal))).normalize();
            }
            float speed = (24.0F + 56.0F * RonovaGfx.hash(seed, 820 + i)) * mul * 0.45F;
            double kk = 1.24;
            double grow = (1.0 - Math.exp(-kk * since)) / kk;
            // `(4 / k) * (t - grow)` is the fall under constant gravity with linear drag, with a
            // terminal speed of `4 / 1.24`, about 3.2 blocks per second. Embers rise along the
            // normal first and then sink.
            double drop = (4.0 / kk) * (since - grow);
            Vec3 p = bp.add(dir.scale(speed * grow)).add(hitNormal.scale(5.0F * mul * grow))
                    .add(0.0, -drop, 0.0);
            float lt = since / life;
            float flicker = 0.7F + 0.3F * (float) Math.sin(since * 40.0F + i);
            RonovaGfx.add();
            // Every third ember is pale. The others take palette entries 2 to 4.
            RonovaGfx.rgb(i % 3 == 0 ? 0xFFD6D6 : BLAST[2 + i % 3], (1.0F - lt) * flicker * fade);
            RonovaGfx.hdr(3.0F);
            float size = (0.08F + 0.10F * RonovaGfx.hash(seed, 830 + i)) * 2.0F;
            RonovaGfx.billboard(p, size, RonovaAtlas.EMBER, i);
        }

        // short flame streaks: dark ones, every third one additive
        for (int i = 0; i < spewCount; i++) {
            float life = 0.6F + 0.5F * RonovaGfx.hash(seed, 900 + i);
            if (since > life) continue;
            Vec3 dir = unit(seed, 910 + i);
            if (dir.dot(hitNormal) < 0.0) {
                dir = dir.subtract(hitNormal.scale(1.6 * dir.dot(hitNormal))).normalize();
            }
            // The stronger drag of 3.25 stops the streaks early. Their travel tops out at `(10 +
            // 12h) * mul / 3.25`.
            double kk = 3.25;
            double grow = (1.0 - Math.exp(-kk * since)) / kk;
            Vec3 p = bp.add(dir.scale((10.0F + 12.0F * RonovaGfx.hash(seed, 920 + i)) * mul * grow));
            float lt = since / life;
            float len = (1.0F + 1.5F * RonovaGfx.hash(seed, 930 + i)) * mul;
            if (i % 3 == 0) {
                RonovaGfx.add();
                RonovaGfx.rgb(0xFF2A3A, 0.7F * (1.0F - lt) * fade);
                RonovaGfx.hdr(2.0F);
            } else {
                RonovaGfx.alpha();
                RonovaGfx.rgba(0.14F, 0.0F, 0.03F, 0.85F * (1.0F - lt) * fade);
            }
            RonovaGfx.streak(p.subtract(dir.scale(len)), p, 0.100F, 0.35F * mul + 0.1F, RonovaAtlas.BEAM_STREAK, 0.0F, 1.0F, 0.2F, 1.0F);
        }

        // rising smoke puffs and glowing motes over the impact disk
        for (int i = 0; i < forkCount; i++) {
            // The motes start up to 1.3 s after impact and live 1.6 to 3.0 s, so they outlast the
            // rest of the blast.
            float before = RonovaGfx.hash(seed, 1000 + i) * 1.3F;
            float life = 1.6F + 1.4F * RonovaGfx.hash(seed, 1001 + i);
            float moteAge = since - before;
            if (moteAge < 0.0F || moteAge > life) continue;
            float lt = moteAge / life;
            // The square root of the hash spreads the anchors evenly over the disk area instead of
            // crowding them toward the centre, for an evenly distributed hash.
            float radius = 8.0F * mul * (float) Math.sqrt(RonovaGfx.hash(seed, 1002 + i));
            double angle = RonovaGfx.hash(seed, 1003 + i) * Math.PI * 2.0;
            Vec3 anchor = bp.add(b.right().scale(Math.cos(angle) * radius)).add(b.up().scale(Math.sin(angle) * radius));
            // The motes rise with a steady speed plus `0.4 * age^2`, and sway horizontally by 0.3.
            anchor = anchor.add(0.0, moteAge * (0.8 + 0.9 * RonovaGfx.hash(seed, 1004 + i)) + 0.4 * moteAge * moteAge, 0.0)
                    .add(Math.sin(moteAge * 3.0F + i) * 0.3, 0.0, Math.cos(moteAge * 2.6 + i) * 0.3);
            float lick = 0.55F + 0.45F * (float) Math.sin(moteAge * 22.0F + i * 1.3);
            // Every fifth mote is a dark smoke puff. Of the rest, those where `i % 7 == 0` use the
            // sparkle region.
            if (i % 5 == 0) {
                RonovaGfx.alpha();
                RonovaGfx.rgba(0.05F, 0.005F, 0.012F, 0.5F * (1.0F - lt) * Math.min(1.0F, moteAge * 4.0F) * fade);
                RonovaGfx.billboard(anchor, (1.0F + 2.2F * lt) * mul * 1.6F, RonovaAtlas.SMOKE.frame(i + (int) (lt * 4.0F)), i + moteAge * 0.4F);
            } else {
                RonovaGfx.add();
                RonovaGfx.rgb(i % 2 == 0 ? 0xFF2A3A : 0xFFD6D6, Math.min(1.0F, moteAge * 6.0F) * (1.0F - lt) * lick * fade);
                RonovaGfx.hdr(2.5F);
                float size = 0.06F + 0.08F * RonovaGfx.hash(seed, 1005 + i);
                RonovaGfx.billboard(anchor, size, i % 7 == 0 ? RonovaAtlas.SPARKLE : RonovaAtlas.EMBER, moteAge * 2.0F + i);
            }
        }

    }

    /** Flame quad standing along the axis and turned toward the camera, cross-fading two frames. */
    private static void fireSprite(Vec3 base, Vec3 axis, float width, float height, RonovaRegion region, float scroll) {
        // The flame width lies along `axis × (camera - base)`, so the quad stands on the axis
        // while turning its face toward the viewer.
        Vec3 view0 = RonovaGfx.camera.subtract(base);
        Vec3 side0 = axis.cross(view0);
        // Nothing is drawn when the camera lies on the axis line, since no width direction exists,
        // or when the flame is under 0.01 tall.
        if (side0.lengthSqr() < 1.0E-8 || height < 0.01F) return;
        side0 = side0.normalize().scale(width * 0.5);
        Vec3 up = axis.scale(height);
        // `floor` rather than a cast keeps the blend fraction in [0, 1) for negative scroll values
        // as well.
        int s = (int) Math.floor(scroll);
        float blend = scroll - s;
        float c0 = 1.0F - blend;
        Vec3 bl = base.subtract(side0);
        Vec3 br = base.add(side0);
        Vec3 tr = br.add(up);
        Vec3 tl = bl.add(up);
        // Frame `s` and frame `s + 1` are drawn on the same quad, with weights `1 - blend` and
        // `blend` in the last four arguments.
        RonovaGfx.quad(bl, br, tr, tl, region.frame(s), 0.0F, 0.0F, 1.0F, 1.0F, c0, c0, c0, c0);
        RonovaGfx.quad(bl, br, tr, tl, region.frame(s + 1), 0.0F, 0.0F, 1.0F, 1.0F, blend, blend, blend, blend);
    }

    /**
     * Draws a square ring sprite, 2 × `radius` on a side, in the plane spanned by the `right` and
     * `up` vectors of the basis built around `dir`.
     */
    private static void ringQuad(Vec3 center, Vec3 dir, float radius) {
        RonovaGfx.Basis r = RonovaGfx.Basis.of(center, dir);
        RonovaGfx.sprite(center, r.right(), r.up(), 2.0F * radius, 2.0F * radius, RonovaAtlas.RING, 0.0F);
    }

    /**
     * Fractional part toward negative infinity. For example, `frac(-2.25)` is 0.75, not -0.25.
     */
    private static float frac(float value) {
        return value - (float) Math.floor(value);
    }

    /**
     * Null-tolerant check that all three coordinates are finite numbers.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /**
     * `z = 2h - 1` and a ring radius of `sqrt(1 - z^2)` give unit length for z in [-1, 1]. The
     * `max` keeps the root defined if rounding pushes `z^2` just above one. The two hashes use
     * keys `counter * 3` and `counter * 3 + 1`.
     */
    private static Vec3 unit(long seed, int counter) {
        double theta = RonovaGfx.hash(seed, counter * 3) * Math.PI * 2.0;
        double z = RonovaGfx.hash(seed, counter * 3 + 1) * 2.0F - 1.0F;
        double radius = Math.sqrt(Math.max(0.0, 1.0 - z * z));
        return new Vec3(radius * Math.cos(theta), z, radius * Math.sin(theta));
    }

    /**
     * Projects the camera onto the beam line and clamps the parameter to [0, `reach`]. A camera
     * behind the origin therefore maps to the origin, and one beyond the front maps to the front.
     */
    private static Vec3 closest(Vec3 start, Vec3 dir, float reach) {
        return start.add(dir.scale(Mth.clamp(RonovaGfx.camera.subtract(start).dot(dir), 0.0, reach)));
    }

    // -------------------------------------------------------------------- LOD
    static float lod(Vec3 p) {
        // Detail is 1 within 20 blocks. It falls linearly to 0.4 at 48, then to 0.12 at 96, and is
        // 0.06 beyond that; the result is multiplied by `RonovaGfx.budget()`. For example, 34
        // blocks gives 0.7 and 72 blocks gives 0.26.
        double d = RonovaGfx.camera.distanceTo(p);
        float distance = d < 20.0 ? 1.0F
                : d < 48.0 ? (float) Mth.lerp((d - 20.0) / 28.0, 1.0, 0.4)
                : d < 96.0 ? (float) Mth.lerp((d - 48.0) / 48.0, 0.4, 0.12) : 0.06F;
        return distance * RonovaGfx.budget();
    }

    // ------------------------------------------------------------------ probe
    // Returns {hit flag, normal x, y, z}; on a miss the normal faces back along the beam.
    private static float[] probe(Vec3 target, Vec3 dir) {
        // `miss` is the default returned whenever there is no world, no hit, or a runtime
        // exception during the trace.
        float[] miss = {0.0F, (float) -dir.x, (float) -dir.y, (float) -dir.z};
        try {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) return miss;
            // Traces a 1.2-block segment centred on the target along the beam, against block
            // collision shapes only, with fluids ignored.
            BlockHitResult hit = level.clip(new ClipContext(
                    target.subtract(dir.scale(0.6)), target.add(dir.scale(0.6)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            if (hit == null || hit.getType() == HitResult.Type.MISS) return miss;
            // The face the trace entered supplies an axis-aligned unit normal. The hit flag is 1.
            Vec3i n = hit.getDirection().getNormal();
            return new float[]{1.0F, n.getX(), n.getY(), n.getZ()};
        } catch (RuntimeException ignored) {
            return miss;
        }
    }
}
