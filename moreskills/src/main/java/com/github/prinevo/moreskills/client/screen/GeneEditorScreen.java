/*
 * Client-side screen for a gene editor menu with several panels: a paged list of up to five gene
 * keys, a details panel with an amount box, a syringe panel and a workshop summary. Each button
 * first applies its id locally through menu.clientSelectPageButton, then refreshes the widgets,
 * then sends the same id to the server. Paging uses ids 1 and 2, clear uses 5, write uses 6, and
 * list rows use 40–44. ADD and REMOVE send 3 or 4 for ordinary entries, but for stat entries they
 * send an id produced by the menu's encode helpers from the typed amount. refreshButtons runs on
 * every container tick and renderBg redraws all panels from the menu's getters each frame.
 */
package com.github.prinevo.moreskills.client.screen;

import com.github.prinevo.moreskills.gene.GeneEditorMenu;
import com.github.prinevo.moreskills.item.GeneticSyringeItem;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class GeneEditorScreen extends AbstractContainerScreen<GeneEditorMenu> {
    /**
     * Panel origins are offsets from leftPos and topPos and are shared by init and renderBg.
     */
    private static final int ARCHIVE_X = 8;
    private static final int ARCHIVE_Y = 36;
    private static final int DETAILS_X = 204;
    private static final int DETAILS_Y = 36;
    private static final int SYRINGE_X = 346;
    private static final int SYRINGE_Y = 36;
    private static final int WORKSHOP_X = 8;
    private static final int WORKSHOP_Y = 154;
    private static final int HOTBAR_X = 147;
    private static final int HOTBAR_Y = 214;

    /**
     * One button per key on the current page.
     */
    private final Button[] selects = new Button[5];
    private Button prev;
    private Button next;
    private Button add;
    private Button remove;
    private Button clear;
    private Button write;

    /**
     * Editable only while the selected entry is a stat, as set by refreshButtons.
     */
    private EditBox amountBox;

    public GeneEditorScreen(GeneEditorMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 456;
        this.imageHeight = 236;
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    @Override
    protected void init() {
        super.init();

        int x = leftPos;
        int y = topPos;

        prev = addRenderableWidget(Button.builder(Component.literal("<"), b -> pressSimple(1))
                .bounds(x + 12, y + 14, 20, 20)
                .build());

        next = addRenderableWidget(Button.builder(Component.literal(">"), b -> pressSimple(2))
                .bounds(x + 38, y + 14, 20, 20)
                .build());

        for (int i = 0; i < selects.length; i++) {
            // Each lambda captures its own id through this per-iteration local.
            int id = 40 + i;
            int bx = x + ARCHIVE_X + 8;
            // Rows sit 18 pixels apart from 26 below the panel top, so row 2 is at y + 36 + 26 +
            // 36 = y + 98.
            int by = y + ARCHIVE_Y + 26 + i * 18;
            selects[i] = addRenderableWidget(Button.builder(Component.literal(""), b -> pressSimple(id))
                    .bounds(bx, by, 170, 16)
                    .build());
        }

        amountBox = addRenderableWidget(new EditBox(font, x + DETAILS_X + 8, y + DETAILS_Y + 74, 116, 18, Component.literal("Amount")));
        // Eighteen characters matches the filter's limit of 18 digits, so any digit string the box
        // accepts fits in a long when parseAmount reads it.
        amountBox.setMaxLength(18);
        // Starting value for the amount.
        amountBox.setValue("1000");
        // The filter lets through only digits or the words max, all and inf (and their leading
        // letters while typing); anything else is rejected as it is typed.
        amountBox.setFilter(value -> value.isEmpty()
                || value.matches("(?i)m|ma|max|a|al|all|i|in|inf")
                || value.matches("[0-9]{0,18}"));

        add = addRenderableWidget(Button.builder(Component.literal("ADD"), b -> pressAdd())
                .bounds(x + DETAILS_X + 8, y + DETAILS_Y + 96, 56, 18)
                .build());

        remove = addRenderableWidget(Button.builder(Component.literal("REM"), b -> pressRemove())
                .bounds(x + DETAILS_X + 68, y + DETAILS_Y + 96, 56, 18)
                .build());

        write = addRenderableWidget(Button.builder(Component.literal("WRITE"), b -> pressSimple(6))
                .bounds(x + SYRINGE_X + 10, y + SYRINGE_Y + 72, 86, 18)
                .build());

        clear = addRenderableWidget(Button.builder(Component.literal("CLEAR"), b -> pressSimple(5))
                .bounds(x + SYRINGE_X + 10, y + SYRINGE_Y + 94, 86, 18)
                .build());

        refreshButtons();
    }

    /**
     * The local update and refresh run before the send, so the buttons reflect the click at once
     * instead of waiting for server data.
     */
    private void pressSimple(int id) {
        menu.clientSelectPageButton(id);
        refreshButtons();

        if (minecraft == null || minecraft.gameMode == null) {
            return;
        }
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    private void pressAdd() {
        // Non-stat entries always send the fixed id 3. For stat entries the parsed amount is
        // folded into the id.
        int id = menu.selectedIsStat() ? GeneEditorMenu.encodeAddAmount(parseAmount()) : 3;
        pressSimple(id);
    }

    private void pressRemove() {
        int id = menu.selectedIsStat() ? GeneEditorMenu.encodeRemoveAmount(parseAmount()) : 4;
        pressSimple(id);
    }

    /**
     * Reads the amount box. The words max, all or inf (in any case) return Integer.MAX_VALUE, and
     * an empty box returns 1. Numbers below 1 become 1, so "0" gives 1. Text that is not a number
     * returns 1; the partial words the filter allows while typing, such as "ma", end up here. For
     * example "250" gives 250.
     */
    private int parseAmount() {
        String raw = amountBox == null ? "1" : amountBox.getValue().trim();
        if (raw.equalsIgnoreCase("max") || raw.equalsIgnoreCase("all") || raw.equalsIgnoreCase("inf")) {
            return Integer.MAX_VALUE;
        }
        if (raw.isEmpty()) {
            return 1;
        }
        try {
            long value = Long.parseLong(raw);
            // Any value from 999,000,000 up is treated as unlimited, so a large entry such as
            // 5,000,000,000 becomes MAX_VALUE instead of wrapping to a wrong int in the cast
            // below.
            if (value >= 999000000L) {
                return Integer.MAX_VALUE;
            }
            return (int) Math.max(1L, value);
        } catch (Exception ignored) {
            return 1;
        }
    }

    private void refreshButtons() {
        List<String> page = menu.getKeysPage();

        for (int i = 0; i < selects.length; i++) {
            if (i < page.size()) {
                selects[i].visible = true;
                // Names come from menu.displayName and are clipped to 160 pixels inside the
                // 170-pixel button.
                selects[i].setMessage(fit(Component.literal(menu.displayName(page.get(i))), 160));
            } else {
                selects[i].visible = false;
                selects[i].setMessage(Component.literal(""));
            }
        }

        prev.active = menu.getPage() > 0;
        next.active = menu.getPage() < menu.getMaxPage();

        boolean hasSelected = !menu.getSelectedKey().isEmpty();
        add.active = hasSelected;
        remove.active = hasSelected;

        if (amountBox != null) {
            // For non-stat entries the typed amount has no effect, because ADD and REMOVE then
            // send 3 or 4.
            amountBox.setEditable(menu.selectedIsStat());
        }

        ItemStack syringe = menu.getSyringeStack();
        // WRITE needs a GeneticSyringeItem in the syringe slot and a non-empty workshop; CLEAR
        // needs only a non-empty workshop.
        boolean syringeOk = !syringe.isEmpty() && syringe.getItem() instanceof GeneticSyringeItem;
        write.active = syringeOk && menu.getWorkshopSize() > 0;
        clear.active = menu.getWorkshopSize() > 0;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        refreshButtons();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;

        graphics.fill(x, y, x + imageWidth, y + imageHeight, 0xE0050510);
        graphics.fill(x + 4, y + 4, x + imageWidth - 4, y + imageHeight - 4, 0xD011111C);

        int tick = minecraft == null || minecraft.player == null ? 0 : minecraft.player.tickCount;
        // The bar pulses between violet and cyan about every 84 ticks (2π / 0.075).
        int pulse = mix(0xFF7E55FF, 0xFF51FFE3, 0.5f + 0.5f * Mth.sin(tick * 0.075f));
        graphics.fill(x + 6, y + 6, x + imageWidth - 6, y + 9, pulse);

        graphics.drawCenteredString(font, Component.literal("GENE ARCHIVE"), x + imageWidth / 2, y + 15, 0xFFECE7FF);

        drawPanel(graphics, x + ARCHIVE_X, y + ARCHIVE_Y, 188, 112, 0x8013131D);
        drawPanel(graphics, x + DETAILS_X, y + DETAILS_Y, 132, 112, 0x8013131D);
        drawPanel(graphics, x + SYRINGE_X, y + SYRINGE_Y, 102, 112, 0x8013131D);
        drawPanel(graphics, x + WORKSHOP_X, y + WORKSHOP_Y, 440, 48, 0x8013131D);

        // The hotbar backdrop reaches 6 pixels left of the first slot and 13 pixels above it. Its
        // width of 174 equals 9 × 18 slot pixels plus 12 pixels of margin.
        drawPanel(graphics, x + HOTBAR_X - 6, y + HOTBAR_Y - 13, 174, 27, 0x8013131D);

        graphics.drawString(font, Component.literal("Page " + (menu.getPage() + 1) + "/" + (menu.getMaxPage() + 1)), x + 68, y + 20, 0xFFFFD47A);
        graphics.drawString(font, Component.literal("Genes"), x + ARCHIVE_X + 6, y + ARCHIVE_Y + 7, 0xFFCDBBFF);
        graphics.drawString(font, Component.literal("Details"), x + DETAILS_X + 8, y + DETAILS_Y + 7, 0xFFCDBBFF);

        String selected = menu.getSelectedKey();
        graphics.drawString(font, selected.isEmpty() ? Component.literal("-") : fit(Component.literal(menu.displayName(selected)), 116), x + DETAILS_X + 8, y + DETAILS_Y + 25, 0xFF8FFFF1);
        graphics.drawString(font, Component.literal("Avail: " + menu.getSelectedAvailableText()), x + DETAILS_X + 8, y + DETAILS_Y + 43, 0xFFFFD47A);
        graphics.drawString(font, Component.literal("Chosen: " + menu.getSelectedChosenText()), x + DETAILS_X + 8, y + DETAILS_Y + 56, 0xFFFFD47A);
        graphics.drawString(font, Component.literal("Amount"), x + DETAILS_X + 8, y + DETAILS_Y + 69, menu.selectedIsStat() ? 0xFF9DFFB8 : 0xFF777777);

        graphics.drawString(font, Component.literal("Syringe"), x + SYRINGE_X + 12, y + SYRINGE_Y + 7, 0xFFCDBBFF);
        drawSlot(graphics, x + SYRINGE_X + 41, y + SYRINGE_Y + 16);
        ItemStack syringe = menu.getSyringeStack();
        // Shows "none" when the slot is empty or holds another item; otherwise the syringe's own
        // state text.
        String state = syringe.isEmpty() || !(syringe.getItem() instanceof GeneticSyringeItem)
                ? "none"
                : GeneticSyringeItem.state(syringe);
        graphics.drawString(font, Component.literal("State: " + state), x + SYRINGE_X + 8, y + SYRINGE_Y + 52, 0xFFECE7FF);
        graphics.drawString(font, Component.literal("sample = store"), x + SYRINGE_X + 8, y + SYRINGE_Y + 64, 0xFFAAAAAA);

        graphics.drawString(font, Component.literal("Workshop"), x + WORKSHOP_X + 6, y + WORKSHOP_Y + 6, 0xFFCDBBFF);
        // At most ten entries are drawn, five per row in two rows, and any rest is summarised as
        // "+n". A workshop of 13 shows entries 1–10 and "+3".
        int visible = Math.min(10, menu.getWorkshopSize());
        for (int i = 0; i < visible; i++) {
            String key = menu.getWorkshopKey(i);
            String amountText = menu.getWorkshopAmountText(i);
            int col = i % 5;
            int row = i / 5;
            // Entry i = 7 lands in col 2 and row 1, at x + 8 + 86 + 140, y + 154 + 7 + 15.
            int itemX = x + WORKSHOP_X + 86 + col * 70;
            int itemY = y + WORKSHOP_Y + 7 + row * 15;
            // The name is clipped to 47 pixels so it ends before the amount text at +48.
            graphics.drawString(font, fit(Component.literal((i + 1) + ". " + menu.displayName(key)), 47), itemX, itemY, 0xFF8FFFF1);
            graphics.drawString(font, Component.literal("x" + amountText), itemX + 48, itemY, 0xFFFFD47A);
        }
        if (menu.getWorkshopSize() > visible) {
            graphics.drawString(font, Component.literal("+" + (menu.getWorkshopSize() - visible)), x + WORKSHOP_X + 410, y + WORKSHOP_Y + 24, 0xFFAAAAAA);
        }

        graphics.drawString(font, Component.literal("Hotbar"), x + HOTBAR_X, y + HOTBAR_Y - 11, 0xFFCDBBFF);
        drawHotbarSlots(graphics, x, y);
    }

    /**
     * Fills the panel, then draws a one-pixel light line along its top and a dark line along its
     * bottom.
     */
    private void drawPanel(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        graphics.fill(x, y, x + w, y + h, color);
        graphics.fill(x, y, x + w, y + 1, 0x80A993FF);
        graphics.fill(x, y + h - 1, x + w, y + h, 0x80101018);
    }

    private void drawHotbarSlots(GuiGraphics graphics, int x, int y) {
        for (int col = 0; col < 9; col++) {
            drawSlot(graphics, x + HOTBAR_X + col * 18, y + HOTBAR_Y);
        }
    }

    /**
     * Draws an 18 × 18 slot with light top and left edges and dark bottom and right edges, giving
     * a sunken look.
     */
    private void drawSlot(GuiGraphics graphics, int x, int y) {
        graphics.fill(x, y, x + 18, y + 18, 0xFF2A2A34);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, 0xFF101018);
        graphics.fill(x + 1, y + 1, x + 17, y + 2, 0xFF686878);
        graphics.fill(x + 1, y + 1, x + 2, y + 17, 0xFF686878);
        graphics.fill(x + 16, y + 1, x + 17, y + 17, 0xFF05050A);
        graphics.fill(x + 1, y + 16, x + 17, y + 17, 0xFF05050A);
    }

    /**
     * Same clipping as in the fungus screen, but it takes a ready Component and does not
     * translate.
     */
    private Component fit(Component component, int maxWidth) {
        String full = component.getString();
        String clipped = font.plainSubstrByWidth(full, maxWidth);
        if (clipped.length() < full.length()) {
            if (!clipped.isEmpty()) {
                clipped = clipped.substring(0, Math.max(0, clipped.length() - 1));
            }
            clipped += "\u2026";
        }
        return Component.literal(clipped);
    }

    /**
     * Linear blend of each channel with the alpha forced opaque, as in the fungus screen.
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
    public boolean charTyped(char codePoint, int modifiers) {
        // The amount box gets typed characters first; only characters it does not take reach the
        // default screen handling.
        if (amountBox != null && amountBox.charTyped(codePoint, modifiers)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys also go to the amount box first, so keys it handles do not also trigger the
        // screen's default key actions.
        if (amountBox != null && amountBox.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn last so they appear over the panels and widgets.
        renderTooltip(graphics, mouseX, mouseY);
    }
}
