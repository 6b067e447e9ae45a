/*
 * Draws golden arena effects on the client, one per source entity id, built from coloured
 * triangles with no texture. spawn receives network payloads and creates or refreshes an Arena in
 * an insertion-ordered map capped at four entries; init registers render once on the NeoForge
 * event bus. At the after-particles stage, render shifts into camera-relative space and opens one
 * triangle buffer. Each live arena then adds its seven layers, expired arenas are dropped, and the
 * batch is drawn before the GL state is restored. Every layer is built from ring, disk, ribbon and
 * orb primitives that all end in vertex, animated by wall-clock time and a per-arena seed, with
 * fewer pieces drawn at distance.
 */
package com.github.prinevo.moreskills.client.fx.arthur;

import com.github.prinevo.moreskills.client.fx.ClientVfxGate;
import com.github.prinevo.moreskills.net.msg.ArthurAvalonVfxData;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Client-side arena effect for Arthur's King's Battle: golden ground seals, boundary pillars, rising light orbs,
 * wisps, floating crowns and a central mark, drawn as untextured additive triangles.
 */
public final class ArthurKingsBattleVfxClient {
    /**
     * Keyed by the payload's sourceId. Insertion order makes the first key the earliest-created
     * arena, which is the one the cap in spawn evicts. Refreshing an existing key does not move it
     * in that order.
     */
    private static final Map<Integer, Arena> ARENAS = new LinkedHashMap<>();
    /**
     * Counted from the last refresh, not from birth. In render's 50 ms ticks this is 600 ticks,
     * and the fade-out there runs from tick 570 to 600, so the visual fade ends as dead() starts
     * returning true.
     */
    private static final long ARENA_LIFETIME_MS = 30_000L;
    /**
     * Length of the glide from the old centre and radius to the new ones after a refresh.
     */
    private static final long REFRESH_SMOOTH_MS = 180L;
    private static final int MAX_ARENAS = 4;
    /**
     * Guards init so the render listener is added only once, even though spawn calls init on every
     * payload.
     */
    private static boolean initialized;

    private ArthurKingsBattleVfxClient() {}

    /**
     * render receives every RenderLevelStageEvent; it filters for the stage it needs itself.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(ArthurKingsBattleVfxClient::render);
    }

    /**
     * Ignores payloads when the gate is off, when no world or player exists, or when the start
     * point is more than 420 blocks from the player. The distance is compared squared (176,400) to
     * avoid a square root. A known owner is refreshed in place instead of getting a second arena.
     */
    public static void spawn(ArthurAvalonVfxData payload) {
        if (!ClientVfxGate.allowed("arthur_kings_battle")) return;
        init();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        if (mc.player.distanceToSqr(payload.start()) > 420.0 * 420.0) return;

        long now = Util.getMillis();
        int ownerId = payload.sourceId();
        Arena arena = ARENAS.get(ownerId);
        if (arena == null) {
            ARENAS.put(ownerId, new Arena(payload, now));
        } else {
            arena.refresh(payload, now);
        }
        // A fifth distinct owner raises the size to 5, and the earliest-inserted key is removed,
        // even if that arena was refreshed a moment ago.
        while (ARENAS.size() > MAX_ARENAS) {
            ARENAS.remove(ARENAS.keySet().iterator().next());
        }
    }

    /**
     * The gate check comes before the stage filter, so turning the effect off clears all arenas at
     * the very next event of any stage.
     */
    private static void render(RenderLevelStageEvent event) {
        if (!ClientVfxGate.allowed("arthur_kings_battle")) {
            ARENAS.clear();
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || ARENAS.isEmpty()) return;

        long now = Util.getMillis();
        Camera cameraObject = mc.gameRenderer.getMainCamera();
        Vec3 camera = cameraObject.getPosition();
        // Translating by the negative camera position turns the world coordinates given to vertex
        // into camera-relative ones. popPose below undoes it.
        event.getPoseStack().pushPose();
        event.getPoseStack().translate(-camera.x, -camera.y, -camera.z);
        Matrix4f matrix = event.getPoseStack().last().pose();
        // begin changes blend, cull and depth state before any arena is checked, so finish must
        // run on every path after this point.
        BufferBuilder buffer = begin();
        boolean wrote = false;

        Iterator<Map.Entry<Integer, Arena>> iterator = ARENAS.entrySet().iterator();
        while (iterator.hasNext()) {
            Arena arena = iterator.next().getValue();
            // Expired arenas are removed through the iterator so the map can be edited while it is
            // being walked.
            if (arena.dead(now)) {
                iterator.remove();
                continue;
            }
            // Uses |= rather than || so every arena still renders after one has already written
            // vertices.
            wrote |= arena.render(buffer, matrix, camera, now);
        }

        finish(buffer, wrote);
        event.getPoseStack().popPose();
    }

