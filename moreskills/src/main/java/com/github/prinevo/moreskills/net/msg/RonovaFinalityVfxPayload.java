/*
 * Carries one Ronova effect, chosen by an integer id, from server to clients with an owner id, two
 * points, a radius, a duration and a random seed. send broadcasts to the owner and to players
 * within a radius-based range, while sendTo and gaze reach a single player. The codec writes and
 * reads the fields in the same order, and handle passes the decoded payload to the client effect
 * code on the main thread.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.RonovaFinalityVfxClient;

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

public record RonovaFinalityVfxPayload(int effect, int ownerId, Vec3 origin, Vec3 target,
                                       float radius, int durationTicks, long seed)
        implements CustomPacketPayload {
    /**
     * Effect ids sent as the effect field; server and client must agree on these numbers, so their
     * values must stay stable.
     */
    public static final int WAVE = 0;
    public static final int SHOT = 1;
    public static final int BIRDS = 2;
    public static final int SHIELD = 3;
    public static final int BUBBLE = 4;
    public static final int CHAINS = 5;
    public static final int DOMAIN = 6;
    public static final int GATE = 7;
    public static final int COPIES = 8;
    public static final int GAZE = 9;
    public static final int GRAY = 10;
    public static final int HIDE_OUTLINE = 11;
    public static final int CLEAR = 12;
    public static final int DEATH = 13;
    public static final int HIT = 14;
    public static final int INCARNATE = 15;
    public static final int CAST = 16;
    public static final int REAPER = 17;
    public static final int BIRD_STRIKE = 18;
    public static final int COPY_BREAK = 19;
    public static final int TRIAL_FAIL = 20;
    public static final int GATE_OPEN = 21;
    public static final int TRUE_BODY = 22;
    public static final int MAX_EFFECT = TRUE_BODY;

    public static final CustomPacketPayload.Type<RonovaFinalityVfxPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "ronova_rework_vfx"));
    public static final StreamCodec<FriendlyByteBuf, RonovaFinalityVfxPayload> STREAM_CODEC = CustomPacketPayload.codec(
            RonovaFinalityVfxPayload::encode, RonovaFinalityVfxPayload::new);

    /**
     * Decoding reads in encode's order and applies no range checks, so any effect id or duration
     * arrives exactly as sent.
     */
    public RonovaFinalityVfxPayload(FriendlyByteBuf buffer) {
        this(buffer.readVarInt(), buffer.readVarInt(), buffer.readVec3(), buffer.readVec3(),
                buffer.readFloat(), buffer.readVarInt(), buffer.readLong());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeVarInt(effect); buffer.writeVarInt(ownerId); buffer.writeVec3(origin);
        buffer.writeVec3(target); buffer.writeFloat(radius); buffer.writeVarInt(durationTicks);
        buffer.writeLong(seed);
    }

    /**
     * Example: for a SHOT with the viewer 300 blocks from the origin and 50 from the target, the
     * result is 2500. For a WAVE with the same points it stays 90000.
     */
    public static double viewerDistanceSquared(int effect, Vec3 position, Vec3 origin, Vec3 target) {
        // Wave, cast and death are measured from the origin only; others from the nearer of origin and target.
        double distance = position.distanceToSqr(origin);
        return effect == WAVE || effect == CAST || effect == DEATH
                ? distance : Math.min(distance, position.distanceToSqr(target));
    }

    public static void send(ServerLevel level, int effect, LivingEntity owner, Vec3 origin,
                            Vec3 target, float radius, int durationTicks) {
        RonovaFinalityVfxPayload payload = new RonovaFinalityVfxPayload(effect, owner.getId(),
                origin, target, radius, durationTicks, level.random.nextLong());
        // Range grows with radius and is clamped to 96 to 384 blocks: radius 10 gives 96, radius
        // 100 gives 180, and radius 400 gives 384.
        double range = Math.min(384.0, Math.max(96.0, radius + 80.0));
        for (ServerPlayer viewer : level.players()) {
            // The owner receives even when out of range; the reference comparison only matches
            // when the owner is itself that player.
            if (viewer == owner || viewerDistanceSquared(effect, viewer.position(), origin, target)
                    <= range * range) NetworkManager.sendToPlayer(viewer, payload);
        }
    }

    /**
     * Ownerless finality wave at a point (RonovaWorldEraseHandler); passive gives the shorter
     * 150-tick effect instead of 190.
     */
    public static void send(ServerLevel level, Vec3 pos, float radius, boolean passive) {
        RonovaFinalityVfxPayload payload = new RonovaFinalityVfxPayload(WAVE, -1, pos, new Vec3(0, 0, 1),
                radius, passive ? 150 : 190, level.random.nextLong());
        // Range is at least 160 blocks, or three times the radius when larger, for example radius
        // 80 gives 240.
        double range = Math.max(160.0D, radius * 3.0D);
        for (ServerPlayer player : level.players())
            if (player.distanceToSqr(pos.x, pos.y, pos.z) <= range * range) NetworkManager.sendToPlayer(player, payload);
    }

    /**
     * Skips range checks entirely and draws the seed from the viewer's random rather than the
     * level's.
     */
    public static void sendTo(ServerPlayer viewer, int effect, int ownerId, Vec3 origin,
                              Vec3 target, float radius, int durationTicks) {
        NetworkManager.sendToPlayer(viewer, new RonovaFinalityVfxPayload(effect, ownerId,
                origin, target, radius, durationTicks, viewer.getRandom().nextLong()));
    }

    /** Sends the target's MP and AP percentages, clamped to 0-100, to a single viewer. */
    public static void gaze(ServerPlayer viewer, LivingEntity target, double mpPercent,
                            double apPercent) {
        // The target slot is reused to carry the clamped MP and AP percentages in x and y. The
        // target's id goes in the owner field, with zero radius and a 20-tick duration; 150
        // percent arrives as 100.
        sendTo(viewer, GAZE, target.getId(), target.position(),
                new Vec3(Math.clamp(mpPercent, 0.0, 100.0), Math.clamp(apPercent, 0.0, 100.0), 0.0),
                0.0f, 20);
    }

    public static void handle(RonovaFinalityVfxPayload payload, NetworkManager.PacketContext context) {
        if (context.getEnvironment() == Env.CLIENT)
            context.queue(() -> RonovaFinalityVfxClient.receive(payload));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
