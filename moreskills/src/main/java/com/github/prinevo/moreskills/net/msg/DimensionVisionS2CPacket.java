/*
 * Server-to-client payload that tells the client to force a white or black dimension-vision
 * overlay for a number of ticks. It is written as two varints, first the kind's ordinal and then
 * the tick count, and on the client the handler queues the matching overlay call.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.DimensionVisionOverlay;

import dev.architectury.networking.NetworkManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class DimensionVisionS2CPacket implements CustomPacketPayload {
    /**
     * The nested enum Type hides the interface's Type, so the payload type must be written fully
     * qualified here and in type().
     */
    public static final CustomPacketPayload.Type<DimensionVisionS2CPacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "dimension_vision"));
    public static final StreamCodec<FriendlyByteBuf, DimensionVisionS2CPacket> STREAM_CODEC = StreamCodec.of((buf, msg) -> encode(msg, buf), DimensionVisionS2CPacket::decode);

    public enum Type { WHITE, BLACK }
    public final Type type;
    public final int ticks;

    public DimensionVisionS2CPacket(Type type, int ticks) {
        this.type = type;
        this.ticks = ticks;
    }

    public static void encode(DimensionVisionS2CPacket msg, FriendlyByteBuf buf) {
        // The wire value is the enum ordinal, so reordering the constants changes the meaning of
        // the sent number.
        buf.writeVarInt(msg.type.ordinal());
        buf.writeVarInt(msg.ticks);
    }

    public static DimensionVisionS2CPacket decode(FriendlyByteBuf buf) {
        int ordinal = buf.readVarInt();
        int ticks = buf.readVarInt();
        // Out-of-range ordinals are clamped, so 5 decodes as BLACK and -3 as WHITE.
        Type type = Type.values()[Math.max(0, Math.min(Type.values().length - 1, ordinal))];
        return new DimensionVisionS2CPacket(type, ticks);
    }

    public static void handle(DimensionVisionS2CPacket msg, NetworkManager.PacketContext ctx) {
        ctx.queue(() -> {
            if (msg.type == Type.WHITE) {
                DimensionVisionOverlay.forceWhite(msg.ticks);
            } else {
                DimensionVisionOverlay.forceBlack(msg.ticks);
            }
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
