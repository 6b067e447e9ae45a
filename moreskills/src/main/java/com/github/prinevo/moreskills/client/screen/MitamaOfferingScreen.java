/*
 * Shows a container screen that lists the skill entries supplied by the menu, narrows them with a
 * search box, and shows the selected entry's icon and a scrollable description. It sends payloads
 * to the server: one names the selected skill, and, for every kind except CREATE, one moves a
 * typed amount of a chosen stat. init builds the two edit boxes, fills the filtered list and adds
 * the stat buttons. The render, click, scroll and drag handlers all share the filtered list,
 * listStartIndex and scrollOffset, so each change to one of them re-clamps the others. Both send
 * paths close the container right after sending.
 */
package com.github.prinevo.moreskills.client.screen;

import com.github.prinevo.moreskills.ability.skill.unique.MitamaFaithSkill;
import com.github.prinevo.moreskills.menu.MitamaOfferingMenu;
import com.github.prinevo.moreskills.net.msg.MitamaOfferingActionPayload;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.util.client.RenderHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;

public class MitamaOfferingScreen extends AbstractContainerScreen<MitamaOfferingMenu> {
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/skill_creation/skill_creation.png");
    private static final ResourceLocation ABILITY_BAR =
            ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/ability_button.png");
    private static final ResourceLocation SCROLL_BAR =
            ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/scroll_bar.png");
    private static final ResourceLocation FALLBACK_ICON =
            ResourceLocation.fromNamespaceAndPath("tensura", "textures/temp_textures/item/confused_rimuru.png");

    /**
     * Seven rows of ROW_H 13 pixels span 91 pixels, the same height as SCROLL_TOTAL, so the list
     * and the scroll track line up.
     */
    private static final int VISIBLE_ROWS = 7;
    private static final int LIST_X = 6;
    private static final int LIST_Y = 43;
    private static final int ROW_W = 89;
    private static final int ROW_H = 13;
    private static final int SCROLL_X = 98;
    private static final int SCROLL_Y = 43;
    /**
     * The thumb is 13 pixels tall, so its top travels 91 - 13 = 78 pixels as scrollOffset goes
     * from 0 to 1.
     */
    private static final int SCROLL_TOTAL = 91;
    private static final int DETAIL_X = 125;
    private static final int DETAIL_Y = 48;
    private static final int DETAIL_W = 94;
    private static final int DETAIL_H = 60;

    /**
     * Holds only the buttons made by rebuildMitamaWidgets, so they can be removed and remade. The
     * two edit boxes are not in it and stay in place.
     */
    private final List<AbstractWidget> dynamicWidgets = new ArrayList<>();
    /**
     * Menu entries that match nameFilter, kept in menu order. listStartIndex and the row hit tests
     * index into this list, not into the menu's list.
     */
    private final List<MitamaFaithSkill.MitamaOfferingEntry> filtered = new ArrayList<>();

    private EditBox searchField;
    private EditBox amountField;
    private MitamaFaithSkill.MitamaOfferingEntry selectedEntry;
    private MitamaFaithSkill.MitamaOfferingStat selectedStat = MitamaFaithSkill.MitamaOfferingStat.MAGICULE;
    /**
     * Thumb position as a fraction from 0 to 1. listStartIndex is the first visible row and stays
     * between 0 and size - 7.
     */
    private float scrollOffset;
    private boolean scrolling;
    private int listStartIndex;
    /**
     * First visible description line. It is only floored at 0 on scroll and is clamped against the
     * real line count while rendering.
     */
    private int textStartIndex;
    /**
     * Survives repeated init calls, because init puts it back into the new search field.
     */
    private String nameFilter = "";

