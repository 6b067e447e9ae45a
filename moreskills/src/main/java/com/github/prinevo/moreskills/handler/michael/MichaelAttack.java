/*
 * Contract for one mode handler: an id, a magicule cost and a press action. Hold, release and
 * cleanup are optional; the default onHeld returns false, and the default onRelease and cleanup do
 * nothing.
 */
package com.github.prinevo.moreskills.handler.michael;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

public interface MichaelAttack {
    String modeId();

    double magiculeCost(LivingEntity entity, ManasSkillInstance instance);

    void activate(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode);

    default boolean onHeld(final ManasSkillInstance instance, final LivingEntity entity, final int heldTicks, final int mode) {
        return false;
    }

    default void onRelease(final ManasSkillInstance instance, final LivingEntity entity, final int heldTicks, final int keyNumber, final int mode) {
    }

    default void cleanup(final LivingEntity entity) {
    }
}
