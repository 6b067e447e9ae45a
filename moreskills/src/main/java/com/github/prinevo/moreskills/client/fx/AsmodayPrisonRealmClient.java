/*
 * Draws a client-side "prison" effect made of layered translucent cubes, glyph grids, beams and
 * planes around an entity or a fixed point. play() stores one PrisonFx per effect id in ACTIVE,
 * and calls init() first so the two event listeners exist. clientTick ages every entry once per
 * tick and drops it after its duration. renderLevel then collects all live effects into one shared
 * triangle buffer and draws it in a single call. Each effect breaks its layers down through
 * renderBeam and quad into pairs of triangles, whose vertices vertex writes relative to the
 * camera.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

public final class AsmodayPrisonRealmClient {
    /**
     * Keyed by effect id, so a second play() with the same id replaces the old effect and restarts
     * its age at zero. A ConcurrentHashMap's iterators do not throw
     * ConcurrentModificationException if entries are added while tick or render is walking the
     * map.
     */
    private static final Map<Integer, PrisonFx> ACTIVE = new ConcurrentHashMap<>();

    /**
     * Set on the first init(). Registering the listeners twice would age each effect twice per
     * tick and draw it twice per frame.
     */
    private static boolean initialized;

    private AsmodayPrisonRealmClient() {
    }

    /**
     * Idempotent, so play() can call it on every use and register the listeners only once.
     */
    public static void init() {
        if (initialized) {
            return;
        }

        initialized = true;
        NeoForge.EVENT_BUS.addListener(AsmodayPrisonRealmClient::clientTick);
        NeoForge.EVENT_BUS.addListener(AsmodayPrisonRealmClient::renderLevel);
    }

    /**
     * The center is kept only as a fallback for when the target entity cannot be found on the
     * client. Duration is counted in client ticks. Phase picks the size animation in render: 0
     * grows, 1 shrinks and keeps a minimum fade, 2 pulses, and any other value keeps the base
     * size.
     */
    public static void play(int id, int ownerId, int targetId, double centerX, double centerY, double centerZ,
                            double size, int duration, int seed, int phase, boolean mastered) {
        init();
        ACTIVE.put(id, new PrisonFx(ownerId, targetId, new Vec3(centerX, centerY, centerZ), size, duration, seed,
                phase, mastered));
    }

    private static void clientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, every effect is dropped, so none survives into the next world that
        // loads.
        if (mc.level == null) {
            ACTIVE.clear();
            return;
        }

        // An explicit iterator is used so entries can be removed while the map is being walked.
        Iterator<Map.Entry<Integer, PrisonFx>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            PrisonFx fx = iterator.next().getValue();
            // Age rises before the check. With duration 40, the entry is removed on the tick its
            // age reaches 41. Until then render sees t up to just under 41, which the fade already
            // brings to zero.
            fx.age++;
            if (fx.age > fx.duration) {
                iterator.remove();
            }
        }
    }

    private static void renderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages each frame. Drawing only at AFTER_PARTICLES stops the
        // same geometry from being emitted more than once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || ACTIVE.isEmpty()) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 cam = camera.getPosition();
        // vertex subtracts the camera position from every point, so this matrix is applied to
        // offsets from the camera, not to world coordinates.
        Matrix4f matrix = poseStack.last().pose();
        // Fraction of the current tick. It smooths both the effect's age and the target's
        // interpolated position between ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // Translucent blending is turned on. Culling is off because the quads are wound in mixed
        // directions and must show from both sides. Depth writes are off so the overlapping
        // translucent layers do not hide each other. All three are set back after the draw.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // One buffer is shared by every active effect, so all of them are drawn in one upload.
        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.POSITION_COLOR
        );

        // buildOrThrow throws on an empty buffer. The draw therefore only happens if at least one
        // quad was actually written, for example not when every effect has faded to zero alpha.
        boolean wrote = false;
        for (PrisonFx fx : ACTIVE.values()) {
            wrote |= fx.render(buffer, matrix, cam, partial);
        }

        if (wrote) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        // These are reset to fixed values (depth writes on, culling on, blending off), not to
        // whatever state existed before this method ran.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Holds the fixed parameters of one effect plus its age. Only clientTick advances the age;
     * render reads it.
     */
    private static final class PrisonFx {
        private final int ownerId;
        private final int targetId;
        /**
         * Used as the center only when the target entity is missing from the client level.
         */
        private final Vec3 fallbackCenter;
        private final double size;
        private final int duration;
        private final int seed;
        private final int phase;
        private final boolean mastered;

        /**
         * Whole ticks lived so far. render adds the partial tick to this to get smooth time.
         */
        private int age;

        private PrisonFx(int ownerId, int targetId, Vec3 fallbackCenter, double size, int duration, int seed,
                         int phase, boolean mastered) {
            this.ownerId = ownerId;
            this.targetId = targetId;
            this.fallbackCenter = fallbackCenter;
            this.size = size;
            this.duration = duration;
            this.seed = seed;
            this.phase = phase;
            this.mastered = mastered;
        }

        /**
         * Turns age into a 0..1 progress value, a fade-in, and a phase-dependent fade-out. It
         * multiplies these into one alpha, then draws every layer around the resolved center.
         * Example: duration 100, phase 0, t = 95 gives progress 0.95, appear 1, fade clamp(5/10) =
         * 0.5, so alpha 0.5. The result is true if any triangle was written.
         */
        private boolean render(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, float partial) {
            float t = age + partial;
            // Clamped to at least 1, so a duration of zero or less does not divide by zero.
            float life = Math.max(1.0F, duration);
            float progress = Mth.clamp(t / life, 0.0F, 1.0F);
            // Fades in over the first 6 ticks; for example t = 3 gives 0.5.
            float appear = Mth.clamp(t / 6.0F, 0.0F, 1.0F);
            // Phase 1 fades over the last 35 ticks but never drops below 0.12 until the entry is
            // removed. Other phases fade to zero over the last 10 ticks.
            float fade = phase == 1
                    ? Mth.clamp((life - t) / 35.0F, 0.12F, 1.0F)
                    : Mth.clamp((life - t) / 10.0F, 0.0F, 1.0F);
            float alpha = appear * fade;
            // An effect that is effectively invisible skips all geometry and reports nothing
            // written.
            if (alpha <= 0.002F) {
                return false;
            }

            Minecraft mc = Minecraft.getInstance();
            Vec3 center = resolveTarget(mc, partial);
            // Swings between -0.04 and +0.04. The seed shifts its starting phase, so effects with
            // different seeds do not pulse in step.
            double pulse = Math.sin(t * 0.12D + seed * 0.001D) * 0.04D;
            double currentSize = size;
            // Scale factors by phase: phase 0 goes from 0.45 to 1.20 of the size, phase 1 shrinks
            // from 1.25 to 0.80, and phase 2 stays between 0.81 and 0.89.
            if (phase == 0) {
                currentSize = size * (0.45D + progress * 0.75D);
            } else if (phase == 1) {
                currentSize = size * (1.25D - Mth.clamp(progress * 0.45F, 0.0F, 0.45F));
            } else if (phase == 2) {
                currentSize = size * (0.85D + pulse);
            }

            // All layers share one basis, so they turn together as a single rigid structure.
            Basis basis = basis(center, t);
            boolean wrote = false;

            wrote |= renderMassiveOuterCube(buffer, matrix, cam, center, basis, currentSize, alpha);
            // The inner cube is 62% of the outer size and slightly less opaque.
            wrote |= renderInnerSentenceCube(buffer, matrix, cam, center, basis, currentSize * 0.62D, alpha * 0.92F);
            wrote |= renderGlyphWalls(buffer, matrix, cam, center, basis, currentSize, alpha, t);
            wrote |= renderCoordinateChains(buffer, matrix, cam, center, basis, currentSize, alpha, t);
            wrote |= renderClosingPlanes(buffer, matrix, cam, center, basis, currentSize, alpha, progress);

            // The inward beams are only added in phases 1 and 2.
            if (phase == 1 || phase == 2) {
                wrote |= renderSpatialImplosion(buffer, matrix, cam, center, basis, currentSize, alpha, t);
            }

            return wrote;
        }

        /**
         * Interpolates the target between its last and current tick positions, raised to 52% of
         * its bounding-box height so the prison sits around the middle of its body.
         */
        private Vec3 resolveTarget(Minecraft mc, float partial) {
            if (mc.level == null) {
                return fallbackCenter;
            }

            Entity target = mc.level.getEntity(targetId);
            if (target == null) {
                return fallbackCenter;
            }

            double x = net.minecraft.util.Mth.lerp(partial, target.xOld, target.getX());
            double y = net.minecraft.util.Mth.lerp(partial, target.yOld, target.getY()) + target.getBbHeight() * 0.52D;
            double z = net.minecraft.util.Mth.lerp(partial, target.zOld, target.getZ());
            return new Vec3(x, y, z);
        }

        /**
         * Forward turns about the vertical axis at 0.015 rad per tick (a full turn in about 419
         * ticks), tilted up by the fixed 0.10 before normalizing. That tilt keeps forward away
         * from straight up, so the cross product with Y stays near unit length and the fallback
         * only matters if the tilt changes. Right and up are then spun around forward, more slowly
         * in phase 1. spunUp is rebuilt with a cross product so the three axes stay orthogonal.
         */
        private Basis basis(Vec3 center, float t) {
            Vec3 forward = new Vec3(Math.sin(t * 0.015D), 0.10D, Math.cos(t * 0.015D)).normalize();
            Vec3 right = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
            if (right.lengthSqr() < 0.001D) {
                right = new Vec3(1.0D, 0.0D, 0.0D);
            }
            right = right.normalize();
            Vec3 up = right.cross(forward).normalize();
            double spin = phase == 1 ? t * 0.018D : t * 0.030D;
            double c = Math.cos(spin);
            double s = Math.sin(spin);
            Vec3 spunRight = right.scale(c).add(up.scale(s)).normalize();
            Vec3 spunUp = spunRight.cross(forward).normalize();
            return new Basis(forward, spunRight, spunUp);
        }

        /**
         * A dark translucent box at 16% alpha, plus three wire shells at 1.0, 1.035 and 1.1 times
         * the size. Each outer shell is thinner, fainter and differently colored than the one
         * inside it.
         */
        private boolean renderMassiveOuterCube(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center,
                                               Basis basis, double size, float alpha) {
            boolean wrote = false;
            wrote |= renderCubeFaces(buffer, matrix, cam, center, basis, size, alpha * 0.16F, 42, 0, 8);
            wrote |= renderWireCube(buffer, matrix, cam, center, basis, size, size * 0.010D, alpha, 255, 18, 10);
            wrote |= renderWireCube(buffer, matrix, cam, center, basis, size * 1.035D, size * 0.005D, alpha * 0.48F, 255, 90, 30);
            wrote |= renderWireCube(buffer, matrix, cam, center, basis, size * 1.100D, size * 0.003D, alpha * 0.28F, 140, 0, 10);
            return wrote;
        }

        private boolean renderInnerSentenceCube(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center,
                                                Basis basis, double size, float alpha) {
            boolean wrote = false;
            wrote |= renderCubeFaces(buffer, matrix, cam, center, basis, size, alpha * 0.28F, 72, 0, 10);
            wrote |= renderWireCube(buffer, matrix, cam, center, basis, size, size * 0.018D, alpha, 255, 24, 16);
            wrote |= renderWireCube(buffer, matrix, cam, center, basis, size * 0.820D, size * 0.010D, alpha * 0.65F, 255, 120, 55);
            return wrote;
        }

        /**
         * Places a 3 by 3 grid of glyphs on each of the six cube faces, 54 in all. The matching
         * rights and ups entries keep each glyph's axes in the plane of its face. Grid spacing is
         * 0.20 of the size and each glyph reaches 0.10 either side, so glyphs extend to 0.30 from
         * the face center, inside the 0.5 half-width.
         */
        private boolean renderGlyphWalls(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, Basis basis,
                                         double size, float alpha, float t) {
            boolean wrote = false;
            double half = size * 0.5D;
            double glyphSize = size * 0.100D;
            Vec3[] normals = {
                    basis.forward,
                    basis.forward.scale(-1.0D),
                    basis.right,
                    basis.right.scale(-1.0D),
                    basis.up,
                    basis.up.scale(-1.0D)
            };
            Vec3[] rights = {
                    basis.right,
                    basis.right.scale(-1.0D),
                    basis.forward.scale(-1.0D),
                    basis.forward,
                    basis.right,
                    basis.right
            };
            Vec3[] ups = {
                    basis.up,
                    basis.up,
                    basis.up,
                    basis.up,
                    basis.forward.scale(-1.0D),
                    basis.forward
            };

            for (int face = 0; face < 6; face++) {
                // The faces are pushed out by 0.012 so glyphs sit just outside the cube's face
                // quads, not exactly in their plane.
                Vec3 faceCenter = center.add(normals[face].scale(half + 0.012D));
                for (int ix = -1; ix <= 1; ix++) {
                    for (int iy = -1; iy <= 1; iy++) {
                        // Each glyph bobs along its face normal by up to 0.8% of the size. It is
                        // offset by face and grid cell so neighbouring glyphs do not move in
                        // unison.
                        double wave = Math.sin(t * 0.080D + face * 1.7D + ix * 0.8D + iy * 1.3D) * size * 0.008D;
                        Vec3 p = faceCenter
                                .add(rights[face].scale(ix * size * 0.20D))
                                .add(ups[face].scale(iy * size * 0.20D))
                                .add(normals[face].scale(wave));
                        // The index only chooses a diagonal by parity. Negative values work too:
                        // for face 0, ix -1, iy -1 the index is -20, which is even.
                        wrote |= renderGlyph(buffer, matrix, cam, p, rights[face], ups[face], glyphSize,
                                alpha * 0.88F, face + ix * 7 + iy * 13);
                    }
                }
            }

            return wrote;
        }

        /**
         * Draws 12 beams turning at 0.018 rad per tick. Each starts on a circle of radius half at
         * the back face and ends on a circle scaled to 0.64 at the front face, so the chains lean
         * inward. Each beam is drawn as a thin bright core over a wide dim halo.
         */
        private boolean renderCoordinateChains(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, Basis basis,
                                               double size, float alpha, float t) {
            boolean wrote = false;
            double half = size * 0.5D;

            for (int i = 0; i < 12; i++) {
                double a = Math.PI * 2.0D * i / 12.0D + t * 0.018D;
                Vec3 edge = basis.right.scale(Math.cos(a) * half)
                        .add(basis.up.scale(Math.sin(a) * half));
                Vec3 p0 = center.add(edge).subtract(basis.forward.scale(half));
                Vec3 p1 = center.add(edge.scale(0.64D)).add(basis.forward.scale(half));
                wrote |= renderBeam(buffer, matrix, cam, p0, p1, size * 0.0040D, alpha * 0.56F, true, 255, 30, 18);
                wrote |= renderBeam(buffer, matrix, cam, p0, p1, size * 0.0180D, alpha * 0.14F, false, 130, 0, 14);
            }

            return wrote;
        }

        /**
         * Four planes slide inward as progress grows, from the cube's half-width to 18% of it. For
         * example, size 10 at progress 0.5 gives close = 5 × (1 − 0.41) = 2.95. Two planes face
         * along forward and two along right; none face along up.
         */
        private boolean renderClosingPlanes(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, Basis basis,
                                            double size, float alpha, float progress) {
            boolean wrote = false;
            double half = size * 0.5D;
            double close = half * (1.0D - Mth.clamp(progress, 0.0F, 1.0F) * 0.82D);
            wrote |= renderPlane(buffer, matrix, cam, center.add(basis.forward.scale(close)), basis.right, basis.up, size, alpha * 0.12F);
            wrote |= renderPlane(buffer, matrix, cam, center.subtract(basis.forward.scale(close)), basis.right, basis.up, size, alpha * 0.12F);
            wrote |= renderPlane(buffer, matrix, cam, center.add(basis.right.scale(close)), basis.forward, basis.up, size, alpha * 0.10F);
            wrote |= renderPlane(buffer, matrix, cam, center.subtract(basis.right.scale(close)), basis.forward, basis.up, size, alpha * 0.10F);
            return wrote;
        }

        /**
         * Draws 18 radial beams in the right-up plane, rotating at 0.06 rad per tick. Each runs
         * from 0.88 of the size, outside the cube's 0.5 half-width, in to 0.12, so it tapers
         * toward the center.
         */
        private boolean renderSpatialImplosion(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, Basis basis,
                                               double size, float alpha, float t) {
            boolean wrote = false;
            for (int i = 0; i < 18; i++) {
                double a = Math.PI * 2.0D * i / 18.0D + t * 0.060D;
                Vec3 dir = basis.right.scale(Math.cos(a))
                        .add(basis.up.scale(Math.sin(a)))
                        .normalize();
                Vec3 p0 = center.add(dir.scale(size * 0.88D));
                Vec3 p1 = center.add(dir.scale(size * 0.12D));
                wrote |= renderBeam(buffer, matrix, cam, p0, p1, size * 0.012D, alpha * 0.82F, true, 255, 20, 12);
            }
            return wrote;
        }

        /**
         * A square outline with corners at plus or minus size along right and up, so each side is
         * twice the size. It also has a plus sign whose arms reach 0.38 of that, and one diagonal
         * picked by the parity of index. Line width is 4.5% of the glyph size.
         */
        private boolean renderGlyph(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, Vec3 right, Vec3 up,
                                    double size, float alpha, int index) {
            double outer = size;
            double inner = size * 0.38D;
            double w = size * 0.045D;
            Vec3 a = center.add(right.scale(-outer)).add(up.scale(outer));
            Vec3 b = center.add(right.scale(outer)).add(up.scale(outer));
            Vec3 c = center.add(right.scale(outer)).add(up.scale(-outer));
            Vec3 d = center.add(right.scale(-outer)).add(up.scale(-outer));

            boolean wrote = false;
            wrote |= renderBeam(buffer, matrix, cam, a, b, w, alpha, true, 255, 44, 22);
            wrote |= renderBeam(buffer, matrix, cam, b, c, w, alpha, true, 255, 44, 22);
            wrote |= renderBeam(buffer, matrix, cam, c, d, w, alpha, true, 255, 44, 22);
            wrote |= renderBeam(buffer, matrix, cam, d, a, w, alpha, true, 255, 44, 22);
            wrote |= renderBeam(buffer, matrix, cam, center.add(right.scale(-inner)), center.add(right.scale(inner)), w * 0.65D, alpha, true, 255, 90, 48);
            wrote |= renderBeam(buffer, matrix, cam, center.add(up.scale(-inner)), center.add(up.scale(inner)), w * 0.65D, alpha, true, 255, 90, 48);

            if ((index & 1) == 0) {
                wrote |= renderBeam(buffer, matrix, cam, a, c, w * 0.45D, alpha * 0.58F, true, 255, 24, 14);
            } else {
                wrote |= renderBeam(buffer, matrix, cam, b, d, w * 0.45D, alpha * 0.58F, true, 255, 24, 14);
            }

            return wrote;
        }

        /**
         * The half-width is 0.46 of the size, a little inside the cube's 0.5. The color is a fixed
         * dark red; only alpha varies.
         */
        private boolean renderPlane(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, Vec3 right, Vec3 up,
                                    double size, float alpha) {
            double s = size * 0.46D;
            Vec3 a = center.add(right.scale(-s)).add(up.scale(s));
            Vec3 b = center.add(right.scale(s)).add(up.scale(s));
            Vec3 c = center.add(right.scale(s)).add(up.scale(-s));
            Vec3 d = center.add(right.scale(-s)).add(up.scale(-s));
            return quad(buffer, matrix, cam, a, b, c, d, 90, 0, 12, alpha);
        }

        /**
         * The eight corners are named by sign along right, up and forward in that order, with 0
         * for minus and 1 for plus. The faces are drawn in the order +forward, −forward, −right,
         * +right, +up, −up, each with a slightly different tint of the base color so faces stay
         * distinct without lighting. Math.max stops the darkened channels going below 4 or 2.
         */
        private boolean renderCubeFaces(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, Basis basis,
                                        double size, float alpha, int rColor, int gColor, int bColor) {
            double s = size * 0.5D;
            Vec3 f = basis.forward.scale(s);
            Vec3 r = basis.right.scale(s);
            Vec3 u = basis.up.scale(s);

            Vec3 p000 = center.subtract(r).subtract(u).subtract(f);
            Vec3 p001 = center.subtract(r).subtract(u).add(f);
            Vec3 p010 = center.subtract(r).add(u).subtract(f);
            Vec3 p011 = center.subtract(r).add(u).add(f);
            Vec3 p100 = center.add(r).subtract(u).subtract(f);
            Vec3 p101 = center.add(r).subtract(u).add(f);
            Vec3 p110 = center.add(r).add(u).subtract(f);
            Vec3 p111 = center.add(r).add(u).add(f);

            boolean wrote = false;
            wrote |= quad(buffer, matrix, cam, p001, p101, p111, p011, rColor + 18, gColor, bColor + 4, alpha);
            wrote |= quad(buffer, matrix, cam, p100, p000, p010, p110, Math.max(4, rColor - 20), gColor, bColor, alpha);
            wrote |= quad(buffer, matrix, cam, p000, p001, p011, p010, rColor, gColor, bColor, alpha);
            wrote |= quad(buffer, matrix, cam, p101, p100, p110, p111, rColor + 8, gColor, bColor + 2, alpha);
            wrote |= quad(buffer, matrix, cam, p010, p011, p111, p110, rColor + 28, gColor, bColor + 8, alpha);
            wrote |= quad(buffer, matrix, cam, p000, p100, p101, p001, Math.max(4, rColor - 28), gColor, Math.max(2, bColor - 3), alpha);
            return wrote;
        }

        /**
         * Draws the 12 cube edges: four along forward, then four along up, then four along right.
         * The corner naming matches renderCubeFaces.
         */
        private boolean renderWireCube(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, Basis basis,
                                       double size, double width, float alpha, int rColor, int gColor, int bColor) {
            double s = size * 0.5D;
            Vec3 f = basis.forward.scale(s);
            Vec3 r = basis.right.scale(s);
            Vec3 u = basis.up.scale(s);

            Vec3 p000 = center.subtract(r).subtract(u).subtract(f);
            Vec3 p001 = center.subtract(r).subtract(u).add(f);
            Vec3 p010 = center.subtract(r).add(u).subtract(f);
            Vec3 p011 = center.subtract(r).add(u).add(f);
            Vec3 p100 = center.add(r).subtract(u).subtract(f);
            Vec3 p101 = center.add(r).subtract(u).add(f);
            Vec3 p110 = center.add(r).add(u).subtract(f);
            Vec3 p111 = center.add(r).add(u).add(f);

            boolean wrote = false;
            wrote |= edge(buffer, matrix, cam, p000, p001, width, alpha, rColor, gColor, bColor);
            wrote |= edge(buffer, matrix, cam, p010, p011, width, alpha, rColor, gColor, bColor);
            wrote |= edge(buffer, matrix, cam, p100, p101, width, alpha, rColor, gColor, bColor);
            wrote |= edge(buffer, matrix, cam, p110, p111, width, alpha, rColor, gColor, bColor);
            wrote |= edge(buffer, matrix, cam, p000, p010, width, alpha, rColor, gColor, bColor);
            wrote |= edge(buffer, matrix, cam, p001, p011, width, alpha, rColor, gColor, bColor);
            wrote |= edge(buffer, matrix, cam, p100, p110, width, alpha, rColor, gColor, bColor);
            wrote |= edge(buffer, matrix, cam, p101, p111, width, alpha, rColor, gColor, bColor);
            wrote |= edge(buffer, matrix, cam, p000, p100, width, alpha, rColor, gColor, bColor);
            wrote |= edge(buffer, matrix, cam, p001, p101, width, alpha, rColor, gColor, bColor);
            wrote |= edge(buffer, matrix, cam, p010, p110, width, alpha, rColor, gColor, bColor);
            wrote |= edge(buffer, matrix, cam, p011, p111, width, alpha, rColor, gColor, bColor);
            return wrote;
        }

        /**
         * A halo 4.2 times wider at 24% alpha is written first, and the core second. With depth
         * writes off, the core is blended over the halo.
         */
        private boolean edge(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b, double width, float alpha,
                             int rColor, int gColor, int bColor) {
            boolean wrote = renderBeam(buffer, matrix, cam, a, b, width * 4.2D, alpha * 0.24F, false, 120, 0, 10);
            wrote |= renderBeam(buffer, matrix, cam, a, b, width, alpha, true, rColor, gColor, bColor);
            return wrote;
        }

        /**
         * Draws a line as two crossed ribbons so it still has visible width when one ribbon is
         * seen edge-on. Each ribbon tapers to 34% of its width at the end point. Segments shorter
         * than about 0.032 blocks (squared length below 0.001) are skipped. A core beam adds a
         * fixed bright second ribbon at 76% alpha. A non-core beam dims its main ribbon to 80% and
         * adds a dark second ribbon at 62%.
         */
        private boolean renderBeam(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, double width,
                                   float alpha, boolean core, int rColor, int gColor, int bColor) {
            Vec3 dir = end.subtract(start);
            if (dir.lengthSqr() < 0.001D) {
                return false;
            }

            dir = dir.normalize();
            // A reference axis of X is used when the beam is nearly vertical, so the cross product
            // with the beam direction does not collapse toward zero.
            Vec3 ref = Math.abs(dir.y) > 0.92D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
            Vec3 side = dir.cross(ref);
            if (side.lengthSqr() < 0.001D) {
                side = new Vec3(1.0D, 0.0D, 0.0D);
            }
            side = side.normalize().scale(width);

            // dir and the unit side are perpendicular, so this is normally nonzero.
            Vec3 side2 = dir.cross(side.normalize());
            if (side2.lengthSqr() < 0.001D) {
                side2 = new Vec3(0.0D, 1.0D, 0.0D);
            }
            // The second ribbon is 72% as wide as the first.
            side2 = side2.normalize().scale(width * 0.72D);

            if (core) {
                boolean wrote = quad(buffer, matrix, cam, start.add(side), end.add(side.scale(0.34D)),
                        end.subtract(side.scale(0.34D)), start.subtract(side), rColor, gColor, bColor, alpha);
                wrote |= quad(buffer, matrix, cam, start.add(side2), end.add(side2.scale(0.34D)),
                        end.subtract(side2.scale(0.34D)), start.subtract(side2), 255, 92, 54, alpha * 0.76F);
                return wrote;
            }

            boolean wrote = quad(buffer, matrix, cam, start.add(side), end.add(side.scale(0.34D)),
                    end.subtract(side.scale(0.34D)), start.subtract(side), rColor, gColor, bColor, alpha * 0.80F);
            wrote |= quad(buffer, matrix, cam, start.add(side2), end.add(side2.scale(0.34D)),
                    end.subtract(side2.scale(0.34D)), start.subtract(side2), 32, 0, 12, alpha * 0.62F);
            return wrote;
        }

        /**
         * Converts alpha to a 0..255 byte. Because it truncates, any alpha below 1/255 gives 0 and
         * the quad is skipped. The buffer is in TRIANGLES mode, so the quad is written as
         * triangles a-b-c and a-c-d. The four points must therefore be given in order around the
         * edge.
         */
        private boolean quad(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int r, int g, int bColor, float alpha) {
            int ia = Mth.clamp((int) (alpha * 255.0F), 0, 255);
            if (ia <= 0) {
                return false;
            }

            vertex(buffer, matrix, cam, a, r, g, bColor, ia);
            vertex(buffer, matrix, cam, b, r, g, bColor, ia);
            vertex(buffer, matrix, cam, c, r, g, bColor, ia);

            vertex(buffer, matrix, cam, a, r, g, bColor, ia);
            vertex(buffer, matrix, cam, c, r, g, bColor, ia);
            vertex(buffer, matrix, cam, d, r, g, bColor, ia);
            return true;
        }

        /**
         * The camera position is subtracted in double precision before casting to float, so large
         * world coordinates do not lose precision in the vertex data.
         */
        private void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 p, int r, int g, int b, int a) {
            buffer.addVertex(matrix, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                    .setColor(r, g, b, a);
        }

        /**
         * The three orthonormal axes shared by every layer of one effect for one frame.
         */
        private record Basis(Vec3 forward, Vec3 right, Vec3 up) {
        }
    }
}
