/*
 * Client screen that lists forged moves from its menu six rows at a time, with a scroll offset and
 * per-row buttons. Each button sends a button id to the server through the game mode. The id is
 * 1000 for Use, 2000 for In, 3000 for Out or 4000 for X, plus the move's absolute index. The
 * screen keeps the move count and the equipped flags of the visible rows as of its last rebuild.
 * containerTick compares them with the menu, so buttons are rebuilt only when the menu's data
 * changes. Buttons are tracked separately so that a rebuild removes only the ones it created.
 */
package com.github.prinevo.moreskills.client.screen;

import com.github.prinevo.moreskills.menu.VoidArchiveLoadoutMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class VoidArchiveLoadoutScreen extends AbstractContainerScreen<VoidArchiveLoadoutMenu> {
    /**
     * Rows start 44 pixels below the top and are spaced 26 pixels apart; background, labels and
     * buttons all use this layout.
     */
    private static final int VISIBLE_ROWS = 6;

    private final List<Button> dynamicButtons = new ArrayList<>();
    private int scroll;
    /**
     * Starts at -1 so that it cannot match any real move count before the first rebuild.
     */
    private int builtMoveCount = -1;
    /**
     * Equipped flags of the rows visible at the last rebuild, indexed from the scroll offset.
     */
    private List<Boolean> builtEquipped = new ArrayList<>();

    public VoidArchiveLoadoutScreen(VoidArchiveLoadoutMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 300;
        this.imageHeight = 222;
        // Moves the inventory label far outside the drawn area so it never shows.
        this.inventoryLabelY = 10000;
    }

    @Override
    protected void init() {
        super.init();
        rebuildWidgets();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Move count can shrink while open (for example after a delete), so scroll is clamped each
        // tick; rebuilding only when scroll, move count or equip state changes avoids recreating
        // buttons every tick.
        int maxScroll = Math.max(0, menu.getMoveCount() - VISIBLE_ROWS);
        // For example, with 10 moves scroll can reach 4; if the count drops to 8, the maximum
        // becomes 2, so scroll is pulled back to 2 before rebuilding.
        if (scroll > maxScroll) {
            scroll = maxScroll;
            rebuildWidgets();
        } else if (menu.getMoveCount() != builtMoveCount || !equipSnapshot().equals(builtEquipped)) {
            rebuildWidgets();
        }
    }

    /**
     * Collects flags only for visible rows, so equip changes on rows scrolled out of view do not
     * trigger a rebuild. With 8 moves and scroll 4, visible is min(6, 4) = 4.
     */
    private List<Boolean> equipSnapshot() {
        List<Boolean> state = new ArrayList<>();
        int visible = Math.min(VISIBLE_ROWS, Math.max(0, menu.getMoveCount() - scroll));
        for (int i = 0; i < visible; i++) {
            state.add(menu.isEquipped(scroll + i));
        }
        return state;
    }

    @Override
    protected void rebuildWidgets() {
        clearDynamicButtons();
        builtMoveCount = menu.getMoveCount();
        builtEquipped = equipSnapshot();
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;

        // Captured once per rebuild for the down button's clamp. This holds up because every click
        // rebuilds and recomputes it.
        int maxScroll = Math.max(0, menu.getMoveCount() - VISIBLE_ROWS);

        addDyn(Button.builder(Component.literal("▲"), button -> {
            scroll = Math.max(0, scroll - 1);
            rebuildWidgets();
        }).bounds(leftPos + 274, topPos + 44, 16, 16).build());

        addDyn(Button.builder(Component.literal("▼"), button -> {
            scroll = Math.min(maxScroll, scroll + 1);
            rebuildWidgets();
        }).bounds(leftPos + 274, topPos + 64, 16, 16).build());

        int visible = Math.min(VISIBLE_ROWS, Math.max(0, menu.getMoveCount() - scroll));
        for (int i = 0; i < visible; i++) {
            // Copied into a local so that each button's lambda keeps its own absolute move index.
            int actual = scroll + i;
            int rowY = topPos + 44 + i * 26;

            addDyn(Button.builder(Component.literal("Use"), button ->
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1000 + actual)
            ).bounds(leftPos + 196, rowY + 3, 30, 18).build());

            // In and Out share the same slot; the equipped state chosen here is one of the things
            // containerTick watches for a rebuild.
            if (menu.isEquipped(actual)) {
                addDyn(Button.builder(Component.literal("Out"), button ->
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 3000 + actual)
                ).bounds(leftPos + 229, rowY + 3, 30, 18).build());
            } else {
                addDyn(Button.builder(Component.literal("In"), button ->
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 2000 + actual)
                ).bounds(leftPos + 229, rowY + 3, 30, 18).build());
            }

            addDyn(Button.builder(Component.literal("X"), button ->
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 4000 + actual)
            ).bounds(leftPos + 262, rowY + 3, 18, 18).build());
        }
    }

    /**
     * Registers the button as a widget and remembers it so clearDynamicButtons can remove it
     * later.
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

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x1 = leftPos;
        int y1 = topPos;
        int x2 = x1 + imageWidth;
        int y2 = y1 + imageHeight;

        // Layers translucent ARGB fills: an outer gradient, an inner panel, the list area, and a
        // title strip.
        g.fillGradient(x1, y1, x2, y2, 0xF0100918, 0xF02B183F);
        g.fill(x1 + 5, y1 + 5, x2 - 5, y2 - 5, 0xCC140C24);
        g.fill(x1 + 8, y1 + 34, x2 - 8, y2 - 10, 0x991A102C);
        g.fill(x1 + 12, y1 + 12, x2 - 12, y1 + 30, 0xAA1F1234);

        // Row panels behind each visible move.
        int visible = Math.min(VISIBLE_ROWS, Math.max(0, menu.getMoveCount() - scroll));
        // Panels use the same 44 and 26 spacing as the buttons, so they line up with each row.
        for (int i = 0; i < visible; i++) {
            int y = y1 + 44 + i * 26;
            g.fill(x1 + 12, y, x1 + 284, y + 23, 0xCC261640);
            g.fill(x1 + 13, y + 1, x1 + 283, y + 22, 0x55201031);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Label coordinates are relative to the screen's corner. Row text at y 49 sits 5 pixels
        // inside each panel, which starts at 44.
        g.drawString(font, this.title, 12, 16, 0xF3DDFF, false);
        g.drawString(font, "Forged Move Loadout", 12, 28, 0xC6A8FF, false);

        int visible = Math.min(VISIBLE_ROWS, Math.max(0, menu.getMoveCount() - scroll));
        for (int i = 0; i < visible; i++) {
            int actual = scroll + i;
            int y = 49 + i * 26;
            // The diamond marks the move whose index equals the menu's active index, and the
            // square marks equipped moves, matching the legend drawn at the bottom.
            if (actual == menu.getActiveMoveIndex()) {
                g.drawString(font, "◆", 16, y, 0xFFD27D, false);
            }
            if (menu.isEquipped(actual)) {
                g.drawString(font, "■", 28, y, 0x7DE0FF, false);
            }
            g.drawString(font, trim(menu.getMoveName(actual), 18), 42, y, 0xFFFFFF, false);
            g.drawString(font, trim(menu.getMoveSubtitle(actual), 30), 42, y + 11, 0xC7A9FF, false);
        }

        // With no moves, visible is 0, so no rows are drawn and this hint takes their place.
        if (menu.getMoveCount() <= 0) {
            g.drawString(font, "No forged moves yet.", 16, 56, 0xF0D8FF, false);
            g.drawString(font, "Open Move Forge and create one first.", 16, 70, 0xC5A5FF, false);
        }

        g.drawString(font, "Active ◆   Equipped ■", 12, 202, 0xBFA4F2, false);
    }

    /**
     * Returns the component unchanged if it fits. Otherwise it keeps maxChars - 3 characters and
     * adds "...", so a 25-character name with a limit of 18 becomes 15 characters plus "...",
     * which is 18. The shortened result is a plain literal, so any style on the original is lost.
     */
    private Component trim(Component component, int maxChars) {
        String raw = component.getString();
        if (raw.length() <= maxChars) return component;
        return Component.literal(raw.substring(0, Mth.clamp(maxChars - 3, 0, raw.length())) + "...");
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The superclass draws the background and the container, then tooltips draw on top.
        super.render(g, mouseX, mouseY, partialTick);
        // Tooltips are drawn after the superclass render so they appear above the buttons and
        // labels.
        renderTooltip(g, mouseX, mouseY);
    }
}
