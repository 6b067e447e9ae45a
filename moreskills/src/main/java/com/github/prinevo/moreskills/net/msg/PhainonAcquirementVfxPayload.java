/*
 * Tells nearby clients to start or stop an acquirement effect attached to an entity. Each effect
 * is identified by a UUID so that a start and its later stop can be paired. broadcastStart creates
 * that id and returns it, and the caller must keep it to pass to broadcastStop. Every broadcast
 * overload funnels into the four-argument version, which runs only on a server level. That version
 * sends the packet to connected players within range of the entity.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.net.client.ClientPayloadExecutor;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;

public record PhainonAcquirementVfxPayload(int entityId, UUID uuid, boolean start) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PhainonAcquirementVfxPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "phainon_acquirement_vfx"));
    public static final StreamCodec<FriendlyByteBuf, PhainonAcquirementVfxPayload> STREAM_CODEC = CustomPacketPayload
            .codec(PhainonAcquirementVfxPayload::encode, PhainonAcquirementVfxPayload::new);
    /**
     * This range is squared before use, so 256 blocks is compared as 65536.
     */
    private static final double DEFAULT_BROADCAST_RANGE = 256.0;

    /**
     * The fields are read as a fixed-width int, a UUID and a boolean, in the same order encode
     * writes them.
     */
    public PhainonAcquirementVfxPayload(FriendlyByteBuf dst) {
        this(dst.readInt(), dst.readUUID(), dst.readBoolean());
    }

    public void encode(FriendlyByteBuf dst) {
        dst.writeInt(this.entityId);
        dst.writeUUID(this.uuid);
        dst.writeBoolean(this.start);
    }

    public void handle(NetworkManager.PacketContext context) {
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> ClientPayloadExecutor.phainonAcquirementVfx(this));
        }
    }

    @NotNull
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Returns the freshly generated id. A later broadcastStop must receive this same value for
     * clients to match the stop to this start.
     */
    public static UUID broadcastStart(Entity entity) {
        UUID effectId = UUID.randomUUID();
        broadcast(entity, effectId, true, DEFAULT_BROADCAST_RANGE);
        return effectId;
    }

    public static void broadcastStop(Entity entity, UUID effectId) {
        broadcast(entity, effectId, false, DEFAULT_BROADCAST_RANGE);
    }

    public static void broadcast(Entity entity, UUID effectId, boolean start) {
        broadcast(entity, effectId, start, DEFAULT_BROADCAST_RANGE);
    }

    public static void broadcast(Entity entity, UUID effectId, boolean start, double range) {
        // A null entity or one on a client-side level sends nothing, so calling this from client
        // code is a no-op.
        if (entity == null || entity.level().isClientSide()) {
            return;
        }
        if (entity.level() instanceof ServerLevel serverLevel) {
            // If no id is supplied, a random one is generated, and that id is not returned to the
            // caller.
            if (effectId == null) {
                effectId = UUID.randomUUID();
            }
            double rangeSqr = range * range;
            // One payload object is built and sent to every player in range. Distance is measured
            // from each player to the entity's position.
            PhainonAcquirementVfxPayload payload = new PhainonAcquirementVfxPayload(entity.getId(), effectId, start);
            for (ServerPlayer player : serverLevel.players()) {
                if (player == null || player.hasDisconnected()) {
                    continue;
                }
                if (player.distanceToSqr(entity) <= rangeSqr) {
                    NetworkManager.sendToPlayer(player, payload);
                }
            }
        }
    }
}
