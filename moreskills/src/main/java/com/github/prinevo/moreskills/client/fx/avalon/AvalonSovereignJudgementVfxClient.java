/*
 * Draws a beam ability's visual effects on the client, from network payloads to triangles rendered
 * each frame. spawn routes each payload by its variant number into one of four static collections:
 * live beams keyed by source, ground trails keyed by source, eruption walls, and terminal bursts.
 * A render listener, registered once through init (which spawn calls itself), draws every live
 * entry into a single shared triangle buffer at the after-particles stage. The same pass removes
 * entries whose timestamps, taken from Util.getMillis, have passed their lifetime. Each effect is
 * built from a few small geometry helpers that emit camera-relative coloured triangles: rings,
 * orbs, ribbons, planes and ground strips.
 */
package com.github.prinevo.moreskills.client.fx.avalon;

import com.github.prinevo.moreskills.client.fx.ClientVfxGate;
import com.github.prinevo.moreskills.client.fx.PathsClientState;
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

public final class AvalonSovereignJudgementVfxClient {
    /**
     * Beams are keyed by source id. LinkedHashMap keeps insertion order, so the first key is the
     * oldest still-present beam, and spawn evicts that one when more than four exist. Refreshing
     * an existing key does not move it in that order.
     */
    private static final Map<Integer, LiveBeam> BEAMS = new LinkedHashMap<>();
    /**
     * Trails are keyed by source id. Variant 1 payloads add segments here, and variant 3 marks the
     * matching trail as released.
     */
    private static final Map<Integer, GroundTrail> TRAILS = new LinkedHashMap<>();
    /**
     * Eruptions are kept oldest first, so trimming from index 0 drops the oldest wall once
     * MAX_ERUPTIONS is exceeded.
     */
    private static final List<EruptionSegment> ERUPTIONS = new ArrayList<>();
    /**
     * Bursts are kept oldest first and trimmed the same way, to at most MAX_BURSTS.
     */
    private static final List<TerminalBurst> BURSTS = new ArrayList<>();
    /**
     * A beam not refreshed by a variant 0 payload within this many milliseconds is removed during
     * the next render pass.
     */
    private static final long BEAM_TIMEOUT_MS = 620L;
    /**
     * Once released, a trail fades out over this many milliseconds and is then removed.
     * TrailSegment alpha uses the same span as its release fade.
     */
    private static final long TRAIL_RELEASE_LIFE_MS = 2600L;
    /**
     * When a trail holds more than this many segments, the oldest ones are dropped, which bounds
     * the per-frame vertex count.
     */
    private static final int MAX_TRAIL_SEGMENTS = 60;
    private static final int MAX_ERUPTIONS = 36;
    private static final int MAX_BURSTS = 4;
    /**
     * Guards init so the render listener is added to the event bus only once. Without it, each
     * spawn would register another listener and draw every effect again.
     */
    private static boolean initialized;

    private AvalonSovereignJudgementVfxClient() {
    }

    /**
     * Registers render on the NeoForge event bus the first time it runs; later calls return at
     * once.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(AvalonSovereignJudgementVfxClient::render);
    }

    /**
     * Turns one payload into effect state. Payloads are dropped if the effect gate refuses them,
     * if there is no level or player, or if both ends are beyond 900 blocks. The listener is
     * registered on the first payload that gets past the gate.
     */
    public static void spawn(ArthurAvalonVfxData payload) {
        if (!ClientVfxGate.allowed("avalon_sovereign_judgement")) {
            return;
        }
        init();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        // Squared distances are compared, so the limit is 900 * 900 = 810000. A beam counts as
        // near if either end is within range.
        double maxDistance = 900.0D;
        if (minecraft.player.distanceToSqr(payload.start()) > maxDistance * maxDistance
                && minecraft.player.distanceToSqr(payload.end()) > maxDistance * maxDistance) {
            return;
        }
        // Payloads with a negative sourceId fall back to folding the 64-bit seed into an int by
        // XOR of its halves. For example, seed 0x0000000100000002 gives 2 ^ 1 = 3. Payloads that
        // share a seed therefore share a beam and a trail.
        int source = payload.sourceId() >= 0
                ? payload.sourceId()
                : (int) (payload.seed() ^ (payload.seed() >>> 32));
        long now = Util.getMillis();
        // Variant 0 is a beam update. A new source starts a beam; a known source retargets its
        // beam so it glides to the new endpoints instead of jumping.
        if (payload.variant() == 0) {
            LiveBeam beam = BEAMS.get(source);
            if (beam == null) {
                BEAMS.put(source, new LiveBeam(payload, now));
            } else {
                beam.refresh(payload, now);
            }
            // Caps live beams at four by removing the oldest-inserted key until the size fits.
            while (BEAMS.size() > 4) {
                BEAMS.remove(BEAMS.keySet().iterator().next());
            }
            return;
        }
        // Variant 1 appends one ground segment to the source's trail, creating the trail on first
        // use.
        if (payload.variant() == 1) {
            GroundTrail trail = TRAILS.computeIfAbsent(source, ignored -> new GroundTrail(source));
            trail.add(payload.start(), payload.end(), payload.seed(), now);
            return;
        }
        // Variant 2 queues a vertical wall. The duration is raised to at least 40 ticks (2000 ms)
        // so the 20-tick fade-out in EruptionSegment always has room after ignition.
        if (payload.variant() == 2) {
            ERUPTIONS.add(new EruptionSegment(
                    payload.start(),
                    payload.end(),
                    payload.radius(),
                    payload.seed(),
                    now,
                    Math.max(40, payload.durationTicks())));
            while (ERUPTIONS.size() > MAX_ERUPTIONS) {
                ERUPTIONS.remove(0);
            }
            return;
        }
        // Variant 3 ends a source: its beam disappears at once, and its trail, if any, starts its
        // release fade rather than vanishing.
        if (payload.variant() == 3) {
            BEAMS.remove(source);
            GroundTrail trail = TRAILS.get(source);
            if (trail != null) {
                trail.release(now);
            }
            return;
        }
        // Variant 4 queues a burst at the end point with a minimum duration of 60 ticks. Nearby
        // players also get a camera shake.
        if (payload.variant() == 4) {
            BURSTS.add(new TerminalBurst(
                    payload.end(),
                    payload.radius(),
                    payload.seed(),
                    now,
                    Math.max(60, payload.durationTicks())));
            while (BURSTS.size() > MAX_BURSTS) {
                BURSTS.remove(0);
            }
            // Shake strength scales with closeness. At 210 blocks, proximity is 0.5, so the call
            // receives 18, 1.2 + 1.1 = 2.3 and 9.2 + 0.9 = 10.1. At 420 blocks or more, nothing is
            // triggered.
            double distance = minecraft.player.getEyePosition().distanceTo(payload.end());
            if (distance < 420.0D) {
                float proximity = 1.0F - Mth.clamp((float) (distance / 420.0D), 0.0F, 1.0F);
                PathsClientState.triggerManualShake(18, 1.2F + proximity * 2.2F, 9.2F + proximity * 1.8F);
            }
        }
    }

