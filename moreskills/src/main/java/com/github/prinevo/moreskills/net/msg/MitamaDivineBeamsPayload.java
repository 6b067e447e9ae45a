/*
 * Describes one divine-beams effect for the client: packet, caster and target ids, both endpoint
 * positions, a beam count, a seed and a duration. The hand-written codec works on a raw `ByteBuf`,
 * and its `decode` and `encode` must list the twelve fields in the same order. `handle` queues
 * `MitamaDivineBeamsClient.play` with every field passed through unchanged.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.MitamaDivineBeamsClient;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MitamaDivineBeamsPayload(
        int packetId,
        int casterId,
        int targetId,
        double casterX,
        double casterY,
        double casterZ,
        double targetX,
        double targetY,
        double targetZ,
        int beams,
        int seed,
        int duration
) implements CustomPacketPayload {
    public static final Type<MitamaDivineBeamsPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "mitama_divine_beams"));

    /**
     * Each message is a fixed 72 bytes. That is six ints at 4 bytes each (24) plus six doubles at
     * 8 bytes each (48).
     */
    public static final StreamCodec<ByteBuf, MitamaDivineBeamsPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public MitamaDivineBeamsPayload decode(ByteBuf buf) {
            // The argument order mirrors the write order in `encode`. Because the caster and
            // target coordinates share a type, a swap here would decode quietly into wrong
            // positions rather than fail.
            return new MitamaDivineBeamsPayload(
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt()
            );
        }

        // Must stay in step with `decode`: three ids, caster xyz, target xyz, then `beams`, `seed`
        // and `duration`.
        @Override
        public void encode(ByteBuf buf, MitamaDivineBeamsPayload payload) {
            buf.writeInt(payload.packetId());
            buf.writeInt(payload.casterId());
            buf.writeInt(payload.targetId());
            buf.writeDouble(payload.casterX());
            buf.writeDouble(payload.casterY());
            buf.writeDouble(payload.casterZ());
            buf.writeDouble(payload.targetX());
            buf.writeDouble(payload.targetY());
            buf.writeDouble(payload.targetZ());
            buf.writeInt(payload.beams());
            buf.writeInt(payload.seed());
            buf.writeInt(payload.duration());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Both the entity ids and the raw coordinates are forwarded, so the client receives positions
     * as well as ids. `queue` moves the call off the network thread.
     */
    public static void handle(MitamaDivineBeamsPayload payload, NetworkManager.PacketContext context) {
        context.queue(() -> MitamaDivineBeamsClient.play(
                payload.packetId(),
                payload.casterId(),
                payload.targetId(),
                payload.casterX(),
                payload.casterY(),
                payload.casterZ(),
                payload.targetX(),
                payload.targetY(),
                payload.targetZ(),
                payload.beams(),
                payload.seed(),
                payload.duration()
        ));
    }
}
