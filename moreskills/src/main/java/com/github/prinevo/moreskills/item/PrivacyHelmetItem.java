/*
 * Defines a helmet-only armor item and a static check for whether an entity has one in its head
 * slot.
 */
package com.github.prinevo.moreskills.item;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class PrivacyHelmetItem extends ArmorItem {
    public PrivacyHelmetItem(Holder<ArmorMaterial> material, Item.Properties props) {
        super(material, ArmorItem.Type.HELMET, props);
    }

    /** Utility to check if an entity has Chara's Privacy worn. */
    public static boolean isWearing(LivingEntity entity) {
        ItemStack stack = entity.getItemBySlot(EquipmentSlot.HEAD);
        // The instanceof test also accepts subclasses, and an empty stack short-circuits to false.
        return !stack.isEmpty() && stack.getItem() instanceof PrivacyHelmetItem;
    }
}
