// Stand-in for Tensura's AbilityPreset (io.github.manasmods.tensura.storage.ability): a fixed list of ability slots.
package io.github.manasmods.tensura.storage.ability;

import java.util.ArrayList;
import java.util.List;

public class AbilityPreset {
    private final List<AbilitySlot> abilities = new ArrayList<>();

    public AbilityPreset(int size) { for (int i = 0; i < size; i++) abilities.add(new AbilitySlot(null, 0)); }

    public List<AbilitySlot> getAbilities() { return abilities; }
}
