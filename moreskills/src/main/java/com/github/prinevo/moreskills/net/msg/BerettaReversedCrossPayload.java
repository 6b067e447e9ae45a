/*
 * Carries one reversed-cross effect from server to client: two entity ids, an anchor point, a
 * horizontal direction given only as x and z, a duration and a seed. The payload is written as
 * fixed-width ints and doubles through a codec built from the private write and read pair. On
 * receipt, handle queues one task that registers the visual effect and then a camera shake centred
 * on the same anchor.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.BerettaCameraShakeClient;
import com.github.prinevo.moreskills.client.fx.BerettaReversedCrossVfxClient;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BerettaReversedCrossPayload(
        int bossId,
        int targetId,
        double anchorX,
        double anchorY,
        double anchorZ,
        double dirX,
        double dirZ,
        int duration,
        int seed
) implements CustomPacketPayload {

    public static final Type<BerettaReversedCrossPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "beretta_reversed_cross"));

    /**
     * The codec pairs write and read, so every field written in write must be read back in read in
     * the same order and with the same width.
     */
    public static final StreamCodec<ByteBuf, BerettaReversedCrossPayload> STREAM_CODEC =
            StreamCodec.of(BerettaReversedCrossPayload::write, BerettaReversedCrossPayload::read);

    /**
     * Every value is fixed width (4-byte ints, 8-byte doubles), so each packet body is 4+4+5*8+4+4
     * = 56 bytes no matter what the values are.
     */
    private static void write(ByteBuf buffer, BerettaReversedCrossPayload payload) {
        buffer.writeInt(payload.bossId);
        buffer.writeInt(payload.targetId);
        buffer.writeDouble(payload.anchorX);
        buffer.writeDouble(payload.anchorY);
        buffer.writeDouble(payload.anchorZ);
        buffer.writeDouble(payload.dirX);
        buffer.writeDouble(payload.dirZ);
        buffer.writeInt(payload.duration);
        buffer.writeInt(payload.seed);
    }

    private static BerettaReversedCrossPayload read(ByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so the reads fill the record
        // components in declaration order, matching the order write used.
        return new BerettaReversedCrossPayload(
                buffer.readInt(),
                buffer.readInt(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readInt(),
                buffer.readInt()
        );
    }

    public static void handle(BerettaReversedCrossPayload payload, NetworkManager.PacketContext context) {
        // Both client calls run inside one queued task, so the cross visual and the shake are
        // always added together and in this order.
        context.queue(() -> {
            BerettaReversedCrossVfxClient.add(
                    payload.bossId,
                    payload.targetId,
                    payload.anchorX,
                    payload.anchorY,
                    payload.anchorZ,
                    payload.dirX,
                    payload.dirZ,
                    payload.duration,
                    payload.seed
            );

            // The shake reuses the anchor as its centre and the payload's duration as its length,
            // so it lasts exactly as long as the visual.
            BerettaCameraShakeClient.add(
                    5,
                    payload.anchorX,
                    payload.anchorY,
                    payload.anchorZ,
                    payload.duration
            );
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
