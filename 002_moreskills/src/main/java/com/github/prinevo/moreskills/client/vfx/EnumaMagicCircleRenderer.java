package com.github.prinevo.moreskills.client.vfx;

import com.github.prinevo.moreskills.vfx.entity.EnumaMagicCircleEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Vector3f;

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
    private static final ResourceLocation TEX = new ResourceLocation("tensura", "textures/fx/magic_circle.png");

    public EnumaMagicCircleRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // No shadow for a flat ground decal.
        this.f_114477_ = 0f;
    }
    @Override public ResourceLocation m_5478_(EnumaMagicCircleEntity e) { return TEX; }
    @Override public boolean m_5523_(EnumaMagicCircleEntity entity, Frustum frustum, double camX, double camY, double camZ) {

        // Culling uses at least a 2-block radius and a 4-block tall box, so tiny circles are still
        // tested sensibly.
        float r = Math.max(2.0F, entity.getRadius());
        Vec3 p = entity.m_20182_();
        AABB box = new AABB(p.f_82479_ - r, p.f_82480_ - 2, p.f_82481_ - r, p.f_82479_ + r, p.f_82480_ + 2, p.f_82481_ + r);

        // Also renders within 512 blocks of the camera even when outside the frustum, so the
        // circle does not pop at screen edges.
        return frustum.m_113029_(box) || entity.m_20275_(camX, camY, camZ) < 512.0 * 512.0;
    }
    @Override
    public void m_7392_(EnumaMagicCircleEntity e, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buf, int packedLight) {
        pose.m_85836_();
        // Lifted slightly above the entity position to avoid z-fighting with the ground.
        pose.m_85837_(0.0, 0.02, 0.0);
        // Rotation is recomputed from age plus partial tick each frame, so it is smooth between
        // ticks.
        float rot = e.getRotationBase() + (e.f_19797_ + partialTick) * e.getRotationSpeed();
        pose.m_85845_(Vector3f.f_122225_.m_122240_(rot));

        float r = e.getRadius();
        VertexConsumer vc = buf.m_6299_(RenderType.m_110436_(TEX, 0.0F, 0.0F));
        int rgb = e.getColorRGB();
        // Packed 0xRRGGBB; any alpha bits in the top byte are ignored.
        int red = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int blue = (rgb) & 0xFF;
        int alpha = 0xE6;

        // Four corners in winding order form one quad of side 2r, with UVs mapping the whole
        // texture once.
        vc.m_85982_(pose.m_85850_().m_85861_(), -r, 0, -r)
          .m_6122_(red, green, blue, alpha)
          .m_7421_(0f, 0f)
          .m_86008_(OverlayTexture.f_118083_)
          .m_85969_(packedLight)
          .m_5601_(0, 1, 0)
          .m_5752_();

        vc.m_85982_(pose.m_85850_().m_85861_(), -r, 0, r)
          .m_6122_(red, green, blue, alpha)
          .m_7421_(0f, 1f)
          .m_86008_(OverlayTexture.f_118083_)
          .m_85969_(packedLight)
          .m_5601_(0, 1, 0)
          .m_5752_();

        vc.m_85982_(pose.m_85850_().m_85861_(), r, 0, r)
          .m_6122_(red, green, blue, alpha)
          .m_7421_(1f, 1f)
          .m_86008_(OverlayTexture.f_118083_)
          .m_85969_(packedLight)
          .m_5601_(0, 1, 0)
          .m_5752_();

        vc.m_85982_(pose.m_85850_().m_85861_(), r, 0, -r)
          .m_6122_(red, green, blue, alpha)
          .m_7421_(1f, 0f)
          .m_86008_(OverlayTexture.f_118083_)
          .m_85969_(packedLight)
          .m_5601_(0, 1, 0)
          .m_5752_();

        pose.m_85849_();
        // Called after the pop so the base renderer sees the untransformed pose.
        super.m_7392_(e, entityYaw, partialTick, pose, buf, packedLight);
    }
}
