// Stand-in for Minecraft's ServerPlayerGameMode (net.minecraft.server.level): the player's current game mode, and its
// right-clicks: useItem (NeoForge's RightClickItem, then the item's use; the hand gets the stack use returns) and useItemOn
// (RightClickBlock, then the block's use); a cancelled event answers its cancellation result. destroyBlock is the end of
// mining a block (no mining time or hardness is kept): NeoForge's BreakEvent, then unless cancelled the block is removed
// and, outside creative, its drops go into the level (Block.dropResources).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameMode = GameType.SURVIVAL, previousGameMode;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }
    public GameType getGameModeForPlayer() { return gameMode; }
    public GameType getPreviousGameModeForPlayer() { return previousGameMode; }
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameMode) return false;
        previousGameMode = gameMode; gameMode = type;
        return true;
    }
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    public boolean isSurvival() { return gameMode.isSurvival(); }

    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!level.removeBlock(pos, false)) return false;
        if (!isCreative()) Block.dropResources(state, level, pos, blockEntity, player, player.getMainHandItem());
        return true;
    }
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        InteractionResultHolder<ItemStack> result = stack.getItem().use(level, player, hand);
        if (result.getObject() != stack) player.setItemInHand(hand, result.getObject());
        return result.getResult();
    }
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit.getDirection()));
        if (event.isCanceled()) return event.getCancellationResult();
        return level.getBlockState(hit.getBlockPos()).useWithoutItem(level, player, hit);
    }
}
