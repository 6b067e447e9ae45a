/*
 * Carries one visual effect (field impact, beam or spike impact) from the server to nearby
 * players' clients. A server caller uses one of the three send methods; each draws a seed from the
 * level's random source and picks a broadcast range. send() then delivers the same record to every
 * player in the level within that range of the effect's center. On the client, handle() queues a
 * call to the AlbisVinaVfxClient spawn method that matches vfxType. The buffer-reading constructor
 * and encode() must keep the same field order.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.AlbisVinaVfxClient;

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

/**
 * For the two impact types, x2, y2 and z2 repeat x, y and z; only BEAM uses them as a separate end
 * point.
 */
public record AlbisVinaVfxPayload(
        byte vfxType,
        double x,
        double y,
        double z,
        double x2,
        double y2,
        double z2,
        float radius,
        long seed,
        boolean main
) implements CustomPacketPayload {

    /**
     * These are the values for vfxType; handle() treats any value other than BEAM or SPIKE_IMPACT
     * as FIELD_IMPACT.
     */
    public static final byte FIELD_IMPACT = 0;
    public static final byte BEAM = 1;
    public static final byte SPIKE_IMPACT = 2;

    public static final Type<AlbisVinaVfxPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "albis_vina_vfx"));

    /**
     * The codec is built from encode() and the buffer-reading constructor, so both must cover the
     * same ten fields in the same order.
     */
    public static final StreamCodec<FriendlyByteBuf, AlbisVinaVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(AlbisVinaVfxPayload::encode, AlbisVinaVfxPayload::new);

    /**
     * Reads in exactly the order encode() writes: one byte, six doubles, a float, a long and a
     * boolean, which is 1 + 48 + 4 + 8 + 1 = 62 bytes.
     */
    public AlbisVinaVfxPayload(FriendlyByteBuf buf) {
        this(
                buf.readByte(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readFloat(),
                buf.readLong(),
                buf.readBoolean()
        );
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(vfxType);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeDouble(x2);
        buf.writeDouble(y2);
        buf.writeDouble(z2);
        buf.writeFloat(radius);
        buf.writeLong(seed);
        buf.writeBoolean(main);
    }

    /**
     * The range is at least 96 and grows by 28 per unit of radius: radius 2 gives max(96, 56) =
     * 96, and radius 5 gives 140.
     */
    public static void sendFieldImpact(ServerLevel level, Vec3 pos, float radius, boolean main) {
        send(level, new AlbisVinaVfxPayload(
                FIELD_IMPACT,
                pos.x,
                pos.y,
                pos.z,
                pos.x,
                pos.y,
                pos.z,
                radius,
                level.random.nextLong(),
                main
        ), pos, Math.max(96.0D, (double) radius * 28.0D));
    }

    /**
     * This has the same shape as a field impact but a shorter reach of max(80, radius × 22):
     * radius 3 gives 80, and radius 5 gives 110.
     */
    public static void sendSpikeImpact(ServerLevel level, Vec3 pos, float radius, boolean main) {
        send(level, new AlbisVinaVfxPayload(
                SPIKE_IMPACT,
                pos.x,
                pos.y,
                pos.z,
                pos.x,
                pos.y,
                pos.z,
                radius,
                level.random.nextLong(),
                main
        ), pos, Math.max(80.0D, (double) radius * 22.0D));
    }

    public static void sendBeam(ServerLevel level, Vec3 start, Vec3 end, float radius, boolean main) {
        // Players are measured from the beam's midpoint, and the range covers the beam length plus
        // 48, with 128 as the floor. A 100-long beam therefore reaches players within 148 of its
        // middle.
        Vec3 center = start.add(end).scale(0.5D);
        double range = Math.max(128.0D, start.distanceTo(end) + 48.0D);

        send(level, new AlbisVinaVfxPayload(
                BEAM,
                start.x,
                start.y,
                start.z,
                end.x,
                end.y,
                end.z,
                radius,
                level.random.nextLong(),
                main
        ), center, range);
    }

    private static void send(ServerLevel level, AlbisVinaVfxPayload payload, Vec3 center, double range) {
        // Comparing squared distances avoids a square root for each player; a range of 96 becomes
        // 9216.
        double rangeSqr = range * range;

        // Only players in this level are checked, so players in other levels never get the packet.
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(center.x, center.y, center.z) <= rangeSqr) {
                NetworkManager.sendToPlayer(player, payload);
            }
        }
    }

    /**
     * Does nothing unless the packet arrives on the client. The spawn call is handed to
     * context.queue rather than run inside this handler.
     */
    public static void handle(AlbisVinaVfxPayload payload, NetworkManager.PacketContext context) {
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> {
                // Dispatch goes by vfxType. BEAM passes both endpoints, and the two impact types
                // pass only the first point.
                if (payload.vfxType() == BEAM) {
                    AlbisVinaVfxClient.spawnBeam(
                            payload.x(),
                            payload.y(),
                            payload.z(),
                            payload.x2(),
                            payload.y2(),
                            payload.z2(),
                            payload.radius(),
                            payload.seed(),
                            payload.main()
                    );
                } else if (payload.vfxType() == SPIKE_IMPACT) {
                    AlbisVinaVfxClient.spawnSpikeImpact(
                            payload.x(),
                            payload.y(),
                            payload.z(),
                            payload.radius(),
                            payload.seed(),
                            payload.main()
                    );
                } else {
                    AlbisVinaVfxClient.spawnFieldImpact(
                            payload.x(),
                            payload.y(),
                            payload.z(),
                            payload.radius(),
                            payload.seed(),
                            payload.main()
                    );
                }
            });
        }
    }

    /**
     * Returns the shared TYPE, tensuramoreskills:albis_vina_vfx, which identifies this payload to
     * the network layer.
     */
    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
