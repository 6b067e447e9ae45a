// Stand-in for ManasCore's ManasRace (io.github.manasmods.manascore.race.api): a race type with a difficulty; races live in
// RaceAPI.getRaceRegistry() and an entity holds a ManasRaceInstance of one.
package io.github.manasmods.manascore.race.api;

import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class ManasRace {
    private final Difficulty difficulty;

    public ManasRace(Difficulty difficulty) { this.difficulty = difficulty; }

    public Difficulty getDifficulty() { return difficulty; }
    public ManasRaceInstance createDefaultInstance() { return new ManasRaceInstance(this); }
    @Nullable public ResourceLocation getRegistryName() { return RaceAPI.getRaceRegistry().getId(this); }

    public enum Difficulty { EASY, INTERMEDIATE, HARD, EXTREME }
}
