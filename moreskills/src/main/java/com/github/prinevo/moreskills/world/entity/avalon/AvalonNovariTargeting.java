/*
 * Chooses and holds the boss's combat target on the server, doing the work only on every fifth
 * tick. A locked target that is still alive is reused. Otherwise a valid current target becomes
 * the locked one. Otherwise nearby valid enemies are scored, and the best one is locked and
 * targeted. Whichever target is chosen has its presence concealment and shadow step effects
 * removed.
 */
package com.github.prinevo.moreskills.world.entity.avalon;

import com.github.prinevo.moreskills.world.entity.AvalonNovariEntity;

import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public final class AvalonNovariTargeting {
   private AvalonNovariTargeting() {
   }

   public static void tick(AvalonNovariEntity boss) {
      if (boss.level() instanceof ServerLevel level) {
         // Runs only when tickCount is a multiple of 5, for example ticks 0, 5 and 10.
         if (boss.tickCount % 5 != 0) {
            return;
         }

         LivingEntity locked = boss.resolveLockedTarget();
         // The locked target is kept as long as it is alive; unlike the current target below, it
         // is not checked with isValidEnemy.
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

         // Horizontal reach is the follow range, but at least 96 blocks: a follow range of 64
         // gives 96 and 128 gives 128. Vertical reach stays at 96.
         double range = Math.max((double)96.0F, boss.getAttributeValue(Attributes.FOLLOW_RANGE));
         AABB box = boss.getBoundingBox().inflate(range, (double)96.0F, range);
         List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box, boss::isValidEnemy);
         LivingEntity best = null;
         double bestScore = Double.MAX_VALUE;

         // Nearest enemy wins; the last attacker counts as much closer.
         for(LivingEntity living : list) {
            if (!(living instanceof Player)) {
               // Scores are squared distances. An enemy 20 blocks away scores 400, while the last
               // attacker 30 blocks away scores 900 × 0.25 = 225 and wins.
               double score = boss.distanceToSqr(living);
               if (boss.getLastHurtByMob() == living) {
                  score *= (double)0.25F;
               }

               if (score < bestScore) {
                  bestScore = score;
                  best = living;
               }
            } else {
               Player player = (Player)living;
               // Creative and spectator players are never chosen, even when they pass
               // isValidEnemy.
               if (!player.isCreative() && !player.isSpectator()) {
                  double score = boss.distanceToSqr(living);
                  if (boss.getLastHurtByMob() == living) {
                     score *= (double)0.25F;
                  }

                  if (score < bestScore) {
                     bestScore = score;
                     best = living;
                  }
               }
            }
         }

         // If nothing qualifies, the previous target and lock are left as they were.
         if (best != null) {
            boss.setLockedTarget(best.getUUID());
            boss.setTarget(best);
            reveal(best);
         }

      }
   }

   /**
    * Each effect removal has its own try block, so a failure on one still lets the other be
    * removed; non-living entities are ignored.
    */
   private static void reveal(Entity entity) {
      if (entity instanceof LivingEntity living) {
         try {
            living.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT));
         } catch (Throwable ignored) {
         }

         try {
            living.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SHADOW_STEP));
         } catch (Throwable ignored) {
         }

      }
   }
}
