/*
 * Carries one black/white attack visual to clients: the boss, target and visual ids, a world
 * position, a radius, a duration and a seed. encode writes the nine fields in a fixed order, and
 * the buffer constructor reads them back in that same order. Unlike MorphSyncPayload, handle is
 * static and takes the payload as an argument. On the client it queues one call that passes every
 * field to the client effect.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.NovariBlackWhiteVfxClient;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * Novari's black/white attack visual, for the client effect.
 */
public record NovariBlackWhiteVfxPayload(
        int bossId,
        int targetId,
        int visualId,
        double x,
        double y,
        double z,
        float radius,
        int duration,
        int seed
) implements CustomPacketPayload {

    public static final Type<NovariBlackWhiteVfxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "novari_black_white_vfx"));

    public static final StreamCodec<FriendlyByteBuf, NovariBlackWhiteVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(NovariBlackWhiteVfxPayload::encode, NovariBlackWhiteVfxPayload::new);

    public NovariBlackWhiteVfxPayload(FriendlyByteBuf buf) {
        // The reads are int, int, int, double, double, double, float, int, int, matching encode; a
        // swapped or missing read shifts every later field.
        this(buf.readInt(), buf.readInt(), buf.readInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readInt(), buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(bossId);
        buf.writeInt(targetId);
        buf.writeInt(visualId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        // Radius travels as a 4-byte float, while the position travels as 8-byte doubles.
        buf.writeFloat(radius);
        buf.writeInt(duration);
        buf.writeInt(seed);
    }

    public static void handle(NovariBlackWhiteVfxPayload payload, NetworkManager.PacketContext context) {
        // The visual is drawn only on the client; any other environment ignores the payload.
        if (context.getEnvironment() == Env.CLIENT) {
            // Queued so the effect is added on the client's main thread with all nine fields
            // unchanged.
            context.queue(() -> NovariBlackWhiteVfxClient.add(payload.bossId(), payload.targetId(), payload.visualId(), payload.x(), payload.y(), payload.z(), payload.radius(), payload.duration(), payload.seed()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