    private static final class Arena {
        /**
         * The from/target pairs hold the two ends of the glide that sample interpolates, starting
         * at interpolationStart.
         */
        private Vec3 fromCenter;
        private Vec3 targetCenter;
        private float fromRadius;
        private float targetRadius;
        private long interpolationStart;
        private long refreshedAt;
        private final long born;
        /**
         * Not final, because refresh replaces it, which can reshuffle every hashed orb, mote and
         * wisp position at once.
         */
        private long seed;

        private Arena(ArthurAvalonVfxData payload, long now) {
            this.fromCenter = payload.start();
            this.targetCenter = payload.start();
            // The radius is floored at 7.0, so a payload radius of 3 gives a 7-unit arena.
            this.fromRadius = Math.max(7.0F, payload.radius());
            this.targetRadius = Math.max(7.0F, payload.radius());
            this.interpolationStart = now;
            this.refreshedAt = now;
            this.born = now;
            this.seed = payload.seed();
        }

        /**
         * The glide starts from where the arena currently is, so a refresh during an earlier glide
         * continues smoothly instead of jumping. born is left as it was, so the fade-in does not
         * replay.
         */
        private void refresh(ArthurAvalonVfxData payload, long now) {
            Sample sample = sample(now);
            this.fromCenter = sample.center;
            this.targetCenter = payload.start();
            this.fromRadius = sample.radius;
            this.targetRadius = Math.max(7.0F, payload.radius());
            this.interpolationStart = now;
            this.refreshedAt = now;
            this.seed = payload.seed();
        }

        /**
         * 90 ms after a refresh the raw fraction is 0.5 and smooth gives 0.5, halfway. At 45 ms
         * the fraction is 0.25 and smooth gives 0.15625. From 180 ms on, the target values are
         * returned exactly.
         */
        private Sample sample(long now) {
            float t = smooth(Mth.clamp((now - interpolationStart) / (float) REFRESH_SMOOTH_MS, 0.0F, 1.0F));
            return new Sample(fromCenter.lerp(targetCenter, t), Mth.lerp(t, fromRadius, targetRadius));
        }

        /**
         * Strictly greater, so an arena refreshed exactly 30,000 ms ago still renders for that
         * frame.
         */
        private boolean dead(long now) {
            return now - refreshedAt > ARENA_LIFETIME_MS;
        }

        private boolean render(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, long now) {
            Sample sample = sample(now);
            // The centre is raised 0.035 above the payload point, and every layer is built up from
            // this point.
            Vec3 center = sample.center.add(0.0, 0.035, 0.0);
            float radius = sample.radius;
            double distance = camera.distanceTo(center);
            // Level of detail from camera distance: under 96 gives 3, from 96 up to 190 gives 2,
            // and 190 or more gives 1. For example, 120 blocks away gives 2, which sets the counts
            // chosen in every layer.
            int detail = distance < 96.0 ? 3 : distance < 190.0 ? 2 : 1;
            // age and sinceRefresh are measured in 50 ms ticks. form reaches 1 after 14 ticks (700
            // ms). expiration falls from 1 to 0 between 570 and 600 ticks after the last refresh.
            float age = (now - born) / 50.0F;
            float sinceRefresh = (now - refreshedAt) / 50.0F;
            float form = smooth(Mth.clamp(age / 14.0F, 0.0F, 1.0F));
            float expiration = 1.0F - smooth(Mth.clamp((sinceRefresh - 570.0F) / 30.0F, 0.0F, 1.0F));
            float live = form * expiration;
            // live scales the alpha of every layer. Skipping here avoids building geometry the
            // primitives would discard anyway.
            if (live <= 0.001F) return false;

            // Milliseconds wrap every hour and are turned into seconds, so time stays below 3600.
            // The animation jumps once at each wrap.
            float time = (now % 3_600_000L) * 0.001F;
            // pulse ranges from 0.82 to 1.0, deepPulse from 0.72 to 1.0, and arenaRadius from 0.96
            // to 0.985 of radius.
            float pulse = 0.82F + 0.18F * pulse01(time * 3.7F);
            float deepPulse = 0.72F + 0.28F * pulse01(time * 1.85F + 1.4F);
            float arenaRadius = radius * (0.96F + 0.025F * pulse01(time * 1.25F));

            boolean wrote = false;
            // The animated arenaRadius places shapes, while the unpulsed radius sizes heights and
            // widths, so the ring breathes without its pillars changing thickness.
            wrote |= royalGroundSeal(buffer, matrix, center, arenaRadius, live, pulse, time, detail);
            wrote |= radiantBoundary(buffer, matrix, center, arenaRadius, radius, live, pulse, time, detail);
            wrote |= risingLightOrbs(buffer, matrix, center, arenaRadius, radius, live, time, seed, detail);
            wrote |= holyGroundAura(buffer, matrix, center, arenaRadius, radius, live, time, seed, detail);
            wrote |= verticalGoldWisps(buffer, matrix, center, arenaRadius, radius, live, deepPulse, time, seed, detail);
            wrote |= floatingArenaCrowns(buffer, matrix, center, arenaRadius, radius, live, pulse, time, detail);
            wrote |= centerSovereignMark(buffer, matrix, center, radius, live, pulse, time, detail);
            return wrote;
        }
    }

