/*
 * Entity renderer that draws a flat textured square of half-width radius just above the entity's
 * position. The square spins around the vertical axis at a base angle and speed taken from the
 * entity and is tinted with the entity's RGB colour. shouldRender tests a box around the whole
 * circle, not the entity's own bounds, and also keeps it drawn within 512 blocks of the camera.
 */
package com.github.prinevo.moreskills.client.vfx;

import com.github.prinevo.moreskills.vfx.entity.EnumaMagicCircleEntity;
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

public class EnumaMagicCircleRenderer extends EntityRenderer<EnumaMagicCircleEntity> {
    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath("tensura", "textures/fx/magic_circle.png");

    public EnumaMagicCircleRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // The flat circle casts no shadow.
        this.shadowRadius = 0f;
    }
    @Override public ResourceLocation getTextureLocation(EnumaMagicCircleEntity e) { return TEX; }
    @Override public boolean shouldRender(EnumaMagicCircleEntity entity, Frustum frustum, double camX, double camY, double camZ) {

        // A floor of 2 gives even tiny circles a test box at least 4 blocks wide, and the box
        // spans 2 blocks above and below.
        float r = Math.max(2.0F, entity.getRadius());
        Vec3 p = entity.position();
        AABB box = new AABB(p.x - r, p.y - 2, p.z - r, p.x + r, p.y + 2, p.z + r);

        // Comparing squared distance avoids a square root. Inside 512 blocks the circle renders
        // even when its box is off screen.
        return frustum.isVisible(box) || entity.distanceToSqr(camX, camY, camZ) < 512.0 * 512.0;
    }
    @Override
    public void render(EnumaMagicCircleEntity e, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buf, int packedLight) {
        pose.pushPose();
        // The small lift keeps the quad from sharing a plane with the surface beneath it.
        pose.translate(0.0, 0.02, 0.0);
        // Adding partialTick smooths the spin between ticks. For example, base 0, speed 2,
        // tickCount 10 and partialTick 0.5 give 21 degrees.
        float rot = e.getRotationBase() + (e.tickCount + partialTick) * e.getRotationSpeed();
        pose.mulPose(Axis.YP.rotationDegrees(rot));

        float r = e.getRadius();
        // The zero offsets keep the texture from scrolling. This buffer takes four vertices per
        // quad, so the four calls below form one square.
        VertexConsumer vc = buf.getBuffer(RenderType.energySwirl(TEX, 0.0F, 0.0F));
        int rgb = e.getColorRGB();
        // Unpacks 0xRRGGBB, so 0xFF8000 gives 255, 128 and 0. Any bits above the low 24 are
        // ignored.
        int red = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int blue = (rgb) & 0xFF;
        // An alpha of 230 out of 255 makes the circle about 90% opaque.
        int alpha = 0xE6;

        // The corners walk the square in order, with UVs matching corner for corner, so the
        // texture covers it exactly once.
        vc.addVertex(pose.last().pose(), -r, 0, -r)
          .setColor(red, green, blue, alpha)
          .setUv(0f, 0f)
          .setOverlay(OverlayTexture.NO_OVERLAY)
          .setLight(packedLight)
          .setNormal(0, 1, 0);

        vc.addVertex(pose.last().pose(), -r, 0, r)
          .setColor(red, green, blue, alpha)
          .setUv(0f, 1f)
          .setOverlay(OverlayTexture.NO_OVERLAY)
          .setLight(packedLight)
          .setNormal(0, 1, 0);

        vc.addVertex(pose.last().pose(), r, 0, r)
          .setColor(red, green, blue, alpha)
          .setUv(1f, 1f)
          .setOverlay(OverlayTexture.NO_OVERLAY)
          .setLight(packedLight)
          .setNormal(0, 1, 0);

        vc.addVertex(pose.last().pose(), r, 0, -r)
          .setColor(red, green, blue, alpha)
          .setUv(1f, 0f)
          .setOverlay(OverlayTexture.NO_OVERLAY)
          .setLight(packedLight)
          .setNormal(0, 1, 0);

        pose.popPose();
        // Lets the base renderer draw its own extras, such as the name tag, with the unrotated
        // pose.
        super.render(e, entityYaw, partialTick, pose, buf, packedLight);
    }
}
