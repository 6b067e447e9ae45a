/*
 * Entity renderer that draws a flat, fixed gold-coloured textured square of half-width radius just
 * above the entity's position. It spins around the vertical axis from the entity's stored angle.
 * shouldRender tests a box around the whole circle and also keeps it drawn within 512 blocks of
 * the camera.
 */
package com.github.prinevo.moreskills.client.vfx;

import com.github.prinevo.moreskills.vfx.entity.GobMagicCircleEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class GobMagicCircleRenderer extends EntityRenderer<GobMagicCircleEntity> {
    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath("tensura", "textures/fx/magic_circle.png");

    public GobMagicCircleRenderer(EntityRendererProvider.Context ctx) { super(ctx); this.shadowRadius = 0f; }

    @Override
    public ResourceLocation getTextureLocation(GobMagicCircleEntity entity) { return TEX; }

    @Override
    public boolean shouldRender(GobMagicCircleEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // A floor of 2 gives small circles a test box at least 4 blocks wide, spanning 2 blocks
        // above and below.
        float r = Math.max(2.0F, entity.getRadius());
        Vec3 p = entity.position();
        AABB box = new AABB(p.x - r, p.y - 2, p.z - r, p.x + r, p.y + 2, p.z + r);
        // Squared distance avoids a square root. Within 512 blocks the circle draws even when its
        // box is off screen.
        return frustum.isVisible(box) || entity.distanceToSqr(camX, camY, camZ) < 512.0 * 512.0;
    }

    @Override
    public void render(GobMagicCircleEntity e, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buf, int packedLight) {
        pose.pushPose();
        // The small lift keeps the quad off the plane of the surface beneath it.
        pose.translate(0.0, 0.02, 0.0);
        // Between ticks the angle runs up to 2.25 degrees past the stored value. A stored 90 with
        // partialTick 0.5 draws at 91.125.
        float rot = e.getRotationDeg() + partialTick * 2.25f;
        pose.mulPose(Axis.YP.rotationDegrees(rot));

        float r = e.getRadius();
        VertexConsumer vc = buf.getBuffer(RenderType.energySwirl(TEX, 0.0F, 0.0F));
        // The colour is 255, 220, 80, a warm gold, and alpha 220 is about 86% opaque.
        int red = 0xFF, green = 0xDC, blue = 0x50, alpha = 0xDC;

        // The four corners make one quad, and the UVs match the corners so the texture covers the
        // square once.
        vc.addVertex(pose.last().pose(), -r, 0, -r).setColor(red, green, blue, alpha).setUv(0f, 0f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0,1,0);
        vc.addVertex(pose.last().pose(), -r, 0, r).setColor(red, green, blue, alpha).setUv(0f, 1f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0,1,0);
        vc.addVertex(pose.last().pose(), r, 0, r).setColor(red, green, blue, alpha).setUv(1f, 1f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0,1,0);
        vc.addVertex(pose.last().pose(), r, 0, -r).setColor(red, green, blue, alpha).setUv(1f, 0f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0,1,0);

        pose.popPose();
        // The base renderer then draws its extras, such as the name tag, with the unrotated pose.
        super.render(e, entityYaw, partialTick, pose, buf, packedLight);
    }
}
