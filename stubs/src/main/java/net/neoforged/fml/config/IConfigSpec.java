// Stand-in for FancyModLoader's IConfigSpec (net.neoforged.fml.config): what a ModConfig holds; the loader (ConfigTracker)
// checks and corrects the file's TOML through it, then hands it over.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec {
    boolean isLoaded();

    /** Whether every value of the file is there and fits, and the file holds nothing else. */
    boolean isCorrect(CommentedConfig config);

    /** Puts missing or unfitting values back to their defaults, drops unknown ones, and sets the comments. */
    void correct(CommentedConfig config);

    /** Takes the values of the loaded (correct) file. */
    void acceptConfig(CommentedConfig config);
}
