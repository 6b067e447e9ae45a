/*
 * Draws client-side light effects for two phases of a holy disintegration cast: a charge phase of
 * stacked spinning rings and converging rays above a target, and a strike phase of a beam from
 * above onto the target with a ground burst. Incoming payloads are queued by spawn into a shared
 * list capped at four casts, each stamped with the wall-clock time it arrived, and a render
 * listener registered once by init redraws every live cast at the after-particles stage. A cast's
 * progress runs from 0 to 1 as elapsed milliseconds over its duration, and the payload's variant
 * picks the strike or the charge path. Both paths break into composite shapes (segmented rings,
 * spokes, octagon glyphs, curved ribbons, glows) that reduce to camera-relative colored triangles
 * in one shared buffer, drawn in a single call when anything was written.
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
import java.util.List;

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

public final class ArthurHolyDisintegrationVfxClient {
    /**
     * Live casts in arrival order; spawn appends and trims from the front so at most four remain,
     * and render removes those whose progress has reached 1.
     */
    private static final List<Cast> CASTS = new ArrayList<>();
    /**
     * Guards listener registration so repeated init calls, including the one spawn makes for every
     * payload, register render only once.
     */
    private static boolean initialized;

    private ArthurHolyDisintegrationVfxClient() {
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
        NeoForge.EVENT_BUS.addListener(ArthurHolyDisintegrationVfxClient::render);
    }

    /**
     * Queues a payload as a new cast, dropping it when the effect gate is closed, no level or
     * player is loaded, or the payload's end point lies more than 760 blocks from the player.
     */
    public static void spawn(ArthurAvalonVfxData payload) {
        if (!ClientVfxGate.allowed("arthur_holy_disintegration")) {
            return;
        }

        // Calling init here means a payload that arrives before any explicit setup still gets a
        // render listener.
        init();

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }

        Vec3 focus = payload.end();
        // Squared distances are compared to avoid a square root; 760 squared is 577600.
        if (minecraft.player.distanceToSqr(focus) > 760.0D * 760.0D) {
            return;
        }

        // The creation time is taken in milliseconds on arrival, so the effect's timeline runs
        // from when the client received the payload.
        CASTS.add(new Cast(payload, Util.getMillis()));
        // Keeps only the four newest casts; with four queued, a fifth evicts the oldest at index
        // 0.
        while (CASTS.size() > 4) {
            CASTS.remove(0);
        }
    }

    /**
     * Runs for every level render stage; render state is changed and a buffer begun only at
     * AFTER_PARTICLES and only when at least one cast is queued.
     */
    private static void render(RenderLevelStageEvent event) {
        if (!ClientVfxGate.allowed("arthur_holy_disintegration")) {
            // Clearing while the gate is closed means casts queued before it closed do not
            // reappear when it opens again.
            CASTS.clear();
            return;
        }

        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            // With no level or player the queue is emptied, so stale casts do not resume when a
            // level is loaded again.
            CASTS.clear();
            return;
        }

        if (CASTS.isEmpty()) {
            return;
        }

        // One timestamp for the whole frame, so every cast and every animation phase samples the
        // same moment.
        long now = Util.getMillis();
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 cam = camera.getPosition();
        // Every shape subtracts the camera position through rel before writing vertices, and this
        // pose matrix is applied to those camera-relative positions.
        Matrix4f matrix = event.getPoseStack().last().pose();

        RenderSystem.enableBlend();
        // Color uses source alpha against a destination factor of one, so overlapping layers add
        // light and brighten rather than cover each other; the alpha channel uses ordinary
        // over-blending.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // Culling is off because the ribbons are single-sided quads seen from both sides as they
        // turn, depth testing lets terrain hide the effect, and the depth mask is off so the
        // translucent layers never hide one another.
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        // Only position and color are needed; every shape is flat-colored triangles with
        // per-vertex alpha.
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // A single triangle buffer collects every cast's geometry so the whole effect is drawn in
        // one call.
        BufferBuilder buffer = Tesselator.getInstance()
                .begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

        // Each helper returns false when it skipped for near-zero alpha or degenerate geometry, so
        // this stays false when nothing was queued.
        boolean wrote = false;
        Iterator<Cast> iterator = CASTS.iterator();
        while (iterator.hasNext()) {
            Cast cast = iterator.next();
            float progress = cast.progress(now);
            // Progress is unbounded above, so any cast past its duration is removed here; removing
            // through the iterator avoids a concurrent modification error on the list.
            if (progress >= 1.0F) {
                iterator.remove();
                continue;
            }

            // Variant 1 selects the strike; every other value draws the charge.
            if (cast.payload.variant() == 1) {
                wrote |= renderStrike(buffer, matrix, cam, cast.payload, progress, now);
            } else {
                wrote |= renderCharge(buffer, matrix, cam, cast.payload, progress, now);
            }
        }

        // A false flag means no helper queued geometry, so the build and upload are skipped
        // entirely.
        if (wrote) {
            try {
                BufferUploader.drawWithShader(buffer.buildOrThrow());
            } catch (IllegalStateException ignored) {
                // buildOrThrow fails when every vertex was skipped; nothing is drawn then.
            }
        }

        // Restores depth writes, culling and blending to their defaults so later render stages are
        // unaffected.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Charge phase: ring layers build up over the target, then collapse and shrink toward the end
     * while rays converge on a point above the target, and a thread links the caster to that
     * point.
     */
    private static boolean renderCharge(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            ArthurAvalonVfxData payload,
            float progress,
            long now) {
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 caster = payload.start();
        // A negative source id means no entity; otherwise the entity, if the client level can find
        // it, replaces the payload's start point so the thread follows the caster as it moves.
        Entity source = payload.sourceId() >= 0 && minecraft.level != null
                ? minecraft.level.getEntity(payload.sourceId())
                : null;
        if (source != null) {
            // 0.62 of the bounding-box height puts the anchor around chest level rather than at
            // the feet.
            caster = source.position().add(0.0D, source.getBbHeight() * 0.62D, 0.0D);
        }

        Vec3 target = payload.end();
        // Visual scale grows slowly with the gameplay radius and is clamped: radius 10 gives 5 +
        // 1.0 = 6.0, radius 4 gives 5.4 which clamps up to 5.5, and radius 48 gives 9.8 which
        // clamps down to 9.5.
        float gameplayRadius = Mth.clamp(payload.radius(), 4.0F, 48.0F);
        float scale = Mth.clamp(5.0F + gameplayRadius * 0.10F, 5.5F, 9.5F);
        // birth is full at progress 0.1 and fade only starts dropping after progress 1 - 1/18,
        // about 0.944, so live is 1 through most of the cast.
        float birth = smooth(Mth.clamp(progress * 10.0F, 0.0F, 1.0F));
        float fade = smooth(Mth.clamp((1.0F - progress) * 18.0F, 0.0F, 1.0F));
        // late ramps over progress 0.64 to 1.0 and terminal over 0.84 to 1.0; both drive the
        // shrinking, collapse and brightening in the sub-effects.
        float late = smooth(Mth.clamp((progress - 0.64F) / 0.36F, 0.0F, 1.0F));
        float terminal = smooth(Mth.clamp((progress - 0.84F) / 0.16F, 0.0F, 1.0F));
        float live = birth * fade;
        // Time in seconds, wrapped every hour so the float stays small enough to keep millisecond
        // precision in the spin and sway angles.
        float time = (now % 3_600_000L) * 0.001F;
        // The cubic keeps the spin rate near 0.18 early and drives it to 6.98 at the end; at
        // progress 0.5 it is 0.18 + 0.125 * 6.8 = 1.03.
        float acceleration = progress * progress * progress;
        float spinSpeed = 0.18F + acceleration * 6.8F;

        boolean wrote = false;
        // OR-ing the sub-effect results keeps the return true if any one of them wrote geometry.
        wrote |= chargeRingSequence(buffer, matrix, cam, target, scale, live, progress, late, terminal, time, spinSpeed);
        wrote |= chargeCentralMandala(buffer, matrix, cam, target, scale, live, progress, late, time, spinSpeed);
        wrote |= chargeConvergence(buffer, matrix, cam, target, scale, live, late, terminal, time, spinSpeed);
        wrote |= chargeCasterFocus(buffer, matrix, cam, caster, target, scale, live, progress, terminal, time);
        return wrote;
    }

    /**
     * Eleven ring layers stacked above the target, each fading in on its own delay, rising with
     * its index and lying on one of four normals.
     */
    private static boolean chargeRingSequence(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 target,
            float scale,
            float live,
            float progress,
            float late,
            float terminal,
            float time,
            float spinSpeed) {
        boolean wrote = false;
        int layers = 11;
        for (int i = 0; i < layers; i++) {
            // Layer i starts at progress 0.055 * i and is fully shown 0.18 later; the top layer 10
            // begins at 0.55 and finishes at 0.73.
            float delay = i * 0.055F;
            float appear = smooth(Mth.clamp((progress - delay) / 0.18F, 0.0F, 1.0F));
            if (appear <= 0.001F) {
                continue;
            }

            // u runs from 0 for the bottom layer to 1 for the top; dividing by layers - 1 makes
            // the top exactly 1.
            float u = (float) i / (layers - 1);
            // With scale 6 the top layer sits at 0.10 + 18.9 = 19.0 blocks; when late is 1 the
            // collapse pulls it down by 6 * 0.82 = 4.92, while the bottom layer, with u 0, never
            // moves.
            double baseHeight = 0.10D + u * scale * 3.15D;
            double collapse = late * scale * 0.82D * u;
            double y = baseHeight - collapse;
            // Radius narrows with height from 1.18 * scale at the bottom to 0.84 * scale at the
            // top, and terminal shrinks it further, by up to 18 percent at the bottom and 30
            // percent at the top.
            double radius = scale * (1.18D - u * 0.34D);
            radius *= 1.0D - terminal * (0.18D + u * 0.12D);
            Vec3 center = target.add(0.0D, y, 0.0D);
            // Neighbouring layers counter-rotate, and the 0.065 per-layer rate step and 0.41
            // offset keep layers out of step with each other.
            int sign = (i & 1) == 0 ? 1 : -1;
            double spin = time * spinSpeed * sign * (0.72D + i * 0.065D) + i * 0.41D;
            float alpha = live * appear * (0.46F + u * 0.34F);

            // Layers cycle through one level normal and three tilted ones, so every fourth layer
            // lies flat.
            Vec3 normal = switch (i % 4) {
                case 1 -> new Vec3(0.32D, 0.92D, 0.22D).normalize();
                case 2 -> new Vec3(-0.28D, 0.90D, 0.34D).normalize();
                case 3 -> new Vec3(0.24D, 0.88D, -0.41D).normalize();
                default -> new Vec3(0.0D, 1.0D, 0.0D);
            };

            // Three concentric rings per layer at 1.0, 0.72 and 0.43 of the radius, each lifted
            // 0.022 along y, getting thinner, whiter and more opaque inward and turning at
            // different rates and directions.
            wrote |= segmentedRing(buffer, matrix, cam, center, normal, radius, 0.032F, 96, spin,
                    255, 174, 18, alpha * 0.42F, 9, 1);
            wrote |= segmentedRing(buffer, matrix, cam, center.add(0.0D, 0.022D, 0.0D), normal, radius * 0.72D,
                    0.018F, 84, -spin * 1.26D, 255, 225, 108, alpha * 0.78F, 8, 1);
            wrote |= segmentedRing(buffer, matrix, cam, center.add(0.0D, 0.044D, 0.0D), normal, radius * 0.43D,
                    0.009F, 72, spin * 1.68D, 255, 255, 235, alpha, 7, 1);

            // Spokes go on even layers only and glyphs on layers 3, 7 and 10, so the stack does
            // not repeat the same pattern on every layer.
            if (i % 2 == 0) {
                wrote |= mandalaSpokes(buffer, matrix, cam, center, normal, radius * 0.94D, 12, spin * 0.36D, alpha * 0.56F);
            }
            if (i == 3 || i == 7 || i == 10) {
                wrote |= nestedGlyph(buffer, matrix, cam, center, normal, radius * 0.53D, spin, alpha * 0.74F);
            }
        }
        return wrote;
    }

    /**
     * A flat mandala just above the target that fades in over the first 22 percent of progress and
     * contracts by up to 18 percent as late rises.
     */
    private static boolean chargeCentralMandala(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 target,
            float scale,
            float live,
            float progress,
            float late,
            float time,
            float spinSpeed) {
        boolean wrote = false;
        float appear = smooth(Mth.clamp(progress / 0.22F, 0.0F, 1.0F));
        float alpha = live * appear;
        Vec3 center = target.add(0.0D, 0.075D, 0.0D);
        double radius = scale * (1.35D - late * 0.18D);
        double spin = time * spinSpeed * 0.44D;

        // Four flat rings at 1.0, 0.80, 0.58 and 0.31 of the radius, alternating spin direction
        // and turning faster inward, stacked 0.02 apart beneath the spokes and glyph.
        wrote |= segmentedRing(buffer, matrix, cam, center, new Vec3(0.0D, 1.0D, 0.0D), radius, 0.050F, 112, spin,
                255, 159, 4, alpha * 0.44F, 10, 1);
        wrote |= segmentedRing(buffer, matrix, cam, center.add(0.0D, 0.020D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D), radius * 0.80D,
                0.026F, 96, -spin * 1.32D, 255, 221, 92, alpha * 0.78F, 8, 1);
        wrote |= segmentedRing(buffer, matrix, cam, center.add(0.0D, 0.040D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D), radius * 0.58D,
                0.015F, 84, spin * 1.86D, 255, 249, 204, alpha, 7, 1);
        wrote |= segmentedRing(buffer, matrix, cam, center.add(0.0D, 0.060D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D), radius * 0.31D,
                0.010F, 64, -spin * 2.35D, 255, 255, 244, alpha, 6, 1);
        wrote |= mandalaSpokes(buffer, matrix, cam, center.add(0.0D, 0.045D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D),
                radius * 0.94D, 24, spin * 0.22D, alpha * 0.68F);
        wrote |= nestedGlyph(buffer, matrix, cam, center.add(0.0D, 0.065D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D),
                radius * 0.52D, -spin * 0.72D, alpha * 0.84F);
        return wrote;
    }

    /**
     * Sixteen curved rays, drawn only late in the charge, each running from a point on a circle
     * high above the target through a bend point into a shared focus, which also gets a triple
     * glow.
     */
    private static boolean chargeConvergence(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 target,
            float scale,
            float live,
            float late,
            float terminal,
            float time,
            float spinSpeed) {
        boolean wrote = false;
        // late stays 0 until progress passes 0.64, so nothing here is drawn earlier.
        if (late <= 0.001F) {
            return false;
        }

        // The focus starts 1.05 blocks above the target, the same point the caster thread ends at,
        // and rises up to 0.5 more as terminal reaches 1.
        Vec3 focus = target.add(0.0D, 1.05D + terminal * 0.50D, 0.0D);
        int rays = 16;
        for (int i = 0; i < rays; i++) {
            double angle = i * Mth.TWO_PI / rays + time * spinSpeed * 0.18D;
            double radius = scale * (1.05D - terminal * 0.28D);
            // Start heights repeat in a four-step cycle; with scale 6 they are 9.9, 11.82, 13.74
            // and 15.66 blocks.
            double y = scale * (1.65D + (i % 4) * 0.32D);
            Vec3 start = target.add(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
            // The bend point is turned 0.28 radians ahead and pulled in to 54 percent of the
            // radius and 56 percent of the height, which curves each ray inward as a swirl.
            Vec3 bend = target.add(Math.cos(angle + 0.28D) * radius * 0.54D, y * 0.56D,
                    Math.sin(angle + 0.28D) * radius * 0.54D);
            float alpha = live * late * (0.28F + terminal * 0.52F);
            wrote |= curvedRibbon(buffer, matrix, cam, start, bend, focus, 10, 0.018F, 0.005F, 255, 230, 130, alpha);
        }

        Vec3 relFocus = rel(focus, cam);
        // Three stacked glows from wide dim orange to small brighter near-white, all growing with
        // terminal.
        wrote |= glow(buffer, matrix, relFocus, scale * (0.72F + terminal * 0.44F), 255, 149, 0, live * late * 0.045F);
        wrote |= glow(buffer, matrix, relFocus, scale * (0.36F + terminal * 0.22F), 255, 224, 104, live * late * 0.105F);
        wrote |= glow(buffer, matrix, relFocus, scale * (0.15F + terminal * 0.10F), 255, 255, 239, live * late * 0.240F);
        return wrote;
    }

    /**
     * Glows at the caster's anchor and a curved thread from the caster to the convergence point
     * above the target.
     */
    private static boolean chargeCasterFocus(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 caster,
            Vec3 target,
            float scale,
            float live,
            float progress,
            float terminal,
            float time) {
        boolean wrote = false;
        Vec3 chest = rel(caster, cam);
        // Caster brightness climbs from 0.42 to 1.0 of live as progress advances.
        float alpha = live * (0.42F + progress * 0.58F);
        wrote |= glow(buffer, matrix, chest, scale * 0.34F, 255, 184, 30, alpha * 0.080F);
        wrote |= glow(buffer, matrix, chest, scale * 0.16F, 255, 247, 201, alpha * 0.200F);

        Vec3 start = caster;
        Vec3 end = target.add(0.0D, 1.05D, 0.0D);
        Vec3 dir = end.subtract(start);
        // A caster standing exactly at the focus point gives a zero direction, so the thread is
        // skipped then.
        if (dir.lengthSqr() > 1.0E-8D) {
            Vec3 side = stablePerpendicular(dir.normalize());
            // The control point sits just past the midpoint and sways sideways by up to 0.28
            // blocks with sin(2 * time); the sway scales by 1 - terminal, so the thread
            // straightens at the end.
            Vec3 control = start.lerp(end, 0.52D).add(side.scale(Mth.sin(time * 2.0F) * 0.28D * (1.0D - terminal)));
            wrote |= curvedRibbon(buffer, matrix, cam, start, control, end, 18,
                    0.018F, 0.004F, 255, 245, 191, alpha * (0.34F + terminal * 0.52F));
        }
        return wrote;
    }

    /**
     * Strike phase: a mandala at the top of a beam, the beam core with collars and spiral veils,
     * and shock rings, spokes, a glyph and glows at the impact.
     */
    private static boolean renderStrike(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            ArthurAvalonVfxData payload,
            float progress,
            long now) {
        Vec3 top = payload.start();
        Vec3 target = payload.end();
        // 64 is 8 squared: a start point within 8 blocks of the target is replaced by one 96
        // blocks straight above it, so the beam always has length.
        if (top.distanceToSqr(target) < 64.0D) {
            top = target.add(0.0D, 96.0D, 0.0D);
        }

        float gameplayRadius = Mth.clamp(payload.radius(), 4.0F, 48.0F);
        float scale = Mth.clamp(5.0F + gameplayRadius * 0.10F, 5.5F, 9.5F);
        // The strike flares in fast, full at progress 1/24, and fades over the last 1/4.2 of its
        // run, from about 0.762 on.
        float birth = smooth(Mth.clamp(progress * 24.0F, 0.0F, 1.0F));
        float fade = smooth(Mth.clamp((1.0F - progress) * 4.2F, 0.0F, 1.0F));
        // expansion covers progress 0 to 0.24 and aftermath the stretch from 0.24 to 0.94 after
        // the burst has spread.
        float expansion = smooth(Mth.clamp(progress / 0.24F, 0.0F, 1.0F));
        float aftermath = smooth(Mth.clamp((progress - 0.24F) / 0.70F, 0.0F, 1.0F));
        float live = birth * fade;
        float time = (now % 3_600_000L) * 0.001F;

        boolean wrote = false;
        wrote |= strikeSkyMandala(buffer, matrix, cam, top, target, scale, live, expansion, time);
        wrote |= strikeBeam(buffer, matrix, cam, top, target, scale, live, expansion, time);
        wrote |= strikeBeamCollars(buffer, matrix, cam, top, target, scale, live, expansion, time);
        wrote |= strikeBeamVeils(buffer, matrix, cam, top, target, scale, live, expansion, time);
        wrote |= strikeImpact(buffer, matrix, cam, target, scale, live, expansion, aftermath, time);
        return wrote;
    }

    /**
     * Mandala placed 0.4 * scale down the beam from its top, with every ring using the beam
     * direction as its normal so it lies across the beam.
     */
    private static boolean strikeSkyMandala(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 top,
            Vec3 target,
            float scale,
            float live,
            float expansion,
            float time) {
        Vec3 dir = target.subtract(top);
        // A zero-length beam gives no direction to orient the rings, so nothing is drawn.
        if (dir.lengthSqr() < 1.0E-8D) {
            return false;
        }
        dir = dir.normalize();
        Vec3 center = top.add(dir.scale(scale * 0.40D));
        // The radius grows by 16 percent and the spin rate from 2.2 to 5.0 as the expansion
        // completes.
        double radius = scale * (1.18D + expansion * 0.16D);
        float alpha = live;
        double spin = time * (2.20D + expansion * 2.80D);

        boolean wrote = false;
        wrote |= segmentedRing(buffer, matrix, cam, center, dir, radius, 0.060F, 120, spin,
                255, 153, 0, alpha * 0.50F, 10, 1);
        wrote |= segmentedRing(buffer, matrix, cam, center.add(dir.scale(0.06D)), dir, radius * 0.76D,
                0.034F, 108, -spin * 1.30D, 255, 222, 95, alpha * 0.84F, 9, 1);
        wrote |= segmentedRing(buffer, matrix, cam, center.add(dir.scale(0.12D)), dir, radius * 0.47D,
                0.018F, 88, spin * 1.75D, 255, 255, 238, alpha, 7, 1);
        wrote |= mandalaSpokes(buffer, matrix, cam, center.add(dir.scale(0.10D)), dir, radius * 0.94D, 24,
                -spin * 0.28D, alpha * 0.72F);
        wrote |= nestedGlyph(buffer, matrix, cam, center.add(dir.scale(0.14D)), dir, radius * 0.54D,
                spin * 0.56D, alpha * 0.90F);
        return wrote;
    }

    /**
     * Beam core made of six flat strips through the beam axis, each drawn in five nested widths,
     * plus glows spaced along the beam.
     */
    private static boolean strikeBeam(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 top,
            Vec3 target,
            float scale,
            float live,
            float expansion,
            float time) {
        Vec3 dir = target.subtract(top);
        if (dir.lengthSqr() < 1.0E-8D) {
            return false;
        }
        dir = dir.normalize();
        Basis basis = basis(dir);
        Vec3 a = rel(top, cam);
        Vec3 b = rel(target, cam);
        // A gentle flicker of plus or minus 4 percent on the innermost core width.
        float pulse = 0.96F + 0.04F * Mth.sin(time * 20.0F);
        // With scale 6 this is 1.8 at expansion 0 and 6 * 0.48 = 2.88 at full expansion; the clamp
        // holds it between 1.8 and 4.2.
        float outer = Mth.clamp(scale * (0.30F + expansion * 0.18F), 1.8F, 4.2F);
        boolean wrote = false;

        for (int i = 0; i < 6; i++) {
            // Angles step by pi/6 over half a turn; each strip extends on both sides of the axis,
            // so six strips give twelve arms at 30-degree steps in cross-section.
            double angle = i * Mth.PI / 6.0D + time * 0.18D;
            Vec3 side = basis.right.scale(Math.cos(angle)).add(basis.up.scale(Math.sin(angle))).normalize();
            // ribbonFixed keeps each strip in its own plane instead of turning it to the camera,
            // so the star shape holds from any view; widths run from 1.55 times outer at alpha
            // 0.026 down to 0.085 times outer at full alpha.
            wrote |= ribbonFixed(buffer, matrix, a, b, side, outer * 1.55F, outer * 1.55F,
                    255, 110, 0, live * 0.026F, live * 0.026F);
            wrote |= ribbonFixed(buffer, matrix, a, b, side, outer * 1.00F, outer * 1.00F,
                    255, 176, 20, live * 0.070F, live * 0.070F);
            wrote |= ribbonFixed(buffer, matrix, a, b, side, outer * 0.58F, outer * 0.58F,
                    255, 222, 103, live * 0.240F, live * 0.240F);
            wrote |= ribbonFixed(buffer, matrix, a, b, side, outer * 0.27F * pulse, outer * 0.27F * pulse,
                    255, 251, 219, live * 0.680F, live * 0.680F);
            wrote |= ribbonFixed(buffer, matrix, a, b, side, outer * 0.085F, outer * 0.085F,
                    255, 255, 255, live, live);
        }

        double length = top.distanceTo(target);
        // One glow node per 8 blocks, clamped to between 7 and 15; a 96-block beam gives 12 nodes
        // and glows at 1/12 through 11/12, skipping both ends.
        int nodes = Math.max(7, Math.min(15, (int) (length / 8.0D)));
        for (int i = 1; i < nodes; i++) {
            float u = (float) i / nodes;
            Vec3 p = rel(top.lerp(target, u), cam);
            // sin(u * pi) swells the glows in the middle of the beam and shrinks them toward the
            // ends.
            float envelope = Mth.sin(u * Mth.PI);
            wrote |= glow(buffer, matrix, p, outer * (1.35F + envelope * 0.55F), 255, 156, 0, live * 0.028F);
            wrote |= glow(buffer, matrix, p, outer * (0.62F + envelope * 0.22F), 255, 233, 132, live * 0.075F);
        }
        return wrote;
    }

    /**
     * Fourteen pairs of rings threaded onto the beam, each at the centre of one fourteenth of its
     * length.
     */
    private static boolean strikeBeamCollars(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 top,
            Vec3 target,
            float scale,
            float live,
            float expansion,
            float time) {
        Vec3 dir = target.subtract(top);
        if (dir.lengthSqr() < 1.0E-8D) {
            return false;
        }
        double length = dir.length();
        dir = dir.normalize();
        boolean wrote = false;
        int collars = 14;
        for (int i = 0; i < collars; i++) {
            // (i + 0.5) / 14 puts ring 0 at about u 0.036 and ring 13 at about 0.964, never
            // exactly on an end.
            float u = (i + 0.5F) / collars;
            Vec3 center = top.add(dir.scale(length * u));
            // Radius breathes between 0.44 and 0.64 of scale, and the per-ring phase offset makes
            // the swelling travel along the beam.
            double radius = scale * (0.54D + 0.10D * Mth.sin(i * 0.84F + time * 2.0F));
            double spin = time * (2.0D + expansion * 3.4D) * ((i & 1) == 0 ? 1.0D : -1.0D) + i * 0.32D;
            // Rings are brightest at mid-beam, 0.78 of live, and dimmest at the ends, about 0.37.
            float alpha = live * (0.32F + 0.46F * Mth.sin(u * Mth.PI));
            wrote |= segmentedRing(buffer, matrix, cam, center, dir, radius, 0.017F, 64, spin,
                    255, 226, 116, alpha, 8, 1);
            wrote |= segmentedRing(buffer, matrix, cam, center.add(dir.scale(0.018D)), dir, radius * 0.62D,
                    0.007F, 52, -spin * 1.45D, 255, 255, 234, alpha * 0.78F, 7, 1);
        }
        return wrote;
    }

    /**
     * Six helical lanes spiral down the beam, alternating handedness, each drawn as 42 short
     * segments in three layered strands.
     */
    private static boolean strikeBeamVeils(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 top,
            Vec3 target,
            float scale,
            float live,
            float expansion,
            float time) {
        Vec3 dir = target.subtract(top);
        if (dir.lengthSqr() < 1.0E-8D) {
            return false;
        }
        double length = dir.length();
        dir = dir.normalize();
        Basis basis = basis(dir);
        boolean wrote = false;
        int lanes = 6;
        for (int lane = 0; lane < lanes; lane++) {
            int sign = (lane & 1) == 0 ? 1 : -1;
            // Lanes start at even sixths of a turn and drift around the axis over time, even lanes
            // one way and odd lanes the other.
            double phase = lane * Mth.TWO_PI / lanes + time * (0.75D + expansion * 1.35D) * sign;
            Vec3 previous = null;
            // 43 sample points from u 0 to 1 give 42 segments; the first point only seeds
            // previous.
            for (int s = 0; s <= 42; s++) {
                float u = s / 42.0F;
                // Each lane winds 1.35 turns from the top to the target.
                double angle = phase + sign * u * Mth.TWO_PI * 1.35D;
                // The helix swells and pinches once over the beam: 0.72 of scale at the ends and
                // middle, 0.82 at u 0.25 and 0.62 at u 0.75.
                double radius = scale * (0.72D + 0.10D * Mth.sin(u * Mth.PI * 2.0F));
                Vec3 radial = basis.right.scale(Math.cos(angle)).add(basis.up.scale(Math.sin(angle)));
                Vec3 point = top.add(dir.scale(length * u)).add(radial.scale(radius));
                if (previous != null) {
                    // The envelope fades the veils to nothing at both ends of the beam.
                    float envelope = Mth.sin(u * Mth.PI);
                    float alpha = live * envelope * 0.56F;
                    // The three strands are nudged 0.01 and 0.018 along the beam so the thinner,
                    // brighter ones sit just off the wide dim one.
                    wrote |= ribbon(buffer, matrix, rel(previous, cam), rel(point, cam), 0.045F, 0.040F,
                            255, 158, 6, alpha * 0.10F, alpha * 0.10F);
                    wrote |= ribbon(buffer, matrix, rel(previous.add(dir.scale(0.01D)), cam),
                            rel(point.add(dir.scale(0.01D)), cam), 0.014F, 0.012F,
                            255, 232, 132, alpha * 0.64F, alpha * 0.64F);
                    wrote |= ribbon(buffer, matrix, rel(previous.add(dir.scale(0.018D)), cam),
                            rel(point.add(dir.scale(0.018D)), cam), 0.004F, 0.003F,
                            255, 255, 242, alpha, alpha);
                }
                previous = point;
            }
        }
        return wrote;
    }

    /**
     * Ground burst: expanding shock rings, a large spoke mandala and glyph, layered glows at the
     * impact point, and fading aftermath rings.
     */
    private static boolean strikeImpact(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 target,
            float scale,
            float live,
            float expansion,
            float aftermath,
            float time) {
        boolean wrote = false;
        // Ground features sit 0.09 above the target, and stacked layers rise in small steps so no
        // two flat layers share a plane.
        Vec3 ground = target.add(0.0D, 0.090D, 0.0D);
        double max = scale * 2.55D;
        for (int i = 0; i < 7; i++) {
            // Ring i appears once expansion passes 0.095 * i / 1.35, so ring 6 starts at about
            // 0.42; ring 0 reaches full phase near expansion 0.74, while ring 6 only reaches 1.35
            // - 0.57 = 0.78 by the end.
            float phase = Mth.clamp(expansion * 1.35F - i * 0.095F, 0.0F, 1.0F);
            if (phase <= 0.001F) {
                continue;
            }
            float q = smooth(phase);
            // With scale 6, max is 15.3, so ring 0 grows from about 1.84 to 6.43 blocks and later
            // rings reach further.
            double radius = max * (0.12D + q * (0.30D + i * 0.095D));
            // Rings dim by up to 58 percent as they grow, and outer rings start dimmer, from 0.44
            // for ring 0 down to 0.188 for ring 6.
            float alpha = live * (1.0F - q * 0.58F) * (0.44F - i * 0.042F);
            // The first two rings are pale near-white and the rest a deeper gold, and neighbouring
            // rings turn in opposite directions.
            wrote |= segmentedRing(buffer, matrix, cam, ground.add(0.0D, i * 0.018D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D),
                    radius, 0.028F, 96, time * (0.25D + i * 0.05D) * ((i & 1) == 0 ? 1.0D : -1.0D),
                    255, i < 2 ? 249 : 218, i < 2 ? 214 : 92, alpha, 9, 1);
        }

        // The ground mandala brightens from 0.48 to 1.0 of live over the expansion.
        float mandalaAlpha = live * (0.48F + expansion * 0.52F);
        wrote |= mandalaSpokes(buffer, matrix, cam, ground.add(0.0D, 0.050D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D),
                scale * 1.75D, 32, time * 0.18D, mandalaAlpha * 0.68F);
        wrote |= nestedGlyph(buffer, matrix, cam, ground.add(0.0D, 0.075D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D),
                scale * 1.05D, -time * 0.36D, mandalaAlpha * 0.82F);

        Vec3 impact = rel(target.add(0.0D, scale * 0.22D, 0.0D), cam);
        wrote |= glow(buffer, matrix, impact, scale * (2.40F + expansion * 0.80F), 255, 120, 0, live * 0.030F);
        wrote |= glow(buffer, matrix, impact, scale * (1.35F + expansion * 0.45F), 255, 205, 58, live * 0.078F);
        wrote |= glow(buffer, matrix, impact, scale * (0.68F + expansion * 0.22F), 255, 246, 195, live * 0.170F);

        // Aftermath rings spread outward and fade with 1 - aftermath, reaching zero at progress
        // 0.94.
        if (aftermath > 0.001F) {
            for (int i = 0; i < 3; i++) {
                // With scale 6, ring 2 spreads from 6.9 to 6 * (1.15 + 2.06) = 19.26 blocks.
                double radius = scale * (1.15D + aftermath * (1.10D + i * 0.48D));
                float alpha = live * (1.0F - aftermath) * (0.28F - i * 0.055F);
                wrote |= segmentedRing(buffer, matrix, cam, ground.add(0.0D, 0.120D + i * 0.035D, 0.0D),
                        new Vec3(0.0D, 1.0D, 0.0D), radius, 0.014F, 80, -time * (0.18D + i * 0.05D),
                        255, 231, 135, alpha, 10, 1);
            }
        }
        return wrote;
    }

    /**
     * Radial strokes in the plane of normal, each fading from its inner end to nothing at its tip.
     */
    private static boolean mandalaSpokes(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 center,
            Vec3 normal,
            double radius,
            int spokes,
            double spin,
            float alpha) {
        // Exits before building a basis when the spokes would be invisible.
        if (alpha <= 0.001F) {
            return false;
        }
        Basis basis = basis(normal);
        boolean wrote = false;
        for (int i = 0; i < spokes; i++) {
            double angle = i * Mth.TWO_PI / spokes + spin;
            Vec3 radial = basis.right.scale(Math.cos(angle)).add(basis.up.scale(Math.sin(angle)));
            // Every fourth spoke is long, from 0.16 to 0.96 of the radius, other even spokes run
            // 0.24 to 0.82 and odd ones 0.24 to 0.70; the long spokes are also brighter.
            double inner = radius * (i % 4 == 0 ? 0.16D : 0.24D);
            double outer = radius * (i % 4 == 0 ? 0.96D : i % 2 == 0 ? 0.82D : 0.70D);
            Vec3 a = center.add(radial.scale(inner));
            Vec3 b = center.add(radial.scale(outer));
            float local = alpha * (i % 4 == 0 ? 0.86F : 0.52F);
            // Width tapers from 0.014 to 0.003 and alpha falls to 0 at the outer end.
            wrote |= ribbon(buffer, matrix, rel(a, cam), rel(b, cam), 0.014F, 0.003F,
                    255, 239, 166, local, 0.0F);
        }
        return wrote;
    }

    /**
     * Three concentric octagons, each a closed loop of eight straight ribbons.
     */
    private static boolean nestedGlyph(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 center,
            Vec3 normal,
            double radius,
            double spin,
            float alpha) {
        Basis basis = basis(normal);
        boolean wrote = false;
        int points = 8;
        for (int layer = 0; layer < 3; layer++) {
            // Layers shrink to 1.0, 0.76 and 0.52 of the radius, alternate spin direction and are
            // offset by 0.31 radians each.
            double r = radius * (1.0D - layer * 0.24D);
            double localSpin = spin * (layer % 2 == 0 ? 1.0D : -1.0D) + layer * 0.31D;
            Vec3 previous = null;
            Vec3 first = null;
            for (int i = 0; i < points; i++) {
                double angle = i * Mth.TWO_PI / points + localSpin;
                Vec3 radial = basis.right.scale(Math.cos(angle)).add(basis.up.scale(Math.sin(angle)));
                Vec3 point = center.add(radial.scale(r));
                if (first == null) {
                    first = point;
                }
                if (previous != null) {
                    // Inner layers are thinner (0.010, 0.008, 0.006) and dimmer, and the innermost
                    // is near-white instead of gold.
                    wrote |= ribbon(buffer, matrix, rel(previous, cam), rel(point, cam), 0.010F - layer * 0.002F,
                            0.010F - layer * 0.002F, 255, layer == 2 ? 255 : 229, layer == 2 ? 236 : 132,
                            alpha * (0.76F - layer * 0.12F), alpha * (0.76F - layer * 0.12F));
                }
                previous = point;
            }
            // The closing edge from the eighth point back to the first completes the octagon.
            if (previous != null && first != null) {
                wrote |= ribbon(buffer, matrix, rel(previous, cam), rel(first, cam), 0.010F - layer * 0.002F,
                        0.010F - layer * 0.002F, 255, layer == 2 ? 255 : 229, layer == 2 ? 236 : 132,
                        alpha * (0.76F - layer * 0.12F), alpha * (0.76F - layer * 0.12F));
            }
        }
        return wrote;
    }

    /**
     * A ring of short arcs around center in the plane of normal, each arc drawn as one straight
     * chord ribbon.
     */
    private static boolean segmentedRing(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 center,
            Vec3 normal,
            double radius,
            float width,
            int segments,
            double spin,
            int red,
            int green,
            int blue,
            float alpha,
            int gapEvery,
            int gapSize) {
        // Near-zero alpha, radius or width means nothing visible, so the basis is not even built.
        if (alpha <= 0.001F || radius <= 0.001D || width <= 0.001F) {
            return false;
        }
        Basis basis = basis(normal);
        boolean wrote = false;
        for (int i = 0; i < segments; i++) {
            // Skips segments whose index mod gapEvery is below gapSize; with gapEvery 9 and
            // gapSize 1, indices 0, 9, ..., 90 are dropped, so 96 segments draw 85.
            if (gapEvery > 0 && Math.floorMod(i, gapEvery) < gapSize) {
                continue;
            }
            double a0 = i * Mth.TWO_PI / segments + spin;
            // Each chord covers 0.82 of its slot, leaving a small gap between every pair of
            // neighbours as well.
            double a1 = (i + 0.82D) * Mth.TWO_PI / segments + spin;
            Vec3 p0 = center.add(basis.right.scale(Math.cos(a0) * radius)).add(basis.up.scale(Math.sin(a0) * radius));
            Vec3 p1 = center.add(basis.right.scale(Math.cos(a1) * radius)).add(basis.up.scale(Math.sin(a1) * radius));
            // Brightness ripples between 0.82 and 1.0 around the ring and shifts as spin changes.
            float pulse = 0.82F + 0.18F * Mth.sin(i * 0.57F + (float) spin * 1.25F);
            wrote |= ribbon(buffer, matrix, rel(p0, cam), rel(p1, cam), width, width,
                    red, green, blue, alpha * pulse, alpha * pulse);
        }
        return wrote;
    }

    /**
     * A quadratic Bezier from start, pulled toward control, to end, split into straight ribbons
     * that thin from width toward tipWidth.
     */
    private static boolean curvedRibbon(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 start,
            Vec3 control,
            Vec3 end,
            int segments,
            float width,
            float tipWidth,
            int red,
            int green,
            int blue,
            float alpha) {
        if (alpha <= 0.001F) {
            return false;
        }
        boolean wrote = false;
        Vec3 previous = start;
        for (int i = 1; i <= segments; i++) {
            // t starts at 1/segments, so the first ribbon runs from start to the first curve
            // point.
            float t = (float) i / segments;
            Vec3 point = quadratic(start, control, end, t);
            float taper = 1.0F - t;
            // Widths step down one segment between the two ends of each ribbon; on the last
            // segment taper is 0, so w0 is tipWidth and w1 clamps to tipWidth as well.
            float w0 = tipWidth + (width - tipWidth) * Math.max(0.0F, taper);
            float w1 = tipWidth + (width - tipWidth) * Math.max(0.0F, taper - 1.0F / segments);
            // sin(t * pi) makes segments brightest mid-curve and nearly invisible at the far end,
            // and a segment uses one alpha for both its ends.
            float a = alpha * Mth.sin(t * Mth.PI);
            wrote |= ribbon(buffer, matrix, rel(previous, cam), rel(point, cam), w0, w1, red, green, blue, a, a);
            previous = point;
        }
        return wrote;
    }

    /**
     * (1 - t)^2 a + 2(1 - t)t b + t^2 c, so t 0 gives a and t 1 gives c.
     */
    private static Vec3 quadratic(Vec3 a, Vec3 b, Vec3 c, float t) {
        double u = 1.0D - t;
        return a.scale(u * u).add(b.scale(2.0D * u * t)).add(c.scale(t * t));
    }

    /**
     * A quad from a to b whose width turns toward the camera, built as two triangles with alpha
     * blended from a's end to b's end; positions are camera-relative, so the camera sits at the
     * origin.
     */
    private static boolean ribbon(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 a,
            Vec3 b,
            float widthA,
            float widthB,
            int red,
            int green,
            int blue,
            float alphaA,
            float alphaB) {
        // Drawn if either end has alpha, since alpha is interpolated along the quad.
        if (alphaA <= 0.001F && alphaB <= 0.001F) {
            return false;
        }

        Vec3 dir = b.subtract(a);
        if (dir.lengthSqr() < 1.0E-8D) {
            return false;
        }

        Vec3 midpoint = a.add(b).scale(0.5D);
        // The vector from the midpoint back to the origin points toward the camera.
        Vec3 view = midpoint.scale(-1.0D);
        if (view.lengthSqr() < 1.0E-8D) {
            view = new Vec3(0.0D, 0.0D, 1.0D);
        }

        // Crossing the segment with the view direction gives a sideways vector that makes the quad
        // face the viewer; when the segment points straight at the camera the product vanishes, so
        // world up and then the x axis are the fallbacks.
        Vec3 side = dir.cross(view);
        if (side.lengthSqr() < 1.0E-8D) {
            side = dir.cross(new Vec3(0.0D, 1.0D, 0.0D));
        }
        if (side.lengthSqr() < 1.0E-8D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        side = side.normalize();

        // Widths are half-widths: the quad spans widthA on each side at a and widthB on each side
        // at b.
        Vec3 a0 = a.add(side.scale(widthA));
        Vec3 a1 = a.subtract(side.scale(widthA));
        Vec3 b0 = b.add(side.scale(widthB));
        Vec3 b1 = b.subtract(side.scale(widthB));

        // The triangles a0-a1-b1 and a0-b1-b0 tile the quad along the diagonal from a0 to b1.
        tri(buffer, matrix, a0, a1, b1, red, green, blue, alphaA, alphaA, alphaB);
        tri(buffer, matrix, a0, b1, b0, red, green, blue, alphaA, alphaB, alphaB);
        return true;
    }

    /**
     * The same quad as ribbon, but spread along the given side vector instead of toward the
     * camera, so it stays in a fixed plane.
     */
    private static boolean ribbonFixed(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 a,
            Vec3 b,
            Vec3 side,
            float widthA,
            float widthB,
            int red,
            int green,
            int blue,
            float alphaA,
            float alphaB) {
        if (alphaA <= 0.001F && alphaB <= 0.001F) {
            return false;
        }
        if (a.distanceToSqr(b) < 1.0E-8D || side.lengthSqr() < 1.0E-8D) {
            return false;
        }
        side = side.normalize();
        Vec3 a0 = a.add(side.scale(widthA));
        Vec3 a1 = a.subtract(side.scale(widthA));
        Vec3 b0 = b.add(side.scale(widthB));
        Vec3 b1 = b.subtract(side.scale(widthB));
        tri(buffer, matrix, a0, a1, b1, red, green, blue, alphaA, alphaA, alphaB);
        tri(buffer, matrix, a0, b1, b0, red, green, blue, alphaA, alphaB, alphaB);
        return true;
    }

    /**
     * A diamond billboard of four triangles fanned from center, opaque at the center and
     * transparent at its tips, so additive blending shows a soft spot of light.
     */
    private static boolean glow(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 center,
            float size,
            int red,
            int green,
            int blue,
            float alpha) {
        if (alpha <= 0.001F || size <= 0.001F) {
            return false;
        }
        // The axes come from the direction to the camera at the origin, so the diamond faces the
        // viewer wherever it sits.
        Axes axes = cameraAxes(center);
        Vec3 top = center.add(axes.up.scale(size));
        Vec3 right = center.add(axes.right.scale(size));
        Vec3 bottom = center.subtract(axes.up.scale(size));
        Vec3 left = center.subtract(axes.right.scale(size));
        tri(buffer, matrix, center, top, right, red, green, blue, alpha, 0.0F, 0.0F);
        tri(buffer, matrix, center, right, bottom, red, green, blue, alpha, 0.0F, 0.0F);
        tri(buffer, matrix, center, bottom, left, red, green, blue, alpha, 0.0F, 0.0F);
        tri(buffer, matrix, center, left, top, red, green, blue, alpha, 0.0F, 0.0F);
        return true;
    }

    /**
     * Builds an orthonormal frame around forward; rings and spokes place points at right * cos +
     * up * sin, which lies in the plane across forward.
     */
    private static Basis basis(Vec3 forward) {
        // A zero forward falls back to world up, so the frame is horizontal.
        if (forward.lengthSqr() < 1.0E-8D) {
            forward = new Vec3(0.0D, 1.0D, 0.0D);
        }
        forward = forward.normalize();
        Vec3 right = stablePerpendicular(forward);
        Vec3 up = forward.cross(right);
        if (up.lengthSqr() < 1.0E-8D) {
            up = new Vec3(0.0D, 0.0D, 1.0D);
        }
        return new Basis(forward, right.normalize(), up.normalize());
    }

    /**
     * Returns a unit vector across direction by crossing it with world up, or with the x axis when
     * direction is within about 28 degrees of vertical (|y| above 0.88), where the cross with up
     * would be short and unstable.
     */
    private static Vec3 stablePerpendicular(Vec3 direction) {
        if (direction.lengthSqr() < 1.0E-8D) {
            return new Vec3(1.0D, 0.0D, 0.0D);
        }
        direction = direction.normalize();
        Vec3 reference = Math.abs(direction.y) > 0.88D
                ? new Vec3(1.0D, 0.0D, 0.0D)
                : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 side = direction.cross(reference);
        if (side.lengthSqr() < 1.0E-8D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        return side.normalize();
    }

    /**
     * Right and up vectors across the line from center to the camera, with the same near-vertical
     * switch at |y| above 0.94.
     */
    private static Axes cameraAxes(Vec3 center) {
        Vec3 view = center.scale(-1.0D);
        if (view.lengthSqr() < 1.0E-8D) {
            view = new Vec3(0.0D, 0.0D, 1.0D);
        }
        view = view.normalize();

        Vec3 reference = Math.abs(view.y) > 0.94D
                ? new Vec3(1.0D, 0.0D, 0.0D)
                : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 right = reference.cross(view);
        if (right.lengthSqr() < 1.0E-8D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        right = right.normalize();

        Vec3 up = view.cross(right);
        if (up.lengthSqr() < 1.0E-8D) {
            up = new Vec3(0.0D, 1.0D, 0.0D);
        }
        return new Axes(right, up.normalize());
    }

    /**
     * Turns a world position into the camera-relative space the vertices are written in.
     */
    private static Vec3 rel(Vec3 point, Vec3 cam) {
        return point.subtract(cam);
    }

    /**
     * Writes three vertices that form one triangle in the TRIANGLES buffer.
     */
    private static void tri(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            int red,
            int green,
            int blue,
            float alphaA,
            float alphaB,
            float alphaC) {
        // A triangle whose three vertices all pack to zero alpha is skipped as a whole.
        if ((int) (alphaA * 255.0F) <= 0 && (int) (alphaB * 255.0F) <= 0 && (int) (alphaC * 255.0F) <= 0) {
            return;
        }
        vertex(buffer, matrix, a, red, green, blue, alphaA);
        vertex(buffer, matrix, b, red, green, blue, alphaB);
        vertex(buffer, matrix, c, red, green, blue, alphaC);
    }

    /**
     * Drops the vertex when its position or alpha is not finite; color channels are clamped into 0
     * to 255.
     */
    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 position, int red, int green, int blue, float alpha) {
        if (!Double.isFinite(position.x) || !Double.isFinite(position.y) || !Double.isFinite(position.z) || !Float.isFinite(alpha)) {
            return;
        }
        // Example: an alpha of 0.003 gives 0.765, which truncates to 0, so the vertex is written
        // fully transparent.
        int packedAlpha = Mth.clamp((int) (alpha * 255.0F), 0, 255);
        buffer.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
                .setColor(
                        Mth.clamp(red, 0, 255),
                        Mth.clamp(green, 0, 255),
                        Mth.clamp(blue, 0, 255),
                        packedAlpha);
    }

    /**
     * Smoothstep 3v^2 - 2v^3 after clamping: 0.25 maps to 0.15625, 0.5 to 0.5 and 0.75 to 0.84375,
     * with flat slopes at both ends.
     */
    private static float smooth(float value) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * A queued cast: the payload plus the client time in milliseconds when it arrived.
     */
    private record Cast(ArthurAvalonVfxData payload, long created) {
        private float progress(long now) {
            // Elapsed milliseconds over the duration at 50 ms per tick, with durationTicks below 1
            // counted as 1; for 40 ticks the run lasts 2000 ms, so 500 ms after arrival progress
            // is 0.25, and at 2000 ms it reaches 1 and render removes the cast.
            return (now - created) / (Math.max(1, payload.durationTicks()) * 50.0F);
        }
    }

    /**
     * Unit forward, right and up vectors; right and up are the in-plane axes used to place points
     * around a circle.
     */
    private record Basis(Vec3 forward, Vec3 right, Vec3 up) {
    }

    /**
     * Camera-facing right and up vectors for billboards.
     */
    private record Axes(Vec3 right, Vec3 up) {
    }
}
