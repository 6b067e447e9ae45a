// Stand-in for Tensura's IAbility (io.github.manasmods.tensura.storage.ability): an entity's slot presets.
package io.github.manasmods.tensura.storage.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface IAbility {
    List<AbilityPreset> getPresets();
    AbilityPreset getPreset(int preset);
    int getActivePreset();
    @Nullable AbilitySlot getAbilitySlot(int preset, int slot);
    /** The slot in the active preset. */
    @Nullable AbilitySlot getAbilitySlot(int slot);
    void setAbilitySlot(int preset, int slot, @Nullable ManasSkill skill, int mode);
    void markDirty();
}
