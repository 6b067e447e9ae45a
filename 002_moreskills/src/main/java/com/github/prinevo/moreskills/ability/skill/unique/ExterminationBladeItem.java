package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.manasmods.tensura.item.TensuraCreativeTab;
import com.github.manasmods.tensura.item.TensuraToolTiers;
import com.github.manasmods.tensura.item.templates.custom.TwoHandedLongSword;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ExterminationBladeItem extends TwoHandedLongSword {
    public static final String TAG_EP = "DurabilityEP";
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
                .m_41491_(TensuraCreativeTab.GEAR)
                .m_41487_(1)
        );
    }

    /**
     * Stacks with no EP entry are set to full EP. An existing value, even 0, is left unchanged.
     */
    public static void ensureEp(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128441_(TAG_EP)) tag.m_128347_(TAG_EP, MAX_EP);
    }

    public static boolean hasEnoughEp(ItemStack stack, double cost) {
        CompoundTag tag = stack.m_41784_();
        // A missing key reads as 0, so callers run ensureEp first.
        return tag.m_128459_(TAG_EP) >= cost;
    }

    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        // A stack that counts as a blade cannot be dropped by the player.
        if (AdaptabilitySkill.BladeUtil.isBlade(stack)) return false;
        return super.onDroppedByPlayer(stack, player);
    }

    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        if (AdaptabilitySkill.BladeUtil.isBlade(stack)) {
            // Dropped blade entities have their age cleared and are made invulnerable. Returning
            // false keeps the default entity update.
            entity.m_32064_();
            entity.m_20331_(true);
        }
        return false;
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // EP is initialised on every inventory tick, so any carried stack gains the tag.
        ensureEp(stack);
        super.m_6883_(stack, level, entity, slot, selected);
    }
}
