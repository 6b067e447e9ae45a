/*
 * Tells the client to turn on a trail effect for one entity, with an optional target, a duration
 * and a gear value. All four values travel as plain ints, and on the client, handle queues the
 * enable call.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.GearshiftBlueTrailClient;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record GearshiftTrailPayload(int entityId, int targetId, int duration, int gear) implements CustomPacketPayload {
    public static final Type<GearshiftTrailPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gearshift_trail")
    );

    public static final StreamCodec<FriendlyByteBuf, GearshiftTrailPayload> STREAM_CODEC =
            CustomPacketPayload.codec((payload, buf) -> payload.encode(buf), GearshiftTrailPayload::new);

    public GearshiftTrailPayload(int entityId, int duration, int gear) {
        // For callers that have no target, this fills targetId with -1.
        this(entityId, -1, duration, gear);
    }

    public GearshiftTrailPayload(FriendlyByteBuf buf) {
        // Four fixed-width ints are read in the same order encode writes them, so the body is
        // always 16 bytes.
        this(buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(this.entityId);
        buf.writeInt(this.targetId);
        buf.writeInt(this.duration);
        buf.writeInt(this.gear);
    }

    public void handle(NetworkManager.PacketContext context) {
        // Outside the client this does nothing. On the client, the enable call is queued rather
        // than run on the receiving thread.
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> GearshiftBlueTrailClient.enable(entityId, targetId, duration, gear));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
