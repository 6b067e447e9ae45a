/*
 * Fills the hooks of a shared Caedros screen layout with four aspect buttons on the left and, on
 * the right, a list of skill ids read from the menu that can be locked for Control. Clicking an
 * aspect sends SET_ASPECT with its id, or CLEAR_ASPECT if it is already active. Clicking a row
 * sends LOCK_SKILL, or CLEAR_LOCK if that row is the current lock. Every widget captures the
 * menu's aspect and lock when it is built, so the buttons reflect state only as of the last build.
 * renderLeft and tooltip read the buttons stored by buildLeft to show lore for the hovered or
 * active aspect.
 */
package com.github.prinevo.moreskills.client.screen;

import com.github.prinevo.moreskills.menu.CaedrosAspectMenu;
import com.github.prinevo.moreskills.net.CaedrosMenuActionPayload;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

/**
 * Aspect screen: pick one of the four aspects on the left and lock a Unique or
 * Ultimate skill for Control from the list. Fang form allows the first two
 * aspects, Serpent form the last two.
 */
public class CaedrosAspectScreen extends CaedrosTensuraScreen<CaedrosAspectMenu> {

    /**
     * These three arrays run in parallel and are indexed by aspect ordinal 0-3, the same value
     * currentAspectOrdinal reports, so reordering one without the others mismatches ids, names and
     * lore.
     */
    private static final String[] IDS = {"control", "famine", "war", "death"};
    private static final String[] NAMES = {"Control", "Famine", "War", "Death"};
    private static final String[] LORE = {
            "Those far beneath your EP are seized, and the locked skill is sealed.",
            "The world starves; those you strike wither under stacking hunger.",
            "The conquered feed you EP, and your blows carry your magicules.",
            "Death refuses you: Caedros drags you back from it."
    };

    /**
     * Filled by buildLeft; renderLeft and tooltip skip null slots, so they work before the first
     * build.
     */
    private final TensuraButton[] aspectButtons = new TensuraButton[4];

    public CaedrosAspectScreen(CaedrosAspectMenu menu, Inventory inv, Component title) {
        // The title passed in is ignored in favour of a fixed one.
        super(menu, inv, Component.literal("Caedros - Aspects"));
    }

    @Override
    protected int tab() {
        return 0;
    }

    @Override
    protected int rowCount() {
        return menu.entries().size();
    }

    @Override
    protected Component leftTitle() {
        return Component.literal("Aspect");
    }

    @Override
    protected Component listTitle() {
        return Component.literal("Control Lock");
    }

    @Override
    protected Component emptyList() {
        return Component.literal("No Unique or Ultimate skill to lock");
    }

    @Override
    protected Component listSubtitle() {
        // An empty lock string means no skill is locked.
        return menu.lock().isEmpty() ? Component.literal("No skill locked")
                : Component.literal("Locked: ").append(skillName(menu.lock()));
    }

    /** Fang-only aspects are 0-1; Serpent-only aspects are 2-3. */
    private boolean allowed(int aspect) {
        // Only form 2 counts as Serpent, and every other form value is treated as Fang. For
        // example, form 1 with aspect 3 gives false, and form 2 with aspect 3 gives true.
        boolean serpent = menu.form() == 2;
        return serpent ? aspect >= 2 : aspect < 2;
    }

