// Stand-in for Minecraft's EntityRenderDispatcher (net.minecraft.client.renderer.entity): rendering an entity does nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    public Camera camera;

    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
                                          PoseStack poseStack, MultiBufferSource buffer, int packedLight) {}
    public void setRenderShadow(boolean renderShadow) {}
    public double distanceToSqr(Entity entity) { return camera == null ? 0 : camera.getPosition().distanceToSqr(entity.position()); }
}
