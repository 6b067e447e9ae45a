// Stand-in for Tensura's TensuraArmorItems (io.github.manasmods.tensura.registry.item): the items the mod names, plain Items.
package io.github.manasmods.tensura.registry.item;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

public class TensuraArmorItems {
    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create("tensura", Registries.ITEM);

    /**
     * Plain Items here that cannot be worn, unlike the mod's holy armaments, which are armor
     * pieces.
     */
    public static final RegistrySupplier<Item> HOLY_ARMAMENTS_BOOTS = REGISTRY.register("holy_armaments_boots", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> HOLY_ARMAMENTS_CHESTPLATE = REGISTRY.register("holy_armaments_chestplate", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> HOLY_ARMAMENTS_LEGGINGS = REGISTRY.register("holy_armaments_leggings", () -> new Item(new Item.Properties()));

    static { REGISTRY.register(); }
}
