// Stand-in for FancyModLoader's ConfigTracker (net.neoforged.fml.config): loads a mod's registered configs of one type from
// <config dir>/<file name> with night-config's TOML module. A missing file is written with the defaults and comments; a file
// whose values don't all fit the spec (missing, out of range, wrong type, unknown) is corrected and written back; then the
// spec takes the file's values.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.logging.LogUtils;
import net.neoforged.fml.ModContainer;
import org.slf4j.Logger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;

public final class ConfigTracker {
    private static final Logger LOGGER = LogUtils.getLogger();

    private ConfigTracker() {}

    public static void loadConfigs(ModContainer mod, ModConfig.Type type, Path configDir) {
        for (ModConfig config : mod.getConfigs())
            if (config.getType() == type) loadConfig(config, configDir.resolve(config.getFileName()));
    }

    private static void loadConfig(ModConfig config, Path file) {
        CommentedConfig data = TomlFormat.newConfig(LinkedHashMap::new);
        boolean exists = Files.exists(file);
        if (exists) TomlFormat.instance().createParser().parse(file, data, ParsingMode.REPLACE, FileNotFoundAction.THROW_ERROR);
        if (!exists || !config.getSpec().isCorrect(data)) {
            if (exists) LOGGER.warn("Configuration file {} is not correct. Correcting", file);
            config.getSpec().correct(data);
            try {
                Files.createDirectories(file.getParent());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            TomlFormat.instance().createWriter().write(data, file, WritingMode.REPLACE);
        }
        config.getSpec().acceptConfig(data);
        LOGGER.debug("Loaded {} config file {}", config.getType().extension(), file);
    }
}
