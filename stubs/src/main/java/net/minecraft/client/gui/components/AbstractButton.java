// Stand-in for Minecraft's AbstractButton (net.minecraft.client.gui.components): a click or Enter/Space runs onPress.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    public abstract void onPress();

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void onClick(double mouseX, double mouseY) { onPress(); }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !visible) return false;
        // Unlike Minecraft, no click sound plays before onPress.
        if (keyCode == 257 || keyCode == 32 || keyCode == 335) { onPress(); return true; }
        return false;
    }
}
