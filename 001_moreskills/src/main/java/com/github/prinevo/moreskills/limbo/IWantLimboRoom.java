/*
 * Builds a sealed black-concrete room for a player in limbo and keeps the player inside it. center
 * takes the position from config, clamps it to the build height, and moves it to near spawn if it
 * lies outside the world border. enter builds the room, teleports the player in and records the
 * spot through IWantLimboData. keepInside pulls an active player back whenever they leave the
 * room's interior or its dimension. Every query below works the center out again from the level,
 * so changing the config moves the room for all of them at once.
 */
package com.github.prinevo.moreskills.limbo;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;

public final class IWantLimboRoom {
    /**
     * Holds keys of the form "dimension|packedCenter" in memory only. After a restart, each room
     * is rebuilt in full the first time it is used.
     */
    private static final Set<String> BUILT = new HashSet<>();
    /**
     * With RADIUS 9 the shell spans -9..9 (19 blocks) on x and z. With HEIGHT 8 the floor sits at
     * y-1 and the ceiling at y+8.
     */
    private static final int RADIUS = 9;
    private static final int HEIGHT = 8;

    private IWantLimboRoom() {}

    public static BlockPos center(ServerLevel level) {
        int x = MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.limboRoomX.get();
        int y = MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.limboRoomY.get();
        int z = MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.limboRoomZ.get();

        // Keeps the floor and ceiling inside the world. With a build range of -64 to 320, y ends
        // up between -56 and 308.
        y = Math.max(level.getMinBuildHeight() + HEIGHT, Math.min(level.getMaxBuildHeight() - (HEIGHT + 4), y));
        BlockPos configured = new BlockPos(x, y, z);
        WorldBorder border = level.getWorldBorder();

        // Only the configured spot is checked against the border. The spawn fallback, 32 blocks
        // below spawn and clamped the same way, is used without a border check.
        if (!border.isWithinBounds(configured)) {
            BlockPos spawn = level.getSharedSpawnPos();
            int safeY = Math.max(level.getMinBuildHeight() + HEIGHT, Math.min(level.getMaxBuildHeight() - (HEIGHT + 4), spawn.getY() - 32));
            return new BlockPos(spawn.getX(), safeY, spawn.getZ());
        }

        return configured;
    }

    /**
     * Building comes before the teleport so the player lands on a floor. Clearing motion and fall
     * distance stops the player from carrying a fall into the room.
     */
    public static void enter(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos center = center(level);

        build(level, center);
        detachOnlyPlayer(player);
        player.removeAllEffects();
        player.teleportTo(level, center.getX() + 0.5D, center.getY() + 1.0D, center.getZ() + 0.5D, 180.0F, 0.0F);
        player.setDeltaMovement(0.0D, 0.0D, 0.0D);
        player.fallDistance = 0.0F;

        IWantLimboData.setLimboPosition(player, level.dimension(), center);
    }

    public static void keepInside(ServerPlayer player) {
        if (!IWantLimboData.isActive(player)) return;

        // Uses the stored dimension but works the center out again from config rather than reading
        // LimboCenter. If the server has no such level, the player's current level is used.
        ServerLevel expected = player.server.getLevel(IWantLimboData.limboDimension(player));
        if (expected == null) expected = player.serverLevel();

        BlockPos center = center(expected);
        boolean wrongLevel = player.serverLevel() != expected;
        // The room test uses the center of the player's current level, so being in the wrong level
        // also teleports the player even when their coordinates match.
        boolean outsideRoom = !isInsideRoom(player.serverLevel(), player.blockPosition());

        if (wrongLevel || outsideRoom) {
            // Runs on every correction. It is cheap when the room is already known and its shell
            // is intact.
            build(expected, center);
            detachOnlyPlayer(player);
            player.removeAllEffects();
            player.teleportTo(expected, center.getX() + 0.5D, center.getY() + 1.0D, center.getZ() + 0.5D, 180.0F, 0.0F);
            player.setDeltaMovement(0.0D, 0.0D, 0.0D);
            player.fallDistance = 0.0F;
        }
    }

