/*
 * Swaps the entity's main-hand item for a named netherite sword and back again. The skill
 * instance's tag remembers the displaced item, the selected hotbar slot for players, and an active
 * flag. toggle chooses between restore and create from that flag. restore writes the saved item
 * back into the remembered slot, or into the main hand when no slot was saved, then clears the
 * saved keys.
 */
package com.github.prinevo.moreskills.handler.phainon;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class PhainonDawnmaker {
    private PhainonDawnmaker() {
    }

    /**
     * When the flag is set this releases the sword and returns; otherwise it forms a new one.
     */
    public static void toggle(LivingEntity entity, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean("PhainonDawnmakerActive")) {
            restore(entity, instance);
            entity.sendSystemMessage(Component.literal("Dawnmaker released.").withStyle(ChatFormatting.GRAY));
            return;
        }

        create(entity, instance);
    }

    /**
     * An empty main hand stores no original, so a later restore puts an empty stack back in its
     * place.
     */
    public static void create(LivingEntity entity, ManasSkillInstance instance) {
        ItemStack original = entity.getMainHandItem();
        if (!original.isEmpty()) {
            Tag savedOriginal = original.save(entity.registryAccess());
            instance.getOrCreateTag().put("PhainonDawnmakerOriginal", savedOriginal);
        }
        if (entity instanceof Player player) {
            // The selected slot is recorded so restore writes into that same inventory slot, even
            // if the player has since changed selection.
            instance.getOrCreateTag().putInt("PhainonDawnmakerSlot", player.getInventory().selected);
        }

        int cores = PhainonProgress.get(instance).getCoreFlameCount();
        ItemStack dawnmaker = new ItemStack(Items.NETHERITE_SWORD);
        // The name shows core flames × 50; for example, 3 cores gives "Dawnmaker [150]".
        dawnmaker.set(DataComponents.CUSTOM_NAME, Component.literal("Dawnmaker [" + (cores * 50) + "]").withStyle(ChatFormatting.GOLD));
        entity.setItemInHand(InteractionHand.MAIN_HAND, dawnmaker);
        instance.getOrCreateTag().putBoolean("PhainonDawnmakerActive", true);
        entity.sendSystemMessage(Component.literal("Dawnmaker forms in your hand.").withStyle(ChatFormatting.GOLD));
    }

    /**
     * Does nothing unless the active flag is set.
     */
    public static void restore(LivingEntity entity, ManasSkillInstance instance) {
        if (!instance.getOrCreateTag().getBoolean("PhainonDawnmakerActive")) {
            return;
        }

        if (instance.getOrCreateTag().contains("PhainonDawnmakerOriginal")) {
            ItemStack original = ItemStack.parseOptional(entity.registryAccess(), instance.getOrCreateTag().getCompound("PhainonDawnmakerOriginal"));
            placeRestored(entity, instance, original);
        } else {
            placeRestored(entity, instance, ItemStack.EMPTY);
        }

        // The original and slot keys are removed so the next create starts fresh. The active flag
        // is set to false rather than removed.
        instance.getOrCreateTag().remove("PhainonDawnmakerOriginal");
        instance.getOrCreateTag().remove("PhainonDawnmakerSlot");
        instance.getOrCreateTag().putBoolean("PhainonDawnmakerActive", false);
    }

    /**
     * Players with a recorded slot get the stack in that inventory slot. Any other entity, or a
     * player with no saved slot, gets it in the main hand.
     */
    private static void placeRestored(LivingEntity entity, ManasSkillInstance instance, ItemStack stack) {
        if (entity instanceof Player player && instance.getOrCreateTag().contains("PhainonDawnmakerSlot")) {
            player.getInventory().setItem(instance.getOrCreateTag().getInt("PhainonDawnmakerSlot"), stack);
        } else {
            entity.setItemInHand(InteractionHand.MAIN_HAND, stack);
        }
    }
}
