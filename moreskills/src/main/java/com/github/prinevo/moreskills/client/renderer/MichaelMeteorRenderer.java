/*
 * Draws the meteor entity as additive-blended, untextured triangles: a pulsing star core at the
 * entity's origin and a spiralling, tapering trail pointing opposite its motion. render turns
 * tickCount plus the partial tick into one smooth time value and passes it to renderStarCore and
 * then renderTrail. Each of these builds its own orthonormal basis from the delta movement, sets
 * blend, cull and shader state, fills a TRIANGLES buffer through star, disk and ribbon (all of
 * which emit vertices through tri), draws it, and restores the state. isBigMeteor scales sizes,
 * trail length and segment count.
 */
package com.github.prinevo.moreskills.client.renderer;

import com.github.prinevo.moreskills.entity.michael.MichaelMeteorEntity;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class MichaelMeteorRenderer extends EntityRenderer<MichaelMeteorEntity> {
    public MichaelMeteorRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero shadow radius means no ground shadow is drawn under the effect.
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(
            MichaelMeteorEntity entity,
            float yaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        // Example: tickCount 10 with partialTick 0.5 gives 10.5, so the pulse and swirl move
        // smoothly between ticks instead of jumping once per tick.
        float renderTime = entity.tickCount + partialTick;

        // Each pass sets and restores its own GL state, so this order only decides which geometry
        // is submitted first.
        renderStarCore(entity, poseStack, renderTime);
        renderTrail(entity, poseStack, renderTime);

        super.render(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
    }

    private void renderStarCore(MichaelMeteorEntity entity, PoseStack poseStack, float renderTime) {
        Vec3 motion = entity.getDeltaMovement();
        // A squared speed under 1e-4 (speed under 0.01) counts as stationary, and the core then
        // faces straight down.
        Vec3 forward = motion.lengthSqr() < 1.0E-4 ? new Vec3(0.0D, -1.0D, 0.0D) : motion.normalize();
        // When forward is within about 23 degrees of vertical (|y| > 0.92), X is used as the
        // helper so the cross product below keeps a usable length.
        Vec3 up = Math.abs(forward.y) > 0.92D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 right = forward.cross(up);
        if (right.lengthSqr() < 1.0E-4) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        right = right.normalize();
        // right, local and forward now form the basis that orients every star and the disk.
        Vec3 local = right.cross(forward).normalize();

        float coreSize = entity.isBigMeteor() ? 54.0F : 3.2F;
        // The pulse swings between 0.76 and 1.00 with a period of about 22.4 ticks (2π / 0.28).
        float pulse = 0.88F + 0.12F * Mth.sin(renderTime * 0.28F);

        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE adds each layer's colour onto what is already there, so overlapping
        // stars brighten rather than cover each other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Culling is off because the triangle windings here are mixed, and both faces must show.
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        var matrix = poseStack.last().pose();
        // The position-colour vertex format matches the position-colour shader set above.
        var builder = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

        Vec3 origin = Vec3.ZERO;

        // Bright purple-white star core.
        star(builder, matrix, origin, right, local, forward, coreSize * 1.6F * pulse, 255, 132, 255, 0.98F);
        star(builder, matrix, origin, right, local, forward, coreSize * 1.02F * pulse, 255, 188, 255, 0.95F);
        // The third, bluer layer is pushed 18% of the core size along forward, so it sits slightly
        // ahead of the other two.
        star(builder, matrix, origin.add(forward.scale(coreSize * 0.18D)), right, local, forward, coreSize * 0.72F * pulse, 136, 156, 255, 0.90F);

        // Faint glow disc at the star's centre.
        disk(builder, matrix, origin, right, local, coreSize * 0.42D, 255, 176, 255, 0.40F, 48);

        // buildOrThrow throws IllegalStateException when no vertex was added, for example if tri
        // skipped every triangle, so an empty frame simply draws nothing.
        try {
            BufferUploader.drawWithShader(builder.buildOrThrow());
        } catch (IllegalStateException ignored) {
        }

        // Restoring culling and the default blend function keeps the additive state from leaking
        // into later renderers.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    private void renderTrail(MichaelMeteorEntity entity, PoseStack poseStack, float renderTime) {
        Vec3 motion = entity.getDeltaMovement();
        // A stationary meteor has no direction to trail along, so no trail is drawn.
        if (motion.lengthSqr() < 1.0E-4) {
            return;
        }

        Vec3 backward = motion.normalize().scale(-1.0D);
        Vec3 up = Math.abs(backward.y) > 0.92D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 right = backward.cross(up);
        // This fallback uses a 1e-3 threshold, where the core's uses 1e-4.
        if (right.lengthSqr() < 1.0E-3) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        right = right.normalize();
        Vec3 local = right.cross(backward).normalize();

        float radius = entity.isBigMeteor() ? 38.0F : 5.0F;
        float length = entity.isBigMeteor() ? 980.0F : 300.0F;

        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        var matrix = poseStack.last().pose();
        var builder = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

        // Each segment emits four triangles, plus six more on every seventh segment.
        int segments = entity.isBigMeteor() ? 124 : 68;

        for (int segment = 0; segment < segments; segment++) {
            // t0 and t1 are the segment's start and end fractions along the trail. For example,
            // segment 0 of 68 spans 0 to 1/68.
            float t0 = segment / (float) segments;
            float t1 = (segment + 1) / (float) segments;
            // The phase advances 0.44 rad per segment and 0.1 rad per tick, so the spiral turns
            // along the trail and rotates over time.
            double swirl0 = renderTime * 0.100D + segment * 0.440D;
            double swirl1 = renderTime * 0.100D + (segment + 1) * 0.440D;

            // Both widths use t0 and taper linearly to zero at the tail. For a small meteor
            // (radius 5) at t0 = 0, width0 is 0.7 and width1 is 0.35.
            float width0 = radius * (1.0F - t0) * 0.14F;
            float width1 = radius * (1.0F - t0) * 0.07F;
            // Each point sits length*t along the trail axis and circles it at radius*(1 - t)*0.24,
            // giving a helix that closes onto the axis at the tail (1.2 blocks out at the head of
            // a small meteor).
            Vec3 p0 = backward.scale(length * t0)
                    .add(right.scale(Math.cos(swirl0) * radius * (1.0F - t0) * 0.24F))
                    .add(local.scale(Math.sin(swirl0) * radius * (1.0F - t0) * 0.24F));
            Vec3 p1 = backward.scale(length * t1)
                    .add(right.scale(Math.cos(swirl1) * radius * (1.0F - t1) * 0.24F))
                    .add(local.scale(Math.sin(swirl1) * radius * (1.0F - t1) * 0.24F));

            // Opacity fades linearly from 0.88 (0.96 for a big meteor) at the head to near zero at
            // the tail.
            float alpha = (1.0F - t0) * (entity.isBigMeteor() ? 0.96F : 0.88F);

            // Two crossed ribbons, one widened along right and one along local, keep the trail
            // visible from any viewing angle.
            ribbon(builder, matrix, p0, p1, right, width0, 255, 124, 255, alpha * 0.94F);
            ribbon(builder, matrix, p0, p1, local, width1, 128, 156, 255, alpha * 0.92F);

            // On segments 0, 7, 14 and so on, a small sparkle star is placed at the segment
            // midpoint, facing the direction of travel.
            if (segment % 7 == 0) {
                Vec3 center = p0.lerp(p1, 0.5D);
                star(builder, matrix, center, right, local, backward.scale(-1.0D),
                        radius * (0.08F + (1.0F - t0) * 0.12F),
                        255, 184, 255, alpha * 0.42F);
            }
        }

        try {
            BufferUploader.drawWithShader(builder.buildOrThrow());
        } catch (IllegalStateException ignored) {
        }

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Builds a flat triangle fan of radius radius in the axis1/axis2 plane around center, with one
     * triangle per segment; a segment count of zero or less emits nothing.
     */
    private static void disk(
            BufferBuilder builder,
            Matrix4f matrix,
            Vec3 center,
            Vec3 axis1,
            Vec3 axis2,
            double radius,
            int red,
            int green,
            int blue,
            float alpha,
            int segments
    ) {
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2.0D * i / segments;
            double a1 = Math.PI * 2.0D * (i + 1) / segments;
            Vec3 p0 = center.add(axis1.scale(Math.cos(a0) * radius)).add(axis2.scale(Math.sin(a0) * radius));
            Vec3 p1 = center.add(axis1.scale(Math.cos(a1) * radius)).add(axis2.scale(Math.sin(a1) * radius));
            tri(builder, matrix, center, p0, p1, red, green, blue, alpha);
        }
    }

    /**
     * Emits four long spikes along ±right and ±up plus a faint diamond at 28% alpha. Each spike
     * joins its tip, a short point 90 degrees round, and a point pushed along forward for depth.
     * With radius 10, tips reach 13.5, short points 2.6, the depth point 2.2 and the diamond
     * corners 5.8.
     */
    private static void star(
            BufferBuilder builder,
            Matrix4f matrix,
            Vec3 center,
            Vec3 right,
            Vec3 up,
            Vec3 forward,
            float radius,
            int red,
            int green,
            int blue,
            float alpha
    ) {
        Vec3 longX = right.scale(radius * 1.35D);
        Vec3 longY = up.scale(radius * 1.35D);
        Vec3 shortX = right.scale(radius * 0.26D);
        Vec3 shortY = up.scale(radius * 0.26D);
        Vec3 depth = forward.scale(radius * 0.22D);

        tri(builder, matrix, center.add(longY), center.add(shortX), center.add(depth), red, green, blue, alpha);
        tri(builder, matrix, center.add(longX), center.add(shortY.scale(-1.0D)), center.add(depth), red, green, blue, alpha);
        tri(builder, matrix, center.add(longY.scale(-1.0D)), center.add(shortX.scale(-1.0D)), center.add(depth), red, green, blue, alpha);
        tri(builder, matrix, center.add(longX.scale(-1.0D)), center.add(shortY), center.add(depth), red, green, blue, alpha);

        tri(builder, matrix, center.add(up.scale(radius * 0.58D)), center.add(right.scale(radius * 0.58D)), center.add(up.scale(-radius * 0.58D)), red, green, blue, alpha * 0.28F);
        tri(builder, matrix, center.add(up.scale(-radius * 0.58D)), center.add(right.scale(-radius * 0.58D)), center.add(up.scale(radius * 0.58D)), red, green, blue, alpha * 0.28F);
    }

    /**
     * Widens segment p0–p1 by ±width along side into a quad made of two triangles; side is
     * normalised first, so width alone sets the size.
     */
    private static void ribbon(
            BufferBuilder builder,
            Matrix4f matrix,
            Vec3 p0,
            Vec3 p1,
            Vec3 side,
            float width,
            int red,
            int green,
            int blue,
            float alpha
    ) {
        Vec3 offset = side.normalize().scale(width);
        tri(builder, matrix, p0.add(offset), p1.add(offset), p1.subtract(offset), red, green, blue, alpha);
        tri(builder, matrix, p1.subtract(offset), p0.subtract(offset), p0.add(offset), red, green, blue, alpha);
    }

    /**
     * Alpha is mapped to 0–255 and clamped, and fully transparent triangles are skipped so no
     * vertices are spent on them. For example, 0.5 becomes 127, while 0.003 becomes 0 and is
     * dropped.
     */
    private static void tri(
            BufferBuilder builder,
            Matrix4f matrix,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            int red,
            int green,
            int blue,
            float alpha
    ) {
        int alphaInt = Mth.clamp((int) (alpha * 255.0F), 0, 255);
        if (alphaInt <= 0) {
            return;
        }
        builder.addVertex(matrix, (float) a.x, (float) a.y, (float) a.z).setColor(red, green, blue, alphaInt);
        builder.addVertex(matrix, (float) b.x, (float) b.y, (float) b.z).setColor(red, green, blue, alphaInt);
        builder.addVertex(matrix, (float) c.x, (float) c.y, (float) c.z).setColor(red, green, blue, alphaInt);
    }

    /**
     * Mixes the seed with xor-shifts and two multiplies, then keeps the low 24 bits divided by
     * 2^24, giving a value in [0, 1).
     */
    private static double hash(long seed) {
        seed ^= seed >>> 33;
        seed *= -49064778989728563L;
        seed ^= seed >>> 33;
        seed *= -4265267296055464877L;
        seed ^= seed >>> 33;
        return (seed & 0xFFFFFFL) / 16777216.0D;
    }

    /**
     * Returning true disables frustum culling, so the effect is still drawn when the entity itself
     * is off-screen but its trail, up to 980 blocks long, is in view.
     */
    @Override
    public boolean shouldRender(MichaelMeteorEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        return true;
    }

    /**
     * The geometry here uses the position-colour shader and samples no texture, so this value only
     * satisfies the abstract method.
     */
    @Override
    public ResourceLocation getTextureLocation(MichaelMeteorEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