    /**
     * Draws four concentric flat rings at 1.0, 0.91, 0.63 and 0.33 of the radius, alternating spin
     * direction and each a few thousandths higher so they stack. Next come paired spokes, then a
     * faint disk. Widths have a floor: for radius 10, the outer ring is max(0.045, 0.08) = 0.08
     * wide.
     */
    private static boolean royalGroundSeal(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float radius, float live, float pulse, float time, int detail) {
        boolean wrote = false;
        wrote |= groundRing(buffer, matrix, center, radius, Math.max(0.045F, radius * 0.008F), detail >= 3 ? 42 : 30, time * 0.06, 255, 247, 210, live * 0.74F);
        wrote |= groundRing(buffer, matrix, center.add(0.0, 0.012, 0.0), radius * 0.91, Math.max(0.03F, radius * 0.005F), detail >= 3 ? 38 : 28, -time * 0.09, 255, 218, 84, live * 0.42F);
        wrote |= groundRing(buffer, matrix, center.add(0.0, 0.022, 0.0), radius * 0.63, Math.max(0.025F, radius * 0.004F), detail >= 3 ? 34 : 24, time * 0.11, 255, 237, 158, live * 0.30F);
        wrote |= groundRing(buffer, matrix, center.add(0.0, 0.030, 0.0), radius * 0.33, Math.max(0.020F, radius * 0.0035F), detail >= 3 ? 30 : 20, -time * 0.15, 255, 252, 231, live * 0.46F);

        int spokes = detail >= 3 ? 12 : detail == 2 ? 8 : 6;
        for (int i = 0; i < spokes; i++) {
            // The inner end is shifted half a step (PI/spokes) ahead of the outer end, so each
            // spoke slants instead of pointing at the centre.
            double angle = i * (float) (Math.PI * 2.0) / spokes + time * 0.025;
            Vec3 inner = center.add(Math.cos(angle + Math.PI / spokes) * radius * 0.18, 0.036, Math.sin(angle + Math.PI / spokes) * radius * 0.18);
            Vec3 outer = center.add(Math.cos(angle) * radius * 0.87, 0.036, Math.sin(angle) * radius * 0.87);
            wrote |= groundRibbon(buffer, matrix, inner, outer, Math.max(0.028F, radius * 0.006F), 255, 226, 116, live * 0.25F);
            // Each spoke is drawn twice: a wide dim band and, 0.006 higher, a narrow bright core
            // along the same path.
            wrote |= groundRibbon(buffer, matrix, inner.add(0.0, 0.006, 0.0), outer.add(0.0, 0.006, 0.0), Math.max(0.012F, radius * 0.0025F), 255, 252, 230, live * 0.52F);
        }

        // With pulse between 0.82 and 1.0, breathing stays between 0.9856 and 1.0, so the disk
        // barely moves.
        float breathing = 0.92F + pulse * 0.08F;
        wrote |= groundDisk(buffer, matrix, center.add(0.0, 0.012, 0.0), radius * 0.99 * breathing, detail >= 3 ? 40 : 28, 255, 185, 22, live * 0.035F);
        return wrote;
    }

