/*
 * Keeps magicule poison off a player who carries a summoner item with its immunity enabled. init
 * registers one listener on effect addition. The listener passes every event except magicule
 * poison on a player. When a summoner is found in the main inventory or offhand, the effect is
 * removed and the addition is interrupted.
 */
package com.github.prinevo.moreskills.event;

import com.github.prinevo.moreskills.item.FeldwayAngelSummonerItem;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ModEffectBlockEvents {
    private ModEffectBlockEvents() {}

    public static void init() {
        // Each call to init registers another listener, so it should run once.
        EntityEvents.LIVING_EFFECT_ADDED.register((entity, source, changeableInstance) -> {
            if (!(entity instanceof Player player)) {
                return EventResult.pass();
            }

            MobEffectInstance instance = changeableInstance.get();
            if (instance == null) {
                return EventResult.pass();
            }

            if (!instance.getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON))) {
                return EventResult.pass();
            }

            if (hasEnabledFeldwayImmunity(player)) {
                // Removes any instance the player already has. interruptFalse then stops the new
                // instance from being applied.
                player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
    }

    private static boolean hasEnabledFeldwayImmunity(Player player) {
        // The search returns at the first match. items covers hotbar and main slots, and armor
        // slots are not checked.
        for (ItemStack stack : player.getInventory().items) {
            if (stack.getItem() instanceof FeldwayAngelSummonerItem && FeldwayAngelSummonerItem.hasMagiculePoisonImmunityEnabled(stack)) {
                return true;
            }
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (stack.getItem() instanceof FeldwayAngelSummonerItem && FeldwayAngelSummonerItem.hasMagiculePoisonImmunityEnabled(stack)) {
                return true;
            }
        }
        return false;
    }
}
