package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT)
public class DimensionVisionOverlay extends GuiComponent {

    private static final ResourceKey<Level> PATHS_DIM =
            ResourceKey.m_135785_(Registry.f_122819_, new ResourceLocation("tensuramoreskills", "paths"));

    private enum Mode { NONE, WHITE, BLACK }

    private static Mode mode = Mode.NONE;
    private static int ticksLeft = 0;

    // once per trigger
    private static boolean playedWhiteSound = false;
    private static boolean playedBlackSound = false;

    private static ResourceKey<Level> lastDim = null;

    // ---------------- Public triggers ----------------

    public static void forceWhite(int ticks) {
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
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        // Runs once per tick, in the END phase only, so the countdown is not applied twice.
        if (e.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;

        // 1) detect dimension change
        if (mc.f_91073_ != null) {
            ResourceKey<Level> nowDim = mc.f_91073_.m_46472_();
            // The first level seen is only recorded, so joining a world directly in the Path
            // dimension shows no white cover.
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
                // Updated on every dimension change, not just Path changes, so the next comparison
                // stays correct.
                lastDim = nowDim;
            }
        }

        // 2) timeline
        if (mode == Mode.NONE) return;

        // play sounds once at start
        if (mode == Mode.WHITE && !playedWhiteSound && mc.f_91074_ != null) {
            playedWhiteSound = true;
            mc.f_91074_.m_5496_(SoundEvents.f_144243_, 0.6f, 1.4f);
            mc.f_91074_.m_5496_(SoundEvents.f_11739_, 0.4f, 1.6f);
        }
        if (mode == Mode.BLACK && !playedBlackSound && mc.f_91074_ != null) {
            playedBlackSound = true;
            mc.f_91074_.m_5496_(SoundEvents.f_144243_, 0.5f, 0.6f);
            mc.f_91074_.m_5496_(SoundEvents.f_11860_, 0.25f, 0.5f);
        }

        // This decrement uses client ticks, so 100 ticks is about 5 seconds at 20 ticks per
        // second.
        ticksLeft--;
        if (ticksLeft <= 0) {
            mode = Mode.NONE;
            ticksLeft = 0;
        }
    }

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Pre e) {
        if (mode == Mode.NONE) return;

        PoseStack posestack = e.getPoseStack();
        int w = e.getWindow().m_85445_();
        int h = e.getWindow().m_85446_();

        // full-screen solid cover
        renderCover(posestack, w, h);
    }

    @SubscribeEvent
    public static void onRenderScreenPost(ScreenEvent.Render.Post e) {
        if (mode == Mode.NONE) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.m_91268_() == null) return;

        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();
        renderCover(e.getPoseStack(), w, h);
    }

    private static void renderCover(PoseStack poseStack, int w, int h) {
        // ARGB
        int rgb = (mode == Mode.WHITE) ? 0xFFFFFF : 0x000000;
        // Forces full opacity, so nothing behind the cover shows through.
        int argb = 0xFF000000 | rgb;

        // Depth test and depth writes are turned off so the quad covers everything; the state is
        // restored after drawing.
        RenderSystem.m_69465_();
        RenderSystem.m_69458_(false);
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();

        GuiComponent.m_93172_(poseStack, 0, 0, w, h, argb);

        RenderSystem.m_69461_();
        RenderSystem.m_69458_(true);
        RenderSystem.m_69482_();
    }
}
