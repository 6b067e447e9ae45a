package com.github.prinevo.moreskills.item;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class PrivacyHelmetItem extends ArmorItem {
    public PrivacyHelmetItem(ArmorMaterial material, Item.Properties props) {
        super(material, EquipmentSlot.HEAD, props);
    }

    /** Utility to check if an entity has Chara's Privacy worn. */
    public static boolean isWearing(LivingEntity entity) {
        ItemStack stack = entity.m_6844_(EquipmentSlot.HEAD);
        return !stack.m_41619_() && stack.m_41720_() instanceof PrivacyHelmetItem;
    }
}
