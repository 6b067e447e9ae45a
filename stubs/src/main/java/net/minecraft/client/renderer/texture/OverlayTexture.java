// Stand-in for Minecraft's OverlayTexture (net.minecraft.client.renderer.texture): packed overlay coordinates.
package net.minecraft.client.renderer.texture;

/**
 * Unlike Minecraft's OverlayTexture, which also owns and sets up the overlay texture, this stub
 * keeps only the packing constants and helpers.
 */
public class OverlayTexture {
    public static final int NO_WHITE_U = 0;
    public static final int RED_OVERLAY_V = 3;
    public static final int WHITE_OVERLAY_V = 10;
    public static final int NO_OVERLAY = pack(0, 10);

    public static int u(float value) { return (int) (value * 15.0F); }
    public static int v(boolean hurt) { return hurt ? 3 : 10; }
    public static int pack(int u, int v) { return u | v << 16; }
    public static int pack(float u, boolean hurt) { return pack(u(u), v(hurt)); }
}
