/*
 * Draws an aurora at the after-sky stage while the client is in the paths dimension: one
 * ring-shaped band around the camera, plus fourteen flat sheets placed in the world near it. Both
 * shapes are quads masked by aurora.png and blended additively. They use
 * PathsClientFX.AURORA_SHADER once it has been loaded and a built-in game shader otherwise.
 * LadyDeathClientState.ACTIVE turns on a red tint for the frame, and the render state changed at
 * the start is undone at the end so later stages draw normally.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;
import com.mojang.math.Vector3f;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT)
public class PathsAuroraRenderer {

    private static final ResourceKey<Level> PATHS =
            ResourceKey.m_135785_(Registry.f_122819_, new ResourceLocation("tensuramoreskills", "paths"));

    private static final ResourceLocation AUR_MASK =
            new ResourceLocation("tensuramoreskills", "textures/environment/aurora.png");

    @SubscribeEvent
    public static void renderAurora(RenderLevelStageEvent event) {
        // Handling only AFTER_SKY draws the aurora at that single point in the frame, over the sky
        // and before what comes after it.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || !level.m_46472_().equals(PATHS)) return;

        Camera cam = mc.f_91063_.m_109153_();
        PoseStack ps = event.getPoseStack();

        boolean redMode = LadyDeathClientState.ACTIVE; // red mode only
        if (redMode) {
            // Tints the aurora red; reset at the end.
            RenderSystem.m_157429_(1.0F, 0.12F, 0.12F, 1.0F);
        }

        RenderSystem.m_69465_();
        RenderSystem.m_69458_(false);
        RenderSystem.m_69478_();
        RenderSystem.m_69464_();
        // SRC_ALPHA with ONE adds each quad's colour to what is already on screen, so overlapping
        // sheets and the band brighten each other instead of covering each other.
        RenderSystem.m_69408_(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        // AURORA_SHADER stays null until the registration callback in PathsClientFX stores it, so
        // this check is made again on every frame.
        boolean shaderOk = PathsClientFX.AURORA_SHADER != null;

        if (shaderOk) {
            RenderSystem.m_157427_(() -> PathsClientFX.AURORA_SHADER);
            RenderSystem.m_157456_(0, AUR_MASK);

            // The GameTime uniform receives the m_46467_ value plus the partial tick, scaled by
            // 0.02: 1000 with a partial tick of 0.5 gives 20.01. The null check covers a shader
            // that declares no such uniform.
            float gameTime = (level.m_46467_() + event.getPartialTick()) * 0.020F;
            Uniform u = PathsClientFX.AURORA_SHADER.m_173348_("GameTime");
            if (u != null) u.m_5985_(gameTime);
        } else {
            RenderSystem.m_157427_(GameRenderer::m_172817_);
            RenderSystem.m_157456_(0, AUR_MASK);
        }

        // Every animated value below multiplies t by a small factor, which keeps motion slow: at t
        // = 10000 the band scroll is 10000 * 0.0007 = 7.0.
        float t = (float)(level.m_46467_() + event.getPartialTick());

        // 1) Single visible ribbon in sky
        ps.m_85836_();
        // The stack is already camera-relative, so no offset keeps the ribbon centred on the
        // viewer, and it can never be walked out of.
        ps.m_85837_(0.0, 0.0, 0.0);
        ps.m_85845_(Vector3f.f_122225_.m_122270_(t * 0.0009F));
        // Band radius is 520, spanning heights 140 to 320 relative to the camera.
        drawSkyCurtainBand(ps, 520.0F, 140.0F, 320.0F, t * 0.0007F);
        ps.m_85849_();

        // 2) Blobby overlays ON the world
        double gx = Math.floor(cam.m_90583_().f_82479_ / 256.0) * 256.0;
        // Together with gx, this snaps the camera values down to multiples of 256 (300 gives 256,
        // -10 gives -256). The sheets therefore keep their world positions until a snapped value
        // changes, and then the whole set moves with it.
        double gz = Math.floor(cam.m_90583_().f_82481_ / 256.0) * 256.0;

        int sheets = 14;
        for (int i = 0; i < sheets; i++) {
            // Multiplying by 97 or 57 and taking modulo 7 scatters the sheets over a 7 by 7 grid
            // of 110-block steps around the snapped point. For example, i = 0 gives ox -330 and oz
            // -330, i = 1 gives ox 330 and oz -220, and i = 2 gives ox 220.
            double ox = ((i * 97) % 7 - 3) * 110.0;
            double oz = ((i * 57) % 7 - 3) * 110.0;

            // Adding i to the phase makes each sheet drift out of step with the others, up to 40
            // blocks either way.
            double driftX = Math.sin(t * 0.0020 + i) * 40.0;
            double driftZ = Math.cos(t * 0.0022 + i * 1.3) * 40.0;

            double cx = gx + ox + driftX;
            double cz = gz + oz + driftZ;

            float yaw = i * 37.0F + (float)(Math.sin(t * 0.0015 + i) * 18.0);
            float roll = (float)(Math.sin(t * 0.0018 + i) * 6.0);

            ps.m_85836_();
            // The pose stack is camera-relative, so subtracting the camera values turns the world
            // position into an offset. The zero vertical offset means baseY is measured from the
            // camera's height.
            ps.m_85837_(cx - cam.m_90583_().f_82479_, 0.0, cz - cam.m_90583_().f_82481_);
            ps.m_85845_(Vector3f.f_122225_.m_122240_(yaw));
            ps.m_85845_(Vector3f.f_122227_.m_122240_(roll));

            // Heights cycle through five levels 18 apart: i % 5 gives 110, 128, 146, 164 and 182.
            float baseY = 110.0F + (i % 5) * 18.0F;
            drawWorldSheet(ps, baseY, 320.0F, 980.0F, t * 0.0008F + i * 0.07F);
            ps.m_85849_();
        }

        // Restores cull, depth test, depth writes, blending and blend function in the reverse of the setup above.
        RenderSystem.m_69481_();
        RenderSystem.m_69461_();
        RenderSystem.m_69453_();
        RenderSystem.m_69458_(true);
        RenderSystem.m_69482_();

        if (redMode) RenderSystem.m_157429_(1F, 1F, 1F, 1F);
    }

    /**
     * Builds 18 quads around a circle of the given radius, each covering 20 degrees, from y0 up to
     * y1. u0 and u1 step by 1/18 plus scroll, so the mask spans the ring once and slides as scroll
     * grows; the second value is 1 at y0 and 0 at y1.
     */
    private static void drawSkyCurtainBand(PoseStack ps, float radius, float y0, float y1, float scroll) {
        Matrix4f mat = ps.m_85850_().m_85861_();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);

        int seg = 18;
        for (int i = 0; i < seg; i++) {
            float a0 = ((float)i / (float)seg) * (float)(Math.PI * 2.0);
            float a1 = ((float)(i + 1) / (float)seg) * (float)(Math.PI * 2.0);

            float x0 = Mth.m_14031_(a0) * radius, z0 = Mth.m_14089_(a0) * radius;
            float x1 = Mth.m_14031_(a1) * radius, z1 = Mth.m_14089_(a1) * radius;

            float u0 = (float)i / (float)seg + scroll;
            float u1 = (float)(i + 1) / (float)seg + scroll;

            bb.m_85982_(mat, x0, y0, z0).m_7421_(u0, 1.0F).m_5752_();
            bb.m_85982_(mat, x1, y0, z1).m_7421_(u1, 1.0F).m_5752_();
            bb.m_85982_(mat, x1, y1, z1).m_7421_(u1, 0.0F).m_5752_();
            bb.m_85982_(mat, x0, y1, z0).m_7421_(u0, 0.0F).m_5752_();
        }

        // All 18 quads go out in one upload, drawn with whatever shader, texture and blend state
        // renderAurora set beforehand.
        BufferUploader.m_231202_(bb.m_231175_());
    }

    /**
     * Draws one flat quad in the local x-y plane, centred on the local origin, with its lower edge
     * at y; with a width of 980, w is 490. u runs from scroll to 2.2 + scroll, so the mask repeats
     * 2.2 times across the quad.
     */
    private static void drawWorldSheet(PoseStack ps, float y, float height, float width, float scroll) {
        Matrix4f mat = ps.m_85850_().m_85861_();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);

        float w = width * 0.5F;
        float u0 = 0.0F + scroll;
        float u1 = 2.2F + scroll;

        bb.m_85982_(mat, -w, y, 0.0F).m_7421_(u0, 1.0F).m_5752_();
        bb.m_85982_(mat,  w, y, 0.0F).m_7421_(u1, 1.0F).m_5752_();
        bb.m_85982_(mat,  w, y + height, 0.0F).m_7421_(u1, 0.0F).m_5752_();
        bb.m_85982_(mat, -w, y + height, 0.0F).m_7421_(u0, 0.0F).m_5752_();

        BufferUploader.m_231202_(bb.m_231175_());
    }
}
