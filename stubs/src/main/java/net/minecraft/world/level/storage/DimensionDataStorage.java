// Stand-in for Minecraft's DimensionDataStorage (net.minecraft.world.level.storage): keeps one SavedData per name,
// in memory.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        // Never reads saved files, because the factory's deserializer goes unused; Minecraft loads
        // stored data first.
        return (T) cache.computeIfAbsent(name, n -> factory.constructor().get());
    }
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) { return (T) cache.get(name); }
    public void set(String name, SavedData data) { cache.put(name, data); }
    public void save() { cache.values().forEach(d -> d.setDirty(false)); }
}