    /**
     * radius is the animated arena radius used for placement, and baseScale is the unpulsed radius
     * used for heights and widths. Pillars stand on the ring and taper upward, and two to four
     * horizontal bands circle at fractions of the pillar height.
     */
    private static boolean radiantBoundary(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float radius, float baseScale, float live, float pulse, float time, int detail) {
        boolean wrote = false;
        int pillars = detail >= 3 ? 16 : detail == 2 ? 12 : 8;
        double height = baseScale * (0.86 + pulse * 0.14);
        for (int i = 0; i < pillars; i++) {
            double angle = i * (float) (Math.PI * 2.0) / pillars + time * 0.018;
            Vec3 radial = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            Vec3 base = center.add(radial.scale(radius));
            // i % 4 gives four repeating pillar heights: 0.76, 0.815, 0.87 and 0.925 of height.
            Vec3 top = base.add(0.0, height * (0.76 + (i % 4) * 0.055), 0.0);
            float localPulse = 0.72F + 0.28F * pulse01(time * (2.8F + (i % 5) * 0.3F) + i * 0.41F);
            wrote |= ribbon(buffer, matrix, base, top, Math.max(0.035F, baseScale * 0.010F), Math.max(0.010F, baseScale * 0.003F), 255, 226, 114, live * localPulse * 0.24F, live * 0.025F);
            // The bright core ribbon is set 0.025 inward along the radial direction from the wide
            // glow ribbon, and it shares the same top point.
            wrote |= ribbon(buffer, matrix, base.add(radial.scale(-0.025)), top, Math.max(0.012F, baseScale * 0.0035F), Math.max(0.003F, baseScale * 0.001F), 255, 253, 231, live * localPulse * 0.48F, live * 0.020F);
        }

        int bands = detail >= 3 ? 4 : detail == 2 ? 3 : 2;
        for (int i = 0; i < bands; i++) {
            // Bands sit at 0.22, 0.41, 0.60 and 0.79 of height. Each one is slightly narrower,
            // greener and bluer, and they alternate spin direction by parity.
            double y = height * (0.22 + i * 0.19);
            double bandRadius = radius * (0.97 - i * 0.012);
            wrote |= horizontalRing(buffer, matrix, center.add(0.0, y, 0.0), bandRadius, Math.max(0.022F, baseScale * 0.004F), detail >= 3 ? 38 : 26, time * (0.05 + i * 0.025) * (i % 2 == 0 ? 1.0 : -1.0), 255, 220 + i * 7, 95 + i * 24, live * (0.13F + i * 0.035F));
        }
        return wrote;
    }

    /**
     * Every orb gets four seed hashes with its own salts, so the layout stays fixed for one seed
     * while time animates it. Each orb climbs a looping path and is drawn as a halo plus a core,
     * and some orbs get a trail.
     */
    private static boolean risingLightOrbs(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float arenaRadius, float scale, float live, float time, long seed, int detail) {
        boolean wrote = false;
        int count = detail >= 3 ? 58 : detail == 2 ? 36 : 20;
        for (int i = 0; i < count; i++) {
            float h0 = hash(seed, 14000 + i * 17);
            float h1 = hash(seed, 14100 + i * 19);
            float h2 = hash(seed, 14200 + i * 23);
            float h3 = hash(seed, 14300 + i * 29);
            double angle = h0 * (float) (Math.PI * 2.0) + time * (0.016 + h2 * 0.018);
            // The square root spreads orbs evenly over area rather than bunching them at the
            // centre. The radial fraction runs from about 0.28 to 0.97 of arenaRadius.
            double radial = arenaRadius * Math.sqrt(0.08 + h1 * 0.86);
            // The fractional part makes each orb rise from its base height, then snap back and
            // repeat. fade dims it to 0.7 near the top of each loop.
            double cycle = (time * (0.085 + h0 * 0.055) + h2 * 8.0) % 1.0;
            double rise = scale * (0.12 + h3 * 0.28) + cycle * scale * (0.42 + h2 * 0.66);
            Vec3 p = center.add(Math.cos(angle) * radial, rise, Math.sin(angle) * radial);
            float blink = 0.18F + 0.82F * pulse01(time * (7.0F + h1 * 8.0F) + i * 0.37F);
            float fade = 1.0F - (float) cycle * 0.30F;
            float size = scale * (0.010F + h3 * 0.025F) * (0.82F + blink * 0.50F);
            // The halo is 1.75 times the core's size in a deeper orange at low alpha. The core's
            // green and blue channels are shifted per orb by h0 and h1.
            wrote |= orb(buffer, matrix, p, size * 1.75F, 255, 171, 16, live * blink * fade * 0.11F);
            wrote |= orb(buffer, matrix, p, size, 255, 224 + (int) (h0 * 28.0F), 102 + (int) (h1 * 92.0F), live * blink * fade * 0.76F);
            // Only orbs with h2 above 0.42 get a trail, which tapers from below the orb up to it
            // and fades out at its start.
            if (h2 > 0.42F) {
                Vec3 lower = p.add(0.0, -scale * (0.08 + h3 * 0.16), 0.0);
                wrote |= ribbon(buffer, matrix, lower, p, Math.max(0.006F, size * 0.24F), Math.max(0.0015F, size * 0.05F), 255, 211, 72, live * blink * fade * 0.20F, 0.0F);
            }
        }
        return wrote;
    }

