/*
 * Applies the client side of the mori recoil effect. While the local player has it, movement keys
 * are swapped with their opposites, mouse look is reversed, and the screen is mirrored left to
 * right with a pulsing violet bar down the middle. onClientTick runs after each client tick and
 * rewrites key states and rotation. It uses wasActive to restore the keys once when the effect
 * ends or is unavailable. onOverlay redraws the main framebuffer's colour texture over the GUI
 * with flipped texture coordinates. Both handlers look up the effect through getRecoilEffectSafe.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.registry.effect.ModEffects;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import org.joml.Matrix4f;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class MoriRecoilClientFX {

    /**
     * Remembers whether the effect was active on the previous tick, so keys are restored only on
     * the tick it turns off.
     */
    private static boolean wasActive = false;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        // récupère l'effet enregistré
        Holder<MobEffect> recoilEffect = getRecoilEffectSafe();
        if (recoilEffect == null) {
            if (wasActive) restoreMovementKeys(mc.options);
            wasActive = false;
            return;
        }

        boolean active = mc.player.hasEffect(recoilEffect);


        if (!active) {
            if (wasActive) restoreMovementKeys(mc.options);
            wasActive = false;
            return;
        }
        wasActive = true;
        // Inputs are changed only while no screen is open, so menus and chat keep normal keys and
        // mouse.
        if (mc.screen == null) {
            reverseMovementKeys(mc.options);
            invertMouseLook(mc);
        }
    }

    @SubscribeEvent
    public static void onOverlay(RenderGuiLayerEvent.Post e) {
        // Drawn for a single layer only, so the screen is not mirrored again for every layer.
        if (!VanillaGuiLayers.CAMERA_OVERLAYS.equals(e.getName())) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        Holder<MobEffect> recoilEffect = getRecoilEffectSafe();
        if (recoilEffect == null) return;

        if (!mc.player.hasEffect(recoilEffect)) return;


        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        // Drawing is skipped when the scaled window has no width or height.
        if (w <= 0 || h <= 0) return;

        // ===== 1) Inverser l'écran horizontalement (lecture du framebuffer) =====
        int texId = mc.getMainRenderTarget().getColorTextureId();

        // Depth testing and depth writes are turned off so the full-screen quads are never
        // rejected by depth and leave the depth buffer unchanged; both are turned back on at the
        // end.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        // Binding the main target's colour texture makes the quads show the already rendered
        // frame.
        RenderSystem.setShaderTexture(0, texId);

        // The screen is split at mid. U runs from 1 to 0.5 across the left half and from 0.5 to 0
        // across the right half, so it falls steadily from left to right and mirrors the image. V
        // is 0 at y = h and 1 at y = 0.
        float mid = w * 0.5f;

        Tesselator t = Tesselator.getInstance();
        Matrix4f m = e.getGuiGraphics().pose().last().pose();

        BufferBuilder b = t.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);

        // Moitié gauche : X inversé (droite -> gauche), même Y
        b.addVertex(m, 0f,  h, 0f).setUv(1f, 0f);
        b.addVertex(m, mid, h, 0f).setUv(0.5f, 0f);
        b.addVertex(m, mid, 0f, 0f).setUv(0.5f, 1f);
        b.addVertex(m, 0f,  0f, 0f).setUv(1f, 1f);

        // Moitié droite : X inversé aussi (gauche -> droite), même Y
        b.addVertex(m, mid, h, 0f).setUv(0.5f, 0f);
        b.addVertex(m, w,   h, 0f).setUv(0f, 0f);
        b.addVertex(m, w,   0f, 0f).setUv(0f, 1f);
        b.addVertex(m, mid, 0f, 0f).setUv(0.5f, 1f);

        BufferUploader.drawWithShader(b.buildOrThrow());

        // ===== 2) Barre fixe au milieu (petit flash violet qui respire) =====
        float time = (mc.level.getGameTime() + mc.getTimer().getGameTimeDeltaPartialTick(false)) * 0.35f;

        // Time is scaled by 0.35, so one pulse cycle lasts about 2π / 0.35 ≈ 18 ticks.
        float pulse = (float) (0.25 + 0.35f * Math.sin(time));

        // Pulse can reach -0.1, so it is clamped to zero before being turned into an alpha.
        int alpha = ((int) (Math.max(0f, pulse) * 255)) & 255;
        // Alpha goes in the top byte of the ARGB colour; at the peak pulse of 0.6 it is 153.
        int color = (alpha << 24) | 0x7A00FF; // violet avec alpha

        // A 4-pixel-wide bar centred on mid runs the full height, over the seam between the two
        // mirrored halves.
        e.getGuiGraphics().fill((int) mid - 2, 0, (int) mid + 2, h, color);


        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /**
     * Returns null when MORI_RECOIL reports it is not present, so both handlers treat the effect
     * as inactive.
     */
    private static Holder<MobEffect> getRecoilEffectSafe() {
        if (!ModEffects.MORI_RECOIL.isPresent()) return null;
        return ModEffects.MORI_RECOIL;
    }

    /**
     * Mirrors this tick's rotation change about the previous rotation: with yRotO 10 and yRot 14,
     * the new yaw is 6. Pitch is clamped to ±90.
     */
    private static void invertMouseLook(Minecraft mc) {
        // On garde les yRot/xRot "setup" du tick vanilla, puis on les inverse.
        // Sensibilité conservée.

        float y0 = mc.player.yRotO;
        float y1 = mc.player.getYRot();
        float dy = (y1 - y0);
        mc.player.setYRot(y0 - dy);

        float x0 = mc.player.xRotO;
        float x1 = mc.player.getXRot();
        float dx = (x1 - x0);
        float nx = x0 - dx;

        if (nx > 90f) nx = 90f;
        if (nx < -90f) nx = -90f;
        mc.player.setXRot(nx);
    }

    /**
     * Reads the physical keys from the window rather than KeyMapping.isDown, because once swapped
     * the mapping states no longer match the real keys. Holding forward then drives back, and
     * holding left drives right.
     */
    private static void reverseMovementKeys(Options o) {
        long window = Minecraft.getInstance().getWindow().getWindow();

        boolean up = physDown(window, o.keyUp);
        boolean down = physDown(window, o.keyDown);
        boolean left = physDown(window, o.keyLeft);
        boolean right = physDown(window, o.keyRight);

        o.keyUp.setDown(down);
        o.keyDown.setDown(up);
        o.keyLeft.setDown(right);
        o.keyRight.setDown(left);
    }

    /**
     * Sets each mapping back to its physical state so no swapped key stays held after the effect
     * ends.
     */
    private static void restoreMovementKeys(Options o) {
        long window = Minecraft.getInstance().getWindow().getWindow();
        o.keyUp.setDown(physDown(window, o.keyUp));
        o.keyDown.setDown(physDown(window, o.keyDown));
        o.keyLeft.setDown(physDown(window, o.keyLeft));
        o.keyRight.setDown(physDown(window, o.keyRight));
    }

    /**
     * Keyboard bindings are polled directly from the window; other bindings, such as mouse
     * buttons, fall back to the mapping's own state.
     */
    private static boolean physDown(long window, KeyMapping km) {
        InputConstants.Key k = km.getKey();
        if (k.getType() != InputConstants.Type.KEYSYM) return km.isDown();
        return InputConstants.isKeyDown(window, k.getValue());
    }
}
