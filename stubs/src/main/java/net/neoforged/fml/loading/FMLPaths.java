// Stand-in for FancyModLoader's FMLPaths (net.neoforged.fml.loading): game dir from system property "fml.gameDir"
// (default: working directory); config dir is <game>/config.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR, MODSDIR;

    public Path get() {
        Path game = Path.of(System.getProperty("fml.gameDir", ".")).toAbsolutePath().normalize();
        return switch (this) {
            case GAMEDIR -> game;
            case CONFIGDIR -> game.resolve("config");
            case MODSDIR -> game.resolve("mods");
        };
    }
}
