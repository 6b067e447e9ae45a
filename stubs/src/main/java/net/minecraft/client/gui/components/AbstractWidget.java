// Stand-in for Minecraft's AbstractWidget (net.minecraft.client.gui.components): keeps position, size, message, active/visible
// and focus; a left click inside an active, visible widget calls onClick. Drawing is left to renderWidget (no-op here).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;
    protected boolean isHovered;
    public boolean active = true;
    public boolean visible = true;
    protected float alpha = 1.0F;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        // Minecraft also requires the point to lie inside the current scissor
        // (GuiGraphics.containsPointInScissor); here only the widget's bounds count.
        isHovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        renderWidget(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
    protected abstract void updateWidgetNarration(NarrationElementOutput output);

    protected void defaultButtonNarrationText(NarrationElementOutput output) {
        output.add(NarrationElementOutput.NarratedElementType.TITLE, getMessage());
    }

    public void onClick(double mouseX, double mouseY) {}
    public void onRelease(double mouseX, double mouseY) {}
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {}

    protected boolean isValidClickButton(int button) { return button == 0; }
    protected boolean clicked(double mouseX, double mouseY) { return active && visible && isMouseOver(mouseX, mouseY); }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (active && visible && isValidClickButton(button) && clicked(mouseX, mouseY)) {
            // No click sound plays here; Minecraft plays the button sound before onClick.
            onClick(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (isValidClickButton(button)) { onRelease(mouseX, mouseY); return true; }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isValidClickButton(button)) { onDrag(mouseX, mouseY, dragX, dragY); return true; }
        return false;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return active && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public boolean isHovered() { return isHovered; }
    public boolean isHoveredOrFocused() { return isHovered || focused; }
    public boolean isActive() { return visible && active; }
    @Override public void setFocused(boolean focused) { this.focused = focused; }
    @Override public boolean isFocused() { return focused; }

    public int getX() { return x; }
    public int getY() { return y; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public void setPosition(int x, int y) { this.x = x; this.y = y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setWidth(int width) { this.width = width; }
    public void setHeight(int height) { this.height = height; }
    public void setSize(int width, int height) { this.width = width; this.height = height; }
    public int getRight() { return x + width; }
    public int getBottom() { return y + height; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
}
