/*
 * Turns a kill of the Feldway boss into a skill reward, and clears that reward when the player
 * resets their skills. tryOpenReward finds the player behind the damage source. It then either
 * sends a selection screen of claimable exclusive skills or falls back to a random unique skill.
 * claim handles the id the client sends back: it re-validates the pick, and on failure it presents
 * the screen again. Reward state is kept in saved data on the overworld. Two in-memory maps keyed
 * by player UUID watch for reset scrolls and reset-counter increases, and either one triggers a
 * wipe of the player's reward data and exclusive skills.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.net.msg.OpenFeldwayRewardScreenPayload;
import com.github.prinevo.moreskills.registry.MoreSkillsGameRules;
import com.github.prinevo.moreskills.world.entity.FeldwayAwakenedEntity;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraBiomeTags;
import io.github.manasmods.tensura.item.misc.ResetScrollItem;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class FeldwayRewardHandler {
    /**
     * Sentinel id the client sends in place of a skill id to abandon the pending reward. claim
     * checks for it before any other validation.
     */
    private static final ResourceLocation CANCEL_REWARD_ID =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "cancel_feldway_reward");
    /**
     * Last reset counter seen for each online player. It is seeded at login, updated by the tick
     * handler and dropped at logout. A rise between two readings counts as a reset.
     */
    private static final Map<UUID, Integer> LAST_RESET_COUNTER = new HashMap<>();
    /**
     * Reset scrolls whose use stopped long enough to count. Each entry is written by the stop
     * event and removed on that player's next tick, where the outcome is judged.
     */
    private static final Map<UUID, PendingResetScroll> PENDING_RESET_SCROLLS = new HashMap<>();

    private FeldwayRewardHandler() {}

    /**
     * Creative and spectator players get nothing. When the one-time rule is on, a player already
     * marked rewarded only gets a message.
     */
    public static void tryOpenReward(FeldwayAwakenedEntity boss, DamageSource source) {
        if (boss == null || source == null) return;
        if (!(boss.level() instanceof ServerLevel level)) return;
        ServerPlayer player = getRewardPlayer(source);
        if (player == null || player.isCreative() || player.isSpectator()) return;

        FeldwayRewardData data = getData(level);
        UUID uuid = player.getUUID();
        if (isFeldwayRewardOneTime(level) && data.hasRewarded(uuid)) {
            player.sendSystemMessage(
                    Component.literal("You have already claimed Feldway's reward.")
                            .withStyle(ChatFormatting.RED));
            return;
        }

        presentReward(player, data);
    }

    /**
     * Every failed check after the pending test calls refreshPendingReward. That rebuilds the
     * choice list from current ownership, so the player can pick again without killing the boss
     * again.
     */
    public static void claim(ServerPlayer player, ResourceLocation selectedSkill) {
        if (player == null || selectedSkill == null) return;
        if (CANCEL_REWARD_ID.equals(selectedSkill)) {
            cancelPendingReward(player);
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) return;

        FeldwayRewardData data = getData(level);
        UUID uuid = player.getUUID();
        // Clearing pending here stops onPlayerLoggedIn from reopening a screen that can no longer
        // be claimed.
        if (isFeldwayRewardOneTime(level) && data.hasRewarded(uuid)) {
            data.clearPending(uuid);
            player.closeContainer();
            player.sendSystemMessage(
                    Component.literal("You have already claimed Feldway's reward.")
                            .withStyle(ChatFormatting.RED));
            return;
        }
        // Stops a client from claiming a skill without an open reward that the server set.
        if (!data.isPending(uuid)) {
            player.sendSystemMessage(
                    Component.literal("You do not have a pending Feldway reward.")
                            .withStyle(ChatFormatting.RED));
            return;
        }
        if (!UniqueOwnerSkillHandler.isExclusive(selectedSkill)) {
            refreshPendingReward(player, data, "That authority is no longer a valid Feldway reward.");
            return;
        }
        if (!UniqueOwnerSkillHandler.canClaimExclusiveSkill(selectedSkill, player)) {
            refreshPendingReward(
                    player, data, "That authority was taken or is already owned. Choose another.");
            return;
        }

        // The registry lookup comes after the ownership checks, so an id that was once exclusive
        // but has since been unregistered still gets its own message.
        ManasSkill skill = SkillAPI.getSkillRegistry().get(selectedSkill);
        if (skill == null) {
            refreshPendingReward(player, data, "That authority no longer exists. Choose another.");
            return;
        }
        boolean learned = SkillHelper.learnSkill(player, skill);
        if (!learned) {
            refreshPendingReward(
                    player, data, "That authority could not be learned. Choose another.");
            return;
        }

        // Ownership is recorded only after learnSkill succeeded, so a failed learn never reserves
        // the skill.
        UniqueOwnerSkillHandler.registerOwner(selectedSkill, player);
        completeReward(player, data);
        syncPlayer(player);
        player.closeContainer();
        player.sendSystemMessage(
                Component.literal("Feldway's authority has accepted you: ")
                        .append(skill.getChatDisplayName(true))
                        .withStyle(ChatFormatting.GOLD));
    }

    /**
     * Only the pending flag is cleared and nothing is marked rewarded, so a later kill can still
     * grant a reward under the one-time rule.
     */
    private static void cancelPendingReward(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        FeldwayRewardData data = getData(level);
        UUID uuid = player.getUUID();
        if (!data.isPending(uuid)) return;

        data.clearPending(uuid);
        player.sendSystemMessage(
                Component.literal(
                                "Feldway's pending reward was abandoned. Defeat Feldway again to receive a new reward.")
                        .withStyle(ChatFormatting.YELLOW));
    }

    /**
     * With no claimable exclusive skill, this falls straight through to a random unique instead of
     * opening an empty screen. Pending is set before the payload is sent, so the claim that comes
     * back finds it.
     */
    private static void presentReward(ServerPlayer player, FeldwayRewardData data) {
        List<ResourceLocation> choices = UniqueOwnerSkillHandler.getClaimableExclusiveSkills(player);
        if (choices.isEmpty()) {
            grantRandomUnique(player, data);
            return;
        }

        data.setPending(player.getUUID());
        NetworkManager.sendToPlayer(player, new OpenFeldwayRewardScreenPayload(choices));
    }

    /**
     * Since this calls presentReward, the player gets a random unique if the last exclusive choice
     * has just been taken.
     */
    private static void refreshPendingReward(
            ServerPlayer player, FeldwayRewardData data, String message) {
        if (message != null && !message.isEmpty()) {
            player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        }
        presentReward(player, data);
    }

    /**
     * The pool holds only unique-type skills that are not exclusive and that the player does not
     * already have. Each try removes a random entry, so each skill is tried at most once. For
     * example, with three candidates where the first two picks fail to learn, the third is
     * granted. If all fail, pending is cleared without marking the player rewarded.
     */
    private static void grantRandomUnique(ServerPlayer player, FeldwayRewardData data) {
        List<ManasSkill> pool = new ArrayList<>();
        for (ManasSkill manasSkill : SkillAPI.getSkillRegistry()) {
            if (!isUniqueSkill(manasSkill)) continue;
            if (UniqueOwnerSkillHandler.isExclusive(manasSkill.getRegistryName())) continue;
            if (!SkillAPI.getSkillsFrom(player).getSkill(manasSkill).isEmpty()) continue;
            pool.add(manasSkill);
        }

        while (!pool.isEmpty()) {
            ManasSkill skill = pool.remove(player.getRandom().nextInt(pool.size()));
            if (!SkillHelper.learnSkill(player, skill)) continue;

            completeReward(player, data);
            syncPlayer(player);
            player.closeContainer();
            player.sendSystemMessage(
                    Component.literal("No authorities were available. You received a random unique: ")
                            .append(skill.getChatDisplayName(true))
                            .withStyle(ChatFormatting.GOLD));
            return;
        }

        data.clearPending(player.getUUID());
        player.closeContainer();
        player.sendSystemMessage(
                Component.literal(
                                "No Feldway rewards are currently learnable for you. Your reward was not consumed.")
                        .withStyle(ChatFormatting.RED));
    }

    /**
     * Under the one-time rule the player is marked rewarded. Otherwise only pending is cleared, so
     * the next kill rewards them again.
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

    private static boolean isUniqueSkill(ManasSkill manasSkill) {
        return manasSkill instanceof Skill skill && skill.getType() == Skill.SkillType.UNIQUE;
    }

    /**
     * The attacking entity is tried first, then the direct entity.
     */
    private static ServerPlayer getRewardPlayer(DamageSource source) {
        ServerPlayer player = resolveRewardPlayer(source.getEntity());
        if (player != null) return player;
        return resolveRewardPlayer(source.getDirectEntity());
    }

    /**
     * Credit goes to a player who hit directly, to the player who owns a projectile or is the
     * subordinate owner of its shooter, or to the player who is the subordinate owner of a living
     * attacker. Anything else yields null, and no reward is given.
     */
    private static ServerPlayer resolveRewardPlayer(Entity entity) {
        if (entity instanceof ServerPlayer player) return player;

        if (entity instanceof Projectile projectile) {
            Entity owner = projectile.getOwner();
            if (owner instanceof ServerPlayer player) return player;
            if (owner instanceof LivingEntity livingOwner) {
                LivingEntity tensuraOwner =
                        SubordinateHelper.getSubordinateOwner(livingOwner);
                if (tensuraOwner instanceof ServerPlayer player) return player;
            }
        }

        if (entity instanceof LivingEntity living) {
            LivingEntity tensuraOwner = SubordinateHelper.getSubordinateOwner(living);
            if (tensuraOwner instanceof ServerPlayer player) return player;
        }

        return null;
    }

    /**
     * Only skill and full resets are tracked; race resets are ignored. The stop event does not
     * show whether the scroll took effect, so this records the stack and its state, and
     * onPlayerTick decides on the next tick.
     */
    @SubscribeEvent
    public static void onResetScrollStopped(LivingEntityUseItemEvent.Stop event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack stack = event.getItem();
        if (!(stack.getItem() instanceof ResetScrollItem resetScroll)) return;

        ResetScrollItem.ResetType type = resetScroll.getResetType();
        if (type == ResetScrollItem.ResetType.RESET_RACE) return;
        if (type != ResetScrollItem.ResetType.RESET_SKILL
                && type != ResetScrollItem.ResetType.RESET_ALL) {
            return;
        }

        // getDuration is the number of ticks left. For example, a use duration of 32 with 25 ticks
        // left gives 7 ticks of use, which is under 10 and is ignored.
        int useTicks = resetScroll.getUseDuration(stack, player) - event.getDuration();
        if (useTicks < 10) return;
        // Spectators, the spiritual world and unsafe-spawn biomes are excluded, so no reset is
        // recorded there.
        if (player.isSpectator()
                || SkillUtils.inSpiritualWorld(player.level().dimension())
                || player.level()
                        .getBiome(player.blockPosition())
                        .is(TensuraBiomeTags.IS_UNSAFE_FOR_SPAWN)) {
            return;
        }

        PENDING_RESET_SCROLLS.put(
                player.getUUID(),
                new PendingResetScroll(
                        stack,
                        stack.getCount(),
                        player.hasInfiniteMaterials(),
                        stack.isEmpty()));
    }

    /**
     * The handler runs every tick while a scroll is pending, and otherwise every 20 ticks. For
     * example, tickCount 40 is checked and 41 is skipped.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        UUID uuid = player.getUUID();
        boolean hasPendingScroll = PENDING_RESET_SCROLLS.containsKey(uuid);
        if (!hasPendingScroll && player.tickCount % 20 != 0) return;

        boolean resetFromScroll =
                hasPendingScroll && consumeSuccessfulResetScroll(player);
        ITensuraPlayer playerData = TensuraStorages.getPlayerDataFrom(player);
        int currentCounter = Math.max(0, playerData.getResetCounter());
        Integer previousCounter = LAST_RESET_COUNTER.put(uuid, currentCounter);
        // A null previous value, meaning a first reading, is never treated as a reset.
        boolean resetFromCounter = previousCounter != null && currentCounter > previousCounter;

        if (resetFromScroll || resetFromCounter) {
            resetTrackedPlayer(player);
            // The counter is read again after the reset and stored, so the next check compares
            // against the value after the reset.
            LAST_RESET_COUNTER.put(
                    uuid, Math.max(0, TensuraStorages.getPlayerDataFrom(player).getResetCounter()));
        }
    }

    /**
     * Seeding the counter gives the tick check a baseline from login. The screen is reopened only
     * if the player is pending and still eligible under the one-time rule.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        LAST_RESET_COUNTER.put(
                player.getUUID(),
                Math.max(0, TensuraStorages.getPlayerDataFrom(player).getResetCounter()));
        UniqueOwnerSkillHandler.syncEntity(player);
        if (!(player.level() instanceof ServerLevel level)) return;

        FeldwayRewardData data = getData(level);
        if (data.isPending(player.getUUID())
                && (!isFeldwayRewardOneTime(level) || !data.hasRewarded(player.getUUID()))) {
            presentReward(player, data);
        }
    }

    /**
     * Both entries are dropped so the maps do not grow with players who have left. The next login
     * seeds the counter again.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();
        LAST_RESET_COUNTER.remove(uuid);
        PENDING_RESET_SCROLLS.remove(uuid);
    }

    /**
     * The entry is always removed, so each scroll stop is judged once. Success means the player
     * has infinite materials, the item is on cooldown, the stack was empty at stop, or the count
     * has dropped since the stop. For example, 3 at stop and 2 now returns true.
     */
    private static boolean consumeSuccessfulResetScroll(ServerPlayer player) {
        PendingResetScroll pending = PENDING_RESET_SCROLLS.remove(player.getUUID());
        if (pending == null) return false;
        if (pending.infiniteMaterials()) return true;
        if (player.getCooldowns().isOnCooldown(pending.stack().getItem())) return true;
        if (pending.emptyAtStop()) return true;
        return pending.stack().getCount() < pending.countAtStop();
    }

    private static void resetTrackedPlayer(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        getData(level).resetPlayer(player.getUUID());
        resetExclusiveOwnerSkills(player, level);
    }

    /**
     * Each held exclusive skill with mastery of 0 or more is forgotten; skills with negative
     * mastery are kept. Ownership records for the player are removed even when nothing was
     * forgotten. markDirty and sync run only after a change.
     */
    private static void resetExclusiveOwnerSkills(ServerPlayer player, ServerLevel level) {
        Skills skills = SkillAPI.getSkillsFrom(player);
        boolean changed = false;
        for (ResourceLocation skillId : UniqueOwnerSkillHandler.getExclusiveSkills()) {
            Optional<ManasSkillInstance> optional = skills.getSkill(skillId);
            if (optional.isEmpty()) continue;
            ManasSkillInstance instance = optional.get();
            if (instance.getMastery() < 0) continue;
            skills.forgetSkill(instance.getSkill());
            changed = true;
        }
        UniqueOwnerSkillHandler.getData(level).removeOwner(player.getUUID());
        if (changed) {
            skills.markDirty();
            syncPlayer(player);
        }
    }

    /**
     * The data is kept in the overworld's storage so every dimension shares one instance. It falls
     * back to the given level when the overworld is not loaded.
     */
    public static FeldwayRewardData getData(ServerLevel level) {
        MinecraftServer server = level.getServer();
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) {
            return level.getDataStorage()
                    .computeIfAbsent(FeldwayRewardData.factory(), FeldwayRewardData.name());
        }
        return overworld
                .getDataStorage()
                .computeIfAbsent(FeldwayRewardData.factory(), FeldwayRewardData.name());
    }

    /**
     * Does the same wipe as a detected reset, and also tells the player.
     */
    public static void resetPlayer(ServerPlayer player) {
        if (player == null) return;
        if (!(player.level() instanceof ServerLevel)) return;

        resetTrackedPlayer(player);
        player.sendSystemMessage(
                Component.literal("Your Feldway reward data was reset.").withStyle(ChatFormatting.YELLOW));
    }

    /**
     * Uses reflection on the player's runtime class: first a public no-argument manasCore$sync,
     * then one taking a ServerPlayer. If neither exists, no sync happens and no error is raised.
     */
    private static void syncPlayer(ServerPlayer player) {
        try {
            Method method = player.getClass().getMethod("manasCore$sync");
            method.invoke(player);
            return;
        } catch (ReflectiveOperationException ignored) {
            // Fall back to the overload that takes the player.
        }

        try {
            Method method =
                    player.getClass().getMethod("manasCore$sync", ServerPlayer.class);
            method.invoke(player, player);
        } catch (ReflectiveOperationException ignored) {
            // No sync hook available; skip syncing.
        }
    }

    /** Clears all Feldway reward data and all exclusive skill owners. */
    public static void resetAll(ServerLevel level) {
        // Clears the reward data first, then the exclusive ownership records through
        // UniqueOwnerSkillHandler.
        getData(level).resetAll();
        UniqueOwnerSkillHandler.resetAll(level);
    }

    /**
     * Keeps a reference to the stack so its later count can be compared with countAtStop.
     * emptyAtStop captures whether the stack was already empty when use stopped.
     */
    private record PendingResetScroll(
            ItemStack stack, int countAtStop, boolean infiniteMaterials, boolean emptyAtStop) {}
}
