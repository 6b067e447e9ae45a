/*
 * Carries a spatial-absorption effect from the server to the client. It holds three ids (effect,
 * owner, threat), a start point and an end point, a size, a duration, a seed and a mastered flag.
 * STREAM_CODEC writes the thirteen components in declaration order, and decode reads them back in
 * that order. handle() then queues one AsmodaySpatialAbsorptionClient.play call with every value
 * unchanged.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.AsmodaySpatialAbsorptionClient;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * This payload has a start point and an end point, where the other Asmoday payloads have an origin
 * or a center. Both points are sent as full-precision doubles.
 */
public record AsmodaySpatialAbsorptionPayload(
        int id,
        int ownerId,
        int threatId,
        double startX,
        double startY,
        double startZ,
        double endX,
        double endY,
        double endZ,
        double size,
        int duration,
        int seed,
        boolean mastered
) implements CustomPacketPayload {

    public static final Type<AsmodaySpatialAbsorptionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "asmoday_spatial_absorption")
    );

    /**
     * Each message is 77 bytes: five ints at 4 bytes, seven doubles at 8 and one boolean.
     */
    public static final StreamCodec<ByteBuf, AsmodaySpatialAbsorptionPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public AsmodaySpatialAbsorptionPayload decode(ByteBuf buffer) {
            // The reads run INT ×3, DOUBLE ×7, INT ×2, BOOL; left-to-right argument evaluation
            // maps each read onto the matching component.
            return new AsmodaySpatialAbsorptionPayload(
                    ByteBufCodecs.INT.decode(buffer),
                    ByteBufCodecs.INT.decode(buffer),
                    ByteBufCodecs.INT.decode(buffer),
                    ByteBufCodecs.DOUBLE.decode(buffer),
                    ByteBufCodecs.DOUBLE.decode(buffer),
                    ByteBufCodecs.DOUBLE.decode(buffer),
                    ByteBufCodecs.DOUBLE.decode(buffer),
                    ByteBufCodecs.DOUBLE.decode(buffer),
                    ByteBufCodecs.DOUBLE.decode(buffer),
                    ByteBufCodecs.DOUBLE.decode(buffer),
                    ByteBufCodecs.INT.decode(buffer),
                    ByteBufCodecs.INT.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer));
        }

        @Override
        public void encode(ByteBuf buffer, AsmodaySpatialAbsorptionPayload payload) {
            // The order of these writes defines the wire format, and decode must mirror it
            // exactly; swapping duration and seed, for example, would silently exchange their
            // values.
            ByteBufCodecs.INT.encode(buffer, payload.id());
            ByteBufCodecs.INT.encode(buffer, payload.ownerId());
            ByteBufCodecs.INT.encode(buffer, payload.threatId());
            ByteBufCodecs.DOUBLE.encode(buffer, payload.startX());
            ByteBufCodecs.DOUBLE.encode(buffer, payload.startY());
            ByteBufCodecs.DOUBLE.encode(buffer, payload.startZ());
            ByteBufCodecs.DOUBLE.encode(buffer, payload.endX());
            ByteBufCodecs.DOUBLE.encode(buffer, payload.endY());
            ByteBufCodecs.DOUBLE.encode(buffer, payload.endZ());
            ByteBufCodecs.DOUBLE.encode(buffer, payload.size());
            ByteBufCodecs.INT.encode(buffer, payload.duration());
            ByteBufCodecs.INT.encode(buffer, payload.seed());
            ByteBufCodecs.BOOL.encode(buffer, payload.mastered());
        }
    };

    /**
     * Queues the play call through the context for each packet received, passing the thirteen
     * components in record order.
     */
    public static void handle(AsmodaySpatialAbsorptionPayload payload, NetworkManager.PacketContext context) {
        context.queue(() -> AsmodaySpatialAbsorptionClient.play(
                payload.id(),
                payload.ownerId(),
                payload.threatId(),
                payload.startX(),
                payload.startY(),
                payload.startZ(),
                payload.endX(),
                payload.endY(),
                payload.endZ(),
                payload.size(),
                payload.duration(),
                payload.seed(),
                payload.mastered()
        ));
    }

    /**
     * Returns the shared TYPE, tensuramoreskills:asmoday_spatial_absorption.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
