/*
 * Client-side screen for a casino container. Three bet buttons set the stake, and three game
 * buttons send the chosen game index and stake to the server, then start a 60-tick client-only
 * spin animation. The outcome is read from GreedCasinoClientState. send clears it first, so a
 * stale result is not shown, and if nothing has arrived when the spin ends, a placeholder failure
 * result is stored. renderBg draws the animated frame, the chip count held by the menu, the odds
 * and payout side panels, and either the spin line or the last result. render disables every
 * button while a spin runs.
 */
package com.github.prinevo.moreskills.client.screen;

import com.github.prinevo.moreskills.casino.GreedCasinoMenu;
import com.github.prinevo.moreskills.net.msg.GreedCasinoGamblePayload;
import com.github.prinevo.moreskills.net.msg.GreedCasinoResultPayload;

import dev.architectury.networking.NetworkManager;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class GreedCasinoScreen extends AbstractContainerScreen<GreedCasinoMenu> {

    /**
     * Stake in chips. The buttons only ever set 50, 250 or 1000, and every odds and payout helper
     * treats any value other than 50 or 250 like 1000.
     */
    private int bet = 50;

    /**
     * Set by send and cleared by containerTick; while true, send ignores clicks, render disables
     * all six buttons and renderBg shows the spin text instead of a result.
     */
    private boolean spinning = false;
    private int spinTicks = 0;
    /**
     * Length of the spin animation in client ticks, which is three seconds at the usual 20 ticks
     * per second.
     */
    private static final int SPIN_DURATION = 60;

    private String spinText = "---";
    /**
     * Game index of the last request, -1 before the first one; randomSpinLine uses it to choose
     * which animation line to format.
     */
    private int lastSentGame = -1;

    /**
     * Kept as fields only so render can toggle their active flag; they stay null until init runs.
     */
    private Button bet50, bet250, bet1000;
    private Button slots, roulette, dbl;

    public GreedCasinoScreen(GreedCasinoMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 282;
        this.imageHeight = 176;
        // Both default labels are pushed 10000 pixels below the window so they never appear;
        // renderBg draws its own title and chip line instead.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    @Override
    protected void init() {
        super.init();

        int pad = 12;
        int gap = 10;

        int topBarH = 36;
        // The bet row starts at topPos + 38, just under the 36-pixel header band where renderBg
        // draws the title at +14 and the chip and bet text at +30.
        int betY = this.topPos + topBarH + 2;
        int betH = 20;

        // With the 282-pixel window, totalW is 282 - 24 - 20 = 238 and btnW is 238 / 3 = 79 after
        // integer division, so the columns start at leftPos + 12, + 101 and + 190, and the row
        // ends at + 269.
        int totalW = this.imageWidth - pad * 2 - gap * 2;
        int btnW = totalW / 3;

        int x1 = this.leftPos + pad;
        int x2 = x1 + btnW + gap;
        int x3 = x2 + btnW + gap;

        bet50 = addRenderableWidget(Button.builder(Component.translatable("tensuramoreskills.gui.mammon_casino.bet.50"), b -> bet = 50)
                .bounds(x1, betY, btnW, betH).build());
        bet250 = addRenderableWidget(Button.builder(Component.translatable("tensuramoreskills.gui.mammon_casino.bet.250"), b -> bet = 250)
                .bounds(x2, betY, btnW, betH).build());
        bet1000 = addRenderableWidget(Button.builder(Component.translatable("tensuramoreskills.gui.mammon_casino.bet.1000"), b -> bet = 1000)
                .bounds(x3, betY, btnW, betH).build());

        // gameY is topPos + 92, below the neon divider renderBg draws at +60, and the buttons end
        // at +112, just above the result text at +124.
        int gameY = betY + betH + 34;
        int gameH = 20;

        // Game indices are 0 for slots, 1 for roulette and 2 for double; randomSpinLine uses the
        // same numbering.
        slots = addRenderableWidget(Button.builder(Component.translatable("tensuramoreskills.gui.mammon_casino.game.slots"), b -> send(0))
                .bounds(x1, gameY, btnW, gameH).build());
        roulette = addRenderableWidget(Button.builder(Component.translatable("tensuramoreskills.gui.mammon_casino.game.roulette"), b -> send(1))
                .bounds(x2, gameY, btnW, gameH).build());
        dbl = addRenderableWidget(Button.builder(Component.translatable("tensuramoreskills.gui.mammon_casino.game.double"), b -> send(2))
                .bounds(x3, gameY, btnW, gameH).build());
    }

    /**
     * The early return keeps a second request from going out while a spin is running, even for a
     * click handled before render has marked the buttons inactive.
     */
    private void send(int game) {
        if (spinning) return;

        spinning = true;
        spinTicks = 0;
        lastSentGame = game;
        spinText = "---";

        // Clearing before sending lets containerTick tell from a null value that no answer to this
        // request has arrived yet.
        GreedCasinoClientState.clear();
        // The screen computes no outcome itself; it only shows whatever result
        // GreedCasinoClientState holds once the spin ends.
        NetworkManager.sendToServer(new GreedCasinoGamblePayload(game, bet));
    }

    @Override
    public void containerTick() {
        super.containerTick();

        // The animation length is fixed: a result that arrives early is still hidden until all 60
        // ticks have passed.
        if (!spinning) return;

        spinTicks++;

        // The text changes on every second tick, so a 60-tick spin shows 30 different lines.
        if (spinTicks % 2 == 0) {
            spinText = randomSpinLine(lastSentGame);
        }

        if (spinTicks >= SPIN_DURATION) {
            spinning = false;
            spinTicks = 0;

            // No answer from the server during the spin: show a placeholder result
            if (GreedCasinoClientState.getLast() == null) {
                // Placeholder with ok false, so its title draws in red, the current client chip
                // count, zero gains and an empty skill name, so renderBg adds no gain lines under
                // it.
                GreedCasinoClientState.setLast(new GreedCasinoResultPayload(
                        false,
                        "NO RESULT",
                        this.menu.getChipsClient(),
                        0,
                        0,
                        ""
                ));
            }
        }
    }

    /**
     * Purely cosmetic: picks random digits 0 to 9 for slots, a number from 1 to 36 for roulette,
     * and otherwise a random WIN?/LOSE? text. Any index other than 0 or 1, including -1, gets the
     * double format.
     */
    private String randomSpinLine(int game) {
        if (this.minecraft == null || this.minecraft.player == null) return "---";

        int a = this.minecraft.player.getRandom().nextInt(10);
        int b = this.minecraft.player.getRandom().nextInt(10);
        int c = this.minecraft.player.getRandom().nextInt(10);

        if (game == 0) {
            return Component.translatable("tensuramoreskills.gui.mammon_casino.spin.slots", a, b, c).getString();
        }
        if (game == 1) {
            return Component.translatable("tensuramoreskills.gui.mammon_casino.spin.roulette", this.minecraft.player.getRandom().nextInt(36) + 1).getString();
        }
        return Component.translatable("tensuramoreskills.gui.mammon_casino.spin.double", this.minecraft.player.getRandom().nextBoolean() ? "WIN?" : "LOSE?").getString();
    }

    /**
     * The chance helpers return percentages for display only, one value per stake tier, with 1000
     * as the fallback tier.
     */
    private double ultChance() {
        if (bet == 50) return 0.002;
        if (bet == 250) return 0.01;
        return 0.03;
    }

    private double uniqueChance() {
        if (bet == 50) return 0.04;
        if (bet == 250) return 0.12;
        return 0.3;
    }

    private double extraChance() {
        if (bet == 50) return 3.0;
        if (bet == 250) return 4.5;
        return 6.0;
    }

    private double epChance() {
        if (bet == 50) return 16.0;
        if (bet == 250) return 18.0;
        return 20.0;
    }

    private double mpChance() {
        if (bet == 50) return 18.0;
        if (bet == 250) return 19.0;
        return 20.0;
    }

    private double loseChance() {
        if (bet == 50) return 14.0;
        if (bet == 250) return 12.5;
        return 11.0;
    }

    private double commonSkillChance() {
        if (bet == 50) return 7.0;
        if (bet == 250) return 8.5;
        return 10.0;
    }

    private double tempSkillChance() {
        if (bet == 50) return 2.5;
        if (bet == 250) return 3.5;
        return 4.0;
    }

    private double itemChance() {
        // Items take whatever the other outcomes leave out of 100. For bet 50 the others sum to
        // 60.542, leaving 39.458 (shown as 39%); for 250 they leave 33.87, and for 1000 they leave
        // 28.67. The max keeps the result from going negative if the others ever exceed 100.
        double used = ultChance() + uniqueChance() + extraChance() + epChance() + mpChance() + commonSkillChance() + tempSkillChance() + loseChance();
        return Math.max(0.0, 100.0 - used);
    }

    /**
     * Flat reward amounts per tier, shown with a + prefix on the payout panel.
     */
    private long epFromBet() {
        if (bet == 50) return 8_000;
        if (bet == 250) return 40_000;
        return 175_000;
    }

    private long mpFromBet() {
        if (bet == 50) return 20_000;
        if (bet == 250) return 100_000;
        return 450_000;
    }

    private int itemsFromBet() {
        if (bet == 50) return 3;
        if (bet == 250) return 15;
        return 65;
    }

    /**
     * Input is already a percentage. 0.002 and 0.04 both show as "<0.1%", 0.12 as "0.1%", 3.0 as
     * "3.0%", and 16.0 as "16%". The 0.05 cutoff matches where one-decimal rounding would reach
     * 0.1.
     */
    private String pct(double v) {
        if (v < 0.05) return "<0.1%";
        if (v < 10.0) return String.format("%.1f%%", v);
        return String.format("%.0f%%", v);
    }

    // Linear interpolation between two ARGB colours, channel by channel
    private static int mix(int c1, int c2, float t) {
        // Clamping t keeps every channel between its two endpoints. The int casts truncate, so
        // mix(0xFF000000, 0xFFFFFFFF, 0.5f) gives 127 per colour channel, which is 0xFF7F7F7F.
        t = Mth.clamp(t, 0f, 1f);

        int a1 = (c1 >>> 24) & 0xFF, r1 = (c1 >>> 16) & 0xFF, g1 = (c1 >>> 8) & 0xFF, b1 = c1 & 0xFF;
        int a2 = (c2 >>> 24) & 0xFF, r2 = (c2 >>> 16) & 0xFF, g2 = (c2 >>> 8) & 0xFF, b2 = c2 & 0xFF;

        int a = (int) (a1 + (a2 - a1) * t);
        int r = (int) (r1 + (r2 - r1) * t);
        int g = (int) (g1 + (g2 - g1) * t);
        int b = (int) (b1 + (b2 - b1) * t);

        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    // Animated dashed border whose segments alternate colours as the tick advances
    private void marquee(GuiGraphics g, int x1, int y1, int x2, int y2, int tick, int colorA, int colorB) {
        int step = 6;
        // phase runs from 0 to 11. Each segment is 5 pixels with a 1-pixel gap, and a segment's
        // colour depends on the parity of (coordinate + phase) / 6, so the colours swap every 6
        // ticks and the dashes seem to travel.
        int phase = tick % (step * 2);

        for (int x = x1; x < x2; x += step) {
            boolean on = ((x + phase) / step) % 2 == 0;
            // Horizontal edges are 1 pixel thick and drawn inside the rectangle, at y1 and at y2 -
            // 1.
            g.fill(x, y1, Math.min(x + step - 1, x2), y1 + 1, on ? colorA : colorB);
            g.fill(x, y2 - 1, Math.min(x + step - 1, x2), y2, on ? colorA : colorB);
        }
        for (int y = y1; y < y2; y += step) {
            boolean on = ((y + phase) / step) % 2 == 0;
            g.fill(x1, y, x1 + 1, Math.min(y + step - 1, y2), on ? colorA : colorB);
            g.fill(x2 - 1, y, x2, Math.min(y + step - 1, y2), on ? colorA : colorB);
        }
    }

    private void drawSidePanel(GuiGraphics g, int px, int py, int pw, int ph, float t, boolean left) {
        // s1 and s2 oscillate in 0 to 1 at different speeds, and the left and right panels use
        // different phase offsets so they do not pulse in step.
        float s1 = 0.5f + 0.5f * Mth.sin(t * 0.08f + (left ? 0.0f : 1.1f));
        float s2 = 0.5f + 0.5f * Mth.sin(t * 0.13f + (left ? 2.1f : 0.4f));

        int bg = 0xCC070710;
        int inner = mix(0xCC101025, 0xCC0A1A1C, s2);

        int neon1 = mix(0xFF26E6D8, 0xFFB14CFF, s1);
        int neon2 = mix(0xFF0C8F88, 0xFF6A2AA8, s1);

        g.fill(px, py, px + pw, py + ph, bg);
        g.fill(px + 2, py + 2, px + pw - 2, py + ph - 2, inner);

        // A 1-pixel neon2 frame is drawn inset by one pixel, and the marquee below then runs just
        // inside it, on the rectangle inset by two.
        g.fill(px + 1, py + 1, px + pw - 1, py + 2, neon2);
        g.fill(px + 1, py + ph - 2, px + pw - 1, py + ph - 1, neon2);
        g.fill(px + 1, py + 1, px + 2, py + ph - 1, neon2);
        g.fill(px + pw - 2, py + 1, px + pw - 1, py + ph - 1, neon2);

        int dotsA = mix(0xFF00FFF0, 0xFFFFD36A, s1);
        int dotsB = 0xFF101018;
        // Falls back to a still marquee when no player exists.
        int tick = (this.minecraft != null && this.minecraft.player != null) ? this.minecraft.player.tickCount : 0;
        marquee(g, px + 2, py + 2, px + pw - 2, py + ph - 2, tick, dotsA, dotsB);

        String head = left
                ? Component.translatable("tensuramoreskills.gui.mammon_casino.panel.odds").getString()
                : Component.translatable("tensuramoreskills.gui.mammon_casino.panel.payout").getString();
        int hx = px + (pw - this.font.width(head)) / 2;
        g.drawString(this.font, head, hx, py + 8, mix(0xFFFFFFFF, neon1, 0.35f), false);

        // Rows start 24 pixels below the panel top. Labels sit 8 pixels from the left, and each
        // percentage is right-aligned 8 pixels from the right by subtracting its text width.
        int y = py + 24;
        if (left) {
            g.drawString(this.font, Component.translatable("tensuramoreskills.gui.mammon_casino.label.ult").getString(), px + 8, y, 0xFF66CCFF, false);
            g.drawString(this.font, pct(ultChance()), px + pw - 8 - this.font.width(pct(ultChance())), y, 0xFF66CCFF, false);
            y += 12;

            g.drawString(this.font, Component.translatable("tensuramoreskills.gui.mammon_casino.label.unique").getString(), px + 8, y, 0xFFB7FF7A, false);
            g.drawString(this.font, pct(uniqueChance()), px + pw - 8 - this.font.width(pct(uniqueChance())), y, 0xFFB7FF7A, false);
            y += 12;

            g.drawString(this.font, Component.translatable("tensuramoreskills.gui.mammon_casino.label.extra").getString(), px + 8, y, 0xFFFFC96A, false);
            g.drawString(this.font, pct(extraChance()), px + pw - 8 - this.font.width(pct(extraChance())), y, 0xFFFFC96A, false);
            // The larger step of 18 separates the three rarest skill outcomes from the temp,
            // common and lose rows.
            y += 18;

            g.drawString(this.font, Component.translatable("tensuramoreskills.gui.mammon_casino.label.temp").getString(), px + 8, y, 0xFF9BB7FF, false);
            g.drawString(this.font, pct(tempSkillChance()), px + pw - 8 - this.font.width(pct(tempSkillChance())), y, 0xFF9BB7FF, false);
            y += 12;

            g.drawString(this.font, Component.translatable("tensuramoreskills.gui.mammon_casino.label.common").getString(), px + 8, y, 0xFFB0B0B0, false);
            g.drawString(this.font, pct(commonSkillChance()), px + pw - 8 - this.font.width(pct(commonSkillChance())), y, 0xFFB0B0B0, false);
            y += 12;

            g.drawString(this.font, Component.translatable("tensuramoreskills.gui.mammon_casino.label.lose").getString(), px + 8, y, 0xFFFF6B6B, false);
            g.drawString(this.font, pct(loseChance()), px + pw - 8 - this.font.width(pct(loseChance())), y, 0xFFFF6B6B, false);

        } else {
            // Each payout entry takes two rows: the chance on the first row and the reward amount,
            // right-aligned, on the row below it.
            String ep = "+" + epFromBet();
            String mp = "+" + mpFromBet();
            String it = "x" + itemsFromBet();

            g.drawString(this.font, Component.translatable("tensuramoreskills.gui.mammon_casino.label.ep").getString(), px + 8, y, 0xFF7CFFB7, false);
            g.drawString(this.font, pct(epChance()), px + pw - 8 - this.font.width(pct(epChance())), y, 0xFF7CFFB7, false);
            y += 12;
            g.drawString(this.font, ep, px + pw - 8 - this.font.width(ep), y, 0xFF4DCC8F, false);
            y += 16;

            g.drawString(this.font, Component.translatable("tensuramoreskills.gui.mammon_casino.label.mp").getString(), px + 8, y, 0xFFD7A8FF, false);
            g.drawString(this.font, pct(mpChance()), px + pw - 8 - this.font.width(pct(mpChance())), y, 0xFFD7A8FF, false);
            y += 12;
            g.drawString(this.font, mp, px + pw - 8 - this.font.width(mp), y, 0xFFB77BFF, false);
            y += 16;

            g.drawString(this.font, Component.translatable("tensuramoreskills.gui.mammon_casino.label.items").getString(), px + 8, y, 0xFFFFD36A, false);
            g.drawString(this.font, pct(itemChance()), px + pw - 8 - this.font.width(pct(itemChance())), y, 0xFFFFD36A, false);
            y += 12;
            g.drawString(this.font, it, px + pw - 8 - this.font.width(it), y, 0xFFFFC96A, false);
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x1 = this.leftPos;
        int y1 = this.topPos;
        int x2 = this.leftPos + this.imageWidth;
        int y2 = this.topPos + this.imageHeight;

        // Adding partialTick to the tick count makes the sine-driven pulses move smoothly between
        // game ticks.
        float t = (this.minecraft != null && this.minecraft.player != null)
                ? (this.minecraft.player.tickCount + partialTick)
                : partialTick;

        g.fill(x1, y1, x2, y2, 0xFF06060D);

        float glow = 0.5f + 0.5f * Mth.sin(t * 0.10f);
        float glow2 = 0.5f + 0.5f * Mth.sin(t * 0.17f + 1.1f);

        // Gold alpha swings between 110 and 230 and neon alpha between 70 and 210. Each is OR-ed
        // above a fixed RGB value.
        int goldA = (int) (110 + glow * 120);
        int gold = (goldA << 24) | 0xD6B06A;

        int neonA = (int) (70 + glow2 * 140);
        int neon = (neonA << 24) | 0x26E6D8;

        g.fill(x1 + 6, y1 + 6, x2 - 6, y1 + 7, gold);
        g.fill(x1 + 6, y2 - 7, x2 - 6, y2 - 6, gold);
        g.fill(x1 + 6, y1 + 6, x1 + 7, y2 - 6, gold);
        g.fill(x2 - 7, y1 + 6, x2 - 6, y2 - 6, gold);

        // Header band from +10 to +58 and body from +64 to the bottom, split by the neon line at
        // +60.
        g.fill(x1 + 10, y1 + 10, x2 - 10, y1 + 58, 0xFF0F0F18);
        g.fill(x1 + 10, y1 + 64, x2 - 10, y2 - 10, 0xFF0A0A13);

        g.fill(x1 + 12, y1 + 60, x2 - 12, y1 + 61, neon);

        int tick = (this.minecraft != null && this.minecraft.player != null) ? this.minecraft.player.tickCount : 0;
        marquee(g, x1 + 10, y1 + 10, x2 - 10, y2 - 10, tick, mix(0xFF00FFF0, 0xFFFFD36A, glow), 0xFF0C0C12);

        int panelW = 108;
        int panelH = this.imageHeight - 16;
        int panelY = this.topPos + 8;

        // Side panels are placed 14 pixels outside the main window, then clamped to keep 6 pixels
        // from the screen edges.
        int leftX = this.leftPos - panelW - 14;
        int rightX = this.leftPos + this.imageWidth + 14;

        leftX = Mth.clamp(leftX, 6, width - panelW - 6);
        rightX = Mth.clamp(rightX, 6, width - panelW - 6);

        // Side panels are only drawn when they don't overlap the main window
        boolean panelsFit = (this.leftPos - panelW - 14 >= 0) && (this.leftPos + this.imageWidth + 14 + panelW <= width);
        // Without room for both, each panel is drawn only if its clamped spot still clears the
        // window by 6 pixels. On a 400-pixel screen leftPos is 59, leftX clamps from -63 to 6, and
        // 6 + 108 + 6 = 120 is not below 59, so the left panel is skipped; the right one clamps to
        // 286 and is skipped too.
        if (panelsFit || (leftX + panelW + 6 < this.leftPos)) {
            drawSidePanel(g, leftX, panelY, panelW, panelH, t, true);
        }
        if (panelsFit || (rightX > this.leftPos + this.imageWidth + 6)) {
            drawSidePanel(g, rightX, panelY, panelW, panelH, t, false);
        }

        int chips = this.menu.getChipsClient();
        String title = Component.translatable("tensuramoreskills.gui.mammon_casino.title").getString();
        float titleWobble = 0.5f + 0.5f * Mth.sin(t * 0.20f);
        int titleCol = mix(0xFFFFD36A, 0xFFFFFFFF, titleWobble * 0.25f);

        int tx = this.leftPos + (this.imageWidth - this.font.width(title)) / 2;
        g.drawString(this.font, title, tx, this.topPos + 14, titleCol, false);

        String chipsStr = Component.translatable("tensuramoreskills.gui.mammon_casino.chips", chips).getString();
        g.drawString(this.font, chipsStr, this.leftPos + 14, this.topPos + 30, mix(0xFFFFD36A, 0xFF26E6D8, glow * 0.18f), false);

        String betStr = Component.translatable("tensuramoreskills.gui.mammon_casino.bet", bet).getString();
        g.drawString(this.font, betStr, this.leftPos + this.imageWidth - 14 - this.font.width(betStr), this.topPos + 30, 0xFFB0B0B0, false);

        // Result text starts at topPos + 124, below the game buttons, which end at +112.
        int resY = this.topPos + 124;

        if (spinning) {
            g.drawString(this.font, Component.translatable("tensuramoreskills.gui.mammon_casino.spinning").getString(), this.leftPos + 14, resY, mix(0xFF77FF77, 0xFFFFFFFF, glow * 0.25f), false);
            g.drawString(this.font, spinText, this.leftPos + 14, resY + 14, mix(0xFFB7FF7A, 0xFF26E6D8, glow2 * 0.25f), false);
        } else {
            GreedCasinoResultPayload last = GreedCasinoClientState.getLast();
            g.drawString(this.font, Component.translatable("tensuramoreskills.gui.mammon_casino.result").getString(), this.leftPos + 14, resY, 0xFFB0B0B0, false);

            // Gain lines stack downward from resY + 28. EP and MP lines appear only when positive,
            // and the skill line only when the name is non-empty.
            if (last != null) {
                int c = last.ok() ? 0xFFFFFFFF : 0xFFFF6B6B;
                g.drawString(this.font, last.title(), this.leftPos + 14, resY + 14, c, false);

                int y = resY + 28;
                if (last.epGain() > 0) {
                    String s = Component.translatable("tensuramoreskills.gui.mammon_casino.gain.ep", last.epGain()).getString();
                    g.drawString(this.font, s, this.leftPos + 14, y, 0xFF7CFFB7, false);
                    y += 12;
                }
                if (last.mpGain() > 0) {
                    String s = Component.translatable("tensuramoreskills.gui.mammon_casino.gain.mp", last.mpGain()).getString();
                    g.drawString(this.font, s, this.leftPos + 14, y, 0xFFD7A8FF, false);
                    y += 12;
                }
                if (!last.skillName().isEmpty()) {
                    String s = Component.translatable("tensuramoreskills.gui.mammon_casino.gain.skill", last.skillName()).getString();
                    g.drawString(this.font, s, this.leftPos + 14, y, 0xFF66CCFF, false);
                }
            } else {
                g.drawString(this.font, "---", this.leftPos + 14, resY + 14, 0xFF777777, false);
            }
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        this.renderTooltip(g, mouseX, mouseY);

        // The active flags are set after drawing, so a change in spinning shows on the next frame.
        // The null checks cover render running before init has created the buttons.
        boolean active = !spinning;
        if (bet50 != null) bet50.active = active;
        if (bet250 != null) bet250.active = active;
        if (bet1000 != null) bet1000.active = active;
        if (slots != null) slots.active = active;
        if (roulette != null) roulette.active = active;
        if (dbl != null) dbl.active = active;
    }
}
