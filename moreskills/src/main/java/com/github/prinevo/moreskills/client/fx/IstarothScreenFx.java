/*
 * Draws a full-screen HUD overlay while the local player has the temporal-screen effect, animated
 * from the player's tick count plus partial tick and the effect's remaining duration. The effect
 * amplifier picks a scene: a calm clock for 0–5, a countdown clock for 6, a shattering mirror for
 * 7 and a void scene for 8. Duration thresholds counted in ticks bring in flashes, crosshairs and
 * closing dark borders as the effect runs out. Every scene is made of translucent layers from
 * shared primitives (lines, clock rings, shards, seven-segment digits), all drawn through
 * GuiGraphics.fill. Nothing is kept between frames: each call recomputes everything, and later
 * draws cover earlier ones.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.registry.effect.ModMobEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * The private constructor means the class only offers static methods.
 */
public final class IstarothScreenFx {

    /**
     * 600 ticks, the 30 seconds over which the countdown hand makes one full turn; durations of
     * 600 or more leave the hand at its start, pointing up.
     */
    private static final int LAST_SECOND_TOTAL_TICKS = 20 * 30;

    private IstarothScreenFx() {
    }

    /**
     * Event entry point: takes the graphics context and the partial tick from the event's delta
     * tracker and hands them to render.
     */
    public static void renderOverlay(RenderGuiEvent.Post event) {
        render(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }

    /**
     * Returns without drawing when there is no client player or the player lacks the effect. The
     * animation clock is tickCount plus the partial tick, so motion stays smooth between ticks;
     * for example tick 200 with partial 0.4 gives time 200.4.
     */
    public static void render(GuiGraphics graphics, float partialTicks) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player == null) {
            return;
        }

        MobEffectInstance effect = player.getEffect(ModMobEffects.getReference(ModMobEffects.TEMPORAL_SCREEN));
        if (effect == null) {
            return;
        }

        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();
        // Amplifiers above 8 are treated as 8 and negative ones as 0, so each value maps to one of
        // the branches below.
        int amp = Mth.clamp(effect.getAmplifier(), 0, 8);
        int duration = effect.getDuration();
        float time = player.tickCount + partialTicks;

        // The effect amplifier selects which overlay variant is drawn.
        if (amp == 8) {
            // Amplifier 8 draws only the void scene and skips the others.
            renderTemporalBanishmentVoid(graphics, screenWidth, screenHeight, time, duration);
            return;
        }

        // Amplifier 6 draws the countdown clock. In the last 60 ticks (3 seconds) the collapse
        // scene is drawn after it and so covers it.
        if (amp == 6) {
            renderLastSecondDoomTick(graphics, screenWidth, screenHeight, time, duration);

            if (duration <= 20 * 3) {
                renderMirrorShatterCollapse(graphics, screenWidth, screenHeight, time, duration);
            }

            return;
        }

        // Amplifier 8 has already returned, so only 7 gets here.
        if (amp >= 7) {
            renderMirrorShatterCollapse(graphics, screenWidth, screenHeight, time, duration);
            return;
        }