    /**
     * Per-stage render callback. It draws only at AFTER_PARTICLES, expires dead entries as it
     * walks each collection, and sends all vertices in one draw through begin and finish.
     */
    private static void render(RenderLevelStageEvent event) {
        // While the gate refuses this effect, all queued state is cleared on every stage event.
        // Turning the gate back on therefore never shows stale effects.
        if (!ClientVfxGate.allowed("avalon_sovereign_judgement")) {
            BEAMS.clear();
            TRAILS.clear();
            ERUPTIONS.clear();
            BURSTS.clear();
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        // Returns before touching GL state or the pose stack when nothing is queued, so the effect
        // costs nothing when idle.
        if (BEAMS.isEmpty() && TRAILS.isEmpty() && ERUPTIONS.isEmpty() && BURSTS.isEmpty()) {
            return;
        }
        long now = Util.getMillis();
        Camera cameraObj = minecraft.gameRenderer.getMainCamera();
        Vec3 camera = cameraObj.getPosition();
        event.getPoseStack().pushPose();
        // Translates by the negative camera position so the world-space points the helpers emit
        // end up camera-relative. popPose at the end undoes this for later renderers.
        event.getPoseStack().translate(-camera.x, -camera.y, -camera.z);
        Matrix4f matrix = event.getPoseStack().last().pose();
        // One buffer is shared by all four collections, so blending state is set once and a single
        // draw call covers every effect.
        BufferBuilder buffer = begin();
        boolean wrote = false;
        Iterator<Map.Entry<Integer, LiveBeam>> beamIterator = BEAMS.entrySet().iterator();
        while (beamIterator.hasNext()) {
            LiveBeam beam = beamIterator.next().getValue();
            // Expiry is checked before drawing, so a beam silent for more than 620 ms is removed
            // and not drawn that frame.
            if (now - beam.lastUpdate > BEAM_TIMEOUT_MS) {
                beamIterator.remove();
                continue;
            }
            // wrote becomes true only if some helper emitted vertices. finish relies on it to skip
            // building an empty buffer.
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
        Iterator<TerminalBurst> burstIterator = BURSTS.iterator();
        while (burstIterator.hasNext()) {
            TerminalBurst burst = burstIterator.next();
            if (burst.dead(now)) {
                burstIterator.remove();
                continue;
            }
            wrote |= burst.render(buffer, matrix, camera, now);
        }
        // Must run even when nothing was written, because it restores the depth mask, culling and
        // blend state changed by begin.
        finish(buffer, wrote);
        event.getPoseStack().popPose();
    }

    /**
     * A beam whose endpoints ease from their previous sampled position toward the latest target
     * over 92 ms. Each refresh restarts that easing from wherever the beam currently is.
     */
    private static final class LiveBeam {
        private Vec3 fromStart;
        private Vec3 fromEnd;
        private Vec3 targetStart;
        private Vec3 targetEnd;
        /**
         * born is set once and never changed by refresh, so the form-in ramp in render plays only
         * when the beam first appears.
         */
        private final long born;
        private long interpolationStart;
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
         * Captures the current interpolated endpoints as the new starting point before replacing
         * the target, so a mid-glide update continues smoothly. Radius and seed switch
         * immediately.
         */
        private void refresh(ArthurAvalonVfxData payload, long now) {
            Vec3[] current = sample(now);
            this.fromStart = current[0];
            this.fromEnd = current[1];
            this.targetStart = payload.start();
            this.targetEnd = payload.end();
            this.radius = payload.radius();
            this.seed = payload.seed();
            this.interpolationStart = now;
            this.lastUpdate = now;
        }

        private Vec3[] sample(long now) {
            // The easing runs over 92 ms, clamped and smoothed. For example, 46 ms after a
            // refresh, t = smooth(0.5) = 0.5, halfway between old and new endpoints.
            float t = smooth(Mth.clamp((now - interpolationStart) / 92.0F, 0.0F, 1.0F));
            return new Vec3[]{
                    fromStart.lerp(targetStart, t),
                    fromEnd.lerp(targetEnd, t),
            };
        }

        /**
         * Samples the eased endpoints, builds an orthonormal frame around the beam direction, and
         * layers seven sub-effects into the buffer. It returns false for a degenerate beam or one
         * whose midpoint is more than 920 blocks from the camera.
         */
        private boolean render(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, long now) {
            Vec3[] sampled = sample(now);
            Vec3 start = sampled[0];
            Vec3 end = sampled[1];
            Vec3 direction = end.subtract(start);
            if (direction.lengthSqr() < 1.0E-8D) {
                return false;
            }
            Vec3 midpoint = start.lerp(end, 0.5D);
            double distance = camera.distanceTo(midpoint);
            if (distance > 920.0D) {
                return false;
            }
            // Level of detail is chosen from the midpoint distance: 3 under 140 blocks, 2 under
            // 320, otherwise 1. Each sub-effect uses it to pick ring, spoke, rail and particle
            // counts.
            int detail = distance < 140.0D ? 3 : distance < 320.0D ? 2 : 1;
            Vec3 dir = direction.normalize();
            Vec3 side = safeSide(dir);
            Vec3 up = dir.cross(side).normalize();
            // The payload radius is clamped to 8.8 to 13 before use, so all sizes derived from
            // scale stay within that band whatever the server sends.
            float scale = Mth.clamp(radius, 8.8F, 13.0F);
            // Time wraps every hour, in seconds. Keeping it small preserves float precision for
            // the sine-based spins and pulses.
            float time = (now % 3_600_000L) * 0.001F;
            float age = (now - born) / 50.0F;
            // age is in ticks (50 ms each). form ramps from 0 to 1 over the first 7 ticks (350 ms)
            // and fades in the muzzle and the sword.
            float form = smooth(Mth.clamp(age / 7.0F, 0.0F, 1.0F));
            // surge oscillates between 0.94 and 1.0 and only widens the second-brightest core
            // layer, giving a slight throb.
            float surge = 0.94F + 0.06F * pulse01(time * 5.4F);

            boolean wrote = false;
            wrote |= royalMuzzle(buffer, matrix, start, dir, side, up, scale, form, time, seed, detail);
            wrote |= embeddedExcalibur(buffer, matrix, start, dir, side, up, scale, form, time);
            wrote |= sovereignCore(buffer, matrix, start, end, side, up, scale, surge, detail);
            wrote |= crownRails(buffer, matrix, start, end, dir, side, up, scale, time, seed, detail);
            wrote |= judgementSigils(buffer, matrix, start, end, dir, side, up, scale, time, seed, detail);
            wrote |= beamStardust(buffer, matrix, start, end, side, up, scale, time, seed, detail);
            wrote |= judgementImpact(buffer, matrix, end, dir, side, up, scale, time, seed, detail);
            return wrote;
        }
    }

    /**
     * Builds the emitter at the beam start: concentric counter-rotating rings behind it, spokes
     * converging from a wider circle to a focus point ahead of it, and two glowing orbs at that
     * focus. Everything is scaled by form so it grows in.
     */
    private static boolean royalMuzzle(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 start,
            Vec3 dir,
            Vec3 side,
            Vec3 up,
            float scale,
            float form,
            float time,
            long seed,
            int detail) {
        boolean wrote = false;
        Vec3 center = start.subtract(dir.scale(scale * 0.42D));
        int circles = detail >= 3 ? 4 : detail == 2 ? 3 : 2;
        for (int i = 0; i < circles; i++) {
            // Each inner ring is 0.28 scale smaller. With scale 10 and form 1, radii are 18.2,
            // 15.4, 12.6 and 9.8. The rings are spread along the beam axis by 0.065 scale steps
            // centred on center.
            double radius = scale * (1.82D - i * 0.28D) * (0.90D + form * 0.10D);
            // Even rings spin one way and odd rings the other, each inner ring faster by 0.16
            // rad/s.
            double spin = time * (0.24D + i * 0.16D) * (i % 2 == 0 ? 1.0D : -1.0D);
            float alpha = form * (0.55F - i * 0.08F);
            wrote |= ring(buffer, matrix, center.add(dir.scale((i - 1.5D) * scale * 0.065D)),
                    side, up, radius, scale * 0.014F, detail >= 3 ? 52 : 34, spin,
                    255, i == 0 ? 250 : 221, i == 0 ? 216 : 106, alpha);
        }
        // Spokes start on a circle of 1.5 scale around center and end at focus, 0.40 scale ahead
        // of start. Their end alpha is 0, so each fades out as it converges.
        int spokes = detail >= 3 ? 18 : detail == 2 ? 12 : 8;
        Vec3 focus = start.add(dir.scale(scale * 0.40D));
        for (int i = 0; i < spokes; i++) {
            float h = hash(seed, 1200 + i * 17);
            double a = i * Mth.TWO_PI / spokes + time * (0.16D + h * 0.08D);
            Vec3 source = center
                    .add(side.scale(Math.cos(a) * scale * 1.50D))
                    .add(up.scale(Math.sin(a) * scale * 1.50D));
            wrote |= ribbon(buffer, matrix, source, focus, scale * 0.014F, scale * 0.002F,
                    255, 232, 138, form * (0.18F + h * 0.30F), 0.0F);
        }
        wrote |= orb(buffer, matrix, focus, scale * 0.70F, 255, 250, 212, form * 0.62F);
        wrote |= orb(buffer, matrix, focus, scale * 0.30F, 255, 255, 255, form * 0.96F);
        return wrote;
    }

    /**
     * Builds a sword shape along the beam start. The live argument receives form, so the shape
     * grows in with the beam. The grip and ricasso are two crossed planes in two widths, the blade
     * is two crossed tapered triangles, the crossguard is two perpendicular ribbons, and a pulsing
     * orb sits at the pommel.
     */
    private static boolean embeddedExcalibur(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 start,
            Vec3 dir,
            Vec3 side,
            Vec3 up,
            float scale,
            float live,
            float time) {
        if (live <= 0.001F) {
            return false;
        }
        boolean wrote = false;
        // Positions along the beam axis are multiples of scale. With scale 10, the pommel is 9.2
        // blocks behind start, the hilt 5.2 behind, the shoulder 27.5 ahead and the tip 41 ahead.
        Vec3 pommel = start.subtract(dir.scale(scale * 0.92D));
        Vec3 hilt = start.subtract(dir.scale(scale * 0.52D));
        Vec3 shoulder = start.add(dir.scale(scale * 2.75D));
        Vec3 tip = start.add(dir.scale(scale * 4.10D));
        wrote |= beamPlane(buffer, matrix, hilt, shoulder, side, scale * 0.20F, 255, 171, 24, live * 0.28F);
        wrote |= beamPlane(buffer, matrix, hilt, shoulder, up, scale * 0.20F, 255, 171, 24, live * 0.28F);
        wrote |= beamPlane(buffer, matrix, hilt, shoulder, side, scale * 0.115F, 255, 239, 150, live * 0.76F);
        wrote |= beamPlane(buffer, matrix, hilt, shoulder, up, scale * 0.115F, 255, 239, 150, live * 0.76F);
        wrote |= taperedBlade(buffer, matrix, shoulder, tip, side, scale * 0.115F, 255, 253, 225, live * 0.94F);
        wrote |= taperedBlade(buffer, matrix, shoulder, tip, up, scale * 0.115F, 255, 253, 225, live * 0.94F);
        // The crossguard centre sits just ahead of the hilt. It spans 0.76 scale each way along
        // side and 0.56 scale each way along up.
        Vec3 guardCenter = hilt.add(dir.scale(scale * 0.06D));
        Vec3 guardA = guardCenter.subtract(side.scale(scale * 0.76D));
        Vec3 guardB = guardCenter.add(side.scale(scale * 0.76D));
        Vec3 guardC = guardCenter.subtract(up.scale(scale * 0.56D));
        Vec3 guardD = guardCenter.add(up.scale(scale * 0.56D));
        wrote |= ribbon(buffer, matrix, guardA, guardB, scale * 0.085F, scale * 0.040F, 255, 224, 112, live * 0.82F, live * 0.82F);
        wrote |= ribbon(buffer, matrix, guardC, guardD, scale * 0.072F, scale * 0.034F, 255, 246, 191, live * 0.72F, live * 0.72F);
        wrote |= ribbon(buffer, matrix, pommel, hilt, scale * 0.100F, scale * 0.100F, 255, 192, 44, live * 0.66F, live * 0.84F);
        wrote |= orb(buffer, matrix, pommel, scale * (0.15F + 0.02F * pulse01(time * 4.0F)), 255, 255, 238, live * 0.90F);
        return wrote;
    }

    /**
     * Draws the beam body as several planes rotated about the beam axis. Each plane carries five
     * nested layers, from a wide dim orange glow to a narrow near-opaque white core.
     */
    private static boolean sovereignCore(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 start,
            Vec3 end,
            Vec3 side,
            Vec3 up,
            float scale,
            float surge,
            int detail) {
        boolean wrote = false;
        int planes = detail >= 3 ? 10 : detail == 2 ? 7 : 5;
        for (int i = 0; i < planes; i++) {
            // Angles cover only half a turn, because a plane through the axis already extends to
            // both sides. With 10 planes, they sit 18 degrees apart.
            double a = i * Math.PI / planes;
            Vec3 axis = side.scale(Math.cos(a)).add(up.scale(Math.sin(a))).normalize();
            wrote |= beamPlane(buffer, matrix, start, end, axis, scale * 3.10F, 255, 112, 0, 0.030F);
            wrote |= beamPlane(buffer, matrix, start, end, axis, scale * 2.25F, 255, 170, 20, 0.090F);
            wrote |= beamPlane(buffer, matrix, start, end, axis, scale * 1.48F, 255, 224, 94, 0.260F);
            wrote |= beamPlane(buffer, matrix, start, end, axis, scale * 0.88F * surge, 255, 250, 211, 0.670F);
            wrote |= beamPlane(buffer, matrix, start, end, axis, scale * 0.31F, 255, 255, 255, 0.980F);
        }
        return wrote;
    }

    /**
     * Draws glowing rails that spiral around the beam. Each rail is a chain of ribbons between
     * sampled points, with a dim wide band and a bright thin line per link.
     */
    private static boolean crownRails(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 start,
            Vec3 end,
            Vec3 dir,
            Vec3 side,
            Vec3 up,
            float scale,
            float time,
            long seed,
            int detail) {
        int rails = detail >= 3 ? 6 : detail == 2 ? 4 : 3;
        int segments = detail >= 3 ? 22 : detail == 2 ? 16 : 11;
        boolean wrote = false;
        for (int lane = 0; lane < rails; lane++) {
            float h = hash(seed, 3100 + lane * 31);
            Vec3 previous = null;
            for (int i = 0; i <= segments; i++) {
                double u = (double) i / segments;
                Vec3 center = start.lerp(end, u);
                // The angle combines the lane's even share of the circle, a twist that grows along
                // the beam (0.72 to 1.14 rad over its length, set by the hash), and a slow
                // rotation whose direction alternates by lane.
                double a = lane * Mth.TWO_PI / rails
                        + u * (0.72D + h * 0.42D)
                        + time * (0.18D + h * 0.09D) * (lane % 2 == 0 ? 1.0D : -1.0D);
                // Radius bulges by up to 10% at the middle of the beam, since sin(u * PI) peaks at
                // u = 0.5.
                double radius = scale * (1.48D + h * 0.34D) * (0.92D + Math.sin(u * Math.PI) * 0.10D);
                Vec3 point = center
                        .add(side.scale(Math.cos(a) * radius))
                        .add(up.scale(Math.sin(a) * radius));
                if (previous != null) {
                    // envelope is 0.38 at both ends and 1.0 at the middle, dimming the rails where
                    // they meet the muzzle and the impact.
                    float envelope = (float) (0.38D + Math.sin(u * Math.PI) * 0.62D);
                    wrote |= ribbon(buffer, matrix, previous, point,
                            scale * 0.040F, scale * 0.014F, 255, 185, 35,
                            envelope * 0.28F, envelope * 0.06F);
                    // The bright line is nudged 0.018 blocks along the beam so it does not lie
                    // exactly on the wide band.
                    wrote |= ribbon(buffer, matrix, previous.add(dir.scale(0.018D)), point.add(dir.scale(0.018D)),
                            scale * 0.012F, scale * 0.003F, 255, 252, 222, envelope * 0.72F, 0.0F);
                }
                previous = point;
            }
        }
        return wrote;
    }

    /**
     * Places spinning rune circles along the beam. Each is a ring plus radial dashes from 0.62 to
     * 1.06 of its radius, and the dashes turn with the ring.
     */
    private static boolean judgementSigils(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 start,
            Vec3 end,
            Vec3 dir,
            Vec3 side,
            Vec3 up,
            float scale,
            float time,
            long seed,
            int detail) {
        boolean wrote = false;
        double length = start.distanceTo(end);
        int count = detail >= 3 ? 6 : detail == 2 ? 4 : 3;
        for (int i = 0; i < count; i++) {
            float h = hash(seed, 4300 + i * 41);
            // Spacing keeps the circles off both ends. With count 6, u runs from 0.72 / 6.7 ≈
            // 0.107 to 5.72 / 6.7 ≈ 0.854 of the beam length.
            double u = (i + 0.72D) / (count + 0.70D);
            Vec3 center = start.add(dir.scale(length * u));
            double radius = scale * (1.08D + h * 0.28D);
            double spin = time * (0.48D + h * 0.40D) * (i % 2 == 0 ? 1.0D : -1.0D);
            wrote |= ring(buffer, matrix, center, side, up, radius, scale * 0.010F,
                    detail >= 3 ? 40 : 26, spin, 255, 231, 130, 0.340F);
            int points = detail >= 3 ? 8 : 6;
            for (int p = 0; p < points; p++) {
                double a = p * Mth.TWO_PI / points + spin;
                Vec3 radial = side.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
                Vec3 p0 = center.add(radial.scale(radius * 0.62D));
                Vec3 p1 = center.add(radial.scale(radius * 1.06D));
                wrote |= ribbon(buffer, matrix, p0, p1, scale * 0.016F, scale * 0.004F,
                        255, 249, 210, 0.480F, 0.0F);
            }
        }
        return wrote;
    }

    /**
     * Scatters blinking motes around the beam in a shell from 0.62 to 2.40 scale off the axis.
     * Each mote orbits slowly at its own hashed angle and speed.
     */
    private static boolean beamStardust(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 start,
            Vec3 end,
            Vec3 side,
            Vec3 up,
            float scale,
            float time,
            long seed,
            int detail) {
        boolean wrote = false;
        int count = detail >= 3 ? 86 : detail == 2 ? 52 : 28;
        for (int i = 0; i < count; i++) {
            float h0 = hash(seed, 7000 + i * 17);
            float h1 = hash(seed, 7100 + i * 19);
            float h2 = hash(seed, 7200 + i * 23);
            // Adding h0 (0 to 1) to i puts one mote in each of count equal slices of the beam,
            // jittered inside its slice.
            double u = (i + h0) / count;
            Vec3 center = start.lerp(end, u);
            double a = h1 * Mth.TWO_PI + time * (0.30D + h2 * 0.32D);
            double r = scale * (0.62D + h0 * 1.78D);
            Vec3 p = center
                    .add(side.scale(Math.cos(a) * r))
                    .add(up.scale(Math.sin(a) * r));
            float blink = 0.22F + 0.78F * pulse01(time * (6.5F + h1 * 6.0F) + i * 0.43F);
            float size = scale * (0.010F + h2 * 0.024F);
            // Colour varies per mote: green 226 to 254 and blue 126 to 211, because each hash is
            // below 1 and the int cast truncates.
            wrote |= orb(buffer, matrix, p, size * (0.85F + blink * 0.42F),
                    255, 226 + (int) (h1 * 29.0F), 126 + (int) (h0 * 86.0F), blink * 0.72F);
        }
        return wrote;
    }

    /**
     * Draws the end-point flare: a bright core orb, a wide faint halo, and lances that radiate in
     * the plane across the beam. Each lance is a dim wide ribbon under a thin bright one.
     */
    private static boolean judgementImpact(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 end,
            Vec3 dir,
            Vec3 side,
            Vec3 up,
            float scale,
            float time,
            long seed,
            int detail) {
        boolean wrote = false;
        float pulse = 0.90F + 0.10F * pulse01(time * 5.2F);
        wrote |= orb(buffer, matrix, end, scale * 1.56F * pulse, 255, 255, 246, 0.82F);
        wrote |= orb(buffer, matrix, end, scale * 3.10F * pulse, 255, 196, 42, 0.17F);
        int lances = detail >= 3 ? 18 : detail == 2 ? 12 : 8;
        for (int i = 0; i < lances; i++) {
            float h0 = hash(seed, 9000 + i * 17);
            float h1 = hash(seed, 9100 + i * 19);
            double a = i * Mth.TWO_PI / lances + h0 * 0.18D;
            Vec3 radial = side.scale(Math.cos(a)).add(up.scale(Math.sin(a))).normalize();
            Vec3 root = end.add(radial.scale(scale * 0.54D));
            // Each lance tip lies 3.2 to 7.6 scale out from the end and is pushed 0.18 to 0.88
            // scale further along the beam, so the spray leans forward.
            Vec3 tip = end.add(radial.scale(scale * (3.2D + h1 * 4.4D)))
                    .add(dir.scale(scale * (0.18D + h0 * 0.70D)));
            wrote |= ribbon(buffer, matrix, root, tip, scale * 0.075F, scale * 0.008F,
                    255, 208, 69, 0.34F, 0.0F);
            wrote |= ribbon(buffer, matrix, root, tip, scale * 0.024F, scale * 0.002F,
                    255, 252, 222, 0.82F, 0.0F);
        }
        return wrote;
    }

    /**
     * A per-source list of ground segments. It stays alive while variant 1 payloads keep arriving,
     * and fades out after a release or after 1600 ms without updates.
     */
    private static final class GroundTrail {
        private final int sourceId;
        private final List<TrailSegment> segments = new ArrayList<>();
        private long lastTouch;
        private long releasedAt;

        private GroundTrail(int sourceId) {
            this.sourceId = sourceId;
        }

        /**
         * Any new segment revives a released trail, because releasedAt is reset to 0.
         */
        private void add(Vec3 start, Vec3 end, long seed, long now) {
            this.lastTouch = now;
            this.releasedAt = 0L;
            if (start.distanceToSqr(end) < 0.015D) {
                if (segments.isEmpty()) {
                    segments.add(new TrailSegment(start, start.add(0.01D, 0.0D, 0.01D), seed, now));
                }
                return;
            }
            segments.add(new TrailSegment(start, end, seed, now));
            // Keeps only the newest MAX_TRAIL_SEGMENTS by dropping from the front.
            while (segments.size() > MAX_TRAIL_SEGMENTS) {
                segments.remove(0);
            }
        }

        private void release(long now) {
            this.releasedAt = now;
        }

        /**
         * releasedAt of 0 means not released, so that value cannot be a real release time.
         */
        private boolean dead(long now) {
            if (releasedAt != 0L) {
                return now - releasedAt > TRAIL_RELEASE_LIFE_MS;
            }
            return now - lastTouch > 1600L;
        }

        private boolean render(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, long now) {
            boolean wrote = false;
            // Opacity multiplier for all segments: 1 before release, then a smoothstep down to 0
            // over TRAIL_RELEASE_LIFE_MS. At 1300 ms after release it is 0.5.
            float releaseFade = releasedAt == 0L
                    ? 1.0F
                    : 1.0F - smooth(Mth.clamp((now - releasedAt) / (float) TRAIL_RELEASE_LIFE_MS, 0.0F, 1.0F));
            // Long trails whose newest end is more than 200 blocks from the camera draw every
            // other segment, halving their cost.
            int step = segments.size() > 40
                    && camera.distanceTo(segments.get(segments.size() - 1).end) > 200.0D ? 2 : 1;
            for (int i = 0; i < segments.size(); i += step) {
                wrote |= segments.get(i).render(buffer, matrix, now, releaseFade, i, sourceId);
            }
            return wrote;
        }
    }

    /**
     * One straight piece of trail on the ground. It fades in over 4 ticks and carries a stacked
     * glow strip, an occasional spinning diamond and two rising sparks.
     */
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

        private boolean render(BufferBuilder buffer, Matrix4f matrix, long now, float fade, int index, int sourceId) {
            // age is in ticks. appear reaches 1 after 4 ticks (200 ms), and live multiplies it by
            // the trail's release fade.
            float age = (now - born) / 50.0F;
            float appear = smooth(Mth.clamp(age / 4.0F, 0.0F, 1.0F));
            float live = appear * fade;
            if (live <= 0.001F) {
                return false;
            }
            boolean wrote = false;
            // Lifts the strip 0.032 blocks above the given points so it does not coincide with the
            // ground surface.
            Vec3 a = start.add(0.0D, 0.032D, 0.0D);
            Vec3 b = end.add(0.0D, 0.032D, 0.0D);
            // Three strips with half-widths 2.30, 1.20 and 0.38 are stacked 0.010 blocks apart.
            // The wider ones are dimmer, so the centre reads brightest.
            wrote |= groundRibbon(buffer, matrix, a, b, 2.30F, 255, 118, 0, live * 0.080F);
            wrote |= groundRibbon(buffer, matrix, a.add(0.0D, 0.010D, 0.0D),
                    b.add(0.0D, 0.010D, 0.0D), 1.20F, 255, 193, 37, live * 0.240F);
            wrote |= groundRibbon(buffer, matrix, a.add(0.0D, 0.020D, 0.0D),
                    b.add(0.0D, 0.020D, 0.0D), 0.38F, 255, 252, 219, live * 0.740F);
            // Only every fourth list index gets a rotating ground diamond at its midpoint.
            if (index % 4 == 0) {
                Vec3 center = a.lerp(b, 0.5D).add(0.0D, 0.010D, 0.0D);
                wrote |= groundDiamond(buffer, matrix, center, 1.2F, 0.060F,
                        now * 0.00034D + index * 0.70D, 255, 234, 145, live * 0.340F);
            }
            for (int m = 0; m < 2; m++) {
                // The seed is mixed with sourceId and different multipliers, so trails that share
                // a seed still place their sparks differently.
                float h0 = hash(seed ^ sourceId * 31L, 8000 + index * 17 + m * 43);
                float h1 = hash(seed ^ sourceId * 47L, 9000 + index * 19 + m * 53);
                float h2 = hash(seed ^ sourceId * 59L, 10000 + index * 23 + m * 61);
                // cycle is a 0 to 1 loop driven by wall time with a hashed speed and phase. It
                // moves each spark upward and wraps it back to the bottom.
                double cycle = (now * (0.00018D + h0 * 0.00013D) + h1 * 7.0D) % 1.0D;
                Vec3 base = a.lerp(b, h0);
                Vec3 tangent = b.subtract(a);
                // The spark's sideways axis is perpendicular to the segment in the horizontal
                // plane, with x as the fallback for a zero-length segment. Sparks scatter up to
                // one block either side.
                Vec3 side = tangent.lengthSqr() < 1.0E-8D
                        ? new Vec3(1.0D, 0.0D, 0.0D)
                        : new Vec3(-tangent.z, 0.0D, tangent.x).normalize();
                // Spark height runs from 0.10 up to 1.90 to 4.70 blocks, depending on h2. Its
                // alpha drops by up to 32% as it nears the top.
                Vec3 p = base.add(side.scale((h1 - 0.5D) * 2.0D))
                        .add(0.0D, 0.10D + cycle * (1.80D + h2 * 2.80D), 0.0D);
                float blink = 0.24F + 0.76F * pulse01(now * (0.008F + h2 * 0.008F) + index + m * 2.1F);
                wrote |= orb(buffer, matrix, p, 0.045F + h2 * 0.065F, 255,
                        220 + (int) (h0 * 35.0F), 104 + (int) (h1 * 104.0F),
                        live * blink * (1.0F - (float) cycle * 0.32F));
            }
            return wrote;
        }
    }

    /**
     * A vertical wall of light standing on one segment. It ignites over 5 ticks, holds, fades over
     * the last 20 ticks of its duration, and is removed 250 ms after that.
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
            // Lifetime in ms is duration ticks * 50 + 250. For 40 ticks, the wall is dropped after
            // 2250 ms, once the fade has finished at 2000 ms.
            return now - born > duration * 50L + 250L;
        }

        /**
         * Builds the wall from four nested crossed layers plus hashed blades and rising motes. It
         * returns false before ignition, after the fade, or for a zero-length segment.
         */
        private boolean render(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, long now) {
            float age = (now - born) / 50.0F;
            float ignition = smooth(Mth.clamp(age / 5.0F, 0.0F, 1.0F));
            // sustain starts falling at duration - 20 ticks and reaches 0 at duration. With 40
            // ticks it goes from 1 at 20 ticks to 0 at 40 ticks (smoothed).
            float sustain = 1.0F - smooth(Mth.clamp((age - duration + 20.0F) / 20.0F, 0.0F, 1.0F));
            float live = ignition * sustain;
            if (live <= 0.001F) {
                return false;
            }
            Vec3 segment = end.subtract(start);
            if (segment.lengthSqr() < 1.0E-8D) {
                return false;
            }
            // Only the horizontal part of the segment sets the wall's facing. A purely vertical
            // segment falls back to the x axis, giving a side vector along z.
            Vec3 horizontal = new Vec3(segment.x, 0.0D, segment.z);
            if (horizontal.lengthSqr() < 1.0E-8D) {
                horizontal = new Vec3(1.0D, 0.0D, 0.0D);
            }
            Vec3 side = new Vec3(-horizontal.z, 0.0D, horizontal.x).normalize();
            float time = (now % 3_600_000L) * 0.001F;
            // Height grows with radius. For example, radius 5 gives 22 + 10.5 = 32.5 blocks.
            double height = 22.0D + radius * 2.10D;
            boolean wrote = false;
            // Each inner layer is narrower, shorter, brighter and nudged 0.04 blocks further
            // sideways, so the core reads as a white seam inside an orange glow.
            wrote |= wallLayer(buffer, matrix, start, end, side, height, radius * 0.96F, 255, 112, 0, live * 0.070F);
            wrote |= wallLayer(buffer, matrix, start.add(side.scale(0.04D)), end.add(side.scale(0.04D)),
                    side, height * 0.94D, radius * 0.54F, 255, 188, 27, live * 0.180F);
            wrote |= wallLayer(buffer, matrix, start.add(side.scale(0.08D)), end.add(side.scale(0.08D)),
                    side, height * 0.86D, radius * 0.24F, 255, 241, 166, live * 0.440F);
            wrote |= wallLayer(buffer, matrix, start.add(side.scale(0.12D)), end.add(side.scale(0.12D)),
                    side, height * 0.78D, radius * 0.08F, 255, 255, 250, live * 0.860F);
            // Walls within 230 blocks of the camera get 7 light blades; farther ones get 4. Blades
            // are spread evenly along the segment with hashed side offsets and heights.
            int blades = camera.distanceTo(start.lerp(end, 0.5D)) < 230.0D ? 7 : 4;
            for (int i = 0; i < blades; i++) {
                float h0 = hash(seed, 12000 + i * 37);
                float h1 = hash(seed, 12100 + i * 41);
                Vec3 base = start.lerp(end, (i + 0.5D) / blades)
                        .add(side.scale((h0 - 0.5D) * radius * 0.48D));
                Vec3 top = base.add(side.scale((h1 - 0.5D) * radius * 0.38D))
                        .add(0.0D, height * (0.78D + h1 * 0.32D), 0.0D);
                wrote |= ribbon(buffer, matrix, base, top, 0.28F + h0 * 0.30F, 0.018F,
                        255, 187, 25, live * 0.220F, 0.0F);
                wrote |= ribbon(buffer, matrix, base.add(0.0D, 0.03D, 0.0D), top, 0.085F + h1 * 0.10F, 0.005F,
                        255, 252, 220, live * 0.760F, 0.0F);
            }
            int motes = 6;
            for (int i = 0; i < motes; i++) {
                float h0 = hash(seed, 13000 + i * 31);
                float h1 = hash(seed, 13100 + i * 37);
                float h2 = hash(seed, 13200 + i * 43);
                // Mote cycles are driven by age in ticks with a hashed speed and start phase, and
                // wrap with % 1.0 to loop from base to top.
                double cycle = (age * (0.024D + h0 * 0.020D) + h1) % 1.0D;
                Vec3 base = start.lerp(end, h0).add(side.scale((h1 - 0.5D) * radius * 1.30D));
                Vec3 p = base.add(0.0D, cycle * height * (0.62D + h2 * 0.38D), 0.0D);
                float blink = 0.26F + 0.74F * pulse01(time * (7.0F + h2 * 7.0F) + i);
                wrote |= orb(buffer, matrix, p, 0.07F + h2 * 0.11F, 255,
                        218 + (int) (h0 * 36.0F), 92 + (int) (h1 * 120.0F),
                        live * blink * (1.0F - (float) cycle * 0.28F));
            }
            return wrote;
        }
    }

