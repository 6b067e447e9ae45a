/*
 * Draws the client-side visuals of one wave cast as pure functions of its age t in seconds, driven
 * by a RonovaVisual that supplies origin, target, radius, seed, owner and length. Each frame draw
 * places the eye field once, then layers the rift and its great eye, the caster effects and the
 * field, sky and wall eyes. From the strike time on it adds the wave with w = t − strike, and
 * after that the aftermath. tick runs on game ticks and fills v.surfaces with the block faces the
 * front crossed; faces draws them and tick later drops them. Gaze smoothing, placed eyes, wall
 * watchers and the last scanned front live in a State kept on v.state, and every timing comes from
 * the public contract methods so both paths share one progression law.
 */
package com.github.prinevo.moreskills.client.fx.ronova;

import com.github.prinevo.moreskills.handler.ronova.RonovaTimeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Client visuals for Ronova's wave: the rift and its great eye, the caster's charge, the field of
 * watching eyes, the expanding wave with its marked block faces, and the aftermath.
 */
public final class WaveFx
{
    private WaveFx() {}

    /**
     * World up axis: the normal of ground eyes and wall watchers, and the reference for building
     * camera-facing frames of floating and sky eyes.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * A tiny patch at the centre of SOFT, so quads drawn with it get a near-uniform colour; used
     * by the dome shells and the filled ground ring.
     */
    private static final RonovaRegion FLAT = RonovaAtlas.SOFT.sub(0.49f, 0.49f, 0.51f, 0.51f);
    /**
     * A narrow strip of SOFT spanning its full height, so streaks and rings drawn with it fade
     * across their width but not along their length.
     */
    private static final RonovaRegion BAND = RonovaAtlas.SOFT.sub(0.49f, 0.0f, 0.51f, 1.0f);

    /**
     * Both tick and face check this bound against v.surfaces, so once it is full nothing new is
     * recorded until tick drops expired faces.
     */
    private static final int FACE_CAP = 6000;   // most marked block faces per visual
    /**
     * Checked in face before a watcher is added; st.walls is never emptied, so at most 40 watchers
     * exist over the whole visual.
     */
    private static final int WALL_CAP = 40;     // most wall watchers
    /**
     * When the per-tick column cache in mask reaches this size mask returns null, and tick
     * abandons the remaining columns of that tick.
     */
    private static final int MASK_CAP = 1100;   // most columns scanned per tick
    /**
     * Used twice in tick: it clips the scan box and then the circle of columns, both measured from
     * the viewer's block column.
     */
    private static final int FACE_RANGE = 48;   // horizontal scan range around the viewer

    // =================================================================== the cast contract =

    public static boolean sacrifice(RonovaVisual v) { return v.fx.target().y > 0.5; }
    /**
     * Every speed, placement and ring formula sees the clamped value: a radius of 200 becomes 128
     * (vmax 38.16), and 1 becomes 4.
     */
    public static float radius(RonovaVisual v) { return Mth.clamp(v.fx.radius(), 4f, 128f); }

    /**
     * The timeline returns tick counts; dividing by 20 gives seconds, the same scale tick uses for
     * (gameTime − born) / 20. The sacrifice flag rides in target.y above 0.5, while target's x and
     * z give the facing used by flat, and the flag picks the timeline variant.
     */
    public static float strike(RonovaVisual v) { return RonovaTimeline.finalityStrike(sacrifice(v)) / 20f; }
    /**
     * The rift begins fading 1.5 s after this mark, closes at film + 1.2, the atmosphere falls
     * over the 4 s after it, and the sky eyes fade over 2.5 s after it.
     */
    public static float film(RonovaVisual v) { return RonovaTimeline.finalityFilm(sacrifice(v)) / 20f; }

    // ================================================================ the progression law ==

    /** Top speed of the wavefront. */
    public static float vmax(RonovaVisual v) { return 10f + 0.22f * radius(v); }

    /** Front radius after w seconds: accelerates over accel seconds, then moves at vm. */
    public static float front(float w, float vm)
    {
        // Zero for w at or before release, so the negative w that tick or wave can pass never
        // gives a negative radius.
        if (w <= 0f) return 0f;
        float accel = 1.2f;
        // Constant acceleration up to vm over accel seconds covers vm·w²/(2·accel), then cruising
        // at vm loses accel/2 seconds against a full-speed start. With R = 40, vm = 18.8: w = 1.2
        // gives 11.28, w = 2 gives 18.8 × 1.4 = 26.32.
        return w < accel ? vm * w * w / (2f * accel) : vm * (w - accel / 2f);
    }

    /** Inverse of front: the w at which the front reaches distance d. */
    public static float pass(float d, float vm)
    {
        float accel = 1.2f;
        // The switch point vm·accel/2 equals front(accel), so both branches meet there; max(0, d)
        // keeps sqrt real for a negative d. With vm = 18.8: d = 40 gives 40/18.8 + 0.6 = 2.728 s,
        // d = 5 gives sqrt(2.4·5/18.8) = 0.799 s.
        return d <= vm * accel / 2f ? (float) Math.sqrt(2f * accel * Math.max(0f, d) / vm) : d / vm + accel / 2f;
    }

    /** The w at which the front reaches the rim. */
    public static float reach(RonovaVisual v) { return pass(radius(v), vmax(v)); }

    /** How long a face lives after the front passes it. */
    public static float faceLife(RonovaVisual v) { return Mth.clamp(28f / vmax(v), 0.45f, 2f); }

    /**
     * An eye at radius r starts opening at eyesStart + r/eyesSpeed: without the sacrifice r = 28
     * gives 2.4 + 2 = 4.4 s, so the field opens outward from the centre.
     */
    public static float eyesStart(RonovaVisual v) { return sacrifice(v) ? 3.0f : 2.4f; }
    public static float eyesSpeed(RonovaVisual v) { return sacrifice(v) ? 30f : 14f; }
    /**
     * Start of a 0.6 s window in which the great eye, and the field and sky eyes, turn to the
     * camera (field eyes turn to the caster in a sacrifice).
     */
    public static float stare(RonovaVisual v) { return sacrifice(v) ? 6.4f : 5.0f; }
    /**
     * L = 2·scale (3 normally, 4 in a sacrifice) is the length unit of the rift, its brand, its
     * fire and the great eye.
     */
    public static float scale(RonovaVisual v) { return sacrifice(v) ? 2.0f : 1.5f; }

    /** Just after the front reaches the rim. */
    public static float slay(RonovaVisual v) { return strike(v) + reach(v) + 0.07f; }

    public static float atmosphere(RonovaVisual v, float t)
    {
        // The first factor ramps in over 1 s from t = 0.2, the second ramps out over the 4 s after
        // film; multiplying lets both edges apply, so the value is 1 only between them.
        return RonovaGfx.smooth((t - 0.2f) / 1f) * (1f - RonovaGfx.smooth((t - film(v)) / 4f));
    }
    /**
     * Only the fade-out: 1 up to film, linear to 0 at film + 4, e.g. film + 1 gives 0.75.
     */
    public static float atmosphereOut(RonovaVisual v, float t) { return RonovaGfx.clamp01(1f - (t - film(v)) / 4f); }

    // ============================================================ the fixed rift frame ======

    /** The flat facing taken from the target vector, or +Z when it has none. */
    public static Vec3 flat(RonovaVisual v)
    {
        Vec3 f = new Vec3(v.fx.target().x, 0, v.fx.target().z);
        // A zero-length or non-finite horizontal target falls back to +Z so that riftX, riftCentre
        // and every frame built on them stay defined.
        if (f.lengthSqr() < 1e-6 || !Double.isFinite(f.x + f.z)) return new Vec3(0, 0, 1);
        return f.normalize();
    }

    /**
     * The facing turned a quarter turn about the vertical: +Z facing gives +X, and f × x then
     * gives straight up, so (riftX, up, f) form the rift's frame.
     */
    public static Vec3 riftX(RonovaVisual v) { Vec3 f = flat(v); return new Vec3(f.z, 0, -f.x); }

    /** The rift's centre, above and behind the origin. */
    public static Vec3 riftCentre(RonovaVisual v)
    {
        float s = scale(v);
        // Height and pullback grow with scale: 1.5 gives 14.5 up and 12 behind, 2 gives 18 up and
        // 14 behind.
        return v.fx.origin().add(0, 4f + 7f * s, 0).subtract(flat(v).scale(6f + 4f * s));
    }

    /** The great eye's centre on the rift frame. */
    public static Vec3 eyeCentre(RonovaVisual v)
    {
        float L = 2f * scale(v);
        // The same offset rift uses for bc, so caster strands aimed here end on the drawn eye;
        // with L = 3 it is 0.627 along −riftX and 0.3135 down.
        return riftCentre(v).add(riftX(v).scale(-0.209f * L)).add(0, -0.1045f * L, 0);
    }

    /** The point above the caster's head where the cast gathers; follows his look. */
    public static Vec3 castHand(RonovaVisual v)
    {
        Entity e = v.owner();
        // Without a loaded owner the gathering point is fixed 2.4 above the origin.
        if (e == null) return v.fx.origin().add(0, 2.4, 0);
        Vec3 l = RonovaGfx.look(e);
        Vec3 f = new Vec3(l.x, 0, l.z);
        // Looking straight up or down leaves no horizontal part, so the flat facing is used
        // instead of normalising a near-zero vector.
        f = f.lengthSqr() < 1e-6 ? flat(v) : f.normalize();
        // 0.78 above the eye position and nudged 0.12 along the horizontal look, so the point
        // moves with the head.
        return RonovaGfx.eye(e).add(0, 0.78, 0).add(f.scale(0.12));
    }

    /** How far the great eye is open: a slit first, then fully open, closing after close. */
    static float openness(float t, float close)
    {
        // Closed for the first 0.45 s while the opening slash is drawn.
        if (t < 0.45f) return 0f;
        float o = t < 0.7f ? 0.12f + 0.18f * RonovaGfx.smooth((t - 0.45f) / 0.25f)
            : 0.3f + 0.7f * RonovaGfx.smooth((t - 0.7f) / 1.1f);
        // Example: t = 0.45 gives a 0.12 slit, t = 0.7 gives 0.3, from t = 1.8 it is fully open;
        // the last factor then shuts it over 0.8 s from close.
        return o * (1f - RonovaGfx.smooth((t - close) / 0.8f));
    }

    // ====================================================================== the eye shape ==

    /** Upper and lower outline of the eye, sampled across its width. */
    static final float[] TOP = {
        0f, 0f, 0f, 0f, 0f, .0061f, .0195f, .0421f, .0634f, .0829f, .0998f, .1194f, .1411f, .1645f, .1888f, .2140f,
        .2400f, .2678f, .2973f, .3273f, .3563f, .3832f, .4080f, .4297f, .4484f, .4648f, .4800f, .4944f, .5074f, .5182f,
        .5265f, .5317f, .5352f, .5365f, .5356f, .5317f, .5252f, .5161f, .5048f, .4922f, .4787f, .4640f, .4470f, .4280f,
        .4071f, .3854f, .3620f, .3368f, .3090f, .2804f, .2517f, .2253f, .2010f, .1788f, .1580f, .1389f, .1215f, .1059f,
        .0911f, .0716f, .0482f, .0226f, .0069f, 0f, 0f };
    /**
     * TOP and BOT must have the same length, since prof maps −1..1 onto their indices; cv negates
     * BOT, so a positive BOT entry lies below the centre line and a negative one above it.
     */
    static final float[] BOT = {
        0f, 0f, 0f, 0f, 0f, -.0043f, -.0117f, -.0208f, -.0213f, -.0135f, .0022f, .0208f, .0425f, .0677f, .0951f, .1241f,
        .1541f, .1849f, .2157f, .2452f, .2734f, .2999f, .3247f, .3468f, .3672f, .3859f, .4028f, .4175f, .4297f, .4392f,
        .4449f, .4479f, .4488f, .4488f, .4470f, .4431f, .4366f, .4280f, .4171f, .4041f, .3885f, .3702f, .3503f, .3290f,
        .3069f, .2830f, .2574f, .2305f, .2036f, .1771f, .1515f, .1259f, .1011f, .0768f, .0547f, .0343f, .0169f, .0017f,
        -.0109f, -.0174f, -.0169f, -.0095f, -.0035f, 0f, 0f };

    /** Smaller eyes around the rift: offset u, offset v, rotation, size. */
    private static final float[][] ORBIT = {
        { 5.829f, 1.401f, 0.1927f, 2.170f }, { -5.824f, 1.287f, -0.2512f, 1.483f },
        { -4.300f, -1.068f, -0.3212f, 1.441f }, { 3.633f, -1.238f, 0.2657f, 1.726f }
    };

    /** Per-visual state kept between frames and ticks. */
    static final class State
    {
        /**
         * −1 marks that tick has not scanned yet; once it reaches R − 0.01 scanning stops for
         * good.
         */
        float lastFront = -1f;
        /**
         * gazeAt starts as NaN so the first frame snaps the gaze to its target instead of easing
         * from 0.
         */
        float gazeU, gazeV; double gazeAt = Double.NaN;
        /**
         * Set at the start of place, so place runs only once per visual even when chunks were
         * missing and slots stayed null.
         */
        boolean placed;
        /**
         * Entries stay null where place skipped a spot (unloaded chunk or height too far from the
         * origin); eyes skips them.
         */
        Vec3[] ground = new Vec3[0];      // eyes lying on the ground
        Vec3[] groundX = new Vec3[0];     // their horizontal axis (unit)
        Vec3[] floating = new Vec3[0];    // eyes floating above the terrain
        /**
         * groundR is the distance from the origin and fixes each eye's opening and burst times;
         * groundS is the s passed to drawEye.
         */
        float[] groundR = new float[0], groundS = new float[0];
        float[] floatR = new float[0], floatS = new float[0];
        /**
         * Filled by face, read by eyes; bornW is in wave time w, so a watcher opens when the front
         * reaches its face.
         */
        final List<float[]> walls = new ArrayList<>(); // { x, y, z, dir, bornW }
    }

    private static State state(RonovaVisual v)
    {
        // Any object of another type on v.state is replaced by a fresh State, so the first call
        // starts from empty data.
        if (!(v.state instanceof State)) v.state = new State();
        return (State) v.state;
    }

    private static float sin(double a) { return (float) Math.sin(a); }
    private static float cos(double a) { return (float) Math.cos(a); }

    /** A point on a local frame: centre + u×x + v×y + z×n. */
    private static Vec3 P(Vec3 c, Vec3 x, Vec3 y, Vec3 n, float u, float v, float z)
    {
        return c.add(x.scale(u)).add(y.scale(v)).add(n.scale(z));
    }

    // ====================================================================== the bow ========