    /**
     * Small motes on a slowly turning ring between 0.17 and 0.93 of arenaRadius. Each one loops
     * from 0.05 above the ground up to at most 0.51 of scale.
     */
    private static boolean holyGroundAura(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float arenaRadius, float scale, float live, float time, long seed, int detail) {
        boolean wrote = false;
        int motes = detail >= 3 ? 34 : detail == 2 ? 22 : 12;
        for (int i = 0; i < motes; i++) {
            float h0 = hash(seed, 16000 + i * 31);
            float h1 = hash(seed, 16100 + i * 37);
            float h2 = hash(seed, 16200 + i * 41);
            double angle = h0 * (float) (Math.PI * 2.0) + time * (0.035 + h1 * 0.025);
            double radial = arenaRadius * (0.17 + h1 * 0.76);
            double cycle = (time * (0.045 + h2 * 0.035) + h0 * 9.0) % 1.0;
            Vec3 base = center.add(Math.cos(angle) * radial, 0.05, Math.sin(angle) * radial);
            Vec3 p = base.add(0.0, scale * (0.05 + cycle * (0.22 + h2 * 0.24)), 0.0);
            float blink = 0.28F + 0.72F * pulse01(time * (5.5F + h0 * 5.0F) + i);
            float size = scale * (0.008F + h1 * 0.015F);
            wrote |= orb(buffer, matrix, p, size, 255, 238, 165, live * blink * 0.54F);
        }
        return wrote;
    }

    /**
     * Wisps are spaced evenly around the circle, each jittered by up to 0.4 rad. Each one rises
     * from near the ground and sways sideways, perpendicular to its radial direction, by up to
     * 0.12 of scale.
     */
    private static boolean verticalGoldWisps(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float arenaRadius, float scale, float live, float pulse, float time, long seed, int detail) {
        boolean wrote = false;
        int wisps = detail >= 3 ? 18 : detail == 2 ? 12 : 7;
        for (int i = 0; i < wisps; i++) {
            float h0 = hash(seed, 18000 + i * 23);
            float h1 = hash(seed, 18100 + i * 31);
            float h2 = hash(seed, 18200 + i * 37);
            double angle = i * (float) (Math.PI * 2.0) / wisps + h0 * 0.4 + time * (0.015 + h1 * 0.020);
            double radial = arenaRadius * (0.42 + h1 * 0.48);
            Vec3 base = center.add(Math.cos(angle) * radial, 0.08, Math.sin(angle) * radial);
            double drift = Math.sin(time * (0.8 + h2 * 0.9) + i) * scale * 0.12;
            // The pulse received here is the slower deepPulse from Arena.render, so wisp heights
            // breathe at a different rate from the other layers.
            Vec3 top = base.add(Math.cos(angle + Math.PI / 2.0) * drift, scale * (0.54 + h2 * 0.56) * pulse, Math.sin(angle + Math.PI / 2.0) * drift);
            wrote |= ribbon(buffer, matrix, base, top, Math.max(0.018F, scale * (0.005F + h0 * 0.003F)), Math.max(0.002F, scale * 0.0008F), 255, 207 + (int) (h2 * 36.0F), 60 + (int) (h1 * 80.0F), live * (0.08F + h2 * 0.15F), 0.0F);
        }
        return wrote;
    }

