/*
 * Draws the coordinate entity as a mob model scaled up 200 times and lit at full brightness
 * regardless of the world light around it. The body pass uses a translucent emissive render type
 * on the base texture, and a layer added in the constructor draws the model again with a second
 * texture in an eyes-style render type. render swaps the incoming light for FULL_BRIGHT, so the
 * body and the layer share one lighting value. shouldRender replaces the frustum test with a plain
 * distance check, so the entity still draws off-screen within range.
 */
package com.github.prinevo.moreskills.client.renderer;

import com.github.prinevo.moreskills.client.model.TheCoordinateModel;
import com.github.prinevo.moreskills.world.entity.TheCoordinateEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.world.phys.Vec3;

public class TheCoordinateRenderer extends MobRenderer<TheCoordinateEntity, TheCoordinateModel<TheCoordinateEntity>> {

    /**
     * Base texture, returned by getTextureLocation and also used directly by getRenderType.
     */
    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath(
            "tensuramoreskills", "textures/entity/thecoordinate.png");
    /**
     * Overlay texture drawn by the added layer on top of the base pass.
     */
    private static final ResourceLocation TEX_EMISSIVE = ResourceLocation.fromNamespaceAndPath(
        "tensuramoreskills", "textures/entity/thecoordinate_emissive.png");

    /**
     * Uniform factor applied in scale(), so a model part one block tall draws 200 blocks tall.
     */
    private static final float VISUAL_SCALE = 200.0f;
    /**
     * Range in blocks. shouldRender compares it squared (576,000,000) against the squared camera
     * distance, which avoids a square root.
     */
    private static final double RENDER_DISTANCE = 24000.0D;
    private static final int FULL_BRIGHT = 0xF000F0;
        private static final int WHITE = FastColor.ARGB32.color(255, 255, 255, 255);

    public TheCoordinateRenderer(EntityRendererProvider.Context ctx) {
        // A shadow radius of 0 means no shadow is drawn under the entity.
        super(ctx,
                new TheCoordinateModel<>(ctx.bakeLayer(TheCoordinateModel.LAYER_LOCATION)),
                0.0f);

        // Runs after the body pass. It ignores packedLight and all pose arguments and draws
        // through renderEmissive at FULL_BRIGHT.
        this.addLayer(new RenderLayer<>(this) {
            @Override
            public void render(
                    PoseStack poseStack,
                    MultiBufferSource buffer,
                    int packedLight,
                    TheCoordinateEntity entity,
                    float limbSwing,
                    float limbSwingAmount,
                    float partialTicks,
                    float ageInTicks,
                    float netHeadYaw,
                    float headPitch) {
                renderEmissive(getParentModel(), poseStack, buffer);
                renderEmissive(getParentModel(), poseStack, buffer);
            }
        });
    }

    @Override
    public ResourceLocation getTextureLocation(TheCoordinateEntity entity) {
        return TEX;
    }

    @Override
    protected int getBlockLightLevel(TheCoordinateEntity entity, BlockPos pos) {
        // Reports maximum block light whatever the block at the entity's position holds.
        return 15;
    }

    @Override
    protected RenderType getRenderType(TheCoordinateEntity entity, boolean bodyVisible, boolean translucent,
            boolean glowing) {
        // Ignores the bodyVisible, translucent and glowing flags and returns the same translucent
        // emissive type on every call.
        return RenderType.entityTranslucentEmissive(TEX);
    }

    @Override
    protected void scale(TheCoordinateEntity entity, PoseStack poseStack, float partialTickTime) {
        poseStack.scale(VISUAL_SCALE, VISUAL_SCALE, VISUAL_SCALE);
    }

    /**
     * Frustum is not consulted. For example, an entity 30,000 blocks away gives 900,000,000, which
     * is above 576,000,000, so it is not drawn, while one 20,000 blocks behind the camera still
     * is.
     */
    @Override
    public boolean shouldRender(TheCoordinateEntity entity, Frustum frustum,
            double camX, double camY, double camZ) {
        final Vec3 p = entity.position();
        final double dx = p.x - camX;
        final double dy = p.y - camY;
        final double dz = p.z - camZ;
        return (dx * dx + dy * dy + dz * dz) <= (RENDER_DISTANCE * RENDER_DISTANCE);
    }

    @Override
    public void render(TheCoordinateEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        // Passing FULL_BRIGHT instead of packedLight makes the body and every layer lit the same
        // in caves and at night.
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, FULL_BRIGHT);
    }

    public boolean affectedByCulling(TheCoordinateEntity entity) {
        return false;
    }

    /**
     * Redraws the given model into the eyes buffer for TEX_EMISSIVE with full light, no hurt or
     * white overlay, and an opaque white tint, so the texture colours pass through unchanged.
     */
    private static void renderEmissive(TheCoordinateModel<TheCoordinateEntity> model,
                                       PoseStack poseStack,
                                       MultiBufferSource buffer) {
        model.renderToBuffer(
            poseStack,
            buffer.getBuffer(RenderType.eyes(TEX_EMISSIVE)),
            FULL_BRIGHT,
            OverlayTexture.NO_OVERLAY,
            WHITE);
    }
}
