/*
 * Opens the Space Embodiment teleport prompt for a server player and charges more magicules when
 * they are sneaking. When the player has enough energy, the chosen branch registers a pending chat
 * request with AsmodayChatTeleportHandler. While sneaking, the player is asked for a dimension id;
 * otherwise they are asked for an online player's name. A chat message then explains what to type,
 * and the arm swing, cast sound and space-opening effect follow.
 */
package com.github.prinevo.moreskills.handler.asmoday;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

public final class AsmodaySpaceEmbodiment implements AsmodayAttack {
    public static final double PLAYER_COST = 2500.0D;
    public static final double DIMENSION_COST = 8000.0D;
    public static final int PLAYER_COOLDOWN = 4;
    public static final int DIMENSION_COOLDOWN = 10;

    @Override public String modeId() { return "asmoday.space_embodiment"; }
    /**
     * Sneaking picks the dimension cost, so a crouching caster needs 8000 while a standing one
     * needs 2500.
     */
    @Override public double magiculeCost(final LivingEntity entity, final ManasSkillInstance skill) { return entity.isShiftKeyDown() ? DIMENSION_COST : PLAYER_COST; }

    @Override
    public void activate(final ManasSkillInstance skill, final LivingEntity entity, final int keyNumber, final int mode) {
        // Non-players and client-side entities stop here, because the chat prompt needs a
        // ServerPlayer.
        if (!(entity instanceof ServerPlayer player)) return;
        // The cost is read from the sneak state, which the branch below tests again, so the check
        // matches the prompt that opens.
        if (EnergyHelper.isOutOfEnergy(entity, 0, magiculeCost(entity, skill))) return;

        if (entity.isShiftKeyDown()) {
            AsmodayChatTeleportHandler.requestDimension(player, skill, mode);
            player.sendSystemMessage(Component.literal("Space Embodiment opened. Type a dimension id in chat. Examples: minecraft:overworld, minecraft:the_nether, minecraft:the_end. Type cancel to close.").withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            AsmodayChatTeleportHandler.requestPlayer(player, skill, mode);
            player.sendSystemMessage(Component.literal("Space Embodiment opened. Type an online player's name in chat. Type list to see valid targets. Type cancel to close.").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        player.swing(InteractionHand.MAIN_HAND, true);
        // A null player argument makes the sound play for everyone nearby, the caster included.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), TensuraSoundEvents.CAST_SPACE.get(), SoundSource.PLAYERS, 1.0F, 0.85F);
        AsmodayFx.spawnSpaceOpen(player);
    }
}
