/*
 * Carries the outcome of one gamble from the server to the client: whether it succeeded, the
 * result title, the chip balance afterwards, any EP or MP gained, and the name of a granted skill.
 * On the client, handle stores the latest result in GreedCasinoClientState and prints the title
 * and chip count to the player's chat.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.screen.GreedCasinoClientState;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record GreedCasinoResultPayload(boolean ok, String title, int chipsNow, int epGain, int mpGain, String skillName) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<GreedCasinoResultPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "greed_casino_result")
    );

    public static final StreamCodec<FriendlyByteBuf, GreedCasinoResultPayload> STREAM_CODEC =
            CustomPacketPayload.codec((pkt, buf) -> pkt.encode(buf), GreedCasinoResultPayload::new);

    public GreedCasinoResultPayload(FriendlyByteBuf buf) {
        // Fields are read in the same order encode writes them: flag, title, three varints, then
        // the skill name.
        this(buf.readBoolean(), buf.readUtf(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readUtf());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(this.ok);
        buf.writeUtf(this.title);
        buf.writeVarInt(this.chipsNow);
        buf.writeVarInt(this.epGain);
        buf.writeVarInt(this.mpGain);
        // A null skill name is written as an empty string, so the decoded record always has a
        // non-null name.
        buf.writeUtf(this.skillName == null ? "" : this.skillName);
    }

    /**
     * Ignored outside the client. The queued work is skipped when there is no local player, and
     * then the client state is not updated either.
     */
    public static void handle(GreedCasinoResultPayload payload, NetworkManager.PacketContext ctx) {
        if (ctx.getEnvironment() != Env.CLIENT) return;
        ctx.queue(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) return;
            GreedCasinoClientState.setLast(payload);
            mc.player.displayClientMessage(Component.literal("[Casino] " + payload.title + " | Chips: " + payload.chipsNow), false);
        });
    }

    @Override
    public @NotNull CustomPacketPayload.Type<GreedCasinoResultPayload> type() {
        return TYPE;
    }
}
