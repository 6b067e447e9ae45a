/*
 * Receives effect payloads and draws glowing beams, ground trails and vertical eruption walls each
 * frame as blended coloured triangles in world space. spawn routes each payload by its variant
 * into one of three static collections: beams and trails keyed by source id, eruptions kept in
 * arrival order. render is registered once on the NeoForge event bus by init and works only at the
 * after-particles stage. There it drops expired entries and asks each live one to emit triangles
 * into a single shared buffer. Every shape helper ends in triGradient and vertex, so begin must
 * set GL state and open the buffer before any of them run, and finish must draw and restore state
 * afterwards.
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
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

public final class ArthurLightDominationVfxClient {

    /**
     * Insertion order lets spawn evict the earliest-created beam once more than four exist.
     */
    private static final Map<Integer, LiveBeam> BEAMS = new LinkedHashMap<>();
    /**
     * Entries leave this map only in render, when dead reports true or when the effect gate is
     * off.
     */
    private static final Map<Integer, GroundTrail> TRAILS = new LinkedHashMap<>();
    /**
     * The head of the list is the oldest eruption, so spawn trims from index 0 once MAX_ERUPTIONS
     * is exceeded.
     */
    private static final List<EruptionSegment> ERUPTIONS = new ArrayList<>();

    /**
     * render drops a beam that has not been refreshed within this many milliseconds. A sender must
     * resend variant 0 more often than this to keep a beam visible.
     */
    private static final long BEAM_TIMEOUT_MS = 520L;
    /**
     * Both dead and the trail's fade use this length, so a released trail reaches zero fade just
     * as it is removed.
     */
    private static final long TRAIL_RELEASE_LIFE_MS = 2200L;
    /**
     * Per-trail cap; add discards the oldest segment first.
     */
    private static final int MAX_TRAIL_SEGMENTS = 72;
    private static final int MAX_ERUPTIONS = 72;

    /**
     * Guards init so the render listener is added only once, even though spawn calls init on every
     * accepted payload.
     */
    private static boolean initialized;

    private ArthurLightDominationVfxClient() {
    }

    /**
     * Idempotent; the listener's event type is inferred from render's RenderLevelStageEvent
     * parameter.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(ArthurLightDominationVfxClient::render);
    }

    /**
     * Returns without storing anything when the gate refuses this effect key or no level or player
     * exists. Timestamps are wall-clock milliseconds because every lifetime below is measured in
     * ms.
     */
    public static void spawn(ArthurAvalonVfxData payload) {
        if (!ClientVfxGate.allowed("arthur_light_domination")) return;
        init();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        int source = payload.sourceId();
        long now = Util.getMillis();
        // 0 = beam, 1 = ground trail, 2 = eruption, 3 = release
        if (payload.variant() == 0) {
            // Resending for a known source calls refresh, which glides from the current drawn
            // position to the new endpoints instead of jumping.
            LiveBeam beam = BEAMS.get(source);
            if (beam == null) BEAMS.put(source, new LiveBeam(payload, now));
            else beam.refresh(payload, now);
            // refresh does not reinsert the key, so eviction removes the beam created first, not
            // the one refreshed least recently. For example, with sources 1 to 5 created in that
            // order, source 1 is removed.
            while (BEAMS.size() > 4) {
                BEAMS.remove(BEAMS.keySet().iterator().next());
            }
            return;
        }
        if (payload.variant() == 1) {
            // The first trail payload for a source creates the trail and later ones append
            // segments. Because add clears releasedAt, a segment arriving after a release revives
            // the trail.
            GroundTrail trail = TRAILS.computeIfAbsent(source, ignored -> new GroundTrail(source));
            trail.add(payload.start(), payload.end(), payload.seed(), now);
            return;
        }
        if (payload.variant() == 2) {
            // The tick duration is floored at 24, so for example durationTicks 10 becomes 24,
            // leaving room for the 8-tick ignition and the 18-tick fade in EruptionSegment.render.
            ERUPTIONS.add(new EruptionSegment(payload.start(), payload.end(), payload.radius(), payload.seed(), now,
                    Math.max(24, payload.durationTicks())));
            while (ERUPTIONS.size() > MAX_ERUPTIONS) {
                ERUPTIONS.remove(0);
            }
            return;
        }
        if (payload.variant() == 3) {
            // A release removes the beam at once but only starts the trail's fade; the trail stays
            // for TRAIL_RELEASE_LIFE_MS more, and eruptions are not touched.
            BEAMS.remove(source);
            GroundTrail trail = TRAILS.get(source);
            if (trail != null) trail.release(now);
        }
    }

    private static void render(RenderLevelStageEvent event) {
        // This check runs before the stage filter, so with the gate off all stored effects are
        // discarded on every stage event, and nothing stale shows if the gate is turned back on.
        if (!ClientVfxGate.allowed("arthur_light_domination")) {
            BEAMS.clear();
            TRAILS.clear();
            ERUPTIONS.clear();
            return;
        }
        // The event fires for several stages per frame; drawing happens only at this one.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // Skips the GL state changes entirely when there is nothing to draw.
        if (BEAMS.isEmpty() && TRAILS.isEmpty() && ERUPTIONS.isEmpty()) return;

        long now = Util.getMillis();
        Camera cameraObj = mc.gameRenderer.getMainCamera();
        Vec3 camera = cameraObj.getPosition();
        // The negative camera translation makes the world coordinates passed to vertex
        // camera-relative. push and pop keep that translation from reaching other renderers.
        event.getPoseStack().pushPose();
        event.getPoseStack().translate(-camera.x, -camera.y, -camera.z);
        Matrix4f matrix = event.getPoseStack().last().pose();
        // One buffer collects beams, trails and eruptions, so everything is drawn in a single
        // upload in finish.
        BufferBuilder buffer = begin();
        // This becomes true once any helper emits vertices; finish only builds and draws when it
        // is true.
        boolean wrote = false;

        Iterator<Map.Entry<Integer, LiveBeam>> beamIterator = BEAMS.entrySet().iterator();
        while (beamIterator.hasNext()) {
            LiveBeam beam = beamIterator.next().getValue();
            // Expiry is checked before drawing, and entries are removed through the iterator so
            // the map can be changed while it is traversed.
            if (now - beam.lastUpdate > BEAM_TIMEOUT_MS) {
                beamIterator.remove();
                continue;
            }
            wrote |= beam.render(buffer, matrix, camera, now);
        }

        Iterator<Map.Entry<Integer, GroundTrail>> trailIterator = TRAILS.entrySet().iterator();
        while (trailIterator.hasNext()) {
            GroundTrail trail = trailIterator.next().getValue();
            if (trail.dead(now)) {
                trailIterator.remove();
                continue;
            }
            wrote |= trail.render(buffer, matrix, camera, now);
        }

        Iterator<EruptionSegment> eruptionIterator = ERUPTIONS.iterator();
        while (eruptionIterator.hasNext()) {
            EruptionSegment eruption = eruptionIterator.next();
            if (eruption.dead(now)) {
                eruptionIterator.remove();
                continue;
            }
            wrote |= eruption.render(buffer, matrix, camera, now);
        }
        finish(buffer, wrote);
        event.getPoseStack().popPose();
    }

    /**
     * A beam whose endpoints glide from the from* pair to the target* pair over 115 ms after each
     * refresh. born never changes, so the formation fade plays only once per beam.
     */
    private static final class LiveBeam {
        private Vec3 fromStart;
        private Vec3 fromEnd;
        private Vec3 targetStart;
        private Vec3 targetEnd;
        private final long born;
        private long interpolationStart;
        /**
         * Read by render against BEAM_TIMEOUT_MS; updated on every refresh.
         */
        private long lastUpdate;
        private long seed;
        private float radius;

        private LiveBeam(ArthurAvalonVfxData payload, long now) {
            this.fromStart = payload.start();
            this.fromEnd = payload.end();
            this.targetStart = payload.start();
            this.targetEnd = payload.end();
            this.radius = payload.radius();
            this.seed = payload.seed();
            this.born = now;
            this.interpolationStart = now;
            this.lastUpdate = now;
        }

        /**
         * Samples the current interpolated position before replacing the targets, so a refresh in
         * the middle of a glide continues from where the beam is drawn rather than snapping back.
         */
        private void refresh(ArthurAvalonVfxData payload, long now) {
            Vec3[] current = sample(now);
            fromStart = current[0];
            fromEnd = current[1];
            targetStart = payload.start();
            targetEnd = payload.end();
            radius = payload.radius();
            seed = payload.seed();
            interpolationStart = now;
            lastUpdate = now;
        }

        private Vec3[] sample(long now) {
            // t reaches 1 after 115 ms and is eased by smooth. For example, 23 ms after a refresh
            // the raw value is 0.2, giving 0.2·0.2·(3−0.4) = 0.104.
            float t = smooth(Mth.clamp((now - interpolationStart) / 115.0F, 0.0F, 1.0F));
            return new Vec3[]{fromStart.lerp(targetStart, t), fromEnd.lerp(targetEnd, t)};
        }

        /**
         * Builds an orthonormal frame (dir, side, up) from the sampled segment and passes it to
         * six layered helpers. The result is true if any of them emitted vertices.
         */
        private boolean render(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, long now) {
            Vec3[] sampled = sample(now);
            Vec3 start = sampled[0];
            Vec3 end = sampled[1];
            Vec3 direction = end.subtract(start);
            // A beam of near-zero length is skipped because its direction cannot be normalised.
            if (direction.lengthSqr() < 1.0E-8) return false;

            double distance = camera.distanceTo(start);
            // Detail is chosen by camera distance to the beam start: under 110 blocks gives 3,
            // under 240 gives 2, otherwise 1. Every helper scales its element counts from this
            // value.
            int detail = distance < 110.0 ? 3 : distance < 240.0 ? 2 : 1;
            Vec3 dir = direction.normalize();
            Vec3 side = safeSide(dir);
            Vec3 up = dir.cross(side).normalize();
            // Keeps the visual size within 4.6 to 7.2, so a payload radius of 2 draws at 4.6 and
            // one of 10 draws at 7.2.
            float scale = Mth.clamp(radius, 4.6F, 7.2F);
            // Wraps every hour and converts to seconds, so the float keeps enough precision for
            // smooth animation.
            float time = (now % 3_600_000L) * 0.001F;
            // Age is in 50 ms ticks, so form eases from 0 to 1 over 9 ticks, which is 450 ms.
            float age = (now - born) / 50.0F;
            float form = smooth(Mth.clamp(age / 9.0F, 0.0F, 1.0F));
            // Pulses between 0.82 and 1.0.
            float pulse = 0.82F + 0.18F * pulse01(time * 8.5F);
            boolean wrote = false;
            wrote |= muzzle(buffer, matrix, start, dir, side, up, scale, form, time, seed, detail);
            wrote |= denseCore(buffer, matrix, start, end, dir, side, up, scale, pulse, time, detail);
            wrote |= beamCollars(buffer, matrix, start, end, dir, side, up, scale, time, seed, detail);
            wrote |= beamHelices(buffer, matrix, start, end, dir, side, up, scale, time, seed, detail);
            wrote |= beamStardust(buffer, matrix, start, end, dir, side, up, scale, time, seed, detail);
            wrote |= beamImpact(buffer, matrix, end, dir, side, up, scale, time, seed, detail);
            return wrote;
        }
    }

    /**
     * Draws concentric counter-rotating rings behind the beam start, spokes converging on a focus
     * point ahead of it, and two glow orbs at the focus. Every alpha is multiplied by form, so the
     * muzzle grows in with the beam.
     */
    private static boolean muzzle(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 dir, Vec3 side, Vec3 up, float scale, float form, float time, long seed, int detail) {
        boolean wrote = false;
        Vec3 center = start.subtract(dir.scale(scale * 0.55));
        int rings = detail >= 3 ? 7 : detail == 2 ? 5 : 3;
        for (int i = 0; i < rings; i++) {
            // Each ring is 0.19·scale smaller than the one before. With scale 5 and form 1, ring 0
            // has radius 9.75 and ring 6 has radius 4.05, while alpha drops from 0.46 to 0.19.
            double radius = scale * (1.95 - i * 0.19) * (0.88 + form * 0.12);
            double spin = time * (0.34 + i * 0.18) * (i % 2 == 0 ? 1.0 : -1.0);
            float alpha = form * (0.46F - i * 0.045F);
            // Rings are spread along dir around the centre by (i − rings/2)·0.08·scale; the first
            // two use a paler colour.
            wrote |= ring(buffer, matrix, center.add(dir.scale((i - rings * 0.5) * scale * 0.08)), side, up, radius, scale * 0.015F, detail >= 3 ? 48 : 32, spin, 255, i < 2 ? 250 : 219, i < 2 ? 215 : 92, alpha);
        }
        int spokes = detail >= 3 ? 24 : detail == 2 ? 16 : 10;
        Vec3 focus = start.add(dir.scale(scale * 0.34));
        for (int i = 0; i < spokes; i++) {
            // The hash of the seed and a fixed salt gives each spoke stable variation, so spokes
            // do not flicker from frame to frame.
            float h = hash(seed, 1200 + i * 17);
            double a = i * (float) (Math.PI * 2.0) / spokes + time * (0.34 + h * 0.16);
            Vec3 source = center.add(side.scale(Math.cos(a) * scale * 1.55)).add(up.scale(Math.sin(a) * scale * 1.55));
            wrote |= ribbon(buffer, matrix, source, focus, scale * 0.010F, scale * 0.002F, 255, 231, 132, form * (0.16F + h * 0.28F), 0.0F);
        }
        wrote |= orb(buffer, matrix, focus, scale * 0.48F, 255, 255, 242, form * 0.72F);
        wrote |= orb(buffer, matrix, focus, scale * 0.78F, 255, 188, 36, form * 0.18F);
        return wrote;
    }

    /**
     * Draws flat planes rotated evenly around the beam axis. Each plane has five nested widths,
     * from wide dim orange to a narrow near-opaque white. Pulsing orbs sit at evenly spaced cuts
     * along the length.
     */
    private static boolean denseCore(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 dir, Vec3 side, Vec3 up, float scale, float pulse, float time, int detail) {
        boolean wrote = false;
        int planes = detail >= 3 ? 7 : detail == 2 ? 5 : 3;
        for (int i = 0; i < planes; i++) {
            // The angles span only half a turn, because each plane already reaches to both −axis
            // and +axis.
            double a = Math.PI * i / planes + time * 0.11;
            Vec3 axis = side.scale(Math.cos(a)).add(up.scale(Math.sin(a))).normalize();
            wrote |= beamPlane(buffer, matrix, start, end, axis, scale * 2.15F, 255, 117, 0, 0.035F);
            wrote |= beamPlane(buffer, matrix, start, end, axis, scale * 1.55F, 255, 166, 17, 0.095F);
            wrote |= beamPlane(buffer, matrix, start, end, axis, scale * 1.02F, 255, 218, 84, 0.26F);
            wrote |= beamPlane(buffer, matrix, start, end, axis, scale * 0.58F * pulse, 255, 250, 205, 0.66F);
            wrote |= beamPlane(buffer, matrix, start, end, axis, scale * 0.20F, 255, 255, 255, 0.96F);
        }
        int cuts = detail >= 3 ? 10 : detail == 2 ? 6 : 3;
        double length = start.distanceTo(end);
        for (int i = 0; i < cuts; i++) {
            // Places each cut at the middle of its interval; for example, with 3 cuts u is 1/6,
            // 1/2 and 5/6.
            double u = (i + 0.5) / cuts;
            Vec3 c = start.add(dir.scale(length * u));
            float p = 0.65F + 0.35F * pulse01(time * (5.0F + i * 0.33F));
            wrote |= orb(buffer, matrix, c, scale * (0.26F + p * 0.15F), 255, 255, 231, 0.18F * p);
        }
        return wrote;
    }

    /**
     * Draws pairs of rings along the beam. The inner ring is about half the radius, spins 1.55
     * times faster in the opposite direction, and is nudged 0.02 along dir.
     */
    private static boolean beamCollars(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 dir, Vec3 side, Vec3 up, float scale, float time, long seed, int detail) {
        boolean wrote = false;
        double length = start.distanceTo(end);
        int count = detail >= 3 ? 14 : detail == 2 ? 9 : 5;
        for (int i = 0; i < count; i++) {
            float h = hash(seed, 3000 + i * 31);
            double u = (i + 0.42) / count;
            Vec3 center = start.add(dir.scale(length * u));
            double radius = scale * (0.86 + h * 0.34 + Math.sin(time * 2.4 + i) * 0.045);
            double spin = time * (1.0 + h * 1.6) * (i % 2 == 0 ? 1.0 : -1.0);
            float blink = 0.55F + 0.45F * pulse01(time * (4.6F + h * 4.0F) + i);
            wrote |= ring(buffer, matrix, center, side, up, radius, scale * 0.010F, detail >= 3 ? 34 : 24, spin, 255, 220, 96, blink * 0.48F);
            wrote |= ring(buffer, matrix, center.add(dir.scale(0.02)), side, up, radius * 0.53, scale * 0.0045F, detail >= 3 ? 26 : 18, -spin * 1.55, 255, 255, 231, blink * 0.66F);
        }
        return wrote;
    }

    /**
     * Draws helical polylines around the beam, with lanes starting at evenly spread angles and odd
     * lanes winding the other way. Each step draws a wider dim ribbon and a thin bright ribbon
     * shifted slightly along dir.
     */
    private static boolean beamHelices(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 dir, Vec3 side, Vec3 up, float scale, float time, long seed, int detail) {
        boolean wrote = false;
        int lanes = detail >= 3 ? 5 : detail == 2 ? 3 : 2;
        int segments = detail >= 3 ? 30 : detail == 2 ? 22 : 14;
        for (int lane = 0; lane < lanes; lane++) {
            float h = hash(seed, 5000 + lane * 53);
            // The first point of each lane only seeds previous, so segments+1 points yield
            // segments ribbons.
            Vec3 previous = null;
            for (int i = 0; i <= segments; i++) {
                double u = (double) i / segments;
                Vec3 center = start.lerp(end, u);
                double a = lane * (float) (Math.PI * 2.0) / lanes + (lane % 2 == 0 ? 1.0 : -1.0) * (u * (float) (Math.PI * 2.0) * (2.0 + h * 1.2) + time * (1.5 + h));
                // The radius bulges toward the middle of the beam: sin(uπ) is 0 at the ends,
                // giving a factor of 0.82, and 1 at the middle, giving 1.04.
                double radius = scale * (0.84 + h * 0.22) * (0.82 + Math.sin(u * Math.PI) * 0.22);
                Vec3 point = center.add(side.scale(Math.cos(a) * radius)).add(up.scale(Math.sin(a) * radius));
                if (previous != null) {
                    // Ribbon alpha runs from 0.30 at the beam ends up to 1.0 at the middle.
                    float envelope = (float) (0.30 + Math.sin(u * Math.PI) * 0.70);
                    wrote |= ribbon(buffer, matrix, previous, point, scale * 0.010F, scale * 0.003F, 255, 196, 43, envelope * 0.33F, envelope * 0.08F);
                    wrote |= ribbon(buffer, matrix, previous.add(dir.scale(0.012)), point.add(dir.scale(0.012)), scale * 0.0035F, scale * 0.001F, 255, 251, 218, envelope * 0.74F, 0.0F);
                }
                previous = point;
            }
        }
        return wrote;
    }

    /**
     * Scatters twinkling orbs around the beam, each placed by hashes of the seed. Green varies in
     * 226..254 and blue in 116..207.
     */
    private static boolean beamStardust(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 dir, Vec3 side, Vec3 up, float scale, float time, long seed, int detail) {
        boolean wrote = false;
        int count = detail >= 3 ? 64 : detail == 2 ? 38 : 20;
        for (int i = 0; i < count; i++) {
            float h0 = hash(seed, 7000 + i * 17);
            float h1 = hash(seed, 7100 + i * 19);
            float h2 = hash(seed, 7200 + i * 23);
            // Each orb sits in its own slot of length 1/count, jittered forward by up to 0.7 of a
            // slot.
            double u = (i + h0 * 0.7) / count;
            Vec3 center = start.lerp(end, u);
            double a = h1 * (float) (Math.PI * 2.0) + time * (0.45 + h2 * 0.65);
            double r = scale * (0.52 + h0 * 1.20);
            Vec3 p = center.add(side.scale(Math.cos(a) * r)).add(up.scale(Math.sin(a) * r));
            float blink = 0.18F + 0.82F * pulse01(time * (7.0F + h1 * 7.0F) + i * 0.37F);
            float size = scale * (0.014F + h2 * 0.034F);
            wrote |= orb(buffer, matrix, p, size * (1.0F + blink * 0.36F), 255, 226 + (int) (h1 * 29.0F), 116 + (int) (h0 * 92.0F), blink * 0.72F);
        }
        return wrote;
    }

    /**
     * Marks the beam end with a bright core orb, a wide dim halo and rings stacked slightly along
     * dir.
     */
    private static boolean beamImpact(BufferBuilder buffer, Matrix4f matrix, Vec3 end, Vec3 dir, Vec3 side, Vec3 up, float scale, float time, long seed, int detail) {
        boolean wrote = false;
        float pulse = 0.74F + 0.26F * pulse01(time * 7.0F);
        wrote |= orb(buffer, matrix, end, scale * 1.10F * pulse, 255, 255, 243, 0.72F);
        wrote |= orb(buffer, matrix, end, scale * 2.25F * pulse, 255, 173, 18, 0.13F);
        int rings = detail >= 3 ? 5 : 3;
        for (int i = 0; i < rings; i++) {
            // With scale 5 and pulse 1, ring 0 has radius 3.15 and ring 4 has radius 9.95. Alpha
            // falls by 0.055 per ring, from 0.36 to 0.14.
            double radius = scale * (0.45 + i * 0.34 + pulse * 0.18);
            wrote |= ring(buffer, matrix, end.add(dir.scale(i * 0.025)), side, up, radius, scale * 0.008F, detail >= 3 ? 36 : 24, time * (0.6 + i * 0.2), 255, 232, 133, 0.36F - i * 0.055F);
        }
        return wrote;
    }

    /**
     * An ordered list of segments, oldest first. It dies 1400 ms after the last add, or
     * TRAIL_RELEASE_LIFE_MS after a release.
     */
    private static final class GroundTrail {
        private final int sourceId;
        private final List<TrailSegment> segments = new ArrayList<>();
        private long lastTouch;
        /**
         * Zero means not released; otherwise it holds the release time in ms.
         */
        private long releasedAt;

        private GroundTrail(int sourceId) {
            this.sourceId = sourceId;
        }

        private void add(Vec3 start, Vec3 end, long seed, long now) {
            this.lastTouch = now;
            this.releasedAt = 0L;
            // Moves shorter than about 0.122 blocks (the square root of 0.015) add no segment but
            // still keep the trail alive. If the list is empty, a tiny diagonal stub is added so
            // groundRibbon has a horizontal length to draw.
            if (start.distanceToSqr(end) < 0.015) {
                if (segments.isEmpty()) segments.add(new TrailSegment(start, start.add(0.01, 0.0, 0.01), seed, now));
                return;
            }
            TrailSegment segment = new TrailSegment(start, end, seed, now);
            segments.add(segment);
            while (segments.size() > MAX_TRAIL_SEGMENTS) segments.remove(0);
        }

        private void release(long now) {
            releasedAt = now;
        }

        private boolean dead(long now) {
            if (releasedAt != 0L) return now - releasedAt > TRAIL_RELEASE_LIFE_MS;
            return now - lastTouch > 1400L;
        }

        private boolean render(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, long now) {
            boolean wrote = false;
            // Stays 1 until release, then eases to 0 over 2200 ms; for example, 1100 ms after
            // release it is 1 − smooth(0.5) = 0.5.
            float releaseFade = releasedAt == 0L ? 1.0F : 1.0F - smooth(Mth.clamp((now - releasedAt) / (float) TRAIL_RELEASE_LIFE_MS, 0.0F, 1.0F));
            // When the newest segment ends more than 180 blocks from the camera, only every other
            // segment is drawn.
            int step = camera.distanceTo(segments.isEmpty() ? Vec3.ZERO : segments.get(segments.size() - 1).end) > 180.0 ? 2 : 1;
            for (int i = 0; i < segments.size(); i += step) {
                // The index is the list position, which shifts when old segments are dropped, so
                // per-segment hashes and the ring pattern move along the trail.
                wrote |= segments.get(i).render(buffer, matrix, camera, now, releaseFade, i, sourceId);
            }
            return wrote;
        }
    }

    private static final class TrailSegment {
        private final Vec3 start;
        private final Vec3 end;
        private final long seed;
        private final long born;

        private TrailSegment(Vec3 start, Vec3 end, long seed, long born) {
            this.start = start;
            this.end = end;
            this.seed = seed;
            this.born = born;
        }

        private boolean render(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, long now, float fade, int index, int sourceId) {
            float age = (now - born) / 50.0F;
            // Each segment fades in over 5 ticks (250 ms).
            float appear = smooth(Mth.clamp(age / 5.0F, 0.0F, 1.0F));
            float pulse = 0.72F + 0.28F * pulse01((now % 3_600_000L) * 0.006F + index * 0.61F);
            float live = appear * fade;
            // Skips the segment once it is fully faded by release or not yet visible.
            if (live <= 0.001F) return false;
            boolean wrote = false;
            // The trail is lifted 0.028 above the given points, and each stacked layer sits 0.008
            // higher, so the three layers do not share a plane.
            Vec3 a = start.add(0.0, 0.028, 0.0);
            Vec3 b = end.add(0.0, 0.028, 0.0);
            wrote |= groundRibbon(buffer, matrix, a, b, 1.18F, 255, 145, 0, live * 0.100F);
            wrote |= groundRibbon(buffer, matrix, a.add(0.0, 0.008, 0.0), b.add(0.0, 0.008, 0.0), 0.66F, 255, 205, 46, live * 0.280F);
            wrote |= groundRibbon(buffer, matrix, a.add(0.0, 0.016, 0.0), b.add(0.0, 0.016, 0.0), 0.22F * pulse, 255, 253, 219, live * 0.720F);
            // True for indices 0, 1, 4, 5, 8, 9 and so on, so rings appear on alternating pairs of
            // segments.
            if ((index & 2) == 0) {
                Vec3 center = a.lerp(b, 0.5);
                wrote |= groundRing(buffer, matrix, center, 0.58 + pulse * 0.16, 0.035F, 24, now * 0.0012 + index, 255, 224, 108, live * 0.24F);
            }
            int motes = 2;
            for (int m = 0; m < motes; m++) {
                // Mixing the source id into the seed makes two sources with equal seeds produce
                // different motes.
                float h0 = hash(seed ^ (sourceId * 31L), 8000 + index * 17 + m * 43);
                float h1 = hash(seed ^ (sourceId * 47L), 9000 + index * 19 + m * 53);
                float h2 = hash(seed ^ (sourceId * 59L), 10000 + index * 23 + m * 61);
                // cycle climbs through [0,1) over time and wraps, lifting the mote from 0.08 up to
                // its maximum height. Alpha is reduced by up to 35% near the top.
                double cycle = (now * (0.00022 + h0 * 0.00016) + h1 * 7.0) % 1.0;
                Vec3 base = a.lerp(b, h0);
                Vec3 tangent = b.subtract(a);
                // A horizontal perpendicular to the segment, used to scatter motes sideways.
                Vec3 side = tangent.lengthSqr() < 1.0E-8 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(-tangent.z, 0.0, tangent.x).normalize();
                Vec3 p = base.add(side.scale((h1 - 0.5) * 1.25)).add(0.0, 0.08 + cycle * (1.4 + h2 * 2.2), 0.0);
                float blink = 0.18F + 0.82F * pulse01(now * (0.010F + h2 * 0.009F) + index + m * 2.1F);
                float size = 0.032F + h2 * 0.050F;
                wrote |= orb(buffer, matrix, p, size * (0.80F + blink * 0.55F), 255, 218 + (int) (h0 * 36.0F), 95 + (int) (h1 * 95.0F), live * blink * (1.0F - (float) cycle * 0.35F));
            }
            return wrote;
        }
    }

    /**
     * A vertical glowing wall standing on the segment from start to end, with rising strands and
     * motes. Its lifetime is duration ticks plus a 200 ms grace period.
     */
    private static final class EruptionSegment {
        private final Vec3 start;
        private final Vec3 end;
        private final float radius;
        private final long seed;
        private final long born;
        private final int duration;

        private EruptionSegment(Vec3 start, Vec3 end, float radius, long seed, long born, int duration) {
            this.start = start;
            this.end = end;
            this.radius = radius;
            this.seed = seed;
            this.born = born;
            this.duration = duration;
        }

        private boolean dead(long now) {
            // For example, a duration of 24 ticks dies after 24·50 + 200 = 1400 ms.
            return now - born > duration * 50L + 200L;
        }

        private boolean render(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, long now) {
            float age = (now - born) / 50.0F;
            float ignition = smooth(Mth.clamp(age / 8.0F, 0.0F, 1.0F));
            // The fade-out spans the last 18 ticks of the duration. With duration 24 it starts at
            // age 6 and overlaps the 8-tick ignition: at age 8 sustain is about 0.966.
            float sustain = 1.0F - smooth(Mth.clamp((age - duration + 18.0F) / 18.0F, 0.0F, 1.0F));
            float live = ignition * sustain;
            if (live <= 0.001F) return false;

            Vec3 segment = end.subtract(start);
            if (segment.lengthSqr() < 1.0E-8) return false;
            Vec3 horizontal = new Vec3(segment.x, 0.0, segment.z);
            // A purely vertical segment falls back to the x axis so side is still defined.
            if (horizontal.lengthSqr() < 1.0E-8) horizontal = new Vec3(1.0, 0.0, 0.0);
            Vec3 side = new Vec3(-horizontal.z, 0.0, horizontal.x).normalize();
            float time = (now % 3_600_000L) * 0.001F;
            float pulse = 0.84F + 0.16F * pulse01(time * 7.0F + hash(seed, 44) * 5.0F);
            // For example, radius 4 with pulse 1 gives a height of 11 + 5.8 + 2 = 18.8 blocks.
            double height = 11.0 + radius * 1.45 + pulse * 2.0;
            boolean wrote = false;

            // Four layers go from wide dim orange to narrow bright white, each shorter and shifted
            // 0.03 further along side.
            wrote |= wallLayer(buffer, matrix, start, end, side, height, radius * 0.86F, 255, 128, 0, live * 0.100F);
            wrote |= wallLayer(buffer, matrix, start.add(side.scale(0.03)), end.add(side.scale(0.03)), side, height * 0.94, radius * 0.52F, 255, 194, 28, live * 0.240F);
            wrote |= wallLayer(buffer, matrix, start.add(side.scale(0.06)), end.add(side.scale(0.06)), side, height * 0.88, radius * 0.24F * pulse, 255, 244, 178, live * 0.540F);
            wrote |= wallLayer(buffer, matrix, start.add(side.scale(0.09)), end.add(side.scale(0.09)), side, height * 0.80, radius * 0.085F, 255, 255, 250, live * 0.880F);

            int strands = 5;
            for (int i = 0; i < strands; i++) {
                float h0 = hash(seed, 12000 + i * 37);
                float h1 = hash(seed, 12100 + i * 41);
                Vec3 base = start.lerp(end, (i + 0.5) / strands);
                Vec3 top = base.add(side.scale((h0 - 0.5) * radius * 0.72)).add(0.0, height * (0.70 + h1 * 0.34), 0.0);
                wrote |= ribbon(buffer, matrix, base, top, 0.12F + h0 * 0.18F, 0.015F, 255, 229, 121, live * (0.18F + h1 * 0.32F), 0.0F);
            }
            int motes = 5;
            for (int i = 0; i < motes; i++) {
                float h0 = hash(seed, 13000 + i * 31);
                float h1 = hash(seed, 13100 + i * 37);
                float h2 = hash(seed, 13200 + i * 43);
                // Unlike the trail motes, cycle is driven by the eruption's age in ticks, so motes
                // restart with each eruption.
                double cycle = (age * (0.028 + h0 * 0.025) + h1) % 1.0;
                Vec3 base = start.lerp(end, h0).add(side.scale((h1 - 0.5) * radius * 1.40));
                Vec3 p = base.add(0.0, cycle * height * (0.65 + h2 * 0.35), 0.0);
                float blink = 0.22F + 0.78F * pulse01(time * (8.0F + h2 * 8.0F) + i);
                wrote |= orb(buffer, matrix, p, 0.055F + h2 * 0.090F, 255, 220 + (int) (h0 * 34.0F), 100 + (int) (h1 * 110.0F), live * blink * (1.0F - (float) cycle * 0.28F));
            }
            return wrote;
        }
    }

    /**
     * Draws two slanted quads between the start and end lines. One runs from −offset at ground
     * level to +offset at the top and the other is mirrored, so they cross in section. Alpha fades
     * from the bottom edge (0.42 or 0.38 of alpha) to the top (0.02 or 0.015).
     */
    private static boolean wallLayer(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 side, double height, float width, int r, int g, int b, float alpha) {
        if (alpha <= 0.001F) return false;
        Vec3 offset = side.scale(width);
        Vec3 a0 = start.subtract(offset);
        Vec3 a1 = end.subtract(offset);
        Vec3 b1 = end.add(offset).add(0.0, height, 0.0);
        Vec3 b0 = start.add(offset).add(0.0, height, 0.0);
        triGradient(buffer, matrix, a0, a1, b1, r, g, b, alpha * 0.42F, alpha * 0.42F, alpha * 0.020F);
        triGradient(buffer, matrix, a0, b1, b0, r, g, b, alpha * 0.42F, alpha * 0.020F, alpha * 0.020F);
        Vec3 c0 = start.add(offset);
        Vec3 c1 = end.add(offset);
        Vec3 d1 = end.subtract(offset).add(0.0, height, 0.0);
        Vec3 d0 = start.subtract(offset).add(0.0, height, 0.0);
        triGradient(buffer, matrix, c0, c1, d1, r, g, b, alpha * 0.38F, alpha * 0.38F, alpha * 0.015F);
        triGradient(buffer, matrix, c0, d1, d0, r, g, b, alpha * 0.38F, alpha * 0.015F, alpha * 0.015F);
        return true;
    }

    /**
     * A flat quad in the horizontal plane with half-width width around the segment. A segment with
     * no horizontal length is skipped.
     */
    private static boolean groundRibbon(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end, float width, int r, int g, int b, float alpha) {
        if (alpha <= 0.001F) return false;
        Vec3 d = end.subtract(start);
        Vec3 flat = new Vec3(d.x, 0.0, d.z);
        if (flat.lengthSqr() < 1.0E-8) return false;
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
     * A flat annulus in the XZ plane between radius−width and radius+width. The segment count is
     * clamped to 12..36.
     */
    private static boolean groundRing(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius, float width, int segments, double spin, int r, int g, int b, float alpha) {
        if (alpha <= 0.001F || radius <= 0.001) return false;
        double inner = Math.max(0.0, radius - width);
        double outer = radius + width;
        int count = Math.min(36, Math.max(12, segments));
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

    /**
     * An annulus in the plane spanned by axisA and axisB. Each piece spans 0.82 of its angular
     * slot, leaving gaps that make the ring look dashed. The segment count is clamped to 12..48.
     */
    private static boolean ring(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 axisA, Vec3 axisB, double radius, float width, int segments, double spin, int r, int g, int b, float alpha) {
        if (alpha <= 0.001F || radius <= 0.001) return false;
        int count = Math.min(48, Math.max(12, segments));
        double inner = Math.max(0.0, radius - width);
        double outer = radius + width;
        for (int i = 0; i < count; i++) {
            double a0 = i * (float) (Math.PI * 2.0) / count + spin;
            double a1 = (i + 0.82) * (float) (Math.PI * 2.0) / count + spin;
            Vec3 d0 = axisA.scale(Math.cos(a0)).add(axisB.scale(Math.sin(a0)));
            Vec3 d1 = axisA.scale(Math.cos(a1)).add(axisB.scale(Math.sin(a1)));
            Vec3 o0 = center.add(d0.scale(outer));
            Vec3 o1 = center.add(d1.scale(outer));
            Vec3 i1 = center.add(d1.scale(inner));
            Vec3 i0 = center.add(d0.scale(inner));
            tri(buffer, matrix, o0, o1, i1, r, g, b, alpha);
            tri(buffer, matrix, o0, i1, i0, r, g, b, alpha);
        }
        return true;
    }

    /**
     * A camera-facing disc of 12 triangles, full alpha at the centre and 0 at the rim. The camera
     * position is read from the game renderer on each call.
     */
    private static boolean orb(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float size, int r, int g, int b, float alpha) {
        if (alpha <= 0.001F || size <= 0.001F) return false;
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vec3 view = camera.subtract(center);
        if (view.lengthSqr() < 1.0E-8) view = new Vec3(0.0, 0.0, 1.0);
        view = view.normalize();
        // right comes from the view direction crossed with world up. When looking straight up or
        // down this is near zero, so the x axis is used instead.
        Vec3 right = view.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 1.0E-8) right = new Vec3(1.0, 0.0, 0.0);
        right = right.normalize();
        Vec3 up = right.cross(view).normalize();
        int segments = 12;
        for (int i = 0; i < segments; i++) {
            double a0 = i * (float) (Math.PI * 2.0) / segments;
            double a1 = (i + 1.0) * (float) (Math.PI * 2.0) / segments;
            Vec3 p0 = center.add(right.scale(Math.cos(a0) * size)).add(up.scale(Math.sin(a0) * size));
            Vec3 p1 = center.add(right.scale(Math.cos(a1) * size)).add(up.scale(Math.sin(a1) * size));
            triGradient(buffer, matrix, center, p0, p1, r, g, b, alpha, 0.0F, 0.0F);
        }
        return true;
    }

    /**
     * A quad along the segment, offset by ±axis·width at both ends, with constant alpha.
     */
    private static boolean beamPlane(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 axis, float width, int r, int g, int b, float alpha) {
        if (alpha <= 0.001F) return false;
        Vec3 offset = axis.normalize().scale(width);
        Vec3 a = start.subtract(offset);
        Vec3 b0 = start.add(offset);
        Vec3 c = end.add(offset);
        Vec3 d = end.subtract(offset);
        tri(buffer, matrix, a, b0, c, r, g, b, alpha);
        tri(buffer, matrix, a, c, d, r, g, b, alpha);
        return true;
    }

    /**
     * A camera-facing quad that tapers from firstWidth and firstAlpha at start to secondWidth and
     * secondAlpha at end. It is skipped only when both alphas are negligible.
     */
    private static boolean ribbon(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end, float firstWidth, float secondWidth, int r, int g, int b, float firstAlpha, float secondAlpha) {
        if (firstAlpha <= 0.001F && secondAlpha <= 0.001F) return false;
        Vec3 direction = end.subtract(start);
        if (direction.lengthSqr() < 1.0E-8) return false;
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vec3 midpoint = start.add(end).scale(0.5);
        Vec3 view = camera.subtract(midpoint);
        if (view.lengthSqr() < 1.0E-8) view = new Vec3(0.0, 0.0, 1.0);
        // A side perpendicular to both the line and the view direction turns the quad toward the
        // camera. When the line points at the camera, a fixed perpendicular is used instead.
        Vec3 side = direction.cross(view);
        if (side.lengthSqr() < 1.0E-8) side = safeSide(direction.normalize()); else side = side.normalize();
        Vec3 a = start.add(side.scale(firstWidth));
        Vec3 b0 = start.subtract(side.scale(firstWidth));
        Vec3 c = end.subtract(side.scale(secondWidth));
        Vec3 d = end.add(side.scale(secondWidth));
        triGradient(buffer, matrix, a, b0, c, r, g, b, firstAlpha, firstAlpha, secondAlpha);
        triGradient(buffer, matrix, a, c, d, r, g, b, firstAlpha, secondAlpha, secondAlpha);
        return true;
    }

    /**
     * The colour blend is SRC_ALPHA, ONE, which adds glow, while alpha uses ONE,
     * ONE_MINUS_SRC_ALPHA. Culling is off so triangle winding does not matter. Depth testing stays
     * on but depth writes are off, so terrain hides the effects while overlapping glows do not
     * hide each other.
     */
    private static BufferBuilder begin() {
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
        );
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        return Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
    }

    /**
     * Restores GL state even when nothing was drawn. An IllegalStateException from building or
     * drawing is caught and ignored, and the restore still runs.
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
     * Returns a unit vector perpendicular to dir. It tries world up first, then the x axis, then
     * falls back to a fixed x vector.
     */
    private static Vec3 safeSide(Vec3 dir) {
        Vec3 side = dir.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 1.0E-8) side = dir.cross(new Vec3(1.0, 0.0, 0.0));
        if (side.lengthSqr() < 1.0E-8) side = new Vec3(1.0, 0.0, 0.0);
        return side.normalize();
    }

    /**
     * Smoothstep 3v² − 2v³ on the clamped input; for example, 0.25 gives 0.15625 and 0.5 gives
     * 0.5.
     */
    private static float smooth(float value) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Maps a sine wave into [0,1].
     */
    private static float pulse01(float value) {
        return 0.5F + 0.5F * Mth.sin(value);
    }

    /**
     * Gives a deterministic float in [0,1) for a seed and salt pair, using multiply and xor-shift
     * mixing. The low 24 bits are divided by 2^24, so the largest value is 16777215/16777216.
     */
    private static float hash(long seed, int salt) {
        long value = seed + salt * -7046029254386353131L;
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        value ^= value >>> 31;
        return (value & 0x00FFFFFFL) / 16777216.0F;
    }

    /**
     * A triangle with uniform alpha.
     */
    private static void tri(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, int r, int g, int blue, float alpha) {
        triGradient(buffer, matrix, a, b, c, r, g, blue, alpha, alpha, alpha);
    }

    /**
     * Emits three vertices; the buffer is in TRIANGLES mode, so each call forms one triangle.
     */
    private static void triGradient(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, int r, int g, int blue, float alphaA, float alphaB, float alphaC) {
        vertex(buffer, matrix, a, r, g, blue, alphaA);
        vertex(buffer, matrix, b, r, g, blue, alphaB);
        vertex(buffer, matrix, c, r, g, blue, alphaC);
    }

    /**
     * Alpha is scaled to 0..255, truncated and clamped; for example, 0.96 becomes 244. Colour
     * channels are clamped to the same range.
     */
    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 p, int r, int g, int b, float alpha) {
        int a = Mth.clamp((int) (alpha * 255.0F), 0, 255);
        buffer.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z).setColor(Mth.clamp(r, 0, 255), Mth.clamp(g, 0, 255), Mth.clamp(b, 0, 255), a);
    }
}
