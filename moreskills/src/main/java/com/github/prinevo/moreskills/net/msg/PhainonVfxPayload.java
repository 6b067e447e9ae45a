/*
 * Carries one Phainon visual effect from server to clients as ids, a start and end point, a
 * radius, timing and a seed. send picks recipients by distance, the codec writes the fields in a
 * fixed order, and decoding reruns the compact constructor's checks before handle queues the
 * effect for the client renderer.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.phainon.PhainonRender;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Transient Phainon visual effects sent from the server to nearby clients. */
public record PhainonVfxPayload(int kind, int owner, int entity, double x, double y, double z,
        double ex, double ey, double ez, float radius, int life, int age, int seed)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PhainonVfxPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "tensuramoreskills", "phainon_vfx"));
    public static final StreamCodec<FriendlyByteBuf, PhainonVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(PhainonVfxPayload::encode, PhainonVfxPayload::new);
    public static final double RANGE = 640.0;

    /**
     * Rejects out-of-range values on every construction, including each decoded packet, so a bad
     * buffer fails with IllegalArgumentException. kind must fit 0 to 19 and life and age 0 to
     * 72000, while seed is unchecked and may be negative.
     */
    public PhainonVfxPayload {
        if (kind < 0 || kind > 19 || owner < 0 || entity < 0 || !Float.isFinite(radius)
                || radius < 0.0f || radius > 1024.0f || life < 0 || life > 72000
                || age < 0 || age > 72000)
            throw new IllegalArgumentException("Invalid Phainon effect");
        for (double c : new double[] {x, y, z, ex, ey, ez})
            if (!Double.isFinite(c) || Math.abs(c) > 3.2e7)
                throw new IllegalArgumentException("Invalid Phainon position");
    }

    /**
     * Reads must stay in encode's order; kind comes back as an unsigned byte, matching the single
     * byte encode writes.
     */
    public PhainonVfxPayload(FriendlyByteBuf b) {
        this(b.readUnsignedByte(), b.readVarInt(), b.readVarInt(), b.readDouble(), b.readDouble(),
                b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(),
                b.readVarInt(), b.readVarInt(), b.readVarInt());
    }

    private void encode(FriendlyByteBuf b) {
        b.writeByte(kind);
        b.writeVarInt(owner);
        b.writeVarInt(entity);
        b.writeDouble(x);
        b.writeDouble(y);
        b.writeDouble(z);
        b.writeDouble(ex);
        b.writeDouble(ey);
        b.writeDouble(ez);
        b.writeFloat(radius);
        b.writeVarInt(life);
        b.writeVarInt(age);
        b.writeVarInt(seed);
    }

    /**
     * The owner always gets the effect, and kind 18 goes to no one else. Other players get it
     * within 640 blocks of either point, compared as squared distance 409600, so a player 500 from
     * the start but 700 from the end still receives it.
     */
    public static void send(ServerLevel level, PhainonVfxPayload payload) {
        Vec3 center = new Vec3(payload.x, payload.y, payload.z);
        Vec3 end = new Vec3(payload.ex, payload.ey, payload.ez);
        for (ServerPlayer player : level.players()) {
            boolean own = player.getId() == payload.owner;
            // Kind 18 is only sent to its owner.
            if (payload.kind == 18 && !own) continue;
            if (own || player.distanceToSqr(center) <= RANGE * RANGE
                    || player.distanceToSqr(end) <= RANGE * RANGE)
                NetworkManager.sendToPlayer(player, payload);
        }
    }

    /**
     * Ignored outside the client; receive runs later on the client's main thread rather than on
     * the network thread.
     */
    public static void handle(PhainonVfxPayload payload, NetworkManager.PacketContext context) {
        if (context.getEnvironment() == Env.CLIENT)
            context.queue(() -> PhainonRender.receive(payload));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
