/*
 * Shows a non-pausing choice screen with one animated card per skill id, and sends a single claim
 * to the server. init computes each card's slot into CardState. render rebuilds every animated
 * value each frame from tick plus partialTick: cards fly in through easeOutBack, react to hover
 * and show a tooltip, and the chosen card gets a burst. getStyle maps an id path to a SkillStyle,
 * whose sigilType picks one of five motif, aura and sigil drawings. A left click sets
 * selectedSkill and resets claimTicks; tick counts to 14, then sends ClaimFeldwayRewardPayload and
 * clears the screen, which is the only way this class closes itself.
 */
package com.github.prinevo.moreskills.client.screen;

import com.github.prinevo.moreskills.client.fx.FeldwayRewardClientFx;
import com.github.prinevo.moreskills.net.msg.ClaimFeldwayRewardPayload;

import dev.architectury.networking.NetworkManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public final class FeldwayRewardScreen extends Screen {

    /**
     * Copied in the constructor so that later changes to the caller's list have no effect; its
     * order sets the left-to-right card order and each card's index.
     */
    private final List<ResourceLocation> skills;
    /**
     * Rebuilt by init; render, renderSelectedBurst and the hit test in mouseClicked read card
     * positions from it, and selectedIndex indexes into it.
     */
    private final List<CardState> cards = new ArrayList<>();

    /**
     * Counts ticks since the screen opened; render adds partialTick to it to get the smooth clock
     * that drives all the animated drawing.
     */
    private int tick;
    /**
     * Null until a card is clicked; once set it blocks further clicks, hover highlights and the
     * tooltip, and starts the countdown in tick.
     */
    private ResourceLocation selectedSkill;
    /**
     * -1 means no card is chosen; render draws the burst only when this is a valid index into
     * cards.
     */
    private int selectedIndex = -1;
    /**
     * Ticks since the click; at 14 the claim is sent, and renderCard and renderSelectedBurst
     * divide it by 14 to get a 0 to 1 progress.
     */
    private int claimTicks;

    public FeldwayRewardScreen(List<ResourceLocation> skills) {
        super(Component.literal("Feldway's Reward"));
        this.skills = new ArrayList<>(skills);
    }

    @Override
    protected void init() {
        // init can run again, such as on a window resize, so cards from the previous layout are
        // dropped first.
        cards.clear();

        int count = skills.size();
        // With no skills no cards are built, and render shows the "No authorities available" line
        // instead.
        if (count <= 0) {
            return;
        }

        // The header band keeps the top 92 pixels free for the four title lines drawn at y 14 to
        // 60.
        int headerHeight = 92;
        int sideMargin = 14;
        int bottomMargin = 14;
        int gap = 8;
        // All cards sit in one row, one column per skill.
        int columns = count;

        int availableWidth = width - sideMargin * 2 - gap * Math.max(0, columns - 1);
        int availableHeight = height - headerHeight - bottomMargin;

        // Example: width 427 with 5 cards gives 427 - 28 - 32 = 367 and 367 / 5 = 73, which the
        // clamp raises to 82; the row is then 5*82 + 4*8 = 442 wide, so startX = 213 - 221 = -8
        // and the row runs past both edges.
        int cardWidth = availableWidth / columns;
        int cardHeight = availableHeight;

        cardWidth = Mth.clamp(cardWidth, 82, 210);
        // The height fills the space between the header and the bottom margin, but stays within
        // 132 to 275.
        cardHeight = Mth.clamp(cardHeight, 132, 275);

        int totalWidth = columns * cardWidth + (columns - 1) * gap;
        int startX = width / 2 - totalWidth / 2;
        // Centers the card vertically below the header; when the clamp made the card taller than
        // that space, the max keeps the card from starting above the header line.
        int startY = headerHeight + Math.max(0, (height - headerHeight - bottomMargin - cardHeight) / 2);

        // Lifts a card that would cross the bottom margin. Example: height 200 leaves 94, the card
        // is 132, startY is 92, and 224 > 186, so startY becomes 54 and the card reaches into the
        // header band.
        if (startY + cardHeight > height - bottomMargin) {
            startY = height - bottomMargin - cardHeight;
        }

        for (int i = 0; i < count; i++) {
            ResourceLocation id = skills.get(i);

            int x = startX + i * (cardWidth + gap);
            int y = startY;

            // centerOffset is the card's distance from the middle of the row, -2 to 2 for five
            // cards; card 0 starts 170 left and 194 above its slot, the middle card 150 straight
            // above.
            float centerOffset = i - (count - 1) / 2.0F;
            float startDx = centerOffset * 85.0F;
            float startDy = -150.0F - Math.abs(centerOffset) * 22.0F;

            cards.add(new CardState(id, x, y, cardWidth, cardHeight, i, startDx, startDy));
        }
    }

    @Override
    public void tick() {
        super.tick();
        // mouseClicked reads this same counter, without the partial tick, so its hit test follows
        // the animated card positions.
        tick++;

        if (selectedSkill != null) {
            claimTicks++;

            // 14 is the same divisor renderCard and renderSelectedBurst use for claim progress, so
            // the pulse and burst finish just as the payload with the chosen id is sent and the
            // screen is cleared.
            if (claimTicks >= 14) {
                NetworkManager.sendToServer(new ClaimFeldwayRewardPayload(selectedSkill));

                if (minecraft != null) {
                    minecraft.setScreen(null);
                }
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        float time = tick + partialTick;

        // The background goes first so the header text, cards and effects all draw over it.
        FeldwayRewardClientFx.renderBackground(graphics, width, height, time);

        graphics.drawCenteredString(
                font,
                Component.literal("FELDWAY HAS FALLEN").withStyle(ChatFormatting.GOLD),
                width / 2,
                14,
                0xFFFFD45E
        );

        graphics.drawCenteredString(
                font,
                Component.literal("Choose one sovereign authority").withStyle(ChatFormatting.WHITE),
                width / 2,
                30,
                0xFFFFFFFF
        );

        graphics.drawCenteredString(
                font,
                Component.literal("Death · Life · Time · Space · War").withStyle(ChatFormatting.GRAY),
                width / 2,
                46,
                0xFFD7CCB0
        );

        graphics.drawCenteredString(
                font,
                Component.literal("Only one reward may ever be claimed").withStyle(ChatFormatting.GRAY),
                width / 2,
                60,
                0xFFCBBF9F
        );

        // Keeps the last card in list order that reports hover; its tooltip is drawn after every
        // card and effect so nothing covers it.
        CardState hoveredCard = null;

        for (CardState card : cards) {
            if (renderCard(graphics, card, mouseX, mouseY, time)) {
                hoveredCard = card;
            }
        }

        // The bounds check keeps the default -1 and any stale index from reaching cards.get.
        if (selectedIndex >= 0 && selectedIndex < cards.size()) {
            renderSelectedBurst(graphics, cards.get(selectedIndex), time);
        }

        FeldwayRewardClientFx.renderForeground(graphics, width, height, time);

        // Once a card is chosen the tooltip is no longer shown, matching the hover suppression in
        // renderCard.
        if (hoveredCard != null && selectedSkill == null) {
            renderTooltip(graphics, hoveredCard, mouseX, mouseY);
        }

        if (cards.isEmpty()) {
            graphics.drawCenteredString(
                    font,
                    Component.literal("No authorities available").withStyle(ChatFormatting.RED),
                    width / 2,
                    height / 2,
                    0xFFFF5555
            );
        }
    }

    /**
     * Draws one card inside a pose centered on it and returns whether the mouse is over it. Apart
     * from the smoothed hover value, nothing is stored: position, scale and pulse are recomputed
     * from time on each call.
     */
    private boolean renderCard(GuiGraphics graphics, CardState card, int mouseX, int mouseY, float time) {
        SkillStyle style = getStyle(card.id);

        // Card i starts its fly-in at time 3i and lands at 3i + 14; for example, index 2 is
        // halfway at time 13.
        float appearBase = Mth.clamp((time - card.index * 3.0F) / 14.0F, 0.0F, 1.0F);
        float appear = easeOutBack(appearBase);

        // At appear 0 the card sits at its full start offset, and at 1 in its slot; the
        // easeOutBack overshoot carries it slightly past the slot before it settles.
        float realX = card.x + card.startDx * (1.0F - appear);
        float realY = card.y + card.startDy * (1.0F - appear);

        // The hit box uses the animated position with the unscaled w and h, and it is false for
        // every card once one is chosen.
        boolean hovered = selectedSkill == null && isMouseOver(mouseX, mouseY, realX, realY, card.w, card.h);
        boolean selected = selectedIndex == card.index;

        // Each rendered frame closes 22% of the gap to the target, so a hovered card goes 0, 0.22,
        // 0.39, 0.53 and so on toward 1.
        card.hover = Mth.lerp(0.22F, card.hover, hovered ? 1.0F : 0.0F);

        float selectedPulse = 0.0F;
        if (selected) {
            // sin over 0..π peaks at claimTicks 7, adding 0.10 to the scale, and falls back to 0
            // at 14.
            float p = Mth.clamp(claimTicks / 14.0F, 0.0F, 1.0F);
            selectedPulse = Mth.sin(p * (float) Math.PI) * 0.10F;
        }

        // Narrow cards are laid out wider and then shrunk: w = 100 gives widthScale 0.82 and
        // visualW = round(100 / 0.82) = 122, which scales back to about 100 on screen; visualH is
        // not divided, so the height ends up near 82% of h.
        float widthScale = card.w < 120 ? 0.82F : card.w < 150 ? 0.90F : 1.0F;
        float scale = (0.94F + 0.06F * appear) * (1.0F + card.hover * 0.025F + selectedPulse) * widthScale;

        graphics.pose().pushPose();
        // After this translate every coordinate is relative to the card center, which is why text,
        // auras and sigils are drawn at x 0.
        graphics.pose().translate(realX + card.w / 2.0F, realY + card.h / 2.0F, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);

        int visualW = Math.round(card.w / widthScale);
        int visualH = card.h;

        int left = -visualW / 2;
        int top = -visualH / 2;
        int right = visualW / 2;
        int bottom = visualH / 2;

        // glowAlpha ranges from 35 to 203, so it fits in the alpha byte when shifted up and joined
        // with the RGB of glow.
        int glowAlpha = 35 + (int) (card.hover * 88.0F) + (selected ? 80 : 0);

        graphics.fill(left - 8, top - 8, right + 8, bottom + 8, (glowAlpha << 24) | (style.glow & 0x00FFFFFF));
        graphics.fill(left - 4, top - 4, right + 4, bottom + 4, 0x44FFF5CF);

        // The base fill, the inner panel inset by 3 pixels, then four 3-pixel border strips over
        // the base edges.
        graphics.fill(left, top, right, bottom, style.cardBase);
        graphics.fill(left + 3, top + 3, right - 3, bottom - 3, style.cardInner);
        graphics.fill(left, top, right, top + 3, style.border);
        graphics.fill(left, bottom - 3, right, bottom, style.border);
        graphics.fill(left, top, left + 3, bottom, style.border);
        graphics.fill(right - 3, top, right, bottom, style.border);

        // Motif and shine go on the panel before the icon and text so they stay underneath them.
        renderBackMotif(graphics, left, top, right, bottom, time, style);
        renderShineSweep(graphics, left + 5, top + 5, visualW - 10, visualH - 10, time, card.index);

        // The icon center sits at least 24 pixels below the top edge; with visualH 134, 134/6 = 22
        // is raised to 24, giving iconY -43, and iconSize is min(24, 19) = 19.
        int iconY = top + Math.max(24, visualH / 6);
        int iconSize = Math.max(16, Math.min(24, visualH / 7));

        renderDomainAura(graphics, 0, iconY, visualW, visualH, time, style, card.hover);
        renderHaloGlyph(graphics, 0, iconY, Math.max(24, Math.min(38, visualW / 5)), time, style);
        renderSkillSigil(graphics, 0, iconY, iconSize, time, style, card.hover);

        // Name, domain and description rows are stacked below the icon at fixed offsets of 28, 14
        // and 19 pixels.
        int nameY = iconY + 28;
        int domainY = nameY + 14;
        int descY = domainY + 19;

        drawScaledCenteredString(
                graphics,
                font,
                Component.literal(style.name),
                0,
                nameY,
                style.nameColor,
                visualW < 135 ? 0.78F : style.titleScale
        );

        drawScaledCenteredString(
                graphics,
                font,
                Component.literal(style.domain),
                0,
                domainY,
                style.domainColor,
                visualW < 135 ? 0.70F : 0.82F
        );

        // Wrapping to visualW - 24 leaves 12 pixels on each side; only the first maxLines lines
        // are drawn and the rest are dropped.
        List<FormattedCharSequence> lines = font.split(
                Component.literal(style.shortDescription),
                visualW - 24
        );

        // Short cards, with visualH under 170, get a single description line so it does not run
        // into the ribbon.
        int maxLines = visualH < 170 ? 1 : 2;

        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            graphics.drawCenteredString(font, lines.get(i), 0, descY + i * 10, style.textColor);
        }

        // The ribbon and hover extras come last so they sit on top of the card text.
        renderClaimRibbon(graphics, left, right, bottom, hovered, selected, style, time);

        if (hovered) {
            renderHoverFeathers(graphics, left, top, right, bottom, time, style);

            // The edge alpha oscillates between 105 and 161 as the sine swings from -1 to 1.
            int edgeAlpha = 105 + (int) (Mth.sin(time * 0.25F) * 28.0F + 28.0F);
            int edgeColor = (edgeAlpha << 24) | (style.border & 0x00FFFFFF);

            graphics.fill(left - 2, top - 2, right + 2, top, edgeColor);
            graphics.fill(left - 2, bottom, right + 2, bottom + 2, edgeColor);
            graphics.fill(left - 2, top - 2, left, bottom + 2, edgeColor);
            graphics.fill(right, top - 2, right + 2, bottom + 2, edgeColor);
        }

        // This pop matches the push at the start, so later drawing in render is not affected by
        // this card's transform.
        graphics.pose().popPose();

        return hovered;
    }

    /**
     * Fills a tinted band at the top of the card whose height is a quarter of the card, clamped to
     * 36 to 48, then draws one of five patterns picked by sigilType; the final else serves 4 and
     * any other value.
     */
    private void renderBackMotif(GuiGraphics graphics, int left, int top, int right, int bottom, float time, SkillStyle style) {
        int motifBottom = top + Math.min(48, Math.max(36, (bottom - top) / 4));

        graphics.fill(left + 8, top + 8, right - 8, motifBottom, 0x22000000 | (style.glow & 0x00FFFFFF));
        graphics.fill(left + 13, top + 13, right - 13, motifBottom - 4, 0x2DFFFFFF);

        if (style.sigilType == 0) {
            for (int i = 0; i < 7; i++) {
                // Seven columns spread over the inner width, at least 8 pixels apart; each bobs up
                // to 3 pixels with a phase offset by i.
                int x = left + 13 + i * Math.max(8, (right - left - 26) / 7);
                int y = top + 31 + (int) (Mth.sin(time * 0.12F + i) * 3.0F);
                graphics.fill(x - 1, y - 7, x + 1, y + 7, 0x883C1A55);
                graphics.fill(x - 3, y + 5, x + 3, y + 7, 0x663C1A55);
            }
        } else if (style.sigilType == 1) {
            for (int i = 0; i < 7; i++) {
                int x = left + 13 + i * Math.max(8, (right - left - 26) / 7);
                int y = top + 32 + (int) (Mth.sin(time * 0.08F + i) * 3.0F);
                graphics.fill(x - 2, y - 5, x + 2, y + 5, 0x7735B86B);
                graphics.fill(x - 1, y - 9, x + 1, y - 4, 0x88B8FFD0);
            }
        } else if (style.sigilType == 2) {
            int cx = 0;
            int cy = top + 28;
            // Twelve points 0.5236 rad apart (12 × 0.5236 ≈ 2π) cover an ellipse 28 wide and 14
            // tall that turns slowly with time.
            for (int i = 0; i < 12; i++) {
                float a = i * 0.5235988F + time * 0.015F;
                int x = cx + (int) (Math.cos(a) * 28.0);
                int y = cy + (int) (Math.sin(a) * 14.0);
                graphics.fill(x - 1, y - 1, x + 1, y + 1, 0xAAEE5555);
            }
        } else if (style.sigilType == 3) {
            int cx = 0;
            int cy = top + 28;
            // Five nested rings, 5 pixels larger each, with alpha falling from 32 to 16 outward.
            for (int i = 0; i < 5; i++) {
                int r = 7 + i * 5;
                int color = (32 - i * 4) << 24 | 0x003C56F0;
                drawRectRing(graphics, cx, cy, r, r / 2, color);
            }
        } else {
            int y = top + 34;
            graphics.fill(left + 14, y - 2, right - 14, y + 2, 0x88B11616);
            graphics.fill(left + 24, y - 8, left + 30, y + 8, 0xAAFFD56D);
            graphics.fill(right - 30, y - 8, right - 24, y + 8, 0xAAFFD56D);
            graphics.fill(left + 38, y - 5, right - 38, y - 2, 0x66FFFFFF);
        }
    }

    /**
     * Draws three concentric rings around the icon, with radii tied to the card size, then a
     * particle pattern for the sigilType; for example visualW 122 gives radiusX 30 and visualH 134
     * gives radiusY 13.
     */
    private void renderDomainAura(GuiGraphics graphics, int cx, int cy, int visualW, int visualH, float time, SkillStyle style, float hover) {
        int radiusX = Math.max(24, Math.min(42, visualW / 4));
        int radiusY = Math.max(12, Math.min(22, visualH / 10));

        // Alpha is 28 when idle and 70 when fully hovered, and each outer ring is 7 less.
        int alpha = 28 + (int) (hover * 42.0F);

        for (int i = 0; i < 3; i++) {
            int rx = radiusX + i * 8;
            int ry = radiusY + i * 4;
            int color = (alpha - i * 7) << 24 | (style.accent & 0x00FFFFFF);
            drawRectRing(graphics, cx, cy, rx, ry, color);
        }

        if (style.sigilType == 0) {
            for (int i = 0; i < 10; i++) {
                // Each angle step is 2π divided by the point count (10, 12, 16 and 9 in the
                // branches); the sign of the time term sets the direction, so type 1 turns the
                // other way.
                float a = time * 0.045F + i * 0.62831855F;
                int x = cx + (int) (Math.cos(a) * (radiusX + 10));
                int y = cy + (int) (Math.sin(a) * (radiusY + 6));
                graphics.fill(x - 1, y - 4, x + 1, y + 4, 0x884A2164);
                graphics.fill(x - 3, y + 3, x + 3, y + 5, 0x664A2164);
            }
        } else if (style.sigilType == 1) {
            for (int i = 0; i < 12; i++) {
                float a = -time * 0.035F + i * 0.5235988F;
                int x = cx + (int) (Math.cos(a) * (radiusX + 9));
                int y = cy + (int) (Math.sin(a) * (radiusY + 7));
                graphics.fill(x - 2, y - 1, x + 2, y + 1, 0xAA35C875);
                graphics.fill(x, y - 3, x + 1, y + 3, 0x77B8FFD0);
            }
        } else if (style.sigilType == 2) {
            for (int i = 0; i < 16; i++) {
                float a = time * 0.060F + i * 0.3926991F;
                int x = cx + (int) (Math.cos(a) * (radiusX + 8));
                int y = cy + (int) (Math.sin(a) * (radiusY + 8));
                graphics.fill(x - 1, y - 1, x + 1, y + 1, 0xCCFFD1C4);
            }
        } else if (style.sigilType == 3) {
            for (int i = 0; i < 9; i++) {
                float a = time * 0.080F + i * 0.6981317F;
                int x = cx + (int) (Math.cos(a) * (radiusX + 11));
                int y = cy + (int) (Math.sin(a) * (radiusY + 9));
                graphics.fill(x - 2, y - 2, x + 2, y + 2, 0xAA3351D6);
                // Faint spokes join the center to each orbiting square.
                drawLine(graphics, cx, cy, x, y, 0x223351D6);
            }
        } else {
            for (int i = 0; i < 8; i++) {
                // Type 4 lines up eight bobbing markers along the lower edge of the aura instead
                // of orbiting.
                int x = cx - radiusX + i * Math.max(6, radiusX * 2 / 7);
                int y = cy + radiusY + (int) (Mth.sin(time * 0.10F + i) * 3.0F);
                graphics.fill(x - 4, y, x + 4, y + 2, 0xAAB11616);
                graphics.fill(x - 1, y - 8, x + 1, y + 8, 0xAAFFD56D);
            }
        }
    }

    /**
     * Works in card-center coordinates: the ribbon is 17 pixels tall, ends 8 pixels above the card
     * bottom and is inset 9 pixels from each side. Colors and label check selected first, then
     * hovered.
     */
    private void renderClaimRibbon(GuiGraphics graphics, int left, int right, int bottom, boolean hovered, boolean selected, SkillStyle style, float time) {
        int ribbonHeight = 17;
        int ribbonY = bottom - ribbonHeight - 8;
        int ribbonLeft = left + 9;
        int ribbonRight = right - 9;

        int fillColor = selected ? 0xFFFFFFFF : hovered ? 0xFFFFEDAA : 0xFFF2E2AA;
        int borderColor = selected ? 0xFFFFFFFF : hovered ? style.border : 0xFFD6A740;

        graphics.fill(ribbonLeft, ribbonY, ribbonRight, ribbonY + ribbonHeight, 0x22FFFFFF);
        graphics.fill(ribbonLeft + 2, ribbonY + 2, ribbonRight - 2, ribbonY + ribbonHeight - 2, fillColor);

        graphics.fill(ribbonLeft, ribbonY, ribbonRight, ribbonY + 2, borderColor);
        graphics.fill(ribbonLeft, ribbonY + ribbonHeight - 2, ribbonRight, ribbonY + ribbonHeight, borderColor);
        graphics.fill(ribbonLeft, ribbonY, ribbonLeft + 2, ribbonY + ribbonHeight, borderColor);
        graphics.fill(ribbonRight - 2, ribbonY, ribbonRight, ribbonY + ribbonHeight, borderColor);

        String buttonText = selected ? "ACCEPTING" : "CLAIM";
        int textColor = selected ? 0xFF704300 : hovered ? 0xFF5C3900 : 0xFF7D5A07;

        graphics.drawCenteredString(font, Component.literal(buttonText), 0, ribbonY + 5, textColor);

        if (hovered && !selected) {
            // time*7 modulo the ribbon width + 40, minus 20, moves a 10-pixel highlight from 20
            // pixels left of the ribbon to 20 past its right edge, then wraps; max(1, …) keeps the
            // modulus nonzero.
            int sweep = (int) (time * 7.0F % Math.max(1, ribbonRight - ribbonLeft + 40)) - 20;
            graphics.fill(ribbonLeft + sweep, ribbonY + 2, ribbonLeft + sweep + 10, ribbonY + ribbonHeight - 2, 0x55FFFFFF);
        }
    }

    /**
     * Draws three rings shrinking 5 pixels each, then eight orbs 0.7854 rad (45°) apart on an
     * ellipse 0.58 as tall as it is wide. orbitSpeed turns each style at its own rate, and the
     * caller clamps radius to 24..38.
     */
    private void renderHaloGlyph(GuiGraphics graphics, int cx, int cy, int radius, float time, SkillStyle style) {
        int lineColor = 0x36FFF8E1;

        for (int i = 0; i < 3; i++) {
            int r = radius - i * 5;
            drawRectRing(graphics, cx, cy, r, r / 2, lineColor);
        }

        for (int i = 0; i < 8; i++) {
            float a = time * style.orbitSpeed + i * 0.7853982F;
            int x = cx + (int) (Math.cos(a) * (radius + 5));
            int y = cy + (int) (Math.sin(a) * (radius * 0.58F));

            graphics.fill(x - 2, y - 2, x + 2, y + 2, style.holyOrb);
            graphics.fill(x - 5, y, x + 5, y + 1, 0x35FFFFFF);
            graphics.fill(x, y - 5, x + 1, y + 5, 0x35FFFFFF);
        }

        graphics.fill(cx - 1, cy - radius / 2 - 6, cx + 1, cy - radius / 2 + 6, style.accent);
        graphics.fill(cx - radius - 5, cy, cx + radius + 5, cy + 1, style.accent);
    }

    /**
     * sigilType 0 to 3 each have their own method; any other value, including the 4 from
     * getStyle's fallback, draws the Caedros sigil.
     */
    private void renderSkillSigil(GuiGraphics graphics, int cx, int cy, int size, float time, SkillStyle style, float hover) {
        switch (style.sigilType) {
            case 0 -> renderRonovaSigil(graphics, cx, cy, size, time, style, hover);
            case 1 -> renderNaberiusSigil(graphics, cx, cy, size, time, style, hover);
            case 2 -> renderIstarothSigil(graphics, cx, cy, size, time, style, hover);
            case 3 -> renderAsmodaySigil(graphics, cx, cy, size, time, style, hover);
            default -> renderCaedrosSigil(graphics, cx, cy, size, time, style, hover);
        }
    }

    /**
     * Five points 1.2566 rad (2π/5) apart orbit the icon with alpha 40 to 120 depending on hover,
     * then a cross, accentSoft diagonals and a block of fills placed around skullY just below cy.
     */
    private void renderRonovaSigil(GuiGraphics graphics, int cx, int cy, int size, float time, SkillStyle style, float hover) {
        int pulse = 40 + (int) (hover * 80.0F);
        int soulColor = (pulse << 24) | 0x00EBD8FF;

        for (int i = 0; i < 5; i++) {
            float a = time * 0.060F + i * 1.2566371F;
            int sx = cx + (int) (Math.cos(a) * (size + 9));
            int sy = cy + (int) (Math.sin(a) * (size * 0.65F + 5.0F));
            graphics.fill(sx - 1, sy - 3, sx + 1, sy + 3, soulColor);
            graphics.fill(sx - 3, sy + 2, sx + 3, sy + 4, soulColor);
        }

        graphics.fill(cx - 2, cy - size - 2, cx + 2, cy + size + 4, style.accent);
        graphics.fill(cx - size - 6, cy - 2, cx + size + 6, cy + 1, style.accent);
        drawLine(graphics, cx, cy - size - 2, cx - size + 2, cy - size / 2, style.accentSoft);
        drawLine(graphics, cx, cy - size - 2, cx + size - 2, cy - size / 2, style.accentSoft);
        drawLine(graphics, cx - size + 2, cy - size / 2, cx - size - 5, cy + 1, style.accentSoft);
        drawLine(graphics, cx + size - 2, cy - size / 2, cx + size + 5, cy + 1, style.accentSoft);

        graphics.fill(cx - 6, cy + size - 4, cx + 6, cy + size - 1, style.accent);
        graphics.fill(cx - 9, cy + size - 1, cx + 9, cy + size + 2, style.accentSoft);

        int skullY = cy + 2;
        graphics.fill(cx - 7, skullY - 5, cx + 7, skullY + 6, 0xFFE9D8FF);
        graphics.fill(cx - 9, skullY - 2, cx + 9, skullY + 4, 0xFFE9D8FF);
        graphics.fill(cx - 5, skullY - 1, cx - 2, skullY + 2, 0xFF281233);
        graphics.fill(cx + 2, skullY - 1, cx + 5, skullY + 2, 0xFF281233);
        graphics.fill(cx - 1, skullY + 3, cx + 1, skullY + 6, 0xFF281233);

        // Five narrow fills 3 pixels apart, from cx - 6 to cx + 6, under the skullY block.
        for (int i = -2; i <= 2; i++) {
            graphics.fill(cx + i * 3 - 1, skullY + 7, cx + i * 3 + 1, skullY + 10, 0xFFE9D8FF);
        }
    }

    /**
     * Ten points counter-rotate around the icon, followed by a cross, four diagonals, fills placed
     * around heartY, and four lines fanning down from the bottom to x from cx - 12 to cx + 12 in
     * steps of 8.
     */
    private void renderNaberiusSigil(GuiGraphics graphics, int cx, int cy, int size, float time, SkillStyle style, float hover) {
        for (int i = 0; i < 10; i++) {
            float a = -time * 0.040F + i * 0.62831855F;
            int lx = cx + (int) (Math.cos(a) * (size + 10));
            int ly = cy + (int) (Math.sin(a) * (size * 0.70F + 7.0F));
            graphics.fill(lx - 2, ly - 1, lx + 2, ly + 1, 0xAA7CFFB4);
            graphics.fill(lx, ly - 3, lx + 1, ly + 3, 0x77E7FFE9);
        }

        graphics.fill(cx - 3, cy - size + 2, cx + 3, cy + size + 6, style.accent);
        graphics.fill(cx - size - 6, cy - 4, cx + size + 6, cy + 4, style.accent);
        drawLine(graphics, cx, cy - 2, cx - size - 4, cy - size + 1, style.accentSoft);
        drawLine(graphics, cx, cy - 2, cx + size + 4, cy - size + 1, style.accentSoft);
        drawLine(graphics, cx, cy + 3, cx - size - 2, cy + size - 1, style.accentSoft);
        drawLine(graphics, cx, cy + 3, cx + size + 2, cy + size - 1, style.accentSoft);

        int heartY = cy - 1;
        graphics.fill(cx - 5, heartY - 4, cx - 1, heartY, 0xFFFFF6D5);
        graphics.fill(cx + 1, heartY - 4, cx + 5, heartY, 0xFFFFF6D5);
        graphics.fill(cx - 7, heartY, cx + 7, heartY + 5, 0xFFFFF6D5);
        graphics.fill(cx - 5, heartY + 5, cx + 5, heartY + 8, 0xFFFFF6D5);
        graphics.fill(cx - 2, heartY + 8, cx + 2, heartY + 11, 0xFFFFF6D5);

        graphics.fill(cx - 1, heartY - size - 4, cx + 1, heartY - size + 8, 0xFFB8FFD0);
        graphics.fill(cx - 7, heartY - size + 1, cx + 7, heartY - size + 4, 0xFF7CFFB4);

        for (int i = 0; i < 4; i++) {
            int rootX = cx - 12 + i * 8;
            drawLine(graphics, cx, cy + size, rootX, cy + size + 9, style.accentSoft);
        }
    }

    /**
     * Three rings with alpha 70, 55 and 40 plus up to 35 from hover, twelve fixed tick marks whose
     * angles do not depend on time, eight rotating squares, and three hands drawn from the center.
     */
    private void renderIstarothSigil(GuiGraphics graphics, int cx, int cy, int size, float time, SkillStyle style, float hover) {
        for (int ring = 0; ring < 3; ring++) {
            int r = size + 3 + ring * 5;
            int color = ((70 - ring * 15 + (int) (hover * 35.0F)) << 24) | (style.accent & 0x00FFFFFF);
            drawRectRing(graphics, cx, cy, r, r / 2, color);
        }

        for (int i = 0; i < 12; i++) {
            float a = i * 0.5235988F;
            int tx = cx + (int) (Math.cos(a) * (size + 9));
            int ty = cy + (int) (Math.sin(a) * ((size + 9) * 0.55F));
            graphics.fill(tx - 1, ty - 3, tx + 1, ty + 3, 0xCCFFD1C4);
            graphics.fill(tx - 3, ty - 1, tx + 3, ty + 1, 0x99FFD1C4);
        }

        int gearA = size + 2;
        for (int i = 0; i < 8; i++) {
            float a = time * 0.055F + i * 0.7853982F;
            int gx = cx + (int) (Math.cos(a) * gearA);
            int gy = cy + (int) (Math.sin(a) * gearA * 0.55F);
            graphics.fill(gx - 2, gy - 2, gx + 2, gy + 2, style.accentSoft);
        }

        graphics.fill(cx - 1, cy - size - 3, cx + 1, cy + size + 3, style.accent);
        graphics.fill(cx - size - 3, cy - 1, cx + size + 3, cy + 1, style.accent);

        // handA turns forward, handB turns faster the opposite way and handC turns slowly, so the
        // three hands rarely line up.
        float handA = time * 0.070F;
        float handB = -time * 0.115F;
        float handC = time * 0.018F;

        drawLine(
                graphics,
                cx,
                cy,
                cx + (int) (Math.cos(handA) * (size * 0.65F)),
                cy + (int) (Math.sin(handA) * (size * 0.65F)),
                0xFFFFFFFF
        );

        drawLine(
                graphics,
                cx,
                cy,
                cx + (int) (Math.cos(handB) * (size * 0.95F)),
                cy + (int) (Math.sin(handB) * (size * 0.95F)),
                style.accent
        );

        // handC scales by 1.15 horizontally but only 0.65 vertically, so its tip traces a
        // flattened ellipse.
        drawLine(
                graphics,
                cx,
                cy,
                cx + (int) (Math.cos(handC) * (size * 1.15F)),
                cy + (int) (Math.sin(handC) * (size * 0.65F)),
                0xFFFFE4DF
        );

        graphics.fill(cx - 3, cy - 3, cx + 3, cy + 3, 0xFFFFFFFF);
        graphics.fill(cx - 1, cy - 1, cx + 1, cy + 1, style.accent);
    }

    private void renderAsmodaySigil(GuiGraphics graphics, int cx, int cy, int size, float time, SkillStyle style, float hover) {
        // The int cast of sin*2 + hover*3 adds -2 to 5 (truncated toward zero), so the dark
        // square's half-size ranges from 3 to 10 pixels.
        int corePulse = 5 + (int) (Mth.sin(time * 0.15F) * 2.0F + hover * 3.0F);

        graphics.fill(cx - corePulse, cy - corePulse, cx + corePulse, cy + corePulse, 0xFF080A18);
        graphics.fill(cx - corePulse + 2, cy - 1, cx + corePulse - 2, cy + 1, 0xFFE9EDFF);
        graphics.fill(cx - 1, cy - corePulse + 2, cx + 1, cy + corePulse - 2, 0xFFE9EDFF);

        for (int i = 0; i < 6; i++) {
            int r = size + i * 5;
            int color = ((44 - i * 5 + (int) (hover * 20.0F)) << 24) | (style.accent & 0x00FFFFFF);
            drawRectRing(graphics, cx, cy, r, r / 2, color);
        }

        for (int i = 0; i < 12; i++) {
            // Each orb's speed rises by 0.002 per index, so the twelve orbs drift apart over time
            // instead of keeping fixed spacing; i%3 and i%2 vary their radii.
            float a = time * (0.065F + i * 0.002F) + i * 0.5235988F;
            int ox = cx + (int) (Math.cos(a) * (size + 12 + (i % 3) * 4));
            int oy = cy + (int) (Math.sin(a) * (size * 0.55F + 7.0F + (i % 2) * 3));

            graphics.fill(ox - 2, oy - 2, ox + 2, oy + 2, i % 2 == 0 ? 0xFFDAE3FF : style.accent);
            drawLine(graphics, ox, oy, cx, cy, 0x223351D6);
        }

        drawLine(graphics, cx, cy - size - 2, cx - size + 2, cy + 6, style.accent);
        drawLine(graphics, cx, cy - size - 2, cx + size - 2, cy + 6, style.accent);
        drawLine(graphics, cx - size + 2, cy + 6, cx + size - 2, cy + 6, style.accent);
        drawLine(graphics, cx, cy + size + 2, cx - size + 2, cy + 6, style.accentSoft);
        drawLine(graphics, cx, cy + size + 2, cx + size - 2, cy + 6, style.accentSoft);

        // Four pairs of 6-pixel dashes on either side, stepping out 3 pixels each from size + 11.
        for (int i = 0; i < 4; i++) {
            int ray = size + 11 + i * 3;
            graphics.fill(cx - ray, cy - 1, cx - ray + 6, cy + 1, 0x77E9EDFF);
            graphics.fill(cx + ray - 6, cy - 1, cx + ray, cy + 1, 0x77E9EDFF);
        }
    }

    /**
     * A cross and two diagonals meeting just above the center, end blocks, fills offset from
     * crownY above the icon, six bobbing markers below, and eight orbiting squares that alternate
     * two colors.
     */
    private void renderCaedrosSigil(GuiGraphics graphics, int cx, int cy, int size, float time, SkillStyle style, float hover) {
        graphics.fill(cx - 2, cy - size - 5, cx + 2, cy + size + 6, style.accent);
        graphics.fill(cx - size - 8, cy - 2, cx + size + 8, cy + 2, style.accentSoft);

        drawLine(graphics, cx - size - 2, cy + size + 4, cx, cy - 2, style.accent);
        drawLine(graphics, cx + size + 2, cy + size + 4, cx, cy - 2, style.accent);

        graphics.fill(cx - size - 4, cy + size + 1, cx - size + 6, cy + size + 5, 0xFFB11616);
        graphics.fill(cx + size - 6, cy + size + 1, cx + size + 4, cy + size + 5, 0xFFB11616);

        int crownY = cy - size - 2;
        graphics.fill(cx - 15, crownY + 9, cx + 15, crownY + 13, 0xFFFFD56D);
        graphics.fill(cx - 12, crownY + 5, cx - 7, crownY + 10, 0xFFFFD56D);
        graphics.fill(cx - 3, crownY + 0, cx + 3, crownY + 12, 0xFFFFD56D);
        graphics.fill(cx + 7, crownY + 5, cx + 12, crownY + 10, 0xFFFFD56D);
        graphics.fill(cx - 2, crownY - 3, cx + 2, crownY + 1, 0xFFFFFFFF);

        for (int i = 0; i < 6; i++) {
            int bx = cx - 20 + i * 8;
            int by = cy + 4 + (int) (Mth.sin(time * 0.10F + i) * 3.0F);
            graphics.fill(bx - 4, by, bx + 4, by + 2, 0xAAB11616);
            graphics.fill(bx - 1, by - 7, bx + 1, by + 7, 0xAAFFD56D);
        }

        for (int i = 0; i < 8; i++) {
            float a = time * 0.035F + i * 0.7853982F;
            int sx = cx + (int) (Math.cos(a) * (size + 13));
            int sy = cy + (int) (Math.sin(a) * (size * 0.55F + 8.0F));
            graphics.fill(sx - 2, sy - 2, sx + 2, sy + 2, i % 2 == 0 ? 0xAAFFD56D : 0xAAB11616);
        }
    }

    /**
     * Each of ten marks has its own phase p cycling from 0 to 1, offset by 0.17 per index; as p
     * grows it rises from 14 pixels above the bottom toward the top while its alpha fades from 78
     * to 0, then jumps back.
     */
    private void renderHoverFeathers(GuiGraphics graphics, int left, int top, int right, int bottom, float time, SkillStyle style) {
        for (int i = 0; i < 10; i++) {
            float p = (time * 0.040F + i * 0.17F) % 1.0F;
            // floorMod spreads the x positions 22 pixels apart and wraps them back to the left on
            // narrow cards; max(1, …) keeps the modulus nonzero.
            int x = left + 10 + Math.floorMod(i * 22, Math.max(1, right - left - 20));
            int y = bottom - 14 - (int) (p * (bottom - top - 24));
            int alpha = (int) ((1.0F - p) * 78.0F);
            int color = (alpha << 24) | (style.holyOrb & 0x00FFFFFF);

            drawLine(graphics, x, y, x + 4, y - 6, color);
            drawLine(graphics, x + 1, y - 2, x + 5, y - 4, color);
        }
    }

    /**
     * Runs after all cards in screen coordinates, outside any card pose, so it recomputes the
     * chosen card's center with renderCard's fly-in formula and ignores the card scale.
     */
    private void renderSelectedBurst(GuiGraphics graphics, CardState card, float time) {
        float p = Mth.clamp(claimTicks / 14.0F, 0.0F, 1.0F);

        float appearBase = Mth.clamp((time - card.index * 3.0F) / 14.0F, 0.0F, 1.0F);
        float appear = easeOutBack(appearBase);

        int cx = (int) (card.x + card.startDx * (1.0F - appear) + card.w / 2.0F);
        int cy = (int) (card.y + card.startDy * (1.0F - appear) + card.h / 2.0F);

        // Alpha peaks mid-claim, 36 at p 0, 180 at p 0.5 and 36 at p 1, while the radius grows
        // from 18 to 188 over the 14 ticks.
        int alpha = (int) ((1.0F - Math.abs(p - 0.5F) * 1.6F) * 180.0F);
        int radius = 18 + (int) (p * 170.0F);

        graphics.fill(cx - radius, cy - 2, cx + radius, cy + 2, (alpha << 24) | 0x00FFF1B5);
        graphics.fill(cx - 2, cy - radius, cx + 2, cy + radius, (alpha << 24) | 0x00FFFFFF);

        // Sixteen points 0.3927 rad (2π/16) apart on an ellipse 0.55 as tall as it is wide,
        // spinning with time.
        for (int i = 0; i < 16; i++) {
            float a = i * 0.3926991F + time * 0.12F;
            int x = cx + (int) (Math.cos(a) * radius);
            int y = cy + (int) (Math.sin(a) * radius * 0.55F);
            graphics.fill(x - 2, y - 2, x + 2, y + 2, (alpha << 24) | 0x00FFE2A0);
        }
    }

    /**
     * Wraps three lines to 220 pixels and sizes a bordered box to the widest wrapped line, placed
     * just below and right of the cursor.
     */
    private void renderTooltip(GuiGraphics graphics, CardState card, int mouseX, int mouseY) {
        SkillStyle style = getStyle(card.id);

        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.literal(style.name + " — " + style.trueDomain).withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal(style.tooltip).withStyle(ChatFormatting.WHITE));
        tooltip.add(Component.literal("Click to claim this authority.").withStyle(ChatFormatting.YELLOW));

        int maxWidth = 0;
        List<FormattedCharSequence> tooltipLines = new ArrayList<>();

        for (Component line : tooltip) {
            List<FormattedCharSequence> split = font.split(line, 220);
            tooltipLines.addAll(split);

            for (FormattedCharSequence seq : split) {
                maxWidth = Math.max(maxWidth, font.width(seq));
            }
        }

        // Clamps the box inside the right and bottom edges only: width 427 with maxWidth 200 and
        // the mouse at x 300 gives min(312, 213) = 213, whose right edge lands at 421.
        int x = Math.min(mouseX + 12, width - maxWidth - 14);
        int y = Math.min(mouseY + 12, height - tooltipLines.size() * 11 - 10);

        // 11 pixels per line plus 6; the spacing must match the yy += 11 step below.
        int boxHeight = tooltipLines.size() * 11 + 6;

        graphics.fill(x - 4, y - 4, x + maxWidth + 8, y + boxHeight, 0xEE150E08);
        graphics.fill(x - 3, y - 3, x + maxWidth + 7, y - 1, style.border);
        graphics.fill(x - 3, y + boxHeight - 2, x + maxWidth + 7, y + boxHeight, style.border);
        graphics.fill(x - 3, y - 3, x - 1, y + boxHeight, style.border);
        graphics.fill(x + maxWidth + 5, y - 3, x + maxWidth + 7, y + boxHeight, style.border);

        int yy = y;

        for (FormattedCharSequence line : tooltipLines) {
            graphics.drawString(font, line, x, yy, 0xFFFFFFFF, false);
            yy += 11;
        }
    }

    private void renderShineSweep(GuiGraphics graphics, int x, int y, int w, int h, float time, int index) {
        int sweep = ((int) ((time * 7.5F + index * 25.0F) % (w + h + 60))) - 30;

        for (int i = -8; i <= 8; i++) {
            // Integer division gives 10 at the center line down to 6 at i = ±8; times 10 shifted
            // into the alpha byte that is 100 down to 60.
            int alpha = 10 - Math.abs(i) / 2;
            int color = Math.max(0, alpha) * 10 << 24 | 0x00FFFFFF;

            int sx = x + sweep + i * 3;
            // The streak starts partly outside the panel, so pixels are clipped horizontally to
            // the panel's x range.
            drawLineClippedX(graphics, sx, y, sx + h / 2, y + h, x, x + w, color);
        }
    }

    /**
     * Plots a line like drawLine, but fills only pixels with minX <= px < maxX; y is not clipped,
     * and zero steps plot the single start point at t 0.
     */
    private void drawLineClippedX(GuiGraphics graphics, int x1, int y1, int x2, int y2, int minX, int maxX, int color) {
        // Stepping along the longer axis span puts consecutive pixels next to each other without
        // gaps.
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));

        for (int i = 0; i <= steps; i++) {
            float t = steps <= 0 ? 0.0F : i / (float) steps;
            int px = Mth.lerpInt(t, x1, x2);
            int py = Mth.lerpInt(t, y1, y2);

            if (px >= minX && px < maxX) {
                graphics.fill(px, py, px + 1, py + 1, color);
            }
        }
    }

    /**
     * Translating and then scaling makes the scale act around (x, y); realX centers the text in
     * unscaled font units, so text 60 wide at scale 0.78 covers about 47 pixels centered on x.
     */
    private void drawScaledCenteredString(
            GuiGraphics graphics,
            Font font,
            Component text,
            int x,
            int y,
            int color,
            float scale
    ) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);

        int realX = Math.round(-font.width(text) / 2.0F);
        graphics.drawString(font, text, realX, 0, color, false);

        graphics.pose().popPose();
    }

    /**
     * Edges count as inside on all four sides; float bounds let callers pass animated positions.
     */
    private boolean isMouseOver(int mouseX, int mouseY, float x, float y, int w, int h) {
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    // Ease-out with a slight overshoot past 1 before settling.
    private float easeOutBack(float x) {
        float c1 = 1.70158F;
        float c3 = c1 + 1.0F;

        // Worked values: x 0 gives 0, x 1 gives 1, and x 0.8 gives about 1.046, which is the
        // overshoot.
        return 1.0F + c3 * (float) Math.pow(x - 1.0F, 3.0) + c1 * (float) Math.pow(x - 1.0F, 2.0);
    }

    /**
     * Draws a rectangle outline with half-width rx and half-height ry; callers pass r and r / 2 to
     * get a 2:1 flattened ring.
     */
    private void drawRectRing(GuiGraphics graphics, int cx, int cy, int rx, int ry, int color) {
        graphics.hLine(cx - rx, cx + rx, cy - ry, color);
        graphics.hLine(cx - rx, cx + rx, cy + ry, color);
        graphics.vLine(cx - rx, cy - ry, cy + ry, color);
        graphics.vLine(cx + rx, cy - ry, cy + ry, color);
    }

    private void drawLine(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        // Plots one pixel per step along the longer span, with t running from 0 to 1 inclusive so
        // both endpoints are drawn; (0,0) to (6,2) gives 6 steps and 7 pixels.
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));

        // A zero-length line would divide by zero when computing t, so it becomes a single pixel.
        if (steps <= 0) {
            graphics.fill(x1, y1, x1 + 1, y1 + 1, color);
            return;
        }

        for (int i = 0; i <= steps; i++) {
            float t = i / (float) steps;

            int x = Mth.lerpInt(t, x1, x2);
            int y = Mth.lerpInt(t, y1, y2);

            graphics.fill(x, y, x + 1, y + 1, color);
        }
    }

    /**
     * Matches only the path of the id and ignores its namespace; any unmatched path falls back to
     * the Caedros style. A new SkillStyle is built on every call, which means per card per frame
     * and per tooltip.
     */
    private SkillStyle getStyle(ResourceLocation id) {
        String path = id.getPath();

        if (path.equals("ronova")) {
            // Arguments are positional in constructor order: name, domain, trueDomain,
            // shortDescription, tooltip, border, accent, glow, nameColor, domainColor, textColor,
            // cardBase, cardInner, holyOrb, titleScale, sigilType, orbitSpeed. accentSoft is
            // derived, not passed.
            return new SkillStyle(
                    "Ronova",
                    "Ruler of Death",
                    "DEATH",
                    "Death is due.",
                    "Brings the target to its appointed end.",
                    0xFFFFD56D,
                    0xFF4A2164,
                    0x884A2164,
                    0xFFF0E0FF,
                    0xFF4A2164,
                    0xFF261B2C,
                    0xFFF0E6D7,
                    0xFFF6EEDD,
                    0x88F0D8FF,
                    0.95F,
                    0,
                    0.038F
            );
        }

        if (path.equals("naberius")) {
            return new SkillStyle(
                    "Naberius",
                    "Ruler of Life",
                    "LIFE",
                    "Life takes form.",
                    "Restores the body to a living state.",
                    0xFFFFD56D,
                    0xFF2CA86A,
                    0x882CA86A,
                    0xFFE7FFE9,
                    0xFF2B935D,
                    0xFF1B2A21,
                    0xFFF0E6D7,
                    0xFFF6EEDD,
                    0x88CFFFE0,
                    0.95F,
                    1,
                    0.049F
            );
        }

        if (path.equals("istaroth")) {
            return new SkillStyle(
                    "Istaroth",
                    "Ruler of Time",
                    "TIME",
                    "Time resumes.",
                    "Sets the target back into the chosen moment.",
                    0xFFFFD56D,
                    0xFFCC3B3B,
                    0x88CC3B3B,
                    0xFFFFE4DF,
                    0xFFAA2A2A,
                    0xFF2A1A1A,
                    0xFFF0E6D7,
                    0xFFF6EEDD,
                    0x88FFD1C4,
                    0.95F,
                    2,
                    0.058F
            );
        }

        if (path.equals("asmoday")) {
            return new SkillStyle(
                    "Asmoday",
                    "Ruler of Space",
                    "SPACE",
                    "Space closes.",
                    "Locks the target beyond reach.",
                    0xFFFFD56D,
                    0xFF3351D6,
                    0x883351D6,
                    0xFFE9EDFF,
                    0xFF2943B5,
                    0xFF1B2130,
                    0xFFF0E6D7,
                    0xFFF6EEDD,
                    0x88D0DBFF,
                    0.95F,
                    3,
                    0.071F
            );
        }

        return new SkillStyle(
                "Caedros",
                "Ruler of War",
                "WAR",
                "War is declared.",
                "Marks the target as the enemy to be overcome.",
                0xFFFFD56D,
                0xFFB11616,
                0x88B11616,
                0xFFFFE3DD,
                0xFF9C2222,
                0xFF2B1919,
                0xFFF0E6D7,
                0xFFF6EEDD,
                0x88FFD56D,
                0.90F,
                4,
                0.044F
        );
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button selects, and only while nothing has been chosen yet.
        if (button == 0 && selectedSkill == null) {
            // Uses the whole tick count with renderCard's fly-in formula, so the hit area follows
            // the card while it animates in.
            float time = tick;

            for (CardState card : cards) {
                float appearBase = Mth.clamp((time - card.index * 3.0F) / 14.0F, 0.0F, 1.0F);
                float appear = easeOutBack(appearBase);

                float realX = card.x + card.startDx * (1.0F - appear);
                float realY = card.y + card.startDy * (1.0F - appear);

                // The first card in list order whose rectangle contains the truncated mouse point
                // wins.
                if (isMouseOver((int) mouseX, (int) mouseY, realX, realY, card.w, card.h)) {
                    selectedSkill = card.id;
                    selectedIndex = card.index;
                    // Resetting claimTicks starts the 14-tick countdown that tick checks.
                    claimTicks = 0;
                    return true;
                }
            }

            // A left click on empty space falls through to the default Screen handling.
            return super.mouseClicked(mouseX, mouseY, button);
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Returning false keeps Escape from closing the screen.
     */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    // Close requests are ignored; the screen only closes after a claim is sent.
    @Override
    public void onClose() {
    }

    /**
     * Returning false leaves the game running while the choice is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Holds the fixed layout of one card computed by init, plus the smoothed hover value carried
     * between frames.
     */
    private static final class CardState {
        private final ResourceLocation id;
        private final int x;
        private final int y;
        private final int w;
        private final int h;
        private final int index;
        /**
         * Offset from the slot at the start of the fly-in; renderCard scales it by 1 - appear,
         * down to zero once the card lands.
         */
        private final float startDx;
        private final float startDy;

        /**
         * The only mutable field, a 0 to 1 hover amount that renderCard eases toward 1 or 0 on
         * each frame.
         */
        private float hover;

        private CardState(ResourceLocation id, int x, int y, int w, int h, int index, float startDx, float startDy) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.index = index;
            this.startDx = startDx;
            this.startDy = startDy;
        }
    }

    /**
     * Immutable text and color settings for one skill; sigilType is the shared selector for the
     * branches in renderBackMotif, renderDomainAura and renderSkillSigil.
     */
    private static final class SkillStyle {
        private final String name;
        private final String domain;
        private final String trueDomain;
        private final String shortDescription;
        private final String tooltip;
        private final int border;
        private final int accent;
        /**
         * Masking with 0x00FEFEFE clears each channel's lowest bit before the shift, so no bit
         * spills into the next channel; for example, accent 0xFF4A2164 gives 0xFF251032.
         */
        private final int accentSoft;
        private final int glow;
        private final int nameColor;
        private final int domainColor;
        private final int textColor;
        private final int cardBase;
        private final int cardInner;
        private final int holyOrb;
        private final float titleScale;
        /**
         * Values 0 to 3 select their own branches, and any other value takes the fallback branch
         * in each draw method.
         */
        private final int sigilType;
        private final float orbitSpeed;

        private SkillStyle(
                String name,
                String domain,
                String trueDomain,
                String shortDescription,
                String tooltip,
                int border,
                int accent,
                int glow,
                int nameColor,
                int domainColor,
                int textColor,
                int cardBase,
                int cardInner,
                int holyOrb,
                float titleScale,
                int sigilType,
                float orbitSpeed
        ) {
            this.name = name;
            this.domain = domain;
            this.trueDomain = trueDomain;
            this.shortDescription = shortDescription;
            this.tooltip = tooltip;
            this.border = border;
            this.accent = accent;
            this.glow = glow;
            this.nameColor = nameColor;
            this.domainColor = domainColor;
            this.textColor = textColor;
            this.cardBase = cardBase;
            this.cardInner = cardInner;
            this.holyOrb = holyOrb;
            this.titleScale = titleScale;
            this.sigilType = sigilType;
            this.orbitSpeed = orbitSpeed;
            // Accent at half brightness, fully opaque.
            this.accentSoft = 0xFF000000 | ((accent & 0x00FEFEFE) >> 1);
        }
    }
}
