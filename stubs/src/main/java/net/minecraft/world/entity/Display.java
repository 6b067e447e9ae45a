// Stand-in for Minecraft's Display entities (net.minecraft.world.entity): plain entities with no rendering; the private
// setters keep what they are given (transformation, interpolation, view range, brightness, block state).
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.util.Brightness;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Display extends Entity {
    private Transformation transformation;
    private int transformationInterpolationDuration, transformationInterpolationDelay, posRotInterpolationDuration;
    private float viewRange = 1F;
    private Brightness brightnessOverride;

    public Display(EntityType<?> type, Level level) { super(type, level); }

    /**
     * These plain fields are never read here; Minecraft writes them to synched entity data for
     * clients.
     */
    private void setTransformation(Transformation t) { transformation = t; }
    private void setTransformationInterpolationDuration(int d) { transformationInterpolationDuration = d; }
    private void setTransformationInterpolationDelay(int d) { transformationInterpolationDelay = d; }
    private void setPosRotInterpolationDuration(int d) { posRotInterpolationDuration = d; }
    private void setViewRange(float r) { viewRange = r; }
    private void setBrightnessOverride(Brightness b) { brightnessOverride = b; }

    public static class BlockDisplay extends Display {
        private BlockState blockState;
        public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }
        private void setBlockState(BlockState state) { blockState = state; }
    }
    public static class ItemDisplay extends Display {
        public ItemDisplay(EntityType<?> type, Level level) { super(type, level); }
    }
}