    /**
     * Two or three rings hover at 0.88, 1.07 and 1.26 of scale, with radii of 0.42, 0.58 and 0.74
     * of arenaRadius. Each ring carries spikes that rotate with it.
     */
    private static boolean floatingArenaCrowns(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float arenaRadius, float scale, float live, float pulse, float time, int detail) {
        boolean wrote = false;
        int crowns = detail >= 3 ? 3 : 2;
        for (int i = 0; i < crowns; i++) {
            double y = scale * (0.88 + i * 0.19);
            double r = arenaRadius * (0.42 + i * 0.16);
            double spin = time * (0.16 + i * 0.07) * (i % 2 == 0 ? 1.0 : -1.0);
            wrote |= horizontalRing(buffer, matrix, center.add(0.0, y, 0.0), r, Math.max(0.022F, scale * 0.004F), detail >= 3 ? 36 : 24, spin, 255, 241, 183, live * (0.20F + i * 0.06F));
            int points = detail >= 3 ? 10 : 8;
            for (int p = 0; p < points; p++) {
                double a = p * (float) (Math.PI * 2.0) / points + spin;
                Vec3 base = center.add(Math.cos(a) * r, y, Math.sin(a) * r);
                // Spikes lean outward by 0.09 of scale and alternate between 0.15 and 0.21 of
                // scale in height, which gives a crown silhouette.
                Vec3 tip = base.add(Math.cos(a) * scale * 0.09, scale * (0.15 + (p % 2) * 0.06) * pulse, Math.sin(a) * scale * 0.09);
                wrote |= ribbon(buffer, matrix, base, tip, Math.max(0.012F, scale * 0.003F), Math.max(0.002F, scale * 0.0007F), 255, 232, 144, live * 0.30F, 0.0F);
            }
        }
        return wrote;
    }

    /**
     * A bright core orb and a halo twice its size float at 0.10 of scale above the centre. Flat
     * rays run beneath them from 0.08 to 0.36 of scale, turning opposite to the seal's spokes.
     */
    private static boolean centerSovereignMark(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float scale, float live, float pulse, float time, int detail) {
        boolean wrote = false;
        Vec3 orbCenter = center.add(0.0, scale * 0.10, 0.0);
        wrote |= orb(buffer, matrix, orbCenter, scale * 0.080F * pulse, 255, 255, 245, live * 0.90F);
        wrote |= orb(buffer, matrix, orbCenter, scale * 0.160F * pulse, 255, 214, 74, live * 0.20F);
        int rays = detail >= 3 ? 8 : 6;
        for (int i = 0; i < rays; i++) {
            double a = i * (float) (Math.PI * 2.0) / rays - time * 0.12;
            Vec3 a0 = center.add(Math.cos(a) * scale * 0.08, 0.06, Math.sin(a) * scale * 0.08);
            Vec3 a1 = center.add(Math.cos(a) * scale * 0.36, 0.06, Math.sin(a) * scale * 0.36);
            wrote |= groundRibbon(buffer, matrix, a0, a1, Math.max(0.012F, scale * 0.0025F), 255, 244, 196, live * 0.42F);
        }
        return wrote;
    }

    /**
     * A fan of triangles from the centre, with segments clamped to 16–42. The centre vertex
     * carries the alpha and the rim vertices carry 0, so the disk fades toward its edge.
     */
    private static boolean groundDisk(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius, int segments, int r, int g, int b, float alpha) {
        if (alpha <= 0.001F || radius <= 0.001) return false;
        int count = Math.min(42, Math.max(16, segments));
        for (int i = 0; i < count; i++) {
            double a0 = i * (float) (Math.PI * 2.0) / count;
            double a1 = (i + 1.0) * (float) (Math.PI * 2.0) / count;
            Vec3 p0 = center.add(Math.cos(a0) * radius, 0.0, Math.sin(a0) * radius);
            Vec3 p1 = center.add(Math.cos(a1) * radius, 0.0, Math.sin(a1) * radius);
            triGradient(buffer, matrix, center, p0, p1, r, g, b, alpha, 0.0F, 0.0F);
        }
        return true;
    }

    /**
     * Delegates to groundRing; both produce a flat annulus at the height of center.
     */
    private static boolean horizontalRing(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius, float width, int segments, double spin, int r, int g, int b, float alpha) {
        return groundRing(buffer, matrix, center, radius, width, segments, spin, r, g, b, alpha);
    }

