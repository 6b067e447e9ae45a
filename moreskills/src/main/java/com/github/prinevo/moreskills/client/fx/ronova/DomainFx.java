/*
 * Draws a RonovaVisual as immediate RonovaGfx sprites, streaks, rings and quads, computed purely
 * from age, origin, radius, seed and the camera. draw checks its inputs, derives a distance-based
 * level of detail and picks a scene: the ownerless realm, the long arrival, or the timed cast that
 * builds to a strike at STRIKE. Before each primitive a scene sets a blend mode (alpha or add), a
 * colour and often an hdr gain, and that state carries over to later calls until it is set again.
 * Shared helpers draw the eye, the domain wall, smoke pillars, petals and camera-local scatter.
 * Every random-looking value comes from RonovaGfx.hash keyed by seed and an index, so the same
 * inputs give the same layout.
 */
package com.github.prinevo.moreskills.client.fx.ronova;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds no instance state: every scene is recomputed from its arguments plus the camera fields and
 * budget read from RonovaGfx.
 */
public final class DomainFx {

    /**
     * The private constructor keeps the all-static class from being instantiated.
     */
    private DomainFx() {
    }

    /**
     * UP builds the camera-facing bases, X stands in when a cross product with UP degenerates, and
     * X with Z span the floor plane for ring calls.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);

    /**
     * Age at which the cast strikes; cast copies it into S and derives f from it, so changing it
     * moves every phase written relative to S, while phases written with fixed ages (dive from
     * 3.6, lid closing from 3.9) stay where they are.
     */
    private static final float STRIKE = 4.5f;

    /**
     * Colours given as the first argument of RonovaGfx.rgb, which takes the opacity separately.
     */
    private static final int INK = 0x070102;
    private static final int BLOOD_D = 0x3A0006;
    private static final int BLOOD = 0x5A0008;
    private static final int CRIMSON = 0xC0102A;
    private static final int SCARLET = 0xFF2A3A;
    private static final int HOT = 0xFFD6D6;

    /**
     * Region cut from RonovaAtlas.SOFT, used where a plain fill is wanted: the full-screen strike
     * flash and the strike sphere.
     */
    private static final RonovaRegion FLAT = RonovaAtlas.SOFT.sub(0.5f, 0.5f, 0.5f, 0.5f);

    /* ---------------- dispatch ---------------- */

    public static void draw(RonovaVisual v, float age, float alpha) {
        // Bails out on a null visual, non-finite age or alpha, or an alpha of 0.002 or less; every
        // scene below relies on finite inputs.
        if (v == null || v.fx == null || !Float.isFinite(age) || !Float.isFinite(alpha)
                || alpha <= 0.002f) return;
        Vec3 o = v.fx.origin();
        if (!finite(o)) return;
        // A non-finite radius falls back to 30 before the 4..128 clamp, so NaN gives 30 and 500
        // gives 128.
        float R = Mth.clamp(Float.isFinite(v.fx.radius()) ? v.fx.radius() : 30f, 4f, 128f);
        double d = Math.sqrt(RonovaGfx.camera.distanceToSqr(o));
        // Scenes more than R + 420 from the camera are skipped; a NaN distance from a non-finite
        // camera is skipped as well.
        if (!Double.isFinite(d) || d > R + 420.0) return;
        // The clamp01 argument is 1.15 at the rim, 1.0 at 33 beyond it and 0 at 253 beyond; it is
        // then scaled by the budget floored at 0.25. Counts below use max(minimum, base * lod), so
        // a lod of 0 still draws each minimum.
        float lod = RonovaGfx.clamp01(1.15 - (d - R) / 220.0) * Math.max(0.25f, RonovaGfx.budget());
        long seed = v.seed();
        // Owner id -1 marks the ownerless realm; otherwise a visual longer than 20 plays the
        // arrival and a shorter one the cast.
        if (v.fx.ownerId() == -1) realm(o, R, age, alpha, lod, seed);
        else if (v.length() > 20f) arrival(v, o, R, age, alpha, lod, seed);
        else cast(v, o, R, age, alpha, lod, seed);
    }

    /* Everything is a pure function of age. Nothing is stored on the caster. */

    /* ---------------- THE CAST ---------------- */

