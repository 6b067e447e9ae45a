package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.registry.effect.ModEffects;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT)
public class MoriClientFx {

    /**
     * True while recoil is active and a snapshot of the key states has been taken; restore() only
     * runs when this was set.
     */
    private static boolean lockSwap = false;
    private static boolean lastForward, lastBack, lastLeft, lastRight, lastJump, lastSneak;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Runs once per client tick, after the tick's own processing, so the swap applies to the
        // state the game has just read.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;

        boolean recoil = player.hasEffect(ModEffects.MORI_RECOIL);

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
            // The snapshot is taken before the first swap; restore() resyncs the keys with the
            // physical keyboard state.
            capture(mc);
            lockSwap = true;
        }

        // Nothing is swapped while a screen is open, as in MoriRecoilClientFX, so typing never
        // moves the player.
        if (mc.screen != null) return;

        // Force-swap the movement keys every tick while recoil is active
        KeyMapping f = mc.options.keyUp, b = mc.options.keyDown, l = mc.options.keyLeft, r = mc.options.keyRight;

        // Reads the physical key states, because the mappings still hold last tick's swap, so each
        // key receives its opposite's state from this tick rather than an already-swapped value.
        long window = mc.getWindow().getWindow();
        boolean fDown = physDown(window, f), bDown = physDown(window, b), lDown = physDown(window, l), rDown = physDown(window, r);
        // Swap forward/back and left/right by giving each key the current state of its opposite
        f.setDown(bDown);
        b.setDown(fDown);
        l.setDown(rDown);
        r.setDown(lDown);
    }

    private static boolean physDown(long window, KeyMapping km) {
        InputConstants.Key k = km.getKey();
        // Mouse-bound mappings can't be polled as keys, so their mapping state is used instead.
        if (k.getType() != InputConstants.Type.KEYSYM) return km.isDown();
        return InputConstants.isKeyDown(window, k.getValue());
    }

    private static void capture(Minecraft mc) {
        lastForward = mc.options.keyUp.isDown();
        lastBack = mc.options.keyDown.isDown();
        lastLeft = mc.options.keyLeft.isDown();
        lastRight = mc.options.keyRight.isDown();
        lastJump = mc.options.keyJump.isDown();
        lastSneak = mc.options.keyShift.isDown();
    }

    /**
     * Every keyboard mapping, jump and sneak included, takes the keyboard's state again, so no key
     * held before or during recoil stays stuck down.
     */
    private static void restore(Minecraft mc) {
        KeyMapping.setAll();
    }

    @SubscribeEvent
    public static void onHud(RenderGuiLayerEvent.Post event) {
        if (!VanillaGuiLayers.CAMERA_OVERLAYS.equals(event.getName())) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;

        GuiGraphics g = event.getGuiGraphics();
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();

        // Brain Damage: pulsing dark overlay, stronger with higher amplifier
        var bd = player.getEffect(ModEffects.BRAIN_DAMAGE);
        if (bd != null) {
            int amp = bd.getAmplifier();
            float base = 0.14f + 0.04f * amp;
            // The sine term keeps pulse between 0 and 0.03, adding to base.
            float pulse = 0.03f * (0.5f + 0.5f * Mth.sin((player.tickCount + event.getPartialTick().getGameTimeDeltaPartialTick(false)) * 0.35f));
            // For example, amplifier 0 gives 0.14 to 0.17, while amplifier 4 (0.30 to 0.33) is
            // held at 0.3, roughly alpha 76.
            float clamped = Mth.clamp(base + pulse, 0.08f, 0.3f);
            int alpha = ((int)(clamped * 255)) & 0xFF;
            RenderSystem.disableDepthTest();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Black fill, with only the alpha channel varying.
            g.fill(0, 0, w, h, (alpha << 24) | 0x000000);
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
        }

        // Mori recoil visual: translucent dark vertical line down the screen center
        if (player.hasEffect(ModEffects.MORI_RECOIL)) {
            RenderSystem.disableDepthTest();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // The line is two pixels wide, centred on w/2.
            g.fill(w/2 - 1, 0, w/2 + 1, h, 0x88000000);
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
        }
    }
}