    /**
     * A flat quad whose sides are offset across the XZ direction. The endpoints keep their own Y
     * values, and a purely vertical segment returns false because no flat side direction exists.
     */
    private static boolean groundRibbon(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end, float width, int r, int g, int b, float alpha) {
        if (alpha <= 0.001F) return false;
        Vec3 d = end.subtract(start);
        Vec3 flat = new Vec3(d.x, 0.0, d.z);
        if (flat.lengthSqr() < 0.00000001) return false;
        Vec3 side = new Vec3(-flat.z, 0.0, flat.x).normalize().scale(width);
        Vec3 a = start.subtract(side);
        Vec3 b0 = start.add(side);
        Vec3 c = end.add(side);
        Vec3 d0 = end.subtract(side);
        tri(buffer, matrix, a, b0, c, r, g, b, alpha);
        tri(buffer, matrix, a, c, d0, r, g, b, alpha);
        return true;
    }

    /**
     * An annulus built from two triangles per segment, with segments clamped to 12–42. The inner
     * radius is clamped to 0, so a width larger than the radius becomes a filled disk.
     */
    private static boolean groundRing(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius, float width, int segments, double spin, int r, int g, int b, float alpha) {
        if (alpha <= 0.001F || radius <= 0.001) return false;
        double inner = Math.max(0.0, radius - width);
        double outer = radius + width;
        int count = Math.min(42, Math.max(12, segments));
        for (int i = 0; i < count; i++) {
            double a0 = i * (float) (Math.PI * 2.0) / count + spin;
            double a1 = (i + 1.0) * (float) (Math.PI * 2.0) / count + spin;
            Vec3 o0 = center.add(Math.cos(a0) * outer, 0.0, Math.sin(a0) * outer);
            Vec3 o1 = center.add(Math.cos(a1) * outer, 0.0, Math.sin(a1) * outer);
            Vec3 i1 = center.add(Math.cos(a1) * inner, 0.0, Math.sin(a1) * inner);
            Vec3 i0 = center.add(Math.cos(a0) * inner, 0.0, Math.sin(a0) * inner);
            tri(buffer, matrix, o0, o1, i1, r, g, b, alpha);
            tri(buffer, matrix, o0, i1, i0, r, g, b, alpha);
        }
        return true;
    }

