/*
 * Activate validates the looked-at enemy, charges energy, replaces any JEREZ_ARMOR_BREAK armor
 * modifier with a fresh one, and records the break's remaining ticks in BROKEN. It then deals a
 * spatial hit and sends the visuals. The static tick method counts each BROKEN entry down by one
 * per call and removes the modifier once the count runs out or the target dies. BROKEN is the
 * state these two share.
 */
package com.github.prinevo.moreskills.handler.michael;

import com.github.prinevo.moreskills.net.msg.MichaelJerezVfxPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Jerez Solution: unlocks the looked-at enemy's defences. It takes a spatial hit and its armor is
 * halved (JEREZ_ARMOR_BREAK) for the solution's duration.
 */
public final class MichaelJerezSolution implements MichaelAttack {
    private static final double RANGE = 32.0D;
    /**
     * Armor-break length in ticks: 200 normally, 300 when mastered (DURATION * 3 / 2).
     */
    private static final int DURATION = 200;

    /** Target UUID to remaining armor-break ticks. */
    private static final Map<UUID, Integer> BROKEN = new ConcurrentHashMap<>();

    @Override
    public String modeId() {
        return "michael_angel_of_locks.jerez_solution";
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        // Flat cost, whoever casts.
        return 4000.0D;
    }

    @Override
    public void activate(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, RANGE, false);
        // The target is checked before energy, so a failed lock costs nothing.
        if (target == null || !MichaelActions.validEnemy(entity, target)) {
            MichaelActions.fail(entity, "No lock to solve.");
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        boolean mastered = instance.isMastered(entity);
        // Clears any earlier break first, so a recast replaces the modifier rather than stacking a
        // second one with the same id.
        AttributeHelper.removeAttribute(target, Attributes.ARMOR, MichaelActions.JEREZ_ARMOR_BREAK);
        AttributeInstance armor = target.getAttribute(Attributes.ARMOR);
        // ADD_MULTIPLIED_TOTAL with -0.5 scales the final armor value by 0.5, e.g. 20 armor
        // becomes 10. A missing armor attribute skips only this step.
        if (armor != null) armor.addTransientModifier(new AttributeModifier(MichaelActions.JEREZ_ARMOR_BREAK,
                -0.5D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        // Put overwrites, so a recast restarts the timer instead of adding to it.
        BROKEN.put(target.getUUID(), mastered ? DURATION * 3 / 2 : DURATION);
        target.hurt(MichaelActions.damage(entity, TensuraDamageTypes.SPACE_ELEMENTAL), mastered ? 80.0F : 50.0F);
        MichaelJerezVfxPayload.send(entity, target, 60);
        entity.level().playSound(null, target.blockPosition(), SoundEvents.CHAIN_BREAK, SoundSource.PLAYERS, 2.0F, 0.6F);
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(mastered ? 200 : 300, mode);
    }

    /** Ends armor breaks whose time ran out. */
    public static void tick(ServerLevel level) {
        // Each call takes one tick off every entry.
        Iterator<Map.Entry<UUID, Integer>> it = BROKEN.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> entry = it.next();
            // If the target is not in this level, the entry is kept while the entity is loaded in
            // some other level, so its timer pauses there. The entry is dropped without touching
            // attributes once the entity is loaded nowhere.
            if (!(level.getEntity(entry.getKey()) instanceof LivingEntity target)) {
                if (!loadedAnywhere(level, entry.getKey())) it.remove();
                continue;
            }
            int left = entry.getValue() - 1;
            // The count reaches zero after DURATION calls, e.g. 200. A dead target is cleaned up
            // early.
            if (left > 0 && target.isAlive()) {
                entry.setValue(left);
                continue;
            }
            AttributeHelper.removeAttribute(target, Attributes.ARMOR, MichaelActions.JEREZ_ARMOR_BREAK);
            it.remove();
        }
    }

    /**
     * Scans every level on the server for the UUID, including the one passed in.
     */
    private static boolean loadedAnywhere(ServerLevel level, UUID id) {
        for (ServerLevel other : level.getServer().getAllLevels()) {
            if (other.getEntity(id) != null) return true;
        }
        return false;
    }
}
