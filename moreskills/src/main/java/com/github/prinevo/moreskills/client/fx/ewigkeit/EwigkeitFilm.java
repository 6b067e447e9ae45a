/*
 * Computes every cutscene value from the film time alone, so callers can sample any instant in any
 * order and nothing is shared between calls. Each camera function picks a shot by comparing t
 * against beat thresholds. It then maps the time inside that shot to 0..1 through smooth and
 * passes a camera position and target to look, which turns them into yaw and pitch. The envelope
 * functions branch on kind first, then return constants, smooth ramps or exponential decays keyed
 * to the same beats. smooth clamps its input, so times past the end hold the final shot.
 */
package com.github.prinevo.moreskills.client.fx.ewigkeit;

/** Timelines for the Ewigkeit cutscene films: camera poses and screen-effect envelopes as pure functions of
 * the film time in seconds. Kind 67 is the Zoltraak film; every other kind follows the Ewigkeit timeline.
 * No rendering happens here ({@code EwigkeitVisuals} consumes these values). */
public final class EwigkeitFilm
{
    /// Length of the Ewigkeit film, seconds.
    public static final float LENGTH = 7.5f;
    /// Beat times of the Ewigkeit film, seconds.
    public static final float BURST = 1.25f;
    public static final float SEAL = 2.8f, SHATTER = 3.55f;
    public static final float REVEAL = 4.3f;
    public static final float CREST = 5.3f;
    /// Length of the Zoltraak film and the moment its beam hits, seconds.
    public static final float ZOLTRAAK_LENGTH = 6.5f;
    public static final float ZOLTRAAK_IMPACT = 1.25f;

    private EwigkeitFilm() {}

    /// Total film length per kind, seconds.
    public static float length(int kind)
    {
        // Only kind 67 takes the Zoltraak length; any other value, unknown kinds included, gets
        // the Ewigkeit length.
        return kind == 67 ? ZOLTRAAK_LENGTH : LENGTH;
    }

    /**
     * Yaw and pitch are degrees as produced by look, roll is passed through unchanged, and the fov
     * values chosen in this file stay between 0.80 and 1.18.
     */
    public record Pose(double x, double y, double z, float yaw, float pitch, float roll, float fov) {}

