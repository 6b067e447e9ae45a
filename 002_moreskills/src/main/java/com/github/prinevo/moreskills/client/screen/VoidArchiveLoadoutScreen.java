/*
 * Shows a scrollable list of forged moves taken from the menu, six rows at a time, with Use,
 * In/Out and X buttons on each row that send numbered button clicks to the menu. A single scroll
 * offset drives rebuildWidgets, renderBg and renderLabels. Each of them recomputes the same
 * visible-row count, so buttons, row panels and text stay aligned. The In/Out label is chosen only
 * when buttons are built, so it reflects isEquipped at the last rebuild.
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
    private static final int VISIBLE_ROWS = 6;
    /**
     * Holds every button this screen added, so clearDynamicButtons can remove exactly those before
     * a rebuild and no stale rows stay stacked on the screen.
     */
    private final List<Button> dynamicButtons = new ArrayList<>();
    /**
     * Index of the first move shown, kept between 0 and the move count minus six.
     */
    private int scroll;
    private int builtMoveCount = -1;
    private List<Boolean> builtEquipped = new ArrayList<>();

    public VoidArchiveLoadoutScreen(VoidArchiveLoadoutMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 300;
        this.imageHeight = 222;
        // Places the player-inventory label far below the 222-pixel-high panel, so it is not drawn
        // inside the visible panel.
        this.inventoryLabelY = 10000;
    }

    @Override
    protected void init() {
        super.init();
        // Builds the scroll and row buttons after the base init has set leftPos and topPos, which
        // all button bounds depend on.
        rebuildWidgets();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // If moves are removed while the screen is open, the scroll is pulled back so no row
        // points past the list. For example, a count dropping from 10 to 7 with scroll 4 gives a
        // limit of 1. Buttons are rebuilt then, or when the move count or equip state changes.
        int maxScroll = Math.max(0, this.menu.getMoveCount() - VISIBLE_ROWS);
        if (scroll > maxScroll) {
            scroll = maxScroll;
            rebuildWidgets();
        } else if (this.menu.getMoveCount() != builtMoveCount || !equipSnapshot().equals(builtEquipped)) {
            rebuildWidgets();
        }
    }

    private List<Boolean> equipSnapshot() {
        List<Boolean> state = new ArrayList<>();
        int visible = Math.min(VISIBLE_ROWS, Math.max(0, this.menu.getMoveCount() - scroll));
        for (int i = 0; i < visible; i++) {
            state.add(this.menu.isEquipped(scroll + i));
        }
        return state;
    }

    @Override
    protected void rebuildWidgets() {
        clearDynamicButtons();
        builtMoveCount = this.menu.getMoveCount();
        builtEquipped = equipSnapshot();
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
        int maxScroll = Math.max(0, this.menu.getMoveCount() - VISIBLE_ROWS);

        addDyn(Button.builder(Component.literal("▲"), b -> {
            scroll = Math.max(0, scroll - 1);
            rebuildWidgets();
        }).bounds(leftPos + 274, topPos + 44, 16, 16).build());
        addDyn(Button.builder(Component.literal("▼"), b -> {
            // maxScroll is captured when the buttons are built, and each click rebuilds them, so
            // the limit is recomputed on every press.
            scroll = Math.min(maxScroll, scroll + 1);
            rebuildWidgets();
        }).bounds(leftPos + 274, topPos + 64, 16, 16).build());

        // Button ids sent to the menu: action base (1000 Use, 2000 In, 3000 Out, 4000 X) plus the move index
        int visible = Math.min(VISIBLE_ROWS, Math.max(0, this.menu.getMoveCount() - scroll));
        // Shows at most six rows and fewer near the end: with 8 moves and scroll 4, only 4 rows
        // are built, and with no moves, none.
        for (int i = 0; i < visible; i++) {
            // actual is the move's index in the full list, so with scroll 2 the Use button on row
            // 1 sends 1003.
            int actual = scroll + i;
            int rowY = topPos + 44 + i * 26;
            addDyn(Button.builder(Component.literal("Use"), b -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 1000 + actual))
                    .bounds(leftPos + 196, rowY + 3, 30, 18).build());
            // Exactly one of Out or In is added, based on isEquipped at build time.
            if (this.menu.isEquipped(actual)) {
                addDyn(Button.builder(Component.literal("Out"), b -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 3000 + actual))
                        .bounds(leftPos + 229, rowY + 3, 30, 18).build());
            } else {
                addDyn(Button.builder(Component.literal("In"), b -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 2000 + actual))
                        .bounds(leftPos + 229, rowY + 3, 30, 18).build());
            }
            addDyn(Button.builder(Component.literal("X"), b -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 4000 + actual))
                    .bounds(leftPos + 262, rowY + 3, 18, 18).build());
        }
    }

    private Button addDyn(Button button) {
        dynamicButtons.add(button);
        // Registers the button for drawing and input as well as tracking it in dynamicButtons.
        return this.addRenderableWidget(button);
    }

    private void clearDynamicButtons() {
        for (Button button : dynamicButtons) {
            this.removeWidget(button);
        }
        dynamicButtons.clear();
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x1 = leftPos, y1 = topPos, x2 = x1 + imageWidth, y2 = y1 + imageHeight;
        // Draws the outer gradient, then the inner panel, the list area and the title strip, so
        // each later fill sits on top of the earlier ones.
        g.fillGradient(x1, y1, x2, y2, 0xF0100918, 0xF02B183F);
        g.fill(x1 + 5, y1 + 5, x2 - 5, y2 - 5, 0xCC140C24);
        g.fill(x1 + 8, y1 + 34, x2 - 8, y2 - 10, 0x991A102C);
        g.fill(x1 + 12, y1 + 12, x2 - 12, y1 + 30, 0xAA1F1234);

        // Uses the same row count and 26-pixel step as rebuildWidgets, so each row panel sits
        // under its buttons.
        int visible = Math.min(VISIBLE_ROWS, Math.max(0, this.menu.getMoveCount() - scroll));
        for (int i = 0; i < visible; i++) {
            int y = y1 + 44 + i * 26;
            g.fill(x1 + 12, y, x1 + 284, y + 23, 0xCC261640);
            g.fill(x1 + 13, y + 1, x1 + 283, y + 22, 0x55201031);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Coordinates here are relative to the panel's top-left corner, unlike the absolute ones
        // in renderBg.
        g.drawString(this.font, this.title, 12, 16, 0xF3DDFF, false);
        g.drawString(this.font, "Forged Move Loadout", 12, 28, 0xC6A8FF, false);

        int visible = Math.min(VISIBLE_ROWS, Math.max(0, this.menu.getMoveCount() - scroll));
        for (int i = 0; i < visible; i++) {
            int actual = scroll + i;
            // Text starts 5 pixels below the row panel top (44 plus 5), so it lines up inside each
            // row background.
            int y = 49 + i * 26;
            if (actual == this.menu.getActiveMoveIndex()) {
                g.drawString(this.font, "◆", 16, y, 0xFFD27D, false);
            }
            if (this.menu.isEquipped(actual)) {
                g.drawString(this.font, "■", 28, y, 0x7DE0FF, false);
            }
            g.drawString(this.font, trim(this.menu.getMoveName(actual), 18), 42, y, 0xFFFFFF, false);
            g.drawString(this.font, trim(this.menu.getMoveSubtitle(actual), 30), 42, y + 11, 0xC7A9FF, false);
        }

        if (this.menu.getMoveCount() <= 0) {
            g.drawString(this.font, "No forged moves yet.", 16, 56, 0xF0D8FF, false);
            g.drawString(this.font, "Open Move Forge and create one first.", 16, 70, 0xC5A5FF, false);
        }

        g.drawString(this.font, "Active ◆   Equipped ■", 12, 202, 0xBFA4F2, false);
    }

    private Component trim(Component component, int maxChars) {
        String raw = component.getString();
        // Returns the original component when it fits. Otherwise the text is cut to maxChars minus
        // 3 and an ellipsis is added, so a 25-character name with limit 18 becomes 15 characters
        // plus "...". The result is rebuilt from the plain string, and the clamp keeps the cut
        // length non-negative.
        if (raw.length() <= maxChars) return component;
        return Component.literal(raw.substring(0, Mth.clamp(maxChars - 3, 0, raw.length())) + "...");
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The base render dims the world and draws renderBg, the widgets and renderLabels, and
        // tooltips come last so they overlay everything.
        super.render(g, mouseX, mouseY, partialTick);
        this.renderTooltip(g, mouseX, mouseY);
    }
}
