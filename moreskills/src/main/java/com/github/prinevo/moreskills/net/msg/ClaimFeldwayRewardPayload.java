/*
 * A request from client to server that names a skill by resource location. The server, and only
 * the server, turns it into a reward claim for the player who sent it, using a queued task.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.handler.FeldwayRewardHandler;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public record ClaimFeldwayRewardPayload(ResourceLocation skill) implements CustomPacketPayload {
    public static final Type<ClaimFeldwayRewardPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "claim_feldway_reward")
    );

    public static final StreamCodec<FriendlyByteBuf, ClaimFeldwayRewardPayload> STREAM_CODEC =
            CustomPacketPayload.codec((payload, buf) -> payload.encode(buf), ClaimFeldwayRewardPayload::new);

    public ClaimFeldwayRewardPayload(FriendlyByteBuf buf) {
        // The whole payload is one resource location, read back with the same helper pair that
        // encode writes with.
        this(buf.readResourceLocation());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeResourceLocation(this.skill);
    }

    public void handle(NetworkManager.PacketContext context) {
        // Outside the server environment this does nothing. The sending player is looked up inside
        // the queued task, and a sender that is not a ServerPlayer is ignored. The skill id is
        // passed on exactly as received, with no check made here.
        if (context.getEnvironment() == Env.SERVER) {
            context.queue(() -> {
                Player player = context.getPlayer();
                if (player instanceof ServerPlayer serverPlayer) {
                    FeldwayRewardHandler.claim(serverPlayer, skill);
                }
            });
        }
    }

    @Override
    public @NotNull Type<ClaimFeldwayRewardPayload> type() {
        return TYPE;
    }
}
