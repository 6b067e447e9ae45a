/*
 * Client-side screen for a container menu that pages through a list of keys, shows the selected
 * key's counts and levels, and lets the player assign it to workshop slots or raise two levels.
 * Each button only sends a numeric id to the server through handleInventoryButtonClick, and the
 * screen changes no menu state itself. The id ranges are 1 and 2 for paging, 3 and 4 for the
 * upgrades, 10–19 for workshop slots and 20–25 for list rows. Button labels, visibility and
 * enabled flags are rebuilt from the menu's getters on every container tick, and renderBg redraws
 * the panels and text from the same getters each frame.
 */
package com.github.prinevo.moreskills.client.screen;

import com.github.prinevo.moreskills.fungus.FungusInfectionMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class FungusInfectionScreen extends AbstractContainerScreen<FungusInfectionMenu> {
    private Button prev;
    private Button next;
    private Button upDur;
    private Button upAmp;
    /**
     * Holds one button per possible workshop slot, ten at most; refreshButtons shows only the
     * first getWorkshopLimit of them.
     */
    private final Button[] workshop = new Button[10];
    private final Button[] selects = new Button[6];

    private static final int LEFT_PANEL_X = 12;
    private static final int RIGHT_PANEL_X = 184;
    private static final int TOP_PANEL_Y = 42;

    public FungusInfectionScreen(FungusInfectionMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 368;
        this.imageHeight = 236;
        // Both labels are placed far below the 236-pixel image so the default title and inventory
        // texts never appear over the custom header.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    @Override
    protected void init() {
        super.init();
        int x = leftPos;
        int y = topPos;

        prev = addRenderableWidget(Button.builder(Component.literal("<"), b -> press(1))
                .bounds(x + 14, y + 18, 20, 20).build());
        next = addRenderableWidget(Button.builder(Component.literal(">"), b -> press(2))
                .bounds(x + 38, y + 18, 20, 20).build());

        // The buttons fill two columns row by row, so i = 7 gives col 1 and row 3, a position of x
        // + 184 + 72, y + 48 + 60, and sends id 17.
        for (int i = 0; i < 10; i++) {
            int col = i % 2;
            int row = i / 2;
            int bx = x + RIGHT_PANEL_X + col * 72;
            int by = y + 48 + row * 20;
            // A fresh local per iteration gives each lambda its own id; the loop variable cannot
            // be captured because it is not effectively final.
            int id = 10 + i;
            workshop[i] = addRenderableWidget(Button.builder(Component.literal("S" + (i + 1)), b -> press(id))
                    .bounds(bx, by, 62, 18).build());
        }

        upDur = addRenderableWidget(Button.builder(Component.literal("Dur +"), b -> press(3))
                .bounds(x + RIGHT_PANEL_X, y + 154, 68, 20).build());
        upAmp = addRenderableWidget(Button.builder(Component.literal("Amp +"), b -> press(4))
                .bounds(x + RIGHT_PANEL_X + 78, y + 154, 68, 20).build());

        for (int i = 0; i < 6; i++) {
            int by = y + 48 + i * 20;
            int id = 20 + i;
            // Labels start empty; refreshButtons fills them from the current page.
            selects[i] = addRenderableWidget(Button.builder(Component.literal(""), b -> press(id))
                    .bounds(x + LEFT_PANEL_X + 2, by, 160, 18).build());
        }

        // Runs once here so the first frame already has correct states before any tick.
        refreshButtons();
    }

    private void press(int id) {
        // Without a client game mode there is no connection to send the click over, so the press
        // is dropped.
        if (minecraft == null || minecraft.gameMode == null) {
            return;
        }
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    private void refreshButtons() {
        List<String> page = menu.getKeysPage();
        for (int i = 0; i < 6; i++) {
            // Rows past the page's size are hidden and blanked, so a shorter last page does not
            // keep labels from the previous page.
            if (i < page.size()) {
                selects[i].visible = true;
                selects[i].setMessage(fitTranslated(page.get(i), 148));
            } else {
                selects[i].visible = false;
                selects[i].setMessage(Component.literal(""));
            }
        }

        int p = menu.getPage();
        prev.active = p > 0;
        // The page is zero-based and the maximum is inclusive, so on the last page p equals
        // getMaxPage and the forward button turns off.
        next.active = p < menu.getMaxPage();

        int avail = menu.getSelectedAvail();
        // Both upgrades need at least two available points.
        upDur.active = avail >= 2;
        upAmp.active = avail >= 2;

        int limit = menu.getWorkshopLimit();
        boolean hasSel = !menu.getSelectedKey().isEmpty();
        for (int i = 0; i < 10; i++) {
            // Slots at or past the limit are hidden; a limit above ten simply shows all ten
            // buttons.
            workshop[i].visible = i < limit;
            workshop[i].active = hasSel && i < limit;
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Refreshing every tick picks up menu values that change while the screen stays open.
        refreshButtons();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;

        // Colours are ARGB, with alpha in the top byte.
        graphics.fill(x, y, x + imageWidth, y + imageHeight, 0xE005060A);
        graphics.fill(x + 4, y + 4, x + imageWidth - 4, y + imageHeight - 4, 0xC0111218);

        int tick = minecraft == null || minecraft.player == null ? 0 : minecraft.player.tickCount;
        // Mapping the sine from [-1, 1] to [0, 1] makes the bar swing between grey and green,
        // about every 78 ticks (2π / 0.08). At tick 0 it sits halfway between them.
        int pulse = mix(0xFF777777, 0xFF2CE07C, 0.5f + 0.5f * Mth.sin(tick * 0.08f));
        graphics.fill(x + 5, y + 5, x + imageWidth - 5, y + 7, pulse);

        graphics.drawCenteredString(font, Component.translatable("tensuramoreskills.gui.fungus_infection.header"),
                x + imageWidth / 2, y + 10, 0xFFE5F7E8);
        // Shown one-based, so page 0 of max 2 reads as 1 of 3.
        graphics.drawString(font, Component.translatable("tensuramoreskills.gui.fungus_infection.page", menu.getPage() + 1, menu.getMaxPage() + 1),
                x + 64, y + 24, 0xFFFFD47A);

        graphics.fill(x + LEFT_PANEL_X, y + TOP_PANEL_Y, x + 170, y + 164, 0x60131418);
        graphics.fill(x + LEFT_PANEL_X, y + 168, x + 170, y + 224, 0x60131418);
        graphics.fill(x + RIGHT_PANEL_X, y + TOP_PANEL_Y, x + 350, y + 144, 0x60131418);
        graphics.fill(x + RIGHT_PANEL_X, y + 148, x + 350, y + 224, 0x60131418);

        graphics.drawString(font, Component.translatable("tensuramoreskills.gui.fungus_infection.storage_list"),
                x + LEFT_PANEL_X + 2, y + 34, 0xFFBEECC7);
        graphics.drawString(font, Component.translatable("tensuramoreskills.gui.fungus_infection.details"),
                x + RIGHT_PANEL_X, y + 34, 0xFFBEECC7);
        graphics.drawString(font, Component.translatable("tensuramoreskills.gui.fungus_infection.selected"),
                x + LEFT_PANEL_X + 2, y + 172, 0xFFBEECC7);

        String selectedKey = menu.getSelectedKey();
        graphics.drawString(font,
                selectedKey.isEmpty() ? Component.literal("-") : fitTranslated(selectedKey, 148),
                x + LEFT_PANEL_X + 2, y + 184, 0xFF91FFA9);

        graphics.drawString(font, Component.translatable("tensuramoreskills.gui.fungus_infection.analyzed", menu.getSelectedCount()),
                x + LEFT_PANEL_X + 2, y + 196, 0xFFFFD47A);
        graphics.drawString(font, Component.translatable("tensuramoreskills.gui.fungus_infection.duration_level", menu.getSelectedDur()),
                x + LEFT_PANEL_X + 2, y + 208, 0xFFFFD47A);
        graphics.drawString(font, Component.translatable("tensuramoreskills.gui.fungus_infection.amplify_level", menu.getSelectedAmp()),
                x + 96, y + 196, 0xFFFFD47A);
        graphics.drawString(font, Component.translatable("tensuramoreskills.gui.fungus_infection.points", menu.getSelectedAvail()),
                x + 96, y + 208, 0xFFFFD47A);

        graphics.drawString(font, Component.translatable("tensuramoreskills.gui.fungus_infection.workshop_header"),
                x + RIGHT_PANEL_X, y + 180, 0xFFBEECC7);

        // Unlike the buttons, these lines fill column by column: slots 1–5 on the left and 6–10 on
        // the right. So i = 6 lands in col 1 and row 1.
        for (int i = 0; i < menu.getWorkshopLimit() && i < 10; i++) {
            int col = i < 5 ? 0 : 1;
            int row = i % 5;
            int lineX = x + RIGHT_PANEL_X + col * 82;
            int lineY = y + 192 + row * 10;
            drawWorkshopLine(graphics, lineX, lineY, i + 1, menu.getWorkshopKey(i));
        }
    }

    private void drawWorkshopLine(GuiGraphics graphics, int x, int y, int slot, String key) {
        graphics.drawString(font, Component.literal(slot + "."), x, y, 0xFFFFD47A);
        if (key == null || key.isEmpty()) {
            graphics.drawString(font, Component.literal("-"), x + 12, y, 0xFF91FFA9);
        } else {
            graphics.drawString(font, fitTranslated(key, 68), x + 12, y, 0xFF91FFA9);
        }
    }

    /**
     * Translates the key and clips it to maxWidth pixels. When text was cut, one more character is
     * dropped to make room for the ellipsis.
     */
    private Component fitTranslated(String key, int maxWidth) {
        String full = Component.translatable(key).getString();
        String clipped = font.plainSubstrByWidth(full, maxWidth);
        if (clipped.length() < full.length()) {
            if (!clipped.isEmpty()) {
                clipped = clipped.substring(0, Math.max(0, clipped.length() - 1));
            }
            clipped += "…";
        }
        return Component.literal(clipped);
    }

    /**
     * Blends each colour channel linearly and always returns an opaque colour. For example, red at
     * t = 0.5 between 0x77 (119) and 0x2C (44) is 119 - 37.5 = 81.5, which truncates to 81.
     */
    private static int mix(int c1, int c2, float t) {
        t = Mth.clamp(t, 0.0f, 1.0f);
        int r1 = (c1 >>> 16) & 0xFF;
        int g1 = (c1 >>> 8) & 0xFF;
        int b1 = c1 & 0xFF;
        int r2 = (c2 >>> 16) & 0xFF;
        int g2 = (c2 >>> 8) & 0xFF;
        int b2 = c2 & 0xFF;
        int r = (int) (r1 + (r2 - r1) * t);
        int g = (int) (g1 + (g2 - g1) * t);
        int b = (int) (b1 + (b2 - b1) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn after super.render so they appear on top of the widgets.
        renderTooltip(graphics, mouseX, mouseY);
    }
}
