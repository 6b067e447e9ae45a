/*
 * Client-side container screen that browses three stored lists, damage, effects and echoes, one
 * tab at a time, with up to six rows visible. The active tab and scroll are local state. Row
 * counts, names, subtitles and active indices are read from the menu on each rebuild and frame.
 * Each action is sent as a container button click through the game mode, using a base id per
 * action plus the absolute row index. containerTick rebuilds the rows whenever the menu's count
 * for the open tab changes.
 */
package com.github.prinevo.moreskills.client.screen;

import com.github.prinevo.moreskills.menu.VoidArchiveLibraryMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class VoidArchiveLibraryScreen extends AbstractContainerScreen<VoidArchiveLibraryMenu> {
    /**
     * Tab ids are local to this screen and only choose which menu count and getters size() and
     * renderLabels read.
     */
    private static final int TAB_DAMAGE = 0;
    private static final int TAB_EFFECT = 1;
    private static final int TAB_ECHO = 2;
    private static final int VISIBLE_ROWS = 6;

    private final List<Button> dynamicButtons = new ArrayList<>();
    private int tab = TAB_DAMAGE;
    private int scroll = 0;
    /**
     * Entry count the current buttons were built for; -1 until the first rebuild records a count.
     */
    private int lastSize = -1;

    public VoidArchiveLibraryScreen(VoidArchiveLibraryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 252;
        this.imageHeight = 220;
        // Push the vanilla inventory label off-screen.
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
        // Entry counts come from the menu and can drop while the screen is open. Scroll is pulled
        // back so rows never index past the end, and rows are rebuilt whenever the count changes.
        int maxScroll = Math.max(0, size() - VISIBLE_ROWS);
        if (scroll > maxScroll || size() != lastSize) {
            scroll = Math.min(scroll, maxScroll);
            rebuildWidgets();
        }
    }

    /**
     * Removes and recreates only the tracked buttons, re-centres the panel, and lays out tab,
     * scroll, clear and per-row buttons for the current tab. Tab and scroll buttons change local
     * state and call back into this method; calling init instead would loop, since init calls this
     * method.
     */
    @Override
    protected void rebuildWidgets() {
        clearDynamicButtons();
        lastSize = size();
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
        int x = leftPos;
        int y = topPos;

        Button damageTab = addDyn(Button.builder(Component.literal("Damage"), b -> {
            tab = TAB_DAMAGE;
            scroll = 0;
            rebuildWidgets();
        }).bounds(x + 12, y + 12, 66, 20).build());
        // The button for the open tab is disabled, which also shows which tab is open.
        damageTab.active = tab != TAB_DAMAGE;

        Button effectTab = addDyn(Button.builder(Component.literal("Effects"), b -> {
            tab = TAB_EFFECT;
            scroll = 0;
            rebuildWidgets();
        }).bounds(x + 82, y + 12, 66, 20).build());
        effectTab.active = tab != TAB_EFFECT;

        Button echoTab = addDyn(Button.builder(Component.literal("Echoes"), b -> {
            tab = TAB_ECHO;
            scroll = 0;
            rebuildWidgets();
        }).bounds(x + 152, y + 12, 66, 20).build());
        echoTab.active = tab != TAB_ECHO;

        // Scroll arrows stay between 0 and count minus six; switching tab resets scroll to 0
        // because each tab has its own count.
        addDyn(Button.builder(Component.literal("▲"), b -> {
            scroll = Math.max(0, scroll - 1);
            rebuildWidgets();
        }).bounds(x + 222, y + 44, 16, 16).build());

        addDyn(Button.builder(Component.literal("▼"), b -> {
            scroll = Math.min(Math.max(0, size() - VISIBLE_ROWS), scroll + 1);
            rebuildWidgets();
        }).bounds(x + 222, y + 62, 16, 16).build());

        if (tab == TAB_DAMAGE) {
            // Clear actions send ids 9000, 9001 and 9002 for damage, effects and echoes; the
            // menu's button click handling decides what each id does.
            addDyn(Button.builder(Component.literal("Clear Damage"), b -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 9000))
                    .bounds(x + 142, y + 192, 96, 20)
                    .build());
        } else if (tab == TAB_EFFECT) {
            addDyn(Button.builder(Component.literal("Clear Effects"), b -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 9001))
                    .bounds(x + 142, y + 192, 96, 20)
                    .build());
        } else {
            addDyn(Button.builder(Component.literal("Clear Echoes"), b -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 9002))
                    .bounds(x + 142, y + 192, 96, 20)
                    .build());
        }

        // Row buttons send the action base plus the absolute index, e.g. with scroll 3 the second
        // damage row's Use sends 1000 + 4 = 1004 and its X sends 2004; echo rows have only a
        // remove button with base 5000.
        int visible = Math.min(VISIBLE_ROWS, Math.max(0, size() - scroll));
        for (int i = 0; i < visible; i++) {
            int actual = scroll + i;
            // Rows are 24 pixels apart starting 44 below the top, matching the boxes in renderBg
            // and the text in renderLabels.
            int rowY = y + 44 + i * 24;

            if (tab == TAB_DAMAGE) {
                addDyn(Button.builder(Component.literal("Use"), b -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1000 + actual))
                        .bounds(x + 170, rowY + 3, 28, 16)
                        .build());

                addDyn(Button.builder(Component.literal("X"), b -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 2000 + actual))
                        .bounds(x + 200, rowY + 3, 18, 16)
                        .build());
            } else if (tab == TAB_EFFECT) {
                addDyn(Button.builder(Component.literal("Use"), b -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 3000 + actual))
                        .bounds(x + 170, rowY + 3, 28, 16)
                        .build());

                addDyn(Button.builder(Component.literal("X"), b -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 4000 + actual))
                        .bounds(x + 200, rowY + 3, 18, 16)
                        .build());
            } else {
                addDyn(Button.builder(Component.literal("X"), b -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 5000 + actual))
                        .bounds(x + 200, rowY + 3, 18, 16)
                        .build());
            }
        }
    }

    /**
     * Every dynamic button goes through here so the next rebuild can remove it.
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
     * Count for the open tab; any value other than the damage and effect ids falls back to the
     * echo count.
     */
    private int size() {
        return switch (tab) {
            case TAB_DAMAGE -> menu.getDamageCount();
            case TAB_EFFECT -> menu.getEffectCount();
            default -> menu.getEchoCount();
        };
    }

    /**
     * Draws the gradient frame, list panel, header strip and one box per visible row in absolute
     * screen coordinates.
     */
    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x1 = leftPos;
        int y1 = topPos;
        int x2 = x1 + imageWidth;
        int y2 = y1 + imageHeight;

        g.fillGradient(x1, y1, x2, y2, 0xF0100918, 0xF02A163E);
        g.fill(x1 + 5, y1 + 5, x2 - 5, y2 - 5, 0xCC140C24);
        g.fill(x1 + 8, y1 + 38, x1 + 218, y1 + 186, 0xAA160F28);
        g.fill(x1 + 12, y1 + 12, x2 - 12, y1 + 30, 0xAA1E1234);

        int visible = Math.min(VISIBLE_ROWS, Math.max(0, size() - scroll));
        for (int i = 0; i < visible; i++) {
            int y = y1 + 44 + i * 24;
            g.fill(x1 + 12, y, x1 + 214, y + 22, 0xCC261640);
            g.fill(x1 + 13, y + 1, x1 + 213, y + 21, 0x55201031);
        }
    }

    /**
     * Label coordinates are relative to leftPos and topPos, so text at y 48 sits 4 pixels inside
     * the row boxes drawn from 44 in renderBg. Echo rows have no active marker, so their text
     * starts further left.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, 12, 18, 0xF3DDFF, false);

        int visible = Math.min(VISIBLE_ROWS, Math.max(0, size() - scroll));

        for (int i = 0; i < visible; i++) {
            int actual = scroll + i;
            int y = 48 + i * 24;

            if (tab == TAB_DAMAGE) {
                // The diamond marks the row whose absolute index equals the menu's active damage
                // index.
                if (actual == menu.getActiveDamageIndex()) {
                    g.drawString(font, "◆", 14, y, 0xFFD27D, false);
                }
                g.drawString(font, trim(menu.getDamageEntryName(actual), 18), 28, y, 0xFFFFFF, false);
                g.drawString(font, trim(menu.getDamageEntrySubtitle(actual), 24), 28, y + 10, 0xC5A5FF, false);
            } else if (tab == TAB_EFFECT) {
                if (actual == menu.getActiveEffectIndex()) {
                    g.drawString(font, "◆", 14, y, 0x7DE0FF, false);
                }
                g.drawString(font, trim(menu.getEffectEntryName(actual), 18), 28, y, 0xFFFFFF, false);
                g.drawString(font, trim(menu.getEffectEntrySubtitle(actual), 24), 28, y + 10, 0xC5A5FF, false);
            } else {
                g.drawString(font, trim(menu.getEchoEntryName(actual), 18), 16, y, 0xFFFFFF, false);
                g.drawString(font, trim(menu.getEchoEntrySubtitle(actual), 24), 16, y + 10, 0xC5A5FF, false);
            }
        }

        // Shown in place of rows when the open tab has no entries.
        if (size() == 0) {
            g.drawString(font, "Nothing stored here yet.", 16, 52, 0xE8D5FF, false);
        }
    }

    /**
     * Short text keeps the original component and its styling; longer text becomes a plain literal
     * of maxChars minus three characters plus dots, e.g. 24 gives 21 characters and the dots. The
     * clamp keeps the cut valid when maxChars is below 3.
     */
    private Component trim(Component component, int maxChars) {
        String raw = component.getString();
        if (raw.length() <= maxChars) return component;
        return Component.literal(raw.substring(0, Mth.clamp(maxChars - 3, 0, raw.length())) + "...");
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Tooltips are drawn after the rest of the screen so they appear on top.
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }
}
