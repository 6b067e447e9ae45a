/*
 * Keeps exclusive skills limited to one player each, using a server-wide UniqueOwnerSkillData
 * record that is active only while the UNIQUE_OWNER_DATA game rule is on. init fills the exclusive
 * set once and hooks the skill unlock and removal events. Each claim path first calls
 * refreshOnlineOwners, which drops stale claims and re-syncs online players, then checks the
 * recorded owner. A claim counts as stale when its owner is online but no longer holds the skill
 * with mastery of zero or more, while an offline owner keeps the claim. Successful claims end in
 * forceThisAsOnlyExclusive, which strips the player's other exclusive skills.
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

/**
 * Server-side enforcement for mutually exclusive skills. Ownership is stored in UniqueOwnerSkillData
 * and checked before a player can learn an exclusive skill that another player already owns.
 * The addSkill() calls in registerDefaultSkills() define the exclusive skills.
 */
public final class UniqueOwnerSkillHandler {
    /**
     * Insertion order is kept, so getExclusiveSkills and getClaimableExclusiveSkills list skills
     * in the order they were added, and adding the same id twice has no effect.
     */
    private static final Set<ResourceLocation> EXCLUSIVE_SKILLS = new LinkedHashSet<>();
    /**
     * Makes a second init call a no-op, so the event listeners are not registered twice and the
     * checks do not run twice per event.
     */
    private static boolean initialized = false;