    /**
     * A one-off explosion at the beam end, with expanding orbs, upward-leaning lances, a vertical
     * column and a spinning ground diamond. It fades over the last 42% of its duration.
     */
    private static final class TerminalBurst {
        private final Vec3 center;
        private final float radius;
        private final long seed;
        private final long born;
        private final int duration;

        private TerminalBurst(Vec3 center, float radius, long seed, long born, int duration) {
            this.center = center;
            this.radius = radius;
            this.seed = seed;
            this.born = born;
            this.duration = duration;
        }

        private boolean dead(long now) {
            // Lifetime in ms is duration ticks * 50 + 300. For 60 ticks, the burst is removed
            // after 3300 ms.
            return now - born > duration * 50L + 300L;
        }

        private boolean render(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, long now) {
            float age = (now - born) / 50.0F;
            float ignition = smooth(Mth.clamp(age / 4.0F, 0.0F, 1.0F));
            // The fade starts at 58% of the duration and spans the remaining 42%. For 60 ticks, it
            // runs from 34.8 to 60 ticks. Math.max keeps the divisor at least 1 for tiny
            // durations.
            float fade = 1.0F - smooth(Mth.clamp((age - duration * 0.58F)
                    / Math.max(1.0F, duration * 0.42F), 0.0F, 1.0F));
            float live = ignition * fade;
            if (live <= 0.001F) {
                return false;
            }
            // The radius is clamped to 12 to 22, so burst sizes stay within that band.
            float scale = Mth.clamp(radius, 12.0F, 22.0F);
            // expand eases from 0 to 1 over 18 ticks (900 ms). It grows the orbs, lengthens the
            // lances, raises the core and widens the ground diamond.
            float expand = smooth(Mth.clamp(age / 18.0F, 0.0F, 1.0F));
            boolean wrote = false;
            Vec3 core = center.add(0.0D, scale * (0.12D + expand * 0.34D), 0.0D);
            wrote |= orb(buffer, matrix, core, scale * (1.40F + expand * 0.92F), 255, 255, 255, live * 0.960F);
            wrote |= orb(buffer, matrix, core, scale * (2.80F + expand * 1.90F), 255, 242, 173, live * 0.420F);
            wrote |= orb(buffer, matrix, core, scale * (4.80F + expand * 3.40F), 255, 154, 12, live * 0.110F);
            // Within 260 blocks of the camera, 22 lances are drawn; otherwise 14.
            int lances = camera.distanceTo(center) < 260.0D ? 22 : 14;
            for (int i = 0; i < lances; i++) {
                float h0 = hash(seed, 16000 + i * 17);
                float h1 = hash(seed, 16100 + i * 19);
                double a = i * Mth.TWO_PI / lances + h0 * 0.22D;
                // The y part of 0.18 to 1.0 before normalising keeps every lance above the
                // horizontal, so the spray fans upward.
                Vec3 radial = new Vec3(Math.cos(a), 0.18D + h1 * 0.82D, Math.sin(a)).normalize();
                Vec3 start = core.add(radial.scale(scale * (0.60D + expand * 0.44D)));
                Vec3 end = core.add(radial.scale(scale * (4.40D + h0 * 6.80D + expand * 3.60D)));
                wrote |= ribbon(buffer, matrix, start, end, scale * 0.055F, scale * 0.006F,
                        255, 188, 31, live * 0.320F, 0.0F);
                wrote |= ribbon(buffer, matrix, start, end, scale * 0.018F, scale * 0.002F,
                        255, 252, 222, live * 0.860F, 0.0F);
            }
            // The column rises 7 scale at first and up to 12 scale once fully expanded.
            Vec3 verticalTop = center.add(0.0D, scale * (7.0D + expand * 5.0D), 0.0D);
            wrote |= ribbon(buffer, matrix, center, verticalTop,
                    scale * 0.66F, scale * 0.080F, 255, 177, 21, live * 0.200F, 0.0F);
            wrote |= ribbon(buffer, matrix, center.add(0.0D, 0.04D, 0.0D), verticalTop,
                    scale * 0.24F, scale * 0.030F, 255, 251, 217, live * 0.720F, 0.0F);
            // The diamond sits 0.08 blocks up and turns at 0.45 rad per second of wall time.
            wrote |= groundDiamond(buffer, matrix, center.add(0.0D, 0.08D, 0.0D),
                    scale * (1.30F + expand * 1.80F), scale * 0.040F,
                    now * 0.00045D, 255, 231, 132, live * 0.280F);
            return wrote;
        }
    }