    /// Camera pose of the Ewigkeit film at time {@code t}, framed around the caster at {@code (cx,cy,cz)} relative
    /// to its facing {@code casterYaw}; {@code radius} scales the wider shots. The Zoltraak film uses {@link #zoltraak}.
    public static Pose pose(double t, double cx, double cy, double cz, float casterYaw, float radius)
    {
        final double k_RadYaw = Math.toRadians(casterYaw);
        // Forward vector on x/z for a yaw in degrees: yaw 0 gives (0, 1) and yaw 90 gives (-1, 0);
        // the right vector below is (-Fz, Fx), so for yaw 0 it is (-1, 0).
        final double k_Fx = -Math.sin(k_RadYaw), k_Fz = Math.cos(k_RadYaw);
        final double k_Rx = -k_Fz, k_Rz = k_Fx;
        final double k_Eye = 1.55d;
        double ax, ay, az;
        if (t < BURST) {
            final double k_U = smooth(t / BURST);          // approach from in front of the caster
            // At k_U 0 the camera is 2.3 forward and 0.45 right; at 1 it is 1.55 forward and 0.25
            // right, closing in while drifting toward the centre line.
            ax = cx + k_Fx * (2.3d - 0.75d * k_U) + k_Rx * (0.45d - 0.20d * k_U);
            ay = cy + 1.05d + 0.20d * k_U;
            az = cz + k_Fz * (2.3d - 0.75d * k_U) + k_Rz * (0.45d - 0.20d * k_U);
            return look(ax, ay, az, cx, cy + k_Eye, cz, (float) (-3.0 + 4.0 * k_U), (float) (1.0 - 0.12 * k_U));
        } else if (t < BURST + 0.15d) {
            // A fixed 0.15 s hold after the burst: roll continues from the approach's final 1.0,
            // but fov drops from the approach's final 0.88 to 0.80.
            ax = cx + k_Fx * 1.5d + k_Rx * 0.25d; ay = cy + 1.25d; az = cz + k_Fz * 1.5d + k_Rz * 0.25d;
            return look(ax, ay, az, cx, cy + k_Eye, cz, 1.0f, 0.80f);
        } else if (t < SEAL) {
            // Normalised by SEAL - BURST - 0.15 = 1.4 s, so k_U reaches 1 exactly at SEAL.
            final double k_U = smooth((t - BURST - 0.15d) / (SEAL - BURST - 0.15d));
            // rising orbit around the caster
            final double k_A = Math.toRadians(-40.0d + 100.0d * k_U);
            final double k_In = 0.62d + 0.20d * k_U;
            // At angle 0 the offset points straight behind the caster (minus forward); positive
            // angles swing it toward the right vector, so -40 to 60 degrees sweeps around the
            // caster's back.
            final double k_Vx = -k_Fx * Math.cos(k_A) + k_Rx * Math.sin(k_A);
            final double k_Vz = -k_Fz * Math.cos(k_A) + k_Rz * Math.sin(k_A);
            // Height rises from 0.42 to 0.80 of radius and horizontal distance from 0.62 to 0.82
            // of radius, so a larger radius pushes the whole orbit outward.
            ax = cx + k_Vx * radius * k_In; ay = cy + radius * (0.42d + 0.38d * k_U); az = cz + k_Vz * radius * k_In;
            // The target sits 0.2 radius beyond the caster, on the side away from the camera, so
            // the caster lies between camera and target rather than at frame centre.
            final double k_Tx = cx - k_Vx * radius * 0.20d, k_Tz = cz - k_Vz * radius * 0.20d;
            return look(ax, ay, az, k_Tx, cy + 1.0d, k_Tz, (float) (-6.0 * (1.0 - k_U)), 1.12f);
        } else if (t < REVEAL) {
            // low shot from behind the caster, looking out over its shoulder
            final double k_U = smooth((t - SEAL) / (REVEAL - SEAL));
            // Behind the caster by 2.4 growing to 3.0, 1.3 to the right, and low at 0.55 to 0.80
            // above cy.
            ax = cx - k_Fx * (2.4d + 0.6d * k_U) + k_Rx * 1.3d; ay = cy + 0.55d + 0.25d * k_U; az = cz - k_Fz * (2.4d + 0.6d * k_U) + k_Rz * 1.3d;
            final double k_Tx = cx + k_Fx * radius * 0.5d, k_Tz = cz + k_Fz * radius * 0.5d;
            // Roll follows sin(k_U * pi), peaking at 2 degrees mid-shot and returning to 0 at
            // REVEAL.
            return look(ax, ay, az, k_Tx, cy + radius * (0.55d - 0.10d * k_U), k_Tz,
                (float) (2.0 * Math.sin(k_U * Math.PI)), (float) (1.0 + 0.15 * k_U));
        } else if (t < CREST) {
            // The fixed 1.0 s divisor equals CREST - REVEAL; changing either constant without it
            // leaves the camera parked early or jumping at CREST.
            final double k_U = smooth((t - REVEAL) / 1.0d);
            // With the same basis as the rising orbit, 150 degrees is in front of the caster and
            // 40 is behind and to the right, so the camera circles half around it.
            final double k_A = Math.toRadians(150.0d - 110.0d * k_U);
            final double k_In = radius * (0.32d + 0.06d * k_U);
            ax = cx + (-k_Fx * Math.cos(k_A) + k_Rx * Math.sin(k_A)) * k_In;
            ay = cy + 1.4d + 0.9d * k_U;
            az = cz + (-k_Fz * Math.cos(k_A) + k_Rz * Math.sin(k_A)) * k_In;
            return look(ax, ay, az, cx, cy + 1.2d, cz, (float) (-3.0 * Math.sin(k_U * Math.PI)), 1.10f);
        } else if (t < 6.80d) {
            // 6.80 is a beat with no named constant and reappears in the closing branch, so both
            // places must change together.
            final double k_U = smooth((t - CREST) / (6.80d - CREST));
            ax = cx - k_Fx * (3.2d + 0.6d * k_U) - k_Rx * 0.8d; ay = cy + 0.9d + 0.4d * k_U; az = cz - k_Fz * (3.2d + 0.6d * k_U) - k_Rz * 0.8d;
            return look(ax, ay, az, cx + k_Fx * radius * 0.2d, cy + radius * (1.10d - 0.50d * k_U), cz + k_Fz * radius * 0.2d, 0.0f, (float) (1.12d - 0.05d * k_U));
        } else {
            // closing move: the camera slides behind the caster while the target swings out along its facing
            final double k_U = smooth(Math.min(1.0d, (t - 6.80d) / (LENGTH - 6.80d)));
            // Over the last 0.7 s (LENGTH - 6.80) the camera moves from 3.8 behind, 0.8 left and
            // 1.30 up to 2.6 behind, 0.9 right and 1.95 up, while the target slides from 0.2
            // radius ahead to 12 units ahead; Math.min holds the final pose after LENGTH.
            final double k_SideX = cx - k_Fx * 3.8d - k_Rx * 0.8d, k_SideZ = cz - k_Fz * 3.8d - k_Rz * 0.8d, k_SideY = cy + 1.30d;
            final double k_HeadX = cx - k_Fx * 2.6d + k_Rx * 0.9d, k_HeadZ = cz - k_Fz * 2.6d + k_Rz * 0.9d, k_HeadY = cy + 1.95d;
            final double k_ForwardX = cx + k_Fx * radius * 0.20d, k_ForwardZ = cz + k_Fz * radius * 0.20d, k_BackX = cx + k_Fx * 12.0d, k_BackZ = cz + k_Fz * 12.0d;
            ax = lerp(k_SideX, k_HeadX, k_U); ay = lerp(k_SideY, k_HeadY, k_U); az = lerp(k_SideZ, k_HeadZ, k_U);
            final double k_Tx = lerp(k_ForwardX, k_BackX, k_U), k_Tz = lerp(k_ForwardZ, k_BackZ, k_U), k_Ty = lerp(cy + radius * 0.6d, cy + 1.4d, k_U);
            return look(ax, ay, az, k_Tx, k_Ty, k_Tz, 0.0f, (float) (1.07d - 0.07d * k_U));
        }
    }

