/*
 * Contract for an Avalon law: a display name, a visual-effect sender, and activation, per-tick and
 * deactivation hooks that do nothing unless overridden.
 */
package com.github.prinevo.moreskills.handler.avalon;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

interface AvalonLawHandler {
    String name();
    void sendVfx(ServerLevel level, LivingEntity owner, float radius, int duration, int variant);
    default void onActivate(ManasSkillInstance skill, LivingEntity owner) {}
    default void tick(ManasSkillInstance skill, LivingEntity owner) {}
    default void onDeactivate(ManasSkillInstance skill, LivingEntity owner) {}
}
