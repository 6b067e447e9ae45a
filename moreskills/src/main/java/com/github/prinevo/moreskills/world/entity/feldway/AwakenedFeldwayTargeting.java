/*
 * Keeps the boss's target up to date on the server at a configured tick interval. It first keeps
 * the locked target if that target is alive. Otherwise it locks a valid current target, or
 * searches a box around the boss for the nearest valid enemy that is not a creative or spectator
 * player. Whichever target is chosen has its concealment effects stripped by reveal.
 */
package com.github.prinevo.moreskills.world.entity.feldway;

import com.github.prinevo.moreskills.configs.EntityConfigs;
import com.github.prinevo.moreskills.world.entity.FeldwayAwakenedEntity;

import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public final class AwakenedFeldwayTargeting {
    private AwakenedFeldwayTargeting() {}

    private static EntityConfigs.AwakenedFeldwayConfig cfg() { return EntityConfigs.ENTITY.awakenedFeldway; }

    public static void tick(FeldwayAwakenedEntity boss) {
        if (!(boss.level() instanceof ServerLevel sl)) return;

        // The interval is clamped to at least 1 so the modulo never divides by zero; for example,
        // a value of 10 runs on every tenth tick.
        int interval = Math.max(1, cfg().targetingTickInterval.get());
        if (boss.tickCount % interval != 0) return;

        LivingEntity locked = boss.resolveLockedTarget();
        // The locked target is only checked for being alive here, not with isValidEnemy.
        if (locked != null && locked.isAlive()) {
            boss.setTarget(locked);
            reveal(locked);
            return;
        }

        LivingEntity current = boss.getTarget();
        if (current != null && boss.isValidEnemy(current)) {
            boss.setLockedTarget(current.getUUID());
            reveal(current);
            return;
        }

        // No target yet: lock onto the nearest valid enemy in range
        double range = Math.max(cfg().targetingMinRange.get(), boss.getAttributeValue(Attributes.FOLLOW_RANGE));
        AABB box = boss.getBoundingBox().inflate(range, cfg().targetingVerticalInflate.get(), range);
        List<LivingEntity> list = sl.getEntitiesOfClass(LivingEntity.class, box, boss::isValidEnemy);

        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity entity : list) {
            if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) continue;
            // Squared distances are enough for comparing; on a tie, the first entity found stays
            // chosen.
            double dist = boss.distanceToSqr(entity);
            if (dist < bestDist) {
                bestDist = dist;
                best = entity;
            }
        }

        if (best != null) {
            boss.setLockedTarget(best.getUUID());
            boss.setTarget(best);
            reveal(best);
        }
    }

    private static void reveal(Entity entity) {
        if (!(entity instanceof LivingEntity living)) return;

        // Each removal is switched on by its own config flag, and any throwable is swallowed, so a
        // failed removal leaves the effect in place and the targeting goes on.
        if (cfg().revealPresenceConcealment.get()) {
            try { living.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT)); } catch (Throwable ignored) {}
        }
        if (cfg().revealShadowStep.get()) {
            try { living.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SHADOW_STEP)); } catch (Throwable ignored) {}
        }
    }
}
