/*
 * Keeps a boss entity alive on the server by capping how much health it may lose per hit and per
 * window of ticks, and by holding it at a "gate" health level until true death is allowed.
 * Per-boss state lives in a static concurrent map keyed by UUID, created lazily by guard() and
 * dropped by clear() or when shouldBlockRemoval lets a removal through. modifyIncomingDamage
 * shapes an incoming amount, afterDamage rolls back any health loss beyond the caps and charges
 * the window budget, guardSetHealth filters direct health writes, and tick re-arms or releases the
 * gate every tick. True death opens only after the gate was armed on an earlier tick while health
 * stays at or below it; from then the final-death flags let damage, death and removal through.
 */
package com.github.prinevo.moreskills.world.entity.beretta;

import com.github.prinevo.moreskills.configs.EntityConfigs;
import com.github.prinevo.moreskills.world.entity.BerettaEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class BerettaDefense {
   /**
    * One GuardState per boss UUID. An entry stays until clear() runs or shouldBlockRemoval allows
    * a non-unload removal, so unloading or changing dimension keeps the accumulated state.
    */
   private static final Map<UUID, BerettaDefense.GuardState> GUARDS = new ConcurrentHashMap<>();

   private BerettaDefense() {
   }

   /**
    * Read on every call, so changed config values apply from the next call on.
    */
   private static EntityConfigs.BerettaConfig cfg() {
      return EntityConfigs.ENTITY.beretta;
   }

   /**
    * Runs only on the server. Clearing invulnerableTime and hurtTime every tick means the boss
    * never keeps post-hit invulnerability frames, so every hit goes through the caps below.
    */
   public static void tick(BerettaEntity boss) {
      if (boss != null && !boss.level().isClientSide()) {
         BerettaDefense.GuardState guard = guard(boss);
         normalizeCapWindow(boss, guard);
         boss.invulnerableTime = 0;
         boss.hurtTime = 0;
         if (guard.finalDeathStarted) {
            return;
         } else {
            // allowTrueDeath is reset on every living tick; only finalDeathStarted persists once
            // set.
            guard.allowTrueDeath = false;
            if (isFinite(boss.getHealth()) && !(boss.getHealth() <= 0.0F)) {
               float gate = trueDeathGateHealth(boss);
               // At or below the gate, health is clamped to exactly the gate and the gate is armed
               // with this tick, so canOpenTrueDeath can succeed on the next tick at the earliest.
               if (boss.getHealth() <= gate) {
                  armDeathGate(boss, guard);
                  setGuardedHealth(boss, guard, gate);
                  boss.deathTime = 0;
                  boss.hurtTime = 0;
                  boss.invulnerableTime = 0;
               } else if (boss.getHealth() > gate + 2.0F) {
                  guard.deathGateArmed = false;
                  guard.deathGateArmedTick = -1;
               }

               if (guard.antiOneShotTicks > 0) {
                  guard.antiOneShotTicks--;
               }

               if (boss.tickCount % 20 == 0) {
                  boss.refillExistence();
               }

               refreshLastSafeHealth(boss, guard);
               boss.clearFire();
            } else if (canOpenTrueDeath(boss, guard)) {
               beginFinalDeath(boss, guard);
            } else {
               triggerLethalSafeguard(boss, guard);
            }
         }
      }
   }

   /**
    * Returns true to cancel the hit. Client side, a null source, a removed boss, and non-positive
    * or non-finite amounts always cancel. Otherwise, unless true death is open, hits whose
    * attacker or direct entity is the boss itself or a living entity allied with it in either
    * direction are cancelled.
    */
   public static boolean shouldCancelDamage(BerettaEntity boss, DamageSource source, float amount) {
      if (boss != null && !boss.level().isClientSide()) {
         if (source != null && !boss.isRemoved()) {
            if (!(amount <= 0.0F) && !(Float.isNaN(amount) | Float.isInfinite(amount))) {
               BerettaDefense.GuardState guard = guard(boss);
               if (canOpenTrueDeath(boss, guard)) {
                  return false;
               } else {
                  return isOwnDamage(boss, source);
               }
            } else {
               return true;
            }
         } else {
            return true;
         }
      } else {
         return true;
      }
   }

   /**
    * Multipliers run first and caps last, in this order: emergency cap for matching sources, core
    * and guard multipliers, anti-one-shot multiplier, per-hit cap, remaining window budget, gate
    * clamp. Example: 100 with guard active gives 35, per-hit cap 20 gives 20, 15 left in the
    * window gives 15; with before 70 and gate 60, 70 - 15 = 55 falls under the gate, so 10 is
    * returned and the gate is armed.
    */
   public static float modifyIncomingDamage(BerettaEntity boss, DamageSource source, float amount) {
      if (boss != null && !boss.level().isClientSide()) {
         if (source != null && !(amount <= 0.0F) && !(Float.isNaN(amount) | Float.isInfinite(amount))) {
            BerettaDefense.GuardState guard = guard(boss);
            normalizeCapWindow(boss, guard);
            refreshLastSafeHealth(boss, guard);
            float before = boss.getHealth();
            float gate = trueDeathGateHealth(boss);
            boss.invulnerableTime = 0;
            boss.hurtTime = 0;
            if (canOpenTrueDeath(boss, guard)) {
               beginFinalDeath(boss, guard);
               // At least gate + 10, so a boss at or below the gate loses all of its remaining
               // health to this hit.
               return Math.max(amount, gate + 10.0F);
            } else {
               guard.allowTrueDeath = false;
               if (isFinite(before) && !(before <= 0.0F)) {
                  // Already at the gate but death cannot open yet: the whole hit is absorbed, and
                  // arming keeps the tick of any earlier arming.
                  if (before <= gate) {
                     armDeathGate(boss, guard);
                     return 0.0F;
                  } else {
                     if (isDangerousBypassSource(source)) {
                        amount = Math.min(amount, emergencyDamageCap(boss));
                     }

                     if (boss.isCoreExposed()) {
                        amount *= (float)(double)cfg().coreIncomingDamageMultiplier.get();
                     }

                     if (BerettaCombat.isGuardActive(boss)) {
                        amount *= 0.35F;
                     }

                     if (guard.antiOneShotTicks > 0) {
                        amount *= (float)(double)cfg().antiOneShotDamageMultiplier.get();
                     }

                     // Budget left in the current window; a spent budget absorbs the hit
                     // completely.
                     float remaining = perWindowCap(boss) - guard.capDamageTaken;
                     if (remaining <= 0.0F) {
                        return 0.0F;
                     } else {
                        float perHit = maxDamagePerHit(boss);
                        amount = Math.min(amount, perHit);
                        amount = Math.min(amount, remaining);
                        // Never let a single hit push health below the death gate
                        if (before - amount <= gate) {
                           amount = Math.max(0.0F, before - gate);
                           armDeathGate(boss, guard);
                        }

                        return Math.max(0.0F, amount);
                     }
                  }
               } else {
                  triggerLethalSafeguard(boss, guard);
                  return 0.0F;
               }
            }
         } else {
            return 0.0F;
         }
      } else {
         return 0.0F;
      }
   }

   /**
    * Compares the real health drop since beforeHealth with allowedDamage, further limited by the
    * per-hit cap and the window budget, and restores any excess before charging the loss to the
    * window.
    */
   public static void afterDamage(BerettaEntity boss, float beforeHealth, float allowedDamage) {
      if (boss != null && !boss.level().isClientSide()) {
         BerettaDefense.GuardState guard = guard(boss);
         normalizeCapWindow(boss, guard);
         if (guard.finalDeathStarted) {
            boss.invulnerableTime = 0;
            boss.hurtTime = 0;
         } else {
            float after = boss.getHealth();
            float gate = trueDeathGateHealth(boss);
            float actualLoss = Math.max(0.0F, beforeHealth - after);
            boss.invulnerableTime = 0;
            boss.hurtTime = 0;
            // Final death only starts from here when health actually reached zero or below.
            if (canOpenTrueDeath(boss, guard) && after <= 0.0F) {
               beginFinalDeath(boss, guard);
            } else {
               guard.allowTrueDeath = false;
               if (isFinite(after) && !(after <= 0.0F)) {
                  float maxAllowedLoss = Math.min(Math.max(0.0F, allowedDamage), maxDamagePerHit(boss));
                  // Only what is left of this window's budget is allowed, because this hit's loss
                  // has not yet been counted in capDamageTaken. Example: cap 40, 30 already taken
                  // gives 40 - 30 = 10 allowed.
                  maxAllowedLoss = Math.min(
                     maxAllowedLoss, Math.max(0.0F, perWindowCap(boss) - guard.capDamageTaken)
                  );
                  // Roll back any loss beyond what the caps permitted
                  if (actualLoss > maxAllowedLoss) {
                     // Restored health never goes below the gate. Example: before 100, allowed 10,
                     // after 70 gives a loss of 30 > 10, so health is set to max(gate, 90).
                     float fixed = Math.max(gate, beforeHealth - maxAllowedLoss);
                     setGuardedHealth(boss, guard, fixed);
                     after = boss.getHealth();
                     actualLoss = Math.max(0.0F, beforeHealth - after);
                  }

                  // Clamping to the gate also caps the counted loss at before minus gate.
                  if (after <= gate) {
                     setGuardedHealth(boss, guard, gate);
                     boss.deathTime = 0;
                     boss.hurtTime = 0;
                     boss.invulnerableTime = 0;
                     armDeathGate(boss, guard);
                     actualLoss = Math.max(0.0F, beforeHealth - gate);
                  }

                  guard.capDamageTaken = guard.capDamageTaken + Math.max(0.0F, actualLoss);
                  // capDamageTaken never exceeds the current window cap, so perWindowCap minus it
                  // is never negative.
                  if (guard.capDamageTaken > perWindowCap(boss)) {
                     guard.capDamageTaken = perWindowCap(boss);
                  }

                  guard.lastSafeHealth = boss.getHealth();
                  guard.lastSafeHealthTick = boss.tickCount;
               } else {
                  triggerLethalSafeguard(boss, guard);
               }
            }
         }
      }
   }

   // Filters external setHealth calls so they obey the same damage caps as regular hits
   public static float guardSetHealth(BerettaEntity boss, float value) {
      // Values pass through unchanged on the client and while tickCount is 0. A NaN or infinite
      // value is replaced by the current health, at least 1.
      if (boss != null && !boss.level().isClientSide() && boss.tickCount > 0) {
         if (!Float.isNaN(value) && !Float.isInfinite(value)) {
            if (value < 0.0F) {
               value = 0.0F;
            }

            BerettaDefense.GuardState guard = guard(boss);
            // Writes from setGuardedHealth, writes made between beginDamageApplication and
            // endDamageApplication, and any write after final death pass through unfiltered.
            if (!guard.internalHealthSet && !guard.damageApplication && !guard.finalDeathStarted) {
               normalizeCapWindow(boss, guard);
               float before = boss.getHealth();
               float gate = trueDeathGateHealth(boss);
               if (canOpenTrueDeath(boss, guard)) {
                  beginFinalDeath(boss, guard);
                  return value;
               } else {
                  guard.allowTrueDeath = false;
                  if (!isFinite(before)) {
                     // A non-finite current health is replaced by the recovery level, which is
                     // always above the gate.
                     return Math.max(oneShotGuardRecoverTo(boss), gate + 1.0F);
                  } else if (before <= 0.0F && value <= 0.0F) {
                     return Math.max(gate, 1.0F);
                  } else if (value >= before) {
                     if (value > gate + 2.0F) {
                        guard.deathGateArmed = false;
                        guard.deathGateArmedTick = -1;
                     }

                     return value;
                  } else {
                     // Lowering health: with the window budget spent, the current health is kept,
                     // but never below the gate.
                     float remaining = perWindowCap(boss) - guard.capDamageTaken;
                     if (remaining <= 0.0F) {
                        boss.deathTime = 0;
                        boss.hurtTime = 0;
                        boss.invulnerableTime = 0;
                        return Math.max(before, gate);
                     } else {
                        // The drop is limited by the per-hit cap, the emergency cap and the window
                        // budget. Example: before 500, value 0, per-hit 40, emergency 25,
                        // remaining 30 gives a drop of 25, so 475 is returned.
                        float maxDrop = Math.min(maxDamagePerHit(boss), emergencyDamageCap(boss));
                        maxDrop = Math.min(maxDrop, remaining);
                        float wantedDrop = before - value;
                        float actualDrop = Math.min(wantedDrop, maxDrop);
                        float fixed = before - actualDrop;
                        if (fixed <= gate) {
                           fixed = gate;
                           armDeathGate(boss, guard);
                        }

                        if (fixed <= 0.0F) {
                           fixed = gate;
                           armDeathGate(boss, guard);
                        }

                        float counted = Math.max(0.0F, before - fixed);
                        guard.capDamageTaken = guard.capDamageTaken + counted;
                        if (guard.capDamageTaken > perWindowCap(boss)) {
                           guard.capDamageTaken = perWindowCap(boss);
                        }

                        // A capped health write also extends the anti-one-shot period, which
                        // scales later hits in modifyIncomingDamage.
                        guard.antiOneShotTicks = Math.max(guard.antiOneShotTicks, cfg().setHealthAntiOneShotTicks.get());
                        guard.lastSafeHealth = fixed;
                        guard.lastSafeHealthTick = boss.tickCount;
                        boss.deathTime = 0;
                        boss.hurtTime = 0;
                        boss.invulnerableTime = 0;
                        return fixed;
                     }
                  }
               }
            } else {
               return value;
            }
         } else {
            return Math.max(1.0F, boss.getHealth());
         }
      } else {
         return value;
      }
   }

   /**
    * Returns true to stop the death, after the safeguard has restored health; false once true
    * death is open.
    */
   public static boolean shouldStopDeath(BerettaEntity boss, DamageSource source) {
      if (boss != null && !boss.level().isClientSide()) {
         BerettaDefense.GuardState guard = guard(boss);
         if (canOpenTrueDeath(boss, guard)) {
            beginFinalDeath(boss, guard);
            return false;
         } else {
            triggerLethalSafeguard(boss, guard);
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Returns true to block the removal. Unloads and dimension changes pass and keep the map entry.
    * Other reasons pass only when final death has started or can open, and then drop the entry;
    * otherwise the removal is blocked and health restored.
    */
   public static boolean shouldBlockRemoval(BerettaEntity boss, Entity.RemovalReason reason) {
      if (boss != null && !boss.level().isClientSide()) {
         if (reason == Entity.RemovalReason.UNLOADED_TO_CHUNK || reason == Entity.RemovalReason.UNLOADED_WITH_PLAYER || reason == Entity.RemovalReason.CHANGED_DIMENSION) {
            return false;
         } else {
            BerettaDefense.GuardState guard = guard(boss);
            if (guard.finalDeathStarted) {
               GUARDS.remove(boss.getUUID());
               return false;
            } else if (canOpenTrueDeath(boss, guard)) {
               beginFinalDeath(boss, guard);
               GUARDS.remove(boss.getUUID());
               return false;
            } else {
               triggerLethalSafeguard(boss, guard);
               return true;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * While this flag is set, guardSetHealth lets every value through; it stays set until
    * endDamageApplication clears it.
    */
   public static void beginDamageApplication(BerettaEntity boss) {
      if (boss != null) {
         guard(boss).damageApplication = true;
      }
   }

   public static void endDamageApplication(BerettaEntity boss) {
      if (boss != null) {
         guard(boss).damageApplication = false;
      }
   }

   /**
    * Starts a full new window with an empty damage budget, independent of the countdown in
    * normalizeCapWindow.
    */
   public static void resetDamageWindow(BerettaEntity boss) {
      if (boss != null) {
         BerettaDefense.GuardState guard = guard(boss);
         guard.capWindowTicks = Math.max(1, cfg().capWindowTicks.get());
         guard.capWindowLastTick = boss.tickCount;
         guard.capDamageTaken = 0.0F;
      }
   }

   public static void clear(BerettaEntity boss) {
      if (boss != null) {
         GUARDS.remove(boss.getUUID());
      }
   }

   /**
    * Any exception while reading the source counts as not own damage, so the hit is not cancelled
    * for that reason.
    */
   private static boolean isOwnDamage(BerettaEntity boss, DamageSource source) {
      try {
         Entity attacker = source.getEntity();
         Entity direct = source.getDirectEntity();
         if (attacker != boss && direct != boss) {
            return attacker instanceof LivingEntity la && (la.isAlliedTo(boss) || boss.isAlliedTo(la))
               ? true
               : direct instanceof LivingEntity ld && (ld.isAlliedTo(boss) || boss.isAlliedTo(ld));
         } else {
            return true;
         }
      } catch (Throwable e) {
         return false;
      }
   }

   // Heuristic match on damage type ids that typically bypass normal damage handling
   private static boolean isDangerousBypassSource(DamageSource source) {
      // Matches substrings of the lower-cased message id, so any id merely containing one of these
      // words matches; a null id or an exception gives false.
      try {
         String id = source.getMsgId();
         if (id == null) {
            return false;
         } else {
            String value = id.toLowerCase();
            return value.contains("out_of_world")
               || value.contains("void")
               || value.contains("true")
               || value.contains("kill")
               || value.contains("delete")
               || value.contains("erase")
               || value.contains("execute")
               || value.contains("remove")
               || value.contains("despawn")
               || value.contains("bypass")
               || value.contains("absolute")
               || value.contains("spiritual")
               || value.contains("death")
               || value.contains("severance")
               || value.contains("disintegration")
               || value.contains("existence");
         }
      } catch (Throwable e) {
         return false;
      }
   }

   /**
    * Restores health to the recovery level, capped at max health, and disarms the gate, so a new
    * arming and a later tick are needed before death can open. Example: max 1000, recover percent
    * 0.25, gate 60 gives max(61, 250) = 250.
    */
   private static void triggerLethalSafeguard(BerettaEntity boss, BerettaDefense.GuardState guard) {
      if (!guard.finalDeathStarted && !canOpenTrueDeath(boss, guard)) {
         float restore = Math.max(oneShotGuardRecoverTo(boss), trueDeathGateHealth(boss) + 1.0F);
         setGuardedHealth(boss, guard, Math.min(boss.getMaxHealth(), restore));
         boss.deathTime = 0;
         boss.hurtTime = 0;
         boss.invulnerableTime = 0;
         guard.antiOneShotTicks = Math.max(guard.antiOneShotTicks, cfg().safeguardAntiOneShotTicks.get());
         guard.allowTrueDeath = false;
         guard.finalDeathStarted = false;
         guard.deathGateArmed = false;
         guard.deathGateArmedTick = -1;
         guard.lastSafeHealth = boss.getHealth();
         guard.lastSafeHealthTick = boss.tickCount;
         boss.refillExistence();
         boss.clearFire();
      } else {
         beginFinalDeath(boss, guard);
      }
   }

   /**
    * Once finalDeathStarted is set, canOpenTrueDeath returns true for this state until its map
    * entry is removed, since the safeguard never clears it after this point.
    */
   private static void beginFinalDeath(BerettaEntity boss, BerettaDefense.GuardState guard) {
      guard.allowTrueDeath = true;
      guard.finalDeathStarted = true;
      guard.antiOneShotTicks = 0;
      guard.capDamageTaken = 0.0F;
      boss.invulnerableTime = 0;
      boss.hurtTime = 0;
      boss.clearFire();
   }

   /**
    * Updates at most once per tickCount value and records only positive, finite health.
    */
   private static void refreshLastSafeHealth(BerettaEntity boss, BerettaDefense.GuardState guard) {
      if (boss.tickCount != guard.lastSafeHealthTick) {
         guard.lastSafeHealthTick = boss.tickCount;
         float hp = boss.getHealth();
         if (hp > 0.0F && isFinite(hp)) {
            guard.lastSafeHealth = hp;
         }
      }
   }

   /**
    * Counts down once per distinct tickCount seen, however many calls happen in that tick; ticks
    * with no call are not counted. When the countdown reaches zero, the budget resets. Example:
    * with 20 window ticks, the 20th distinct tick seen clears capDamageTaken.
    */
   private static void normalizeCapWindow(BerettaEntity boss, BerettaDefense.GuardState guard) {
      if (guard.capWindowLastTick != boss.tickCount) {
         guard.capWindowLastTick = boss.tickCount;
         if (guard.capWindowTicks > 0) {
            guard.capWindowTicks--;
         }

         if (guard.capWindowTicks <= 0) {
            guard.capWindowTicks = Math.max(1, cfg().capWindowTicks.get());
            guard.capDamageTaken = 0.0F;
         }
      }
   }

   /**
    * Keeps the tick of the first arming, so re-arming on later hits does not push back the opening
    * of true death.
    */
   private static void armDeathGate(BerettaEntity boss, BerettaDefense.GuardState guard) {
      if (!guard.deathGateArmed) {
         guard.deathGateArmed = true;
         guard.deathGateArmedTick = boss.tickCount;
      }
   }

   // True death opens only once the gate has been armed on an earlier tick and health is still at the gate
   private static boolean canOpenTrueDeath(BerettaEntity boss, BerettaDefense.GuardState guard) {
      // Either final-death flag opens death at once; a null boss or guard keeps it closed.
      if (boss != null && guard != null) {
         if (guard.finalDeathStarted || guard.allowTrueDeath) {
            return true;
         } else {
            return boss.getHealth() <= trueDeathGateHealth(boss)
               && guard.deathGateArmed
               && guard.deathGateArmedTick >= 0
               && boss.tickCount > guard.deathGateArmedTick;
         }
      } else {
         return false;
      }
   }

   /**
    * The flag makes guardSetHealth pass this value through unchanged; finally clears it even if
    * setHealth throws. Negative health is written as 0.
    */
   private static void setGuardedHealth(BerettaEntity boss, BerettaDefense.GuardState guard, float health) {
      guard.internalHealthSet = true;

      try {
         boss.setHealth(Math.max(0.0F, health));
      } finally {
         guard.internalHealthSet = false;
      }
   }

   /**
    * Created on first use with the boss's current health and tick.
    */
   private static BerettaDefense.GuardState guard(BerettaEntity boss) {
      return GUARDS.computeIfAbsent(boss.getUUID(), id -> new BerettaDefense.GuardState(boss.getHealth(), boss.tickCount));
   }

   /**
    * Never below 1. Example: max 1000 and 0.05 give 50; a buffer of 10 then gives a gate of 60.
    */
   private static float trueDeathThresholdHealth(BerettaEntity boss) {
      return Math.max(1.0F, boss.getMaxHealth() * (float)(double)cfg().trueDeathHpPercent.get());
   }

   private static float trueDeathGateHealth(BerettaEntity boss) {
      return trueDeathThresholdHealth(boss) + (float)(double)cfg().trueDeathGateBuffer.get();
   }

   /**
    * Always at least 1 above the gate, so a restore never lands on an armable level.
    */
   private static float oneShotGuardRecoverTo(BerettaEntity boss) {
      return Math.max(trueDeathGateHealth(boss) + 1.0F, boss.getMaxHealth() * (float)(double)cfg().safeguardRecoverPercent.get());
   }

   /**
    * Core exposure takes precedence over the recovery window; the result is at least 1. Example:
    * max 1000 at 0.04 gives a window budget of 40.
    */
   private static float perWindowCap(BerettaEntity boss) {
      float percent;
      if (boss.isCoreExposed()) {
         percent = (float)(double)cfg().coreDamagePerSecondPercent.get();
      } else if (BerettaCombat.isRecoveryWindow(boss)) {
         percent = (float)(double)cfg().recoveryDamagePerSecondPercent.get();
      } else {
         percent = (float)(double)cfg().maxDamagePerSecondPercent.get();
      }

      return Math.max(1.0F, boss.getMaxHealth() * percent);
   }

   /**
    * Same precedence as perWindowCap, with per-hit percentages.
    */
   private static float maxDamagePerHit(BerettaEntity boss) {
      float percent;
      if (boss.isCoreExposed()) {
         percent = (float)(double)cfg().coreDamagePerHitPercent.get();
      } else if (BerettaCombat.isRecoveryWindow(boss)) {
         percent = (float)(double)cfg().recoveryDamagePerHitPercent.get();
      } else {
         percent = (float)(double)cfg().maxDamagePerHitPercent.get();
      }

      return Math.max(1.0F, boss.getMaxHealth() * percent);
   }

   /**
    * Also used by guardSetHealth as an extra limit on every lowering write.
    */
   private static float emergencyDamageCap(BerettaEntity boss) {
      return Math.max(1.0F, boss.getMaxHealth() * (float)(double)cfg().emergencyDamagePercent.get());
   }

   private static boolean isFinite(float value) {
      return !Float.isNaN(value) && !Float.isInfinite(value);
   }

   /**
    * Per-boss counters and flags; deathGateArmedTick of -1 means not armed.
    */
   private static final class GuardState {
      int capWindowTicks;
      int capWindowLastTick;
      float capDamageTaken;
      int antiOneShotTicks;
      boolean allowTrueDeath;
      boolean finalDeathStarted;
      boolean deathGateArmed;
      int deathGateArmedTick = -1;
      boolean internalHealthSet;
      boolean damageApplication;
      float lastSafeHealth;
      int lastSafeHealthTick;

      /**
       * Starts with a full window and the initial anti-one-shot period, so early hits are already
       * scaled.
       */
      GuardState(float health, int tick) {
         this.capWindowTicks = Math.max(1, BerettaDefense.cfg().capWindowTicks.get());
         this.capWindowLastTick = tick;
         this.antiOneShotTicks = BerettaDefense.cfg().initialAntiOneShotTicks.get();
         this.lastSafeHealth = health;
         this.lastSafeHealthTick = tick;
      }
   }
}
