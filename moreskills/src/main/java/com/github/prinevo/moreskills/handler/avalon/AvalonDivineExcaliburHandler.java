/*
 * Turns a True Excalibur held in the main hand into a Divine Excalibur with fixed holy
 * enchantments and a random engraving, then plays ascension effects and sets a cooldown. The mode
 * costs no magicules and does nothing on the client side.
 */
package com.github.prinevo.moreskills.handler.avalon;

import com.github.prinevo.moreskills.net.msg.AvalonDivineExcaliburVfxPayload;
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

public final class AvalonDivineExcaliburHandler implements AvalonModeHandler {
    @Override
    public String modeId() {
        return "avalon_god_of_eternal_kingdom.divine_excalibur";
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return 0D;
    }

    @Override
    public void activate(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        ItemStack held = entity.getMainHandItem();
        // Without the item only a red message is sent, and no cooldown or mastery is applied, so
        // the player can retry at once.
        if (!held.is(TenaddexItems.TRUE_EXCALIBUR.get())) {
            entity.sendSystemMessage(Component.literal("You must hold True Excalibur.").withStyle(ChatFormatting.RED));
            return;
        }
        // The new stack keeps the held stack's count and component patch, so data components
        // already on the sword carry over before the fixed enchantments are added.
        ItemStack evolved = new ItemStack(TenaddexItems.DIVINE_EXCALIBUR.get().builtInRegistryHolder(), held.getCount(), held.getComponentsPatch());
        // registryOrThrow and getHolderOrThrow throw if the registry or an entry is absent, which
        // stops the method before the held item is replaced.
        Registry<Enchantment> enchantments = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        evolved.enchant(enchantments.getHolderOrThrow(TensuraEnchantments.HOLY_WEAPON), 2);
        evolved.enchant(enchantments.getHolderOrThrow(TensuraEnchantments.HOLY_COAT), 3);
        evolved.enchant(enchantments.getHolderOrThrow(TensuraEnchantments.TRANSCENDENCE), 3);
        // The engraving roll is given the caster's maximum EP.
        EngravingHelper.grantRandomEngraving(entity, evolved, EnergyHelper.getMaxEP(entity));
        // Replacing the main-hand stack removes the original True Excalibur.
        entity.setItemInHand(InteractionHand.MAIN_HAND, evolved);
        Vec3 start = RoyalSkillSupport.eye(entity);
        AvalonDivineExcaliburVfxPayload.send(level, entity, null, start, start.add(0D, 18D, 0D), 16f, 180, 0);
        level.playSound(null, entity.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 5.0f, 1.8f);
        entity.swing(InteractionHand.MAIN_HAND, true);
        entity.sendSystemMessage(Component.literal("True Excalibur has ascended into Divine Excalibur.")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // A cooldown of 160 is set only after a successful ascension.
        instance.setCoolDown(160, mode);
        instance.addMasteryPoint(entity);
    }
}
