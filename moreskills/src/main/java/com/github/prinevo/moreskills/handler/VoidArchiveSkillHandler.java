/*
 * Registers a death listener that may record a victim into the killer's Void Archive, and a
 * per-level server tick hook that advances deployed traps through VoidArchiveForgeData.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.ability.skill.unique.VoidArchiveForgeData;
import com.github.prinevo.moreskills.ability.skill.unique.VoidArchiveSkill;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.TickEvent;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Lets Void Archive holders record entities they kill, with a small chance that grows slightly
 * with mastery, and ticks deployed traps each server level tick.
 */
public final class VoidArchiveSkillHandler {
    private static final float BASE_RECORD_KILL_CHANCE = 0.05F;
    private static final float MAX_RECORD_KILL_CHANCE = 0.12F;

    private VoidArchiveSkillHandler() {
    }

    public static void init() {
        EntityEvents.DEATH_EVENT_LAST.register((entity, source) -> {
            Entity sourceEntity = source.getEntity();
            // Kills with no living attacker, and self-kills, are ignored.
            if (!(sourceEntity instanceof LivingEntity attacker) || entity == attacker) return EventResult.pass();
            // The isAlive check skips deaths that were undone before this last-stage death event
            // ran.
            if (entity.level().isClientSide() || entity.isAlive()) return EventResult.pass();

            Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(attacker).getSkill(VoidArchiveSkill.SKILL_ID);
            if (optional.isEmpty()) return EventResult.pass();

            ManasSkill manasSkill = optional.get().getSkill();
            if (manasSkill instanceof VoidArchiveSkill skill) {
                ManasSkillInstance instance = optional.get();
                // The bonus is mastery divided by 20000, capped at 0.07. At mastery 0 the chance
                // is 0.05, at 1000 it is 0.10, and from 1400 up it is 0.12. Negative mastery
                // lowers the chance below the base.
                float masteryBonus = (float) Math.min(0.07D, instance.getMastery() / 20_000.0D);
                float chance = Math.min(MAX_RECORD_KILL_CHANCE, BASE_RECORD_KILL_CHANCE + masteryBonus);
                if (attacker.getRandom().nextFloat() < chance) {
                    // Only a successful roll records the entity, and the instance is marked dirty
                    // so the record persists.
                    skill.recordKilledEntity(instance, entity);
                    instance.markDirty();
                }
            }

            return EventResult.pass();
        });

        TickEvent.SERVER_LEVEL_POST.register(VoidArchiveForgeData::tickDeployedTraps);
    }
}
