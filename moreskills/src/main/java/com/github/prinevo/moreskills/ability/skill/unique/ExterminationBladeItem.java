/*
 * A two-handed long sword whose blade state lives in the stack's custom data component: an EP
 * value under DurabilityEP and the AdaptabilitySkill blade marker. Static helpers let other code
 * mark a stack as the blade, name and enchant it, and check its EP. inventoryTick seeds EP on any
 * carried stack. Stacks that pass AdaptabilitySkill.BladeUtil.isBlade refuse being dropped by a
 * player, and as item entities they get an extended lifetime and invulnerability.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import io.github.manasmods.tensura.enchantment.TensuraEnchantmentHelper;
import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.item.TensuraToolTiers;
import io.github.manasmods.tensura.item.templates.custom.TwoHandedLongSword;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;

public class ExterminationBladeItem extends TwoHandedLongSword {
    public static final String TAG_EP = "DurabilityEP";
    /**
     * ensureEp writes this value when DurabilityEP is missing.
     */
    public static final double MAX_EP = 50_000.0D;

    public ExterminationBladeItem() {
        super(
            TensuraToolTiers.PURE_MAGISTEEL,
            100,
            -2.2F,
            2D,
            0D,
            0D,
            2,
            -2.8F,
            0D,
            0D,
            new Item.Properties()
                .stacksTo(1)
        );
    }

    /**
     * copyTag returns a separate tag, so edits count only once they are wrapped in a new
     * CustomData and set. An existing EP value is never overwritten, but the component is set
     * again on every call.
     */
    public static void ensureEp(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!tag.contains(TAG_EP)) tag.putDouble(TAG_EP, MAX_EP);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Uses the same copy, edit and set pattern as ensureEp, so existing custom data keys stay
     * alongside the two booleans.
     */
    public static void markAsBlade(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putBoolean(AdaptabilitySkill.TAG_BLADE, true);
        tag.putBoolean("dummy", true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Mastery doubles the severance and tsukumogami levels.
     */
    public static void applyBladeEnchantments(Level level, ItemStack stack, boolean mastered) {
        int lvl = mastered ? 10 : 5;
        stack.enchant(TensuraEnchantmentHelper.getEnchantment(level, TensuraEnchantments.SEVERANCE), lvl);
        // Unbreaking 5 and sharpness 6 are fixed whatever the mastery.
        stack.enchant(TensuraEnchantmentHelper.getEnchantment(level, Enchantments.UNBREAKING), 5);
        stack.enchant(TensuraEnchantmentHelper.getEnchantment(level, Enchantments.SHARPNESS), 6);
        stack.enchant(TensuraEnchantmentHelper.getEnchantment(level, TensuraEnchantments.TSUKUMOGAMI), lvl);
    }

    public static void applyBladeName(ItemStack stack) {
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Extermination Blade").withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * With no DurabilityEP key, getDouble gives 0, so an unseeded stack fails any positive cost;
     * the hook calls ensureEp before this check for that reason.
     */
    public static boolean hasEnoughEp(ItemStack stack, double cost) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.getDouble(TAG_EP) >= cost;
    }

    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        // Returning false refuses the drop for marked blades; other stacks of this item follow the
        // parent behaviour.
        if (AdaptabilitySkill.BladeUtil.isBlade(stack)) return false;
        return super.onDroppedByPlayer(stack, player);
    }

    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // Marked blade entities get a longer lifetime and immunity. Returning false in every case
        // lets the normal item-entity update run.
        if (AdaptabilitySkill.BladeUtil.isBlade(stack)) {
            entity.setExtendedLifetime();
            entity.setInvulnerable(true);
        }
        return false;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Seeding EP before the parent tick gives any stack carried in an inventory a DurabilityEP
        // value, even one created without it.
        ensureEp(stack);
        super.inventoryTick(stack, level, entity, slot, selected);
    }
}
