// Stand-in for Minecraft's Tiers (net.minecraft.world.item): the vanilla tool materials.
package net.minecraft.world.item;

import net.minecraft.world.item.crafting.Ingredient;

public enum Tiers implements Tier {
    WOOD(59, 2F, 0F, 15), STONE(131, 4F, 1F, 5), IRON(250, 6F, 2F, 14), DIAMOND(1561, 8F, 3F, 10), GOLD(32, 12F, 0F, 22), NETHERITE(2031, 9F, 4F, 15);
    private final int uses, enchantmentValue;
    private final float speed, damage;
    Tiers(int uses, float speed, float damage, int ench) { this.uses = uses; this.speed = speed; this.damage = damage; this.enchantmentValue = ench; }
    @Override public int getUses() { return uses; }
    @Override public float getSpeed() { return speed; }
    @Override public float getAttackDamageBonus() { return damage; }
    @Override public int getEnchantmentValue() { return enchantmentValue; }
    /**
     * Every tier's repair ingredient is empty here, where Minecraft gives each tier its own
     * material, such as iron ingots.
     */
    @Override public Ingredient getRepairIngredient() { return Ingredient.EMPTY; }
}
