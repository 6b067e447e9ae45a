/*
 * Draws a client-side golden aura around an entity or a point, from network payloads, as
 * translucent triangles rendered after particles. spawn creates, refreshes or releases one
 * AuraState per key in a shared static map. The render listener, registered once through init,
 * walks that map at the AFTER_PARTICLES stage and drops expired states. Each remaining state
 * appends its geometry into one shared triangle buffer, which is drawn in a single call. Each
 * state builds a fixed sequence of layers from a few primitives (glow, star, diamond, ribbons,
 * flat rings), and its randomness comes from hashing the payload seed with fixed salts, so a seed
 * gives the same layout every frame.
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

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Static-only holder; the private constructor blocks instantiation, and all state lives in ACTIVE
 * and initialized.
 */
public final class ArthurHolyAuraVfxClient {
    /**
     * Live auras, keyed by source entity id or, when the payload has no source, by the folded seed
     * computed in spawn.
     */
    private static final Map<Integer, AuraState> ACTIVE = new HashMap<>();
    /**
     * Guards init so the render listener is added to the bus at most once; without it, each spawn
     * would register another listener and every aura would be drawn again per extra listener.
     */
    private static boolean initialized;

    private ArthurHolyAuraVfxClient() {
    }

    /**
     * Idempotent, and spawn calls it on every accepted payload, so callers may also call it early
     * without harm.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(ArthurHolyAuraVfxClient::render);
    }

    /**
     * A negative variant starts the fade-out of the matching aura; any other variant creates or
     * refreshes it. Payloads are dropped when the effect is gated off, when no level or player is
     * loaded, or when the start point is more than 420 blocks from the player, compared as squared
     * distance (176400).
     */
    public static void spawn(ArthurAvalonVfxData payload) {
        if (!ClientVfxGate.allowed("arthur_holy_aura")) {
            return;
        }
        init();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        Vec3 focus = payload.start();
        if (mc.player.distanceToSqr(focus) > 420.0 * 420.0) {
            return;
        }
        long now = Util.getMillis();
        // Non-negative source ids are used directly; otherwise the 64-bit seed is folded into an
        // int by xoring its high half into its low half, so payloads with the same seed share one
        // aura. Example: seed 0x0000000100000002 gives key 3.
        int key = payload.sourceId() >= 0 ? payload.sourceId() : (int) (payload.seed() ^ (payload.seed() >>> 32));
        // A release for an unknown key still creates a state first, which release then immediately
        // marks as fading.
        AuraState state = ACTIVE.computeIfAbsent(key, ignored -> new AuraState(payload, now));
        if (payload.variant() < 0) {
            state.release(payload, now);
        } else {
            state.refresh(payload, now);
        }
        // Caps the map at 24 auras; HashMap iteration order is unspecified, so the entry removed
        // is arbitrary rather than the oldest.
        while (ACTIVE.size() > 24) {
            Integer first = ACTIVE.keySet().iterator().next();
            ACTIVE.remove(first);
        }
    }

