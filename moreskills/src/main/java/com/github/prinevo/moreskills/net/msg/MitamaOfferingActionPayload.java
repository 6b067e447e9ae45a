/*
 * A request from the client to the server for one action in the Mitama faith menu. The action is
 * either a stat offering (a stat plus an amount) or a skill action (a skill id). The `stat` and
 * `skill` factories fill the fields the other kind does not use with fillers, so every field
 * always has a value to serialize. The `skillAction` flag tells `handle` which half matters. On
 * the server, `handle` queues `MitamaFaithSkill.performMenuAction` for the sending player. When
 * the flag is false, it passes null instead of the filler skill id.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.ability.skill.unique.MitamaFaithSkill;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public record MitamaOfferingActionPayload(
        MitamaFaithSkill.MitamaMenuKind kind,
        UUID targetUuid,
        MitamaFaithSkill.MitamaOfferingStat stat,
        double amount,
        ResourceLocation skillId,
        boolean skillAction
) implements CustomPacketPayload {
    public static final Type<MitamaOfferingActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "tensuramoreskills",
            "mitama_offering_action"
    ));
    public static final StreamCodec<FriendlyByteBuf, MitamaOfferingActionPayload> STREAM_CODEC = CustomPacketPayload.codec(
            MitamaOfferingActionPayload::write,
            MitamaOfferingActionPayload::new
    );

    /**
     * Reads the fields in the same order `write` sends them: kind, target, stat, amount, skill id,
     * flag.
     */
    public MitamaOfferingActionPayload(FriendlyByteBuf buf) {
        this(
                buf.readEnum(MitamaFaithSkill.MitamaMenuKind.class),
                buf.readUUID(),
                buf.readEnum(MitamaFaithSkill.MitamaOfferingStat.class),
                buf.readDouble(),
                buf.readResourceLocation(),
                buf.readBoolean()
        );
    }

    /**
     * The skill id here is only a filler, because `writeResourceLocation` needs a value. The false
     * flag makes `handle` replace it with null before it reaches the skill code.
     */
    public static MitamaOfferingActionPayload stat(MitamaFaithSkill.MitamaMenuKind kind,
                                                   UUID targetUuid,
                                                   MitamaFaithSkill.MitamaOfferingStat stat,
                                                   double amount) {
        return new MitamaOfferingActionPayload(kind, targetUuid, stat, amount, ResourceLocation.withDefaultNamespace("empty"), false);
    }

    /**
     * `MAGICULE` and 0.0 are fillers for the stat fields. The true flag makes `handle` pass this
     * `skillId` through.
     */
    public static MitamaOfferingActionPayload skill(MitamaFaithSkill.MitamaMenuKind kind,
                                                    UUID targetUuid,
                                                    ResourceLocation skillId) {
        return new MitamaOfferingActionPayload(kind, targetUuid, MitamaFaithSkill.MitamaOfferingStat.MAGICULE, 0.0, skillId, true);
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeEnum(kind);
        buf.writeUUID(targetUuid);
        buf.writeEnum(stat);
        buf.writeDouble(amount);
        buf.writeResourceLocation(skillId);
        buf.writeBoolean(skillAction);
    }

    public static void handle(MitamaOfferingActionPayload payload, NetworkManager.PacketContext context) {
        // Copies of this message that arrive on the client do nothing.
        if (context.getEnvironment() != Env.SERVER) {
            return;
        }
        context.queue(() -> {
            Player player = context.getPlayer();
            // The `instanceof` check also rejects a null player, so no action runs without a
            // server-side sender.
            if (player instanceof ServerPlayer serverPlayer) {
                MitamaFaithSkill.performMenuAction(
                        serverPlayer,
                        payload.kind(),
                        payload.targetUuid(),
                        payload.stat(),
                        payload.amount(),
                        payload.skillAction() ? payload.skillId() : null
                );
            }
        });
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
