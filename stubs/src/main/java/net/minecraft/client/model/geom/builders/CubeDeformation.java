// Stand-in for Minecraft's CubeDeformation (net.minecraft.client.model.geom.builders): a cube's grow amounts.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    public static final CubeDeformation NONE = new CubeDeformation(0.0F);
    public final float growX;
    public final float growY;
    public final float growZ;

    public CubeDeformation(float grow) { this(grow, grow, grow); }
    public CubeDeformation(float growX, float growY, float growZ) { this.growX = growX; this.growY = growY; this.growZ = growZ; }
}
