/*
 * Forwards each of its three methods, with the arguments unchanged, to the method of the same name
 * in the combat tactics class, so hunting uses the same scoring, approach point and motion. Strike
 * timing and intercept blocks are not offered here.
 */
package com.github.prinevo.moreskills.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Narrow wrapper that delegates to ArsWeissCloneCombatTactics.
 */
public final class ArsWeissCloneHuntTactics {
    private ArsWeissCloneHuntTactics() {
    }

    /**
     * As in the combat version, a lower result marks a better target.
     */
    public static double targetScore(ArsWeissCloneEntity clone, ServerPlayer owner, LivingEntity target, String query) {
        return ArsWeissCloneCombatTactics.targetScore(clone, owner, target, query);
    }

    public static Vec3 approachPoint(ArsWeissCloneEntity clone, ServerPlayer owner, LivingEntity target) {
        return ArsWeissCloneCombatTactics.approachPoint(clone, owner, target);
    }

    public static void applyCombatMotion(ArsWeissCloneEntity clone, ServerPlayer owner, LivingEntity target) {
        ArsWeissCloneCombatTactics.applyCombatMotion(clone, owner, target);
    }
}
