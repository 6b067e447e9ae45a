/*
 * Blesses plant drops broken by a server player who has the Green Thumb skill, carries that
 * blessing onto food crafted from any blessed ingredient, and applies a random EP change to any
 * server player who finishes eating blessed food. The blessing is a boolean flag in the stack's
 * custom data plus a green custom name. An EP gain is split evenly between base max magicule and
 * aura, and a loss is split in proportion to them. None of the handlers run until init registers
 * them on the NeoForge event bus.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.ability.skill.unique.GreenThumbSkillHelper;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

public final class GreenThumbHandler {
    /**
     * Current blessing flag; the two older keys are stripped when a stack is blessed but are still
     * accepted by isBlessed.
     */
    private static final String BLESSED = "TensuraMoreSkillsGreenThumbBlessed";
    private static final String OLD_EP_VALUE = "TensuraMoreSkillsGreenThumbEP";
    private static final String OLD_EP_LIST = "TensuraMoreSkillsGreenThumbEPList";

    private GreenThumbHandler() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(GreenThumbHandler::onBlockDrops);
        NeoForge.EVENT_BUS.addListener(GreenThumbHandler::onItemCrafted);
        NeoForge.EVENT_BUS.addListener(GreenThumbHandler::onFoodFinish);
    }

    /**
     * Runs only for a player holding the skill. Each non-empty drop is blessed in place, so the
     * items spawn already marked.
     */
    private static void onBlockDrops(BlockDropsEvent event) {
        if (!(event.getBreaker() instanceof ServerPlayer player)) { return; }
        if (!hasSkill(player)) { return; }
        if (!isHarvestedPlant(event.getState())) { return; }

        for (ItemEntity drop : event.getDrops()) {
            ItemStack stack = drop.getItem();

            if (!stack.isEmpty()) {
                bless(stack);
            }
        }
    }

    /**
     * The crafter does not need the skill; one blessed slot anywhere in the grid is enough, and
     * the return after the first match blesses the result once.
     */
    private static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) { return; }
        ItemStack result = event.getCrafting();

        if (result.isEmpty() || !GreenThumbSkillHelper.isFood(result)) { return; }

        Container inventory = event.getInventory();

        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack ingredient = inventory.getItem(i);

            if (!ingredient.isEmpty() && isBlessed(ingredient)) {
                bless(result);

                return;
            }
        }
    }

    /**
     * The eater needs no skill, only a blessed food stack; the overlay flag sends the message to
     * the action bar, and a loss is shown as a positive number.
     */
    private static void onFoodFinish(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) { return; }
        ItemStack stack = event.getItem();

        if (stack.isEmpty() || !GreenThumbSkillHelper.isFood(stack) || !isBlessed(stack)) { return; }

        int ep = randomEp(player);

        applyEpChange(player, ep);

        if (ep > 0) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.green_thumb.ep_gain", ep), true);
        } else if (ep < 0) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.green_thumb.ep_loss", -ep), true);
        } else {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.green_thumb.ep_zero"), true);
        }
    }

    /**
     * Inclusive range, with swapped config bounds tolerated: min -5 and max 10 give nextInt(16),
     * so 0..15 shifted to -5..10.
     */
    private static int randomEp(ServerPlayer player) {
        int min = MoreSkillsConfigs.GRAND.greenThumb.eatenEpMinimum.get();
        int max = MoreSkillsConfigs.GRAND.greenThumb.eatenEpMaximum.get();

        if (max < min) {
            int swap = min;

            min = max;
            max = swap;
        }

        return min + player.getRandom().nextInt(max - min + 1);
    }

    /**
     * Works on a copy of the existing custom data so other keys survive, then writes it back; any
     * existing custom name is replaced.
     */
    private static void bless(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();

        tag.putBoolean(BLESSED, true);
        tag.remove(OLD_EP_VALUE);
        tag.remove(OLD_EP_LIST);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.CUSTOM_NAME,
            Component.translatable("tensuramoreskills.item.green_thumb.blessed", stack.getItem().getDescription())
                .withStyle(net.minecraft.ChatFormatting.GREEN));
    }

    /**
     * The presence check skips copying the tag for stacks with no custom data at all.
     */
    private static boolean isBlessed(ItemStack stack) {
        if (!stack.has(DataComponents.CUSTOM_DATA)) { return false; }
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();

        // Stacks carrying the older EP keys also count as blessed.
        return tag.getBoolean(BLESSED)
            || tag.contains(OLD_EP_VALUE, 3)
            || tag.contains(OLD_EP_LIST, net.minecraft.nbt.Tag.TAG_LIST);
    }

    /**
     * A gain of 10 adds 5 to each base max. A loss keeps the combined total at no less than 2 and
     * each part at no less than 1. Example: magicule 30, aura 10, ep -20 gives loss 20 and ratio
     * 0.75, so magicule drops by 15 to 15 and aura by 5 to 5.
     */
    private static void applyEpChange(ServerPlayer player, int ep) {
        if (ep == 0) { return; }

        double magicule = EnergyHelper.getBaseMaxMagicule(player);
        double aura = EnergyHelper.getBaseMaxAura(player);
        double total = magicule + aura;

        if (ep > 0) {
            EnergyHelper.setMaxMagicule(player, magicule + ep * 0.5D);
            EnergyHelper.setMaxAura(player, aura + ep * 0.5D);
            clampEnergy(player);
            return;
        }

        // At a total of 2 or below nothing can be taken, so the loss is skipped.
        if (total <= 2.0D) { return; }

        // With total 3 and ep -20 the loss is capped at 1.
        double loss = Math.min(-ep, total - 2.0D);
        double magiculeRatio = total <= 0.0D ? 0.5D : magicule / total;
        double magiculeLoss = loss * magiculeRatio;
        double auraLoss = loss - magiculeLoss;

        EnergyHelper.setMaxMagicule(player, Math.max(1.0D, magicule - magiculeLoss));
        EnergyHelper.setMaxAura(player, Math.max(1.0D, aura - auraLoss));
        clampEnergy(player);
    }

    /**
     * Lowering a maximum can leave current magicule or aura above it, so both are cut down to the
     * new maximum, and the storage is marked as changed.
     */
    private static void clampEnergy(ServerPlayer player) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);

        existence.setMagicule(Math.min(existence.getMagicule(), EnergyHelper.getMaxMagicule(player)));
        existence.setAura(Math.min(existence.getAura(), EnergyHelper.getMaxAura(player)));
        existence.markDirty();
    }

    private static boolean hasSkill(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(AllSkills.GREEN_THUMB.get()).isPresent();
    }

    /**
     * CropBlock also implements BonemealableBlock, so the crop test must come first; otherwise
     * unripe crops would pass. Other bonemealable blocks count at any growth stage.
     */
    private static boolean isHarvestedPlant(BlockState state) {
        if (state.getBlock() instanceof CropBlock crop) {
            return crop.getAge(state) >= crop.getMaxAge();
        }

        return state.getBlock() instanceof BonemealableBlock;
    }
}
