/*
 * Declares the mod's blocks and their block items on two NeoForge deferred registers under
 * "tensuramoreskills", then lists those items in the building-blocks creative tab. The registers
 * are static fields created before any entry, and each block item comes from blockItem(), which
 * registers a BlockItem under the same id as its block. init(modBus) attaches both registers to
 * the mod event bus and subscribes the tab listener, so nothing here reaches the game until init
 * runs. PATHS_PORTAL has no block item, so it cannot be held or placed from an inventory and is
 * missing from the tab.
 */
package com.github.prinevo.moreskills.registry.block;

import com.github.prinevo.moreskills.world.block.BlackBloodMireBlock;
import com.github.prinevo.moreskills.world.block.BloodAltarBlock;
import com.github.prinevo.moreskills.world.block.BloodFlowerCoreBlock;
import com.github.prinevo.moreskills.world.block.BloodFlowerPetalBlock;
import com.github.prinevo.moreskills.world.block.BloodFlowerRootBlock;
import com.github.prinevo.moreskills.world.block.BloodWorldHeartCoreBlock;
import com.github.prinevo.moreskills.world.block.InfectedBloodBlock;
import com.github.prinevo.moreskills.world.block.InfectedGrassBlock;
import com.github.prinevo.moreskills.world.block.InfectedLeavesBlock;
import com.github.prinevo.moreskills.world.block.InfectedWoodBlock;
import com.github.prinevo.moreskills.world.block.PathsBlock;
import com.github.prinevo.moreskills.world.block.PathsPortalBlock;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
   /**
    * Static fields initialize in textual order, so both registers must stay declared above every
    * entry that calls register on them, or class loading would hit a null register.
    */
   public static final DeferredRegister.Blocks  BLOCKS      = DeferredRegister.createBlocks("tensuramoreskills");
   public static final DeferredRegister.Items   ITEMS       = DeferredRegister.createItems("tensuramoreskills");

   /**
    * strength(3.0F, 6.0F) sets hardness 3 and blast resistance 6, and requiresCorrectToolForDrops
    * means it only drops when mined with a suitable tool.
    */
   public static final DeferredBlock<Block>     PATHS_BLOCK = BLOCKS.register("paths_block", () -> new PathsBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(3.0F, 6.0F).sound(SoundType.SAND).requiresCorrectToolForDrops()));

   /**
    * A hardness of -1 makes the block unbreakable by mining, and the resistance of 3.6E6 puts it
    * beyond explosions. noCollission lets entities pass through it, noLootTable means it drops
    * nothing, and it always emits light level 11 whatever its state.
    */
   public static final DeferredBlock<Block>     PATHS_PORTAL = BLOCKS.register("paths_portal", () -> new PathsPortalBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).noCollission().noLootTable().strength(-1.0F, 3.6E6F).lightLevel((state) -> {
                                                                     return 11;
                                                                  }).sound(SoundType.GLASS)));
   /**
    * ofFullCopy starts from every Netherrack property and then overrides only color, strength and
    * sound. randomTicks turns on random ticking, which the copied template alone would not
    * guarantee.
    */
   public static final DeferredBlock<Block>     BLACK_BLOOD_MIRE = BLOCKS.register("black_blood_mire", () -> new BlackBloodMireBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.NETHERRACK).mapColor(MapColor.COLOR_BLACK).strength(1.2F, 4.0F).sound(SoundType.NETHER_WART).randomTicks()));
   public static final DeferredBlock<Block>     INFECTED_GRASS = BLOCKS.register("infected_grass", () -> new InfectedGrassBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.GRASS_BLOCK).mapColor(MapColor.COLOR_BLACK).randomTicks()));
   /**
    * INFECTED_DIRT is registered with an InfectedBloodBlock instance, not a dirt-specific class.
    */
   public static final DeferredBlock<Block>     INFECTED_DIRT  = BLOCKS.register("infected_dirt", () -> new InfectedBloodBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.DIRT).mapColor(MapColor.COLOR_BLACK).randomTicks()));
   public static final DeferredBlock<Block>     INFECTED_WOOD  = BLOCKS.register("infected_wood", () -> new InfectedWoodBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_LOG).mapColor(MapColor.COLOR_BLACK).randomTicks()));
   public static final DeferredBlock<Block>     INFECTED_LEAVES = BLOCKS.register("infected_leaves", () -> new InfectedLeavesBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_LEAVES).mapColor(MapColor.COLOR_BLACK).randomTicks()));
   /**
    * noOcclusion keeps the altar from hiding neighboring faces, which matters when its shape is
    * not a full cube.
    */
   public static final DeferredBlock<Block>     BLOOD_ALTAR    = BLOCKS.register("blood_altar", () -> new BloodAltarBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).strength(12.0F, 1200.0F).sound(SoundType.DEEPSLATE_BRICKS).noOcclusion()));
   public static final DeferredBlock<Block>     BLOOD_FLOWER_ROOT  = BLOCKS.register("blood_flower_root", () -> new BloodFlowerRootBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.SCULK).mapColor(MapColor.COLOR_BLACK).strength(8.0F, 900.0F).sound(SoundType.SCULK).randomTicks()));
   public static final DeferredBlock<Block>     BLOOD_FLOWER_PETAL = BLOCKS.register("blood_flower_petal", () -> new BloodFlowerPetalBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.NETHER_WART_BLOCK).mapColor(MapColor.COLOR_RED).strength(6.0F, 600.0F).sound(SoundType.NETHER_WART).noOcclusion().randomTicks()));
   /**
    * The core always gives light level 7 and has hardness 35 with resistance 3600.
    */
   public static final DeferredBlock<Block>     BLOOD_FLOWER_CORE  = BLOCKS.register("blood_flower_core", () -> new BloodFlowerCoreBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.RESPAWN_ANCHOR).mapColor(MapColor.COLOR_RED).strength(35.0F, 3600.0F).sound(SoundType.DEEPSLATE_BRICKS).lightLevel(state -> 7).noOcclusion()));
   /**
    * The heart core is the hardest block here, with hardness 120 and resistance 12000, and it
    * always gives light level 12.
    */
   public static final DeferredBlock<Block>     BLOOD_WORLD_HEART_CORE = BLOCKS.register("blood_world_heart_core", () -> new BloodWorldHeartCoreBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.REINFORCED_DEEPSLATE).mapColor(MapColor.COLOR_RED).strength(120.0F, 12000.0F).sound(SoundType.ANCIENT_DEBRIS).lightLevel(state -> 12).noOcclusion()));

   /**
    * These fields use the same ids as their blocks, so the block and its item share one registry
    * name.
    */
   public static final DeferredItem<Item>       PATHS_BLOCK_ITEM = blockItem("paths_block", PATHS_BLOCK);
   public static final DeferredItem<Item>       BLACK_BLOOD_MIRE_ITEM = blockItem("black_blood_mire", BLACK_BLOOD_MIRE);
   public static final DeferredItem<Item>       INFECTED_GRASS_ITEM = blockItem("infected_grass", INFECTED_GRASS);
   public static final DeferredItem<Item>       INFECTED_DIRT_ITEM = blockItem("infected_dirt", INFECTED_DIRT);
   public static final DeferredItem<Item>       INFECTED_WOOD_ITEM = blockItem("infected_wood", INFECTED_WOOD);
   public static final DeferredItem<Item>       INFECTED_LEAVES_ITEM = blockItem("infected_leaves", INFECTED_LEAVES);
   public static final DeferredItem<Item>       BLOOD_ALTAR_ITEM = blockItem("blood_altar", BLOOD_ALTAR);
   public static final DeferredItem<Item>       BLOOD_FLOWER_ROOT_ITEM = blockItem("blood_flower_root", BLOOD_FLOWER_ROOT);
   public static final DeferredItem<Item>       BLOOD_FLOWER_PETAL_ITEM = blockItem("blood_flower_petal", BLOOD_FLOWER_PETAL);
   public static final DeferredItem<Item>       BLOOD_FLOWER_CORE_ITEM = blockItem("blood_flower_core", BLOOD_FLOWER_CORE);
   public static final DeferredItem<Item>       BLOOD_WORLD_HEART_CORE_ITEM = blockItem("blood_world_heart_core", BLOOD_WORLD_HEART_CORE);

   private ModBlocks() {
   }

   /**
    * block.get() sits inside the supplier, so it only runs once the item is built at registration,
    * after the block exists, and not during class initialization.
    */
   private static DeferredItem<Item> blockItem(String id, DeferredBlock<? extends Block> block) {
      // Every block item gets default Item.Properties, so none of them carries a rarity or a stack
      // limit of its own.
      return ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties()));
   }

   /**
    * The registers must be attached during mod construction, before the registry events fire, or
    * the deferred entries are never created.
    */
   public static void init(IEventBus modBus) {
      BLOCKS.register(modBus);
      ITEMS.register(modBus);
      // The listener is added to the mod bus, the same bus the registers use.
      modBus.addListener(ModBlocks::buildCreativeTabContents);
   }

   /**
    * The event fires once for each tab, so the key check keeps these items out of every tab except
    * the building-blocks tab.
    */
   private static void buildCreativeTabContents(BuildCreativeModeTabContentsEvent event) {
      if (event.getTabKey() == CreativeModeTabs.BUILDING_BLOCKS) {
         // get() resolves each item at the moment the tab is built, and the order of these calls
         // sets the order in which the items show in the tab.
         event.accept((ItemLike)PATHS_BLOCK_ITEM.get());
         event.accept((ItemLike)BLACK_BLOOD_MIRE_ITEM.get());
         event.accept((ItemLike)INFECTED_GRASS_ITEM.get());
         event.accept((ItemLike)INFECTED_DIRT_ITEM.get());
         event.accept((ItemLike)INFECTED_WOOD_ITEM.get());
         event.accept((ItemLike)INFECTED_LEAVES_ITEM.get());
         event.accept((ItemLike)BLOOD_ALTAR_ITEM.get());
         event.accept((ItemLike)BLOOD_FLOWER_ROOT_ITEM.get());
         event.accept((ItemLike)BLOOD_FLOWER_PETAL_ITEM.get());
         event.accept((ItemLike)BLOOD_FLOWER_CORE_ITEM.get());
         event.accept((ItemLike)BLOOD_WORLD_HEART_CORE_ITEM.get());
      }
   }
}
