// Stand-in for Minecraft's ItemRenderer (net.minecraft.client.renderer.entity): models are empty; rendering does nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    /**
     * Always the empty model; Minecraft resolves the stack's baked model with its overrides.
     */
    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) { return BakedModel.EMPTY; }
    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poseStack, MultiBufferSource buffer,
                       int packedLight, int packedOverlay, BakedModel model) {}
    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay, PoseStack poseStack,
                             MultiBufferSource buffer, Level level, int seed) {}
}
