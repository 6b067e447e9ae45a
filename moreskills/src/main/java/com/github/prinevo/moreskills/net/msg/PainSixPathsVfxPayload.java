/*
 * Describes a positioned visual effect with a radius, a kind and a power value, and sends it from
 * the server to players in range. On the client it is spawned through reflection, so this class
 * has no compile-time reference to the client effect class. The first send overload draws a random
 * seed and passes it to the second overload. Callers that already have a seed can use the second
 * overload directly, so several packets can share one seed.
 */
package com.github.prinevo.moreskills.net.msg;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import java.lang.reflect.Method;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public record PainSixPathsVfxPayload(double x, double y, double z, float radius, int kind, float power, long seed) implements CustomPacketPayload {
    public static final Type<PainSixPathsVfxPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "pain_six_paths_vfx"));
    public static final StreamCodec<FriendlyByteBuf, PainSixPathsVfxPayload> STREAM_CODEC = CustomPacketPayload.codec(PainSixPathsVfxPayload::encode, PainSixPathsVfxPayload::new);

    public PainSixPathsVfxPayload(FriendlyByteBuf buf) {
        // kind is sent as a VarInt, which takes fewer bytes for small non-negative values. The
        // read order must match encode exactly.
        this(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readVarInt(), buf.readFloat(), buf.readLong());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(radius);
        buf.writeVarInt(kind);
        buf.writeFloat(power);
        buf.writeLong(seed);
    }

    public static void send(ServerLevel level, Vec3 pos, float radius, int kind, float power) {
        send(level, pos, radius, kind, power, level.random.nextLong());
    }

    public static void send(ServerLevel level, Vec3 pos, float radius, int kind, float power, long seed) {
        PainSixPathsVfxPayload payload = new PainSixPathsVfxPayload(pos.x, pos.y, pos.z, radius, kind, power, seed);
        // The broadcast range is at least 240 blocks and grows to eight times the radius: radius
        // 20 gives 160, so 240 is used, while radius 50 gives 400.
        double range = Math.max(240.0D, radius * 8.0D);
        double rangeSqr = range * range;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(pos.x, pos.y, pos.z) <= rangeSqr) {
                NetworkManager.sendToPlayer(player, payload);
            }
        }
    }

    public static void handle(PainSixPathsVfxPayload payload, NetworkManager.PacketContext context) {
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> {
                try {
                    // The client class is looked up by name at run time, which keeps server-side
                    // loading of this record independent of client-only code.
                    Class<?> client = Class.forName("com.github.prinevo.moreskills.client.fx.PainSixPathsVfxClient");
                    // The parameter types here must match the spawn method's signature exactly, or
                    // getMethod fails.
                    Method spawn = client.getMethod("spawn", double.class, double.class, double.class, float.class, int.class, float.class, long.class);
                    // The first argument to invoke is null because spawn is called as a static
                    // method. The boxed record values are unboxed to the primitive parameter
                    // types.
                    spawn.invoke(null, payload.x(), payload.y(), payload.z(), payload.radius(), payload.kind(), payload.power(), payload.seed());
                } catch (ReflectiveOperationException ignored) {
                }
            });
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
