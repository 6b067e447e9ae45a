// Stand-in for Tensura's EngravingHelper (io.github.manasmods.tensura.enchantment): grants a random Tensura engraving
// (level grows with the EP given) to an item and fires the engrave event.
package io.github.manasmods.tensura.enchantment;

import io.github.manasmods.tensura.event.TensuraEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

import java.util.List;

public class EngravingHelper {
    private static final List<ResourceKey<Enchantment>> ENGRAVINGS = List.of(TensuraEnchantments.BARRIER_PIERCING,
            TensuraEnchantments.CRUSHING, TensuraEnchantments.ELEMENTAL_BOOST, TensuraEnchantments.ENERGY_STEAL,
            TensuraEnchantments.SEVERANCE, TensuraEnchantments.SOUL_EATER, TensuraEnchantments.STURDY, TensuraEnchantments.SWIFT);

    public static void grantRandomEngraving(LivingEntity entity, ItemStack stack, double ep) {
        if (stack.isEmpty()) return;
        Holder<Enchantment> holder = TensuraEnchantmentHelper.getEnchantment(entity.level(),
                ENGRAVINGS.get(entity.getRandom().nextInt(ENGRAVINGS.size())));
        int level = (int) Math.max(1, Math.min(5, Math.log10(Math.max(1.0D, ep)) - 3));
        if (TensuraEntityEvents.ENGRAVE_EVENT.invoker().engrave(entity, stack, holder, level).isFalse()) return;
        stack.enchant(holder, level);
    }
}
