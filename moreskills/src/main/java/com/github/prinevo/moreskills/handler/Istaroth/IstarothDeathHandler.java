/*
 * Registers, once, a first-priority death listener. A living entity holding the Istaroth skill,
 * toggled on and mastered, can cancel its own death through IstarothTimeHandler. Otherwise the
 * entity's owner state in that handler is cleared and the death goes ahead.
 */
package com.github.prinevo.moreskills.handler.Istaroth;

import com.github.prinevo.moreskills.registry.skill.ShadeSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;

public final class IstarothDeathHandler {
    /**
     * Prevents registering the listener twice when init is called repeatedly.
     */
    private static boolean initialized;

    private IstarothDeathHandler() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        EntityEvents.DEATH_EVENT_FIRST.register((entity, source) -> {
            if (!(entity instanceof LivingEntity living)) {
                return EventResult.pass();
            }
            Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(living)
                    .getSkill(ShadeSkills.ISTAROTH.get());
            if (optional.isEmpty()) {
                return EventResult.pass();
            }
            ManasSkillInstance instance = optional.get();
            if (instance.isToggled() && instance.isMastered(living)) {
                boolean denied = IstarothTimeHandler.shouldChronologyDeny(living, source, Float.MAX_VALUE);
                if (denied) {
                    // Health is raised to at least 1 before interrupting, so the entity does not
                    // survive at zero health.
                    living.setHealth(Math.max(1.0F, living.getHealth()));
                    return EventResult.interruptFalse();
                }
            }
            // Reached on every death that is not denied, including skills that are untoggled or
            // unmastered.
            IstarothTimeHandler.clearOwner(living);
            return EventResult.pass();
        });
    }
}
