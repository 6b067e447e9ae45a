/*
 * Evolves the Excalibur in the main hand into True Excalibur with one press at no magicule cost.
 * activate checks the held item and builds a new stack of the evolved item. It adds three
 * enchantments and a random engraving scaled by the entity's max EP, then swaps the stack into the
 * main hand. Afterwards it plays a vertical light effect and sound, sends a message, sets a
 * 100-tick cooldown and grants a mastery point.
 */
package com.github.prinevo.moreskills.handler.arthur;

import com.github.prinevo.moreskills.net.msg.ArthurTrueExcaliburVfxPayload;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.enchantment.EngravingHelper;
import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.Vec3;

public final class ArthurTrueExcaliburHandler implements ArthurModeHandler {
    @Override
    public String modeId() {
        return "arthur_once_and_future_king.true_excalibur";
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return 0.0D;
    }

    @Override
    public void activate(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        ItemStack held = entity.getMainHandItem();
        // With the wrong item the method returns right after the message, so no cooldown or
        // mastery is applied.
        if (!held.is(TenaddexItems.EXCALIBUR.get())) {
            entity.sendSystemMessage(Component.literal("You must hold Excalibur.").withStyle(ChatFormatting.RED));
            return;
        }

        // The new stack keeps the old count and the old stack's component changes, so its existing
        // data carries onto the evolved item before the enchantments below are added.
        ItemStack evolved = new ItemStack(TenaddexItems.TRUE_EXCALIBUR.get().builtInRegistryHolder(), held.getCount(), held.getComponentsPatch());
        Registry<Enchantment> enchantments = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        evolved.enchant(enchantments.getHolderOrThrow(TensuraEnchantments.HOLY_WEAPON), 2);
        evolved.enchant(enchantments.getHolderOrThrow(TensuraEnchantments.HOLY_COAT), 2);
        evolved.enchant(enchantments.getHolderOrThrow(TensuraEnchantments.TRANSCENDENCE), 1);
        // The engraving is scaled by the entity's max EP and applied before the swap, so the stack
        // placed in hand already carries it.
        EngravingHelper.grantRandomEngraving(entity, evolved, EnergyHelper.getMaxEP(entity));
        entity.setItemInHand(InteractionHand.MAIN_HAND, evolved);

        Vec3 start = RoyalSkillSupport.eye(entity);
        ArthurTrueExcaliburVfxPayload.send(level, entity, null, start, start.add(0.0D, 8.0D, 0.0D), 9.0F, 120, 0);
        level.playSound(null, entity.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 3.0F, 1.35F);
        entity.swing(InteractionHand.MAIN_HAND, true);
        entity.sendSystemMessage(Component.literal("Excalibur has awakened into True Excalibur.").withStyle(ChatFormatting.GOLD));
        // 100 ticks, which is 5 seconds at the standard 20 ticks per second.
        instance.setCoolDown(100, mode);
        instance.addMasteryPoint(entity);
    }
}
