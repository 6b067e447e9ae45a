/*
 * Carries one atomic-edict visual effect from the server to nearby clients. `send` draws a random
 * seed, builds the record and pushes it to each player in range. The codec writes the eight fields
 * in a fixed order and reads them back in that same order. `handle` hands the values to
 * `MitamaAtomicEdictVfxClient.spawn` on the client. The server fixes position, radius, timing and
 * seed, and every recipient of one cast gets identical values.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.MitamaAtomicEdictVfxClient;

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

public record MitamaAtomicEdictPayload(
        int casterId,
        double x,
        double y,
        double z,
        float radius,
        long seed,
        int durationTicks,
        int releaseTick
) implements CustomPacketPayload {
    public static final Type<MitamaAtomicEdictPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "mitama_atomic_edict_vfx"));
    public static final StreamCodec<FriendlyByteBuf, MitamaAtomicEdictPayload> STREAM_CODEC = CustomPacketPayload.codec(MitamaAtomicEdictPayload::encode, MitamaAtomicEdictPayload::new);

    /**
     * Reads the fields in exactly the order `encode` writes them. Swapping two reads of the same
     * type, such as `durationTicks` and `releaseTick`, would decode without error but mix the
     * values.
     */
    public MitamaAtomicEdictPayload(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readLong(), buf.readInt(), buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(casterId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(radius);
        buf.writeLong(seed);
        buf.writeInt(durationTicks);
        buf.writeInt(releaseTick);
    }

    /**
     * The range is at least 220 blocks and grows with the radius. Radius 40 gives max(220, 160) =
     * 220, and radius 80 gives 320. Only players in this level are checked, so other dimensions
     * never receive the effect.
     */
    public static void send(ServerLevel level, LivingEntity caster, Vec3 pos, float radius, int durationTicks, int releaseTick) {
        // The seed is drawn once per cast, so one payload object with the same seed goes to every
        // recipient.
        long seed = level.random.nextLong();
        MitamaAtomicEdictPayload payload = new MitamaAtomicEdictPayload(caster.getId(), pos.x, pos.y, pos.z, radius, seed, durationTicks, releaseTick);
        double range = Math.max(220.0, radius * 4.0);
        // Comparing squared distances avoids a square root per player. A range of 220 becomes
        // 48,400.
        double rangeSqr = range * range;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(pos.x, pos.y, pos.z) <= rangeSqr) {
                NetworkManager.sendToPlayer(player, payload);
            }
        }
    }

    public static void handle(MitamaAtomicEdictPayload payload, NetworkManager.PacketContext context) {
        // Messages arriving in any other environment are ignored. `queue` defers the spawn to the
        // client's main thread instead of running it on the network thread.
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> MitamaAtomicEdictVfxClient.spawn(
                    payload.casterId(), payload.x(), payload.y(), payload.z(), payload.radius(), payload.seed(), payload.durationTicks(), payload.releaseTick()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
