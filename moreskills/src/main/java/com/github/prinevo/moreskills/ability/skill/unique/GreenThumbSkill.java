/*
 * Implements a unique skill with three modes, which onPressed dispatches to after confirming the
 * holder is a server-side player with enough energy for the chosen mode. Mode 0 hands out one
 * random seed, mode 1 grows the block the player is looking at, and mode 2 trades 64 food items
 * for four timed effects. A mode that succeeds adds a mastery point, puts only its own mode on a
 * configured cooldown, swings the main hand, shows an action-bar message and plays one sound at a
 * mode-specific pitch. A mode that finds nothing to act on only shows a message. Costs, cooldowns,
 * range, duration and amplifiers are all read from the greenThumb section of
 * MoreSkillsConfigs.GRAND each time they are used.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.NotNull;

/**
 * Unique skill "Green Thumb".
 *
 * <p>Three modes:
 * <ul>
 *   <li><b>Blessing</b> — grants a random plant seed (wheat / beetroot / melon / pumpkin /
 *       torchflower / pitcher / Hipokute seeds)</li>
 *   <li><b>Growth</b> — advances the crop you look at by one age stage, or applies a bonemeal
 *       effect to other growable blocks (no bonemeal consumed)</li>
 *   <li><b>Offering</b> — consumes a stack of 64 food from inventory to grant self-regeneration,
 *       healthcare, magicule regeneration and haki coat</li>
 * </ul>
 */
public class GreenThumbSkill extends Skill {

