// Stand-in for Minecraft's Window (com.mojang.blaze3d.platform): a fixed-size window with GUI scale 2; no GLFW window (handle 0).
package com.mojang.blaze3d.platform;

public class Window {
    private int width;
    private int height;
    private double guiScale = 2;

    public Window(int width, int height) { this.width = width; this.height = height; }

    public long getWindow() { return 0L; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    /**
     * Gives the same size as getWidth, where Minecraft keeps window size apart from framebuffer
     * size.
     */
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public void setGuiScale(double guiScale) { this.guiScale = guiScale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
    public void setSize(int width, int height) { this.width = width; this.height = height; }
}
