/*
 * Sends one string from server to client and, on the client thread, prints it as a chat message to
 * the local player if one exists.
 */
package com.github.prinevo.moreskills.net.msg;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

/** Server->Client chat notice shown to the local player. */
public class GreedCasinoBroadcastS2C {
    public final String msg;
    public GreedCasinoBroadcastS2C(String msg){ this.msg = msg; }
    public static void encode(GreedCasinoBroadcastS2C m, FriendlyByteBuf buf){ buf.m_130070_(m.msg); }
    public static GreedCasinoBroadcastS2C decode(FriendlyByteBuf buf){ return new GreedCasinoBroadcastS2C(buf.m_130277_()); }
    /**
     * The display runs later on the client thread, while the packet is marked handled at once;
     * with no local player the message is dropped.
     */
    public static void handle(GreedCasinoBroadcastS2C m, Supplier<NetworkEvent.Context> ctx){
        ctx.get().enqueueWork(() -> {
            if (Minecraft.m_91087_().f_91074_ == null) return; // client player
            Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_(m.msg), false);
        });
        ctx.get().setPacketHandled(true);
    }
}
