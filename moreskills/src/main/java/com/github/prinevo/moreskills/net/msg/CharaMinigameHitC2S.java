/*
 * Empty client-to-server signal that the sender was hit in the Chara minigame; the server applies
 * a judgement hit only while the sender is still in a minigame.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.ability.skill.ultimate.CharaEvolutionOfMurdererSkill;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class CharaMinigameHitC2S {
    public static void encode(CharaMinigameHitC2S msg, FriendlyByteBuf buf) {
    }

    public static CharaMinigameHitC2S decode(FriendlyByteBuf buf) {
        return new CharaMinigameHitC2S();
    }

    /**
     * The hit is applied later on the server thread through enqueueWork, while the packet is
     * marked handled right after queueing.
     */
    public static void handle(CharaMinigameHitC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer targetPlayer = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (targetPlayer == null) return;

            if (!CharaEvolutionOfMurdererSkill.isInMinigame(targetPlayer)) return;

            CharaEvolutionOfMurdererSkill.applyJudgementHit(targetPlayer);
        });
        ctx.get().setPacketHandled(true);
    }
}
