// Stand-in for Minecraft's Frustum (net.minecraft.client.renderer.culling): everything is visible.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    public boolean isVisible(AABB box) { return true; }
}
