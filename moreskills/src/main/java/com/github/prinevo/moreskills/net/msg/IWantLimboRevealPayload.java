/*
 * Pairs a card id with a skill ResourceLocation. On receipt, handle queues IWantLimboScreen.reveal
 * with both values. Unlike the open, reroll and select payloads, it does no player or environment
 * check.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.screen.IWantLimboScreen;

import dev.architectury.networking.NetworkManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record IWantLimboRevealPayload(int cardId, ResourceLocation skill) implements CustomPacketPayload {
    public static final Type<IWantLimboRevealPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "i_want_limbo_reveal"));
    public static final StreamCodec<FriendlyByteBuf, IWantLimboRevealPayload> STREAM_CODEC = StreamCodec.of(IWantLimboRevealPayload::write, IWantLimboRevealPayload::read);

    /**
     * Fields go out as an int followed by a resource location. read takes them back in the same
     * order, because the buffer carries no field tags.
     */
    private static void write(FriendlyByteBuf buffer, IWantLimboRevealPayload payload) {
        buffer.writeInt(payload.cardId);
        buffer.writeResourceLocation(payload.skill);
    }

    private static IWantLimboRevealPayload read(FriendlyByteBuf buffer) {
        // The constructor arguments are evaluated left to right, so readInt runs before
        // readResourceLocation, matching write.
        return new IWantLimboRevealPayload(buffer.readInt(), buffer.readResourceLocation());
    }

    public static void handle(IWantLimboRevealPayload payload, NetworkManager.PacketContext context) {
        // The task hands both fields straight to the screen's static reveal method.
        context.queue(() -> IWantLimboScreen.reveal(payload.cardId(), payload.skill()));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
