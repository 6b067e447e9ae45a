// Stand-in for Minecraft's DecoratedPotBlock (net.minecraft.world.level.block): a plain Block subclass for type checks.
package net.minecraft.world.level.block;


public class DecoratedPotBlock extends Block {
    public DecoratedPotBlock(Properties properties) { super(properties); }
}
