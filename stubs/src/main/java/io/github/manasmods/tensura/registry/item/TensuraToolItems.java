// Stand-in for Tensura's TensuraToolItems (io.github.manasmods.tensura.registry.item): the items the mod names, plain Items.
package io.github.manasmods.tensura.registry.item;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

public class TensuraToolItems {
    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create("tensura", Registries.ITEM);

    /**
     * A plain Item, not a sword as in the mod.
     */
    public static final RegistrySupplier<Item> HIHIIROKANE_SWORD = REGISTRY.register("hihiirokane_sword", () -> new Item(new Item.Properties()));

    static { REGISTRY.register(); }
}
