/*
 * Covers the screen with solid white or black for a countdown of client ticks. Entering the paths
 * dimension starts a 100-tick white cover and leaving it a 40-tick black one, and forceWhite and
 * forceBlack start the same covers directly. The tick handler compares the level's dimension with
 * the one seen on the last tick, plays two sounds when a cover begins and counts down to NONE. Two
 * render handlers draw the cover over the GUI layers and over open screens while a mode is set.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT)
public class DimensionVisionOverlay {

    private static final ResourceKey<Level> PATHS_DIM =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "paths"));

    private enum Mode { NONE, WHITE, BLACK }

    private static Mode mode = Mode.NONE;
    /**
     * At least 1 after any trigger, so a zero or negative request still shows the cover until the
     * next tick ends it.
     */
    private static int ticksLeft = 0;

    // once per trigger
    private static boolean playedWhiteSound = false;
    private static boolean playedBlackSound = false;

    /**
     * Null while there is no level, so the first level after one is merely recorded and triggers
     * no cover.
     */
    private static ResourceKey<Level> lastDim = null;

    // ---------------- Public triggers ----------------

    public static void forceWhite(int ticks) {
        // Replaces any running cover, restarts the countdown and rearms the start sound;
        // forceBlack does the same for black.
        mode = Mode.WHITE;
        ticksLeft = Math.max(1, ticks);
        playedWhiteSound = false;
    }

    public static void forceBlack(int ticks) {
        mode = Mode.BLACK;
        ticksLeft = Math.max(1, ticks);
        playedBlackSound = false;
    }

    // ---------------- Auto trigger on dimension change + tick timeline ----------------

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        // Runs once per tick, after the tick only, so the countdown is not applied twice.
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;

        // 1) detect dimension change
        if (mc.level != null) {
            ResourceKey<Level> nowDim = mc.level.dimension();
            if (lastDim == null) {
                lastDim = nowDim;
            } else if (!nowDim.equals(lastDim)) {
                // changed dimension
                if (nowDim.equals(PATHS_DIM)) {
                    // entering Path -> white
                    forceWhite(100); // 5 seconds
                } else if (lastDim.equals(PATHS_DIM)) {
                    // leaving Path -> black
                    forceBlack(40); // 2 seconds
                }
                // Only moves into or out of paths trigger a cover; any other change just updates
                // the remembered dimension.
                lastDim = nowDim;
            }
        } else {
            lastDim = null;
        }

        // 2) timeline
        if (mode == Mode.NONE) return;

        // play sounds once at start
        if (mode == Mode.WHITE && !playedWhiteSound && mc.player != null) {
            // The flag is set before the sounds play, so they play once per trigger. With no
            // player the sounds wait while the countdown keeps running.
            playedWhiteSound = true;
            mc.player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 1.4f);
            mc.player.playSound(SoundEvents.BEACON_POWER_SELECT, 0.4f, 1.6f);
        }
        if (mode == Mode.BLACK && !playedBlackSound && mc.player != null) {
            playedBlackSound = true;
            mc.player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 0.6f);
            mc.player.playSound(SoundEvents.END_PORTAL_SPAWN, 0.25f, 0.5f);
        }

        // forceBlack(40) returns to NONE on the 40th tick after it, and a new trigger during a
        // countdown starts over at the new length.
        ticksLeft--;
        if (ticksLeft <= 0) {
            mode = Mode.NONE;
            ticksLeft = 0;
        }
    }

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiLayerEvent.Pre e) {
        // This fires before each GUI layer and is not cancelled, so each layer is drawn after the
        // fill.
        if (mode == Mode.NONE) return;

        GuiGraphics graphics = e.getGuiGraphics();
        int w = graphics.guiWidth();
        int h = graphics.guiHeight();

        // full-screen solid cover
        renderCover(graphics, w, h);
    }

    @SubscribeEvent
    public static void onRenderScreenPost(ScreenEvent.Render.Post e) {
        if (mode == Mode.NONE) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getWindow() == null) return;

        // Drawn after the open screen has rendered, so menus are covered too; the size comes from
        // the window's GUI-scaled dimensions.
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        renderCover(e.getGuiGraphics(), w, h);
    }

    private static void renderCover(GuiGraphics graphics, int w, int h) {
        // ARGB
        int rgb = (mode == Mode.WHITE) ? 0xFFFFFF : 0x000000;
        // The alpha byte is forced to 0xFF, so the fill is opaque even with blending on.
        int argb = 0xFF000000 | rgb;

        // Depth testing and depth writes are off for the fill so nothing hides the cover, and both
        // are turned back on afterwards.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        graphics.fill(0, 0, w, h, argb);

        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }
}
