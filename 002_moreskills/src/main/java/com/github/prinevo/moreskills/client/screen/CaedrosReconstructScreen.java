/*
 * Fills the shared layout hooks to list devoured skill ids with their price in a chosen currency.
 * Clicking an affordable row sends BUY_BACK_GUILT or BUY_BACK_EP with the skill id. A static flag
 * holds the currency choice, and two left buttons toggle it. Each toggle then rebuilds the widgets
 * so that row labels, colours and active state are worked out again. Costs and balances come from
 * the menu, looked up by row index.
 */
package com.github.prinevo.moreskills.client.screen;

import com.github.prinevo.moreskills.menu.CaedrosReconstructMenu;
import com.github.prinevo.moreskills.net.CaedrosMenuActionPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

/**
 * Reconstructs skills Caedros devoured, paid with Guilt or EP. The left buttons
 * pick the currency; each row shows the skill's cost in it and is disabled when
 * the balance does not cover that cost.
 */
public class CaedrosReconstructScreen extends CaedrosTensuraScreen<CaedrosReconstructMenu> {

    /**
     * Static, so the choice is shared by every instance and is kept when the screen is closed and
     * reopened. It starts as Guilt.
     */
    private static boolean useEp;

    public CaedrosReconstructScreen(CaedrosReconstructMenu menu, Inventory inv, Component title) {
        super(menu, inv, Component.literal("Caedros - Reconstruct"));
    }

    @Override
    protected int tab() {
        return 1;
    }

    @Override
    protected int rowCount() {
        return menu.entries().size();
    }

    @Override
    protected Component leftTitle() {
        return Component.literal("Payment");
    }

    @Override
    protected Component listTitle() {
        return Component.literal("Devoured Skills");
    }

    @Override
    protected Component emptyList() {
        return Component.literal("Nothing has been devoured");
    }

    @Override
    protected Component listSubtitle() {
        return Component.literal("Click a skill to reconstruct it with " + (useEp ? "EP" : "Guilt"));
    }

    private double cost(int index) {
        // The index must be a valid row of menu.entries().
        return useEp ? menu.epCost(index) : menu.guiltCost(index);
    }

    private double balance() {
        return useEp ? menu.ep() : menu.guilt();
    }

    @Override
    protected void buildLeft(int x, int y, int w, int bottom) {
        int half = (w - 4) / 2;
        addRenderableWidget(new TensuraButton(x, y, half, 20,
                Component.literal("Guilt"), () -> !useEp, () -> { useEp = false; rebuildWidgets(); }));
        addRenderableWidget(new TensuraButton(x + w - half, y, half, 20,
                Component.literal("EP"), () -> useEp, () -> { useEp = true; rebuildWidgets(); }));
    }

    @Override
    protected void buildRow(int index, int x, int y, int w) {
        String id = menu.entries().get(index);
        // Equal amounts are affordable. A balance of 50 covers a cost of 50, but a cost of 50.5
        // makes the row red and inactive.
        boolean afford = balance() >= cost(index);
        SkillRow row = new SkillRow(x, y, w, id,
                Component.literal(compact(cost(index)) + (useEp ? " EP" : " Guilt")),
                afford ? 0xFFA0A0A0 : 0xFFFF5555,
                () -> false,
                () -> send(useEp ? CaedrosMenuActionPayload.Action.BUY_BACK_EP
                        : CaedrosMenuActionPayload.Action.BUY_BACK_GUILT, id));
        row.active = afford;
        addRenderableWidget(row);
    }

    @Override
    protected void renderLeft(GuiGraphics g, int x, int y, int w, int bottom, int mx, int my) {
        g.drawString(font, "Paying with " + (useEp ? "EP" : "Guilt"),
                leftX + 8, bodyY + 19, 0xFF55FF55);
        // Starts 30 px down, leaving room below the 20 px currency buttons at y.
        int ty = y + 30;
        g.drawString(font, "Guilt", x, ty, !useEp ? 0xFFFFFFFF : 0xFFA0A0A0);
        // Right-aligned by moving the start left by the text's rendered width.
        g.drawString(font, compact(menu.guilt()),
                x + w - font.width(compact(menu.guilt())), ty, !useEp ? 0xFFFFFFFF : 0xFFA0A0A0);
        ty += 12;
        g.drawString(font, "EP", x, ty, useEp ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.drawString(font, compact(menu.ep()),
                x + w - font.width(compact(menu.ep())), ty, useEp ? 0xFFFFFFFF : 0xFFA0A0A0);

        ty += 20;
        Component note = Component.literal(
                "Skills Caedros devoured can be rebuilt with Guilt or EP. Costs show beside each skill.");
        for (FormattedCharSequence line : font.split(note, w)) {
            // Stops drawing lines that would come within 10 px of the panel bottom.
            if (ty > bottom - 10) break;
            g.drawString(font, line, x, ty, 0xFF707070);
            ty += 10;
        }
    }
}
