/*
 * Runs a client-side casino screen where the player picks a stake of 50, 250 or 1000 and one of
 * three games, then sends a GreedCasinoGambleC2S carrying both values. Sending starts a local
 * animation: m_181908_ counts its own calls and swaps in random spin text until the counter passes
 * 34, and m_6305_ sets f_93623_ to false on all six buttons for that time. When no spin is
 * running, m_7286_ shows whatever GreedCasinoClientState.getLast() holds, and send() clears that
 * state first. The bet field is read by every chance and payout helper, whose figures are only
 * drawn in the two side panels.
 */
package com.github.prinevo.moreskills.client.screen;

import com.github.prinevo.moreskills.casino.GreedCasinoMenu;
import com.github.prinevo.moreskills.net.CharaPackets;
import com.github.prinevo.moreskills.net.msg.GreedCasinoGambleC2S;
import com.github.prinevo.moreskills.net.msg.GreedCasinoResultS2C;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class GreedCasinoScreen extends AbstractContainerScreen<GreedCasinoMenu> {

    /**
     * Only the three bet buttons change this, so it is always 50, 250 or 1000; each helper below
     * returns its 1000-tier value for anything that is not 50 or 250.
     */
    private int bet = 50;
    /**
     * True from send() until m_181908_ has run 35 times; it blocks further sends and selects the
     * spin view instead of the result view.
     */
    private boolean spinning = false;
    private int spinTicks = 0;
    private String spinText = "---";
    /**
     * Stays -1 until the first send; it then holds 0, 1 or 2 and picks which spin line
     * randomSpinLine builds.
     */
    private int lastSentGame = -1;

    private Button bet50, bet250, bet1000;
    private Button slots, roulette, dbl;

    /**
     * f_97726_ and f_97727_ are set here because m_7856_ and m_7286_ derive every button and frame
     * position from them.
     */
    public GreedCasinoScreen(GreedCasinoMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 282;
        this.f_97727_ = 176;

        // move the default labels off-screen
        this.f_97731_ = 10000;
        this.f_97729_ = 10000;
    }

    @Override
    protected void m_7856_() {
        // The super call runs first so f_97735_ and f_97736_ are already set when the button
        // positions are computed from them.
        super.m_7856_();

        int pad = 12;
        int gap = 10;

        // 상단바가 있으니 그 아래로 확실히 내린다
        int topBarH = 36;

        // bet row
        int betY = this.f_97736_ + topBarH + 2;
        int betH = 20;

        // With f_97726_ at 282, this is 282 - 24 - 20 = 238, and integer division gives btnW = 79.
        // The third button then ends at f_97735_ + 269, so the right margin is 13 rather than 12
        // pixels.
        int totalW = (this.f_97726_ - pad * 2 - gap * 2);
        int btnW = totalW / 3;

        int x1 = this.f_97735_ + pad;
        int x2 = x1 + btnW + gap;
        int x3 = x2 + btnW + gap;

        // The bet buttons only store the stake locally; nothing is sent until a game button is
        // pressed.
        bet50 = this.m_142416_(new Button(
                x1, betY, btnW, betH,
                Component.m_237115_("tensuramoreskills.gui.mammon_casino.bet.50"),
                b -> bet = 50
        ));

        bet250 = this.m_142416_(new Button(
                x2, betY, btnW, betH,
                Component.m_237115_("tensuramoreskills.gui.mammon_casino.bet.250"),
                b -> bet = 250
        ));

        bet1000 = this.m_142416_(new Button(
                x3, betY, btnW, betH,
                Component.m_237115_("tensuramoreskills.gui.mammon_casino.bet.1000"),
                b -> bet = 1000
        ));

        // game row
        int gameY = betY + betH + 34;
        int gameH = 20;

        // The numbers 0, 1 and 2 passed to send() are the same codes randomSpinLine branches on,
        // so changing one mapping means changing the other.
        slots = this.m_142416_(new Button(
                x1, gameY, btnW, gameH,
                Component.m_237115_("tensuramoreskills.gui.mammon_casino.game.slots"),
                b -> send(0)
        ));

        roulette = this.m_142416_(new Button(
                x2, gameY, btnW, gameH,
                Component.m_237115_("tensuramoreskills.gui.mammon_casino.game.roulette"),
                b -> send(1)
        ));

        dbl = this.m_142416_(new Button(
                x3, gameY, btnW, gameH,
                Component.m_237115_("tensuramoreskills.gui.mammon_casino.game.double"),
                b -> send(2)
        ));
    }

    /**
     * A press during a spin returns at once. This guard and the button deactivation in m_6305_
     * together stop a second packet being sent mid-animation.
     */
    private void send(int game) {
        if (spinning) return;

        spinning = true;
        spinTicks = 0;
        lastSentGame = game;
        spinText = "---";

        // Clearing here means that when the animation ends, the result view shows either a result
        // that arrived after this send or "---".
        GreedCasinoClientState.clear();
        CharaPackets.CHANNEL.sendToServer(new GreedCasinoGambleC2S(game, bet));
    }

    /**
     * The animation is timed only by the number of calls to this method, not by a server reply, so
     * spinning can end before any result has arrived.
     */
    @Override
    public void m_181908_() {
        super.m_181908_();
        if (!spinning) return;

        spinTicks++;
        // The text changes on every second call, so about 17 random lines are shown during one
        // spin.
        if (spinTicks % 2 == 0) {
            spinText = randomSpinLine(lastSentGame);
        }

        // The counter is incremented before this test, so the spin ends on the 35th call after
        // send().
        if (spinTicks > 34) {
            spinning = false;
            spinTicks = 0;
        }
    }

    /**
     * If f_96541_ or its f_91074_ is null the placeholder "---" is returned. a, b and c are drawn
     * for every game even though only the slots line uses them, and any game value other than 0 or
     * 1 falls to the double branch.
     */
    private String randomSpinLine(int game) {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) return "---";
        int a = this.f_96541_.f_91074_.m_217043_().m_188503_(10);
        int b = this.f_96541_.f_91074_.m_217043_().m_188503_(10);
        int c = this.f_96541_.f_91074_.m_217043_().m_188503_(10);
        if (game == 0) {
            return Component.m_237110_("tensuramoreskills.gui.mammon_casino.spin.slots", a, b, c).getString();
        } else if (game == 1) {
            return Component.m_237110_(
                    "tensuramoreskills.gui.mammon_casino.spin.roulette",
                    this.f_96541_.f_91074_.m_217043_().m_188503_(36) + 1
            ).getString();
        } else {
            return Component.m_237110_(
                    "tensuramoreskills.gui.mammon_casino.spin.double",
                    this.f_96541_.f_91074_.m_217043_().m_188499_() ? "WIN?" : "LOSE?"
            ).getString();
        }
    }

    /**
     * All chance helpers return percentages that are only formatted by pct() for the side panels;
     * nothing in this class uses them to choose an outcome.
     */
    private double ultChance() {
        if (bet == 50) return 0.01;
        if (bet == 250) return 0.04;
        return 0.10;
    }

    private double uniqueChance() {
        if (bet == 50) return 0.10;
        if (bet == 250) return 0.50;
        return 1.00;
    }

    private double extraChance() {
        if (bet == 50) return 8.0;
        if (bet == 250) return 12.0;
        return 17.0;
    }

    private double epChance() {
        if (bet == 50) return 20.0;
        if (bet == 250) return 24.0;
        return 26.0;
    }

    private double mpChance() {
        if (bet == 50) return 15.0;
        if (bet == 250) return 18.0;
        return 20.0;
    }

    private double loseChance() {
        if (bet == 50) return 6.0;
        if (bet == 250) return 5.5;
        return 5.0;
    }

    private double commonSkillChance() {
        if (bet == 50) return 18.0;
        if (bet == 250) return 16.0;
        return 14.0;
    }

    private double tempSkillChance() {
        if (bet == 50) return 10.0;
        if (bet == 250) return 9.0;
        return 8.0;
    }

    /**
     * Items take whatever share remains after the lose chance and the seven named chances. Bet 50
     * gives 94 - 71.11 = 22.89, bet 250 gives 94.5 - 79.54 = 14.96, and bet 1000 gives 95 - 86.1 =
     * 8.9. Math.max keeps the value from going negative if the others ever sum past the space.
     */
    private double itemChance() {
        double lose = loseChance();
        double space = 100.0 - lose;

        double used = ultChance() + uniqueChance() + extraChance()
                + epChance() + mpChance()
                + commonSkillChance() + tempSkillChance();

        double items = space - used;
        return Math.max(0.0, items);
    }

    /**
     * These three payout helpers are shown under their chances in the right panel, prefixed with
     * "x" or "+".
     */
    private int itemsFromBet() {
        if (bet == 50) return 1;
        if (bet == 250) return 5;
        return 20;
    }

    private long epFromBet() {
        if (bet == 50) return 25_000L;
        if (bet == 250) return 150_000L;
        return 600_000L;
    }

    private long mpFromBet() {
        if (bet == 50) return 50_000L;
        if (bet == 250) return 300_000L;
        return 1_200_000L;
    }

    /**
     * Tiny values collapse to a fixed label, values under 10 keep one decimal and larger ones are
     * rounded. For example 0.01 gives "<0.1%", 8.9 gives "8.9%" and 22.89 gives "23%".
     */
    private String pct(double v) {
        if (v < 0.05) return "<0.1%";
        if (v < 10) return String.format("%.1f%%", v);
        return String.format("%.0f%%", v);
    }

    // linear ARGB blend between c1 and c2
    private static int mix(int c1, int c2, float t) {
        t = net.minecraft.util.Mth.m_14036_(t, 0f, 1f);
        // The unsigned shift keeps the alpha byte positive, so colours with a high alpha such as
        // 0xFF... still separate correctly.
        int a1 = (c1 >>> 24) & 255, r1 = (c1 >>> 16) & 255, g1 = (c1 >>> 8) & 255, b1 = c1 & 255;
        int a2 = (c2 >>> 24) & 255, r2 = (c2 >>> 16) & 255, g2 = (c2 >>> 8) & 255, b2 = c2 & 255;
        // Each channel moves from the first colour toward the second by t, and the cast truncates.
        // For example red 255 toward 0 at t = 0.25 gives 191.
        int a = (int) (a1 + (a2 - a1) * t), r = (int) (r1 + (r2 - r1) * t);
        int g = (int) (g1 + (g2 - g1) * t), b = (int) (b1 + (b2 - b1) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    // animated dashed border along the rectangle edges
    private void marquee(PoseStack ps, int x1, int y1, int x2, int y2, int tick, int colorA, int colorB) {
        int step = 6;
        // phase cycles from 0 to 11. A 6-pixel segment is colorA when (coord + phase) / 6 is even,
        // so when phase is 3, x = 0 is colorA and x = 6 is colorB. Once phase reaches 6 they swap,
        // which makes the dashes crawl and the pattern repeat every 12 ticks.
        int phase = tick % (step * 2);
        for (int x = x1; x < x2; x += step) {
            boolean on = (((x + phase) / step) % 2) == 0;
            // Math.min clips the last segment so it does not run past x2. Top and bottom are
            // 1-pixel strips at y1 and y2 - 1.
            m_93172_(ps, x, y1, Math.min(x + step - 1, x2), y1 + 1, on ? colorA : colorB);
            m_93172_(ps, x, y2 - 1, Math.min(x + step - 1, x2), y2, on ? colorA : colorB);
        }
        for (int y = y1; y < y2; y += step) {
            boolean on = (((y + phase) / step) % 2) == 0;
            m_93172_(ps, x1, y, x1 + 1, Math.min(y + step - 1, y2), on ? colorA : colorB);
            m_93172_(ps, x2 - 1, y, x2, Math.min(y + step - 1, y2), on ? colorA : colorB);
        }
    }

    private void drawSidePanel(PoseStack ps, int px, int py, int pw, int ph, float t, boolean left) {
        // The left and right panels use different phase offsets, so at the same t their neon
        // colours differ.
        float s1 = 0.5f + 0.5f * net.minecraft.util.Mth.m_14031_(t * 0.08f + (left ? 0f : 1.1f));
        float s2 = 0.5f + 0.5f * net.minecraft.util.Mth.m_14031_(t * 0.13f + (left ? 2.1f : 0.4f));

        int bg = 0xCC070710;
        int inner = mix(0xCC101025, 0xCC0A1A1C, s2);
        int neon1 = mix(0xFF26E6D8, 0xFFB14CFF, s1);
        int neon2 = mix(0xFF0C8F88, 0xFF6A2AA8, s1);

        // Layers are drawn in order: the outer fill, then the inner fill inset by 2, then a
        // 1-pixel neon2 frame inset by 1, then the marquee over the inner edge. Later draws cover
        // earlier ones.
        m_93172_(ps, px, py, px + pw, py + ph, bg);
        m_93172_(ps, px + 2, py + 2, px + pw - 2, py + ph - 2, inner);

        m_93172_(ps, px + 1, py + 1, px + pw - 1, py + 2, neon2);
        m_93172_(ps, px + 1, py + ph - 2, px + pw - 1, py + ph - 1, neon2);
        m_93172_(ps, px + 1, py + 1, px + 2, py + ph - 1, neon2);
        m_93172_(ps, px + pw - 2, py + 1, px + pw - 1, py + ph - 1, neon2);

        int dotsA = mix(0xFF00FFF0, 0xFFFFD36A, s1);
        int dotsB = 0xFF101018;
        int tick = this.f_96541_ != null && this.f_96541_.f_91074_ != null ? this.f_96541_.f_91074_.f_19797_ : 0;
        marquee(ps, px + 2, py + 2, px + pw - 2, py + ph - 2, tick, dotsA, dotsB);

        String head = left ? Component.m_237115_("tensuramoreskills.gui.mammon_casino.panel.odds").getString()
                : Component.m_237115_("tensuramoreskills.gui.mammon_casino.panel.payout").getString();
        // The header is centred from the measured string width. Each row below puts its label at
        // px + 8 and right-aligns its value so it ends 8 pixels from the right edge.
        int hx = px + (pw - this.f_96547_.m_92895_(head)) / 2;
        this.f_96547_.m_92883_(ps, head, hx, py + 8, mix(0xFFFFFFFF, neon1, 0.35f));

        int y = py + 24;
        if (left) {
            this.f_96547_.m_92883_(ps, Component.m_237115_("tensuramoreskills.gui.mammon_casino.label.ult").getString(),
                    px + 8, y, 0xFF66CCFF);
            this.f_96547_.m_92883_(ps, pct(ultChance()),
                    px + pw - 8 - this.f_96547_.m_92895_(pct(ultChance())), y, 0xFF66CCFF);
            y += 12;

            this.f_96547_.m_92883_(ps, Component.m_237115_("tensuramoreskills.gui.mammon_casino.label.unique").getString(),
                    px + 8, y, 0xFFB7FF7A);
            this.f_96547_.m_92883_(ps, pct(uniqueChance()),
                    px + pw - 8 - this.f_96547_.m_92895_(pct(uniqueChance())), y, 0xFFB7FF7A);
            y += 12;

            this.f_96547_.m_92883_(ps, Component.m_237115_("tensuramoreskills.gui.mammon_casino.label.extra").getString(),
                    px + 8, y, 0xFFFFC96A);
            this.f_96547_.m_92883_(ps, pct(extraChance()),
                    px + pw - 8 - this.f_96547_.m_92895_(pct(extraChance())), y, 0xFFFFC96A);
            y += 12;

            // The extra 6 pixels separate the skill-tier odds from the temp, common and lose rows.
            // The EP, MP and item chances appear in the right panel instead.
            y += 6;
            this.f_96547_.m_92883_(ps, Component.m_237115_("tensuramoreskills.gui.mammon_casino.label.temp").getString(),
                    px + 8, y, 0xFF9BB7FF);
            this.f_96547_.m_92883_(ps, pct(tempSkillChance()),
                    px + pw - 8 - this.f_96547_.m_92895_(pct(tempSkillChance())), y, 0xFF9BB7FF);
            y += 12;
            this.f_96547_.m_92883_(ps, Component.m_237115_("tensuramoreskills.gui.mammon_casino.label.common").getString(),
                    px + 8, y, 0xFFB0B0B0);
            this.f_96547_.m_92883_(ps, pct(commonSkillChance()),
                    px + pw - 8 - this.f_96547_.m_92895_(pct(commonSkillChance())), y, 0xFFB0B0B0);
            y += 12;

            this.f_96547_.m_92883_(ps, Component.m_237115_("tensuramoreskills.gui.mammon_casino.label.lose").getString(),
                    px + 8, y, 0xFFFF6B6B);
            this.f_96547_.m_92883_(ps, pct(loseChance()),
                    px + pw - 8 - this.f_96547_.m_92895_(pct(loseChance())), y, 0xFFFF6B6B);

        } else {
            // Each reward has its chance on one line and its amount right-aligned on the line
            // below. Groups are spaced by 12 + 16 pixels.
            String ep = ("+" + epFromBet());
            String mp = ("+" + mpFromBet());
            String it = ("x" + itemsFromBet());

            this.f_96547_.m_92883_(ps, Component.m_237115_("tensuramoreskills.gui.mammon_casino.label.ep").getString(),
                    px + 8, y, 0xFF7CFFB7);
            this.f_96547_.m_92883_(ps, pct(epChance()),
                    px + pw - 8 - this.f_96547_.m_92895_(pct(epChance())), y, 0xFF7CFFB7);
            y += 12;
            this.f_96547_.m_92883_(ps, ep, px + pw - 8 - this.f_96547_.m_92895_(ep), y, 0xFF4DCC8F);
            y += 16;

            this.f_96547_.m_92883_(ps, Component.m_237115_("tensuramoreskills.gui.mammon_casino.label.mp").getString(),
                    px + 8, y, 0xFFD7A8FF);
            this.f_96547_.m_92883_(ps, pct(mpChance()),
                    px + pw - 8 - this.f_96547_.m_92895_(pct(mpChance())), y, 0xFFD7A8FF);
            y += 12;
            this.f_96547_.m_92883_(ps, mp, px + pw - 8 - this.f_96547_.m_92895_(mp), y, 0xFFB77BFF);
            y += 16;

            this.f_96547_.m_92883_(ps, Component.m_237115_("tensuramoreskills.gui.mammon_casino.label.items").getString(),
                    px + 8, y, 0xFFFFD36A);
            this.f_96547_.m_92883_(ps, pct(itemChance()),
                    px + pw - 8 - this.f_96547_.m_92895_(pct(itemChance())), y, 0xFFFFD36A);
            y += 12;
            this.f_96547_.m_92883_(ps, it, px + pw - 8 - this.f_96547_.m_92895_(it), y, 0xFFFFC96A);
        }
    }

    @Override
    protected void m_7286_(PoseStack ps, float partialTick, int mouseX, int mouseY) {
        int x1 = this.f_97735_;
        int y1 = this.f_97736_;
        int x2 = this.f_97735_ + this.f_97726_;
        int y2 = this.f_97736_ + this.f_97727_;

        // Adding partialTick to the f_19797_ counter gives a value that keeps changing between
        // whole ticks, which feeds the pulsing colours. It falls back to partialTick alone when
        // there is no f_91074_.
        float t = (this.f_96541_ != null && this.f_96541_.f_91074_ != null)
                ? (this.f_96541_.f_91074_.f_19797_ + partialTick) : partialTick;

        // 1) 기본 바탕
        m_93172_(ps, x1, y1, x2, y2, 0xFF06060D);

        // 2) 네온 테두리
        float glow = 0.5f + 0.5f * net.minecraft.util.Mth.m_14031_(t * 0.10f);
        float glow2 = 0.5f + 0.5f * net.minecraft.util.Mth.m_14031_(t * 0.17f + 1.1f);

        // The pulsing value is scaled into an alpha byte, shifted into the top 8 bits and ORed
        // with a fixed RGB, so only the border's opacity pulses.
        int goldA = (int) (0x6E + glow * 0x78);
        int gold = (goldA << 24) | 0xD6B06A;

        int neonA = (int) (0x46 + glow2 * 0x8C);
        int neon = (neonA << 24) | 0x26E6D8;

        m_93172_(ps, x1 + 6, y1 + 6, x2 - 6, y1 + 7, gold);
        m_93172_(ps, x1 + 6, y2 - 7, x2 - 6, y2 - 6, gold);
        m_93172_(ps, x1 + 6, y1 + 6, x1 + 7, y2 - 6, gold);
        m_93172_(ps, x2 - 7, y1 + 6, x2 - 6, y2 - 6, gold);

        // 3) 헤더 영역
        m_93172_(ps, x1 + 10, y1 + 10, x2 - 10, y1 + 58, 0xFF0F0F18);

        // 4) 메인 바닥
        m_93172_(ps, x1 + 10, y1 + 64, x2 - 10, y2 - 10, 0xFF0A0A13);

        // 5) 네온 포인트
        m_93172_(ps, x1 + 12, y1 + 60, x2 - 12, y1 + 61, neon);

        int tick = (this.f_96541_ != null && this.f_96541_.f_91074_ != null) ? this.f_96541_.f_91074_.f_19797_ : 0;
        marquee(ps, x1 + 10, y1 + 10, x2 - 10, y2 - 10, tick, mix(0xFF00FFF0, 0xFFFFD36A, glow), 0xFF0C0C12);

        // 6) 양쪽 패널
        int panelW = 108;
        int panelH = this.f_97727_ - 16;
        int panelY = this.f_97736_ + 8;

        int leftX = this.f_97735_ - panelW - 14;
        int rightX = this.f_97735_ + this.f_97726_ + 14;

        // After the m_14045_ adjustment, panelsFit is tested on the unadjusted positions. If it
        // fails, each panel is still drawn when its adjusted position leaves more than 6 pixels
        // between it and the main area, and is skipped otherwise so it never overlaps the buttons.
        leftX = net.minecraft.util.Mth.m_14045_(leftX, 6, this.f_96543_ - panelW - 6);
        rightX = net.minecraft.util.Mth.m_14045_(rightX, 6, this.f_96543_ - panelW - 6);

        boolean panelsFit = (this.f_97735_ - panelW - 14 >= 0) && (this.f_97735_ + this.f_97726_ + 14 + panelW <= this.f_96543_);
        if (panelsFit || (leftX + panelW + 6 < this.f_97735_))
            drawSidePanel(ps, leftX, panelY, panelW, panelH, t, true);
        if (panelsFit || (rightX > this.f_97735_ + this.f_97726_ + 6))
            drawSidePanel(ps, rightX, panelY, panelW, panelH, t, false);

        // 7) 텍스트들
        int chips = this.f_97732_.getChipsClient();
        String title = Component.m_237115_("tensuramoreskills.gui.mammon_casino.title").getString();
        float titleWobble = 0.5f + 0.5f * net.minecraft.util.Mth.m_14031_(t * 0.20f);
        int titleCol = mix(0xFFFFD36A, 0xFFFFFFFF, titleWobble * 0.25f);
        int tx = this.f_97735_ + (this.f_97726_ - this.f_96547_.m_92895_(title)) / 2;
        this.f_96547_.m_92883_(ps, title, tx, this.f_97736_ + 14, titleCol);

        String chipsStr = Component.m_237110_("tensuramoreskills.gui.mammon_casino.chips", chips).getString();
        this.f_96547_.m_92883_(ps, chipsStr, this.f_97735_ + 14, this.f_97736_ + 30,
                mix(0xFFFFD36A, 0xFF26E6D8, glow * 0.18f));

        String betStr = Component.m_237110_("tensuramoreskills.gui.mammon_casino.bet", bet).getString();
        this.f_96547_.m_92883_(ps, betStr, this.f_97735_ + this.f_97726_ - 14 - this.f_96547_.m_92895_(betStr), this.f_97736_ + 30,
                0xFFB0B0B0);

        int resY = this.f_97736_ + 124;

        // While spinning, only the rolling spin text is shown; the stored result stays hidden
        // until m_181908_ clears the flag.
        if (spinning) {
            this.f_96547_.m_92883_(ps, Component.m_237115_("tensuramoreskills.gui.mammon_casino.spinning").getString(),
                    this.f_97735_ + 14, resY, mix(0xFF77FF77, 0xFFFFFFFF, glow * 0.25f));
            this.f_96547_.m_92883_(ps, spinText, this.f_97735_ + 14, resY + 14,
                    mix(0xFFB7FF7A, 0xFF26E6D8, glow2 * 0.25f));
        } else {
            GreedCasinoResultS2C last = GreedCasinoClientState.getLast();
            this.f_96547_.m_92883_(ps, Component.m_237115_("tensuramoreskills.gui.mammon_casino.result").getString(),
                    this.f_97735_ + 14, resY, 0xFFB0B0B0);

            if (last != null) {
                // A result with ok false has its title drawn in red. Each gain line is drawn only
                // when it is present and moves the next line down by 12, so the skill line moves
                // up when EP or MP is missing.
                int c = last.ok ? 0xFFFFFFFF : 0xFFFF6B6B;
                this.f_96547_.m_92883_(ps, last.title, this.f_97735_ + 14, resY + 14, c);

                int y = resY + 28;
                if (last.epGain > 0) {
                    String s = Component.m_237110_("tensuramoreskills.gui.mammon_casino.gain.ep", last.epGain).getString();
                    this.f_96547_.m_92883_(ps, s, this.f_97735_ + 14, y, 0xFF7CFFB7);
                    y += 12;
                }
                if (last.mpGain > 0) {
                    String s = Component.m_237110_("tensuramoreskills.gui.mammon_casino.gain.mp", last.mpGain).getString();
                    this.f_96547_.m_92883_(ps, s, this.f_97735_ + 14, y, 0xFFD7A8FF);
                    y += 12;
                }
                if (last.skillName != null && !last.skillName.isEmpty()) {
                    String s = Component.m_237110_("tensuramoreskills.gui.mammon_casino.gain.skill", last.skillName).getString();
                    this.f_96547_.m_92883_(ps, s, this.f_97735_ + 14, y, 0xFF66CCFF);
                }
            } else {
                this.f_96547_.m_92883_(ps, "---", this.f_97735_ + 14, resY + 14, 0xFF777777);
            }
        }
    }


    @Override
    public void m_6305_(PoseStack ps, int mouseX, int mouseY, float partialTick) {
        // The m_7333_ call comes before super, so the background sits under everything super
        // draws.
        this.m_7333_(ps);
        super.m_6305_(ps, mouseX, mouseY, partialTick);

        // buttons stay disabled while a spin is animating
        boolean active = !spinning;
        if (bet50 != null) bet50.f_93623_ = active;
        if (bet250 != null) bet250.f_93623_ = active;
        if (bet1000 != null) bet1000.f_93623_ = active;
        if (slots != null) slots.f_93623_ = active;
        if (roulette != null) roulette.f_93623_ = active;
        if (dbl != null) dbl.f_93623_ = active;
    }
}
