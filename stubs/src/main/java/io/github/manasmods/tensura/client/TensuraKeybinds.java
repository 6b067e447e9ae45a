// Stand-in for Tensura's TensuraKeybinds (io.github.manasmods.tensura.client): Tensura's key mappings and the ability-slot
// press/release entries (the press/release hands the slot's skill to ManasCore's skill storage packets; no input here).
package io.github.manasmods.tensura.client;

import net.minecraft.client.KeyMapping;

public class TensuraKeybinds {
    private static final String CATEGORY = "key.categories.tensura";
    public static final KeyMapping ACTIVATE_SLOT_1 = new KeyMapping("key.tensura.activate_slot_1", 90, CATEGORY);
    public static final KeyMapping ACTIVATE_SLOT_2 = new KeyMapping("key.tensura.activate_slot_2", 88, CATEGORY);
    public static final KeyMapping ACTIVATE_SLOT_3 = new KeyMapping("key.tensura.activate_slot_3", 67, CATEGORY);
    public static final KeyMapping NEXT_ABILITY_MODE = new KeyMapping("key.tensura.next_ability_mode", 86, CATEGORY);
    public static final KeyMapping PREVIOUS_ABILITY_MODE = new KeyMapping("key.tensura.previous_ability_mode", 66, CATEGORY);

    public static void onAbilityPressed(int abilitySlot) {}
    public static void onAbilityReleased(int abilitySlot) {}
}
