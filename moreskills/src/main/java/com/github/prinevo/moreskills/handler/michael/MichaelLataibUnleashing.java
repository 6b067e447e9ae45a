/*
 * Runs one timed damage barrage per caster. activate checks that the caster holds a key, finds a
 * valid enemy within 48 blocks and checks energy, then stores a Barrage under the caster's UUID
 * and sends the client effect. The static tick, given a server level, counts each barrage down and
 * hits its target with space-elemental damage every tenth tick. It drops the entry when time runs
 * out, either side dies, or the target is not found in that level. cleanup drops a caster's
 * barrage early, and hasActive refuses a second barrage while one is running.
 */
package com.github.prinevo.moreskills.handler.michael;

import com.github.prinevo.moreskills.net.msg.MichaelLataibBarrageVfxPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Lataib Unleashing: opens portals of spatial storage around the looked-at enemy and lets the
 * stored blades rain on it: a hit every 10 ticks for the barrage's duration, while the enemy stays
 * alive and in the caster's level.
 */
public final class MichaelLataibUnleashing implements MichaelAttack {
    private static final double RANGE = 48.0D;
    /**
     * Lifetime in ticks. With the hit check in tick, 420 gives hits at 410, 400 … 10, which is 41
     * hits: 1640 damage unmastered (41 × 40) or 2460 mastered (41 × 60).
     */
    private static final int DURATION = 420;
    private static final int HIT_INTERVAL = 10;

    /** Caster UUID to its running barrage. */
    private static final Map<UUID, Barrage> ACTIVE = new ConcurrentHashMap<>();

    @Override
    public String modeId() {
        return "michael_angel_of_locks.lataib_unleashing";
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return 5000.0D;
    }

    @Override
    public void activate(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // A caster can run only one barrage at a time, so a second press is ignored until the
        // first entry is removed.
        if (hasActive(entity)) return;
        if (!MichaelActions.isHoldingAnyKey(entity)) {
            MichaelActions.fail(entity, "Lataib needs the Key of Sealing in hand.");
            return;
        }
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, RANGE, false);
        if (target == null || !MichaelActions.validEnemy(entity, target)) {
            MichaelActions.fail(entity, "No target for the barrage.");
            return;
        }
        // The energy check comes after the key and target checks, so a missed aim returns before
        // it is reached.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        boolean mastered = instance.isMastered(entity);
        // put replaces any entry for this caster; the stored damage is per hit, 60 when mastered
        // and 40 otherwise.
        ACTIVE.put(entity.getUUID(), new Barrage(target.getUUID(), DURATION, mastered ? 60.0F : 40.0F));
        MichaelLataibBarrageVfxPayload.send(entity, target, DURATION);
        entity.level().playSound(null, entity.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.5F, 1.4F);
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
        // The cooldown is 400 ticks when mastered and 600 otherwise, in both cases shorter than
        // the 420-tick barrage only when mastered.
        instance.setCoolDown(mastered ? 400 : 600, mode);
    }

    @Override
    public void cleanup(LivingEntity entity) {
        // Ends the caster's barrage at once; the target takes no further hits.
        ACTIVE.remove(entity.getUUID());
    }

    public static boolean hasActive(LivingEntity entity) {
        return ACTIVE.containsKey(entity.getUUID());
    }

    /**
     * The iterator's remove is used so entries can be dropped during the loop. An entry whose
     * caster is not found as a living entity in this level is skipped without counting down.
     */
    public static void tick(ServerLevel level) {
        Iterator<Map.Entry<UUID, Barrage>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Barrage> entry = it.next();
            Entity caster = level.getEntity(entry.getKey());
            if (!(caster instanceof LivingEntity owner)) continue;
            Barrage barrage = entry.getValue();
            Entity target = level.getEntity(barrage.target);
            // The countdown runs first on every pass, and the || short-circuits, so the tick is
            // spent even when the entry ends because of a dead or missing entity.
            if (--barrage.ticks <= 0 || !owner.isAlive() || !(target instanceof LivingEntity living) || !living.isAlive()) {
                it.remove();
                continue;
            }
            if (barrage.ticks % HIT_INTERVAL == 0) {
                // Clearing the hurt cooldown lets each 10-tick hit land even if the target was
                // damaged just before.
                living.invulnerableTime = 0;
                living.hurt(MichaelActions.damage(owner, TensuraDamageTypes.SPACE_ELEMENTAL), barrage.damage);
            }
        }
    }

    /**
     * One running barrage: the target's UUID, the fixed per-hit damage, and the ticks left, which
     * tick decrements.
     */
    private static final class Barrage {
        final UUID target;
        final float damage;
        int ticks;

        Barrage(UUID target, int ticks, float damage) {
            this.target = target;
            this.ticks = ticks;
            this.damage = damage;
        }
    }
}
