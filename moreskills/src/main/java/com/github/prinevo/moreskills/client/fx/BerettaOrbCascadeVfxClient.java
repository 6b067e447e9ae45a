/*
 * Draws the client-side visuals for a spiral orb barrage. add queues casts within 240 blocks of
 * the player. render, which init registers once on the level render event, draws a floating core
 * with five orbiting nodes and rune rings. It then draws forty orbs, each passing through a
 * telegraph, a flight and an impact stage. Orb paths and landing points come from
 * BerettaCombat.spiralOrbPosition and spiralOrbEndpoint with the cast seed, so the warning lanes,
 * the flying orbs and the impact blasts all trace the same curve. The static CASTS list is the
 * state shared between add and render.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.world.entity.beretta.BerettaCombat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class BerettaOrbCascadeVfxClient {
    /**
     * At most five casts live at once. When a sixth arrives, the oldest is dropped.
     */
    private static final List<Cast> CASTS = new ArrayList<>();
    private static boolean initialized;

    private BerettaOrbCascadeVfxClient() {}

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(BerettaOrbCascadeVfxClient::render);
    }

    public static void add(int bossId, int targetId, double x, double y, double z, double dirX, double dirZ, int duration, int seed) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || minecraft.player.distanceToSqr(x, y, z) > 240D * 240D) {
            return;
        }
        CASTS.add(new Cast(new Vec3(x, y, z), duration, seed, minecraft.level.getGameTime()));
        if (CASTS.size() > 5) {
            CASTS.remove(0);
        }
    }

    private static void render(RenderLevelStageEvent event) {
        if (CASTS.isEmpty()) {
            return;
        }
        BerettaVfxRenderHelper.Frame frame = BerettaVfxRenderHelper.begin(event);
        if (frame == null) {
            return;
        }

        boolean wrote = false;
        Iterator<Cast> iterator = CASTS.iterator();
        while (iterator.hasNext()) {
            Cast cast = iterator.next();
            float age = BerettaVfxRenderHelper.age(frame, cast.startTick);
            // A cast is kept 14 units past its duration so the last impacts can finish fading.
            if (age > cast.duration + 14F) {
                iterator.remove();
                continue;
            }
            Vec3 ground = cast.anchor;
            // The core hovers 2.75 above the anchor.
            Vec3 core = ground.add(0D, 2.75D, 0D);
            float domain = BerettaVfxRenderHelper.envelope(age, 0F, cast.duration, 10F);
            wrote |= BerettaVfxRenderHelper.bloomOrb(frame, core, 1.56D, age, cast.seed, domain);
            wrote |= BerettaVfxRenderHelper.crossGlow(frame, core, 5.60D, 0.95F, 0.18F, 1F, domain * 0.68F);
            wrote |= BerettaVfxRenderHelper.sparkField(frame, core, 8.60D, age, cast.seed + 300, 46, domain * 0.92F);
            wrote |= BerettaVfxRenderHelper.runeRing(frame, ground.add(0D, 0.070D, 0D), 7.80D, -age * 0.062D, 30, 0.96F, 0.16F, 1F, domain * 0.86F);
            wrote |= BerettaVfxRenderHelper.runeRing(frame, ground.add(0D, 0.090D, 0D), 10.80D, age * 0.041D, 40, 0.58F, 0.02F, 1F, domain * 0.44F);

            int nodes = 5;
            for (int i = 0; i < nodes; i++) {
                // Nodes are spaced 72 degrees apart. Even and odd nodes turn in opposite
                // directions at 0.052 radians per age unit.
                double angle = cast.seed * 0.00013D + Math.PI * 2D * i / nodes + age * (i % 2 == 0 ? 0.052D : -0.052D);
                // Each node orbits the core at radius 3.8 and bobs up and down by up to 0.72.
                Vec3 node = core.add(Math.cos(angle) * 3.80D, Math.sin(age * 0.12D + i) * 0.72D, Math.sin(angle) * 3.80D);
                wrote |= BerettaVfxRenderHelper.bloomOrb(frame, node, 0.54D, age, cast.seed + i * 71, domain * 0.84F);
                wrote |= BerettaVfxRenderHelper.bloomBeam(frame, core, node, 0.090D, age, cast.seed + i * 83, domain * 0.38F);
            }

            // Orb i launches at 34 + 2i, is revealed 20 earlier and lands 34 after launch. Orb 0
            // shows at 14, launches at 34, lands at 68 and stops drawing after 80. Orb 39 launches
            // at 112 and lands at 146.
            for (int i = 0; i < 40; i++) {
                int launch = 34 + i * 2;
                int reveal = launch - 20;
                int impact = launch + 34;
                if (age < reveal || age > impact + 12F) {
                    continue;
                }
                // Every fifth orb (i = 4, 9, ...) is heavy, and orbs 35 to 39 are finishers. The
                // ternaries test finisher first, so orb 39 uses the finisher sizes.
                boolean heavy = i % 5 == 4;
                boolean finisher = i >= 35;
                Vec3 endpoint = BerettaCombat.spiralOrbEndpoint(ground, cast.seed, i);

                if (age < launch) {
                    // Telegraph the orb's flight path and landing zone
                    float charge = BerettaVfxRenderHelper.smooth((age - reveal) / Math.max(1F, launch - reveal));
                    Vec3 previous = BerettaCombat.spiralOrbPosition(ground, cast.seed, i, 0D);
                    int segments = 9;
                    for (int segment = 1; segment <= segments; segment++) {
                        // The path is sampled at nine even points over the 34-unit flight. For
                        // example, segment 3 samples age 34 × 3 / 9 ≈ 11.33. Alpha rises per
                        // segment from 0.405 to 0.925 times charge, so the lanes grow brighter
                        // toward the landing point.
                        double sampleAge = 34 * segment / (double) segments;
                        Vec3 next = BerettaCombat.spiralOrbPosition(ground, cast.seed, i, sampleAge);
                        float segmentAlpha = charge * (0.34F + segment * 0.065F);
                        wrote |= BerettaVfxRenderHelper.warningLane(frame, previous, next, finisher ? 0.28D : heavy ? 0.22D : 0.15D, age + segment * 0.8F, segmentAlpha);
                        previous = next;
                    }
                    double warningRadius = finisher ? 4.70D : heavy ? 3.90D : 2.85D;
                    wrote |= BerettaVfxRenderHelper.warningCircle(frame, endpoint.add(0D, 0.035D, 0D), warningRadius, age, charge * 0.92F);
                    wrote |= BerettaVfxRenderHelper.targetSeal(frame, endpoint.add(0D, 0.050D, 0D), warningRadius * 0.72D, age * 1.12F, charge * 0.72F);
                    wrote |= BerettaVfxRenderHelper.verticalRay(frame, endpoint.add(0D, 0.040D, 0D), finisher ? 11.0D : heavy ? 8.0D : 5.6D, finisher ? 0.24D : 0.15D, age, cast.seed + i * 17, charge * 0.42F);
                    continue;
                }

                // The flight stage runs from launch through impact, and the orb's age is counted
                // from launch.
                if (age <= impact) {
                    float orbAge = age - launch;
                    Vec3 current = BerettaCombat.spiralOrbPosition(ground, cast.seed, i, orbAge);
                    // The trail uses three earlier samples, taken 2.8, 6.8 and 11.2 units back and
                    // clamped to the launch point. Each older beam is thinner and fainter than the
                    // one after it.
                    Vec3 previous = BerettaCombat.spiralOrbPosition(ground, cast.seed, i, Math.max(0F, orbAge - 2.80F));
                    Vec3 older = BerettaCombat.spiralOrbPosition(ground, cast.seed, i, Math.max(0F, orbAge - 6.80F));
                    Vec3 oldest = BerettaCombat.spiralOrbPosition(ground, cast.seed, i, Math.max(0F, orbAge - 11.20F));
                    float fade = BerettaVfxRenderHelper.envelope(orbAge, 0F, 34F, 3.2F);
                    double radius = finisher ? 1.08D : heavy ? 0.94D : 0.64D;
                    wrote |= BerettaVfxRenderHelper.bloomBeam(frame, oldest, older, radius * 0.32D, age, cast.seed + i * 31, fade * 0.24F);
                    wrote |= BerettaVfxRenderHelper.bloomBeam(frame, older, previous, radius * 0.50D, age, cast.seed + i * 37, fade * 0.50F);
                    wrote |= BerettaVfxRenderHelper.bloomBeam(frame, previous, current, radius * 0.78D, age, cast.seed + i * 43, fade * 0.92F);
                    wrote |= BerettaVfxRenderHelper.bloomOrb(frame, current, radius, age, cast.seed + i * 53, fade);
                    wrote |= BerettaVfxRenderHelper.crossGlow(frame, current, radius * 2.80D, 1F, 0.36F, 1F, fade * 0.64F);
                    // Sparks appear only when orb index plus whole flight age is a multiple of
                    // four, so neighbouring orbs spark at staggered ages.
                    if ((i + (int) orbAge) % 4 == 0) {
                        wrote |= BerettaVfxRenderHelper.sparkField(frame, current, radius * 2.80D, age, cast.seed + i * 67, 6, fade * 0.76F);
                    }
                    continue;
                }

                float impactAge = age - impact;
                float burst = BerettaVfxRenderHelper.envelope(impactAge, 0F, 11F, 1.4F);
                // Impact effects are skipped once the burst value is at or below 0.001.
                if (burst <= 0.001F) {
                    continue;
                }
                double radius = finisher ? 4.70D : heavy ? 3.90D : 2.85D;
                wrote |= BerettaVfxRenderHelper.impactBloom(frame, endpoint, finisher ? 2.90D : heavy ? 2.35D : 1.65D, impactAge, cast.seed + i * 79, burst);
                // The shockwave grows by 8% of the base radius per age unit. For example, a normal
                // orb at impact age 5 spans 2.85 × (0.55 + 0.40) ≈ 2.71.
                wrote |= BerettaVfxRenderHelper.shockwaveBloom(frame, endpoint.add(0D, 0.050D, 0D), radius * (0.55D + impactAge * 0.08D), impactAge, cast.seed + i * 83, burst * 0.92F);
                wrote |= BerettaVfxRenderHelper.verticalRay(frame, endpoint.add(0D, 0.040D, 0D), finisher ? 14.0D : heavy ? 10.0D : 7.0D, finisher ? 0.58D : 0.38D, age, cast.seed + i * 89, burst * 0.88F);
                wrote |= BerettaVfxRenderHelper.sparkField(frame, endpoint.add(0D, 0.80D, 0D), radius * 1.25D, age, cast.seed + i * 97, finisher ? 24 : heavy ? 18 : 12, burst);
            }
        }
        // end receives whether any effect was written this frame.
        BerettaVfxRenderHelper.end(frame, wrote);
    }

    private record Cast(Vec3 anchor, int duration, int seed, long startTick) {
    }
}
