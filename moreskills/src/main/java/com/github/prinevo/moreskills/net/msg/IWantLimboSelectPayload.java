/*
 * Carries one chosen card id as an int. handle queues a task that passes the id to
 * IWantToBeJustLikeYouHandler.selectCard, but only when the sender is a ServerPlayer.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.handler.IWantToBeJustLikeYouHandler;

import dev.architectury.networking.NetworkManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public record IWantLimboSelectPayload(int cardId) implements CustomPacketPayload {
    public static final Type<IWantLimboSelectPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "i_want_limbo_select"));
    public static final StreamCodec<FriendlyByteBuf, IWantLimboSelectPayload> STREAM_CODEC = StreamCodec.of(IWantLimboSelectPayload::write, IWantLimboSelectPayload::read);

    private static void write(FriendlyByteBuf buffer, IWantLimboSelectPayload payload) {
        // Writes a single int, which read turns back into the record with readInt.
        buffer.writeInt(payload.cardId);
    }

    private static IWantLimboSelectPayload read(FriendlyByteBuf buffer) {
        return new IWantLimboSelectPayload(buffer.readInt());
    }

    public static void handle(IWantLimboSelectPayload payload, NetworkManager.PacketContext context) {
        // Queuing defers the work to the context's task queue, so selectCard does not run inside
        // handle itself.
        context.queue(() -> {
            Player candidate = context.getPlayer();
            // A sender that is not a ServerPlayer is dropped. This matches the checks in the open
            // and reroll payloads.
            if (candidate instanceof ServerPlayer player) IWantToBeJustLikeYouHandler.selectCard(player, payload.cardId());
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
