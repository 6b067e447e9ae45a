package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.registry.effect.ModEffects;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MoriRecoilClientFX {

    /**
     * Remembers the previous tick's state, so the keys are restored only on the tick the effect
     * ends.
     */
    private static boolean wasActive = false;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        // récupère l'effet enregistré
        MobEffect recoilEffect = getRecoilEffectSafe();
        if (recoilEffect == null) {
            if (wasActive) restoreMovementKeys(mc.f_91066_);
            wasActive = false;
            return;
        }

        boolean active = mc.f_91074_.m_21023_(recoilEffect);


        if (!active) {
            if (wasActive) restoreMovementKeys(mc.f_91066_);
            wasActive = false;
            return;
        }
        wasActive = true;
        // Nothing is reversed while a screen is open, so menus and typing behave normally.
        if (mc.f_91080_ == null) {
            reverseMovementKeys(mc.f_91066_);
            invertMouseLook(mc);
        }
    }

    @SubscribeEvent
    public static void onOverlay(RenderGuiOverlayEvent.Post e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        MobEffect recoilEffect = getRecoilEffectSafe();
        if (recoilEffect == null) return;

        if (!mc.f_91074_.m_21023_(recoilEffect)) return;


        int w = e.getWindow().m_85445_();
        int h = e.getWindow().m_85446_();
        if (w <= 0 || h <= 0) return;

        // ===== 1) Inverser l'écran horizontalement (lecture du framebuffer) =====
        int texId = mc.m_91385_().m_83975_();

        RenderSystem.m_69465_();
        RenderSystem.m_69458_(false);
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();

        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157453_(0, texId);

        float mid = w * 0.5f;

        Tesselator t = Tesselator.m_85913_();
        BufferBuilder b = t.m_85915_();
        Matrix4f m = e.getPoseStack().m_85850_().m_85861_();

        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);

        // Moitié gauche : X inversé (droite -> gauche), même Y
        b.m_85982_(m, 0f,  h, 0f).m_7421_(1f, 1f).m_5752_();
        b.m_85982_(m, mid, h, 0f).m_7421_(0.5f, 1f).m_5752_();
        b.m_85982_(m, mid, 0f, 0f).m_7421_(0.5f, 0f).m_5752_();
        b.m_85982_(m, 0f,  0f, 0f).m_7421_(1f, 0f).m_5752_();

        // Moitié droite : X inversé aussi (gauche -> droite), même Y
        b.m_85982_(m, mid, h, 0f).m_7421_(0.5f, 1f).m_5752_();
        b.m_85982_(m, w,   h, 0f).m_7421_(0f, 1f).m_5752_();
        b.m_85982_(m, w,   0f, 0f).m_7421_(0f, 0f).m_5752_();
        b.m_85982_(m, mid, 0f, 0f).m_7421_(0.5f, 0f).m_5752_();

        t.m_85914_();

        // ===== 2) Barre fixe au milieu (petit flash violet qui respire) =====
        float time = (mc.f_91073_.m_46467_() + mc.m_91296_()) * 0.35f;

        float pulse = (float) (0.25 + 0.35f * Math.sin(time));

        // Pulse can reach -0.1; the & 255 wraps a negative alpha instead of clamping it.
        int alpha = ((int) (pulse * 255)) & 255;
        int color = (alpha << 24) | 0x7A00FF; // violet avec alpha

        GuiComponent.m_93172_(e.getPoseStack(), (int) mid - 2, 0, (int) mid + 2, h, color);


        RenderSystem.m_69458_(true);
        RenderSystem.m_69482_();
        RenderSystem.m_69461_();
    }

    private static MobEffect getRecoilEffectSafe() {
        if (!ModEffects.MORI_RECOIL.isPresent()) return null;
        return ModEffects.MORI_RECOIL.get();
    }

    /**
     * Reflects this tick's rotation change around the previous rotation, so the mouse moves the
     * view the opposite way at the same sensitivity.
     */
    private static void invertMouseLook(Minecraft mc) {
        // On garde les yRot/xRot "setup" du tick vanilla, puis on les inverse.
        // Sensibilité conservée.

        float y0 = mc.f_91074_.f_19859_;
        float y1 = mc.f_91074_.m_146908_();
        float dy = (y1 - y0);
        mc.f_91074_.m_146922_(y0 - dy);

        float x0 = mc.f_91074_.f_19860_;
        float x1 = mc.f_91074_.m_146909_();
        float dx = (x1 - x0);
        float nx = x0 - dx;

        // Pitch is clamped to ±90 so the reflection can't flip the view past straight up or down.
        if (nx > 90f) nx = 90f;
        if (nx < -90f) nx = -90f;
        mc.f_91074_.m_146926_(nx);
    }

    private static void reverseMovementKeys(Options o) {
        // Reads the physical key state rather than the KeyMapping state, because the mapping holds
        // the swapped values written on the last tick.
        long window = Minecraft.m_91087_().m_91268_().m_85439_();

        boolean up = physDown(window, o.f_92085_);
        boolean down = physDown(window, o.f_92087_);
        boolean left = physDown(window, o.f_92086_);
        boolean right = physDown(window, o.f_92088_);

        o.f_92085_.m_7249_(down);
        o.f_92087_.m_7249_(up);
        o.f_92086_.m_7249_(right);
        o.f_92088_.m_7249_(left);
    }

    private static void restoreMovementKeys(Options o) {
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        o.f_92085_.m_7249_(physDown(window, o.f_92085_));
        o.f_92087_.m_7249_(physDown(window, o.f_92087_));
        o.f_92086_.m_7249_(physDown(window, o.f_92086_));
        o.f_92088_.m_7249_(physDown(window, o.f_92088_));
    }

    private static boolean physDown(long window, KeyMapping km) {
        InputConstants.Key k = km.getKey();
        // Mouse-bound mappings can't be polled as keys, so their current mapping state is used
        // instead.
        if (k.m_84868_() != InputConstants.Type.KEYSYM) return km.m_90857_();
        return InputConstants.m_84830_(window, k.m_84873_());
    }
}
