/*
 * Contract for one sovereign-light mode as driven by the light handler: name, cost and activation
 * are required, while holding, release, interrupt, tick and cleanup are optional hooks whose
 * defaults do nothing and report false.
 */
package com.github.prinevo.moreskills.handler.avalon;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

interface AvalonSovereignModeHandler {
    String name();
    double magiculeCost(LivingEntity entity, ManasSkillInstance instance);
    void activate(ManasSkillInstance instance, LivingEntity entity, int topMode);
    /**
     * The default false is what the light handler's onHeld passes back for a mode without a held
     * phase.
     */
    default boolean onHeld(final ManasSkillInstance instance, final LivingEntity entity, final int heldTicks, final int topMode) { return false; }
    default void onRelease(final ManasSkillInstance instance, final LivingEntity entity, final int heldTicks, final int keyNumber, final int topMode) {}
    default boolean shouldTriggerReleaseOnHeldInterrupt(final ManasSkillInstance instance, final LivingEntity entity, final int keyNumber, final int topMode) { return false; }
    default void tick(final ManasSkillInstance instance, final LivingEntity entity) {}
    default void cleanup(final LivingEntity entity) {}
}
