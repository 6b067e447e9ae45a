/*
 * Client-side container screen that shows one of two pages chosen by the menu's page mode. Page 1
 * lists archived entries with toggle, reduce and delete buttons on each row, plus manifest and
 * clear actions; page 3 offers three crafting buttons beside their cost text. Every action goes to
 * the server as a NaberiusActionPayload. The screen never edits entries itself and waits for the
 * menu's list to change. containerTick compares the menu's page and entries with the snapshot
 * taken by rebuildWidgets and rebuilds the buttons when they differ, while scroll is local state
 * clamped so at most seven rows are read from the list.
 */
package com.github.prinevo.moreskills.client.screen;

import com.github.prinevo.moreskills.menu.NaberiusMenu;
import com.github.prinevo.moreskills.net.msg.NaberiusActionPayload;

import dev.architectury.networking.NetworkManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class NaberiusScreen extends AbstractContainerScreen<NaberiusMenu> {

    /**
     * Row geometry shared by button placement, hit testing and drawing: rows are ROW_H apart but
     * only 18 pixels tall, so row i spans topPos + LIST_Y + 22*i to 18 below it, leaving a 4 pixel
     * gap that row clicks do not hit.
     */
    private static final int VISIBLE_ROWS = 7;
    private static final int ROW_H = 22;
    private static final int LIST_X = 16;
    private static final int LIST_Y = 42;
    private static final int ROW_W = 214;
    /**
     * Per-row buttons sit right of the 214-wide row at leftPos plus 236 for select, 276 for reduce
     * and 304 for delete, each 18 high.
     */
    private static final int SELECT_X = 236;
    private static final int SELECT_W = 36;
    private static final int SMALL_W = 24;
    private static final int SCROLL_X = 304;

    /**
     * Buttons added by rebuildWidgets, kept so each rebuild removes exactly these and leaves any
     * other widgets in place.
     */
    private final List<Button> dynamicButtons = new ArrayList<>();
    /**
     * Snapshot of the entries and page the current buttons were built from; builtPage holds -1
     * until the first rebuild records a real page.
     */
    private List<NaberiusMenu.Entry> builtEntries = new ArrayList<>();
    private int builtPage = -1;
    private int scroll = 0;
    /**
     * Opening animation progress from 0 to 1, advanced once per container tick and used by
     * renderBg to shrink the frame inset.
     */
    private float openAnim = 0.0F;

    public NaberiusScreen(NaberiusMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 332;
        this.imageHeight = 228;
        // Push the vanilla labels off-screen; this screen draws its own.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    @Override
    protected void init() {
        super.init();
        clampScroll();
        rebuildWidgets();
    }

    @Override
    public void containerTick() {
        super.containerTick();

        // Advances by 0.08 per tick, so after 12 ticks it is 0.96 and the 13th tick caps it at 1.
        if (openAnim < 1.0F) {
            openAnim = Math.min(1.0F, openAnim + 0.08F);
        }

        // Rebuild when the list shrank below the current scroll, the page changed, or entry
        // contents changed; equals compares against the copied snapshot, so in-place changes to
        // the menu's list are still seen.
        int maxScroll = Math.max(0, menu.getEntries().size() - VISIBLE_ROWS);
        if (scroll > maxScroll || menu.getPageMode() != builtPage || !menu.getEntries().equals(builtEntries)) {
            // Scroll is pulled back before rebuilding, e.g. scroll 5 with entries dropping from 12
            // to 9 gives maxScroll 2, so scroll becomes 2.
            scroll = Math.min(scroll, maxScroll);
            rebuildWidgets();
        }
    }

    /**
     * Replaces the screen's default rebuild: only the tracked dynamic buttons are removed and
     * recreated, and the panel is re-centred from the current width and height. Called from init,
     * containerTick and the scroll handlers; calling init from here would loop, since init calls
     * this method.
     */
    @Override
    protected void rebuildWidgets() {
        clearDynamicButtons();
        clampScroll();

        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
        int x = leftPos;
        int y = topPos;
        int page = menu.getPageMode();
        builtPage = page;
        builtEntries = new ArrayList<>(menu.getEntries());

        if (page == 1) {
            // Number of rows to show, e.g. 10 entries with scroll 5 gives min(7, 5) = 5, and an
            // empty list gives 0.
            int visible = Math.min(VISIBLE_ROWS, Math.max(0, menu.getEntries().size() - scroll));

            for (int i = 0; i < visible; i++) {
                NaberiusMenu.Entry entry = menu.getEntries().get(scroll + i);
                int rowY = y + LIST_Y + i * ROW_H;
                // The payload carries the entry's own index field, not its list position, so the
                // server receives the entry's index whatever the scroll offset.
                int index = entry.index();

                addDyn(Button.builder(Component.literal(entry.selected() ? "ON" : "OFF"),
                        b -> NetworkManager.sendToServer(new NaberiusActionPayload(NaberiusActionPayload.Action.TOGGLE_SELECTED, index)))
                        .bounds(x + SELECT_X, rowY, SELECT_W, 18)
                        .build());

                addDyn(Button.builder(Component.literal("-"),
                        b -> NetworkManager.sendToServer(new NaberiusActionPayload(NaberiusActionPayload.Action.REDUCE_COUNT, index)))
                        .bounds(x + SELECT_X + SELECT_W + 4, rowY, SMALL_W, 18)
                        .build());

                addDyn(Button.builder(Component.literal("X"),
                        b -> NetworkManager.sendToServer(new NaberiusActionPayload(NaberiusActionPayload.Action.DELETE_SELECTED, index)))
                        .bounds(x + SELECT_X + SELECT_W + SMALL_W + 8, rowY, SMALL_W, 18)
                        .build());
            }

            // List-wide actions send a fixed 0 as the index argument.
            addDyn(Button.builder(Component.literal("One"),
                    b -> NetworkManager.sendToServer(new NaberiusActionPayload(NaberiusActionPayload.Action.MANIFEST_SELECTED, 0)))
                    .bounds(x + 16, y + 194, 58, 20)
                    .build());

            addDyn(Button.builder(Component.literal("All"),
                    b -> NetworkManager.sendToServer(new NaberiusActionPayload(NaberiusActionPayload.Action.MANIFEST_ALL_SELECTED, 0)))
                    .bounds(x + 78, y + 194, 58, 20)
                    .build());

            addDyn(Button.builder(Component.literal("Dust"),
                    b -> NetworkManager.sendToServer(new NaberiusActionPayload(NaberiusActionPayload.Action.CLEAR_ACTIVE_SUMMONS, 0)))
                    .bounds(x + 140, y + 194, 58, 20)
                    .build());

            // Arrow buttons change only local scroll and rebuild, so rows shift without server
            // traffic; up stops at 0 and down at entries minus seven.
            addDyn(Button.builder(Component.literal("▲"), b -> {
                scroll = Math.max(0, scroll - 1);
                rebuildWidgets();
            }).bounds(x + SCROLL_X, y + LIST_Y, 18, 18).build());

            addDyn(Button.builder(Component.literal("▼"), b -> {
                scroll = Math.min(Math.max(0, menu.getEntries().size() - VISIBLE_ROWS), scroll + 1);
                rebuildWidgets();
            }).bounds(x + SCROLL_X, y + LIST_Y + ROW_H, 18, 18).build());
        }

        // Page 3 buttons differ only in the CRAFT_CHIMERA argument 0, 1 or 2, in the same
        // top-to-bottom order as the cost text drawn by drawChimera.
        if (page == 3) {
            addDyn(Button.builder(Component.literal("Beast"),
                    b -> NetworkManager.sendToServer(new NaberiusActionPayload(NaberiusActionPayload.Action.CRAFT_CHIMERA, 0)))
                    .bounds(x + 24, y + 54, 96, 22)
                    .build());

            addDyn(Button.builder(Component.literal("Seraph"),
                    b -> NetworkManager.sendToServer(new NaberiusActionPayload(NaberiusActionPayload.Action.CRAFT_CHIMERA, 1)))
                    .bounds(x + 24, y + 84, 96, 22)
                    .build());

            addDyn(Button.builder(Component.literal("Hydra"),
                    b -> NetworkManager.sendToServer(new NaberiusActionPayload(NaberiusActionPayload.Action.CRAFT_CHIMERA, 2)))
                    .bounds(x + 24, y + 114, 96, 22)
                    .build());
        }
    }

    /**
     * Every dynamic button must go through here so clearDynamicButtons can remove it on the next
     * rebuild; a button added directly would survive the rebuild and appear twice.
     */
    private Button addDyn(Button button) {
        dynamicButtons.add(button);
        return addRenderableWidget(button);
    }

    private void clearDynamicButtons() {
        for (Button button : dynamicButtons) {
            removeWidget(button);
        }
        dynamicButtons.clear();
    }

    /**
     * Keeps scroll between 0 and entries minus seven, and at 0 when seven or fewer entries exist.
     */
    private void clampScroll() {
        scroll = Mth.clamp(scroll, 0, Math.max(0, menu.getEntries().size() - VISIBLE_ROWS));
    }

    /**
     * Buttons get the click first through super; an unconsumed click with any mouse button on page
     * 1 is then tested against the visible row rectangles. A hit anywhere on a row's 214 by 18
     * area toggles selection like its ON/OFF button, e.g. a click at topPos + 42 + 44 + 5 falls in
     * row i = 2 and targets entry scroll + 2.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        if (menu.getPageMode() != 1) return false;

        int visible = Math.min(VISIBLE_ROWS, Math.max(0, menu.getEntries().size() - scroll));
        int baseX = leftPos + LIST_X;
        int baseY = topPos + LIST_Y;

        for (int i = 0; i < visible; i++) {
            int rowX = baseX;
            int rowY = baseY + i * ROW_H;

            if (mouseX >= rowX && mouseX < rowX + ROW_W && mouseY >= rowY && mouseY < rowY + 18) {
                NaberiusMenu.Entry entry = menu.getEntries().get(scroll + i);
                NetworkManager.sendToServer(new NaberiusActionPayload(NaberiusActionPayload.Action.TOGGLE_SELECTED, entry.index()));
                return true;
            }
        }

        return false;
    }

    /**
     * Wheel scrolling applies only on page 1 with more than seven entries; positive scrollY moves
     * up one row, negative down one row, and other cases fall through to the default handling.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (menu.getPageMode() != 1 || menu.getEntries().size() <= VISIBLE_ROWS) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }

        if (scrollY > 0) {
            scroll--;
            clampScroll();
            rebuildWidgets();
            return true;
        }

        if (scrollY < 0) {
            scroll++;
            clampScroll();
            rebuildWidgets();
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Draws the frame, header band and content panel, then a faint vertical bar sweeping across
     * the panel, then the page-specific content, all in absolute screen coordinates.
     */
    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x1 = leftPos;
        int y1 = topPos;
        int x2 = x1 + imageWidth;
        int y2 = y1 + imageHeight;

        // Animation time is the player tick count plus partial tick for smooth motion; without a
        // player only the partial tick is used.
        float t = minecraft != null && minecraft.player != null
                ? minecraft.player.tickCount + partialTick
                : partialTick;

        float pulse = 0.5F + 0.5F * Mth.sin(t * 0.08F);
        // Inset falls from 14 pixels at openAnim 0 to 0 at openAnim 1, so the two outer fills grow
        // outward while the inner panels stay fixed.
        int inset = (int) ((1.0F - openAnim) * 14.0F);
        // pulse runs from 0 to 1, so glowAlpha runs from 35 to 80 and is shifted into the alpha
        // byte of the sweep bar colour.
        int glowAlpha = (int) (35.0F + pulse * 45.0F);

        int outer = 0xFF061009;
        int mid = 0xFF0B1910;
        int inner = 0xFF16351F;
        int panel = 0xFF0E1E12;
        int stroke = 0xFF7CFFC0;
        int strokeShadow = 0xFF236B42;

        g.fill(x1 + inset, y1 + inset, x2 - inset, y2 - inset, outer);
        g.fill(x1 + 4 + inset, y1 + 4 + inset, x2 - 4 - inset, y2 - 4 - inset, mid);
        g.fill(x1 + 10, y1 + 10, x2 - 10, y1 + 35, inner);
        g.fill(x1 + 10, y1 + 39, x2 - 10, y2 - 10, panel);

        g.fill(x1 + 10, y1 + 10, x2 - 10, y1 + 11, stroke);
        g.fill(x1 + 10, y2 - 11, x2 - 10, y2 - 10, strokeShadow);
        g.fill(x1 + 10, y1 + 10, x1 + 11, y2 - 10, stroke);
        g.fill(x2 - 11, y1 + 10, x2 - 10, y2 - 10, strokeShadow);

        // The sine is mapped to 0..1 and scaled by imageWidth - 58 = 274, so the bar's left edge
        // travels from leftPos + 18 to leftPos + 292, and its right edge is capped 18 pixels
        // inside the frame.
        int sweepX = x1 + 18 + (int) ((imageWidth - 58) * ((Mth.sin(t * 0.045F) + 1.0F) * 0.5F));
        g.fill(sweepX, y1 + 42, Math.min(sweepX + 22, x2 - 18), y2 - 18, (glowAlpha << 24) | 0x00FF77);

        if (menu.getPageMode() == 1) {
            drawArchive(g);
        }

        if (menu.getPageMode() == 3) {
            drawChimera(g);
        }
    }

    private void drawArchive(GuiGraphics g) {
        int x = leftPos;
        int y = topPos;

        g.drawString(font, "Naberius", x + 18, y + 19, 0xFFCFFFF0, false);

        int visible = Math.min(VISIBLE_ROWS, Math.max(0, menu.getEntries().size() - scroll));

        for (int i = 0; i < visible; i++) {
            int actual = scroll + i;
            int rx = x + LIST_X;
            int ry = y + LIST_Y + i * ROW_H;
            NaberiusMenu.Entry entry = menu.getEntries().get(actual);

            // Selected rows get a bright outline and a stronger fill; the 1 pixel inset fill
            // leaves the outer colour showing as a border.
            int outer = entry.selected() ? 0xFF6CFF9F : 0xFF1E4B2D;
            int inner = entry.selected() ? 0x5527FF80 : 0x331C5E31;

            g.fill(rx, ry, rx + ROW_W, ry + 18, outer);
            g.fill(rx + 1, ry + 1, rx + ROW_W - 1, ry + 17, inner);

            String tag = entry.player() ? "PLR" : "LIFE";
            // Names are cut to 18 characters with the dots counted in, e.g. a 25-character name
            // becomes its first 15 characters plus three dots.
            String name = trim(entry.name(), 18);
            String stats = "x" + entry.count() + "  HP " + shortNum(entry.hp()) + "  EP " + shortNum(entry.ep());

            g.drawString(font, tag, rx + 6, ry + 5, entry.selected() ? 0xFFBFFFF0 : 0xFF82C99B, false);
            g.drawString(font, name, rx + 36, ry + 5, 0xFFE8FFF0, false);

            int w = font.width(stats);
            // Stats are right-aligned 8 pixels from the row's right edge by measuring their
            // rendered width.
            g.drawString(font, stats, rx + ROW_W - 8 - w, ry + 5, 0xFF9FE4B2, false);
        }

        if (menu.getEntries().isEmpty()) {
            g.drawString(font, "Empty", x + 22, y + 54, 0xFF72B487, false);
        }

        // The 30 and 100 are fixed text; only the numbers before the slash come from the menu.
        String left = "Active " + menu.getActiveCount() + "/30";
        String right = "Stored " + menu.getEntries().size() + "/100";

        g.drawString(font, left, x + 18, y + 179, 0xFF8BFFB0, false);

        int rw = font.width(right);
        g.drawString(font, right, x + imageWidth - 20 - rw, y + 179, 0xFF8BFFB0, false);
    }

    private void drawChimera(GuiGraphics g) {
        int x = leftPos;
        int y = topPos;

        g.drawString(font, "Chimera", x + 18, y + 19, 0xFFCFFFF0, false);

        // Each cost line starts 5 pixels below its craft button's top, so the text lines up with
        // the middle of the 22-high button.
        drawRecipe(g, x + 136, y + 59, "40k HP", "300k EP", "2");
        drawRecipe(g, x + 136, y + 89, "75k HP", "700k EP", "3");
        drawRecipe(g, x + 136, y + 119, "150k HP", "1.5m EP", "5");

        g.drawString(font, "Consumes archive", x + 22, y + 179, 0xFF8BFFB0, false);
    }

    private void drawRecipe(GuiGraphics g, int x, int y, String hp, String ep, String souls) {
        g.drawString(font, hp, x, y, 0xFFD8FFE2, false);
        g.drawString(font, ep, x + 58, y, 0xFF9FE4B2, false);
        g.drawString(font, "x" + souls, x + 126, y, 0xFF8BFFB0, false);
    }

    /**
     * Left empty so the default title and inventory labels are not drawn; all text comes from
     * renderBg.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Tooltips are drawn after the rest of the screen so they appear on top.
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }

    /**
     * Returns an empty string for null; otherwise keeps at most max characters, three dots
     * included.
     */
    private String trim(String raw, int max) {
        if (raw == null) return "";
        if (raw.length() <= max) return raw;
        return raw.substring(0, Math.max(0, max - 3)) + "...";
    }

    /**
     * Formats with one decimal and a b, m or k suffix chosen by the absolute value, so negatives
     * keep their sign, e.g. 1234567 gives 1.2m and -1500 gives -1.5k; below 1000 the value is
     * truncated, so 999.9 gives 999.
     */
    private String shortNum(double value) {
        double abs = Math.abs(value);

        if (abs >= 1_000_000_000.0) {
            return String.format("%.1fb", value / 1_000_000_000.0);
        }

        if (abs >= 1_000_000.0) {
            return String.format("%.1fm", value / 1_000_000.0);
        }

        if (abs >= 1_000.0) {
            return String.format("%.1fk", value / 1_000.0);
        }

        return String.valueOf((long) value);
    }
}
