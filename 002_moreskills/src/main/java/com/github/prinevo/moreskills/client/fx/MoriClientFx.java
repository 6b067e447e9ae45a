package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.registry.effect.ModEffects;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT)
public class MoriClientFx extends GuiComponent {

    /**
     * True while recoil is active and a snapshot of the key states has been taken; restore() only
     * runs when this was set.
     */
    private static boolean lockSwap = false;
    private static boolean lastForward, lastBack, lastLeft, lastRight, lastJump, lastSneak;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, after the tick's own processing, so the swap applies to the
        // state the game has just read.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;

        boolean recoil = player.m_21023_(ModEffects.MORI_RECOIL.get());

        if (!recoil) {
            if (lockSwap) {
                // restore any toggles if recoil ended
                restore(mc);
            }
            // Clearing the flag here makes the next recoil take a fresh snapshot instead of
            // reusing the old one.
            lockSwap = false;
            return;
        }

        // Capture current states the first time recoil is active
        if (!lockSwap) {
            // The snapshot is taken before the first swap, so restore() brings back the states
            // from just before recoil began.
            capture(mc);
            lockSwap = true;
        }

        // Force-swap the movement keys every tick while recoil is active
        KeyMapping f = mc.f_91066_.f_92085_, b = mc.f_91066_.f_92087_, l = mc.f_91066_.f_92086_, r = mc.f_91066_.f_92088_;

        // Read all four states before writing any, so each key receives its opposite's state from
        // this tick rather than an already-swapped value.
        boolean fDown = f.m_90857_(), bDown = b.m_90857_(), lDown = l.m_90857_(), rDown = r.m_90857_();
        // Swap forward/back and left/right by giving each key the current state of its opposite
        f.m_7249_(bDown);
        b.m_7249_(fDown);
        l.m_7249_(rDown);
        r.m_7249_(lDown);
    }

    private static void capture(Minecraft mc) {
        lastForward = mc.f_91066_.f_92085_.m_90857_();
        lastBack = mc.f_91066_.f_92087_.m_90857_();
        lastLeft = mc.f_91066_.f_92086_.m_90857_();
        lastRight = mc.f_91066_.f_92088_.m_90857_();
        lastJump = mc.f_91066_.f_92089_.m_90857_();
        lastSneak = mc.f_91066_.f_92090_.m_90857_();
    }

    /**
     * Jump and sneak are also restored even though the tick handler never swaps them.
     */
    private static void restore(Minecraft mc) {
        mc.f_91066_.f_92085_.m_7249_(lastForward);
        mc.f_91066_.f_92087_.m_7249_(lastBack);
        mc.f_91066_.f_92086_.m_7249_(lastLeft);
        mc.f_91066_.f_92088_.m_7249_(lastRight);
        mc.f_91066_.f_92089_.m_7249_(lastJump);
        mc.f_91066_.f_92090_.m_7249_(lastSneak);
    }

    @SubscribeEvent
    public static void onHud(RenderGuiOverlayEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;

        PoseStack pose = event.getPoseStack();
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();

        // Brain Damage: pulsing dark overlay, stronger with higher amplifier
        var bd = player.m_21124_(ModEffects.BRAIN_DAMAGE.get());
        if (bd != null) {
            int amp = bd.m_19564_();
            float base = 0.14f + 0.04f * amp;
            // The sine term keeps pulse between 0 and 0.03, adding to base.
            float pulse = 0.03f * (0.5f + 0.5f * Mth.m_14031_((player.f_19797_ + event.getPartialTick()) * 0.35f));
            // For example, amplifier 0 gives 0.14 to 0.17, while amplifier 4 (0.30 to 0.33) is
            // held at 0.3, roughly alpha 76.
            float clamped = Mth.m_14036_(base + pulse, 0.08f, 0.3f);
            int alpha = ((int)(clamped * 255)) & 0xFF;
            RenderSystem.m_69465_();
            RenderSystem.m_69478_();
            RenderSystem.m_69453_();
            // Black fill, with only the alpha channel varying.
            m_93172_(pose, 0, 0, w, h, (alpha << 24) | 0x000000);
            RenderSystem.m_69461_();
            RenderSystem.m_69482_();
        }

        // Mori recoil visual: translucent dark vertical line down the screen center
        if (player.m_21023_(ModEffects.MORI_RECOIL.get())) {
            RenderSystem.m_69465_();
            RenderSystem.m_69478_();
            RenderSystem.m_69453_();
            // The line is two pixels wide, centred on w/2.
            m_93172_(pose, w/2 - 1, 0, w/2 + 1, h, 0x88000000);
            RenderSystem.m_69461_();
            RenderSystem.m_69482_();
        }
    }
}
