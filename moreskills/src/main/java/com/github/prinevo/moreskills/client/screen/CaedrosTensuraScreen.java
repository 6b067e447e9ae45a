/*
 * Lays out a full-window menu with a left detail panel and a right scrolling list of fixed-height
 * rows. Subclasses supply the panel contents, the row widgets, the titles and the active tab. init
 * sizes the panels from the window, clamps the scroll offset, adds the tab and close buttons, and
 * then has subclasses build the left widgets and only the visible rows. Scrolling changes the
 * shared scroll field and rebuilds every widget, and renderBg reads the same geometry fields to
 * draw frames, titles and the scrollbar. Actions go to the server as CaedrosMenuActionPayload
 * messages, and static helpers turn skill ids into names and icons with fallbacks.
 */
package com.github.prinevo.moreskills.client.screen;

import com.github.prinevo.moreskills.net.CaedrosMenuActionPayload;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** Tensura-styled window chrome shared by the Caedros menu screens. */
public abstract class CaedrosTensuraScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {

    static final ResourceLocation BUTTON = ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/button.png");
    static final ResourceLocation MAIN = ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/main/main_gui.png");
    static final ResourceLocation DIALOGUE = ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/dialogue/dialogue_window.png");
    static final ResourceLocation SCROLL_AREA = ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/scroll_bar_area.png");
    static final ResourceLocation SCROLL_BAR = ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/scroll_bar.png");

    /**
     * ARGB colours with full alpha, as GuiGraphics text and fill calls expect.
     */
    static final int WHITE = 0xFFFFFFFF, GREY = 0xFFA0A0A0, DARK = 0xFF707070, GREEN = 0xFF55FF55, RED = 0xFFFF5555;

    /**
     * Compared with tab() to decide which tab button is highlighted and whether clicking it sends
     * an open request.
     */
    static final int TAB_ASPECT = 0, TAB_RECONSTRUCT = 1;
    /**
     * Each list slot takes ROW_H + ROW_GAP = 22 pixels, and the visible row count and scrollbar
     * height are derived from this.
     */
    static final int ROW_H = 20, ROW_GAP = 2;

    /**
     * Index of the first visible row. init and mouseScrolled keep it within 0..maxScroll(), and it
     * survives rebuildWidgets because init clamps it rather than resetting it.
     */
    protected int scroll;
    protected int leftX, leftW, rightX, rightW;
    protected int bodyY, bodyH, listY, listH, rows;

