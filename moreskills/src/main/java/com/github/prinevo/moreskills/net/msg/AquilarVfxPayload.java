/*
 * Carries batches of up to 24 Aquilar visual-effect events from server to client, plus a Ready
 * reply from client to server. The compact constructor copies and bounds the list, and Effect's
 * constructor rejects out-of-range fields, so payloads built locally and payloads decoded from the
 * wire pass the same checks. send picks recipients by distance from an anchor point, direct
 * targets one player, and handle queues the batch for AquilarClient. Ready carries a token and
 * stage that the server hands to AquilarRealms.ready for the sending player.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.aquilar.AquilarClient;
import com.github.prinevo.moreskills.handler.aquilar.AquilarRealms;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public record AquilarVfxPayload(List<Effect> effects) implements CustomPacketPayload {
    public static final Type<AquilarVfxPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "aquilar_vfx"));
    public static final StreamCodec<FriendlyByteBuf, AquilarVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(AquilarVfxPayload::encode, AquilarVfxPayload::new);

    /**
     * List.copyOf makes the batch immutable and throws on null elements. The size cap mirrors
     * decode, so any batch that encodes can also decode.
     */
    public AquilarVfxPayload {
        effects = List.copyOf(effects);
        if (effects.size() > 24) throw new IllegalArgumentException("Aquilar VFX batch limit");
    }

    public AquilarVfxPayload(FriendlyByteBuf buffer) {
        this(decode(buffer));
    }

    private static List<Effect> decode(FriendlyByteBuf buffer) {
        int n = buffer.readVarInt();
        // The count is checked before allocating, so a bad count from the buffer cannot size a
        // large ArrayList.
        if (n < 0 || n > 24) throw new IllegalArgumentException("Aquilar VFX batch limit");
        ArrayList<Effect> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Reads must follow the exact order and widths that encode writes. kind and tier come
            // back as unsigned bytes, and each Effect is validated as it is built.
            list.add(new Effect(buffer.readUnsignedByte(), buffer.readVarInt(), buffer.readInt(),
                    buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                    buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                    buffer.readFloat(), buffer.readVarInt(), buffer.readUnsignedByte(),
                    buffer.readDouble()));
        }
        return list;
    }

    private void encode(FriendlyByteBuf buffer) {
        buffer.writeVarInt(effects.size());
        for (Effect e : effects) {
            // writeByte keeps only the low 8 bits, which is enough because Effect limits kind to
            // 0..19 and tier to 0..1.
            buffer.writeByte(e.kind);
            buffer.writeVarInt(e.owner);
            buffer.writeInt(e.key);
            buffer.writeDouble(e.x);
            buffer.writeDouble(e.y);
            buffer.writeDouble(e.z);
            buffer.writeDouble(e.ex);
            buffer.writeDouble(e.ey);
            buffer.writeDouble(e.ez);
            buffer.writeFloat(e.radius);
            buffer.writeVarInt(e.life);
            buffer.writeByte(e.tier);
            buffer.writeDouble(e.value);
        }
    }

    public static void send(ServerLevel level, net.minecraft.world.phys.Vec3 at, Effect effect) {
        AquilarVfxPayload payload = new AquilarVfxPayload(List.of(effect));
        // Astral effects outside the realm are anchored at their end point and visible from much farther away
        boolean astro = !level.dimension().equals(com.github.prinevo.moreskills.handler.aquilar.AquilarRealms.WORLD)
                && (effect.kind() == 10 || effect.kind() == 6 && effect.key() == 5);
        // For astral effects the radius is clamped to 1..64, then 4*(25+20*(r-1)) is bounded to
        // 1024..8192. Radius 1 gives 100, which is raised to 1024. Radius 20 gives 1620. Radius 64
        // gives 5140, so the 8192 cap is never reached.
        double distance = astro ? Math.min(8192.0F, Math.max(1024.0F, 4.0F * (25.0F + 20.0F * (Math.clamp(effect.radius(), 1.0F, 64.0F) - 1.0F)))) : 256.0;
        // Astral effects measure player distance from the end point (ex, ey, ez) instead of from
        // at.
        net.minecraft.world.phys.Vec3 origin = astro ? new net.minecraft.world.phys.Vec3(effect.ex(), effect.ey(), effect.ez()) : at;
        for (ServerPlayer player : level.players()) {
            // Effects without a lifetime go to every player in the level
            if (effect.life() == 0 || player.distanceToSqr(origin) <= distance * distance)
                NetworkManager.sendToPlayer(player, payload);
        }
    }

    /**
     * Skips every range check and sends one effect to a single player.
     */
    public static void direct(ServerPlayer player, Effect effect) {
        NetworkManager.sendToPlayer(player, new AquilarVfxPayload(List.of(effect)));
    }

    /**
     * Only the client acts on this payload. queue defers AquilarClient.receive to the game thread
     * instead of running it on the network thread.
     */
    public static void handle(AquilarVfxPayload payload, NetworkManager.PacketContext context) {
        if (context.getEnvironment() == Env.CLIENT)
            context.queue(() -> AquilarClient.receive(payload));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Effect(int kind, int owner, int key, double x, double y, double z,
                         double ex, double ey, double ez, float radius, int life, int tier,
                         double value) {
        /**
         * These checks apply to every kind. The radius must be finite and within (0, 256], and the
         * value must be finite and within ±100,000,000.
         */
        public Effect {
            if (kind < 0 || kind > 19 || owner < 0 || life < 0 || life > 72_000
                    || tier < 0 || tier > 1 || !Float.isFinite(radius) || radius <= 0.0F
                    || radius > 256.0F || !Double.isFinite(value) || Math.abs(value) > 100_000_000.0D)
                throw new IllegalArgumentException("Invalid Aquilar VFX event");
            // Kind 13 carries a small offset in x, y and z, each within ±12, with a life of
            // exactly 1 and an end point of zero.
            if (kind == 13 && (Math.abs(x) > 12.0D || Math.abs(y) > 12.0D || Math.abs(z) > 12.0D
                    || life != 1 || ex != 0.0D || ey != 0.0D || ez != 0.0D))
                throw new IllegalArgumentException("Invalid Aquilar motion");
            // Kind 19 accepts only keys 2, 4 and 5. The value must lie in 0..64 for key 5 and in
            // 0..1 otherwise, and all coordinates must be zero. For example, key 4 with value 0.5
            // passes, but key 2 with value 3 fails.
            if (kind == 19 && ((key != 2 && key != 4 && key != 5) || value < 0.0D
                    || value > (key == 5 ? 64 : 1) || life > 10 || x != 0.0D || y != 0.0D
                    || z != 0.0D || ex != 0.0D || ey != 0.0D || ez != 0.0D))
                throw new IllegalArgumentException("Invalid Aquilar charge progress");
            // For these kinds the value must be a whole number of at least 1, checked against
            // Math.rint, and the key must lie in -1..4. For example, 2.0 passes while 2.5 fails.
            if ((kind == 14 || kind == 16 || kind == 17 || kind == 18)
                    && (key < -1 || key > 4 || value < 1.0D || value != Math.rint(value)))
                throw new IllegalArgumentException("Invalid Aquilar transition");
            // Every coordinate must be finite and within ±32,000,000.
            for (double coordinate : new double[]{x, y, z, ex, ey, ez}) {
                if (!Double.isFinite(coordinate) || Math.abs(coordinate) > 32_000_000.0D)
                    throw new IllegalArgumentException("Invalid Aquilar VFX position");
            }
        }
    }

    /**
     * Sent from client to server. The constructor limits token to 1..100,000,000 and stage to 0 or
     * 1, and decoding runs the same check.
     */
    public record Ready(int token, int stage) implements CustomPacketPayload {
        public static final Type<Ready> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "aquilar_ready"));
        public static final StreamCodec<FriendlyByteBuf, Ready> STREAM_CODEC =
                CustomPacketPayload.codec(Ready::encode, Ready::new);

        public Ready {
            if (token < 1 || token > 100_000_000 || stage < 0 || stage > 1)
                throw new IllegalArgumentException("Invalid Aquilar readiness");
        }

        private Ready(FriendlyByteBuf buffer) { this(buffer.readVarInt(), buffer.readUnsignedByte()); }

        private void encode(FriendlyByteBuf buffer) {
            buffer.writeVarInt(token);
            buffer.writeByte(stage);
        }

        public static void handle(Ready payload, NetworkManager.PacketContext context) {
            // Handled only on the server, on the game thread, and only when the sender resolves to
            // a ServerPlayer.
            if (context.getEnvironment() == Env.SERVER)
                context.queue(() -> { if (context.getPlayer() instanceof ServerPlayer player)
                    AquilarRealms.ready(player, payload.token, payload.stage); });
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
