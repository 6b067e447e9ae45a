/*
 * Sends an aura effect from server to nearby clients. The send helpers run only on a ServerLevel.
 * They centre the payload 55% up the entity's bounding box, attach a random seed, and send it to
 * each player in that level within a range. sendTrail and stop reuse this path with fixed values,
 * and stop marks the end with radius 0 and duration 0. On the client, handle queues
 * MichaelAuraVfxClient.play with the whole packet.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.MichaelAuraVfxClient;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public record MichaelAuraVfxPayload(
        int casterId,
        double x,
        double y,
        double z,
        float radius,
        int duration,
        long seed
) implements CustomPacketPayload {
    public static final Type<MichaelAuraVfxPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "michael_aura_vfx"));

    public static final StreamCodec<FriendlyByteBuf, MichaelAuraVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(MichaelAuraVfxPayload::encode, MichaelAuraVfxPayload::new);

    public MichaelAuraVfxPayload(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readInt(), buf.readLong());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(casterId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(radius);
        buf.writeInt(duration);
        buf.writeLong(seed);
    }

    public static void send(LivingEntity entity, float radius, int duration) {
        // On a client level this returns without sending anything.
        if (!(entity.level() instanceof ServerLevel serverLevel)) return;
        // The centre is lifted to 55% of the bounding box height. For example, an entity 1.8 tall
        // gives an offset of 0.99.
        Vec3 center = entity.position().add(0.0D, entity.getBbHeight() * 0.55D, 0.0D);
        send(serverLevel, new MichaelAuraVfxPayload(
                entity.getId(), center.x, center.y, center.z, radius, duration, serverLevel.random.nextLong()
        ), center, Math.max(160.0D, radius * 18.0D));
    }

    public static void sendTrail(LivingEntity entity) {
        // sendTrail calls send with radius 1.8 and duration 72000. Since 1.8 × 18 = 32.4, its
        // range falls back to the 160 minimum.
        send(entity, 1.8F, 72000);
    }

    public static void stop(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel serverLevel)) return;
        Vec3 center = entity.position().add(0.0D, entity.getBbHeight() * 0.55D, 0.0D);
        // The stop is the same payload type with radius 0 and duration 0, sent over a fixed range
        // of 192. The seed is still drawn, though it plays no part in the stop.
        send(serverLevel, new MichaelAuraVfxPayload(
                entity.getId(), center.x, center.y, center.z, 0.0F, 0, serverLevel.random.nextLong()
        ), center, 192.0D);
    }

    private static void send(ServerLevel serverLevel, MichaelAuraVfxPayload packet, Vec3 center, double range) {
        // Comparing squared distances avoids a square root for each player. A range of 160 becomes
        // 25600.
        double rangeSq = range * range;
        // Only players in this same ServerLevel are checked, so players in other levels never
        // receive the packet.
        for (ServerPlayer player : serverLevel.players()) {
            if (player.distanceToSqr(center.x, center.y, center.z) <= rangeSq) {
                // Each player in range gets a separate send of the same packet instance.
                NetworkManager.sendToPlayer(player, packet);
            }
        }
    }

    public static void handle(MichaelAuraVfxPayload packet, NetworkManager.PacketContext context) {
        // Outside the client environment the packet is ignored, and nothing is queued.
        if (context.getEnvironment() != Env.CLIENT) return;
        context.queue(() -> MichaelAuraVfxClient.play(packet));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