    /// Size of the Zoltraak blast for a given power, capped at 140.
    public static double zoltraakBlast(float power)
    {
        // Power below 1 is lifted to 1, giving a minimum of 15; power 4 gives 4 + 11 * 2 = 26, and
        // the 140 cap is reached near power 153.
        return Math.min(140.0d, 4.0d + 11.0d * Math.sqrt(Math.max(1.0f, power)));
    }

    /// Camera pose of the Zoltraak film at time {@code t}: the beam runs from {@code (sx,sy,sz)} to its impact at
    /// {@code (ex,ey,ez)}. The shots follow the cast, the beam's flight, the impact and the widening blast.
    public static Pose zoltraak(double t, double sx, double sy, double sz, double ex, double ey, double ez, float power)
    {
        final double k_Dx = ex - sx, k_Dy = ey - sy, k_Dz = ez - sz;
        // The length floor of 1 keeps the division finite when start and end coincide; the
        // direction then becomes zero.
        final double k_Len = Math.max(1.0d, Math.sqrt(k_Dx * k_Dx + k_Dy * k_Dy + k_Dz * k_Dz));
        final double k_Fx = k_Dx / k_Len, k_Fy = k_Dy / k_Len, k_Fz = k_Dz / k_Len;
        // The right vector is the beam's horizontal perpendicular; for a vertical or zero-length
        // beam it has zero length, and the 1e-4 floor keeps the division finite, leaving the right
        // vector zero.
        final double k_Nx = -k_Fz, k_Nz = k_Fx, k_NL = Math.max(1.0e-4d, Math.sqrt(k_Nx * k_Nx + k_Nz * k_Nz));
        final double k_Rx = k_Nx / k_NL, k_Rz = k_Nz / k_NL;
        // Beam thickness grows linearly with power: power 1 gives (0.13 + 0.07) * 1.35 = 0.27.
        final double k_Beam = (0.13d + 0.07d * power) * 1.35d;
        final double k_Blast = zoltraakBlast(power);
        // Wide-shot distance: the first term is smaller, and so chosen, for blasts below about 63;
        // larger blasts use the second term.
        final double k_Far = Math.min(k_Blast * 2.3d + 12.0d, k_Blast * 1.7d + 50.0d);
        if (t < 0.6d) {
            // beside the caster, looking down the beam
            final double k_U = smooth(t / 0.6d);
            final double k_Off = 2.2d + k_Beam * 1.6d + 0.6d * k_U;
            return look(sx - k_Fx * (1.8d + k_Beam) + k_Rx * k_Off, sy + 0.5d + k_Beam * 0.4d, sz - k_Fz * (1.8d + k_Beam) + k_Rz * k_Off,
                sx + k_Fx * (6.0d + k_Beam * 2.0d), sy + k_Fy * 6.0d, sz + k_Fz * (6.0d + k_Beam * 2.0d),
                (float) (-5.0 + 3.0 * k_U), (float) (1.18 - 0.08 * k_U));
        } else if (t < ZOLTRAAK_IMPACT) {
            // travel alongside the beam toward the target
            final double k_U = smooth((t - 0.6d) / 0.65d);
            // Unlike k_U, progress along the beam is linear in time, from 5% to 85% of the length;
            // 0.6 + 0.65 equals ZOLTRAAK_IMPACT, so the shot ends at the hit.
            final double k_Along = k_Len * (0.05d + 0.8d * (t - 0.6d) / 0.65d);
            final double k_Off = 2.6d + k_Beam * 1.8d + 2.2d * k_U;
            final double k_Px = sx + k_Fx * k_Along + k_Rx * k_Off;
            final double k_Py = sy + k_Fy * k_Along + 1.0d + k_Beam * 0.5d + 1.5d * k_U;
            final double k_Pz = sz + k_Fz * k_Along + k_Rz * k_Off;
            // The target is 10 units further along the beam and shifted back by the side offset,
            // so the camera looks forward and inward toward the beam line.
            return look(k_Px, k_Py, k_Pz, k_Px + k_Fx * 10.0d - k_Rx * k_Off, k_Py + k_Fy * 10.0d - 0.8d - k_Beam * 0.5d,
                k_Pz + k_Fz * 10.0d - k_Rz * k_Off, (float) (-4.0 * Math.sin(k_U * Math.PI)), 1.12f);
        } else if (t < 1.6d) {
            // the impact, seen from the side
            final double k_U = smooth((t - ZOLTRAAK_IMPACT) / (1.6d - ZOLTRAAK_IMPACT));
            // A fixed direction mostly to the right and slightly back toward the caster, of length
            // about 1 (0.55² + 0.83² ≈ 0.99).
            final double k_Ox = -k_Fx * 0.55d + k_Rx * 0.83d, k_Oz = -k_Fz * 0.55d + k_Rz * 0.83d;
            final double k_D = k_Blast * 0.62d + 6.0d + k_Beam * 2.0d + k_Blast * 0.1d * k_U;
            return look(ex + k_Ox * k_D, ey + 1.2d + k_Blast * 0.05d, ez + k_Oz * k_D,
                ex - k_Fx * k_Blast * 0.15d, ey + k_Blast * 0.12d, ez - k_Fz * k_Blast * 0.15d, (float) (3.0 - 2.0 * k_U), 0.92f);
        } else if (t < 3.8d) {
            // wide shot of the rising blast
            final double k_U = smooth((t - 1.6d) / 2.2d);
            final double k_Ox = -k_Fx * 0.3d + k_Rx * 0.95d, k_Oz = -k_Fz * 0.3d + k_Rz * 0.95d;
            // Pushes in from 1.05 to 0.95 of k_Far over the 2.2 s shot.
            final double k_D = k_Far * (1.05d - 0.1d * k_U);
            return look(ex + k_Ox * k_D, ey + 2.0d + k_Blast * 0.06d, ez + k_Oz * k_D, ex, ey + k_Blast * (0.35d + 0.25d * k_U), ez,
                (float) (1.5 * Math.sin(k_U * Math.PI)), (float) (1.08 - 0.04 * k_U));
        } else {
            // slow orbit pulling back from the blast
            final double k_U = smooth((t - 3.8d) / 2.7d);
            // The angle goes from 70 degrees, mostly to the right, to 25, mostly back toward the
            // caster, while the distance grows by a quarter; smooth clamps, so after 6.5 s the
            // last pose holds.
            final double k_A = Math.toRadians(70.0d - 45.0d * k_U);
            final double k_D = k_Far * (1.0d + 0.25d * k_U);
            final double k_Ox = -k_Fx * Math.cos(k_A) + k_Rx * Math.sin(k_A);
            final double k_Oz = -k_Fz * Math.cos(k_A) + k_Rz * Math.sin(k_A);
            return look(ex + k_Ox * k_D, ey + 3.0d + k_Blast * (0.25d + 0.5d * k_U), ez + k_Oz * k_D,
                ex, ey + k_Blast * (0.6d + 0.35d * k_U), ez, 0.0f, (float) (1.04 - 0.06 * k_U));
        }
    }

