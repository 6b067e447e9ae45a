/*
 * Contract for a single Asmoday mode: it supplies an id, a magicule cost and press behavior. Hold,
 * release and cleanup are optional; by default holding reports false and the other two do nothing.
 */
package com.github.prinevo.moreskills.handler.asmoday;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

public interface AsmodayAttack {
    String modeId();

    double magiculeCost(LivingEntity user, ManasSkillInstance instance);

    void activate(ManasSkillInstance instance, LivingEntity user, int keyNumber, int mode);

    default boolean onHeld(ManasSkillInstance instance, LivingEntity user, int heldTicks, int mode) {
        return false;
    }

    default void onRelease(ManasSkillInstance instance, LivingEntity user, int heldTicks, int keyNumber, int mode) {
    }

    default void cleanup(LivingEntity user) {
    }
}
