/*
 * Builds a closed black-concrete room and holds a player inside it during a limbo session. The
 * room's center comes from config coordinates, clamped to the build height and the world border,
 * and every method recomputes it from that same config rather than from a stored position. `enter`
 * builds the room and moves the player in. `keepInside` runs repeatedly to rebuild the room and
 * pull the player back when something is off. The remaining helpers give the card positions and
 * the shell and interior extents used by other code.
 */
package com.github.prinevo.moreskills.limbo;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;

public final class IWantLimboRoom {
    private static final int RADIUS = 9;
    private static final int HEIGHT = 8;

    private IWantLimboRoom() {
    }

    /**
     * Clamps y into [minBuild + 8, maxBuild − 12]; with heights −64 and 320 that gives −56..308. x
     * and z are kept RADIUS + 1 blocks inside the border, so with a border minX of −100, x is at
     * least −90 and the shell's west wall at −99 stays inside.
     */
    public static BlockPos center(ServerLevel level) {
        int x = MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.limboRoomX.get();
        int y = MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.limboRoomY.get();
        int z = MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.limboRoomZ.get();
        y = Math.max(level.getMinBuildHeight() + HEIGHT, Math.min(level.getMaxBuildHeight() - HEIGHT - 4, y));
        WorldBorder border = level.getWorldBorder();
        x = (int) Math.max(Math.ceil(border.getMinX()) + RADIUS + 1, Math.min(Math.floor(border.getMaxX()) - RADIUS - 1, x));
        z = (int) Math.max(Math.ceil(border.getMinZ()) + RADIUS + 1, Math.min(Math.floor(border.getMaxZ()) - RADIUS - 1, z));
        return new BlockPos(x, y, z);
    }

    public static void enter(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos center = center(level);
        // The room is built before the teleport, so the player arrives into a cleared interior on
        // a solid floor.
        build(level, center);
        detachOnlyPlayer(player);
        player.removeAllEffects();
        player.teleportTo(level, center.getX() + 0.5, center.getY(), center.getZ() + 0.5, 180.0F, 0.0F);
        player.setDeltaMovement(0.0, 0.0, 0.0);
        player.fallDistance = 0.0F;
        // Records the dimension and center so that `keepInside` and `cardPos` can find the right
        // level later.
        IWantLimboData.setLimboPosition(player, level.dimension(), center);
    }

    public static void keepInside(ServerPlayer player) {
        if (!IWantLimboData.isActive(player)) return;
        ServerLevel expectedLevel = player.server.getLevel(IWantLimboData.limboDimension(player));
        if (expectedLevel == null) expectedLevel = player.serverLevel();
        BlockPos center = center(expectedLevel);
        boolean wrongLevel = player.serverLevel() != expectedLevel;
        boolean outsideRoom = !isInsideRoom(player.serverLevel(), player.blockPosition());
        // Checked only every 10 ticks: a missing concrete block under the center means the floor
        // has been broken, and any collision means the player overlaps blocks.
        boolean suffocating = (player.tickCount % 10 == 0)
                && (!expectedLevel.getBlockState(center.below()).is(Blocks.BLACK_CONCRETE)
                || !player.serverLevel().noCollision(player, player.getBoundingBox()));
        // Any one of the three conditions rebuilds the room and resets the player's position,
        // motion and fall distance.
        if (wrongLevel || outsideRoom || suffocating) {
            build(expectedLevel, center);
            detachOnlyPlayer(player);
            player.removeAllEffects();
            player.teleportTo(expectedLevel, center.getX() + 0.5, center.getY(), center.getZ() + 0.5, 180.0F, 0.0F);
            player.setDeltaMovement(0.0, 0.0, 0.0);
            player.fallDistance = 0.0F;
        }
    }

    private static void detachOnlyPlayer(ServerPlayer player) {
        player.stopRiding();
        player.ejectPassengers();
    }

    public static BlockPos cardPos(ServerPlayer player, int id) {
        ServerLevel level = player.server.getLevel(IWantLimboData.limboDimension(player));
        return cardPos(level == null ? player.serverLevel() : level, id);
    }

