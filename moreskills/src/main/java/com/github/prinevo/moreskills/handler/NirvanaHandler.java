/*
 * Turns the death of a player who holds Nirvana into a reincarnation, and lets that player buy
 * back skills from archived past lives. On the first death event, the handler archives the current
 * life with karma earned from age, max EP, skills and boss kills. It then wipes the character's
 * skills, stats, race and attributes, relearns Nirvana, rolls a new race and starting skills,
 * moves the player to their respawn point and cancels the death. Client archive actions arrive
 * through handleClientAction. Unlocking spends karma and either binds one archived mode as a
 * Nirvana sub-skill, or grants the full skill and strips its sub-modes when the record qualifies
 * or every archived mode is bound. Persistent state lives in NirvanaData on the player, and
 * several engine and library calls go through reflection with failures swallowed so one missing
 * hook does not stop the rest.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.ability.skill.unique.NirvanaSkill;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.NirvanaActionPayload;
import com.github.prinevo.moreskills.net.msg.NirvanaToastPayload;
import com.github.prinevo.moreskills.nirvana.NirvanaData;
import com.github.prinevo.moreskills.nirvana.NirvanaMenuProvider;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import dev.architectury.event.EventResult;
import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.race.api.Races;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.CookSkill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.advancement.TensuraAdvancements;
import io.github.manasmods.tensura.entity.variant.BoneGolemVariant;
import io.github.manasmods.tensura.item.misc.ResetScrollItem;
import io.github.manasmods.tensura.menu.ReincarnationMenu;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.registry.TensuraStats;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.StatType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class NirvanaHandler {
    /**
     * Flag key in the player's Nirvana data, set while a death is being turned into a
     * reincarnation, so a death event fired during that work passes through instead of starting a
     * second reincarnation.
     */
    private static final String HANDLED_DEATH = "NirvanaHandledDeath";

    /**
     * Respawn point saved before the character reset and put back after it: dimension, block
     * position and facing angle.
     */
    private record RespawnTarget(ResourceKey<Level> dimension, BlockPos pos, float angle) {
    }

    private NirvanaHandler() {}

    public static void init() {
        // Only server players who hold Nirvana and are not already mid-reincarnation are
        // intercepted; anyone else dies normally. Steps run in order: effects cleared, life
        // archived and character rebuilt, player moved to the respawn point, effects cleared again
        // so none granted during the rebuild carry into the new life, flag cleared, health
        // restored.
        EntityEvents.DEATH_EVENT_FIRST.register((entity, source) -> {
            if (!(entity instanceof ServerPlayer player)) return EventResult.pass();
            if (!hasNirvana(player)) return EventResult.pass();
            if (NirvanaData.root(player).getBoolean(HANDLED_DEATH)) return EventResult.pass();
            NirvanaData.root(player).putBoolean(HANDLED_DEATH, true);
            removeAllActiveEffects(player);
            archiveAndReincarnate(player);
            teleportToRespawn(player);
            removeAllActiveEffects(player);
            NirvanaData.root(player).putBoolean(HANDLED_DEATH, false);
            // Max health is floored at 1 so the revived player is never left at zero health after
            // the death is cancelled.
            player.setHealth(Math.max(1.0f, player.getMaxHealth()));
            // Starts the hurt-cooldown timer at 100 ticks, five seconds at the normal 20 ticks per
            // second, to soften damage right after revival; the invulnerable flag itself is kept
            // off.
            player.invulnerableTime = 100;
            player.setInvulnerable(false);
            player.displayClientMessage(Component.translatable("skill.moreskills.nirvana.reincarnated")
                            .withStyle(ChatFormatting.LIGHT_PURPLE),
                    false);
            // Cancels the death: the player lives on in the new incarnation
            return EventResult.interruptFalse();
        });
    }

    /**
     * True when Nirvana is among the entity's learned skills; this gates the death handler.
     */
    public static boolean hasNirvana(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(AllSkills.NIRVANA.get()).isPresent();
    }

    /**
     * Opens the archive screen; the overload below passes the sort order the client chose.
     */
    public static void openArchive(ServerPlayer player) {
        NirvanaMenuProvider.open(player);
    }

    public static void openArchive(ServerPlayer player, NirvanaData.Sort sort) {
        NirvanaMenuProvider.open(player, sort);
    }

    /**
     * Rename and delete change the stored record and then reopen the archive with the client's
     * sort so the screen shows the change; SORT only reopens. UNLOCK leaves the reopen to
     * unlockArchivedMode, which reopens only on success and otherwise just shows a popup.
     */
    public static void handleClientAction(ServerPlayer player, NirvanaActionPayload payload) {
        switch (payload.action()) {
            case RENAME -> {
                NirvanaData.renameLife(player, payload.lifeId(), payload.name());
                openArchive(player, payload.sort());
            }
            case DELETE -> {
                NirvanaData.deleteLife(player, payload.lifeId());
                openArchive(player, payload.sort());
            }
            case SORT -> openArchive(player, payload.sort());
            case UNLOCK -> unlockArchivedMode(player, payload.lifeId(), payload.skill(), payload.mode(), payload.sort());
        }
    }

    /**
     * Convenience form that reopens the archive sorted NEWEST after a successful unlock.
     */
    public static boolean unlockArchivedMode(
            ServerPlayer player, UUID lifeId, ResourceLocation skillId, int mode) {
        return unlockArchivedMode(player, lifeId, skillId, mode, NirvanaData.Sort.NEWEST);
    }

    /**
     * Checks run before karma is touched, and each failure sends a red popup and returns false:
     * mode already unlocked, life record missing, skill absent from the record, skill no longer
     * registered, Nirvana not learned, type disabled. Karma is spent only after every check passes
     * and is refunded only when Nirvana rejects the sub-skill. Returns true when a mode or the
     * full skill was granted.
     */
    public static boolean unlockArchivedMode(
            ServerPlayer player, UUID lifeId, ResourceLocation skillId, int mode, NirvanaData.Sort sort) {
        if (NirvanaData.isUnlocked(player, lifeId, skillId, mode)) {
            sendMigrationPopup(player, false, "Already Migrated", "This mode already belongs to this reincarnation.");
            return false;
        }

        CompoundTag life = NirvanaData.findLife(player, lifeId);
        if (life == null) {
            sendMigrationPopup(player, false, "Life Missing", "That archive record could not be found.");
            return false;
        }

        // The archived record carries the ModeList that decides between a direct grant and a
        // per-mode bind.
        CompoundTag archivedSkill = findArchivedSkill(life, skillId);
        if (archivedSkill == null) {
            sendMigrationPopup(player, false, "Skill Missing", "That skill was not stored in this archived life.");
            return false;
        }

        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) {
            sendMigrationPopup(player, false, "Lost Record", "The skill registry no longer contains " + skillId + ".");
            return false;
        }

        ManasSkillInstance nirvana = SkillAPI.getSkillsFrom(player)
                .getSkill(AllSkills.NIRVANA.get())
                .orElse(null);
        // The instanceof pattern also yields the NirvanaSkill needed to call learnSubSkill below.
        if (nirvana == null || !(nirvana.getSkill() instanceof NirvanaSkill nirvanaSkill)) {
            sendMigrationPopup(player, false, "Nirvana Missing", "The archive cannot bind without Nirvana being learned.");
            return false;
        }

        // getMigrationCost returns Integer.MAX_VALUE only for Ultimate skills when ultimate
        // migration is turned off.
        int cost = getMigrationCost(skill);
        if (cost == Integer.MAX_VALUE) {
            sendMigrationPopup(player, false, "Forbidden Migration", "This skill type is disabled in the config.");
            return false;
        }
        if (!NirvanaData.spendKarma(player, cost)) {
            sendMigrationPopup(player, false, "Insufficient Karma", "You need " + cost + " Karma to migrate this record.");
            return false;
        }

        // Resistances and records with zero or one archived mode skip sub-modes entirely. The full
        // skill is granted, every archived mode is marked unlocked so the record shows complete,
        // and any Nirvana sub-modes already bound for that skill are removed.
        if (shouldGrantDirectly(skill, archivedSkill)) {
            grantPermanentMigratedSkill(player, skill);
            markAllArchivedModesUnlocked(player, lifeId, archivedSkill, skillId);
            removeNirvanaSubModes(nirvana, player, skill);
            nirvana.markDirty();
            SkillAPI.getSkillsFrom(player).markDirty();
            syncManasCore(player);
            openArchive(player, sort);
            sendMigrationPopup(player, true, "Direct Manifestation", skill.getName().getString() + " was restored as a full skill.");
            return true;
        }

        // On rejection the karma spent above is returned and nothing is marked unlocked.
        if (!nirvanaSkill.learnSubSkill(nirvana, player, skill, mode, 100.0)) {
            NirvanaData.addKarma(player, cost);
            sendMigrationPopup(player, false, "Migration Failed", "Nirvana rejected that sub-mode. Karma was refunded.");
            return false;
        }

        // The mode is marked before completion is checked so the just-bound mode counts. Example:
        // an archived skill with modes 1, 2 and 3, where 1 and 2 were bound earlier; binding 3
        // makes allArchivedModesUnlocked true, so the full skill is granted and its three Nirvana
        // sub-modes are released.
        NirvanaData.markUnlocked(player, lifeId, skillId, mode);
        boolean completed = allArchivedModesUnlocked(player, lifeId, archivedSkill, skillId);
        if (completed) {
            grantPermanentMigratedSkill(player, skill);
            markAllArchivedModesUnlocked(player, lifeId, archivedSkill, skillId);
            removeNirvanaSubModes(nirvana, player, skill);
        }

        // Both the Nirvana instance and the player's skill storage are marked dirty and synced
        // before the archive is reopened, so the reopened screen reflects the new state.
        nirvana.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();
        syncManasCore(player);
        openArchive(player, sort);

        if (completed) {
            sendMigrationPopup(player, true, "Archive Completed",
                    skill.getName().getString() + " is now a full skill. Its Nirvana echoes were released.");
        } else {
            sendMigrationPopup(player, true, "Sub-Mode Migrated",
                    skill.getName().getString() + " mode " + mode + " was bound to Nirvana.");
        }
        return true;
    }

    /**
     * Shows the result as a toast packet. If sending throws, the same title and body go to the
     * action bar instead, in light purple on success and red on failure.
     */
    private static void sendMigrationPopup(ServerPlayer player, boolean success, String title, String body) {
        try {
            NetworkManager.sendToPlayer(player, new NirvanaToastPayload(success, title, body));
        } catch (Throwable ignored) {
            player.displayClientMessage(Component.literal(title + ": " + body)
                    .withStyle(success ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.RED), true);
        }
    }

    /**
     * Resistance-type skills always skip the per-mode path. Otherwise a ModeList with at most one
     * entry does: an empty list and a single mode both yield true, while two or more modes return
     * false.
     */
    private static boolean shouldGrantDirectly(ManasSkill skill, CompoundTag archivedSkill) {
        if (skill instanceof Skill tensuraSkill && tensuraSkill.getType() == Skill.SkillType.RESISTANCE) {
            return true;
        }
        ListTag modes = archivedSkill.getList("ModeList", Tag.TAG_COMPOUND);
        return modes.size() <= 1;
    }

    /**
     * Learns the skill only if the player lacks it, so an instance the player already has is kept.
     * Non-nullification resistances are raised to full mastery, while nullifications keep their
     * default mastery. The skill is flagged as no-karma so it earns nothing at the next death.
     */
    private static void grantPermanentMigratedSkill(ServerPlayer player, ManasSkill skill) {
        Skills skills = SkillAPI.getSkillsFrom(player);
        if (skills.getSkill(skill).isEmpty()) {
            SkillHelper.learnSkill(player, skill.createDefaultInstance());
        }
        if (skill instanceof Skill tensuraSkill
                && (tensuraSkill.getType() == Skill.SkillType.RESISTANCE && !isNullificationSkill(skill))) {
            maxResistanceMastery(player, skill);
        }
        NirvanaData.markNoKarmaSkill(player, skill);
        skills.markDirty();
    }

    /**
     * Reads the mastery state before setting it, so onSkillMastered fires only when the skill was
     * not already mastered. Any exception is swallowed and leaves the skill at whatever mastery it
     * had.
     */
    private static void maxResistanceMastery(ServerPlayer player, ManasSkill skill) {
        try {
            ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(skill).orElse(null);
            if (instance == null) return;
            boolean mastered = instance.isMastered(player);
            instance.setMastery(instance.getMaxMastery());
            if (!mastered) instance.onSkillMastered(player);
            instance.markDirty();
            SkillAPI.getSkillsFrom(player).markDirty();
        } catch (Throwable ignored) {
        }
    }

    /**
     * A skill archived with no ModeList is tracked under mode 0. allArchivedModesUnlocked uses the
     * same convention, so the two must change together.
     */
    private static void markAllArchivedModesUnlocked(
            ServerPlayer player, UUID lifeId, CompoundTag archivedSkill, ResourceLocation skillId) {
        ListTag modes = archivedSkill.getList("ModeList", Tag.TAG_COMPOUND);
        if (modes.isEmpty()) {
            NirvanaData.markUnlocked(player, lifeId, skillId, 0);
            return;
        }
        // Example: a ModeList with Mode values 1 and 4 marks exactly modes 1 and 4; a duplicated
        // Mode value just marks the same mode twice.
        for (int i = 0; i < modes.size(); i++) {
            NirvanaData.markUnlocked(player, lifeId, skillId, modes.getCompound(i).getInt("Mode"));
        }
    }

    /**
     * Returns false at the first archived mode not yet unlocked; with an empty ModeList only mode
     * 0 is checked.
     */
    private static boolean allArchivedModesUnlocked(
            ServerPlayer player, UUID lifeId, CompoundTag archivedSkill, ResourceLocation skillId) {
        ListTag modes = archivedSkill.getList("ModeList", Tag.TAG_COMPOUND);
        if (modes.isEmpty()) {
            return NirvanaData.isUnlocked(player, lifeId, skillId, 0);
        }
        for (int i = 0; i < modes.size(); i++) {
            if (!NirvanaData.isUnlocked(player, lifeId, skillId, modes.getCompound(i).getInt("Mode"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Releases every Nirvana sub-mode backed by a skill that just became a full skill, in three
     * passes, each in its own try so a failure in one still lets the later ones run. The passes
     * are: the holder's removeSubSkill for each matching slot, a direct sweep of leftover matching
     * slots, then removal of sub-instances keyed by that skill.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void removeNirvanaSubModes(ManasSkillInstance nirvana, ServerPlayer player, ManasSkill skill) {
        try {
            ManasSkill ownerSkill = nirvana.getSkill();
            if (ownerSkill instanceof ISubAbilityModeHolder) {
                // The slot list is copied because removeSubSkill may change the underlying list
                // while it is being looped over.
                List<AbilitySlot> slots = new ArrayList<>(ISubAbilityModeHolder.getSubSlots(nirvana));
                for (AbilitySlot slot : slots) {
                    if (slot == null || !sameSkill(slot.getSkill(), skill)) continue;
                    ((ISubAbilityModeHolder) ownerSkill).removeSubSkill(nirvana, player, skill, slot.getMode());
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            // This sweep edits the list returned by getSubSlots itself; if that list cannot be
            // modified, the exception is swallowed.
            List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(nirvana);
            slots.removeIf(slot -> slot != null && sameSkill(slot.getSkill(), skill));
        } catch (Throwable ignored) {
        }

        try {
            nirvana.getSubInstances().entrySet().removeIf(entry -> sameSkill(entry.getKey(), skill));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Identity is checked first, then registry-name equality, so two distinct objects for the same
     * registered skill match. Two null references match through the identity check; one null, or a
     * missing registry name on either side, gives false.
     */
    private static boolean sameSkill(ManasSkill a, ManasSkill b) {
        if (a == b) return true;
        if (a == null || b == null || a.getRegistryName() == null || b.getRegistryName() == null) return false;
        return a.getRegistryName().equals(b.getRegistryName());
    }

    /**
     * Karma price of one migration, read from config on each call. Non-Tensura skills are priced
     * like Extra skills and types without a case like Unique, while resistances split on
     * isNullificationSkill. Ultimate skills return Integer.MAX_VALUE when ultimate migration is
     * disabled, which unlockArchivedMode treats as forbidden.
     */
    public static int getMigrationCost(ManasSkill skill) {
        if (!(skill instanceof Skill tensuraSkill)) return MoreSkillsConfigs.GRAND.nirvana.extraModeCost.get();
        return switch (tensuraSkill.getType()) {
            case EXTRA -> MoreSkillsConfigs.GRAND.nirvana.extraModeCost.get();
            case COMMON -> MoreSkillsConfigs.GRAND.nirvana.commonModeCost.get();
            case UNIQUE -> MoreSkillsConfigs.GRAND.nirvana.uniqueModeCost.get();
            case ULTIMATE -> MoreSkillsConfigs.GRAND.nirvana.allowUltimateMigration.get()
                    ? MoreSkillsConfigs.GRAND.nirvana.ultimateModeCost.get()
                    : Integer.MAX_VALUE;
            case RESISTANCE -> isNullificationSkill(skill)
                    ? MoreSkillsConfigs.GRAND.nirvana.nullificationModeCost.get()
                    : MoreSkillsConfigs.GRAND.nirvana.resistanceModeCost.get();
            case INTRINSIC -> MoreSkillsConfigs.GRAND.nirvana.intrinsicModeCost.get();
            default -> MoreSkillsConfigs.GRAND.nirvana.uniqueModeCost.get();
        };
    }

    /**
     * Matches by substring on both the lowercased registry id and the lowercased display name.
     * Both "nullification" and "nullify" are tested because neither contains the other. A skill
     * without a registry name never matches.
     */
    private static boolean isNullificationSkill(ManasSkill skill) {
        if (skill == null || skill.getRegistryName() == null) return false;
        String id = skill.getRegistryName().toString().toLowerCase(Locale.ROOT);
        String name = skill.getName().getString().toLowerCase(Locale.ROOT);
        return id.contains("nullification")
                || id.contains("nullify")
                || name.contains("nullification")
                || name.contains("nullify");
    }

    /**
     * Linear scan of the life's Skills list, comparing the stored Skill string with the id's
     * string form. The first match wins, and null means the skill was not archived in that life.
     */
    private static CompoundTag findArchivedSkill(CompoundTag life, ResourceLocation skillId) {
        ListTag skills = life.getList("Skills", Tag.TAG_COMPOUND);
        for (int i = 0; i < skills.size(); i++) {
            CompoundTag skill = skills.getCompound(i);
            if (skill.getString("Skill").equals(skillId.toString())) return skill;
        }
        return null;
    }

    /**
     * The respawn point and every karma input are read before the reset, because the reset clears
     * the skills, stats and data those readings depend on. The respawn point is restored after the
     * reset and before the new life begins.
     */
    private static void archiveAndReincarnate(ServerPlayer player) {
        RespawnTarget respawnTarget = captureRespawnTarget(player);
        NirvanaData.ensureCurrentLife(player);
        // Lives shorter than the configured minimum earn no karma
        boolean deathFarmLife = NirvanaData.currentLifeAgeTicks(player)
                < MoreSkillsConfigs.GRAND.nirvana.minimumKarmaLifeTicks.get();
        // Example of the EP share: with epDivisor 100, a max EP of 25,050 gives 250.5, which the
        // cast truncates to 250. That value is then clamped between minimumEPKarma and
        // maximumEPKarma.
        double ep = EnergyHelper.getMaxEP(player);
        long timeKarma = deathFarmLife ? 0L : getTimeKarma(player);
        long epKarma = deathFarmLife
                ? 0L
                : Math.max(
                        MoreSkillsConfigs.GRAND.nirvana.minimumEPKarma.get(),
                        Math.min(
                                MoreSkillsConfigs.GRAND.nirvana.maximumEPKarma.get(),
                                (long) (ep
                                        / MoreSkillsConfigs.GRAND.nirvana.epDivisor.get())));
        long achievementKarma = deathFarmLife ? 0L : getAchievementKarma(player);
        long bossKarma = deathFarmLife ? 0L : getBossKarma(player);
        // The record is built from the four karma shares and the max EP, and the KarmaGained it
        // stores is what the player's karma pool grows by.
        CompoundTag life = NirvanaData.createLife(player, ep, timeKarma, epKarma, achievementKarma, bossKarma);
        NirvanaData.addLife(player, life);
        NirvanaData.addKarma(player, life.getLong("KarmaGained"));
        // Nirvana is not exempt from the skill wipe inside this reset; giveNirvana below relearns
        // it.
        fullCharacterResetKeepingNirvana(player);
        restoreRespawnTarget(player, respawnTarget);
        NirvanaData.beginNewLife(player);
        giveNirvana(player);
        reincarnateRandomlyFromConfig(player);
        ReincarnationMenu.grantLearningResistance(player);
        // nextInt(100) yields 0 to 99, so a configured chance of 25 rolls a bonus unique skill for
        // values 0 to 24, 25 times in 100.
        if (player.getRandom().nextInt(100) < MoreSkillsConfigs.GRAND.nirvana.bonusUniqueChance.get()) {
            ReincarnationMenu.randomUniqueSkill(player, true);
        }
        // Runs after the race and starting skills are granted, so everything the new life starts
        // with is excluded from achievement karma at the next death.
        NirvanaData.markCurrentSkillsNoKarma(player);
        ResetScrollItem.resetFlight(player);
        ResetScrollItem.resetWarpPoints(player);
        ResetScrollItem.resetLiquidCapacity(player);
        // Effects are cleared and health refilled after the new race is set, so health is filled
        // to the new race's maximum.
        removeAllActiveEffects(player);
        resetVanillaMovementState(player);
        player.setHealth(player.getMaxHealth());
        syncAttributes(player);
        syncManasCore(player);
    }

    /**
     * Order matters: skills are forgotten before storages are reset, and race-linked modifiers and
     * attribute bases are cleared once for the old race and again after clearRace, since setting
     * the Human race may apply its own modifiers. Advancements are revoked and attributes pushed
     * to the client last.
     */
    private static void fullCharacterResetKeepingNirvana(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server != null) {
            // Drops this player as an owner in the unique storage kept on the overworld; skipped
            // when the player has no server.
            TensuraStorages.getUniqueStorageFrom(server.overworld()).removeOwner(player.getUUID());
        }
        removeAllActiveEffects(player);
        removeAllSkills(player);
        CookSkill.removeCookedHP(player);
        TensuraStorages.resetPlayerData(player);
        TensuraStorages.resetExistence(player);
        TensuraStorages.resetEffect(player);
        TensuraStorages.resetSpirit(player);
        resetAllStats(player);
        resetPlayerDataExtras(player);
        EnergyHelper.removeSpiritualEPLimit(player);
        RaceAPI.getRaceFrom(player).getRace().ifPresent(raceInstance -> {
            BoneGolemVariant.removeBoneGolemFromRace(player, raceInstance);
        });
        removeRaceAttributeModifiers(player);
        resetAllAttributeBases(player);
        clearRace(player);
        removeRaceAttributeModifiers(player);
        resetAllAttributeBases(player);
        resetVanillaMovementState(player);
        TensuraAdvancements.revokeAllTensuraAdvancements(player);
        syncAttributes(player);
    }

    /**
     * Removes every learned skill through the iterator so the collection can be edited while
     * looping. Null entries are dropped outright, and a REMOVE_SKILL listener that returns false
     * keeps that skill. Tensura instances get onForgetSkill before removal so their own cleanup
     * runs.
     */
    private static void removeAllSkills(ServerPlayer player) {
        Skills skills = SkillAPI.getSkillsFrom(player);
        Iterator<ManasSkillInstance> iterator = skills.getLearnedSkills().iterator();
        while (iterator.hasNext()) {
            ManasSkillInstance instance = iterator.next();
            if (instance == null) {
                iterator.remove();
                continue;
            }
            if (SkillEvents.REMOVE_SKILL
                    .invoker()
                    .removeSkill(instance, player, Changeable.of(null))
                    .isFalse()) continue;
            if (instance instanceof TensuraSkillInstance tensuraSkillInstance) {
                tensuraSkillInstance.onForgetSkill(player);
                tensuraSkillInstance.markDirty();
            } else {
                instance.markDirty();
            }
            iterator.remove();
        }
        skills.markDirty();
    }

    /**
     * Zeroes every statistic of every registered stat type, so karma inputs read from stats must
     * be taken before this runs.
     */
    private static void resetAllStats(ServerPlayer player) {
        ServerStatsCounter stats = player.getStats();
        for (StatType<?> type : BuiltInRegistries.STAT_TYPE) {
            for (Object value : type.getRegistry()) {
                stats.setValue(player, ((StatType<Object>) type).get(value), 0);
            }
        }
    }

    /**
     * Calls AbsorbDissolveSkill.resetSlimeCoreBoost by reflection when that class and static
     * method exist; any lookup or call failure is ignored. Schematics and reputation are then
     * cleared in every case.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void resetPlayerDataExtras(ServerPlayer player) {
        try {
            Class<?> slime =
                    Class.forName("io.github.manasmods.tensura.ability.skill.intrinsic.AbsorbDissolveSkill");
            Method method = slime.getMethod("resetSlimeCoreBoost", Player.class);
            method.invoke(null, player);
        } catch (Throwable ignored) {
        }
        ITensuraPlayer playerData = TensuraStorages.getPlayerDataFrom(player);
        playerData.clearSchematics();
        playerData.clearReputation();
        playerData.markDirty();
    }

    /**
     * Every attribute instance found on the map first goes back to its attribute default. Vanilla
     * player attributes then get fixed player bases, every attribute declared in TensuraAttributes
     * is reset, and movement speed is set once more. Equipment modifiers are reapplied because the
     * resets stripped them, and current health is clamped to the new maximum.
     */
    private static void resetAllAttributeBases(ServerPlayer player) {
        for (AttributeInstance attribute : copiedAttributeInstances(player)) {
            hardResetAttribute(attribute, attribute.getAttribute().value().getDefaultValue());
        }
        resetVanillaPlayerAttributeBases(player);
        resetAllAttributesFromClass(player, TensuraAttributes.class);
        resetMovementSpeedAbsolute(player);
        reapplyEquipmentModifiers(player);
        player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
    }

    // Puts back the modifiers of worn and held items, which the general modifier clear removed
    private static void reapplyEquipmentModifiers(ServerPlayer player) {
        // Remove-then-add keeps a modifier that is still present from being added twice under the
        // same id. Each slot has its own try so one failing item does not block the others.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            try {
                player.getItemBySlot(slot).forEachModifier(slot, (Holder<Attribute> holder, AttributeModifier modifier) -> {
                    AttributeInstance instance = player.getAttribute(holder);
                    if (instance == null) return;
                    instance.removeModifier(modifier.id());
                    instance.addTransientModifier(modifier);
                });
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Fixed player base values, such as 20 for MAX_HEALTH and 0.1 for MOVEMENT_SPEED, which can
     * differ from the attribute's own registered default used by the generic pass.
     */
    private static void resetVanillaPlayerAttributeBases(ServerPlayer player) {
        resetAttributeBase(player, Attributes.MAX_HEALTH, 20.0);
        resetAttributeBase(player, Attributes.FOLLOW_RANGE, 32.0);
        resetAttributeBase(player, Attributes.KNOCKBACK_RESISTANCE, 0.0);
        resetAttributeBase(player, Attributes.MOVEMENT_SPEED, 0.1);
        resetAttributeBase(player, Attributes.FLYING_SPEED, 0.4);
        resetAttributeBase(player, Attributes.ATTACK_DAMAGE, 1.0);
        resetAttributeBase(player, Attributes.ATTACK_KNOCKBACK, 0.0);
        resetAttributeBase(player, Attributes.ATTACK_SPEED, 4.0);
        resetAttributeBase(player, Attributes.ARMOR, 0.0);
        resetAttributeBase(player, Attributes.ARMOR_TOUGHNESS, 0.0);
        resetAttributeBase(player, Attributes.LUCK, 0.0);
        resetAttributeBase(player, Attributes.BLOCK_INTERACTION_RANGE, 4.5);
        resetAttributeBase(player, Attributes.ENTITY_INTERACTION_RANGE, 3.0);
        resetAttributeBase(player, Attributes.BLOCK_BREAK_SPEED, 1.0);
        resetAttributeBase(player, Attributes.MINING_EFFICIENCY, 0.0);
        resetAttributeBase(player, Attributes.SNEAKING_SPEED, 0.3);
        resetAttributeBase(player, Attributes.SUBMERGED_MINING_SPEED, 0.2);
        resetAttributeBase(player, Attributes.SWEEPING_DAMAGE_RATIO, 0.0);
        resetAttributeBase(player, Attributes.OXYGEN_BONUS, 0.0);
        resetAttributeBase(player, Attributes.WATER_MOVEMENT_EFFICIENCY, 0.0);
        resetAttributeBase(player, Attributes.MOVEMENT_EFFICIENCY, 0.0);
        resetAttributeBase(player, Attributes.SAFE_FALL_DISTANCE, 3.0);
        resetAttributeBase(player, Attributes.FALL_DAMAGE_MULTIPLIER, 1.0);
        resetAttributeBase(player, Attributes.GRAVITY, 0.08);
        resetAttributeBase(player, Attributes.JUMP_STRENGTH, 0.42);
        resetAttributeBase(player, Attributes.SCALE, 1.0);
        resetAttributeBase(player, Attributes.STEP_HEIGHT, 0.6);
        resetAttributeBase(player, Attributes.BURNING_TIME, 1.0);
        resetAttributeBase(player, Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 0.0);
    }

    /**
     * Resets to the attribute's registered default; absent instances are skipped.
     */
    private static void resetAttributeBase(ServerPlayer player, Holder<Attribute> holder) {
        try {
            var instance = player.getAttribute(holder);
            if (instance != null) hardResetAttribute(instance, holder.value().getDefaultValue());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same as the overload above, but with an explicit base value.
     */
    private static void resetAttributeBase(ServerPlayer player, Holder<Attribute> holder, double value) {
        try {
            var instance = player.getAttribute(holder);
            if (instance != null) hardResetAttribute(instance, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Strips the race modifier and every other modifier, then sets the base. The race id is
     * removed both before and after, and each step has its own try, so a failure at any step still
     * leaves the others applied.
     */
    private static void hardResetAttribute(AttributeInstance attribute, double value) {
        try {
            attribute.removeModifier(TensuraRace.DEFAULT_RACE_ID);
        } catch (Throwable ignored) {
        }
        try {
            attribute.removeModifiers();
        } catch (Throwable ignored) {
        }
        try {
            attribute.setBaseValue(value);
        } catch (Throwable ignored) {
        }
        try {
            attribute.removeModifier(TensuraRace.DEFAULT_RACE_ID);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reflects over every declared field. Instance fields fail on get(null) and non-Attribute
     * holders are skipped, so only static Attribute holders are reset to their defaults.
     */
    private static void resetAllAttributesFromClass(ServerPlayer player, Class<?> type) {
        for (Field field : type.getDeclaredFields()) {
            try {
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Holder<?> holder && holder.value() instanceof Attribute) {
                    resetAttributeBase(player, (Holder<Attribute>) holder);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Runs after the earlier reset passes, so movement speed ends at a base of 0.1 whatever those
     * passes set.
     */
    private static void resetMovementSpeedAbsolute(ServerPlayer player) {
        try {
            var attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
            if (attribute != null) hardResetAttribute(attribute, 0.1);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clears sprint, sneak, fall distance and velocity, and puts ability speeds at 0.1 walking and
     * 0.05 flying. onUpdateAbilities sends the abilities to the client, and hurtMarked makes the
     * server push the zeroed velocity.
     */
    private static void resetVanillaMovementState(ServerPlayer player) {
        player.setSprinting(false);
        player.setShiftKeyDown(false);
        player.fallDistance = 0.0f;
        player.setDeltaMovement(0.0, 0.0, 0.0);
        player.getAbilities().setWalkingSpeed(0.1f);
        player.getAbilities().setFlyingSpeed(0.05f);
        player.onUpdateAbilities();
        player.hurtMarked = true;
    }

    /**
     * Iterates a copy because removeEffect changes the live effect collection.
     */
    private static void removeAllActiveEffects(ServerPlayer player) {
        List<MobEffectInstance> effects = new ArrayList<>(player.getActiveEffects());
        for (MobEffectInstance effect : effects) {
            player.removeEffect(effect.getEffect());
        }
    }

    // Collects every attribute instance held in the AttributeMap's internal maps via reflection
    private static List<AttributeInstance> copiedAttributeInstances(ServerPlayer player) {
        List<AttributeInstance> result = new ArrayList<>();
        try {
            for (Field field : AttributeMap.class.getDeclaredFields()) {
                // Only Map-typed fields are read. Values are deduplicated so an instance held in
                // two maps is reset once, and a reflection failure returns whatever was collected
                // up to that point.
                if (!Map.class.isAssignableFrom(field.getType())) continue;
                field.setAccessible(true);
                Object value = field.get(player.getAttributes());
                if (!(value instanceof Map<?, ?> attributes)) continue;
                for (Object object : attributes.values()) {
                    if (object instanceof AttributeInstance attribute && !result.contains(attribute)) {
                        result.add(attribute);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Removes the race modifier by id from each attribute instance found; a failure on one
     * instance does not stop the rest.
     */
    private static void removeRaceAttributeModifiers(ServerPlayer player) {
        for (AttributeInstance attribute : copiedAttributeInstances(player)) {
            try {
                attribute.removeModifier(TensuraRace.DEFAULT_RACE_ID);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Acts only when a race is set: the player becomes Human, replacing the old race before
     * reincarnateRandomlyFromConfig picks a new one. A player with no race is left without one.
     */
    private static void clearRace(ServerPlayer player) {
        Races races = RaceAPI.getRaceFrom(player);
        Optional<ManasRaceInstance> optional = races.getRace();
        if (optional.isPresent()) {
            races.setRace(TensuraRaces.HUMAN.get(), true);
            races.markDirty();
        }
    }

    /**
     * Relearns Nirvana only if it is missing, so an existing Nirvana instance is left as it is.
     */
    private static void giveNirvana(ServerPlayer player) {
        Skills skills = SkillAPI.getSkillsFrom(player);
        if (skills.getSkill(AllSkills.NIRVANA.get()).isEmpty()) {
            ManasSkillInstance instance = AllSkills.NIRVANA.get().createDefaultInstance();
            SkillHelper.learnSkill(player, instance);
            skills.markDirty();
        }
    }

    /**
     * Applies the picked race through the reincarnation menu. When no configured race resolves,
     * the player keeps whatever clearRace left.
     */
    private static void reincarnateRandomlyFromConfig(ServerPlayer player) {
        ManasRace race = pickRandomReincarnationRace(player);
        if (race == null) return;
        ReincarnationMenu.setRace(player, race, true, false);
        RaceAPI.getRaceFrom(player).markDirty();
    }

    /**
     * Prefers the randomRaces config list and falls back to startingRaces, dropping ids not found
     * in the race registry. Each list draws uniformly, so three valid random races give each a
     * one-in-three chance. Returns null when both lists resolve to nothing.
     */
    private static ManasRace pickRandomReincarnationRace(ServerPlayer player) {
        List<ManasRace> randomRaces = ReincarnationMenu.CONFIG.Races.randomRaces.stream()
                .map(id -> RaceAPI.getRaceRegistry().get(ResourceLocation.parse(id)))
                .filter(Objects::nonNull)
                .toList();
        if (!randomRaces.isEmpty()) {
            return randomRaces.get(player.getRandom().nextInt(randomRaces.size()));
        }

        List<ManasRace> startingRaces = ReincarnationMenu.CONFIG.Races.startingRaces.stream()
                .map(id -> RaceAPI.getRaceRegistry().get(ResourceLocation.parse(id)))
                .filter(Objects::nonNull)
                .toList();
        if (!startingRaces.isEmpty()) {
            return startingRaces.get(player.getRandom().nextInt(startingRaces.size()));
        }
        return null;
    }

    /**
     * Called after archiveAndReincarnate, so it reads the respawn point restored there. A missing
     * dimension falls back to the player's current level, and a missing position to that level's
     * shared spawn and angle. The +0.5 offsets center the player on the block, and +0.1 lifts them
     * just above it; any failure leaves the player where they died.
     */
    private static void teleportToRespawn(ServerPlayer player) {
        try {
            MinecraftServer server = player.getServer();
            if (server == null) return;

            ResourceKey<Level> dimension = player.getRespawnDimension();
            BlockPos respawn = player.getRespawnPosition();
            float yaw = player.getRespawnAngle();

            ServerLevel targetLevel = server.getLevel(dimension);
            if (targetLevel == null) targetLevel = player.serverLevel();

            if (respawn == null) {
                respawn = targetLevel.getSharedSpawnPos();
                yaw = targetLevel.getSharedSpawnAngle();
            }

            invokeTeleport(
                    player,
                    targetLevel,
                    respawn.getX() + 0.5,
                    respawn.getY() + 0.1,
                    respawn.getZ() + 0.5,
                    yaw,
                    player.getXRot());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null when the player has no personal respawn point, which restoreRespawnTarget
     * treats as nothing to restore. The position is stored as an immutable copy.
     */
    private static RespawnTarget captureRespawnTarget(ServerPlayer player) {
        BlockPos pos = player.getRespawnPosition();
        if (pos == null) return null;
        return new RespawnTarget(player.getRespawnDimension(), pos.immutable(), player.getRespawnAngle());
    }

    private static void restoreRespawnTarget(ServerPlayer player, RespawnTarget target) {
        if (target == null) return;
        // Puts the point back exactly as captured, not forced and with no chat message.
        player.setRespawnPosition(target.dimension(), target.pos(), target.angle(), false, false);
    }

    /**
     * Sends all syncable attributes so the client sees the reset values; send failures are
     * ignored.
     */
    private static void syncAttributes(ServerPlayer player) {
        try {
            player.connection.send(new ClientboundUpdateAttributesPacket(player.getId(),
                    player.getAttributes().getSyncableAttributes()));
        } catch (Throwable ignored) {
        }
    }

    // Looks up a cross-dimension teleportTo overload by reflection, falling back to a same-level teleport
    private static void invokeTeleport(
            ServerPlayer player, ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        try {
            for (Method method : ServerPlayer.class.getMethods()) {
                if (!method.getName().equals("teleportTo")) continue;
                Class<?>[] types = method.getParameterTypes();
                // The six-parameter form takes level, coordinates, yaw and pitch. The
                // seven-parameter form takes a set of relative-movement flags at index 4, and an
                // empty set makes all coordinates absolute. The first matching overload in method
                // order is used.
                if (types.length == 6 && types[0].isAssignableFrom(ServerLevel.class)) {
                    method.invoke(player, level, x, y, z, yaw, pitch);
                    return;
                }
                if (types.length == 7
                        && types[0].isAssignableFrom(ServerLevel.class)
                        && Set.class.isAssignableFrom(types[4])) {
                    method.invoke(player, level, x, y, z, Set.of(), yaw, pitch);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
        // Reached when no overload matched or the reflective call threw; this fallback stays in
        // the current level.
        try {
            player.teleportTo(x, y, z);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Looks for a public method named manasCore$sync with one parameter that accepts this player,
     * and calls it with the player itself. If none is found or the call throws, nothing happens.
     */
    private static void syncManasCore(ServerPlayer player) {
        try {
            for (Method method : player.getClass().getMethods()) {
                if (!method.getName().equals("manasCore$sync") || method.getParameterCount() != 1) continue;
                Class<?> parameter = method.getParameterTypes()[0];
                if (parameter.isAssignableFrom(player.getClass())
                        || parameter.isAssignableFrom(ServerPlayer.class)
                        || parameter.isAssignableFrom(Player.class)) {
                    method.invoke(player, player);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Converts life age to in-game days at 24000 ticks per day, then pays the highest tier
     * reached. Example: 2,400,000 ticks is 100 days, which passes 60 but not 120, so
     * timeKarma60Days is returned; less than one day gives 0.
     */
    private static long getTimeKarma(ServerPlayer player) {
        long ticks = NirvanaData.currentLifeAgeTicks(player);
        long days = Math.max(0, ticks / 24000L);
        if (days >= 365) return MoreSkillsConfigs.GRAND.nirvana.timeKarma365Days.get();
        if (days >= 240) return MoreSkillsConfigs.GRAND.nirvana.timeKarma240Days.get();
        if (days >= 120) return MoreSkillsConfigs.GRAND.nirvana.timeKarma120Days.get();
        if (days >= 60) return MoreSkillsConfigs.GRAND.nirvana.timeKarma60Days.get();
        if (days >= 30) return MoreSkillsConfigs.GRAND.nirvana.timeKarma30Days.get();
        if (days >= 14) return MoreSkillsConfigs.GRAND.nirvana.timeKarma14Days.get();
        if (days >= 7) return MoreSkillsConfigs.GRAND.nirvana.timeKarma7Days.get();
        if (days >= 3) return MoreSkillsConfigs.GRAND.nirvana.timeKarma3Days.get();
        if (days >= 1) return MoreSkillsConfigs.GRAND.nirvana.timeKarma1Day.get();
        return 0L;
    }

    /**
     * Sums karma over learned Tensura skills not flagged no-karma. Each counted skill pays its
     * type's acquire amount plus the master amount when mastered. Resistances pay only an acquire
     * amount, chosen by isNullificationSkill, and types without a case add nothing.
     */
    private static long getAchievementKarma(ServerPlayer player) {
        long karma = 0;
        for (ManasSkillInstance instance :
                SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            ManasSkill skill = instance.getSkill();
            if (NirvanaData.isNoKarmaSkill(player, skill)) continue;
            if (!(skill instanceof Skill tensuraSkill)) continue;
            boolean mastered = instance.isMastered(player);
            switch (tensuraSkill.getType()) {
                case COMMON ->
                        karma += MoreSkillsConfigs.GRAND.nirvana.commonAcquireKarma.get()
                                + (mastered ? MoreSkillsConfigs.GRAND.nirvana.commonMasterKarma.get() : 0);
                case UNIQUE ->
                        karma += MoreSkillsConfigs.GRAND.nirvana.uniqueAcquireKarma.get()
                                + (mastered ? MoreSkillsConfigs.GRAND.nirvana.uniqueMasterKarma.get() : 0);
                case ULTIMATE ->
                        karma += MoreSkillsConfigs.GRAND.nirvana.ultimateAcquireKarma.get()
                                + (mastered ? MoreSkillsConfigs.GRAND.nirvana.ultimateMasterKarma.get() : 0);
                case EXTRA ->
                        karma += MoreSkillsConfigs.GRAND.nirvana.extraAcquireKarma.get()
                                + (mastered ? MoreSkillsConfigs.GRAND.nirvana.extraMasterKarma.get() : 0);
                case INTRINSIC ->
                        karma += MoreSkillsConfigs.GRAND.nirvana.intrinsicAcquireKarma.get()
                                + (mastered ? MoreSkillsConfigs.GRAND.nirvana.intrinsicMasterKarma.get() : 0);
                case RESISTANCE ->
                        karma += isNullificationSkill(skill)
                                ? MoreSkillsConfigs.GRAND.nirvana.nullificationAcquireKarma.get()
                                : MoreSkillsConfigs.GRAND.nirvana.resistanceAcquireKarma.get();
            }
        }
        return karma;
    }

    /**
     * Adds each listed boss's configured amount once if the player's kill stat for it is above
     * zero. The ids are fixed, and an unresolved type adds nothing through boss.
     */
    private static long getBossKarma(ServerPlayer player) {
        long karma = 0;
        karma += boss(
                player,
                ResourceLocation.fromNamespaceAndPath("tensura", "orc_lord"),
                MoreSkillsConfigs.GRAND.nirvana.orcLordBossKarma.get());
        karma += boss(
                player,
                ResourceLocation.fromNamespaceAndPath("tensura", "supermassive_slime"),
                MoreSkillsConfigs.GRAND.nirvana.supermassiveSlimeBossKarma.get());
        karma += boss(
                player,
                ResourceLocation.fromNamespaceAndPath("tensura", "greater_spirit"),
                MoreSkillsConfigs.GRAND.nirvana.greaterSpiritBossKarma.get());
        karma += boss(
                player,
                ResourceLocation.fromNamespaceAndPath("tensura", "orc_disaster"),
                MoreSkillsConfigs.GRAND.nirvana.orcDisasterBossKarma.get());
        karma += boss(
                player,
                ResourceLocation.fromNamespaceAndPath("tensura", "ogre_rimuru"),
                MoreSkillsConfigs.GRAND.nirvana.ogreRimuruBossKarma.get());
        karma += boss(
                player,
                ResourceLocation.fromNamespaceAndPath("tensura", "shizu"),
                MoreSkillsConfigs.GRAND.nirvana.shizuBossKarma.get());
        karma += boss(
                player,
                ResourceLocation.fromNamespaceAndPath("tensura", "elemental_colossus"),
                MoreSkillsConfigs.GRAND.nirvana.elementalColossusBossKarma.get());
        karma += boss(
                player,
                ResourceLocation.withDefaultNamespace("wither"),
                MoreSkillsConfigs.GRAND.nirvana.witherBossKarma.get());
        karma += boss(
                player,
                ResourceLocation.withDefaultNamespace("warden"),
                MoreSkillsConfigs.GRAND.nirvana.wardenBossKarma.get());
        karma += boss(
                player,
                ResourceLocation.withDefaultNamespace("ender_dragon"),
                MoreSkillsConfigs.GRAND.nirvana.enderDragonBossKarma.get());
        karma += boss(
                player,
                ResourceLocation.fromNamespaceAndPath("tensura", "hinata_sakaguchi"),
                MoreSkillsConfigs.GRAND.nirvana.hinataBossKarma.get());
        karma += boss(
                player,
                ResourceLocation.fromNamespaceAndPath("tensura", "carrion"),
                MoreSkillsConfigs.GRAND.nirvana.carrionBossKarma.get());
        karma += boss(
                player,
                ResourceLocation.fromNamespaceAndPath("tensura", "luminous_valentine"),
                MoreSkillsConfigs.GRAND.nirvana.luminousBossKarma.get());
        return karma;
    }

    /**
     * One kill and ten kills pay the same amount. The count comes from the BOSS_KILLED stat for
     * that entity type, and a null type pays 0.
     */
    private static long boss(ServerPlayer player, ResourceLocation id, long amount) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        if (type == null) return 0L;
        int killed = player.getStats().getValue(TensuraStats.BOSS_KILLED.get().get(type));
        return killed > 0 ? amount : 0L;
    }
}