    /**
     * Emits one triangle whose base spans width on each side of start along axis and whose apex is
     * tip. Layering two calls on crossed axes gives a pointed blade from any view.
     */
    private static boolean taperedBlade(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 start,
            Vec3 tip,
            Vec3 axis,
            float width,
            int r,
            int g,
            int b,
            float alpha) {
        if (alpha <= 0.001F) {
            return false;
        }
        Vec3 n = axis.normalize();
        Vec3 a = start.add(n.scale(width));
        Vec3 c = start.subtract(n.scale(width));
        tri(buffer, matrix, a, c, tip, r, g, b, alpha);
        return true;
    }

    /**
     * Builds a crossed pair of slanted quads. One goes from the lower edge on one side to the
     * upper edge on the other, and the second mirrors it. Alpha fades from the base to near zero
     * at the top, so the wall glows upward.
     */
    private static boolean wallLayer(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 start,
            Vec3 end,
            Vec3 side,
            double height,
            float width,
            int r,
            int g,
            int b,
            float alpha) {
        if (alpha <= 0.001F) {
            return false;
        }
        Vec3 offset = side.scale(width);
        Vec3 a0 = start.subtract(offset);
        Vec3 a1 = end.subtract(offset);
        Vec3 b1 = end.add(offset).add(0.0D, height, 0.0D);
        Vec3 b0 = start.add(offset).add(0.0D, height, 0.0D);
        // Base vertices get 42% of alpha and top vertices 2%; the mirrored pair uses 38% and 1.5%.
        triGradient(buffer, matrix, a0, a1, b1, r, g, b, alpha * 0.42F, alpha * 0.42F, alpha * 0.02F);
        triGradient(buffer, matrix, a0, b1, b0, r, g, b, alpha * 0.42F, alpha * 0.02F, alpha * 0.02F);
        Vec3 c0 = start.add(offset);
        Vec3 c1 = end.add(offset);
        Vec3 d1 = end.subtract(offset).add(0.0D, height, 0.0D);
        Vec3 d0 = start.subtract(offset).add(0.0D, height, 0.0D);
        triGradient(buffer, matrix, c0, c1, d1, r, g, b, alpha * 0.38F, alpha * 0.38F, alpha * 0.015F);
        triGradient(buffer, matrix, c0, d1, d0, r, g, b, alpha * 0.38F, alpha * 0.015F, alpha * 0.015F);
        return true;
    }

