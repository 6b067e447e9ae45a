/*
 * Registers an ACTIVATE_SKILL listener that, on the server, restores the Authority of Greed
 * skill's locked state whenever an entity holding that skill activates any skill while a locked
 * state is stored. The listener always returns pass, so the activation itself goes ahead.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.ability.skill.unique.AuthorityOfGreedSkill;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import java.util.Optional;

public final class AuthorityOfGreedHandler {
    private AuthorityOfGreedHandler() {}

    public static void init() {
        SkillEvents.ACTIVATE_SKILL.register((changeable, livingEntity, keyNumber, mode) -> {
            if (livingEntity.level().isClientSide()) return EventResult.pass();

            Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(livingEntity)
                    .getSkill(AllSkills.AUTHORITY_OF_GREED.get());
            if (optional.isEmpty()) return EventResult.pass();

            ManasSkillInstance instance = optional.get();

            if (!AuthorityOfGreedSkill.hasLockedState(instance)) return EventResult.pass();

            // Runs for every activation key and mode, not only activations of this skill.
            AuthorityOfGreedSkill.restoreLockedState(instance, livingEntity);

            return EventResult.pass();
        });
    }
}
