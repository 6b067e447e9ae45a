/*
 * Keeps the parasite–host bond state of a living entity in one compound stored under ROOT inside
 * the entity's persistent data. Every accessor reads through root(), which adds an empty compound
 * when none exists, and every mutator writes the compound back through save(). A bond has two
 * sides: createBond writes matching fields onto the parasite and onto the host, mirror copies the
 * shared progress fields from one side to the other, and clearBond strips the bond fields from
 * either side. Relationship is stored both as a double and as a floored int, and reads prefer the
 * double.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class ParasiteData {

    public static final String ROOT = "TensuraMoreSkillsParasite";
    private static final String FORBIDDEN = "ForbiddenHosts";
    private static final String BODY_SKILLS = "BodySkills";
    private static final String TEMP_CONTROL_SKILLS = "TempControlSkills";
    private static final String BODY_STATS = "BodyStats";
    private static final String TEMP_ORIGINAL_BODY = "TempOriginalBody";

    private ParasiteData() {}

    /**
     * Source of the relationship cap and the takeover maximum used by the clamping setters below.
     */
    private static MoreSkillsConfigs.ParasiteConfig cfg() {
        return MoreSkillsConfigs.GRAND.parasite;
    }

    /**
     * The first call puts an empty compound under ROOT, so even read-only accessors such as isHost
     * leave an empty ROOT entry behind.
     */
    public static CompoundTag root(LivingEntity entity) {
        CompoundTag persistent = entity.getPersistentData();
        if (!persistent.contains(ROOT)) persistent.put(ROOT, new CompoundTag());
        return persistent.getCompound(ROOT);
    }

    public static void save(LivingEntity entity, CompoundTag root) {
        entity.getPersistentData().put(ROOT, root);
    }

    /**
     * Reads persistent data directly instead of through root(), so this check adds no entry; an
     * existing but empty ROOT compound counts as no data.
     */
    public static boolean hasAnyData(LivingEntity entity) {
        return entity.getPersistentData().contains(ROOT)
                && !entity.getPersistentData().getCompound(ROOT).isEmpty();
    }

    /**
     * The side is inferred from which UUID key is present: a host stores its parasite's id under
     * "Parasite", and a parasite stores its host's id under "Host".
     */
    public static boolean hasBond(LivingEntity entity) {
        return root(entity).hasUUID("Parasite") || root(entity).hasUUID("Host");
    }

    public static boolean isHost(LivingEntity entity) {
        return root(entity).hasUUID("Parasite");
    }

    public static boolean isParasite(LivingEntity entity) {
        return root(entity).hasUUID("Host");
    }

    /**
     * Returns null when the entity holds no parasite id; getHost does the same for a missing host
     * id.
     */
    public static UUID getParasite(LivingEntity host) {
        CompoundTag root = root(host);
        return root.hasUUID("Parasite") ? root.getUUID("Parasite") : null;
    }

    public static UUID getHost(LivingEntity parasite) {
        CompoundTag root = root(parasite);
        return root.hasUUID("Host") ? root.getUUID("Host") : null;
    }

    public static int getPlan(LivingEntity entity) {
        return root(entity).getInt("Plan");
    }

    /**
     * Floors the stored double, so 3.7 reads as 3.
     */
    public static int getRelationship(LivingEntity entity) {
        return (int) Math.floor(getRelationshipDouble(entity));
    }

    /**
     * Falls back to the int field when no double is stored, and getInt yields 0 when neither key
     * exists.
     */
    public static double getRelationshipDouble(LivingEntity entity) {
        CompoundTag root = root(entity);
        return root.contains("RelationshipDouble") ? root.getDouble("RelationshipDouble") : root.getInt("Relationship");
    }

    public static int getTakeover(LivingEntity entity) {
        return root(entity).getInt("Takeover");
    }

    public static boolean parasiteControlsHost(LivingEntity entity) {
        return root(entity).getBoolean("ParasiteControl");
    }

    public static boolean tempControlActive(LivingEntity entity) {
        return root(entity).getBoolean("TempControl");
    }

    public static boolean npcControlActive(LivingEntity entity) {
        return root(entity).getBoolean("NpcControl");
    }

    /**
     * Switching on sets ParasiteControl and TempControl but leaves NpcControl as it was, while
     * switching off also clears NpcControl.
     */
    public static void setParasiteControl(LivingEntity entity, boolean value) {
        CompoundTag root = root(entity);
        root.putBoolean("ParasiteControl", value);
        root.putBoolean("TempControl", value);
        if (!value)
            root.putBoolean("NpcControl", false);
        save(entity, root);
    }

    /**
     * Drives all three control flags to the same value, unlike setParasiteControl.
     */
    public static void setNpcControl(LivingEntity entity, boolean value) {
        CompoundTag root = root(entity);
        root.putBoolean("ParasiteControl", value);
        root.putBoolean("TempControl", value);
        root.putBoolean("NpcControl", value);
        save(entity, root);
    }

    /**
     * A missing key counts as enabled, so only an explicit false turns random NPC toggling off.
     */
    public static boolean npcRandomEnabled(LivingEntity entity) {
        CompoundTag root = root(entity);
        return !root.contains("NpcRandom") || root.getBoolean("NpcRandom");
    }

    public static void setNpcRandomEnabled(LivingEntity entity, boolean value) {
        CompoundTag root = root(entity);
        root.putBoolean("NpcRandom", value);
        save(entity, root);
    }

    public static long getNextNpcToggle(LivingEntity entity) {
        return root(entity).getLong("NextNpcToggle");
    }

    public static void setNextNpcToggle(LivingEntity entity, long value) {
        CompoundTag root = root(entity);
        // Negative times are stored as 0.
        root.putLong("NextNpcToggle", Math.max(0L, value));
        save(entity, root);
    }

    public static long getReattachAfter(LivingEntity entity) {
        return root(entity).getLong("ReattachAfter");
    }

    /**
     * A zero or negative value removes the key, after which getReattachAfter reads 0, the same as
     * a value that was never set.
     */
    public static void setReattachAfter(LivingEntity entity, long value) {
        CompoundTag root = root(entity);
        if (value <= 0L)
            root.remove("ReattachAfter");
        else
            root.putLong("ReattachAfter", value);
        save(entity, root);
    }

    public static void setRelationship(LivingEntity entity, int value) {
        setRelationship(entity, (double) value);
    }

    /**
     * Clamps into [0, maxRelationship] and stores both forms. With a maximum of 100, 42.9 stores
     * 42.9 and 42, 120.4 stores 100.0 and 100, and -2 stores 0.0 and 0.
     */
    public static void setRelationship(LivingEntity entity, double value) {
        CompoundTag root = root(entity);
        double clamped = Math.max(0.0D, Math.min(cfg().maxRelationship.get(), value));
        root.putDouble("RelationshipDouble", clamped);
        root.putInt("Relationship", (int) Math.floor(clamped));
        save(entity, root);
    }

    public static void addRelationship(LivingEntity entity, int value) {
        addRelationship(entity, (double) value);
    }

    /**
     * Goes through the double, so fractional gains add up across calls: adding 0.4 three times
     * gives 1.2, read as 1.
     */
    public static void addRelationship(LivingEntity entity, double value) {
        setRelationship(entity, getRelationshipDouble(entity) + value);
    }

    /**
     * Clamps takeover between 0 and takeoverRequiredPoints, with the upper bound raised to 1 when
     * the setting is 0 or less. With 50 required and 48 stored, adding 5 stores 50, and adding -60
     * stores 0.
     */
    public static void addTakeover(LivingEntity entity, int value) {
        CompoundTag root = root(entity);
        int maximum = Math.max(1, cfg().takeoverRequiredPoints.get());
        root.putInt("Takeover", Math.max(0, Math.min(maximum, root.getInt("Takeover") + value)));
        save(entity, root);
    }

    /**
     * Resets both sides to zero progress with every control flag off, and each side records the
     * other's UUID. Only a non-player host gets NpcRandom set to true; a player host keeps
     * whatever value it already had. Later changes to one side are not copied across
     * automatically; mirror exists for that.
     */
    public static void createBond(LivingEntity parasite, LivingEntity host, int plan) {
        CompoundTag p = root(parasite);
        CompoundTag h = root(host);

        p.putUUID("Host", host.getUUID());
        p.putInt("Plan", plan);
        p.putInt("Relationship", 0);
        p.putDouble("RelationshipDouble", 0.0D);
        p.putInt("Takeover", 0);
        p.putBoolean("ParasiteControl", false);
        p.putBoolean("TempControl", false);
        p.putBoolean("NpcControl", false);

        h.putUUID("Parasite", parasite.getUUID());
        h.putInt("Plan", plan);
        h.putInt("Relationship", 0);
        h.putDouble("RelationshipDouble", 0.0D);
        h.putInt("Takeover", 0);
        h.putBoolean("ParasiteControl", false);
        h.putBoolean("TempControl", false);
        h.putBoolean("NpcControl", false);
        if (!(host instanceof Player))
            h.putBoolean("NpcRandom", true);

        save(parasite, p);
        save(host, h);
    }

    /**
     * Copies plan, relationship in both forms, takeover and the three control flags. Bond UUIDs,
     * NpcRandom, timers and skill lists are not copied. The int relationship is copied as stored
     * rather than recomputed from the double, and a missing double on the source is replaced by
     * its int.
     */
    public static void mirror(LivingEntity from, LivingEntity to) {
        CompoundTag a = root(from);
        CompoundTag b = root(to);
        b.putInt("Plan", a.getInt("Plan"));
        b.putInt("Relationship", a.getInt("Relationship"));
        b.putDouble("RelationshipDouble",
                a.contains("RelationshipDouble") ? a.getDouble("RelationshipDouble") : a.getInt("Relationship"));
        b.putInt("Takeover", a.getInt("Takeover"));
        b.putBoolean("ParasiteControl", a.getBoolean("ParasiteControl"));
        b.putBoolean("TempControl", a.getBoolean("TempControl"));
        b.putBoolean("NpcControl", a.getBoolean("NpcControl"));
        save(to, b);
    }

    /**
     * Either argument may be null, so one side can be cleared on its own. Relationship values,
     * forbidden hosts, body skills, body stats and the temporary original body survive on both
     * sides. The parasite side also loses its reattach timer and temporary control skills. The
     * host side loses its NPC toggle state and the LastPassiveDay and LastSymbiosisInterval keys.
     */
    public static void clearBond(LivingEntity parasite, LivingEntity host) {
        if (parasite != null) {
            CompoundTag p = root(parasite);
            p.remove("Host");
            p.remove("Plan");
            p.remove("Takeover");
            p.remove("ParasiteControl");
            p.remove("TempControl");
            p.remove("NpcControl");
            p.remove("ReattachAfter");
            p.remove(TEMP_CONTROL_SKILLS);
            save(parasite, p);
        }

        if (host != null) {
            CompoundTag h = root(host);
            h.remove("Parasite");
            h.remove("Plan");
            h.remove("Takeover");
            h.remove("ParasiteControl");
            h.remove("TempControl");
            h.remove("NpcControl");
            h.remove("NpcRandom");
            h.remove("NextNpcToggle");
            h.remove("LastPassiveDay");
            h.remove("LastSymbiosisInterval");
            save(host, h);
        }
    }

    /**
     * Type 8 is the NBT string tag id. Hosts are matched by their UUID string form, and host must
     * be non-null because toString is called on it.
     */
    public static boolean isForbidden(LivingEntity parasite, UUID host) {
        ListTag list = root(parasite).getList(FORBIDDEN, 8);
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(host.toString()))
                return true;
        return false;
    }

    /**
     * A null host is ignored, and a UUID already in the list is not added again, so each one
     * appears at most once. The list is put back under FORBIDDEN because a list read for an absent
     * key is not yet stored in the compound.
     */
    public static void addForbidden(LivingEntity parasite, UUID host) {
        if (host == null)
            return;

        CompoundTag root = root(parasite);
        ListTag list = root.getList(FORBIDDEN, 8);
        String id = host.toString();

        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(id))
                return;

        list.add(StringTag.valueOf(id));
        root.put(FORBIDDEN, list);
        save(parasite, root);
    }

    /**
     * Replaces the whole stored list in the given order and skips null ids.
     */
    public static void setBodySkills(LivingEntity entity, List<ResourceLocation> skills) {
        CompoundTag root = root(entity);
        ListTag list = new ListTag();

        for (ResourceLocation id : skills)
            if (id != null)
                list.add(StringTag.valueOf(id.toString()));

        root.put(BODY_SKILLS, list);
        save(entity, root);
    }

    /**
     * Parses each stored string back into an id, keeping the order. It returns an empty list when
     * the key is absent.
     */
    public static List<ResourceLocation> getBodySkills(LivingEntity entity) {
        List<ResourceLocation> result = new ArrayList<>();
        ListTag list = root(entity).getList(BODY_SKILLS, 8);

        for (int i = 0; i < list.size(); i++)
            result.add(ResourceLocation.parse(list.getString(i)));

        return result;
    }

    public static void clearBodySkills(LivingEntity entity) {
        CompoundTag root = root(entity);
        root.remove(BODY_SKILLS);
        save(entity, root);
    }

    /**
     * Parses the full list only to test whether it is empty.
     */
    public static boolean hasBodySkills(LivingEntity entity) {
        return !getBodySkills(entity).isEmpty();
    }

    /**
     * Stores a copy, so later changes to the caller's tag do not alter the saved stats.
     */
    public static void setBodyStats(LivingEntity entity, CompoundTag stats) {
        CompoundTag root = root(entity);
        root.put(BODY_STATS, stats.copy());
        save(entity, root);
    }

    /**
     * Yields an empty compound when nothing is stored, which is what hasBodyStats tests.
     */
    public static CompoundTag getBodyStats(LivingEntity entity) {
        return root(entity).getCompound(BODY_STATS);
    }

    public static boolean hasBodyStats(LivingEntity entity) {
        return !getBodyStats(entity).isEmpty();
    }

    public static void clearBodyStats(LivingEntity entity) {
        CompoundTag root = root(entity);
        root.remove(BODY_STATS);
        save(entity, root);
    }

    /**
     * Same layout as the body skill list. clearBond also removes this list from the parasite side.
     */
    public static void setTempControlSkills(LivingEntity entity, List<ResourceLocation> skills) {
        CompoundTag root = root(entity);
        ListTag list = new ListTag();
        for (ResourceLocation id : skills)
            if (id != null)
                list.add(StringTag.valueOf(id.toString()));
        root.put(TEMP_CONTROL_SKILLS, list);
        save(entity, root);
    }

    public static List<ResourceLocation> getTempControlSkills(LivingEntity entity) {
        List<ResourceLocation> result = new ArrayList<>();
        ListTag list = root(entity).getList(TEMP_CONTROL_SKILLS, 8);
        for (int i = 0; i < list.size(); i++)
            result.add(ResourceLocation.parse(list.getString(i)));
        return result;
    }

    public static void clearTempControlSkills(LivingEntity entity) {
        CompoundTag root = root(entity);
        root.remove(TEMP_CONTROL_SKILLS);
        save(entity, root);
    }

    /**
     * Stores a copy, detached from the caller's tag.
     */
    public static void setTempOriginalBody(LivingEntity entity, CompoundTag body) {
        CompoundTag root = root(entity);
        root.put(TEMP_ORIGINAL_BODY, body.copy());
        save(entity, root);
    }

    public static CompoundTag getTempOriginalBody(LivingEntity entity) {
        return root(entity).getCompound(TEMP_ORIGINAL_BODY);
    }

    public static boolean hasTempOriginalBody(LivingEntity entity) {
        return !getTempOriginalBody(entity).isEmpty();
    }

    public static void clearTempOriginalBody(LivingEntity entity) {
        CompoundTag root = root(entity);
        root.remove(TEMP_ORIGINAL_BODY);
        save(entity, root);
    }
}
