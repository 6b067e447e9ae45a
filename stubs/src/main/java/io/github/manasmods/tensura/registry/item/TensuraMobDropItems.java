// Stand-in for Tensura's TensuraMobDropItems (io.github.manasmods.tensura.registry.item): the items the mod names, plain Items.
package io.github.manasmods.tensura.registry.item;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

/**
 * Six plain items with default properties share one deferred register, which the closing static
 * block submits after every field has been initialized.
 */
public class TensuraMobDropItems {
    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create("tensura", Registries.ITEM);

    public static final RegistrySupplier<Item> DRAGON_ESSENCE = REGISTRY.register("dragon_essence", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> ELEMENTAL_ESSENCE = REGISTRY.register("elemental_essence", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> MONSTER_LEATHER_A = REGISTRY.register("monster_leather_a", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> MONSTER_LEATHER_B = REGISTRY.register("monster_leather_b", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> MONSTER_LEATHER_C = REGISTRY.register("monster_leather_c", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> MONSTER_LEATHER_D = REGISTRY.register("monster_leather_d", () -> new Item(new Item.Properties()));

    static { REGISTRY.register(); }
}