    /**
     * Emits a flat quad following the segment in the horizontal plane, with half-width width on
     * each side.
     */
    private static boolean groundRibbon(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 start,
            Vec3 end,
            float width,
            int r,
            int g,
            int b,
            float alpha) {
        if (alpha <= 0.001F) {
            return false;
        }
        Vec3 d = end.subtract(start);
        Vec3 flat = new Vec3(d.x, 0.0D, d.z);
        // A segment with no horizontal extent has no defined sideways direction, so nothing is
        // drawn and false is returned.
        if (flat.lengthSqr() < 1.0E-8D) {
            return false;
        }
        Vec3 side = new Vec3(-flat.z, 0.0D, flat.x).normalize().scale(width);
        Vec3 a = start.subtract(side);
        Vec3 b0 = start.add(side);
        Vec3 c = end.add(side);
        Vec3 d0 = end.subtract(side);
        tri(buffer, matrix, a, b0, c, r, g, b, alpha);
        tri(buffer, matrix, a, c, d0, r, g, b, alpha);
        return true;
    }

    /**
     * Draws the outline of a square rotated by spin in the horizontal plane. Each edge is a thin
     * quad of half-width width.
     */
    private static boolean groundDiamond(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 center,
            double radius,
            float width,
            double spin,
            int r,
            int g,
            int b,
            float alpha) {
        if (alpha <= 0.001F || radius <= 0.001D) {
            return false;
        }
        boolean wrote = false;
        Vec3[] points = new Vec3[4];
        for (int i = 0; i < 4; i++) {
            double a = spin + i * Mth.TWO_PI / 4.0D;
            points[i] = center.add(Math.cos(a) * radius, 0.0D, Math.sin(a) * radius);
        }
        for (int i = 0; i < 4; i++) {
            Vec3 a = points[i];
            // The & 3 wraps index 3 back to 0, closing the outline.
            Vec3 c = points[(i + 1) & 3];
            Vec3 dir = c.subtract(a);
            Vec3 side = new Vec3(-dir.z, 0.0D, dir.x).normalize().scale(width);
            tri(buffer, matrix, a.add(side), a.subtract(side), c.subtract(side), r, g, b, alpha);
            tri(buffer, matrix, a.add(side), c.subtract(side), c.add(side), r, g, b, alpha);
            wrote = true;
        }
        return wrote;
    }