    public MitamaOfferingScreen(MitamaOfferingMenu menu, Inventory inventory, Component title) {
        // The title argument is ignored and replaced by text chosen from the menu kind.
        super(menu, inventory, Component.literal(menuTitle(menu.getKind())));
        this.imageWidth = 233;
        this.imageHeight = 140;
        // Both default label positions are moved far below the 140-pixel-tall panel.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    @Override
    protected void init() {
        super.init();
        // init can run more than once for the same screen, so scroll state is reset here while
        // nameFilter and selectedStat are kept.
        this.scrollOffset = 0.0f;
        this.scrolling = false;
        this.listStartIndex = 0;
        this.textStartIndex = 0;

        this.searchField = new EditBox(this.font, this.leftPos + 19, this.topPos + 27, 79, 9, Component.empty());
        this.searchField.setBordered(false);
        this.searchField.setMaxLength(64);
        // Each edit jumps the list back to the top before refiltering, so a shorter list never
        // starts past its end.
        this.searchField.setResponder(value -> {
            this.nameFilter = value == null ? "" : value;
            this.scrollOffset = 0.0f;
            this.listStartIndex = 0;
            this.updateFilteredSkills();
        });
        this.searchField.setValue(this.nameFilter == null ? "" : this.nameFilter);
        this.addRenderableWidget(this.searchField);

        // y + 158 lies below the 140-pixel background, so this field and the stat buttons sit
        // under the panel.
        this.amountField = new EditBox(this.font, this.leftPos + 125, this.topPos + 158, 42, 12, Component.empty());
        this.amountField.setBordered(true);
        this.amountField.setMaxLength(32);
        // The cast floors the value and the max keeps it at least 1. For example, 0.4 available
        // gives "1" and 250.7 gives "250".
        this.amountField.setValue(String.valueOf((long) Math.max(1.0, getAvailable(selectedStat))));
        this.addRenderableWidget(this.amountField);

        this.updateFilteredSkills();
        this.rebuildMitamaWidgets();
    }

    private static String menuTitle(MitamaFaithSkill.MitamaMenuKind kind) {
        return switch (kind) {
            case CREATE -> "Faith Skill Creation";
            case GIFT -> "Mitama Bestowal";
            case DONATE -> "Mitama Offering";
        };
    }

    /**
     * Removes the previous dynamic buttons, then rebuilds them for the current kind and
     * selectedStat. In CREATE the amount field is hidden and inactive and no buttons are added.
     */
    private void rebuildMitamaWidgets() {
        clearDynamicWidgets();
        boolean transfer = menu.getKind() != MitamaFaithSkill.MitamaMenuKind.CREATE;
        this.amountField.visible = transfer;
        this.amountField.active = transfer;

        if (transfer) {
            int y = this.topPos + 146;
            int x = this.leftPos + 125;
            // Buttons run left to right with a 2-pixel gap: AURA is 30 wide, SOULS 28 and the
            // others 22. A 22-wide button at x 125 puts the next one at 149.
            for (MitamaFaithSkill.MitamaOfferingStat stat : MitamaFaithSkill.MitamaOfferingStat.values()) {
                int w = stat == MitamaFaithSkill.MitamaOfferingStat.AURA ? 30
                        : stat == MitamaFaithSkill.MitamaOfferingStat.SOULS ? 28 : 22;
                // Selecting a stat fills in its maximum and then rebuilds, so the pressed button
                // becomes the disabled one.
                Button b = addDyn(Button.builder(Component.literal(shortStatLabel(stat)), p -> {
                    selectedStat = stat;
                    setAmountMax();
                    rebuildMitamaWidgets();
                }).bounds(x, y, w, 11).build());
                // The disabled button marks the stat that is currently selected.
                b.active = stat != selectedStat;
                x += w + 2;
            }

            addDyn(Button.builder(Component.literal("MAX"), p -> setAmountMax())
                    .bounds(this.leftPos + 170, this.topPos + 158, 28, 12).build());
            // GIFT shows "Give"; DONATE shows "Take".
            addDyn(Button.builder(Component.literal(statActionLabel()), p -> sendStat())
                    .bounds(this.leftPos + 200, this.topPos + 158, 34, 12).build());
        }
    }

    private static String shortStatLabel(MitamaFaithSkill.MitamaOfferingStat stat) {
        return switch (stat) {
            case MAGICULE -> "MP";
            case AURA -> "Aura";
            case EP -> "EP";
            case SOULS -> "Soul";
        };
    }

    /**
     * addRenderableWidget makes the button draw and take input, and the list entry lets
     * clearDynamicWidgets remove it later.
     */
    private Button addDyn(Button button) {
        dynamicWidgets.add(button);
        return this.addRenderableWidget(button);
    }

    private void clearDynamicWidgets() {
        for (AbstractWidget widget : dynamicWidgets) this.removeWidget(widget);
        dynamicWidgets.clear();
    }

    /**
     * Keeps an entry if the trimmed, lower-cased filter is a substring of its name, its id text or
     * its type. An empty or all-space filter keeps every entry; for example, "  Ab " is matched as
     * "ab".
     */
    private void updateFilteredSkills() {
        this.filtered.clear();
        String needle = this.nameFilter == null ? "" : this.nameFilter.trim().toLowerCase(Locale.ROOT);
        for (MitamaFaithSkill.MitamaOfferingEntry entry : this.menu.getEntries()) {
            if (needle.isEmpty()
                    || entry.name().toLowerCase(Locale.ROOT).contains(needle)
                    || entry.id().toString().toLowerCase(Locale.ROOT).contains(needle)
                    || entry.type().toLowerCase(Locale.ROOT).contains(needle)) {
                this.filtered.add(entry);
            }
        }
        // Selection is checked with List.contains, which uses equals, and is dropped once the
        // entry is filtered out.
        if (this.selectedEntry != null && !this.filtered.contains(this.selectedEntry)) this.selectedEntry = null;
        // A zero delta leaves scrollOffset as it is but clamps listStartIndex to the new size, or
        // resets both to 0 when seven or fewer entries remain.
        this.scrolledScrollBar(0);
    }

    /**
     * A negative amount available counts as 0, the value is floored, and the field never shows
     * less than "1". For example, 12.9 gives "12" and 0 gives "1".
     */
    private void setAmountMax() {
        double available = Math.max(0.0, getAvailable(selectedStat));
        amountField.setValue(String.valueOf(Math.max(1L, (long) Math.floor(available))));
    }

    private double getAvailable(MitamaFaithSkill.MitamaOfferingStat stat) {
        return switch (stat) {
            case MAGICULE -> menu.getMagicule();
            case AURA -> menu.getAura();
            case EP -> menu.getEp();
            case SOULS -> menu.getSouls();
        };
    }

    /**
     * Trims the text and strips commas, so "1,500" reads as 1500.0. Empty, unparsable or negative
     * input reads as 0.
     */
    private double readAmount() {
        String raw = amountField.getValue().trim().replace(",", "");
        if (raw.isEmpty()) return 0.0;
        try {
            return Math.max(0.0, Double.parseDouble(raw));
        } catch (NumberFormatException ignored) {
            return 0.0;
        }
    }

    /**
     * Does nothing in CREATE or when the amount is 0 or less, so no payload is sent for a blank
     * field.
     */
    private void sendStat() {
        if (this.menu.getKind() == MitamaFaithSkill.MitamaMenuKind.CREATE) return;
        double amount = readAmount();
        if (amount <= 0.0) return;
        NetworkManager.sendToServer(MitamaOfferingActionPayload.stat(
                this.menu.getKind(), this.menu.getTargetUuid(), selectedStat, amount));
        if (this.minecraft != null && this.minecraft.player != null) {
            this.minecraft.player.closeContainer();
        }
    }

    /**
     * Needs a selected entry. It sends that entry's id together with the menu kind and target
     * UUID.
     */
    private void sendSkill() {
        if (this.selectedEntry == null) return;
        NetworkManager.sendToServer(MitamaOfferingActionPayload.skill(
                this.menu.getKind(), this.menu.getTargetUuid(), selectedEntry.id()));
        if (this.minecraft != null && this.minecraft.player != null) {
            this.minecraft.player.closeContainer();
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Centered at x 56 inside the panel, at the same y as titleLabelY.
        RenderHelper.drawCenteredText(graphics, this.font, this.title, 56, this.titleLabelY, 16777215, false);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(BACKGROUND, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight);
        this.renderButtons(graphics, mouseX, mouseY);
        this.renderScrollBar(graphics, mouseX, mouseY);
        this.renderSelectedSkill(graphics, mouseX, mouseY);
        this.renderFaithText(graphics);
    }

    /**
     * Negative y offsets place the faith lines above the panel. Below them is the selected stat's
     * name and amount, or fixed text in CREATE.
     */
    private void renderFaithText(GuiGraphics graphics) {
        String faith = MitamaFaithSkill.format(menu.getWorship());
        int x = this.leftPos + 118;
        graphics.drawString(this.font, "Faith", x, this.topPos - 13, 16_770_458, false);
        graphics.drawString(this.font, faith, x, this.topPos - 3, 16_770_458, false);
        if (menu.getKind() != MitamaFaithSkill.MitamaMenuKind.CREATE) {
            graphics.drawString(this.font, selectedStat.display(), x, this.topPos + 7, 10_790_052, false);
            graphics.drawString(this.font, MitamaFaithSkill.format(getAvailable(selectedStat)),
                    x, this.topPos + 17, 10_790_052, false);
        } else {
            graphics.drawString(this.font, "Create", x, this.topPos + 7, 10_790_052, false);
            graphics.drawString(this.font, "Unique", x, this.topPos + 17, 10_790_052, false);
        }
    }

    /**
     * Draws from listStartIndex to at most seven rows further on. For example, with 10 entries and
     * start 3, rows 3 to 9 are drawn at offsets 0 to 78.
     */
    private void renderButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        int lastVisible = Math.min(listStartIndex + VISIBLE_ROWS, this.filtered.size());
        for (int i = listStartIndex; i < lastVisible && i < this.filtered.size(); i++) {
            int bx = this.leftPos + LIST_X;
            int by = this.topPos + LIST_Y + (i - listStartIndex) * ROW_H;
            boolean hovering = mouseX >= bx && mouseY >= by && mouseX < bx + ROW_W && mouseY < by + ROW_H;
            boolean selected = this.filtered.get(i).equals(this.selectedEntry);
            // ABILITY_BAR is 89 by 26, two 13-pixel states stacked. v = 13 picks the lower state
            // for a hovered or selected row.
            int v = (hovering || selected) ? ROW_H : 0;
            graphics.blit(ABILITY_BAR, bx, by, 0, v, ROW_W, ROW_H, ROW_W, ROW_H * 2);
            var entry = this.filtered.get(i);
            RenderHelper.drawShortenedTextWithTooltip(graphics, this.font, Component.literal(entry.name()),
                    Component.literal(entry.id().toString()),
                    bx, by, 3, 3, 88, 13, mouseX, mouseY, selected ? 16_770_458 : 16_777_215, true, this);
        }
        if (this.filtered.isEmpty()) {
            graphics.drawString(this.font, "No skills", this.leftPos + 10, this.topPos + 48, 16_777_215, false);
        }

        // This same 20 by 20 rectangle is the skill action area in renderTooltip and mouseClicked.
        // The highlight is taken from the texture just below the panel, at v 140.
        if (mouseX >= this.leftPos + 162 && mouseX < this.leftPos + 182
                && mouseY >= this.topPos + 116 && mouseY < this.topPos + 136 && this.selectedEntry != null) {
            graphics.blit(BACKGROUND, this.leftPos + 162, this.topPos + 116, 0, this.imageHeight, 20, 20);
        }
    }

    private void renderScrollBar(GuiGraphics graphics, int mouseX, int mouseY) {
        boolean active = this.filtered.size() > VISIBLE_ROWS;
        int height = 13;
        int y = this.topPos + SCROLL_Y;
        // For example, scrollOffset 0.5 puts the thumb 39 pixels down the track.
        int yOffset = (int) (y + (SCROLL_TOTAL - height) * this.scrollOffset);
        int x = this.leftPos + SCROLL_X;
        // The thumb is always drawn, but it only highlights when there are more than seven
        // entries.
        boolean hovered = active && RenderHelper.mouseOver(mouseX, mouseY, x, x + 10, yOffset, yOffset + height);
        graphics.blit(SCROLL_BAR, x, yOffset, 0.0f, hovered ? height : 0, 10, height, 10, height * 2);
    }

    private void renderSelectedSkill(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.selectedEntry == null) {
            graphics.drawString(this.font,
                    menu.getKind() == MitamaFaithSkill.MitamaMenuKind.CREATE ? "Select creation" : "Select skill",
                    this.leftPos + DETAIL_X, this.topPos + 48, 10_790_052, false);
            return;
        }

        // The registry is looked up every frame. An unknown id gives the fallback icon and shows
        // the id text as the description.
        ManasSkill skill = this.skillFromEntry(this.selectedEntry);
        ResourceLocation icon = this.iconFor(skill);
        graphics.blit(icon, this.leftPos + 156, this.topPos + 6, 0.0f, 0.0f, 32, 32, 32, 32);

        Component description = skill == null ? Component.literal(this.selectedEntry.id().toString())
                : skill.getSkillDescription();
        List<FormattedCharSequence> sequences = this.font.split(description, DETAIL_W);
        int descriptionStart = Mth.clamp(textStartIndex, 0, Math.max(0, sequences.size() - 7));
        int descriptionEnd = Math.min(descriptionStart + 7, sequences.size());
        this.textStartIndex = descriptionStart;
        boolean hoveringDescription = RenderHelper.mouseOver(mouseX, mouseY,
                this.leftPos + DETAIL_X, this.leftPos + DETAIL_X + DETAIL_W,
                this.topPos + DETAIL_Y, this.topPos + DETAIL_Y + DETAIL_H);

        RenderHelper.drawScrollableTextInAreaSetHighlight(graphics, this.font, sequences,
                this.leftPos + DETAIL_X, this.topPos + DETAIL_Y, DETAIL_W, DETAIL_H, 0,
                descriptionStart, descriptionEnd, hoveringDescription, 8_750_469, 863_042);

        // Strict bounds around the 32-pixel icon. The tooltip shows the name with the id in grey
        // underneath.
        if (mouseX > this.leftPos + 156 && mouseX < this.leftPos + 188
                && mouseY > this.topPos + 6 && mouseY < this.topPos + 38) {
            MutableComponent hover = this.getSkillName(skill).copy().append("\n")
                    .append(Component.literal(this.selectedEntry.id().toString()).withColor(0x555555));
            this.setTooltipForNextRenderPass(hover);
        }
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int x, int y) {
        if (x >= this.leftPos + 162 && x < this.leftPos + 182
                && y >= this.topPos + 116 && y < this.topPos + 136 && this.selectedEntry != null) {
            graphics.renderTooltip(this.font, Component.literal(skillActionLabel()), x, y);
        }
    }

