/*
 * Carries one card id as an int in a custom payload. When it is received, handle queues a task
 * that checks the sending player is a ServerPlayer. If it is, the task passes the id to
 * IWantToBeJustLikeYouHandler.openCard.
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

public record IWantLimboOpenPayload(int cardId) implements CustomPacketPayload {
    public static final Type<IWantLimboOpenPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "i_want_limbo_open"));
    public static final StreamCodec<FriendlyByteBuf, IWantLimboOpenPayload> STREAM_CODEC = StreamCodec.of(IWantLimboOpenPayload::write, IWantLimboOpenPayload::read);

    private static void write(FriendlyByteBuf buffer, IWantLimboOpenPayload payload) {
        // The id is the only field, so write and read each move exactly four bytes.
        buffer.writeInt(payload.cardId);
    }

    private static IWantLimboOpenPayload read(FriendlyByteBuf buffer) {
        return new IWantLimboOpenPayload(buffer.readInt());
    }

    public static void handle(IWantLimboOpenPayload payload, NetworkManager.PacketContext context) {
        // The handler call is queued through context.queue instead of being run directly inside
        // handle.
        context.queue(() -> {
            Player candidate = context.getPlayer();
            // The pattern match drops the request whenever context.getPlayer() is not a
            // ServerPlayer, so openCard only ever sees a server-side player.
            if (candidate instanceof ServerPlayer player) IWantToBeJustLikeYouHandler.openCard(player, payload.cardId());
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
