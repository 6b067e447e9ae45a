/*
 * Carries the data for a guillotine effect tied to a boss and a target. It holds a centre point, a
 * horizontal direction given as x and z, a duration and an integer seed. It is encoded on a plain
 * Netty ByteBuf rather than FriendlyByteBuf, using only fixed-width ints and doubles. The decoded
 * values are handed to the client effect registry through add.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.SeraphicGuillotineClient;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SeraphicGuillotinePayload(int bossId, int targetId, double centerX, double centerY, double centerZ,
                                        double dirX, double dirZ, int duration, int seed) implements CustomPacketPayload {
    public static final Type<SeraphicGuillotinePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "seraphic_guillotine"));
    /**
     * The codec works on ByteBuf, so write and read may use only raw ByteBuf methods.
     */
    public static final StreamCodec<ByteBuf, SeraphicGuillotinePayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> write(buf, payload), buf -> read(buf));

    /**
     * The layout is two ints, five doubles and two ints, which is 56 bytes in total. read must
     * consume the same fields in the same order.
     */
    private static void write(ByteBuf buffer, SeraphicGuillotinePayload payload) {
        buffer.writeInt(payload.bossId);
        buffer.writeInt(payload.targetId);
        buffer.writeDouble(payload.centerX);
        buffer.writeDouble(payload.centerY);
        buffer.writeDouble(payload.centerZ);
        buffer.writeDouble(payload.dirX);
        buffer.writeDouble(payload.dirZ);
        buffer.writeInt(payload.duration);
        buffer.writeInt(payload.seed);
    }

    private static SeraphicGuillotinePayload read(ByteBuf buffer) {
        return new SeraphicGuillotinePayload(buffer.readInt(), buffer.readInt(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readInt(), buffer.readInt());
    }

    /**
     * No environment check is made, so the add call is queued on whichever side receives the
     * payload.
     */
    public static void handle(SeraphicGuillotinePayload payload,
                              NetworkManager.PacketContext context) {
        context.queue(() -> SeraphicGuillotineClient.add(payload.bossId, payload.targetId, payload.centerX,
                payload.centerY, payload.centerZ, payload.dirX, payload.dirZ, payload.duration,
                payload.seed));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
