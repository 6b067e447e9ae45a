package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws the rift texture as a camera-facing quad, only while the state is active, the phase is 1
 * and RIFT is set.
 */
@Mod.EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT)
public class LadyDeathRiftAndBlackholeRenderer {

    private static final ResourceLocation RIFT_TEX =
            new ResourceLocation("tensuramoreskills", "textures/environment/ladydeath_rift.png");

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        if (!LadyDeathClientState.ACTIVE) return;
        if (LadyDeathClientState.PHASE != 1) return;
        if (!LadyDeathClientState.RIFT) return;

        Camera cam = mc.f_91063_.m_109153_();
        PoseStack ps = event.getPoseStack();

        float t = level.m_46467_() + event.getPartialTick();

        RenderSystem.m_69465_();
        // With depth writes off, the glow does not hide anything drawn after it. Depth write, cull
        // and blend are restored at the end in the same method.
        RenderSystem.m_69458_(false);
        RenderSystem.m_69464_();
        RenderSystem.m_69478_();

        // additive glow over the world
        RenderSystem.m_69408_(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        RenderSystem.m_157427_(GameRenderer::m_172820_);
        RenderSystem.m_157456_(0, RIFT_TEX);

        // A stable “portal-ish” plane facing the camera
        float size = 18f;
        // pulse swings from 0.72 to 0.92, so the quad's side is about 13 to 16.6 blocks.
        float pulse = 0.82f + 0.10f * (float) Math.sin(t * 0.08f);
        float s = size * pulse;

        ps.m_85836_();
        // The pose stack is camera-relative, so the world position has to be offset by the camera
        // position.
        ps.m_85837_(
                LadyDeathClientState.RX - cam.m_90583_().f_82479_,
                LadyDeathClientState.RY - cam.m_90583_().f_82480_,
                LadyDeathClientState.RZ - cam.m_90583_().f_82481_
        );

        // billboard toward camera
        ps.m_85845_(cam.m_90591_());

        // Push and pop bracket this draw so the translate and rotation do not leak into later
        // stage renderers.
        drawTexturedQuad(ps, s, 255, 255, 255, 255);

        ps.m_85849_();

        RenderSystem.m_69461_();
        RenderSystem.m_69481_();
        RenderSystem.m_69458_(true);
        RenderSystem.m_69482_();
    }

    private static void drawTexturedQuad(PoseStack ps, float size, int r, int g, int b, int a) {
        Matrix4f mat = ps.m_85850_().m_85861_();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);

        float h = size * 0.5f;

        // quad in XY (camera-facing)
        bb.m_85982_(mat, -h, -h, 0).m_7421_(0, 1).m_6122_(r, g, b, a).m_5752_();
        bb.m_85982_(mat,  h, -h, 0).m_7421_(1, 1).m_6122_(r, g, b, a).m_5752_();
        bb.m_85982_(mat,  h,  h, 0).m_7421_(1, 0).m_6122_(r, g, b, a).m_5752_();
        bb.m_85982_(mat, -h,  h, 0).m_7421_(0, 0).m_6122_(r, g, b, a).m_5752_();

        BufferUploader.m_231202_(bb.m_231175_());
    }
}
