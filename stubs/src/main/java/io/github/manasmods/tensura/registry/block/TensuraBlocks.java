// Stand-in for Tensura's TensuraBlocks (io.github.manasmods.tensura.registry.block): the blocks the mod places and checks.
package io.github.manasmods.tensura.registry.block;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Both blocks take default properties, and the static block at the end hands the register to
 * Architectury once the class loads.
 */
public class TensuraBlocks {
    public static final DeferredRegister<Block> REGISTRY = DeferredRegister.create("tensura", Registries.BLOCK);

    public static final RegistrySupplier<Block> MITHRIL_BLOCK = REGISTRY.register("mithril_block", () -> new Block(BlockBehaviour.Properties.of()));
    public static final RegistrySupplier<Block> PURE_MAGISTEEL_BLOCK = REGISTRY.register("pure_magisteel_block", () -> new Block(BlockBehaviour.Properties.of()));

    static { REGISTRY.register(); }
}
