/*
 * Draws one mob type at a fixed 200x scale in two passes: the model with TEX, then a render layer
 * that redraws the same model with TEX_EMISSIVE at FULL_BRIGHT. The render entry point replaces
 * the incoming light with FULL_BRIGHT. Visibility is decided by camera distance alone, so the
 * entity is drawn whenever the camera is within RENDER_DISTANCE, even when it is off screen.
 */
package com.github.prinevo.moreskills.client.renderer;

import com.github.prinevo.moreskills.client.model.TheCoordinateModel;
import com.github.prinevo.moreskills.world.entity.TheCoordinateEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public class TheCoordinateRenderer
        extends MobRenderer<TheCoordinateEntity, TheCoordinateModel<TheCoordinateEntity>> {

    private static final ResourceLocation TEX =
            new ResourceLocation("tensuramoreskills", "textures/entity/thecoordinate.png");
    private static final ResourceLocation TEX_EMISSIVE =
            new ResourceLocation("tensuramoreskills", "textures/entity/thecoordinate_emissive.png");

    /**
     * VISUAL_SCALE multiplies the model equally on all three axes; RENDER_DISTANCE is compared in
     * squared form by the visibility test.
     */
    private static final float VISUAL_SCALE   = 200.0f;
    private static final double RENDER_DISTANCE = 2500.0;
    private static final int FULL_BRIGHT = 0xF000F0;

    public TheCoordinateRenderer(EntityRendererProvider.Context ctx) {
        // A shadow radius of 0 gives this entity no shadow.
        super(ctx, new TheCoordinateModel<>(ctx.m_174023_(TheCoordinateModel.LAYER_LOCATION)), 0.0f);
        // 発光テクスチャを最大の明るさで重ねる。
        this.m_115326_(new RenderLayer<TheCoordinateEntity, TheCoordinateModel<TheCoordinateEntity>>(this) {
            @Override
            public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                TheCoordinateEntity entity, float limbSwing, float limbSwingAmount,
                                float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
                // This pass always uses FULL_BRIGHT with white colour and alpha 1, so the
                // packedLight the layer receives has no effect on it.
                VertexConsumer vc = buffer.m_6299_(RenderType.m_110488_(TEX_EMISSIVE));
                ((TheCoordinateModel<TheCoordinateEntity>)m_117386_()).m_7695_(poseStack, vc, FULL_BRIGHT,
                        OverlayTexture.f_118083_,
                        1.0f, 1.0f, 1.0f, 1.0f);
            }
        });
    }

    @Override
    public ResourceLocation m_5478_(TheCoordinateEntity entity) { return TEX; }

    /**
     * Returns 0xF for every entity and position, without reading the world at pos.
     */
    @Override
    protected int m_6086_(TheCoordinateEntity entity, BlockPos pos) { return 0xF; }

    @Override
    protected RenderType m_7225_(TheCoordinateEntity entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        // Always returns the TEX type and ignores the bodyVisible, translucent and glowing flags.
        return RenderType.m_110488_(TEX);
    }

    @Override
    protected void m_7546_(TheCoordinateEntity entity, PoseStack poseStack, float partialTickTime) {
        poseStack.m_85841_(VISUAL_SCALE, VISUAL_SCALE, VISUAL_SCALE);
    }

    // 視錐台は見ず、カメラからの距離だけで描画するか決める。
    @Override
    public boolean m_5523_(TheCoordinateEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Example: an entity 2000 blocks from the camera in x and 1500 in y gives distSq =
        // 4,000,000 + 2,250,000 = 6,250,000, exactly 2500 squared, so it still renders; one block
        // further out it does not. Comparing squares avoids a square root.
        Vec3 p = entity.m_20182_();
        double dx = p.f_82479_ - camX;
        double dy = p.f_82480_ - camY;
        double dz = p.f_82481_ - camZ;
        double distSq = dx * dx + dy * dy + dz * dz;
        return distSq <= (RENDER_DISTANCE * RENDER_DISTANCE);
    }

    @Override
    public void m_7392_(TheCoordinateEntity entity, float entityYaw, float partialTicks,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The caller's packedLight is discarded and FULL_BRIGHT passed on, so the base pass looks
        // the same whatever the light where the entity stands.
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, FULL_BRIGHT);
    }
}