    public GreenThumbSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    @NotNull
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/unique/green_thumb.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return MoreSkillsConfigs.GRAND.greenThumb.acquirementMagiculeCost.get();
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return MoreSkillsConfigs.GRAND.greenThumb.acquirementMastery.get();
    }

    // ── Modes ───────────────────────────────────────────────────────────────

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Fixed at three modes, numbered 0 to 2, matching nextMode, getModeId, getMagiculeCost and
        // onPressed.
        return 3;
    }

    @Override
    public int nextMode(LivingEntity holder, ManasSkillInstance instance, int currentMode, boolean backwards) {
        if (backwards) {
            // Wraps within 0 to 2: backwards from 0 gives 2 and forward from 2 gives 0. An
            // out-of-range value also folds back, so forward from 5 gives 0 and backwards from -3
            // gives 2.
            return currentMode <= 0 ? 2 : currentMode - 1;
        }
        return currentMode >= 2 ? 0 : currentMode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int modeValue) {
        return switch (modeValue) {
            case 0 -> "green_thumb.blessing";
            case 1 -> "green_thumb.growth";
            case 2 -> "green_thumb.offering";
            // Values outside 0 to 2 use the parent skill's id instead of one of the three mode
            // keys.
            default -> super.getModeId(instance, modeValue);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> MoreSkillsConfigs.GRAND.greenThumb.blessingCost.get();
            case 1 -> MoreSkillsConfigs.GRAND.greenThumb.growthCost.get();
            case 2 -> MoreSkillsConfigs.GRAND.greenThumb.offeringCost.get();
            default -> 0.0D;
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int modeValue) {
        // Client-side calls and non-player holders do nothing, because every mode needs a
        // ServerPlayer for its inventory, effects or level.
        if (!(entity instanceof ServerPlayer player)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, modeValue)) return;

        switch (modeValue) {
            case 0 -> blessing(instance, player, modeValue);
            case 1 -> growth(instance, player, modeValue);
            case 2 -> offering(instance, player, modeValue);
            default -> {
                // Invalid mode, do nothing
            }
        }
    }

    // ── Blessing ────────────────────────────────────────────────────────────

    private void blessing(ManasSkillInstance instance, ServerPlayer player, int modeValue) {
        RandomSource random = player.getRandom();
        List<Item> pool = seedPool();
        // The pool holds seven seeds, so nextInt(7) yields 0 to 6 and each seed has a one in seven
        // chance.
        ItemStack seed = new ItemStack(pool.get(random.nextInt(pool.size())));
        // A copy is added because Inventory.add can shrink the stack it receives, and seed must
        // stay intact for the name in the message below. If the inventory cannot take the item, a
        // fresh copy is dropped at the player instead.
        if (!player.getInventory().add(seed.copy())) {
            player.drop(seed.copy(), false);
        }
        // Mastery and cooldown are applied every time, since this mode has no failure path once it
        // starts.
        instance.addMasteryPoint(player);
        instance.setCoolDown(MoreSkillsConfigs.GRAND.greenThumb.blessingCooldownTicks.get(), modeValue);
        player.swing(InteractionHand.MAIN_HAND, true);
        player.displayClientMessage(
                Component.translatable("tensuramoreskills.skill.green_thumb.blessing", seed.getHoverName()),
                true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    // ── Growth ──────────────────────────────────────────────────────────────

    private void growth(ManasSkillInstance instance, ServerPlayer player, int modeValue) {
        ServerLevel level = player.serverLevel();
        double range = MoreSkillsConfigs.GRAND.greenThumb.growthRange.get();
        // Casts a ray from the eyes along the look direction for growthRange blocks, hitting block
        // outlines and passing through fluids.
        BlockHitResult hit = level.clip(new ClipContext(
                player.getEyePosition(),
                player.getEyePosition().add(player.getLookAngle().scale(range)),
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                player));
        // A miss shows the no-plant message and returns before any cooldown or mastery is applied.
        if (hit.getType() != HitResult.Type.BLOCK) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.green_thumb.no_plant"), true);
            return;
        }
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();

        boolean grew = false;
        // Crops are checked first, so they advance exactly one age stage here and never take the
        // bonemeal branch. For example, a crop at age 5 of max 7 becomes age 6, while one already
        // at max age counts as not grown.
        if (block instanceof CropBlock crop) {
            int age = crop.getAge(state);
            if (age < crop.getMaxAge()) {
                // UPDATE_ALL notifies neighbours and sends the new state to clients.
                level.setBlock(pos, crop.getStateForAge(Math.min(crop.getMaxAge(), age + 1)), Block.UPDATE_ALL);
                grew = true;
            }
        } else if (block instanceof BonemealableBlock growable
                && growable.isValidBonemealTarget(level, pos, state)
                && growable.isBonemealSuccess(level, level.random, pos, state)) {
            // Reached only when the block is a valid target and its own success roll passed. A
            // failed roll leaves grew false, so the attempt is reported as no plant and sets no
            // cooldown.
            growable.performBonemeal(level, level.random, pos, state);
            grew = true;
        }

        // Cooldown and mastery follow only a successful growth, so a failed attempt can be retried
        // at once.
        if (grew) {
            instance.addMasteryPoint(player);
            instance.setCoolDown(MoreSkillsConfigs.GRAND.greenThumb.growthCooldownTicks.get(), modeValue);
            player.swing(InteractionHand.MAIN_HAND, true);
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.green_thumb.growth"), true);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.2F);
        } else {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.green_thumb.no_plant"), true);
        }
    }

    // ── Offering ────────────────────────────────────────────────────────────

    private void offering(ManasSkillInstance instance, ServerPlayer player, int modeValue) {
        int foodIndex = -1;
        // Scans inventory slots in index order and stops at the first stack that
        // GreenThumbSkillHelper.isFood accepts and that holds at least 64 items. Stacks are never
        // combined, so two stacks of 40 do not qualify.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (GreenThumbSkillHelper.isFood(stack) && stack.getCount() >= 64) {
                foodIndex = i;
                break;
            }
        }
        if (foodIndex < 0) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.green_thumb.no_offering"), true);
            return;
        }
        // Consume 64 items of the first qualifying stack found.
        player.getInventory().getItem(foodIndex).shrink(64);

        // All four effects share one configured duration but each uses its own amplifier. The
        // flags mark each effect as ambient, hide its particles and keep its icon.
        int duration = MoreSkillsConfigs.GRAND.greenThumb.offeringDurationTicks.get();
        player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION), duration,
                MoreSkillsConfigs.GRAND.greenThumb.offeringRegenerationAmplifier.get(), true, false, true));
        player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.HEALTHCARE), duration,
                MoreSkillsConfigs.GRAND.greenThumb.offeringHealthcareAmplifier.get(), true, false, true));
        player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_REGENERATION), duration,
                MoreSkillsConfigs.GRAND.greenThumb.offeringMagiculeRegenerationAmplifier.get(), true, false, true));
        player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT), duration,
                MoreSkillsConfigs.GRAND.greenThumb.offeringHakiCoatAmplifier.get(), true, false, true));

        instance.addMasteryPoint(player);
        instance.setCoolDown(MoreSkillsConfigs.GRAND.greenThumb.offeringCooldownTicks.get(), modeValue);
        player.swing(InteractionHand.MAIN_HAND, true);
        player.displayClientMessage(Component.translatable("tensuramoreskills.skill.green_thumb.offering"), true);
        // A pitch of 0.8 here, 1.0 for blessing and 1.2 for growth makes the three modes sound
        // different with one sound event.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    // ── Seed pool ───────────────────────────────────────────────────────────

    private static List<Item> seedPool() {
        // Builds a new list on each call, and blessing picks from it uniformly by size, so adding
        // or removing an entry changes the odds. The list must stay non-empty, because nextInt(0)
        // throws.
        List<Item> seeds = new ArrayList<>();
        seeds.add(Items.WHEAT_SEEDS);
        seeds.add(Items.BEETROOT_SEEDS);
        seeds.add(Items.MELON_SEEDS);
        seeds.add(Items.PUMPKIN_SEEDS);
        seeds.add(Items.TORCHFLOWER_SEEDS);
        seeds.add(Items.PITCHER_POD);
        seeds.add(TensuraMaterialItems.HIPOKUTE_SEEDS.get());
        return seeds;
    }
}
