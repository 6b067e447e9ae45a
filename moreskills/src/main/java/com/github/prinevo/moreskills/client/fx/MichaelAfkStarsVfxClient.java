/*
 * Draws a client-side star effect around each player whose animation reports active with a time
 * between 0 and EFFECT_END seconds. On each client tick, `tick` keeps per-player state keyed by
 * UUID. It samples a hand position from the keyframed HAND_PATH spline in the player's body-yaw
 * frame, records that position as trail points, and spawns falling meteors on a timer into the
 * shared METEORS list. At the AFTER_PARTICLES render stage, `render` writes all geometry into one
 * additive-blended triangle buffer through FxDraw: area glow computed from each live player, then
 * the meteors, then the stored hand trails. Both handlers share the two static collections, and
 * `init` must run once to register them. A closed gate or a missing level clears all state in
 * `tick` and skips `render`.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.client.renderer.MichaelAfkAnimationRenderer;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class MichaelAfkStarsVfxClient {
    /**
     * These times are in the same seconds scale as the animation time. The hand trail records
     * points only between HAND_MOVE_START and HAND_MOVE_END, which are equal to the first and last
     * HAND_PATH keyframe times.
     */
    private static final float HAND_MOVE_START = 0.70f;
    private static final float HAND_MOVE_END = 3.34f;
    /**
     * Meteor rain begins at this time, and castStrength in renderHandTrail peaks when the stored
     * animation time equals it.
     */
    private static final float RAIN_START = 1.82f;
    private static final float EFFECT_END = 31.358f;
    /**
     * The following durations are in milliseconds and are compared against differences of
     * Util.getMillis() values.
     */
    private static final long HAND_SAMPLE_INTERVAL = 10L;
    /**
     * A hand point older than this many milliseconds is trimmed, and its ribbon alpha has already
     * reached zero by then.
     */
    private static final long HAND_TRAIL_LIFE = 920L;
    /**
     * This is the minimum gap between regular rain emissions, so at most about 3.3 emissions
     * happen per second.
     */
    private static final long RAIN_INTERVAL = 306L;
    /**
     * The cap is applied after expired meteors are removed. The oldest are dropped first, because
     * meteors are appended in spawn order.
     */
    private static final int MAX_METEORS = 20;
    /**
     * Each keyframe gives right, up and forward offsets in blocks plus a time. sampleHandPath
     * relies on these times ascending from 0.70 to 3.34.
     */
    private static final LocalPoint[] HAND_PATH = new LocalPoint[]{
            new LocalPoint(0.26, 1.12, 0.07, 0.70f),
            new LocalPoint(0.46, 1.18, 0.11, 0.88f),
            new LocalPoint(0.62, 1.31, 0.12, 1.10f),
            new LocalPoint(0.68, 1.49, 0.10, 1.34f),
            new LocalPoint(0.48, 1.68, 0.05, 1.60f),
            new LocalPoint(0.12, 1.79, 0.00, 1.88f),
            new LocalPoint(-0.22, 1.70, -0.04, 2.16f),
            new LocalPoint(-0.33, 1.49, -0.01, 2.42f),
            new LocalPoint(-0.18, 1.29, 0.03, 2.72f),
            new LocalPoint(0.05, 1.19, 0.05, 3.04f),
            new LocalPoint(0.18, 1.18, 0.04, 3.34f)
    };

    /**
     * Meteors from every player share this list. Insertion order equals age order, which lets the
     * cap remove index 0.
     */
    private static final List<Meteor> METEORS = new ArrayList<>();
    /**
     * Entries are created for every player the tick loop sees and are pruned once a player leaves
     * the level.
     */
    private static final Map<UUID, PlayerFxState> PLAYER_STATES = new HashMap<>();
    /**
     * Guards init so the listeners are registered only once; registering them twice would make
     * each handler run twice per event.
     */
    private static boolean initialized;

    private MichaelAfkStarsVfxClient() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(MichaelAfkStarsVfxClient::tick);
        NeoForge.EVENT_BUS.addListener(MichaelAfkStarsVfxClient::render);
    }

    /**
     * Runs after each client tick and advances all effect state: it updates hand trails, emits
     * meteors, then expires and caps meteors.
     */
    private static void tick(ClientTickEvent.Post event) {
        // Clearing state when the gate is closed means a reopened gate starts every trail and
        // burst from scratch.
        if (!ClientVfxGate.allowed("michael_vfx")) {
            METEORS.clear();
            PLAYER_STATES.clear();
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            METEORS.clear();
            PLAYER_STATES.clear();
            return;
        }
        // A single timestamp is used for every timing decision in this pass, so all players and
        // meteors age consistently.
        long now = Util.getMillis();
        // The seen set holds every present player and drives pruning. The active set holds only
        // players whose effect is running; meteors owned by anyone else begin their stop fade.
        Set<UUID> seen = new HashSet<>();
        Set<UUID> active = new HashSet<>();
        for (AbstractClientPlayer player : minecraft.level.players()) {
            UUID id = player.getUUID();
            seen.add(id);
            // State is created even for inactive players, so the reset below always has an object
            // to act on.
            PlayerFxState state = PLAYER_STATES.computeIfAbsent(id, ignored -> new PlayerFxState());
            // Resetting an inactive player re-arms releaseTriggered, so the next activation fires
            // the opening burst again.
            if (!MichaelAfkAnimationRenderer.isAfkAnimationActive(player)) {
                state.reset();
                continue;
            }
            float animationTime = MichaelAfkAnimationRenderer.getAnimationTimeSeconds(player);
            if (animationTime < 0.0f || animationTime > EFFECT_END) {
                state.reset();
                continue;
            }
            active.add(id);

            // The basis is rebuilt every tick from body yaw, so the hand path turns with the
            // player.
            Basis basis = Basis.of(player);
            Vec3 hand = handAnchor(basis, animationTime);
            // The trail update must come first because it stores animationTime, which
            // renderHandTrail later reads to compute castStrength.
            updateHandTrail(state, hand, animationTime, now);
            emitRain(player, state, basis, hand, animationTime, now);
        }
        // Drops the state of players no longer in the level; this is the only place PLAYER_STATES
        // shrinks.
        PLAYER_STATES.entrySet().removeIf(entry -> !seen.contains(entry.getKey()));
        Iterator<Meteor> iterator = METEORS.iterator();
        while (iterator.hasNext()) {
            Meteor meteor = iterator.next();
            // Meteor.tick returns true once the meteor's life is over, or 460 ms after its owner
            // stopped being active, so meteors fade out instead of vanishing.
            if (meteor.tick(now, active.contains(meteor.ownerId))) {
                iterator.remove();
            }
        }
        while (METEORS.size() > MAX_METEORS) {
            METEORS.remove(0);
        }
    }

    /**
     * The event fires for several stages; drawing happens only at AFTER_PARTICLES, and geometry is
     * rebuilt every frame from the current time.
     */
    private static void render(RenderLevelStageEvent event) {
        if (!ClientVfxGate.allowed("michael_vfx") || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || (METEORS.isEmpty() && PLAYER_STATES.isEmpty())) {
            return;
        }
        long now = Util.getMillis();
        // Every vertex is written relative to the camera position via rel, matching the pose
        // matrix taken from the event.
        Vec3 camera = FxDraw.camera();
        Matrix4f matrix = event.getPoseStack().last().pose();
        // begin changes global render state. finish is called unconditionally at the end of this
        // method to restore it, so no return may be added between the two calls.
        BufferBuilder buffer = FxDraw.begin();
        // Tracks whether any vertex was written; finish skips the draw when none were.
        boolean wrote = false;
        for (AbstractClientPlayer player : minecraft.level.players()) {
            if (!MichaelAfkAnimationRenderer.isAfkAnimationActive(player)) {
                continue;
            }
            float animationTime = MichaelAfkAnimationRenderer.getAnimationTimeSeconds(player);
            if (animationTime < 0.0f || animationTime > EFFECT_END) {
                continue;
            }
            // Area glow is not stored in state; it is recomputed each frame from the player's
            // current animation time.
            wrote |= renderAreaGlow(player, animationTime, Basis.of(player), buffer, matrix, camera, now);
        }
        for (Meteor meteor : METEORS) {
            wrote |= meteor.render(buffer, matrix, camera, now);
        }
        // Trails are drawn from stored points, so a trail keeps fading after HAND_MOVE_END until
        // trimHand empties it.
        for (PlayerFxState state : PLAYER_STATES.values()) {
            wrote |= renderHandTrail(state, buffer, matrix, camera, now);
        }
        FxDraw.finish(buffer, wrote);
    }

    /**
     * Adds at most one world-space hand point per call, and also keeps the sweep direction and the
     * stored animation time current.
     */
    private static void updateHandTrail(PlayerFxState state, Vec3 hand, float animationTime, long now) {
        // Trimming happens before any early return, so expired points are removed even on ticks
        // that add no new sample.
        state.trimHand(now);
        state.animationTime = animationTime;
        // Before the hand starts moving, the trail is wiped and releaseTriggered is re-armed. An
        // animation that restarts from its beginning therefore fires the opening burst again.
        if (animationTime < HAND_MOVE_START) {
            state.handPoints.clear();
            state.lastHandPosition = null;
            state.sweepDirection = new Vec3(1.0, 0.0, 0.0);
            state.lastHandSample = 0L;
            state.releaseTriggered = false;
            return;
        }
        // After the movement window no new points are added; the existing ones age out through
        // trimHand over 920 ms.
        if (animationTime > HAND_MOVE_END) {
            return;
        }
        // Samples are throttled to 10 ms. At the usual 50 ms client tick this adds about one point
        // per tick.
        if (now - state.lastHandSample < HAND_SAMPLE_INTERVAL) {
            return;
        }
        state.lastHandSample = now;
        // A point closer than about 0.003 blocks (the square root of 1e-5) to the previous one is
        // skipped, since it would produce a zero-length ribbon segment.
        if (!state.handPoints.isEmpty()) {
            HandPoint last = state.handPoints.get(state.handPoints.size() - 1);
            if (last.position.distanceToSqr(hand) < 1.0E-5D) {
                return;
            }
        }
        // The sweep direction follows the latest movement. Movements shorter than 0.001 blocks
        // keep the previous direction rather than normalizing a near-zero vector.
        if (state.lastHandPosition != null) {
            Vec3 movement = hand.subtract(state.lastHandPosition);
            if (movement.lengthSqr() > 1.0E-6D) {
                state.sweepDirection = movement.normalize();
            }
        }
        state.lastHandPosition = hand;
        state.handPoints.add(new HandPoint(hand, now));
        // Caps the trail at 42 points. With 50 ms samples and a 920 ms life only about 19 points
        // are alive at once, so the cap matters only when samples arrive faster.
        while (state.handPoints.size() > 42) {
            state.handPoints.remove(0);
        }
    }

    /**
     * Draws the ambient cloud around one player: four large stacked glows, eight orbiting glows
     * and thirty flickering motes, all scaled by one fade strength.
     */
    private static boolean renderAreaGlow(
            AbstractClientPlayer player,
            float animationTime,
            Basis basis,
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 camera,
            long now
    ) {
        // Fades in over 0.62 s starting at 1.64 s and fades out over 1.04 s starting at 30.198 s,
        // reaching zero at 31.238 s, before EFFECT_END. For example, t = 1.95 gives (1.95 - 1.64)
        // / 0.62 = 0.5, and smooth(0.5) = 0.5.
        float fadeIn = FxDraw.smooth(Mth.clamp((animationTime - 1.6400001f) / 0.62f, 0.0f, 1.0f));
        float fadeOut = 1.0f - FxDraw.smooth(Mth.clamp((animationTime - 30.198f) / 1.04f, 0.0f, 1.0f));
        float strength = fadeIn * fadeOut;
        if (strength <= 0.001f) {
            return false;
        }
        // The seed depends only on the UUID, so every mote keeps the same hashed layout across
        // frames; only the now-based terms animate it.
        long seed = player.getUUID().getMostSignificantBits() ^ player.getUUID().getLeastSignificantBits();
        Vec3 base = player.position();
        // Three large glows are stacked at 1.4, 3.1 and 5.2 blocks above the feet, shifting from
        // deep violet low to pink high.
        Vec3 lowCenter = base.add(0.0D, 1.40D, 0.0D);
        Vec3 midCenter = base.add(0.0D, 3.10D, 0.0D);
        Vec3 highCenter = base.add(0.0D, 5.20D, 0.0D);
        boolean wrote = false;
        wrote |= FxDraw.glow(buffer, matrix, FxDraw.rel(lowCenter, camera), 6.80f, 0.0f, 92, 10, 208, strength * 0.034f);
        wrote |= FxDraw.glow(buffer, matrix, FxDraw.rel(midCenter, camera), 5.65f, 0.0f, 132, 18, 236, strength * 0.048f);
        wrote |= FxDraw.glow(buffer, matrix, FxDraw.rel(highCenter, camera), 4.30f, 0.0f, 255, 82, 238, strength * 0.050f);
        wrote |= FxDraw.glow(buffer, matrix, FxDraw.rel(base.add(0.0D, 2.20D, 0.0D), camera), 4.30f, 0.0f, 255, 128, 255, strength * 0.030f);
        double outerRadius = 4.55D;
        double innerRadius = 2.85D;
        // Eight glows are spaced 45 degrees apart on two rings, rotating at 0.00018 rad per
        // millisecond, which is about one turn every 35 seconds.
        for (int i = 0; i < 8; i++) {
            double angle = now * 0.00018D + i * (Math.PI / 4.0D);
            Vec3 radial = basis.right.scale(Math.cos(angle)).add(basis.forward.scale(Math.sin(angle)));
            Vec3 outerPoint = base.add(radial.scale(outerRadius)).add(0.0D, 2.55D + Math.sin(angle * 1.6D) * 0.25D, 0.0D);
            Vec3 innerPoint = base.add(radial.scale(innerRadius)).add(0.0D, 4.85D + Math.cos(angle * 1.4D) * 0.18D, 0.0D);
            wrote |= FxDraw.glow(buffer, matrix, FxDraw.rel(outerPoint, camera), 1.85f, 0.0f, 140, 24, 240, strength * 0.030f);
            wrote |= FxDraw.glow(buffer, matrix, FxDraw.rel(innerPoint, camera), 1.15f, 0.0f, 255, 92, 244, strength * 0.050f);
        }
        // Each mote draws five hashes whose salts step by different primes, so its angle, speed,
        // radius, height and flicker vary independently.
        for (int i = 0; i < 30; i++) {
            float h0 = FxDraw.hash(seed, 1100 + i * 17);
            float h1 = FxDraw.hash(seed, 2100 + i * 19);
            float h2 = FxDraw.hash(seed, 3100 + i * 23);
            float h3 = FxDraw.hash(seed, 4100 + i * 29);
            float h4 = FxDraw.hash(seed, 5100 + i * 31);
            double angle = h0 * ((float) Math.PI * 2.0F) + now * (0.00005D + h1 * 0.00008D);
            // Taking the square root of h2 spreads motes evenly over the disc area rather than
            // bunching them near the centre; the radius runs from 0.40 to 5.15 blocks.
            double radius = 0.40D + Math.sqrt(h2) * 4.75D;
            double height = 0.70D + h3 * 5.70D;
            Vec3 radial = basis.right.scale(Math.cos(angle)).add(basis.forward.scale(Math.sin(angle)));
            Vec3 point = base.add(radial.scale(radius)).add(0.0D, height, 0.0D);
            Vec3 relativePoint = FxDraw.rel(point, camera);
            // Reducing now modulo one hour keeps the sine argument small enough for float
            // precision while leaving the flicker in the range 0 to 1.
            float flicker = 0.5f + 0.5f * Mth.sin((float) (now % 3_600_000L * (0.0016D + h4 * 0.0015D) + i * 0.77D + h1 * 5.7D));
            // A mote appears only while its flicker exceeds 0.66 and is fully shown at 1.0, so
            // each one blinks on for part of its cycle.
            float appear = FxDraw.smooth(Mth.clamp((flicker - 0.66f) / 0.34f, 0.0f, 1.0f));
            if (appear <= 0.001f) {
                continue;
            }
            int[] color = palette((int) (h0 * 192.0f) + i * 9);
            float moteSize = 0.018f + h2 * 0.020f;
            float glowSize = 0.10f + h3 * 0.08f;
            float alpha = strength * appear * (0.050f + h4 * 0.055f);
            wrote |= FxDraw.glow(buffer, matrix, relativePoint, glowSize, 0.0f, color[0], color[1], color[2], alpha * 0.90f);
            // The shape depends on the index. For example, i = 0 draws a shard, i = 2 a star, i =
            // 5 a smaller shard, and i = 1 only its glow.
            if (i % 3 == 0) {
                wrote |= FxDraw.shard(buffer, matrix, relativePoint, moteSize * 1.08f, 0.0f, color[0], color[1], color[2], alpha * 1.18f);
            } else if ((i & 1) == 0) {
                wrote |= FxDraw.star(buffer, matrix, relativePoint, moteSize * 0.96f, 0.0f, color[0], color[1], color[2], alpha * 1.02f);
            } else if (i % 5 == 0) {
                wrote |= FxDraw.shard(buffer, matrix, relativePoint, moteSize * 0.82f, 0.0f, color[0], color[1], color[2], alpha * 0.92f);
            }
        }
        return wrote;
    }

    /**
     * Draws one player's trail: layered ribbons, detail sparkles and a sweep burst when there are
     * at least two points, plus a glowing head on the newest point.
     */
    private static boolean renderHandTrail(
            PlayerFxState state,
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 camera,
            long now
    ) {
        // Trimming again here matters because frames run between ticks and can outlive a point's
        // 920 ms life.
        state.trimHand(now);
        List<HandPoint> points = state.handPoints;
        if (points.isEmpty()) {
            return false;
        }
        // castStrength is 1 when the stored animation time equals RAIN_START and drops to 0 at
        // 0.52 s either side. For example, t = 2.08 gives 0.26 / 0.52 = 0.5, and 1 - smooth(0.5) =
        // 0.5. After reset the stored time is 0, giving 0.
        float castDistance = Math.abs(state.animationTime - RAIN_START);
        float castStrength = 1.0f - FxDraw.smooth(Mth.clamp(castDistance / 0.52f, 0.0f, 1.0f));
        boolean wrote = false;
        // The four ribbons run from widest and dimmest to narrowest and brightest. Their widths
        // and opacities grow with castStrength, except the fixed innermost core.
        if (points.size() >= 2) {
            wrote |= renderHandRibbon(points, buffer, matrix, camera, now, 0.0f, 0.0f, 0.116f + castStrength * 0.032f, 82, 8, 212, 0.16f + castStrength * 0.08f);
            wrote |= renderHandRibbon(points, buffer, matrix, camera, now, 0.0f, 0.0f, 0.070f + castStrength * 0.024f, 132, 18, 244, 0.34f + castStrength * 0.14f);
            wrote |= renderHandRibbon(points, buffer, matrix, camera, now, 0.0f, 0.0f, 0.034f + castStrength * 0.014f, 244, 74, 255, 0.72f + castStrength * 0.18f);
            wrote |= renderHandRibbon(points, buffer, matrix, camera, now, 0.0f, 0.0f, 0.012f, 255, 180, 255, 1.0f);
            wrote |= renderHandDetails(points, buffer, matrix, camera, now, castStrength);
            wrote |= renderHandSweepBurst(state, buffer, matrix, camera, now, castStrength);
        }
        HandPoint head = points.get(points.size() - 1);
        // The head fades over 320 ms from its own birth. Once sampling stops, the head glow fades
        // well before the rest of the trail.
        float headAge = Mth.clamp((now - head.bornAtMillis) / 320.0f, 0.0f, 1.0f);
        float headFade = 1.0f - FxDraw.smooth(headAge);
        if (headFade > 0.001f) {
            float wave = 0.5f + 0.5f * Mth.sin((now % 3_600_000L * 0.026f) + 1.2f);
            float pulse = 0.98f + wave * 0.56f + castStrength * 0.34f;
            Vec3 center = FxDraw.rel(head.position, camera);
            wrote |= FxDraw.glow(buffer, matrix, center, 0.39f * pulse, 0.0f, 112, 14, 244, headFade * (0.22f + castStrength * 0.14f));
            wrote |= FxDraw.glow(buffer, matrix, center, 0.254f * pulse, 0.0f, 255, 58, 236, headFade * (0.18f + castStrength * 0.10f));
            wrote |= FxDraw.starBurst(buffer, matrix, center, 0.170f * pulse, -0.08f, 255, 70, 242, headFade);
            wrote |= FxDraw.star(buffer, matrix, center, 0.086f * pulse, (float) (Math.PI / 4.0D), 198, 112, 255, headFade * 0.78f);
            wrote |= FxDraw.diamond(buffer, matrix, center, 0.060f * pulse, 0.0f, 244, 140, 255, headFade * 0.94f);
        }
        return wrote;
    }

    /**
     * Draws one tapered layer along the whole trail. Each stored segment is split into 5 spline
     * sub-steps, and progress runs from 0 at the oldest point to 1 at the newest.
     */
    private static boolean renderHandRibbon(
            List<HandPoint> points,
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 camera,
            long now,
            float phase,
            float amplitude,
            float width,
            int red,
            int green,
            int blue,
            float opacity
    ) {
        boolean wrote = false;
        int lastIndex = points.size() - 1;
        int subdivisions = 5;
        for (int i = 0; i < lastIndex; i++) {
            HandPoint first = points.get(i);
            HandPoint second = points.get(i + 1);
            // Life is the fraction of HAND_TRAIL_LIFE left to each endpoint; the sub-steps
            // interpolate it, so alpha falls smoothly along each segment.
            float firstLifeBase = 1.0f - Mth.clamp((now - first.bornAtMillis) / (float) HAND_TRAIL_LIFE, 0.0f, 1.0f);
            float secondLifeBase = 1.0f - Mth.clamp((now - second.bornAtMillis) / (float) HAND_TRAIL_LIFE, 0.0f, 1.0f);
            for (int step = 0; step < subdivisions; step++) {
                float firstLocal = step / (float) subdivisions;
                float secondLocal = (step + 1) / (float) subdivisions;
                // Math.max(1, ...) avoids dividing by zero. For example, with 3 points, i = 1 and
                // step 2 give (1 + 0.4) / 2 = 0.7.
                float firstProgress = (i + firstLocal) / Math.max(1, lastIndex);
                float secondProgress = (i + secondLocal) / Math.max(1, lastIndex);
                float firstLife = Mth.lerp(firstLocal, firstLifeBase, secondLifeBase);
                float secondLife = Mth.lerp(secondLocal, firstLifeBase, secondLifeBase);
                Vec3 firstPosition = sampleHandCurve(points, i, firstLocal, phase, amplitude);
                Vec3 secondPosition = sampleHandCurve(points, i, secondLocal, phase, amplitude);
                // At the oldest end the alpha multiplier falls to 0.06 and the taper to 0.16, so
                // the tail thins and fades while the newest end keeps the full width.
                float firstAlpha = FxDraw.smooth(firstLife) * opacity * (0.06f + FxDraw.smooth(firstProgress) * 0.94f);
                float secondAlpha = FxDraw.smooth(secondLife) * opacity * (0.06f + FxDraw.smooth(secondProgress) * 0.94f);
                float firstTaper = 0.16f + FxDraw.smooth(firstProgress) * 0.84f;
                float secondTaper = 0.16f + FxDraw.smooth(secondProgress) * 0.84f;
                wrote |= FxDraw.ribbon(
                        buffer,
                        matrix,
                        FxDraw.rel(firstPosition, camera),
                        FxDraw.rel(secondPosition, camera),
                        width * firstTaper,
                        width * secondTaper,
                        red,
                        green,
                        blue,
                        firstAlpha,
                        secondAlpha
                );
            }
        }
        return wrote;
    }

    /**
     * Adds small sparkles on every other point among roughly the newest 22. It skips index 0 and
     * the head, each with a faint glow and an alternating star or shard.
     */
    private static boolean renderHandDetails(
            List<HandPoint> points,
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 camera,
            long now,
            float castStrength
    ) {
        boolean wrote = false;
        int lastIndex = points.size() - 1;
        int firstIndex = Math.max(1, lastIndex - 22);
        for (int i = firstIndex; i < lastIndex; i += 2) {
            HandPoint point = points.get(i);
            float life = 1.0f - Mth.clamp((now - point.bornAtMillis) / (float) HAND_TRAIL_LIFE, 0.0f, 1.0f);
            float progress = (float) i / Math.max(1, lastIndex);
            float alpha = FxDraw.smooth(life) * (0.12f + FxDraw.smooth(progress) * 0.80f) * (1.0f + castStrength * 0.24f);
            if (alpha <= 0.001f) {
                continue;
            }
            // The seed mixes the point's birth time with its current list index, giving each
            // sparkle its own size, vertical jitter and colour.
            long seed = point.bornAtMillis ^ ((long) i * 91313L);
            float h0 = FxDraw.hash(seed, 31);
            float h1 = FxDraw.hash(seed, 47);
            float size = 0.012f + h0 * 0.016f;
            Vec3 center = FxDraw.rel(point.position.add(0.0D, (h1 - 0.5f) * 0.028D, 0.0D), camera);
            int[] color = palette(i + (int) (h0 * 12.0f));
            wrote |= FxDraw.glow(buffer, matrix, center, size * 2.9f, 0.0f, 116, 16, 244, alpha * 0.13f);
            // Because i steps by 2, (i >> 1) & 1 alternates between visited points. For example, i
            // = 1 draws a star, i = 3 a shard, and i = 5 a star.
            if (((i >> 1) & 1) == 0) {
                wrote |= FxDraw.star(buffer, matrix, center, size * 1.10f, 0.0f, color[0], color[1], color[2], alpha);
            } else {
                wrote |= FxDraw.shard(buffer, matrix, center, size * 1.04f, 0.0f, color[0], color[1], color[2], alpha * 0.92f);
            }
        }
        return wrote;
    }

    /**
     * Draws a streak that points back from the head along the sweep direction, plus a head glow
     * and a star burst. All of it grows with castStrength.
     */
    private static boolean renderHandSweepBurst(
            PlayerFxState state,
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 camera,
            long now,
            float castStrength
    ) {
        // Skipped when castStrength is negligible, so the burst only shows near RAIN_START.
        if (castStrength <= 0.04f || state.handPoints.isEmpty()) {
            return false;
        }
        HandPoint headPoint = state.handPoints.get(state.handPoints.size() - 1);
        Vec3 sweep = state.sweepDirection;
        if (sweep.lengthSqr() < 1.0E-6D) {
            return false;
        }
        sweep = sweep.normalize();
        Vec3 head = FxDraw.rel(headPoint.position, camera);
        // At castStrength 1, the short ribbons reach 1.62 blocks back and the long one 2.64
        // blocks. All three taper to zero alpha at their far ends.
        Vec3 back = FxDraw.rel(headPoint.position.subtract(sweep.scale(0.78D + castStrength * 0.84D)), camera);
        Vec3 farBack = FxDraw.rel(headPoint.position.subtract(sweep.scale(1.28D + castStrength * 1.36D)), camera);
        float pulse = 0.90f + 0.10f * Mth.sin(now * 0.03f);
        boolean wrote = FxDraw.ribbon(buffer, matrix, head, back, 0.136f + castStrength * 0.054f, 0.016f, 104, 12, 230, 0.18f * castStrength, 0.0f);
        wrote |= FxDraw.ribbon(buffer, matrix, head, farBack, 0.086f + castStrength * 0.040f, 0.0f, 210, 46, 255, 0.68f * castStrength, 0.0f);
        wrote |= FxDraw.ribbon(buffer, matrix, head, back, 0.034f + castStrength * 0.016f, 0.0f, 255, 122, 255, 0.98f * castStrength, 0.0f);
        wrote |= FxDraw.glow(buffer, matrix, head, 0.340f * pulse * (0.74f + castStrength * 0.42f), 0.0f, 166, 24, 250, 0.14f + castStrength * 0.12f);
        wrote |= FxDraw.starBurst(buffer, matrix, head, 0.082f * pulse * (0.94f + castStrength * 0.38f), 0.0f, 255, 76, 246, 0.64f + castStrength * 0.34f);
        return wrote;
    }

    /**
     * Evaluates a Catmull-Rom curve for one segment from four neighbouring points. The indices are
     * clamped at both ends, so the first and last segments reuse the endpoint as their outer
     * control.
     */
    private static Vec3 sampleHandCurve(List<HandPoint> points, int segment, float progress, float phase, float amplitude) {
        int lastIndex = points.size() - 1;
        int firstIndex = Math.max(0, segment - 1);
        int secondIndex = segment;
        int thirdIndex = Math.min(lastIndex, segment + 1);
        int fourthIndex = Math.min(lastIndex, segment + 2);
        Vec3 first = offsetHandPoint(points, firstIndex, (float) firstIndex / Math.max(1, lastIndex), phase, amplitude);
        Vec3 second = offsetHandPoint(points, secondIndex, (float) secondIndex / Math.max(1, lastIndex), phase, amplitude);
        Vec3 third = offsetHandPoint(points, thirdIndex, (float) thirdIndex / Math.max(1, lastIndex), phase, amplitude);
        Vec3 fourth = offsetHandPoint(points, fourthIndex, (float) fourthIndex / Math.max(1, lastIndex), phase, amplitude);
        return new Vec3(
                catmull(first.x, second.x, third.x, fourth.x, progress),
                catmull(first.y, second.y, third.y, fourth.y, progress),
                catmull(first.z, second.z, third.z, fourth.z, progress)
        );
    }

    /**
     * Returns the stored position unchanged when amplitude is zero, as with every ribbon caller
     * here. Otherwise it offsets the point sideways and vertically by waves.
     */
    private static Vec3 offsetHandPoint(List<HandPoint> points, int index, float progress, float phase, float amplitude) {
        Vec3 current = points.get(index).position;
        if (amplitude <= 0.0001f) {
            return current;
        }
        Vec3 previous = points.get(Math.max(0, index - 1)).position;
        Vec3 next = points.get(Math.min(points.size() - 1, index + 1)).position;
        Vec3 tangent = next.subtract(previous);
        if (tangent.lengthSqr() < 1.0E-8D) {
            tangent = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            tangent = tangent.normalize();
        }
        // The side vector is horizontal and perpendicular to the tangent. A vertical tangent makes
        // it zero, so the X axis is used instead.
        Vec3 side = new Vec3(-tangent.z, 0.0D, tangent.x);
        if (side.lengthSqr() < 1.0E-8D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            side = side.normalize();
        }
        // sin(pi * progress) is zero at both ends of the trail, so the wave never moves the oldest
        // or newest point.
        float envelope = Mth.sin((float) Math.PI * progress);
        float sideWave = Mth.sin(progress * (float) Math.PI * 1.6f + phase);
        float upWave = Mth.cos(progress * (float) Math.PI * 1.26f + phase * 0.8f);
        return current
                .add(side.scale(sideWave * amplitude * envelope))
                .add(0.0D, upWave * amplitude * 0.58f * envelope, 0.0D);
    }

    /**
     * Spawns meteors for one player from RAIN_START on: a one-time opening burst, then one or two
     * meteors at most every RAIN_INTERVAL.
     */
    private static void emitRain(
            AbstractClientPlayer player,
            PlayerFxState state,
            Basis basis,
            Vec3 hand,
            float animationTime,
            long now
    ) {
        if (animationTime < RAIN_START || animationTime > EFFECT_END) {
            return;
        }
        // The first call in the rain window fires the burst and also sets lastRainEmit. Regular
        // rain therefore waits a full 306 ms after the burst.
        if (!state.releaseTriggered) {
            state.releaseTriggered = true;
            state.lastRainEmit = now;
            emitOpeningBurst(player, state, basis, hand, now);
        }
        if (now - state.lastRainEmit < RAIN_INTERVAL) {
            return;
        }
        state.lastRainEmit = now;
        // The fade runs from RAIN_START over 0.52 s and closes between 30.278 s and 31.298 s. Near
        // the end, a product at or below 0.01 skips emission, but the timer has already advanced.
        float fadeIn = FxDraw.smooth(Mth.clamp((animationTime - RAIN_START) / 0.52f, 0.0f, 1.0f));
        float fadeOut = 1.0f - FxDraw.smooth(Mth.clamp((animationTime - 30.278f) / 1.02f, 0.0f, 1.0f));
        if (fadeIn * fadeOut <= 0.010f) {
            return;
        }
        // Dividing now by 13 changes the seed every 13 ms, so successive emissions 306 ms apart
        // draw different hashes.
        long seed = player.getUUID().getMostSignificantBits() ^ player.getUUID().getLeastSignificantBits() ^ (now / 13L);
        Vec3 center = player.position();
        // The fall direction is mostly downward, slanted against the basis right vector and
        // slightly forward. After normalizing, its y component is about -0.948.
        Vec3 fallDirection = basis.right.scale(-0.32D).add(basis.forward.scale(0.10D)).add(0.0D, -1.0D, 0.0D).normalize();
        Vec3 trailReference = basis.forward;
        // A second meteor is added only when this hash exceeds 0.74.
        int count = FxDraw.hash(seed, 17) > 0.74f ? 2 : 1;
        for (int i = 0; i < count; i++) {
            float h0 = FxDraw.hash(seed, 1000 + i * 37);
            float h1 = FxDraw.hash(seed, 2000 + i * 41);
            float h2 = FxDraw.hash(seed, 3000 + i * 43);
            float h3 = FxDraw.hash(seed, 4000 + i * 47);
            float h4 = FxDraw.hash(seed, 5000 + i * 53);
            float h5 = FxDraw.hash(seed, 6000 + i * 59);
            float h6 = FxDraw.hash(seed, 7000 + i * 61);
            double angle = h0 * ((float) Math.PI * 2.0F);
            // Meteors spawn on a disc 0.60 to 3.32 blocks from the player and 4.55 to 6.60 blocks
            // above the feet.
            double radius = 0.60D + Math.sqrt(h1) * 2.72D;
            Vec3 radial = basis.right.scale(Math.cos(angle)).add(basis.forward.scale(Math.sin(angle)));
            Vec3 position = center.add(radial.scale(radius)).add(0.0D, 4.55D + h2 * 2.05D, 0.0D);
            // Accent meteors, chosen when h5 is above 0.78, get a larger core and a longer trail.
            boolean accent = h5 > 0.78f;
            float size = accent ? 0.132f + h3 * 0.022f : 0.098f + h3 * 0.019f;
            float trailLength = accent ? 3.72f + h1 * 0.56f : 3.04f + h1 * 0.54f;
            // Lifetimes range from 3400 to 4020 ms, above the 1000 ms floor that Meteor enforces.
            long life = 3400L + (long) (h6 * 620.0f);
            float speed = 1.18f + h4 * 0.24f;
            float acceleration = 0.075f + h3 * 0.050f;
            float drift = 0.018f + h6 * 0.022f;
            int[] color = palette((int) (h5 * 192.0f) + i * 13);
            METEORS.add(new Meteor(
                    player.getUUID(),
                    position,
                    fallDirection,
                    trailReference,
                    size,
                    trailLength,
                    life,
                    speed,
                    acceleration,
                    drift,
                    color[0],
                    color[1],
                    color[2],
                    accent,
                    seed + (long) i * 7919L,
                    now,
                    false
            ));
        }
    }

    /**
     * Spawns three accent meteors in lanes at -0.74, 0 and +0.74 blocks along the basis right
     * vector, with hashed jitter. They are flagged as opening stars, which gives them a slower
     * fade-in.
     */
    private static void emitOpeningBurst(AbstractClientPlayer player, PlayerFxState state, Basis basis, Vec3 hand, long now) {
        Vec3 center = player.position();
        Vec3 fallDirection = basis.right.scale(-0.32D).add(basis.forward.scale(0.10D)).add(0.0D, -1.0D, 0.0D).normalize();
        Vec3 trailReference = basis.forward;
        // Mixing in now means each fresh activation produces a different burst for the same
        // player.
        long seed = player.getUUID().getLeastSignificantBits() ^ now;
        for (int i = 0; i < 3; i++) {
            float h0 = FxDraw.hash(seed, 9000 + i * 29);
            float h1 = FxDraw.hash(seed, 9100 + i * 31);
            float h2 = FxDraw.hash(seed, 9200 + i * 37);
            float h3 = FxDraw.hash(seed, 9300 + i * 41);
            double lane = i - 1.0D;
            Vec3 position = center
                    .add(basis.right.scale(lane * 0.74D + (h0 - 0.5D) * 0.34D))
                    .add(basis.forward.scale((h1 - 0.5D) * 2.1D))
                    .add(0.0D, 4.95D + h2 * 1.12D, 0.0D);
            int[] color = palette(30 + i * 17 + (int) (h0 * 48.0f));
            METEORS.add(new Meteor(
                    player.getUUID(),
                    position,
                    fallDirection,
                    trailReference,
                    0.146f + h1 * 0.022f,
                    3.66f + h0 * 0.48f,
                    3600L + (long) (h2 * 420.0f),
                    1.22f + h3 * 0.16f,
                    0.090f,
                    0.020f + h1 * 0.016f,
                    color[0],
                    color[1],
                    color[2],
                    true,
                    seed + i * 677L,
                    now,
                    true
            ));
        }
    }

    /**
     * Converts a local hand offset to world space. After HAND_MOVE_END it holds the last keyframe,
     * and up always means world Y.
     */
    private static Vec3 handAnchor(Basis basis, float animationTime) {
        LocalPoint point = animationTime <= HAND_MOVE_END
                ? sampleHandPath(animationTime)
                : HAND_PATH[HAND_PATH.length - 1];
        return basis.origin
                .add(basis.right.scale(point.right))
                .add(0.0D, point.up, 0.0D)
                .add(basis.forward.scale(point.forward));
    }

    /**
     * Finds the first keyframe whose time is at or after the given time and interpolates from the
     * previous keyframe. For example, t = 1.00 falls between 0.88 and 1.10, giving progress 0.12 /
     * 0.22 = 0.545.
     */
    private static LocalPoint sampleHandPath(float time) {
        if (time <= HAND_PATH[0].time) {
            return HAND_PATH[0];
        }
        for (int i = 1; i < HAND_PATH.length; i++) {
            LocalPoint previous = HAND_PATH[i - 1];
            LocalPoint current = HAND_PATH[i];
            if (time <= current.time) {
                // Math.max guards against division by zero if two keyframes share a time.
                float progress = Mth.clamp((time - previous.time) / Math.max(0.0001f, current.time - previous.time), 0.0f, 1.0f);
                LocalPoint p0 = HAND_PATH[Math.max(0, i - 2)];
                LocalPoint p1 = previous;
                LocalPoint p2 = current;
                LocalPoint p3 = HAND_PATH[Math.min(HAND_PATH.length - 1, i + 1)];
                return new LocalPoint(
                        catmull(p0.right, p1.right, p2.right, p3.right, progress),
                        catmull(p0.up, p1.up, p2.up, p3.up, progress),
                        catmull(p0.forward, p1.forward, p2.forward, p3.forward, progress),
                        time
                );
            }
        }
        // Reached only when the time is past the last keyframe.
        return HAND_PATH[HAND_PATH.length - 1];
    }

    /**
     * Uniform Catmull-Rom evaluation, returning p1 at progress 0 and p2 at progress 1. The
     * progress is eased with smoothstep first, so motion slows into each control point.
     */
    private static double catmull(double p0, double p1, double p2, double p3, float progress) {
        double t = FxDraw.smooth(progress);
        double t2 = t * t;
        double t3 = t2 * t;
        return 0.5D * (
                (2.0D * p1)
                        + (-p0 + p2) * t
                        + (2.0D * p0 - 5.0D * p1 + 4.0D * p2 - p3) * t2
                        + (-p0 + 3.0D * p1 - 3.0D * p2 + p3) * t3
        );
    }

    /**
     * Maps any integer onto 16 pink-violet RGB triples. floorMod wraps negative indices too, so -1
     * selects the last entry, and a new array is returned on each call.
     */
    private static int[] palette(int index) {
        return switch (Math.floorMod(index, 16)) {
            case 0 -> new int[]{255, 34, 206};
            case 1 -> new int[]{255, 44, 224};
            case 2 -> new int[]{255, 58, 242};
            case 3 -> new int[]{248, 70, 255};
            case 4 -> new int[]{236, 76, 255};
            case 5 -> new int[]{224, 82, 255};
            case 6 -> new int[]{210, 88, 255};
            case 7 -> new int[]{198, 96, 255};
            case 8 -> new int[]{255, 82, 216};
            case 9 -> new int[]{255, 96, 228};
            case 10 -> new int[]{255, 112, 240};
            case 11 -> new int[]{246, 124, 255};
            case 12 -> new int[]{230, 118, 255};
            case 13 -> new int[]{214, 110, 255};
            case 14 -> new int[]{198, 102, 255};
            default -> new int[]{184, 92, 255};
        };
    }

    /**
     * Per-player trail and emission state. It is written by tick and read by render, both from the
     * client event bus.
     */
    private static final class PlayerFxState {
        private final List<HandPoint> handPoints = new ArrayList<>();
        private Vec3 lastHandPosition;
        /**
         * Defaults to +X, so the sweep burst always has a valid direction before any movement is
         * seen.
         */
        private Vec3 sweepDirection = new Vec3(1.0D, 0.0D, 0.0D);
        /**
         * Holds the animation time seen at the last tick; render uses it between ticks to compute
         * castStrength.
         */
        private float animationTime;
        private long lastHandSample;
        private long lastRainEmit;
        /**
         * Set when the opening burst fires and cleared by reset or before HAND_MOVE_START, so the
         * burst fires at most once per run.
         */
        private boolean releaseTriggered;

        /**
         * Removes points by age only, so it is safe to call from both tick and render.
         */
        private void trimHand(long now) {
            handPoints.removeIf(point -> now - point.bornAtMillis > HAND_TRAIL_LIFE);
        }

        private void reset() {
            handPoints.clear();
            lastHandPosition = null;
            sweepDirection = new Vec3(1.0D, 0.0D, 0.0D);
            animationTime = 0.0f;
            lastHandSample = 0L;
            lastRainEmit = 0L;
            releaseTriggered = false;
        }
    }

    /**
     * An immutable world-space trail sample tagged with its creation time in milliseconds.
     */
    private static final class HandPoint {
        private final Vec3 position;
        private final long bornAtMillis;

        private HandPoint(Vec3 position, long bornAtMillis) {
            this.position = position;
            this.bornAtMillis = bornAtMillis;
        }
    }

    /**
     * One falling star. Its position is computed from its age rather than integrated step by step,
     * so every frame at any rate lands on the same path.
     */
    private static final class Meteor {
        private static final int TRAIL_SEGMENTS = 7;

        private final UUID ownerId;
        private final Vec3 origin;
        private final Vec3 direction;
        private final Vec3 trailReference;
        /**
         * Perpendicular to both the fall direction and the trail reference; the sideways drift
         * oscillates along it.
         */
        private final Vec3 driftAxis;
        private final float size;
        private final float trailLength;
        private final long lifeMillis;
        private final float speed;
        private final float acceleration;
        private final float driftAmount;
        private final int red;
        private final int green;
        private final int blue;
        private final boolean accent;
        private final long seed;
        private final long bornAtMillis;
        private final boolean openingStar;
        /**
         * Zero means the meteor is not stopping. Once set, the value is never cleared, even if the
         * owner becomes active again.
         */
        private long stoppingAtMillis;

        /**
         * Degenerate inputs are replaced with fixed fallback vectors, and the lifetime is raised
         * to at least 1000 ms.
         */
        private Meteor(UUID ownerId, Vec3 origin, Vec3 direction, Vec3 trailReference, float size, float trailLength, long lifeMillis, float speed, float acceleration, float driftAmount, int red, int green, int blue, boolean accent, long seed, long now, boolean openingStar) {
            this.ownerId = ownerId;
            this.origin = origin;
            this.direction = direction.lengthSqr() < 1.0E-8D ? new Vec3(-0.28D, -1.0D, 0.08D).normalize() : direction.normalize();
            Vec3 reference = trailReference.lengthSqr() < 1.0E-8D ? new Vec3(0.0D, 0.0D, 1.0D) : trailReference.normalize();
            this.trailReference = reference;
            // The drift axis is the fall direction crossed with the reference. If the two are
            // parallel, world up is tried, then the X axis.
            Vec3 drift = this.direction.cross(reference);
            if (drift.lengthSqr() < 1.0E-8D) {
                drift = this.direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
            }
            this.driftAxis = drift.lengthSqr() < 1.0E-8D ? new Vec3(1.0D, 0.0D, 0.0D) : drift.normalize();
            this.size = size;
            this.trailLength = trailLength;
            this.lifeMillis = Math.max(1000L, lifeMillis);
            this.speed = speed;
            this.acceleration = acceleration;
            this.driftAmount = driftAmount;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.accent = accent;
            this.seed = seed;
            this.bornAtMillis = now;
            this.openingStar = openingStar;
        }

        /**
         * Records the stop time the first time the owner is inactive. Returns true once the full
         * life has elapsed, or 460 ms after stopping.
         */
        private boolean tick(long now, boolean ownerActive) {
            if (!ownerActive && stoppingAtMillis == 0L) {
                stoppingAtMillis = now;
            }
            return now - bornAtMillis >= lifeMillis || (stoppingAtMillis != 0L && now - stoppingAtMillis >= 460L);
        }

        private Vec3 samplePosition(long now) {
            double seconds = Math.max(0.0D, (now - bornAtMillis) / 1000.0D);
            // Constant acceleration: distance = v t + a t^2 / 2. For example, speed 1.2,
            // acceleration 0.1 and t = 3 s give 3.6 + 0.45 = 4.05 blocks.
            double distance = speed * seconds + 0.5D * acceleration * seconds * seconds;
            double phase = FxDraw.hash(seed, 211) * ((float) Math.PI * 2.0F);
            // Subtracting sin(phase) makes the drift zero at birth, so the meteor starts exactly
            // at its origin.
            double drift = (Math.sin(seconds * 1.08D + phase) - Math.sin(phase)) * driftAmount;
            return origin.add(direction.scale(distance)).add(driftAxis.scale(drift));
        }

        private boolean render(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, long now) {
            float age = Mth.clamp((float) (now - bornAtMillis) / (float) lifeMillis, 0.0f, 1.0f);
            // Fades in over the first 5 percent of life, or 7 percent for opening stars. It fades
            // out over the last 22 percent; with a 3600 ms life the fade starts at 2808 ms.
            float born = FxDraw.smooth(Mth.clamp(age / (openingStar ? 0.070f : 0.050f), 0.0f, 1.0f));
            float fade = 1.0f - FxDraw.smooth(Mth.clamp((age - 0.78f) / 0.22f, 0.0f, 1.0f));
            double seconds = Math.max(0.0D, (now - bornAtMillis) / 1000.0D);
            float phase = FxDraw.hash(seed, 501) * (float) (Math.PI * 2.0D);
            float wave = 0.5f + 0.5f * Mth.sin((float) seconds * (2.25f + FxDraw.hash(seed, 503) * 0.65f) + phase);
            float pulse = 0.98f + wave * 0.080f;
            // The stop fade reaches zero after 460 ms, the same delay at which tick removes the
            // meteor.
            float stopFade = stoppingAtMillis == 0L ? 1.0f : 1.0f - FxDraw.smooth(Mth.clamp((now - stoppingAtMillis) / 460.0f, 0.0f, 1.0f));
            float alpha = born * fade * stopFade;
            if (alpha <= 0.001f) {
                return false;
            }
            Vec3 position = samplePosition(now);
            Vec3 relativeHead = FxDraw.rel(position, camera);
            Vec3 view = relativeHead.scale(-1.0D);
            // The trail's width direction is perpendicular to both the motion and the view. It is
            // flipped to agree with trailReference, so the ribbon does not flip as the camera
            // circles around.
            Vec3 side = direction.cross(view);
            if (side.lengthSqr() < 1.0E-8D) {
                side = trailReference;
            } else {
                side = side.normalize();
            }
            if (side.dot(trailReference) < 0.0D) {
                side = side.scale(-1.0D);
            }
            boolean wrote = renderTrail(buffer, matrix, camera, position, side, alpha, wave);
            wrote |= renderCore(buffer, matrix, camera, position, alpha, pulse);
            return wrote;
        }

        /**
         * Draws two head glows, four trail layers from wide and dim to thin and bright, and 2 or 3
         * sparkles along the trail.
         */
        private boolean renderTrail(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 position, Vec3 side, float alpha, float wave) {
            float accentScale = accent ? 1.12f : 1.0f;
            // Each channel is shifted from the meteor colour and bounded, so layers stay in range
            // and slightly varied. vertex clamps any remaining overflow.
            int outerRed = Math.max(74, red - 128);
            int outerGreen = Math.max(6, green - 72);
            int mainRed = red;
            int mainGreen = green;
            int innerRed = Math.min(255, red + 14);
            int innerGreen = Math.min(255, green + 22);
            boolean wrote = false;
            wrote |= FxDraw.glow(buffer, matrix, FxDraw.rel(position, camera), size * 3.48f * accentScale, 0.0f, red, green, blue, alpha * 0.28f);
            wrote |= FxDraw.glow(buffer, matrix, FxDraw.rel(position, camera), size * 5.20f * accentScale, 0.0f, Math.max(92, red - 70), Math.max(10, green - 24), 244, alpha * 0.075f);
            wrote |= renderTrailLayer(buffer, matrix, camera, position, side, trailLength * 1.02f, size * 0.72f * accentScale, outerRed, outerGreen, 226, alpha * 0.24f);
            wrote |= renderTrailLayer(buffer, matrix, camera, position, side, trailLength, size * 0.44f * accentScale, mainRed, mainGreen, blue, alpha * 0.84f);
            wrote |= renderTrailLayer(buffer, matrix, camera, position, side, trailLength * 0.82f, size * 0.22f * accentScale, innerRed, innerGreen, 255, alpha * 0.98f);
            wrote |= renderTrailLayer(buffer, matrix, camera, position, side, trailLength * 0.58f, size * 0.075f * accentScale, 255, Math.min(176, innerGreen + 18), 255, alpha * 0.76f);
            int sparkleCount = accent ? 3 : 2;
            // The camera-independent right axis is used for the sparkles' sideways jitter, so
            // their positions do not swim as the view changes.
            FxDraw.WorldAxes axes = FxDraw.worldAxes(direction);
            for (int i = 0; i < sparkleCount; i++) {
                float h0 = FxDraw.hash(seed, 8100 + i * 43);
                float h1 = FxDraw.hash(seed, 8200 + i * 47);
                // Sparkles sit 26 to 68 percent of the trail length behind the head. Their seeded
                // offsets stay fixed relative to the head, so they travel with it.
                float progress = 0.26f + h0 * 0.42f;
                Vec3 point = position
                        .subtract(direction.scale(trailLength * progress))
                        .add(axes.right.scale((h1 - 0.5D) * size * 0.70D));
                float sparkleSize = size * (0.15f + h1 * 0.08f);
                float sparkleAlpha = alpha * (0.22f + h0 * 0.18f) * (1.0f - progress * 0.68f);
                int[] color = palette((int) (FxDraw.hash(seed, 8300 + i * 53) * 192.0f));
                wrote |= FxDraw.star(buffer, matrix, FxDraw.rel(point, camera), sparkleSize, 0.0f, color[0], color[1], color[2], sparkleAlpha);
            }
            return wrote;
        }

        /**
         * Builds one trail layer backward from the head along -direction in 7 ribbon segments,
         * using the caller's fixed side vector.
         */
        private boolean renderTrailLayer(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 position, Vec3 side, float length, float width, int layerRed, int layerGreen, int layerBlue, float layerAlpha) {
            boolean wrote = false;
            for (int i = 0; i < TRAIL_SEGMENTS; i++) {
                float firstProgress = i / (float) TRAIL_SEGMENTS;
                float secondProgress = (i + 1) / (float) TRAIL_SEGMENTS;
                float firstFade = 1.0f - FxDraw.smooth(firstProgress);
                float secondFade = 1.0f - FxDraw.smooth(secondProgress);
                Vec3 first = FxDraw.rel(position.subtract(direction.scale(length * firstProgress)), camera);
                Vec3 second = FxDraw.rel(position.subtract(direction.scale(length * secondProgress)), camera);
                // Width eases toward 2.5 percent and alpha toward zero at the tail. For example, i
                // = 0 starts at full width and full alpha.
                float firstWidth = width * (0.025f + firstFade * 0.975f);
                float secondWidth = width * (0.025f + secondFade * 0.975f);
                wrote |= FxDraw.ribbonFixed(buffer, matrix, first, second, side, firstWidth, secondWidth, layerRed, layerGreen, layerBlue, layerAlpha * firstFade, layerAlpha * secondFade);
            }
            return wrote;
        }

        /**
         * Stacks two glows, a star burst, a rotated star and a diamond at the head, all scaled by
         * the accent factor and the pulse.
         */
        private boolean renderCore(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 position, float alpha, float pulse) {
            Vec3 head = FxDraw.rel(position, camera);
            float coreScale = accent ? 1.34f : 1.16f;
            int brightGreen = Math.min(158, green + 24);
            boolean wrote = false;
            wrote |= FxDraw.glow(buffer, matrix, head, size * 3.62f * coreScale * pulse, 0.0f, red, green, blue, alpha * 0.34f);
            wrote |= FxDraw.glow(buffer, matrix, head, size * 2.18f * coreScale * pulse, 0.0f, 255, brightGreen, 255, alpha * 0.22f);
            wrote |= FxDraw.starBurst(buffer, matrix, head, size * 1.34f * coreScale * pulse, 0.0f, red, green, blue, alpha);
            wrote |= FxDraw.star(buffer, matrix, head, size * 0.82f * coreScale * pulse, (float) (Math.PI / 8.0D), 255, Math.min(146, green + 18), 255, alpha * 0.82f);
            wrote |= FxDraw.diamond(buffer, matrix, head, size * 0.38f * coreScale * pulse, 0.0f, 255, brightGreen, 255, alpha * 0.96f);
            return wrote;
        }
    }

    /**
     * A horizontal frame built from the player's body yaw and anchored at the player's feet
     * position.
     */
    private static final class Basis {
        private final Vec3 origin;
        private final Vec3 forward;
        private final Vec3 right;

        private Basis(Vec3 origin, Vec3 forward, Vec3 right) {
            this.origin = origin;
            this.forward = forward;
            this.right = right;
        }

        private static Basis of(AbstractClientPlayer player) {
            // Converts degrees to radians. forward = (-sin, 0, cos), so yaw 0 faces +Z. right =
            // (-forward.z, 0, forward.x), so forward (0, 0, 1) gives right (-1, 0, 0).
            float yaw = player.yBodyRot * ((float) Math.PI / 180.0f);
            Vec3 forward = new Vec3(-Mth.sin(yaw), 0.0D, Mth.cos(yaw));
            if (forward.lengthSqr() < 1.0E-8D) {
                forward = new Vec3(0.0D, 0.0D, 1.0D);
            }
            forward = forward.normalize();
            Vec3 right = new Vec3(-forward.z, 0.0D, forward.x).normalize();
            return new Basis(player.position(), forward, right);
        }
    }

    /**
     * A hand keyframe: offsets in blocks along the basis right vector, world up and the basis
     * forward vector, tagged with its time in the animation.
     */
    private static final class LocalPoint {
        private final double right;
        private final double up;
        private final double forward;
        private final float time;

        private LocalPoint(double right, double up, double forward, float time) {
            this.right = right;
            this.up = up;
            this.forward = forward;
            this.time = time;
        }
    }

    /**
     * Geometry helpers that write POSITION_COLOR triangles into one shared buffer. Each shape
     * returns true only if it wrote vertices, which is how callers build the flag passed to
     * finish.
     */
    private static final class FxDraw {
        /**
         * The colour blend is SRC_ALPHA with ONE, so shapes add brightness, and alpha uses ONE
         * with ONE_MINUS_SRC_ALPHA. Culling is off, so winding does not matter. The depth test is
         * on but depth writes are off, so terrain hides effects without effects hiding each other.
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
         * buildOrThrow throws on an empty buffer, which is why the wrote flag gates the draw.
         * State is restored whether or not anything was drawn.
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

        private static Vec3 camera() {
            Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            return camera.getPosition();
        }

        /**
         * Every shape expects camera-relative coordinates, which axes() relies on to find the view
         * direction.
         */
        private static Vec3 rel(Vec3 point, Vec3 camera) {
            return point.subtract(camera);
        }

        /**
         * Smoothstep 3v^2 - 2v^3 applied after clamping to the range 0 to 1. For example, 0.25
         * gives 0.0625 * 2.5 = 0.15625.
         */
        private static float smooth(float value) {
            value = Mth.clamp(value, 0.0f, 1.0f);
            return value * value * (3.0f - 2.0f * value);
        }

        // Deterministic mix of seed and salt into a value in [0, 1).
        private static float hash(long seed, int salt) {
            // The salt is scaled by a large constant before mixing, so nearby salts land far
            // apart; three xor-shift and multiply rounds then scramble the bits.
            long value = seed + (long) salt * -7046029254386353131L;
            value ^= value >>> 30;
            value *= -4658895280553007687L;
            value ^= value >>> 27;
            value *= -7723592293110705685L;
            value ^= value >>> 31;
            // Dividing the low 24 bits by 2^24 is exact in a float, and the largest result is
            // (2^24 - 1) / 2^24, which is below 1.
            return (float) (value & 0xFFFFFFL) / 16777216.0f;
        }

        /**
         * Builds a right and up pair around a direction, independent of the camera. Above 0.92
         * vertical it uses the X axis as reference; a meteor falling with y about -0.948 takes
         * that path.
         */
        private static WorldAxes worldAxes(Vec3 forward) {
            if (forward.lengthSqr() < 1.0E-8D) {
                forward = new Vec3(0.0D, -1.0D, 0.0D);
            }
            forward = forward.normalize();
            Vec3 reference = Math.abs(forward.y) > 0.92D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
            Vec3 right = forward.cross(reference);
            if (right.lengthSqr() < 1.0E-8D) {
                right = new Vec3(1.0D, 0.0D, 0.0D);
            }
            right = right.normalize();
            Vec3 up = right.cross(forward);
            if (up.lengthSqr() < 1.0E-8D) {
                up = new Vec3(0.0D, 0.0D, 1.0D);
            }
            return new WorldAxes(right, up.normalize());
        }

        /**
         * Builds camera-facing billboard axes. The centre is camera-relative, so its negation
         * points at the camera, and rotation spins the pair within that plane.
         */
        private static Axes axes(Vec3 center, float rotation) {
            Vec3 view = center.scale(-1.0D);
            if (view.lengthSqr() < 1.0E-8D) {
                view = new Vec3(0.0D, 0.0D, 1.0D);
            }
            view = view.normalize();
            Vec3 reference = Math.abs(view.y) > 0.94D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
            Vec3 right = reference.cross(view);
            if (right.lengthSqr() < 1.0E-8D) {
                right = new Vec3(1.0D, 0.0D, 0.0D);
            }
            right = right.normalize();
            Vec3 up = view.cross(right).normalize();
            double cosine = Mth.cos(rotation);
            double sine = Mth.sin(rotation);
            return new Axes(right.scale(cosine).add(up.scale(sine)), up.scale(cosine).subtract(right.scale(sine)));
        }

        /**
         * Four thin spikes, each a triangle from its tip to two inner points near the centre. The
         * spikes reach 1.34 times size vertically and 0.84 times size horizontally.
         */
        private static boolean star(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float size, float rotation, int red, int green, int blue, float alpha) {
            if (alpha <= 0.001f) {
                return false;
            }
            Axes axes = axes(center, rotation);
            Vec3 right = axes.right;
            Vec3 up = axes.up;
            Vec3 top = center.add(up.scale(size * 1.34D));
            Vec3 bottom = center.subtract(up.scale(size * 1.34D));
            Vec3 left = center.subtract(right.scale(size * 0.84D));
            Vec3 rightPoint = center.add(right.scale(size * 0.84D));
            Vec3 innerTop = center.add(up.scale(size * 0.08D));
            Vec3 innerBottom = center.subtract(up.scale(size * 0.08D));
            Vec3 innerLeft = center.subtract(right.scale(size * 0.074D));
            Vec3 innerRight = center.add(right.scale(size * 0.074D));
            tri(buffer, matrix, top, innerRight, innerLeft, red, green, blue, alpha);
            tri(buffer, matrix, rightPoint, innerBottom, innerTop, red, green, blue, alpha);
            tri(buffer, matrix, bottom, innerLeft, innerRight, red, green, blue, alpha);
            tri(buffer, matrix, left, innerTop, innerBottom, red, green, blue, alpha);
            return true;
        }

        /**
         * Draws a star, a half-size star turned 45 degrees with a bluer tint, and a small diamond
         * core.
         */
        private static boolean starBurst(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float size, float rotation, int red, int green, int blue, float alpha) {
            if (alpha <= 0.001f) {
                return false;
            }
            boolean wrote = star(buffer, matrix, center, size, rotation, red, green, blue, alpha);
            wrote |= star(buffer, matrix, center, size * 0.52f, rotation + (float) (Math.PI / 4.0D), Math.max(120, red - 28), Math.min(255, green + 8), 255, alpha * 0.70f);
            wrote |= diamond(buffer, matrix, center, size * 0.235f, rotation, Math.min(255, red + 10), Math.min(255, green + 10), 255, alpha * 0.86f);
            return wrote;
        }

        /**
         * Four triangles fanning from the centre, with a width of 0.62 times the height.
         */
        private static boolean diamond(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float size, float rotation, int red, int green, int blue, float alpha) {
            if (alpha <= 0.001f) {
                return false;
            }
            Axes axes = axes(center, rotation);
            Vec3 right = axes.right.scale(size * 0.62D);
            Vec3 up = axes.up.scale(size);
            Vec3 top = center.add(up);
            Vec3 rightPoint = center.add(right);
            Vec3 bottom = center.subtract(up);
            Vec3 left = center.subtract(right);
            tri(buffer, matrix, top, rightPoint, center, red, green, blue, alpha);
            tri(buffer, matrix, rightPoint, bottom, center, red, green, blue, alpha);
            tri(buffer, matrix, bottom, left, center, red, green, blue, alpha);
            tri(buffer, matrix, left, top, center, red, green, blue, alpha);
            return true;
        }

        /**
         * A bright triangle pointing up to the tip and a dimmer one below it down to the base,
         * shaded at 62 percent alpha.
         */
        private static boolean shard(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float size, float rotation, int red, int green, int blue, float alpha) {
            if (alpha <= 0.001f) {
                return false;
            }
            Axes axes = axes(center, rotation);
            Vec3 right = axes.right;
            Vec3 up = axes.up;
            Vec3 tip = center.add(up.scale(size));
            Vec3 base = center.subtract(up.scale(size * 0.68D));
            Vec3 left = center.subtract(right.scale(size * 0.24D)).subtract(up.scale(size * 0.18D));
            Vec3 rightPoint = center.add(right.scale(size * 0.24D)).subtract(up.scale(size * 0.18D));
            tri(buffer, matrix, tip, rightPoint, left, red, green, blue, alpha);
            tri(buffer, matrix, left, rightPoint, base, Math.max(0, red - 28), Math.max(0, green - 8), blue, alpha * 0.62f);
            return true;
        }

        /**
         * Four triangles with full alpha at the centre and zero at the outer corners; with
         * additive blending this reads as a soft falloff.
         */
        private static boolean glow(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float size, float rotation, int red, int green, int blue, float alpha) {
            if (alpha <= 0.001f) {
                return false;
            }
            Axes axes = axes(center, rotation);
            Vec3 right = axes.right;
            Vec3 up = axes.up;
            Vec3 top = center.add(up.scale(size));
            Vec3 bottom = center.subtract(up.scale(size));
            Vec3 left = center.subtract(right.scale(size));
            Vec3 rightPoint = center.add(right.scale(size));
            triGradient(buffer, matrix, center, top, rightPoint, red, green, blue, alpha, 0.0f, 0.0f);
            triGradient(buffer, matrix, center, rightPoint, bottom, red, green, blue, alpha, 0.0f, 0.0f);
            triGradient(buffer, matrix, center, bottom, left, red, green, blue, alpha, 0.0f, 0.0f);
            triGradient(buffer, matrix, center, left, top, red, green, blue, alpha, 0.0f, 0.0f);
            return true;
        }

        /**
         * A two-triangle quad between two camera-relative points, spread perpendicular to both the
         * segment and the view from its midpoint so it faces the camera. The widths are
         * half-widths applied to each side.
         */
        private static boolean ribbon(BufferBuilder buffer, Matrix4f matrix, Vec3 first, Vec3 second, float firstWidth, float secondWidth, int red, int green, int blue, float firstAlpha, float secondAlpha) {
            if (firstAlpha <= 0.001f && secondAlpha <= 0.001f) {
                return false;
            }
            Vec3 direction = second.subtract(first);
            if (direction.lengthSqr() < 1.0E-8D) {
                return false;
            }
            Vec3 midpoint = first.add(second).scale(0.5D);
            Vec3 view = midpoint.scale(-1.0D);
            if (view.lengthSqr() < 1.0E-8D) {
                view = new Vec3(0.0D, 0.0D, 1.0D);
            }
            Vec3 side = direction.cross(view);
            if (side.lengthSqr() < 1.0E-8D) {
                side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
            }
            if (side.lengthSqr() < 1.0E-8D) {
                side = new Vec3(1.0D, 0.0D, 0.0D);
            }
            side = side.normalize();
            Vec3 firstLeft = first.add(side.scale(firstWidth));
            Vec3 firstRight = first.subtract(side.scale(firstWidth));
            Vec3 secondLeft = second.add(side.scale(secondWidth));
            Vec3 secondRight = second.subtract(side.scale(secondWidth));
            triGradient(buffer, matrix, firstLeft, firstRight, secondRight, red, green, blue, firstAlpha, firstAlpha, secondAlpha);
            triGradient(buffer, matrix, firstLeft, secondRight, secondLeft, red, green, blue, firstAlpha, secondAlpha, secondAlpha);
            return true;
        }

        /**
         * Same as ribbon, but uses the caller's side vector, so meteor trails keep a stable
         * orientation.
         */
        private static boolean ribbonFixed(BufferBuilder buffer, Matrix4f matrix, Vec3 first, Vec3 second, Vec3 side, float firstWidth, float secondWidth, int red, int green, int blue, float firstAlpha, float secondAlpha) {
            if (firstAlpha <= 0.001f && secondAlpha <= 0.001f) {
                return false;
            }
            if (side.lengthSqr() < 1.0E-8D || first.distanceToSqr(second) < 1.0E-8D) {
                return false;
            }
            Vec3 normal = side.normalize();
            Vec3 firstLeft = first.add(normal.scale(firstWidth));
            Vec3 firstRight = first.subtract(normal.scale(firstWidth));
            Vec3 secondLeft = second.add(normal.scale(secondWidth));
            Vec3 secondRight = second.subtract(normal.scale(secondWidth));
            triGradient(buffer, matrix, firstLeft, firstRight, secondRight, red, green, blue, firstAlpha, firstAlpha, secondAlpha);
            triGradient(buffer, matrix, firstLeft, secondRight, secondLeft, red, green, blue, firstAlpha, secondAlpha, secondAlpha);
            return true;
        }

        private static void tri(BufferBuilder buffer, Matrix4f matrix, Vec3 first, Vec3 second, Vec3 third, int red, int green, int blue, float alpha) {
            triGradient(buffer, matrix, first, second, third, red, green, blue, alpha, alpha, alpha);
        }

        private static void triGradient(BufferBuilder buffer, Matrix4f matrix, Vec3 first, Vec3 second, Vec3 third, int red, int green, int blue, float firstAlpha, float secondAlpha, float thirdAlpha) {
            vertex(buffer, matrix, first, red, green, blue, firstAlpha);
            vertex(buffer, matrix, second, red, green, blue, secondAlpha);
            vertex(buffer, matrix, third, red, green, blue, thirdAlpha);
        }

        /**
         * Alpha is truncated to 0 to 255, so 0.5 becomes 127. Colours are clamped because callers
         * pass shifted values such as red + 14. The pose matrix is applied as each vertex is
         * added.
         */
        private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 position, int red, int green, int blue, float alpha) {
            int packedAlpha = Mth.clamp((int) (alpha * 255.0f), 0, 255);
            buffer.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
                    .setColor(Mth.clamp(red, 0, 255), Mth.clamp(green, 0, 255), Mth.clamp(blue, 0, 255), packedAlpha);
        }

        /**
         * A camera-independent orthonormal pair built around a direction.
         */
        private static final class WorldAxes {
            private final Vec3 right;
            private final Vec3 up;

            private WorldAxes(Vec3 right, Vec3 up) {
                this.right = right;
                this.up = up;
            }
        }

        /**
         * A pair of billboard axes that face the camera, with rotation already applied.
         */
        private static final class Axes {
            private final Vec3 right;
            private final Vec3 up;

            private Axes(Vec3 right, Vec3 up) {
                this.right = right;
                this.up = up;
            }
        }
    }
}
