/*
 * Delays returning a player to a stored position. scheduleReturn records the target dimension,
 * block, rotation and delay. The Post server-tick handler counts each entry down, sends a
 * black-screen packet to the client shortly before the end, then teleports the player back and
 * removes the entry. Entries are dropped without a teleport if the player is offline or the
 * dimension cannot be found.
 */
package com.github.prinevo.moreskills.event;

import com.github.prinevo.moreskills.net.CharaPackets;
import com.github.prinevo.moreskills.net.msg.DimensionVisionS2CPacket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "tensuramoreskills")
public class PathsVisionReturnQueue {

    /**
     * One pending return per player; scheduling again replaces it and resets the countdown.
     */
    private static final Map<UUID, PendingReturn> QUEUE = new HashMap<>();

    private static class PendingReturn {
        final ResourceKey<Level> dim;
        final BlockPos pos;
        final float yaw, pitch;

        int ticksLeft;

        final int blackLeadTicks;
        final int blackTotalTicks;

        boolean sentBlack = false;

        PendingReturn(ResourceKey<Level> dim, BlockPos pos, float yaw, float pitch, int ticksLeft,
                      int blackLeadTicks, int blackTotalTicks) {
            this.dim = dim;
            this.pos = pos;
            this.yaw = yaw;
            this.pitch = pitch;
            this.ticksLeft = ticksLeft;
            this.blackLeadTicks = blackLeadTicks;
            this.blackTotalTicks = blackTotalTicks;
        }
    }

    public static void scheduleReturn(ServerPlayer player, ResourceKey<Level> fromDim, BlockPos fromPos,
                                      float fromYaw, float fromPitch, int delayTicks) {
        if (player == null) return;
        if (player.server == null) return;

        // The delay is at least one tick. lead is how many ticks before the teleport the black
        // screen is sent, capped at 30. blackTicks keeps the screen up at least 40 ticks and 20
        // past the lead, so it covers the teleport; e.g. delay 100 gives lead 30 and 50 black
        // ticks, delay 10 gives lead 9 and 40.
        final int tpDelay = Math.max(1, delayTicks);

        final int lead = Math.min(30, Math.max(1, tpDelay - 1));

        final int blackTicks = Math.max(40, lead + 20);

        QUEUE.put(player.getUUID(), new PendingReturn(fromDim, fromPos, fromYaw, fromPitch, tpDelay, lead, blackTicks));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        if (QUEUE.isEmpty()) return;

        Iterator<Map.Entry<UUID, PendingReturn>> it = QUEUE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, PendingReturn> entry = it.next();
            UUID id = entry.getKey();
            PendingReturn pr = entry.getValue();

            ServerPlayer player = e.getServer().getPlayerList().getPlayer(id);
            if (player == null) {
                it.remove();
                continue;
            }

            // Checked before the decrement, so with delay 100 the packet goes out on the 71st tick
            // and the teleport on the 100th; with delay 1 both happen on the same tick.
            if (!pr.sentBlack && pr.ticksLeft <= pr.blackLeadTicks) {
                pr.sentBlack = true;
                CharaPackets.sendToPlayer(player, new DimensionVisionS2CPacket(
                        DimensionVisionS2CPacket.Type.BLACK,
                        pr.blackTotalTicks
                ));
            }

            pr.ticksLeft--;
            if (pr.ticksLeft > 0) continue;

            // If the server has no level for the stored key, the return is dropped and the player
            // stays where they are.
            ServerLevel back = e.getServer().getLevel(pr.dim);
            if (back == null) {
                it.remove();
                continue;
            }

            // x and z are centred on the stored block; y is the block's bottom face.
            player.teleportTo(back,
                    pr.pos.getX() + 0.5,
                    pr.pos.getY(),
                    pr.pos.getZ() + 0.5,
                    pr.yaw,
                    pr.pitch
            );

            it.remove();
        }
    }
}
