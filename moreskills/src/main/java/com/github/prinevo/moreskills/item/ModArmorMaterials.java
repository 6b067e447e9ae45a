/*
 * Defines a custom armor material enum whose single constant, PRIVACY, supplies per-slot
 * durability, defense, enchant value, equip sound, toughness and knockback resistance through the
 * interface overrides. Durability is computed from a shared per-slot base table times the
 * constant's multiplier, while defense is read straight from the constant's own array.
 */
package com.github.prinevo.moreskills.item;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

public enum ModArmorMaterials implements ArmorMaterial {

    PRIVACY("privacy", 999_999_999,
            new int[]{1, 2, 3, 1}, // boots, leggings, chestplate, helmet (vanilla ordering)
            12, SoundEvents.f_11679_, 0.0F, 0.0F);

    // vanilla durability per (feet, legs, chest, head) = {13,15,16,11} * multiplier
    private static final int[] DURABILITY = new int[]{13, 15, 16, 11};

    private final String name;
    private final int durabilityMul;
    private final int[] defense; // indexed by EquipmentSlot#getIndex
    private final int enchantValue;
    private final SoundEvent equipSound;
    private final float toughness;
    private final float knockbackRes;

    ModArmorMaterials(String name, int durabilityMul, int[] defense, int enchantValue,
                      SoundEvent equipSound, float toughness, float knockbackRes) {
        this.name = name;
        this.durabilityMul = durabilityMul;
        this.defense = defense;
        this.enchantValue = enchantValue;
        this.equipSound = equipSound;
        this.toughness = toughness;
        this.knockbackRes = knockbackRes;
    }

    /**
     * Multiplies in long and then clamps, because the base times a large multiplier overflows int;
     * for PRIVACY, 13 * 999,999,999 = 12,999,999,987, so every slot returns 2,147,483,647.
     */
    @Override public int m_7366_(EquipmentSlot slot) { return (int) Math.min((long) DURABILITY[slot.m_20749_()] * durabilityMul, Integer.MAX_VALUE); }
    @Override public int m_7365_(EquipmentSlot slot) { return defense[slot.m_20749_()]; }
    @Override public int m_6646_() { return enchantValue; }
    @Override public SoundEvent m_7344_() { return equipSound; }
    @Override public Ingredient m_6230_() { return Ingredient.f_43901_; }

    /**
     * Yields a namespaced id, for PRIVACY tensuramoreskills:privacy.
     */
    @Override public String m_6082_() { return "tensuramoreskills:" + name; }
    @Override public float m_6651_() { return toughness; }
    @Override public float m_6649_() { return knockbackRes; }
}
