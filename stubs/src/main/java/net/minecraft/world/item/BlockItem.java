// Stand-in for Minecraft's BlockItem (net.minecraft.world.item): the item form of a block.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) { super(properties); this.block = block; }
    public Block getBlock() { return block; }
    /** A block's item has the block's name. */
    @Override public String getDescriptionId() { return block.getDescriptionId(); }
}
