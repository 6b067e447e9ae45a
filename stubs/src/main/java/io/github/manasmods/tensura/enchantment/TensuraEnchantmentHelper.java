// Stand-in for Tensura's TensuraEnchantmentHelper (io.github.manasmods.tensura.enchantment): finds an enchantment's holder
// in the level's enchantment registry; a key not yet there (data-driven in the real game) is registered on first use.
package io.github.manasmods.tensura.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;

public class TensuraEnchantmentHelper {
    public static Holder<Enchantment> getEnchantment(Level level, ResourceKey<Enchantment> key) {
        Registry<Enchantment> registry = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        synchronized (registry) {
            return registry.getHolder(key).orElseGet(() -> registry.register(key, new Enchantment(
                    Component.translatable("enchantment." + key.location().getNamespace() + "." + key.location().getPath()), 5)));
        }
    }
}
