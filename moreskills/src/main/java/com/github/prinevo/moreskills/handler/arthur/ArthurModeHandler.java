/*
 * Defines one mode of a skill: activate plus optional hold, release, per-tick and cleanup hooks.
 * The defaults make a mode a single press: onHeld returns false,
 * shouldTriggerReleaseOnHeldInterrupt returns false, and the other hooks do nothing.
 */
package com.github.prinevo.moreskills.handler.arthur;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

public interface ArthurModeHandler {
    String modeId();

    double magiculeCost(LivingEntity entity, ManasSkillInstance instance);

    void activate(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode);

    default boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return false;
    }

    default void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
    }

    default boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        return false;
    }

    default void tick(ManasSkillInstance instance, LivingEntity entity) {
    }

    default void cleanup(LivingEntity entity) {
    }
}
