/*
 * Routes an incoming effect request by its numeric kind to the planetary visuals: 4 forms or moves
 * a planet, 5 explodes it, 6 pushes debris and 7 pulls it. Any other kind does nothing.
 */
package com.github.prinevo.moreskills.client.fx;

import net.minecraft.client.Minecraft;

public final class PainSixPathsVfxClient {
    private static boolean initialized;

    private PainSixPathsVfxClient() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        PainPlanetaryDevastationClient.init();
    }

    public static void spawn(double x, double y, double z, float radius, int kind, float power, long seed) {
        init();
        Minecraft minecraft = Minecraft.getInstance();
        // Drops the request when there is no level or player, or when the point is more than 560
        // blocks away. Comparing squared distances avoids a square root.
        if (minecraft.level == null || minecraft.player == null || minecraft.player.distanceToSqr(x, y, z) > 560.0 * 560.0) {
            return;
        }

        if (kind == 4) {
            PainPlanetaryDevastationClient.planet(seed, x, y, z, radius, power);
        } else if (kind == 5) {
            PainPlanetaryDevastationClient.stop(seed);
        } else if (kind == 6) {
            PainPlanetaryDevastationClient.push(seed, x, y, z, radius, power);
        } else if (kind == 7) {
            PainPlanetaryDevastationClient.pull(seed, x, y, z, radius, power);
        }
    }
}
