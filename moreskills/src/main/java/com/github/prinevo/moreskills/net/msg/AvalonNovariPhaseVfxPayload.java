/*
 * Sends a phase change for an entity, given by its network int id, together with the next phase, a
 * position, a duration and a seed. The buffer constructor reads in the same order encode writes,
 * and STREAM_CODEC links the two. handle passes every value unchanged to
 * AvalonNovariPhaseVfxClient.add on the client.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.AvalonNovariPhaseVfxClient;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * Avalon/Novari phase change, for the client effect.
 */
public record AvalonNovariPhaseVfxPayload(
        int entityId,
        int nextPhase,
        double x,
        double y,
        double z,
        int duration,
        int seed
) implements CustomPacketPayload {

    /**
     * The channel id; it must match on client and server.
     */
    public static final Type<AvalonNovariPhaseVfxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_novari_phase_vfx"));

    public static final StreamCodec<FriendlyByteBuf, AvalonNovariPhaseVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(AvalonNovariPhaseVfxPayload::encode, AvalonNovariPhaseVfxPayload::new);

    public AvalonNovariPhaseVfxPayload(FriendlyByteBuf buf) {
        // Reads two ints, three doubles, then two ints. This mirrors encode, so reordering fields
        // on one side alone would misread every later value.
        this(buf.readInt(), buf.readInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readInt(), buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(entityId);
        buf.writeInt(nextPhase);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeInt(duration);
        buf.writeInt(seed);
    }

    public static void handle(AvalonNovariPhaseVfxPayload payload, NetworkManager.PacketContext context) {
        // Only the client acts; a server-side receipt is dropped.
        if (context.getEnvironment() == Env.CLIENT) {
            // Queued to the client main thread, because the packet arrives on the network thread.
            context.queue(() -> AvalonNovariPhaseVfxClient.add(payload.entityId(), payload.nextPhase(), payload.x(), payload.y(), payload.z(), payload.duration(), payload.seed()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
