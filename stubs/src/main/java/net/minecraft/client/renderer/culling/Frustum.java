// Stand-in for Minecraft's Frustum (net.minecraft.client.renderer.culling): what the camera sees, from its view and projection
// matrices (JOML's frustum test on boxes taken relative to the camera position set by prepare); made with no matrices,
// everything is visible.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
    private final FrustumIntersection intersection;
    private double camX, camY, camZ;

    public Frustum() { this.intersection = null; }

    public Frustum(Matrix4f view, Matrix4f projection) { this.intersection = new FrustumIntersection(new Matrix4f(projection).mul(view)); }

    public void prepare(double camX, double camY, double camZ) { this.camX = camX; this.camY = camY; this.camZ = camZ; }

    public boolean isVisible(AABB box) {
        return intersection == null || intersection.testAab((float) (box.minX - camX), (float) (box.minY - camY), (float) (box.minZ - camZ),
                (float) (box.maxX - camX), (float) (box.maxY - camY), (float) (box.maxZ - camZ));
    }
}
