/*
 * Carries a client's minigame result to the server, where it ends the Chara minigame for both
 * sides. The handler runs on the server thread and ignores senders not in a minigame. It zeroes
 * MinigameTicks in the target's and the caster's tensuramoreskills_chara data, and on a reported
 * failure deals damage through the skill class.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.ability.skill.ultimate.CharaEvolutionOfMurdererSkill;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

public class CharaMinigameEndC2S {
    public final boolean survived;

    public CharaMinigameEndC2S(boolean survived) {
        this.survived = survived;
    }

    public static void encode(CharaMinigameEndC2S msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.survived);
    }

    public static CharaMinigameEndC2S decode(FriendlyByteBuf buf) {
        return new CharaMinigameEndC2S(buf.readBoolean());
    }

    public static void handle(CharaMinigameEndC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer targetPlayer = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (targetPlayer == null) return;

            // Verify that this target is indeed in a Chara minigame
            if (!CharaEvolutionOfMurdererSkill.isInMinigame(targetPlayer)) return;

            // Retrieve stored caster entity ID
            CompoundTag tRoot = targetPlayer.getPersistentData().m_128469_("tensuramoreskills_chara");
            // The caster is looked up by this stored entity id in the target's own level, so a
            // caster that is no longer in that level is not found.
            int casterId = tRoot.m_128451_("MinigameCaster");

            // Reset target fields and claim damage if failed
            tRoot.m_128405_("MinigameTicks", 0);
            // Storing the edited compound back under the same key keeps the reset in the player's
            // persistent data.
            targetPlayer.getPersistentData().m_128365_("tensuramoreskills_chara", tRoot);

            Level level = targetPlayer.f_19853_;
            if (level instanceof ServerLevel sl) {
                // Reset the caster's state as well
                Entity casterEnt = sl.m_6815_(casterId);
                // The damage sits inside this check, so a failed result deals no damage when the
                // caster entity cannot be found or is not living.
                if (casterEnt instanceof LivingEntity caster) {
                    CompoundTag cRoot = caster.getPersistentData().m_128469_("tensuramoreskills_chara");
                    cRoot.m_128405_("MinigameTicks", 0);
                    caster.getPersistentData().m_128365_("tensuramoreskills_chara", cRoot);

                    if (!msg.survived && targetPlayer.m_6084_()) {
                        // Failed Judgement: inflict unavoidable damage scaled to the target's max health
                        float dmg = targetPlayer.m_21233_() * 0.60f;
                        CharaEvolutionOfMurdererSkill.directUnavoidableDamage(targetPlayer, dmg);
                    }
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
