package com.github.prinevo.moreskills.ability.skill.unique;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

/**
 * Shared checks for Green Thumb: what counts as food for blessing, crafting and the offering.
 */
public final class GreenThumbSkillHelper {
    private GreenThumbSkillHelper() {
    }

    /**
     * A stack is food when its item carries food properties; an empty stack never is.
     */
    public static boolean isFood(ItemStack stack) {
        return !stack.isEmpty() && stack.has(DataComponents.FOOD);
    }
}
