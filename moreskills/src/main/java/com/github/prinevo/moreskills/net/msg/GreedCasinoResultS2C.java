/*
 * Carries the outcome of one casino gamble from server to client. It holds an ok flag, a title,
 * the chip count after the gamble, the EP and MP gains, and the granted skill's id and name, which
 * are empty strings when no skill was granted. On the client the handler posts the title and chip
 * count to chat and stores the whole message in GreedCasinoClientState.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.screen.GreedCasinoClientState;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

public class GreedCasinoResultS2C {

    public final boolean ok;
    public final String title;
    public final int chipsNow;
    public final int epGain;
    public final int mpGain;
    public final String skillId;
    public final String skillName;

    public GreedCasinoResultS2C(boolean ok, String title, int chipsNow, int epGain, int mpGain, String skillId, String skillName) {
        this.ok = ok;
        this.title = title;
        this.chipsNow = chipsNow;
        this.epGain = epGain;
        this.mpGain = mpGain;
        this.skillId = skillId;
        this.skillName = skillName;
    }

    /**
     * The field order here must match the argument order used in decode.
     */
    public static void encode(GreedCasinoResultS2C msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.ok);
        buf.m_130070_(msg.title);
        buf.m_130130_(msg.chipsNow);
        buf.m_130130_(msg.epGain);
        buf.m_130130_(msg.mpGain);
        buf.m_130070_(msg.skillId);
        buf.m_130070_(msg.skillName);
    }

    public static GreedCasinoResultS2C decode(FriendlyByteBuf buf) {
        return new GreedCasinoResultS2C(
                buf.readBoolean(),
                buf.m_130277_(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130277_(),
                buf.m_130277_()
        );
    }

    public static void handle(GreedCasinoResultS2C msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            // Without f_91074_ the message is dropped entirely, so GreedCasinoClientState is not
            // updated either.
            if (mc.f_91074_ == null) return;

            // simple chat + store for screen
            mc.f_91074_.m_5661_(Component.m_237113_("[Casino] " + msg.title + " | Chips: " + msg.chipsNow), false);

            GreedCasinoClientState.setLast(msg);
        });
        ctx.get().setPacketHandled(true);
    }
}