    public static void draw(RonovaVisual v, float age, float alpha)
    {
        ClientLevel level = Minecraft.getInstance().level;
        // No level, or an age that is NaN or infinite, draws nothing.
        if (level == null || !Float.isFinite(age)) return;
        State st = state(v);
        // place needs the level for terrain heights, so it runs on the first frame that has one.
        if (!st.placed) place(v, st, level);

        float t = age, S = strike(v), R = radius(v);
        // 1 until 1.5 s before v.length(), then linear down, e.g. length 12 and t = 11.25 give
        // 0.5.
        float fade = RonovaGfx.clamp01((v.length() - t) / 1.5f);
        double dc = Math.sqrt(RonovaGfx.camera.distanceToSqr(v.fx.origin()));
        // Detail falls with distance beyond the radius: R = 40 seen from 200 blocks gives 64/160 =
        // 0.4, then times the budget (floored at 0.25); lod itself never drops below 0.0625.
        float lod = Mth.clamp((float) (64.0 / Math.max(1.0, dc - R)), 0.25f, 1f) * Math.max(0.25f, RonovaGfx.budget());

        // Order matters: the rift and caster come first, the eye field next, the wave only from
        // the strike on (with w = t − S), and the aftermath from 0.4 s after it.
        rift(v, st, t);
        caster(v, t, lod);
        eyes(v, st, t, lod, fade);
        if (t >= S) wave(v, st, t - S, lod, fade);
        if (t > S + 0.4f) aftermath(v, t, lod, fade);
    }

    // ============================================================================ the rift ==

