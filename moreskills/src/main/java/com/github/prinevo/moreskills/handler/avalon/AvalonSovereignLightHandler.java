/*
 * Groups three sovereign-light modes behind one skill mode and keeps the choice in the instance
 * tag under SELECTED. Sneaking on activation cycles the choice instead of firing; otherwise
 * activation, held ticks and cost go to the selected mode, while release, interrupt checks, tick
 * and cleanup reach every mode.
 */
package com.github.prinevo.moreskills.handler.avalon;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public final class AvalonSovereignLightHandler implements AvalonModeHandler {
    private static final String SELECTED = "AvalonSelectedSovereignLight";
    /**
     * Order matters: the stored index picks from this list, so index 0 is Judgement.
     */
    private static final List<AvalonSovereignModeHandler> MODES = List.of(
            new AvalonSovereignJudgementHandler(),
            new AvalonSovereignHeavensFallHandler(),
            new AvalonSovereignSanctuaryHandler()
    );

    @Override public String modeId() { return "avalon_god_of_eternal_kingdom.sovereign_light"; }
    @Override public double magiculeCost(final LivingEntity entity, final ManasSkillInstance instance) {
        // floorMod keeps any stored value in range: with three modes, 4 maps to 1 and -1 to 2, and
        // a missing key reads as 0.
        int selected = Math.floorMod(instance.getOrCreateTag().getInt(SELECTED), MODES.size());
        return MODES.get(selected).magiculeCost(entity, instance);
    }

    @Override
    public void activate(final ManasSkillInstance instance, final LivingEntity entity, final int keyNumber, final int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        int selected = Math.floorMod(tag.getInt(SELECTED), MODES.size());
        if (entity.isShiftKeyDown()) {
            // Cycles 0 → 1 → 2 → 0, stores the new index and marks the instance dirty.
            selected = (selected + 1) % MODES.size(); tag.putInt(SELECTED, selected); instance.markDirty();
            entity.sendSystemMessage(Component.literal("Sovereign Light selected: " + MODES.get(selected).name()).withStyle(ChatFormatting.GOLD));
            return;
        }
        MODES.get(selected).activate(instance, entity, mode);
    }

    @Override public boolean onHeld(final ManasSkillInstance instance, final LivingEntity entity, final int heldTicks, final int mode) {
        int selected = Math.floorMod(instance.getOrCreateTag().getInt(SELECTED), MODES.size());
        return MODES.get(selected).onHeld(instance, entity, heldTicks, mode);
    }

    @Override public void onRelease(final ManasSkillInstance instance, final LivingEntity entity, final int heldTicks, final int keyNumber, final int mode) {
        // Broadcast to every mode rather than the selected one, so a mode still running a beam
        // gets its release even after the selection changed.
        for (AvalonSovereignModeHandler handler : MODES) handler.onRelease(instance, entity, heldTicks, keyNumber, mode);
    }

    @Override public boolean shouldTriggerReleaseOnHeldInterrupt(final ManasSkillInstance instance, final LivingEntity entity, final int keyNumber, final int mode) {
        for (AvalonSovereignModeHandler handler : MODES) if (handler.shouldTriggerReleaseOnHeldInterrupt(instance, entity, keyNumber, mode)) return true;
        return false;
    }

    @Override public void tick(final ManasSkillInstance instance, final LivingEntity entity) {
        for (AvalonSovereignModeHandler handler : MODES) handler.tick(instance, entity);
    }

    @Override public void cleanup(final LivingEntity entity) { for (AvalonSovereignModeHandler handler : MODES) handler.cleanup(entity); }
}
