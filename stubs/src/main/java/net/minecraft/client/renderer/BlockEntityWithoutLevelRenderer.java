// Stand-in for Minecraft's BlockEntityWithoutLevelRenderer (net.minecraft.client.renderer): item special renderer; renders nothing.
package net.minecraft.client.renderer;

public class BlockEntityWithoutLevelRenderer {
}
