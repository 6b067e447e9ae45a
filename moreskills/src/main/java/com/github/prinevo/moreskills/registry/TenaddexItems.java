/*
 * Declares the mod's standalone items in an Architectury DeferredRegister under the
 * "tensuramoreskills" namespace. Each entry is a supplier that builds its item only when the
 * register is applied, so constructors and Item.Properties do not run while the class loads.
 * init() must be called during mod setup so these entries reach the game's item registry.
 */
package com.github.prinevo.moreskills.registry;

import com.github.prinevo.moreskills.ability.skill.unique.ExterminationBladeItem;
import com.github.prinevo.moreskills.item.AsmodayPrisonCubeItem;
import com.github.prinevo.moreskills.item.AwakenedKeyOfSealingItem;
import com.github.prinevo.moreskills.item.ExcaliburItem;
import com.github.prinevo.moreskills.item.FeldwayAngelSummonerItem;
import com.github.prinevo.moreskills.item.GeneticSyringeItem;
import com.github.prinevo.moreskills.item.KeyOfSealingItem;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;

public final class TenaddexItems {
   /**
    * The namespace string becomes the first part of each item id, for example
    * tensuramoreskills:excalibur.
    */
   public static final DeferredRegister<Item> ITEMS = DeferredRegister.create("tensuramoreskills", Registries.ITEM);
   /**
    * The constructor reference means ExterminationBladeItem builds its own properties, unlike the
    * entries below.
    */
   public static final RegistrySupplier<Item>   EXTERMINATION_BLADE = ITEMS.register("extermination_blade", ExterminationBladeItem::new);
   public static final RegistrySupplier<Item> FELDWAY_ANGEL_SUMMONER = ITEMS.register("feldway_angel_summoner", () -> new FeldwayAngelSummonerItem((new Item.Properties()).rarity(Rarity.EPIC)));
   public static final RegistrySupplier<Item> ASMODAY_PRISON_CUBE = ITEMS.register("asmoday_prison_cube", () -> new AsmodayPrisonCubeItem((new Item.Properties()).rarity(Rarity.EPIC).fireResistant()));
   public static final RegistrySupplier<Item> GENETIC_SYRINGE = ITEMS.register("genetic_syringe", () -> new GeneticSyringeItem((new Item.Properties()).rarity(Rarity.RARE).stacksTo(1)));

   /**
    * In vanilla, createAttributes adds the tier's attack bonus to the given damage, so the damage
    * modifier is 800000000 plus the Netherite bonus. The -3.0 speed modifier leaves the player's
    * base speed of 4.0 at 1.0 attack per second.
    */
   public static final RegistrySupplier<Item> CAEDROS_ASHEN_HALBERD = ITEMS.register("caedros_ashen_halberd", () -> new SwordItem(Tiers.NETHERITE, (new Item.Properties()).stacksTo(1).fireResistant().rarity(Rarity.EPIC).attributes(SwordItem.createAttributes(Tiers.NETHERITE, 800000000, -3.0F))));
   public static final RegistrySupplier<Item> KEY_OF_SEALING = ITEMS.register("key_of_sealing", () -> new KeyOfSealingItem((new Item.Properties()).stacksTo(1).fireResistant().rarity(Rarity.EPIC)));
   public static final RegistrySupplier<Item> AWAKENED_KEY_OF_SEALING = ITEMS.register("awakened_key_of_sealing", () -> new AwakenedKeyOfSealingItem((new Item.Properties()).stacksTo(1).fireResistant().rarity(Rarity.EPIC)));
   /**
    * With Netherite's bonus of 4, the damage modifier is 3 + 4 = 7, so a hit deals 8 against the
    * player's base of 1. The speed modifier of -2.4 gives 1.6 attacks per second, the same as
    * vanilla swords.
    */
   public static final RegistrySupplier<Item> EXCALIBUR = ITEMS.register("excalibur", () -> new ExcaliburItem(Tiers.NETHERITE, (new Item.Properties()).stacksTo(1).fireResistant().rarity(Rarity.RARE).attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4F)), ExcaliburItem.Stage.EXCALIBUR));
   /**
    * This entry matches EXCALIBUR except for EPIC rarity and the Stage value, which is the only
    * input that tells the three variants apart.
    */
   public static final RegistrySupplier<Item> TRUE_EXCALIBUR = ITEMS.register("true_excalibur", () -> new ExcaliburItem(Tiers.NETHERITE, (new Item.Properties()).stacksTo(1).fireResistant().rarity(Rarity.EPIC).attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4F)), ExcaliburItem.Stage.TRUE_EXCALIBUR));
   public static final RegistrySupplier<Item> DIVINE_EXCALIBUR = ITEMS.register("divine_excalibur", () -> new ExcaliburItem(Tiers.NETHERITE, (new Item.Properties()).stacksTo(1).fireResistant().rarity(Rarity.EPIC).attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4F)), ExcaliburItem.Stage.DIVINE_EXCALIBUR));

   public static void init() {
      // This call hands the entries to the registry; without it, every RegistrySupplier above
      // stays unresolved.
      ITEMS.register();
   }
}
