// Stand-in for FancyModLoader's IConfigSpec (net.neoforged.fml.config): what a ModConfig holds.
package net.neoforged.fml.config;

public interface IConfigSpec {
    boolean isLoaded();
}
