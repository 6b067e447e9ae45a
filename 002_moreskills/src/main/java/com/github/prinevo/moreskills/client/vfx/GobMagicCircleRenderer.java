package com.github.prinevo.moreskills.client.vfx;

import com.github.prinevo.moreskills.vfx.entity.GobMagicCircleEntity;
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

public class GobMagicCircleRenderer extends EntityRenderer<GobMagicCircleEntity> {
    private static final ResourceLocation TEX = new ResourceLocation("tensura", "textures/fx/magic_circle.png");

    public GobMagicCircleRenderer(EntityRendererProvider.Context ctx) { super(ctx); this.f_114477_ = 0f; }

    @Override
    public ResourceLocation m_5478_(GobMagicCircleEntity entity) { return TEX; }

    @Override
    public boolean m_5523_(GobMagicCircleEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Same culling rule as the other circle: at least a 2-block radius, or within 512 blocks
        // of the camera.
        float r = Math.max(2.0F, entity.getRadius());
        Vec3 p = entity.m_20182_();
        AABB box = new AABB(p.f_82479_ - r, p.f_82480_ - 2, p.f_82481_ - r, p.f_82479_ + r, p.f_82480_ + 2, p.f_82481_ + r);
        return frustum.m_113029_(box) || entity.m_20275_(camX, camY, camZ) < 512.0 * 512.0;
    }

    @Override
    public void m_7392_(GobMagicCircleEntity e, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buf, int packedLight) {
        pose.m_85836_();
        pose.m_85837_(0.0, 0.02, 0.0);
        // The partial tick adds up to 2.25 degrees, which should match the per-tick step of the
        // stored rotation to interpolate smoothly.
        float rot = e.getRotationDeg() + partialTick * 2.25f;
        pose.m_85845_(Vector3f.f_122225_.m_122240_(rot));

        float r = e.getRadius();
        VertexConsumer vc = buf.m_6299_(RenderType.m_110436_(TEX, 0.0F, 0.0F));
        // Fixed gold-yellow tint at about 86% opacity.
        int red = 0xFF, green = 0xDC, blue = 0x50, alpha = 0xDC;

        // One quad of side 2r in the rotated pose, UVs spanning the full texture.
        vc.m_85982_(pose.m_85850_().m_85861_(), -r, 0, -r).m_6122_(red, green, blue, alpha).m_7421_(0f, 0f).m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight).m_5601_(0,1,0).m_5752_();
        vc.m_85982_(pose.m_85850_().m_85861_(), -r, 0, r).m_6122_(red, green, blue, alpha).m_7421_(0f, 1f).m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight).m_5601_(0,1,0).m_5752_();
        vc.m_85982_(pose.m_85850_().m_85861_(), r, 0, r).m_6122_(red, green, blue, alpha).m_7421_(1f, 1f).m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight).m_5601_(0,1,0).m_5752_();
        vc.m_85982_(pose.m_85850_().m_85861_(), r, 0, -r).m_6122_(red, green, blue, alpha).m_7421_(1f, 0f).m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight).m_5601_(0,1,0).m_5752_();

        pose.m_85849_();
        super.m_7392_(e, entityYaw, partialTick, pose, buf, packedLight);
    }
}