    /**
     * Emits a flat annulus in the plane of axisA and axisB as segment quads. The segment count is
     * clamped to 12 to 52.
     */
    private static boolean ring(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 center,
            Vec3 axisA,
            Vec3 axisB,
            double radius,
            float width,
            int segments,
            double spin,
            int r,
            int g,
            int b,
            float alpha) {
        if (alpha <= 0.001F || radius <= 0.001D) {
            return false;
        }
        int count = Math.min(52, Math.max(12, segments));
        // The inner radius is clamped at 0, so a band wider than the radius fills to the centre
        // instead of folding over.
        double inner = Math.max(0.0D, radius - width);
        double outer = radius + width;
        for (int i = 0; i < count; i++) {
            double a0 = i * Mth.TWO_PI / count + spin;
            // Each segment covers only 0.88 of its slot, leaving a 12% gap before the next, which
            // gives the ring a dashed look.
            double a1 = (i + 0.88D) * Mth.TWO_PI / count + spin;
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
     * Emits a disc of 14 wedge triangles facing the camera, opaque at the centre and fading to
     * zero at the rim, which reads as a soft glow.
     */
    private static boolean orb(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 center,
            float size,
            int r,
            int g,
            int b,
            float alpha) {
        if (alpha <= 0.001F || size <= 0.001F) {
            return false;
        }
        // The camera is read here rather than passed in, so every orb faces the current main
        // camera.
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vec3 view = camera.subtract(center);
        // The view and right vectors fall back to fixed axes when the orb sits at the camera or is
        // seen straight up or down, where the cross product would vanish.
        if (view.lengthSqr() < 1.0E-8D) {
            view = new Vec3(0.0D, 0.0D, 1.0D);
        }
        view = view.normalize();
        Vec3 right = view.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() < 1.0E-8D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        right = right.normalize();
        Vec3 up = right.cross(view).normalize();
        int segments = 14;
        for (int i = 0; i < segments; i++) {
            double a0 = i * Mth.TWO_PI / segments;
            double a1 = (i + 1.0D) * Mth.TWO_PI / segments;
            Vec3 p0 = center.add(right.scale(Math.cos(a0) * size)).add(up.scale(Math.sin(a0) * size));
            Vec3 p1 = center.add(right.scale(Math.cos(a1) * size)).add(up.scale(Math.sin(a1) * size));
            triGradient(buffer, matrix, center, p0, p1, r, g, b, alpha, 0.0F, 0.0F);
        }
        return true;
    }

    /**
     * Emits a flat quad from start to end, widened by width along axis on both sides.
     * sovereignCore and the sword layer many of these at different angles.
     */
    private static boolean beamPlane(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 start,
            Vec3 end,
            Vec3 axis,
            float width,
            int r,
            int g,
            int b,
            float alpha) {
        if (alpha <= 0.001F) {
            return false;
        }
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
     * Emits a strip from start to end that turns its flat face toward the camera. Width and alpha
     * are set separately for each end, so it can taper and fade along its length.
     */
    private static boolean ribbon(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 start,
            Vec3 end,
            float firstWidth,
            float secondWidth,
            int r,
            int g,
            int b,
            float firstAlpha,
            float secondAlpha) {
        if (firstAlpha <= 0.001F && secondAlpha <= 0.001F) {
            return false;
        }
        Vec3 direction = end.subtract(start);
        if (direction.lengthSqr() < 1.0E-8D) {
            return false;
        }
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vec3 midpoint = start.add(end).scale(0.5D);
        Vec3 view = camera.subtract(midpoint);
        if (view.lengthSqr() < 1.0E-8D) {
            view = new Vec3(0.0D, 0.0D, 1.0D);
        }
        // The cross product of the strip direction and the view vector is perpendicular to both,
        // which keeps the strip facing the viewer. When the strip points at the camera, safeSide
        // supplies a fixed perpendicular.
        Vec3 side = direction.cross(view);
        if (side.lengthSqr() < 1.0E-8D) {
            side = safeSide(direction.normalize());
        } else {
            side = side.normalize();
        }
        Vec3 a = start.add(side.scale(firstWidth));
        Vec3 b0 = start.subtract(side.scale(firstWidth));
        Vec3 c = end.subtract(side.scale(secondWidth));
        Vec3 d = end.add(side.scale(secondWidth));
        // The two triangles share the a-c diagonal. Start vertices take firstAlpha and end
        // vertices secondAlpha, so the fade is interpolated along the strip.
        triGradient(buffer, matrix, a, b0, c, r, g, b, firstAlpha, firstAlpha, secondAlpha);
        triGradient(buffer, matrix, a, c, d, r, g, b, firstAlpha, secondAlpha, secondAlpha);
        return true;
    }

    /**
     * Sets up state for every effect and opens the shared triangle buffer. finish must be called
     * afterwards to restore the state.
     */
    private static BufferBuilder begin() {
        RenderSystem.enableBlend();
        // Colour uses src alpha and one, so overlapping layers add up and brighten. Alpha uses one
        // and one minus src alpha.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // Culling is off because the triangles are emitted with mixed winding and must show from
        // both sides.
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        // The depth test stays on so terrain hides the effects. Depth writes are off so
        // translucent layers never occlude each other.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        return Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
    }

    /**
     * Draws the buffer only if something was written, then restores the state changed by begin.
     */
    private static void finish(BufferBuilder buffer, boolean wrote) {
        if (wrote) {
            // An IllegalStateException from building or drawing is swallowed; the state reset
            // below still runs.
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
     * Returns a unit vector perpendicular to dir, crossing with world up first and with the x axis
     * when dir is vertical. It falls back to x if both vanish.
     */
    private static Vec3 safeSide(Vec3 dir) {
        Vec3 d = dir.lengthSqr() < 1.0E-8D ? new Vec3(0.0D, 1.0D, 0.0D) : dir.normalize();
        Vec3 side = d.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.lengthSqr() < 1.0E-8D) {
            side = d.cross(new Vec3(1.0D, 0.0D, 0.0D));
        }
        if (side.lengthSqr() < 1.0E-8D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        return side.normalize();
    }

    /**
     * Smoothstep on a clamped input. For example, 0.25 gives 0.0625 * 2.5 = 0.15625, and 0.5 gives
     * 0.5.
     */
    private static float smooth(float value) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Maps a sine wave into 0 to 1. An input of 0 gives 0.5.
     */
    private static float pulse01(float value) {
        return 0.5F + 0.5F * Mth.sin(value);
    }

    /**
     * Turns a seed and salt into a repeatable pseudo-random float in [0, 1) with multiply and
     * xor-shift mixing. The same seed always yields the same layout. The low 24 bits are divided
     * by 2^24, so 0x800000 maps to 0.5.
     */
    private static float hash(long seed, int salt) {
        long value = seed + salt * -7046029254386353131L;
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        value ^= value >>> 31;
        return (value & 0xFFFFFFL) / 16777216.0F;
    }

    /**
     * Shorthand for a triangle with the same alpha at all three corners.
     */
    private static void tri(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, int r, int g, int bl, float alpha) {
        triGradient(buffer, matrix, a, b, c, r, g, bl, alpha, alpha, alpha);
    }

    /**
     * Writes three vertices with their own alpha. The position-colour shader interpolates alpha
     * across the face, which produces the glow fades.
     */
    private static void triGradient(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            int r,
            int g,
            int bl,
            float alphaA,
            float alphaB,
            float alphaC) {
        vertex(buffer, matrix, a, r, g, bl, alphaA);
        vertex(buffer, matrix, b, r, g, bl, alphaB);
        vertex(buffer, matrix, c, r, g, bl, alphaC);
    }

    private static void vertex(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 p,
            int r,
            int g,
            int b,
            float alpha) {
        // Alpha is scaled to 0 to 255 and clamped, so values above 1 saturate. For example, 0.5
        // becomes 127 after truncation.
        int a = Mth.clamp((int) (alpha * 255.0F), 0, 255);
        buffer.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z)
                .setColor(Mth.clamp(r, 0, 255), Mth.clamp(g, 0, 255), Mth.clamp(b, 0, 255), a);
    }
}
