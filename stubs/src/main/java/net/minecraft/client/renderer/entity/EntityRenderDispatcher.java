// Stand-in for Minecraft's EntityRenderDispatcher (net.minecraft.client.renderer.entity): holds a renderer per entity type (made
// from the registered providers, as a resource reload makes them) and the two player renderers (by skin model); render moves
// the pose to the entity and runs its renderer, shouldRender asks the renderer (an entity without one is not drawn).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class EntityRenderDispatcher {
    public Camera camera;
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();
    private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = new EnumMap<>(PlayerSkin.Model.class);

    /** Makes each type's renderer from its provider, and the player renderers. */
    public void createRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers, EntityRendererProvider.Context context) {
        renderers.clear();
        providers.forEach((type, provider) -> renderers.put(type, provider.create(context)));
        playerRenderers.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        playerRenderers.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
    }

    public Map<EntityType<?>, EntityRenderer<?>> getRenderers() { return renderers; }
    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> getSkinMap() { return playerRenderers; }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) return (EntityRenderer<? super T>) playerRenderers.get(player.getSkin().model());
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public void prepare(Camera camera) { this.camera = camera; }

    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        return renderer == null ? 0 : renderer.getPackedLightCoords(entity, partialTick);
    }

    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        return renderer != null && renderer.shouldRender(entity, frustum, camX, camY, camZ);
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
                                          PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return;
        Vec3 offset = renderer.getRenderOffset(entity, partialTick);
        poseStack.pushPose();
        poseStack.translate(x + offset.x, y + offset.y, z + offset.z);
        // Only the entity's renderer runs here; Minecraft's render also draws the shadow, flames
        // and debug hitbox around this call.
        renderer.render(entity, rotationYaw, partialTick, poseStack, buffer, packedLight);
        poseStack.popPose();
    }

    /**
     * Ignored in this stub; Minecraft keeps the flag and skips shadows in render when it is false.
     */
    public void setRenderShadow(boolean renderShadow) {}
    public double distanceToSqr(Entity entity) { return camera == null ? 0 : camera.getPosition().distanceToSqr(entity.position()); }
}