    private static void detachOnlyPlayer(ServerPlayer player) {
        // Only remove mounts/passengers from the player.
        player.stopRiding();
        player.ejectPassengers();
    }

    public static BlockPos cardPos(ServerPlayer player, int id) {
        ServerLevel level = player.server.getLevel(IWantLimboData.limboDimension(player));
        return cardPos(level == null ? player.serverLevel() : level, id);
    }

    /**
     * Ids 0 to 4 are five fixed slots three blocks above the center; any other id falls back to
     * (0, 3, -5). For example, center (0, 64, 0) with id 3 gives (-6, 67, 0).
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
     * Covers the whole shell, floor and ceiling included. The +1 on the upper corner makes the
     * last block cell count, so for center x 0 the box runs from -9 to 10.
     */
    public static AABB bounds(ServerLevel level) {
        BlockPos center = center(level);
        return new AABB(center.getX() - RADIUS, center.getY() - 1, center.getZ() - RADIUS, center.getX() + RADIUS + 1, center.getY() + HEIGHT + 1, center.getZ() + RADIUS + 1);
    }

    /**
     * Matches interior air cells only: |dx| and |dz| at most 8, with y from center.y to
     * center.y+7.
     */
    public static boolean isInsideRoom(ServerLevel level, BlockPos pos) {
        BlockPos center = center(level);
        return Math.abs(pos.getX() - center.getX()) <= RADIUS - 1
                && pos.getY() >= center.getY()
                && pos.getY() <= center.getY() + HEIGHT - 1
                && Math.abs(pos.getZ() - center.getZ()) <= RADIUS - 1;
    }

    /**
     * Unlike isInsideRoom, this includes the shell: |dx| and |dz| at most 9, with y from
     * center.y-1 to center.y+8.
     */
    public static boolean isRoomBlock(ServerLevel level, BlockPos pos) {
        BlockPos center = center(level);
        return Math.abs(pos.getX() - center.getX()) <= RADIUS
                && pos.getY() >= center.getY() - 1
                && pos.getY() <= center.getY() + HEIGHT
                && Math.abs(pos.getZ() - center.getZ()) <= RADIUS;
    }

    /**
     * A rebuild sets all 3610 cells of the 19×10×19 volume, making the edges concrete and the rest
     * air, so anything placed inside is wiped. Flag 3 notifies neighbors and sends the changes to
     * clients.
     */
    public static void build(ServerLevel level, BlockPos center) {
        String key = level.dimension().location() + "|" + center.asLong();
        if (BUILT.contains(key) && shellIntact(level, center)) return;

        BUILT.add(key);

        BlockState wall = Blocks.BLACK_CONCRETE.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();

        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int y = -1; y <= HEIGHT; y++) {
                for (int z = -RADIUS; z <= RADIUS; z++) {
                    boolean edge = x == -RADIUS || x == RADIUS || z == -RADIUS || z == RADIUS || y == -1 || y == HEIGHT;
                    BlockPos pos = center.offset(x, y, z);
                    level.setBlock(pos, edge ? wall : air, 3);
                }
            }
        }
    }

    /**
     * Compares only the edge cells against the exact default concrete state and ignores what is
     * inside the room.
     */
    private static boolean shellIntact(ServerLevel level, BlockPos center) {
        BlockState wall = Blocks.BLACK_CONCRETE.defaultBlockState();
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int y = -1; y <= HEIGHT; y++) {
                for (int z = -RADIUS; z <= RADIUS; z++) {
                    boolean edge = x == -RADIUS || x == RADIUS || z == -RADIUS || z == RADIUS || y == -1 || y == HEIGHT;
                    if (edge && !level.getBlockState(center.offset(x, y, z)).equals(wall)) return false;
                }
            }
        }
        return true;
    }
}
