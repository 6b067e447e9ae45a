/*
 * Sends a beam from a start point to an end point, with the boss and target network ids, a
 * duration and a seed. The buffer constructor reads its ten fields in the order encode writes
 * them, and STREAM_CODEC ties the two together. handle passes every value to
 * FeldwayAvatarBeamClient.add on the client.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.FeldwayAvatarBeamClient;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * Avatar beam from start to end (Feldway, Asmoday), for the client effect.
 */
public record FeldwayAvatarBeamPayload(
        int bossId,
        int targetId,
        double startX,
        double startY,
        double startZ,
        double endX,
        double endY,
        double endZ,
        int duration,
        int seed
) implements CustomPacketPayload {

    /**
     * The channel id; it must be the same on client and server.
     */
    public static final Type<FeldwayAvatarBeamPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "feldway_avatar_beam"));

    public static final StreamCodec<FriendlyByteBuf, FeldwayAvatarBeamPayload> STREAM_CODEC =
            CustomPacketPayload.codec(FeldwayAvatarBeamPayload::encode, FeldwayAvatarBeamPayload::new);

    public FeldwayAvatarBeamPayload(FriendlyByteBuf buf) {
        // Reads two ints, six doubles (start x, y, z, then end x, y, z) and two ints. Swapping the
        // start and end groups on one side only would draw the beam reversed.
        this(buf.readInt(), buf.readInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readInt(), buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(bossId);
        buf.writeInt(targetId);
        buf.writeDouble(startX);
        buf.writeDouble(startY);
        buf.writeDouble(startZ);
        buf.writeDouble(endX);
        buf.writeDouble(endY);
        buf.writeDouble(endZ);
        buf.writeInt(duration);
        buf.writeInt(seed);
    }

    public static void handle(FeldwayAvatarBeamPayload payload, NetworkManager.PacketContext context) {
        // Only the client adds the effect.
        if (context.getEnvironment() == Env.CLIENT) {
            // Queued from the network thread onto the client main thread.
            context.queue(() -> FeldwayAvatarBeamClient.add(payload.bossId(), payload.targetId(), payload.startX(), payload.startY(), payload.startZ(), payload.endX(), payload.endY(), payload.endZ(), payload.duration(), payload.seed()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