    private UniqueOwnerSkillHandler() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        registerDefaultSkills();
        SkillEvents.UNLOCK_SKILL.register(UniqueOwnerSkillHandler::onUnlockSkill);
        SkillEvents.REMOVE_SKILL.register(UniqueOwnerSkillHandler::onRemoveSkill);
    }

    /**
     * A null id is ignored, so the set never holds null and isExclusive can rely on that.
     */
    public static void addSkill(ResourceLocation id) {
        if (id != null) {
            EXCLUSIVE_SKILLS.add(id);
        }
    }

    /**
     * Stores the skill's registry name, so this overload and the ResourceLocation overload feed
     * the same set.
     */
    public static void addSkill(ManasSkill skill) {
        if (skill != null) {
            EXCLUSIVE_SKILLS.add(skill.getRegistryName());
        }
    }

    public static boolean isExclusive(ResourceLocation id) {
        return id != null && EXCLUSIVE_SKILLS.contains(id);
    }

    public static boolean isExclusive(ManasSkillInstance instance) {
        return instance != null && isExclusive(instance.getSkillId());
    }

    /**
     * Returns a copy, so callers cannot change the exclusive set through the list.
     */
    public static List<ResourceLocation> getExclusiveSkills() {
        return new ArrayList<>(EXCLUSIVE_SKILLS);
    }

    private static void registerDefaultSkills() {
        addSkill(ShadeSkills.RONOVA.getId());
        addSkill(ShadeSkills.NABERIUS.getId());
        addSkill(ShadeSkills.ISTAROTH.getId());
        addSkill(ShadeSkills.ASMODAY.getId());
        addSkill(AllSkills.CAEDROS_GOD_OF_CONQUEST.getId());
    }

    /**
     * Vetoes an unlock of an exclusive skill when another player's claim is still valid, and
     * otherwise records the unlocking player as owner. Non-exclusive unlocks only trigger a sync
     * of the entity's saved record.
     */
    private static EventResult onUnlockSkill(ManasSkillInstance instance, LivingEntity entity, Changeable<MutableComponent> unlockMessage) {
        if (entity == null || entity.level().isClientSide()) {
            return EventResult.pass();
        }
        if (!isUniqueOwnerDataEnabled(entity)) {
            return EventResult.pass();
        }

        if (!isExclusive(instance)) {
            syncEntity(entity);
            return EventResult.pass();
        }
        // An instance with negative mastery is never counted as held by hasSkill, so its unlock is
        // not treated as a claim and is let through unchanged.
        if (instance.getMastery() < 0.0D) {
            return EventResult.pass();
        }

        // While the rule is on, any entity that is not a player is refused exclusive skills
        // outright.
        if (!(entity instanceof ServerPlayer player)) {
            return EventResult.interruptFalse();
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return EventResult.pass();
        }

        UniqueOwnerSkillData data = getData(level);
        MinecraftServer server = level.getServer();
        // Pruning runs before the owner is read, so a claim left by an online owner who lost the
        // skill does not block this player.
        refreshOnlineOwners(data, server);

        UUID playerId = player.getUUID();
        ResourceLocation skillId = instance.getSkillId();
        UUID ownerId = data.getOwner(skillId);
        // Example: A owns the skill and is online without it, so the claim is dropped and B may
        // unlock it. If A is offline, getPlayer returns null and the claim stands.
        if (ownerId != null && !ownerId.equals(playerId)) {
            ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
            if (owner != null && !hasSkill(owner, skillId)) {
                data.removeSkillOwner(skillId);
                ownerId = null;
            }
        }
        if (ownerId != null && !ownerId.equals(playerId)) {
            // Removes any copy of the skill the player may already hold before the refusal is
            // sent.
            forgetExclusive(player, skillId);
            deny(player, Component.literal("Another player already owns ").append(instance.getChatDisplayName(true)).append(Component.literal(".")));
            return EventResult.interruptFalse();
        }

        forceThisAsOnlyExclusive(player, data, skillId);
        return EventResult.pass();
    }

    /**
     * Never blocks a removal. For an exclusive skill it releases the claim only when this entity
     * is the recorded owner.
     */
    private static EventResult onRemoveSkill(ManasSkillInstance instance, LivingEntity entity, Changeable<MutableComponent> message) {
        if (entity == null || entity.level().isClientSide()) {
            return EventResult.pass();
        }
        if (!isUniqueOwnerDataEnabled(entity)) {
            return EventResult.pass();
        }

        if (!isExclusive(instance)) {
            syncEntity(entity);
            return EventResult.pass();
        }

        releaseSkill(instance.getSkillId(), entity);
        return EventResult.pass();
    }

    /**
     * Applies the same ownership checks as the unlock event for callers outside that event.
     * Nothing can be vetoed here, so on conflict the skill is forgotten and a message is sent.
     * Unlike the event, instance mastery is not checked.
     */
    public static void learnExclusiveSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) {
            return;
        }
        if (!isUniqueOwnerDataEnabled(entity)) {
            return;
        }

        if (!isExclusive(instance)) {
            syncEntity(entity);
            return;
        }
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        UniqueOwnerSkillData data = getData(level);
        MinecraftServer server = level.getServer();
        refreshOnlineOwners(data, server);

        UUID playerId = player.getUUID();
        ResourceLocation skillId = instance.getSkillId();
        UUID ownerId = data.getOwner(skillId);
        if (ownerId != null && !ownerId.equals(playerId)) {
            ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
            if (owner != null && !hasSkill(owner, skillId)) {
                data.removeSkillOwner(skillId);
                ownerId = null;
            }
        }
        if (ownerId != null && !ownerId.equals(playerId)) {
            forgetExclusive(player, skillId);
            deny(player, Component.literal("Another player already owns this exclusive authority."));
            return;
        }

        forceThisAsOnlyExclusive(player, data, skillId);
    }

    /**
     * Also changes state: a stale claim by an online owner who lost the skill is removed before
     * true is returned.
     */
    public static boolean canClaimExclusiveSkill(ResourceLocation skillId, LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) {
            return false;
        }
        if (!isExclusive(skillId)) {
            return false;
        }
        if (SkillAPI.getSkillRegistry().get(skillId) == null) {
            return false;
        }
        if (!(entity instanceof ServerPlayer player)) {
            return false;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return false;
        }
        // The registry and possession checks come before the game rule check, so with the rule off
        // this returns true only for a registered skill the player lacks.
        if (hasSkill(player, skillId)) {
            return false;
        }
        if (!isUniqueOwnerDataEnabled(player)) {
            return true;
        }

        UniqueOwnerSkillData data = getData(level);
        MinecraftServer server = level.getServer();
        refreshOnlineOwners(data, server);

        UUID playerId = player.getUUID();
        UUID ownerId = data.getOwner(skillId);
        if (ownerId == null || ownerId.equals(playerId)) {
            return true;
        }

        ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
        // An offline owner's claim cannot be verified, so it still blocks this player.
        if (owner == null || hasSkill(owner, skillId)) {
            return false;
        }
        data.removeSkillOwner(skillId);
        return true;
    }

    /**
     * Returns the registered exclusive skills that this player does not have and that no other
     * player currently holds.
     */
    public static List<ResourceLocation> getClaimableExclusiveSkills(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) {
            return List.of();
        }
        if (!(entity instanceof ServerPlayer player)) {
            return List.of();
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return List.of();
        }

        // With the rule off, ownership is ignored and only registration and current possession
        // filter the list.
        if (!isUniqueOwnerDataEnabled(player)) {
            List<ResourceLocation> result = new ArrayList<>();
            for (ResourceLocation skillId : EXCLUSIVE_SKILLS) {
                if (SkillAPI.getSkillRegistry().get(skillId) == null || hasSkill(player, skillId)) {
                    continue;
                }
                result.add(skillId);
            }
            return result;
        }

        UniqueOwnerSkillData data = getData(level);
        MinecraftServer server = level.getServer();
        refreshOnlineOwners(data, server);
        UUID playerId = player.getUUID();
        List<ResourceLocation> result = new ArrayList<>();
        for (ResourceLocation skillId : EXCLUSIVE_SKILLS) {
            if (SkillAPI.getSkillRegistry().get(skillId) == null) {
                // A claim on a skill that is no longer registered is removed as well as skipped.
                data.removeSkillOwner(skillId);
                continue;
            }
            if (hasSkill(player, skillId)) {
                continue;
            }
            UUID ownerId = data.getOwner(skillId);
            if (ownerId == null || ownerId.equals(playerId)) {
                result.add(skillId);
                continue;
            }
            ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
            if (owner == null || hasSkill(owner, skillId)) {
                continue;
            }
            // The online owner no longer holds the skill, so their claim is dropped and the skill
            // is offered.
            data.removeSkillOwner(skillId);
            result.add(skillId);
        }
        return result;
    }

    /**
     * Records the player as owner without forgetting anything on conflict. If the current owner is
     * offline or still holds the skill, it returns silently and leaves the claim in place.
     */
    public static void registerOwner(ResourceLocation skillId, LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) {
            return;
        }
        if (!isUniqueOwnerDataEnabled(entity)) {
            return;
        }
        if (!isExclusive(skillId)) {
            syncEntity(entity);
            return;
        }
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        UniqueOwnerSkillData data = getData(level);
        MinecraftServer server = level.getServer();
        refreshOnlineOwners(data, server);

        UUID playerId = player.getUUID();
        UUID ownerId = data.getOwner(skillId);
        if (ownerId != null && !ownerId.equals(playerId)) {
            ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
            if (owner == null || hasSkill(owner, skillId)) {
                return;
            }
            data.removeSkillOwner(skillId);
        }
        forceThisAsOnlyExclusive(player, data, skillId);
    }

    public static void releaseSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) {
            return;
        }
        if (!isUniqueOwnerDataEnabled(entity)) {
            return;
        }
        if (!isExclusive(instance)) {
            syncEntity(entity);
            return;
        }
        releaseSkill(instance.getSkillId(), entity);
    }

    /**
     * Only the recorded owner can release. A null recorded owner makes the equals check false, so
     * nothing is removed.
     */
    public static void releaseSkill(ResourceLocation skillId, LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) {
            return;
        }
        if (!isUniqueOwnerDataEnabled(entity)) {
            return;
        }
        if (!isExclusive(skillId)) {
            syncEntity(entity);
            return;
        }
        // Uses the entity's UUID without requiring a ServerPlayer, unlike the claim paths.
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        UniqueOwnerSkillData data = getData(level);
        UUID playerId = entity.getUUID();
        UUID ownerId = data.getOwner(skillId);
        if (playerId.equals(ownerId)) {
            data.removeOwnerSkill(playerId, skillId);
        }
    }

    /**
     * Drops every record saved for this entity's UUID, whichever skills those records name.
     */
    public static void releaseOwner(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) {
            return;
        }
        if (!isUniqueOwnerDataEnabled(entity)) {
            return;
        }
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        UniqueOwnerSkillData data = getData(level);
        data.removeOwner(entity.getUUID());
    }

    /**
     * Reconciles the saved record with the skills the player actually holds. With none held, the
     * saved record is cleared. With one, it is claimed unless someone else's record already names
     * it. With several, forceThisAsOnlyExclusive decides.
     */
    public static void syncEntity(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) {
            return;
        }
        if (!isUniqueOwnerDataEnabled(entity)) {
            return;
        }
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        UniqueOwnerSkillData data = getData(level);
        UUID playerId = player.getUUID();
        List<ResourceLocation> actualOwned = getOwnedExclusiveSkillIds(player);
        ResourceLocation savedOwned = data.getOwnedSkill(playerId);

        if (actualOwned.isEmpty()) {
            if (savedOwned != null) {
                data.removeOwner(playerId);
            }
            return;
        }

        // Example: the player holds only NABERIUS and the record already pairs them with it, so
        // nothing changes. If another player's UUID is recorded for NABERIUS, the record is also
        // left unchanged.
        if (actualOwned.size() == 1) {
            ResourceLocation onlySkill = actualOwned.get(0);
            if (data.ownerHasSkill(playerId, onlySkill)) {
                return;
            }
            UUID existingOwner = data.getOwner(onlySkill);
            if (existingOwner == null || existingOwner.equals(playerId)) {
                data.forceOwnerSkill(playerId, onlySkill);
            }
            return;
        }

        // More than one exclusive skill: keep the last one in learned order and revoke the others.
        ResourceLocation keptSkill = actualOwned.get(actualOwned.size() - 1);
        forceThisAsOnlyExclusive(player, data, keptSkill);
    }

    /**
     * The game rule is read from the overworld here, because no entity is available.
     */
    public static void refreshOnlineOwners(UniqueOwnerSkillData data, MinecraftServer server) {
        if (data == null || server == null) {
            return;
        }
        if (!isUniqueOwnerDataEnabled(server)) {
            return;
        }

        // Iterates a copy, because entries are removed inside the loop.
        for (ResourceLocation skillId : List.copyOf(data.getSkillIds())) {
            if (!isExclusive(skillId) || SkillAPI.getSkillRegistry().get(skillId) == null) {
                data.removeSkillOwner(skillId); // no longer exclusive or registered, so release it
                continue;
            }
            UUID ownerId = data.getOwner(skillId);
            if (ownerId == null) {
                // A skill entry with no owner is removed so that no empty claims remain.
                data.removeSkillOwner(skillId);
                continue;
            }
            ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
            // An offline owner or an owner who still holds the skill keeps the claim.
            if (owner == null || hasSkill(owner, skillId)) {
                continue;
            }
            data.removeSkillOwner(skillId);
        }

        // The sync runs after pruning, so each player can take over skills freed above.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            syncEntity(player);
        }
    }

    /**
     * Clears all records without checking the game rule.
     */
    public static void resetAll(ServerLevel level) {
        getData(level).clear();
    }

    /**
     * Makes keptSkill the player's only exclusive skill in both the saved data and their learned
     * skills, then marks the skill data dirty.
     */
    private static void forceThisAsOnlyExclusive(ServerPlayer player, UniqueOwnerSkillData data, ResourceLocation keptSkill) {
        if (player == null || data == null || keptSkill == null) {
            return;
        }
        if (!isUniqueOwnerDataEnabled(player)) {
            return;
        }

        UUID playerId = player.getUUID();

        UUID ownerId = data.getOwner(keptSkill);
        // An online owner who still holds the skill keeps it, and the player is left unchanged. An
        // offline or missing owner's claim is overwritten here, so callers that need to protect
        // offline owners check before calling.
        if (ownerId != null && !ownerId.equals(playerId)) {
            MinecraftServer server = player.getServer();
            ServerPlayer owner = server == null ? null : server.getPlayerList().getPlayer(ownerId);
            if (owner != null && hasSkill(owner, keptSkill)) {
                return;
            }
            data.removeSkillOwner(keptSkill);
        }

        // Drop a different skill previously saved for this player.
        ResourceLocation oldSavedSkill = data.getOwnedSkill(playerId);
        if (oldSavedSkill != null && !oldSavedSkill.equals(keptSkill)) {
            data.removeOwnerSkill(playerId, oldSavedSkill);
            forgetExclusive(player, oldSavedSkill);
        }

        // Iterates a snapshot, because forgetExclusive removes skills from the player while the
        // loop runs.
        for (ResourceLocation skillId : List.copyOf(getOwnedExclusiveSkillIds(player))) {
            if (skillId.equals(keptSkill)) {
                continue;
            }
            forgetExclusive(player, skillId);
            data.removeOwnerSkill(playerId, skillId);
            data.removeSkillOwner(skillId);
        }

        data.forceOwnerSkill(playerId, keptSkill);
        // Marks the player's skill data dirty after the record changes, including when no skill
        // was forgotten.
        SkillAPI.getSkillsFrom(player).markDirty();
    }

    /**
     * Does nothing for an unregistered skill or for one the player has not learned. Otherwise the
     * skill is forgotten and the skill data marked dirty.
     */
    private static void forgetExclusive(ServerPlayer player, ResourceLocation skillId) {
        if (player == null || skillId == null) {
            return;
        }

        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) {
            return;
        }

        Skills skills = SkillAPI.getSkillsFrom(player);
        if (skills.getSkill(skillId).isEmpty()) {
            return;
        }

        skills.forgetSkill(skill);
        skills.markDirty();
    }

    /**
     * Negative mastery counts as not having the skill. The same rule is used in onUnlockSkill and
     * getOwnedExclusiveSkillIds, so all three agree.
     */
    private static boolean hasSkill(LivingEntity entity, ResourceLocation skillId) {
        if (entity == null || skillId == null) {
            return false;
        }
        Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(entity).getSkill(skillId);
        return instance.isPresent() && instance.get().getMastery() >= 0.0D;
    }

    /**
     * Lists each exclusive skill once, in the order getLearnedSkills returns them. Entries that
     * are null, lack a skill, or have negative mastery are left out.
     */
    private static List<ResourceLocation> getOwnedExclusiveSkillIds(LivingEntity entity) {
        if (entity == null) {
            return List.of();
        }
        Skills skills = SkillAPI.getSkillsFrom(entity);
        List<ResourceLocation> result = new ArrayList<>();
        for (ManasSkillInstance learned : List.copyOf(skills.getLearnedSkills())) {
            if (learned == null || learned.getSkill() == null || learned.getMastery() < 0.0D) {
                continue;
            }
            if (!isExclusive(learned)) {
                continue;
            }
            ResourceLocation skillId = learned.getSkillId();
            if (!result.contains(skillId)) {
                result.add(skillId);
            }
        }
        return result;
    }

    /**
     * The data is looked up through the level's server, so the level is used only to reach the
     * server.
     */
    public static UniqueOwnerSkillData getData(ServerLevel level) {
        return UniqueOwnerSkillData.get(level.getServer());
    }

    /**
     * Reads the rule from the entity's own level, while the server overload reads it from the
     * overworld.
     */
    private static boolean isUniqueOwnerDataEnabled(LivingEntity entity) {
        return entity != null && entity.level().getGameRules().getBoolean(MoreSkillsGameRules.UNIQUE_OWNER_DATA);
    }

    private static boolean isUniqueOwnerDataEnabled(MinecraftServer server) {
        if (server == null) {
            return false;
        }
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        return overworld != null && overworld.getGameRules().getBoolean(MoreSkillsGameRules.UNIQUE_OWNER_DATA);
    }

    /**
     * Shows the red message both in chat and, for players, on the action bar overlay.
     */
    private static void deny(LivingEntity entity, Component message) {
        Component red = message.copy().withStyle(ChatFormatting.RED);
        entity.sendSystemMessage(red);
        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(red, true);
        }
    }
}
