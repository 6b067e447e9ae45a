/*
 * Sword item that carries one fixed Stage, set at construction and readable through getStage, so a
 * single class can back all three Excalibur tiers.
 */
package com.github.prinevo.moreskills.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

public class ExcaliburItem extends SwordItem {
   private final ExcaliburItem.Stage stage;

   public ExcaliburItem(Tier tier, Item.Properties properties, ExcaliburItem.Stage stage) {
      super(tier, properties);
      this.stage = stage;
   }

   public ExcaliburItem.Stage getStage() {
      return this.stage;
   }

   public static enum Stage {
      EXCALIBUR,
      TRUE_EXCALIBUR,
      DIVINE_EXCALIBUR;
   }
}
