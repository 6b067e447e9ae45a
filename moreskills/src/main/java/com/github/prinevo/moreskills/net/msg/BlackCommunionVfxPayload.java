/*
 * Sends a visual effect that links one progenitor entity to a list of other entities. On the
 * server, send turns the entities into ids, draws a random seed and sends one payload to every
 * connected player within range of the progenitor. On the client, handle queues a spawn with the
 * decoded values. The id list is written with a count prefix and is capped at MAX_LINKED_IDS on
 * the sending side, when encoding and when decoding, so the packet size stays bounded.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.BlackCommunionVfxClient;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public record BlackCommunionVfxPayload(
        int progenitorId,
        float radius,
        long seed,
        int[] linkedIds
) implements CustomPacketPayload {

    /**
     * This cap is applied in send, encode and readIds, so a longer list is cut to its first 64
     * entries at each of those steps.
     */
    private static final int MAX_LINKED_IDS = 64;

    public static final Type<BlackCommunionVfxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "black_communion_vfx"));

    public static final StreamCodec<FriendlyByteBuf, BlackCommunionVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(
                    (payload, buf) -> payload.encode(buf),
                    BlackCommunionVfxPayload::new
            );

    public BlackCommunionVfxPayload(FriendlyByteBuf buf) {
        // Fields are read in the order encode writes them: varint id, float radius, long seed,
        // then the count-prefixed id list.
        this(buf.readVarInt(), buf.readFloat(), buf.readLong(), readIds(buf));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(this.progenitorId);
        buf.writeFloat(this.radius);
        buf.writeLong(this.seed);
        // A null array is written as a count of 0, and a longer array is cut, so 100 ids put only
        // 64 on the wire.
        int count = Math.min(MAX_LINKED_IDS, this.linkedIds == null ? 0 : this.linkedIds.length);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            buf.writeVarInt(this.linkedIds[i]);
        }
    }

    // Consumes every written id but keeps at most MAX_LINKED_IDS of them.
    private static int[] readIds(FriendlyByteBuf buf) {
        // A negative count is treated as zero so the array size cannot be negative. With a written
        // size of 70, 64 ids are kept and the last 6 are still read, which leaves the buffer
        // positioned after the whole list.
        int writtenSize = Math.max(0, buf.readVarInt());
        int keptSize = Math.min(MAX_LINKED_IDS, writtenSize);
        int[] ids = new int[keptSize];
        for (int i = 0; i < writtenSize; i++) {
            int id = buf.readVarInt();
            if (i < keptSize) {
                ids[i] = id;
            }
        }
        return ids;
    }

    public static void send(ServerLevel level, LivingEntity progenitor, List<LivingEntity> linked, float radius) {
        if (level == null || progenitor == null || linked == null) {
            return;
        }

        int max = Math.min(MAX_LINKED_IDS, linked.size());
        int[] ids = new int[max];
        for (int i = 0; i < max; i++) {
            LivingEntity entity = linked.get(i);
            // A null entry becomes -1 instead of being skipped, so each id keeps the same index it
            // had in the list.
            ids[i] = entity == null ? -1 : entity.getId();
        }

        BlackCommunionVfxPayload payload = new BlackCommunionVfxPayload(
                progenitor.getId(),
                radius,
                level.random.nextLong(),
                ids
        );

        Vec3 pos = progenitor.position();
        // The range is at least 220 blocks and grows to four times the radius: a radius of 80
        // gives 320. It is squared once so each player can be compared by squared distance.
        double range = Math.max(220.0D, radius * 4.0D);
        double rangeSqr = range * range;
        for (ServerPlayer player : level.players()) {
            // Players that are null or have disconnected are skipped before the distance check.
            if (player == null || player.hasDisconnected()) {
                continue;
            }
            if (player.distanceToSqr(pos.x, pos.y, pos.z) <= rangeSqr) {
                NetworkManager.sendToPlayer(player, payload);
            }
        }
    }

    public static void handle(BlackCommunionVfxPayload payload, NetworkManager.PacketContext context) {
        // The packet is ignored anywhere except the client, and the spawn is queued rather than
        // run on the network thread.
        if (context.getEnvironment() != Env.CLIENT) {
            return;
        }
        context.queue(() -> BlackCommunionVfxClient.spawn(
                payload.progenitorId(),
                payload.radius(),
                payload.seed(),
                payload.linkedIds()
        ));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