    protected CaedrosTensuraScreen(M menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Pushes the default title and inventory label positions far off-screen; the titles are
        // drawn in renderBg instead.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    protected abstract int tab();

    protected abstract int rowCount();

    protected abstract Component listTitle();

    protected abstract Component listSubtitle();

    protected abstract Component leftTitle();

    protected abstract void buildLeft(int left, int top, int width, int bottom);

    protected abstract void buildRow(int index, int x, int y, int width);

    protected abstract void renderLeft(GuiGraphics g, int left, int top, int width, int bottom, int mouseX, int mouseY);

    protected Component emptyList() {
        return Component.literal("Nothing here");
    }

    @Override
    protected void init() {
        // Using the whole window as the image area makes super.init place leftPos and topPos at 0,
        // so every coordinate below is absolute.
        this.imageWidth = this.width;
        this.imageHeight = this.height;
        super.init();

        int pad = 16;
        this.bodyY = 44;
        this.bodyH = this.height - this.bodyY - pad;

        this.leftX = pad;
        // The left panel gets 38% of the width left after three paddings, clamped to 130..230. For
        // example, width 480 gives (480-48)*38/100 = 164.
        this.leftW = Math.max(130, Math.min(230, (this.width - pad * 3) * 38 / 100));
        this.rightX = this.leftX + this.leftW + 10;
        // The right panel takes the rest. With width 480, rightX = 16+164+10 = 190 and rightW =
        // 480-16-190 = 274.
        this.rightW = this.width - pad - this.rightX;

        this.listY = this.bodyY + 32;
        // The list sits below a 32px header with an 8px bottom margin. For example, height 270
        // gives bodyH 210, listH 170 and rows 170/22 = 7, and rows never drops below 1.
        this.listH = this.bodyH - 32 - 8;
        this.rows = Math.max(1, this.listH / (ROW_H + ROW_GAP));
        // Clamped only after rows is known, because a resize or a shrinking rowCount can leave
        // scroll past the new end.
        this.scroll = Math.max(0, Math.min(this.scroll, maxScroll()));

        // Leaves room for the 16px close button plus a 6px gap; the two 84px tabs then sit 4px
        // apart.
        int tabsRight = this.width - pad - 16 - 6;
        addRenderableWidget(
                new TensuraButton(tabsRight - 172, 16, 84, 20, Component.literal("Aspects"), () -> tab() == TAB_ASPECT, () -> {
                    // Clicking the tab that is already active does nothing; the other tab asks the
                    // server to switch menus with an empty value.
                    if (tab() != TAB_ASPECT) send(CaedrosMenuActionPayload.Action.OPEN_ASPECT, "");
                }));
        addRenderableWidget(
                new TensuraButton(tabsRight - 84, 16, 84, 20, Component.literal("Reconstruct"), () -> tab() == TAB_RECONSTRUCT, () -> {
                    if (tab() != TAB_RECONSTRUCT) send(CaedrosMenuActionPayload.Action.OPEN_RECONSTRUCT, "");
                }));
        addRenderableWidget(new CloseButton(this.width - pad - 16, 18, this::onClose));

        // Inset 8px inside the panel and below the header; the last argument is an absolute bottom
        // y, not a height.
        buildLeft(this.leftX + 8, this.bodyY + 32, this.leftW - 16, this.bodyY + this.bodyH - 8);

        // A 16px strip is reserved for the scrollbar only when the rows overflow the visible
        // slots.
        int rowW = this.rightW - 16 - (rowCount() > this.rows ? 16 : 0);
        // Only visible rows become widgets: slot r shows entry scroll + r, and the loop stops
        // early when the list ends before the slots are filled.
        for (int r = 0; r < this.rows; r++) {
            int index = this.scroll + r;
            if (index >= rowCount()) break;
            buildRow(index, this.rightX + 8, this.listY + r * (ROW_H + ROW_GAP), rowW);
        }
    }

    /**
     * The largest scroll that still fills the last page. For example, 12 rows with 7 visible gives
     * 5, and it is 0 when everything fits.
     */
    protected int maxScroll() {
        return Math.max(0, rowCount() - this.rows);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        frame(g, 8, 8, this.width - 16, this.height - 16);
        g.drawString(this.font, this.title, 20, 22, WHITE);

        teal(g, this.leftX, this.bodyY, this.leftW, this.bodyH);
        teal(g, this.rightX, this.bodyY, this.rightW, this.bodyH);

        g.drawString(this.font, leftTitle(), this.leftX + 8, this.bodyY + 8, WHITE);
        g.drawString(this.font, listTitle(), this.rightX + 8, this.bodyY + 8, WHITE);
        Component sub = listSubtitle();
        // A null subtitle is allowed and simply leaves that line blank.
        if (sub != null) g.drawString(this.font, sub, this.rightX + 8, this.bodyY + 19, GREY);

        renderLeft(g, this.leftX + 8, this.bodyY + 32, this.leftW - 16, this.bodyY + this.bodyH - 8, mouseX, mouseY);

        if (rowCount() == 0) {
            g.drawCenteredString(this.font, emptyList(), this.rightX + this.rightW / 2, this.listY + this.listH / 2 - 4, DARK);
        }

        // The scrollbar is drawn only when entries outnumber slots. Its track spans the rows
        // without the trailing gap, for example 7*22-2 = 152.
        if (rowCount() > this.rows) {
            int tx = this.rightX + this.rightW - 8 - 12;
            int trackHeight = this.rows * (ROW_H + ROW_GAP) - ROW_GAP;
            g.blit(SCROLL_AREA, tx, this.listY, 12, trackHeight, 0, 0, 12, 256, 12, 256);
            // The bar can travel the track height minus a 2px border and its own 26px height. For
            // example, travel 124 with scroll 2 of 5 gives round(124*0.4) = 50.
            int barTravel = Math.max(0, trackHeight - 2 - 26);
            // The zero check avoids dividing by zero.
            int barY = maxScroll() == 0 ? 0 : Math.round(barTravel * ((float) this.scroll / maxScroll()));
            g.blit(SCROLL_BAR, tx + 1, this.listY + 1 + barY, 0, 0, 10, 26, 10, 26);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {}

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The tooltip is drawn after super.render so it lies above every widget; a null or empty
        // list draws nothing.
        super.render(g, mouseX, mouseY, partialTick);
        List<Component> lines = tooltip(mouseX, mouseY);
        if (lines != null && !lines.isEmpty()) g.renderComponentTooltip(this.font, lines, mouseX, mouseY);
    }

    /**
     * Returns no tooltip by default; subclasses return lines based on the mouse position.
     */
    protected List<Component> tooltip(int mouseX, int mouseY) {
        return null;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Moves exactly one row per wheel event whatever the delta's size, and positive deltaY
        // scrolls up. When the clamp leaves scroll unchanged, the event falls through to the
        // superclass instead of being consumed.
        int next = Math.max(0, Math.min(maxScroll(), this.scroll - (int) Math.signum(deltaY)));
        if (next != this.scroll) {
            this.scroll = next;
            // rebuildWidgets runs init again, so the row widgets are recreated for the new offset.
            this.rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    /**
     * Draws a bevel: a black outline, a dark layer whose 2px bottom-right strip stays visible as
     * shadow, a light top-left highlight, and a mid-grey interior from inset 3.
     */
    static void frame(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFF000000);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF2B2B2B);
        g.fill(x + 1, y + 1, x + w - 3, y + h - 3, 0xFF9C9C9C);
        g.fill(x + 3, y + 3, x + w - 3, y + h - 3, 0xFF505050);
    }

    /** Nine-slice panel border from Tensura's main GUI texture with a dark inset fill. */
    static void teal(GuiGraphics g, int x, int y, int w, int h) {
        // Takes a 141x91 region of the 256x256 texture. The 5px corners are copied 1:1, the edges
        // are stretched to fit, and the interior is a solid fill rather than a stretched texture.
        final int u0 = 87, v0 = 67, sw = 141, sh = 91;
        final int c = 5;
        g.blit(MAIN, x, y, u0, v0, c, c);
        g.blit(MAIN, x + w - c, y, u0 + sw - c, v0, c, c);
        g.blit(MAIN, x, y + h - c, u0, v0 + sh - c, c, c);
        g.blit(MAIN, x + w - c, y + h - c, u0 + sw - c, v0 + sh - c, c, c);
        g.blit(MAIN, x + c, y, w - 2 * c, c, u0 + c, v0, sw - 2 * c, c, 256, 256);
        g.blit(MAIN, x + c, y + h - c, w - 2 * c, c, u0 + c, v0 + sh - c, sw - 2 * c, c, 256, 256);
        g.blit(MAIN, x, y + c, c, h - 2 * c, u0, v0 + c, c, sh - 2 * c, 256, 256);
        g.blit(MAIN, x + w - c, y + c, c, h - 2 * c, u0 + sw - c, v0 + c, c, sh - 2 * c, 256, 256);
        g.fill(x + c, y + c, x + w - c, y + h - c, 0xFF041D2C);
    }

    /**
     * value carries any data the action needs; the tab actions pass an empty string.
     */
    protected void send(CaedrosMenuActionPayload.Action action, String value) {
        NetworkManager.sendToServer(new CaedrosMenuActionPayload(action, value));
    }

    /**
     * An id that fails to parse, or any failure during lookup, yields null, so callers can fall
     * back instead of failing mid-render.
     */
    protected static ManasSkill skill(String id) {
        try {
            ResourceLocation rl = ResourceLocation.tryParse(id);
            return rl == null ? null : SkillAPI.getSkillRegistry().get(rl);
        } catch (Throwable t) {
            return null;
        }
    }

    protected static ResourceLocation skillIcon(String id) {
        try {
            ManasSkill skill = skill(id);
            return skill == null ? null : skill.getSkillIcon();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Without a registered skill name, the id is turned into text: the namespace is dropped,
     * underscores become spaces and the first letter is capitalised. For example,
     * "mymod:fire_breath" becomes "Fire breath", and an id with nothing after its colon is shown
     * as is.
     */
    protected static MutableComponent skillName(String id) {
        try {
            ManasSkill skill = skill(id);
            if (skill != null && skill.getName() != null) return skill.getName().copy();
        } catch (Throwable ignored) {}
        String raw = id;
        int colon = raw.indexOf(':');
        if (colon >= 0) raw = raw.substring(colon + 1);
        raw = raw.replace('_', ' ');
        return Component.literal(raw.isEmpty() ? id : Character.toUpperCase(raw.charAt(0)) + raw.substring(1));
    }

    /**
     * Truncates toward zero first. Values from 10,000 upward are abbreviated, so 9999 stays
     * "9999", 12345.6 becomes "12.3k" and 2,500,000 becomes "2.5M"; negative values are never
     * abbreviated.
     */
    protected static String compact(double value) {
        long v = (long) value;
        if (v >= 1_000_000) return String.format("%.1fM", v / 1_000_000.0);
        if (v >= 10_000) return String.format("%.1fk", v / 1_000.0);
        return String.valueOf(v);
    }

    /**
     * Cuts text so it fits with room for "..."; if maxWidth is narrower than the ellipsis, only
     * "..." is returned.
     */
    static String trim(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("..."))) + "...";
    }

    /** Tensura-textured button; its label turns green while selected. */
    static class TensuraButton extends AbstractButton {

        /**
         * Queried on every frame, so the highlight follows tab() or other state without a rebuild.
         */
        final Supplier<Boolean> selected;
        final Runnable action;
        /**
         * Any colour other than WHITE overrides the state-based colour; WHITE means the colour is
         * chosen by state.
         */
        int textColor = WHITE;

        TensuraButton(int x, int y, int width, int height, Component message, Supplier<Boolean> selected,
                Runnable action) {
            super(x, y, width, height, message);
            this.selected = selected;
            this.action = action;
        }

        @Override
        public void onPress() {
            action.run();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // The 200x60 texture holds three 20px states: v=0 normal, v=20 inactive, v=40 hovered
            // or selected. The chosen state is stretched to the button's size.
            int v = !this.active ? 20 : (this.isHoveredOrFocused() || this.selected.get()) ? 40 : 0;
            g.blit(BUTTON, this.getX(), this.getY(), this.getWidth(), this.getHeight(), 0, v, 200, 20, 200, 60);
            label(g);
        }

        void label(GuiGraphics g) {
            Minecraft mc = Minecraft.getInstance();
            Font font = mc.font;
            int color = textColor != WHITE ? textColor
                    : !this.active ? GREY : this.selected.get() ? GREEN : WHITE;
            // Allows a 4px margin on each side and keeps the message's style on the trimmed plain
            // text.
            String text = trim(font, this.getMessage().getString(), this.getWidth() - 8);
            g.drawCenteredString(font, Component.literal(text).withStyle(this.getMessage().getStyle()),
                    this.getX() + this.getWidth() / 2,
                    this.getY() + (this.getHeight() - 8) / 2, color);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            this.defaultButtonNarrationText(output);
        }
    }

    /** A Tensura button carrying a skill icon; the note sits on the right. */
    static class SkillRow extends TensuraButton {

        final ResourceLocation icon;
        final Component note;
        final int noteColor;

        SkillRow(int x, int y, int width, String skillId, Component note, int noteColor,
                Supplier<Boolean> selected, Runnable action) {
            super(x, y, width, ROW_H, skillName(skillId), selected, action);
            this.icon = skillIcon(skillId);
            this.note = note;
            this.noteColor = noteColor;
        }

        @Override
        void label(GuiGraphics g) {
            Font font = Minecraft.getInstance().font;
            if (this.icon != null) {
                g.blit(this.icon, this.getX() + 2, this.getY() + 2, 0, 0, 16, 16, 16, 16);
            }
            // Reserves the note's width plus a 6px gap; the 26 covers the 22px icon offset and a
            // 4px right margin.
            int noteWidth = this.note == null ? 0 : font.width(this.note) + 6;
            int color = textColor != WHITE ? textColor
                    : !this.active ? GREY : this.selected.get() ? GREEN : WHITE;
            // The name always starts at x+22, whether or not an icon was found.
            String text = trim(font, this.getMessage().getString(), this.getWidth() - 26 - noteWidth);
            g.drawString(font, Component.literal(text).withStyle(this.getMessage().getStyle()),
                    this.getX() + 22, this.getY() + 6, color);
            if (this.note != null) {
                // The note is right-aligned with a 4px margin on the same baseline as the name.
                g.drawString(font, this.note, this.getX() + this.getWidth() - 4 - font.width(this.note),
                        this.getY() + 6, this.noteColor);
            }
        }
    }

    /** Close box drawn from Tensura's dialogue window texture. */
    static class CloseButton extends AbstractButton {

        final Runnable action;

        CloseButton(int x, int y, Runnable action) {
            super(x, y, 16, 16, Component.literal("Close"));
            this.action = action;
        }

        @Override
        public void onPress() {
            action.run();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // The hovered variant of the 16x16 close icon lies 17px below the normal one in the
            // dialogue texture.
            int v = this.isHoveredOrFocused() ? 17 : 0;
            g.blit(DIALOGUE, this.getX(), this.getY(), 181, v, 16, 16);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            this.defaultButtonNarrationText(output);
        }
    }

    /**
     * Plays the standard UI click sound at pitch 1.0.
     */
    static void click() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
    }
}
