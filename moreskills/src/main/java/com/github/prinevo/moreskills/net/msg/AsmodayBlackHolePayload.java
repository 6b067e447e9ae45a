/*
 * Sends one black hole's UUID, center, radius and duration from the server to the client. The
 * buffer constructor reads the fields in exactly the order encode writes them, and STREAM_CODEC
 * pairs these two methods. handle passes the values to AsmodayBlackHoleClient.add on the client.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.AsmodayBlackHoleClient;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * Asmoday black hole: where it stands, how big and how long, for the client effect.
 */
public record AsmodayBlackHolePayload(
        UUID id,
        double x,
        double y,
        double z,
        float radius,
        int duration
) implements CustomPacketPayload {

    /**
     * The channel id; both sides must register the same namespace and path.
     */
    public static final Type<AsmodayBlackHolePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "asmoday_black_hole"));

    public static final StreamCodec<FriendlyByteBuf, AsmodayBlackHolePayload> STREAM_CODEC =
            CustomPacketPayload.codec(AsmodayBlackHolePayload::encode, AsmodayBlackHolePayload::new);

    public AsmodayBlackHolePayload(FriendlyByteBuf buf) {
        // Reads a UUID, three doubles, a float and an int, matching encode. Any change to one
        // order must be made in the other.
        this(buf.readUUID(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(id);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(radius);
        buf.writeInt(duration);
    }

    public static void handle(AsmodayBlackHolePayload payload, NetworkManager.PacketContext context) {
        // A copy received on the server side is ignored.
        if (context.getEnvironment() == Env.CLIENT) {
            // queue defers the call from the network thread to the client's main thread.
            context.queue(() -> AsmodayBlackHoleClient.add(payload.id(), payload.x(), payload.y(), payload.z(), payload.radius(), payload.duration()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