    private static void cast(RonovaVisual v, Vec3 o, float R, float t, float alpha, float lod, long seed) {
        Entity owner = v.owner();
        Vec3 feet = v.ownerPos();
        // The caster falls back to the domain origin and the hand to 1.4 above the feet when there
        // is no owner or RonovaGfx.hand gives a non-finite point, so tether and embers always have
        // an anchor.
        if (!finite(feet)) feet = o;
        Vec3 hand = owner == null ? feet.add(0, 1.4, 0) : RonovaGfx.hand(owner);
        if (!finite(hand)) hand = feet.add(0, 1.4, 0);

        float S = STRIKE;
        float f = t - S;                                         /* strike-relative, negative while climbing */
        // Aftermath fade length: whatever follows S plus a 0.5 hold, never below 0.5; for a length
        // of 8 it is 3, so after falls over f = 0.5..3.5.
        float tail = Math.max(0.5f, v.length() - S - 0.5f);
        // The claim radius grows from 0 to R as t runs 1.0..2.6.
        float claim = R * RonovaGfx.easeOut((t - 1.0) / 1.6);
        float after = 1f - RonovaGfx.smooth((f - 0.5) / tail);
        // tether gates the soul pull over 1.8..S with a 0.35 edge; vortex rises over 1.6..3.1 and
        // falls over S-0.1..S+0.2, so it is gone by the strike.
        float tether = RonovaGfx.window(t, 1.8, S, 0.35f);
        float vortex = RonovaGfx.smooth((t - 1.6) / 1.5) * (1f - RonovaGfx.smooth((t - S + 0.1) / 0.3));
        float dive = RonovaGfx.smooth((t - 3.6) / 0.9);          /* how hard everything is pulled toward the eye */

        // The lids stay shut before 1.05, open over the next 1.35, then from 3.9 close within
        // 0.55, shut at 4.45 just ahead of the strike at 4.5.
        float open = t < 1.05 ? 0f
                : t < 3.9 ? RonovaGfx.easeOut((t - 1.05) / 1.35)
                : 1f - RonovaGfx.easeIn((t - 3.9) / 0.55);
        // pop is a 25% overshoot settling over 1.3..1.65; hl inherits it, so everything sized from
        // hl swells briefly when the brand ignites at 1.3.
        float pop = 1f + 0.25f * (1f - RonovaGfx.easeOut((t - 1.3) / 0.35));
        float hl = 7.5f * pop;                    /* eye half-length */
        // The eye hangs 15 above the origin with a 0.25 bob; pulse, a product of two sines around
        // 0.75, stays within 0.5..1.0.
        Vec3 E = o.add(0, 15 + 0.25 * Math.sin(t * 1.3), 0);
        float pulse = 0.75f + 0.25f * (float) Math.sin(t * 5.1) * (float) Math.sin(t * 1.7 + 1.0);

        /* ---- ground claim: rune circles spreading under the domain ---- */
        {
            // The ground layers ramp in over 0.8..1.4 and, once f reaches 0, follow the after fade
            // instead of staying full.
            float gA = alpha * RonovaGfx.smooth((t - 0.8) / 0.6) * (f < 0 ? 1f : after);
            // The claim check skips the first frames, while the rings would still be tiny.
            if (gA > 0.01f && claim > 0.3f) {
                // A dark alpha base goes down first and additive layers follow, each lifted a
                // little higher (0.01 up to 0.08) so the stacked floor sprites keep a fixed order.
                RonovaGfx.alpha();
                RonovaGfx.rgb(INK, 0.6f * gA);
                RonovaGfx.ground(o, claim * 2.3f, RonovaAtlas.SOFT, 0);
                RonovaGfx.rgb(BLOOD, 0.5f * gA);
                // Ring segment counts follow lod but never drop below 16.
                RonovaGfx.ring(o.add(0, 0.04, 0), X, Z, claim * 0.35f, claim, Math.max(16, (int) (40 * lod)),
                        RonovaAtlas.ORNAMENT_TILE, t * 0.03f, 8);
                RonovaGfx.rgb(BLOOD_D, 0.65f * gA);
                RonovaGfx.ground(o.add(0, 0.01, 0), claim * 2.0f, RonovaAtlas.RUNE_CIRCLE, -t * 0.05f);
                RonovaGfx.add();
                RonovaGfx.rgb(CRIMSON, 0.45f * gA * pulse);
                RonovaGfx.hdr(1.6f);
                RonovaGfx.ground(o.add(0, 0.02, 0), claim * 2.0f, RonovaAtlas.RUNE_CIRCLE, -t * 0.05f);
                RonovaGfx.rgb(SCARLET, 0.5f * gA * (0.6f + 0.4f * pulse));
                RonovaGfx.hdr(2.2f);
                RonovaGfx.ground(o.add(0, 0.05, 0), claim * 1.05f, RonovaAtlas.RUNE_CIRCLE, t * 0.11f);
                RonovaGfx.rgb(CRIMSON, 0.20f * gA);
                RonovaGfx.hdr(1.4f);
                RonovaGfx.ring(o.add(0, 0.06, 0), X, Z, claim * 0.35f, claim, Math.max(16, (int) (40 * lod)),
                        RonovaAtlas.ORNAMENT_TILE, t * 0.03f, 8);
                RonovaGfx.rgb(SCARLET, 0.7f * gA * pulse);
                RonovaGfx.hdr(2.6f);
                RonovaGfx.ground(o.add(0, 0.07, 0), 7f + 1.5f * dive, RonovaAtlas.SIGIL, t * 0.2f);
                // front is a bright edge riding the growing claim, fading out over 2.5..3.1.
                float front = gA * (1f - RonovaGfx.smooth((t - 2.5) / 0.6));
                if (front > 0.01f) {
                    RonovaGfx.rgb(HOT, 0.8f * front);
                    RonovaGfx.hdr(3f);
                    RonovaGfx.ground(o.add(0, 0.08, 0), claim * 2.04f, RonovaAtlas.HALO, t);
                    RonovaGfx.rgb(SCARLET, 0.5f * front);
                    RonovaGfx.hdr(2f);
                    RonovaGfx.ground(o.add(0, 0.08, 0), claim * 2.1f, RonovaAtlas.SHOCK, -t);
                }
            }
        }

        // The wall shows from 1.4 to about S+0.4; its wake argument is 0 at t = 2 and 1 at t =
        // 3.4, timing when the watcher eyes along it open.
        float bA = alpha * RonovaGfx.smooth((t - 1.4) / 0.8) * (1f - RonovaGfx.smooth((t - S) / 0.4));
        if (bA > 0.01f) boundary(o, R, t, bA, lod, seed, (t - 2.0f) / 1.4f);

        /* ---- the caster: rune circle at the feet, glow and embers at the hand, tether to the eye ---- */
        float inv = alpha * RonovaGfx.window(t, 0, S, 0.35f);
        // The caster effects are windowed over 0..S, so they end with the strike.
        if (inv > 0.01f) {
            // The foot circle grows from 1 toward 2.8 over the first 0.6 s.
            float rad = 1f + 1.8f * RonovaGfx.easeOut(t / 0.6);
            RonovaGfx.alpha();
            RonovaGfx.rgb(BLOOD_D, 0.6f * inv);
            RonovaGfx.ground(feet, rad * 2f, RonovaAtlas.RUNE_CIRCLE, t * 0.6f);
            RonovaGfx.add();
            RonovaGfx.rgb(CRIMSON, 0.6f * inv * pulse);
            RonovaGfx.hdr(2f);
            RonovaGfx.ground(feet.add(0, 0.02, 0), rad * 2f, RonovaAtlas.RUNE_CIRCLE, t * 0.6f);
            RonovaGfx.rgb(SCARLET, 0.7f * inv);
            RonovaGfx.hdr(3f);
            RonovaGfx.billboard(hand, 1.1f + 0.3f * (float) Math.sin(t * 9f), RonovaAtlas.SOFT, 0);
            RonovaGfx.rgb(HOT, 0.6f * inv);
            RonovaGfx.hdr(4f);
            RonovaGfx.billboard(hand, 0.35f, RonovaAtlas.SOFT, 0);
            RonovaGfx.billboard(hand, 1.4f + 0.4f * dive, RonovaAtlas.STAR, t * 0.8f);

            int n = Math.max(6, (int) (18f * lod));
            for (int i = 0; i < n; i++) {
                // Embers converge on the hand: ph loops at 0.9 per second from a hashed offset,
                // the distance 3.5*(1-ph)^1.5 shrinks to 0, and sin(pi*ph) hides the jump back
                // outward. Example: ph = 0.5 puts an ember 1.24 from the hand at full strength.
                float ph = frac(t * 0.9f + RonovaGfx.hash(seed, 40 + i));
                float k = (float) Math.pow(1 - ph, 1.5);
                Vec3 p = hand.add(dir(seed, 60 + i).scale(3.5 * k));
                RonovaGfx.rgb(i % 3 == 0 ? HOT : SCARLET, inv * (float) Math.sin(Math.PI * ph));
                RonovaGfx.hdr(3f);
                RonovaGfx.billboard(p, 0.12f + 0.1f * RonovaGfx.hash(seed, 80 + i), RonovaAtlas.EMBER, t * 3f + i);
            }

            // The tether starts 1.2 s in; q slides a bright bead from hand to eye every 1/1.4 s.
            float tie = inv * RonovaGfx.smooth((t - 1.2) / 0.5);
            if (tie > 0.01f) {
                RonovaGfx.alpha();
                RonovaGfx.rgb(BLOOD, 0.35f * tie);
                RonovaGfx.streak(hand, E, 0.8f, RonovaAtlas.BEAM_HAZE);
                RonovaGfx.add();
                RonovaGfx.rgb(CRIMSON, 0.55f * tie * pulse);
                RonovaGfx.hdr(2.5f);
                RonovaGfx.streak(hand, E, 0.32f, RonovaAtlas.BEAM_CORE);
                float q = frac(t * 1.4f);
                RonovaGfx.rgb(HOT, 0.8f * tie);
                RonovaGfx.hdr(4f);
                RonovaGfx.billboard(hand.lerp(E, q), 0.5f, RonovaAtlas.SOFT, 0);
            }
        }

        /* ---- THE VORTEX: smoke pillars, spiral wisps and a whirlpool on the floor ---- */
        if (vortex > 0.01f) {
            float va = alpha * vortex;
            /* smoke pillars circling the rim, pulled inward by dive */
            int pillars = Math.max(4, (int) (8f * lod));
            for (int i = 0; i < pillars; i++) {
                // Pillars are spread evenly with a hash jitter, turn at 0.25 rad/s and twist a
                // further 1.6*dive^2, while dive pulls their radius in from 0.92R to 0.37R.
                float a0 = (float) (Math.PI * 2 * i / pillars + RonovaGfx.hash(seed, 100 + i) + 0.25 * t + 1.6 * dive * dive);
                float r = R * (0.92f - 0.55f * dive);
                Vec3 base = o.add(Math.sin(a0) * r, 0, Math.cos(a0) * r);
                // Pillar height (6..20) and width (3..5) grow with vortex; pillar leaves the blend
                // in alpha mode, so add() is set again before the glow.
                pillar(base, 6f + 14f * vortex, 3f + 2f * vortex, t * 2f, va, seed, i, Math.max(3, (int) (6f * lod)));
                RonovaGfx.add();
                RonovaGfx.rgb(CRIMSON, 0.3f * va * pulse);
                RonovaGfx.hdr(1.6f);
                RonovaGfx.ground(base, 6f, RonovaAtlas.SOFT, 0);
            }
            /* spiral motes being drawn toward the eye */
            int wisps = Math.max(8, (int) (24f * lod));
            for (int i = 0; i < wisps; i++) {
                float h = RonovaGfx.hash(seed, 140 + i);
                float ph = frac(t * 0.45f + h);                     /* 0 = outer rim, 1 = in the eye */
                // The tail point lies 0.07 earlier on the same spiral, clamped at 0 so a newly
                // born wisp has zero length rather than stretching to the eye.
                float ph0 = Math.max(0, ph - 0.07f);
                Vec3 p = spiral(o, E, R, ph, h, t);
                Vec3 q = spiral(o, E, R, ph0, h, t);
                // sin(pi*ph) hides the wrap from the eye back to the rim.
                float wa = va * (float) Math.sin(Math.PI * ph);
                RonovaGfx.alpha();
                RonovaGfx.rgb(BLOOD, 0.3f * wa);
                RonovaGfx.streak(p, q, 1.1f, RonovaAtlas.SOUL_WISP);
                RonovaGfx.add();
                RonovaGfx.rgb(SCARLET, 0.8f * wa);
                RonovaGfx.hdr(2.5f);
                RonovaGfx.streak(p, q, 0.5f, RonovaAtlas.SOUL_WISP);
            }
            /* the whirlpool on the floor */
            RonovaGfx.alpha();
            RonovaGfx.rgb(BLOOD_D, 0.4f * va);
            // As dive reaches 1 the whirlpool shrinks to 0.6 of its size and spins four times as
            // fast.
            RonovaGfx.ground(o.add(0, 0.09, 0), R * 1.2f * (1f - 0.4f * dive), RonovaAtlas.VORTEX, -t * (1f + 3f * dive));
            RonovaGfx.add();
            RonovaGfx.rgb(CRIMSON, 0.35f * va);
            RonovaGfx.hdr(1.6f);
            RonovaGfx.ground(o.add(0, 0.1, 0), R * 1.2f * (1f - 0.4f * dive), RonovaAtlas.VORTEX, -t * (1f + 3f * dive));
            /* streaks rushing inward along the floor */
            float rush = va * RonovaGfx.smooth((t - 3.0) / 0.6);
            // Streaks sweep inward from t = 3.0: the head r0 runs from R to 0 as ph goes 0..1 and
            // the tail trails 4..8 behind, clamped at the centre. Example: R = 30, ph = 0.25, h =
            // 0.5 gives r0 = 22.5 and r1 = 16.5, 0.25 above the floor.
            if (rush > 0.01f) {
                int n = Math.max(8, (int) (28f * lod));
                for (int i = 0; i < n; i++) {
                    float h = RonovaGfx.hash(seed, 180 + i);
                    float ph = frac(t * 1.6f + h);
                    float ang = (float) (Math.PI * 2 * RonovaGfx.hash(seed, 220 + i));
                    float r0 = R * (1f - ph), r1 = Math.max(0, r0 - 4f - 4f * h);
                    Vec3 dirH = new Vec3(Math.sin(ang), 0, Math.cos(ang));
                    RonovaGfx.rgb(i % 4 == 0 ? HOT : SCARLET, 0.6f * rush * (float) Math.sin(Math.PI * ph));
                    RonovaGfx.hdr(2.5f);
                    RonovaGfx.streak(o.add(dirH.scale(r0)).add(0, 0.25, 0),
                            o.add(dirH.scale(r1)).add(0, 0.25, 0), 0.30f, 0.05f, RonovaAtlas.BEAM_STREAK, 0, 1, 0, 1);
                }
            }
        }

        /* ---- the slit: a flash line where the eye first opens ---- */
        float slit = alpha * RonovaGfx.smooth((t - 0.6) / 0.15) * (1f - RonovaGfx.smooth((t - 1.15) / 0.3));
        // Camera-facing basis at the eye shared by the slit, brand, fire and climax: n0 toward the
        // camera, ex horizontal, ey completing it; X replaces ex when the camera is straight above
        // or below.
        Vec3 n0 = toCam(E);
        Vec3 ex = UP.cross(n0); ex = ex.lengthSqr() < 1e-6 ? X : ex.normalize();
        Vec3 ey = n0.cross(ex).normalize();
        if (slit > 0.01f) {
            // k widens the flash line to 1.1*hl each side over 0.6..1.05, finishing as the lids
            // begin to open.
            float k = RonovaGfx.smooth((t - 0.6) / 0.45);
            RonovaGfx.add();
            RonovaGfx.rgb(HOT, slit);
            RonovaGfx.hdr(4f);
            RonovaGfx.streak(E.subtract(ex.scale(hl * 1.1 * k)), E.add(ex.scale(hl * 1.1 * k)),
                    0.25f + 0.6f * k, RonovaAtlas.BEAM_CORE);
            RonovaGfx.rgb(SCARLET, 0.7f * slit);
            RonovaGfx.hdr(2.5f);
            RonovaGfx.billboard(E, 6f * k + 1f, RonovaAtlas.STAR, 0);
            RonovaGfx.billboard(E, 10f * k, RonovaAtlas.GLOW, 0);
        }

        /* ---- the brand behind the eye, with ornaments, rift fire and tendrils ---- */
        float brand = alpha * RonovaGfx.smooth((t - 1.3) / 0.12) * (1f - RonovaGfx.smooth((t - S + 0.05) / 0.2));
        if (brand > 0.01f) {
            // hl already carries pop, so the brand width hl*6*pop counts the overshoot twice: 45
            // at pop 1. The brand sits 0.6 behind the eye along n0, with its light layer 0.05
            // nearer.
            float bw = hl * 2.0f * 3f * pop;
            RonovaGfx.alpha();
            RonovaGfx.rgba(1, 1, 1, 0.95f * brand);
            RonovaGfx.sprite(E.subtract(n0.scale(0.6)), ex, ey, bw, bw * 0.5f, RonovaAtlas.BRAND,
                    0.02f * (float) Math.sin(t * 0.8));
            RonovaGfx.add();
            RonovaGfx.rgba(1, 0.32f, 0.3f, 0.6f * brand * (0.7f + 0.3f * (float) Math.sin(t * 3.3)));
            RonovaGfx.hdr(1.8f);
            RonovaGfx.sprite(E.subtract(n0.scale(0.55)), ex, ey, bw, bw * 0.5f, RonovaAtlas.BRAND_LIGHT,
                    0.02f * (float) Math.sin(t * 0.8));

            /* ignition flash */
            float snap = 1f - RonovaGfx.smooth((t - 1.3) / 0.3);
            // snap is a flash at the ignition moment, gone by 1.6.
            if (snap > 0.01f) {
                RonovaGfx.rgb(HOT, snap * brand);
                RonovaGfx.hdr(5f);
                RonovaGfx.billboard(E, hl * 4f, RonovaAtlas.GLOW, 0);
            }

            RonovaGfx.rgb(CRIMSON, 0.5f * brand);
            RonovaGfx.hdr(1.6f);
            // Two ornament layers counter-rotate, both set slightly behind the eye.
            RonovaGfx.sprite(E.subtract(n0.scale(0.4)), ex, ey, hl * 2.7f, hl * 2.7f, RonovaAtlas.EYE_ORNAMENT, t * 0.15f);
            RonovaGfx.alpha();
            RonovaGfx.rgb(BLOOD_D, 0.5f * brand);
            RonovaGfx.sprite(E.subtract(n0.scale(0.5)), ex, ey, hl * 3.1f, hl * 3.1f, RonovaAtlas.EYE_ORNAMENT, -t * 0.1f);

            /* rift fire burning outward around the eye */
            float fire = brand * RonovaGfx.smooth((t - 1.4) / 0.5);
            int flames = Math.max(8, (int) (14f * lod));
            for (int i = 0; i < flames; i++) {
                double th = Math.PI * 2 * i / flames + 0.05 * Math.sin(t + i);
                /* the sprites span radial and tangent, both perpendicular to n0 */
                Vec3 radial = ex.scale(Math.cos(th)).add(ey.scale(Math.sin(th) * 0.7)).normalize();
                Vec3 tan = radial.cross(n0);
                // Flames ring the eye on an ellipse whose vertical reach grows from 0.25*hl to
                // 0.55*hl as the lids open; each flame draws two animation frames half a cycle
                // apart, one dark and one additive.
                Vec3 p = E.add(ex.scale(Math.cos(th) * hl * 1.08))
                        .add(ey.scale(Math.sin(th) * hl * 0.5 * (0.5 + 0.6 * open))).add(radial.scale(hl * 0.3)).add(n0.scale(0.1));
                float w = hl * (0.5f + 0.15f * RonovaGfx.hash(seed, 260 + i));
                float hgt = hl * (0.7f + 0.25f * (float) Math.sin(t * 2 + i));
                RonovaGfx.alpha();
                RonovaGfx.rgb(0x120103, 0.7f * fire);
                RonovaGfx.sprite(p, tan, radial, w * 1.15f, hgt * 1.1f,
                        RonovaAtlas.RIFT_FIRE.at(frac(t * 0.8f + i * 0.37f)), 0);
                RonovaGfx.add();
                RonovaGfx.rgb(CRIMSON, 0.65f * fire);
                RonovaGfx.hdr(2.2f);
                RonovaGfx.sprite(p, tan, radial, w, hgt, RonovaAtlas.RIFT_FIRE.at(frac(t * 0.8f + i * 0.37f + 0.5f)), 0);
            }

            /* tendrils that hang below the eye and drift */
            int tendrils = Math.max(3, (int) (6f * lod));
            for (int i = 0; i < tendrils; i++) {
                float h = RonovaGfx.hash(seed, 280 + i);
                // Tendrils start under the eye across ±0.8*hl and hang 6..11 down, 2 more at full
                // vortex, swaying in x and z.
                Vec3 a = E.add(ex.scale((h - 0.5) * hl * 1.6)).add(0, -hl * 0.35, 0);
                Vec3 b = a.add(Math.sin(t * 0.9 + i) * 1.5, -6f - 5f * h - 2f * vortex, Math.cos(t * 0.7 + i) * 1.5);
                RonovaGfx.alpha();
                RonovaGfx.rgb(BLOOD_D, 0.45f * brand);
                RonovaGfx.streak(a, b, 1.4f, 0.3f, RonovaAtlas.TENDRIL, 0, 1, 1, 0);
                RonovaGfx.add();
                RonovaGfx.rgb(CRIMSON, 0.4f * brand * pulse);
                RonovaGfx.hdr(1.8f);
                RonovaGfx.streak(a, b, 0.8f, 0.15f, RonovaAtlas.TENDRIL, 0, 1, 1, 0);
            }
        }

        /* ---- the gaze: random saccades, then it settles and looks down ---- */
        float look = RonovaGfx.window(t, 1.8, 3.8, 0.4f);
        float sac = frac(t * 1.6f);
        int step = (int) Math.floor(t * 1.6f);
        // Each 1/1.6 s step picks a new signed target; easeOut(sac*4) moves from the previous
        // target to the new one within the first quarter of the step. Example t = 2.0: step 3, sac
        // 0.2, argument 0.8. The (1-look) factor stills the jitter while gv turns the gaze down to
        // -0.5 during 1.8..3.8.
        float gu = Mth.lerp(RonovaGfx.easeOut(sac * 4), RonovaGfx.signed(seed, 300 + step - 1), RonovaGfx.signed(seed, 300 + step)) * 0.3f * (1f - look);
        // The eye's alpha cuts out within 0.15 of S.
        eye(E, hl, open, gu, -0.5f * look, t, alpha * (1f - RonovaGfx.smooth((t - S) / 0.15)), Math.max(4, (int) (7f * lod)));

        /* ---- THE CLIMAX ----
           Red ruptures ripple out over the open eye, scarlet arms spiral in around it, and then the eye is gone */
        float k = (t - 3.6f) / (S - 3.4f);
        // k maps 3.6..4.7 onto 0..1; str = sin(pi*k) peaks at t = 4.15 and is back to 0 at k = 1,
        // staying 0 until the 1.2 cutoff. Example t = 3.875: k = 0.25, str = 0.71*alpha.
        float str = k <= 0 || k >= 1.2f ? 0f : (float) Math.sin(Math.PI * Math.min(1f, k)) * alpha;
        if (str > 0.01f) {
            float Rv = hl * 1.4f;
            RonovaGfx.add();
            // Three ruptures a third of a cycle apart, each shrinking from 1.08*Rv as ph grows,
            // faded by (1-ph) and eased in by smooth(5*ph) so the restart does not pop.
            for (int i = 0; i < 3; i++) {
                float ph = frac(1.7f * k + i / 3f);
                float rad = Rv * (1.08f - ph * ph);
                RonovaGfx.rgba(0.95f, 0.12f, 0.12f, str * 0.6f * (1f - ph) * RonovaGfx.smooth(5 * ph));
                RonovaGfx.hdr(2.2f);
                RonovaGfx.sprite(E.add(n0.scale(0.9)), ex, ey, rad * 2f, rad * 1.1f, RonovaAtlas.HALO, 0);
            }
            // Each arm is a 9-point spiral from Rv (shrinking with k) down to 3% of it, twisting
            // 4.2*q^2, flattened to 0.55 vertically and 1.0 toward the camera; th0 turns all arms
            // 5 rad per unit of k. pts is refilled for every arm.
            int arms = Math.max(6, (int) (14f * lod));
            Vec3[] pts = new Vec3[9];
            for (int j = 0; j < arms; j++) {
                float th0 = (float) (Math.PI * 2 * j / arms + 5f * k + 0.4f * RonovaGfx.hash(seed, 320 + j));
                for (int s = 0; s < 9; s++) {
                    float q = s / 8f, rad = Rv * (1f - 0.35f * k) * (1f - 0.97f * q), ang = th0 + 4.2f * q * q;
                    pts[s] = E.add(ex.scale(Math.cos(ang) * rad)).add(ey.scale(Math.sin(ang) * rad * 0.55)).add(n0.scale(1.0));
                }
                RonovaGfx.rgb(SCARLET, str);
                RonovaGfx.hdr(2.2f);
                RonovaGfx.ribbon(pts, 9, Rv * 0.08f, Rv * 0.015f, RonovaAtlas.BEAM_CORE, 0.1f, 0.9f, 0.25f, 0.9f);
            }
            RonovaGfx.rgb(CRIMSON, 0.5f * str);
            RonovaGfx.hdr(2f);
            RonovaGfx.sprite(E.add(n0.scale(0.8)), ex, ey, Rv * 2f * str, Rv * 1.1f * str, RonovaAtlas.VORTEX, -t * 4);
            /* pinch: a closing flash line around the strike moment */
            float pinch = alpha * RonovaGfx.smooth((t - (S - 0.3)) / 0.2) * (1f - RonovaGfx.smooth(f / 0.12));
            // pinch ramps in over S-0.3..S-0.1 and out over the first 0.12 after S.
            if (pinch > 0.01f) {
                RonovaGfx.rgb(HOT, pinch);
                RonovaGfx.hdr(6f);
                RonovaGfx.streak(E.subtract(ex.scale(hl * 1.2)), E.add(ex.scale(hl * 1.2)), 0.5f, RonovaAtlas.BEAM_CORE);
            }
        }

        // souls receives alpha scaled by tether, so the pull shows only around 1.8..S.
        if (tether > 0.01f) souls(owner, o, E, R, t, alpha * tether, lod, seed, S);

        // strike also runs in the last 0.02 before S with f held at 0, and stops at f = 1.4.
        if (f >= -0.02f && f < 1.4f) strike(o, E, R, Math.max(0, f), alpha, lod, seed, ex, ey);
        // aftermath starts right after S and fades with after.
        if (f > 0 && after > 0.01f) aftermath(o, R, f, t, alpha * after, lod, seed);
    }

