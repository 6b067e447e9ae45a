/*
 * Client screen for a GodlyWorkMenu, with a layout chosen by the menu's kind. In list mode
 * (GENESIS or DIVINE_CONSTRUCTION) a search box filters the menu's entries, and up to seven row
 * buttons show a scrolling window over the matches. Typing or scrolling rebuilds those buttons.
 * The other kinds get a flat-coloured slot grid and two page buttons. Every button sends its id to
 * the server through handleInventoryButtonClick.
 */
package com.github.prinevo.moreskills.client.screen;

import com.github.prinevo.moreskills.menu.GodlyWorkMenu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;

public class GodlyWorkScreen extends AbstractContainerScreen<GodlyWorkMenu> {
    private static final int VISIBLE_ROWS = 7;
    private static final int PANEL_COLOR = 0xD0101010;
    private static final int BORDER_COLOR = 0xFF707070;
    private static final int SLOT_COLOR = 0xFF202020;

    private final List<AbstractWidget> dynamicWidgets = new ArrayList<>();
    private final List<Entry> filteredEntries = new ArrayList<>();
    private EditBox searchField;
    private int listStart;

    public GodlyWorkScreen(GodlyWorkMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, Component.empty());
        if (isListMode(menu)) {
            this.imageWidth = 208;
            this.imageHeight = 140;
        } else {
            this.imageWidth = 176;
            this.imageHeight = 222;
        }
        // Both labels are pushed far below the panel so nothing shows even if the base class draws
        // them.
        this.titleLabelY = 10_000;
        this.inventoryLabelY = 10_000;
    }

    @Override
    protected void init() {
        super.init();
        if (isListMode(this.menu)) {
            this.searchField = new EditBox(this.font, this.leftPos + 10, this.topPos + 8, 188, 14, Component.empty());
            this.searchField.setMaxLength(80);
            // A new search resets to the first match before the rebuild.
            this.searchField.setResponder(value -> {
                this.listStart = 0;
                this.rebuildList();
            });
            this.addRenderableWidget(this.searchField);
            this.rebuildList();
        } else {
            // Page buttons; the menu handles these ids as previous / next
            this.addDynamic(Button.builder(Component.literal("<"), button -> this.clickMenuButton(1000000))
                    .bounds(this.leftPos + 62, this.topPos + 3, 24, 12)
                    .build());
            this.addDynamic(Button.builder(Component.literal(">"), button -> this.clickMenuButton(1000001))
                    .bounds(this.leftPos + 90, this.topPos + 3, 24, 12)
                    .build());
        }
    }

    /**
     * Removes the old row buttons, refilters all entries, clamps the scroll position and then
     * creates buttons only for the visible window.
     */
    private void rebuildList() {
        this.clearDynamic();
        this.filteredEntries.clear();

        // With no search field the filter is empty and every entry matches.
        String filter = this.searchField == null ? "" : this.searchField.getValue().trim().toLowerCase(Locale.ROOT);
        List<ResourceLocation> entries = this.menu.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            ResourceLocation id = entries.get(i);
            Component name = this.entryName(id);
            // The filter is matched against the display name and the full id joined by a space, as
            // in "stone minecraft:stone", so typing a namespace such as "minecraft:" matches by
            // id.
            String searchable = name.getString().toLowerCase(Locale.ROOT) + " " + id.toString().toLowerCase(Locale.ROOT);
            if (filter.isEmpty() || searchable.contains(filter)) {
                // The index kept is the entry's place in the unfiltered list, so a click names the
                // same entry whatever the filter hides.
                this.filteredEntries.add(new Entry(i, name));
            }
        }

        // Keeps the window full where possible: with 10 matches listStart stays in 0..3, and with
        // 5 matches it is forced to 0.
        this.listStart = Mth.clamp(this.listStart, 0, Math.max(0, this.filteredEntries.size() - VISIBLE_ROWS));

        // With listStart 3 and 10 matches, rows for matches 3 to 9 are built.
        int end = Math.min(this.filteredEntries.size(), this.listStart + VISIBLE_ROWS);
        for (int i = this.listStart; i < end; i++) {
            Entry entry = this.filteredEntries.get(i);
            int row = i - this.listStart;
            // Rows are 14 pixels high on a 15-pixel pitch, leaving a 1-pixel gap. A row sends its
            // original index, while the page buttons use 1000000 and 1000001.
            this.addDynamic(Button.builder(entry.name(), button -> this.clickMenuButton(entry.originalIndex()))
                    .bounds(this.leftPos + 10, this.topPos + 28 + row * 15, 188, 14)
                    .build());
        }
    }

    private Component entryName(ResourceLocation id) {
        // GENESIS entries are item ids. Other kinds are looked up as skills and fall back to the
        // raw id text when the skill or its name is missing.
        if (this.menu.getKind() == GodlyWorkMenu.Kind.GENESIS) {
            Item item = BuiltInRegistries.ITEM.get(id);
            return item.getDescription();
        }

        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        return skill == null || skill.getName() == null ? Component.literal(id.toString()) : skill.getName();
    }

    private void clickMenuButton(int id) {
        // Without a game mode there is no connection to send the click over, so it is dropped.
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
        }
    }

    /**
     * Widgets added here are tracked separately so clearDynamic removes them but leaves the search
     * field in place.
     */
    private <T extends AbstractWidget> T addDynamic(T widget) {
        this.dynamicWidgets.add(widget);
        return this.addRenderableWidget(widget);
    }

    private void clearDynamic() {
        for (AbstractWidget widget : this.dynamicWidgets) {
            this.removeWidget(widget);
        }
        this.dynamicWidgets.clear();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Scrolling is left to the default handling when not in list mode or when all matches
        // already fit.
        if (!isListMode(this.menu) || this.filteredEntries.size() <= VISIBLE_ROWS) {
            return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        }

        // Only the sign of the scroll counts, so each notch moves one row: from listStart 2,
        // scrolling up (deltaY 1.0) gives 1.
        this.listStart = Mth.clamp(this.listStart - (int) Math.signum(deltaY), 0, this.filteredEntries.size() - VISIBLE_ROWS);
        this.rebuildList();
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the search field takes input, the inventory key is a letter to type, not a close.
        if (this.searchField != null && this.searchField.canConsumeInput() && this.minecraft != null
                && this.minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            // Returning true swallows the key, so the screen stays open while the letter reaches
            // the field.
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, PANEL_COLOR);
        if (!isListMode(this.menu)) {
            // Draws a 9 by 6 grid at the top, then a 9 by 3 block and a single row of 9 lower
            // down.
            this.drawSlotGrid(graphics, 8, 18, 9, 6);
            this.drawSlotGrid(graphics, 8, 140, 9, 3);
            this.drawSlotGrid(graphics, 8, 198, 9, 1);
        }
    }

    private void drawSlotGrid(GuiGraphics graphics, int startX, int startY, int columns, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // Slots sit on an 18-pixel pitch from the given start offset.
                int x = this.leftPos + startX + column * 18;
                int y = this.topPos + startY + row * 18;
                // The 18-pixel border square is drawn first and the 16-pixel slot fill over it,
                // leaving a 1-pixel frame.
                graphics.fill(x - 1, y - 1, x + 17, y + 17, BORDER_COLOR);
                graphics.fill(x, y, x + 16, y + 16, SLOT_COLOR);
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The tooltip is drawn after everything else so it appears above the widgets.
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    private static boolean isListMode(GodlyWorkMenu menu) {
        return menu.getKind() == GodlyWorkMenu.Kind.GENESIS || menu.getKind() == GodlyWorkMenu.Kind.DIVINE_CONSTRUCTION;
    }

    private record Entry(int originalIndex, Component name) {
    }
}
