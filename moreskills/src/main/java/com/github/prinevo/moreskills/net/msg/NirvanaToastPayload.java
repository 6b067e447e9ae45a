/*
 * Carries a success flag and a title and body text to the client, where they are shown as a
 * migration popup on the Nirvana archive screen. write and read define the wire format for
 * STREAM_CODEC, and handle queues the popup call.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.screen.NirvanaArchiveScreen;

import dev.architectury.networking.NetworkManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record NirvanaToastPayload(boolean success, String title, String body) implements CustomPacketPayload {
    public static final Type<NirvanaToastPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "nirvana_toast"));
    public static final StreamCodec<FriendlyByteBuf, NirvanaToastPayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> write(buf, payload), buf -> read(buf));

    private static void write(FriendlyByteBuf buffer, NirvanaToastPayload payload) {
        buffer.writeBoolean(payload.success);
        // Null strings are sent as empty strings, so a decoded payload never holds null for title
        // or body.
        buffer.writeUtf(payload.title == null ? "" : payload.title);
        buffer.writeUtf(payload.body == null ? "" : payload.body);
    }

    private static NirvanaToastPayload read(FriendlyByteBuf buffer) {
        // Each string is read with a limit of 32767 characters, and the two reads must stay in the
        // same order as the writes.
        return new NirvanaToastPayload(buffer.readBoolean(), buffer.readUtf(32767), buffer.readUtf(32767));
    }

    /**
     * No environment check is made here, so whichever side receives the payload queues the popup.
     */
    public static void handle(NirvanaToastPayload payload, NetworkManager.PacketContext context) {
        context.queue(() -> NirvanaArchiveScreen.showMigrationPopup(payload.success(), payload.title(), payload.body()));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
