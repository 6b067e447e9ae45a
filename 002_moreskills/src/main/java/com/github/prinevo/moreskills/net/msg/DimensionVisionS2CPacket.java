package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.DimensionVisionOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class DimensionVisionS2CPacket {
    public enum Type { WHITE, BLACK }
    public final Type type;
    public final int ticks;

    public DimensionVisionS2CPacket(Type type, int ticks) {
        this.type = type;
        this.ticks = ticks;
    }

    public static void encode(DimensionVisionS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.type.ordinal());
        buf.m_130130_(msg.ticks);
    }

    public static DimensionVisionS2CPacket decode(FriendlyByteBuf buf) {
        int ordinal = buf.m_130242_();
        int ticks = buf.m_130242_();
        Type type = Type.values()[Math.max(0, Math.min(Type.values().length - 1, ordinal))];
        return new DimensionVisionS2CPacket(type, ticks);
    }

    public static void handle(DimensionVisionS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (msg.type == Type.WHITE) {
                DimensionVisionOverlay.forceWhite(msg.ticks);
            } else {
                DimensionVisionOverlay.forceBlack(msg.ticks);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
