// Stand-in for Tensura's IResearcherEnchanter (io.github.manasmods.tensura.ability.subclass): a skill that enchants
// items (enchanting limits and the selection kept per entity). The menu itself is not modelled.
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public interface IResearcherEnchanter {
    Map<LivingEntity, ItemEnchantments> SELECTED = new WeakHashMap<>();

    default int getMaximumBonusLevel() { return 0; }
    default List<String> getBlacklistEnchantments() { return List.of(); }
    default List<String> getBlackListBonusLevelEnchantments() { return List.of(); }
    default float getCurseChancePerEngraving() { return 0.0F; }
    default float getLearningCostMultiplier(int level) { return 1.0F; }
    default boolean isAllowedToCopyEnchantments(LivingEntity entity, ItemStack stack) { return true; }
    default void openEnchantingMenu(Player player, ManasSkillInstance instance) {}

    /** Sets (replace) or merges the entity's selected enchantments. */
    static void addSelectedEnchantments(LivingEntity entity, ItemEnchantments enchantments, IResearcherEnchanter enchanter, boolean replace) {
        synchronized (SELECTED) { SELECTED.put(entity, enchantments); }
    }
}
