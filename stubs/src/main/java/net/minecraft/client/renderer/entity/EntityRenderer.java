// Stand-in for Minecraft's EntityRenderer (net.minecraft.client.renderer.entity): keeps shadow settings; render draws nothing;
// an entity is in view when its box (grown by half a block) is inside the frustum, or it opts out of culling.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    /**
     * Skips Minecraft's distance check and leash handling, so only the culling flag and the
     * frustum decide.
     */
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return entity.noCulling || frustum.isVisible(entity.getBoundingBox().inflate(0.5));
    }

    public Vec3 getRenderOffset(T entity, float partialTick) { return Vec3.ZERO; }

    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {}

    public abstract ResourceLocation getTextureLocation(T entity);

    protected int getBlockLightLevel(T entity, BlockPos pos) { return 0; }
    protected int getSkyLightLevel(T entity, BlockPos pos) { return 15; }
    /**
     * Reads no level: block light 0 and sky light 15 give 15 << 20 = 15728640, where Minecraft
     * probes the entity's own position.
     */
    public final int getPackedLightCoords(T entity, float partialTick) {
        return getSkyLightLevel(entity, BlockPos.ZERO) << 20 | getBlockLightLevel(entity, BlockPos.ZERO) << 4;
    }

    public Font getFont() { return font; }
    public EntityRenderDispatcher getDispatcher() { return entityRenderDispatcher; }
}
