// Stand-in for FancyModLoader's ModList (net.neoforged.fml): the ids of loaded mods; a mod counts as loaded only once
// registered (ModLoader.load registers the mod it loads; others via addMod).
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }

    public void addMod(ModContainer container) { mods.put(container.getModId(), container); }

    public void addMod(String modId) { mods.putIfAbsent(modId, new ModContainer(modId)); }

    public int size() { return mods.size(); }
}
