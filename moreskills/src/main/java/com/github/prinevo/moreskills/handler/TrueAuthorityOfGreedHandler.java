/*
 * Connects the True Authority of Greed skill to server-side skill activation, damage, spiritual
 * damage and death events. Each listener looks up the skill instance on the affected entity and
 * leaves the decision to static or instance methods of the skill class: whether a locked state
 * exists, whether to cancel a hit, what spiritual multiplier to apply, and how to clean up on
 * death. Several paths call restoreLockedState after acting. Only the hit-cancelling listener
 * interrupts its event; the others always pass.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.ability.skill.ultimate.TrueAuthorityOfGreedSkill;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.event.TensuraEntityEvents;

import java.util.Optional;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class TrueAuthorityOfGreedHandler {
    private TrueAuthorityOfGreedHandler() {
    }

    public static void init() {
        // Runs on any skill activation by an entity that holds this skill, whatever key or mode
        // was used, and restores a stored locked state. It always passes, so the activation itself
        // goes ahead.
        SkillEvents.ACTIVATE_SKILL.register((changeable, livingEntity, keyNumber, mode) -> {
            if (livingEntity.level().isClientSide()) {
                return EventResult.pass();
            }

            Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(livingEntity)
                    .getSkill(AllSkills.TRUE_AUTHORITY_OF_GREED.get());
            if (optional.isPresent() && TrueAuthorityOfGreedSkill.hasLockedState(optional.get())) {
                TrueAuthorityOfGreedSkill.restoreLockedState(optional.get(), livingEntity);
            }
            return EventResult.pass();
        });

        // The same handler is registered on two damage stages, so a hit that gets past the first
        // stage can still be stopped at the second.
        EntityEvents.LIVING_PRE_DAMAGED.register(TrueAuthorityOfGreedHandler::cancelIncomingHit);
        EntityEvents.LIVING_ON_BEING_DAMAGED.register(TrueAuthorityOfGreedHandler::cancelIncomingHit);
        TensuraEntityEvents.SPIRITUAL_HURT_EVENT.register(TrueAuthorityOfGreedHandler::reduceSpiritualDamage);
        EntityEvents.DEATH_EVENT_FIRST.register(TrueAuthorityOfGreedHandler::onDeath);
    }

    private static EventResult cancelIncomingHit(LivingEntity entity, DamageSource source, float amount) {
        if (entity.level().isClientSide()) {
            return EventResult.pass();
        }
        // Damage whose source or direct entity is the target itself always passes.
        if (source.getEntity() == entity || source.getDirectEntity() == entity) {
            return EventResult.pass();
        }

        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(entity)
                .getSkill(AllSkills.TRUE_AUTHORITY_OF_GREED.get());
        if (optional.isEmpty()) {
            return EventResult.pass();
        }

        ManasSkillInstance instance = optional.get();
        if (!TrueAuthorityOfGreedSkill.shouldCancelIncomingHit(instance)) {
            return EventResult.pass();
        }

        TrueAuthorityOfGreedSkill.restoreLockedState(instance, entity);
        // Clears the hurt cooldown, so the cancelled hit leaves no invulnerability window behind.
        entity.invulnerableTime = 0;
        return EventResult.interruptFalse();
    }

    /**
     * A multiplier of 1 or more leaves damage unchanged, so this listener never raises it. Below 1
     * it scales the amount; for example, 10 × 0.25 = 2.5. originalAmount and resistPercentage are
     * not changed.
     */
    private static EventResult reduceSpiritualDamage(LivingEntity target, Entity attacker, float originalAmount,
                                                     Changeable<Float> resistPercentage, Changeable<Float> amount,
                                                     Changeable<DamageSource> source) {
        if (target.level().isClientSide()) {
            return EventResult.pass();
        }
        if (attacker == target) {
            return EventResult.pass();
        }

        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(target)
                .getSkill(AllSkills.TRUE_AUTHORITY_OF_GREED.get());
        if (optional.isEmpty()) {
            return EventResult.pass();
        }

        ManasSkillInstance instance = optional.get();
        float multiplier = TrueAuthorityOfGreedSkill.getSpiritualDamageMultiplier(instance);
        if (multiplier >= 1.0F) {
            return EventResult.pass();
        }

        amount.set(amount.get() * multiplier);
        TrueAuthorityOfGreedSkill.restoreLockedState(instance, target);
        return EventResult.pass();
    }

    private static EventResult onDeath(LivingEntity entity, DamageSource source) {
        if (entity.level().isClientSide()) {
            return EventResult.pass();
        }

        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(entity)
                .getSkill(AllSkills.TRUE_AUTHORITY_OF_GREED.get());
        // Cleanup runs only when the stored instance's skill is a TrueAuthorityOfGreedSkill. The
        // event always passes, so the death continues.
        if (optional.isPresent() && optional.get().getSkill() instanceof TrueAuthorityOfGreedSkill skill) {
            skill.cleanupOnDeath(optional.get(), entity, source);
        }
        return EventResult.pass();
    }
}
