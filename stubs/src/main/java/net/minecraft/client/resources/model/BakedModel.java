// Stand-in for Minecraft's BakedModel (net.minecraft.client.resources.model): a model with no quads.
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import java.util.List;

public interface BakedModel {
    BakedModel EMPTY = new BakedModel() {};

    /**
     * Defaults to no quads; in Minecraft getQuads is abstract, so each model supplies its own.
     */
    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) { return List.of(); }
    default boolean isCustomRenderer() { return false; }
    default BakedModel applyTransform(ItemDisplayContext context, PoseStack poseStack, boolean leftHand) { return this; }
    default List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) { return List.of(this); }
}
