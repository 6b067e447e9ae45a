/*
 * Delivers one barrage visual-effect event from the server to clients around the target. send
 * takes the caster's eye as the origin and a point on the target's body as the destination. It
 * adds a fixed radius, the caller's duration and a random seed, then sends the record to players
 * in the level within 280 blocks of the destination. handle runs
 * MichaelLataibBarrageVfxClient.play on the client's main thread. The buffer constructor and
 * encode form the wire format together and must change together.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.MichaelLataibBarrageVfxClient;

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

public record MichaelLataibBarrageVfxPayload(
        int casterId,
        int targetId,
        double x,
        double y,
        double z,
        double x2,
        double y2,
        double z2,
        float radius,
        int duration,
        long seed
) implements CustomPacketPayload {

    public static final Type<MichaelLataibBarrageVfxPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "michael_lataib_barrage_vfx")
    );

    public static final StreamCodec<FriendlyByteBuf, MichaelLataibBarrageVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(MichaelLataibBarrageVfxPayload::encode, MichaelLataibBarrageVfxPayload::new);

    /**
     * Reads the fields in the order encode writes them: two ints, six doubles, a float, an int and
     * a long. Any mismatch shifts every later field.
     */
    public MichaelLataibBarrageVfxPayload(FriendlyByteBuf buf) {
        this(
                buf.readInt(),
                buf.readInt(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readFloat(),
                buf.readInt(),
                buf.readLong()
        );
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(casterId);
        buf.writeInt(targetId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeDouble(x2);
        buf.writeDouble(y2);
        buf.writeDouble(z2);
        buf.writeFloat(radius);
        buf.writeInt(duration);
        buf.writeLong(seed);
    }

    public static void send(LivingEntity caster, LivingEntity target, int duration) {
        if (!(caster.level() instanceof ServerLevel level)) return;

        Vec3 eyePos = caster.getEyePosition();
        // The aim point is 62% of the target's bounding-box height above its feet. For example, a
        // target 2.0 tall at y=70 gives y=71.24.
        Vec3 targetPos = target.position().add(0.0D, target.getBbHeight() * 0.62D, 0.0D);

        // radius is always 15 for this barrage. The seed comes from the level's random source, so
        // each barrage gets its own value.
        MichaelLataibBarrageVfxPayload payload = new MichaelLataibBarrageVfxPayload(
                caster.getId(),
                target.getId(),
                eyePos.x,
                eyePos.y,
                eyePos.z,
                targetPos.x,
                targetPos.y,
                targetPos.z,
                15.0F,
                duration,
                level.random.nextLong()
        );

        // The broadcast is centered on the target, not the caster, so viewers near the impact
        // receive it even when the caster is far away.
        send(level, payload, targetPos, 280.0D);
    }

    private static void send(ServerLevel level, MichaelLataibBarrageVfxPayload payload, Vec3 center, double range) {
        // 280 squared is 78400. Comparing against the squared distance avoids a square root per
        // player, and the boundary is inclusive.
        double r = range * range;

        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(center.x, center.y, center.z) <= r) {
                NetworkManager.sendToPlayer(player, payload);
            }
        }
    }

    public static void handle(MichaelLataibBarrageVfxPayload payload, NetworkManager.PacketContext context) {
        // Only the client environment acts on the payload, and queue moves the playback onto the
        // client's main thread.
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> MichaelLataibBarrageVfxClient.play(payload));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