    private static boolean orb(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float size, int r, int g, int b, float alpha) {
        if (alpha <= 0.001F || size <= 0.001F) return false;
        // The camera position here is in world coordinates, like center, because the pose matrix
        // handles the shift to camera space.
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vec3 view = camera.subtract(center);
        if (view.lengthSqr() < 0.00000001) view = new Vec3(0.0, 0.0, 1.0);
        view = view.normalize();
        // Builds a billboard basis facing the camera. When the view is straight up or down, the
        // cross product with world up vanishes and a fixed X axis is used instead.
        Vec3 right = view.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 0.00000001) right = new Vec3(1.0, 0.0, 0.0);
        right = right.normalize();
        Vec3 up = right.cross(view).normalize();
        int segments = 10;
        for (int i = 0; i < segments; i++) {
            double a0 = i * (float) (Math.PI * 2.0) / segments;
            double a1 = (i + 1.0) * (float) (Math.PI * 2.0) / segments;
            Vec3 p0 = center.add(right.scale(Math.cos(a0) * size)).add(up.scale(Math.sin(a0) * size));
            Vec3 p1 = center.add(right.scale(Math.cos(a1) * size)).add(up.scale(Math.sin(a1) * size));
            // The centre has the full alpha and the rim has 0, giving a soft round glow from 10
            // triangles.
            triGradient(buffer, matrix, center, p0, p1, r, g, b, alpha, 0.0F, 0.0F);
        }
        return true;
    }

    /**
     * A tapered quad from start to end, widened across the direction and the line to the camera so
     * it faces the viewer. Width and alpha change linearly from the first values at start to the
     * second values at end, and it is skipped only when both alphas are negligible.
     */
    private static boolean ribbon(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end, float firstWidth, float secondWidth, int r, int g, int b, float firstAlpha, float secondAlpha) {
        if (firstAlpha <= 0.001F && secondAlpha <= 0.001F) return false;
        Vec3 direction = end.subtract(start);
        if (direction.lengthSqr() < 0.00000001) return false;
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vec3 midpoint = start.add(end).scale(0.5);
        Vec3 view = camera.subtract(midpoint);
        if (view.lengthSqr() < 0.00000001) view = new Vec3(0.0, 0.0, 1.0);
        Vec3 side = direction.cross(view);
        // When the segment points straight at the camera, the cross product vanishes and safeSide
        // supplies a perpendicular instead.
        if (side.lengthSqr() < 0.00000001) {
            side = safeSide(direction.normalize());
        } else {
            side = side.normalize();
        }
        Vec3 a = start.add(side.scale(firstWidth));
        Vec3 b0 = start.subtract(side.scale(firstWidth));
        Vec3 c = end.subtract(side.scale(secondWidth));
        Vec3 d = end.add(side.scale(secondWidth));
        triGradient(buffer, matrix, a, b0, c, r, g, b, firstAlpha, firstAlpha, secondAlpha);
        triGradient(buffer, matrix, a, c, d, r, g, b, firstAlpha, secondAlpha, secondAlpha);
        return true;
    }

    private static BufferBuilder begin() {
        RenderSystem.enableBlend();
        // The colour channel adds SRC_ALPHA times the source onto the destination, so overlapping
        // layers brighten. The alpha channel uses the normal over blend.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // Culling is off, so triangles show whatever their winding. Depth testing stays on and
        // depth writes are off, so world geometry hides the effect but glowing layers never hide
        // each other.
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        return Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
    }

    /**
     * Draws only when at least one vertex was written. A build failure is swallowed so the state
     * resets below still run after begin.
     */
    private static void finish(BufferBuilder buffer, boolean wrote) {
        if (wrote) {
            try {
                BufferUploader.drawWithShader(buffer.buildOrThrow());
            } catch (IllegalStateException ignored) {
            }
        }
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Tries world up first, then the X axis, and finally falls back to a fixed X vector.
     */
    private static Vec3 safeSide(Vec3 dir) {
        Vec3 side = dir.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 0.00000001) side = dir.cross(new Vec3(1.0, 0.0, 0.0));
        if (side.lengthSqr() < 0.00000001) side = new Vec3(1.0, 0.0, 0.0);
        return side.normalize();
    }

    /**
     * Smoothstep 3v² − 2v³ after clamping, so 0.25 becomes 0.15625 and 0.5 stays 0.5.
     */
    private static float smooth(float v) {
        v = Mth.clamp(v, 0.0F, 1.0F);
        return v * v * (3.0F - 2.0F * v);
    }

    /**
     * Maps sine into the range 0 to 1, so callers write base + span × pulse01.
     */
    private static float pulse01(float v) {
        return 0.5F + 0.5F * Mth.sin(v);
    }

    // Deterministic pseudo-random value in [0, 1) derived from the seed and salt.
    private static float hash(long seed, int salt) {
        // The salt is multiplied and added to the seed, then goes through three shift-xor and
        // multiply rounds. Only the low 24 bits are kept and divided by 2^24, so results are
        // multiples of 1/16777216.
        long x = seed + salt * -7046029254386353131L;
        x ^= x >>> 30;
        x *= -4658895280553007687L;
        x ^= x >>> 27;
        x *= -7723592293110705685L;
        x ^= x >>> 31;
        return ((x & 0x00ff_ffffL) / 16777216.0F);
    }

    /**
     * A triangle with one alpha on all three corners.
     */
    private static void tri(BufferBuilder buffer, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, int r, int g, int bl, float alpha) {
        triGradient(buffer, m, a, b, c, r, g, bl, alpha, alpha, alpha);
    }

    /**
     * Alpha is set per vertex, and the GPU interpolates it across the triangle.
     */
    private static void triGradient(BufferBuilder buffer, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, int r, int g, int bl, float alphaA, float alphaB, float alphaC) {
        vertex(buffer, m, a, r, g, bl, alphaA);
        vertex(buffer, m, b, r, g, bl, alphaB);
        vertex(buffer, m, c, r, g, bl, alphaC);
    }

    private static void vertex(BufferBuilder buffer, Matrix4f m, Vec3 p, int r, int g, int b, float alpha) {
        // Alpha is scaled to 0–255 and truncated, so 0.74 becomes 188. Channels are clamped so
        // hashed colour offsets can never go past a byte.
        int a = Mth.clamp((int) (alpha * 255.0F), 0, 255);
        buffer.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setColor(Mth.clamp(r, 0, 255), Mth.clamp(g, 0, 255), Mth.clamp(b, 0, 255), a);
    }

    /**
     * The centre and radius that sample interpolates at a given moment.
     */
    private record Sample(Vec3 center, float radius) {}
}