    private String skillActionLabel() {
        return switch (menu.getKind()) {
            case CREATE -> "Create";
            case GIFT -> "Bestow";
            case DONATE -> "Take";
        };
    }

    private String statActionLabel() {
        return menu.getKind() == MitamaFaithSkill.MitamaMenuKind.GIFT ? "Give" : "Take";
    }

    /**
     * Returns null for a null entry, and may return null when the id is not in the registry.
     */
    @Nullable
    private ManasSkill skillFromEntry(MitamaFaithSkill.MitamaOfferingEntry entry) {
        if (entry == null) return null;
        return SkillAPI.getSkillRegistry().get(entry.id());
    }

    private ResourceLocation iconFor(@Nullable ManasSkill skill) {
        if (skill instanceof TensuraSkill tensuraSkill && tensuraSkill.getSkillIcon() != null) {
            return tensuraSkill.getSkillIcon();
        }
        return FALLBACK_ICON;
    }

    /**
     * Falls back to the entry's own name when there is no skill or the skill has no name, and to a
     * translatable placeholder when nothing is selected. A Tensura skill's colored name is used
     * when it has one.
     */
    private MutableComponent getSkillName(@Nullable ManasSkill skill) {
        if (skill == null || skill.getName() == null) {
            return selectedEntry == null ? Component.translatable("tensura.skill.empty")
                    : Component.literal(selectedEntry.name());
        }
        if (skill instanceof TensuraSkill tensuraSkill && tensuraSkill.getColoredName() != null) {
            return tensuraSkill.getColoredName();
        }
        return skill.getName();
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        if (clickedScrollBar(x, y)) return true;

        if (x >= this.leftPos + 162 && x < this.leftPos + 182
                && y >= this.topPos + 116 && y < this.topPos + 136 && this.selectedEntry != null) {
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
            sendSkill();
            return true;
        }

        int lastDisplayed = Math.min(listStartIndex + VISIBLE_ROWS, this.filtered.size());
        for (int i = listStartIndex; i < lastDisplayed; i++) {
            int bx = this.leftPos + LIST_X;
            int by = this.topPos + LIST_Y + (i - listStartIndex) * ROW_H;
            if (x >= bx && y >= by && x < bx + ROW_W && y < by + ROW_H) {
                this.selectedEntry = this.filtered.get(i);
                // A new selection shows its description from the first line.
                this.textStartIndex = 0;
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
                return true;
            }
        }

        // Clicking elsewhere unfocuses the fields, so later keys go back to the screen instead of
        // the text.
        if (!this.searchField.isHovered()) this.searchField.setFocused(false);
        if (!this.amountField.isHovered()) this.amountField.setFocused(false);
        return super.mouseClicked(x, y, button);
    }

