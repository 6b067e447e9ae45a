/*
 * Client screen that browses the archived lives held by a NirvanaMenu. It has two views: an
 * overview of up to four life cards with search, sort buttons and horizontal scrolling, and a
 * detail view of one life with rename, delete, a scrollable skill list and per-skill mode
 * migration. The render methods and the click handlers each hard-code the same layout rectangles,
 * so the two must change together. Renames and deletes are applied to the menu's lives list
 * locally for immediate feedback and are also sent to the server. Sort and unlock requests go only
 * to the server as NirvanaActionPayload messages. A static popup state, set through
 * showMigrationPopup, is drawn over whichever instance is registered as active.
 */
package com.github.prinevo.moreskills.client.screen;

import com.github.prinevo.moreskills.net.msg.NirvanaActionPayload;
import com.github.prinevo.moreskills.nirvana.NirvanaData;
import com.github.prinevo.moreskills.nirvana.NirvanaMenu;

import dev.architectury.networking.NetworkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class NirvanaArchiveScreen extends AbstractContainerScreen<NirvanaMenu> {
    /**
     * Colours are packed ARGB ints, alpha in the top byte, matching how mix unpacks them.
     */
    private static final int BG = 0xF6040610;
    private static final int SURFACE = 0xE0070915;
    private static final int CARD = 0xB90C1020;
    private static final int CARD_HOVER = 0xC5161B31;
    private static final int CARD_SELECTED = 0xCA221D3F;
    private static final int LINE = 0xFF382F66;
    private static final int LINE_DIM = 0xFF1C1A35;
    private static final int LINE_BRIGHT = 0xFFBDAEFF;
    private static final int TEXT = 0xFFEDE8FF;
    private static final int MUTED = 0xFF8F86AA;
    private static final int GOLD = 0xFFFFD671;
    private static final int GREEN = 0xFF7DFFC0;
    private static final int RED = 0xFFFF6767;
    private static final int BLUE = 0xFF86D9FF;

    /**
     * Number of life cards drawn side by side; also the window size used by the life scroll
     * maximum and the scroll bar width.
     */
    private static final int OVERVIEW_VISIBLE = 4;
    /**
     * Number of skill rows shown at once in the detail view; skillScroll ranges from 0 to the
     * skill count minus this, floored at 0.
     */
    private static final int SKILL_VISIBLE = 8;

    /**
     * Instance currently open, used by showMigrationPopup to decide between drawing the popup in
     * the screen and sending a chat overlay message.
     */
    private static NirvanaArchiveScreen activeScreen;
    /**
     * Popup state is static so a result can be posted from outside the screen and is drawn by
     * whichever instance is active; popupTicks counts down once per rendered frame.
     */
    private static String popupTitle = "";
    private static String popupBody = "";
    private static boolean popupSuccess;
    private static int popupTicks;

    /**
     * False shows the overview and true shows the detail view; render and click dispatch both
     * branch on it.
     */
    private boolean detailOpen;
    /**
     * The selected life is remembered by its "Id" UUID rather than by list index, so it still
     * resolves after re-sorting, filtering or deletions shift positions.
     */
    private UUID selectedLifeId;
    /**
     * Index into the selected life's "Skills" list; selectedMode holds a "Mode" int value from
     * that skill's "ModeList", not a list position.
     */
    private int selectedSkill;
    private int selectedMode;
    /**
     * First visible card index into filteredLives(), clamped by clampScrolls against the filtered
     * size.
     */
    private int lifeScroll;
    private int skillScroll;
    private EditBox searchBox;
    private EditBox renameBox;
    /**
     * Last rename value sent, compared in renameLife when a send is not forced.
     */
    private String lastRenameValue = "";
    /**
     * Set when the horizontal track is clicked and cleared on any mouse release; while set, drags
     * move lifeScroll.
     */
    private boolean draggingLives;
    private double dragStartX;
    private int dragStartScroll;

    public NirvanaArchiveScreen(NirvanaMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 520;
        this.imageHeight = 260;
        // Pushes the inherited title and inventory labels far below the panel so they are never
        // visible.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    @Override
    protected void init() {
        super.init();
        // Registers this instance for showMigrationPopup; removed() clears it only if it still
        // points here.
        activeScreen = this;
        // Widget positions depend on leftPos and topPos, which super.init has just computed, so
        // both boxes are placed after that call.
        searchBox = addRenderableWidget(new EditBox(font, leftPos + 158, topPos + 28, 204, 16,
                Component.translatable("tensuramoreskills.gui.nirvana.search")));
        searchBox.setMaxLength(32);
        searchBox.setBordered(false);
        searchBox.setTextColor(TEXT);
        searchBox.setHint(Component.literal("Search life, race, or skill"));

        renameBox = addRenderableWidget(new EditBox(font, leftPos + 172, topPos + 29, 174, 16,
                Component.translatable("tensuramoreskills.gui.nirvana.rename")));
        renameBox.setMaxLength(32);
        renameBox.setBordered(false);
        renameBox.setTextColor(GOLD);
        // The rename box starts hidden and inactive; renderDetail and renderOverview toggle
        // visibility each frame depending on the view.
        renameBox.visible = false;
        renameBox.active = false;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Clamped each tick because the search text or the lives list can shrink, which would
        // leave scroll offsets beyond the new maximum.
        clampScrolls();
        // While the rename box is focused, its text is copied into the local life tag each tick so
        // the card and labels show the edit live; nothing is sent to the server until renameLife
        // runs.
        if (detailOpen && renameBox != null && renameBox.isFocused()) {
            CompoundTag life = selectedLife();
            if (life != null && life.hasUUID("Id")) {
                String value = renameBox.getValue();
                if (!value.equals(life.getString("Name"))) {
                    life.putString("Name", value);
                }
            }
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Clamped again before drawing so a frame rendered between ticks never indexes past the
        // list.
        clampScrolls();
        int x = leftPos;
        int y = topPos;
        graphics.fill(x, y, x + imageWidth, y + imageHeight, BG);
        graphics.fill(x + 6, y + 6, x + imageWidth - 6, y + imageHeight - 6, SURFACE);
        // Accent colour oscillates with the player's tick count; with speed 0.035 one full cycle
        // takes about 2π/0.035 ≈ 180 ticks.
        int glow = pulse(0xFF5647BB, 0xFFBDAEFF, 0.035f);
        graphics.fill(x + 8, y + 8, x + imageWidth - 8, y + 10, glow);
        graphics.fill(x + 8, y + imageHeight - 10, x + imageWidth - 8, y + imageHeight - 8, glow);
        graphics.drawCenteredString(font, Component.literal("NIRVANA ARCHIVE"), x + imageWidth / 2, y + 15, TEXT);
        drawCloseButton(graphics, mouseX, mouseY);
        if (detailOpen) {
            renderDetail(graphics, mouseX, mouseY);
        } else {
            renderOverview(graphics, mouseX, mouseY);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background through renderBg and then the edit boxes; the popup
        // and tooltip follow so they sit on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderMigrationPopup(graphics);
        renderTooltip(graphics, mouseX, mouseY);
    }

    private void renderOverview(GuiGraphics graphics, int mouseX, int mouseY) {
        // Each view sets both boxes' visibility and active flags every frame, so switching
        // detailOpen needs no other widget bookkeeping.
        renameBox.visible = false;
        renameBox.active = false;
        searchBox.visible = true;
        searchBox.active = true;
        int x = leftPos;
        int y = topPos;
        drawFrame(graphics, x + 151, y + 25, 218, 22, searchBox.isFocused());
        graphics.drawString(font, "Karma " + shortNum(menu.getKarma()), x + 392, y + 31, GOLD, false);

        // Card i shows filtered entry lifeScroll + i, placed at baseX + i * 124; clickOverview
        // repeats these constants to hit-test the same rectangles.
        List<CompoundTag> lives = filteredLives();
        int baseX = x + 29, baseY = y + 57, cardW = 112, cardH = 151, gap = 12;
        if (lives.isEmpty()) {
            graphics.drawCenteredString(font, Component.literal("No archived lives"), x + imageWidth / 2, y + 128, MUTED);
        }
        for (int i = 0; i < OVERVIEW_VISIBLE; i++) {
            int index = lifeScroll + i;
            if (index >= lives.size()) break;
            CompoundTag life = lives.get(index);
            int cx = baseX + i * (cardW + gap);
            drawLifeCard(graphics, life, cx, baseY, cardW, cardH, inside(mouseX, mouseY, cx, baseY, cardW, cardH), isSelected(life), mouseX, mouseY);
        }

        drawHorizontalScroll(graphics, x + 43, y + 213, 434, lifeScroll, lives.size(), OVERVIEW_VISIBLE, mouseX, mouseY);
        renderSortBar(graphics, mouseX, mouseY);
    }

    private void drawLifeCard(GuiGraphics graphics, CompoundTag life, int x, int y, int w, int h,
            boolean hovered, boolean selected, int mouseX, int mouseY) {
        // Selected takes priority over hovered, which takes priority over the default card colour.
        graphics.fill(x, y, x + w, y + h, selected ? CARD_SELECTED : hovered ? CARD_HOVER : CARD);
        outline(graphics, x, y, x + w, y + h, selected ? LINE_BRIGHT : hovered ? 0xFF7666D9 : LINE);
        graphics.fill(x + 3, y + 3, x + w - 3, y + 23, 0x7E050711);
        drawSmall(graphics, trim(life.getString("Name"), 13), x + 8, y + 8, selected ? GOLD : TEXT);
        // The trash icon is drawn 14 pixels wide, but its hover area, like the click area in
        // clickOverview, is a larger 22 by 22 square at the card's top-right.
        drawTrash(graphics, x + w - 19, y + 7, inside(mouseX, mouseY, x + w - 24, y + 2, 22, 22));

        // The scissor clips the player model to the card body between the header and footer lines.
        graphics.enableScissor(x + 6, y + 28, x + w - 6, y + h - 30);
        // The model is always the local player, drawn the same way on every card.
        renderPlayerModel(graphics, x + w / 2, y + h - 35, 48, mouseX, mouseY);
        graphics.disableScissor();

        graphics.hLine(x + 8, x + w - 9, y + 27, 0x654C3C99);
        graphics.hLine(x + 8, x + w - 9, y + h - 29, 0x654C3C99);
        drawSmall(graphics, "EP " + shortNum(life.getDouble("EP")), x + 8, y + h - 24, GREEN);
        drawSmall(graphics, "+" + shortNum(life.getLong("KarmaGained")), x + 8, y + h - 13, GOLD);
    }

    /**
     * If the selected life has disappeared from the menu, the view falls back to the overview on
     * this frame and draws nothing more.
     */
    private void renderDetail(GuiGraphics graphics, int mouseX, int mouseY) {
        searchBox.visible = false;
        searchBox.active = false;
        CompoundTag life = selectedLife();
        int x = leftPos;
        int y = topPos;
        if (life == null) {
            detailOpen = false;
            return;
        }
        renameBox.visible = true;
        renameBox.active = true;
        // The box is resynced from the tag only while unfocused, so outside changes show up
        // without overwriting text the user is typing.
        if (!renameBox.isFocused() && !renameBox.getValue().equals(life.getString("Name"))) {
            renameBox.setValue(life.getString("Name"));
            lastRenameValue = renameBox.getValue();
        }

        // Back, confirm and delete buttons; clickDetail tests these same three rectangles in this
        // order.
        drawButton(graphics, x + 22, y + 27, 24, 18, "‹", inside(mouseX, mouseY, x + 22, y + 27, 24, 18));
        drawFrame(graphics, x + 165, y + 25, 188, 22, renameBox.isFocused());
        drawButton(graphics, x + 361, y + 26, 23, 19, "✓", inside(mouseX, mouseY, x + 361, y + 26, 23, 19));
        drawButton(graphics, x + 391, y + 26, 23, 19, "×", inside(mouseX, mouseY, x + 391, y + 26, 23, 19));
        graphics.drawString(font, "Karma " + shortNum(menu.getKarma()), x + 426, y + 31, GOLD, false);

        panel(graphics, x + 20, y + 56, 157, 176);
        graphics.enableScissor(x + 25, y + 84, x + 172, y + 220);
        renderPlayerModel(graphics, x + 98, y + 207, 70, mouseX, mouseY);
        graphics.disableScissor();
        graphics.drawCenteredString(font, trim(life.getString("Race"), 21), x + 98, y + 67, TEXT);
        graphics.drawCenteredString(font, "EP " + shortNum(life.getDouble("EP")), x + 98, y + 79, GREEN);

        panel(graphics, x + 188, y + 56, 312, 176);
        // Karma breakdown read as longs from the life tag; a missing key reads as 0 and prints
        // "0".
        drawSmall(graphics, "Time " + shortNum(life.getLong("TimeKarma")), x + 200, y + 66, MUTED);
        drawSmall(graphics, "EP " + shortNum(life.getLong("EPKarma")), x + 266, y + 66, MUTED);
        drawSmall(graphics, "Ach " + shortNum(life.getLong("AchievementKarma")), x + 321, y + 66, MUTED);
        drawSmall(graphics, "Boss " + shortNum(life.getLong("BossKarma")), x + 416, y + 66, MUTED);
        renderSkillPanel(graphics, mouseX, mouseY, life, x + 200, y + 84);
    }

    private void renderSkillPanel(GuiGraphics graphics, int mouseX, int mouseY, CompoundTag life, int x, int y) {
        // Rows are 17 pixels apart and 14 tall; eight rows span 136 pixels, close to the 133-pixel
        // scroll track drawn beside them.
        ListTag skills = life.getList("Skills", Tag.TAG_COMPOUND);
        for (int i = 0; i < SKILL_VISIBLE; i++) {
            int index = skillScroll + i;
            if (index >= skills.size()) break;
            CompoundTag skill = skills.getCompound(index);
            int rowY = y + i * 17;
            boolean hovered = inside(mouseX, mouseY, x, rowY, 211, 14);
            boolean selected = index == selectedSkill;
            graphics.fill(x, rowY, x + 211, rowY + 14, selected ? CARD_SELECTED : hovered ? CARD_HOVER : 0x50111624);
            outline(graphics, x, rowY, x + 211, rowY + 14, selected ? LINE_BRIGHT : LINE_DIM);
            drawSmall(graphics, trim(skill.getString("Name"), 24), x + 5, rowY + 3, selected ? GOLD : TEXT);
            drawSmall(graphics, trim(skill.getString("Type"), 9), x + 153, rowY + 3, MUTED);
        }
        drawVerticalScroll(graphics, x + 215, y, 133, skillScroll, skills.size(), SKILL_VISIBLE);

        CompoundTag skill = selectedSkillTag();
        int modeX = x + 224;
        // Without a valid selected skill (empty list or index out of range) the modes column and
        // migrate button are skipped.
        if (skill == null) return;
        ListTag modes = skill.getList("ModeList", Tag.TAG_COMPOUND);
        drawSmall(graphics, "Modes", modeX, y, BLUE);
        // At most five modes are shown and clickable; any further entries in "ModeList" cannot be
        // selected here.
        for (int i = 0; i < Math.min(5, modes.size()); i++) {
            CompoundTag mode = modes.getCompound(i);
            int my = y + 16 + i * 20;
            int modeId = mode.getInt("Mode");
            boolean hovered = inside(mouseX, mouseY, modeX, my, 72, 17);
            boolean selected = selectedMode == modeId;
            // Mode names of unlocked modes are coloured differently, using the menu's check
            // against the life, skill id string and mode id.
            boolean unlocked = menu.isUnlocked(life, skill.getString("Skill"), modeId);
            graphics.fill(modeX, my, modeX + 72, my + 17, selected ? CARD_SELECTED : hovered ? CARD_HOVER : CARD);
            outline(graphics, modeX, my, modeX + 72, my + 17, selected ? LINE_BRIGHT : LINE_DIM);
            drawSmall(graphics, trim(mode.getString("ModeName"), 9), modeX + 4, my + 5, unlocked ? GREEN : TEXT);
        }
        // The button reads "Migrate" and lights on hover when the selected mode is not yet
        // unlocked, otherwise it reads "Owned" and shows no hover.
        boolean canUnlock = !isSelectedModeUnlocked();
        drawButton(graphics, modeX, y + 132, 72, 20, canUnlock ? "Migrate" : "Owned", canUnlock && inside(mouseX, mouseY, modeX, y + 132, 72, 20));
    }

    /**
     * Null title or body becomes "" and the popup lasts 120 frames; with no open archive screen
     * and a player present, the text is shown as an overlay message instead.
     */
    public static void showMigrationPopup(boolean success, String title, String body) {
        popupSuccess = success;
        popupTitle = title == null ? "" : title;
        popupBody = body == null ? "" : body;
        popupTicks = 120;
        if (activeScreen == null && net.minecraft.client.Minecraft.getInstance().player != null) {
            net.minecraft.client.Minecraft.getInstance().player.displayClientMessage(Component.literal(popupTitle + ": " + popupBody), true);
        }
    }

    private void renderMigrationPopup(GuiGraphics graphics) {
        // An empty title suppresses the popup entirely, even if ticks remain.
        if (popupTicks <= 0 || popupTitle.isEmpty()) return;
        popupTicks--;
        int x = leftPos + 104;
        int y = topPos + 47;
        int w = 312;
        int h = 38;
        // The phase advances with elapsed frames since the popup was posted, so the edge colour
        // pulses between two colours at 0.22 radians per frame.
        float pulse = 0.5f + 0.5f * Mth.sin((120 - popupTicks) * 0.22f);
        int edge = popupSuccess ? mix(GREEN, 0xFFFFFFFF, pulse) : mix(RED, GOLD, pulse);
        int face = popupSuccess ? 0xE20A1720 : 0xE21D0710;
        graphics.fill(x - 2, y - 2, x + w + 2, y + h + 2, 0xAA000000);
        graphics.fill(x, y, x + w, y + h, face);
        outline(graphics, x, y, x + w, y + h, edge);
        graphics.fill(x + 3, y + 3, x + w - 3, y + 5, edge);
        graphics.drawCenteredString(font, (popupSuccess ? "✦ " : "✧ ") + popupTitle + (popupSuccess ? " ✦" : " ✧"), x + w / 2, y + 8, popupSuccess ? GREEN : RED);
        // Body is cut to 42 characters with an ellipsis so it fits the 312-pixel box.
        graphics.drawCenteredString(font, trim(popupBody, 42), x + w / 2, y + 23, TEXT);
    }

    @Override
    public void removed() {
        super.removed();
        // The guard keeps a newer screen's registration if it was set before this one is removed.
        if (activeScreen == this) activeScreen = null;
    }

    private void renderSortBar(GuiGraphics graphics, int mouseX, int mouseY) {
        // Button rectangles here must match sortAt exactly, since clicks are resolved there and
        // not from the drawn buttons.
        int x = leftPos + 87, y = topPos + 234;
        drawSortButton(graphics, NirvanaData.Sort.NEWEST, "Newest", x, y, 58, mouseX, mouseY);
        drawSortButton(graphics, NirvanaData.Sort.OLDEST, "Oldest", x + 64, y, 58, mouseX, mouseY);
        drawSortButton(graphics, NirvanaData.Sort.MOST_KARMA, "Karma", x + 128, y, 58, mouseX, mouseY);
        drawSortButton(graphics, NirvanaData.Sort.MOST_EP, "EP", x + 192, y, 44, mouseX, mouseY);
        drawSortButton(graphics, NirvanaData.Sort.NAME, "Name", x + 242, y, 58, mouseX, mouseY);
    }

    private void drawSortButton(GuiGraphics graphics, NirvanaData.Sort sort, String text, int x, int y, int w, int mouseX, int mouseY) {
        // Highlight follows the menu's current sort, so it changes only after the menu's sort
        // value changes.
        boolean selected = menu.getSort() == sort;
        boolean hovered = inside(mouseX, mouseY, x, y, w, 14);
        graphics.fill(x, y, x + w, y + 14, selected ? CARD_SELECTED : hovered ? CARD_HOVER : 0x71101424);
        outline(graphics, x, y, x + w, y + 14, selected ? LINE_BRIGHT : LINE_DIM);
        graphics.drawCenteredString(font, text, x + w / 2, y + 3, selected ? GOLD : MUTED);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the primary button is handled here; other buttons go straight to the default
        // container handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        if (inside(mouseX, mouseY, leftPos + imageWidth - 39, topPos + 13, 13, 13)) {
            onClose();
            return true;
        }
        // Clicks inside an edit box frame go to the default handler so the EditBox receives focus
        // and cursor placement.
        if (!detailOpen && inside(mouseX, mouseY, leftPos + 151, topPos + 25, 218, 22)) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        if (detailOpen && inside(mouseX, mouseY, leftPos + 165, topPos + 25, 188, 22)) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // Each view's handler returns false on empty space so the click can still reach widgets
        // through super.
        boolean handled = detailOpen ? clickDetail(mouseX, mouseY) : clickOverview(mouseX, mouseY);
        if (handled) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Hit-tests the same card layout as renderOverview; the trash square lies inside the card, so
     * it is checked first, otherwise clicking it would open the detail view instead of deleting.
     */
    private boolean clickOverview(double mouseX, double mouseY) {
        int x = leftPos, y = topPos;
        List<CompoundTag> lives = filteredLives();
        int baseX = x + 29, baseY = y + 57, cardW = 112, cardH = 151, gap = 12;
        for (int i = 0; i < OVERVIEW_VISIBLE; i++) {
            int index = lifeScroll + i;
            if (index >= lives.size()) break;
            CompoundTag life = lives.get(index);
            int cx = baseX + i * (cardW + gap);
            if (inside(mouseX, mouseY, cx + cardW - 24, baseY + 2, 22, 22)) {
                deleteLife(life);
                return true;
            }
            if (inside(mouseX, mouseY, cx, baseY, cardW, cardH)) {
                // Opening a life resets the skill scroll, skill and mode selection, and loads the
                // life name into the rename box.
                selectLife(life);
                detailOpen = true;
                skillScroll = 0;
                selectedSkill = 0;
                selectedMode = 0;
                renameBox.setValue(life.getString("Name"));
                lastRenameValue = life.getString("Name");
                return true;
            }
        }
        // Arrow buttons move one card at a time; their rectangles equal those drawn by
        // drawHorizontalScroll with y = topPos + 213 minus 2.
        if (inside(mouseX, mouseY, x + 17, y + 211, 20, 17)) { lifeScroll = Math.max(0, lifeScroll - 1); return true; }
        if (inside(mouseX, mouseY, x + 483, y + 211, 20, 17)) { lifeScroll = Math.min(maxLifeScroll(), lifeScroll + 1); return true; }
        NirvanaData.Sort clickedSort = sortAt(mouseX, mouseY);
        if (clickedSort != null) {
            NetworkManager.sendToServer(NirvanaActionPayload.sort(clickedSort));
            return true;
        }
        // A click on the track starts a drag and immediately jumps the scroll to the pointer
        // position.
        if (inside(mouseX, mouseY, x + 43, y + 213, 434, 9)) {
            draggingLives = true;
            updateLifeScrollFromMouse(mouseX);
            return true;
        }
        return false;
    }

    /**
     * Checks targets in priority order: back, confirm rename, delete, skill rows, mode buttons,
     * then the migrate button, using the same coordinates as renderDetail and renderSkillPanel.
     */
    private boolean clickDetail(double mouseX, double mouseY) {
        int x = leftPos, y = topPos;
        CompoundTag life = selectedLife();
        if (life == null) {
            detailOpen = false;
            return true;
        }
        if (inside(mouseX, mouseY, x + 22, y + 27, 24, 18)) {
            detailOpen = false;
            // Returning to the overview hands focus to the search box.
            setFocused(searchBox);
            return true;
        }
        if (inside(mouseX, mouseY, x + 361, y + 26, 23, 19)) {
            renameLife(life, true);
            return true;
        }
        if (inside(mouseX, mouseY, x + 391, y + 26, 23, 19)) {
            deleteLife(life);
            detailOpen = false;
            return true;
        }

        int sx = x + 200, sy = y + 84;
        ListTag skills = life.getList("Skills", Tag.TAG_COMPOUND);
        for (int i = 0; i < SKILL_VISIBLE; i++) {
            int index = skillScroll + i;
            if (index >= skills.size()) break;
            if (inside(mouseX, mouseY, sx, sy + i * 17, 211, 14)) {
                // Choosing another skill resets selectedMode to 0 because mode ids belong to the
                // previous skill.
                selectedSkill = index;
                selectedMode = 0;
                return true;
            }
        }

        CompoundTag skill = selectedSkillTag();
        int modeX = sx + 224;
        if (skill != null) {
            ListTag modes = skill.getList("ModeList", Tag.TAG_COMPOUND);
            for (int i = 0; i < Math.min(5, modes.size()); i++) {
                int my = sy + 16 + i * 20;
                if (inside(mouseX, mouseY, modeX, my, 72, 17)) {
                    selectedMode = modes.getCompound(i).getInt("Mode");
                    return true;
                }
            }
            // The migrate button is clickable even when it reads "Owned"; the unlock request is
            // still sent.
            if (inside(mouseX, mouseY, modeX, sy + 132, 72, 20)) {
                unlockSelected();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingLives) {
            updateLifeScrollFromMouse(mouseX);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Maps the pointer to a scroll offset using the same thumb width as drawHorizontalScroll.
     * Example: 10 lives gives max 6 and thumb max(42, 434*4/10) = 173, usable 261; a pointer 217
     * pixels into the track gives local 217 - 86.5 = 130.5, then 130.5 / 261 * 6 = 3, so
     * lifeScroll becomes 3.
     */
    private void updateLifeScrollFromMouse(double mouseX) {
        int total = filteredLives().size();
        int max = Math.max(0, total - OVERVIEW_VISIBLE);
        // With four or fewer lives there is nothing to scroll, which also keeps max out of the
        // division below.
        if (max <= 0) { lifeScroll = 0; return; }
        int x = leftPos + 43, width = 434;
        int barW = Math.max(42, width * OVERVIEW_VISIBLE / Math.max(1, total));
        double usable = Math.max(1.0, width - barW);
        double local = Mth.clamp(mouseX - x - barW / 2.0, 0, usable);
        lifeScroll = Mth.clamp((int)Math.round(local / usable * max), 0, max);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends a drag, not just the primary one.
        draggingLives = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!detailOpen) {
            // signum turns any wheel delta into one step, and a positive delta moves toward the
            // first card; in the overview the wheel works anywhere on screen.
            lifeScroll = Mth.clamp(lifeScroll - (int)Math.signum(scrollY), 0, maxLifeScroll());
            return true;
        }
        CompoundTag life = selectedLife();
        // In the detail view only the right-hand panel scrolls the skill list.
        if (life != null && inside(mouseX, mouseY, leftPos + 188, topPos + 56, 312, 176)) {
            skillScroll = Mth.clamp(skillScroll - (int)Math.signum(scrollY), 0, Math.max(0, life.getList("Skills", Tag.TAG_COMPOUND).size() - SKILL_VISIBLE));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The inventory key is swallowed so it cannot close the screen while typing or browsing.
        if (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) return true;
        // Either of these two key codes commits the rename while the rename box has focus, then
        // drops focus so the tick loop stops copying the box text.
        if ((keyCode == 257 || keyCode == 335) && detailOpen && renameBox.isFocused()) {
            CompoundTag life = selectedLife();
            if (life != null) {
                renameLife(life, true);
                renameBox.setFocused(false);
                setFocused(null);
                return true;
            }
        }
        // This key returns from the detail view to the overview; shouldCloseOnEsc returning false
        // keeps the screen itself open.
        if (keyCode == 256 && detailOpen) {
            detailOpen = false;
            setFocused(searchBox);
            return true;
        }
        if (searchBox != null && searchBox.isFocused()) return super.keyPressed(keyCode, scanCode, modifiers);
        if (renameBox != null && renameBox.isFocused()) return super.keyPressed(keyCode, scanCode, modifiers);
        // Keys are consumed when neither edit box has focus, so no default key binding acts on
        // this screen.
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters reach the default handler only when an edit box has focus.
        if (searchBox != null && searchBox.isFocused()) return super.charTyped(codePoint, modifiers);
        if (renameBox != null && renameBox.isFocused()) return super.charTyped(codePoint, modifiers);
        return true;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    private void selectLife(CompoundTag life) {
        if (life != null && life.hasUUID("Id")) selectedLifeId = life.getUUID("Id");
    }

    /**
     * Linear search through the menu's lives by UUID on every call; returns null if no life is
     * selected or the selected life is gone.
     */
    private CompoundTag selectedLife() {
        if (selectedLifeId != null) {
            for (CompoundTag life : menu.getLives()) {
                if (life.hasUUID("Id") && selectedLifeId.equals(life.getUUID("Id"))) return life;
            }
        }
        return null;
    }

    private boolean isSelected(CompoundTag life) {
        return life != null && life.hasUUID("Id") && selectedLifeId != null && selectedLifeId.equals(life.getUUID("Id"));
    }

    private CompoundTag selectedSkillTag() {
        CompoundTag life = selectedLife();
        if (life == null) return null;
        ListTag skills = life.getList("Skills", Tag.TAG_COMPOUND);
        // Returns null for an out-of-range index, which callers use to hide the modes column and
        // disable unlocking.
        if (selectedSkill < 0 || selectedSkill >= skills.size()) return null;
        return skills.getCompound(selectedSkill);
    }

    /**
     * Stores the box text in the local tag, then sends it with the current sort, life id and new
     * name; force skips the check against the last sent value.
     */
    private void renameLife(CompoundTag life, boolean force) {
        if (life == null || !life.hasUUID("Id")) return;
        String value = renameBox.getValue();
        life.putString("Name", value);
        if (force || !value.equals(lastRenameValue)) {
            lastRenameValue = value;
            NetworkManager.sendToServer(NirvanaActionPayload.rename(menu.getSort(), life.getUUID("Id"), value));
        }
    }

    /**
     * Removes every local entry with this id first so the card vanishes at once, clears the
     * selection if it was the deleted life, re-clamps the scroll to the shorter list, and then
     * tells the server.
     */
    private void deleteLife(CompoundTag life) {
        if (life == null || !life.hasUUID("Id")) return;
        UUID id = life.getUUID("Id");
        menu.getLives().removeIf(tag -> tag.hasUUID("Id") && tag.getUUID("Id").equals(id));
        if (id.equals(selectedLifeId)) {
            selectedLifeId = null;
            detailOpen = false;
        }
        lifeScroll = Mth.clamp(lifeScroll, 0, maxLifeScroll());
        NetworkManager.sendToServer(NirvanaActionPayload.delete(menu.getSort(), id));
    }

    private void unlockSelected() {
        CompoundTag life = selectedLife();
        CompoundTag skill = selectedSkillTag();
        if (life == null || skill == null || !life.hasUUID("Id")) return;
        // An unparsable skill id string makes tryParse return null and no request is sent.
        ResourceLocation skillId = ResourceLocation.tryParse(skill.getString("Skill"));
        if (skillId == null) return;
        NetworkManager.sendToServer(NirvanaActionPayload.unlock(menu.getSort(), life.getUUID("Id"), skillId, selectedMode));
    }

    /**
     * False when no life or skill is selected, which makes the button label read "Migrate".
     */
    private boolean isSelectedModeUnlocked() {
        CompoundTag life = selectedLife();
        CompoundTag skill = selectedSkillTag();
        return life != null && skill != null && menu.isUnlocked(life, skill.getString("Skill"), selectedMode);
    }

    /**
     * The search text is stripped and lowercased with Locale.ROOT; an empty query returns the
     * menu's own list rather than a copy, otherwise a new list of lives matching by name, race or
     * any skill.
     */
    private List<CompoundTag> filteredLives() {
        String query = searchBox == null ? "" : searchBox.getValue().strip().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) return menu.getLives();
        List<CompoundTag> result = new ArrayList<>();
        for (CompoundTag life : menu.getLives()) {
            String name = life.getString("Name").toLowerCase(Locale.ROOT);
            String race = life.getString("Race").toLowerCase(Locale.ROOT);
            if (name.contains(query) || race.contains(query) || lifeHasSkill(life, query)) result.add(life);
        }
        return result;
    }

    /**
     * Matches the query as a substring of either the skill's display name or its "Skill" id
     * string, both lowercased.
     */
    private boolean lifeHasSkill(CompoundTag life, String query) {
        ListTag skills = life.getList("Skills", Tag.TAG_COMPOUND);
        for (int i = 0; i < skills.size(); i++) {
            CompoundTag skill = skills.getCompound(i);
            if (skill.getString("Name").toLowerCase(Locale.ROOT).contains(query) || skill.getString("Skill").toLowerCase(Locale.ROOT).contains(query)) return true;
        }
        return false;
    }

    private void clampScrolls() {
        lifeScroll = Mth.clamp(lifeScroll, 0, maxLifeScroll());
        CompoundTag life = selectedLife();
        // Skill scroll is bounded by the selected life's skill count minus eight; with no
        // selection it resets to 0.
        if (life != null) skillScroll = Mth.clamp(skillScroll, 0, Math.max(0, life.getList("Skills", Tag.TAG_COMPOUND).size() - SKILL_VISIBLE));
        else skillScroll = 0;
    }

    /**
     * Based on the filtered list, so typing a search shrinks the scroll range; e.g. 7 matches
     * gives a maximum of 3.
     */
    private int maxLifeScroll() { return Math.max(0, filteredLives().size() - OVERVIEW_VISIBLE); }

    /**
     * Returns the sort whose button contains the point, or null; the rectangles duplicate those in
     * renderSortBar.
     */
    private NirvanaData.Sort sortAt(double mouseX, double mouseY) {
        int x = leftPos + 87, y = topPos + 234;
        if (inside(mouseX, mouseY, x, y, 58, 14)) return NirvanaData.Sort.NEWEST;
        if (inside(mouseX, mouseY, x + 64, y, 58, 14)) return NirvanaData.Sort.OLDEST;
        if (inside(mouseX, mouseY, x + 128, y, 58, 14)) return NirvanaData.Sort.MOST_KARMA;
        if (inside(mouseX, mouseY, x + 192, y, 44, 14)) return NirvanaData.Sort.MOST_EP;
        if (inside(mouseX, mouseY, x + 242, y, 58, 14)) return NirvanaData.Sort.NAME;
        return null;
    }

    private void renderPlayerModel(GuiGraphics graphics, int x, int y, int scale, int mouseX, int mouseY) {
        if (Minecraft.getInstance().player == null) return;
        // The bounding box spans 60 pixels wide and from 102 above to 7 below the anchor; the
        // model turns to follow the mouse.
        InventoryScreen.renderEntityInInventoryFollowsMouse(graphics, x - 30, y - 102, x + 30, y + 7, scale, 0.0625f, mouseX, mouseY, Minecraft.getInstance().player);
    }

    private void panel(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, 0x94101524);
        // outline draws inside the filled area, so the border does not add to the panel size.
        outline(graphics, x, y, x + w, y + h, LINE_DIM);
    }

    /**
     * The frame outline brightens when the edit box it surrounds has focus.
     */
    private void drawFrame(GuiGraphics graphics, int x, int y, int w, int h, boolean focused) {
        graphics.fill(x, y, x + w, y + h, 0x8B060813);
        outline(graphics, x, y, x + w, y + h, focused ? LINE_BRIGHT : LINE);
    }

    private void drawButton(GuiGraphics graphics, int x, int y, int w, int h, String text, boolean hovered) {
        graphics.fill(x, y, x + w, y + h, hovered ? CARD_HOVER : 0x76101424);
        outline(graphics, x, y, x + w, y + h, hovered ? LINE_BRIGHT : LINE_DIM);
        // Text is centred horizontally and placed at (h - 8) / 2 from the top to centre an 8-pixel
        // line vertically.
        graphics.drawCenteredString(font, text, x + w / 2, y + (h - 8) / 2, hovered ? GOLD : TEXT);
    }

    private void drawCloseButton(GuiGraphics graphics, int mouseX, int mouseY) {
        // The same 13 by 13 rectangle is tested in mouseClicked to call onClose.
        int x = leftPos + imageWidth - 39, y = topPos + 13;
        boolean hovered = inside(mouseX, mouseY, x, y, 13, 13);
        graphics.fill(x, y, x + 13, y + 13, hovered ? 0x8AFF6767 : 0x4A101424);
        outline(graphics, x, y, x + 13, y + 13, hovered ? RED : LINE_DIM);
        graphics.drawCenteredString(font, "×", x + 6, y + 2, hovered ? 0xFFFFFFFF : MUTED);
    }

    /**
     * Draws a small bin icon from horizontal and vertical lines only; the shape covers about 14 by
     * 14 pixels from the given corner.
     */
    private void drawTrash(GuiGraphics graphics, int x, int y, boolean hovered) {
        int c = hovered ? RED : MUTED;
        graphics.hLine(x + 2, x + 11, y + 2, c);
        graphics.hLine(x + 4, x + 9, y + 4, c);
        graphics.vLine(x + 4, y + 5, y + 13, c);
        graphics.vLine(x + 10, y + 5, y + 13, c);
        graphics.hLine(x + 4, x + 10, y + 13, c);
        graphics.vLine(x + 6, y + 6, y + 11, c);
        graphics.vLine(x + 8, y + 6, y + 11, c);
    }

    /**
     * Arrows sit at fixed panel positions, independent of x. With a list no larger than the
     * window, the whole track is filled and there is no thumb. Otherwise, for 10 lives and scroll
     * 3, the thumb is 173 wide and starts at x + (434 - 173) * 3 / 6 = x + 130.
     */
    private void drawHorizontalScroll(GuiGraphics graphics, int x, int y, int width, int scroll, int total, int visible, int mouseX, int mouseY) {
        drawButton(graphics, leftPos + 17, y - 2, 20, 17, "‹", inside(mouseX, mouseY, leftPos + 17, y - 2, 20, 17));
        drawButton(graphics, leftPos + 483, y - 2, 20, 17, "›", inside(mouseX, mouseY, leftPos + 483, y - 2, 20, 17));
        graphics.fill(x, y + 5, x + width, y + 7, 0x702E2858);
        if (total <= visible) {
            graphics.fill(x, y + 4, x + width, y + 8, LINE);
            return;
        }
        int barW = Math.max(42, width * visible / total);
        int max = total - visible;
        int barX = x + (width - barW) * scroll / Math.max(1, max);
        graphics.fill(barX, y + 3, barX + barW, y + 9, LINE_BRIGHT);
    }

    /**
     * Example: 16 skills, 8 visible, scroll 4 gives thumb height max(18, 133*8/16) = 66 and top y
     * + (133 - 66) * 4 / 8 = y + 33.
     */
    private void drawVerticalScroll(GuiGraphics graphics, int x, int y, int height, int scroll, int total, int visible) {
        graphics.fill(x, y, x + 2, y + height, 0x702E2858);
        if (total <= visible) return;
        int barH = Math.max(18, height * visible / total);
        int max = total - visible;
        int barY = y + (height - barH) * scroll / Math.max(1, max);
        graphics.fill(x, barY, x + 2, barY + barH, LINE_BRIGHT);
    }

    private void outline(GuiGraphics graphics, int left, int top, int right, int bottom, int color) {
        // The right and bottom edges are drawn at right - 1 and bottom - 1 so the outline sits on
        // the last pixels of a fill with the same bounds.
        graphics.hLine(left, right - 1, top, color);
        graphics.hLine(left, right - 1, bottom - 1, color);
        graphics.vLine(left, top, bottom - 1, color);
        graphics.vLine(right - 1, top, bottom - 1, color);
    }

    private void drawSmall(GuiGraphics graphics, String text, int x, int y, int color) {
        graphics.drawString(font, text, x, y, color, false);
    }

    /**
     * Half-open test: left and top edges are inside, right and bottom edges are not, matching
     * fill's exclusive bounds.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Strings longer than max keep max - 1 characters plus an ellipsis, so the result is at most
     * max characters; e.g. a 19-character name trimmed to 13 becomes 12 characters and "…".
     */
    private static String trim(String value, int max) {
        if (value == null) return "";
        return value.length() <= max ? value : value.substring(0, Math.max(0, max - 1)) + "…";
    }

    /**
     * 1,234,567 gives "1.2M", 1,500 gives "1.5k", and 999.9 truncates to "999"; anything below
     * 1,000, negatives included, is cast to long and printed whole.
     */
    private static String shortNum(double value) {
        if (value >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", value / 1_000_000);
        if (value >= 1_000) return String.format(Locale.ROOT, "%.1fk", value / 1_000);
        return String.valueOf((long) value);
    }

    private int pulse(int a, int b, float speed) {
        // Without a player the tick stays 0, so the colour holds at the midpoint blend.
        int tick = Minecraft.getInstance().player == null ? 0 : Minecraft.getInstance().player.tickCount;
        return mix(a, b, 0.5f + 0.5f * Mth.sin(tick * speed));
    }

    /**
     * Linear blend per channel, alpha included, with t clamped to 0..1 and each channel truncated
     * toward zero; e.g. red channels 0x56 and 0xBD at t = 0.5 give 86 + 103 * 0.5 = 137.5, stored
     * as 137.
     */
    private static int mix(int a, int b, float t) {
        t = Mth.clamp(t, 0.0f, 1.0f);
        int aa = (a >>> 24) & 0xFF, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF, br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int alpha = (int)(aa + (ba - aa) * t), r = (int)(ar + (br - ar) * t), g = (int)(ag + (bg - ag) * t), bl = (int)(ab + (bb - ab) * t);
        return (alpha << 24) | (r << 16) | (g << 8) | bl;
    }
}
