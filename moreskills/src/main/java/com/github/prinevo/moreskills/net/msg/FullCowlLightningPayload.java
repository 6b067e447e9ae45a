/*
 * Sends the Full Cowl lightning state for one entity, given by its network id, with a duration, a
 * percent and two boolean switches. The buffer constructor reads in the order encode writes, and
 * STREAM_CODEC joins the two. handle calls FullCowlLightningClient.enable with these values on the
 * client.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.FullCowlLightningClient;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * Full Cowl lightning on an entity, for the client effect.
 */
public record FullCowlLightningPayload(
        int entityId,
        int duration,
        int percent,
        boolean instantLightning,
        boolean hundredPercentUnlocked
) implements CustomPacketPayload {

    public static final Type<FullCowlLightningPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "full_cowl_lightning"));

    public static final StreamCodec<FriendlyByteBuf, FullCowlLightningPayload> STREAM_CODEC =
            CustomPacketPayload.codec(FullCowlLightningPayload::encode, FullCowlLightningPayload::new);

    public FullCowlLightningPayload(FriendlyByteBuf buf) {
        // Reads three ints, then two booleans, matching encode. Moving a boolean before the ints
        // would misread the percent and the duration.
        this(buf.readInt(), buf.readInt(), buf.readInt(), buf.readBoolean(), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(entityId);
        buf.writeInt(duration);
        buf.writeInt(percent);
        buf.writeBoolean(instantLightning);
        buf.writeBoolean(hundredPercentUnlocked);
    }

    public static void handle(FullCowlLightningPayload payload, NetworkManager.PacketContext context) {
        // A server-side receipt does nothing.
        if (context.getEnvironment() == Env.CLIENT) {
            // Deferred to the client main thread with queue.
            context.queue(() -> FullCowlLightningClient.enable(payload.entityId(), payload.duration(), payload.percent(), payload.instantLightning(), payload.hundredPercentUnlocked()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