    // ---- per-kind screen-effect envelopes over the film time ----

    /// Letterbox 0..1: bars fade in at the start and out at the end of the film.
    public static float letterbox(int kind, double t)
    {
        final float k_Len = length(kind);
        if (t < 0.0d || t > k_Len) return 0.0f;
        // Fades in over the first 0.35 s and out over the last 0.45 s; for the 7.5 s film at t =
        // 7.3 the fade-out input is (7.3 - 7.05) / 0.45 ≈ 0.56, leaving bars at about 0.42.
        final float k_Bar = (float) (smooth(Math.min(1.0d, t / 0.35d)) * (1.0d - smooth(Math.max(0.0d, (t - (k_Len - 0.45d)) / 0.45d))));
        return k_Bar;
    }

    /// Impact flash 0..1.
    public static float impact(int kind, double t)
    {
        // Zoltraak has a brief full flash just after the cast, a 0.3 s full flash at the hit, then
        // a 0.08 s step at 0.6; whiteout begins at that same instant.
        if (kind == 67)
        {
            if (t >= 0.02d && t < 0.1d) return 1.0f;          // the cast
            final double k_I = t - ZOLTRAAK_IMPACT;
            if (k_I >= 0.0d && k_I < 0.3d) return 1.0f;       // the hit
            if (k_I >= 0.3d && k_I < 0.38d) return 0.6f;
            return 0.0f;
        }
        // Windows are half-open [start, end), so the steps meeting at SEAL + 0.12 never overlap.
        if (t >= BURST && t < BURST + 0.14d) return 1.0f;
        if (t >= SEAL && t < SEAL + 0.12d) return 1.0f;
        if (t >= SEAL + 0.12d && t < SEAL + 0.20d) return 0.45f;
        if (t >= SHATTER && t < SHATTER + 0.09d) return 0.75f;
        return 0.0f;
    }

