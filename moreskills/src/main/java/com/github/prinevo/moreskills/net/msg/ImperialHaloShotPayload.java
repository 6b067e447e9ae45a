/*
 * Describes one halo shot: three int ids, caster and target positions, a ring count, a seed and a
 * duration. The codec is written by hand against a plain netty ByteBuf rather than
 * FriendlyByteBuf, using only int and double reads and writes. handle queues
 * ImperialHaloShotClient.play with all twelve fields unpacked in declaration order.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.ImperialHaloShotClient;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ImperialHaloShotPayload(int packetId, int casterId, int targetId, double casterX, double casterY,
                                      double casterZ, double targetX, double targetY, double targetZ, int rings,
                                      int seed, int duration) implements CustomPacketPayload {

    /**
     * The payload's registered identifier lives under the tensuramoreskills namespace, like the
     * other payloads here.
     */
    public static final CustomPacketPayload.Type<ImperialHaloShotPayload> TYPE = new CustomPacketPayload.Type<>(
        ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "imperial_halo_shot")
    );

    /**
     * Every packet has a fixed size: six ints at four bytes each and six doubles at eight bytes
     * each, giving 24 + 48 = 72 bytes.
     */
    public static final StreamCodec<ByteBuf, ImperialHaloShotPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ImperialHaloShotPayload decode(ByteBuf buf) {
            // Reads go left to right: packetId, casterId and targetId, then caster x, y, z, then
            // target x, y, z, then rings, seed and duration.
            return new ImperialHaloShotPayload(
                buf.readInt(), buf.readInt(), buf.readInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readInt(), buf.readInt(), buf.readInt()
            );
        }

        @Override
        public void encode(ByteBuf buf, ImperialHaloShotPayload payload) {
            // The write order must stay identical to decode. Swapping any two same-typed fields
            // would silently exchange their values on the receiving side.
            buf.writeInt(payload.packetId());
            buf.writeInt(payload.casterId());
            buf.writeInt(payload.targetId());
            buf.writeDouble(payload.casterX());
            buf.writeDouble(payload.casterY());
            buf.writeDouble(payload.casterZ());
            buf.writeDouble(payload.targetX());
            buf.writeDouble(payload.targetY());
            buf.writeDouble(payload.targetZ());
            buf.writeInt(payload.rings());
            buf.writeInt(payload.seed());
            buf.writeInt(payload.duration());
        }
    };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ImperialHaloShotPayload payload, NetworkManager.PacketContext context) {
        // No environment check is made. The queued task passes the fields positionally, so their
        // order must match play's parameter list.
        context.queue(() -> ImperialHaloShotClient.play(
            payload.packetId(), payload.casterId(), payload.targetId(), payload.casterX(), payload.casterY(), payload.casterZ(),
            payload.targetX(), payload.targetY(), payload.targetZ(), payload.rings(), payload.seed(), payload.duration()
        ));
    }
}