    /**
     * Runs on every level render stage but draws only at AFTER_PARTICLES. When the gate is closed
     * it clears ACTIVE, so no old aura state is kept while the effect is off.
     */
    private static void render(RenderLevelStageEvent event) {
        if (!ClientVfxGate.allowed("arthur_holy_aura")) {
            ACTIVE.clear();
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || ACTIVE.isEmpty()) {
            return;
        }

        long now = Util.getMillis();
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 cam = camera.getPosition();
        // Vertices are built camera-relative (rel subtracts the camera position) and then
        // transformed by this stage's pose matrix.
        Matrix4f matrix = event.getPoseStack().last().pose();
        RenderSystem.enableBlend();
        // Color blends source-alpha onto the destination additively, so overlapping layers
        // brighten instead of covering each other; the alpha channel uses ONE,
        // ONE_MINUS_SRC_ALPHA.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE,
            GlStateManager.SourceFactor.ONE,
            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
        );
        // Culling is off so every triangle shows regardless of its winding. The depth test stays
        // on so terrain can hide the aura, while depth writes are off so translucent layers do not
        // hide one another.
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // One buffer collects the triangles of every aura, so all of them go out in a single draw
        // call.
        BufferBuilder buffer = Tesselator.getInstance().begin(
            VertexFormat.Mode.TRIANGLES,
            DefaultVertexFormat.POSITION_COLOR
        );
        boolean wrote = false;
        Iterator<AuraState> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            AuraState state = iterator.next();
            // Removing through the iterator is what lets expired states be dropped during this
            // loop without a ConcurrentModificationException from the map.
            if (state.dead(now)) {
                iterator.remove();
                continue;
            }
            wrote |= state.render(buffer, matrix, cam, now);
        }
        // buildOrThrow throws on an empty buffer, so the draw happens only when some shape
        // actually wrote vertices.
        if (wrote) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
        // Restores the state changed above (depth writes, culling, blend function, blending) so
        // later rendering starts from the defaults.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Two unit vectors spanning a plane that faces the camera, optionally rotated; produced by
     * axes.
     */
    private record Axes(Vec3 right, Vec3 up) {
    }

    /**
     * Timing for one aura: created drives fade-in and the opening ring, lastRefresh drives
     * staleness, releaseTime and releasing drive the fade-out, and pulseIndex offsets the pulse
     * phase.
     */
    private static final class AuraState {
        private ArthurAvalonVfxData payload;
        private final long created;
        private long lastRefresh;
        private long releaseTime;
        private boolean releasing;
        private int pulseIndex;

        private AuraState(ArthurAvalonVfxData payload, long now) {
            this.payload = payload;
            this.created = now;
            this.lastRefresh = now;
            // Release payloads carry a negative variant, which is clamped to 0 here so the pulse
            // offset never goes negative.
            this.pulseIndex = Math.max(0, payload.variant());
        }

        private void refresh(ArthurAvalonVfxData payload, long now) {
            this.payload = payload;
            this.lastRefresh = now;
            // A refresh that arrives after a release cancels the fade-out and brings the aura
            // back.
            this.releasing = false;
            // pulseIndex only grows, so a refresh carrying a lower variant keeps the current pulse
            // phase.
            this.pulseIndex = Math.max(this.pulseIndex, payload.variant());
        }

        private void release(ArthurAvalonVfxData payload, long now) {
            this.payload = payload;
            this.lastRefresh = now;
            // A repeated release restarts the fade-out timer, and updating lastRefresh keeps the
            // staleness fade from stacking on top of it.
            this.releaseTime = now;
            this.releasing = true;
        }

        /**
         * A releasing aura expires 850 ms after release, any other one 2400 ms after its last
         * refresh. render has already faded them to zero by then (760 ms for release, 2250 ms for
         * staleness), so removal happens only after they are invisible.
         */
        private boolean dead(long now) {
            if (this.releasing) {
                return now - this.releaseTime > 850;
            }
            return now - this.lastRefresh > 2400;
        }

        /**
         * Computes the aura center and the combined fade, then appends each layer in turn and
         * returns whether any layer wrote vertices. It returns false without writing once the fade
         * is at or below 0.001.
         */
        private boolean render(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, long now) {
            Minecraft mc = Minecraft.getInstance();
            Vec3 center = this.payload.start();
            // When the source entity is loaded, the aura follows it, centered one block above its
            // position; otherwise it stays at the payload start point.
            Entity source = this.payload.sourceId() >= 0 && mc.level != null
                    ? mc.level.getEntity(this.payload.sourceId())
                    : null;
            if (source != null) {
                center = source.position().add(0.0, 1.0, 0.0);
            }

            // The gameplay radius is clamped to 2.2–32 and mapped to two visual sizes. Radius 10
            // gives bodyScale 2.75 + 0.45 = 3.2 and fieldScale 3.8 + 1.2 = 5.0. Radius 2.2 gives
            // 2.849 and 4.064, which the clamps lift to 2.9 and 4.2.
            float gameplayRadius = Mth.clamp(this.payload.radius(), 2.2F, 32.0F);
            float bodyScale = Mth.clamp(2.75F + gameplayRadius * 0.045F, 2.9F, 4.15F);
            float fieldScale = Mth.clamp(3.8F + gameplayRadius * 0.12F, 4.2F, 7.4F);
            double elapsedMillis = Math.max(0L, now - this.created);
            float ageTicks = (float) (elapsedMillis / 50.0);
            // birth eases from 0 to 1 over the first 420 ms of the aura's life.
            float birth = smooth(Mth.clamp((float) (elapsedMillis / 420.0), 0.0F, 1.0F));
            // stale stays 0 until 1350 ms pass without a refresh, then rises to 1 over the next
            // 900 ms. At 1800 ms it is (1800 − 1350) / 900 = 0.5, smooth keeps that at 0.5, and
            // live is halved.
            float stale = Mth.clamp((now - this.lastRefresh - 1350L) / 900.0F, 0.0F, 1.0F);
            float live = birth * (1.0F - smooth(stale));
            if (this.releasing) {
                // After a release, live falls to zero over 760 ms, multiplied on top of the birth
                // and staleness fades.
                live *= 1.0F - smooth(Mth.clamp((now - this.releaseTime) / 760.0F, 0.0F, 1.0F));
            }
            // A fully faded aura draws nothing this frame; dead removes it on a later frame.
            if (live <= 0.001F) {
                return false;
            }

            // Animation time comes from wall-clock milliseconds in seconds, not from aura age, so
            // all auras move in phase with each other. The clock is wrapped to one hour so the
            // float phases keep their precision.
            long animMillis = now % 3_600_000L;
            float t = (float) (animMillis * 0.001);
            // pulse swings between 0.76 and 1.0, and each step of pulseIndex shifts its phase by
            // 0.31 radians.
            float pulse = 0.88F + 0.12F * Mth.sin((float) (animMillis * 0.0064) + this.pulseIndex * 0.31F);
            // The seed offsets the beat phase so nearby auras do not pulse in step; it is taken
            // modulo one turn (483,322 × 0.000013 ≈ 2π) so the float phase keeps its precision.
            float beat = 0.5F + 0.5F * Mth.sin((float) (animMillis * 0.0031) + (this.payload.seed() % 483_322L) * 0.000013F);
            // opening falls from 1 to 0 over the first 900 ms and drives the expanding spawn ring
            // in pulseRings.
            float opening = 1.0F - smooth(Mth.clamp((float) (elapsedMillis / 900.0), 0.0F, 1.0F));
            // releaseBurst traces half a sine over the 760 ms release fade, so it peaks at 380 ms
            // and returns to zero.
            float releaseBurst = this.releasing
                    ? Mth.sin(Mth.clamp((now - this.releaseTime) / 760.0F, 0.0F, 1.0F) * (float) Math.PI)
                    : 0.0F;
            // The pulse factor 0.94 + pulse * 0.12 lies between about 1.03 and 1.06, so power
            // slightly exceeds live and is then clamped to 1.
            float power = Mth.clamp(live * (0.94F + pulse * 0.12F), 0.0F, 1.0F);
            long seed = this.payload.seed();

            // base is one block below the center, which is the source's own position when
            // following an entity.
            Vec3 base = center.add(0.0, -1.0, 0.0);
            Vec3 forward;
            // The yaw is converted to radians, and forward is the horizontal facing (−sin, 0,
            // cos). Without a source the yaw is 0, so forward is +Z.
            float yaw = source == null ? 0.0F : source.getYRot() * ((float) Math.PI / 180.0F);
            forward = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
            if (forward.lengthSqr() < 1.0E-8) {
                forward = new Vec3(0.0, 0.0, 1.0);
            }
            forward = forward.normalize();
            // right is forward turned a quarter turn in the horizontal plane; wings and filigree
            // are laid out in this forward/right frame, so they turn with the entity.
            Vec3 right = new Vec3(forward.z, 0.0, -forward.x).normalize();

            // The results are ORed together, so a single layer that wrote vertices is enough for
            // the caller to submit the buffer.
            boolean wrote = false;
            wrote |= bodyBloom(buffer, matrix, cam, center, bodyScale, power, pulse, beat);
            wrote |= mantle(buffer, matrix, cam, center, bodyScale, power, t, seed);
            wrote |= royalFiligree(buffer, matrix, cam, center, bodyScale, power, t, seed, forward, right);
            wrote |= crown(buffer, matrix, cam, center, bodyScale, power, t, seed);
            wrote |= wings(buffer, matrix, cam, center, bodyScale, power, t, seed, forward, right);
            wrote |= floorSeal(buffer, matrix, cam, base.add(0.0, 0.035, 0.0), fieldScale, power, t, seed);
            wrote |= ascenders(buffer, matrix, cam, base, fieldScale, power, t, seed);
            wrote |= orbitMotes(buffer, matrix, cam, center, bodyScale, power, t, seed);
            wrote |= featherStorm(buffer, matrix, cam, center, fieldScale, power, t, seed);
            // pulseRings also receives pulseIndex, opening and releaseBurst, so its rings react to
            // refresh count, spawn and release.
            wrote |= pulseRings(buffer, matrix, cam, base, fieldScale, power, t, this.pulseIndex, opening, releaseBurst);
            return wrote;
        }
    }

    /**
     * Stacks soft glows at three heights (below center, chest, head) and adds a star burst at the
     * chest. The chest glows scale with pulse and the head glow with beat. render passes bodyScale
     * (2.9–4.15), so radius * 0.11 stays below 0.55 and scale is 0.55 for every call in this code.
     */
    private static boolean bodyBloom(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 center,
            float radius,
            float live,
            float pulse,
            float beat
    ) {
        boolean wrote = false;
        Vec3 low = rel(center.add(0.0, -0.22, 0.0), cam);
        Vec3 chest = rel(center.add(0.0, 0.38, 0.0), cam);
        Vec3 high = rel(center.add(0.0, 1.02, 0.0), cam);
        float scale = Mth.clamp(radius * 0.11F, 0.55F, 1.85F);
        wrote |= glow(buffer, matrix, low, scale * 1.95F, 255, 176, 24, live * 0.05F);
        wrote |= glow(buffer, matrix, low, scale * 1.32F, 255, 213, 75, live * 0.105F);
        wrote |= glow(buffer, matrix, chest, scale * 1.24F * pulse, 255, 228, 118, live * 0.15F);
        wrote |= glow(buffer, matrix, chest, scale * 0.78F * pulse, 255, 251, 220, live * 0.245F);
        wrote |= glow(buffer, matrix, high, scale * 0.72F * (0.92F + beat * 0.15F), 255, 238, 159, live * 0.125F);
        wrote |= starBurst(buffer, matrix, chest, scale * 0.23F * pulse, 0.0F, 255, 252, 229, live * 0.86F);
        return wrote;
    }

    /**
     * Four layers of 18, 22, 26 and 30 rising strands wrap the body, with alternate layers
     * spinning in opposite directions. Each strand is three stacked ribbons, from a wide dim amber
     * one to a narrow bright core. With bodyScale at most 4.15, radius * 0.10 stays under 0.58, so
     * rr is 0.58 for every call in this code.
     */
    private static boolean mantle(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 center,
            float radius,
            float live,
            float time,
            long seed
    ) {
        boolean wrote = false;
        float rr = Mth.clamp(radius * 0.10F, 0.58F, 1.70F);
        for (int layer = 0; layer < 4; layer++) {
            int strands = 18 + layer * 4;
            for (int i = 0; i < strands; i++) {
                // h and q are fixed per strand by the seed and the salts, so each strand keeps its
                // shape from frame to frame while only time moves it.
                float h = hash(seed, 1000 + layer * 100 + i);
                float q = hash(seed, 2000 + layer * 100 + i);
                double angle = i * ((float) Math.PI * 2.0F) / strands + time * (0.12 + layer * 0.025) * (layer % 2 == 0 ? 1.0 : -1.0) + h * 0.25;
                double ring = rr * (0.58 + layer * 0.18 + q * 0.14);
                double y0 = -0.58 + h * 1.18;
                double rise = 0.48 + q * 0.78;
                Vec3 start = center.add(Math.cos(angle) * ring, y0, Math.sin(angle) * ring);
                // The end point is turned a further 0.22–0.40 radians and pulled in to 76–94% of
                // the ring radius, which gives each strand a twist.
                Vec3 end = center.add(Math.cos(angle + 0.22 + q * 0.18) * ring * (0.76 + h * 0.18), y0 + rise, Math.sin(angle + 0.22 + q * 0.18) * ring * (0.76 + h * 0.18));
                float width = 0.010F + q * 0.012F;
                float alpha = live * (0.18F + q * 0.30F);
                // The three ribbons are stacked 0.012 apart vertically, and every one ends at zero
                // alpha, so strands fade toward their upper end.
                wrote |= ribbon(buffer, matrix, rel(start, cam), rel(end, cam), width * 4.6F, width * 1.10F, 255, 177, 28, alpha * 0.18F, 0.0F);
                wrote |= ribbon(buffer, matrix, rel(start.add(0.0, 0.012, 0.0), cam), rel(end.add(0.0, 0.012, 0.0), cam), width * 1.80F, width * 0.55F, 255, 225, 111, alpha * 0.58F, 0.0F);
                wrote |= ribbon(buffer, matrix, rel(start.add(0.0, 0.024, 0.0), cam), rel(end.add(0.0, 0.024, 0.0), cam), width * 0.55F, width * 0.16F, 255, 252, 226, alpha, 0.0F);
            }
        }
        return wrote;
    }

    /**
     * Draws three counter-rotating rings of short arcs (12, 16 and 20 per ring) around the chest
     * in the entity's forward/right frame, plus ten stars circling above them. scale =
     * clamp(radius * 0.52, 1.5, 2.35); bodyScale 3.2 gives 1.664.
     */
    private static boolean royalFiligree(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 center,
            float radius,
            float live,
            float time,
            long seed,
            Vec3 forward,
            Vec3 right
    ) {
        boolean wrote = false;
        float scale = Mth.clamp(radius * 0.52F, 1.50F, 2.35F);
        Vec3 chest = center.add(0.0, 0.34, 0.0);
        for (int layer = 0; layer < 3; layer++) {
            double orbit = scale * (0.42 + layer * 0.18);
            double y = -0.08 + layer * 0.34;
            int nodes = 12 + layer * 4;
            for (int i = 0; i < nodes; i++) {
                double angle0 = i * ((float) Math.PI * 2.0F) / nodes + time * (0.22 + layer * 0.07) * (layer % 2 == 0 ? 1.0 : -1.0);
                // Each arc spans 66% of its angular slot, which leaves a gap before the next arc.
                double angle1 = angle0 + ((float) Math.PI * 2.0F) / nodes * 0.66;
                Vec3 radial0 = right.scale(Math.cos(angle0)).add(forward.scale(Math.sin(angle0)));
                Vec3 radial1 = right.scale(Math.cos(angle1)).add(forward.scale(Math.sin(angle1)));
                Vec3 p0 = chest.add(radial0.scale(orbit)).add(0.0, y + Math.sin(angle0 * 2.0 + time) * 0.055, 0.0);
                // The end point is raised 0.11 and its radius wobbles by ±4% over time, so each
                // arc climbs slightly like a spiral step.
                Vec3 p1 = chest.add(radial1.scale(orbit * (0.93 + 0.04 * Math.sin(time * 1.4 + i)))).add(0.0, y + 0.11 + Math.sin(angle1 * 2.0 + time) * 0.055, 0.0);
                float alpha = live * (0.22F + layer * 0.08F);
                wrote |= ribbon(buffer, matrix, rel(p0, cam), rel(p1, cam), 0.034F, 0.018F, 255, 178, 24, alpha * 0.13F, alpha * 0.08F);
                wrote |= ribbon(buffer, matrix, rel(p0.add(0.0, 0.008, 0.0), cam), rel(p1.add(0.0, 0.008, 0.0), cam), 0.010F, 0.006F, 255, 244, 193, alpha * 0.92F, alpha * 0.58F);
            }
        }
        for (int i = 0; i < 10; i++) {
            float h = hash(seed, 3500 + i);
            double a = i * ((float) Math.PI * 2.0F) / 10.0 - time * 0.34;
            Vec3 radial = right.scale(Math.cos(a)).add(forward.scale(Math.sin(a)));
            Vec3 p = chest.add(radial.scale(scale * (0.24 + h * 0.16))).add(0.0, 0.42 + Math.sin(time * 2.1 + i) * 0.06, 0.0);
            wrote |= glow(buffer, matrix, rel(p, cam), 0.10F + h * 0.045F, 255, 188, 30, live * 0.07F);
            wrote |= star(buffer, matrix, rel(p, cam), 0.026F + h * 0.014F, (float) a, 255, 255, 235, live * 0.74F);
        }
        return wrote;
    }

    /**
     * Places a halo above the head, made of three flat rings and 12 spikes, where every third
     * spike is taller and brighter. With bodyScale at most 4.15, radius * 0.085 stays under 0.52,
     * so r is 0.52 for every call in this code, and the halo sits about 1.344 above center.
     */
    private static boolean crown(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 center,
            float radius,
            float live,
            float time,
            long seed
    ) {
        boolean wrote = false;
        float r = Mth.clamp(radius * 0.085F, 0.52F, 1.42F);
        Vec3 halo = center.add(0.0, 1.25 + r * 0.18, 0.0);
        wrote |= horizontalRing(buffer, matrix, cam, halo, r * 0.52, r * 0.56, 54, 255, 250, 221, live * 0.92F);
        wrote |= horizontalRing(buffer, matrix, cam, halo.add(0.0, 0.028, 0.0), r * 0.72, r * 0.74, 54, 255, 205, 54, live * 0.42F);
        wrote |= horizontalRing(buffer, matrix, cam, halo.add(0.0, 0.055, 0.0), r * 0.92, r * 0.94, 54, 255, 235, 145, live * 0.20F);
        int points = 12;
        for (int i = 0; i < points; i++) {
            double angle = i * ((float) Math.PI * 2.0F) / points + time * 0.22;
            double inner = r * 0.56;
            // Spikes where i % 3 == 0 reach 0.93r outward and rise 0.36r; the others reach 0.82r
            // and rise 0.19r.
            double outer = r * (0.75 + (i % 3 == 0 ? 0.18 : 0.07));
            Vec3 a = halo.add(Math.cos(angle) * inner, 0.0, Math.sin(angle) * inner);
            Vec3 b = halo.add(Math.cos(angle) * outer, r * (i % 3 == 0 ? 0.36 : 0.19), Math.sin(angle) * outer);
            float alpha = live * (i % 3 == 0 ? 0.88F : 0.56F);
            wrote |= ribbon(buffer, matrix, rel(a, cam), rel(b, cam), 0.034F, 0.010F, 255, 235, 139, alpha, 0.0F);
            wrote |= star(buffer, matrix, rel(b, cam), 0.055F + hash(seed, 3000 + i) * 0.028F, (float) angle, 255, 252, 225, alpha * 0.86F);
        }
        return wrote;
    }

    /**
     * Draws two mirrored wings, with sideSign −1 and +1. Each wing has four rows of 8, 7, 6 and 5
     * feathers. A feather is a quadratic curve from root through control to tip, drawn as 5
     * segments of three stacked ribbons. The tips of even-numbered feathers get a glow and a
     * diamond. scale = clamp(radius * 0.58, 1.65, 2.65); bodyScale 3.2 gives 1.856.
     */
    private static boolean wings(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 center,
            float radius,
            float live,
            float time,
            long seed,
            Vec3 forward,
            Vec3 right
    ) {
        boolean wrote = false;
        float scale = Mth.clamp(radius * 0.58F, 1.65F, 2.65F);
        Vec3 wingRoot = center.add(forward.scale(-0.16)).add(0.0, 0.34, 0.0);
        for (int sideSign = -1; sideSign <= 1; sideSign += 2) {
            for (int row = 0; row < 4; row++) {
                int feathers = 8 - row;
                for (int i = 0; i < feathers; i++) {
                    // u runs from 0 at the first feather of a row to 1 at the last; Math.max keeps
                    // the divisor at least 1.
                    float u = (float) i / Math.max(1, feathers - 1);
                    // sideSign + 2 is 1 or 3, so the two wings draw different hash values, and
                    // salts step by 3 per feather so h0 and h1 never share a salt.
                    float h0 = hash(seed, 4100 + (sideSign + 2) * 900 + row * 100 + i * 3);
                    float h1 = hash(seed, 4101 + (sideSign + 2) * 900 + row * 100 + i * 3);
                    double reach = scale * (0.58 + u * 0.92 - row * 0.055);
                    double lift = scale * (0.40 - u * 0.16 + row * 0.11);
                    double sweep = scale * (0.12 + u * 0.30 + row * 0.055);
                    double flutter = Math.sin(time * (1.55 + h0 * 0.32) + i * 0.52 + row) * 0.055;
                    Vec3 root = wingRoot.add(right.scale(sideSign * scale * (0.04 + row * 0.035))).add(0.0, row * 0.09 - u * 0.045, 0.0);
                    Vec3 control = root.add(right.scale(sideSign * reach * 0.54)).add(0.0, lift * 0.78 + flutter, 0.0).add(forward.scale(-sweep * 0.38));
                    // The tip is measured from the common wingRoot rather than from the feather's
                    // own root, so the row offsets move only the root end of each feather.
                    Vec3 tip = wingRoot.add(right.scale(sideSign * reach)).add(0.0, lift + flutter * 0.65, 0.0).add(forward.scale(-sweep));
                    float baseAlpha = live * (0.46F + (1.0F - u) * 0.28F) * (1.0F - row * 0.11F);
                    float width = 0.026F + (1.0F - u) * 0.014F;
                    Vec3 previous = root;
                    int segments = 5;
                    for (int s = 1; s <= segments; s++) {
                        float q = (float) s / segments;
                        Vec3 point = quadratic(root, control, tip, q);
                        // taper shrinks the ribbon width from full at the root to 22% at the tip,
                        // and it dims alpha slightly along the way.
                        float taper = 1.0F - q * 0.78F;
                        float a = baseAlpha * (0.80F + taper * 0.20F);
                        wrote |= ribbon(buffer, matrix, rel(previous, cam), rel(point, cam), width * 5.2F * taper, width * 3.4F * Math.max(0.12F, taper), 255, 168, 18, a * 0.11F, a * 0.07F);
                        wrote |= ribbon(buffer, matrix, rel(previous.add(0.0, 0.009, 0.0), cam), rel(point.add(0.0, 0.009, 0.0), cam), width * 1.7F * taper, width * 1.05F * Math.max(0.12F, taper), 255, 224, 106, a * 0.52F, a * 0.32F);
                        wrote |= ribbon(buffer, matrix, rel(previous.add(0.0, 0.018, 0.0), cam), rel(point.add(0.0, 0.018, 0.0), cam), width * 0.46F * taper, width * 0.25F * Math.max(0.12F, taper), 255, 254, 234, a, a * 0.55F);
                        previous = point;
                    }
                    if (i % 2 == 0) {
                        wrote |= glow(buffer, matrix, rel(tip, cam), 0.080F + h1 * 0.045F, 255, 213, 77, baseAlpha * 0.10F);
                        wrote |= diamond(buffer, matrix, rel(tip, cam), 0.025F + h1 * 0.018F, (float) (time * 0.7 + i), 255, 252, 225, baseAlpha * 0.82F);
                    }
                }
            }
        }
        return wrote;
    }

    /**
     * Lays a flat emblem on the ground from four concentric rings, 16 spokes and eight chords
     * forming an octagon at 0.55r. Every fourth spoke is longer and brighter. r = clamp(radius *
     * 0.36, 1.8, 6.4); the fieldScale range 4.2–7.4 puts r between 1.8 and about 2.66.
     */
    private static boolean floorSeal(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 center,
            float radius,
            float live,
            float time,
            long seed
    ) {
        boolean wrote = false;
        float r = Mth.clamp(radius * 0.36F, 1.8F, 6.4F);
        wrote |= horizontalRing(buffer, matrix, cam, center, r * 0.96, r, 72, 255, 197, 40, live * 0.38F);
        wrote |= horizontalRing(buffer, matrix, cam, center.add(0.0, 0.014, 0.0), r * 0.72, r * 0.735, 72, 255, 242, 177, live * 0.68F);
        wrote |= horizontalRing(buffer, matrix, cam, center.add(0.0, 0.028, 0.0), r * 0.42, r * 0.435, 72, 255, 252, 225, live * 0.82F);
        wrote |= horizontalRing(buffer, matrix, cam, center.add(0.0, 0.042, 0.0), r * 0.19, r * 0.205, 48, 255, 211, 72, live * 0.66F);
        int spokes = 16;
        for (int i = 0; i < spokes; i++) {
            double angle = i * ((float) Math.PI * 2.0F) / spokes + time * 0.055;
            Vec3 a = center.add(Math.cos(angle) * r * 0.26, 0.046, Math.sin(angle) * r * 0.26);
            Vec3 b = center.add(Math.cos(angle) * r * (i % 4 == 0 ? 0.91 : 0.78), 0.046, Math.sin(angle) * r * (i % 4 == 0 ? 0.91 : 0.78));
            float alpha = live * (i % 4 == 0 ? 0.78F : 0.34F);
            // The width is applied along world up, so each spoke is a thin vertical strip that
            // does not turn to face the camera.
            wrote |= ribbonFixed(buffer, matrix, rel(a, cam), rel(b, cam), new Vec3(0.0, 1.0, 0.0), 0.024F, 0.008F, 255, 229, 126, alpha, alpha * 0.45F);
        }
        for (int i = 0; i < 8; i++) {
            double angle = i * ((float) Math.PI * 2.0F) / 8.0 - time * 0.09;
            // angle2 lies an eighth of a turn ahead, equal to the next chord's start angle, so the
            // eight chords join into a closed octagon.
            double angle2 = angle + (float) Math.PI * 0.25F;
            Vec3 p0 = center.add(Math.cos(angle) * r * 0.55, 0.056, Math.sin(angle) * r * 0.55);
            Vec3 p1 = center.add(Math.cos(angle2) * r * 0.55, 0.056, Math.sin(angle2) * r * 0.55);
            wrote |= ribbonFixed(buffer, matrix, rel(p0, cam), rel(p1, cam), new Vec3(0.0, 1.0, 0.0), 0.018F, 0.018F, 255, 247, 206, live * 0.50F, live * 0.50F);
        }
        return wrote;
    }

    /**
     * Draws 44 short streaks rising from the floor in repeating cycles, each fading out as it
     * climbs. spread = clamp(radius * 0.34, 1.8, 6.0).
     */
    private static boolean ascenders(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 base,
            float radius,
            float live,
            float time,
            long seed
    ) {
        boolean wrote = false;
        float spread = Mth.clamp(radius * 0.34F, 1.8F, 6.0F);
        for (int i = 0; i < 44; i++) {
            float h0 = hash(seed, 5000 + i * 3);
            float h1 = hash(seed, 5001 + i * 3);
            float h2 = hash(seed, 5002 + i * 3);
            double angle = h0 * ((float) Math.PI * 2.0F) + time * (0.05 + h2 * 0.06);
            // Taking the square root of a uniform value spreads the start points evenly over the
            // disk area instead of crowding them at the center.
            double dist = Math.sqrt(h1) * spread;
            // cycle is a 0–1 sawtooth, and h0 offsets each streak's phase. Example: time 10, h2
            // 0.5, h0 0.3 gives 10 × 0.28 + 0.3 = 3.1, so cycle is 0.1 and y0 = 0.12 + 0.1 × 2.5 =
            // 0.37.
            double cycle = (time * (0.20 + h2 * 0.16) + h0) % 1.0;
            double y0 = 0.12 + cycle * (1.2 + h2 * 2.6);
            double len = 0.16 + h1 * 0.48;
            Vec3 start = base.add(Math.cos(angle) * dist, y0, Math.sin(angle) * dist);
            Vec3 end = start.add(Math.cos(angle + 0.8) * 0.04, len, Math.sin(angle + 0.8) * 0.04);
            float fade = 1.0F - smooth(Mth.clamp((float) cycle, 0.0F, 1.0F));
            float alpha = live * fade * (0.22F + h2 * 0.52F);
            float width = 0.008F + h1 * 0.009F;
            wrote |= ribbon(buffer, matrix, rel(start, cam), rel(end, cam), width * 4.0F, width * 1.2F, 255, 186, 30, alpha * 0.16F, 0.0F);
            wrote |= ribbon(buffer, matrix, rel(start.add(0.0, 0.01, 0.0), cam), rel(end.add(0.0, 0.01, 0.0), cam), width, width * 0.28F, 255, 249, 220, alpha, 0.0F);
        }
        return wrote;
    }

    /**
     * Draws 36 sparkles orbiting the body, with even and odd indices circling in opposite
     * directions. Each sparkle flickers and sits over a faint glow. spread = clamp(radius * 0.28,
     * 1.5, 5.0).
     */
    private static boolean orbitMotes(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 center,
            float radius,
            float live,
            float time,
            long seed
    ) {
        boolean wrote = false;
        float spread = Mth.clamp(radius * 0.28F, 1.5F, 5.0F);
        for (int i = 0; i < 36; i++) {
            float h0 = hash(seed, 6000 + i * 4);
            float h1 = hash(seed, 6001 + i * 4);
            float h2 = hash(seed, 6002 + i * 4);
            float h3 = hash(seed, 6003 + i * 4);
            double angle = h0 * ((float) Math.PI * 2.0F) + time * (0.18 + h1 * 0.20) * (i % 2 == 0 ? 1.0 : -1.0);
            double dist = spread * (0.35 + h1 * 0.88);
            double y = -0.45 + h2 * 2.35 + Math.sin(time * 2.0 + i) * 0.08;
            Vec3 point = rel(center.add(Math.cos(angle) * dist, y, Math.sin(angle) * dist), cam);
            // flicker ranges from −0.04 to 1.0; clamping and then smoothing turn the low end of
            // each flicker into near-invisible dips.
            float flicker = 0.48F + 0.52F * Mth.sin(time * (4.0F + h3 * 5.0F) + i * 0.9F);
            float alpha = live * smooth(Mth.clamp(flicker, 0.0F, 1.0F)) * (0.30F + h3 * 0.54F);
            float size = 0.035F + h1 * 0.050F;
            wrote |= glow(buffer, matrix, point, size * 3.8F, 255, 188, 38, alpha * 0.12F);
            // The i % 3 test comes first, so i = 6 draws a star burst, i = 4 a diamond and i = 5 a
            // star.
            if (i % 3 == 0) {
                wrote |= starBurst(buffer, matrix, point, size, (float) angle, 255, 250, 222, alpha);
            } else if ((i & 1) == 0) {
                wrote |= diamond(buffer, matrix, point, size * 0.72F, (float) -angle, 255, 224, 112, alpha * 0.92F);
            } else {
                wrote |= star(buffer, matrix, point, size * 0.82F, (float) angle, 255, 239, 174, alpha * 0.86F);
            }
        }
        return wrote;
    }

    /**
     * Draws 18 feather streaks that each rise 2.75 units over one cycle. Each is drawn as a
     * tail-to-head ribbon pair pointing mostly upward with a sideways swirl. spread = clamp(radius
     * * 0.25, 1.4, 4.6).
     */
    private static boolean featherStorm(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 center,
            float radius,
            float live,
            float time,
            long seed
    ) {
        boolean wrote = false;
        float spread = Mth.clamp(radius * 0.25F, 1.4F, 4.6F);
        for (int i = 0; i < 18; i++) {
            float h0 = hash(seed, 7000 + i * 5);
            float h1 = hash(seed, 7001 + i * 5);
            float h2 = hash(seed, 7002 + i * 5);
            float h3 = hash(seed, 7003 + i * 5);
            float h4 = hash(seed, 7004 + i * 5);
            double cycle = (time * (0.10 + h1 * 0.10) + h0) % 1.0;
            double angle = h2 * ((float) Math.PI * 2.0F) + time * 0.11;
            double dist = spread * (0.26 + h3 * 0.90);
            double y = -0.62 + cycle * 2.75;
            Vec3 point = center.add(Math.cos(angle) * dist, y, Math.sin(angle) * dist);
            // The direction is mostly upward, with a small horizontal part 1.35 radians ahead of
            // the orbit angle. It is normalized so the tail length is exactly 0.18–0.40.
            Vec3 dir = new Vec3(Math.cos(angle + 1.35) * 0.14, 0.30 + h4 * 0.22, Math.sin(angle + 1.35) * 0.14).normalize();
            Vec3 tail = point.subtract(dir.scale(0.18 + h1 * 0.22));
            // fade is a half sine over the cycle and is zero at both ends, which hides the jump
            // when cycle wraps from 1 back to 0.
            float fade = Mth.sin((float) cycle * (float) Math.PI);
            float alpha = live * fade * (0.25F + h4 * 0.45F);
            float width = 0.010F + h0 * 0.012F;
            wrote |= ribbon(buffer, matrix, rel(tail, cam), rel(point, cam), width * 3.4F, width * 0.50F, 255, 198, 49, alpha * 0.18F, 0.0F);
            wrote |= ribbon(buffer, matrix, rel(tail.add(0.0, 0.01, 0.0), cam), rel(point.add(0.0, 0.01, 0.0), cam), width, width * 0.12F, 255, 250, 221, alpha, 0.0F);
        }
        return wrote;
    }

    /**
     * Draws three ground rings expanding a third of a cycle apart. It adds a spawn ring while
     * opening is above zero and a release ring during release. maxR = clamp(radius * 0.42, 2.2,
     * 7.8).
     */
    private static boolean pulseRings(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 base,
            float radius,
            float live,
            float time,
            int pulseIndex,
            float opening,
            float releaseBurst
    ) {
        boolean wrote = false;
        float maxR = Mth.clamp(radius * 0.42F, 2.2F, 7.8F);
        // The cycle repeats about every 1.82 s (1 / 0.55), and each pulseIndex step shifts it by
        // 0.17 of a cycle.
        float cycle = (time * 0.55F + pulseIndex * 0.17F) % 1.0F;
        for (int i = 0; i < 3; i++) {
            // Example: cycle 0.9 gives q values of 0.9, 0.233 and 0.567 for the three rings. Each
            // ring grows with q to maxR × 1.02, and its alpha fades as q rises.
            float q = (cycle + i / 3.0F) % 1.0F;
            float rr = maxR * (0.22F + q * 0.80F);
            float alpha = live * (1.0F - smooth(q)) * 0.28F;
            wrote |= horizontalRing(buffer, matrix, cam, base.add(0.0, 0.08 + i * 0.025, 0.0), rr * 0.98, rr, 64, 255, 224, 116, alpha);
        }
        if (opening > 0.001F) {
            float rr = maxR * (0.38F + (1.0F - opening) * 0.95F);
            wrote |= horizontalRing(buffer, matrix, cam, base.add(0.0, 0.12, 0.0), rr * 0.96, rr, 72, 255, 250, 220, opening * live * 0.84F);
        }
        if (releaseBurst > 0.001F) {
            float rr = maxR * (0.45F + releaseBurst * 0.95F);
            // The release ring's alpha ignores live, so it stays visible while the rest of the
            // aura fades out.
            wrote |= horizontalRing(buffer, matrix, cam, base.add(0.0, 0.14, 0.0), rr * 0.95, rr, 72, 255, 198, 48, releaseBurst * 0.78F);
        }
        return wrote;
    }

    /**
     * Returns the quadratic Bézier point (1−t)²a + 2(1−t)t·b + t²c, which gives a at t = 0 and c
     * at t = 1.
     */
    private static Vec3 quadratic(Vec3 a, Vec3 b, Vec3 c, float t) {
        double u = 1.0 - t;
        return a.scale(u * u).add(b.scale(2.0 * u * t)).add(c.scale(t * t));
    }

    /**
     * Builds a flat ring in the XZ plane from inner to outer radius out of segments quads of two
     * triangles each, with the inner edge at 72% alpha. Unlike the other shape helpers, it takes a
     * world-space center and converts it here. It writes nothing and returns false when alpha is
     * at or below 0.001 or outer is not larger than inner.
     */
    private static boolean horizontalRing(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 center,
            double inner,
            double outer,
            int segments,
            int red,
            int green,
            int blue,
            float alpha
    ) {
        if (alpha <= 0.001F || outer <= inner) {
            return false;
        }
        Vec3 c = rel(center, cam);
        for (int i = 0; i < segments; i++) {
            double a0 = i * ((float) Math.PI * 2.0F) / segments;
            double a1 = (i + 1) * ((float) Math.PI * 2.0F) / segments;
            Vec3 p0 = c.add(Math.cos(a0) * inner, 0.0, Math.sin(a0) * inner);
            Vec3 p1 = c.add(Math.cos(a0) * outer, 0.0, Math.sin(a0) * outer);
            Vec3 p2 = c.add(Math.cos(a1) * outer, 0.0, Math.sin(a1) * outer);
            Vec3 p3 = c.add(Math.cos(a1) * inner, 0.0, Math.sin(a1) * inner);
            tri(buffer, matrix, p0, p1, p2, red, green, blue, alpha * 0.72F, alpha, alpha);
            tri(buffer, matrix, p0, p2, p3, red, green, blue, alpha * 0.72F, alpha, alpha * 0.72F);
        }
        return true;
    }

    /**
     * Draws a camera-facing diamond of four triangles, with full alpha at the center and zero at
     * the four corners, which gives a soft falloff. center must be camera-relative because axes
     * reads it as the direction from the viewer.
     */
    private static boolean glow(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 center,
            float size,
            int red,
            int green,
            int blue,
            float alpha
    ) {
        if (alpha <= 0.001F || size <= 0.0F) {
            return false;
        }
        Axes axes = axes(center, 0.0F);
        Vec3 right = axes.right.scale(size);
        Vec3 up = axes.up.scale(size);
        Vec3 top = center.add(up);
        Vec3 rightPoint = center.add(right);
        Vec3 bottom = center.subtract(up);
        Vec3 left = center.subtract(right);
        tri(buffer, matrix, center, top, rightPoint, red, green, blue, alpha, 0.0F, 0.0F);
        tri(buffer, matrix, center, rightPoint, bottom, red, green, blue, alpha, 0.0F, 0.0F);
        tri(buffer, matrix, center, bottom, left, red, green, blue, alpha, 0.0F, 0.0F);
        tri(buffer, matrix, center, left, top, red, green, blue, alpha, 0.0F, 0.0F);
        return true;
    }

    /**
     * Draws a four-pointed star in the camera-facing plane, turned by rotation. Its vertical
     * points reach 1.35 × size and its horizontal ones 0.82 × size. Each point is a thin triangle
     * ending at a tiny inner cross.
     */
    private static boolean star(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 center,
            float size,
            float rotation,
            int red,
            int green,
            int blue,
            float alpha
    ) {
        if (alpha <= 0.001F || size <= 0.0F) {
            return false;
        }
        Axes axes = axes(center, rotation);
        Vec3 right = axes.right;
        Vec3 up = axes.up;
        Vec3 top = center.add(up.scale(size * 1.35));
        Vec3 bottom = center.subtract(up.scale(size * 1.35));
        Vec3 left = center.subtract(right.scale(size * 0.82));
        Vec3 rightPoint = center.add(right.scale(size * 0.82));
        Vec3 innerTop = center.add(up.scale(size * 0.08));
        Vec3 innerBottom = center.subtract(up.scale(size * 0.08));
        Vec3 innerLeft = center.subtract(right.scale(size * 0.07));
        Vec3 innerRight = center.add(right.scale(size * 0.07));
        tri(buffer, matrix, top, innerRight, innerLeft, red, green, blue, alpha, alpha, alpha);
        tri(buffer, matrix, rightPoint, innerBottom, innerTop, red, green, blue, alpha, alpha, alpha);
        tri(buffer, matrix, bottom, innerLeft, innerRight, red, green, blue, alpha, alpha, alpha);
        tri(buffer, matrix, left, innerTop, innerBottom, red, green, blue, alpha, alpha, alpha);
        return true;
    }

    /**
     * Layers a star, a smaller star turned 45° at 74% alpha and a small bright diamond core. The
     * second star forces red to 255 and raises green and blue, capped at 255.
     */
    private static boolean starBurst(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 center,
            float size,
            float rotation,
            int red,
            int green,
            int blue,
            float alpha
    ) {
        boolean wrote = star(buffer, matrix, center, size, rotation, red, green, blue, alpha);
        wrote |= star(buffer, matrix, center, size * 0.58F, rotation + (float) Math.PI * 0.25F, 255, Math.min(255, green + 16), Math.min(255, blue + 20), alpha * 0.74F);
        wrote |= diamond(buffer, matrix, center, size * 0.24F, rotation, 255, 255, 242, alpha * 0.94F);
        return wrote;
    }

    /**
     * Draws a solid camera-facing rhombus whose half-width is 0.62 of its half-height, as four
     * triangles meeting at the center.
     */
    private static boolean diamond(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 center,
            float size,
            float rotation,
            int red,
            int green,
            int blue,
            float alpha
    ) {
        if (alpha <= 0.001F || size <= 0.0F) {
            return false;
        }
        Axes axes = axes(center, rotation);
        Vec3 right = axes.right.scale(size * 0.62);
        Vec3 up = axes.up.scale(size);
        Vec3 top = center.add(up);
        Vec3 rp = center.add(right);
        Vec3 bottom = center.subtract(up);
        Vec3 left = center.subtract(right);
        tri(buffer, matrix, top, rp, center, red, green, blue, alpha, alpha, alpha);
        tri(buffer, matrix, rp, bottom, center, red, green, blue, alpha, alpha, alpha);
        tri(buffer, matrix, bottom, left, center, red, green, blue, alpha, alpha, alpha);
        tri(buffer, matrix, left, top, center, red, green, blue, alpha, alpha, alpha);
        return true;
    }

    /**
     * Draws a camera-facing strip from first to second, with its own half-width and alpha at each
     * end. Because the points are camera-relative, the negated midpoint points toward the viewer.
     * The side vector is perpendicular to both that direction and the segment, which keeps the
     * strip facing the camera. It returns false when both alphas are at or below 0.001 or the ends
     * coincide.
     */
    private static boolean ribbon(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 first,
            Vec3 second,
            float firstWidth,
            float secondWidth,
            int red,
            int green,
            int blue,
            float firstAlpha,
            float secondAlpha
    ) {
        if (firstAlpha <= 0.001F && secondAlpha <= 0.001F) {
            return false;
        }
        Vec3 direction = second.subtract(first);
        if (direction.lengthSqr() < 1.0E-8) {
            return false;
        }
        Vec3 midpoint = first.add(second).scale(0.5);
        Vec3 view = midpoint.scale(-1.0);
        if (view.lengthSqr() < 1.0E-8) {
            view = new Vec3(0.0, 0.0, 1.0);
        }
        Vec3 side = direction.cross(view);
        // If the segment points straight at the camera, the cross product vanishes; the side then
        // falls back to world up, and if that is parallel too, to world X.
        if (side.lengthSqr() < 1.0E-8) {
            side = direction.cross(new Vec3(0.0, 1.0, 0.0));
        }
        if (side.lengthSqr() < 1.0E-8) {
            side = new Vec3(1.0, 0.0, 0.0);
        }
        side = side.normalize();
        Vec3 a = first.add(side.scale(firstWidth));
        Vec3 b = first.subtract(side.scale(firstWidth));
        Vec3 c = second.subtract(side.scale(secondWidth));
        Vec3 d = second.add(side.scale(secondWidth));
        tri(buffer, matrix, a, b, c, red, green, blue, firstAlpha, firstAlpha, secondAlpha);
        tri(buffer, matrix, a, c, d, red, green, blue, firstAlpha, secondAlpha, secondAlpha);
        return true;
    }

    /**
     * Works like ribbon but widens along the given side vector instead of facing the camera. It
     * returns false for coincident ends or a zero side vector.
     */
    private static boolean ribbonFixed(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 first,
            Vec3 second,
            Vec3 side,
            float firstWidth,
            float secondWidth,
            int red,
            int green,
            int blue,
            float firstAlpha,
            float secondAlpha
    ) {
        if (firstAlpha <= 0.001F && secondAlpha <= 0.001F) {
            return false;
        }
        if (first.distanceToSqr(second) < 1.0E-8 || side.lengthSqr() < 1.0E-8) {
            return false;
        }
        Vec3 normal = side.normalize();
        Vec3 a = first.add(normal.scale(firstWidth));
        Vec3 b = first.subtract(normal.scale(firstWidth));
        Vec3 c = second.subtract(normal.scale(secondWidth));
        Vec3 d = second.add(normal.scale(secondWidth));
        tri(buffer, matrix, a, b, c, red, green, blue, firstAlpha, firstAlpha, secondAlpha);
        tri(buffer, matrix, a, c, d, red, green, blue, firstAlpha, secondAlpha, secondAlpha);
        return true;
    }

    /**
     * Builds right and up perpendicular to the camera-relative view direction. World up is the
     * reference unless the view is within about 20° of vertical (|y| > 0.94), where X is used so
     * the cross product stays well defined. Both axes are then turned by rotation radians within
     * that plane.
     */
    private static Axes axes(Vec3 center, float rotation) {
        Vec3 view = center.scale(-1.0);
        if (view.lengthSqr() < 1.0E-8) {
            view = new Vec3(0.0, 0.0, 1.0);
        }
        view = view.normalize();
        Vec3 reference = Math.abs(view.y) > 0.94 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 right = reference.cross(view);
        if (right.lengthSqr() < 1.0E-8) {
            right = new Vec3(1.0, 0.0, 0.0);
        }
        right = right.normalize();
        Vec3 up = view.cross(right).normalize();
        double c = Mth.cos(rotation);
        double s = Mth.sin(rotation);
        // Rotates within the plane: right' = right·cos + up·sin and up' = up·cos − right·sin.
        // Example: rotation π/2 gives right' = up and up' = −right.
        return new Axes(right.scale(c).add(up.scale(s)), up.scale(c).subtract(right.scale(s)));
    }

    private static Vec3 rel(Vec3 point, Vec3 camera) {
        return point.subtract(camera);
    }

    private static void tri(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            int red,
            int green,
            int blue,
            float aa,
            float ab,
            float ac
    ) {
        vertex(buffer, matrix, a, red, green, blue, aa);
        vertex(buffer, matrix, b, red, green, blue, ab);
        vertex(buffer, matrix, c, red, green, blue, ac);
    }

    /**
     * Alpha is scaled to 0–255 by truncation and clamped, so values above 1 saturate and negative
     * ones give 0; for example, alpha 0.5 becomes 127.
     */
    private static void vertex(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 position,
            int red,
            int green,
            int blue,
            float alpha
    ) {
        buffer.addVertex(
                matrix,
                (float) position.x,
                (float) position.y,
                (float) position.z
        ).setColor(
                Mth.clamp(red, 0, 255),
                Mth.clamp(green, 0, 255),
                Mth.clamp(blue, 0, 255),
                Mth.clamp((int) (alpha * 255.0F), 0, 255)
        );
    }

    /**
     * Smoothstep: clamps to 0–1, then returns 3v² − 2v³, flat at both ends. Example: smooth(0.25)
     * = 0.0625 × 2.5 = 0.15625.
     */
    private static float smooth(float value) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Combines seed and salt with one wrapping long multiply, then mixes them through alternating
     * xor-shift and multiply rounds, so neighbouring salts give unrelated results. Keeping the low
     * 24 bits and dividing by 2^24 yields a float in [0, 1) that a float represents exactly.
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
}
