// Stand-in for Minecraft's GuiComponent (net.minecraft.client.gui), the pre-1.20 drawing base class: draws nothing.
package net.minecraft.client.gui;

public class GuiComponent {
}
