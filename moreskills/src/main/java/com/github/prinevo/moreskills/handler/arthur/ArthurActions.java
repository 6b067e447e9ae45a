/*
 * Routes each per-mode call of a skill instance to one of seven mode handlers, picked by a
 * zero-based index into a fixed list. Calls that take an index look up the handler first. When the
 * index is out of range they give a neutral result instead: the caller's fallback id, zero cost,
 * no action, or false. Tick and cleanup go to every handler, whichever mode is selected.
 */
package com.github.prinevo.moreskills.handler.arthur;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

public final class ArthurActions {
    /**
     * List order defines the mode index. Index 0 is the True Excalibur handler and index 6 is
     * Promised Victory, so reordering changes which handler each index selects.
     */
    private static final List<ArthurModeHandler> MODES = List.of(
            new ArthurTrueExcaliburHandler(),
            new ArthurHolyOrderHandler(),
            new ArthurLightDominationHandler(),
            new ArthurHolyDisintegrationHandler(),
            new ArthurHolyAuraHandler(),
            new ArthurKingsBattleHandler(),
            new ArthurExcaliburPromisedVictoryHandler()
    );

    private ArthurActions() {}

    public static void init() {}

    public static int getModes(ManasSkillInstance instance) { return MODES.size(); }

    /**
     * Cycles with wraparound over the seven modes: forward from 6 gives 0, and backward from 0
     * gives 6. Any current at or below 0 going backward maps to 6. Caster and instance are not
     * read.
     */
    public static int nextMode(LivingEntity caster, ManasSkillInstance instance, int current, boolean backwards) {
        if (backwards) return current <= 0 ? MODES.size() - 1 : current - 1;
        return current >= MODES.size() - 1 ? 0 : current + 1;
    }

    public static String getModeId(ManasSkillInstance instance, int index, String fallback) {
        ArthurModeHandler handler = get(index);
        return handler == null ? fallback : handler.modeId();
    }

    public static double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int index) {
        ArthurModeHandler handler = get(index);
        return handler == null ? 0.0D : handler.magiculeCost(caster, instance);
    }

    public static void onPressed(ManasSkillInstance instance, LivingEntity caster, int keyNumber, int index) {
        ArthurModeHandler handler = get(index);
        if (handler != null) handler.activate(instance, caster, keyNumber, index);
    }

    public static boolean onHeld(ManasSkillInstance instance, LivingEntity caster, int heldTicks, int index) {
        ArthurModeHandler handler = get(index);
        return handler != null && handler.onHeld(instance, caster, heldTicks, index);
    }

    public static void onRelease(ManasSkillInstance instance, LivingEntity caster, int heldTicks, int keyNumber, int index) {
        ArthurModeHandler handler = get(index);
        if (handler != null) handler.onRelease(instance, caster, heldTicks, keyNumber, index);
    }

    public static boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity caster, int keyNumber, int index) {
        ArthurModeHandler handler = get(index);
        return handler != null && handler.shouldTriggerReleaseOnHeldInterrupt(instance, caster, keyNumber, index);
    }

    /**
     * Every handler is ticked on each call, not just the selected one, so work started in one mode
     * keeps running after the selected index changes.
     */
    public static void tick(ManasSkillInstance instance, LivingEntity caster) {
        for (ArthurModeHandler handler : MODES) handler.tick(instance, caster);
    }

    public static void cleanup(LivingEntity caster) {
        for (ArthurModeHandler handler : MODES) handler.cleanup(caster);
    }

    /**
     * Shared range check for the index-based calls; the null it returns is what produces their
     * neutral results.
     */
    private static ArthurModeHandler get(int index) {
        return index < 0 || index >= MODES.size() ? null : MODES.get(index);
    }
}
