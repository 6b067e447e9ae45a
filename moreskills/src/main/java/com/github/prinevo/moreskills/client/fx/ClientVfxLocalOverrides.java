/*
 * Keeps per-player effect overrides in a JSON file in the config directory, read once on first use
 * and rewritten in full after each change. Each Boolean has three states: true forces an effect
 * on, false forces it off, and null means no override, which lets ClientVfxGate fall through to
 * the config. Every public method calls load first, so callers need no setup step.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.TensuraMoreSkills;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

public final class ClientVfxLocalOverrides {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("tensuramoreskills-local-vfx.json");

    /**
     * Null until the first load; after that it is never null again, even when the file is missing
     * or unreadable.
     */
    private static Data data;

    private ClientVfxLocalOverrides() {
    }

    public static Boolean getAll() {
        load();
        return data.allEffects;
    }

    public static Boolean getEffect(String id) {
        load();
        return data.effects.get(id);
    }

    public static boolean hasAnyOverride() {
        load();
        return data.allEffects != null || !data.effects.isEmpty();
    }

    public static void setAll(Boolean value) {
        load();
        data.allEffects = value;
        save();
    }

    /**
     * Null removes the entry instead of storing it; ids are kept as given, and any key that is not
     * an exact id in ClientVfxIds.ALL is discarded on the next load.
     */
    public static void setEffect(String id, Boolean value) {
        load();
        if (value == null) {
            data.effects.remove(id);
        } else {
            data.effects.put(id, value);
        }
        save();
    }

    /**
     * Returns a copy, so changes made by the caller neither alter the overrides nor get saved.
     */
    public static Map<String, Boolean> copyEffects() {
        load();
        return new LinkedHashMap<>(data.effects);
    }

    private static void load() {
        if (data != null) {
            return;
        }

        // Assigned before the file is read so load runs once: a missing file or a failed read
        // leaves empty defaults and is not retried.
        data = new Data();
        if (!Files.isRegularFile(FILE)) {
            return;
        }

        try (BufferedReader reader = Files.newBufferedReader(FILE)) {
            Data loaded = GSON.fromJson(reader, Data.class);
            if (loaded != null) {
                data = loaded;
                // Guards against the map being null after parsing, so later get, put and isEmpty
                // calls need no null checks.
                if (data.effects == null) {
                    data.effects = new LinkedHashMap<>();
                }
                data.effects.entrySet().removeIf(entry -> !ClientVfxIds.exists(entry.getKey()));
            }
        } catch (Throwable t) {
            TensuraMoreSkills.LOGGER.warn("Failed to load local VFX overrides", t);
        }
    }

    /**
     * Writes the whole Data, creating the config directory if needed; a failed write is only
     * logged, and the in-memory change still applies for this session.
     */
    private static void save() {
        try {
            Files.createDirectories(FILE.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(FILE)) {
                GSON.toJson(data, writer);
            }
        } catch (Throwable t) {
            TensuraMoreSkills.LOGGER.warn("Failed to save local VFX overrides", t);
        }
    }

    private static final class Data {
        private Boolean allEffects;
        private Map<String, Boolean> effects = new LinkedHashMap<>();
    }
}
