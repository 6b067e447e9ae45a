/*
 * Lists up to six skill entries from the menu, each with a Guilt and an EP button that send
 * BUY_BACK_GUILT or BUY_BACK_EP with that entry's string to the server, and shows the player's
 * guilt and EP totals. The buttons are built once in init from the entries present at that moment,
 * while render reads the entries every frame, so the text rows follow the menu but the buttons
 * stay as built until the screen is initialised again.
 */
package com.github.prinevo.moreskills.client.screen;

import com.github.prinevo.moreskills.menu.CaedrosReconstructMenu;
import com.github.prinevo.moreskills.net.CaedrosMenuActionPayload;

import dev.architectury.networking.NetworkManager;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class CaedrosReconstructScreen extends AbstractContainerScreen<CaedrosReconstructMenu> {

    public CaedrosReconstructScreen(CaedrosReconstructMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 300;
        this.imageHeight = 220;
        // Moves the inventory label out of view. The title label keeps its default place.
        this.inventoryLabelY = 10_000;
    }

    @Override
    protected void init() {
        super.init();
        int left = this.leftPos;
        int top = this.topPos;

        int y = top + 42;
        // Caps the list at six rows, matching the six text rows drawn in render. Button rows start
        // at top+42 and step by 24.
        for (int i = 0; i < this.menu.entries().size() && i < 6; i++) {
            // Captured per row, so each pair of buttons sends its own entry.
            String entry = this.menu.entries().get(i);
            addRenderableWidget(Button.builder(Component.literal("Guilt"),
                            btn -> send(CaedrosMenuActionPayload.Action.BUY_BACK_GUILT, entry))
                    .bounds(left + 170, y, 50, 20)
                    .build());
            addRenderableWidget(Button.builder(Component.literal("EP"),
                            btn -> send(CaedrosMenuActionPayload.Action.BUY_BACK_EP, entry))
                    .bounds(left + 226, y, 40, 20)
                    .build());
            y += 24;
        }
    }

    private void send(CaedrosMenuActionPayload.Action action, String value) {
        NetworkManager.sendToServer(new CaedrosMenuActionPayload(action, value));
    }

    /**
     * Left empty, so no background panel is drawn behind the widgets.
     */
    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        int left = this.leftPos;
        int top = this.topPos;
        guiGraphics.drawString(this.font, this.title, left + 8, top + 6, 0xFFFFFF, false);
        // The cast to long drops any fractional part, so 12.9 shows as 12.
        guiGraphics.drawString(this.font, "Guilt: " + (long)this.menu.guilt(), left + 8, top + 18, 0xAA4444, false);
        guiGraphics.drawString(this.font, "EP: " + (long)this.menu.ep(), left + 8, top + 30, 0x44FFFF, false);
        guiGraphics.drawString(this.font, "Eaten skills", left + 8, top + 42, 0xAAAAAA, false);

        // The first name is drawn at top+54, then every 24 pixels, in step with the button rows.
        int y = top + 48;
        for (int i = 0; i < this.menu.entries().size() && i < 6; i++) {
            guiGraphics.drawString(this.font, this.menu.entries().get(i), left + 8, y + 6, 0xE0E0E0, false);
            y += 24;
        }

        // Drawn last, so tooltips appear above the list text.
        renderTooltip(guiGraphics, mouseX, mouseY);
    }
}