    /**
     * Ids 0 to 4 sit three blocks above the floor along the north half of the room, and any other
     * id falls back to (0, 3, −5). For example, id 4 with center (0, 64, 0) gives (6, 67, 0).
     */
    public static BlockPos cardPos(ServerLevel level, int id) {
        BlockPos center = center(level);
        return switch (id) {
            case 0 -> center.offset(-5, 3, -5);
            case 1 -> center.offset(0, 3, -6);
            case 2 -> center.offset(5, 3, -5);
            case 3 -> center.offset(-6, 3, 0);
            case 4 -> center.offset(6, 3, 0);
            default -> center.offset(0, 3, -5);
        };
    }

    /**
     * Covers the full shell, walls included. The maxima are +1 so that the box spans whole blocks:
     * with center x = 0 it runs from −9 to 10, which covers blocks −9 through 9.
     */
    public static AABB bounds(ServerLevel level) {
        BlockPos c = center(level);
        return new AABB(c.getX() - RADIUS, c.getY() - 1, c.getZ() - RADIUS,
                c.getX() + RADIUS + 1, c.getY() + HEIGHT + 1, c.getZ() + RADIUS + 1);
    }

    /**
     * Matches only the air interior: |dx| and |dz| up to 8, and y from the floor surface up to
     * center + 7.
     */
    public static boolean isInsideRoom(ServerLevel level, BlockPos pos) {
        BlockPos center = center(level);
        int interiorMax = RADIUS - 1;
        return Math.abs(pos.getX() - center.getX()) <= interiorMax
                && pos.getY() >= center.getY()
                && pos.getY() <= center.getY() + HEIGHT - 1
                && Math.abs(pos.getZ() - center.getZ()) <= interiorMax;
    }

    /**
     * Matches the shell as well as the interior: |dx| and |dz| up to 9, and y from center − 1 to
     * center + 8.
     */
    public static boolean isRoomBlock(ServerLevel level, BlockPos pos) {
        BlockPos center = center(level);
        return Math.abs(pos.getX() - center.getX()) <= RADIUS
                && pos.getY() >= center.getY() - 1
                && pos.getY() <= center.getY() + HEIGHT
                && Math.abs(pos.getZ() - center.getZ()) <= RADIUS;
    }

    public static void build(ServerLevel level, BlockPos center) {
        // Checks two opposite corners against the border and fails loudly rather than building a
        // partial room.
        if (!level.getWorldBorder().isWithinBounds(center.offset(-RADIUS, 0, -RADIUS))
                || !level.getWorldBorder().isWithinBounds(center.offset(RADIUS, 0, RADIUS))) {
            throw new IllegalStateException("Limbo room does not fit within the world border");
        }
        // Loads every chunk the room overlaps before any blocks are placed. With center x = 0,
        // this covers chunks −9 >> 4 = −1 through 9 >> 4 = 0.
        for (int chunkX = (center.getX() - RADIUS) >> 4;
             chunkX <= (center.getX() + RADIUS) >> 4; chunkX++) {
            for (int chunkZ = (center.getZ() - RADIUS) >> 4;
                 chunkZ <= (center.getZ() + RADIUS) >> 4; chunkZ++) {
                level.getChunk(chunkX, chunkZ);
            }
        }

        BlockState wall = Blocks.BLACK_CONCRETE.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int y = -1; y <= HEIGHT; y++) {
                for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                    // Walls, floor and ceiling form a closed shell; the interior is cleared to air.
                    boolean edge = dx == -RADIUS || dx == RADIUS || dz == -RADIUS || dz == RADIUS
                            || y == -1 || y == HEIGHT;
                    BlockPos pos = center.offset(dx, y, dz);
                    BlockState expected = edge ? wall : air;
                    // Default block states are shared instances, so the identity check skips
                    // blocks that are already correct and sends updates only for changed ones.
                    if (level.getBlockState(pos) != expected) {
                        // Only the client-update flag is passed, so neighbouring blocks get no
                        // update.
                        level.setBlock(pos, expected, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }
}