    private static Vec3 spiral(Vec3 o, Vec3 E, float R, float ph, float h, float t) {
        // The radius R*(1-ph)^1.2 shrinks while the height climbs 0.5..3.5 and the angle winds 3.5
        // rad over the trip; a cubic lerp then takes over. Example ph = 0.5: radius 0.435R, height
        // 2.0, 12.5% of the way to E.
        float r = R * (float) Math.pow(1 - ph, 1.2);
        float ang = (float) (Math.PI * 2 * h + 3.5 * ph + 0.3 * t);   /* winds further as it nears the eye */
        Vec3 g = o.add(Math.sin(ang) * r, 0.5 + 3.0f * ph, Math.cos(ang) * r);
        /* and near the end it is pulled onto the eye itself */
        return g.lerp(E, ph * ph * ph);
    }

    /* Every living thing in the radius except the owner: soul streaks and silhouettes drawn toward the eye. */
    private static void souls(Entity owner, Vec3 o, Vec3 E, float R, float t, float a, float lod, long seed, float S) {
        // With no client level there is nothing to query.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // The box is loose (R sideways, R*0.6+8 vertically); the predicate keeps living entities
        // within a sphere of radius R around the origin, the owner excluded.
        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(o, o).inflate(R, R * 0.6 + 8, R),
                e1 -> e1 != null && e1.isAlive() && e1 != owner && e1.distanceToSqr(o) <= R * R);
        // Only the first 16 matches are drawn, bounding the cost in crowds.
        int count = Math.min(list.size(), 16);
        int streaks = Math.max(3, (int) (8f * lod));
        // soulK carries the soul copy to the eye: argument 0 at t = 2.6 and 1 at t = 4.3, since
        // S-2.8 = 1.7.
        float soulK = RonovaGfx.easeIn((t - 2.6) / (S - 2.8));

