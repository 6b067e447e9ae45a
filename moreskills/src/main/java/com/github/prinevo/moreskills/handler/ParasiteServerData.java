/*
 * Holds a server-wide queue of pending cleanup actions, at most one per player UUID, kept in the
 * overworld's data storage and written to disk through save and load. Each action is a compound
 * whose Type is CLEAN_HOST or CLEAN_PARASITE, with the other side's UUID under Other and, for
 * parasites, a reward and a candidate list. take removes an action and returns it, and queueing
 * again for the same player replaces the earlier action.
 */
package com.github.prinevo.moreskills.handler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class ParasiteServerData extends SavedData {

    public static final int CLEAN_HOST = 1;
    public static final int CLEAN_PARASITE = 2;

    private static final String FILE_NAME = "tensuramoreskills_parasite";

    private final Map<UUID, CompoundTag> pending = new HashMap<>();

    /**
     * Loads the stored data under FILE_NAME, or creates an empty instance when none exists.
     */
    public static ParasiteServerData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(ParasiteServerData::new, ParasiteServerData::load), FILE_NAME);
    }

    /**
     * Entries without a Player UUID or a compound Action are skipped, and each kept action is
     * copied.
     */
    public static ParasiteServerData load(CompoundTag tag, HolderLookup.Provider registries) {
        ParasiteServerData data = new ParasiteServerData();
        ListTag list = tag.getList("Pending", Tag.TAG_COMPOUND);

        for (Tag raw : list) {
            CompoundTag entry = (CompoundTag) raw;
            if (entry.hasUUID("Player") && entry.contains("Action", Tag.TAG_COMPOUND))
                data.pending.put(entry.getUUID("Player"), entry.getCompound("Action").copy());
        }

        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();

        for (Map.Entry<UUID, CompoundTag> entry : pending.entrySet()) {
            CompoundTag saved = new CompoundTag();
            saved.putUUID("Player", entry.getKey());
            saved.put("Action", entry.getValue().copy());
            list.add(saved);
        }

        tag.put("Pending", list);
        return tag;
    }

    /**
     * Replaces any action already queued for this host and marks the data dirty so it is written
     * on the next save.
     */
    public void queueHostCleanup(UUID host, UUID parasite) {
        CompoundTag action = new CompoundTag();
        action.putInt("Type", CLEAN_HOST);
        action.putUUID("Other", parasite);
        pending.put(host, action);
        setDirty();
    }

    /**
     * A negative reward is stored as 0, and the candidate list is copied, so later edits by the
     * caller do not change the queued action.
     */
    public void queueParasiteCleanup(UUID parasite, UUID host, double reward, ListTag uniqueCandidates) {
        CompoundTag action = new CompoundTag();
        action.putInt("Type", CLEAN_PARASITE);
        action.putUUID("Other", host);
        action.putDouble("Reward", Math.max(0.0D, reward));
        action.put("UniqueCandidates", uniqueCandidates.copy());
        pending.put(parasite, action);
        setDirty();
    }

    /**
     * Returns null when nothing is queued, and marks the data dirty only when an action was
     * actually removed.
     */
    public CompoundTag take(UUID player) {
        CompoundTag action = pending.remove(player);
        if (action != null)
            setDirty();
        return action;
    }
}
