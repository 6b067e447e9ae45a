// Stand-in for Minecraft's SnowLayerBlock (net.minecraft.world.level.block): a plain Block subclass for type checks.
package net.minecraft.world.level.block;


public class SnowLayerBlock extends Block {
    public SnowLayerBlock(Properties properties) { super(properties); }
}
