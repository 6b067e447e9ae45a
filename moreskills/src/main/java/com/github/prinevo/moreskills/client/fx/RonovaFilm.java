/*
 * Works out everything a client needs to play the Ronova cinematic films: whether a film may start
 * for a viewer, how long it lasts, when its decisive beat lands, the letterbox and shake amounts,
 * and the camera pose at each moment. Every query takes an int film kind and a time in seconds
 * since the film began, and switches on the kind. The pose method lays each film out from a Shot
 * (caster position, facing, optional focus, radius). It walks a chain of time segments, each
 * easing a local progress from 0 to 1, and ends in a Pose built by look. The shake, the slay time
 * and the strike-wave camera ride all use the same wave model from front and reach, so they stay
 * in step.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.handler.ronova.RonovaTimeline;

import net.minecraft.world.phys.Vec3;

/**
 * Camera paths, timing curves and shake envelopes for the Ronova cinematic films.
 */
public final class RonovaFilm {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private RonovaFilm() {
    }

    /**
     * Film kind ids used as the kind argument throughout; strike also switches on bare ints that
     * have no name here.
     */
    public static final int FINALITY = 0;
    public static final int SACRIFICE = 30;
    public static final int DOMAIN = 6;
    public static final int ARRIVAL = 36;
    public static final int GATE = 7;
    public static final int SOUL = 21;
    public static final int VANISH = 15;
    public static final int RETURN = 45;
    public static final int CHAINS = 105;
    public static final int COPIES = 106;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Time of the decisive beat used by {@link #impact}. -1 for kinds without one. */
    public static float strike(int kind) {
        // Only impact reads these times. filmStrike holds the times used by shake, slay and pose,
        // and the two tables differ: here SACRIFICE, ARRIVAL, RETURN, CHAINS and COPIES fall to
        // the 0.09 default.
        return switch (kind) {
            case FINALITY -> 8.0f;
            case 1 -> 0.0f;
            case 2, 8, 17, 22 -> -1.0f;
            case 5 -> 0.35f;
            case DOMAIN -> 4.5f;
            case GATE -> 5.0f;
            case 13 -> 0.22f;
            case VANISH -> 0.32f;
            case 18 -> 0.0f;
            case 19 -> 0.05f;
            case 20 -> 0.95f;
            case SOUL -> 2.0f;
            default -> 0.09f;
        };
    }

    /** Time of the decisive beat inside the film, in seconds - where {@link #shake} fires its main hit. */
    public static float filmStrike(int kind) {
        return switch (kind) {
            // RonovaTimeline gives the time in ticks; dividing by 20 turns it into seconds, the
            // unit every curve here uses.
            case FINALITY -> RonovaTimeline.finalityStrike(false) / 20f;
            case SACRIFICE -> RonovaTimeline.finalityStrike(true) / 20f;
            case GATE -> 5f;
            case DOMAIN -> 4.5f;
            case SOUL -> 2f;
            case VANISH -> 0.32f;
            case RETURN -> 0.9f;
            case ARRIVAL -> 0.2f;
            case CHAINS -> 0.5f;
            case COPIES -> 0.6f;
            default -> 0f;
        };
    }

    /** Seconds. */
    public static float length(int kind) {
        return switch (kind) {
            // A length of 0 (the default) marks a kind as having no film; canStartFilm and bars
            // both treat it that way.
            case FINALITY -> RonovaTimeline.finalityFilm(false) / 20f;
            case SACRIFICE -> RonovaTimeline.finalityFilm(true) / 20f;
            case DOMAIN -> 7.0f;
            case ARRIVAL -> 3.2f;
            case GATE -> 8.0f;
            case SOUL -> 5.0f;
            case VANISH -> 2.5f;
            case RETURN -> 2.5f;
            case CHAINS -> 2.5f;
            case COPIES -> 3.5f;
            default -> 0f;
        };
    }

    /** Films shown only to their owner. */
    public static boolean ownerOnly(int kind) {
        return kind == VANISH || kind == RETURN || kind == CHAINS || kind == COPIES;
    }

    /**
     * Decides whether a new film replaces what the viewer is watching. currentAge below 0 or past
     * the current film's length means nothing is playing. Example: the viewer's film is 0.5 s in
     * and another caster's film arrives, so the currentOwner == viewer rule refuses it. With the
     * roles swapped, the viewer's own film wins at once.
     */
    public static boolean canStartFilm(int kind, int owner, int viewer, double distanceSquared, double range,
                                       int currentKind, int currentOwner, double currentAge) {
        if (length(kind) <= 0f) return false;
        if (ownerOnly(kind) && owner != viewer) return false;
        // Films from other casters only play within range; range is squared so it compares with
        // the squared distance without a square root.
        if (owner != viewer && distanceSquared > range * range) return false;
        if (currentAge < 0d || currentAge > length(currentKind)) return true;
        // The same film from the same owner is already running.
        if (kind == currentKind && owner == currentOwner) return false;
        // Another caster's film may not replace one the viewer owns.
        if (currentOwner == viewer && owner != viewer) return false;
        // The viewer's own film takes over another caster's; otherwise wait until the current one is a second in.
        return (owner == viewer && currentOwner != viewer) || currentAge > 1d;
    }

    // ---------- timing curves ----------

    public static float smooth(double unit) {
        // Clamped smoothstep 3u²−2u³: 0 below 0, 1 above 1, 0.5 at 0.5, with zero slope at both
        // ends so segments join without a jolt.
        unit = Math.max(0.0, Math.min(1.0, unit));
        return (float) (unit * unit * (3 - 2 * unit));
    }

    public static float window(double t, double inStart, double inEnd, double outRamp) {
        // Rises over [inStart, inStart+outRamp] and falls over [inEnd−outRamp, inEnd]. Example
        // with inStart 0, inEnd 8, outRamp 0.35: t 0.175 gives smooth(0.5)·(1−0) = 0.5, and t
        // 7.825 gives 1·(1−0.5) = 0.5.
        return smooth((t - inStart) / outRamp) * (1f - smooth((t - inEnd + outRamp) / outRamp));
    }

    static float easeOut(double unit) {
        unit = Math.max(0.0, Math.min(1.0, unit));
        // Cubic ease-out: fast start, slowing to rest at 1; input clamped to [0,1].
        return (float) (1.0 - Math.pow(1.0 - unit, 3.0));
    }

    static float easeIn(double unit) {
        unit = Math.max(0.0, Math.min(1.0, unit));
        // Cubic ease-in: slow start, fastest at 1.
        return (float) (unit * unit * unit);
    }

    static float easeInOut(double unit) {
        unit = Math.max(0.0, Math.min(1.0, unit));
        // Cubic ease-in at half speed for the first half, mirrored ease-out for the second; both
        // halves give 0.5 at u = 0.5.
        return (float) (unit < 0.5 ? 4.0 * unit * unit * unit : 1.0 - Math.pow(-2.0 * unit + 2.0, 3.0) / 2.0);
    }

    /** Full at the given time, decaying to zero over the width - the hit shake's shape. */
    public static float punch(double t, double at, double width) {
        // Zero before at and from at+width on, so a punch contributes only inside its own window.
        if (t < at || t >= at + width) return 0f;
        return 1f - smooth((t - at) / width);
    }

    /** 1 at the moment of {@link #strike(int)}, fading to 0 over 0.18 s; always 0 for Finality and strikeless kinds. */
    public static float impact(int kind, double t) {
        float st = strike(kind);
        // Finality is excluded even though its strike time is 8.0; only the negative times mark
        // kinds without a beat.
        if (kind == FINALITY || st < 0f) return 0f;
        double k = t - st;
        // Linear fade over 0.18 s. Example: kind 5 has its strike at 0.35, so t 0.44 gives k 0.09
        // and 1 − 0.09/0.18 = 0.5.
        return (k >= 0.0 && k < 0.18) ? 1f - (float) k / 0.18f : 0f;
    }

    /** Letterbox amount: eases in at the start and out at the end of the film. */
    public static float bars(int kind, double t) {
        float len = length(kind);
        // Kinds without a film show no bars instead of passing a zero-length window.
        if (len == 0) return 0f;
        return window(t, 0, len, 0.35);
    }

    /**
     * Distance covered by the strike wave's leading edge after t seconds: it accelerates for the first
     * 1.2 s (v·t²/2.4, reaching 0.6·v) and then moves at constant speed v.
     */
    static float front(double t, double v) {
        // Both pieces give 0.6·v at t = 1.2, and the speed v·t/1.2 reaches v there, so position
        // and speed are continuous.
        return (float) (t <= 0 ? 0 : t < 1.2 ? v * t * t / 2.4 : v * (t - 0.6));
    }

    /** Time at which {@link #front} covers the radius, with the wave speed 10 + 0.22·radius. */
    static float reach(float radius) {
        float v = 10f + 0.22f * radius;
        // Inverse of front: if the radius lies inside the 0.6·v acceleration span, solve v·t²/2.4
        // = radius; otherwise use the constant-speed part. Radius 4 gives v 10.88, within 6.528,
        // so sqrt(2.4·4/10.88) ≈ 0.94 s. Radius 20 gives v 14.4, so 20/14.4 + 0.6 ≈ 1.99 s.
        return radius <= 0.6f * v ? (float) Math.sqrt(2.4f * radius / v) : radius / v + 0.6f;
    }

    /** Film time at which the strike wave reaches the radius (clamped to 4..128), plus a small margin. */
    public static float slay(int kind, float radius) {
        // Example: DOMAIN with radius 20 gives 4.5 + 1.99 + 0.07 ≈ 6.56 s. Radii beyond the clamp
        // use the 4 or 128 timing.
        return filmStrike(kind) + reach(Math.max(4f, Math.min(128f, radius))) + 0.07f;
    }

    /** The additive camera shake envelope for one film at time t. */
    public static float shake(int kind, double t, float radius) {
        float s = filmStrike(kind);
        // Each film sums a build-up ramp that ends at or before the strike, a main punch at the
        // strike, and smaller punches at fixed film times. Finality and Sacrifice add one more
        // when the wave reaches the radius. Moving a beat in pose means moving the matching punch
        // here.
        return switch (kind) {
            case FINALITY -> ramp(t, 5.6, s, 0.35f) + punch(t, s, 0.8) * 1.6f
                    + punch(t, 0.45, 0.35) * 0.5f
                    + punch(t, 5.0, 0.3) * 0.6f
                    + punch(t, slay(kind, radius), 0.6) * 0.9f;
            // ramp returns its peak exactly at t == b; the (t < 3.6) factor removes that single
            // sample so the build-up drops to zero at 3.6.
            case DOMAIN -> ramp(t, 1.8, 3.6, 0.35f) * (t < 3.6 ? 1 : 0)
                    + punch(t, 4.0, 0.2) * 0.5f
                    + punch(t, s, 0.7) * 1.4f;
            case GATE -> ramp(t, 3.0, 4.3, 0.15f) * (t < 4.3 ? 1 : 0)
                    + punch(t, 4.8, 0.4) * 0.6f
                    + punch(t, s, 0.5) * 0.8f;
            case VANISH -> punch(t, 0.3, 0.3) * 0.4f;
            case SOUL -> punch(t, s, 0.5) * 0.8f
                    + punch(t, 4.45, 0.4) * 0.7f;
            case SACRIFICE -> ramp(t, 7.0, s, 0.5f) + punch(t, s, 1.0) * 1.8f
                    + punch(t, 0.45, 0.35) * 0.5f
                    + punch(t, 6.4, 0.3) * 0.7f
                    + punch(t, slay(kind, radius), 0.6) * 1.0f;
            case ARRIVAL -> punch(t, 0.2, 0.5) * 0.5f;
            case RETURN -> punch(t, 0.9, 0.3) * 0.4f;
            case CHAINS -> punch(t, 0.5, 0.4) * 0.6f;
            case COPIES -> punch(t, 0.6, 0.4) * 0.5f;
            default -> 0f;
        };
    }

    /**
     * Smoothstep from 0 at a to peak at b, zero outside. The 0.01 floor avoids dividing by zero
     * when a equals b, and then only t == a passes and yields 0.
     */
    private static float ramp(double t, double a, double b, float peak) {
        if (t < a || t > b) return 0f;
        return peak * smooth((t - a) / Math.max(0.01, b - a));
    }

    // ---------- rig ----------

    static Vec3 right(Vec3 forward) {
        // Turns a horizontal direction 90° about the vertical and drops y. Example: (1,0,0) gives
        // (0,0,1). orbit with +90° gives the same result, so positive degrees turn toward this
        // side.
        return new Vec3(-forward.z, 0, forward.x);
    }

    /** A point relative to the shot: distance ahead, sideways, and height. */
    static Vec3 at(RonovaFilm.Shot camera, double ahead, double side, double up) {
        Vec3 r = right(camera.f);
        // Only the x and z of the facing are used and up is added as a plain height, so the facing
        // is expected to be a horizontal unit vector.
        return camera.p.add(camera.f.x * ahead + r.x * side, up, camera.f.z * ahead + r.z * side);
    }

    static Vec3 mix(Vec3 a, Vec3 b, double t) {
        // Linear interpolation; t beyond [0,1] extrapolates, because nothing clamps it.
        return a.add(b.subtract(a).scale(t));
    }

    static float lerp(float a, float b, double t) {
        return (float) (a + (b - a) * t);
    }

    /** A point on a circle around the centre, rotated from the given direction by the given degrees. */
    static Vec3 orbit(Vec3 caster, Vec3 forward, double degrees, double radius, double height) {
        // Rotates the facing's horizontal part about the vertical and scales it by radius.
        // Example: forward (0,0,1) at 90° gives (−1,0,0). forward.y is ignored, and a non-unit
        // horizontal facing changes the real radius.
        double angle = Math.toRadians(degrees);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double x = forward.x * cos - forward.z * sin;
        double z = forward.z * cos + forward.x * sin;
        return caster.add(x * radius, height, z * radius);
    }

    static Vec3 flat(Vec3 v, Vec3 fallback) {
        Vec3 flat = new Vec3(v.x, 0, v.z);
        // Degenerate or non-finite horizontal directions use the fallback.
        if (flat.lengthSqr() < 1.0e-6 || !Double.isFinite(flat.x + flat.z)) return fallback;
        return flat.normalize();
    }

    /** The rift's position: above and behind the caster, farther for the sacrifice film. */
    static Vec3 rift(Shot camera, boolean sacrifice) {
        float scale = sacrifice ? 2.0f : 1.5f;
        // Example: without sacrifice the scale is 1.5, giving 14.5 up and 12 back along the
        // facing; with sacrifice it is 2.0, giving 18 up and 14 back.
        return camera.p.add(0, 4 + 7 * scale, 0).subtract(camera.f.scale(6 + 4 * scale));
    }

    // ---------- the films ----------

    public static Pose pose(int kind, double t, Shot c) {
        // Each case walks segments in time order and returns from the first whose end lies after
        // t. Each segment maps its own span to m in [0,1], so the divisor must equal the span's
        // length or the shot ends early or jumps.
        Vec3 chest = c.p.add(0, 1.5, 0);
        Vec3 P = c.p;
        float L = length(kind), S = filmStrike(kind);
        switch (kind) {
            case FINALITY, SACRIFICE -> {
                final boolean sac = kind == SACRIFICE;
                Vec3 E = rift(c, sac);
                // Twice the rift scale, so 3 for Finality and 4 for Sacrifice; for Finality ec is
                // 0.627 sideways and 0.3135 lower than the rift.
                float se = 2.0f * (sac ? 2.0f : 1.5f);
                // a point offset sideways and down from the rift
                Vec3 ec = E.add(right(c.f).scale(0.209 * se)).add(0, -0.1045 * se, 0);
                // Wave arrival time, which closes the strike segments and times the later punches.
                float sl = slay(kind, c.radius);

                if (t < 0.8) { double m = smooth(t / 0.8);                   // opening close-up on the caster
                    // Example: t 0.4 gives m 0.5, so the camera sits 5.0 ahead, 1.8 sideways and
                    // 1.1 up with roll −1. The punch at 0.45 has not begun, so the fov is 60.
                    return look(at(c, 5.5 - m, 1.8, 1.1), chest, (float) (-2 * m), 62 - 4 * (float) m - 6 * punch(t, 0.45, 0.35), chest); }
                if (!sac) {
                    if (t < 2.4) { double m = smooth((t - 0.8) / 1.6);
                        return look(at(c, 16.0, 0, 1.0 + 5.0 * m), E.add(0, 2, 0), (float) (1.5 * (1 - m)), 70, chest); }
                    if (t < 5.0) { double m = easeInOut((t - 2.4) / 2.6);
                        return look(orbit(P, c.f, 30 + 70 * m, 14, 4), mix(chest, E, 0.3),
                                (float) (2.0 * Math.sin(m * Math.PI)), lerp(70f, 74f, m), chest); }
                    if (t < 5.3) { double m = smooth((t - 5.0) / 0.3);
                        return look(ec.add(c.f.scale(6 - 1.5 * m)), ec, 0, 40 - 4 * (float) m, ec); }
                    if (t < 5.6) { double m = smooth((t - 5.3) / 0.3);
                        return look(at(c, 4.0 - 0.4 * m, 0.6, 1.6), chest, 0, 55, chest); }
                    // This segment spans 5.6 to S−0.4, which is S−6.0 long; the 0.1 floor keeps
                    // the division finite if the strike time came too early.
                    if (t < S - 0.4) { double m = smooth((t - 5.6) / Math.max(0.1, S - 6.0f));
                        return look(at(c, 0.6, 7.0 - 3.0 * m, 1.6), at(c, 0.5, 0, 1.4), (float) (-1.5 * m), lerp(60f, 52f, m), chest); }
                    if (t < S) { double m = easeIn((t - (S - 0.4)) / 0.4);       // push in just before the strike
                        return look(at(c, 2.4 - 0.6 * m, 0.5, 1.3 + 0.2 * m), at(c, 0.12, 0, 2.4), (float) (-6 * m), lerp(50f, 40f, m), chest); }
                    if (t < sl) { double m = easeOut((t - S) / Math.max(0.5, sl - S));  // pull up and back as the wave spreads
                        // The fov widens 70→78, with a 14-degree kick decaying over 0.55 s from
                        // the strike; the camera ends 10 back and 28 up.
                        return look(at(c, -4.0 - 6.0 * m, 0, 8.0 + 20.0 * m), at(c, 4.0 - 3.8 * m, 0, 0), (float) (3 * (1 - m)), lerp(70f, 78f, m) + 14 * punch(t, S, 0.55), chest); }
                    if (t < sl + 0.6) { double m = smooth((t - sl) / 0.6);
                        return look(at(c, 3.2 - 0.4 * m, 1.2, 0.5), at(c, 0, 0, 1.7), 0,
                                lerp(55f, 52f, m) + 6 * punch(t, sl, 0.3), chest); }
                    // The tail runs from sl+0.6 to the film length; the 0.1 floor covers a wave
                    // that arrives near the end.
                    double m = smooth((t - sl - 0.6) / Math.max(0.1, L - sl - 0.6));
                    return look(at(c, 10.0 + 4.0 * m, 0, 5.0 + 3.0 * m), mix(chest, E, 0.6), 0, 68, chest);
                }

                // Sacrifice's second shot starts at 0.8, where the shared opening close-up ends,
                // and holds 30 blocks ahead looking back at the rift.
                if (t < 3.0) { double m = smooth((t - 0.8) / 2.2);
                    return look(at(c, 30, 0, 2 + 8 * m), E.add(0, 2, 0), (float) (2 * (1 - m)), 72, chest); }

                // rising backwards over the caster while pitching down
                if (t < 6.4) { double m = easeInOut((t - 3.0) / 3.4);
                    double pitch = Math.toRadians(20 + 35 * m);
                    // Climbs from 6 back and 4 up to 35 back and 40 up. The target sits 30 blocks
                    // along a line pitched 20°→55° below the facing, so the view tilts down as it
                    // rises.
                    Vec3 pos = at(c, -6.0 - 29.0 * m, 0, 4.0 + 36.0 * m);
                    return look(pos, pos.add(c.f.scale(30 * Math.cos(pitch))).add(0, -30 * Math.sin(pitch), 0),
                            0, 74, chest); }
                if (t < 7.0) { double m = smooth((t - 6.4) / 0.6);
                    return look(at(c, 5.0 - 0.6 * m, 0, 1.6), chest, 0, 50, chest); }

                // Runs from 7.0 to S−0.2, so the span is S−7.2; orbit degrees go 0→180 to reach
                // the far side of the caster.
                if (t < S - 0.2) { double m = easeInOut((t - 7.0) / Math.max(0.1, S - 7.2));   // half orbit around the caster
                    return look(orbit(P, c.f, 180 * m, 5, 1.7), chest, (float) (3.0 * Math.sin(m * Math.PI)), lerp(52f, 46f, m), chest); }
                if (t < S) { double m = easeIn((t - (S - 0.2)) / 0.2);
                    return look(at(c, 2.2 - 0.4 * m, 0.5, 1.4), at(c, 0.12, 0, 2.4), (float) (-6 * m), lerp(48f, 40f, m), chest); }
                if (t < S + 1.2) { double m = smooth((t - S) / 1.2);
                    return look(at(c, 0.6 + 2.0 * m, 0, 1.6), at(c, 20, 0, 1.6),
                            0, 80 + 12 * punch(t, S, 0.6), chest); }

                // ride behind the strike wave's leading edge
                float vm = 10f + 0.22f * Math.max(4f, Math.min(128f, c.radius));   // the same speed formula as reach()
                // The front is capped at the caster's radius, so the camera stops at the edge
                // instead of following the model beyond it.
                double fr = Math.min(c.radius, front(t - S, vm));
                // The camera stays at least 2.6 ahead of the caster while the front is still
                // close, and 14 blocks ahead is the look target.
                Vec3 rideP = at(c, Math.max(2.6, fr - 6.0), 0, 3.0);
                Vec3 rideT = at(c, fr + 14.0, 0, 1.5);

                // sin(t·3) gives a ±2 degree roll wobble during the ride.
                if (t < sl - 0.6) { return look(rideP, rideT, (float) (2.0 * Math.sin(t * 3.0)), 80, chest); }
                // then climb to an overhead view of the caster
                Vec3 air = at(c, -12.0, 0, 50);
                if (t < sl) { double m = smooth((t - (sl - 0.6)) / 0.6);
                    // Blends both position and target over 0.6 s, so the ride hands over to the
                    // overhead climb without a cut.
                    return look(mix(rideP, at(c, -10.0, 0, 40), m), mix(rideT, P, m), 0, lerp(80f, 75f, m), chest); }
                double m = smooth((t - sl) / Math.max(0.1, L - sl));
                // The climb continues from 40 to 50 up over the rest of the film, with a fov kick
                // when the wave arrives.
                return look(mix(at(c, -10.0, 0, 40), air, m), P, 0, 75 + 6 * punch(t, sl, 0.4), chest);
            }
            case DOMAIN -> {
                Vec3 D = P.add(0, 15, 0);                    // 15 blocks above the caster
                if (t < 0.6) { double m = smooth(t / 0.6);
                    return look(at(c, 4.5 - m, 1.6 - 0.4 * m, 0.8 + 0.2 * m), chest, 0, 60 - 5 * (float) m, chest); }
                if (t < 1.8) { double m = smooth((t - 0.6) / 1.2);
                    return look(at(c, 10 + 6 * m, 1.5, 1 + 3 * m), mix(P.add(0, 2, 0), D, 0.5 + 0.2 * m), 0, 70, chest); }
                // Swings 20°→80° around the caster while the radius shrinks 24→18, looking at a
                // point 55% of the way up to D.
                if (t < 3.6) { double m = easeInOut((t - 1.8) / 1.8);
                    return look(orbit(P, c.f, 20 + 60 * m, 24 - 6 * m, 6), mix(P.add(0, 2, 0), D, 0.55),
                            (float) (2.0 * m), lerp(70f, 78f, m), chest); }
                if (t < S) { double m = easeIn((t - 3.6) / Math.max(0.1, S - 3.6));      // fly toward the point above
                    Vec3 from = at(c, 6, 0, 5);
                    // The end point lies 3 blocks short of D on the line from the start. The 0.8·m
                    // mix stops the camera at 80% of that path.
                    Vec3 to = D.add(from.subtract(D).normalize().scale(3.0));
                    return look(mix(from, to, 0.8 * m), D, (float) (8.0 * m), lerp(70f, 50f, m), D); }
                // The roll of 8 reached at the strike fades to 0 over 0.4 s, matching the 8·m of
                // the previous segment so the roll does not jump.
                double m = smooth((t - S) / Math.max(0.1, L - S));
                return look(at(c, 20 + 4 * m, 0, 6 + 2 * m), P.add(0, 3, 0),
                        8 * (1 - smooth((t - S) / 0.4)), 72 + 10 * punch(t, S, 0.5), chest);
            }
            case ARRIVAL -> {
                // orbit around the caster, descending during the first 0.9 s
                double m = easeInOut(t / L);
                // The height starts 10 blocks higher and settles to 3 by 0.9 s.
                double drop = 10f * (1f - smooth(t / 0.9));
                return look(orbit(P, c.f, 70 * m, 10 - 2 * m, 3.0 + drop),
                        chest, (float) (3.0 * (1 - m)), lerp(66f, 60f, m) + 6 * punch(t, 0.2, 0.5), chest);
            }
            case GATE -> {
                // the focus point, or 8 blocks ahead of the caster
                Vec3 Q = (c.focus == null) ? at(c, 8, 0, 0) : c.focus;
                // Horizontal unit direction from the focus back to the caster. If the focus is
                // straight above or below, the reversed facing is used.
                Vec3 toCaster = flat(P.subtract(Q), c.f.scale(-1));
                Vec3 qc = Q.add(0, 1.2, 0);
                if (t < 1.0) { double m = smooth(t);
                    return look(at(c, -2.6 + 0.4 * m, 0.9, 2.0), qc, 0, 55 - 3 * (float) m, chest); }
                if (t < 3.0) { double m = easeInOut((t - 1.0) / 2.0);
                    return look(orbit(P, c.f, 20 + 30 * m, 7, 2.2), at(c, -1.5, 0, 2.5), (float) (-2 * m), 62, chest); }
                // Moves from beside the caster to 4 blocks from the focus on the caster's side,
                // narrowing the fov 55→42.
                if (t < 4.3) { double m = smooth((t - 3.0) / 1.3);      // move over to the focus
                    return look(mix(at(c, 2.5, 0.8, 2.0), Q.add(toCaster.scale(4)).add(0, 1.8, 0), m),
                            Q.add(0, 1.3, 0), 0, lerp(55f, 42f, m), qc); }
                if (t < S) { double m = smooth((t - 4.3) / Math.max(0.1, S - 4.3));
                    return look(at(c, 3.5, 0.8, 0.6), chest.add(0, 0.3, 0), (float) (3 * m),
                            58 - 4 * (float) m + 8 * punch(t, 4.8, 0.3), chest); }
                if (t < S + 1.2) { double m = easeInOut((t - S) / 1.2);   // orbit the focus after the strike
                    // Orbits the focus starting from the caster's side, because orbit rotates from
                    // toCaster.
                    return look(orbit(Q, toCaster, 50 * m, 4.5, 1.4), qc, 0, 60 + 8 * punch(t, S, 0.4), qc); }
                // The fixed 1.8 s span equals the 8.0 s length minus S+1.2 = 6.2.
                double m = smooth((t - S - 1.2) / 1.8);
                return look(Q.add(toCaster.scale(3 + m)).add(0, 3 + 4 * m, 0), Q.add(0, 1, 0), 0, 64, qc);
            }
            case VANISH -> {
                // close on the caster, then pull up and away
                if (t < 0.4) { double m = smooth(t / 0.4);
                    return look(at(c, 3.0 - 0.5 * m, 0.6, 1.5), P.add(0, 1.4, 0), 0, 55 - 3 * (float) m, chest); }
                // The 2.1 s span takes the pull-back to the 2.5 s film end.
                double m = easeOut((t - 0.4) / 2.1);
                return look(at(c, 2.5 + 6.5 * m, 0.5 + 3.5 * m, 1.5 + 4.5 * m), P.add(0, 1.4 + 3.6 * m, 0),
                        (float) (4 * (1 - m)), lerp(60f, 70f, m), chest);
            }
            case SOUL -> {
                // When no focus is given, the fallback is 6 ahead and 4 above the caster.
                Vec3 G = (c.focus == null) ? at(c, 6, 0, 4) : c.focus;     // the focus point, or ahead and above
                Vec3 sc = P.add(0, 1.2, 0);
                if (t < 1.0) { double m = smooth(t);
                    return look(at(c, -3 + 0.5 * m, 0.8, 0.6 + 0.3 * m), G.add(0, 2, 0), 0, 72, sc); }
                if (t < 2.2) { double m = easeInOut((t - 1.0) / 1.2);
                    // The strike at 2.0 falls inside this 1.0–2.2 segment, so its fov kick is
                    // added here.
                    return look(mix(at(c, -2.5, 0.8, 0.9), mix(P, G, 0.35).add(0, 2.5, 0), m),
                            G.add(0, 2.5, 0), 0, lerp(70f, 60f, m) + 8 * punch(t, S, 0.35), sc); }
                if (t < 3.4) { double m = smooth((t - 2.2) / 1.2);    // looking back from the focus at the caster
                    // The anchor moves to the focus here and goes back to the caster for the last
                    // shot.
                    return look(G.subtract(c.f.scale(1.5 + m)).add(0, 4 + m, 0), P.add(0, 1, 0), 0, 66, G.add(0, 2, 0)); }
                // 3.4 + 1.6 ends this shot at the 5.0 s film length.
                double m = smooth((t - 3.4) / 1.6);
                return look(at(c, 3.0 - 0.8 * m, 0, 1.8 - 0.2 * m),
                        P.add(0, 1.5, 0), 0, 58 + 6 * punch(t, 4.45, 0.35), sc);
            }
            case RETURN -> {
                // swoop in from above to the caster over 1.2 s, then drift slightly
                double m = easeInOut(t / 1.2);
                // Zero until 1.2 s, because smooth clamps negative input; then over the last 1.3 s
                // it adds a 0.4 drift backward.
                double h = smooth((t - 1.2) / 1.3);
                return look(at(c, 8 - 5.0 * m - 0.4 * h, 3 - 2.4 * m, 5 - 3.5 * m),
                        P.add(0, 1.4, 0), 0, lerp(70f, 58f, m) + 6 * punch(t, 0.9, 0.3), chest);
            }
            case CHAINS -> {
                // the focus point, or 8 blocks ahead of the caster
                Vec3 Q = (c.focus == null) ? at(c, 8, 0, 0) : c.focus;
                Vec3 toCaster = flat(P.subtract(Q), c.f.scale(-1));
                // Sideways axis relative to the line from the focus to the caster, so the middle
                // shot frames both.
                Vec3 side = right(toCaster);
                Vec3 qc = Q.add(0, 1.0, 0);
                if (t < 0.5) { double m = smooth(t / 0.5);
                    return look(at(c, -2.5, 1.0, 1.2 + 0.2 * m), qc, 0, 60 - 4 * (float) m, chest); }
                if (t < 1.6) { double m = smooth((t - 0.5) / 1.1);
                    // 6 blocks to the side of the focus, one toward the caster, descending
                    return look(Q.add(side.scale(6)).add(toCaster).add(0, 4 - 2.5 * m, 0), Q.add(0, 0.8, 0), 0,
                            62 + 8 * punch(t, 0.5, 0.35), qc); }
                // The climb spans 1.6 to 2.5, the film's whole length.
                double m = smooth((t - 1.6) / 0.9);                         // climb above the focus
                return look(Q.add(toCaster.scale(2)).add(0, 6 + m, 0), Q, 0, 60, qc);
            }
            case COPIES -> {
                if (t < 0.6) { double m = smooth(t / 0.6);
                    return look(at(c, 2.5 - 0.4 * m, 0.8, 1.6), at(c, 0.5, 0, 1.5), 0, 55 - 4 * (float) m, chest); }
                if (t < 2.4) { double m = easeOut((t - 0.6) / 1.8);                   // pull back and up
                    return look(at(c, -3.0 - 5.0 * m, 0, 4.0 + 22.0 * m), P, (float) (5 * (1 - m)),
                            70 + 10 * (float) m + 8 * punch(t, 0.6, 0.3), chest); }
                // high orbit looking down on the caster
                double m = (t - 2.4) / 1.1;
                return look(orbit(P, c.f, 180 + 40 * m, 8, 26), P, 0, 80, chest);
            }
            default -> {
                // Fixed pose for kinds that have no film of their own.
                return look(at(c, -4, 2.5, 1.7), at(c, 2, 0, 3), 0, 70, chest);
            }
        }
    }

    private static Pose look(Vec3 p, Vec3 target, float roll, float fovDeg, Vec3 anchor) {
        double dx = target.x - p.x, dy = target.y - p.y, dz = target.z - p.z;
        // Converts degrees to a multiplier of 70 held between 0.3 and 1.6. Example: 70 gives 1.0,
        // 42 gives 0.6, and the widest kicked value, 92, gives about 1.31.
        float fov = Math.max(0.3f, Math.min(1.6f, fovDeg / 70f));
        // Yaw is 0 toward +z and −90 toward +x. The pitch comes out negative when the target is
        // higher. A 0.001 floor on the horizontal distance keeps the pitch finite for a target
        // straight above or below.
        return new Pose(p.x, p.y, p.z,
                (float) Math.toDegrees(Math.atan2(-dx, dz)),
                (float) -Math.toDegrees(Math.atan2(dy, Math.max(0.001, Math.hypot(dx, dz)))),
                roll, fov, anchor.x, anchor.y, anchor.z);
    }

    /** A world-space camera placement. */
    public record Pose(double x, double y, double z, float yaw, float pitch, float roll, float fov,
                       double ax, double ay, double az) {
        /**
         * Uses the camera position itself as the anchor.
         */
        public Pose(double x, double y, double z, float yaw, float pitch, float roll, float fov) {
            this(x, y, z, yaw, pitch, roll, fov, x, y, z);
        }
    }

    /** Caster position, facing, optional focus point and radius a film is laid out from. */
    public record Shot(Vec3 p, Vec3 f, Vec3 focus, float radius) {
    }

}
