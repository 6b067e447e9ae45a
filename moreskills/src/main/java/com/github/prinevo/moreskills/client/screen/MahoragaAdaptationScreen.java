/*
 * Client screen that shows the menu's adaptation entries in two tabs, damage and effect, with
 * seven rows at a time from a scroll offset. Tab buttons, scroll arrows and per-row ON/OFF toggles
 * are all created by rebuildWidgets and recorded in dynamicButtons, so each rebuild removes the
 * old set before adding a new one. containerTick rebuilds whenever the tab, the scroll or the
 * shown entry list changes. Row clicks select an entry and toggles flip one; each change is
 * applied to the client menu first and then sent to the server as an action payload. renderBg
 * draws the panel, rows and footer by hand, using the same tab and scroll state that mouseClicked
 * uses for hit-testing.
 */
package com.github.prinevo.moreskills.client.screen;

import com.github.prinevo.moreskills.menu.MahoragaAdaptationMenu;
import com.github.prinevo.moreskills.net.MahoragaAdaptationActionPayload;

import dev.architectury.networking.NetworkManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class MahoragaAdaptationScreen extends AbstractContainerScreen<MahoragaAdaptationMenu> {
    private static final int TAB_DAMAGE = 0;
    private static final int TAB_EFFECT = 1;
    /**
     * Rows sit at LIST_Y + i * ROW_HEIGHT, so seven rows of height 20 span from 48 to 48 + 6 * 24
     * + 20 = 212, inside the 228-high panel.
     */
    private static final int VISIBLE_ROWS = 7;
    private static final int ROW_HEIGHT = 24;
    private static final int TAB_Y = 16;
    private static final int LIST_X = 18;
    private static final int LIST_Y = 48;
    private static final int ROW_WIDTH = 224;
    private static final int TOGGLE_X = 248;
    private static final int TOGGLE_W = 42;
    private static final int SCROLL_X = 294;
    /**
     * Only widgets added through addDyn are listed here, so clearDynamicButtons removes exactly
     * the widgets this screen created and nothing else.
     */
    private final List<Button> dynamicButtons = new ArrayList<>();
    /**
     * Holds the index list as it was at the last rebuild; containerTick compares it with the live
     * list to detect added or removed entries.
     */
    private List<Integer> shownIndices = List.of();
    private int tab = TAB_DAMAGE;
    /**
     * Position in currentIndices() of the first shown row, kept between 0 and size - VISIBLE_ROWS;
     * for example, 10 entries allow a scroll of at most 3.
     */
    private int scroll;
    /**
     * Rises from 0 to 1 by 0.08 per tick, about 13 ticks; renderBg turns it into a panel inset
     * that shrinks from 16 pixels to 0.
     */
    private float openAnim;

    public MahoragaAdaptationScreen(MahoragaAdaptationMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 332;
        this.imageHeight = 228;
        // Both label positions are moved far outside the panel, and renderLabels is empty, so no
        // default title or inventory text appears.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    @Override
    protected void init() {
        super.init();
        // The tab is settled before scroll is clamped, because the scroll limit depends on which
        // tab's list is current.
        clampTabToContent();
        clampScroll();
        rebuildWidgets();
    }

    @Override
    public void containerTick() {
        super.containerTick();
        if (this.openAnim < 1.0f)
            this.openAnim = Math.min(1.0f, this.openAnim + 0.08f);

        int prevTab = this.tab;
        clampTabToContent();
        // Entry lists can shrink while the screen is open, so scroll is pulled back each tick;
        // widgets are rebuilt only when scroll, the tab or the shown entries change, which avoids
        // recreating buttons every tick.
        int maxScroll = Math.max(0, currentIndices().size() - VISIBLE_ROWS);
        if (this.scroll > maxScroll || this.tab != prevTab || !currentIndices().equals(this.shownIndices)) {
            this.scroll = Math.min(this.scroll, maxScroll);
            rebuildWidgets();
        }
    }

    @Override
    protected void rebuildWidgets() {
        clearDynamicButtons();
        clampTabToContent();
        clampScroll();

        this.leftPos = (this.width - this.imageWidth) / 2;
        this.topPos = (this.height - this.imageHeight) / 2;
        int x = this.leftPos;
        int y = this.topPos;

        // Tabs
        Button damageTab = addDyn(Button.builder(Component.literal("Damage"), b -> {
            this.tab = TAB_DAMAGE;
            this.scroll = 0;
            rebuildWidgets();
        }).bounds(x + LIST_X, y + TAB_Y, 92, 20).build());
        // The button for the tab already shown is disabled, which also marks it as the current
        // tab.
        damageTab.active = tab != TAB_DAMAGE;

        Button effectTab = addDyn(Button.builder(Component.literal("Effects"), b -> {
            this.tab = TAB_EFFECT;
            this.scroll = 0;
            rebuildWidgets();
        }).bounds(x + 114, y + TAB_Y, 92, 20).build());
        effectTab.active = tab != TAB_EFFECT;

        // Scroll arrows
        addDyn(Button.builder(Component.literal("▲"), b -> {
            this.scroll = Math.max(0, this.scroll - 1);
            rebuildWidgets();
        }).bounds(x + SCROLL_X, y + LIST_Y, 22, 18).build());

        addDyn(Button.builder(Component.literal("▼"), b -> {
            int max = Math.max(0, currentIndices().size() - VISIBLE_ROWS);
            this.scroll = Math.min(max, this.scroll + 1);
            rebuildWidgets();
        }).bounds(x + SCROLL_X, y + LIST_Y + 22, 22, 18).build());

        // Per-row toggle buttons
        List<Integer> indices = currentIndices();
        // A separate copy is kept so the equals check in containerTick compares against the list
        // as it stood at this rebuild, even if the menu returns the same list object after
        // changing it.
        this.shownIndices = new ArrayList<>(indices);
        // Rows left after the offset, capped at seven: 4 entries give 4 rows, 10 entries at scroll
        // 3 give 7, and an empty list gives 0.
        int visible = Math.min(VISIBLE_ROWS, Math.max(0, indices.size() - scroll));
        for (int i = 0; i < visible; i++) {
            // actualIndex is a position in the menu's full entry list, not a row number; the
            // lambda captures it, so the toggle still targets that entry after scrolling.
            int actualIndex = indices.get(scroll + i);
            int rowY = y + LIST_Y + i * ROW_HEIGHT;
            addDyn(Button.builder(Component.literal(menu.getEntry(actualIndex).enabled() ? "ON" : "OFF"),
                    b -> toggleIndex(actualIndex))
                    .bounds(x + TOGGLE_X, rowY, TOGGLE_W, 20)
                    .build());
        }
    }

    private Button addDyn(Button button) {
        this.dynamicButtons.add(button);
        return this.addRenderableWidget(button);
    }

    private void clearDynamicButtons() {
        for (Button button : this.dynamicButtons)
            this.removeWidget(button);
        this.dynamicButtons.clear();
    }

    private List<Integer> currentIndices() {
        return tab == TAB_DAMAGE ? menu.getDamageIndices() : menu.getEffectIndices();
    }

    private void clampTabToContent() {
        // The tab switches only when the current list is empty and the other one has entries; if
        // both are empty, the tab stays as it is.
        if (tab == TAB_DAMAGE && menu.getDamageIndices().isEmpty() && !menu.getEffectIndices().isEmpty())
            tab = TAB_EFFECT;
        else if (tab == TAB_EFFECT && menu.getEffectIndices().isEmpty() && !menu.getDamageIndices().isEmpty())
            tab = TAB_DAMAGE;
    }

    private void clampScroll() {
        int max = Math.max(0, currentIndices().size() - VISIBLE_ROWS);
        scroll = Mth.clamp(scroll, 0, max);
    }

    private void clickRow(int index) {
        // Indices outside the menu's entry list are ignored, so no payload is sent for them.
        if (index < 0 || index >= menu.getEntries().size())
            return;
        // Selection is updated locally first, so the highlight in drawRows shows at once instead
        // of waiting for the server.
        this.menu.setSelectedIndexClient(index);
        NetworkManager
                .sendToServer(new MahoragaAdaptationActionPayload(MahoragaAdaptationActionPayload.Action.SELECT, index));
    }

    private void toggleIndex(int index) {
        if (index < 0 || index >= menu.getEntries().size())
            return;
        this.menu.toggleEntryClient(index);
        NetworkManager
                .sendToServer(new MahoragaAdaptationActionPayload(MahoragaAdaptationActionPayload.Action.TOGGLE, index));
        // The rebuild gives this row's button its new ON/OFF label.
        rebuildWidgets();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first. Toggles start at x 248 while rows end at 18 + 224 = 242, so
        // the two never overlap.
        if (super.mouseClicked(mouseX, mouseY, button))
            return true;

        List<Integer> indices = currentIndices();
        int visible = Math.min(VISIBLE_ROWS, Math.max(0, indices.size() - scroll));
        int baseX = this.leftPos + LIST_X;
        int baseY = this.topPos + LIST_Y;

        for (int i = 0; i < visible; i++) {
            int actual = indices.get(scroll + i);
            int rowX = baseX;
            int rowY = baseY + i * ROW_HEIGHT;
            // Only the 20-pixel body of each row is hit; the 4-pixel gaps between rows fall
            // through, e.g. relative y 70 lies between row 0 (48 to 68) and row 1 (72 to 92).
            if (mouseX >= rowX && mouseX < rowX + ROW_WIDTH &&
                    mouseY >= rowY && mouseY < rowY + 20) {
                clickRow(actual);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // When every entry fits, the wheel is left to the default handling and scroll stays 0.
        if (currentIndices().size() <= VISIBLE_ROWS)
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);

        if (scrollY > 0) {
            // Wheel up moves toward earlier entries; clampScroll stops the offset at 0 or at the
            // maximum.
            this.scroll--;
            clampScroll();
            rebuildWidgets();
            return true;
        } else if (scrollY < 0) {
            this.scroll++;
            clampScroll();
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x1 = this.leftPos;
        int y1 = this.topPos;
        int x2 = x1 + this.imageWidth;
        int y2 = y1 + this.imageHeight;

        // Sine of game time mapped into 0 to 1; without a level the time is 0, so pulse stays 0.5.
        // glowAlpha then ranges from 18 to 38.
        float pulse = (float) (0.5f + 0.5f *
                Math.sin((this.minecraft.level != null ? this.minecraft.level.getGameTime() : 0L) * 0.08f));
        int glowAlpha = (int) (18 + pulse * 20);

        // At openAnim 0 every edge is pulled in by 16 pixels, and once it reaches 1 the frame
        // fills the full panel.
        int inset = (int) ((1.0f - this.openAnim) * 16.0f);
        g.fillGradient(x1 + inset, y1 + inset, x2 - inset, y2 - inset, 0xFFF8F1D0, 0xFFF0E0A2);
        g.fill(x1 + 4 + inset, y1 + 4 + inset, x2 - 4 - inset, y2 - 4 - inset, 0xFFFDFBF3);

        g.fill(x1 + 10, y1 + 10, x2 - 10, y1 + 38, 0xFFF3E4A2);
        g.fill(x1 + 10, y1 + 42, x2 - 10, y2 - 10, 0xFFF9F7EE);
        g.fill(x1 + 10, y1 + 10, x2 - 10, y1 + 11, 0xFFFFF7D0);
        g.fill(x1 + 10, y2 - 11, x2 - 10, y2 - 10, 0xFFE7D89A);
        g.fill(x1 + 10, y1 + 10, x1 + 11, y2 - 10, 0xFFFFF7D0);
        g.fill(x2 - 11, y1 + 10, x2 - 10, y2 - 10, 0xFFE7D89A);

        g.fill(x1 + 18, y1 + 44, x2 - 18, y1 + 45, 0xFFDCC97C);
        // Moves a highlight strip between x1 + 18 and x1 + 18 + 276 over time; the min on its
        // right edge keeps it from passing x2 - 18.
        int sweepX = x1 + 18 + (int) ((this.imageWidth - 56) *
                ((Math.sin((this.minecraft.level != null ? this.minecraft.level.getGameTime() : 0L) * 0.05f)
                        + 1.0) * 0.5));
        // glowAlpha is shifted into the top byte as the alpha channel over a fixed pale color.
        g.fill(sweepX, y1 + 46, Math.min(sweepX + 18, x2 - 18), y2 - 18,
                (glowAlpha << 24) | 0x00FFF3CF);

        drawRows(g);
        drawFooter(g);
    }

    private void drawRows(GuiGraphics g) {
        List<Integer> indices = currentIndices();
        int visible = Math.min(VISIBLE_ROWS, Math.max(0, indices.size() - scroll));

        for (int i = 0; i < visible; i++) {
            int actual = indices.get(scroll + i);
            int rx = this.leftPos + LIST_X;
            int ry = this.topPos + LIST_Y + i * ROW_HEIGHT;
            MahoragaAdaptationMenu.Entry entry = menu.getEntry(actual);
            // The selected entry is compared by entry index, so the highlight follows it across
            // scrolling.
            boolean selected = actual == menu.getSelectedIndex();

            int outer = selected ? 0xFFF0D684 : 0xFFEFE8D2;
            int inner = selected ? 0x66FFF7D6 : 0x33FFFFFF;
            g.fill(rx, ry, rx + ROW_WIDTH, ry + 20, outer);
            g.fill(rx + 1, ry + 1, rx + ROW_WIDTH - 1, ry + 19, inner);

            String leftTag = entry.damage() ? "DMG" : "EFF";
            String name = prettyName(entry.id(), entry.damage(), 15);
            // Damage rows show reduction and stage, e.g. "DR 25%  S2"; effect rows show a fixed
            // label.
            String info = entry.damage() ? ("DR " + entry.reduction() + "%  S" + entry.stage()) : "Adapted";
            int leftColor = selected ? 0x7A5800 : 0x8A7640;
            int mainColor = 0x2F250A;
            int infoColor = 0x7A620A;

            g.drawString(font, leftTag, rx + 6, ry + 6, leftColor, false);
            g.drawString(font, name, rx + 34, ry + 6, mainColor, false);
            int infoWidth = font.width(info);
            g.drawString(font, info, rx + ROW_WIDTH - 8 - infoWidth, ry + 6, infoColor, false);
        }

        // With no entries, the loop above draws nothing and this message takes the place of the
        // first row.
        if (indices.isEmpty()) {
            String empty = tab == TAB_DAMAGE ? "No damage adaptations yet." : "No effect adaptations yet.";
            g.drawString(font, empty, this.leftPos + 22, this.topPos + LIST_Y + 6, 0x7C6A38, false);
        }
    }

    private void drawFooter(GuiGraphics g) {
        int y = this.topPos + this.imageHeight - 20;
        String left = menu.isSkillToggled() ? "Mahoraga Active" : "Mahoraga Off";
        g.drawString(font, left, this.leftPos + 20, y, menu.isSkillToggled() ? 0x8C6B00 : 0x8A6A62, false);

        String right = tab == TAB_DAMAGE ? "Damage Adaptations" : "Effect Adaptations";
        int width = font.width(right);
        g.drawString(font, right, this.leftPos + this.imageWidth - 20 - width, y, 0x8C6B00, false);
    }

    /**
     * Example: "minecraft:lightning_bolt" becomes "lightning bolt" and then "Lightning". Results
     * longer than maxChars keep maxChars - 3 characters plus "...", so with 15 a name becomes 12
     * characters and an ellipsis.
     */
    private String prettyName(String raw, boolean damage, int maxChars) {
        String out = raw == null ? "" : raw;
        // Only the text after the first colon is kept, which drops a namespace prefix.
        if (out.contains(":"))
            out = out.substring(out.indexOf(':') + 1);

        out = out.replace('_', ' ').replace('.', ' ').trim();

        if (damage) {
            // Known damage names get fixed labels, and several raw forms map to the same label;
            // any other name falls through to word capitalization.
            out = switch (out.toLowerCase()) {
                case "mob" -> "Mob";
                case "player" -> "Player";
                case "magic" -> "Magic";
                case "indirect magic" -> "Indirect Magic";
                case "fire" -> "Fire";
                case "lightning bolt", "lightning" -> "Lightning";
                case "explosion player", "explosion" -> "Explosion";
                default -> capitalizeWords(out);
            };
        } else {
            out = capitalizeWords(out);
        }

        if (out.length() <= maxChars)
            return out;
        return out.substring(0, Math.max(0, maxChars - 3)) + "...";
    }

    private String capitalizeWords(String input) {
        if (input == null || input.isBlank())
            return "";
        // The input is already trimmed, so splitting on runs of whitespace yields no empty leading
        // part; the isEmpty check guards other callers.
        String[] parts = input.split("\\s+");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.isEmpty())
                continue;
            out.append(Character.toUpperCase(p.charAt(0)));
            // The rest of each word is lowercased, e.g. "FIRE resistance" becomes "Fire
            // Resistance".
            if (p.length() > 1)
                out.append(p.substring(1).toLowerCase());
            if (i < parts.length - 1)
                out.append(' ');
        }
        return out.toString();
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Tooltips are drawn after the screen so they appear above widgets and rows.
        super.render(g, mouseX, mouseY, partialTick);
        this.renderTooltip(g, mouseX, mouseY);
    }
}
