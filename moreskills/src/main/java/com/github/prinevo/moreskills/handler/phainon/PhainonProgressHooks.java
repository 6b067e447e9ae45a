/*
 * Registers event listeners that advance Phainon Core Flame progress and guard how the Phainon
 * skill changes hands. Changing dimension and instant transmission each grant one Passage step,
 * and engraving grants one Reason step. Each grant goes through PhainonHandler.grantOrMessage, and
 * only for entities that PhainonHandler.getPhainon finds holding the skill. A separate plunder
 * listener stops Phainon from being stolen, and a learning listener blocks players who fail the
 * skill's own acquiring check.
 */
package com.github.prinevo.moreskills.handler.phainon;

import com.github.prinevo.moreskills.registry.skill.ShadeSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Event hooks granting Core Flame progress, plus plunder and learning control for Phainon. */
public final class PhainonProgressHooks {
    private PhainonProgressHooks() {
    }

    /**
     * Every call registers another full set of listeners, so one event would then grant progress
     * more than once; call this a single time during setup.
     */
    public static void init() {
        // Non-living travellers are ignored, and the result is always pass, so progress is granted
        // without ever changing the outcome of the travel.
        TensuraEntityEvents.DIMENSION_TRAVEL_EVENT.register((entity, portal, dimension) -> {
            if (entity instanceof LivingEntity living) {
                PhainonHandler.getPhainon(living).ifPresent(phainon ->
                    PhainonHandler.grantOrMessage(living, phainon, PhainonProgress.CoreFlame.PASSAGE, 1));
            }
            return EventResult.pass();
        });

        // Counts the same Passage step as crossing dimensions, so both ways of moving add one to
        // the same progress.
        TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.register((entity, user, skill, vec3) -> {
            if (entity instanceof LivingEntity living) {
                PhainonHandler.getPhainon(living).ifPresent(phainon ->
                    PhainonHandler.grantOrMessage(living, phainon, PhainonProgress.CoreFlame.PASSAGE, 1));
            }
            return EventResult.pass();
        });

        // No instanceof check here, because the entity is handed straight to getPhainon; engraving
        // adds one Reason step and never blocks the engrave.
        TensuraEntityEvents.ENGRAVE_EVENT.register((entity, stack, enchantment, level) -> {
            PhainonHandler.getPhainon(entity).ifPresent(phainon ->
                PhainonHandler.grantOrMessage(entity, phainon, PhainonProgress.CoreFlame.REASON, 1));
            return EventResult.pass();
        });

        // Only plunder of Phainon itself is handled; any other skill falls through to pass and is
        // left to other listeners.
        TensuraSkillEvents.SKILL_PLUNDER.register((target, attacker, temporary, skill) -> {
            ManasSkill plundered = skill.get();
            if (plundered == ShadeSkills.PHAINON.get()) {
                if (attacker instanceof LivingEntity living) {
                    living.kill();
                    living.sendSystemMessage(PhainonFx.text("Phainon rejects false deliverance.")
                        .withStyle(ChatFormatting.DARK_RED));
                }
                // Clearing the holder and then returning interruptFalse stops the plunder, so the
                // target keeps Phainon. A non-living attacker is not killed, but the plunder is
                // still refused.
                skill.set(null);
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });

        // The checks run in order: other skills pass, then the persistent admin flag, then the
        // requirement check.
        TensuraSkillEvents.SKILL_LEARNING.register((instance, entity, level, cost, changeableCost) -> {
            if (instance.getSkill() != ShadeSkills.PHAINON.get()) {
                return EventResult.pass();
            }
            // A player whose persistent data holds the PhainonAdminAcquire flag skips the
            // requirement check entirely.
            if (entity instanceof Player player && player.getPersistentData().getBoolean("PhainonAdminAcquire")) {
                return EventResult.pass();
            }
            // Non-player entities never reach this check and always pass. A player who fails
            // checkAcquiringRequirement with 0.0 is told why and the learning is cancelled.
            if (entity instanceof Player player && !ShadeSkills.PHAINON.get()
                .checkAcquiringRequirement(player, 0.0)) {
                entity.sendSystemMessage(PhainonFx.text("You do not meet Phainon's requirements.")
                    .withStyle(ChatFormatting.RED));
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
    }
}
