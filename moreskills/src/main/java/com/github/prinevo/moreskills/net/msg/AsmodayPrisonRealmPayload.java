/*
 * Carries a prison-realm effect from the server to the client: ids for the effect, owner and
 * target, a center point, a size, then duration, seed, phase and a mastered flag. STREAM_CODEC
 * encodes the eleven components in declaration order, and decode reads them back in that order.
 * handle() queues a single AsmodayPrisonRealmClient.play call with all of them unchanged.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.AsmodayPrisonRealmClient;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * size is a double and phase is an int, so both travel without rounding.
 */
public record AsmodayPrisonRealmPayload(
        int id,
        int ownerId,
        int targetId,
        double centerX,
        double centerY,
        double centerZ,
        double size,
        int duration,
        int seed,
        int phase,
        boolean mastered
) implements CustomPacketPayload {

    public static final Type<AsmodayPrisonRealmPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "asmoday_prison_realm")
    );

    /**
     * Each message is 57 bytes: six ints at 4 bytes, four doubles at 8 and one boolean.
     */
    public static final StreamCodec<ByteBuf, AsmodayPrisonRealmPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public AsmodayPrisonRealmPayload decode(ByteBuf buffer) {
            // Arguments are evaluated left to right, so this order must equal the encode order
            // below: INT ×3, DOUBLE ×4, INT ×3, BOOL.
            return new AsmodayPrisonRealmPayload(
                    ByteBufCodecs.INT.decode(buffer),
                    ByteBufCodecs.INT.decode(buffer),
                    ByteBufCodecs.INT.decode(buffer),
                    ByteBufCodecs.DOUBLE.decode(buffer),
                    ByteBufCodecs.DOUBLE.decode(buffer),
                    ByteBufCodecs.DOUBLE.decode(buffer),
                    ByteBufCodecs.DOUBLE.decode(buffer),
                    ByteBufCodecs.INT.decode(buffer),
                    ByteBufCodecs.INT.decode(buffer),
                    ByteBufCodecs.INT.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer));
        }

        @Override
        public void encode(ByteBuf buffer, AsmodayPrisonRealmPayload payload) {
            // If a component is added, it must be written here and read in decode at the same
            // position, or every later field will be misread.
            ByteBufCodecs.INT.encode(buffer, payload.id());
            ByteBufCodecs.INT.encode(buffer, payload.ownerId());
            ByteBufCodecs.INT.encode(buffer, payload.targetId());
            ByteBufCodecs.DOUBLE.encode(buffer, payload.centerX());
            ByteBufCodecs.DOUBLE.encode(buffer, payload.centerY());
            ByteBufCodecs.DOUBLE.encode(buffer, payload.centerZ());
            ByteBufCodecs.DOUBLE.encode(buffer, payload.size());
            ByteBufCodecs.INT.encode(buffer, payload.duration());
            ByteBufCodecs.INT.encode(buffer, payload.seed());
            ByteBufCodecs.INT.encode(buffer, payload.phase());
            ByteBufCodecs.BOOL.encode(buffer, payload.mastered());
        }
    };

    /**
     * Queues the play call through the context; the arguments follow the record order exactly.
     */
    public static void handle(AsmodayPrisonRealmPayload payload, NetworkManager.PacketContext context) {
        context.queue(() -> AsmodayPrisonRealmClient.play(
                payload.id(),
                payload.ownerId(),
                payload.targetId(),
                payload.centerX(),
                payload.centerY(),
                payload.centerZ(),
                payload.size(),
                payload.duration(),
                payload.seed(),
                payload.phase(),
                payload.mastered()
        ));
    }

    /**
     * Returns the shared TYPE, tensuramoreskills:asmoday_spatial_absorption is not this one; this
     * returns tensuramoreskills:asmoday_prison_realm.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
