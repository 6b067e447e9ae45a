/*
 * An operator command that shows every non-spectator online player a white screen and, after a
 * fixed delay, teleports them into the tensuramoreskills:paths dimension. run records each
 * player's dimension, block position and view angles in QUEUE, keyed by UUID. The nested
 * QueueHandler counts those entries down on each server tick, teleports a player when their entry
 * reaches zero, and hands the recorded origin to PathsVisionReturnQueue for the trip back. QUEUE
 * is static state shared by the command and the tick handler.
 */
package com.github.prinevo.moreskills.command;

import com.github.prinevo.moreskills.event.PathsVisionReturnQueue;
import com.github.prinevo.moreskills.net.CharaPackets;
import com.github.prinevo.moreskills.net.msg.DimensionVisionS2CPacket;
import com.mojang.brigadier.CommandDispatcher;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class PathsVisionCommand {

    private static final ResourceKey<Level> PATHS =
            ResourceKey.create(
                    Registries.DIMENSION,
                    ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "paths")
            );

    // 4 sec white, then teleport
    private static final int DELAY_TICKS = 80;

    // how long the white screen is shown
    private static final int WHITE_TICKS = 140;

    /**
     * Holds one entry per player: running the command again before the teleport replaces the entry
     * and restarts the 80-tick delay.
     */
    private static final Map<UUID, PendingTp> QUEUE = new ConcurrentHashMap<>();

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("pathsvision")
                        .requires(s -> s.hasPermission(2)) // op
                        .executes(ctx -> run(ctx.getSource()))
        );
    }

    private static int run(CommandSourceStack src) {
        var server = src.getServer();
        // Returns 0 with nothing sent if there is no server or no Paths level, so no one gets the
        // white screen without a teleport to follow.
        if (server == null) return 0;

        ServerLevel paths = server.getLevel(PATHS);
        if (paths == null) return 0;

        // The packet asks for WHITE_TICKS (140) of white against DELAY_TICKS (80) until the
        // teleport, so the white lasts about 60 ticks into the stay in Paths.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player == null) continue;
            if (player.isSpectator()) continue; // skip spectators

            ServerLevel fromLevel = player.serverLevel();
            ResourceKey<Level> fromDim = fromLevel.dimension();
            // The origin is taken now, not at teleport time, so any movement during the delay is
            // ignored on return.
            BlockPos fromPos = player.blockPosition();

            float yaw = player.getYRot();
            float pitch = player.getXRot();

            // 1) show white immediately
            CharaPackets.sendToPlayer(
                    player,
                    new DimensionVisionS2CPacket(DimensionVisionS2CPacket.Type.WHITE, WHITE_TICKS)
            );

            // 2) teleport after 4 seconds
            QUEUE.put(player.getUUID(), new PendingTp(fromDim, fromPos, yaw, pitch, DELAY_TICKS));
        }

        // Returns 1 even when no player qualified.
        return 1;
    }

    private static class PendingTp {
        final ResourceKey<Level> fromDim;
        final BlockPos fromPos;
        final float yaw, pitch;
        int ticksLeft;

        PendingTp(ResourceKey<Level> fromDim, BlockPos fromPos, float yaw, float pitch, int ticksLeft) {
            this.fromDim = fromDim;
            this.fromPos = fromPos;
            this.yaw = yaw;
            this.pitch = pitch;
            this.ticksLeft = ticksLeft;
        }
    }

    @EventBusSubscriber(modid = "tensuramoreskills")
    public static class QueueHandler {
        @SubscribeEvent
        public static void onServerTick(ServerTickEvent.Post event) {
            // Counts once per server tick, after it; counting before it too would halve the delay.
            if (QUEUE.isEmpty()) return;

            Iterator<Map.Entry<UUID, PendingTp>> it = QUEUE.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                UUID id = entry.getKey();
                PendingTp pt = entry.getValue();

                // An entry that starts at 80 reaches 0 on its 80th decrement, 80 ticks after the
                // command, and only then falls through to the teleport.
                pt.ticksLeft--;
                if (pt.ticksLeft > 0) continue;

                ServerPlayer player = event.getServer().getPlayerList().getPlayer(id);
                // A player who has logged out, or a Paths level gone by then, drops the entry with
                // no teleport and no return scheduled.
                if (player == null) { it.remove(); continue; }

                ServerLevel paths = event.getServer().getLevel(PATHS);
                if (paths == null) { it.remove(); continue; }

                // teleport to Paths
                player.teleportTo(paths, 0.5, 120, 0.5, pt.yaw, pt.pitch);

                // schedule the return to the original position (180 ticks)
                PathsVisionReturnQueue.scheduleReturn(player, pt.fromDim, pt.fromPos, pt.yaw, pt.pitch, 180);

                // Removing through the iterator is allowed on a ConcurrentHashMap, and it ends the
                // entry once the return is scheduled.
                it.remove();
            }
        }
    }
}
