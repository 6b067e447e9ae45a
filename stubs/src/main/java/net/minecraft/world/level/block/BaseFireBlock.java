// Stand-in for Minecraft's BaseFireBlock (net.minecraft.world.level.block): a plain Block subclass for type checks.
package net.minecraft.world.level.block;


public class BaseFireBlock extends Block {
    public BaseFireBlock(Properties properties) { super(properties); }
}
