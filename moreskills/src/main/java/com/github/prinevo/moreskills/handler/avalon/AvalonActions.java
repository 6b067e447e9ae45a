/*
 * Routes Avalon skill events to one of eight mode handlers held in a fixed list, where the mode
 * number is the list index. Calls for one mode (id, cost, press, hold, release) go only to the
 * handler at that index. Tick and cleanup go to every handler, so each can advance or drop its own
 * state whichever mode is selected.
 */
package com.github.prinevo.moreskills.handler.avalon;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

/**
 * Mode registry for Avalon; each mode index maps to its own {@link AvalonModeHandler}.
 */
public final class AvalonActions {
    /**
     * The order of this list defines the mode numbers: index 0 is the Excalibur handler and index
     * 4 the disintegration handler, so reordering changes which mode each number selects.
     */
    private static final List<AvalonModeHandler> MODES = List.of(
            new AvalonDivineExcaliburHandler(),
            new AvalonKingdomHandler(),
            new AvalonRoyalLawsHandler(),
            new AvalonSovereignLightHandler(),
            new AvalonDivineDisintegrationHandler(),
            new AvalonEternalVictoryHandler(),
            new AvalonHolyAuraHandler(),
            new AvalonRoundTableHandler()
    );

    private AvalonActions() {
    }

    public static void init() {
        AvalonKingdomHandler.init();
        AvalonRoyalLawsHandler.init();
    }

    public static int getModes(ManasSkillInstance instance) {
        return MODES.size();
    }

    /**
     * Wraps at both ends. With eight modes, forward from 7 gives 0 and reverse from 0 gives 7. Any
     * mode of 7 or more moving forward also gives 0, and any negative mode reversing gives 7.
     */
    public static int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            return mode <= 0 ? MODES.size() - 1 : mode - 1;
        }
        return mode >= MODES.size() - 1 ? 0 : mode + 1;
    }

    public static String getModeId(ManasSkillInstance instance, int mode, String fallback) {
        AvalonModeHandler h = get(mode);
        return h == null ? fallback : h.modeId();
    }

    public static double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        AvalonModeHandler h = get(mode);
        return h == null ? 0D : h.magiculeCost(entity, instance);
    }

    public static void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        AvalonModeHandler h = get(mode);
        if (h != null) {
            h.activate(instance, entity, keyNumber, mode);
        }
    }

    public static boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        AvalonModeHandler h = get(mode);
        return h != null && h.onHeld(instance, entity, heldTicks, mode);
    }

    public static void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        AvalonModeHandler h = get(mode);
        if (h != null) {
            h.onRelease(instance, entity, heldTicks, keyNumber, mode);
        }
    }

    public static void tick(ManasSkillInstance instance, LivingEntity entity) {
        for (AvalonModeHandler h : MODES) {
            h.tick(instance, entity);
        }
    }

    public static void cleanup(LivingEntity entity) {
        for (AvalonModeHandler h : MODES) {
            h.cleanup(entity);
        }
    }

    /**
     * An out-of-range mode yields null, which the callers above turn into the fallback id, zero
     * cost, no action or false.
     */
    private static AvalonModeHandler get(int mode) {
        return mode >= 0 && mode < MODES.size() ? MODES.get(mode) : null;
    }
}