    private static void rift(RonovaVisual v, State st, float t)
    {
        // C is when the great eye starts closing and the flames and orbit eyes go out.
        float F1 = film(v), C = F1 + 1.2f;
        float s = scale(v), L = 2f * s;
        float fade = 1f - RonovaGfx.smooth((t - F1 - 1.5f) / 2.0f);
        // Past this the whole rift has faded and nothing of it is drawn.
        if (fade <= 0.003f) return;

        Vec3 E = riftCentre(v), f = flat(v), x = riftX(v), y = f.cross(x).normalize();
        // n is the rift normal flipped toward the camera, so positive z offsets in P always sit in
        // front as seen by the viewer and negative ones behind, from either side.
        Vec3 n = f.scale(RonovaGfx.camera.subtract(E).dot(f) < 0 ? -1 : 1);

        float world = RonovaGfx.smooth((t - 0.7f) / 0.3f);
        float riftA = RonovaGfx.smooth((t - 0.7f) / 0.1f) * fade;
        // gate gives 35% of the backdrop during the first 0.3 s, before world ramps in from 0.7.
        float gate = Math.max(world, RonovaGfx.smooth(t / 0.3f) * 0.35f) * fade;
        // bc is the great eye's centre, the same point as eyeCentre.
        Vec3 bc = P(E, x, y, n, -0.209f * L, -0.1045f * L, 0);

        RonovaGfx.alpha();
        RonovaGfx.rgb(0x220003, 0.60f * gate);
        // Each layer below is a dark alpha() sprite behind, then add() glows with hdr intensity;
        // the background pieces sit 1.4L–1.9L behind the rift plane.
        RonovaGfx.sprite(P(E, x, y, n, 0, -0.85f * L, -1.9f * L), x, y, 50f * L, 31.6f * L, RonovaAtlas.SOFT, 0);
        RonovaGfx.add();
        RonovaGfx.rgba(0.95f, 0.12f, 0.12f, 0.30f * gate);
        RonovaGfx.hdr(1.5f);
        RonovaGfx.sprite(P(E, x, y, n, 0, 0, -1.7f * L), x, y, 28.6f * L, 18.5f * L, RonovaAtlas.SOFT, 0);
        // breath swells the halo by up to ±7% on two unrelated frequencies so it never repeats
        // visibly.
        float breath = 1f + 0.05f * sin(1.7 * t) + 0.02f * sin(4.3 * t + 1);
        RonovaGfx.rgba(0.72f, 0.05f, 0.07f, 0.45f * (0.85f + 0.15f * sin(2.3 * t)) * gate);
        RonovaGfx.hdr(2.0f);
        RonovaGfx.sprite(P(E, x, y, n, 0, -0.85f * L, -1.4f * L), x, y, 26f * L * breath, 17f * L * breath,
            RonovaAtlas.HALO, 0.05f * sin(0.4 * t));

        // the opening slash, drawn outward from the centre
        if (t < 0.62f)
        {
            // grow reveals the slash outward from its centre over 0.45 s; sa fades it out between
            // 0.45 and 0.62 s.
            float grow = RonovaGfx.smooth(t / 0.45f);
            float sa = 1f - RonovaGfx.smooth((t - 0.45f) / 0.17f);
            float hw = 5.3504f * L;
            Vec3 prev = null;
            for (int i = 0; i <= 24; i++)
            {
                float xn = (-1f + 2 * i / 24f) * grow;
                // The 25 points follow v = −0.1045 − 0.968·(0.35 − xn²) in units of L, so the
                // middle sits lowest (−0.443L) and the ends rise (+0.525L at |xn| = 1).
                Vec3 p = P(E, x, y, n, -0.209f * L + xn * hw, (-0.1045f - 0.968f * (0.35f - xn * xn)) * L, 0.05f * L);
                if (prev != null)
                {
                    // Fades the segment nearest the growing tip, over the last 0.04 of the reveal.
                    float tip = Math.min(1f, (grow - Math.abs(xn)) / 0.04f + 0.2f);
                    RonovaGfx.alpha();
                    RonovaGfx.rgb(0x050001, 0.90f * sa * tip);
                    RonovaGfx.streak(prev, p, 0.45f * L, BAND);
                    RonovaGfx.add();
                    RonovaGfx.rgba(1f, 0.16f, 0.10f, sa * tip);
                    RonovaGfx.hdr(4.0f);
                    RonovaGfx.streak(prev, p, 0.80f * L, BAND);
                }
                prev = p;
            }
            RonovaGfx.add();
            RonovaGfx.rgba(1f, 0.16f, 0.10f, 0.60f * grow * sa);
            RonovaGfx.hdr(2.5f);
            RonovaGfx.sprite(P(E, x, y, n, -0.209f * L, -0.21f * L, 0.04f * L), x, y, 2f * hw * grow * 1.1f, 1.8f * L,
                RonovaAtlas.EYE_GLOW, 0);
        }

        float open = openness(t, C);
        if (riftA > 0.003f)
        {
            float bw = 16.6364f * L, bh = 8.3182f * L;
            // After closing begins the brand flickers between 0.1 and 1.
            float flick = t > C ? 0.55f + 0.45f * sin(47 * t) : 1f;
            // The brand sits 0.7L behind the eye so the eye and its layers draw over it.
            Vec3 bcn = P(bc, x, y, n, 0, 0, -0.7f * L);

            // the brand behind the eye
            RonovaGfx.alpha();
            RonovaGfx.rgba(1f, 1f, 1f, 0.96f * riftA);
            RonovaGfx.sprite(bcn, x, y, 2f * bw, 2f * bh, RonovaAtlas.BRAND, 0);
            RonovaGfx.add();
            RonovaGfx.rgba(1f, 0.22f, 0.16f, riftA * flick);
            RonovaGfx.hdr(2.4f);
            // its glowing lines as a grid of tiles, each corner shimmering on its own
            int gx = 12, gy = 6;
            // A 12 × 6 grid lets each corner carry its own brightness instead of one value per
            // sprite.
            for (int i = 0; i < gx; i++)
                for (int j = 0; j < gy; j++)
                {
                    float s0 = (float) i / gx, s1 = (float) (i + 1) / gx;
                    float t0 = (float) j / gy, t1 = (float) (j + 1) / gy;
                    Vec3 a = P(bcn, x, y, n, (-1f + 2f * s0) * bw, (1f - 2f * t1) * bh, 0.02f * L);
                    Vec3 b = P(bcn, x, y, n, (-1f + 2f * s1) * bw, (1f - 2f * t1) * bh, 0.02f * L);
                    Vec3 c = P(bcn, x, y, n, (-1f + 2f * s1) * bw, (1f - 2f * t0) * bh, 0.02f * L);
                    Vec3 d = P(bcn, x, y, n, (-1f + 2f * s0) * bw, (1f - 2f * t0) * bh, 0.02f * L);
                    // Each tile takes exactly its fraction (s0..s1, t0..t1) of BRAND_LIGHT, and
                    // shared corners get the same shimmer value, so neighbouring tiles join
                    // without seams.
                    RonovaGfx.quad(a, b, c, d, RonovaAtlas.BRAND_LIGHT, s0, t0, s1, t1,
                        shimmer(s0, t1, bw / L, bh / L, t), shimmer(s1, t1, bw / L, bh / L, t),
                        shimmer(s1, t0, bw / L, bh / L, t), shimmer(s0, t0, bw / L, bh / L, t));
                }
            // shock rings pulsing out of the eye
            for (int k = 0; k < 3 && t < C + 0.4f; k++)
            {
                // Rings are born on a 0.55 s grid from 1.05 s; k picks the newest three and each
                // lives 1.3 s. At t = 2.0: floor(0.95/0.55) = 1, births 1.6, 1.05 and 0.5, and the
                // last is skipped as u = 1.15.
                float born = 1.05f + 0.55f * ((float) Math.floor((t - 1.05f) / 0.55f) - k);
                float u = (t - born) / 1.3f;
                if (u < 0 || u > 1f) continue;
                // Eases out from 1.2L to 7.7L as u goes 0 to 1.
                float rr = (1.2f + 6.5f * (1f - (1f - u) * (1f - u))) * L;
                RonovaGfx.add();
                RonovaGfx.rgba(0.95f, 0.13f, 0.07f, 0.30f * (float) Math.pow(1f - u, 1.5) * world * fade);
                RonovaGfx.hdr(2.0f);
                RonovaGfx.sprite(P(bc, x, y, n, 0, 0, -0.25f * L), x, y, 2f * rr, 1.24f * rr, RonovaAtlas.SHOCK, u);
            }

            // a ring of flames around the eye, each pointing outward from the ellipse
            float fireA = RonovaGfx.smooth((t - 0.7f) / 0.2f) * fade * (1f - RonovaGfx.smooth((t - C) / 0.8f));
            // Flames start 2.2 times their size and settle to normal over 0.5 s.
            float burst = 1f + 1.2f * (1f - RonovaGfx.smooth((t - 0.7f) / 0.5f));
            int nf = 18;
            for (int i = 0; i < nf && fireA > 0.003f; i++)
            {
                float th = (float) (i * Math.PI * 2 / nf) + 0.15f * sin(0.6 * t + i);
                float h = RonovaGfx.hash(v.seed(), 300 + i);
                float ex = cos(th) * 4.9f * L, ey = sin(th) * 2.3f * L;
                // A normal of the ellipse (4.9 cos θ, 2.3 sin θ) points along (cos θ/4.9, sin
                // θ/2.3), so each flame stands perpendicular to the rim.
                float phi = (float) Math.atan2(sin(th) / 2.3f, cos(th) / 4.9f); // ellipse normal
                float hh = (2.4f + 1.4f * h) * L * (0.85f + 0.25f * sin(3f * t + i * 1.7)) * burst;
                // Frames advance at 14 per second, offset by 3 per flame so they do not flicker in
                // step.
                RonovaRegion fr = RonovaAtlas.RIFT_FIRE.frame((int) (t * 14f + i * 3));
                // The base is pushed 0.3·hh out along the normal and 0.9L toward the viewer, in
                // front of the eye.
                Vec3 p = P(bc, x, y, n, ex + cos(phi) * hh * 0.3f, ey + sin(phi) * hh * 0.3f, 0.9f * L);
                RonovaGfx.alpha();
                RonovaGfx.rgb(0x140003, 0.85f * fireA);
                // The sprite is turned by phi − π/2 so its upward axis points along the outward
                // normal.
                RonovaGfx.sprite(p, x, y, hh * 0.95f, hh * 1.1f, fr, phi - 1.5707964f);
                RonovaGfx.add();
                RonovaGfx.rgba(1f, 0.12f + 0.10f * h, 0.07f, 0.85f * fireA);
                RonovaGfx.hdr(2.6f);
                RonovaGfx.sprite(p.add(n.scale(0.03)), x, y, hh * 0.8f, hh, fr, phi - 1.5707964f);
            }

            // tendrils whipping out to both sides, five per side
            float ta = RonovaGfx.smooth((t - 1.0f) / 0.6f) * fade * RonovaGfx.smooth(open * 1.5f);
            for (int side = -1; side <= 1 && ta > 0.003f; side += 2)
                for (int i = 0; i < 5; i++)
                {
                    // Hash indices 400–404 serve the left side and 405–409 the right, so the two
                    // sides differ.
                    float h = RonovaGfx.hash(v.seed(), 400 + i + (side > 0 ? 5 : 0));
                    float ph = h * 6.28f;
                    float rx = side * 5.3504f * (0.28f + 0.17f * h);
                    float ry = (h - 0.5f) * 0.8f;
                    float len = 8f + 5f * h;
                    // Right tendrils point near angle 0, left ones near π, each tilted by up to
                    // ±0.45 rad.
                    float dir = side > 0 ? (h - 0.5f) * 0.9f : (float) Math.PI + (h - 0.5f) * 0.9f;
                    float w1 = 1.3f + 1.4f * h, w2 = 0.7f + 0.9f * h;
                    Vec3 prev = null;
                    for (int k = 0; k <= 16; k++)
                    {
                        float sg = k / 16f;
                        float along = sg * len;
                        // The wiggle envelope grows from 25% at the root to 100% at the tip, so
                        // roots stay put while tips whip.
                        float wig = (0.25f + 0.75f * sg) * (0.55f * sin(7.5 * sg - w1 * t + ph)
                            + 0.30f * sin(13f * sg + w2 * t + 2 * ph));
                        float lu = rx + cos(dir) * along - sin(dir) * wig;
                        // The −0.35·sg² term bends the tip down by 0.35L.
                        float lv = ry + sin(dir) * along + cos(dir) * wig - 0.35f * sg * sg; // droop
                        Vec3 p = P(bc, x, y, n, lu * L, lv * L, -0.3f * L);
                        if (prev != null)
                        {
                            // Fully visible for the first 45% of the length, then fading to the
                            // tip.
                            float tail = 1f - RonovaGfx.smooth((sg - 0.45f) / 0.55f);
                            RonovaGfx.alpha();
                            RonovaGfx.rgb(0x3A0006, 0.75f * ta * tail);
                            RonovaGfx.streak(prev, p, 0.9f * L * (1f - 0.6f * sg), RonovaAtlas.TENDRIL, sg - 0.06f, sg);
                            RonovaGfx.add();
                            RonovaGfx.rgba(0.85f - 0.45f * sg, 0.06f * (1f - sg), 0.04f, 0.55f * ta * tail);
                            RonovaGfx.hdr(2.2f);
                            RonovaGfx.streak(prev, p, 0.45f * L * (1f - 0.6f * sg), BAND);
                        }
                        prev = p;
                    }
                }

            // smaller eyes around the rift; the sacrifice adds a mirrored second set
            int orbit = sacrifice(v) ? 8 : 4;
            // Rows repeat through i % 4; indices 4–7 are the mirrored copies.
            for (int i = 0; i < orbit; i++)
            {
                float[] row = ORBIT[i % 4];
                boolean mirror = i >= 4;
                float k = mirror ? 0.8f : 1f;
                // A mirrored eye flips its u offset and rotation, drops 0.4L lower and is drawn at
                // 80% size.
                float cx = (mirror ? -row[0] : row[0]) * L, cy = (row[1] + (mirror ? -0.4f : 0f)) * L;
                // Eyes open 0.15 s apart over 0.9 s and close starting 0.2 s before C.
                float so = RonovaGfx.smooth((t - (1.05f + 0.15f * i)) / 0.9f)
                    * (1f - RonovaGfx.smooth((t - (C - 0.2f)) / 0.7f)) * fade;
                if (so <= 0.003f) continue;
                float rot = mirror ? -row[2] : row[2];
                Vec3 ox = x.scale(cos(rot)).add(y.scale(sin(rot)));
                // ox and oy are x and y rotated by rot in the rift plane.
                Vec3 oy = y.scale(cos(rot)).subtract(x.scale(sin(rot)));
                // the gaze jumps between random targets, easing into each
                float seg = (t + 1.7f * i) / 1.3f + 3f * RonovaGfx.hash(v.seed(), 500 + i);
                float k0 = (float) Math.floor(seg);
                // The gaze holds target k0 for the first 55% of a segment and eases to k0 + 1 by
                // 90%.
                float q = RonovaGfx.smooth((seg - k0 - 0.55f) / 0.35f);
                // Hash keys step by 8 per target and add i (0..7), so the eight eyes never share a
                // target.
                float gu = Mth.lerp(q, RonovaGfx.signed(v.seed(), 510 + (int) k0 * 8 + i),
                    RonovaGfx.signed(v.seed(), 510 + (int) (k0 + 1) * 8 + i)) * 0.6f;
                float gv = Mth.lerp(q, RonovaGfx.signed(v.seed(), 610 + (int) k0 * 8 + i),
                    RonovaGfx.signed(v.seed(), 610 + (int) (k0 + 1) * 8 + i)) * 0.5f;
                // row[3] / 5.3504 turns the table size into drawEye's s, making the eye's
                // half-length exactly row[3]·L·k.
                drawEye(P(bc, x, y, n, cx, cy, -0.45f * L), ox, oy, n, s * k * row[3] / 5.3504f, so * blink(t, v.seed(), 700 + i),
                    gu, gv, t + 1.7f * i, 0.95f * fade, 20, 0, true);
            }
        }

        if (open > 0.002f)
        {
            Entity owner = v.owner();
            // the great eye follows the caster's look, or stares at the camera for a moment
            boolean staring = t >= stare(v) && t < stare(v) + 0.6f;
            // Priority: the camera during the stare window, then a point 48 blocks along the
            // owner's look, else 40 blocks along the facing.
            Vec3 target = staring ? RonovaGfx.camera
                : owner != null ? RonovaGfx.eye(owner).add(RonovaGfx.look(owner).scale(48)) : bc.add(f.scale(40));
            Vec3 d = target.subtract(bc);
            // A target on the eye itself falls back to looking straight out along n.
            d = d.lengthSqr() < 1e-6 ? n : d.normalize();
            // Gain 1.4 saturates the gaze before the target is fully sideways: a target 45° off
            // axis gives 0.99.
            float tu = (float) Mth.clamp(d.dot(x) * 1.4, -1, 1);
            float tv = (float) Mth.clamp(d.dot(y) * 1.4, -1, 1);
            // ease the gaze toward its target, faster while staring
            float k = Double.isNaN(st.gazeAt) ? 1f
                : (float) (1 - Math.exp(-Mth.clamp(RonovaGfx.now - st.gazeAt, 0, 20) / 20.0 / (staring ? 0.03 : 0.12)));
            // gazeAt is stamped every drawn frame, so k measures the time since the previous
            // frame.
            st.gazeAt = RonovaGfx.now;
            // Frame-rate independent easing, k = 1 − exp(−Δnow/20/τ) with Δnow clamped to 0..20:
            // Δnow = 1 gives k = 0.34 normally (τ 0.12) and 0.81 while staring (τ 0.03).
            st.gazeU += (tu - st.gazeU) * k;
            st.gazeV += (tv - st.gazeV) * k;
            // The eye flares from 0.3 s before the strike until 0.6 s after.
            float pulse = t >= strike(v) - 0.3f && t < strike(v) + 0.6f
                ? RonovaGfx.window(t, strike(v) - 0.3f, strike(v) + 0.6f, 0.2f) : 0;
            // The great eye gets 40 iris segments and full pupil detail.
            drawEye(bc, x, y, n, s, open, st.gazeU, st.gazeV, t, fade, 40, pulse, true);
        }

        // the rift swirls shut
        if (t > C && t < C + 1.2f)
        {
            float kv = (t - C) / 1.2f, str = sin(Math.PI * Math.min(1f, kv)) * fade;
            RonovaGfx.add();
            RonovaGfx.rgba(0.95f, 0.12f, 0.12f, 0.7f * str);
            RonovaGfx.hdr(2.5f);
            RonovaGfx.sprite(P(bc, x, y, n, 0, 0, 0.1f * L), x, y, 15f * L * (1f - 0.35f * kv), 8.2f * L * (1f - 0.35f * kv),
                RonovaAtlas.VORTEX, -5f * kv);
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x0A0001, 0.6f * str);
            RonovaGfx.sprite(P(bc, x, y, n, 0, 0, 0.08f * L), x, y, 6f * L * (1f - 0.5f * kv), 3f * L * (1f - 0.5f * kv),
                RonovaAtlas.SOFT, 0);
        }
    }

    /** Brightness of the brand's lines at one grid corner: three moving sine waves. */
    private static float shimmer(float s, float tt, float bw, float bh, float t)
    {
        // The corner is measured in units of L, so the waves keep their spacing whatever the
        // rift's scale.
        float lx = (-1f + 2f * s) * bw, ly = (1f - 2f * tt) * bh;
        float sh = sin(0.55 * lx - 3.4 * t + 0.9 * ly) + 0.7f * sin(1.3 * lx + 2.5 * t - 1.7 * ly + 1.1)
            + 0.5f * sin(2.1 * ly - 4.1 * t + 0.35 * lx + 2.4);
        // The three sines sum to within ±2.2; after scaling, the line is dark below about 0.1 of
        // that range and reaches 0.9 at the top.
        return 0.9f * RonovaGfx.smooth((sh / 2.2f - 0.1f) / 0.6f);
    }

    /** 1, except for a 0.3 s blink once every 5–11 s. */
    static float blink(float t, long seed, int i)
    {
        // With hash value h the period is 5 + 6h seconds; index i·7 + 3 gives each eye its own.
        float p = 5f + 6f * RonovaGfx.hash(seed, i * 7 + 3);
        // A second hash shifts the phase so eyes sharing a period still blink apart.
        float ph = (t + RonovaGfx.hash(seed, i * 7 + 4) * p) % p;
        // The value dips to 0 halfway through the 0.3 s blink (ph = 0.15) and returns to 1.
        return ph < 0.3f ? 1f - sin(ph / 0.3f * Math.PI) : 1f;
    }

    private static float prof(float[] a, float x)
    {
        // x = −1 maps to index 0 and x = 1 to the last index; with 65 entries x = 0 lands on index
        // 32.
        float f = Mth.clamp((x + 1f) / 2f * (a.length - 1), 0, a.length - 1);
        // Capping k at length − 2 keeps k + 1 in range when x = 1.
        int k = Math.min(a.length - 2, (int) f);
        return a[k] + (a[k + 1] - a[k]) * (f - k);
    }

    /** Clamps v into the eye outline at u. */
    private static float cv(float u, float v, float hl, float hh)
    {
        float xn = Mth.clamp(u / hl, -1, 1);
        // Keeps a point between the lower outline −BOT·hh and the upper outline TOP·hh at its
        // normalised width, so the iris never spills past the lids.
        return Mth.clamp(v, -prof(BOT, xn) * hh, prof(TOP, xn) * hh);
    }

    /** Corner alpha: 1 inside the eye outline, fading out within 0.24·L outside it. */
    private static float ca(float u, float v, float hl, float hh, float L)
    {
        float xn = Mth.clamp(u / hl, -1, 1);
        // o is how far the point lies above the top outline or below the bottom one; it is
        // negative inside.
        float o = Math.max(v - prof(TOP, xn) * hh, -prof(BOT, xn) * hh - v);
        // Alpha falls linearly to 0 at 0.24L outside, e.g. 0.12L outside gives 0.5.
        return o <= 0 ? 1f : Math.max(0f, 1f - o / (0.24f * L));
    }

    // ============================================================================= the eye ==

    /** Ripple of the iris edge. */
    private static float wave(double a, float t)
    {
        // The three terms sum to at most 1.95 in size, so with the 0.028 factor in drawEye the
        // iris edge varies by at most about ±5.5%.
        return (float) (Math.sin(7.0 * a - 2.1 * t) + 0.6 * Math.sin(11.0 * a + 3.1 * t)
            + 0.35 * Math.sin(4.0 * a - 1.05 * t + 1.3));
    }

    /** One eye: glow, whites, rippling iris ring, pupil, highlights and lids. */
    static void drawEye(Vec3 c, Vec3 x, Vec3 y, Vec3 n, float s, float open, float gU, float gV,
        float t, float alpha, int seg, float flare, boolean detail)
    {
        // Nothing is drawn for a shut, invisible or zero-size eye.
        if (open < 0.002f || alpha < 0.004f || s <= 0) return;
        float L = 2f * s;
        // hl is the fixed half-length and hh the half-height, which scales with open, so the eye
        // narrows vertically as it closes.
        float hl = 5.3504f * L, hh = 2.6752f * L * open;
        // The iris ramps in as the eye opens, reaching full at open 0.5.
        float in = RonovaGfx.smooth(open * 2f);
        float R = 1.7312f * L;
        float ri = 0.55f * R;
        // cell is the half-size of the iris and pupil texture area; radii divided by it become
        // texture coordinates.
        float cell = 2.09f * L;

        // shadow and glow behind the eye
        RonovaGfx.alpha();
        RonovaGfx.rgb(0x1A0003, 0.55f * alpha * open);
        // The height is floored at 0.6·hl so the shadow (and the glow below) stays visible while
        // the eye is a slit.
        RonovaGfx.sprite(P(c, x, y, n, 0, 0, -0.06f * L), x, y, 2.6f * hl, Math.max(3.6f * hh, 0.6f * hl), RonovaAtlas.SOFT, 0);
        RonovaGfx.add();
        RonovaGfx.rgba(0.95f, 0.10f, 0.10f, (0.4f + 0.5f * flare) * open * alpha);
        RonovaGfx.hdr(1.6f + 2.5f * flare);
        RonovaGfx.sprite(P(c, x, y, n, 0, 0, -0.04f * L), x, y, 3.2f * hl, Math.max(4.8f * hh, 0.5f * hl), RonovaAtlas.EYE_GLOW, 0);

        // the whites
        RonovaGfx.alpha();
        RonovaGfx.rgba(1f, 1f, 1f, alpha);
        // The whites fill the whole box; the lids and the clamped iris vertices shape what shows.
        RonovaGfx.quad(P(c, x, y, n, -hl, -hh, 0), P(c, x, y, n, hl, -hh, 0),
            P(c, x, y, n, hl, hh, 0), P(c, x, y, n, -hl, hh, 0), RonovaAtlas.EYE_BASE);

        if (in > 0.01f)
        {
            float iu = -0.1149f * L + gU * 1.3f * L, iv = -0.0104f * L + gV * 0.5f * L;
            // The pupil moves about 18% further than the iris for the same gaze, giving a little
            // depth.
            float pu = -0.1254f * L + gU * 1.5362f * L, pv = 0.0314f * L + gV * 0.7362f * L;
            float z = 0.12f * L;
            // the iris: an inner fan and an outer ring, every vertex clamped into the eye outline
            RonovaGfx.rgba(1f, 1f, 1f, alpha * in);
            // The fan centre is clamped too, so a gaze pushed to the rim keeps the centre inside
            // the eye.
            Vec3 ctr = P(c, x, y, n, iu, cv(iu, iv, hl, hh), z);
            // Texture radius of the inner ring: UVs run 0.5 ± cos·ti/2, with v flipped by
            // subtracting sine.
            float ti = ri / cell;
            for (int i = 0; i < seg; i++)
            {
                double a0 = i * Math.PI * 2 / seg, a1 = (i + 1) * Math.PI * 2 / seg;
                float c0 = cos(a0), s0 = sin(a0), c1 = cos(a1), s1 = sin(a1);
                // Only the outer edge ripples; the inner radius ri stays fixed.
                float ro0 = R * (1f + 0.028f * wave(a0, t)), ro1 = R * (1f + 0.028f * wave(a1, t));
                float o0 = ro0 / cell, o1 = ro1 / cell;
                float u0 = iu + c0 * ri, v0 = iv + s0 * ri, u1 = iu + c1 * ri, v1 = iv + s1 * ri;
                float U0 = iu + c0 * ro0, V0 = iv + s0 * ro0, U1 = iu + c1 * ro1, V1 = iv + s1 * ro1;
                Vec3 p0 = P(c, x, y, n, u0, cv(u0, v0, hl, hh), z), p1 = P(c, x, y, n, u1, cv(u1, v1, hl, hh), z);
                Vec3 q0 = P(c, x, y, n, U0, cv(U0, V0, hl, hh), z), q1 = P(c, x, y, n, U1, cv(U1, V1, hl, hh), z);
                // The fan triangle is a quad with its first two corners both at the centre.
                RonovaGfx.quadUv(ctr, ctr, p1, p0, RonovaAtlas.IRIS, new float[] {
                    0.5f, 0.5f, 0.5f, 0.5f, 0.5f + c1 * ti * 0.5f, 0.5f - s1 * ti * 0.5f,
                    0.5f + c0 * ti * 0.5f, 0.5f - s0 * ti * 0.5f },
                    1f, 1f, ca(u1, v1, hl, hh, L), ca(u0, v0, hl, hh, L));
                // The outer band: each corner gets its clamped position and an alpha from ca, so
                // parts outside the outline fade instead of cutting off hard.
                RonovaGfx.quadUv(p0, p1, q1, q0, RonovaAtlas.IRIS, new float[] {
                    0.5f + c0 * ti * 0.5f, 0.5f - s0 * ti * 0.5f, 0.5f + c1 * ti * 0.5f, 0.5f - s1 * ti * 0.5f,
                    0.5f + c1 * o1 * 0.5f, 0.5f - s1 * o1 * 0.5f, 0.5f + c0 * o0 * 0.5f, 0.5f - s0 * o0 * 0.5f },
                    ca(u0, v0, hl, hh, L), ca(u1, v1, hl, hh, L), ca(U1, V1, hl, hh, L), ca(U0, V0, hl, hh, L));
            }
            // the pupil, slowly turning and pulsing
            float ph = 0.6688f * L * (1f + 0.02f * sin(6.3 * t));
            // Detailed eyes get a 4 × 4 pupil grid so the clamp follows the outline; small field
            // eyes use 2 × 2.
            clipGrid(c, x, y, n, hl, hh, L, pu, pv, ph, 0.35f * sin(0.7 * t), 0.32f * L, RonovaAtlas.PUPIL, detail ? 4 : 2);
            RonovaGfx.add();
            // red glow over the iris
            RonovaGfx.rgba(1f, 0.16f, 0.12f, (0.45f + 0.4f * flare) * in * alpha);
            RonovaGfx.hdr(3f + 3f * flare);
            // Red glow over the iris, 5% larger than the iris and clamped the same way.
            clipGrid(c, x, y, n, hl, hh, L, iu, iv, R * 1.05f, 0, 0.2f * L, RonovaAtlas.SOFT, 2);
            // flickering highlight on the pupil
            RonovaGfx.rgba(1f, 0.84f, 0.82f, 0.50f * in * alpha * (0.7f + 0.3f * sin(9f * t)));
            RonovaGfx.hdr(4f + 2f * flare);
            clipGrid(c, x, y, n, hl, hh, L, pu, pv, ph * 0.45f, 0, 0.36f * L, RonovaAtlas.SOFT, 1);
        }

        // the lids, in front of everything else
        RonovaGfx.alpha();
        RonovaGfx.rgba(1f, 1f, 1f, alpha);
        // Lids sit at 0.42L, in front of the iris (0.12L) and pupil (0.32L).
        float z = 0.42f * L;
        // The upper lid spans the centre line to +hh, the lower −hh to the centre line, so both
        // follow hh as the eye opens.
        RonovaGfx.quad(P(c, x, y, n, -hl, 0, z), P(c, x, y, n, hl, 0, z), P(c, x, y, n, hl, hh, z),
            P(c, x, y, n, -hl, hh, z), RonovaAtlas.EYE_LID_UPPER);
        RonovaGfx.quad(P(c, x, y, n, -hl, -hh, z), P(c, x, y, n, hl, -hh, z),
            P(c, x, y, n, hl, 0, z), P(c, x, y, n, -hl, 0, z), RonovaAtlas.EYE_LID_LOWER);
    }

    /** A square of N×N quads around (cu, cvv), turned by turn, with every vertex clamped into the
     *  eye outline and faded by its distance outside it. */
    private static void clipGrid(Vec3 c, Vec3 x, Vec3 y, Vec3 n, float hl, float hh, float L,
        float cu, float cvv, float half, float turn, float z, RonovaRegion r, int N)
    {
        // Rotates the grid's local offsets by turn before adding the centre (cu, cvv).
        float cs = cos(turn), sn = sin(turn);
        for (int i = 0; i < N; i++) for (int j = 0; j < N; j++)
        {
            // s runs left to right and t top to bottom, so ly = (1 − 2t)·half puts t = 0 at the
            // top edge.
            float s0 = (float) i / N, s1 = (float) (i + 1) / N;
            float t0 = (float) j / N, t1 = (float) (j + 1) / N;
            float[] us = new float[4], vs = new float[4];
            float[][] st = { { s0, t1 }, { s1, t1 }, { s1, t0 }, { s0, t0 } };
            for (int k = 0; k < 4; k++)
            {
                float lx = (-1f + 2f * st[k][0]) * half, ly = (1f - 2f * st[k][1]) * half;
                us[k] = cu + lx * cs - ly * sn;
                vs[k] = cvv + lx * sn + ly * cs;
            }
            // Each corner is clamped by cv and faded by ca on its own, which is why more cells
            // follow the outline better.
            RonovaGfx.quadUv(P(c, x, y, n, us[0], cv(us[0], vs[0], hl, hh), z),
                P(c, x, y, n, us[1], cv(us[1], vs[1], hl, hh), z),
                P(c, x, y, n, us[2], cv(us[2], vs[2], hl, hh), z),
                P(c, x, y, n, us[3], cv(us[3], vs[3], hl, hh), z), r, new float[] { s0, t1, s1, t1, s1, t0, s0, t0 },
                ca(us[0], vs[0], hl, hh, L), ca(us[1], vs[1], hl, hh, L),
                ca(us[2], vs[2], hl, hh, L), ca(us[3], vs[3], hl, hh, L));
        }
    }

    // ============================================================== the caster ====

    private static void caster(RonovaVisual v, float t, float lod)
    {
        // hand follows the owner's look every frame, while bc is fixed on the rift frame.
        float S = strike(v), L = 2f * scale(v), R = radius(v);
        Vec3 hand = castHand(v), feet = v.ownerPos(), bc = eyeCentre(v);
        long seed = v.seed();

        // Gathering (0–2.5 s): light at the hand, strands running from the hand to the eye,
        // a helix around the caster and feathers bursting from his feet.
        if (t < 2.5f)
        {
            float in = RonovaGfx.smooth(t / 0.3f), out = 1f - RonovaGfx.smooth((t - 1.9f) / 0.6f);
            // k rises over the first 0.3 s and falls from 1.9 to 2.5 s.
            float k = in * out;
            float open = RonovaGfx.smooth((t - 0.7f) / 1.1f);
            float pulse = 0.8f + 0.2f * sin(11 * t);
            RonovaGfx.add();
            RonovaGfx.rgba(1f, 0.3f, 0.25f, 0.8f * k * pulse);
            RonovaGfx.hdr(2.5f);
            RonovaGfx.billboard(hand, 4f * (0.45f + 0.2f * open), RonovaAtlas.SOFT, 0);
            RonovaGfx.rgba(1f, 0.85f, 0.8f, 0.9f * k);
            RonovaGfx.hdr(5f);
            RonovaGfx.billboard(hand, 0.7f, RonovaAtlas.GLOW, t * 2);
            // four wobbling strands from the hand to the eye
            Vec3 axis = bc.subtract(hand);
            // The basis gives right and up axes across the hand-to-eye line for the wobble.
            RonovaGfx.Basis b = RonovaGfx.Basis.of(hand, axis);
            for (int i = 0; i < 4; i++)
            {
                float ph = i * 1.57f + RonovaGfx.hash(seed, 20 + i) * 3f;
                Vec3 prev = hand;
                for (int j = 1; j <= 18; j++)
                {
                    float sg = j / 18f;
                    // The sin(π·sg) envelope is 0 at both ends, so every strand stays pinned to
                    // the hand and the eye while its middle swings.
                    float wob = sin(2 * Math.PI * sg + 7 * t + ph) * 0.35f * sin(Math.PI * sg) * L;
                    float wob2 = cos(5.1 * sg - 5 * t + ph) * 0.25f * sin(Math.PI * sg) * L;
                    Vec3 p = hand.add(axis.scale(sg)).add(b.right().scale(wob)).add(b.up().scale(wob2));
                    // Squaring a 0..1 wave sharpens bright pulses that travel along the strand.
                    float run = (float) Math.pow(0.5 + 0.5 * Math.sin(12f * sg - 9 * t + ph), 2);
                    RonovaGfx.alpha();
                    RonovaGfx.rgb(0x3A0006, 0.5f * k);
                    RonovaGfx.streak(prev, p, 0.3f + 0.1f * open, BAND);
                    RonovaGfx.add();
                    RonovaGfx.rgba(1f, 0.28f, 0.22f, (0.3f + 0.6f * run) * k * (0.5f + 0.5f * open));
                    RonovaGfx.hdr(3f);
                    // Each streak takes its own slice of BEAM_CORE's length, so the texture runs
                    // once along the strand.
                    RonovaGfx.streak(prev, p, (0.14f + 0.08f * open) * 2f, RonovaAtlas.BEAM_CORE, sg - 1f / 18f, sg);
                    prev = p;
                }
            }
            // three spirals rising around the caster
            if (t < 1.3f) for (int i = 0; i < 3; i++)
            {
                // head reveals the spirals upward over 0.8 s, to a little past the top.
                float ph = i * 2.094f, head = RonovaGfx.smooth(t / 0.8f) * 1.1f;
                Vec3 prev = null;
                for (int j = 0; j < 16; j++)
                {
                    // 16 points from the feet up to 2.2 blocks, narrowing from radius 0.8 to 0.35.
                    float sg = j / 15f, hgt = sg * 2.2f;
                    float ang = ph + 5 * t + 3.2f * hgt, rad = 0.8f - 0.45f * sg;
                    Vec3 p = feet.add(cos(ang) * rad, hgt, sin(ang) * rad);
                    if (prev != null)
                    {
                        // Segments beyond the head are cut off over 0.1 of the height.
                        float a = 0.7f * (1f - RonovaGfx.smooth((sg - head) / 0.1f)) * in;
                        RonovaGfx.add();
                        RonovaGfx.rgba(1f, 0.25f, 0.2f, a);
                        RonovaGfx.hdr(2.5f);
                        RonovaGfx.streak(prev, p, 0.2f, BAND);
                    }
                    prev = p;
                }
            }

            // feathers thrown outward from the feet, falling back down
            if (t < 1.2f) for (int i = 0; i < 14; i++)
            {
                // Golden-angle spacing (2.39996 rad) spreads the 14 feathers evenly round the
                // feet.
                float a = i * 2.39996f + RonovaGfx.hash(seed, 40 + i);
                float e = RonovaGfx.easeOut(t / 1.1f);
                float up = 0.5f + 1.5f * RonovaGfx.hash(seed, 60 + i);
                // They ease outward to 3.2 blocks while 1.2·t² pulls them down.
                Vec3 p = feet.add(cos(a) * 3.2f * e, 1f + up * e - 1.2f * t * t, sin(a) * 3.2f * e);
                float fa = 1f - RonovaGfx.smooth((t - 0.6f) / 0.6f);
                RonovaGfx.alpha();
                RonovaGfx.rgb(0x0C0002, 0.9f * fa);
                RonovaGfx.billboard(p, 0.35f, 0.7f, RonovaAtlas.FEATHERS_SET.frame(i), a + t * 3);
                RonovaGfx.add();
                RonovaGfx.rgba(1f, 0.2f, 0.15f, 0.5f * fa);
                RonovaGfx.hdr(2.0f);
                RonovaGfx.billboard(p, 0.4f, 0.8f, RonovaAtlas.FEATHERS_SET.frame(i), a + t * 3);
            }
        }

        // ===================================================================== Holding (2.4 s) ==
        float c0 = S - 2.4f;
        // The holding phase spans the 2.4 s before the strike plus 0.15 s after it.
        if (t >= c0 && t < S + 0.15f)
        {
            float ct = t - c0, kk = RonovaGfx.smooth(ct / 2.0f);
            // in fades up over 0.3 s and cuts out over 0.15 s after the strike.
            float in = RonovaGfx.smooth(ct / 0.3f) * (1f - RonovaGfx.smooth((t - S) / 0.15f));
            // strands from the hand down to the ground, growing in number and reach
            int nt = 6 + (int) (6f * kk);
            // Reach grows from 2.5 to 8 blocks.
            float reachG = (2.5f + 5.5f * kk) * in;
            for (int i = 0; i < nt; i++)
            {
                float a = (float) (i * Math.PI * 2 / nt) + 0.35f * t + 0.25f * sin(0.9 * t + i);
                float ph = i * 1.7f, len = reachG * (0.75f + 0.25f * sin(1.3 * t + ph));
                Vec3 dir = new Vec3(cos(a), 0, sin(a)), side = new Vec3(-dir.z, 0, dir.x);
                Vec3 prev = hand;
                for (int j = 1; j <= 16; j++)
                {
                    float sg = j / 16f;
                    // sg² drops each strand from hand height to 0.08 above the feet.
                    double yy = hand.y - (hand.y - feet.y - 0.08) * sg * sg; // sink to the ground
                    Vec3 p = new Vec3(hand.x + dir.x * len * sg, yy, hand.z + dir.z * len * sg)
                        .add(side.scale(sin(7 * sg - 6 * t + ph) * 0.25f * sg));
                    float run = (float) Math.pow(0.5 + 0.5 * Math.sin(10f * sg - 10 * t + ph), 2);
                    float tail = 1f - RonovaGfx.smooth((sg - 0.6f) / 0.4f);
                    float w = 0.06f + 0.07f * (1f - sg) + 0.04f * kk; // thicker near the hand
                    RonovaGfx.alpha();
                    RonovaGfx.rgb(0x3A0006, 0.6f * tail * in);
                    RonovaGfx.streak(prev, p, w * 4f, BAND);
                    RonovaGfx.add();
                    RonovaGfx.rgba(1f, 0.26f, 0.20f, (0.3f + 0.6f * run) * tail * in);
                    RonovaGfx.hdr(3f);
                    RonovaGfx.streak(prev, p, w * 2.2f, RonovaAtlas.BEAM_CORE, sg - 1f / 16f, sg);
                    prev = p;
                }
            }
            // shock rings on the ground at the feet, one every 0.8 s
            for (int k = 0; k < 3; k++)
            {
                // Rings are born every 0.8 s from c0 and live 1.6 s, so at most two show; slots
                // that would predate c0 are skipped.
                float born = c0 + 0.8f * ((float) Math.floor(ct / 0.8f) - k), a = (t - born) / 1.6f;
                if (a < 0 || a > 1 || born < c0) continue;
                float rr = 0.4f + reachG * 1.1f * RonovaGfx.smooth(a);
                RonovaGfx.add();
                RonovaGfx.rgba(0.9f, 0.12f, 0.12f, (1f - a) * 0.6f * in);
                RonovaGfx.hdr(2.2f);
                RonovaGfx.ground(feet.add(0, 0.1, 0), 2f * rr, RonovaAtlas.SHOCK, a * 2);
            }

            // the radius ring grows exponentially from 6 to R over the 2.4 s
            float rp = Math.min(R, 6f * (float) Math.exp(Math.log(R / 6f) / 2.4f * ct)), width = 0.45f + 0.004f * R;
            RonovaGfx.add();
            RonovaGfx.rgba(1f, 0.25f, 0.2f, 0.3f * in * (0.8f + 0.2f * sin(4f * t)));
            RonovaGfx.hdr(2.2f);
            // Grows exponentially from 6 to R over 2.4 s: R = 40 at ct = 1.2 gives 6·sqrt(40/6) =
            // 15.5. A radius below 6 shrinks toward R instead, and min keeps it at R.
            groundRing(v.fx.origin().add(0, 0.12, 0), rp - width, rp + width, 144, BAND, 1f, 1f);

            // the crack under the caster
            float crack = (3f + 9f * kk) * 2f * (sacrifice(v) ? 1.5f : 1f);
            // The crack grows from 6 to 24 blocks wide, 1.5 times larger in a sacrifice.
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x1a0002, 0.8f * in);
            // The rotation uses hash index 9, as the wave's crack does, so both cracks line up.
            RonovaGfx.ground(feet.add(0, 0.02, 0), crack, RonovaAtlas.RIFT_CRACK, RonovaGfx.hash(seed, 9) * 6.28f);
            RonovaGfx.add();
            RonovaGfx.rgba(1f, 0.14f, 0.10f, 0.9f * in * (0.7f + 0.3f * sin(9 * t)));
            RonovaGfx.hdr(2.8f);
            RonovaGfx.ground(feet.add(0, 0.03, 0), crack, RonovaAtlas.RIFT_CRACK, RonovaGfx.hash(seed, 9) * 6.28f);
            // the hand brightens as the charge grows
            RonovaGfx.rgba(1f, 0.2f, 0.16f, 0.8f * in);
            RonovaGfx.hdr(3f);
            RonovaGfx.billboard(hand, 2.4f * (0.6f + 0.6f * kk) * (0.8f + 0.2f * sin(t * (5f + 9f * kk))), RonovaAtlas.SOFT, 0);
            RonovaGfx.rgba(1f, 0.9f, 0.85f, 0.9f * in);
            RonovaGfx.hdr(6f);
            RonovaGfx.billboard(hand, 0.5f + 0.3f * kk, RonovaAtlas.GLOW, t * 3);

            // sparks spiralling in toward the caster
            float wr = Math.min(R, 48f);
            // Up to 180 sparks, scaled by lod and by the phase fade.
            int nw = (int) (180f * lod * in);
            for (int i = 0; i < nw; i++)
            {
                float h1 = RonovaGfx.hash(seed, 1000 + i), h2 = RonovaGfx.hash(seed, 2000 + i);
                float h3 = RonovaGfx.hash(seed, 3000 + i), h4 = RonovaGfx.hash(seed, 4000 + i);
                // ph loops 0..1 at 0.35–0.65 per second from a hashed start; ph0 trails by 0.025
                // to give each spark a streak.
                float ph = (ct * (0.35f + 0.3f * h1) + h2) % 1f, ph0 = Math.max(0, ph - 0.025f);
                Vec3 p = wind(feet, wr, ph, h3, h4), q = wind(feet, wr, ph0, h3, h4);
                // Fades in over the first 10% of the path and out over the last 10%.
                float a = in * RonovaGfx.smooth(ph / 0.1f) * (1f - RonovaGfx.smooth((ph - 0.9f) / 0.1f));
                RonovaGfx.add();
                RonovaGfx.rgba(1f, 0.22f + 0.2f * h1, 0.14f, a);
                RonovaGfx.hdr(3f);
                RonovaGfx.streak(q, p, 0.09f + 0.06f * h4, RonovaAtlas.SPARK);
                // Every fourth spark also leaves a puff of smoke.
                if ((i & 3) == 0)
                {
                    RonovaGfx.alpha();
                    RonovaGfx.rgb(0x2A0406, 0.5f * a);
                    RonovaGfx.billboard(q, 0.25f, RonovaAtlas.SMOKE.frame(i), ph * 4);
                }
            }
        }

        // the sacrifice: the caster's body smokes, cracks into ash, and breaks apart into crows
        if (sacrifice(v) && t > S - 3f && t < S + 2f)
        {
            Entity e = v.owner();
            // Falls back to 1.8 × 0.6 when the owner is gone, and floors the box so the smoke
            // never collapses.
            float bh = e == null ? 1.8f : Math.max(0.5f, e.getBbHeight()), bw = e == null ? 0.6f : Math.max(0.3f, e.getBbWidth());
            Vec3 body = feet.add(0, bh * 0.5, 0);
            // p is the burn progress over 2.6 s from 3 s before the strike; gone then fades the
            // body over 1.2 s after it.
            float p = RonovaGfx.clamp01((t - (S - 3f)) / 2.6f);
            float gone = RonovaGfx.smooth((t - S) / 1.2f), live = 1f - gone;
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x210809, 0.65f * p * live);
            RonovaGfx.upright(body, bw * 1.6f, bh * 1.15f, RonovaAtlas.SMOKE.frame((int) (t * 6)));
            RonovaGfx.add();
            RonovaGfx.rgba(1f, 0.3f, 0.15f, (0.6f + 0.4f * p) * live * (0.9f + 0.1f * sin(11 * t)));
            RonovaGfx.hdr(3f + 2f * p);
            // The crack animation is picked by progress, held below 1 at the end.
            RonovaGfx.upright(body.add(0, 0, 0), bw * 1.4f, bh * 1.1f, RonovaAtlas.ASH_CRACK.at(Math.min(0.999f, p)));
            // three crows every 0.5 s, up to 24
            int crows = Math.min(24, (int) ((t - (S - 3f)) / 0.5f) * 3);
            for (int i = 0; i < crows; i++)
            {
                // Integer division i / 3 groups crows in threes sharing a birth time; each flies
                // 1.6 s.
                float a = t - (S - 3f + (i / 3) * 0.5f);
                if (a < 0 || a > 1.6f) continue;
                crow(body, a, seed, i, 0.9f, 4f);
            }
            if (t >= S)
            {
                float a = t - S;
                // At the strike 14 more crows burst out, larger and faster, with salts 100–113 so
                // they fly in new directions.
                for (int i = 0; i < 14; i++) crow(body, a, seed, 100 + i, 1.1f, 7f);
                // smoke bursting out of the body
                for (int i = 0; i < 24; i++)
                {
                    float h = RonovaGfx.hash(seed, 140 + i), an = i * 2.39996f;
                    float e2 = RonovaGfx.easeOut(a / 1.6f);
                    Vec3 q = body.add(cos(an) * (1f + 3f * h) * e2, (h - 0.3f) * 2f * e2 + a * 0.6f,
                        sin(an) * (1f + 3f * h) * e2);
                    RonovaGfx.alpha();
                    RonovaGfx.rgb(0x1A0A0B, 0.7f * (1f - RonovaGfx.smooth((a - 0.6f) / 1.2f)));
                    RonovaGfx.billboard(q, 1f + 2f * e2, RonovaAtlas.SMOKE.frame(i), an + a);
                }
                // The embers use salts from 160, clear of the smoke's 140–163 range when stepped
                // by 3.
                embers(body, a, 40, seed, 160, 2.2f, lod);
            }
        }
    }

    private static Vec3 wind(Vec3 c, float wr, float ph, float h3, float h4)
    {
        // The radius shrinks from wr + 0.6 to 0.6: wr = 48 gives 48.6 at ph 0, 16.4 at ph 0.5 and
        // 0.6 at ph 1.
        float r = wr * (float) Math.pow(1f - ph, 1.6) + 0.6f;
        float ang = h3 * 6.283f + ph * 2.2f;
        // The height starts at 0.3 + 6·h4 and ends 1.7 above the centre.
        return c.add(cos(ang) * r, 0.3f + h4 * 6f * (1f - ph) + ph * 1.4f, sin(ang) * r);
    }

    /** One crow flying out of from, with a faint red glow. */
    private static void crow(Vec3 from, float a, long seed, int i, float size, float speed)
    {
        float h1 = RonovaGfx.hash(seed, 7000 + i), h2 = RonovaGfx.hash(seed, 7100 + i);
        float ang = h1 * 6.283f;
        // Flies straight out at speed along a hashed heading, climbing at 1 to 3 blocks per second
        // with a small flap bob.
        Vec3 p = from.add(cos(ang) * a * speed, a * (1f + 2f * h2) + 0.3f * sin(9 * a + i), sin(ang) * a * speed);
        // Fully visible until 1.1 s, gone at 1.6 s.
        float fa = 1f - RonovaGfx.smooth((a - 1.1f) / 0.5f);
        RonovaGfx.alpha();
        RonovaGfx.rgb(0x070002, 0.95f * fa);
        RonovaGfx.billboard(p, size, RonovaAtlas.CROW.frame((int) (a * 18 + i)), ang);
        RonovaGfx.add();
        RonovaGfx.rgba(1f, 0.1f, 0.1f, 0.35f * fa);
        RonovaGfx.hdr(2f);
        RonovaGfx.billboard(p, size * 1.3f, RonovaAtlas.SOFT, 0);
    }

    private static void embers(Vec3 c, float a, int count, long seed, int salt, float spread, float lod)
    {
        // The count scales with lod, so distant casts draw fewer.
        int n = (int) (count * lod);
        for (int i = 0; i < n; i++)
        {
            float h1 = RonovaGfx.hash(seed, salt + i * 3), h2 = RonovaGfx.hash(seed, salt + i * 3 + 1);
            float h3 = RonovaGfx.hash(seed, salt + i * 3 + 2);
            // Each ember lives 0.8 to 1.6 s and is skipped afterward.
            float life = 0.8f + 0.8f * h3, q = a / life;
            if (q > 1) continue;
            float an = h1 * 6.283f, r = spread * h2 * RonovaGfx.easeOut(q);
            Vec3 p = c.add(cos(an) * r, (1.5f + 2f * h3) * q, sin(an) * r);
            RonovaGfx.add();
            RonovaGfx.rgba(1f, 0.2f + 0.3f * h2, 0.2f + 0.2f * h1, 1f - q);
            RonovaGfx.hdr(3f);
            RonovaGfx.billboard(p, 0.08f + 0.08f * h3, RonovaAtlas.EMBER, an + a * 4);
        }
    }

    // ==================================================================== the field of eyes ==

    /** Places the ground eyes on a spiral over the terrain and the floating eyes above it. */
    private static void place(RonovaVisual v, State st, ClientLevel level)
    {
        // Marked first so place never repeats, even when some slots stay empty.
        st.placed = true;
        boolean sac = sacrifice(v);
        float R = radius(v);
        Vec3 o = v.fx.origin();
        long seed = v.seed();
        // The sacrifice places 56 ground and 60 floating eyes instead of 24 and 30.
        int ng = sac ? 56 : 24, nf = sac ? 60 : 30;
        st.ground = new Vec3[ng];
        st.groundX = new Vec3[ng];
        st.groundR = new float[ng];
        st.groundS = new float[ng];
        float base = RonovaGfx.hash(seed, 1) * 6.283f;
        for (int k = 0; k < ng; k++)
        {
            // sqrt((k + 0.5)/ng) spreads the eyes evenly by area; the floor 4 + 0.3k keeps the
            // first ones off the centre. R = 40, ng = 24, k = 0: max(4, 5.77) = 5.77.
            float r = Math.max(4f + k * 0.3f, R * (float) Math.sqrt((k + 0.5f) / ng));
            // Successive eyes step by the golden angle, so the spiral leaves no gaps.
            float a = base + 2.39996f * k;
            double x = o.x + Math.cos(a) * r, z = o.z + Math.sin(a) * r;
            int bx = Mth.floor(x), bz = Mth.floor(z);
            // Eyes over unloaded chunks are left null; place never retries them.
            if (!level.hasChunk(bx >> 4, bz >> 4)) continue;
            int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
            // Ground eyes more than 16 blocks above or below the origin are dropped.
            if (Math.abs(h - o.y) > 16.0) continue; // too far above or below the origin
            st.ground[k] = new Vec3(x, h + 0.04, z);
            // The tangent of the spiral circle, so each eye lies across its radius.
            st.groundX[k] = new Vec3(-Math.sin(a), 0, Math.cos(a));
            st.groundR[k] = r;
            st.groundS[k] = 0.1f + 0.12f * RonovaGfx.hash(seed, 100 + k);
        }
        st.floating = new Vec3[nf];
        st.floatR = new float[nf];
        st.floatS = new float[nf];
        for (int k = 0; k < nf; k++)
        {
            // Radii spread by area between 6 and R.
            float r = 6f + (R - 6f) * (float) Math.sqrt(RonovaGfx.hash(seed, 200 + k));
            float a = RonovaGfx.hash(seed, 300 + k) * 6.283f;
            float hgt = 3f + 11f * RonovaGfx.hash(seed, 400 + k);
            double x = o.x + Math.cos(a) * r, z = o.z + Math.sin(a) * r;
            double gy = o.y;
            int bx = Mth.floor(x), bz = Mth.floor(z);
            if (level.hasChunk(bx >> 4, bz >> 4))
                gy = Math.max(o.y, Math.min(o.y + 20.0, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz)));
            st.floating[k] = new Vec3(x, gy + hgt, z);
            st.floatR[k] = r;
            st.floatS[k] = (sac ? 0.14f : 0.1f) + (sac ? 0.2f : 0.14f) * RonovaGfx.hash(seed, 500 + k);
        }
    }

    /** The eyes that open across the field, the eyes in the sky and the watchers on walls. Field
     *  eyes burst when the wavefront reaches them. */
    private static void eyes(RonovaVisual v, State st, float t, float lod, float fade)
    {
        float S = strike(v), F1 = film(v);
        radius(v);
        float vm = vmax(v), es = eyesStart(v), sp = eyesSpeed(v), st0 = stare(v);
        if (t < es || fade <= 0.003f) return;
        long seed = v.seed();
        Vec3 o = v.fx.origin(), centre = o.add(0, 1.5, 0), hand = castHand(v);
        boolean staring = t >= st0 && t < st0 + 0.6f;
        // Eyes watch the camera during the stare (the caster in a sacrifice), the hand while
        // charging, and the centre from just before the strike.
        Vec3 look = staring ? sacrifice(v) ? v.ownerPos().add(0, 1.5, 0) : RonovaGfx.camera
            : t >= S - 0.05f ? centre : t >= S - 2.4f ? hand : RonovaGfx.camera;
        // Lower detail uses 10 iris segments instead of 14.
        int seg = lod > 0.6f ? 14 : 10;

        // eyes lying on the ground, opening outward from the centre
        for (int k = 0; k < st.ground.length; k++)
        {
            Vec3 c = st.ground[k];
            // Ground eyes more than 96 blocks from the camera are skipped.
            if (c == null || RonovaGfx.camera.distanceToSqr(c) > 9216.0) continue;
            // tp is when the wavefront reaches this eye.
            float r = st.groundR[k], tp = S + pass(r, vm);
            // Opens over 0.35 s once the outward opening wave reaches radius r.
            float op = RonovaGfx.smooth((t - (es + r / sp)) / 0.35f);
            // Skipped before opening and after the 0.15 s wait plus the 0.9 s burst.
            if (op <= 0.003f || t > tp + 1.05f) continue;
            float s = st.groundS[k];
            // 0.15 s after the front passes, the eye gives way to its burst.
            if (t >= tp + 0.15f)
            {
                eyeBurst(c.add(0, 0.3, 0), s * 10.7f, t - tp - 0.15f, seed, 800 + k, lod);
                continue;
            }
            // Half flare over the 0.25 s before the front arrives, full while it passes.
            float flare = t >= tp ? 1f : RonovaGfx.smooth((t - tp + 0.25f) / 0.25f) * 0.5f;
            // UP × tangent points away from the origin, so each eye's vertical axis runs outward.
            Vec3 x = st.groundX[k], y = UP.cross(x);
            Vec3 d = look.subtract(c).normalize();
            // A slow squint keeps the opening between 50% and 100%.
            float squint = 0.75f + 0.25f * sin(t * (0.25f + 0.2f * RonovaGfx.hash(seed, 900 + k)) + k);
            drawEye(c, x, y, UP, s, op * squint * blink(t, seed, 1000 + k),
                (float) Mth.clamp(d.dot(x) * 1.4, -1, 1), (float) Mth.clamp(d.dot(y) * 1.4, -1, 1),
                t + k, fade, seg, flare, false);
        }

        // floating eyes, drifting slowly and facing the camera
        for (int k = 0; k < st.floating.length; k++)
        {
            float r = st.floatR[k], tp = S + pass(r, vm);
            float op = RonovaGfx.smooth((t - (es + r / sp)) / 0.35f);
            float ph = RonovaGfx.hash(seed, 1100 + k) * 6.283f;
            // Drifts up to 1.05 blocks sideways and 0.9 up and down.
            Vec3 c = st.floating[k].add(0.35 * Math.sin(0.23 * t + ph) * 3.0, 0.3 * Math.sin(0.17 * t + 1.7 * ph) * 3.0, 0);
            double dd = RonovaGfx.camera.distanceToSqr(c);
            // Floating eyes closer than 2 blocks or farther than 110 are skipped.
            if (op <= 0.003f || t > tp + 1.05f || dd > 12100.0 || dd < 4.0) continue;
            float s = st.floatS[k];
            if (t >= tp + 0.15f)
            {
                eyeBurst(c, s * 10.7f, t - tp - 0.15f, seed, 1200 + k, lod);
                continue;
            }
            float flare = t >= tp ? 1f : RonovaGfx.smooth((t - tp + 0.25f) / 0.25f) * 0.5f;
            Vec3 n = RonovaGfx.camera.subtract(c).normalize();
            Vec3 x = UP.cross(n);
            // When the camera is straight above or below there is no horizontal cross product, so
            // +X is used.
            x = x.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : x.normalize();
            Vec3 y = n.cross(x);
            Vec3 d = look.subtract(c).normalize();
            float squint = 0.75f + 0.25f * sin(t * (0.25f + 0.2f * RonovaGfx.hash(seed, 1300 + k)) + k);
            // Iris segments fall with distance down to 30%, floored at 8 below.
            float detail = Mth.clamp((float) (16.0 / Math.sqrt(dd)), 0.3f, 1f);
            drawEye(c, x, y, n, s, op * squint * blink(t, seed, 1400 + k),
                (float) Mth.clamp(d.dot(x) * 1.4, -1, 1), (float) Mth.clamp(d.dot(y) * 1.4, -1, 1), t + k,
                fade * Mth.clamp((float) (110.0 - Math.sqrt(dd)) / 20f, 0f, 1f),
                Math.max(8, Math.round(seg * detail)), flare, false);
        }

        // huge eyes in the sky, placed near the edge of the render distance
        int ns = sacrifice(v) ? 10 : 6;
        // Render distance in chunks times 16 gives blocks; 80% of it, at most 220, keeps the eyes
        // inside the view.
        float D = Math.min(220f, Minecraft.getInstance().options.getEffectiveRenderDistance() * 16 * 0.8f);
        for (int k = 0; k < ns; k++)
        {
            // Sky eyes open 1.2/ns s apart, then fade over the 2.5 s after film.
            float op = RonovaGfx.smooth((t - (es + 0.2f + k * 1.2f / ns)) / 0.8f)
                * (1f - RonovaGfx.smooth((t - F1) / 2.5f)) * fade;
            if (op <= 0.003f) continue;
            // Evenly spread round the horizon from a hashed start, jittered by up to ±0.3 rad.
            float yaw = RonovaGfx.hash(seed, 1500) * 6.283f + k * 6.283f / ns + RonovaGfx.signed(seed, 1510 + k) * 0.3f;
            float pitch = 0.1f + 0.5f * RonovaGfx.hash(seed, 1520 + k);
            Vec3 dir = new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch));
            // Placed relative to the camera, so they keep their distance and direction as the
            // viewer moves.
            Vec3 c = RonovaGfx.camera.add(dir.scale(D)), n = dir.scale(-1);
            Vec3 x = UP.cross(n).normalize(), y = n.cross(x);
            // Half-width is 22–42% of D, swelling 8% while staring.
            float halfW = (0.22f + 0.2f * RonovaGfx.hash(seed, 1530 + k)) * D * (staring ? 1.08f : 1f);
            // A glow pulse from 0.1 s before the strike to 0.9 s after.
            float flare = RonovaGfx.window(t, S - 0.1f, S + 0.9f, 0.25);
            float sq = op * blink(t, seed, 1540 + k);
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x0E0002, 0.7f * op);
            RonovaGfx.sprite(c.add(n.scale(-1)), x, y, halfW * 3.2f, halfW * 2.2f, RonovaAtlas.SOFT, 0);
            RonovaGfx.add();
            RonovaGfx.rgba(0.9f, 0.08f, 0.1f, (0.45f + 0.5f * flare) * op);
            RonovaGfx.hdr(1.8f + 2f * flare);
            // The glow's height is floored at 25% so it stays visible through a blink.
            RonovaGfx.sprite(c.add(n.scale(-0.5)), x, y, halfW * 3.4f, halfW * 1.9f * Math.max(0.25f, sq), RonovaAtlas.EYE_GLOW, 0);
            RonovaGfx.alpha();
            RonovaGfx.rgba(1f, 1f, 1f, op);
            RonovaGfx.sprite(c, x, y, halfW * 2f, halfW * 1.5f * sq, RonovaAtlas.SKY_EYE, 0);
            // The sky eyes watch the camera early and while staring, then the hand, then the
            // centre.
            Vec3 d = (staring || t < S - 2.4f ? RonovaGfx.camera : t >= S - 0.05f ? centre : hand)
                .subtract(c).normalize();
            float gu = (float) Mth.clamp(d.dot(x) * 1.4, -1, 1) + 0.04f * sin(0.23 * t + k);
            float gv = (float) Mth.clamp(d.dot(y) * 1.4, -1, 1) + 0.03f * sin(0.17 * t + 0.7 * k);
            RonovaGfx.add();
            RonovaGfx.rgba(1f, 0.14f, 0.12f, (0.5f + 0.4f * flare) * op * sq);
            RonovaGfx.hdr(3f + 3f * flare);
            // The iris glow slides with the gaze by up to a quarter of the half-width.
            RonovaGfx.sprite(c.add(n.scale(0.5)).add(x.scale(gu * halfW * 0.25f)).add(y.scale(gv * halfW * 0.12f * sq)),
                x, y, halfW * 0.55f, halfW * 0.55f * sq, RonovaAtlas.SOFT, 0);
            RonovaGfx.rgba(1f, 0.7f, 0.66f, 0.35f * op * sq * (0.75f + 0.25f * sin(5f * t + k)));
            RonovaGfx.hdr(2f);
            RonovaGfx.sprite(c.add(n.scale(0.6)), x, y, halfW * 2f, halfW * 1.5f * sq, RonovaAtlas.SKY_EYE, 0);
        }

        // watchers on wall faces: open, hold, close
        float w = t - S;
        // Watchers run on wave time: open over 0.2 s, hold until 1.6 s, close by 1.9 s and fade
        // out by 2.2 s.
        for (float[] e : st.walls)
        {
            float we = w - e[4];
            if (we < 0 || we > 2.2f) continue;
            int dir = (int) e[3];
            // Directions match face and faces: 1 is the −Z face, 2 +Z, 3 −X, 4 +X.
            Vec3 nrm = dir == 1 ? new Vec3(0, 0, -1)
                : dir == 2 ? new Vec3(0, 0, 1)
                : dir == 3 ? new Vec3(-1, 0, 0) : new Vec3(1, 0, 0);
            // The block centre is pushed 0.53 out through the face so the sprite sits just in
            // front of it.
            Vec3 c = new Vec3(e[0] + 0.5, e[1] + 0.5, e[2] + 0.5).add(nrm.scale(0.53));
            Vec3 ax = dir <= 2 ? new Vec3(1, 0, 0) : new Vec3(0, 0, 1);
            // Frame 3 to 0 while opening, e.g. we = 0.1 gives 3 − 1 = 2; 0 while held; 0 to 3
            // while closing.
            int frame = we < 0.2f ? 3 - (int) (we / 0.2f * 3.99f)
                : we < 1.6f ? 0 : Math.min(3, (int) ((we - 1.6f) / 0.3f * 3.99f));
            float a = we < 1.9f ? 1f : 1f - (we - 1.9f) / 0.3f;
            float size = 1.3f;
            RonovaGfx.add();
            RonovaGfx.rgba(1f, 0.12f, 0.1f, 0.6f * a);
            RonovaGfx.hdr(2.5f);
            RonovaGfx.sprite(c, ax, UP, size * 1.8f, size * 1.2f, RonovaAtlas.EYE_GLOW, 0);
            RonovaGfx.alpha();
            RonovaGfx.rgba(1f, 1f, 1f, a);
            // The parity of x picks the first or second set of four frames, so neighbouring
            // watchers differ.
            RonovaGfx.sprite(c.add(nrm.scale(0.01)), ax, UP, size, size,
                RonovaAtlas.WATCHERS.frame(frame + ((int) e[0] & 1) * 4), 0);
        }
    }

    /** An eye bursting: flash, shock, blood and flying shards over 0.9 s. */
    private static void eyeBurst(Vec3 c, float size, float bt, long seed, int salt, float lod)
    {
        // A burst lasts 0.9 s.
        if (bt < 0 || bt > 0.9f) return;
        float k = RonovaGfx.clamp01(bt / 0.9f);
        RonovaGfx.add();
        // The white flash lasts 0.25 s while the star grows.
        RonovaGfx.rgba(1f, 0.85f, 0.8f, 1f - RonovaGfx.smooth(bt / 0.25f));
        RonovaGfx.hdr(5f);
        RonovaGfx.billboard(c, size * (1.2f + 4f * bt), RonovaAtlas.STAR, salt);
        RonovaGfx.rgba(1f, 0.2f, 0.16f, 0.8f * (1f - k));
        RonovaGfx.hdr(2.5f);
        RonovaGfx.billboard(c, size * (0.6f + 3f * RonovaGfx.easeOut(bt / 0.45f)), RonovaAtlas.SHOCK, salt * 0.3f);
        RonovaGfx.alpha();
        RonovaGfx.rgb(0x5A0008, 0.9f * (1f - RonovaGfx.smooth((bt - 0.45f) / 0.45f)));
        // The blood animation is stepped by burst progress k.
        RonovaGfx.billboard(c, size * 2.2f, RonovaAtlas.BLOOD.at(k), salt);
        // At least 3 shards even at the lowest lod.
        int n = Math.max(3, (int) (7f * lod));
        for (int i = 0; i < n; i++)
        {
            float h1 = RonovaGfx.hash(seed, salt * 16 + i), h2 = RonovaGfx.hash(seed, salt * 16 + i + 8);
            float a = h1 * 6.283f;
            Vec3 dir = new Vec3(Math.cos(a) * (0.4 + h2), 0.4 + h2, Math.sin(a) * (0.4 + h2));
            // Shards fly out at 2.4·size per second and fall with −4.5·bt².
            Vec3 p = c.add(dir.scale(bt * size * 2.4)).add(0, -4.5 * bt * bt, 0); // thrown up, falling
            float fa = 1f - RonovaGfx.smooth((bt - 0.45f) / 0.4f);
            RonovaGfx.alpha();
            RonovaGfx.rgba(1f, 1f, 1f, fa);
            RonovaGfx.billboard(p, size * 0.35f, RonovaAtlas.EYE_SHARDS.frame(i + salt), (h1 - 0.5f) * 9f * bt);
            RonovaGfx.add();
            RonovaGfx.rgba(1f, 0.3f, 0.2f, fa);
            RonovaGfx.hdr(3.5f);
            // Each shard trails a spark back along its flight direction.
            RonovaGfx.streak(p, p.subtract(dir.scale(0.25 * size)), 0.06f * size + 0.05f, RonovaAtlas.SPARK);
        }
    }

    // ============================================================================ the wave ==

    private static void wave(RonovaVisual v, State st, float w, float lod, float fade)
    {
        float R = radius(v), vm = vmax(v), reach = reach(v);
        // The front stops at R even though front keeps growing.
        float fr = Math.min(R, front(w, vm));
        float s = scale(v);
        // The front travels until reach; afterwards the shells fade and the slam begins.
        boolean moving = w < reach;
        Vec3 o = v.fx.origin();
        long seed = v.seed();
        // sl counts from reach + 0.07, the same instant slay gives relative to the strike.
        float sl = w - (reach + 0.07f);
        // Rises linearly over 0.08 s, then decays as exp(−3.2·(sl − 0.08)): sl = 0.5 gives 0.26.
        float flare = sl >= 0 ? sl < 0.08f ? sl / 0.08f : (float) Math.exp(-3.2 * (sl - 0.08f)) : 0f;
        // Holds a faint fill on the shell until reach + 1, then fades it over 2 s.
        float fill = 1f - RonovaGfx.smooth((w - (reach + 1f)) / 2f);

        // the release burst at the centre
        if (w < 1.6f)
        {
            // A cubic ease-out opens the burst over 0.35 s.
            float open = 1f - (float) Math.pow(1f - Math.min(1f, w / 0.35f), 3.0);
            float bf = 1f - RonovaGfx.smooth((w - 0.45f) / 1.15f);
            // Grows with radius up to 14 and scales with scale relative to 1.5.
            float size = Math.min(14f, 3f + 0.08f * R) * (s / 1.5f);
            Vec3 bc = o.add(0, 1.1, 0);
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x0A0001, 0.6f * bf);
            RonovaGfx.billboard(bc, size * 1.6f * (0.5f + open), RonovaAtlas.SOFT, 0);
            RonovaGfx.add();
            RonovaGfx.rgba(0.85f, 0.13f, 0.15f, 0.75f * bf);
            RonovaGfx.hdr(2.2f);
            RonovaGfx.billboard(bc, 2f * size * (0.6f + open), RonovaAtlas.WAVE_BURST, 0.25f * w);
            RonovaGfx.rgba(1f, 0.75f, 0.74f, bf);
            RonovaGfx.hdr(4f);
            RonovaGfx.billboard(bc, 2f * size * (0.3f + 0.9f * open), RonovaAtlas.WAVE_BURST, -0.6f * w);
            float hr = size * 2.6f * open;
            RonovaGfx.rgba(1f, 0.3f, 0.25f, 0.9f * bf);
            RonovaGfx.hdr(3.5f);
            RonovaGfx.upright(o.add(0, hr * 0.5, 0), hr * 1.6f, hr, RonovaAtlas.WAVE_RAYS);
            if (w < 0.4f)
            {
                float q = 1f - w / 0.4f;
                RonovaGfx.rgba(1f, 0.92f, 0.9f, q);
                RonovaGfx.hdr(6f);
                RonovaGfx.billboard(bc, size * 6f * (1.2f - q * 0.4f), RonovaAtlas.STAR, 0);
                RonovaGfx.billboard(bc, size * 3.5f, RonovaAtlas.FLARE, w * 2);
            }
            RonovaGfx.rgba(1f, 0.2f, 0.16f, 0.8f * (1f - RonovaGfx.smooth(w / 1.2f)));
            RonovaGfx.hdr(2.5f);
            // The shockwave eases out to 34 blocks wide half-size over 1.2 s.
            RonovaGfx.ground(o.add(0, 0.08, 0), 2f * (4f + 30f * RonovaGfx.easeOut(w / 1.2f)) * s / 1.5f, RonovaAtlas.SHOCK, w);
        }

        // the crack at the centre
        RonovaGfx.alpha();
        RonovaGfx.rgb(0x150002, 0.85f * fade);
        // The crack stays for the whole wave, rotated like the charge crack (hash index 9).
        RonovaGfx.ground(o.add(0, 0.03, 0), 10f * s, RonovaAtlas.RIFT_CRACK, RonovaGfx.hash(seed, 9) * 6.28f);
        RonovaGfx.add();
        // Its glow dims to 40% over the 3 s after the front reaches the rim.
        RonovaGfx.rgba(1f, 0.12f, 0.1f,
            0.7f * fade * (0.6f + 0.4f * sin(5f * w)) * (1f - 0.6f * RonovaGfx.smooth((w - reach) / 3f)));
        RonovaGfx.hdr(2.5f);
        RonovaGfx.ground(o.add(0, 0.04, 0), 10f * s, RonovaAtlas.RIFT_CRACK, RonovaGfx.hash(seed, 9) * 6.28f);

        // Full while moving, then fading over 0.7 s.
        float shellA = moving ? 1f : 1f - RonovaGfx.smooth((w - reach) / 0.7f);
        // Shells are drawn while any of their three reasons lasts; the radius is floored at 0.5.
        if (shellA > 0.003f || flare > 0.01f || fill > 0.01f)
            shells(o, Math.max(0.5f, fr), w, moving, shellA, flare, fill, lod);

        if (moving)
        {
            // the front's edge on the ground, the wall above it, smoke and embers along it
            Vec3 g = o.add(0, 0.06, 0);
            RonovaGfx.add();
            RonovaGfx.rgba(1f, 0.75f, 0.6f, 0.95f);
            RonovaGfx.hdr(3f);
            // A bright band from 1.1 inside the front to 0.25 beyond it.
            groundRing(g, Math.max(0f, fr - 1.1f), fr + 0.25f, 128, BAND, 1f, 1f);
            RonovaGfx.rgba(1f, 0.12f, 0.1f, 1f);
            RonovaGfx.hdr(2f);
            // A 7-block trail inside the front, transparent at its inner edge and 55% at the
            // front.
            groundRing(g, Math.max(0f, fr - 7f), fr, 96, FLAT, 0f, 0.55f);
            frontWall(o, fr, w, lod);
            // Smoke puffs scale with the front's circumference, at most 72, times lod.
            int nsm = (int) (Math.min(72f, fr * 2f) * lod);
            for (int i = 0; i < nsm; i++)
            {
                float a = (float) (i * Math.PI * 2 / Math.max(1, nsm)) + RonovaGfx.hash(seed, 2100 + i) * 0.2f;
                float h = RonovaGfx.hash(seed, 2200 + i);
                Vec3 p = o.add(Math.cos(a) * (fr - 1.5f * h), 0.8 + 1.5 * h, Math.sin(a) * (fr - 1.5f * h));
                // Puffs more than 100 blocks from the camera are skipped.
                if (RonovaGfx.camera.distanceToSqr(p) > 10000.0) continue;
                RonovaGfx.alpha();
                RonovaGfx.rgb(0x2A0005, 0.55f);
                RonovaGfx.billboard(p, 2.6f + 2.4f * h, RonovaAtlas.SMOKE.frame(i), a + w * (h - 0.5f));
            }
            int ne = (int) (70f * lod);
            for (int i = 0; i < ne; i++)
            {
                float a = RonovaGfx.hash(seed, 2300 + i) * 6.283f;
                float el = RonovaGfx.hash(seed, 2400 + i) * 1.2f;
                // Each ember drifts 3 blocks out from the front at 5 blocks per second, then
                // restarts, fading as it goes.
                float out = (w * 5f + RonovaGfx.hash(seed, 2500 + i) * 3f) % 3f;
                float rr = fr + out;
                Vec3 p = o.add(Math.cos(a) * Math.cos(el) * rr, Math.sin(el) * rr * 0.5 + 0.5,
                    Math.sin(a) * Math.cos(el) * rr);
                // Embers more than 80 blocks from the camera are skipped.
                if (RonovaGfx.camera.distanceToSqr(p) > 6400.0) continue;
                RonovaGfx.add();
                RonovaGfx.rgba(1f, 0.25f, 0.18f, 1f - out / 3f);
                RonovaGfx.hdr(3f);
                RonovaGfx.billboard(p, 0.14f, RonovaAtlas.EMBER, a + w * 6f);
            }
        }

        // Called every frame, even after the front stops, so faces still alive past reach finish
        // fading.
        faces(v, w);

        // the slam: a ring collapsing back to the centre and sparks sucked inward
        if (sl >= 0 && sl < 1.1f)
        {
            // The slam ring collapses from R to the centre over 0.9 s and fades after 0.8 s.
            float cr = R * (1f - RonovaGfx.smooth(sl / 0.9f));
            float ca = 1f - RonovaGfx.smooth((sl - 0.8f) / 0.3f);
            RonovaGfx.add();
            RonovaGfx.rgba(1f, 0.5f, 0.45f, ca);
            RonovaGfx.hdr(3.5f);
            groundRing(o.add(0, 0.1, 0), Math.max(0f, cr - 1.4f), cr + 1.4f, 128, BAND, 1f, 1f);
            if (sl < 0.6f)
            {
                // A star flashes up over 0.06 s and fades by 0.6 s.
                float q = sl < 0.06f ? sl / 0.06f : 1f - (sl - 0.06f) / 0.54f;
                RonovaGfx.rgba(1f, 0.6f, 0.55f, q);
                RonovaGfx.hdr(5f);
                RonovaGfx.billboard(o.add(0, 2, 0), 6f + R * 0.2f, RonovaAtlas.STAR, sl);
            }
            // R = 40 gives min(220, 124) = 124 sparks, times lod.
            int n = (int) (Math.min(220f, 60f + R * 1.6f) * lod);
            for (int i = 0; i < n; i++)
            {
                float h1 = RonovaGfx.hash(seed, 2600 + i), h2 = RonovaGfx.hash(seed, 2700 + i);
                float a = h1 * 6.283f;
                // The cube root favours larger radii, between 35% and 100% of R.
                float r0 = R * (0.35f + 0.65f * (float) Math.cbrt(h2));
                // Each spark is drawn to the centre over 0.6 to 0.9 s, slowly at first.
                float e = RonovaGfx.easeIn(Math.min(1f, sl / (0.6f + 0.3f * h1)));
                // r1 lags a little behind r, so each streak points inward.
                float r = r0 * (1f - e), r1 = r0 * (1f - Math.max(0f, e - 0.08f));
                Vec3 p = o.add(Math.cos(a) * r, 0.5 + 4f * h2 * (1f - e), Math.sin(a) * r);
                Vec3 q = o.add(Math.cos(a) * r1, 0.5 + 4f * h2 * (1f - e), Math.sin(a) * r1);
                if (RonovaGfx.camera.distanceToSqr(p) > 9216.0) continue;
                RonovaGfx.add();
                RonovaGfx.rgba(1f, 0.3f, 0.22f, (1f - e) * 0.9f + 0.1f);
                RonovaGfx.hdr(3f);
                RonovaGfx.streak(q, p, 0.1f, RonovaAtlas.SPARK);
            }
        }
    }

    /** Three rippling dome shells of the given radius, brightest at grazing angles. */
    private static void shells(Vec3 c, float front, float w, boolean moving, float shellA, float flare, float fill,
        float lod)
    {
        // Lower lod uses a 9 × 32 grid instead of 14 × 56.
        int stacks = lod > 0.6f ? 14 : 9;
        int slices = lod > 0.6f ? 56 : 32;
        // π/2 + 0.2: from the top down to a little below the horizon, so the dome meets uneven
        // ground.
        double pmax = 1.7707963267948965; // a little below the horizon
        // Per shell: radius factor, ripple amplitude, alpha, brightness.
        float[][] sh = { { 1f, 0.035f, 0.55f, 1f }, { 0.93f, 0.05f, 0.3f, 0.6f }, { 0.85f, 0.06f, 0.18f, 0.3f } };
        // The vertex arrays are shared by the three shells; each shell rewrites every entry before
        // drawing.
        Vec3[] pts = new Vec3[(stacks + 1) * (slices + 1)];
        float[] al = new float[pts.length];
        for (int si = 0; si < 3; si++)
        {
            float a = shellA * sh[si][2];
            // After the front stops the outer shell keeps at least 22% of fill.
            if (si == 0 && !moving) a = Math.max(a, 0.22f * fill);
            a = Math.max(a, sh[si][2] * 1.5f * flare);
            if (a <= 0.003f) continue;
            // While stopped the colour dims to 40% of its brightness unless the slam flare lifts
            // it.
            float b = Math.max(sh[si][3] * (moving ? 1f : 0.4f), Math.min(1.4f, 1.4f * flare));
            for (int iy = 0; iy <= stacks; iy++)
            {
                double ph = pmax * iy / stacks;
                for (int ix = 0; ix <= slices; ix++)
                {
                    double th = 2 * Math.PI * ix / slices;
                    float rip = (float) (Math.sin(9.0 * th + 5.0 * ph - 11f * w + si)
                        + 0.6 * Math.sin(17.0 * th - 7.0 * ph + 8f * w + 2 * si));
                    // Ripples bend the shell by up to the amplitude times 1.6, reduced to 40% once
                    // stopped.
                    float rr = front * sh[si][0] * (1f + sh[si][1] * rip * (moving ? 1f : 0.4f));
                    // ph 0 is straight up and grows toward the horizon.
                    Vec3 dir = new Vec3(Math.sin(ph) * Math.cos(th), Math.cos(ph), Math.sin(ph) * Math.sin(th));
                    Vec3 p = c.add(dir.scale(rr));
                    Vec3 view = RonovaGfx.camera.subtract(p);
                    double len = view.length();
                    float nv = len < 0.0001 ? 1f : (float) Math.abs(dir.dot(view) / len);
                    // Facing the camera head-on gives 0.18; seen edge-on the shell is at full
                    // strength.
                    float fres = 0.18f + 0.82f * (1f - nv) * (1f - nv);
                    int idx = iy * (slices + 1) + ix;
                    pts[idx] = p;
                    al[idx] = (0.75f + 0.25f * rip) * fres;
                }
            }
            RonovaGfx.add();
            RonovaGfx.rgba(1f, 0.12f + 0.55f * b, 0.08f + 0.45f * b, Math.min(1f, a));
            RonovaGfx.hdr(1.6f + 2f * flare);
            for (int iy = 0; iy < stacks; iy++)
                for (int ix = 0; ix < slices; ix++)
                {
                    int i0 = iy * (slices + 1) + ix;
                    int i1 = i0 + 1;
                    int i2 = i0 + slices + 2;
                    // i0 and i1 are neighbours in one row, i3 and i2 the same in the next; with 56
                    // slices the row stride is 57.
                    int i3 = i0 + slices + 1;
                    RonovaGfx.quad(pts[i3], pts[i2], pts[i1], pts[i0], FLAT, 0f, 0f, 1f, 1f, al[i3], al[i2], al[i1], al[i0]);
                }
        }
    }

    /** A misty wall standing on the wavefront. */
    private static void frontWall(Vec3 o, float fr, float w, float lod)
    {
        // 96 segments at high lod, 56 at low.
        int segs = lod > 0.6f ? 96 : 56;
        // Height grows with the front, e.g. 5.1 blocks at a 40-block front.
        float hgt = 3.5f + fr * 0.04f;
        for (int i = 0; i < segs; i++)
        {
            double a0 = i * Math.PI * 2 / segs, a1 = (i + 1) * Math.PI * 2 / segs;
            Vec3 p0 = o.add(Math.cos(a0) * fr, 0, Math.sin(a0) * fr);
            Vec3 p1 = o.add(Math.cos(a1) * fr, 0, Math.sin(a1) * fr);
            // Segments starting more than 160 blocks from the camera are skipped.
            if (RonovaGfx.camera.distanceToSqr(p0) > 25600.0) continue;
            // The mist texture repeats every 8 segments.
            float s0 = i % 8 / 8f, s1 = (i % 8 + 1) / 8f;
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x3A0006, 0.45f);
            // Alpha is 1 at the ground and 0 at the top, so the wall fades upward.
            RonovaGfx.quad(p0, p1, p1.add(0, hgt * 0.7, 0), p0.add(0, hgt * 0.7, 0), RonovaAtlas.MIST,
                s0, 0f, s1, 1f, 1f, 1f, 0f, 0f);
            RonovaGfx.add();
            RonovaGfx.rgba(1f, 0.14f, 0.12f, 0.8f);
            RonovaGfx.hdr(2.4f);
            // Only the glow layer scrolls: (w·0.3) % 1 is computed first, then added to u.
            RonovaGfx.quad(p0, p1, p1.add(0, hgt, 0), p0.add(0, hgt, 0), RonovaAtlas.MIST,
                s0 + w * 0.3f % 1f, 0f, s1 + w * 0.3f % 1f, 1f, 1f, 1f, 0f, 0f);
        }
    }

    /** A flat ring on the ground from r0 to r1, with alpha a0 inside and a1 outside. */
    private static void groundRing(Vec3 c, float r0, float r1, int segs, RonovaRegion region, float a0, float a1)
    {
        // A ring thinner than 0.05 outside is not drawn.
        if (r1 <= 0.05f) return;
        for (int i = 0; i < segs; i++)
        {
            double t0 = i * Math.PI * 2 / segs, t1 = (i + 1) * Math.PI * 2 / segs;
            Vec3 o0 = c.add(Math.cos(t0) * r1, 0, Math.sin(t0) * r1);
            Vec3 o1 = c.add(Math.cos(t1) * r1, 0, Math.sin(t1) * r1);
            // skip segments far from the camera
            if (RonovaGfx.camera.distanceToSqr(o0) > 25600.0
                && RonovaGfx.camera.distanceToSqr(c) > (r1 + 160f) * (r1 + 160f)) continue;
            // Always skips segments whose two outer points are both beyond 170 blocks.
            if (RonovaGfx.camera.distanceToSqr(o0) > 28900.0 && RonovaGfx.camera.distanceToSqr(o1) > 28900.0) continue;
            Vec3 i0 = c.add(Math.cos(t0) * r0, 0, Math.sin(t0) * r0);
            Vec3 i1 = c.add(Math.cos(t1) * r0, 0, Math.sin(t1) * r0);
            RonovaGfx.quad(i0, i1, o1, o0, region, 0f, 1f, 1f, 0f, a0, a0, a1, a1);
        }
    }

    /** The ornament drawn over the block faces the wave has passed. */
    private static void faces(RonovaVisual v, float w)
    {
        if (v.surfaces.isEmpty()) return;
        float life = faceLife(v);
        // Per-frame cap: 2600 times the budget, at least 650.
        int cap = (int) (2600f * Math.max(0.25f, RonovaGfx.budget()));
        int drawn = 0;
        for (Object obj : v.surfaces.values())
        {
            if (drawn >= cap) break;
            // Entries not stored as float[] are skipped.
            if (!(obj instanceof float[] f)) continue;
            float ta = w - f[4];
            // Only faces the front reached less than one life ago are drawn.
            if (ta < 0 || ta > life) continue;
            double dx = f[0] + 0.5 - RonovaGfx.camera.x, dz = f[2] + 0.5 - RonovaGfx.camera.z;
            double dxz = Math.sqrt(dx * dx + dz * dz);
            // Fades in over 0.12 s, fades out over the last 55% of its life, and fades between
            // 44.8 and 64 blocks from the camera horizontally.
            float a = RonovaGfx.smooth(ta / 0.12f)
                * (1f - RonovaGfx.smooth((ta - 0.45f * life) / (0.55f * life)))
                * (1f - RonovaGfx.smooth((dxz - 44.8) / 19.2));
            if (a < 0.01f) continue;
            // f holds { x, y, z, dir, born }; born is in wave time.
            int x = (int) f[0], y = (int) f[1], z = (int) f[2], dir = (int) f[3];
            // the tile continues across neighbouring blocks, repeating every 9
            float ox = Math.floorMod(x, 9), oy = Math.floorMod(y, 9), oz = Math.floorMod(z, 9);
            // Neighbouring faces wobble together with a small offset of at most ±0.05 in the
            // texture.
            float ju = 0.05f * sin(4f * ta + 0.5 * x + 0.35 * z + 0.2 * y);
            float jv = 0.05f * cos(3.5 * ta + 0.5 * z - 0.25 * x + 0.3 * y);
            // The quad is lifted 0.012 off the block face so it draws in front of the block.
            double e = 0.012;
            Vec3 a0, b0, c0, d0;
            float[] st;
            // 0 is the top face, 1 −Z, 2 +Z, 3 −X, and the rest +X, matching how tick picks the
            // neighbour for each.
            switch (dir)
            {
                case 0:
                    a0 = new Vec3(x, y + 1 + e, z);
                    b0 = new Vec3(x + 1, y + 1 + e, z);
                    c0 = new Vec3(x + 1, y + 1 + e, z + 1);
                    d0 = new Vec3(x, y + 1 + e, z + 1);
                    st = new float[] { ox / 9f, oz / 9f, (ox + 1f) / 9f, oz / 9f, (ox + 1f) / 9f,
                        (oz + 1f) / 9f, ox / 9f, (oz + 1f) / 9f };
                    break;
                case 1:
                    a0 = new Vec3(x, y, z - e);
                    b0 = new Vec3(x + 1, y, z - e);
                    c0 = new Vec3(x + 1, y + 1, z - e);
                    d0 = new Vec3(x, y + 1, z - e);
                    st = new float[] { ox / 9f, -oy / 9f, (ox + 1f) / 9f, -oy / 9f, (ox + 1f) / 9f,
                        -(oy + 1f) / 9f, ox / 9f, -(oy + 1f) / 9f };
                    break;
                case 2:
                    a0 = new Vec3(x, y, z + 1 + e);
                    b0 = new Vec3(x + 1, y, z + 1 + e);
                    c0 = new Vec3(x + 1, y + 1, z + 1 + e);
                    d0 = new Vec3(x, y + 1, z + 1 + e);
                    st = new float[] { -ox / 9f, -oy / 9f, -(ox + 1f) / 9f, -oy / 9f,
                        -(ox + 1f) / 9f, -(oy + 1f) / 9f, -ox / 9f, -(oy + 1f) / 9f };
                    break;
                case 3:
                    a0 = new Vec3(x - e, y, z);
                    b0 = new Vec3(x - e, y, z + 1);
                    c0 = new Vec3(x - e, y + 1, z + 1);
                    d0 = new Vec3(x - e, y + 1, z);
                    st = new float[] { -oz / 9f, -oy / 9f, -(oz + 1f) / 9f, -oy / 9f,
                        -(oz + 1f) / 9f, -(oy + 1f) / 9f, -oz / 9f, -(oy + 1f) / 9f };
                    break;
                default:
                    a0 = new Vec3(x + 1 + e, y, z);
                    b0 = new Vec3(x + 1 + e, y, z + 1);
                    c0 = new Vec3(x + 1 + e, y + 1, z + 1);
                    d0 = new Vec3(x + 1 + e, y + 1, z);
                    st = new float[] { oz / 9f, -oy / 9f, (oz + 1f) / 9f, -oy / 9f, (oz + 1f) / 9f,
                        -(oy + 1f) / 9f, oz / 9f, -(oy + 1f) / 9f };
                    break;
            }
            // Adds the shared wobble and a shift of one whole tile to every u and v.
            for (int k = 0; k < 8; k += 2)
            {
                st[k] += ju + 1f;
                st[k + 1] += jv + 1f;
            }
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x3A0006, 0.6f * a);
            RonovaGfx.quadUv(a0, b0, c0, d0, RonovaAtlas.ORNAMENT_TILE, st, 1f, 1f, 1f, 1f);
            RonovaGfx.add();
            RonovaGfx.rgba(1f, 0.16f, 0.18f, 0.7f * a);
            RonovaGfx.hdr(2.2f);
            RonovaGfx.quadUv(a0, b0, c0, d0, RonovaAtlas.ORNAMENT_TILE, st, 1f, 1f, 1f, 1f);
            // Only drawn faces count toward the cap.
            drawn++;
        }
    }

    // ======================================================================= the aftermath ==

    /** Falling ash and rising embers around the camera, and red haze over the field. */
    private static void aftermath(RonovaVisual v, float t, float lod, float fade)
    {
        float S = strike(v), R = radius(v);
        // Fades in over 1.5 s from 0.4 s after the strike.
        float k = RonovaGfx.smooth((t - S - 0.4f) / 1.5f) * fade;
        if (k <= 0.003f) return;
        Vec3 o = v.fx.origin();
        long seed = v.seed();
        double dx = RonovaGfx.camera.x - o.x, dz = RonovaGfx.camera.z - o.z;
        // Ash and embers are drawn only while the camera is within R + 24 of the origin
        // horizontally.
        if (dx * dx + dz * dz < (R + 24f) * (R + 24f))
        {
            // particles wrap around a box of 2W centred on the camera
            float W = 22f;
            // Up to 240 particles, scaled by lod and the fade-in.
            int n = (int) (240f * lod * k);
            for (int i = 0; i < n; i++)
            {
                float hx = RonovaGfx.hash(seed, 5000 + i), hy = RonovaGfx.hash(seed, 5100 + i);
                float hz = RonovaGfx.hash(seed, 5200 + i);
                float fall = 0.6f + 0.8f * RonovaGfx.hash(seed, 5300 + i);
                // Every fifth particle is an ember that rises; the rest are ash that falls.
                boolean ember = i % 5 == 0;
                // Positions wrap within a 44-block box round the camera on a 1/64-block grid:
                // floorMod keeps each one inside the box as the camera moves, so particles never
                // run out.
                double x = Math.floorMod((long) Math.floor((hx * 2f * W + t * 0.4f - RonovaGfx.camera.x) * 64.0),
                    (long) (2f * W * 64f)) / 64.0 + RonovaGfx.camera.x - W;
                double z = Math.floorMod((long) Math.floor((hz * 2f * W + t * 0.25f - RonovaGfx.camera.z) * 64.0),
                    (long) (2f * W * 64f)) / 64.0 + RonovaGfx.camera.z - W;
                // Height wraps over 1280/64 = 20 blocks, from 8 below the camera to 12 above.
                double y = RonovaGfx.camera.y - 8.0 + Math.floorMod((long) Math.floor(((ember ? 1 : -1) * t * fall
                    + hy * 20f) * 64f), 1280L) / 64.0;
                Vec3 p = new Vec3(x + 0.3 * Math.sin(t * 1.3 + i), y, z + 0.3 * Math.cos(t * 1.1 + i));
                // edge is 1 two blocks above the camera and 0 at both ends of that range, so
                // wrapped particles appear and vanish faintly.
                float edge = (float) (1.0 - Math.abs(y - RonovaGfx.camera.y - 2.0) / 10.0);
                if (edge <= 0) continue;
                if (ember)
                {
                    RonovaGfx.add();
                    RonovaGfx.rgba(1f, 0.25f, 0.15f, 0.9f * k * edge);
                    RonovaGfx.hdr(3f);
                    RonovaGfx.billboard(p, 0.07f + 0.05f * hy, RonovaAtlas.EMBER, t * 3f + i);
                }
                else
                {
                    RonovaGfx.alpha();
                    RonovaGfx.rgba(0.09f, 0.065f, 0.07f, 0.85f * k * edge);
                    RonovaGfx.billboard(p, 0.08f + 0.09f * hy, RonovaAtlas.EMBER, t * (hx - 0.5f) * 4f + i);
                }
            }
        }
        // Red haze puffs lie within min(R, 40) of the origin and turn slowly with time.
        int nh = (int) (16f * lod);
        float hr = Math.min(R, 40f);
        for (int i = 0; i < nh; i++)
        {
            float a = RonovaGfx.hash(seed, 5400 + i) * 6.283f + t * 0.02f;
            float r = hr * (0.2f + 0.8f * RonovaGfx.hash(seed, 5500 + i));
            Vec3 p = o.add(Math.cos(a) * r, 1.2 + RonovaGfx.hash(seed, 5600 + i) * 2f, Math.sin(a) * r);
            // Haze more than 120 blocks from the camera is skipped.
            if (RonovaGfx.camera.distanceToSqr(p) > 14400.0) continue;
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x3A0006, 0.22f * k);
            RonovaGfx.billboard(p, 9f + 6f * RonovaGfx.hash(seed, 5700 + i), RonovaAtlas.SOFT, 0);
            RonovaGfx.add();
            RonovaGfx.rgba(0.6f, 0.03f, 0.05f, 0.12f * k);
            RonovaGfx.hdr(1.4f);
            RonovaGfx.billboard(p.add(0, -0.6, 0), 12f, 4f, RonovaAtlas.MIST, 0);
        }
    }

    // ======================================================================= the face scan ==

    /** Drops expired faces and marks the exposed block faces that the front crossed since the
     *  last tick, within FACE_RANGE of the viewer. */
    public static void tick(RonovaVisual v, Vec3 viewer)
    {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || viewer == null) return;
        State st = state(v);
        // Age from game ticks, independent of the frame's age.
        float t = (level.getGameTime() - v.born) / 20f;
        float w = t - strike(v);
        float life = faceLife(v);
        // Drops entries that are not float[] or are more than life + 0.1 s past their born time.
        if (!v.surfaces.isEmpty())
            v.surfaces.values().removeIf(obj -> !(obj instanceof float[] f) || w - f[4] > life + 0.1f);
        // Nothing is scanned before the strike.
        if (w < 0) return;
        float R = radius(v), vm = vmax(v);
        float fr = Math.min(R, front(w, vm));
        // Once the front has reached the rim, no further scans run.
        if (st.lastFront >= R - 0.01f) return;
        // The first scan covers 2 blocks behind the front; later ones start 0.5 behind the last
        // front, or 2 behind the current one if that lies further back. Last 10, now 14: min(12,
        // 9.5) = 9.5.
        float inner = st.lastFront < 0 ? Math.max(0.5f, fr - 2f)
            : Math.max(0.5f, Math.min(fr - 2f, st.lastFront - 0.5f));
        // Set before scanning, so columns left out by an early return below are not revisited.
        st.lastFront = fr;
        Vec3 o = v.fx.origin();
        int vx = Mth.floor(viewer.x), vz = Mth.floor(viewer.z), cy = Mth.floor(o.y);
        // The box is the front's circle clipped to FACE_RANGE round the viewer.
        int x0 = Math.max(vx - FACE_RANGE, Mth.floor(o.x - fr - 1.0));
        int x1 = Math.min(vx + FACE_RANGE, Mth.floor(o.x + fr + 1.0));
        int z0 = Math.max(vz - FACE_RANGE, Mth.floor(o.z - fr - 1.0));
        int z1 = Math.min(vz + FACE_RANGE, Mth.floor(o.z + fr + 1.0));
        // The column cache lives for one tick; neighbour lookups reuse it.
        Map<Long, Integer> masks = new HashMap<>();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++)
        {
            double dx = x + 0.5 - o.x, dz = z + 0.5 - o.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            // Only columns in the ring between inner and the front, and within the viewer's
            // circle, are scanned.
            if (d < inner || d > fr || (x - vx) * (x - vx) + (z - vz) * (z - vz) > FACE_RANGE * FACE_RANGE) continue;
            if (v.surfaces.size() >= FACE_CAP) return;
            // A null means an unloaded chunk or a spent cache, and ends this tick's scan.
            Integer mk = mask(level, masks, m, x, z, cy);
            if (mk == null) return;
            if (mk.intValue() == 0) continue;
            // Back-dates the column to when the front crossed it, assuming top speed: 3 blocks
            // behind a front moving at 18.8 gives w − 0.16.
            float born = w - (fr - (float) d) / vm; // when the front crossed this column
            // Neighbour masks may be null at a chunk edge or a spent cache; then that side gets no
            // face.
            Integer n = mask(level, masks, m, x, z - 1, cy);
            Integer s = mask(level, masks, m, x, z + 1, cy);
            Integer we = mask(level, masks, m, x - 1, z, cy);
            Integer e = mask(level, masks, m, x + 1, z, cy);
            // Bits 0 to 24 only, since the top test reads bit j + 1 and the mask holds 26 bits.
            for (int j = 0; j < 25; j++)
            {
                if ((mk.intValue() >> j & 1) == 0) continue;
                int y = cy - 12 + j;
                // A solid block with a non-solid block above gets a top face.
                if ((mk.intValue() >> j + 1 & 1) == 0) face(v, st, x, y, z, 0, born);
                if (n != null && (n.intValue() >> j & 1) == 0) face(v, st, x, y, z, 1, born);
                if (s != null && (s.intValue() >> j & 1) == 0) face(v, st, x, y, z, 2, born);
                if (we != null && (we.intValue() >> j & 1) == 0) face(v, st, x, y, z, 3, born);
                if (e != null && (e.intValue() >> j & 1) == 0) face(v, st, x, y, z, 4, born);
            }
        }
    }

    /** Solid blocks of column (x, z) from cy − 12 to cy + 13 as bits, or null when the chunk is
     *  missing or the scan budget is spent. */
    private static Integer mask(ClientLevel level, Map<Long, Integer> masks, BlockPos.MutableBlockPos m, int x, int z,
        int cy)
    {
        // x fills the high 32 bits and z the low 32, so each column has its own key.
        long key = ((long) x << 32) ^ (z & 0xffffffffL);
        Integer cached = masks.get(key);
        if (cached != null) return cached;
        // Missing chunks give null and are not cached, so they are checked again.
        if (masks.size() >= MASK_CAP || !level.hasChunk(x >> 4, z >> 4)) return null;
        int bits = 0;
        // 26 blocks from 12 below the origin's height to 13 above; bit j is block cy − 12 + j.
        for (int j = 0; j < 26; j++)
        {
            m.set(x, cy - 12 + j, z);
            if (level.getBlockState(m).isSolidRender(level, m)) bits |= 1 << j;
        }
        masks.put(key, bits);
        return bits;
    }

    /** Records one exposed face; a few side faces also get a wall watcher, kept apart. */
    private static void face(RonovaVisual v, State st, int x, int y, int z, int dir, float born)
    {
        if (v.surfaces.size() >= FACE_CAP) return;
        // Five keys per block position, one per direction 0–4.
        long key = BlockPos.asLong(x, y, z) * 5L + dir;
        // A face already recorded keeps its first born time.
        if (v.surfaces.containsKey(key)) return;
        v.surfaces.put(key, new float[] { x, y, z, dir, born });
        // About 2.5% of side faces, by a hash of the seed and key, may get a watcher while fewer
        // than 40 exist.
        if (dir != 0 && st.walls.size() < WALL_CAP && RonovaGfx.hash(v.seed() ^ key, 77) < 0.025f)
        {
            for (float[] e : st.walls)
                if (Math.abs(e[0] - x) + Math.abs(e[1] - y) + Math.abs(e[2] - z) < 3f) return;
            st.walls.add(new float[] { x, y, z, dir, born });
        }
    }
}
