/*
 * Sends a snapshot of a player's Bloodfiend values to the client: a flag, the current and maximum
 * blood, the generation, and two running totals. The buffer constructor reads in the order encode
 * writes, and STREAM_CODEC links them. Unlike the static handlers elsewhere, handle is an instance
 * method and passes the whole record to ClientPayloadExecutor.bloodfiendDataSync.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.net.client.ClientPayloadExecutor;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * The Bloodfiend values the client shows (blood meter, generation, progress).
 */
public record BloodfiendDataSyncPayload(
        boolean bloodfiend,
        int blood,
        int maxBlood,
        int generation,
        int totalBloodDrained,
        int totalThrallsTurned
) implements CustomPacketPayload {

    public static final Type<BloodfiendDataSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "bloodfiend_data_sync"));

    public static final StreamCodec<FriendlyByteBuf, BloodfiendDataSyncPayload> STREAM_CODEC =
            CustomPacketPayload.codec(BloodfiendDataSyncPayload::encode, BloodfiendDataSyncPayload::new);

    public BloodfiendDataSyncPayload(FriendlyByteBuf buf) {
        // Reads one boolean, then five ints, in the same order as encode.
        this(buf.readBoolean(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(bloodfiend);
        buf.writeInt(blood);
        buf.writeInt(maxBlood);
        buf.writeInt(generation);
        buf.writeInt(totalBloodDrained);
        buf.writeInt(totalThrallsTurned);
    }

    /**
     * This is an instance method, so a registration must call it on the received payload rather
     * than pass it as a static two-argument reference.
     */
    public void handle(NetworkManager.PacketContext context) {
        if (context.getEnvironment() == Env.CLIENT) {
            // Runs on the client main thread; a copy received on the server is ignored.
            context.queue(() -> ClientPayloadExecutor.bloodfiendDataSync(this));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
