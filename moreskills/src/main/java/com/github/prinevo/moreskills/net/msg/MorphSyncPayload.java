/*
 * Carries a player's UUID and the entity id it is morphed into, so clients can update that player.
 * The buffer constructor and encode use the same field order, UUID then string, and STREAM_CODEC
 * joins the two. handle acts only on the client and does nothing on any other side.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.net.client.ClientPayloadExecutor;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * Which entity id a player is morphed into ("" for none).
 */
public record MorphSyncPayload(
        UUID playerId,
        String entityId
) implements CustomPacketPayload {

    public static final Type<MorphSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "morph_sync"));

    public static final StreamCodec<FriendlyByteBuf, MorphSyncPayload> STREAM_CODEC =
            CustomPacketPayload.codec(MorphSyncPayload::encode, MorphSyncPayload::new);

    public MorphSyncPayload(FriendlyByteBuf buf) {
        // Reads in exactly the order encode writes, so changing one without the other corrupts
        // decoding.
        this(buf.readUUID(), buf.readUtf());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(playerId);
        buf.writeUtf(entityId);
    }

    public void handle(NetworkManager.PacketContext context) {
        if (context.getEnvironment() == Env.CLIENT) {
            // queue hands the update to the client's main thread instead of running it on the
            // network thread.
            context.queue(() -> ClientPayloadExecutor.handleMorphSync(playerId, entityId));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
