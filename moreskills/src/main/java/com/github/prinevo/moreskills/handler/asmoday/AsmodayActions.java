/*
 * Maps an integer mode to one of a fixed, ordered list of Asmoday attacks and forwards key input
 * to the selected attack. Mode changes step cyclically through the list and clean up the attack
 * being left. A mode outside the list resolves to no attack, so input does nothing, cost is zero
 * and the caller's fallback id is used.
 */
package com.github.prinevo.moreskills.handler.asmoday;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

public final class AsmodayActions {
    /**
     * List position is the mode number: 0 is the space embodiment and 5 the avatar beam.
     * Reordering entries renumbers the modes.
     */
    private static final List<AsmodayAttack> ATTACKS = List.of(
            new AsmodaySpaceEmbodiment(),
            new AsmodaySpatialCubeBarrage(),
            new AsmodayCubeJudgement(),
            new AsmodayPrisonRealm(),
            new AsmodayEndBlackHole(),
            new AsmodayAvatarBeam()
    );

    private AsmodayActions() {}

    /**
     * Mode count comes only from the attack list; the instance does not affect it.
     */
    public static int getModes(ManasSkillInstance instance) {
        return ATTACKS.size();
    }

    /**
     * The current attack is cleaned up before the new mode is returned. Modes wrap at both ends:
     * forward from 5 gives 0, reverse from 0 gives 5. An empty list returns -1.
     */
    public static int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (ATTACKS.isEmpty()) return -1;

        AsmodayAttack current = getAttack(mode);
        if (current != null) current.cleanup(entity);

        if (reverse) return mode <= 0 ? ATTACKS.size() - 1 : mode - 1;
        return mode >= ATTACKS.size() - 1 ? 0 : mode + 1;
    }

    public static String getModeId(ManasSkillInstance instance, int mode, String fallback) {
        AsmodayAttack attack = getAttack(mode);
        return attack == null ? fallback : attack.modeId();
    }

    public static double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        AsmodayAttack attack = getAttack(mode);
        return attack == null ? 0D : attack.magiculeCost(entity, instance);
    }

    public static void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        AsmodayAttack attack = getAttack(mode);
        if (attack != null) attack.activate(instance, entity, keyNumber, mode);
    }

    /**
     * Returns false for an invalid mode, otherwise whatever the attack's onHeld reports.
     */
    public static boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        AsmodayAttack attack = getAttack(mode);
        return attack != null && attack.onHeld(instance, entity, heldTicks, mode);
    }

    public static void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        AsmodayAttack attack = getAttack(mode);
        if (attack != null) attack.onRelease(instance, entity, heldTicks, keyNumber, mode);
    }

    /**
     * Cleans up every attack whatever the current mode, so leftovers from any mode are removed.
     */
    public static void cleanup(LivingEntity entity) {
        for (AsmodayAttack attack : ATTACKS) attack.cleanup(entity);
    }

    /**
     * Bounds check keeps ATTACKS.get from throwing; out-of-range modes give null, which every
     * caller checks for.
     */
    private static AsmodayAttack getAttack(int mode) {
        if (mode < 0 || mode >= ATTACKS.size()) return null;
        return ATTACKS.get(mode);
    }
}
