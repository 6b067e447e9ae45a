/*
 * Draws two client-side effects: a swarm of tapered tubes streaming from one point toward another,
 * and a dark ground stain with rising smoke over a circular area. The spawn methods add instances
 * to two static, size-capped lists. A listener, registered once by init, runs at either of two
 * render stages. It drops expired instances and writes every live effect into one triangle batch
 * with camera-relative vertices, which it then draws. Ages are measured in wall-clock
 * milliseconds, with life given in 50 ms units. All randomness comes from a seeded hash, so each
 * frame rebuilds identical shapes for the same seed.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public final class SatellaVfxClient {
    /**
     * Live tendril swarms, oldest first; spawnTendrils trims this to 32 entries and render removes
     * expired ones while iterating.
     */
    private static final List<TendrilSwarm> TENDRILS = new ArrayList<>();
    /**
     * Live ground effects, oldest first; spawnSpread caps this at 4 entries.
     */
    private static final List<BlackMiasma> MIASMAS = new ArrayList<>();
    private static boolean initialized;

    private SatellaVfxClient() {
    }

    /**
     * The flag makes repeated calls harmless, so the render listener is added to the event bus
     * only once.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(SatellaVfxClient::render);
    }

    public static void spawnHand(double x, double y, double z, int entityId, int life, boolean mastered, long seed) {
    }

    /**
     * Ignores the request when no world or player exists, or when the midpoint of the two ends is
     * over 380 blocks from the player. Count is clamped to 1..10 (1..14 when mastered), so a
     * mastered count of 20 stores 14. Life is raised to at least 18 ticks. An id of -1 keeps that
     * end fixed at the given position.
     */
    public static void spawnTendrils(Vec3 from, Vec3 to, int casterId, int finisherId, int count, int life, boolean mastered, long seed) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return;
        Vec3 center = from.add(to).scale(0.5D);
        if (minecraft.player.distanceToSqr(center.x, center.y, center.z) > 380.0D * 380.0D) return;
        TENDRILS.add(new TendrilSwarm(from, to, casterId, finisherId, Mth.clamp(count, 1, mastered ? 14 : 10), Math.max(18, life), mastered, seed, Util.getMillis()));
        while (TENDRILS.size() > 32) TENDRILS.remove(0);
    }

    /**
     * Convenience form with both ids set to -1, so both ends stay at the given positions for the
     * whole life.
     */
    public static void spawnTendrils(Vec3 from, Vec3 to, int count, int life, boolean mastered, long seed) {
        spawnTendrils(from, to, -1, -1, count, life, mastered, seed);
    }

    /**
     * Skips centers farther than 440 blocks from the player, clamps radius to 1..25 blocks and
     * raises life to at least 20 ticks before queuing.
     */
    public static void spawnSpread(Vec3 center, float radius, int life, boolean mastered, long seed) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return;
        if (minecraft.player.distanceToSqr(center.x, center.y, center.z) > 440.0D * 440.0D) return;
        MIASMAS.add(new BlackMiasma(minecraft.level, center, Mth.clamp(radius, 1.0F, 25.0F), Math.max(20, life), mastered, seed, Util.getMillis()));
        while (MIASMAS.size() > 4) MIASMAS.remove(0);
    }

    private static void render(RenderLevelStageEvent event) {
        // Only the two listed stages draw; every other stage returns before any GL state is
        // touched.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS && event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Without a world, queued effects are discarded so they do not reappear when a later world
        // loads.
        if (minecraft.level == null || minecraft.player == null) {
            TENDRILS.clear();
            MIASMAS.clear();
            return;
        }
        long now = Util.getMillis();
        PoseStack poseStack = event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        Matrix4f matrix = poseStack.last().pose();
        // Depth testing stays on so terrain hides the effects, but depth writes are off so
        // overlapping translucent layers don't cut into each other. Culling is off because quads
        // are emitted with mixed winding.
        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // Colour uses ordinary alpha blending, while the destination alpha channel is replaced by
        // the source alpha.
        RenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
        // One buffer collects every effect this frame. Miasmas are written before tendrils, so
        // tendrils land on top in draw order.
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        boolean wrote = false;
        Iterator<BlackMiasma> miasmaIterator = MIASMAS.iterator();
        while (miasmaIterator.hasNext()) {
            BlackMiasma miasma = miasmaIterator.next();
            if (miasma.dead(now)) {
                miasmaIterator.remove();
                continue;
            }
            wrote |= miasma.render(buffer, matrix, cam, now);
        }
        Iterator<TendrilSwarm> tendrilIterator = TENDRILS.iterator();
        while (tendrilIterator.hasNext()) {
            TendrilSwarm tendrils = tendrilIterator.next();
            if (tendrils.shouldRemove(minecraft, now)) {
                tendrilIterator.remove();
                continue;
            }
            wrote |= tendrils.render(buffer, matrix, cam, now);
        }
        // Building is skipped when nothing was written, since buildOrThrow fails on an empty
        // buffer.
        if (wrote) BufferUploader.drawWithShader(buffer.buildOrThrow());
        // Restores depth writes, culling and blending to their defaults so later rendering is
        // unaffected.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * One cast of tendrils between a caster and a finisher; positions are recomputed every frame
     * from entities when they exist, else from the stored fallbacks.
     */
    private static final class TendrilSwarm {
        private final Vec3 fallbackFrom;
        private final Vec3 fallbackTo;
        private final int casterId;
        private final int finisherId;
        private final int count;
        private final int life;
        private final boolean mastered;
        private final long seed;
        private final long created;
        /**
         * Time the finisher was first seen missing or dead, or -1 while it is present; this lets
         * shouldRemove require a continuous absence.
         */
        private long finisherGoneSince = -1L;

        private TendrilSwarm(Vec3 fallbackFrom, Vec3 fallbackTo, int casterId, int finisherId, int count, int life, boolean mastered, long seed, long created) {
            this.fallbackFrom = fallbackFrom;
            this.fallbackTo = fallbackTo;
            this.casterId = casterId;
            this.finisherId = finisherId;
            this.count = count;
            this.life = life;
            this.mastered = mastered;
            this.seed = seed;
            this.created = created;
        }

        /**
         * Life is in 50 ms units, so a life of 40 expires after 2000 ms.
         */
        private boolean dead(long now) {
            return now - created > life * 50L;
        }

        /**
         * Beyond normal expiry, a swarm with a finisher id is removed once that entity has been
         * missing or dead for 1000 ms straight. Seeing it alive again resets the timer.
         */
        private boolean shouldRemove(Minecraft minecraft, long now) {
            if (dead(now)) return true;
            if (finisherId == -1 || minecraft.level == null) return false;
            Entity finisher = minecraft.level.getEntity(finisherId);
            boolean gone = finisher == null || !finisher.isAlive();
            if (!gone) {
                finisherGoneSince = -1L;
                return false;
            }
            if (finisherGoneSince < 0L) finisherGoneSince = now;
            return now - finisherGoneSince >= 1000L;
        }

        private boolean targetDead(Minecraft minecraft) {
            Entity finisher = minecraft.level == null || finisherId == -1 ? null : minecraft.level.getEntity(finisherId);
            return finisherId != -1 && (finisher == null || !finisher.isAlive());
        }

        /**
         * Opacity envelope: emerge rises over the first 7.5% of life and fade falls over the last
         * 18%. For a life of 40 (2000 ms), at 100 ms lifeT is 0.05 and emerge is smooth(0.667) ≈
         * 0.74. Fading starts at 1640 ms.
         */
        private boolean render(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, long now) {
            Minecraft minecraft = Minecraft.getInstance();
            double age = now - created;
            float lifeT = Mth.clamp((float) (age / (life * 50.0D)), 0.0F, 1.0F);
            float emerge = smooth(Mth.clamp(lifeT / 0.075F, 0.0F, 1.0F));
            float fade = 1.0F - smooth(Mth.clamp((lifeT - 0.82F) / 0.18F, 0.0F, 1.0F));
            float global = emerge * fade;
            if (global <= 0.002F) return false;
            Vec3 from = resolveCaster(minecraft, fallbackFrom, casterId);
            Vec3 to = resolveTarget(minecraft, fallbackTo, finisherId);
            // Ends closer than 0.1 blocks give no usable direction, so nothing is drawn.
            if (from.distanceToSqr(to) < 0.01D) return false;
            // Frame with forward along caster-to-finisher, used to place lanes sideways and stream
            // heights upward.
            Basis basis = basis(to.subtract(from), new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D));
            boolean wrote = false;
            // Mastered swarms draw at least 10 tubes and others at least 5, even when the stored
            // count is lower.
            int tendrils = mastered ? Math.max(count, 10) : Math.max(count, 5);
            double width = mastered ? 14.0D : 10.2D;
            double back = mastered ? 9.4D : 7.2D;
            for (int i = 0; i < tendrils; i++) {
                float rnd = hash(seed, i * 97L + 11L);
                // Per-tube growth from 0 to 1. Scaling emerge by 1.72 lets tubes finish growing
                // before emerge does, and the hash term staggers them. With emerge 0.5 and rnd 0.5
                // the input is 0.815.
                float arm = smooth(Mth.clamp(emerge * 1.72F - rnd * 0.09F, 0.0F, 1.0F));
                if (arm <= 0.001F) continue;
                // Spreads tubes evenly across the width, centred on the axis. With 10 tubes and
                // width 14 the spacing is 14/9 ≈ 1.56, so lanes run from -7.0 to +7.0.
                double lane = (i - (tendrils - 1) * 0.5D) * (width / Math.max(1.0D, tendrils - 1.0D));
                // Heights cycle through five values by index, so neighbouring tubes sit at
                // different heights.
                double streamHeight = switch (i % 5) {
                    case 0 -> mastered ? 2.6D : 1.8D;
                    case 1 -> mastered ? 0.4D : 0.2D;
                    case 2 -> mastered ? 3.7D : 2.6D;
                    case 3 -> mastered ? -0.2D : -0.1D;
                    default -> mastered ? 1.7D : 1.1D;
                };
                // Each tube starts behind the caster by the back distance plus up to 2.1 blocks,
                // offset to its lane and height.
                Vec3 start = from.subtract(basis.forward.scale(back + rnd * 2.1D)).add(basis.right.scale(lane)).add(basis.up.scale(streamHeight));
                // End control point near the target, with lanes squeezed to 16% width so the tubes
                // converge.
                Vec3 rootControl = to.add(basis.right.scale(lane * 0.16D)).add(basis.up.scale(streamHeight * 0.1D + (rnd - 0.5D) * 1.1D));
                // Midway control at 46% of the span. Its arch height peaks when arm is 0.5 and
                // flattens as growth completes.
                Vec3 middleControl = from.lerp(to, 0.46D).add(basis.right.scale(lane * 0.54D)).add(basis.up.scale(streamHeight + Math.sin(arm * Math.PI) * (mastered ? 3.2D : 2.3D)));
                // Time-driven side wobble; it vanishes at arm 0 and at arm 1 through the
                // sin(arm·π) factor.
                double sway = Math.sin(age * 0.0068D + rnd * 8.0D) * Math.sin(arm * Math.PI);
                // The tip sits at parameter arm on the quadratic path. The three trail points
                // sample earlier parameters, so start, trail1, trail2, trail3 and tip run from
                // back to front and act as the tube's control points.
                Vec3 tip = curve(start, middleControl, rootControl, arm).add(basis.right.scale(sway * 0.32D));
                Vec3 trail1 = curve(start, middleControl, rootControl, Math.max(0.0D, arm - 0.33D)).add(basis.right.scale(sway * 0.26D));
                Vec3 trail2 = curve(start, middleControl, rootControl, Math.max(0.0D, arm - 0.20D)).add(basis.right.scale(sway * 0.48D));
                Vec3 trail3 = curve(start, middleControl, rootControl, Math.max(0.0D, arm - 0.09D)).add(basis.right.scale(sway * 0.62D));
                double radius = (mastered ? 0.84D : 0.66D) + rnd * 0.14D;
                // Tube opacity reaches full once arm passes about 0.59, scaled by the envelope and
                // a per-tube factor of 0.78..1.0.
                float alpha = global * Mth.clamp(arm * 1.7F, 0.0F, 1.0F) * (0.78F + rnd * 0.22F);
                wrote |= renderTendril(buffer, matrix, cam, start, trail1, trail2, trail3, tip, radius, alpha, i);
            }
            return wrote;
        }

        /**
         * Uses a point at 64% of the entity's height; targets below use 62%.
         */
        private static Vec3 resolveCaster(Minecraft minecraft, Vec3 fallback, int id) {
            Entity entity = minecraft.level != null && id != -1 ? minecraft.level.getEntity(id) : null;
            return entity != null ? entity.getPosition(1.0F).add(0.0D, entity.getBbHeight() * 0.64D, 0.0D) : fallback;
        }

        private static Vec3 resolveTarget(Minecraft minecraft, Vec3 fallback, int id) {
            Entity entity = minecraft.level != null && id != -1 ? minecraft.level.getEntity(id) : null;
            return entity != null ? entity.getPosition(1.0F).add(0.0D, entity.getBbHeight() * 0.62D, 0.0D) : fallback;
        }
    }

    /**
     * A ground stain within one world. The level is kept so each frame can find the ground surface
     * under every patch.
     */
    private record BlackMiasma(ClientLevel level, Vec3 center, float radius, int life, boolean mastered, long seed, long created) {
        private boolean dead(long now) {
            return now - created > life * 50L;
        }

        /**
         * Emerges over the first 22% of life and fades over the last 8%. The radius grows from 5%
         * to 100% of its full size with emerge.
         */
        private boolean render(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, long now) {
            double age = now - created;
            float lifeT = Mth.clamp((float) (age / (life * 50.0D)), 0.0F, 1.0F);
            float emerge = smooth(Mth.clamp(lifeT / 0.22F, 0.0F, 1.0F));
            float fade = 1.0F - smooth(Mth.clamp((lifeT - 0.92F) / 0.08F, 0.0F, 1.0F));
            float global = emerge * fade;
            if (global <= 0.002F) return false;
            double currentRadius = radius * (0.05D + 0.95D * emerge);
            // Radius is at least 1, so this only skips the first frames, where emerge is near 0
            // and the radius is 0.05.
            if (currentRadius <= 0.05D) return false;
            boolean wrote = false;
            int rings = mastered ? 22 : 18;
            int perRing = mastered ? 92 : 74;
            // Concentric rings of ground patches, with more patches on outer rings. With perRing
            // 74 and 18 rings, ring 0 holds 44 patches and ring 17 holds 94. The floor of 20
            // applies only to small perRing values.
            for (int ring = 0; ring < rings; ring++) {
                double f = (ring + 0.5D) / rings;
                double ringDistance = currentRadius * f;
                int count = Math.max(20, (int) (perRing * (0.58D + f * 0.72D)));
                for (int i = 0; i < count; i++) {
                    // Salts differ by ring and index, so every patch gets its own stable random
                    // value.
                    float rnd = hash(seed, ring * 1000L + i * 41L);
                    double angle = Math.PI * 2.0D * i / count + rnd * 0.08D;
                    double distance = ringDistance * (0.94D + rnd * 0.1D);
                    double x = center.x + Math.cos(angle) * distance;
                    double z = center.z + Math.sin(angle) * distance;
                    double y = sampleSurfaceY(x, z, center.y);
                    // 0 at the centre and about 1 at the rim; it lowers opacity toward the edge,
                    // which is then clamped to 0.13..0.55.
                    double edgeFade = distance / Math.max(currentRadius, 0.001D);
                    double size = 0.72D + rnd * 1.05D + currentRadius * 0.010D;
                    float alpha = global * (float) Mth.clamp(0.48D - edgeFade * 0.12D + rnd * 0.11D, 0.13D, 0.55D);
                    wrote |= surfacePatch(buffer, matrix, cam, new Vec3(x, y + 0.012D, z), size, size * (0.78D + rnd * 0.20D), alpha);
                    // Every third patch, by ring plus index, gains a smaller overlapping patch
                    // with its own hashed offset to break up the pattern.
                    if ((i + ring) % 3 == 0) {
                        float rnd2 = hash(seed, ring * 3100L + i * 89L);
                        double ox = (rnd2 - 0.5D) * size * 0.50D;
                        double oz = (hash(seed, ring * 4100L + i * 97L) - 0.5D) * size * 0.50D;
                        wrote |= surfacePatch(buffer, matrix, cam, new Vec3(x + ox, y + 0.018D, z + oz), size * 0.62D, size * 0.52D, alpha * 0.72F);
                    }
                }
            }
            // Smoke columns spread across the disc. Taking the square root of a uniform value
            // makes them evenly dense by area rather than crowding the centre.
            int smokeColumns = mastered ? 78 : 58;
            for (int i = 0; i < smokeColumns; i++) {
                float rnd = hash(seed, 50000L + i);
                double angle = rnd * Math.PI * 2.0D;
                double distance = currentRadius * Math.sqrt(hash(seed, 51000L + i));
                double x = center.x + Math.cos(angle) * distance;
                double z = center.z + Math.sin(angle) * distance;
                double y = sampleSurfaceY(x, z, center.y);
                double edgeFade = distance / Math.max(currentRadius, 0.001D);
                double width = 0.42D + rnd * 0.95D;
                // Columns grow taller as the effect emerges, by up to 4.8 blocks on top of their
                // random base height.
                double height = 1.5D + rnd * 2.5D + emerge * 4.8D;
                float alpha = global * (float) Mth.clamp(0.30D - edgeFade * 0.10D + rnd * 0.08D, 0.10D, 0.34D);
                // Wraps every 1000 ms from 0 to 1.2, lifting the base by up to 0.3 blocks in a
                // repeating loop.
                double rise = (age * 0.0012D) % 1.2D;
                Vec3 base = new Vec3(x, y + 0.020D + rise * 0.25D, z);
                wrote |= smokeBillboard(buffer, matrix, cam, base, width, height, alpha);
                // A narrower, shorter second billboard slightly offset upward gives each column
                // layered depth.
                wrote |= smokeBillboard(buffer, matrix, cam, base.add(0.08D, height * 0.22D, -0.08D), width * 0.74D, height * 0.78D, alpha * 0.75F);
            }
            return wrote;
        }

        // Scans downward from above the hint for the first solid block with air on top.
        private double sampleSurfaceY(double x, double z, double hintY) {
            int ix = Mth.floor(x);
            int iz = Mth.floor(z);
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // Searches 14 blocks above down to 18 below the hint. On a hit it returns the top face
            // plus 0.005; otherwise it falls back to just above the hint height.
            int startY = Mth.floor(hintY) + 14;
            int endY = Mth.floor(hintY) - 18;
            for (int y = startY; y >= endY; y--) {
                pos.set(ix, y, iz);
                BlockState state = level.getBlockState(pos);
                if (!state.isAir() && level.getBlockState(pos.above()).isAir()) return y + 1.005D;
            }
            return hintY + 0.005D;
        }
    }

    /**
     * Fixes the tube at 38 segments with a taper exponent of 1.18.
     */
    private static boolean renderTendril(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, Vec3 p4, double radius, float alpha, int index) {
        return renderSmoothTendrilTube(buffer, matrix, cam, p0, p1, p2, p3, p4, radius, alpha, 38, 1.18D);
    }

    /**
     * Samples segments+1 points along the five-point curve, with the radius shrinking to zero at
     * the tip. Then draws a 10-sided outer shell and an inner core at 82% radius in a second
     * colour.
     */
    private static boolean renderSmoothTendrilTube(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, Vec3 p4, double radius, float alpha, int segments, double thinExponent) {
        Vec3[] points = new Vec3[segments + 1];
        double[] radii = new double[segments + 1];
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            points[i] = quintic(p0, p1, p2, p3, p4, t);
            radii[i] = tendrilRadius(radius, t, thinExponent);
        }
        return renderTube(buffer, matrix, cam, points, radii, alpha, 10, 104, 0, 144, 9, 0, 22, 0.82D);
    }

    /**
     * The radius falls as (1−t)^exponent; at t = 0.5 with exponent 1.18 the factor is about 0.441,
     * so 0.66 becomes 0.29. At t = 1 it is zero.
     */
    private static double tendrilRadius(double radius, double t, double thinExponent) {
        double taper = Math.pow(Math.max(0.0D, 1.0D - t), thinExponent);
        return radius * taper;
    }

    /**
     * Draws two shells on the same path: the outer at full radius with alpha 0.80, then the core
     * at coreScale with alpha 0.99.
     */
    private static boolean renderTube(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3[] points, double[] radii, float alpha, int sides, int outlineR, int outlineG, int outlineB, int coreR, int coreG, int coreB, double coreScale) {
        boolean wrote = false;
        wrote |= tubeSurface(buffer, matrix, cam, points, radii, sides, outlineR, outlineG, outlineB, alpha * 0.80F, 1.0D);
        wrote |= tubeSurface(buffer, matrix, cam, points, radii, sides, coreR, coreG, coreB, alpha * 0.99F, coreScale);
        return wrote;
    }

    /**
     * Builds one cross-section frame for the whole tube from the end-to-end chord and the view
     * toward its midpoint. Every ring shares that orientation, then ring pairs are joined by
     * quads. Parts near the camera shrink and fade so the view is not filled.
     */
    private static boolean tubeSurface(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3[] points, double[] radii, int sides, int r, int g, int b, float alpha, double scale) {
        if (points.length < 2) return false;
        Vec3 forward = points[points.length - 1].subtract(points[0]);
        // The chord falls back to the first segment when the tube ends near where it began.
        if (forward.lengthSqr() < 0.0001D) forward = points[1].subtract(points[0]);
        if (forward.lengthSqr() < 0.0001D) return false;
        forward = forward.normalize();
        Vec3 view = cam.subtract(points[points.length / 2]);
        // Being perpendicular to both chord and view direction, the rings mostly face the camera.
        Vec3 right = forward.cross(view);
        if (right.lengthSqr() < 0.0001D) right = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() < 0.0001D) right = new Vec3(1.0D, 0.0D, 0.0D);
        right = right.normalize();
        Vec3 up = right.cross(forward);
        if (up.lengthSqr() < 0.0001D) up = new Vec3(0.0D, 1.0D, 0.0D);
        up = up.normalize();
        Vec3[][] rings = new Vec3[points.length][sides];
        for (int i = 0; i < points.length; i++) {
            double cameraDistance = Math.sqrt(points[i].distanceToSqr(cam));
            double nearFade = 1.0D;
            // Below 0.72 blocks the radius factor is 0.55, and it rises to 1.0 at 3.25 blocks. At
            // 2.0 blocks nearFade ≈ 0.51, giving a factor of about 0.78.
            if (cameraDistance < 0.72D) nearFade = 0.0D;
            else if (cameraDistance < 3.25D) nearFade = Mth.clamp((cameraDistance - 0.72D) / (3.25D - 0.72D), 0.0D, 1.0D);
            double currentRadius = radii[i] * scale * (0.55D + nearFade * 0.45D);
            for (int s = 0; s < sides; s++) {
                double angle = Math.PI * 2.0D * s / sides;
                rings[i][s] = points[i].add(right.scale(Math.cos(angle) * currentRadius)).add(up.scale(Math.sin(angle) * currentRadius));
            }
        }
        boolean wrote = false;
        for (int i = 0; i < points.length - 1; i++) {
            float segmentAlpha = alpha;
            double d0 = Math.sqrt(points[i].distanceToSqr(cam));
            double d1 = Math.sqrt(points[i + 1].distanceToSqr(cam));
            double nearest = Math.min(d0, d1);
            // Segments with either end within 0.72 blocks of the camera are skipped, and those
            // within 3.25 blocks fade out linearly.
            if (nearest < 0.72D) continue;
            if (nearest < 3.25D) segmentAlpha *= (float) Mth.clamp((nearest - 0.72D) / (3.25D - 0.72D), 0.0D, 1.0D);
            for (int s = 0; s < sides; s++) {
                // Wraps the last side back to side 0 to close the tube.
                int ns = (s + 1) % sides;
                wrote |= quad(buffer, matrix, cam, rings[i][s], rings[i][ns], rings[i + 1][ns], rings[i + 1][s], r, g, b, segmentAlpha);
            }
        }
        return wrote;
    }

    /**
     * Flat black horizontal rectangle with half-extents sideX and sideZ around the centre.
     */
    private static boolean surfacePatch(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, double sideX, double sideZ, float alpha) {
        Vec3 a = center.add(-sideX, 0.0D, -sideZ);
        Vec3 b = center.add(sideX, 0.0D, -sideZ);
        Vec3 c = center.add(sideX, 0.0D, sideZ);
        Vec3 d = center.add(-sideX, 0.0D, sideZ);
        return quad(buffer, matrix, cam, a, b, c, d, 0, 0, 0, alpha);
    }

    /**
     * Upright smoke shape turned toward the camera around the vertical axis only, and narrowed to
     * 72% width at the top. A second quad at right angles, narrower and 92% as tall, keeps it
     * visible from the side.
     */
    private static boolean smokeBillboard(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 base, double width, double height, float alpha) {
        Vec3 toCam = new Vec3(cam.x - base.x, 0.0D, cam.z - base.z);
        // A camera directly above or below the base has no horizontal direction, so a fixed axis
        // is used.
        if (toCam.lengthSqr() < 0.0001D) toCam = new Vec3(1.0D, 0.0D, 0.0D);
        else toCam = toCam.normalize();
        Vec3 side = new Vec3(-toCam.z, 0.0D, toCam.x).normalize().scale(width * 0.5D);
        Vec3 side2 = new Vec3(side.z, 0.0D, -side.x).normalize().scale(width * 0.35D);
        Vec3 up = new Vec3(0.0D, height, 0.0D);
        boolean wrote = false;
        wrote |= quad(buffer, matrix, cam, base.subtract(side), base.add(side), base.add(side.scale(0.72D)).add(up), base.subtract(side.scale(0.72D)).add(up), 0, 0, 0, alpha);
        wrote |= quad(buffer, matrix, cam, base.subtract(side2), base.add(side2), base.add(side2.scale(0.72D)).add(up.scale(0.92D)), base.subtract(side2.scale(0.72D)).add(up.scale(0.92D)), 0, 0, 0, alpha * 0.82F);
        return wrote;
    }

    /**
     * Quadratic Bézier by repeated interpolation: t = 0 gives from, t = 1 gives to, and control
     * pulls the middle.
     */
    private static Vec3 curve(Vec3 from, Vec3 control, Vec3 to, double t) {
        return from.lerp(control, t).lerp(control.lerp(to, t), t);
    }

    /**
     * Reduces five points by repeated interpolation to one point on their Bézier curve; t = 0
     * gives p0 and t = 1 gives p4.
     */
    private static Vec3 quintic(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, Vec3 p4, double t) {
        Vec3 a = p0.lerp(p1, t);
        Vec3 b = p1.lerp(p2, t);
        Vec3 c = p2.lerp(p3, t);
        Vec3 d = p3.lerp(p4, t);
        Vec3 ab = a.lerp(b, t);
        Vec3 bc = b.lerp(c, t);
        Vec3 cd = c.lerp(d, t);
        return ab.lerp(bc, t).lerp(bc.lerp(cd, t), t);
    }

    /**
     * Builds an orthonormal frame. It removes forward's share from rawRight, falls back to a cross
     * product when they are parallel, then flips up to agree with rawUp. For forward (0,0,1),
     * right is (1,0,0) and right × forward is (0,−1,0), so it is flipped to (0,1,0).
     */
    private static Basis basis(Vec3 rawForward, Vec3 rawRight, Vec3 rawUp) {
        Vec3 forward = rawForward.lengthSqr() < 0.001D ? new Vec3(0.0D, 0.0D, 1.0D) : rawForward.normalize();
        Vec3 right = rawRight.subtract(forward.scale(rawRight.dot(forward)));
        if (right.lengthSqr() < 0.001D) {
            Vec3 up = Math.abs(forward.y) > 0.92D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
            right = forward.cross(up);
        }
        if (right.lengthSqr() < 0.001D) right = new Vec3(1.0D, 0.0D, 0.0D);
        right = right.normalize();
        Vec3 up = right.cross(forward);
        if (up.dot(rawUp) < 0.0D) up = up.scale(-1.0D);
        if (up.lengthSqr() < 0.001D) up = rawUp;
        if (up.lengthSqr() < 0.001D) up = new Vec3(0.0D, 1.0D, 0.0D);
        return new Basis(forward, right, up.normalize());
    }

    private static boolean beam(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, double radius, int r, int g, int b, float alpha) {
        Vec3 dir = end.subtract(start);
        if (dir.lengthSqr() < 0.0001D) return false;
        dir = dir.normalize();
        Vec3 temp = Math.abs(dir.y) > 0.92D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 side = dir.cross(temp);
        if (side.lengthSqr() < 0.0001D) side = new Vec3(1.0D, 0.0D, 0.0D);
        side = side.normalize().scale(radius);
        Vec3 side2 = dir.cross(side);
        if (side2.lengthSqr() < 0.0001D) side2 = new Vec3(0.0D, 1.0D, 0.0D);
        side2 = side2.normalize().scale(radius * 0.72D);
        boolean wrote = false;
        wrote |= quad(buffer, matrix, cam, start.add(side), end.add(side.scale(0.3D)), end.subtract(side.scale(0.3D)), start.subtract(side), r, g, b, alpha);
        wrote |= quad(buffer, matrix, cam, start.add(side2), end.add(side2.scale(0.3D)), end.subtract(side2.scale(0.3D)), start.subtract(side2), Math.min(255, r + 34), g, Math.min(255, b + 40), alpha * 0.70F);
        return wrote;
    }

    /**
     * The buffer is in triangle mode, so the quad becomes two triangles, a-b-c and a-c-d. Alpha is
     * converted to 0..255, and a quad with alpha below 1/255 (for example 0.003) is dropped
     * without writing anything.
     */
    private static boolean quad(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int r, int g, int bl, float alpha) {
        int ia = Mth.clamp((int) (alpha * 255.0F), 0, 255);
        if (ia <= 0) return false;
        vertex(buffer, matrix, cam, a, r, g, bl, ia);
        vertex(buffer, matrix, cam, b, r, g, bl, ia);
        vertex(buffer, matrix, cam, c, r, g, bl, ia);
        vertex(buffer, matrix, cam, a, r, g, bl, ia);
        vertex(buffer, matrix, cam, c, r, g, bl, ia);
        vertex(buffer, matrix, cam, d, r, g, bl, ia);
        return true;
    }

    /**
     * Positions are stored relative to the camera; subtracting before the float cast keeps
     * precision at large world coordinates.
     */
    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 pos, int r, int g, int b, int a) {
        buffer.addVertex(matrix, (float) (pos.x - cam.x), (float) (pos.y - cam.y), (float) (pos.z - cam.z))
                .setColor(Mth.clamp(r, 0, 255), Mth.clamp(g, 0, 255), Mth.clamp(b, 0, 255), a);
    }

    /**
     * Smoothstep 3v² − 2v³ on a clamped input: 0.25 gives 0.156, 0.5 gives 0.5, and the slope is
     * zero at both ends.
     */
    private static float smooth(float value) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Deterministic bit mixing of seed and salt. The top 24 bits are scaled to a float from 0 to 1
     * inclusive, so the same pair always gives the same value across frames.
     */
    private static float hash(long seed, long salt) {
        long x = seed + salt * 0x9E3779B97F4A7C15L;
        x ^= x >>> 30;
        x *= 0xBF58476D1CE4E5B9L;
        x ^= x >>> 27;
        x *= 0x94D049BB133111EBL;
        x ^= x >>> 31;
        return ((x >>> 40) & 0xFFFFFFL) / 16777215.0F;
    }

    /**
     * Orthonormal frame from basis: forward, right and up unit vectors.
     */
    private record Basis(Vec3 forward, Vec3 right, Vec3 up) {
    }
}
