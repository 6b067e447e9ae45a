/*
 * Draws a meteor impact entity as two block models at the entity's position: an inner core block
 * and a slightly larger, offset shell block, both inside one shared factor of 18. Each frame,
 * m_7392_ nests its transforms so the core and shell factors sit on top of the shared one, with
 * every m_85836_ paired with an m_85849_ before the base renderer is called.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate.ainz.client;

import com.github.prinevo.moreskills.ability.skill.ultimate.ainz.MeteorImpactEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class MeteorImpactRenderer extends EntityRenderer<MeteorImpactEntity> {
    /**
     * m_5478_ returns this fixed texture, but the drawing in m_7392_ goes through the block
     * dispatcher and never passes TEX to it.
     */
    private static final ResourceLocation TEX = new ResourceLocation("minecraft", "textures/misc/white.png");

    public MeteorImpactRenderer(EntityRendererProvider.Context ctx){
        super(ctx);
        // Shadow radius
        this.f_114477_ = 2.5F;
    }

    @Override
    public ResourceLocation m_5478_(MeteorImpactEntity entity){
        return TEX;
    }

    @Override
    public void m_7392_(MeteorImpactEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight){
        poseStack.m_85836_();
        // The inner factors apply inside this outer one, so the core ends at 18 × 0.8 = 14.4 and
        // the shell at 18 × 1.1 = 19.8.
        float scale = 18.0F;
        poseStack.m_85841_(scale, scale, scale);

        BlockRenderDispatcher brd = Minecraft.m_91087_().m_91289_();
        int light = 15728880;

        // The two block states are built fresh each frame, and only their models are drawn, so no
        // block is placed in the world.
        BlockState core = Blocks.f_50652_.m_49966_();
        BlockState shell = Blocks.f_50723_.m_49966_();

        // core
        poseStack.m_85836_();
        poseStack.m_85841_(0.8F, 0.8F, 0.8F);
        brd.m_110912_(core, poseStack, buffer, light, OverlayTexture.f_118083_);
        poseStack.m_85849_();

        // shell
        poseStack.m_85836_();
        poseStack.m_85841_(1.1F, 1.1F, 1.1F);
        // This small, uneven offset comes after the 1.1 factor and pushes the shell off-centre
        // from the core, so the two blocks don't line up exactly.
        poseStack.m_85837_(0.04, 0.02, -0.03);
        brd.m_110912_(shell, poseStack, buffer, light, OverlayTexture.f_118083_);
        poseStack.m_85849_();

        // The outer pair must be closed before the super call, or the base renderer would run with
        // the 18 factor still in place.
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }
}
