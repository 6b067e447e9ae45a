/*
 * Draws a camera-facing textured rift quad at LadyDeathClientState.RX/RY/RZ after particles
 * render, but only while the state is active, in phase 1, and with the rift flag set. The quad is
 * drawn additively with depth testing and depth writes off, so it glows over terrain and entities
 * without hiding anything drawn later. All render state changed here is reset before returning.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import org.joml.Matrix4f;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT)
public class LadyDeathRiftAndBlackholeRenderer {

    private static final ResourceLocation RIFT_TEX =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/environment/ladydeath_rift.png");

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // The event fires for many stages; filtering to AFTER_PARTICLES draws the rift once per
        // frame on top of the world.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        if (!LadyDeathClientState.ACTIVE) return;
        if (LadyDeathClientState.PHASE != 1) return;
        if (!LadyDeathClientState.RIFT) return;

        Camera cam = mc.gameRenderer.getMainCamera();
        PoseStack ps = event.getPoseStack();

        float t = level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // Depth test off lets the rift show through blocks, depth mask off stops it from blocking
        // later draws, and cull off keeps the quad visible whichever way its winding faces.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();

        // additive glow over the world
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        // The shader and texture must be set before drawTexturedQuad, because drawWithShader uses
        // whatever is bound at that point.
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, RIFT_TEX);

        // A stable “portal-ish” plane facing the camera
        float size = 18f;
        // pulse ranges from 0.72 to 0.92, so the side length varies between about 12.96 and 16.56
        // blocks; at 0.08 rad per tick one cycle takes about 78.5 ticks.
        float pulse = 0.82f + 0.10f * (float) Math.sin(t * 0.08f);
        float s = size * pulse;

        ps.pushPose();
        // Subtracting the camera position moves the origin to the rift's world point in
        // camera-relative space.
        ps.translate(
                LadyDeathClientState.RX - cam.getPosition().x,
                LadyDeathClientState.RY - cam.getPosition().y,
                LadyDeathClientState.RZ - cam.getPosition().z
        );

        // billboard toward camera
        ps.mulPose(cam.rotation());

        // Vertex colour is full white at full alpha, so under additive blending the texture's own
        // colour and alpha decide the glow.
        drawTexturedQuad(ps, s, 255, 255, 255, 255);

        ps.popPose();

        // Resets the blend function and flags so later world rendering sees the usual defaults.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /**
     * Emits one quad centred on the current pose origin in the local XY plane with the given side
     * length; V is flipped so the texture's top row sits at +Y. The Tesselator buffer is begun,
     * filled and drawn within this single call.
     */
    private static void drawTexturedQuad(PoseStack ps, float size, int r, int g, int b, int a) {
        Matrix4f mat = ps.last().pose();
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

        float h = size * 0.5f;

        // quad in XY (camera-facing)
        bb.addVertex(mat, -h, -h, 0).setUv(0, 1).setColor(r, g, b, a);
        bb.addVertex(mat,  h, -h, 0).setUv(1, 1).setColor(r, g, b, a);
        bb.addVertex(mat,  h,  h, 0).setUv(1, 0).setColor(r, g, b, a);
        bb.addVertex(mat, -h,  h, 0).setUv(0, 0).setColor(r, g, b, a);

        BufferUploader.drawWithShader(bb.buildOrThrow());
    }
}
