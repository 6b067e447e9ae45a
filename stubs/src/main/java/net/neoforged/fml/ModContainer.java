// Stand-in for FancyModLoader's ModContainer (net.neoforged.fml): one loaded mod: its id, mod bus and registered configs.
package net.neoforged.fml;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public ModContainer(String modId) { this(modId, BusBuilder.builder().build()); }

    public String getModId() { return modId; }
    public String getNamespace() { return modId; }
    public IEventBus getEventBus() { return eventBus; }

    /**
     * In FancyModLoader this passes the config to ConfigTracker; this stub only adds it to this
     * container's own list.
     */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, this, fileName));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    public List<ModConfig> getConfigs() { return Collections.unmodifiableList(configs); }
}
