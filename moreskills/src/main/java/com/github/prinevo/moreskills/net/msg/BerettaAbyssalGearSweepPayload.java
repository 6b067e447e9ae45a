/*
 * Carries a gear-sweep effect from the server to the client and, on receipt, adds both a sweep
 * visual and a camera shake at the same anchor. StreamCodec.of pairs the private write and read
 * methods, which must agree on the order of the nine components. handle() queues the two client
 * calls so that they run one after the other in a single task.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.BerettaAbyssalGearSweepVfxClient;
import com.github.prinevo.moreskills.client.fx.BerettaCameraShakeClient;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Only dirX and dirZ are sent, so the sweep direction has no vertical part.
 */
public record BerettaAbyssalGearSweepPayload(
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
    public static final Type<BerettaAbyssalGearSweepPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "beretta_abyssal_gear_sweep"));
    /**
     * StreamCodec.of takes the encoder first and the decoder second.
     */
    public static final StreamCodec<ByteBuf, BerettaAbyssalGearSweepPayload> STREAM_CODEC = StreamCodec.of(
            BerettaAbyssalGearSweepPayload::write,
            BerettaAbyssalGearSweepPayload::read
    );

    /**
     * Layout: two ints, five doubles, then two ints, for 56 bytes per message.
     */
    private static void write(ByteBuf buffer, BerettaAbyssalGearSweepPayload payload) {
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

    /**
     * The reads follow the same int, double, int order as write. Java's left-to-right argument
     * evaluation assigns each read to the component at that position.
     */
    private static BerettaAbyssalGearSweepPayload read(ByteBuf buffer) {
        return new BerettaAbyssalGearSweepPayload(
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

    public static void handle(BerettaAbyssalGearSweepPayload payload, NetworkManager.PacketContext context) {
        // Both client calls run in one queued task. The shake uses the anchor point and the same
        // duration as the sweep, with the constant 9 as its first argument.
        context.queue(() -> {
            BerettaAbyssalGearSweepVfxClient.add(payload.bossId, payload.targetId, payload.anchorX, payload.anchorY, payload.anchorZ, payload.dirX, payload.dirZ, payload.duration, payload.seed);
            BerettaCameraShakeClient.add(9, payload.anchorX, payload.anchorY, payload.anchorZ, payload.duration);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        // Returns the shared TYPE, tensuramoreskills:beretta_abyssal_gear_sweep.
        return TYPE;
    }
}
