// Stand-in for Minecraft's FogRenderer (net.minecraft.client.renderer): only the fog modes.
package net.minecraft.client.renderer;

public class FogRenderer {
    public enum FogMode {
        FOG_SKY, FOG_TERRAIN
    }
}
