// Stand-in for ManasCore's ManasRaceInstance (io.github.manasmods.manascore.race.api): an entity's race plus its NBT tag.
package io.github.manasmods.manascore.race.api;

import net.minecraft.nbt.CompoundTag;
import org.jetbrains.annotations.Nullable;

public class ManasRaceInstance {
    private final ManasRace race;
    @Nullable private CompoundTag tag;

    public ManasRaceInstance(ManasRace race) { this.race = race; }

    public ManasRace getRace() { return race; }
    @Nullable public CompoundTag getTag() { return tag; }
    public CompoundTag getOrCreateTag() { if (tag == null) tag = new CompoundTag(); return tag; }

    public ManasRaceInstance copy() {
        ManasRaceInstance copy = race.createDefaultInstance();
        copy.tag = tag == null ? null : tag.copy();
        return copy;
    }
}
