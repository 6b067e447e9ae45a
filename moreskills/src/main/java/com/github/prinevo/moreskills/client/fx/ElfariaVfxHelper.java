/*
 * Static helpers for client-side frost particle effects: a null-tolerant spawn wrapper, fixed-type
 * wrappers, and ring and beam patterns whose per-particle jitter comes from a seeded hash. Because
 * the jitter comes from the hash rather than a random generator, the same seed and index always
 * place a particle at the same spot.
 */
package com.github.prinevo.moreskills.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class ElfariaVfxHelper {
    private ElfariaVfxHelper() {
    }

    /**
     * May be null when no world is loaded; particle() skips spawning in that case, so the result
     * can be passed straight through.
     */
    public static ClientLevel level() {
        return Minecraft.getInstance().level;
    }

    /**
     * Mixes seed plus a scaled salt with alternating xor-shifts and multiplies, then keeps the low
     * 24 bits divided by 2^24. The result lies in [0, 1) and is exactly representable as a float.
     */
    public static float hash(long seed, long salt) {
        long x = seed + salt * -7046029254386353131L;
        x ^= x >>> 30;
        x *= -4658895280553007687L;
        x ^= x >>> 27;
        x *= -7723592293110705685L;
        x ^= x >>> 31;
        return (float) ((x & 0xffffffL) / (double) 0x1000000);
    }

    public static void particle(ClientLevel level, ParticleOptions option, double x, double y, double z, double vx, double vy, double vz) {
        if (level != null) {
            level.addParticle(option, x, y, z, vx, vy, vz);
        }
    }

    public static void snow(ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
        particle(level, ParticleTypes.SNOWFLAKE, x, y, z, vx, vy, vz);
    }

    public static void glint(ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
        particle(level, ParticleTypes.SNOWFLAKE, x, y, z, vx, vy, vz);
    }

    public static void cloud(ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
        particle(level, ParticleTypes.CLOUD, x, y, z, vx, vy, vz);
    }

    public static void ring(ClientLevel level, double x, double y, double z, double radius, int count, long seed, double yWave) {
        for (int i = 0; i < count; i++) {
            // Angles are evenly spaced, so count 8 puts i=2 at a quarter turn; count 0 skips the
            // loop without dividing.
            double a = i * Math.PI * 2.0D / count;
            // Radius is jittered to between 0.94 and 1.06 of the given radius.
            double r = radius * (0.94D + hash(seed, i) * 0.12D);
            double px = x + Math.cos(a) * r;
            double pz = z + Math.sin(a) * r;
            // Gives four vertical waves per revolution with a hashed phase; the salt offset of 900
            // keeps this independent of the radius jitter.
            double py = y + Math.sin(a * 4.0D + hash(seed, 900 + i) * 6.283D) * yWave;
            snow(level, px, py, pz, Math.cos(a) * 0.015D, 0.01D, Math.sin(a) * 0.015D);
        }
    }

    public static void beam(ClientLevel level, Vec3 start, Vec3 end, int count, double spread, long seed) {
        Vec3 delta = end.subtract(start);
        for (int i = 0; i < count; i++) {
            // Spreads f from 0 to 1 inclusive so the end points get particles; a count of 1 places
            // a single particle at start.
            double f = count <= 1 ? 0.0D : (double) i / (double) (count - 1);
            Vec3 pos = start.add(delta.scale(f));
            // Each axis gets an offset in [-spread/2, spread/2), with separate salt bases per
            // axis.
            double ox = (hash(seed, 1000 + i) - 0.5D) * spread;
            double oy = (hash(seed, 2000 + i) - 0.5D) * spread;
            double oz = (hash(seed, 3000 + i) - 0.5D) * spread;
            snow(level, pos.x + ox, pos.y + oy, pos.z + oz, 0.0D, 0.0D, 0.0D);
        }
    }

    public static double lerp(double f, double a, double b) {
        return Mth.lerp(f, a, b);
    }
}
