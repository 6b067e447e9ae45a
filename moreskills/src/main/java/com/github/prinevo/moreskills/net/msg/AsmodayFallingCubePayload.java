/*
 * Carries a falling-cube effect's parameters from the server to the client and replays them there.
 * The hand-written STREAM_CODEC writes the fourteen record components in declaration order: three
 * ints, six doubles, three ints, two booleans. decode reads them back in the same order, so adding
 * or moving a component means changing both methods together. handle() queues one call to
 * AsmodayFallingCubeClient.play with every component passed unchanged.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.AsmodayFallingCubeClient;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Origin and center travel as full doubles. ByteBufCodecs.INT writes each int as a fixed four
 * bytes rather than a variable-length int.
 */
public record AsmodayFallingCubePayload(
        int id,
        int casterId,
        int targetId,
        double originX,
        double originY,
        double originZ,
        double centerX,
        double centerY,
        double centerZ,
        int cubes,
        int seed,
        int duration,
        boolean mastered,
        boolean shifted
) implements CustomPacketPayload {

    public static final Type<AsmodayFallingCubePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "asmoday_falling_cube")
    );

    /**
     * Each message takes 74 bytes: six ints at 4 bytes each, six doubles at 8 and two booleans at
     * 1.
     */
    public static final StreamCodec<ByteBuf, AsmodayFallingCubePayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public AsmodayFallingCubePayload decode(ByteBuf buffer) {
            // Java evaluates constructor arguments left to right, which is what makes each decode
            // call land in the component at the same position.
            return new AsmodayFallingCubePayload(
                    ByteBufCodecs.INT.decode(buffer),
                    ByteBufCodecs.INT.decode(buffer),
                    ByteBufCodecs.INT.decode(buffer),
                    ByteBufCodecs.DOUBLE.decode(buffer),
                    ByteBufCodecs.DOUBLE.decode(buffer),
                    ByteBufCodecs.DOUBLE.decode(buffer),
                    ByteBufCodecs.DOUBLE.decode(buffer),
                    ByteBufCodecs.DOUBLE.decode(buffer),
                    ByteBufCodecs.DOUBLE.decode(buffer),
                    ByteBufCodecs.INT.decode(buffer),
                    ByteBufCodecs.INT.decode(buffer),
                    ByteBufCodecs.INT.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer));
        }

        @Override
        public void encode(ByteBuf buffer, AsmodayFallingCubePayload payload) {
            ByteBufCodecs.INT.encode(buffer, payload.id());
            ByteBufCodecs.INT.encode(buffer, payload.casterId());
            ByteBufCodecs.INT.encode(buffer, payload.targetId());
            ByteBufCodecs.DOUBLE.encode(buffer, payload.originX());
            ByteBufCodecs.DOUBLE.encode(buffer, payload.originY());
            ByteBufCodecs.DOUBLE.encode(buffer, payload.originZ());
            ByteBufCodecs.DOUBLE.encode(buffer, payload.centerX());
            ByteBufCodecs.DOUBLE.encode(buffer, payload.centerY());
            ByteBufCodecs.DOUBLE.encode(buffer, payload.centerZ());
            ByteBufCodecs.INT.encode(buffer, payload.cubes());
            ByteBufCodecs.INT.encode(buffer, payload.seed());
            ByteBufCodecs.INT.encode(buffer, payload.duration());
            ByteBufCodecs.BOOL.encode(buffer, payload.mastered());
            ByteBufCodecs.BOOL.encode(buffer, payload.shifted());
        }
    };

    /**
     * For every received packet, queues the play call through the context, passing all fourteen
     * components in record order.
     */
    public static void handle(AsmodayFallingCubePayload payload, NetworkManager.PacketContext context) {
        context.queue(() -> AsmodayFallingCubeClient.play(
                payload.id(),
                payload.casterId(),
                payload.targetId(),
                payload.originX(),
                payload.originY(),
                payload.originZ(),
                payload.centerX(),
                payload.centerY(),
                payload.centerZ(),
                payload.cubes(),
                payload.seed(),
                payload.duration(),
                payload.mastered(),
                payload.shifted()
        ));
    }

    /**
     * Returns the shared TYPE, tensuramoreskills:asmoday_falling_cube.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
