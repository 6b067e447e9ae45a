/*
 * Registers listeners on Tensura entity and skill events, and init() must run once for any of them
 * to take effect. Portal travel, instant transmission and engraving each feed one point of core
 * flame progress to an entity holding Phainon, passed on through PhainonHandler. Every listener
 * also guards the skill: an attempt to plunder Phainon is cancelled and kills the plunderer, and
 * learning it is blocked for a player who fails the skill's acquiring check.
 */
package com.github.prinevo.moreskills.handler.phainon;

import com.github.prinevo.moreskills.ability.skill.shades.PhainonSkill;
import com.github.prinevo.moreskills.registry.skill.ShadeSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class PhainonProgressHooks {
    private PhainonProgressHooks() {
    }

    public static void init() {
        TensuraEntityEvents.DIMENSION_TRAVEL_EVENT
                .register((entity, portal, dimension) -> {
                    if (entity instanceof LivingEntity living) {
                        // Both travel events count toward PASSAGE, one point per event, and only
                        // for an entity for which getPhainon yields an instance.
                        PhainonHandler.getPhainon(living).ifPresent(instance -> PhainonHandler.grantOrMessage(living, instance, PhainonProgress.CoreFlame.PASSAGE, 1));
                    }
                    // Returning pass leaves the event to run normally, so progress tracking never
                    // blocks travel.
                    return EventResult.pass();
                });

        TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT
                .register((entity, user, skill, vec3) -> {
                    if (entity instanceof LivingEntity living) {
                        PhainonHandler.getPhainon(living).ifPresent(instance -> PhainonHandler.grantOrMessage(living, instance, PhainonProgress.CoreFlame.PASSAGE, 1));
                    }
                    return EventResult.pass();
                });

        TensuraEntityEvents.ENGRAVE_EVENT
                .register((entity, stack, enchantment, level) -> {
                    // ENGRAVE_EVENT gives a LivingEntity directly, so no type check is needed
                    // before counting REASON progress.
                    PhainonHandler.getPhainon(entity).ifPresent(instance -> PhainonHandler.grantOrMessage(entity, instance, PhainonProgress.CoreFlame.REASON, 1));
                    return EventResult.pass();
                });

        TensuraSkillEvents.SKILL_PLUNDER.register((attacker, target, temporary, skill) -> {
            ManasSkill value = skill.get();
            // The skill is compared by identity with the registry entry, so only Phainon itself
            // triggers this branch.
            if (value == ShadeSkills.PHAINON.get()) {
                if (attacker instanceof LivingEntity living) {
                    living.kill();
                    living.sendSystemMessage(Component.literal("Phainon rejects false deliverance.").withStyle(ChatFormatting.DARK_RED));
                }
                // Clearing the holder and returning interruptFalse cancels the plunder, so the
                // skill is not taken from the target.
                skill.set(null);
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });

        TensuraSkillEvents.SKILL_LEARNING.register((instance, entity, level, cost, changeableCost) -> {
            if (instance.getSkill() != ShadeSkills.PHAINON.get()) return EventResult.pass();
            // The requirement check is only run for players; other learners pass through.
            if (entity instanceof Player player) {
                if (!((PhainonSkill) ShadeSkills.PHAINON.get()).checkAcquiringRequirement(player, 0.0)) {
                    entity.sendSystemMessage(Component.literal("You do not meet Phainon's requirements.").withStyle(ChatFormatting.RED));
                    return EventResult.interruptFalse();
                }
            }
            return EventResult.pass();
        });
    }
}