        for (int ei = 0; ei < count; ei++) {
            LivingEntity e = list.get(ei);
            Vec3 feet = RonovaGfx.pos(e);
            if (!finite(feet)) continue;
            // Hitbox sizes are clamped so tiny or huge entities still give readable silhouettes
            // and streak spreads.
            float bh = Mth.clamp(e.getBbHeight(), 0.3f, 8f);
            float bw = Mth.clamp(e.getBbWidth(), 0.3f, 6f);
            Vec3 chest = feet.add(0, bh * 0.55, 0);
            Vec3 toEye = E.subtract(chest);
            // Entities already at the eye are skipped; side is horizontal and perpendicular to the
            // path, with X when that path is vertical.
            if (toEye.lengthSqr() < 1e-4) continue;
            Vec3 side = toEye.cross(UP);
            side = side.lengthSqr() < 1e-6 ? X : side.normalize();
            // Mixing the entity id into seed gives every victim its own streak pattern, stable
            // from frame to frame.
            long es = seed ^ (e.getId() * 0x9E3779B97F4A7C15L);

            /* streaks from the body toward the eye, bowed sideways */
            for (int k = 0; k < streaks; k++) {
                // uu loops 0..1.4; the head reaches the eye at uu = 1 and the tail lags 0.3, so
                // for uu 1.3..1.4 both sit at the eye and the streak is skipped.
                float uu = frac(t * 0.8f + RonovaGfx.hash(es, k)) * 1.4f;
                float head = RonovaGfx.smooth(Math.min(1f, uu));
                float tl = RonovaGfx.smooth(Math.max(0f, uu - 0.3f));
                if (head - tl < 0.01f) continue;
                Vec3 start = chest.add(RonovaGfx.signed(es, 20 + k) * bw * 0.7,
                        RonovaGfx.signed(es, 40 + k) * bh * 0.45,
                        RonovaGfx.signed(es, 60 + k) * bw * 0.5);
                // The bow scales with sin(pi*progress), which is 0 at chest and eye, so both ends
                // stay attached.
                float bow = RonovaGfx.signed(es, 80 + k) * 1.5f;
                Vec3 ph = start.lerp(E, head).add(side.scale(bow * Math.sin(Math.PI * head)));
                Vec3 pt = start.lerp(E, tl).add(side.scale(bow * Math.sin(Math.PI * tl)));
                // One streak in three is a dark haze; the others are additive with a spark at the
                // head.
                if (k % 3 == 0) {
                    RonovaGfx.alpha();
                    RonovaGfx.rgba(0.45f, 0.02f, 0.06f, 0.45f * a);
                    RonovaGfx.streak(ph, pt, 0.18f, RonovaAtlas.BEAM_HAZE);
                } else {
                    RonovaGfx.add();
                    RonovaGfx.rgba(1f, 0.26f, 0.2f, 0.75f * a);
                    RonovaGfx.hdr(2f);
                    RonovaGfx.streak(ph, pt, 0.12f, RonovaAtlas.BEAM_CORE);
                    RonovaGfx.rgb(HOT, 0.7f * a);
                    RonovaGfx.hdr(3f);
                    RonovaGfx.billboard(ph, 0.22f, RonovaAtlas.SPARK, t * 4f + k);
                }
            }

            /* the silhouette stays at the chest while its soul copy shrinks and travels to the eye */
            Vec3 soul = chest.lerp(E, soulK);
            // splitK fades the silhouette left at the chest, shrinks the travelling copy to 0.4
            // and, once it has left, links the two with a wisp.
            float splitK = soulK;
            RonovaGfx.alpha();
            RonovaGfx.rgb(BLOOD, 0.35f * a * (1f - splitK));
            RonovaGfx.upright(chest, bw * 1.6f, bh * 1.05f, RonovaAtlas.SILHOUETTE.frame(e.getId()));
            RonovaGfx.add();
            RonovaGfx.rgb(SCARLET, 0.55f * a * (0.6f + 0.4f * (float) Math.sin(t * 28)));
            RonovaGfx.hdr(2f);
            float shrink = 1f - 0.6f * splitK;
            RonovaGfx.upright(soul, bw * 1.5f * shrink, bh * shrink, RonovaAtlas.SILHOUETTE.frame(e.getId()));
            if (splitK > 0.02f) {
                RonovaGfx.rgb(CRIMSON, 0.7f * a);
                RonovaGfx.hdr(2.4f);
                RonovaGfx.streak(soul, chest, 0.6f * (1f - 0.5f * splitK), RonovaAtlas.SOUL_WISP);
            }
            RonovaGfx.rgb(CRIMSON, 0.3f * a);
            RonovaGfx.hdr(1.6f);
            RonovaGfx.billboard(chest, bh * 1.2f, RonovaAtlas.SOFT, 0);
            RonovaGfx.rgb(SCARLET, 0.5f * a);
            RonovaGfx.hdr(2f);
            // Adding ei puts neighbouring victims' sigils out of phase.
            RonovaGfx.ground(feet, bw * 2.2f + 1f, RonovaAtlas.SIGIL, t * 0.7f + ei);
        }
    }

    /* f = t - S, in [0, ~1.4]. */
    private static void strike(Vec3 o, Vec3 E, float R, float f, float alpha, float lod, long seed, Vec3 ex, Vec3 ey) {
        // fl = exp(-4.5f): 1 at the strike, about 0.105 at f = 0.5 and 0.011 at f = 1.
        float fl = (float) Math.exp(-f * 4.5f) * alpha;
        // ring rises linearly over the first 0.9 and drives the shockwave growth and fade.
        float ring = RonovaGfx.clamp01(f / 0.9f);

        /* burst of light at the eye */
        RonovaGfx.add();
        RonovaGfx.rgb(HOT, fl);
        RonovaGfx.hdr(6f);
        RonovaGfx.billboard(E, 40 + 30 * f, RonovaAtlas.GLOW, 0);
        RonovaGfx.rgb(SCARLET, fl);
        RonovaGfx.hdr(4f);
        RonovaGfx.billboard(E, 60 * (1 + f), RonovaAtlas.WAVE_BURST, f * 0.4f);
        RonovaGfx.billboard(E, 70, RonovaAtlas.STAR, f * 0.3f);
        RonovaGfx.billboard(E, 45, RonovaAtlas.STAR, (float) (Math.PI / 8) - f * 0.2f);

        /* full-screen flash when the camera is in or near the domain */
        double near = Math.sqrt(RonovaGfx.camera.distanceToSqr(o));
        // blind is full while the camera is within R+10 of the origin and fades over the next 40;
        // the flash is a 4x4 sprite 0.5 ahead of the camera in its right/up plane.
        float blind = fl * (1f - RonovaGfx.smooth((near - R - 10) / 40.0));
        if (blind > 0.01f) {
            RonovaGfx.rgb(HOT, 0.85f * blind);
            RonovaGfx.hdr(2f);
            RonovaGfx.sprite(RonovaGfx.camera.add(RonovaGfx.forward.scale(0.5)), RonovaGfx.right, RonovaGfx.up,
                    4f, 4f, FLAT, 0);
        }
        RonovaGfx.rgb(SCARLET, 0.35f * fl);
        RonovaGfx.hdr(3f);
        RonovaGfx.sphere(o, R, 6, 16, FLAT, 0, 1);

        /* ground shockwave */
        float sa = alpha * (1f - ring);
        // The shockwave fades as ring reaches 1; the shock diameter is 2R*(1+0.6e) and the halo
        // 2R*(0.6+1.2e), with e = easeOut(ring).
        if (sa > 0.01f) {
            RonovaGfx.rgb(HOT, 0.9f * sa);
            RonovaGfx.hdr(3f);
            RonovaGfx.ground(o.add(0, 0.12, 0), 2f * R * (1f + 0.6f * RonovaGfx.easeOut(ring)), RonovaAtlas.SHOCK, f);
            RonovaGfx.rgb(SCARLET, 0.7f * sa);
            RonovaGfx.hdr(2.2f);
            RonovaGfx.ground(o.add(0, 0.13, 0), 2f * R * (0.6f + 1.2f * RonovaGfx.easeOut(ring)), RonovaAtlas.HALO, -f);
        }

        /* eye shards flung out and falling */
        int shards = Math.max(6, (int) (16f * lod));
        // fade ends the shards by about f = 1.1, and the loop condition then skips them all.
        float fade = 1f - RonovaGfx.smooth((f - 0.4) / 0.7);
        for (int i = 0; i < shards && fade > 0.01f; i++) {
            Vec3 d = dir(seed, 400 + i);
            // Shards fly along fixed unit directions at 14 per second from 2 out and drop 4.5*f^2:
            // 16 out and 4.5 lower at f = 1.
            Vec3 p = E.add(d.scale(14f * f + 2)).add(0, -4.5 * f * f, 0);
            float sz = 2f + 1.5f * RonovaGfx.hash(seed, 420 + i);
            float spin = RonovaGfx.signed(seed, 440 + i) * 9f * f;
            RonovaGfx.alpha();
            RonovaGfx.rgba(1, 1, 1, alpha * fade);
            RonovaGfx.billboard(p, sz, RonovaAtlas.EYE_SHARDS.frame(i), spin);
            RonovaGfx.add();
            RonovaGfx.rgb(SCARLET, 0.5f * alpha * fade);
            RonovaGfx.hdr(2f);
            RonovaGfx.billboard(p, sz * 1.1f, RonovaAtlas.EYE_SHARDS.frame(i), spin);
        }

        /* dark feathers drifting down */
        int feathers = Math.max(6, (int) (20f * lod));
        for (int i = 0; i < feathers; i++) {
            Vec3 d = dir(seed, 460 + i);
            // Feathers ease out to 10 and sink 1.6 per second with a sideways sway.
            Vec3 p = E.add(d.scale(10f * RonovaGfx.easeOut(f / 1.2f))).add(Math.sin(f * 3 + i) * 0.6, -1.6 * f, 0);
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x140206, alpha * (1f - RonovaGfx.smooth((f - 0.6) / 0.8)));
            RonovaGfx.billboard(p, 0.9f + 0.5f * RonovaGfx.hash(seed, 480 + i),
                    RonovaAtlas.FEATHERS_SET.frame(i), f * 2f * RonovaGfx.signed(seed, 500 + i) + i);
        }
    }

    private static void aftermath(Vec3 o, float R, float f, float t, float a, float lod, long seed) {
        /* crack in the floor left behind by the strike */
        RonovaGfx.alpha();
        // Both crack passes use the same hash-derived rotation, so the dark and glowing layers
        // line up.
        RonovaGfx.rgb(INK, 0.6f * a);
        RonovaGfx.ground(o.add(0, 0.015, 0), R * 1.4f, RonovaAtlas.RIFT_CRACK,
                (float) (RonovaGfx.hash(seed, 1) * Math.PI * 2));
        RonovaGfx.add();
        /* glow decays toward a steady floor rather than out entirely */
        RonovaGfx.rgb(CRIMSON, a * (0.6f * (float) Math.exp(-f * 0.6f) + 0.2f) * (0.8f + 0.2f * (float) Math.sin(t * 7f)));
        // The glow factor 0.6*exp(-0.6f)+0.2 is 0.8 at f = 0 and about 0.53 at f = 1, settling
        // toward 0.2, times a 0.6..1.0 flicker.
        RonovaGfx.hdr(2f);
        RonovaGfx.ground(o.add(0, 0.03, 0), R * 1.4f, RonovaAtlas.RIFT_CRACK,
                (float) (RonovaGfx.hash(seed, 1) * Math.PI * 2));
        /* embers rising out of the crack */
        int embers = Math.max(10, (int) (40f * lod));
        for (int i = 0; i < embers; i++) {
            float ang = (float) (Math.PI * 2 * RonovaGfx.hash(seed, 520 + i));
            // The square root of the hash spreads embers evenly by area instead of bunching them
            // at the centre; each rises 0..8 and loops every 4 of f.
            float r = R * (float) Math.sqrt(RonovaGfx.hash(seed, 540 + i));
            float ph = frac(f * 0.25f + RonovaGfx.hash(seed, 560 + i));
            Vec3 p = o.add(Math.sin(ang) * r + Math.sin(t + i) * 0.4, ph * 8f, Math.cos(ang) * r);
            RonovaGfx.rgb(i % 5 == 0 ? HOT : SCARLET, a * (float) Math.sin(Math.PI * ph));
            RonovaGfx.hdr(3f);
            RonovaGfx.billboard(p, 0.14f + 0.12f * RonovaGfx.hash(seed, 580 + i), RonovaAtlas.EMBER, t * 2 + i);
        }
        /* lingering smoke */
        int puffs = Math.max(4, (int) (10f * lod));
        for (int i = 0; i < puffs; i++) {
            float ang = (float) (Math.PI * 2 * RonovaGfx.hash(seed, 600 + i));
            float r = R * 0.7f * RonovaGfx.hash(seed, 620 + i);
            // Puffs rise with f, stagger in height by i%3, grow from 4 and fade out over f =
            // 0..4.5.
            Vec3 p = o.add(Math.sin(ang) * r, 1.0 + f * 0.8 + i % 3, Math.cos(ang) * r);
            RonovaGfx.alpha();
            RonovaGfx.rgb(INK, 0.35f * a * (1f - RonovaGfx.smooth(f / 4.5)));
            RonovaGfx.billboard(p, 4f + 2f * f, RonovaAtlas.SMOKE.frame(i), t * 0.1f + i);
        }

        /* petals falling over the domain */
        petals(o.add(0, 10, 0), 14f, 12f, t, a, Math.max(4, (int) (16f * lod)), seed);
    }

    /* ---------------- arrival ---------------- */

    private static void arrival(RonovaVisual v, Vec3 o, float R, float t, float alpha, float lod, long seed) {
        // fade takes the wall and rings out as v.left() drops from 2 to 0.
        float fade = alpha * RonovaGfx.clamp01(v.left() / 2f);

        /* opening burst: rune circle, shockwave, beam, smoke, feathers and a brief eye */
        if (t < 3.2f) {
            // The opening burst runs only in the first 3.2 and is timed by age alone.
            float k = t;
            RonovaGfx.add();
            RonovaGfx.rgb(SCARLET, alpha * (1f - RonovaGfx.smooth((k - 0.4) / 1.6)));
            RonovaGfx.hdr(3f);
            RonovaGfx.ground(o.add(0, 0.05, 0), 2f * R * RonovaGfx.easeOut(k / 1.2f), RonovaAtlas.RUNE_CIRCLE, -t * 0.3f);
            // The shockwave plays during the first unit of age only.
            float sk = 1f - RonovaGfx.clamp01(k);
            if (sk > 0.01f) {
                RonovaGfx.rgb(HOT, 0.9f * sk * alpha);
                RonovaGfx.hdr(3f);
                RonovaGfx.ground(o.add(0, 0.1, 0), 2f * R * 1.3f * RonovaGfx.easeOut(k), RonovaAtlas.SHOCK, t);
            }
            // A 30-high vertical beam narrows from 4.3 to 0.3 wide over 0.8 while it fades.
            float beam = alpha * (1f - RonovaGfx.smooth(k / 0.8));
            if (beam > 0.01f) {
                RonovaGfx.rgb(HOT, beam);
                RonovaGfx.hdr(4f);
                RonovaGfx.crossed(o, o.add(0, 30, 0), 4f * (1f - RonovaGfx.easeIn(k / 0.8f)) + 0.3f, 3, RonovaAtlas.GLOW, t);
            }
            int puffs = Math.max(6, (int) (16f * lod));
            for (int i = 0; i < puffs; i++) {
                double ang = Math.PI * 2 * i / puffs + RonovaGfx.hash(seed, 640 + i);
                // The smoke ring widens from 3 to 3+0.6R over 1.5.
                float r = 3.0f + R * 0.6f * RonovaGfx.easeOut(k / 1.5f);
                RonovaGfx.alpha();
                RonovaGfx.rgb(INK, 0.5f * alpha * (1f - RonovaGfx.smooth((k - 0.5) / 1.5)));
                RonovaGfx.billboard(o.add(Math.sin(ang) * r, 1.0f + RonovaGfx.hash(seed, 660 + i) * 2f, Math.cos(ang) * r),
                        4f + 3f * k, RonovaAtlas.SMOKE.frame(i), t * 0.2f + i);
            }
            int feathers = Math.max(6, (int) (18f * lod));
            for (int i = 0; i < feathers; i++) {
                // Feathers start about 10 up within ±8 and fall 3..6 per unit of age, fading over
                // 2..3.2.
                Vec3 p = o.add(RonovaGfx.signed(seed, 680 + i) * 8f,
                        10f - k * 3f * (1f + RonovaGfx.hash(seed, 700 + i)),
                        RonovaGfx.signed(seed, 720 + i) * 8f).add(Math.sin(t * 2 + i) * 0.5, 0, 0);
                RonovaGfx.alpha();
                RonovaGfx.rgb(0x140206, alpha * (1f - RonovaGfx.smooth((k - 2f) / 1.2)));
                RonovaGfx.billboard(p, 1f + 0.4f * RonovaGfx.hash(seed, 740 + i),
                        RonovaAtlas.FEATHERS_SET.frame(i), t * RonovaGfx.signed(seed, 760 + i) * 2f);
            }
            // A brief eye 14 above the origin, opening over 0.3..1.2 and closing over 2.2..2.8,
            // with a small sideways gaze and a fixed downward look.
            float open = RonovaGfx.easeOut((t - 0.3) / 0.9) * (1f - RonovaGfx.smooth((t - 2.2) / 0.6));
            eye(o.add(0, 14, 0), 6f, open, 0.2f * (float) Math.sin(t * 2.1), -0.4f, t, alpha, Math.max(4, (int) (6f * lod)));
        }

        if (fade > 0.01f) {
            // wake reaches 1 at t = 1.6; from then on the watcher eyes blink instead of waking.
            boundary(o, R, t, fade, lod, seed, t / 1.6f);
            RonovaGfx.alpha();
            RonovaGfx.rgb(BLOOD, 0.4f * fade);
            RonovaGfx.ring(o.add(0, 0.045, 0), X, Z, R * 0.8f, R, Math.max(16, (int) (36f * lod)), RonovaAtlas.ORNAMENT_TILE, -t * 0.01f, 12);
            RonovaGfx.add();
            RonovaGfx.rgb(CRIMSON, 0.18f * fade);
            RonovaGfx.hdr(1.4f);
            RonovaGfx.ring(o.add(0, 0.055, 0), X, Z, R * 0.8f, R, Math.max(16, (int) (36f * lod)), RonovaAtlas.ORNAMENT_TILE, -t * 0.01f, 12);
        }
    }

    /* domain wall: glowing rings on the ground, a mist curtain at the rim and, once awake, watcher eyes */
    private static void boundary(Vec3 o, float R, float t, float a, float lod, long seed, float wake) {
        // flick stays within 0.6..1.0 and modulates the rim halo.
        float flick = 0.8f + 0.2f * (float) Math.sin(t * 6.3) * (float) Math.sin(t * 2.2 + 1f);

        RonovaGfx.add();
        RonovaGfx.rgba(1, 0.42f, 0.36f, 0.8f * a * flick);
        RonovaGfx.hdr(2f);
        RonovaGfx.ground(o.add(0, 0.11, 0), 2f * R, RonovaAtlas.HALO, t * 0.02f);
        RonovaGfx.rgb(CRIMSON, 0.35f * a);
        RonovaGfx.hdr(1.6f);
        RonovaGfx.ground(o.add(0, 0.10, 0), 2f * R * 1.02f, RonovaAtlas.SHOCK, -t * 0.03f);

        int segs = Math.max(16, (int) (40f * lod));
        float turn = t * 0.05f;
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 0) {   /* dark mist, taller */
                RonovaGfx.alpha();
                RonovaGfx.rgb(BLOOD_D, 0.45f * a);
            } else {            /* additive red glow */
                RonovaGfx.add();
                RonovaGfx.rgb(CRIMSON, 0.35f * a);
                RonovaGfx.hdr(1.5f);
            }
            // The curtain is a ring of quads standing on the rim from 0.2 below the floor;
            // neighbours share edge heights (h1 of one is h0 of the next), so the top edge is
            // continuous, and the dark pass stands 1.3 times taller.
            for (int i = 0; i < segs; i++) {
                double a0 = turn + Math.PI * 2 * i / segs;
                double a1 = turn + Math.PI * 2 * (i + 1) / segs;
                float h0 = 3.5f + 0.9f * (float) Math.sin(t * 0.8 + i * 0.7);
                float h1 = 3.5f + 0.9f * (float) Math.sin(t * 0.8 + (i + 1) * 0.7);
                Vec3 b0 = o.add(Math.sin(a0) * R, -0.2, Math.cos(a0) * R);
                Vec3 b1 = o.add(Math.sin(a1) * R, -0.2, Math.cos(a1) * R);
                // Each segment takes a quarter of the mist texture's width, so four neighbours
                // tile it once.
                float sPh = (i % 4) / 4f;
                RonovaGfx.quad(b0, b1, b1.add(0, h1 * (pass == 0 ? 1.3 : 1.0), 0),
                        b0.add(0, h0 * (pass == 0 ? 1.3 : 1.0), 0),
                        RonovaAtlas.MIST, sPh, 0, sPh + 0.25f, 1, 1, 1, 0, 0);
            }
        }

        /* watcher eyes open along the wall as wake rises */
        if (wake > 0) wallEyes(o, R, t, a, Math.max(4, (int) (10f * lod)), seed, wake);
    }

    /* eyes along the wall, each fading in and opening as wake passes it */
    private static void wallEyes(Vec3 o, float R, float t, float a, int n, long seed, float wake) {
        for (int i = 0; i < n; i++) {
            float h = RonovaGfx.hash(seed, 800 + i);
            // Stagger example: an eye with h = 0.4 appears at wake 0.2 and is full at wake 0.53.
            float w = RonovaGfx.clamp01((wake - h * 0.5f) * 3f);   /* stagger: they don't arrive in step */
            if (w <= 0.01f) continue;
            // Eyes sit evenly round the rim with up to 0.6 of a slot of jitter, 0.3 inside the
            // curtain; the sprite plane spans the horizontal tangent and UP.
            double ang = Math.PI * 2 * (i + h * 0.6) / n;
            Vec3 tan = new Vec3(Math.cos(ang), 0, -Math.sin(ang));
            float size = 2.2f + 1.6f * RonovaGfx.hash(seed, 820 + i);
            Vec3 p = o.add(Math.sin(ang) * (R - 0.3), 2.2 + 3.0f * RonovaGfx.hash(seed, 840 + i)
                    + 0.3 * Math.sin(t * 0.6 + i), Math.cos(ang) * (R - 0.3));
            // Odd-indexed eyes use frames 4..7 and even ones 0..3; blink picks the offset within
            // the set.
            int fr = (i & 1) * 4 + blink(t, seed, i, w);
            RonovaGfx.add();
            RonovaGfx.rgb(CRIMSON, 0.4f * a * w);
            RonovaGfx.hdr(1.6f);
            RonovaGfx.sprite(p, tan, UP, size * 1.9f, size * 1.3f, RonovaAtlas.SOFT, 0);
            RonovaGfx.alpha();
            RonovaGfx.rgba(1, 1, 1, 0.95f * a * Math.min(1f, w * 2f));
            RonovaGfx.sprite(p, tan, UP, size, size, RonovaAtlas.WATCHERS.frame(fr), 0);
        }
    }

    /* watcher frame offset 0..3: eases from 3 down to 0 while waking, then one 0.3 s blink per period */
    private static int blink(float t, long seed, int i, float wake) {
        // While waking, the offset steps down from 3 as smooth(wake) rises; the 3.99 factor lets
        // the top value hit 3 without producing 4.
        if (wake < 1f) return 3 - (int) (RonovaGfx.smooth(wake) * 3.99f);
        // Once awake, each eye gets a period of 5 plus up to 6 and its own phase; bk covers the
        // first 0.3 of each period, where sin(pi*bk)*3.99 gives frame 1 at bk = 0.1 and 3 at bk =
        // 0.5, and the rest of the period shows 0.
        float period = 5f + 6f * RonovaGfx.hash(seed, 900 + i);
        float local = (t + RonovaGfx.hash(seed, 920 + i) * 20f) % period;
        float bk = local / 0.3f;
        return bk >= 1f ? 0 : (int) ((float) Math.sin(bk * Math.PI) * 3.99f);
    }

    /* ---------------- the realm (no owner) ---------------- */

    private static void realm(Vec3 o, float R, float t, float alpha, float lod, long seed) {
        /* smaller layout depending on the origin's x position */
        boolean stair = Math.floorMod((long) Math.floor(o.x), 256) > 60;
        // floorMod keeps the stair test sound for negative x: x = 300.5 gives 44 (full layout), x
        // = -10 gives 246 (compact). Rf replaces R only for the floor layers and wisps.
        float Rf = stair ? 6f : R;
        // breath swells slowly over 0.4..1.0; beat raises a clipped sine to the 8th power, a short
        // throb about every 3.3 on a 0.6 base.
        float breath = 0.7f + 0.3f * (float) Math.sin(t * 0.45);
        float beat = 0.6f + 0.4f * (float) Math.pow(Math.max(0, Math.sin(t * 1.9)), 8);

        /* ---- the sky eye, slowly circling high above ---- */
        double sa = RonovaGfx.hash(seed, 2) * Math.PI * 2 + t * 0.004;
        // The full-layout eye circles 40 out and 58 up at 0.004 rad/s from a hashed angle, about
        // one lap per 1570; the compact one stays 48 up and 6 along z.
        Vec3 E = stair ? o.add(0, 48, 6) : o.add(Math.sin(sa) * 40, 58, Math.cos(sa) * 40);
        float W = stair ? 30f : 64f;

        /* ---- it blinks once every 11 s cycle, at a random moment ---- */
        int cycle = (int) Math.floor(t / 11f);
        // Each 11-long cycle blinks once, starting 2 plus up to 7 in (hashed per cycle) and
        // lasting 0.45. Example t = 25: cycle 2, 3 in; a hash of 0.1 starts it at 2.7, bk = 0.67
        // and open about 0.13 before the slow 0.85..1.0 sway.
        float bk = (t - cycle * 11 - 2f - RonovaGfx.hash(seed, 3 + cycle) * 7f) / 0.45f;
        float open = (bk > 0 && bk < 1 ? 1f - (float) Math.sin(bk * Math.PI) : 1f)
                * (0.85f + 0.15f * (float) Math.sin(t * 0.21));

        // Same camera-facing basis and vertical fallback as cast.
        Vec3 n = toCam(E);
        Vec3 ex = UP.cross(n);
        ex = ex.lengthSqr() < 1e-6 ? X : ex.normalize();
        Vec3 ey = n.cross(ex).normalize();

        /* the brand behind the eye, with its glow layer */
        float sway = 0.02f * (float) Math.sin(t * 0.13);
        // The layers stack along n from the back: crack 1.2, brand 1.0, brand light 0.9, ornament
        // 0.7, glow 0.6, then the eye 0.3 and its catchlight 0.5 in front.
        RonovaGfx.alpha();
        RonovaGfx.rgba(1, 1, 1, 0.85f * alpha);
        RonovaGfx.sprite(E.subtract(n.scale(1.0)), ex, ey, W * 2.6f, W * 1.3f, RonovaAtlas.BRAND, sway);
        RonovaGfx.add();
        RonovaGfx.rgba(1, 0.35f, 0.35f, 0.4f * alpha * (0.6f + 0.4f * (float) Math.sin(t * 0.9)));
        RonovaGfx.hdr(1.6f);
        RonovaGfx.sprite(E.subtract(n.scale(0.9)), ex, ey, W * 2.6f, W * 1.3f, RonovaAtlas.BRAND_LIGHT, sway);

        RonovaGfx.rgb(CRIMSON, 0.18f * alpha);
        RonovaGfx.hdr(1.3f);
        RonovaGfx.sprite(E.subtract(n.scale(1.2)), ex, ey, W * 1.8f, W * 1.8f, RonovaAtlas.RIFT_CRACK, -t * 0.01f);

        RonovaGfx.rgb(CRIMSON, 0.35f * alpha);
        RonovaGfx.hdr(1.4f);
        RonovaGfx.sprite(E.subtract(n.scale(0.7)), ex, ey, W * 1.1f, W * 1.1f, RonovaAtlas.EYE_ORNAMENT, t * 0.02f);

        RonovaGfx.rgb(SCARLET, 0.35f * alpha * (0.4f + 0.6f * open) * beat);
        RonovaGfx.hdr(1.8f);
        RonovaGfx.sprite(E.subtract(n.scale(0.6)), ex, ey, W * 1.6f, W * 0.8f, RonovaAtlas.EYE_GLOW, 0);

        /* the eye itself, squashed by the open fraction */
        RonovaGfx.alpha();
        RonovaGfx.rgba(1, 1, 1, alpha);
        // max(0.04, open) leaves a thin sliver at the bottom of a blink rather than a zero-height
        // sprite.
        RonovaGfx.sprite(E.add(n.scale(0.3)), ex, ey, W, W * 0.75f * Math.max(0.04f, open), RonovaAtlas.SKY_EYE, 0);

        /* an off-centre catchlight on top */
        RonovaGfx.add();
        RonovaGfx.rgb(SCARLET, 0.3f * alpha * open * beat);
        RonovaGfx.hdr(2.5f);
        // The catchlight sits 0.08*W along ex and flattens with open.
        RonovaGfx.sprite(E.add(n.scale(0.5)).add(ex.scale(W * 0.08)),
                ex, ey, W * 0.2f, W * 0.2f * open, RonovaAtlas.SOFT, 0);

        /* tendrils trailing under the eye */
        int tendrils = stair ? 3 : 5;
        // Tendrils hang 0.35..0.55*W below a point 0.2*W under the eye, spread across 0.7*W.
        for (int i = 0; i < tendrils; i++) {
            float h = RonovaGfx.hash(seed, 10 + i);
            Vec3 a = E.add(ex.scale((h - 0.5) * W * 0.7)).add(ey.scale(-W * 0.2));
            Vec3 b = a.add(Math.sin(t * 0.2 + i) * 3, -W * (0.35 + 0.2 * h), Math.cos(t * 0.17 + i) * 3);
            RonovaGfx.alpha();
            RonovaGfx.rgb(BLOOD_D, 0.3f * alpha);
            RonovaGfx.streak(a, b, W * 0.05f, W * 0.01f, RonovaAtlas.TENDRIL, 0, 1, 1, 0);
            RonovaGfx.add();
            RonovaGfx.rgb(CRIMSON, 0.25f * alpha * breath);
            RonovaGfx.hdr(1.4f);
            RonovaGfx.streak(a, b, W * 0.03f, W * 0.006f, RonovaAtlas.TENDRIL, 0, 1, 1, 0);
        }

        /* a slow vortex high overhead */
        Vec3 sky = o.add(0, stair ? 70.0 : 95.0, 0);
        // Two flat vortex layers counter-rotate overhead, the glow layer 0.5 lower and smaller.
        RonovaGfx.alpha();
        RonovaGfx.rgb(BLOOD_D, 0.35f * alpha);
        RonovaGfx.sprite(sky, X, Z, stair ? 120f : 300f, stair ? 120f : 300f, RonovaAtlas.VORTEX, -t * 0.006f);
        RonovaGfx.add();
        RonovaGfx.rgb(CRIMSON, 0.14f * alpha);
        RonovaGfx.hdr(1.2f);
        RonovaGfx.sprite(sky.add(0, -0.5, 0), X, Z, stair ? 100f : 260f, stair ? 100f : 260f, RonovaAtlas.VORTEX, t * 0.01f);

        /* ---- floating watcher eyes around the domain, fading in and out and blinking ---- */
        int eyes = stair ? 6 : 14;
        // The realm eyes blink through blink with wake 1, so only the periodic branch runs; i+30
        // shifts the hash keys it reads.
        for (int i = 0; i < eyes; i++) {
            float h0 = RonovaGfx.hash(seed, 20 + i);
            float h1 = RonovaGfx.hash(seed, 40 + i);
            float h2 = RonovaGfx.hash(seed, 60 + i);
            float h3 = RonovaGfx.hash(seed, 80 + i);
            // Each eye lives half a sine per 40 cycle, hashed out of phase; those under 0.02 are
            // skipped.
            float life = (float) Math.sin(Math.PI * frac(t / 40f + h3)) * alpha;   /* fade in, hang open, fade out */
            if (life <= 0.02f) continue;
            double ang = Math.PI * 2 * (i + h0) / eyes;
            // The compact layout places eyes 9..19 out; the full layout 1.4R..2.2R, beyond the
            // floor.
            float dist = stair ? 9f + 10f * h1 : R * 1.4f + h1 * R * 0.8f;
            float ph = h2 * 6.28f;
            Vec3 p = o.add(Math.sin(ang) * dist + 0.35 * Math.sin(0.23 * t + ph),
                    (stair ? 22 : 4) + h2 * (stair ? 18 : 30)
                            + 0.3 * Math.sin(0.17 * t + 1.7 * ph),
                    Math.cos(ang) * dist);
            float size = (4f + h3 * 6f) * (stair ? 0.6f : 1f);
            RonovaGfx.add();
            RonovaGfx.rgb(CRIMSON, 0.3f * life);
            RonovaGfx.hdr(1.4f);
            RonovaGfx.billboard(p, size * 1.7f, size, RonovaAtlas.SOFT, 0);
            int fr = (i & 1) * 4 + blink(t, seed, i + 30, 1f);
            RonovaGfx.alpha();
            RonovaGfx.rgba(1, 1, 1, 0.9f * life);
            // The watcher frame is drawn twice: alpha for the body, then a faint additive copy to
            // lift it.
            RonovaGfx.billboard(p, size, RonovaAtlas.WATCHERS.frame(fr), 0);
            RonovaGfx.add();
            RonovaGfx.rgba(1, 1, 1, 0.3f * life);
            RonovaGfx.hdr(1.5f);
            RonovaGfx.billboard(p, size, RonovaAtlas.WATCHERS.frame(fr), 0);
        }

        /* distant dark sky eyes far outside the rim */
        if (!stair)
            for (int i = 0; i < 5; i++) {
                // Five dark eyes sit 120 out and 18..43 up, each on its own 55-long fade cycle
                // with a throbbing red dot.
                float h = RonovaGfx.hash(seed, 100 + i);
                float life = (float) Math.sin(Math.PI * frac(t / 55f + h)) * alpha;
                if (life <= 0.02f) continue;
                double ang = Math.PI * 2 * (i + h * 0.5) / 5;
                Vec3 p = o.add(Math.sin(ang) * 120, 18f + 25f * RonovaGfx.hash(seed, 110 + i),
                        Math.cos(ang) * 120);
                RonovaGfx.alpha();
                RonovaGfx.rgb(0x200005, 0.55f * life);
                RonovaGfx.billboard(p, 30f, 22.5f, RonovaAtlas.SKY_EYE, 0);
                RonovaGfx.add();
                RonovaGfx.rgb(SCARLET, 0.25f * life * beat);
                RonovaGfx.hdr(2f);
                RonovaGfx.billboard(p, 3f, RonovaAtlas.SOFT, 0);
            }

        /* floor: a dark pool with rune circles layered over it */
        RonovaGfx.alpha();
        // A dark pool goes down first, then two counter-rotating rune rings at 1.9*Rf and 1.05*Rf,
        // each dark then additive; the inner glow uses 1.3-breath, so it brightens as the outer
        // dims.
        RonovaGfx.rgb(0x040001, 0.45f * alpha);
        RonovaGfx.ground(o, Rf * 2.2f, RonovaAtlas.SOFT, 0);
        RonovaGfx.rgb(BLOOD_D, 0.55f * alpha);
        RonovaGfx.ground(o.add(0, 0.01, 0), Rf * 1.9f, RonovaAtlas.RUNE_CIRCLE, t * 0.012f);
        RonovaGfx.rgb(BLOOD, 0.4f * alpha);
        RonovaGfx.ground(o.add(0, 0.03, 0), Rf * 1.05f, RonovaAtlas.RUNE_CIRCLE, -t * 0.02f);
        RonovaGfx.add();
        RonovaGfx.rgb(CRIMSON, 0.28f * alpha * breath);
        RonovaGfx.hdr(1.5f);
        RonovaGfx.ground(o.add(0, 0.02, 0), Rf * 1.9f, RonovaAtlas.RUNE_CIRCLE, t * 0.012f);
        RonovaGfx.rgb(SCARLET, 0.3f * alpha * (1.3f - breath));
        RonovaGfx.hdr(1.8f);
        RonovaGfx.ground(o.add(0, 0.04, 0), Rf * 1.05f, RonovaAtlas.RUNE_CIRCLE, -t * 0.02f);
        RonovaGfx.rgb(SCARLET, 0.5f * alpha * beat);
        RonovaGfx.hdr(2.4f);
        RonovaGfx.ground(o.add(0, 0.06, 0), stair ? 3.5f : 9f, RonovaAtlas.SIGIL, t * 0.05f);
        /* a ripple spreading from the centre every six seconds */
        float rip = frac(t / 6f);
        // rip restarts every 6: the halo grows to diameter 2*Rf, fading with (1-rip) and eased in
        // over the first eighth.
        RonovaGfx.rgb(SCARLET, 0.5f * alpha * (1f - rip) * RonovaGfx.smooth(rip * 8));
        RonovaGfx.hdr(2f);
        RonovaGfx.ground(o.add(0, 0.07, 0), 2f * Rf * rip, RonovaAtlas.HALO, 0);

        if (!stair) {
            /* ornament ring inside the rim */
            int segs = Math.max(16, (int) (36f * lod));
            RonovaGfx.alpha();
            RonovaGfx.rgb(BLOOD, 0.4f * alpha);
            RonovaGfx.ring(o.add(0, 0.05, 0), X, Z, Rf * 0.55f, Rf * 0.95f, segs, RonovaAtlas.ORNAMENT_TILE, t * 0.008f, 12);
            RonovaGfx.add();
            RonovaGfx.rgb(CRIMSON, 0.16f * alpha * breath);
            RonovaGfx.hdr(1.4f);
            RonovaGfx.ring(o.add(0, 0.055, 0), X, Z, Rf * 0.55f, Rf * 0.95f, segs, RonovaAtlas.ORNAMENT_TILE, t * 0.008f, 12);
            /* vertical mist bands rising from the rim */
            int ms = Math.max(12, (int) (32f * lod));
            // The inner band (0.75*Rf, 4 high) draws dark then additive; the outer (Rf, 8 high)
            // draws dark only and turns the other way.
            for (int layer = 0; layer < 2; layer++) {
                float r = Rf * (0.75f + 0.25f * layer);
                float hgt = 4 + 4 * layer;
                float turn = t * 0.01f * (layer == 0 ? 1 : -1);   /* contra-rotating layers */
                for (int pass = 0; pass < (layer == 0 ? 2 : 1); pass++) {
                    if (pass == 0) {
                        RonovaGfx.alpha();
                        RonovaGfx.rgb(0x2A0306, 0.32f * alpha);
                    } else {
                        RonovaGfx.add();
                        RonovaGfx.rgb(CRIMSON, 0.08f * alpha * breath);
                        RonovaGfx.hdr(1.2f);
                    }
                    for (int i = 0; i < ms; i++) {
                        double a0 = turn + Math.PI * 2 * i / ms;
                        double a1 = turn + Math.PI * 2 * (i + 1) / ms;
                        Vec3 b0 = o.add(Math.sin(a0) * r, -0.5, Math.cos(a0) * r);
                        Vec3 b1 = o.add(Math.sin(a1) * r, -0.5, Math.cos(a1) * r);
                        float sPh = (i % 4) / 4f;
                        RonovaGfx.quad(b0, b1, b1.add(0, hgt, 0), b0.add(0, hgt, 0), RonovaAtlas.MIST, sPh, 0, sPh + 0.25f, 1);
                    }
                }
            }
            /* six smoke pillars outside the rim */
            for (int i = 0; i < 6; i++) {
                // Pillars stand 1.6..2.0R out at jittered angles, 30 high and 9 wide.
                double ang = Math.PI * 2 * (i + RonovaGfx.hash(seed, 120 + i) * 0.7) / 6;
                float dist = R * (1.6f + 0.4f * RonovaGfx.hash(seed, 130 + i));
                Vec3 base = o.add(Math.sin(ang) * dist, 0, Math.cos(ang) * dist);
                pillar(base, 30f, 9f, t, alpha, seed, i, Math.max(3, (int) (6f * lod)));
                RonovaGfx.add();
                RonovaGfx.rgb(CRIMSON, 0.2f * alpha * breath);
                RonovaGfx.hdr(1.4f);
                RonovaGfx.ground(base, 8f, RonovaAtlas.SOFT, 0);
            }
        }
        /* wisps drifting up slowly */
        int wisps = Math.max(3, (int) ((stair ? 4 : 8) * lod));
        // Wisps rise 18 per loop of about 14 from within 0.8*Rf, each streaking 2.5 below itself.
        for (int i = 0; i < wisps; i++) {
            float ph = frac(t * 0.07f + RonovaGfx.hash(seed, 140 + i));
            float ang = (float) (Math.PI * 2 * RonovaGfx.hash(seed, 150 + i));
            float r = Rf * 0.8f * (float) Math.sqrt(RonovaGfx.hash(seed, 160 + i));
            Vec3 p = o.add(Math.sin(ang) * r + Math.sin(t * 0.5 + i) * 0.8, ph * 18f,
                    Math.cos(ang) * r + Math.cos(t * 0.4 + i) * 0.8);
            RonovaGfx.add();
            RonovaGfx.rgb(CRIMSON, 0.5f * alpha * (float) Math.sin(Math.PI * ph));
            RonovaGfx.hdr(2f);
            RonovaGfx.streak(p, p.add(Math.sin(t + i) * 0.4, -2.5, 0), 0.5f, RonovaAtlas.SOUL_WISP);
        }
        /* low smoke around the camera, fading out close to it */
        int puffs = Math.max(4, (int) (14f * lod));
        for (int i = 0; i < puffs; i++) {
            float h = RonovaGfx.hash(seed, 170 + i);
            float ph = frac(t / 30f + h);
            // Puffs scatter through a 48-wide box around the camera and drift sideways at a rate
            // whose sign flips mid-way through their 30-long cycle.
            Vec3 p = local(RonovaGfx.camera, seed, 180 + i, 48, 0, t * 0.55f * (ph - 0.5f), t * 0.22f * (ph - 0.5f));
            // The height is then pinned to 0.3..1.8 above the realm floor, keeping the smoke low.
            p = new Vec3(p.x, o.y + 0.3 + h * 1.5, p.z);
            double dc = Math.sqrt(p.distanceToSqr(RonovaGfx.camera));
            RonovaGfx.alpha();
            // Smoke closer than 3 to the camera is hidden and reaches full strength beyond 9.
            RonovaGfx.rgb(0x3A0A10, 0.16f * alpha * (float) Math.sin(Math.PI * ph) * RonovaGfx.smooth((dc - 3) / 6));
            RonovaGfx.billboard(p, 6f + 6f * h, RonovaAtlas.SMOKE.frame(i), t * 0.02f + i);
        }
        /* ember motes inside a camera-local volume */
        int motes = Math.max(20, (int) (70f * lod));
        for (int i = 0; i < motes; i++) {
            float h = RonovaGfx.hash(seed, 300 + i);
            // Motes fill a 40-wide, 24-tall box around the camera and drift up 0.15 per unit of
            // age.
            Vec3 p = local(RonovaGfx.camera, seed, 310 + i, 40, 0.15f * t, 0.3f * t * (h - 0.5f), 0.2f * t * (RonovaGfx.hash(seed, 900 + i) - 0.5f));
            double dc = Math.sqrt(p.distanceToSqr(RonovaGfx.camera));
            float fl = 0.55f + 0.45f * (float) Math.sin(t * (3f + h * 5f) + h * 20f);
            // edge fades motes between 14 and 20 from the camera, so the box outline does not
            // show.
            float edge = 1f - RonovaGfx.smooth((dc - 14) / 6.0);   /* fade toward the edge of the volume */
            if (edge <= 0.01f) continue;
            RonovaGfx.add();
            RonovaGfx.rgb(i % 6 == 0 ? HOT : SCARLET, 0.85f * fl * edge * alpha);
            RonovaGfx.hdr(2.5f + 1.5f * h);
            RonovaGfx.billboard(p, 0.06f + 0.12f * h, RonovaAtlas.EMBER, t + i);
        }

        /* petals falling around the camera */
        int petals = Math.max(8, (int) (36f * lod));
        // The seed is altered by a fixed xor so these petals read different hash values from the
        // plain seed.
        petals(RonovaGfx.camera.add(0, 10, 0), 18f, 28f, t, alpha, petals, seed ^ 0x51edL);
    }

    /* The eye: glow, dark backing, sclera, clipped iris and pupil, then the lids. */
    private static void eye(Vec3 c, float hl, float open, float gu, float gv, float t, float a, int grid) {
        // Nothing is drawn for a shut eye, a negligible alpha, a tiny eye or a non-finite centre.
        if (open < 0.003f || a < 0.004f || hl < 0.05f || !finite(c)) return;
        Vec3 n = toCam(c);
        Vec3 x = UP.cross(n);
        x = x.lengthSqr() < 1e-6 ? X : x.normalize();
        Vec3 y = n.cross(x).normalize();
        // full is the half-height when wide open (hl/2), hh the current one; z steps layers along
        // n: glow -z, backing -z/2, sclera 0, iris z, pupil 2z, relight 2.5z, lids 3z, lid glow
        // 3.2z.
        float full = hl * 0.5f, hh = full * open, z = hl * 0.015f;
        float in = RonovaGfx.smooth(open * 1.6f);   /* iris visibility, ramps in as the lids open */
        // This R is the iris radius, 0.8 of full, not the domain radius.
        float R = full * 0.8f;
        /* glow around the eye */
        RonovaGfx.add();
        RonovaGfx.rgb(CRIMSON, 0.5f * a * (0.35f + 0.65f * open));
        RonovaGfx.hdr(1.8f);
        RonovaGfx.sprite(c.subtract(n.scale(z)), x, y, hl * 3.1f, full * (1.4f + 2.0f * open), RonovaAtlas.EYE_GLOW, 0);
        /* dark backing behind the eye */
        RonovaGfx.alpha();
        RonovaGfx.rgba(0, 0, 0, 0.55f * a);
        RonovaGfx.sprite(c.subtract(n.scale(z * 0.5f)), x, y, hl * 2.5f, full * (0.8f + 1.6f * open), RonovaAtlas.EYE_GLOW, 0);
        /* sclera */
        RonovaGfx.rgba(1, 1, 1, a);
        // The sclera quad spans ±hl by ±hh at the current opening.
        RonovaGfx.quad(P(c, x, y, n, -hl, -hh, 0), P(c, x, y, n, hl, -hh, 0),
                P(c, x, y, n, hl, hh, 0), P(c, x, y, n, -hl, hh, 0), RonovaAtlas.EYE_BASE);
        if (in > 0.01f) {
            /* iris and pupil offset by the gaze, clipped to the eye opening */
            float iu = (-0.06f + gu * 0.45f) * hl, iv = gv * 0.35f * full;
            // Example: hl = 7.5 and gu = 0.3 give iu of about 0.56; gv = -0.5 with full = 3.75
            // gives iv of about -0.66.
            RonovaGfx.rgba(1, 1, 1, a * in);
            clipped(c, x, y, n, RonovaAtlas.IRIS, iu, iv, R * 1.1f, t * 0.05f, z, hl, hh, grid);
            // The pupil radius is 0.56*full with a 3% throb, pushed a little further along the
            // gaze, on a grid two cells coarser but at least 3.
            float ps = R * 0.7f * (1f + 0.03f * (float) Math.sin(t * 6.3));
            clipped(c, x, y, n, RonovaAtlas.PUPIL, iu + gu * 0.05f * hl, iv, ps,
                    0.06f * (float) Math.sin(t * 0.7), z * 2, hl, hh, Math.max(3, grid - 2));
            /* additive re-light of the iris */
            RonovaGfx.add();
            RonovaGfx.rgb(SCARLET, 0.35f * a * in * (0.75f + 0.25f * (float) Math.sin(t * 2.3)));
            RonovaGfx.hdr(2.4f);
            // The relight pass uses a fixed 3x3 grid.
            clipped(c, x, y, n, RonovaAtlas.IRIS, iu, iv, R * 1.1f, t * 0.05f, z * 2.5f, hl, hh, 3);
        }
        /* upper and lower lids, meeting at the centre line */
        float lw = hl * 1.02f, lh = hh * 1.08f;
        // The lids reach 2% past the eye's width and 8% past its opening, meeting at the centre
        // line, so both flatten toward it as open falls.
        RonovaGfx.alpha();
        RonovaGfx.rgb(0x1C0306, a);
        RonovaGfx.quad(P(c, x, y, n, -lw, 0, z * 3), P(c, x, y, n, lw, 0, z * 3),
                P(c, x, y, n, lw, lh, z * 3), P(c, x, y, n, -lw, lh, z * 3), RonovaAtlas.EYE_LID_UPPER);
        RonovaGfx.quad(P(c, x, y, n, -lw, -lh, z * 3), P(c, x, y, n, lw, -lh, z * 3),
                P(c, x, y, n, lw, 0, z * 3), P(c, x, y, n, -lw, 0, z * 3), RonovaAtlas.EYE_LID_LOWER);
        /* additive glow on the lids */
        RonovaGfx.add();
        RonovaGfx.rgb(SCARLET, 0.3f * a);
        RonovaGfx.hdr(1.5f);
        RonovaGfx.quad(P(c, x, y, n, -lw, 0, z * 3.2f), P(c, x, y, n, lw, 0, z * 3.2f),
                P(c, x, y, n, lw, lh, z * 3.2f), P(c, x, y, n, -lw, lh, z * 3.2f), RonovaAtlas.EYE_LID_UPPER);
        RonovaGfx.quad(P(c, x, y, n, -lw, -lh, z * 3.2f), P(c, x, y, n, lw, -lh, z * 3.2f),
                P(c, x, y, n, lw, 0, z * 3.2f), P(c, x, y, n, -lw, 0, z * 3.2f), RonovaAtlas.EYE_LID_LOWER);
    }

    /* A rotated textured disc drawn as a grid of quads, clamped to the eye opening;
       vertices pushed outside the opening fade out over a short feather width. */
    private static void clipped(Vec3 c, Vec3 x, Vec3 y, Vec3 n, RonovaRegion r,
                                float cu, float cvv, float half, float turn, float z, float hl, float hh, int grid) {
        // cs and sn rotate texture coordinates, not positions, so the texture spins inside a fixed
        // mesh.
        float cs = (float) Math.cos(turn), sn = (float) Math.sin(turn);
        // feather is how far a vertex may be squeezed before its alpha reaches 0: 0.225 at hl =
        // 7.5, never below 0.05.
        float feather = Math.max(0.05f, hl * 0.03f);
        float[] st = new float[8];
        float[] fa = new float[4];
        Vec3[] q = new Vec3[4];
        // grid x grid cells cover the square of side 2*half centred on (cu, cvv).
        for (int i = 0; i < grid; i++) {
            for (int j = 0; j < grid; j++) {
                for (int k = 0; k < 4; k++) {
                    // Corners k = 0..3 are (i,j), (i+1,j), (i+1,j+1), (i,j+1).
                    int gi = i + (k == 1 || k == 2 ? 1 : 0), gj = j + (k >= 2 ? 1 : 0);
                    float gx = -1 + 2f * gi / grid, gy = -1 + 2f * gj / grid;
                    float u = cu + gx * half, v = cvv + gy * half;
                    // p is the opening's half-height at this u; clamping v to ±p squeezes outside
                    // vertices onto the lid line, and o records how far.
                    float p = prof(u / hl) * hh, o = Math.abs(v) - p;
                    q[k] = P(c, x, y, n, u, Mth.clamp(v, -p, p), z);
                    // Vertices inside the opening keep full alpha; one squeezed by half the
                    // feather keeps 0.5.
                    fa[k] = o <= 0 ? 1f : Math.max(0f, 1f - o / feather);
                    /* rotated texture coordinates, clamped to the unit disc */
                    float rx = gx * cs - gy * sn, ry = gx * sn + gy * cs;
                    // m pulls points beyond unit radius back onto the circle, so outer grid
                    // corners sample the disc's edge: corner (1,1) at turn 0 becomes (0.707,
                    // 0.707), texture (0.854, 0.146).
                    float m = Math.max(1f, (float) Math.sqrt(rx * rx + ry * ry));
                    st[k * 2] = 0.5f + rx / m * 0.5f;
                    st[k * 2 + 1] = 0.5f - ry / m * 0.5f;
                }
                RonovaGfx.quadUv(q[0], q[1], q[2], q[3], r, st, fa[0], fa[1], fa[2], fa[3]);
            }
        }
    }

    /* half-height of the eye opening at normalised x: a parabola reaching zero at |x| = 0.92 */
    private static float prof(float xn) {
        // Example: u at 0.46*hl normalises to 0.5 and gives 0.84*0.75 = 0.63; the centre gives
        // 0.84 and anything from 0.92 outward gives 0.
        xn = Math.abs(xn) / 0.92f;
        return xn >= 1 ? 0 : 0.84f * (1 - xn * xn);
    }

    /* a point in the eye's basis */
    private static Vec3 P(Vec3 c, Vec3 x, Vec3 y, Vec3 n, float u, float v, float z) {
        // u, v and z are distances from c along x, y and n.
        return c.add(x.scale(u)).add(y.scale(v)).add(n.scale(z));
    }

    /* ---------------- helpers ---------------- */

    /* a column of smoke puffs rising from base and fading near the top */
    private static void pillar(Vec3 base, float height, float width, float t, float a, long seed, int i, int puffs) {
        for (int j = 0; j < puffs; j++) {
            // Puffs sit 1/puffs apart in phase plus a small hash jitter, each climbing the column
            // once per about 16.7.
            float ph = frac(t * 0.06f + (float) j / puffs + RonovaGfx.hash(seed, i * 7 + j + 1000) * 0.1f);
            float y = ph * height;
            // Puffs fade in over the first fifth and out over ph 0.6..1.0, hiding the jump back to
            // the base.
            float fade = RonovaGfx.smooth(ph * 5f) * (1f - RonovaGfx.smooth((ph - 0.6) / 0.4));
            // The sideways drift scales with ph, so the column sways most at the top; size grows
            // from 0.7 to 1.6 times width.
            Vec3 p = base.add(Math.sin(t * 0.4 + j + i) * width * 0.25 * ph, y,
                    Math.cos(t * 0.37 + j * 1.3 + i) * width * 0.25 * ph);
            RonovaGfx.alpha();
            RonovaGfx.rgb(INK, 0.55f * a * fade);
            RonovaGfx.billboard(p, width * (0.7f + 0.9f * ph), RonovaAtlas.SMOKE.frame(i + j),
                    t * 0.1f * (j % 2 == 0 ? 1 : -1) + j);
        }
    }

    /* petals falling through a box that hangs below top */
    private static void petals(Vec3 top, float box, float fall, float t, float a, int count, long seed) {
        for (int i = 0; i < count; i++) {
            float h = RonovaGfx.hash(seed, 1100 + i);
            float sp = 0.5f + 0.6f * h;
            /* wrap into the box, so the petals follow top */
            double x = top.x + wrap(RonovaGfx.hash(seed, 1200 + i) * box * 2f + 0.8 * Math.sin(t * 0.7 + h * 9f) - top.x, box * 2f) - box;
            double z = top.z + wrap(RonovaGfx.hash(seed, 1300 + i) * box * 2f + 0.5 * Math.cos(t * 0.5 + h * 7f) - top.z, box * 2f) - box;
            // y falls 0.5..1.1 per unit of age and wraps within fall below top, pinned to the
            // world the same way.
            double y = top.y - wrap(h * fall + t * sp + top.y, fall);
            Vec3 p = new Vec3(x, y, z);
            // ph is 0 at the top and nears 1 at the bottom; the fade ramps in over the first sixth
            // and out over the last fifth.
            float ph = (float) ((top.y - y) / fall);
            float fade = RonovaGfx.smooth(ph * 6f) * (1f - RonovaGfx.smooth((ph - 0.8) / 0.2)) * a;
            if (fade <= 0.01f) continue;
            // flutter squeezes the width between 0.35 and 1.0.
            float flutter = 0.35f + 0.65f * Math.abs((float) Math.cos(t * 1.3 + h * 11f));
            float size = 0.35f + 0.25f * RonovaGfx.hash(seed, 1400 + i);
            float turn = t * (0.6f + h) * (i % 2 == 0 ? 1 : -1);
            RonovaGfx.alpha();
            RonovaGfx.rgb(0xA00C22, 0.85f * fade);
            RonovaGfx.billboard(p, size * flutter, size, RonovaAtlas.PETAL, turn);
            RonovaGfx.add();
            RonovaGfx.rgb(SCARLET, 0.25f * fade);
            RonovaGfx.hdr(1.6f);
            RonovaGfx.billboard(p, size * flutter * 1.2f, size * 1.2f, RonovaAtlas.PETAL, turn);
        }
    }

    /* a point wrapped into a box around the camera, shifted by a drift */
    private static Vec3 local(Vec3 cam, long seed, int i, float box, float dy, float dx, float dz) {
        // Same world-pinned wrap as petals: a box of width box and height 0.6*box centred on cam,
        // shifted over time by dx, dy and dz; with box 40, x stays within cam.x±20.
        double x = cam.x + wrap(RonovaGfx.hash(seed, i * 3) * box + dx - cam.x, box) - box / 2;
        double y = cam.y + wrap(RonovaGfx.hash(seed, i * 3 + 1) * box * 0.6 + dy - cam.y, box * 0.6) - box * 0.3;
        double z = cam.z + wrap(RonovaGfx.hash(seed, i * 3 + 2) * box + dz - cam.z, box) - box / 2;
        return new Vec3(x, y, z);
    }

    private static double wrap(double v, double size) {
        // A non-positive size or non-finite v yields 0, so NaN never reaches a position.
        if (size <= 0 || !Double.isFinite(v)) return 0;
        // Floor-based modulo into [0, size) even for negative v: wrap(-3, 10) = 7.
        return v - Math.floor(v / size) * size;
    }

    private static Vec3 dir(long seed, int i) {
        // z and the angle come from two hash keys 7919 apart; r = sqrt(1-z^2) gives unit length
        // while |z| <= 1, and max(0, …) keeps the root defined otherwise.
        double z = RonovaGfx.hash(seed, i) * 2 - 1;
        double a = RonovaGfx.hash(seed, i + 7919) * Math.PI * 2;
        double r = Math.sqrt(Math.max(0, 1 - z * z));
        return new Vec3(Math.cos(a) * r, z, Math.sin(a) * r);
    }

    private static Vec3 toCam(Vec3 p) {
        Vec3 t = RonovaGfx.camera.subtract(p);
        // Unit vector from p toward the camera; when the camera sits on p, the reversed camera
        // forward vector is used.
        return t.lengthSqr() < 1e-8 ? RonovaGfx.forward.scale(-1) : t.normalize();
    }

    private static float frac(float x) {
        // Lies in [0,1) for finite input, negatives included: frac(-0.25) = 0.75.
        return x - (float) Math.floor(x);
    }

    private static boolean finite(Vec3 p) {
        // A null vector counts as not finite.
        return p != null && Double.isFinite(p.x) && Double.isFinite(p.y) && Double.isFinite(p.z);
    }
}
