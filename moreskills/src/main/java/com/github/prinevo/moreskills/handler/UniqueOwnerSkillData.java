/*
 * Keeps a per-server, two-way registry that pairs each unique skill id with one owner UUID and
 * stores it as JSON in the world's data folder. get hands out one cached instance per server, and
 * the constructor loads the file right away. Every change updates both maps and then rewrites the
 * whole file through saveNow. All instance methods lock the instance, so the two maps are read and
 * changed together, and both loading and saving drop pairs that would break the one-to-one rule.
 */
package com.github.prinevo.moreskills.handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * 維護「唯一技能持有者」登記檔。
 *
 * 1) uniqueSkill -> owner uuid
 * 2) owner uuid -> uniqueSkill
 *
 * 檔案放在 world/data/，ext -> json。
 */
public final class UniqueOwnerSkillData {

    private static final String FILE_NAME = "tensuramoreskills_unique_owner_skills.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * WeakHashMap lets a server's entry go once the server is no longer strongly held; holding the
     * server only through a WeakReference keeps each value from pinning its own key.
     */
    private static final Map<MinecraftServer, UniqueOwnerSkillData> CACHE = new WeakHashMap<>();

    private final WeakReference<MinecraftServer> server;
    private final Path path;

    /**
     * skillOwners and ownerSkills are meant to mirror each other: if skill a maps to U1, then U1
     * maps back to a.
     */
    private final Map<ResourceLocation, UUID> skillOwners = new HashMap<>();
    private final Map<UUID, ResourceLocation> ownerSkills = new HashMap<>();

    private UniqueOwnerSkillData(MinecraftServer server) {
        this.server = new WeakReference<>(server);
        // The file resolves to <world root>/data/<FILE_NAME>.
        this.path = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(FILE_NAME);
        loadNow();
    }

    public static UniqueOwnerSkillData get(MinecraftServer server) {
        // WeakHashMap is not thread-safe, so access runs under the CACHE lock; the constructor and
        // its file read run inside computeIfAbsent, so two threads cannot build two instances for
        // the same server.
        synchronized (CACHE) {
            return CACHE.computeIfAbsent(server, UniqueOwnerSkillData::new);
        }
    }

    public static String fileName() {
        return FILE_NAME;
    }

    public synchronized void loadNow() {
        // Clearing first means a reload replaces memory state entirely, and a missing file leaves
        // an empty registry.
        skillOwners.clear();
        ownerSkills.clear();

        if (!Files.exists(path)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(path)) {
            JsonElement rootElement = JsonParser.parseReader(reader);
            // A root that is not an object, or one without an Owners array, loads as empty rather
            // than failing.
            if (!rootElement.isJsonObject()) {
                return;
            }

            JsonObject root = rootElement.getAsJsonObject();
            JsonElement ownersElement = root.get("Owners");
            if (ownersElement == null || !ownersElement.isJsonArray()) {
                return;
            }

            JsonArray owners = ownersElement.getAsJsonArray();
            for (JsonElement element : owners) {
                if (!element.isJsonObject()) {
                    continue;
                }

                JsonObject entry = element.getAsJsonObject();
                JsonElement skillElement = entry.get("Skill");
                JsonElement ownerElement = entry.get("Owner");

                if (skillElement == null || ownerElement == null) {
                    continue;
                }

                // A Skill or Owner value that is not a primitive makes getAsString throw; that
                // reaches the outer catch and empties the whole registry.
                ResourceLocation skillId = ResourceLocation.tryParse(skillElement.getAsString());
                if (skillId == null) {
                    continue;
                }

                UUID owner;
                try {
                    owner = UUID.fromString(ownerElement.getAsString());
                } catch (IllegalArgumentException ignored) {
                    continue;
                }

                // 壞資料防呆：同一個人不可攜帶多個技能；同一個技能也不可有多個人。
                if (ownerSkills.containsKey(owner) || skillOwners.containsKey(skillId)) {
                    continue;
                }

                skillOwners.put(skillId, owner);
                ownerSkills.put(owner, skillId);
            }
        } catch (Exception ignored) {
            // Any parse or read failure discards entries loaded so far, so a partly read file
            // never leaves half a registry.
            skillOwners.clear();
            ownerSkills.clear();
        }
    }

    public synchronized void saveNow() {
        JsonObject root = new JsonObject();
        JsonArray owners = new JsonArray();

        for (Map.Entry<ResourceLocation, UUID> entry : skillOwners.entrySet()) {
            ResourceLocation skillId = entry.getKey();
            UUID owner = entry.getValue();

            if (skillId == null || owner == null) {
                continue;
            }

            // Only pairs that agree in both directions are written; for example, skillOwners
            // {a->U1} with ownerSkills {U1->b} writes nothing for a.
            ResourceLocation reverseSkill = ownerSkills.get(owner);
            if (!skillId.equals(reverseSkill)) {
                continue;
            }

            JsonObject ownerEntry = new JsonObject();
            ownerEntry.addProperty("Skill", skillId.toString());
            ownerEntry.addProperty("Owner", owner.toString());
            owners.add(ownerEntry);
        }

        root.add("Owners", owners);

        try {
            Files.createDirectories(path.getParent());

            // Writing to a .tmp sibling and then moving it over the target keeps a crash mid-write
            // from leaving a truncated file in place; if the file system rejects an atomic move, a
            // plain replacing move is used instead.
            Path temp = path.resolveSibling(path.getFileName().toString() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temp)) {
                GSON.toJson(root, writer);
            }

            try {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
        }
    }