    @Override
    protected void buildLeft(int x, int y, int w, int bottom) {
        // This is a snapshot shared by every click handler. If Famine (1) is active, clicking
        // Famine sends CLEAR_ASPECT and clicking War sends SET_ASPECT "war".
        final int current = menu.currentAspectOrdinal();
        for (int i = 0; i < IDS.length; i++) {
            final int aspect = i;
            // Buttons are 20 px high and 24 px apart, so the four take 96 px; renderLeft relies on
            // that height to place the lore below them.
            TensuraButton b = new TensuraButton(x, y + i * 24, w, 20,
                    Component.literal(NAMES[i]),
                    () -> aspect == current,
                    () -> {
                        if (aspect == current) {
                            send(CaedrosMenuActionPayload.Action.CLEAR_ASPECT, "");
                        } else {
                            send(CaedrosMenuActionPayload.Action.SET_ASPECT, IDS[aspect]);
                        }
                    });
            // Disallowed aspects are still built and stored, so they keep their place in the
            // column and in aspectButtons.
            b.active = allowed(aspect);
            aspectButtons[i] = addRenderableWidget(b);
        }

        // Two buttons share the width with a 4 px gap. For w = 100, half is 48 and the second
        // starts at x + 52.
        int half = (w - 4) / 2;
        TensuraButton release = new TensuraButton(x, bottom - 20, half, 20,
                Component.literal("Release"), () -> false,
                () -> send(CaedrosMenuActionPayload.Action.CLEAR_ASPECT, ""));
        // An ordinal below zero means no aspect is active.
        release.active = current >= 0;
        addRenderableWidget(release);
        TensuraButton clear = new TensuraButton(x + w - half, bottom - 20, half, 20,
                Component.literal("Clear Lock"), () -> false,
                () -> send(CaedrosMenuActionPayload.Action.CLEAR_LOCK, ""));
        clear.active = !menu.lock().isEmpty();
        addRenderableWidget(clear);
    }

    @Override
    protected void buildRow(int index, int x, int y, int w) {
        final String id = menu.entries().get(index);
        // Fixed at build time, which decides both the label and whether a click locks or clears.
        final boolean locked = id.equals(menu.lock());
        addRenderableWidget(new SkillRow(x, y, w, id,
                locked ? Component.literal("Locked") : null,
                0xFF55FF55,
                () -> locked,
                () -> {
                    if (locked) {
                        send(CaedrosMenuActionPayload.Action.CLEAR_LOCK, "");
                    } else {
                        send(CaedrosMenuActionPayload.Action.LOCK_SKILL, id);
                    }
                }));
    }

    @Override
    protected void renderLeft(GuiGraphics g, int x, int y, int w, int bottom, int mx, int my) {
        int current = menu.currentAspectOrdinal();
        // The bounds check keeps an out-of-range ordinal from indexing past NAMES.
        g.drawString(font, Component.literal(current >= 0 && current < NAMES.length
                        ? "Active: " + NAMES[current] : "Active: none"),
                leftX + 8, bodyY + 19, current >= 0 ? 0xFF55FF55 : 0xFFA0A0A0);
        // A hovered button overrides the active aspect for the lore panel; with no aspect active
        // and nothing hovered, nothing more is drawn.
        int shown = current;
        for (int i = 0; i < aspectButtons.length; i++) {
            if (aspectButtons[i] != null && aspectButtons[i].isHovered()) shown = i;
        }
        if (shown < 0) return;
        // 96 is the height of the four aspect rows, plus a 6 px gap.
        int ty = y + 96 + 6;
        g.drawString(font, NAMES[shown], x, ty, allowed(shown) ? 0xFFFFFFFF : 0xFFA0A0A0);
        ty += 12;
        for (FormattedCharSequence line : font.split(Component.literal(LORE[shown]), w)) {
            // Stops 34 px above the bottom so the lore stays clear of the Release and Clear Lock
            // buttons placed at bottom - 20.
            if (ty > bottom - 34) break;
            g.drawString(font, line, x, ty, 0xFFA0A0A0);
            ty += 10;
        }
        // The form hint is drawn only if the lore left room for it.
        if (!allowed(shown) && ty <= bottom - 34) {
            g.drawString(font, shown < 2 ? "Fang form only" : "Serpent form only",
                    x, ty + 2, 0xFFFF5555);
        }
    }

    @Override
    protected List<Component> tooltip(int mx, int my) {
        for (int i = 0; i < aspectButtons.length; i++) {
            if (aspectButtons[i] != null && aspectButtons[i].isMouseOver(mx, my)) {
                java.util.ArrayList<Component> lines = new java.util.ArrayList<>();
                lines.add(Component.literal(NAMES[i]).withStyle(net.minecraft.ChatFormatting.WHITE));
                lines.add(Component.literal(LORE[i]).withStyle(net.minecraft.ChatFormatting.GRAY));
                if (!allowed(i)) {
                    lines.add(Component.literal(i < 2 ? "Fang form only" : "Serpent form only")
                            .withStyle(net.minecraft.ChatFormatting.RED));
                }
                return lines;
            }
        }
        // Returns null when no aspect button is under the cursor.
        return null;
    }
}
