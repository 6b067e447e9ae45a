// Stand-in for FancyModLoader's ModConfig (net.neoforged.fml.config): one registered config file (type, spec, file name).
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;

/**
 * Holds no loaded config data, unlike FML's ModConfig, which tracks the loaded file.
 */
public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() { return type; }
    public IConfigSpec getSpec() { return spec; }
    public String getFileName() { return fileName; }
    public String getModId() { return container.getModId(); }
}
