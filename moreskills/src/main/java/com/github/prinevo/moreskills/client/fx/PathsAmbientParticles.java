/*
 * Spawns client-side particles each tick while the player is in the paths dimension and the game
 * is not paused. A thin ambient layer appears around the player every fourth game tick. When a
 * live FeldwayAwakeningEntity is within 360 blocks, a far denser display also forms around it. The
 * entity's awakening progress goes through smooth into three ramps, power, climax and finalBurst,
 * which set the counts, radii and speeds for drifting motes, a rotating ring, falling rain and a
 * closing burst.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.world.entity.FeldwayAwakeningEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public class PathsAmbientParticles {

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused()) return;

        ClientLevel level = mc.level;
        if (level == null || mc.player == null) return;
        if (!level.dimension().equals(PathsClientState.PATHS)) return;

        RandomSource r = level.random;

        Player player = mc.player;
        double px = player.getX();
        double py = player.getY();
        double pz = player.getZ();

        // Looked up every tick, before the 4-tick gate, because the awakening layers below are
        // spawned on each tick.
        FeldwayAwakeningEntity awakening = findAwakening(level, player.position());

        // 基础环境沉浸粒子，每 4 tick 生成一次。
        if ((level.getGameTime() & 0x3) == 0) {
            // The gate holds when game time is a multiple of 4. On those ticks soft glow always
            // spawns, an end rod spawns about 1 time in 5 and a portal mote about 1 time in 10.
            spawnSoftGlow(level, r, px, py, pz);

            if (r.nextInt(5) == 0) {
                spawnEndRod(level, r, px, py, pz);
            }

            if (r.nextInt(10) == 0) {
                spawnReversePortalRing(level, r, px, py, pz, 18.0f, 6.0, 12.0);
            }
        }

        if (awakening != null) {
            spawnAwakeningPathsParticles(level, r, awakening);
        }
    }

    /**
     * Picks the closest living awakening among the entities the client renders. It compares
     * squared distances so no square root is needed, and the cap 360 * 360 limits the search to
     * 360 blocks. Null means no entity qualifies.
     */
    private static FeldwayAwakeningEntity findAwakening(ClientLevel level, Vec3 playerPos) {
        FeldwayAwakeningEntity best = null;
        double bestDist = Double.MAX_VALUE;

        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof FeldwayAwakeningEntity awakening)) continue;
            if (!awakening.isAlive()) continue;

            double dist = awakening.position().distanceToSqr(playerPos);
            if (dist < bestDist && dist <= 360.0 * 360.0) {
                bestDist = dist;
                best = awakening;
            }
        }

        return best;
    }

    private static void spawnSoftGlow(
            ClientLevel level,
            RandomSource r,
            double px,
            double py,
            double pz
    ) {
        double x = px + (r.nextDouble() - 0.5) * 30.0;
        double y = py + 3.0 + r.nextDouble() * 12.0;
        double z = pz + (r.nextDouble() - 0.5) * 30.0;

        level.addParticle(ParticleTypes.GLOW, x, y, z, 0, 0.008, 0);
    }

    private static void spawnEndRod(
            ClientLevel level,
            RandomSource r,
            double px,
            double py,
            double pz
    ) {
        double x = px + (r.nextDouble() - 0.5) * 22.0;
        double y = py + 2.0 + r.nextDouble() * 9.0;
        double z = pz + (r.nextDouble() - 0.5) * 22.0;

        double vx = (r.nextDouble() - 0.5) * 0.003;
        double vy = 0.002 + r.nextDouble() * 0.002;
        double vz = (r.nextDouble() - 0.5) * 0.003;

        level.addParticle(ParticleTypes.END_ROD, x, y, z, vx, vy, vz);
    }

    private static void spawnReversePortalRing(
            ClientLevel level,
            RandomSource r,
            double px,
            double py,
            double pz,
            float radius,
            double minY,
            double ySpan
    ) {
        // Placed on a horizontal circle at a random angle, so with radius 18 each mote appears
        // exactly 18 blocks from the player horizontally.
        float ang = r.nextFloat() * (float) (Math.PI * 2.0);
        double x = px + Math.cos(ang) * radius;
        double z = pz + Math.sin(ang) * radius;
        double y = py + minY + r.nextDouble() * ySpan;

        level.addParticle(ParticleTypes.REVERSE_PORTAL, x, y, z, 0, 0.02, 0);
    }

    /**
     * 随 awakening 进度增强的粒子。
     */
    private static void spawnAwakeningPathsParticles(
            ClientLevel level,
            RandomSource r,
            FeldwayAwakeningEntity awakening
    ) {
        float progress = awakening.getAwakeningProgress();

        // Each ramp is 0 below its start and 1 at full progress, eased by smooth. At progress 0.5,
        // power is about 0.37 while climax and finalBurst are still 0, because climax starts at
        // 0.68 and finalBurst at 0.88.
        float power = smooth(Mth.clamp((progress - 0.15f) / 0.85f, 0.0f, 1.0f));
        float climax = smooth(Mth.clamp((progress - 0.68f) / 0.32f, 0.0f, 1.0f));
        float finalBurst = smooth(Mth.clamp((progress - 0.88f) / 0.12f, 0.0f, 1.0f));

        Vec3 center = awakening.position().add(0.0, 2.0, 0.0);

        // 每 tick 少量基础粒子。
        int baseCount = 4 + (int) (power * 10.0f) + (int) (climax * 18.0f);

        // baseCount goes from 4 at low progress to 7 at progress 0.5 and 32 at full progress. At
        // full progress, radius reaches up to 124 blocks and height up to 124 blocks above center.
        for (int i = 0; i < baseCount; i++) {
            double angle = r.nextDouble() * Math.PI * 2.0;

            double radius = 10.0 + r.nextDouble() * (42.0 + climax * 72.0);

            double height = 8.0 + r.nextDouble() * (46.0 + climax * 70.0);

            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;
            double y = center.y + height;

            // 有一点向 awakening 汇聚的感觉。
            double inwardX = (center.x - x) * (0.002 + climax * 0.006);
            double inwardZ = (center.z - z) * (0.002 + climax * 0.006);

            // Always downward, between -0.010 and -0.002 at climax 0. The inward pull above grows
            // with distance, for example 0.1 blocks per tick for a mote 50 blocks out.
            double vy = -0.010 - climax * 0.030 + r.nextDouble() * 0.008;

            level.addParticle(
                    i % 3 == 0 ? ParticleTypes.END_ROD : ParticleTypes.GLOW,
                    x,
                    y,
                    z,
                    inwardX,
                    vy,
                    inwardZ
            );
        }

        // 领域环：绕 awakening 旋转的粒子环。
        if (level.getGameTime() % 2L == 0L) {
            // Runs on even game ticks. At full progress, 64 particles sit on a ring of radius 92
            // placed 40 blocks above center.
            int ringCount = 18 + (int) (climax * 46.0f);
            double ringRadius = 18.0 + power * 42.0 + finalBurst * 32.0;
            double y = center.y + 10.0 + climax * 30.0;

            for (int i = 0; i < ringCount; i++) {
                // Evenly spaced slots plus a phase of 0.04 radians per game tick turn the ring,
                // giving 0.08 radians between draws. The velocity below is the tangent in the
                // direction of increasing angle.
                double angle =
                        ((float) (Math.PI * 2.0) * i / ringCount)
                                + level.getGameTime() * 0.04;

                double x = center.x + Math.cos(angle) * ringRadius;
                double z = center.z + Math.sin(angle) * ringRadius;

                double vx = -Math.sin(angle) * (0.010 + climax * 0.030);
                double vz = Math.cos(angle) * (0.010 + climax * 0.030);

                level.addParticle(
                        i % 2 == 0 ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.END_ROD,
                        x,
                        y,
                        z,
                        vx,
                        0.018 + finalBurst * 0.035,
                        vz
                );
            }
        }

        // 后期空中弹幕：大量细碎白粒从空中全场下落。
        if (climax > 0.25f && r.nextInt(2) == 0) {
            // Runs only once climax passes 0.25, and then on about half the ticks. At climax 1
            // each pass drops 38 particles from 72 to 168 blocks above center, over a disc up to
            // 120 blocks in radius.
            int rain = 12 + (int) (climax * 26.0f);

            for (int i = 0; i < rain; i++) {
                double angle = r.nextDouble() * Math.PI * 2.0;

                double radius = r.nextDouble() * (28.0 + climax * 92.0);

                double x = center.x + Math.cos(angle) * radius;
                double z = center.z + Math.sin(angle) * radius;

                double y = center.y + 72.0 + r.nextDouble() * 96.0;

                double vx = (r.nextDouble() - 0.5) * 0.012;
                double vy = -0.045 - r.nextDouble() * 0.075 - finalBurst * 0.100;
                double vz = (r.nextDouble() - 0.5) * 0.012;

                level.addParticle(
                        i % 4 == 0 ? ParticleTypes.WHITE_ASH : ParticleTypes.END_ROD,
                        x,
                        y,
                        z,
                        vx,
                        vy,
                        vz
                );
            }
        }

        // 结束爆发：从中心向四周引爆。
        if (finalBurst > 0.04f) {
            // finalBurst passes 0.04 at a progress just under 0.895. At full progress, 54
            // particles leave a 3 by 3 block column above center in random horizontal directions.
            int burst = 10 + (int) (finalBurst * 44.0f);

            for (int i = 0; i < burst; i++) {
                double angle = r.nextDouble() * Math.PI * 2.0;
                double speed = 0.12 + r.nextDouble() * 0.42 + finalBurst * 0.28;

                double x = center.x + (r.nextDouble() - 0.5) * 3.0;
                double y = center.y + 2.0 + r.nextDouble() * 8.0;
                double z = center.z + (r.nextDouble() - 0.5) * 3.0;

                double vx = Math.cos(angle) * speed;
                double vz = Math.sin(angle) * speed;
                double vy = 0.05 + r.nextDouble() * 0.32;

                level.addParticle(
                        i % 3 == 0 ? ParticleTypes.FLASH : ParticleTypes.GLOW,
                        x,
                        y,
                        z,
                        vx,
                        vy,
                        vz
                );
            }
        }
    }

    /**
     * Smoothstep on an input already clamped to 0 to 1. Here 0 and 1 map to themselves, 0.5 maps
     * to 0.5 and 0.25 maps to 0.15625, so each ramp eases in and out.
     */
    private static float smooth(float value) {
        return value * value * (3.0f - 2.0f * value);
    }
}