    /// Impact frame style id (1 or 2); the Zoltraak hit alternates between them.
    public static int impactStyle(int kind, double t)
    {
        if (kind == 67)
        {
            final double k_I = t - ZOLTRAAK_IMPACT;
            // After the hit the style flips every 0.06 s for the rest of the film: k_I 0.00-0.06
            // gives 1, 0.06-0.12 gives 2, and so on.
            return k_I < 0.0d ? 1 : ((int) (k_I / 0.06d)) % 2 == 0 ? 1 : 2;
        }
        // Style 2 covers 2.0 up to SHATTER, which includes the SEAL flashes but neither the BURST
        // nor the SHATTER flash.
        return (t < 2.0d || t >= SHATTER) ? 1 : 2;
    }

    /// Title 0..1 per card.
    public static float titleA(int kind, double t)
    {
        // In the Zoltraak film both cards end at 1.15 and their starts differ by only 0.05 s.
        if (kind == 67) return window(t, 0.25d, 1.15d, 0.15d);
        return window(t, 1.3d, 2.45d, 0.20d);
    }

    public static float titleB(int kind, double t)
    {
        if (kind == 67) return window(t, 0.3d, 1.15d, 0.15d);
        return window(t, 5.5d, 6.75d, 0.35d);
    }

    /// Saturation multiplier.
    public static float saturation(int kind, double t)
    {
        if (kind == 67)
        {
            final double k_I = t - ZOLTRAAK_IMPACT;
            if (k_I < 0.0d) return 1.08f;
            if (k_I < 0.4d) return 0.3f;
            // The value jumps from 0.3 to 0.75 at 0.4 s after the hit, then rises to 1.15 over 1.2
            // s.
            return (float) lerp(0.75d, 1.15d, smooth((k_I - 0.4d) / 1.2d));
        }
        // Falls from 0.85 to 0.3 before BURST, jumps to 1.05 until SEAL and 0.55 until SHATTER,
        // then eases from 1.25 down to 1.06 over 2.5 s.
        if (t < BURST) return (float) lerp(0.85d, 0.3d, smooth(t / BURST));
        if (t < SEAL) return 1.05f;
        if (t < SHATTER) return 0.55f;
        return (float) lerp(1.25d, 1.06d, smooth((t - SHATTER) / 2.5d));
    }

