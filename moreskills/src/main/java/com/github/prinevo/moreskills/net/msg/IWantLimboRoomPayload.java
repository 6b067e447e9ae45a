/*
 * Describes a room's state: an active flag, a centre position and a list of card views, each with
 * an id, a rarity and a position. write sends the four header fields, then an int card count, then
 * five fields per card. read rebuilds the list in that same order. handle queues
 * IWantLimboClient.setRoom with the whole payload.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.IWantLimboClient;
import com.github.prinevo.moreskills.limbo.IWantLimboData;

import dev.architectury.networking.NetworkManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record IWantLimboRoomPayload(boolean active, double x, double y, double z,
                                    List<CardView> cards) implements CustomPacketPayload {
    public static final Type<IWantLimboRoomPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "i_want_limbo_room"));
    public static final StreamCodec<FriendlyByteBuf, IWantLimboRoomPayload> STREAM_CODEC = StreamCodec.of(IWantLimboRoomPayload::write, IWantLimboRoomPayload::read);

    private static void write(FriendlyByteBuf buffer, IWantLimboRoomPayload payload) {
        buffer.writeBoolean(payload.active);
        buffer.writeDouble(payload.x);
        buffer.writeDouble(payload.y);
        buffer.writeDouble(payload.z);
        // The count prefix tells read how many five-field entries follow. An empty list is written
        // as just the int 0.
        buffer.writeInt(payload.cards.size());
        for (CardView card : payload.cards) {
            buffer.writeInt(card.id());
            // writeEnum encodes the rarity by its ordinal, so sender and receiver must share the
            // same Rarity constant order to decode the same value.
            buffer.writeEnum(card.rarity());
            buffer.writeDouble(card.x());
            buffer.writeDouble(card.y());
            buffer.writeDouble(card.z());
        }
    }

    private static IWantLimboRoomPayload read(FriendlyByteBuf buffer) {
        boolean active = buffer.readBoolean();
        double x = buffer.readDouble();
        double y = buffer.readDouble();
        double z = buffer.readDouble();
        // A size of zero or below skips the loop and yields an empty card list.
        int size = buffer.readInt();
        List<CardView> cards = new ArrayList<>();
        for (int i = 0; i < size; i++)
            cards.add(new CardView(buffer.readInt(), buffer.readEnum(IWantLimboData.Rarity.class), buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
        return new IWantLimboRoomPayload(active, x, y, z, cards);
    }

    public static void handle(IWantLimboRoomPayload payload, NetworkManager.PacketContext context) {
        context.queue(() -> IWantLimboClient.setRoom(payload));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * One card as sent on the wire. Each entry costs one int, one enum and three doubles in the
     * buffer.
     */
    public record CardView(int id, IWantLimboData.Rarity rarity, double x, double y, double z) {
    }
}
