/*
 * Keeps a player's reincarnation archive in one compound inside their persistent data. It holds a
 * karma balance, a capped list of archived lives, unlock keys, the id and start tick of the
 * current life, and skill ids excluded from karma. Every accessor goes through root, and the list
 * getters create their list when absent, so callers need no setup. createLife builds a life tag
 * from the player's present state, and addLife stores it. Unlocks are keyed to the current life
 * id, so beginNewLife hides earlier ones. writeMenuSnapshot and readMenuSnapshot carry karma,
 * sort, lives and current unlocks to the client menu in a fixed order.
 */
package com.github.prinevo.moreskills.nirvana;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class NirvanaData {
    public static final String ROOT = "MoreSkillsNirvana";
    public static final String LIVES = "Lives";
    public static final String KARMA = "Karma";
    public static final String UNLOCKED = "UnlockedModes";
    public static final String CURRENT_LIFE_ID = "CurrentLifeId";
    public static final String CURRENT_LIFE_STARTED = "CurrentLifeStarted";
    public static final String NO_KARMA_SKILLS = "NoKarmaSkills";
    /**
     * Lives younger than this many ticks count as death-farm lives; 24,000 ticks is one in-game
     * day, or twenty minutes at the normal 20 ticks per second.
     */
    public static final long MINIMUM_KARMA_LIFE_TICKS = 24_000L;

    private NirvanaData() {}

    /**
     * Creates the root compound when it is missing or the key holds another tag type, then returns
     * the stored instance, so writes into it persist.
     */
    public static CompoundTag root(Player player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.contains(ROOT, Tag.TAG_COMPOUND)) persistent.put(ROOT, new CompoundTag());
        return persistent.getCompound(ROOT);
    }

    /**
     * Drops karma, the archive, unlocks and current-life data together; the next call to root
     * starts again from an empty compound.
     */
    public static void clearAll(Player player) {
        player.getPersistentData().remove(ROOT);
    }

    /**
     * Assigns a random id the first time it is asked for, so unlock keys always get a current-life
     * prefix, even before ensureCurrentLife has run.
     */
    public static UUID currentLifeId(Player player) {
        CompoundTag root = root(player);
        if (!root.hasUUID(CURRENT_LIFE_ID)) root.putUUID(CURRENT_LIFE_ID, UUID.randomUUID());
        return root.getUUID(CURRENT_LIFE_ID);
    }

    /**
     * Unlike beginNewLife, this only fills missing values. The start tick is estimated as the
     * world's game time minus the player's tick count, clamped at zero: game time 100000 with
     * tickCount 5000 gives a start of 95000.
     */
    public static void ensureCurrentLife(ServerPlayer player) {
        CompoundTag root = root(player);
        if (!root.hasUUID(CURRENT_LIFE_ID)) root.putUUID(CURRENT_LIFE_ID, UUID.randomUUID());
        if (!root.contains(CURRENT_LIFE_STARTED, Tag.TAG_LONG)) {
            root.putLong(CURRENT_LIFE_STARTED, Math.max(0L, player.serverLevel().getGameTime() - Math.max(0, player.tickCount)));
        }
    }

    /**
     * Replacing the life id means unlock keys made under the old id no longer match currentKey or
     * unlockedStrings. It also restarts the age clock at the current game time and empties the
     * no-karma skill list.
     */
    public static void beginNewLife(ServerPlayer player) {
        CompoundTag root = root(player);
        root.putUUID(CURRENT_LIFE_ID, UUID.randomUUID());
        root.putLong(CURRENT_LIFE_STARTED, player.serverLevel().getGameTime());
        root.put(NO_KARMA_SKILLS, new ListTag());
    }

    /**
     * Without a stored start tick, the entity's tick count is used. Otherwise the age is the
     * difference to the current game time, clamped so that a start in the future gives age 0.
     */
    public static long currentLifeAgeTicks(ServerPlayer player) {
        CompoundTag root = root(player);
        if (!root.contains(CURRENT_LIFE_STARTED, Tag.TAG_LONG)) return Math.max(0, player.tickCount);
        return Math.max(0L, player.serverLevel().getGameTime() - root.getLong(CURRENT_LIFE_STARTED));
    }

    /**
     * For example, a life started at game time 10000 and checked at 30000 is 20000 ticks old and
     * still counts as a death-farm life.
     */
    public static boolean isDeathFarmLife(ServerPlayer player) {
        return currentLifeAgeTicks(player) < MINIMUM_KARMA_LIFE_TICKS;
    }

    /**
     * If the key holds a list of another element type, getList hands back a new empty list that is
     * not stored, which is why markNoKarmaSkill puts the list back afterward.
     */
    public static ListTag noKarmaSkills(Player player) {
        CompoundTag root = root(player);
        if (!root.contains(NO_KARMA_SKILLS, Tag.TAG_LIST)) root.put(NO_KARMA_SKILLS, new ListTag());
        return root.getList(NO_KARMA_SKILLS, Tag.TAG_STRING);
    }

    /**
     * Null skills and skills without a registry name are ignored, and an id already present is not
     * added twice, so the list behaves as a set of registry-name strings.
     */
    public static void markNoKarmaSkill(Player player, ManasSkill skill) {
        if (skill == null || skill.getRegistryName() == null) return;
        String id = skill.getRegistryName().toString();
        ListTag list = noKarmaSkills(player);
        for (int i = 0; i < list.size(); i++) if (list.getString(i).equals(id)) return;
        list.add(StringTag.valueOf(id));
        root(player).put(NO_KARMA_SKILLS, list);
    }

    /**
     * Adds the registry name of each non-null learned skill through markNoKarmaSkill, so repeated
     * calls do not duplicate entries.
     */
    public static void markCurrentSkillsNoKarma(ServerPlayer player) {
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (instance != null) markNoKarmaSkill(player, instance.getSkill());
        }
    }

    /**
     * Linear scan over the stored ids; a null skill or one without a registry name is never
     * treated as excluded.
     */
    public static boolean isNoKarmaSkill(Player player, ManasSkill skill) {
        if (skill == null || skill.getRegistryName() == null) return false;
        String id = skill.getRegistryName().toString();
        ListTag list = noKarmaSkills(player);
        for (int i = 0; i < list.size(); i++) if (list.getString(i).equals(id)) return true;
        return false;
    }

    /**
     * Reads zero when no karma has been stored yet.
     */
    public static long getKarma(Player player) {
        return root(player).getLong(KARMA);
    }

    /**
     * Negative values are clamped to zero, so the stored balance never goes below zero.
     */
    public static void setKarma(Player player, long karma) {
        root(player).putLong(KARMA, Math.max(0L, karma));
    }

    /**
     * Deducts only when the balance covers the amount: with 50 karma, spending 60 returns false
     * and leaves 50, while spending 50 leaves 0 and returns true.
     */
    public static boolean spendKarma(Player player, long amount) {
        long karma = getKarma(player);
        if (karma < amount) return false;
        setKarma(player, karma - amount);
        return true;
    }

    /**
     * Negative amounts count as zero, so this never lowers the balance.
     */
    public static void addKarma(Player player, long amount) {
        setKarma(player, getKarma(player) + Math.max(0L, amount));
    }

    /**
     * Entries are read as compounds; the list is created and stored when absent.
     */
    public static ListTag lives(Player player) {
        CompoundTag root = root(player);
        if (!root.contains(LIVES, Tag.TAG_LIST)) root.put(LIVES, new ListTag());
        return root.getList(LIVES, Tag.TAG_COMPOUND);
    }

    public static void addLife(Player player, CompoundTag life) {
        ListTag lives = lives(player);
        // Lives are appended, so the oldest sit at index 0 and are evicted first until there is
        // room. With a cap of 3 and three stored lives, the first is removed before the new one is
        // added. A cap of zero or less still keeps the newest life, since the loop stops once the
        // list is empty.
        int max = MoreSkillsConfigs.GRAND.nirvana.maxArchiveSize.get();
        while (!lives.isEmpty() && lives.size() >= max) lives.remove(0);
        lives.add(life);
        root(player).put(LIVES, lives);
    }

    /**
     * Removes the first life whose Id matches, then purges the unlock entries tied to that id;
     * with no match it returns false and changes nothing.
     */
    public static boolean deleteLife(Player player, UUID id) {
        ListTag lives = lives(player);
        for (int i = 0; i < lives.size(); i++) {
            CompoundTag life = lives.getCompound(i);
            if (life.hasUUID("Id") && life.getUUID("Id").equals(id)) {
                lives.remove(i);
                root(player).put(LIVES, lives);
                removeUnlockedFromLife(player, id);
                return true;
            }
        }
        return false;
    }


    /**
     * Rebuilds the unlock list, keeping only values that neither start with the id plus a bar nor
     * contain it between two bars. For a key of the form current|life|skill|mode, the first test
     * catches a deleted current-life id and the second a deleted archived life.
     */
    private static void removeUnlockedFromLife(Player player, UUID id) {
        String oldPrefix = id + "|";
        // Entries keyed by the life id alone, and entries prefixed with the current life id.
        String newPart = "|" + id + "|";
        ListTag old = unlocked(player);
        ListTag fresh = new ListTag();
        for (int i = 0; i < old.size(); i++) {
            String value = old.getString(i);
            if (value.startsWith(oldPrefix)) continue;
            if (value.contains(newPart)) continue;
            fresh.add(StringTag.valueOf(value));
        }
        root(player).put(UNLOCKED, fresh);
    }

    /**
     * The name is stripped and cut to 32 characters. A null or blank name falls back to a default
     * built from the life's storage position, so the third stored life becomes Reincarnation 3.
     */
    public static boolean renameLife(Player player, UUID id, String name) {
        String clean = name == null ? "" : name.strip();
        if (clean.length() > 32) clean = clean.substring(0, 32);
        ListTag lives = lives(player);
        for (int i = 0; i < lives.size(); i++) {
            CompoundTag life = lives.getCompound(i);
            if (life.hasUUID("Id") && life.getUUID("Id").equals(id)) {
                life.putString("Name", clean.isEmpty() ? "Reincarnation " + (i + 1) : clean);
                root(player).put(LIVES, lives);
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts copies of the stored tags, so callers may change the result without touching the
     * archive. NEWEST, the default branch, orders by Created descending; MOST_KARMA and MOST_EP
     * descend; NAME compares lower-cased names. List.sort is stable, so ties keep storage order.
     */
    public static List<CompoundTag> sortedLives(Player player, Sort sort) {
        List<CompoundTag> result = new ArrayList<>();
        ListTag lives = lives(player);
        for (int i = 0; i < lives.size(); i++) result.add(lives.getCompound(i).copy());
        switch (sort) {
            case OLDEST -> result.sort(Comparator.comparingLong(tag -> tag.getLong("Created")));
            case MOST_KARMA -> result.sort(Comparator.comparingLong((CompoundTag tag) -> tag.getLong("KarmaGained")).reversed());
            case MOST_EP -> result.sort(Comparator.comparingDouble((CompoundTag tag) -> tag.getDouble("EP")).reversed());
            case NAME -> result.sort(Comparator.comparing(tag -> tag.getString("Name").toLowerCase()));
            default -> result.sort(Comparator.comparingLong((CompoundTag tag) -> tag.getLong("Created")).reversed());
        }
        return result;
    }

    /**
     * Unlike sortedLives, this returns the tag held in the archive list rather than a copy, and
     * null when no life has the id.
     */
    public static CompoundTag findLife(Player player, UUID id) {
        ListTag lives = lives(player);
        for (int i = 0; i < lives.size(); i++) {
            CompoundTag life = lives.getCompound(i);
            if (life.hasUUID("Id") && life.getUUID("Id").equals(id)) return life;
        }
        return null;
    }

    /**
     * Builds the tag but does not store it; the caller hands it to addLife. The default name
     * counts the archive as it is now, so with two stored lives it becomes Reincarnation 3.
     * KarmaGained is the sum of the four parts, e.g. 10 + 20 + 5 + 0 gives 35.
     */
    public static CompoundTag createLife(ServerPlayer player, double ep, long timeKarma, long epKarma, long achievementKarma, long bossKarma) {
        CompoundTag life = new CompoundTag();
        life.putUUID("Id", UUID.randomUUID());
        life.putLong("Created", System.currentTimeMillis());
        life.putString("Name", "Reincarnation " + (lives(player).size() + 1));
        life.putString("PlayerName", player.getGameProfile().getName());
        life.putString("Avatar", player.getStringUUID());
        // Falls back to the string none when the player has no race.
        life.putString("Race", RaceAPI.getRaceFrom(player).getRace()
                .map(r -> r.getRace().getRegistryName().toString()).orElse("none"));
        life.putDouble("EP", ep);
        saveEnergyAndStats(player, life);
        life.putLong("TimeKarma", timeKarma);
        life.putLong("EPKarma", epKarma);
        life.putLong("AchievementKarma", achievementKarma);
        life.putLong("BossKarma", bossKarma);
        life.putLong("KarmaGained", timeKarma + epKarma + achievementKarma + bossKarma);


        // Each archived skill records its registry name, display name, mastery, type and one entry
        // per mode. At least one mode is recorded even when the instance reports zero.
        ListTag skills = new ListTag();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (!shouldArchiveSkill(instance, player)) continue;

            CompoundTag skill = new CompoundTag();
            ManasSkill manasSkill = instance.getSkill();
            skill.putString("Skill", manasSkill.getRegistryName().toString());
            skill.putString("Name", manasSkill.getName().getString());
            skill.putDouble("Mastery", instance.getMastery());
            skill.putBoolean("Mastered", instance.isMastered(player));
            skill.putInt("Modes", Math.max(1, instance.getModes()));
            // Skills outside the Tensura Skill class are stored with the type OTHER.
            if (manasSkill instanceof Skill tensuraSkill) skill.putString("Type", tensuraSkill.getType().name());
            else skill.putString("Type", "OTHER");

            ListTag modes = new ListTag();
            for (int mode = 0; mode < Math.max(1, instance.getModes()); mode++) {
                CompoundTag modeTag = new CompoundTag();
                modeTag.putInt("Mode", mode);
                modeTag.putString("ModeName", getModeName(manasSkill, instance, mode));
                modes.add(modeTag);
            }
            skill.put("ModeList", modes);
            skills.add(skill);
        }
        life.put("Skills", skills);
        return life;
    }

    /**
     * Each check sits in its own try block, so a check that throws is passed over and the skill is
     * still archived unless another check rejects it.
     */
    private static boolean shouldArchiveSkill(ManasSkillInstance instance, ServerPlayer player) {
        if (instance == null || instance.getSkill() == null) return false;


        // Temporary skills, sub-instances and skills with negative mastery are not archived.
        try { if (instance.isTemporarySkill()) return false; } catch (Throwable ignored) {}
        try { if (instance.isSubInstance()) return false; } catch (Throwable ignored) {}
        try { if (instance.getMastery() < 0.0D) return false; } catch (Throwable ignored) {}
        return true;
    }

    /**
     * Magicules, aura, spiritual health, soul points and the four status flags come from the
     * existence storage by reflection, falling back to zero or false when unavailable. Maxima and
     * vanilla attributes are read directly from the player.
     */
    private static void saveEnergyAndStats(ServerPlayer player, CompoundTag life) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        life.putDouble("Magicules", callDouble(existence, "getMagicule", 0.0D));
        life.putDouble("MaxMagicules", EnergyHelper.getMaxMagicule(player));
        life.putDouble("Aura", callDouble(existence, "getAura", 0.0D));
        life.putDouble("MaxAura", EnergyHelper.getMaxAura(player));
        life.putDouble("SpiritualHealth", callDouble(existence, "getSpiritualHealth", 0.0D));
        life.putDouble("MaxSpiritualHealth", player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        life.putDouble("Health", player.getHealth());
        life.putDouble("MaxHealth", player.getMaxHealth());
        life.putDouble("Armor", player.getAttributeValue(Attributes.ARMOR));
        life.putDouble("AttackDamage", player.getAttributeValue(Attributes.ATTACK_DAMAGE));
        life.putDouble("MovementSpeed", player.getAttributeValue(Attributes.MOVEMENT_SPEED));
        // The cast to int truncates a fractional soul-point value toward zero.
        life.putInt("SoulPoints", (int) callDouble(existence, "getSoulPoints", 0.0D));
        life.putBoolean("TrueDemonLord", callBoolean(existence, "isTrueDemonLord", false));
        life.putBoolean("TrueHero", callBoolean(existence, "isTrueHero", false));
        life.putBoolean("DemonLordSeed", callBoolean(existence, "isDemonLordSeed", false));
        life.putBoolean("SpiritualForm", callBoolean(existence, "isSpiritualForm", false));
    }

    /**
     * Looks up a public no-argument method by name on the runtime class. Any failure, including a
     * null target, or a non-numeric result yields the fallback.
     */
    private static double callDouble(Object target, String methodName, double fallback) {
        try {
            Method method = target.getClass().getMethod(methodName);
            Object value = method.invoke(target);
            return value instanceof Number number ? number.doubleValue() : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Same lookup as callDouble; only a Boolean result is used, and anything else or any failure
     * returns the fallback.
     */
    private static boolean callBoolean(Object target, String methodName, boolean fallback) {
        try {
            Method method = target.getClass().getMethod(methodName);
            Object value = method.invoke(target);
            return value instanceof Boolean bool ? bool : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Skills outside the Tensura skill class get generated names: mode 0 is the plain skill name,
     * and mode 2 of a skill named Fire becomes Fire 2.
     */
    private static String getModeName(ManasSkill skill, ManasSkillInstance instance, int mode) {
        if (skill instanceof TensuraSkill tensuraSkill) return tensuraSkill.getModeName(instance, mode).getString();
        return mode == 0 ? skill.getName().getString() : skill.getName().getString() + " " + mode;
    }

    /**
     * Compares against the current-life key, so an unlock made before beginNewLife replaced the
     * life id is not found.
     */
    public static boolean isUnlocked(Player player, UUID life, ResourceLocation skill, int mode) {
        ListTag unlocked = unlocked(player);
        String key = currentKey(player, life, skill, mode);
        for (int i = 0; i < unlocked.size(); i++) if (unlocked.getString(i).equals(key)) return true;
        return false;
    }

    /**
     * Skips duplicates; the stored key has the form currentLifeId|lifeId|skill|mode.
     */
    public static void markUnlocked(Player player, UUID life, ResourceLocation skill, int mode) {
        if (isUnlocked(player, life, skill, mode)) return;
        ListTag unlocked = unlocked(player);
        unlocked.add(StringTag.valueOf(currentKey(player, life, skill, mode)));
        root(player).put(UNLOCKED, unlocked);
    }

    /**
     * Values are read as strings; the list is created when absent.
     */
    public static ListTag unlocked(Player player) {
        CompoundTag root = root(player);
        if (!root.contains(UNLOCKED, Tag.TAG_LIST)) root.put(UNLOCKED, new ListTag());
        return root.getList(UNLOCKED, Tag.TAG_STRING);
    }

    public static List<String> unlockedStrings(Player player) {
        List<String> result = new ArrayList<>();

        // Only unlocks made during the current life are returned, without the current life prefix.
        String current = currentLifeId(player).toString() + "|";

        ListTag unlocked = unlocked(player);
        for (int i = 0; i < unlocked.size(); i++) {
            String value = unlocked.getString(i);
            // Removing the prefix leaves lifeId|skill|mode, the same form NirvanaMenu.isUnlocked
            // looks up.
            if (value.startsWith(current)) result.add(value.substring(current.length()));
        }
        return result;
    }

    /**
     * Joins the parts with bars into lifeId|skill|mode, so different modes of the same skill give
     * distinct keys.
     */
    public static String key(UUID life, ResourceLocation skill, int mode) {
        return life + "|" + skill + "|" + mode;
    }

    public static String currentKey(Player player, UUID life, ResourceLocation skill, int mode) {
        return currentLifeId(player) + "|" + key(life, skill, mode);
    }

    /**
     * The field order must match readMenuSnapshot: karma, sort, the count and tags of the sorted
     * lives, then the count and strings of the current-life unlocks.
     */
    public static void writeMenuSnapshot(ServerPlayer player, RegistryFriendlyByteBuf buf, Sort sort) {
        buf.writeLong(getKarma(player));
        buf.writeEnum(sort);
        List<CompoundTag> lives = sortedLives(player, sort);
        buf.writeVarInt(lives.size());
        for (CompoundTag life : lives) buf.writeNbt(life);
        List<String> unlocked = unlockedStrings(player);
        buf.writeVarInt(unlocked.size());
        for (String value : unlocked) buf.writeUtf(value);
    }

    /**
     * Reads in the write order. Null tags are skipped, so the list may be shorter than the count,
     * and each unlock string may be up to Short.MAX_VALUE characters.
     */
    public static Snapshot readMenuSnapshot(RegistryFriendlyByteBuf buf) {
        long karma = buf.readLong();
        Sort sort = buf.readEnum(Sort.class);
        int size = buf.readVarInt();
        List<CompoundTag> lives = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            CompoundTag tag = buf.readNbt();
            if (tag != null) lives.add(tag);
        }
        int unlockedSize = buf.readVarInt();
        List<String> unlocked = new ArrayList<>();
        for (int i = 0; i < unlockedSize; i++) unlocked.add(buf.readUtf(Short.MAX_VALUE));
        return new Snapshot(karma, sort, lives, unlocked);
    }

    public record Snapshot(long karma, Sort sort, List<CompoundTag> lives, List<String> unlocked) {}
    /**
     * writeEnum sends the ordinal, so reordering these constants changes what both sides decode.
     */
    public enum Sort { NEWEST, OLDEST, MOST_KARMA, MOST_EP, NAME }
}
