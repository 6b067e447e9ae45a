/*
 * Describes a one-off visual effect at a point in the world and delivers it from the server to
 * nearby players, whose clients then draw it. The server calls send, which picks a random seed and
 * writes the fields in the order encode uses. The constructor that takes a buffer reads them back
 * in that same order. handle then passes the decoded values to the client effect code. Because
 * every recipient gets the same seed, each client can build the same randomised effect.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.RonovaFinalityVfxClient;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public record RonovaFinalityVfxPayload(double x, double y, double z, float radius, long seed, boolean passive) implements CustomPacketPayload {
    public static final Type<RonovaFinalityVfxPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "ronova_finality_vfx"));
    public static final StreamCodec<FriendlyByteBuf, RonovaFinalityVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(RonovaFinalityVfxPayload::encode, RonovaFinalityVfxPayload::new);

    /**
     * Reads the fields in exactly the order encode writes them, so any field added to the record
     * must be added to both methods at the same position.
     */
    public RonovaFinalityVfxPayload(FriendlyByteBuf buf) {
        this(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readLong(), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(radius);
        buf.writeLong(seed);
        buf.writeBoolean(passive);
    }

    /**
     * The seed is drawn once from the level's random source and shared by every packet sent for
     * this call, so all recipients see matching effects.
     */
    public static void send(ServerLevel level, Vec3 pos, float radius, boolean passive) {
        long seed = level.random.nextLong();
        RonovaFinalityVfxPayload payload = new RonovaFinalityVfxPayload(pos.x, pos.y, pos.z, radius, seed, passive);
        // The radius widens the range only once it exceeds 160 / 3: radius 40 gives 120, so the
        // range stays 160, while radius 100 gives a range of 300.
        double range = Math.max(160.0D, radius * 3.0D);
        double range2 = range * range;

        for (ServerPlayer player : level.players()) {
            // Squared distances are compared, so no square root is taken for each player.
            if (player.distanceToSqr(pos.x, pos.y, pos.z) <= range2) {
                NetworkManager.sendToPlayer(player, payload);
            }
        }
    }

    public static void handle(RonovaFinalityVfxPayload payload, dev.architectury.networking.NetworkManager.PacketContext context) {
        // The payload is acted on only in the client environment, and the spawn is queued to run
        // on the game thread rather than the network thread.
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> RonovaFinalityVfxClient.spawn(payload.x(), payload.y(), payload.z(), payload.radius(), payload.seed(), payload.passive()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
