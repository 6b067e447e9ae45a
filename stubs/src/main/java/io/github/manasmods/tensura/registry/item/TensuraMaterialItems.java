// Stand-in for Tensura's TensuraMaterialItems (io.github.manasmods.tensura.registry.item): the items the mod names, plain Items.
package io.github.manasmods.tensura.registry.item;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

/**
 * One plain item with default properties, submitted by the closing static block.
 */
public class TensuraMaterialItems {
    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create("tensura", Registries.ITEM);

    public static final RegistrySupplier<Item> HIPOKUTE_SEEDS = REGISTRY.register("hipokute_seeds", () -> new Item(new Item.Properties()));

    static { REGISTRY.register(); }
}