    /// Vignette base 0..1.
    public static float vignette(int kind, double t)
    {
        if (kind == 67) return 0.35f;
        // Same beats as saturation: rises 0.2 to 0.65 before BURST, then steps to 0.20 and 0.55,
        // then eases 0.3 to 0.12 over 2 s.
        if (t < BURST) return (float) (0.2d + 0.45d * smooth(t / BURST));
        if (t < SEAL) return 0.20f;
        if (t < SHATTER) return 0.55f;
        return (float) lerp(0.3d, 0.12d, smooth((t - SHATTER) / 2.0d));
    }

    /// Whiteout 0..1, only in the Zoltraak film: decays after the impact flash.
    public static float whiteout(int kind, double t)
    {
        if (kind != 67) return 0.0f;
        final double k_U = t - ZOLTRAAK_IMPACT - 0.30d;
        // Starts at 0.90 and decays by e^-3.2 per second; 0.5 s in it is 0.90 * e^-1.6 ≈ 0.18.
        return k_U < 0.0d ? 0.0f : (float) (0.90d * Math.exp(-k_U * 3.2d));
    }

    /// Shake intensity per kind: decaying kicks at the film's beats, the strongest one wins.
    public static float shake(int kind, double t)
    {
        if (kind == 67)
        {
            final double k_I = t - ZOLTRAAK_IMPACT;
            final double k_Cast = t >= 0.0d ? Math.exp(-t * 6.0d) * 2.2d : 0.0d;   // the cast
            // The hit adds a flat 0.5 rumble for 4 s; at k_I = 1 it is 4.5 * e^-1.6 + 0.5 ≈ 1.41.
            // Taking the max means kicks never stack.
            final double k_Hit = k_I >= 0.0d ? Math.exp(-k_I * 1.6d) * 4.5d + (k_I < 4.0d ? 0.5d : 0.0d) : 0.0d; // the hit and its rumble
            return (float) Math.max(k_Cast, k_Hit);
        }
        // The opening kick is cut off at t = 2.05, by which time it has decayed to about 1.6 *
        // e^-5.6 ≈ 0.006.
        final double k_Open = t >= BURST ? Math.exp(-(t - BURST) * 7.0d) * (t < 2.05d ? 1.6d : 0.0d) : 0.0d;
        final double k_Seal = t >= SEAL ? Math.exp(-(t - SEAL) * 6.0d) * 2.2d : 0.0d;
        final double k_Mid = t >= SHATTER ? Math.exp(-(t - SHATTER) * 5.0d) * 2.6d : 0.0d;
        return (float) Math.max(k_Open, Math.max(k_Seal, k_Mid));
    }

    // ---- helpers ----

    /// 0..1 envelope over [a, b], ramping in and out over {@code ramp} seconds.
    static float window(double t, double a, double b, double ramp)
    {
        if (t < a || t > b) return 0.0f;
        // smooth clamps both ramps, so the middle is exactly 1; if 2 * ramp exceeds b - a the
        // ramps overlap and the peak stays below 1.
        return (float) (smooth((t - a) / ramp) * (1.0d - smooth((t - (b - ramp)) / ramp)));
    }

    /// Pose at {@code (px,py,pz)} looking at {@code (tx,ty,tz)}.
    static Pose look(double px, double py, double pz, double tx, double ty, double tz, float roll, float fov)
    {
        final double k_Dx = tx - px, k_Dy = ty - py, k_Dz = tz - pz;
        final double k_Horizontal = Math.sqrt(k_Dx * k_Dx + k_Dz * k_Dz);
        // Same convention as the forward vector in pose: a target along +z gives yaw 0 and one
        // along -x gives 90.
        final float k_Yaw = (float) Math.toDegrees(Math.atan2(-k_Dx, k_Dz));
        // Pitch is positive when looking down; the 1e-6 floor makes a straight-up or straight-down
        // view come out near ±90.
        final float k_Pitch = (float) Math.toDegrees(-Math.atan2(k_Dy, Math.max(1.0e-6d, k_Horizontal)));
        return new Pose(px, py, pz, k_Yaw, k_Pitch, roll, fov);
    }

    static double smooth(double t)
    {
        // Clamps first, so callers may pass raw progress outside 0..1; 0.5 maps to 0.5 and 0.25 to
        // 0.15625.
        t = Math.max(0.0d, Math.min(1.0d, t));
        return t * t * (3.0d - 2.0d * t);
    }

    static double lerp(double a, double b, double t) { return a + (b - a) * t; }
}