    /**
     * Does nothing while seven or fewer entries fit. Clicking the thumb only starts a drag;
     * clicking elsewhere on the track also jumps there.
     */
    private boolean clickedScrollBar(double mouseX, double mouseY) {
        if (this.filtered.size() <= VISIBLE_ROWS) return false;
        int x = this.leftPos + SCROLL_X;
        int y = this.topPos + SCROLL_Y;
        int height = 13;
        int yOffset = (int) (y + (SCROLL_TOTAL - height) * this.scrollOffset);
        if (mouseX >= x && mouseX < x + 10 && mouseY >= yOffset && mouseY < yOffset + height) {
            this.scrolling = true;
            return true;
        }
        if (mouseX >= x && mouseX < x + 10 && mouseY >= y && mouseY < y + SCROLL_TOTAL) {
            this.scrolling = true;
            // Subtracting 6.5, half the thumb height, centres the thumb on the pointer. For
            // example, a click 45 pixels down gives 38.5 / 78 = 0.494; with 17 entries that is
            // 0.494 × 10 + 0.5, which truncates to start row 4.
            this.scrollOffset = (float) ((mouseY - y - 6.5) / (SCROLL_TOTAL - height));
            this.scrollOffset = Mth.clamp(this.scrollOffset, 0.0f, 1.0f);
            this.listStartIndex = (int) ((this.scrollOffset * (this.filtered.size() - VISIBLE_ROWS)) + 0.5f);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // The description area is y 43 to 109. Scrolling there moves the text one line per notch,
        // and a downward notch (negative deltaY) raises the index; anywhere else it scrolls the
        // list.
        if (RenderHelper.mouseOver(mouseX, mouseY,
                this.leftPos + DETAIL_X, this.leftPos + DETAIL_X + DETAIL_W,
                this.topPos + 43, this.topPos + 109)) {
            this.textStartIndex = Math.max(this.textStartIndex + (int) -deltaY, 0);
        } else {
            this.scrolledScrollBar(deltaY);
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    /**
     * A positive delta (wheel up) moves toward the top, one row per whole unit, and the thumb
     * moves by delta divided by the hidden rows. The int cast truncates, so a delta of 1.5 moves
     * one row. With 17 entries, one notch down adds 0.1 to scrollOffset and 1 to listStartIndex.
     */
    private void scrolledScrollBar(double delta) {
        if (this.filtered.size() > VISIBLE_ROWS) {
            int offscreen = this.filtered.size() - VISIBLE_ROWS;
            float step = (float) delta / (float) offscreen;
            this.scrollOffset = Mth.clamp(this.scrollOffset - step, 0.0f, 1.0f);
            this.listStartIndex = Mth.clamp(this.listStartIndex - (int) delta, 0, offscreen);
        } else {
            this.scrollOffset = 0.0f;
            this.listStartIndex = 0;
        }
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.scrolling && this.filtered.size() > VISIBLE_ROWS) {
            int y = this.topPos + SCROLL_Y;
            int height = 13;
            this.scrollOffset = (float) ((mouseY - y - 6.5) / (SCROLL_TOTAL - height));
            this.scrollOffset = Mth.clamp(this.scrollOffset, 0.0f, 1.0f);
            this.listStartIndex = (int) ((this.scrollOffset * (this.filtered.size() - VISIBLE_ROWS)) + 0.5f);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Ending any button press ends a drag.
        this.scrolling = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (this.searchField.keyPressed(keyCode, scanCode, modifiers)) return true;
        if (this.searchField.isFocused() && this.searchField.isVisible() && keyCode != 256) return true;
        if (this.amountField.visible && this.amountField.keyPressed(keyCode, scanCode, modifiers)) return true;
        if (this.amountField.visible && this.amountField.isFocused() && this.amountField.isVisible() && keyCode != 256) return true;
        return (this.minecraft != null && this.minecraft.options.keySwapOffhand.matches(keyCode, scanCode))
                || super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (this.searchField.charTyped(codePoint, modifiers)) return true;
        if (this.amountField.visible && this.amountField.isFocused()) {
            return Character.isDigit(codePoint) && this.amountField.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background, widgets and labels. The action tooltip is drawn
        // afterwards so it sits on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }
}