    public synchronized Set<ResourceLocation> getSkillIds() {
        // These return copies, so callers cannot change the maps through them; their order is the
        // HashMap's iteration order.
        return new LinkedHashSet<>(skillOwners.keySet());
    }

    public synchronized Set<UUID> getOwnerIds() {
        return new LinkedHashSet<>(ownerSkills.keySet());
    }

    public synchronized UUID getOwner(ResourceLocation skillId) {
        return skillId == null ? null : skillOwners.get(skillId);
    }

    public synchronized ResourceLocation getOwnedSkill(UUID owner) {
        return owner == null ? null : ownerSkills.get(owner);
    }

    public synchronized boolean hasAnyOwner(ResourceLocation skillId) {
        return skillId != null && skillOwners.containsKey(skillId);
    }

    public synchronized boolean ownerHasAnySkill(UUID owner) {
        return owner != null && ownerSkills.containsKey(owner);
    }

    public synchronized boolean ownerHasSkill(UUID owner, ResourceLocation skillId) {
        if (owner == null || skillId == null) {
            return false;
        }

        // True only when both directions agree, so a one-sided leftover entry does not count as
        // ownership.
        return skillId.equals(ownerSkills.get(owner))
                && owner.equals(skillOwners.get(skillId));
    }

    /**
     * 設定技能歸屬。
     *
     * 若該技能已有其他人，或該玩家原本已有其他技能，會先移除舊對應，
     * 以新傳入的技能/玩家為準。
     *
     */
    public synchronized void setOwner(ResourceLocation skillId, UUID owner) {
        if (skillId == null || owner == null) {
            return;
        }

        // Example: U1 owns a and U2 owns b; setOwner(b, U1) drops a from skillOwners and U2 from
        // ownerSkills, leaving only b<->U1.
        ResourceLocation oldSkill = ownerSkills.get(owner);
        if (oldSkill != null && !oldSkill.equals(skillId)) {
            skillOwners.remove(oldSkill);
        }

        UUID oldOwner = skillOwners.get(skillId);
        if (oldOwner != null && !oldOwner.equals(owner)) {
            ownerSkills.remove(oldOwner);
        }

        // 若玩家先被安排到 A，之後又被指定 B，這裡會先移除 A 再登記 B。
        skillOwners.put(skillId, owner);
        ownerSkills.put(owner, skillId);
        // Each successful call rewrites the file, even when the pair was already stored.
        saveNow();
    }

    /**
     * 強制覆蓋技能歸屬。
     *
     * 規則：
     * - 若 skillId 原本屬於 A，A 會被移除
     * - 若 owner 原本帶著 B，B 的歸屬會被移除
     * - skillId 被指定給 owner
     */
    public synchronized void forceOwnerSkill(UUID owner, ResourceLocation skillId) {
        if (owner == null || skillId == null) {
            return;
        }

        // owner 可能原本持有另一個技能，先拆掉舊對應。
        ResourceLocation oldSkill = ownerSkills.remove(owner);
        if (oldSkill != null) {
            UUID oldSkillOwner = skillOwners.get(oldSkill);
            if (owner.equals(oldSkillOwner)) {
                skillOwners.remove(oldSkill);
            }
        }

        // skillId 可能原本屬於別人，先移除舊 owner。
        UUID oldOwner = skillOwners.remove(skillId);
        if (oldOwner != null) {
            ResourceLocation oldOwnerSkill = ownerSkills.get(oldOwner);
            if (skillId.equals(oldOwnerSkill)) {
                ownerSkills.remove(oldOwner);
            }
        }

        skillOwners.put(skillId, owner);
        ownerSkills.put(owner, skillId);
        saveNow();
    }

    public synchronized void removeSkillOwner(ResourceLocation skillId) {
        if (skillId == null) {
            return;
        }

        // The file is rewritten only when the skill actually had an owner; the owner's reverse
        // entry goes only if it names this skill.
        UUID owner = skillOwners.remove(skillId);
        if (owner != null) {
            ResourceLocation reverseSkill = ownerSkills.get(owner);
            if (skillId.equals(reverseSkill)) {
                ownerSkills.remove(owner);
            }
            saveNow();
        }
    }

    public synchronized void removeOwner(UUID owner) {
        if (owner == null) {
            return;
        }

        // Mirror of removeSkillOwner, keyed by owner: the skill entry is cleared only when it
        // still names this owner.
        ResourceLocation skillId = ownerSkills.remove(owner);
        if (skillId != null) {
            UUID savedOwner = skillOwners.get(skillId);
            if (owner.equals(savedOwner)) {
                skillOwners.remove(skillId);
            }
            saveNow();
        }
    }

    public synchronized void removeOwnerSkill(UUID owner, ResourceLocation skillId) {
        if (owner == null || skillId == null) {
            return;
        }

        boolean changed = false;

        // The two directions are checked separately, so a one-sided entry is also cleared; the
        // file is saved only if either side changed.
        UUID savedOwner = skillOwners.get(skillId);
        if (owner.equals(savedOwner)) {
            skillOwners.remove(skillId);
            changed = true;
        }

        ResourceLocation savedSkill = ownerSkills.get(owner);
        if (skillId.equals(savedSkill)) {
            ownerSkills.remove(owner);
            changed = true;
        }

        if (changed) {
            saveNow();
        }
    }

    public synchronized void clear() {
        // Skips the save when already empty, so clearing an empty registry does not create or
        // rewrite the file.
        if (skillOwners.isEmpty() && ownerSkills.isEmpty()) {
            return;
        }

        skillOwners.clear();
        ownerSkills.clear();
        saveNow();
    }
}
