/*
 * Delivers one clock effect to the client: a boss id, a target id, a centre point, a duration and
 * a seed. The fields are written as fixed-width ints and doubles through a codec made from the
 * private write and read pair. On receipt, handle queues a single add call that passes every field
 * through unchanged.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.ChronoJudgementClockClient;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ChronoJudgementClockPayload(
        int bossId,
        int targetId,
        double centerX,
        double centerY,
        double centerZ,
        int duration,
        int seed
) implements CustomPacketPayload {

    public static final Type<ChronoJudgementClockPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "chrono_judgement_clock"));

    public static final StreamCodec<ByteBuf, ChronoJudgementClockPayload> STREAM_CODEC =
            StreamCodec.of(ChronoJudgementClockPayload::write, ChronoJudgementClockPayload::read);

    /**
     * The layout is 4+4+3*8+4+4 = 40 bytes. It has no count or version prefix, so adding or
     * reordering a field changes the wire format for both sides.
     */
    private static void write(ByteBuf buffer, ChronoJudgementClockPayload payload) {
        buffer.writeInt(payload.bossId);
        buffer.writeInt(payload.targetId);
        buffer.writeDouble(payload.centerX);
        buffer.writeDouble(payload.centerY);
        buffer.writeDouble(payload.centerZ);
        buffer.writeInt(payload.duration);
        buffer.writeInt(payload.seed);
    }

    private static ChronoJudgementClockPayload read(ByteBuf buffer) {
        // The arguments are read left to right in exactly the order write emitted them. Swapping
        // any two reads would shift every later value.
        return new ChronoJudgementClockPayload(
                buffer.readInt(),
                buffer.readInt(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readInt(),
                buffer.readInt()
        );
    }

    public static void handle(ChronoJudgementClockPayload payload, NetworkManager.PacketContext context) {
        // The add runs in a queued task instead of directly on the thread that received the
        // packet.
        context.queue(() -> ChronoJudgementClockClient.add(
                payload.bossId,
                payload.targetId,
                payload.centerX,
                payload.centerY,
                payload.centerZ,
                payload.duration,
                payload.seed
        ));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
