/*
 * Requests a reroll with a payload that has no fields, so the packet type alone carries the
 * meaning. The codec writes nothing and read returns a fresh empty record. handle queues a task
 * that calls IWantToBeJustLikeYouHandler.rerollCards for the sender, but only if that sender is a
 * ServerPlayer.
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

public record IWantLimboRerollPayload() implements CustomPacketPayload {
    public static final Type<IWantLimboRerollPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "i_want_limbo_reroll"));
    public static final StreamCodec<FriendlyByteBuf, IWantLimboRerollPayload> STREAM_CODEC = StreamCodec.of(IWantLimboRerollPayload::write, IWantLimboRerollPayload::read);

    /**
     * The body is left empty on purpose: read consumes nothing, so the encoded payload has zero
     * bytes.
     */
    private static void write(FriendlyByteBuf buffer, IWantLimboRerollPayload payload) {
    }

    private static IWantLimboRerollPayload read(FriendlyByteBuf buffer) {
        return new IWantLimboRerollPayload();
    }

    public static void handle(IWantLimboRerollPayload payload, NetworkManager.PacketContext context) {
        context.queue(() -> {
            Player candidate = context.getPlayer();
            // A sender that is not a ServerPlayer is silently ignored, and rerollCards is never
            // reached.
            if (candidate instanceof ServerPlayer player) IWantToBeJustLikeYouHandler.rerollCards(player);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
