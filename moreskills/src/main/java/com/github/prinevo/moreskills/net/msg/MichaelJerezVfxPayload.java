/*
 * Carries one visual-effect event from the server to clients near its target. The server calls
 * send with a caster and a target. It records the caster's eye position as the start point and a
 * point on the target's body as the end point, adds a random seed, and pushes the record to each
 * player in that level within 220 blocks of the end point. On the receiving side, handle passes
 * the decoded record to MichaelJerezVfxClient.play on the client's main thread. encode and the
 * buffer constructor define the wire format and must stay in step field for field.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.MichaelJerezVfxClient;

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

public record MichaelJerezVfxPayload(
        int casterId,
        int targetId,
        double x,
        double y,
        double z,
        double x2,
        double y2,
        double z2,
        float power,
        int duration,
        long seed
) implements CustomPacketPayload {

    public static final Type<MichaelJerezVfxPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "michael_jerez_vfx")
    );

    public static final StreamCodec<FriendlyByteBuf, MichaelJerezVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(MichaelJerezVfxPayload::encode, MichaelJerezVfxPayload::new);

    /**
     * Reads the fields in the same order and widths that encode writes them: int, int, six
     * doubles, float, int, long, 72 bytes in all. Reordering one side without the other garbles
     * every field after the change.
     */
    public MichaelJerezVfxPayload(FriendlyByteBuf buf) {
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
        buf.writeFloat(power);
        buf.writeInt(duration);
        buf.writeLong(seed);
    }

    public static void send(LivingEntity caster, LivingEntity target, int duration) {
        if (!(caster.level() instanceof ServerLevel level)) return;

        Vec3 eyePos = caster.getEyePosition();
        // The end point sits 55% of the way up the target's bounding box. For example, a target
        // 1.8 tall standing at y=64 gives y = 64 + 0.99 = 64.99.
        Vec3 targetPos = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);

        MichaelJerezVfxPayload payload = new MichaelJerezVfxPayload(
                caster.getId(),
                target.getId(),
                eyePos.x,
                eyePos.y,
                eyePos.z,
                targetPos.x,
                targetPos.y,
                targetPos.z,
                1.0F,
                duration,
                level.random.nextLong()
        );

        send(level, payload, targetPos, 220.0D);
    }

    private static void send(
            ServerLevel level,
            MichaelJerezVfxPayload payload,
            Vec3 center,
            double range
    ) {
        // Compares squared distances, so no square root is needed. The radius 220 becomes 48400,
        // and a player exactly on the boundary is still included.
        double r = range * range;

        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(center.x, center.y, center.z) <= r) {
                NetworkManager.sendToPlayer(player, payload);
            }
        }
    }

    public static void handle(MichaelJerezVfxPayload payload, NetworkManager.PacketContext context) {
        // Anything arriving outside the client environment is ignored. On the client, queue defers
        // playback to the main thread instead of running it inside the network handler.
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> MichaelJerezVfxClient.play(payload));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
