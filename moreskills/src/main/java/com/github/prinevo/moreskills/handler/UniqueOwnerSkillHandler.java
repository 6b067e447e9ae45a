/*
 * Enforces a rule that each skill in a fixed exclusive set has at most one player owner and each
 * player holds at most one exclusive skill. The record lives in the server-wide
 * UniqueOwnerSkillData, which maps skill ids to owner UUIDs and owners to their one skill. init
 * registers the default ids and hooks the unlock and remove skill events. The manual API methods
 * follow the same order of steps as those hooks: check the game rule, refresh stale claims,
 * compare with the saved owner, then claim through forceThisAsOnlyExclusive. A claim is dropped
 * when its owner is online but no longer holds the skill, while an offline owner's claim is kept.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.registry.MoreSkillsGameRules;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.github.prinevo.moreskills.registry.skill.ShadeSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class UniqueOwnerSkillHandler {
    /**
     * Membership decides which skills the rule covers, and refreshOnlineOwners purges record
     * entries for ids not in this set. Insertion order sets the order of
     * getClaimableExclusiveSkills results.
     */
    private static final Set<ResourceLocation> EXCLUSIVE_SKILLS = new LinkedHashSet<>();

    private static boolean initialized = false;

    private UniqueOwnerSkillHandler() {}

    public static void init() {
        // The guard keeps repeated init calls from registering the event listeners a second time.
        if (initialized) return;
        initialized = true;

        registerDefaultSkills();

        // skill learning control

        SkillEvents.UNLOCK_SKILL.register(UniqueOwnerSkillHandler::onUnlockSkill);
        SkillEvents.REMOVE_SKILL.register(UniqueOwnerSkillHandler::onRemoveSkill);
    }

    public static void addSkill(ResourceLocation id) {
        if (id != null) EXCLUSIVE_SKILLS.add(id);
    }

    public static void addSkill(ManasSkill skill) {
        if (skill != null) EXCLUSIVE_SKILLS.add(skill.getRegistryName());
    }

    public static boolean isExclusive(ResourceLocation id) {
        return id != null && EXCLUSIVE_SKILLS.contains(id);
    }

    public static boolean isExclusive(ManasSkillInstance instance) {
        return instance != null && isExclusive(instance.getSkillId());
    }

    public static List<ResourceLocation> getExclusiveSkills() {
        // Returns a copy, so callers cannot change the exclusive set through the result.
        return new ArrayList<>(EXCLUSIVE_SKILLS);
    }

    private static void registerDefaultSkills() {
        addSkill(ShadeSkills.RONOVA.getId());
        addSkill(ShadeSkills.NABERIUS.getId());
        addSkill(ShadeSkills.ISTAROTH.getId());
        addSkill(ShadeSkills.ASMODAY.getId());

        addSkill(AllSkills.CAEDROS_GOD_OF_CONQUEST.getId());
    }

    // =============================================================
    // Events
    // =============================================================

    private static EventResult onUnlockSkill(
            ManasSkillInstance instance,
            LivingEntity entity,
            Changeable<MutableComponent> unlockMessage) {

        if (entity == null || entity.level().isClientSide()) return EventResult.pass();
        if (!isUniqueOwnerDataEnabled(entity)) return EventResult.pass();
        // A non-exclusive unlock still resyncs the player, so the record is reconciled with
        // whatever exclusive skills the player actually has.
        if (!isExclusive(instance)) {
            syncEntity(entity);
            return EventResult.pass();
        }

        // Negative mastery counts as not holding the skill (see hasSkill), so no claim is made for
        // it.
        if (instance.getMastery() < 0) return EventResult.pass();

        // Non-player living entities are always refused an exclusive skill by cancelling the
        // unlock.
        if (!(entity instanceof ServerPlayer player)) return EventResult.interruptFalse();
        if (!(player.level() instanceof ServerLevel level)) return EventResult.pass();

        UniqueOwnerSkillData data = getData(level);
        MinecraftServer server = level.getServer();
        // Refreshing first clears claims whose online owner has lost the skill, so the saved owner
        // read below is current.
        refreshOnlineOwners(data, server);

        UUID owner = player.getUUID();
        ResourceLocation skillId = instance.getSkillId();
        UUID saved = data.getOwner(skillId);

        if (saved != null && !saved.equals(owner)) {
            ServerPlayer savedPlayer = server.getPlayerList().getPlayer(saved);

            // An offline owner keeps the claim, so an unknown online status also denies. The skill
            // is forgotten in case it is already present on the player.
            if (savedPlayer == null || hasSkill(savedPlayer, skillId)) {
                forgetExclusive(player, skillId);
                deny(
                        player,
                        Component.literal("Another player already owns ")
                                .append(instance.getChatDisplayName(true))
                                .append(Component.literal(".")));
                return EventResult.interruptFalse();
            }

            // The saved owner is online but no longer has the skill, so the claim is freed.
            data.removeSkillOwner(skillId);
        }

        // Records the claim and also strips every other exclusive skill the player holds.
        forceThisAsOnlyExclusive(player, data, skillId);

        return EventResult.pass();
    }

    private static EventResult onRemoveSkill(
            ManasSkillInstance instance, LivingEntity entity, Changeable<MutableComponent> message) {

        if (entity == null || entity.level().isClientSide()) return EventResult.pass();
        if (!isUniqueOwnerDataEnabled(entity)) return EventResult.pass();
        if (!isExclusive(instance)) {
            syncEntity(entity);
            return EventResult.pass();
        }

        // Clears the record only when this entity is the saved owner of the skill.
        releaseSkill(instance.getSkillId(), entity);

        return EventResult.pass();
    }

    // =============================================================
    // Public manual API
    // =============================================================

    public static void learnExclusiveSkill(ManasSkillInstance instance, LivingEntity entity) {
        // This mirrors onUnlockSkill but cannot cancel an event. Denial is done by forgetting the
        // skill, and a non-player entity is simply ignored.
        if (entity == null || entity.level().isClientSide()) return;
        if (!isUniqueOwnerDataEnabled(entity)) return;

        if (!isExclusive(instance)) {
            syncEntity(entity);
            return;
        }

        if (!(entity instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel level)) return;

        UniqueOwnerSkillData data = getData(level);
        MinecraftServer server = level.getServer();
        refreshOnlineOwners(data, server);

        UUID owner = player.getUUID();
        ResourceLocation skillId = instance.getSkillId();
        UUID saved = data.getOwner(skillId);

        if (saved != null && !saved.equals(owner)) {
            ServerPlayer savedPlayer = server.getPlayerList().getPlayer(saved);

            // Only an online owner who has lost the skill frees the claim. Setting saved to null
            // lets the check below fall through to claiming.
            if (savedPlayer != null && !hasSkill(savedPlayer, skillId)) {
                data.removeSkillOwner(skillId);
                saved = null;
            }
        }

        if (saved != null && !saved.equals(owner)) {
            forgetExclusive(player, skillId);

            deny(player, Component.literal("Another player already owns this exclusive authority."));

            return;
        }

        forceThisAsOnlyExclusive(player, data, skillId);
    }

    /**
     * Despite being a query, this can delete a stale claim from the record. For example, if player
     * A is saved as owner but is online without the skill, the entry is removed and true is
     * returned to player B.
     */
    public static boolean canClaimExclusiveSkill(ResourceLocation skillId, LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) return false;
        if (!isExclusive(skillId)) return false;
        if (!(entity instanceof ServerPlayer player)) return false;
        if (!(player.level() instanceof ServerLevel level)) return false;
        if (hasSkill(player, skillId)) return false;
        // With the game rule off, any exclusive skill the player lacks is claimable and the record
        // is not consulted.
        if (!isUniqueOwnerDataEnabled(player)) return true;

        UniqueOwnerSkillData data = getData(level);
        MinecraftServer server = level.getServer();
        refreshOnlineOwners(data, server);

        UUID owner = player.getUUID();
        UUID saved = data.getOwner(skillId);
        if (saved == null || saved.equals(owner)) return true;

        ServerPlayer savedPlayer = server.getPlayerList().getPlayer(saved);
        if (savedPlayer == null || hasSkill(savedPlayer, skillId)) return false;

        data.removeSkillOwner(skillId);
        return true;
    }

    /**
     * Results follow EXCLUSIVE_SKILLS order, and skills the player already holds are skipped. Like
     * canClaimExclusiveSkill, this removes stale claims as it goes.
     */
    public static List<ResourceLocation> getClaimableExclusiveSkills(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) return List.of();
        if (!(entity instanceof ServerPlayer player)) return List.of();
        if (!(player.level() instanceof ServerLevel level)) return List.of();

        if (!isUniqueOwnerDataEnabled(player)) {
            List<ResourceLocation> result = new ArrayList<>();

            for (ResourceLocation skillId : EXCLUSIVE_SKILLS) {
                if (!hasSkill(player, skillId)) result.add(skillId);
            }

            return result;
        }

        UniqueOwnerSkillData data = getData(level);
        MinecraftServer server = level.getServer();
        refreshOnlineOwners(data, server);

        UUID owner = player.getUUID();
        List<ResourceLocation> result = new ArrayList<>();

        for (ResourceLocation skillId : EXCLUSIVE_SKILLS) {
            if (hasSkill(player, skillId)) continue;

            UUID saved = data.getOwner(skillId);
            if (saved == null || saved.equals(owner)) {
                result.add(skillId);
                continue;
            }

            ServerPlayer savedPlayer = server.getPlayerList().getPlayer(saved);
            if (savedPlayer == null || hasSkill(savedPlayer, skillId)) continue;

            data.removeSkillOwner(skillId);
            result.add(skillId);
        }

        return result;
    }

    /**
     * Unlike learnExclusiveSkill, a conflicting live owner makes this return silently, with no
     * message and no skill removed.
     */
    public static void registerOwner(ResourceLocation skillId, LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) return;
        if (!isUniqueOwnerDataEnabled(entity)) return;

        if (!isExclusive(skillId)) {
            syncEntity(entity);
            return;
        }

        if (!(entity instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel level)) return;

        UniqueOwnerSkillData data = getData(level);
        MinecraftServer server = level.getServer();
        refreshOnlineOwners(data, server);

        UUID owner = player.getUUID();
        UUID saved = data.getOwner(skillId);

        if (saved != null && !saved.equals(owner)) {
            ServerPlayer savedPlayer = server.getPlayerList().getPlayer(saved);
            if (savedPlayer == null || hasSkill(savedPlayer, skillId)) return;

            data.removeSkillOwner(skillId);
        }

        forceThisAsOnlyExclusive(player, data, skillId);
    }

    public static void releaseSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) return;
        if (!isUniqueOwnerDataEnabled(entity)) return;

        if (!isExclusive(instance)) {
            syncEntity(entity);
            return;
        }

        releaseSkill(instance.getSkillId(), entity);
    }

    public static void releaseSkill(ResourceLocation skillId, LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) return;
        if (!isUniqueOwnerDataEnabled(entity)) return;

        if (!isExclusive(skillId)) {
            syncEntity(entity);
            return;
        }

        // Only a server level is needed here, not a ServerPlayer, so any living entity's claim can
        // be released.
        if (!(entity.level() instanceof ServerLevel level)) return;

        UniqueOwnerSkillData data = getData(level);
        UUID owner = entity.getUUID();

        UUID saved = data.getOwner(skillId);
        // A null saved owner makes equals false, so nothing is removed when the skill is unclaimed
        // or owned by someone else.
        if (owner.equals(saved)) data.removeOwnerSkill(owner, skillId);
    }

    public static void releaseOwner(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) return;
        if (!isUniqueOwnerDataEnabled(entity)) return;
        if (!(entity.level() instanceof ServerLevel level)) return;

        UniqueOwnerSkillData data = getData(level);
        // Drops every record entry for this UUID. The entity's learned skills are left untouched.
        data.removeOwner(entity.getUUID());
    }

    /**
     * Reconciles the record with the exclusive skills the player really holds: none clears the
     * row, one records it when it is unclaimed or already the player's, and several are cut down
     * to one.
     */
    public static void syncEntity(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) return;
        if (!isUniqueOwnerDataEnabled(entity)) return;
        if (!(entity instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel level)) return;

        UniqueOwnerSkillData data = getData(level);
        UUID owner = player.getUUID();
        List<ResourceLocation> actualOwned = getOwnedExclusiveSkillIds(player);
        ResourceLocation savedOwned = data.getOwnedSkill(owner);

        if (actualOwned.isEmpty()) {
            // The player no longer owns any exclusive skill.
            // This removes only this player's data row and does not touch the learned skill instance.
            if (savedOwned != null) data.removeOwner(owner);
            return;
        }

        // For example, a player holding only one exclusive skill that another UUID still claims is
        // left unrecorded, and their skill is kept.
        if (actualOwned.size() == 1) {
            ResourceLocation onlySkill = actualOwned.get(0);
            UUID oldOwner = data.getOwner(onlySkill);

            // Record the single owned skill unless another player already holds it.
            if (oldOwner == null || oldOwner.equals(owner)) {
                data.forceOwnerSkill(owner, onlySkill);
            }

            return;
        }

        // More than one exclusive skill: keep the last one and remove the player from the others
        // to keep the 1 player : 1 skill rule.
        ResourceLocation keptSkill = actualOwned.get(actualOwned.size() - 1);
        forceThisAsOnlyExclusive(player, data, keptSkill);
    }

    /**
     * Runs two passes. The first prunes record entries that are not exclusive, have no owner, or
     * belong to an online owner who lost the skill. The second syncs every online player. The game
     * rule is read from the overworld because no entity is at hand.
     */
    public static void refreshOnlineOwners(UniqueOwnerSkillData data, MinecraftServer server) {
        if (data == null || server == null) return;
        if (!isUniqueOwnerDataEnabled(server)) return;

        // The skill ids are copied because removeSkillOwner changes the record while the loop is
        // still walking it.
        for (ResourceLocation skillId : List.copyOf(data.getSkillIds())) {
            if (!isExclusive(skillId)) {
                data.removeSkillOwner(skillId);
                continue;
            }

            UUID owner = data.getOwner(skillId);
            if (owner == null) {
                data.removeSkillOwner(skillId);
                continue;
            }

            ServerPlayer player = server.getPlayerList().getPlayer(owner);
            // Claims of offline owners are kept, since their skills cannot be checked.
            if (player == null || hasSkill(player, skillId)) continue;

            data.removeSkillOwner(skillId);
        }

        // syncEntity is called per player after pruning, so it only sees claims that are still
        // valid.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            syncEntity(player);
        }
    }

    public static void resetAll(ServerLevel level) {
        // Clears the whole server-wide record. Learned skills on players are not changed.
        getData(level).clear();
    }

    /**
     * Makes keptSkill the player's only recorded and held exclusive skill. It returns without
     * changes while another online player still holds it. A stale owner is removed, the player's
     * previously recorded different skill is released and forgotten, and every other held
     * exclusive skill is forgotten and unrecorded.
     */
    private static void forceThisAsOnlyExclusive(
            ServerPlayer player, UniqueOwnerSkillData data, ResourceLocation keptSkill) {
        if (player == null || data == null || keptSkill == null) return;
        if (!isUniqueOwnerDataEnabled(player)) return;

        UUID owner = player.getUUID();

        UUID oldOwner = data.getOwner(keptSkill);
        if (oldOwner != null && !oldOwner.equals(owner)) {
            MinecraftServer server = player.getServer();
            ServerPlayer oldPlayer = server == null ? null : server.getPlayerList().getPlayer(oldOwner);

            // An owner who is offline or has no server lookup counts as stale here, so the claim
            // is taken over.
            if (oldPlayer != null && hasSkill(oldPlayer, keptSkill)) return;

            data.removeSkillOwner(keptSkill);
        }

        ResourceLocation oldSavedSkill = data.getOwnedSkill(owner);
        if (oldSavedSkill != null && !oldSavedSkill.equals(keptSkill)) {
            data.removeOwnerSkill(owner, oldSavedSkill);
            forgetExclusive(player, oldSavedSkill);
        }

        // The list is copied because forgetExclusive changes the learned skills while the loop
        // runs.
        for (ResourceLocation skillId : List.copyOf(getOwnedExclusiveSkillIds(player))) {
            if (skillId.equals(keptSkill)) continue;

            forgetExclusive(player, skillId);
            data.removeOwnerSkill(owner, skillId);
            data.removeSkillOwner(skillId);
        }

        data.forceOwnerSkill(owner, keptSkill);
        // Marks the player's skills dirty so the changes made above are saved and synced.
        SkillAPI.getSkillsFrom(player).markDirty();
    }

    /**
     * Ids missing from the skill registry are skipped, since forgetSkill needs the ManasSkill
     * object.
     */
    private static void forgetExclusive(ServerPlayer player, ResourceLocation skillId) {
        if (player == null || skillId == null) return;

        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) return;

        Skills skills = SkillAPI.getSkillsFrom(player);
        if (skills.getSkill(skillId).isPresent()) {
            skills.forgetSkill(skill);
            skills.markDirty();
        }
    }

    private static boolean hasSkill(LivingEntity entity, ResourceLocation skillId) {
        if (entity == null || skillId == null) return false;

        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(entity).getSkill(skillId);

        // A learned instance with negative mastery is treated as not held throughout this handler.
        return optional.isPresent() && optional.get().getMastery() >= 0;
    }

    /**
     * Returns exclusive skill ids with non-negative mastery, without duplicates, in learned-skill
     * order. syncEntity relies on this order to pick the kept skill.
     */
    private static List<ResourceLocation> getOwnedExclusiveSkillIds(LivingEntity entity) {
        if (entity == null) return List.of();

        Skills skills = SkillAPI.getSkillsFrom(entity);
        List<ResourceLocation> result = new ArrayList<>();

        for (ManasSkillInstance learned : List.copyOf(skills.getLearnedSkills())) {
            if (learned == null || learned.getSkill() == null) continue;
            if (learned.getMastery() < 0) continue;
            if (!isExclusive(learned)) continue;

            ResourceLocation skillId = learned.getSkillId();
            if (!result.contains(skillId)) result.add(skillId);
        }

        return result;
    }

    public static UniqueOwnerSkillData getData(ServerLevel level) {
        // Data comes from the server rather than the level, so every dimension shares one record.
        return UniqueOwnerSkillData.get(level.getServer());
    }

    /**
     * Reads the rule from the entity's own level, while the server overload reads it from the
     * overworld.
     */
    private static boolean isUniqueOwnerDataEnabled(LivingEntity entity) {
        return entity != null
                && entity.level()
                        .getGameRules()
                        .getBoolean(MoreSkillsGameRules.UNIQUE_OWNER_DATA);
    }

    private static boolean isUniqueOwnerDataEnabled(MinecraftServer server) {
        if (server == null) return false;
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        return overworld != null
                && overworld.getGameRules()
                        .getBoolean(MoreSkillsGameRules.UNIQUE_OWNER_DATA);
    }

    private static void deny(LivingEntity entity, Component message) {
        // The copy is needed so the red styling does not change the caller's component.
        Component red = message.copy().withStyle(ChatFormatting.RED);
        entity.sendSystemMessage(red);

        // A player also gets the message on the action bar through the true overlay flag.
        if (entity instanceof ServerPlayer player) player.displayClientMessage(red, true);
    }
}
