/*
 * Tracks recent inverted fusion casts on the client and draws a shield around the caster, then
 * three telegraphed dashes that each drop four detonating orbs. add stores a Cast with the boss
 * and target ids. render resolves those ids to live entities every frame, so the effects follow a
 * loaded caster and fall back to the stored anchor otherwise. Per-dash positions are latched into
 * the Cast the first time their window opens, which keeps lanes and orb impacts fixed while the
 * caster moves. At most five casts are kept, each until 16 ticks past its duration.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.world.entity.beretta.BerettaCombat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class BerettaInvertedFusionVfxClient {
    /**
     * Shared list of active casts, at most five, oldest at index 0.
     */
    private static final List<Cast> CASTS = new ArrayList<>();
    /**
     * Set by init so render is registered on the event bus only once.
     */
    private static boolean initialized;

    private BerettaInvertedFusionVfxClient() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(BerettaInvertedFusionVfxClient::render);
    }

    public static void add(
            int bossId,
            int targetId,
            double x,
            double y,
            double z,
            double dirX,
            double dirZ,
            int duration,
            int seed
    ) {
        Minecraft client = Minecraft.getInstance();
        // Skip casts farther than 240 blocks from the local player.
        if (client.level == null || client.player == null || client.player.distanceToSqr(x, y, z) > 240 * 240) {
            return;
        }
        // Boss and target ids are kept so render can look the entities up again each frame.
        CASTS.add(new Cast(bossId, targetId, new Vec3(x, y, z), duration, seed, client.level.getGameTime()));
        // A sixth cast evicts the oldest.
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
        Minecraft client = Minecraft.getInstance();
        while (iterator.hasNext()) {
            Cast cast = iterator.next();
            float age = BerettaVfxRenderHelper.age(frame, cast.startTick);
            // Example: with duration 120 the cast stays until age 136.
            if (age > cast.duration + 16.0F) {
                iterator.remove();
                continue;
            }
            // Both entities are looked up by id every frame. Either lookup may give null when the
            // entity isn't loaded, and the lines below handle that.
            Entity caster = client.level == null ? null : client.level.getEntity(cast.bossId);
            Entity target = client.level == null ? null : client.level.getEntity(cast.targetId);
            // Without a loaded caster the stored anchor is used and the chest sits a flat 2.0
            // blocks up. Otherwise the chest height is 56% of the caster's bounding-box height.
            Vec3 source = caster == null ? cast.anchor : caster.position();
            Vec3 chest = source.add(0.0, caster == null ? 2.0 : caster.getBbHeight() * 0.56, 0.0);
            // The shield window is fixed at ages 4 to 124 with a 7-tick edge, whatever
            // cast.duration is.
            float shield = BerettaVfxRenderHelper.envelope(age, 4.0F,
                    124.0F,
                    7.0F);
            // Skips the shield calls once its envelope is effectively zero.
            if (shield > 0.001F) {
                wrote |= BerettaVfxRenderHelper.crossGlow(frame, chest, 6.8, 0.22F, 0.0F, 0.68F,
                        shield * 0.14F);
                wrote |= BerettaVfxRenderHelper.orb(frame, chest, 4.7, 0.14F, 0.0F, 0.38F, shield * 0.30F);
                wrote |= BerettaVfxRenderHelper.orb(frame, chest, 4.0, 0.86F, 0.08F, 1.0F, shield * 0.82F);
                wrote |= BerettaVfxRenderHelper.bloomOrb(frame, chest, 1.08, age, cast.seed, shield);
                wrote |= BerettaVfxRenderHelper.runeRing(frame, source.add(0.0, 0.08, 0.0), 6.3,
                        age * 0.076, 28, 0.94F, 0.22F, 1.0F, shield * 0.78F);
                wrote |= BerettaVfxRenderHelper.sparkField(frame, chest, 5.6, age, cast.seed + 30,
                        30, shield * 0.82F);
            }

            // Dash timing: start = 32 + 34·dash gives 32, 66 and 100. Warning begins 18 ticks
            // earlier (14, 48, 82), and end is 10 ticks after start (42, 76, 110).
            for (int dash = 0; dash < 3; dash++) {
                int start = 32
                        + dash * 34;
                int warning = start - 18;
                int end = start + 11 - 1;
                // On the first frame at or past warning, the current source and predicted endpoint
                // are latched. The lane drawn during the warning then stays put even if the caster
                // or target moves.
                if (age >= warning && cast.dashStarts[dash] == null) {
                    cast.dashStarts[dash] = source;
                }
                if (age >= warning && cast.dashEnds[dash] == null) {
                    cast.dashEnds[dash] = cast.predictedEndpoint(target, source, dash);
                }
                // Until the latch, origin and endpoint follow the live source and prediction.
                Vec3 dashOrigin = cast.dashStarts[dash] == null ? source : cast.dashStarts[dash];
                Vec3 dashEnd = cast.dashEnds[dash] == null
                        ? cast.predictedEndpoint(target, source, dash) : cast.dashEnds[dash];
                if (age >= warning && age < start) {
                    // charge goes from 0 to 1 across the 18-tick warning; Math.max keeps the
                    // divisor at least 1.
                    float charge = BerettaVfxRenderHelper.smooth((age - warning)
                            / Math.max(1.0F, start - warning));
                    Vec3 fromLane = dashOrigin.add(0.0, 1.0, 0.0);
                    Vec3 toLane = dashEnd.add(0.0, 1.0, 0.0);
                    wrote |= BerettaVfxRenderHelper.warningLane(frame, fromLane, toLane, 1.72,
                            age, charge * 0.94F);
                    wrote |= BerettaVfxRenderHelper.targetSeal(frame, dashEnd.add(0.0, 0.055, 0.0),
                            dash == 2 ? 4.2 : 3.5,
                            age, charge * 0.90F);
                    wrote |= BerettaVfxRenderHelper.verticalRay(frame, dashEnd.add(0.0, 0.06, 0.0), 9.5,
                            0.20 + charge * 0.15, age, cast.seed + dash * 101, charge * 0.64F);
                    // Five markers sit at 1/6 through 5/6 of the lane, leaving both ends bare.
                    for (int marker = 1; marker <= 5; marker++) {
                        double progress = marker / 6.0;
                        Vec3 point = fromLane.add(toLane.subtract(fromLane).scale(progress));
                        wrote |= BerettaVfxRenderHelper.bloomOrb(frame, point, 0.20 + charge * 0.08,
                                age + marker, cast.seed + dash * 131 + marker, charge * 0.46F);
                    }
                }
                // The active window runs from start to one tick past end, e.g. ages 32 to 43 for
                // the first dash. During it the caster's position is sampled into that dash's
                // trail.
                if (age >= start && age <= end + 1.0F) {
                    cast.sampleTrail(dash, source);
                    float active = BerettaVfxRenderHelper.envelope(age, start, end + 1.0F, 1.6F);
                    wrote |= cast.renderTrail(frame, dash, age, active);
                    wrote |= BerettaVfxRenderHelper.bloomOrb(frame, chest, 1.42, age,
                            cast.seed + dash * 173, active);
                    wrote |= BerettaVfxRenderHelper.crossGlow(frame, chest, 5.2, 1.0F, 0.30F, 1.0F,
                            active * 0.72F);
                    wrote |= BerettaVfxRenderHelper.sparkField(frame, chest, 3.8, age, cast.seed + dash * 181,
                            18, active * 0.80F);
                }
                // Each dash drops four orbs two ticks apart, starting one tick after start: ages
                // 33, 35, 37 and 39 for the first dash. Each grows for 15 ticks (to 48, 50, 52,
                // 54) and then detonates over a 10-tick envelope.
                for (int orb = 0; orb < 4; orb++) {
                    int orbStart = start + 1 + orb * 2;
                    int orbEnd = orbStart + 15;
                    // The orb center is latched from the source at the orb's start tick,
                    // alternating heights 0.82 and 0.98 by orb parity. Until then the orb is
                    // skipped.
                    if (age >= orbStart && cast.orbCenters[dash][orb] == null) {
                        cast.orbCenters[dash][orb] = source.add(0.0, 0.82 + ((orb % 2) * 0.16), 0.0);
                    }
                    Vec3 center = cast.orbCenters[dash][orb];
                    if (center == null) {
                        continue;
                    }
                    if (age < orbEnd) {
                        float life = BerettaVfxRenderHelper.smooth((age - orbStart)
                                / Math.max(1.0F, orbEnd - orbStart));
                        // Over the growth window, life takes the orb scale from 0.72 to 1.14 and
                        // the ring radius from 0.82 to 1.40.
                        float scale = 0.72F + life * 0.42F;
                        wrote |= BerettaVfxRenderHelper.bloomOrb(frame, center, 0.58 * scale,
                                age, cast.seed + dash * 211 + orb * 19, 0.76F + life * 0.24F);
                        wrote |= BerettaVfxRenderHelper.horizontalRing(frame, center, 0.82 + life * 0.58,
                                0.06, 32, 1.0F, 0.34F, 1.0F, 0.72F);
                        wrote |= BerettaVfxRenderHelper.sparkField(frame, center, 1.6 + life * 0.8,
                                age, cast.seed + dash * 223 + orb * 23, 8, 0.72F);
                    } else {
                        // impact counts ticks since detonation. When the 0–10 envelope is near
                        // zero, all four impact calls are skipped.
                        float impact = age - orbEnd;
                        float impactAlpha = BerettaVfxRenderHelper.envelope(impact, 0.0F, 10.0F, 1.5F);
                        if (impactAlpha <= 0.001F) {
                            continue;
                        }
                        // Only the last orb of the last dash gets the larger radii, taller ray and
                        // extra sparks.
                        boolean finalOrb = dash == 2
                                && orb == 3;
                        double radius = finalOrb ? 2.8 : 2.0;
                        wrote |= BerettaVfxRenderHelper.impactBloom(frame, center, radius, impact,
                                cast.seed + dash * 241 + orb * 29, impactAlpha);
                        wrote |= BerettaVfxRenderHelper.shockwaveBloom(frame, center.add(0.0, 0.04, 0.0),
                                (finalOrb ? 3.2 : 2.4) + impact * 0.26, impact,
                                cast.seed + dash * 251 + orb * 31, impactAlpha * 0.90F);
                        wrote |= BerettaVfxRenderHelper.verticalRay(frame, center.add(0.0, 0.04, 0.0),
                                finalOrb ? 12.0 : 8.0, finalOrb ? 0.52 : 0.34, age,
                                cast.seed + dash * 263 + orb * 37, impactAlpha * 0.84F);
                        wrote |= BerettaVfxRenderHelper.sparkField(frame, center,
                                finalOrb ? 5.2 : 3.8, age, cast.seed + dash * 271 + orb * 41,
                                finalOrb ? 26 : 18, impactAlpha);
                    }
                }
            }
        }
        BerettaVfxRenderHelper.end(frame, wrote);
    }

    /**
     * Per-cast state: ids and timing from add, plus latched dash ends, orb centers (3 dashes × 4
     * orbs) and position trails, which render fills in as their windows open.
     */
    private static final class Cast {
        private final int bossId;
        private final int targetId;
        private final Vec3 anchor;
        private final int duration;
        private final int seed;
        private final long startTick;
        private final Vec3[] dashStarts = new Vec3[3];
        private final Vec3[] dashEnds = new Vec3[3];
        private final Vec3[][] orbCenters = new Vec3[
                3][4];
        private final List<List<Vec3>> dashTrails = new ArrayList<>();

        private Cast(int bossId, int targetId, Vec3 anchor, int duration, int seed, long startTick) {
            this.bossId = bossId;
            this.targetId = targetId;
            this.anchor = anchor;
            this.duration = duration;
            this.seed = seed;
            this.startTick = startTick;
            // One empty trail per dash, indexed by dash number.
            for (int i = 0; i < 3; i++) {
                dashTrails.add(new ArrayList<>());
            }
        }

        /**
         * Adds source only when it is more than about 0.134 blocks (squared 0.018) from the last
         * sample, so a still caster adds no duplicates. Only the newest 18 points are kept.
         */
        private void sampleTrail(int dash, Vec3 source) {
            List<Vec3> trail = dashTrails.get(dash);
            if (trail.isEmpty() || trail.get(trail.size() - 1).distanceToSqr(source) > 0.018) {
                trail.add(source);
            }
            while (trail.size() > 18) {
                trail.remove(0);
            }
        }

        /**
         * Draws beams between consecutive samples 1.55 blocks up. Width and alpha grow with
         * fraction, so the newest segment is thickest and brightest. Returns false when there are
         * fewer than two points or alpha is near zero.
         */
        private boolean renderTrail(BerettaVfxRenderHelper.Frame frame, int dash, float age, float alpha) {
            List<Vec3> trail = dashTrails.get(dash);
            if (trail.size() < 2 || alpha <= 0.001F) {
                return false;
            }
            boolean wrote = false;
            for (int i = 1; i < trail.size(); i++) {
                float fraction = i / (float) (trail.size() - 1);
                Vec3 from = trail.get(i - 1).add(0.0, 1.55, 0.0);
                Vec3 to = trail.get(i).add(0.0, 1.55, 0.0);
                wrote |= BerettaVfxRenderHelper.bloomBeam(frame, from, to,
                        0.16 + fraction * 0.34, age, seed + dash * 307 + i * 17,
                        alpha * fraction * 0.82F);
                // (i & 2) == 0 puts orbs at segment ends 1, 4, 5, 8, 9, 12, 13, 16 and 17.
                if ((i & 2) == 0) {
                    wrote |= BerettaVfxRenderHelper.bloomOrb(frame, to,
                            0.20 + fraction * 0.18, age, seed + dash * 311 + i * 23,
                            alpha * fraction * 0.62F);
                }
            }
            return wrote;
        }

        /**
         * A living target hands the prediction to BerettaCombat.guardDashEndpoint. Otherwise the
         * endpoint lies 14 blocks from source at a seed-based angle plus a third of a turn per
         * dash, spreading the three dashes 120° apart.
         */
        private Vec3 predictedEndpoint(Entity target, Vec3 source, int dash) {
            if (target instanceof LivingEntity living) {
                return BerettaCombat.guardDashEndpoint(source, living, dash, seed);
            }
            double angle = seed * 0.00017 + dash * Math.PI * 2.0
                    / Math.max(1, 3);
            return source.add(Math.cos(angle) * 14.0,
                    0.0, Math.sin(angle) * 14.0);
        }
    }
}
