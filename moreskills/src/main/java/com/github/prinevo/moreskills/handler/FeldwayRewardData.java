package com.github.prinevo.moreskills.handler;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Who has claimed Feldway's reward (kept for the one-time game rule) and who has a reward choice
 * still open. FeldwayRewardHandler keeps one copy in the overworld so every dimension shares it.
 */
public final class FeldwayRewardData extends SavedData {
    private static final String DATA_NAME = "tensuramoreskills_feldway_reward";

    private final Set<UUID> rewarded = new HashSet<>();
    private final Set<UUID> pending = new HashSet<>();

    public static SavedData.Factory<FeldwayRewardData> factory() {
        return new SavedData.Factory<>(FeldwayRewardData::new, FeldwayRewardData::load);
    }

    public static String name() {
        return DATA_NAME;
    }

    public static FeldwayRewardData load(CompoundTag tag, HolderLookup.Provider provider) {
        FeldwayRewardData data = new FeldwayRewardData();
        readIds(tag.getList("Rewarded", Tag.TAG_STRING), data.rewarded);
        readIds(tag.getList("Pending", Tag.TAG_STRING), data.pending);
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.put("Rewarded", writeIds(rewarded));
        tag.put("Pending", writeIds(pending));
        return tag;
    }

    public boolean hasRewarded(UUID uuid) {
        return rewarded.contains(uuid);
    }

    /** Marks the player rewarded; a rewarded player has no open choice left. */
    public void markRewarded(UUID uuid) {
        pending.remove(uuid);
        rewarded.add(uuid);
        setDirty();
    }

    public boolean isPending(UUID uuid) {
        return pending.contains(uuid);
    }

    public void setPending(UUID uuid) {
        if (pending.add(uuid)) setDirty();
    }

    public void clearPending(UUID uuid) {
        if (pending.remove(uuid)) setDirty();
    }

    /** Forgets the player's claim and open choice, so the reward can be earned again. */
    public void resetPlayer(UUID uuid) {
        rewarded.remove(uuid);
        pending.remove(uuid);
        setDirty();
    }

    public void resetAll() {
        rewarded.clear();
        pending.clear();
        setDirty();
    }

    private static void readIds(ListTag list, Set<UUID> into) {
        for (int i = 0; i < list.size(); i++) {
            try {
                into.add(UUID.fromString(list.getString(i)));
            } catch (IllegalArgumentException ignored) {
                // A damaged entry is skipped rather than failing the whole file.
            }
        }
    }

    private static ListTag writeIds(Set<UUID> ids) {
        ListTag list = new ListTag();
        for (UUID id : ids) list.add(StringTag.valueOf(id.toString()));
        return list;
    }
}
