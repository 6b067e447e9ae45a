/*
 * Carries Caedros visual-effect events from server to client in batches of at most MAX_BATCH. send
 * and sendTo split a longer list into consecutive sub-lists and wrap each one in its own payload.
 * The compact constructors check the batch size and every Fx field, so encode and decode agree on
 * the limits. On the client, handle queues each batch to CaedrosVfxClient.spawn.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.caedros.CaedrosVfxClient;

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
import net.minecraft.world.phys.Vec3;

public record CaedrosVfxPayload(List<Fx> effects) implements CustomPacketPayload {
    public static final int MAX_BATCH = 32;
    public static final Type<CaedrosVfxPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "caedros_vfx"));
    public static final StreamCodec<FriendlyByteBuf, CaedrosVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(CaedrosVfxPayload::encode, CaedrosVfxPayload::new);

    /**
     * copyOf detaches the batch from the caller's list. This matters because send and sendTo pass
     * subList views.
     */
    public CaedrosVfxPayload {
        effects = List.copyOf(effects);
        if (effects.size() > MAX_BATCH) throw new IllegalArgumentException("Caedros VFX batch limit");
    }

    public CaedrosVfxPayload(FriendlyByteBuf buf) { this(decode(buf)); }
    private static List<Fx> decode(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // The count is bounded before allocation, so a bad count cannot size a large ArrayList.
        if (n < 0 || n > MAX_BATCH) throw new IllegalArgumentException("Caedros VFX batch limit");
        ArrayList<Fx> values = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // The read order must match encode. tier is read as a VarInt and seed as a plain int.
            values.add(new Fx(buf.readUnsignedByte(), buf.readVarInt(), buf.readInt(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readFloat(), buf.readVarInt(), buf.readVarInt(), buf.readInt()));
        }
        return values;
    }
    private void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(effects.size());
        for (Fx f : effects) {
            buf.writeByte(f.kind()); buf.writeVarInt(f.owner()); buf.writeInt(f.key());
            buf.writeDouble(f.x()); buf.writeDouble(f.y()); buf.writeDouble(f.z());
            buf.writeDouble(f.ex()); buf.writeDouble(f.ey()); buf.writeDouble(f.ez());
            // tier is written as a VarInt rather than a byte because Fx allows values up to
            // 100,000.
            buf.writeFloat(f.radius()); buf.writeVarInt(f.life()); buf.writeVarInt(f.tier());
            buf.writeInt(f.seed());
        }
    }

    public static void send(ServerLevel level, net.minecraft.world.phys.Vec3 at, List<Fx> effects) {
        if (effects.isEmpty()) return;
        // For example, 70 effects become sub-lists 0..31, 32..63 and 64..69, which are sent as
        // payloads of 32, 32 and 6 effects.
        for (int i = 0; i < effects.size(); i += MAX_BATCH) {
            CaedrosVfxPayload payload = new CaedrosVfxPayload(
                    effects.subList(i, Math.min(effects.size(), i + MAX_BATCH)));
            // Each batch goes to every player within 320 blocks of at, compared as squared
            // distances. There is no lifetime exception here.
            for (ServerPlayer player : level.players()) {
                if (player.distanceToSqr(at) <= 320.0 * 320.0)
                    NetworkManager.sendToPlayer(player, payload);
            }
        }
    }

    public static void sendTo(ServerPlayer player, List<Fx> effects) {
        // An empty list sends nothing rather than an empty payload.
        if (effects.isEmpty()) return;
        for (int i = 0; i < effects.size(); i += MAX_BATCH)
            NetworkManager.sendToPlayer(player, new CaedrosVfxPayload(
                    effects.subList(i, Math.min(effects.size(), i + MAX_BATCH))));
    }

    public static void handle(CaedrosVfxPayload payload, NetworkManager.PacketContext context) {
        if (context.getEnvironment() == Env.CLIENT)
            context.queue(() -> CaedrosVfxClient.spawn(payload));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public record Fx(int kind, int owner, int key, double x, double y, double z, double ex, double ey,
                     double ez, float radius, int life, int tier, int seed) {
        /**
         * A radius of zero is allowed here. kind must lie in 0..24, life in 0..72,000 and tier in
         * 0..100,000.
         */
        public Fx {
            if (kind < 0 || kind > 24 || life < 0 || life > 72_000 || tier < 0 || tier > 100_000
                    || !Float.isFinite(radius) || radius < 0.0F || radius > 512.0F)
                throw new IllegalArgumentException("Invalid Caedros VFX event");
            for (double value : new double[] {x, y, z, ex, ey, ez}) {
                if (!Double.isFinite(value) || Math.abs(value) > 32_000_000.0D)
                    throw new IllegalArgumentException("Invalid Caedros VFX position");
            }
        }
    }
}
