/*
 * Rewards a player for defeating the Feldway boss. tryOpenReward finds the killing player, marks
 * them pending and sends a screen listing exclusive skills they can claim. claim later checks the
 * selection and grants it. Pending and rewarded flags are kept per player UUID in
 * FeldwayRewardData, which all dimensions share. If no exclusive skill can be claimed, the player
 * gets a random unique skill they lack. The FELDWAY_REWARD_ONE_TIME game rule decides whether a
 * finished reward is recorded for good or only clears the pending flag.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.net.msg.OpenFeldwayRewardScreenPayload;
import com.github.prinevo.moreskills.registry.MoreSkillsGameRules;
import com.github.prinevo.moreskills.world.entity.FeldwayAwakenedEntity;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class FeldwayRewardHandler {
    private FeldwayRewardHandler() {
    }

    /**
     * Returns quietly on null input, a non-server level, a killer that is not a player, or a
     * creative or spectator player, so only those players reach the reward logic.
     */
    public static void tryOpenReward(FeldwayAwakenedEntity boss, DamageSource source) {
        if (boss == null || source == null) return;
        if (!(boss.level() instanceof ServerLevel level)) return;

        ServerPlayer player = getRewardPlayer(source);
        if (player == null) return;
        if (player.isCreative() || player.isSpectator()) return;

        FeldwayRewardData data = getData(level);
        UUID playerId = player.getUUID();

        // This runs before the pending check, so a repeat kill under the one-time rule gets an
        // explicit message instead of being silently ignored.
        if (isFeldwayRewardOneTime(level) && data.hasRewarded(playerId)) {
            player.sendSystemMessage(Component.literal("You have already claimed Feldway's reward.")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        // A pending player already has a screen open from an earlier kill, so no second screen is
        // sent.
        if (data.isPending(playerId)) {
            return;
        }

        // If the list is empty, no screen is sent and the fallback is granted at once, without
        // ever setting pending.
        List<ResourceLocation> options = UniqueOwnerSkillHandler.getClaimableExclusiveSkills(player);
        if (options.isEmpty()) {
            grantRandomUnique(player, data);
            return;
        }

        // Pending is set before the screen is sent, so the reply that claim receives passes its
        // pending check.
        data.setPending(playerId);
        NetworkManager.sendToPlayer(player, new OpenFeldwayRewardScreenPayload(options));
    }

    /**
     * Checks run in this order: already rewarded, pending, exclusive, still claimable, registered,
     * learnable. Ownership is recorded and the reward completed only after learning succeeds.
     */
    public static void claim(ServerPlayer player, ResourceLocation selectedSkill) {
        if (player == null || selectedSkill == null) return;
        if (!(player.level() instanceof ServerLevel level)) return;

        FeldwayRewardData data = getData(level);
        UUID playerId = player.getUUID();

        if (isFeldwayRewardOneTime(level) && data.hasRewarded(playerId)) {
            // Clears a pending flag left over from before the player was marked rewarded, so it
            // does not linger.
            data.clearPending(playerId);
            player.sendSystemMessage(Component.literal("You have already claimed Feldway's reward.")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        if (!data.isPending(playerId)) {
            player.sendSystemMessage(Component.literal("You do not have a pending Feldway reward.")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        // Rejects an id that is not an exclusive skill, even if the client sent it. Pending stays
        // set, so a valid choice can still follow.
        if (!UniqueOwnerSkillHandler.isExclusive(selectedSkill)) {
            player.sendSystemMessage(Component.literal("Invalid Feldway reward selection.")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        // Another player may have claimed the skill after the screen opened. A fresh list is sent
        // with pending kept, or the fallback is granted if none remain.
        if (!UniqueOwnerSkillHandler.canClaimExclusiveSkill(selectedSkill, player)) {
            List<ResourceLocation> updatedOptions = UniqueOwnerSkillHandler.getClaimableExclusiveSkills(player);

            if (updatedOptions.isEmpty()) {
                grantRandomUnique(player, data);
                return;
            }

            NetworkManager.sendToPlayer(player, new OpenFeldwayRewardScreenPayload(updatedOptions));
            player.sendSystemMessage(Component.literal("That authority was taken or already owned. Choose another.")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        ManasSkill skill = SkillAPI.getSkillRegistry().get(selectedSkill);
        if (skill == null) {
            // Pending is cleared without marking the player rewarded, so a later kill can offer
            // the reward again.
            data.clearPending(playerId);
            player.sendSystemMessage(Component.literal("That reward skill no longer exists. Your reward was not consumed.")
                    .withStyle(ChatFormatting.RED));
            return;

        }

        boolean learned = SkillHelper.learnSkill(player, skill);

        // A failed learn is handled like a lost claim: the options are refreshed or the fallback
        // is granted.
        if (!learned) {
            List<ResourceLocation> validOptions = UniqueOwnerSkillHandler.getClaimableExclusiveSkills(player);

            if (validOptions.isEmpty()) {
                grantRandomUnique(player, data);
                return;
            }

            NetworkManager.sendToPlayer(player, new OpenFeldwayRewardScreenPayload(validOptions));
            player.sendSystemMessage(Component.literal("That authority could not be learned. Choose another.")
                    .withStyle(ChatFormatting.RED));
            return;

        }

        // The owner is registered only after learning succeeds, so a failed learn never locks the
        // skill to this player.
        UniqueOwnerSkillHandler.registerOwner(selectedSkill, player);
        completeReward(player, data);
        player.sendSystemMessage(Component.literal("Feldway's authority has accepted you: ")
                .append(skill.getChatDisplayName(true))
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * Candidates are every registered skill of unique type that the player's skill storage does
     * not already hold. One is picked uniformly: with 5 candidates, nextInt(5) gives an index from
     * 0 to 4.
     */
    private static void grantRandomUnique(ServerPlayer player, FeldwayRewardData data) {
        List<ManasSkill> candidates = new ArrayList<>();

        for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
            if (!isUniqueSkill(skill)) continue;
            if (SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent()) continue;
            candidates.add(skill);
        }

        if (candidates.isEmpty()) {
            // Clears pending but does not mark the player rewarded, so they are not locked out.
            data.clearPending(player.getUUID());
            player.sendSystemMessage(Component.literal("No Feldway rewards are available for you. Your reward was not consumed.")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        ManasSkill selected = candidates.get(player.getRandom().nextInt(candidates.size()));
        boolean learned = SkillHelper.learnSkill(player, selected);

        if (learned) {
            completeReward(player, data);
            player.sendSystemMessage(Component.literal("No authorities were available. You received a random unique: ")
                    .append(selected.getChatDisplayName(true))
                    .withStyle(ChatFormatting.GOLD));
        } else {
            data.clearPending(player.getUUID());
            player.sendSystemMessage(Component.literal("The fallback unique could not be learned. Your reward was not consumed.")
                    .withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Under the one-time rule the player is marked rewarded. Otherwise only pending is cleared, so
     * the next kill can reward again.
     */
    private static void completeReward(ServerPlayer player, FeldwayRewardData data) {
        if (player == null || data == null) return;

        if (player.level().getGameRules().getBoolean(MoreSkillsGameRules.FELDWAY_REWARD_ONE_TIME)) {
            data.markRewarded(player.getUUID());
        } else {
            data.clearPending(player.getUUID());
        }
    }

    private static boolean isFeldwayRewardOneTime(ServerLevel level) {
        return level.getGameRules().getBoolean(MoreSkillsGameRules.FELDWAY_REWARD_ONE_TIME);
    }

    private static boolean isUniqueSkill(ManasSkill skill) {
        // Only Tensura Skill instances carry a type, so any other ManasSkill is never a fallback
        // candidate.
        if (!(skill instanceof Skill tensuraSkill)) return false;
        return tensuraSkill.getType() == Skill.SkillType.UNIQUE;
    }

    /**
     * The causing entity, such as the shooter of a projectile, is checked before the direct
     * entity. Other killers yield null.
     */
    private static ServerPlayer getRewardPlayer(DamageSource source) {
        Entity attacker = source.getEntity();
        if (attacker instanceof ServerPlayer player) return player;

        Entity direct = source.getDirectEntity();
        if (direct instanceof ServerPlayer player) return player;

        return null;
    }

    public static FeldwayRewardData getData(ServerLevel level) {
        MinecraftServer server = level.getServer();
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);

        // Reward data lives in the overworld so all dimensions share it
        if (overworld == null) {
            return level.getDataStorage().computeIfAbsent(
                    FeldwayRewardData.factory(),
                    FeldwayRewardData.name()
            );
        }

        return overworld.getDataStorage().computeIfAbsent(
                FeldwayRewardData.factory(),
                FeldwayRewardData.name()
        );
    }

    /**
     * Clears both flags for one player and tells them. resetAll below clears everyone's data and
     * sends no message.
     */
    public static void resetPlayer(ServerPlayer player) {
        if (player == null) return;
        if (!(player.level() instanceof ServerLevel level)) return;

        getData(level).resetPlayer(player.getUUID());
        player.sendSystemMessage(Component.literal("Your Feldway reward data was reset.")
                .withStyle(ChatFormatting.YELLOW));
    }

    public static void resetAll(ServerLevel level) {
        getData(level).resetAll();
    }
}
