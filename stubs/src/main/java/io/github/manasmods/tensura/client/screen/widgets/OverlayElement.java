// Stand-in for Tensura's OverlayElement (io.github.manasmods.tensura.client.screen.widgets): one HUD element's position,
// size, scale and visibility (kept as set; nothing is drawn).
package io.github.manasmods.tensura.client.screen.widgets;

public class OverlayElement {
    private float posX, posY, width, height, scale = 1.0F;
    private boolean shouldRender = true;

    public OverlayElement(float posX, float posY, float width, float height) { this.posX = posX; this.posY = posY; this.width = width; this.height = height; }

    public float getPosX() { return posX; }
    public void setPosX(float posX) { this.posX = posX; }
    public float getPosY() { return posY; }
    public void setPosY(float posY) { this.posY = posY; }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public float getHeight() { return height; }
    public void setHeight(float height) { this.height = height; }
    public float getScale() { return scale; }
    public void setScale(float scale) { this.scale = scale; }
    public float getBottom() { return posY + height; }
    public boolean isShouldRender() { return shouldRender; }
    public void setShouldRender(boolean shouldRender) { this.shouldRender = shouldRender; }
}