        // Amplifiers 0 to 5 fall through to the calm scene, which scales with the amplifier.
        renderNormalTemporalDampen(graphics, screenWidth, screenHeight, time, amp, duration);
    }

    /**
     * Calm scene: a dark wash, two clock rings and two hands turning in opposite directions, all
     * growing with the amplifier.
     */
    private static void renderNormalTemporalDampen(
            GuiGraphics graphics,
            int screenWidth,
            int screenHeight,
            float time,
            int amp,
            int duration
    ) {
        float pulse = wave(time, 0.22F);
        // Darkness rises 9 alpha steps per amplifier level: 12 at amplifier 0, 57 at amplifier 5.
        int black = alpha(12.0F + amp * 9.0F);
        graphics.fill(0, 0, screenWidth, screenHeight, black << 24);

        int cx = screenWidth / 2;
        int cy = screenHeight / 2;
        // Ring radius is 28 at amplifier 0 and 83 at amplifier 5, plus up to 5 pixels of pulse.
        int radius = 28 + amp * 11 + (int) (pulse * 5.0F);

        // The outer ring has dots every 12 degrees, the inner one every 8 degrees.
        drawClockRing(graphics, cx, cy, radius, 0x77ffffff, 8, 1);
        drawClockRing(graphics, cx, cy, radius + 16, 0x55d8c98f, 12, 1);

        // The long hand turns 0.04 radians per tick and the short hand 0.11 radians per tick in
        // the opposite direction.
        double a1 = time * 0.04D;
        double a2 = -time * 0.11D;

        drawLine(graphics, cx, cy, cx + (int) (Math.cos(a1) * radius * 0.80D), cy + (int) (Math.sin(a1) * radius * 0.80D), 0xaaffffff, 1);
        drawLine(graphics, cx, cy, cx + (int) (Math.cos(a2) * radius * 0.55D), cy + (int) (Math.sin(a2) * radius * 0.55D), 0x99d8c98f, 1);

        // White flash over the last 8 ticks: 12 alpha per tick left to go, so duration 0 gives
        // alpha 96.
        if (duration < 8) {
            int flash = alpha((8.0F - duration) * 12.0F);
            graphics.fill(0, 0, screenWidth, screenHeight, flash << 24 | 0xffffff);
        }
    }

    /**
     * Void scene: five background layers, three jittering broken rings, two hands, 16 slashes from
     * the centre, closing borders and a violet flash at the end.
     */
    private static void renderTemporalBanishmentVoid(
            GuiGraphics graphics,
            int screenWidth,
            int screenHeight,
            float time,
            int duration
    ) {
        float pulse = wave(time, 0.95F);
        float fast = wave(time, 3.80F);
        float slow = wave(time, 0.17F);
        // Ending stays 0 until 40 ticks remain, then rises linearly to 1; at duration 20 it is
        // 0.5.
        float ending = duration <= 40 ? Mth.clamp(1.0F - duration / 40.0F, 0.0F, 1.0F) : 0.0F;

        int cx = screenWidth / 2;
        int cy = screenHeight / 2;

        // Base darkness ranges from 120 up to 240 at full pulse and full ending.
        int baseDark = alpha(120.0F + pulse * 45.0F + ending * 75.0F);
        graphics.fill(0, 0, screenWidth, screenHeight, baseDark << 24);

        // Drawn in this order so that later layers overlay earlier ones; the rings, hands and
        // slashes drawn after them sit on top.
        renderVoidChromaticPanels(graphics, screenWidth, screenHeight, time, pulse, ending);
        renderTimeEraseRings(graphics, cx, cy, screenWidth, screenHeight, time, pulse, ending);
        renderBanishmentGhostFrames(graphics, screenWidth, screenHeight, time, slow, ending);
        renderVoidThreads(graphics, cx, cy, screenWidth, screenHeight, time, fast, ending);
        renderTemporalNoise(graphics, screenWidth, screenHeight, time, ending);

        // The innermost ring is 42–57 pixels wide in radius while the effect runs and grows by up
        // to 65 more as ending reaches 1.
        int eyeRadius = 42 + (int) (pulse * 15.0F) + (int) (ending * 65.0F);

        drawBrokenClockRing(graphics, cx, cy, eyeRadius, 0xddffffff, time * 2.10F, 14);
        drawBrokenClockRing(graphics, cx, cy, eyeRadius + 34, 0x99b596ff, -time * 1.60F, 18);
        drawBrokenClockRing(graphics, cx, cy, eyeRadius + 76, 0x77d8c98f, time * 1.20F, 22);

        double angle = -time * 0.23D;
        double reverse = time * 0.61D;

        drawLine(graphics, cx, cy, cx + (int) (Math.cos(angle) * eyeRadius * 1.35D), cy + (int) (Math.sin(angle) * eyeRadius * 1.35D), 0xccffffff, 2);
        drawLine(graphics, cx, cy, cx + (int) (Math.cos(reverse) * eyeRadius * 0.72D), cy + (int) (Math.sin(reverse) * eyeRadius * 0.72D), 0xccb596ff, 2);

        int slashAlpha = alpha(100.0F + fast * 95.0F + ending * 55.0F);
        // Sixteen slashes 22.5 degrees apart cover the full circle and turn 8 degrees per tick.
        for (int i = 0; i < 16; i++) {
            double a = Math.toRadians(i * 22.5D + time * 8.0F);
            int x1 = cx + (int) (Math.cos(a) * 18.0D);
            int y1 = cy + (int) (Math.sin(a) * 18.0D);
            // Outer ends sit at the larger screen dimension, so they reach the screen edge or
            // beyond. x and y shift the angle by different amounts (sine and cosine of one phase),
            // which bends each slash away from a straight ray.
            int x2 = cx + (int) (Math.cos(a + Math.sin(time * 0.04F + i) * 0.18D) * Math.max(screenWidth, screenHeight));
            int y2 = cy + (int) (Math.sin(a + Math.cos(time * 0.04F + i) * 0.18D) * Math.max(screenWidth, screenHeight));
            // Every third slash is violet and every fourth is 3 pixels thick.
            drawLine(graphics, x1, y1, x2, y2, (slashAlpha << 24) | ((i % 3 == 0) ? 0x00b596ff : 0x00ffffff), (i % 4 == 0) ? 3 : 1);
        }

        int crush = alpha(65.0F + ending * 160.0F + fast * 45.0F);
        // Border widths grow with ending: on a 480-wide screen, side is 30 pixels plus fast jitter
        // at ending 0 and 30 + 160 at ending 1, so the two sides then cover about 80% of the
        // width.
        int side = screenWidth / 16 + (int) (ending * screenWidth / 3.0F) + (int) (fast * 8.0F);
        int top = screenHeight / 16 + (int) (ending * screenHeight / 3.0F) + (int) (pulse * 8.0F);

        graphics.fill(0, 0, screenWidth, top, crush << 24);
        graphics.fill(0, screenHeight - top, screenWidth, screenHeight, crush << 24);
        graphics.fill(0, 0, side, screenHeight, crush << 24);
        graphics.fill(screenWidth - side, 0, screenWidth, screenHeight, crush << 24);

        // Violet flash over the last 24 ticks, 8 alpha per tick left to go plus up to 55 from the
        // fast wave.
        if (duration <= 24) {
            int flash = alpha((24.0F - duration) * 8.0F + fast * 55.0F);
            graphics.fill(0, 0, screenWidth, screenHeight, flash << 24 | 0x00c8b6ff);
        }
    }

    /**
     * Eleven horizontal bands that sway sideways, cycling through three colours.
     */
    private static void renderVoidChromaticPanels(
            GuiGraphics graphics,
            int screenWidth,
            int screenHeight,
            float time,
            float pulse,
            float ending
    ) {
        int bands = 11;
        // Band spacing is height/11 plus 2, so the 11 bands reach the bottom; each band fills only
        // its top half, leaving dark stripes between.
        int bandH = screenHeight / bands + 2;

        for (int i = 0; i < bands; i++) {
            // Sideways sway is up to 10 pixels, widening to 36 at full ending, and each band has
            // its own phase.
            int offset = (int) (Math.sin(time * 0.09F + i * 1.80F) * (10.0F + ending * 26.0F));
            int alpha = alpha(14.0F + pulse * 28.0F + ending * 38.0F);
            int color = i % 3 == 0 ? 0x004d2c91 : i % 3 == 1 ? 0x00ffffff : 0x00d8c98f;
            graphics.fill(offset, i * bandH, screenWidth + offset, i * bandH + bandH / 2, (alpha << 24) | color);
        }
    }

    private static void renderTimeEraseRings(
            GuiGraphics graphics,
            int cx,
            int cy,
            int screenWidth,
            int screenHeight,
            float time,
            float pulse,
            float ending
    ) {
        // Spoke lengths are limited to the larger screen dimension.
        int max = Math.max(screenWidth, screenHeight);

        for (int i = 0; i < 7; i++) {
            // Seven rings 32 pixels apart. Ending pushes outer rings out further: at ending 1 ring
            // 6 sits at 228 + 84 pixels plus pulse.
            int radius = 36 + i * 32 + (int) (pulse * 8.0F) + (int) (ending * i * 14.0F);
            int color = i % 2 == 0 ? 0xaaffffff : 0x88b596ff;
            // Even rings turn forward and odd rings backward, each offset by 17 in phase, with
            // jitter widening from 8 to 20 degrees outward.
            drawBrokenClockRing(graphics, cx, cy, radius, color, time * (i % 2 == 0 ? 1.0F : -1.0F) + i * 17.0F, 8 + i * 2);

            if (i % 2 == 0) {
                double a = time * 0.05D + i;
                // Even rings also get a thin spoke from the centre at their own rotating angle.
                drawLine(
                        graphics,
                        cx,
                        cy,
                        cx + (int) (Math.cos(a) * Math.min(radius, max)),
                        cy + (int) (Math.sin(a) * Math.min(radius, max)),
                        0x55ffffff,
                        1
                );
            }
        }
    }

    /**
     * Nine rectangle outlines of increasing size that drift around the centre on curved paths.
     */
    private static void renderBanishmentGhostFrames(
            GuiGraphics graphics,
            int screenWidth,
            int screenHeight,
            float time,
            float slow,
            float ending
    ) {
        int cx = screenWidth / 2;
        int cy = screenHeight / 2;

        for (int i = 0; i < 9; i++) {
            float phase = time * 0.05F + i * 0.77F;
            // Frames grow from 18 by 34 to 98 by 146 pixels; only the width breathes with the slow
            // wave.
            int w = 18 + i * 10 + (int) (slow * 7.0F);
            int h = 34 + i * 14;
            // Drift is up to 18 pixels sideways and 12 vertically, rising to 50 and 32 at full
            // ending.
            int x = cx + (int) (Math.sin(phase) * (18.0F + ending * 32.0F)) - w / 2;
            int y = cy + (int) (Math.cos(phase * 0.80F) * (12.0F + ending * 20.0F)) - h / 2;
            // Larger frames are more opaque: alpha 28 for the first and 84 for the last, plus up
            // to 22 from ending.
            int alpha = alpha(28.0F + i * 7.0F + ending * 22.0F);
            int color = i % 2 == 0 ? 0x00ffffff : 0x00b596ff;

            // Four 1-pixel fills form each outline, top, bottom, left and right.
            graphics.fill(x, y, x + w, y + 1, (alpha << 24) | color);
            graphics.fill(x, y + h, x + w, y + h + 1, (alpha << 24) | color);
            graphics.fill(x, y, x + 1, y + h, (alpha << 24) | color);
            graphics.fill(x + w, y, x + w + 1, y + h, (alpha << 24) | color);
        }
    }

    /**
     * Thirty-eight curved threads from a 20-pixel core out to the larger screen dimension.
     */
    private static void renderVoidThreads(
            GuiGraphics graphics,
            int cx,
            int cy,
            int screenWidth,
            int screenHeight,
            float time,
            float fast,
            float ending
    ) {
        int amount = 38;
        int radius = Math.max(screenWidth, screenHeight);
        int alpha = alpha(70.0F + fast * 80.0F + ending * 60.0F);

        for (int i = 0; i < amount; i++) {
            // A 137.5-degree step between threads spreads them around the circle without lining
            // up, and the whole set turns 3.5 degrees per tick.
            double a = Math.toRadians(i * 137.5D + time * 3.5F);
            double bend = Math.sin(time * 0.07F + i) * 0.42D;

            int x1 = cx + (int) (Math.cos(a) * 20.0D);
            int y1 = cy + (int) (Math.sin(a) * 20.0D);
            int x2 = cx + (int) (Math.cos(a + bend) * radius);
            // The bend is added for x and subtracted for y, so the outer end is pushed off the
            // straight ray by a per-thread amount.
            int y2 = cy + (int) (Math.sin(a - bend) * radius);

            // Every fourth thread is gold and every seventh is 2 pixels thick.
            drawLine(graphics, x1, y1, x2, y2, (alpha << 24) | ((i % 4 == 0) ? 0x00d8c98f : 0x00ffffff), (i % 7 == 0) ? 2 : 1);
        }
    }

    /**
     * Eighteen scan lines that scroll down the screen and wrap round.
     */
    private static void renderTemporalNoise(
            GuiGraphics graphics,
            int screenWidth,
            int screenHeight,
            float time,
            float ending
    ) {
        int rows = 18;

        for (int i = 0; i < rows; i++) {
            // Each row starts at i*97 and moves 7 to 11 pixels per tick, wrapped by the screen
            // height; the divisor is kept at least 1. Row 1 at time 10 sits at y = 177 modulo the
            // height.
            int y = (int) ((i * 97 + time * (7 + i % 5)) % Math.max(1, screenHeight));
            int x1 = (int) (Math.sin(time * 0.13F + i) * 18.0D);
            int x2 = screenWidth + (int) (Math.cos(time * 0.11F + i) * 18.0D);
            int alpha = alpha(18.0F + ending * 55.0F + (i % 3) * 12.0F);
            int color = i % 2 == 0 ? 0x00ffffff : 0x00b596ff;

            // Odd rows are 2 pixels tall, even rows 1 pixel.
            graphics.fill(x1, y, x2, y + 1 + (i % 2), (alpha << 24) | color);
        }
    }

    /**
     * Countdown scene: dark edges, a clock in the top-right corner with a hand tracking the last
     * 30 seconds, a two-digit seconds counter, and warnings near the centre as the end nears.
     */
    private static void renderLastSecondDoomTick(
            GuiGraphics graphics,
            int screenWidth,
            int screenHeight,
            float time,
            int duration
    ) {
        float tickPulse = wave(time, 1.25F);
        float tremble = wave(time, 3.70F);

        int remaining = Math.max(0, duration);
        // Seconds round up, so 41 ticks shows 3 and only duration 0 shows 0.
        int seconds = Math.max(0, (int) Math.ceil(remaining / 20.0D));

        // Progress is 0 at 600 ticks or more and 1 at 0; duration 300 gives 0.5.
        float progress = Mth.clamp(1.0F - remaining / (float) LAST_SECOND_TOTAL_TICKS, 0.0F, 1.0F);
        int vignette = alpha(28.0F + progress * 80.0F + tickPulse * 22.0F);

        // The edges are a tenth of the height top and bottom and an eighteenth of the width on
        // each side, darkening as progress rises.
        graphics.fill(0, 0, screenWidth, screenHeight / 10, vignette << 24);
        graphics.fill(0, screenHeight - screenHeight / 10, screenWidth, screenHeight, vignette << 24);
        graphics.fill(0, 0, screenWidth / 18, screenHeight, vignette << 24);
        graphics.fill(screenWidth - screenWidth / 18, 0, screenWidth, screenHeight, vignette << 24);

        // Clock centre sits 58 pixels in from the right edge and 48 pixels down.
        int clockX = screenWidth - 58;
        int clockY = 48;
        // Shaking begins once 5 or fewer seconds remain, that is duration 100 or less.
        int radius = 27 + (int) (tickPulse * 2.0F) + (seconds <= 5 ? (int) (tremble * 3.0F) : 0);

        drawClockRing(graphics, clockX, clockY, radius + 8, 0xaad8c98f, 8, 1);
        drawClockRing(graphics, clockX, clockY, radius, 0xeeffffff, 6, 1);
        drawClockRing(graphics, clockX, clockY, radius - 9, 0x77ffffff, 12, 1);

        // The hand starts pointing up (-π/2) and turns clockwise on screen: progress 0.25
        // (duration 450) points right, and 0.5 points down.
        double doomAngle = -Math.PI / 2.0D + progress * Math.PI * 2.0D;
        double secondAngle = -time * 0.55D;

        drawLine(graphics, clockX, clockY, clockX + (int) (Math.cos(doomAngle) * radius * 0.86D), clockY + (int) (Math.sin(doomAngle) * radius * 0.86D), seconds <= 5 ? 0xffffd06a : 0xfffff1b8, 2);
        drawLine(graphics, clockX, clockY, clockX + (int) (Math.cos(secondAngle) * radius * 0.62D), clockY + (int) (Math.sin(secondAngle) * radius * 0.62D), 0xddffffff, 1);

        graphics.fill(clockX - 3, clockY - 3, clockX + 4, clockY + 4, 0xffffffff);

        // Counter goes gold at 3 seconds or fewer, pale yellow at 10 or fewer, white otherwise.
        int numberColor = seconds <= 3 ? 0xffffd06a : seconds <= 10 ? 0xfffff1b8 : 0xefffffff;
        // Digits are drawn at scale 2 under the clock; the ones digit is at x = width-42 and any
        // tens digit 24 pixels left of it.
        drawSevenSegNumber(graphics, screenWidth - 42, 83, seconds, numberColor, 2);

        int cx = screenWidth / 2;
        int cy = screenHeight / 2;

        // From duration 100 down, a broken ring appears at the centre, 1.6 alpha per tick left to
        // go; duration 50 gives 80 plus up to 50 of tremble.
        if (duration <= 100) {
            int warningAlpha = alpha((100.0F - duration) * 1.60F + tremble * 50.0F);
            drawBrokenClockRing(graphics, cx, cy, 72 + (int) (tremble * 12.0F), (warningAlpha << 24) | 0x00ffffff, time, 2);
        }

        // From duration 60 down, crosshair lines through the centre fade in, reaching alpha 168 at
        // duration 0.
        if (duration <= 60) {
            int lineAlpha = alpha((60 - duration) * 2.80F);
            drawLine(graphics, cx, 0, cx, screenHeight, (lineAlpha << 24) | 0x00d8c98f, 1);
            drawLine(graphics, 0, cy, screenWidth, cy, (lineAlpha << 24) | 0x00ffffff, 1);
        }

        // Final darkening over the last 20 ticks, up to alpha 160 at duration 0.
        if (duration <= 20) {
            int crush = alpha((20.0F - duration) * 8.0F);
            graphics.fill(0, 0, screenWidth, screenHeight, crush << 24);
        }
    }

    /**
     * Collapse scene: mirror panels, flying shards, a crack web and a broken clock under a bright
     * cross and 42 rays, with borders closing in and an explosion, white flash and blackout at the
     * end.
     */
    private static void renderMirrorShatterCollapse(
            GuiGraphics graphics,
            int screenWidth,
            int screenHeight,
            float time,
            int duration
    ) {
        float violent = wave(time, 4.60F);
        float fast = wave(time, 2.10F);
        // Impact rises from 0 at duration 60 to 1 at 0; duration 30 gives 0.5. Durations above 60,
        // and values within 0.02 of zero, use a fixed 0.35 so the scene still moves.
        float impact = duration > 60 ? 0.0F : Mth.clamp(1.0F - duration / 60.0F, 0.0F, 1.0F);

        if (impact <= 0.02F) {
            impact = 0.35F;
        }

        int cx = screenWidth / 2;
        int cy = screenHeight / 2;

        // Base darkness is 60 plus up to 95 from impact and 35 from the fast wave.
        int dark = alpha(60.0F + impact * 95.0F + fast * 35.0F);
        graphics.fill(0, 0, screenWidth, screenHeight, dark << 24);

        // These four layers go under the cross, rays and borders drawn next.
        renderHardMirrorPanels(graphics, screenWidth, screenHeight, time, impact);
        renderHardGlassShards(graphics, screenWidth, screenHeight, time, impact);
        renderHardCrackWeb(graphics, cx, cy, screenWidth, screenHeight, time, impact);
        renderHardClockFracture(graphics, cx, cy, screenWidth, screenHeight, time, impact);

        int crossAlpha = alpha(170.0F + impact * 80.0F);
        drawLine(graphics, 0, cy, screenWidth, cy, (crossAlpha << 24) | 0x00ffffff, 4);
        drawLine(graphics, cx, 0, cx, screenHeight, (crossAlpha << 24) | 0x00ffffff, 4);

        // Forty-two rays 8.571 degrees apart (about 360/42) turn 11 degrees per tick; every fourth
        // is 3 pixels thick.
        for (int i = 0; i < 42; i++) {
            double angle = Math.toRadians(i * 8.571D + time * 11.0F);
            int x1 = cx + (int) (Math.cos(angle) * 10.0D);
            int y1 = cy + (int) (Math.sin(angle) * 10.0D);
            int x2 = cx + (int) (Math.cos(angle) * Math.max(screenWidth, screenHeight));
            int y2 = cy + (int) (Math.sin(angle) * Math.max(screenWidth, screenHeight));

            int color = i % 2 == 0 ? 0xccffffff : 0x99d8c98f;
            drawLine(graphics, x1, y1, x2, y2, color, (i % 4 == 0) ? 3 : 1);
        }

        int crushAlpha = alpha(100.0F + impact * 125.0F + violent * 40.0F);
        // On a 480-wide screen the sides are 36 pixels at impact 0 and about 36 + 114 + up to 24
        // at impact 1.
        int crushX = screenWidth / 13 + (int) (impact * screenWidth / 4.20F) + (int) (violent * screenWidth / 20.0F);
        int crushY = screenHeight / 13 + (int) (impact * screenHeight / 4.20F) + (int) (violent * screenHeight / 20.0F);

        graphics.fill(0, 0, screenWidth, crushY, crushAlpha << 24);
        graphics.fill(0, screenHeight - crushY, screenWidth, screenHeight, crushAlpha << 24);
        graphics.fill(0, 0, crushX, screenHeight, crushAlpha << 24);
        graphics.fill(screenWidth - crushX, 0, screenWidth, screenHeight, crushAlpha << 24);

        // The last 40 ticks add an explosion star, the last 24 a white flash and the last 8 a
        // blackout reaching alpha 224 at duration 0; each is drawn over the one before.
        if (duration <= 40) {
            int blastAlpha = alpha((40.0F - duration) * 7.50F + violent * 90.0F);
            drawExplosionStar(graphics, cx, cy, Math.max(screenWidth, screenHeight), (blastAlpha << 24) | 0x00ffffff, time);
        }

        if (duration <= 24) {
            int flash = alpha((24.0F - duration) * 9.0F + violent * 90.0F);
            graphics.fill(0, 0, screenWidth, screenHeight, flash << 24 | 0xffffff);
        }

        if (duration <= 8) {
            int finalBlack = alpha((8.0F - duration) * 28.0F);
            graphics.fill(0, 0, screenWidth, screenHeight, finalBlack << 24);
        }
    }

    /**
     * A 6-by-8 grid of flickering tinted panels with thin edges that shake more as impact grows.
     */
    private static void renderHardMirrorPanels(
            GuiGraphics graphics,
            int screenWidth,
            int screenHeight,
            float time,
            float impact
    ) {
        int rows = 6;
        int cols = 8;
        // The stride is a cell plus 3 pixels, but each panel is 4 pixels shorter than the stride:
        // on a 480-wide screen the stride is 63 and a panel 59, leaving 4-pixel gaps.
        int panelW = screenWidth / cols + 3;
        int panelH = screenHeight / rows + 3;

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // Each cell gets its own flicker phase from its row and column.
                float flicker = wave(time + x * 7.13F + y * 3.70F, 1.40F);
                int alpha = alpha(18.0F + flicker * 50.0F + impact * 55.0F);

                // Shake is up to 9 pixels across and 8 down, scaled by impact.
                int ox = (int) (Math.sin(time * 0.16F + x * 1.40F) * impact * 9.0D);
                int oy = (int) (Math.cos(time * 0.15F + y * 1.90F) * impact * 8.0D);

                int x1 = x * panelW + ox;
                int y1 = y * panelH + oy;
                int x2 = x1 + panelW - 4;
                int y2 = y1 + panelH - 4;

                // Tints alternate like a checkerboard.
                int tint = ((x + y) % 2 == 0) ? 0x00ffffff : 0x00c9d8ff;
                graphics.fill(x1, y1, x2, y2, (alpha << 24) | tint);
                drawLine(graphics, x1, y1, x2, y1, 0x66ffffff, 1);
                drawLine(graphics, x1, y2, x2, y2, 0x44ffffff, 1);
                drawLine(graphics, x1, y1, x1, y2, 0x44ffffff, 1);
                drawLine(graphics, x2, y1, x2, y2, 0x44ffffff, 1);
            }
        }
    }

    /**
     * Seventy small shard outlines spread around the centre that fly outward as impact grows.
     */
    private static void renderHardGlassShards(
            GuiGraphics graphics,
            int screenWidth,
            int screenHeight,
            float time,
            float impact
    ) {
        int cx = screenWidth / 2;
        int cy = screenHeight / 2;

        for (int i = 0; i < 70; i++) {
            double angle = Math.toRadians(i * 137.5D + time * 5.20D);
            // Rest distance is 22 to 172 pixels by i % 11, and impact adds 45 to 189 more by i %
            // 13.
            double base = 22.0D + (i % 11) * 15.0D;
            double fly = impact * (45.0D + (i % 13) * 12.0D);

            int x = cx + (int) (Math.cos(angle) * (base + fly));
            // Vertical fly distance is cut to three quarters, flattening the spread.
            int y = cy + (int) (Math.sin(angle) * (base + fly * 0.75D));
            int size = 4 + (i % 7);
            int alpha = alpha(95.0F + impact * 130.0F + wave(time + i, 2.60F) * 40.0F);
            int color = i % 3 == 0 ? 0x00ffffff : i % 3 == 1 ? 0x00d8c98f : 0x00afc8ff;

            // Shard size is 4–10 pixels by i % 7, and i % 4 picks one of the four shapes.
            drawShard(graphics, x, y, size, (alpha << 24) | color, i % 4);
        }
    }

    /**
     * Twenty-six white cracks from the centre, each with 3 to 6 thinner side cracks.
     */
    private static void renderHardCrackWeb(
            GuiGraphics graphics,
            int cx,
            int cy,
            int screenWidth,
            int screenHeight,
            float time,
            float impact
    ) {
        int branches = 26;
        int alpha = alpha(190.0F + impact * 65.0F);

        for (int i = 0; i < branches; i++) {
            // Cracks are 360/26 degrees apart and sway up to 10 degrees each side.
            double angle = Math.toRadians(i * (360.0D / branches) + Math.sin(time * 0.08F + i) * 10.0D);
            // Length is 35% to 62.5% of the larger screen dimension by i % 6, plus 26% at full
            // impact; on a 480-wide screen crack 0 at impact 0 is 168 pixels.
            int length = (int) (Math.max(screenWidth, screenHeight) * (0.35D + (i % 6) * 0.055D + impact * 0.26D));

            int x2 = cx + (int) (Math.cos(angle) * length);
            int y2 = cy + (int) (Math.sin(angle) * length);

            drawLine(graphics, cx, cy, x2, y2, (alpha << 24) | 0x00ffffff, (i % 3 == 0) ? 3 : 2);

            int splits = 3 + (i % 4);
            for (int s = 0; s < splits; s++) {
                // Side cracks start at 26%, 44%, 62%, 80%, 98% and 116% of the way along the
                // crack, as many as splits allows.
                double p = 0.26D + s * 0.18D;
                int bx = cx + (int) ((x2 - cx) * p);
                int by = cy + (int) ((y2 - cy) * p);
                // Even cracks branch to one side and odd ones to the other, opening wider and
                // getting longer further out.
                double side = angle + ((i % 2 == 0) ? 1.0D : -1.0D) * (0.42D + s * 0.14D);
                int sl = (int) (length * (0.12D + s * 0.035D));
                int ex = bx + (int) (Math.cos(side) * sl);
                int ey = by + (int) (Math.sin(side) * sl);
                drawLine(graphics, bx, by, ex, ey, 0xaaffffff, 1);
            }
        }
    }

    /**
     * Three broken clock rings around a thick hand that turns one full turn as impact goes from 0
     * to 1, plus a second hand turning on its own.
     */
    private static void renderHardClockFracture(
            GuiGraphics graphics,
            int cx,
            int cy,
            int screenWidth,
            int screenHeight,
            float time,
            float impact
    ) {
        // The inner ring grows from 80 to 170 pixels with impact; the others sit 46 and 108 pixels
        // further out.
        int radius = 80 + (int) (impact * 90.0F);

        drawBrokenClockRing(graphics, cx, cy, radius, 0xffffffff, time * 2.40F, 10);
        drawBrokenClockRing(graphics, cx, cy, radius + 46, 0xccd8c98f, -time * 1.80F, 10);
        drawBrokenClockRing(graphics, cx, cy, radius + 108, 0x99ffffff, time * 1.0F, 10);

        // Like the countdown hand it starts pointing up, with an extra sway of up to 0.25 radians.
        double a1 = -Math.PI / 2.0D + impact * Math.PI * 2.0D + Math.sin(time * 0.25F) * 0.25D;
        double a2 = -time * 0.42D;

        drawLine(graphics, cx, cy, cx + (int) (Math.cos(a1) * radius * 1.05D), cy + (int) (Math.sin(a1) * radius * 1.05D), 0xffffffff, 5);
        drawLine(graphics, cx, cy, cx + (int) (Math.cos(a2) * radius * 0.62D), cy + (int) (Math.sin(a2) * radius * 0.62D), 0xffffe0a0, 3);

        // A 13-by-13 white hub covers where the hands meet.
        graphics.fill(cx - 6, cy - 6, cx + 7, cy + 7, 0xffffffff);
    }

    /**
     * Thirty-four rays (10.588 degrees is about 360/34) from inner radii of 8 to 23 pixels out to
     * the given radius; every third ray is 5 pixels thick.
     */
    private static void drawExplosionStar(
            GuiGraphics graphics,
            int cx,
            int cy,
            int radius,
            int color,
            float time
    ) {
        for (int i = 0; i < 34; i++) {
            double angle = Math.toRadians(i * 10.588D + time * 11.0F);
            int r1 = 8 + (i % 4) * 5;
            int x1 = cx + (int) (Math.cos(angle) * r1);
            int y1 = cy + (int) (Math.sin(angle) * r1);
            int x2 = cx + (int) (Math.cos(angle) * radius);
            int y2 = cy + (int) (Math.sin(angle) * radius);
            drawLine(graphics, x1, y1, x2, y2, color, (i % 3 == 0) ? 5 : 2);
        }
    }

    /**
     * Variants 0 and 1 are triangles, variant 2 a diamond and any other value a plus sign made of
     * two 2-pixel-thick fills.
     */
    private static void drawShard(
            GuiGraphics graphics,
            int x,
            int y,
            int size,
            int color,
            int variant
    ) {
        if (variant == 0) {
            drawLine(graphics, x, y - size, x + size, y + size, color, 1);
            drawLine(graphics, x + size, y + size, x - size, y + size / 2, color, 1);
            drawLine(graphics, x - size, y + size / 2, x, y - size, color, 1);
        } else if (variant == 1) {
            drawLine(graphics, x - size, y - size, x + size, y, color, 1);
            drawLine(graphics, x + size, y, x, y + size, color, 1);
            drawLine(graphics, x, y + size, x - size, y - size, color, 1);
        } else if (variant == 2) {
            drawLine(graphics, x, y - size, x + size, y, color, 1);
            drawLine(graphics, x + size, y, x, y + size, color, 1);
            drawLine(graphics, x, y + size, x - size, y, color, 1);
            drawLine(graphics, x - size, y, x, y - size, color, 1);
        } else {
            graphics.fill(x - size, y - 1, x + size, y + 1, color);
            graphics.fill(x - 1, y - size, x + 1, y + size, color);
        }
    }

    /**
     * Dotted ring plus 12 hour ticks. step must be positive or the dot loop never ends.
     */
    private static void drawClockRing(
            GuiGraphics graphics,
            int cx,
            int cy,
            int radius,
            int color,
            int step,
            int thickness
    ) {
        for (int i = 0; i < 360; i += step) {
            double rad = Math.toRadians(i);
            int x = cx + (int) (Math.cos(rad) * radius);
            int y = cy + (int) (Math.sin(rad) * radius);
            // Each dot is a square 2*thickness wide.
            graphics.fill(x - thickness, y - thickness, x + thickness, y + thickness, color);
        }

        // Hour ticks run from 6 pixels inside the ring to 8 outside, 30 degrees apart.
        for (int i = 0; i < 12; i++) {
            double rad = Math.toRadians(i * 30);
            int x1 = cx + (int) (Math.cos(rad) * (radius - 6));
            int y1 = cy + (int) (Math.sin(rad) * (radius - 6));
            int x2 = cx + (int) (Math.cos(rad) * (radius + 8));
            int y2 = cy + (int) (Math.sin(rad) * (radius + 8));
            drawLine(graphics, x1, y1, x2, y2, color, thickness);
        }
    }

    /**
     * Here amp is how far each dot wobbles in degrees, not the effect amplifier. The ring has 60
     * dots in 20 groups of three, and each dot is shifted by a sine with its own phase.
     */
    private static void drawBrokenClockRing(
            GuiGraphics graphics,
            int cx,
            int cy,
            int radius,
            int color,
            float time,
            int amp
    ) {
        for (int i = 0; i < 360; i += 6) {
            // Every fourth 18-degree group is skipped; the gaps rotate with time.
            if ((i / 18 + (int) (time * 0.22F)) % 4 == 0) {
                continue;
            }

            double rad = Math.toRadians(i + Mth.sin(time * 0.06F + i) * amp);
            int x = cx + (int) (Math.cos(rad) * radius);
            int y = cy + (int) (Math.sin(rad) * radius);
            // Each dot is a 4-by-4 square starting one pixel up and left of the point.
            graphics.fill(x - 1, y - 1, x + 3, y + 3, color);
        }
    }

    /**
     * Values are clamped to 0–99. The tens digit is drawn only when it is nonzero, 12*scale pixels
     * to the left, leaving a 5*scale gap after its 7*scale width; 7 draws one digit, 15 draws two.
     */
    private static void drawSevenSegNumber(
            GuiGraphics graphics,
            int x,
            int y,
            int value,
            int color,
            int scale
    ) {
        value = Mth.clamp(value, 0, 99);

        int tens = value / 10;
        int ones = value % 10;

        if (tens > 0) {
            drawDigit(graphics, x - 12 * scale, y, tens, color, scale);
        }

        drawDigit(graphics, x, y, ones, color, scale);
    }

    /**
     * Draws one digit as filled bars in a 7s-by-12s box with bars s thick.
     */
    private static void drawDigit(
            GuiGraphics graphics,
            int x,
            int y,
            int digit,
            int color,
            int s
    ) {
        // Segments in order: top, upper right, lower right, bottom, lower left, upper left, middle.
        boolean[] seg = switch (digit) {
            case 0 -> new boolean[]{true, true, true, true, true, true, false};
            case 1 -> new boolean[]{false, true, true, false, false, false, false};
            case 2 -> new boolean[]{true, true, false, true, true, false, true};
            case 3 -> new boolean[]{true, true, true, true, false, false, true};
            case 4 -> new boolean[]{false, true, true, false, false, true, true};
            case 5 -> new boolean[]{true, false, true, true, false, true, true};
            case 6 -> new boolean[]{true, false, true, true, true, true, true};
            case 7 -> new boolean[]{true, true, true, false, false, false, false};
            case 8 -> new boolean[]{true, true, true, true, true, true, true};
            case 9 -> new boolean[]{true, true, true, true, false, true, true};
            // Values outside 0–9 light no segments and draw nothing.
            default -> new boolean[]{false, false, false, false, false, false, false};
        };

        int w = 7 * s;
        int h = 12 * s;
        int t = s;

        if (seg[0]) graphics.fill(x, y, x + w, y + t, color);
        if (seg[1]) graphics.fill(x + w - t, y, x + w, y + h / 2, color);
        if (seg[2]) graphics.fill(x + w - t, y + h / 2, x + w, y + h, color);
        if (seg[3]) graphics.fill(x, y + h - t, x + w, y + h, color);
        if (seg[4]) graphics.fill(x, y + h / 2, x + t, y + h, color);
        if (seg[5]) graphics.fill(x, y, x + t, y + h / 2, color);
        // The middle bar runs from t/2 above the midline to t/2+1 below it: 3 rows at scale 2 and
        // 1 row at scale 1.
        if (seg[6]) graphics.fill(x, y + h / 2 - t / 2, x + w, y + h / 2 + t / 2 + 1, color);
    }

    // Bresenham line drawn with square fills of the given thickness.
    private static void drawLine(
            GuiGraphics graphics,
            int x1,
            int y1,
            int x2,
            int y2,
            int color,
            int thickness
    ) {
        // The line includes both ends and uses one fill per step, so a line costs its longest axis
        // length plus one fills even when it runs off screen.
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);

        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;

        int err = dx - dy;
        int x = x1;
        int y = y1;

        while (true) {
            // thickness/2 is added on each side plus the centre pixel, so 1 gives 1 pixel, 2 and 3
            // give 3, and 4 and 5 give 5.
            graphics.fill(x - thickness / 2, y - thickness / 2, x + 1 + thickness / 2, y + 1 + thickness / 2, color);

            // Each step moves x, y or both toward the end, so the loop reaches the end point
            // exactly and stops.
            if (x == x2 && y == y2) {
                break;
            }

            int e2 = err * 2;

            if (e2 > -dy) {
                err -= dy;
                x += sx;
            }

            if (e2 < dx) {
                err += dx;
                y += sy;
            }
        }
    }

    /**
     * Maps a sine to 0..1; speed is radians per tick, so 0.22 repeats about every 28.6 ticks.
     */
    private static float wave(float time, float speed) {
        return Mth.sin(time * speed) * 0.5F + 0.5F;
    }

    /**
     * Truncates toward zero and clamps into a byte for the top 8 colour bits: alpha(300) is 255
     * and alpha(-5) is 0.
     */
    private static int alpha(float value) {
        return Mth.clamp((int) value, 0, 255);
    }
}
