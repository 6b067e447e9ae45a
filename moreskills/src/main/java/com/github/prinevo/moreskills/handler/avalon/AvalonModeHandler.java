/*
 * Defines one selectable mode of the Avalon skill. A mode must supply its id, its magicule cost
 * and what activation does. The held, release, tick and cleanup hooks default to doing nothing or
 * returning false, so a mode overrides only the phases it uses.
 */
package com.github.prinevo.moreskills.handler.avalon;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

public interface AvalonModeHandler {
    String modeId();

    double magiculeCost(LivingEntity entity, ManasSkillInstance instance);

    void activate(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode);

    default boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return false;
    }

    default void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
    }

    /**
     * With the default of false, interrupting a held key does not fall through to onRelease.
     */
    default boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        return false;
    }

    default void tick(ManasSkillInstance instance, LivingEntity entity) {
    }

    default void cleanup(LivingEntity entity) {
    }
}
