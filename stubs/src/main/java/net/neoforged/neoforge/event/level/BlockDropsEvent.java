// Stand-in for NeoForge's BlockDropsEvent (net.neoforged.neoforge.event.level): the item entities a broken block drops; the list may be changed; cancellable.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;

import java.util.List;

public class BlockDropsEvent extends BlockEvent implements ICancellableEvent {
    private final BlockEntity blockEntity;
    private final List<ItemEntity> drops;
    private final Entity breaker;
    private final ItemStack tool;
    /**
     * Starts at 0 until set, whereas NeoForge fills it from the block's own experience drop.
     */
    private int experience;

    public BlockDropsEvent(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity, List<ItemEntity> drops, Entity breaker, ItemStack tool) {
        super(level, pos, state);
        this.blockEntity = blockEntity;
        this.drops = drops;
        this.breaker = breaker;
        this.tool = tool;
    }

    @Override
    public ServerLevel getLevel() { return (ServerLevel) super.getLevel(); }
    public List<ItemEntity> getDrops() { return drops; }
    public BlockEntity getBlockEntity() { return blockEntity; }
    public Entity getBreaker() { return breaker; }
    public ItemStack getTool() { return tool; }
    public int getDroppedExperience() { return experience; }
    public void setDroppedExperience(int experience) { this.experience = experience; }
}
