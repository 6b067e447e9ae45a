/*
 * Container screen that chooses an aspect and locks a skill from a scrolling list of the menu's
 * entry strings. Each button only sends a CaedrosMenuActionPayload holding an action and a string
 * value to the server, and the screen never changes the menu itself. scrollOffset is the index of
 * the first entry shown. rebuildEntryButtons removes the list buttons and creates them again for
 * the current offset, and the scroll buttons and the mouse wheel call it after each offset change.
 * init has to create both scroll buttons before its first rebuild, because the rebuild sets their
 * active flags.
 */
package com.github.prinevo.moreskills.client.screen;

import com.github.prinevo.moreskills.menu.CaedrosAspectMenu;
import com.github.prinevo.moreskills.net.CaedrosMenuActionPayload;

import dev.architectury.networking.NetworkManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class CaedrosAspectScreen extends AbstractContainerScreen<CaedrosAspectMenu> {

    /**
     * Size of each list button. mouseScrolled also uses it to work out the wheel hit area.
     */
    private static final int ENTRY_BUTTON_WIDTH = 118;
    private static final int ENTRY_BUTTON_HEIGHT = 20;
    /**
     * Largest number of list rows on screen, giving a list 6 × 20 = 120 pixels tall.
     */
    private static final int VISIBLE_ENTRY_COUNT = 6;

    /**
     * Holds only the list buttons, so a rebuild can remove them without touching the fixed aspect,
     * clear and scroll buttons.
     */
    private final List<AbstractWidget> entryWidgets = new ArrayList<>();
    /**
     * Kept within 0..getMaxScroll() by every path that changes it.
     */
    private int scrollOffset = 0;
    private Button scrollUpButton;
    private Button scrollDownButton;

    public CaedrosAspectScreen(CaedrosAspectMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 266;
        this.imageHeight = 236;
        // Moves the default title and inventory labels far below the panel, out of view. render
        // draws its own headings instead.
        this.inventoryLabelY = 10_000;
        this.titleLabelY = 10_000;
    }

    @Override
    protected void init() {
        super.init();
        int left = this.leftPos;
        int top = this.topPos;

        int buttonWidth = 96;
        int buttonHeight = 20;

        // Aspect buttons stack in 24-pixel steps at top+34, 58, 82 and 106.
        int y = top + 34;

        // The lowercase aspect name is the value sent with SET_ASPECT.
        addRenderableWidget(Button.builder(Component.literal("Control"),
                btn -> send(CaedrosMenuActionPayload.Action.SET_ASPECT, "control"))
                .bounds(left + 14, y, buttonWidth, buttonHeight).build());
        y += 24;
        addRenderableWidget(Button.builder(Component.literal("Famine"),
                btn -> send(CaedrosMenuActionPayload.Action.SET_ASPECT, "famine"))
                .bounds(left + 14, y, buttonWidth, buttonHeight).build());
        y += 24;
        addRenderableWidget(Button.builder(Component.literal("War"),
                btn -> send(CaedrosMenuActionPayload.Action.SET_ASPECT, "war"))
                .bounds(left + 14, y, buttonWidth, buttonHeight).build());
        y += 24;
        addRenderableWidget(Button.builder(Component.literal("Death"),
                btn -> send(CaedrosMenuActionPayload.Action.SET_ASPECT, "death"))
                .bounds(left + 14, y, buttonWidth, buttonHeight).build());

        // Both clear actions send an empty value, since they need no argument.
        addRenderableWidget(Button.builder(Component.literal("Clear Aspect"),
                btn -> send(CaedrosMenuActionPayload.Action.CLEAR_ASPECT, ""))
                .bounds(left + 14, top + 144, buttonWidth, buttonHeight).build());
        addRenderableWidget(Button.builder(Component.literal("Clear Lock"),
                btn -> send(CaedrosMenuActionPayload.Action.CLEAR_LOCK, ""))
                .bounds(left + 14, top + 168, buttonWidth, buttonHeight).build());

        // Stores the button so rebuildEntryButtons can toggle its active flag.
        scrollUpButton = addRenderableWidget(Button.builder(Component.literal("▲"), btn -> {
            scrollOffset = Math.max(0, scrollOffset - 1);
            rebuildEntryButtons();
        }).bounds(left + 236, top + 34, 18, 20).build());

        scrollDownButton = addRenderableWidget(Button.builder(Component.literal("▼"), btn -> {
            scrollOffset = Math.min(getMaxScroll(), scrollOffset + 1);
            rebuildEntryButtons();
        }).bounds(left + 236, top + 158, 18, 20).build());

        // Builds the first page. Both scroll buttons exist by this point, which
        // rebuildEntryButtons needs.
        rebuildEntryButtons();
    }

    private void rebuildEntryButtons() {
        // Old list buttons must be removed first, or a scroll would stack new buttons over the
        // previous ones.
        for (AbstractWidget widget : entryWidgets) {
            removeWidget(widget);
        }
        entryWidgets.clear();

        int left = this.leftPos;
        int top = this.topPos;
        int start = scrollOffset;
        // Clamps the page to the list size. For example, 8 entries at offset 2 show indices 2–7,
        // and 3 entries at offset 0 show 0–2.
        int end = Math.min(this.menu.entries().size(), start + VISIBLE_ENTRY_COUNT);
        int y = top + 34;

        for (int i = start; i < end; i++) {
            // A new local each loop, so each button's lambda sends its own full entry string, not
            // the shortened label.
            String entry = this.menu.entries().get(i);
            String display = shortenEntry(entry);
            Button button = Button.builder(Component.literal(display),
                            btn -> send(CaedrosMenuActionPayload.Action.LOCK_SKILL, entry))
                    .bounds(left + 116, y, ENTRY_BUTTON_WIDTH, ENTRY_BUTTON_HEIGHT)
                    .build();
            entryWidgets.add(button);
            addRenderableWidget(button);
            // The step equals the button height, so the rows touch and fill exactly the area
            // mouseScrolled tests.
            y += 20;
        }

        // Greys out each arrow once the list end it points to has been reached.
        scrollUpButton.active = scrollOffset > 0;
        scrollDownButton.active = scrollOffset < getMaxScroll();
    }

    private int getMaxScroll() {
        // For example, 10 entries give 4, and 6 or fewer give 0, so no scrolling is possible.
        return Math.max(0, this.menu.entries().size() - VISIBLE_ENTRY_COUNT);
    }

    /**
     * Drops everything up to and including the first colon, but only if text follows it, then caps
     * the result at 18 characters plus "...". For example, "abc:some_very_long_skill_name" becomes
     * "some_very_long_ski...".
     */
    private String shortenEntry(String entry) {
        String raw = entry;
        int colon = raw.indexOf(':');
        if (colon >= 0 && colon + 1 < raw.length()) {
            raw = raw.substring(colon + 1);
        }
        if (raw.length() > 18) {
            raw = raw.substring(0, 18) + "...";
        }
        return raw;
    }

    /**
     * Shows the full entry at the top visible row, cut to 30 characters. The clamp keeps the index
     * inside a non-empty list.
     */
    private String getCurrentLockPreview() {
        if (this.menu.entries().isEmpty()) {
            return "No valid skills";
        }
        int index = Mth.clamp(scrollOffset, 0, this.menu.entries().size() - 1);
        String entry = this.menu.entries().get(index);
        if (entry.length() > 30) {
            return entry.substring(0, 30) + "...";
        }
        return entry;
    }

    /**
     * The only way the screen acts. The server decides what each action does.
     */
    private void send(CaedrosMenuActionPayload.Action action, String value) {
        NetworkManager.sendToServer(new CaedrosMenuActionPayload(action, value));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int listLeft = this.leftPos + 116;
        int listTop = this.topPos + 34;
        int listRight = listLeft + ENTRY_BUTTON_WIDTH;
        // Edges are inclusive, so the hit box is 119 by 121 pixels over the list column.
        int listBottom = listTop + (ENTRY_BUTTON_HEIGHT * VISIBLE_ENTRY_COUNT);

        if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
            int oldOffset = scrollOffset;
            // Moves one entry per wheel event whatever the size of scrollY. A zero value changes
            // nothing.
            if (scrollY > 0) {
                scrollOffset = Math.max(0, scrollOffset - 1);
            } else if (scrollY < 0) {
                scrollOffset = Math.min(getMaxScroll(), scrollOffset + 1);
            }
            // The event counts as handled only when the offset actually moved. At either end it
            // falls through to super.
            if (oldOffset != scrollOffset) {
                rebuildEntryButtons();
                return true;
            }
        }

        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int left = this.leftPos;
        int top = this.topPos;
        int right = left + this.imageWidth;
        int bottom = top + this.imageHeight;

        // Draws back to front: the whole panel, then an inner fill, the aspect column, the list
        // column, the header strip and the footer, followed by a line along the top of the list
        // and a divider at top+147.
        guiGraphics.fillGradient(left, top, right, bottom, 0xE0101010, 0xF0181818);
        guiGraphics.fill(left + 4, top + 4, right - 4, bottom - 4, 0xCC1D0F14);
        guiGraphics.fill(left + 8, top + 26, left + 108, bottom - 44, 0xAA2A1820);
        guiGraphics.fill(left + 112, top + 26, right - 14, top + 182, 0xAA1A1A24);
        guiGraphics.fill(left + 8, top + 8, right - 8, top + 22, 0xAA3B0F19);
        guiGraphics.fill(left + 8, bottom - 38, right - 8, bottom - 10, 0xAA181820);

        guiGraphics.fill(left + 112, top + 26, right - 14, top + 27, 0xFFFF5555);
        guiGraphics.fill(left + 112, top + 147, right - 14, top + 148, 0x55FFFFFF);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        int left = this.leftPos;
        int top = this.topPos;
        // Ordinals 0–3 map to names. Any other value, including a negative one, shows OFF.
        String current = switch (this.menu.currentAspectOrdinal()) {
            case 0 -> "CONTROL";
            case 1 -> "FAMINE";
            case 2 -> "WAR";
            case 3 -> "DEATH";
            default -> "OFF";
        };

        guiGraphics.drawString(this.font, "Caedros Aspects", left + 82, top + 11, 0xFFFFFF, false);
        guiGraphics.drawString(this.font, "Aspects", left + 14, top + 15, 0xFFB8B8, false);
        guiGraphics.drawString(this.font, "Skill Lock", left + 116, top + 15, 0xFFB8B8, false);

        if (this.menu.entries().size() > VISIBLE_ENTRY_COUNT) {
            // One-based range. For example, offset 2 with 10 entries shows "3-8".
            String range = (scrollOffset + 1) + "-" + Math.min(this.menu.entries().size(), scrollOffset + VISIBLE_ENTRY_COUNT);
            guiGraphics.drawString(this.font, range, left + 205, top + 15, 0xAFAFAF, false);
        }

        guiGraphics.drawString(this.font, "Current:", left + 14, top + 205, 0xD0D0D0, false);
        guiGraphics.drawString(this.font, current, left + 58, top + 205, 0xFFFFFF, false);
        guiGraphics.drawString(this.font, "Entries: " + this.menu.entries().size(), left + 116, top + 196, 0xD0D0D0, false);
        guiGraphics.drawString(this.font, "Preview:", left + 116, top + 208, 0xD0D0D0, false);
        guiGraphics.drawString(this.font, getCurrentLockPreview(), left + 163, top + 208, 0xAFAFAF, false);

        // Drawn last, so tooltips sit above all the text.
        renderTooltip(guiGraphics, mouseX, mouseY);
    }
}
