/*
 * Registers one block and its block item, in two Forge deferred registers for the
 * "tensuramoreskills" namespace. The item's supplier reads the block handle, so block registration
 * must finish before item registration runs.
 */
package com.github.prinevo.moreskills.registry.block;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Material;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModBlocks {

    public static final DeferredRegister<Block> BLOCKS            = DeferredRegister.create(ForgeRegistries.BLOCKS,      "tensuramoreskills");
    /**
     * This item register is separate from TenaddexItems.ITEMS, and its entries take effect only if
     * it is also attached to the mod event bus.
     */
    public static final DeferredRegister<Item>  ITEMS             = DeferredRegister.create(ForgeRegistries.ITEMS,        "tensuramoreskills");

    /** ต้นทาง */
    public static final RegistryObject<Block> PATHS_BLOCK = BLOCKS.register("paths_block", () ->
            new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_)
                    .m_60913_(3.0f, 6.0f) // แข็งแรง แตกยาก
                    .m_60918_(SoundType.f_56746_)
                    .m_60953_(s -> 10)  // ค่าอายได้ถ้าต้องการ
                    .m_60999_()
            )
    );

    public static final RegistryObject<Item> PATHS_BLOCK_ITEM = ITEMS.register("paths_block", () ->
            new BlockItem(PATHS_BLOCK.get(), new Item.Properties().m_41491_(CreativeModeTab.f_40749_))
    );

}
