/*
 * Carries a spatial-cube effect's parameters from the server to the client: three ids, caster and
 * target positions, a visual cube count, a seed, a duration and two flags. Its codec calls the
 * ByteBuf read and write methods directly rather than going through ByteBufCodecs. The fourteen
 * components are written and read in declaration order, and handle() queues one
 * AsmodaySpatialCubeClient.play call with them.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.AsmodaySpatialCubeClient;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The caster and target coordinates are both carried, so the client receives each endpoint's
 * position as sent.
 */
public record AsmodaySpatialCubePayload(
        int id,
        int casterId,
        int targetId,
        double casterX,
        double casterY,
        double casterZ,
        double targetX,
        double targetY,
        double targetZ,
        int visualCubes,
        int seed,
        int duration,
        boolean mastered,
        boolean shifted
) implements CustomPacketPayload {

    public static final Type<AsmodaySpatialCubePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "asmoday_spatial_cube")
    );

    /**
     * The wire layout is INT ×3, DOUBLE ×6, INT ×3, BOOL ×2, for 74 bytes per message.
     */
    public static final StreamCodec<ByteBuf, AsmodaySpatialCubePayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public AsmodaySpatialCubePayload decode(ByteBuf buf) {
            // Arguments are evaluated left to right, so each readX call must sit at the same
            // position as its writeX call in encode.
            return new AsmodaySpatialCubePayload(
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readBoolean(),
                    buf.readBoolean());
        }

        @Override
        public void encode(ByteBuf buf, AsmodaySpatialCubePayload value) {
            // Each write matches a read in decode at the same position. Changing the order or the
            // type of any one write shifts every field after it.
            buf.writeInt(value.id());
            buf.writeInt(value.casterId());
            buf.writeInt(value.targetId());
            buf.writeDouble(value.casterX());
            buf.writeDouble(value.casterY());
            buf.writeDouble(value.casterZ());
            buf.writeDouble(value.targetX());
            buf.writeDouble(value.targetY());
            buf.writeDouble(value.targetZ());
            buf.writeInt(value.visualCubes());
            buf.writeInt(value.seed());
            buf.writeInt(value.duration());
            buf.writeBoolean(value.mastered());
            buf.writeBoolean(value.shifted());
        }
    };

    /**
     * Queues the play call through the context, grouping the coordinates three to a line in record
     * order.
     */
    public static void handle(AsmodaySpatialCubePayload payload, NetworkManager.PacketContext context) {
        context.queue(() -> AsmodaySpatialCubeClient.play(
                payload.id(),
                payload.casterId(),
                payload.targetId(),
                payload.casterX(), payload.casterY(), payload.casterZ(),
                payload.targetX(), payload.targetY(), payload.targetZ(),
                payload.visualCubes(),
                payload.seed(),
                payload.duration(),
                payload.mastered(),
                payload.shifted()));
    }

    /**
     * Returns the shared TYPE, tensuramoreskills:asmoday_spatial_cube.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
