/*
 * Draws a full-screen corruption effect over the hotbar layer each frame while
 * LadyDeathClientState.BURST_TICKS is positive, and gives a matching camera-shake strength from
 * the same counter. The counter is read as a countdown: k goes from 1 toward 0 as it falls, so the
 * dim, vignette, glitch strips, blocks, tear lines and colour-split flashes all weaken as the
 * burst ends. A separate spike factor is nonzero only near the top of the range, adding extra
 * bursts and hotter colours right after impact. Glitch shapes come from a RandomSource reseeded
 * from the game tick, so the pattern holds across the frames of one tick and changes each tick.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class LadyDeathDetonationOverlay {

    @SubscribeEvent
    public static void onOverlay(RenderGuiLayerEvent.Post e) {
        // Reacting only to the hotbar layer's Post event draws the effect once per GUI frame,
        // above the hotbar, instead of once per layer.
        if (!VanillaGuiLayers.HOTBAR.equals(e.getName())) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.getWindow() == null) return;

        // Zero or negative means no burst, so nothing is drawn and no render state is touched.
        int bt = LadyDeathClientState.BURST_TICKS;
        if (bt <= 0) return;

        GuiGraphics g = e.getGuiGraphics();
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();

        // Smooth timeline (avoid hard cutoffs)
        float pt = mc.getTimer().getGameTimeDeltaPartialTick(false);
        // Without a level, t is only the partial tick, so the vignette breathing barely moves.
        float t = (mc.level == null) ? pt : (mc.level.getGameTime() + pt);

        float max = 95f;
        // k=1 at bt≥95 and about 0.5 at bt=47; values above 95 are clamped, so the effect stays at
        // full strength until the counter drops below 95.
        float k = Mth.clamp(bt / max, 0f, 1f);     // 1 -> 0
        float inv = 1f - k;

        // Hard-cut "impact" period while bt is in its top range (still smooth fadeout)
        float spikeStart = max * 0.8363636f;
        float spikeLen = max * 0.16363636f;
        // spikeStart is about 79.45 and spikeLen about 15.55, so spike rises from 0 at bt≈79.45 to
        // 1 at bt=95; e.g. bt=87 gives 0.486, squared to 0.236, so the spike falls off quickly.
        float spike = Mth.clamp((bt - spikeStart) / spikeLen, 0f, 1f);
        spike = spike * spike;

        // Depth test off and standard alpha blending let the translucent fills composite over the
        // GUI; both are restored at the end of the method.
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // 1) Screen dim (subtle)
        float baseDim = k * k * 0.28f;
        // Since k≤1, baseDim*180 peaks at 50.4, so full strength gives a black fill with alpha 50.
        int aDim = (int) Mth.clamp(baseDim * 180f, 0f, 110f);
        if (aDim > 0) g.fill(0, 0, w, h, (aDim << 24) | 0x000000);

        // 2) Dark vignette (smooth breathing)
        float vig = k * 0.55f;
        int aV = (int) Mth.clamp(vig * 140f, 0f, 120f);
        if (aV > 0) {
            int c = (aV << 24);

            // The border grows as the burst fades: at k=1 it is 10 to 16 px depending on the sine,
            // at k=0 it would be 42 to 48 px. The four bands overlap at the corners, which
            // therefore come out darker.
            int pad = (int) (10f + inv * 32f + (6f * (0.5f + 0.5f * Mth.sin(t * 2.2f))));
            g.fill(0, 0, w, pad, c);         // top
            g.fill(0, h - pad, w, h, c);     // bottom
            g.fill(0, 0, pad, h, c);         // left
            g.fill(w - pad, 0, w, h, c);     // right
        }

        // 3) Corrupted glitch block strips (reduced axis-split, lots of horizontal)
        long frame = (mc.level == null) ? (long)(t * 20f) : mc.level.getGameTime();
        // The seed mixes the tick count and bt, so repeated frames within one tick replay the same
        // draws and the glitch does not flicker at frame rate.
        long seed = (frame * 341873128712L) ^ 0xA11DDEAD55AA55AAL ^ (bt * 7919L);
        RandomSource r = RandomSource.create(seed);

        // Number of bursts scales with k and the spike
        int bursts = 1 + (int)(k * 3f) + (spike > 0.1f ? 1 : 0);
        for (int b = 0; b < bursts; b++) {
            float chance = 0.55f + k * 0.35f + spike * 0.25f;
            // At k=1 and spike=1, chance is 1.15, so no burst is skipped at the impact peak.
            if (r.nextFloat() > chance) continue;

            int bars = 1 + (int)(r.nextFloat() * (2 + (int)(k * 3f))); // 1–5 bars
            for (int i = 0; i < bars; i++) {
                // Horizontal slabs (classic “block glitch” in render pipelines)
                int bh = 2 + r.nextInt(6 + (int)(k * 10f)); // 2–17 px tall
                // Math.max(1, …) keeps the nextInt bound positive when the screen is shorter than
                // the strip.
                int y = r.nextInt(Math.max(1, h - bh));
                // Heavy X-bias (strips sticking out)
                int xOff = (int)((r.nextFloat() - 0.5f) * (12f + k * 80f + spike * 120f));
                // Strips are always one screen wide and only shifted sideways by up to half the
                // width, so one side hangs off screen and the other side leaves a gap.
                int x0 = Mth.clamp(xOff, -w / 2, w / 2);
                int x1 = x0 + w;

                // The base alpha of 45–134 is scaled by 0.25 to 1.0 with k, so at k=1 the result
                // stays at most 134.
                int a = (int) Mth.clamp((45 + r.nextInt(90)) * (0.25f + k * 0.75f), 0, 160);
                int col = pickGlitchColor(r, a, spike);
                g.fill(x0, y, x1, y + bh, col);

                // Sometimes a bright “signal line”
                if (r.nextFloat() < 0.35f + spike * 0.35f) {
                    int ae = (int) Mth.clamp(a * 0.9f, 0, 180);
                    int edge = (ae << 24) | 0xFFFFFF;
                    g.fill(x0, y, x1, y + 1, edge);
                }
            }

            // Some block-y rectangles (less often + smaller), then they fade out as k->0
            int blocks = (r.nextFloat() < 0.60f) ? (1 + r.nextInt(3 + (int)(k * 5f))) : 0;
            // Blocks appear in 60% of bursts, 1 to 3 of them near k=0 and 1 to 8 at k=1.
            for (int i = 0; i < blocks; i++) {
                int bw = 8 + r.nextInt(26 + (int)(k * 60f));
                int bh = 6 + r.nextInt(22 + (int)(k * 45f));
                int x = r.nextInt(Math.max(1, w - bw));
                int y = r.nextInt(Math.max(1, h - bh));
                int a = (int) Mth.clamp((25 + r.nextInt(90)) * (0.20f + k * 0.85f), 0, 140);

                int col = pickGlitchColor(r, a, spike);
                g.fill(x, y, x + bw, y + bh, col);

                // Keep the “hard edge” hints mostly horizontal
                if (r.nextFloat() < 0.25f) {
                    int ao = (int) Mth.clamp(a * 0.7f, 0, 120);
                    int outline = (ao << 24) | 0xFFFFFF;
                    g.fill(x, y, x + bw, y + 1, outline);
                    g.fill(x, y + bh - 1, x + bw, y + bh, outline);
                }
            }

            // Occasionally a horizontal tear line only (no vertical)
            if (r.nextFloat() < 0.35f + k * 0.4f) {
                int y = r.nextInt(h);
                int a = (int) Mth.clamp((18 + r.nextInt(55)) * (0.20f + k * 0.9f), 0, 90);
                // The colour is either white or the same dark violet used in pickGlitchColor,
                // chosen with equal odds.
                int col = (a << 24) | ((r.nextFloat() < 0.5f) ? 0xFFFFFF : 0x1A002D);
                g.fill(0, y, w, y + 1, col);
            }

            // Offset magenta/blue flashes, more likely during the spike (less present as k fades)
            if (r.nextFloat() < 0.25f + spike * 0.55f) {
                int cw = 18 + r.nextInt(60 + (int)(k * 110f));
                int ch = 10 + r.nextInt(40 + (int)(k * 80f));
                int x = r.nextInt(Math.max(1, w - cw));
                int y = r.nextInt(Math.max(1, h - ch));

                int off = 1 + r.nextInt(2 + (int)(k * 6f));
                int a = (int) Mth.clamp((18 + r.nextInt(55)) * (0.25f + k * 0.9f), 0, 110);

                int magenta = (a << 24) | 0xFF00FF;
                int cyan    = (a << 24) | 0x00A0FF;

                // The same rectangle is drawn twice, shifted left in magenta and right in blue, to
                // mimic a colour-channel split; off is 1 to 8 px at k=1.
                g.fill(x - off, y, x - off + cw, y + ch, magenta);
                g.fill(x + off, y, x + off + cw, y + ch, cyan);
            }
        }

        // Restores blend and depth state so later GUI layers render normally.
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
    }

    /**
     * Picks one of six base colours with equal odds and puts the clamped alpha in the top byte. It
     * takes one, two or three values from r depending on spike, so any change here shifts every
     * later draw in the shared sequence.
     */
    private static int pickGlitchColor(RandomSource r, int a, float spike) {
        int sel = r.nextInt(6);
        int rgb = switch (sel) {
            case 0 -> 0xFFFFFF;      // white
            case 1 -> 0x000000;      // black
            case 2 -> 0xFF0000;      // red
            case 3 -> 0x1A002D;      // dark violet
            case 4 -> 0x2B0012;      // dark crimson
            default -> 0x3A003A;     // dark purple
        };

        // rare extra “hot” pick during the spike
        if (spike > 0.35f && r.nextFloat() < 0.35f) {
            rgb = (r.nextFloat() < 0.5f) ? 0xFFFFFF : 0xFF0000;
        }

        return (Mth.clamp(a, 0, 255) << 24) | rgb;
    }

    /**
     * Shake strength from the same countdown: k² scales a base of 3.2 plus up to 4.6 more inside
     * an impact window starting at bt≈86.4. At bt=95, imp=(95−86.36)/10.36≈0.83, squared to 0.69,
     * giving 3.2+3.19≈6.4; at bt=47, k≈0.49 and the result is about 0.78.
     */
    public static float getShakeStrength(float partialTick) {
        int bt = LadyDeathClientState.BURST_TICKS;
        if (bt <= 0) return 0f;

        float k = Mth.clamp(bt / 95f, 0f, 1f);

        // impact spike while bt is high
        float impStart = 86.36364f;
        float impLen   = 10.363636f;
        float imp = Mth.clamp((bt - impStart) / impLen, 0f, 1f);
        imp *= imp;

        return k * k * (3.2f + imp * 4.6f);
    }
}
