// Stand-in for Tensura's ability storage (io.github.manasmods.tensura.storage.ability): plain IAbility with
// PRESETS presets of SLOTS slots each.
package io.github.manasmods.tensura.storage.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class AbilityStorage implements IAbility {
    public static final int PRESETS = 9, SLOTS = 3;
    private final List<AbilityPreset> presets = new ArrayList<>();
    private int activePreset;
    private boolean dirty;

    public AbilityStorage() { for (int i = 0; i < PRESETS; i++) presets.add(new AbilityPreset(SLOTS)); }

    @Override public List<AbilityPreset> getPresets() { return presets; }
    @Override public AbilityPreset getPreset(int preset) { return presets.get(preset); }
    @Override public int getActivePreset() { return activePreset; }
    public void setActivePreset(int preset) { activePreset = preset; }
    @Override @Nullable public AbilitySlot getAbilitySlot(int preset, int slot) {
        if (preset < 0 || preset >= presets.size()) return null;
        List<AbilitySlot> slots = presets.get(preset).getAbilities();
        return slots.get(slot); // past the last slot: IndexOutOfBoundsException, which callers take as the end
    }
    @Override @Nullable public AbilitySlot getAbilitySlot(int slot) { return getAbilitySlot(activePreset, slot); }
    @Override public void setAbilitySlot(int preset, int slot, @Nullable ManasSkill skill, int mode) {
        AbilitySlot s = getAbilitySlot(preset, slot);
        if (s == null) return;
        s.setSkill(skill);
        s.setMode(mode);
    }
    @Override public void markDirty() { dirty = true; }
}
