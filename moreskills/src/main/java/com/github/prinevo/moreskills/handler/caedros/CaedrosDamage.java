/*
 * Turns Caedros's base damage into final hits and keeps those hits whole through the damage
 * events. Moves call hit, hitFlat or hitExact. These scale the amount, clear invulnerability
 * frames around hurt, and then deposit blight. Inside hurt, onIncoming may undo cancels and
 * reductions and turn SERPENT hits into magicule and aura drain. It then records the amount per
 * target in a shared identity map, which onDamagePre consumes to lift the final damage. endTick
 * clears whatever is left, and withBypass raises a static counter so hits run inside it skip the
 * drain step.
 */
package com.github.prinevo.moreskills.handler.caedros;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;

/**
 * Shared damage helpers for Caedros: damage sources, damage scaling, direct hit
 * application, knockback, and the event hooks that keep Caedros's hits from being
 * cancelled, reduced or shield-blocked (each behind its own config switch).
 */
public final class CaedrosDamage {

    /** Void damage type (Tensura's dimension ray). */
    public static final ResourceKey<DamageType> VOID = TensuraDamageTypes.DIMENSION_RAY;
    /** Plain magic-generic damage. */
    public static final ResourceKey<DamageType> GENERIC = TensuraDamageTypes.MAGIC_GENERIC;

    /** While above zero, {@link #onIncoming} skips the SERPENT squander conversion. */
    private static int bypassDepth;

    /** Intended Caedros damage per struck entity, captured in {@link #onIncoming}
     *  and enforced by {@link #onDamagePre}. */
    private static final Map<LivingEntity, Float> INTENDED =
        new IdentityHashMap<>();

    private CaedrosDamage() {}

    /** A damage source of {@code type} attributed to Caedros. */
    public static DamageSource source(ServerPlayer owner, ResourceKey<DamageType> type) {
        return TensuraDamageTypes.getEntityDamageSource(owner.level(), type, owner);
    }

    /** Run {@code action} with the bypass guard raised (see {@link #bypassDepth}). */
    public static void withBypass(Runnable action) {
        // A counter rather than a flag, so nested withBypass calls don't drop the guard early; the
        // finally block lowers it again even if the action throws.
        bypassDepth++;
        try { action.run(); } finally { bypassDepth--; }
    }

    /**
     * The Caedros-scaled damage number: {@code base} raised per guilt tier while
     * Caedros is toggled, then scaled by the aspects. Never below the configured floor.
     */
    public static float scale(ServerPlayer owner, double base) {
        // Worked example with made-up config values: base 10, guilt tier 3 and 0.1 per tier give
        // 10 × 1.3 = 13 before the aspects scale it.
        double d = base;
        if (Caedros.toggled(owner)) {
            int guilt = CaedrosGuilt.tier(owner);
            d *= 1.0 + guilt * Caedros.cfg().finalDamageGuiltPerTier.get();
        }
        d = CaedrosAspects.scaleDamage(owner, d);
        // The floor is applied after the aspects, so even an aspect that cuts damage can't take
        // the result below trueDamageMinimum.
        return (float) Math.max(Caedros.cfg().trueDamageMinimum.get(), d);
    }

    /**
     * Hit {@code target} for a Caedros-scaled amount of {@code type} and apply any
     * {@code blight} if the target survives. The default damage entry point.
     *
     * @return {@code true} if the target is now dead (never true for a helpless owner)
     */
    public static boolean hit(ServerPlayer owner, LivingEntity target, double base,
                              ResourceKey<DamageType> type, double blight) {
        // Scaling happens once, here; callers that already hold a scaled number use hitFlat so
        // that guilt and aspects aren't applied twice.
        return hitExact(owner, target, scale(owner, base), source(owner, type), blight, false);
    }

    /** Like {@link #hit} but with an already-scaled amount (skip rescaling). Blight applies. */
    public static boolean hitFlat(ServerPlayer owner, LivingEntity target, float amount,
                                  ResourceKey<DamageType> type, double blight) {
        return hitExact(owner, target, amount, source(owner, type), blight, false);
    }

    /**
     * Core hit: clear the target's invulnerability frames around applying
     * {@code amount} from {@code source}, notify the aspects, and deposit blight if
     * the target is still alive. Does nothing when the target can't be affected or
     * the owner is helpless.
     *
     * @param forceBlight passed through to {@link CaedrosBlight#add}
     * @return true only if the target is no longer alive after the hit
     */
    public static boolean hitExact(ServerPlayer owner, LivingEntity target, float amount,
                                   DamageSource source, double blight, boolean forceBlight) {
        // Both guards return before anything is changed, so a refused hit reports "not dead" and
        // leaves no blight.
        if (!Caedros.canAffect(owner, target)) {
            return false;
        }
        if (CaedrosCurses.helpless(owner)) {
            return false;
        }
        // Clearing the frames first lets several Caedros hits land in the same tick. Clearing them
        // again after hurt leaves no immunity window for the next hit.
        target.invulnerableTime = 0;
        // hurt fires the incoming-damage event, so onIncoming and, unless a handler cancels,
        // onDamagePre run inside this call.
        target.hurt(source, amount);
        target.invulnerableTime = 0;
        // Aspects are told about the hit whether or not it killed.
        CaedrosAspects.onHit(owner, target);
        if (target.isAlive() && blight > 0) {
            CaedrosBlight.add(owner, target, blight, forceBlight);
        }
        return !target.isAlive();
    }

    /**
     * Push {@code target} horizontally away from {@code from} and add an upward
     * component. A random horizontal direction is used when the two overlap.
     */
    public static void knock(LivingEntity target, Vec3 from, double horizontal, double vertical) {
        // Only the horizontal offset is kept, so a target straight above or below is still pushed
        // sideways.
        Vec3 dir = target.position().subtract(from);
        dir = new Vec3(dir.x, 0, dir.z);
        // Below 1.0E-4 squared length (offset under 0.01 blocks) the direction is too small to
        // normalise, so each axis gets a random value in [-0.5, 0.5) instead.
        if (dir.lengthSqr() < 1.0E-4) {
            dir = new Vec3(target.getRandom().nextDouble() - 0.5, 0, target.getRandom().nextDouble() - 0.5);
        }
        dir = dir.normalize().scale(horizontal);
        // The push is added to the current motion rather than replacing it.
        target.setDeltaMovement(target.getDeltaMovement().add(dir.x, vertical, dir.z));
        // hurtMarked makes the server send the changed velocity to clients.
        target.hurtMarked = true;
    }

    /** Incoming-damage hook for hits dealt by an active Caedros: un-cancel, restore,
     *  squander, and capture the intended amount. */
    public static void onIncoming(LivingIncomingDamageEvent event) {
        LivingEntity hurt = event.getEntity();
        // Only the server records intended amounts; client-side events change nothing.
        if (hurt.level().isClientSide) {
            return;
        }
        ServerPlayer owner = Caedros.activeOwner(event.getSource().getEntity());
        // Hits from anything other than an active Caedros, and Caedros hitting himself, pass
        // through untouched.
        if (owner == null || owner == hurt) {
            return;
        }
        if (CaedrosCurses.helpless(owner)) {
            // Matches hitExact, which refuses to hit at all for a helpless owner; any other damage
            // from him is cancelled here.
            event.setCanceled(true);
            return;
        }
        // Undo a cancel set by an earlier handler.
        if (Caedros.cfg().rendUncancel.get() && event.isCanceled()) {
            event.setCanceled(false);
        }
        float amount = event.getAmount();
        // Earlier handlers may have reduced the hit; put it back to the original amount.
        if (Caedros.cfg().rendRestoreReducedDamage.get() && amount < event.getOriginalAmount()) {
            amount = event.getOriginalAmount();
        }
        // Form 2 is SERPENT.
        if (bypassDepth == 0 && Caedros.form(owner) == 2
                && Caedros.cfg().squanderEnabled.get()) {
            amount = squander(hurt, amount);
        }
        event.setAmount(amount);
        // The amount is stored after the drain step, so for a SERPENT hit onDamagePre restores
        // only the health part, which may be zero.
        INTENDED.put(hurt, amount);
    }

    /**
     * Lift the final damage of a Caedros hit back to the amount captured in
     * {@link #onIncoming}, less what absorption took, if later handlers reduced it.
     * Guarded by {@code rendRestoreReducedDamage}.
     */
    public static void onDamagePre(LivingDamageEvent.Pre event) {
        // The entry is removed before the config and source checks, so it is consumed even when no
        // restore happens and can't carry over to a later hit.
        Float intended = INTENDED.remove(event.getEntity());
        if (intended == null || !Caedros.cfg().rendRestoreReducedDamage.get()) {
            return;
        }
        // Never reinflate anything that is not Caedros's own hit.
        if (Caedros.activeOwner(event.getSource().getEntity()) == null) {
            return;
        }
        DamageContainer container = event.getContainer();
        // Worked example: intended 12, absorption took 4, so want is 8. If armour or other
        // handlers left the new damage at 5, it is raised to 8.
        float charged = container.getReduction(DamageContainer.Reduction.ABSORPTION);
        float want = Math.max(0.0f, intended - charged);
        // Only ever raises the damage; a hit already at or above want is left alone.
        if (event.getNewDamage() < want) {
            event.setNewDamage(want);
        }
    }

    /** Shields don't block an active Caedros's hits while {@code rendBypassShields} is on. */
    public static void onShieldBlock(LivingShieldBlockEvent event) {
        if (!Caedros.cfg().rendBypassShields.get()) {
            return;
        }
        // Only hits whose source entity is an active Caedros are unblocked; every other shield
        // block stands.
        if (Caedros.activeOwner(event.getDamageSource().getEntity()) == null) {
            return;
        }
        event.setBlocked(false);
    }

    /** Clear the INTENDED map at end of server tick so it never keeps a
     *  target that didn't take our damage. */
    public static void endTick() {
        // The identity map holds strong references, so a hit cancelled after onIncoming would
        // otherwise keep its target in the map.
        INTENDED.clear();
    }

    /** Full reset of the static state. */
    static void resetAll() {
        INTENDED.clear();
        bypassDepth = 0;
    }

    /**
     * Half the damage comes out of the target's magicule and half out of its aura;
     * a pool that cannot cover its half passes the rest to the other one. What
     * neither pool covers is returned as health damage when
     * {@code squanderOverflowToHealth} is on, otherwise nothing is.
     */
    private static float squander(LivingEntity target, float amount) {
        try {
            IExistence storage = TensuraStorages.getExistenceFrom(target);
            // Negative pools count as empty, so none of the min calls below can take a negative
            // share.
            double magicule = Math.max(0.0, storage.getMagicule());
            double aura = Math.max(0.0, storage.getAura());
            // Worked example: amount 10, magicule 3, aura 20. The half-budget is 5, so magicule
            // gives 3 and aura 5, leaving 2; aura then covers those 2 as well, so health damage is
            // 0. With aura 4 instead, 3 would remain for health.
            double budget = amount * 0.5;
            double fromMagicule = Math.min(magicule, budget);
            double fromAura = Math.min(aura, budget);
            // a pool that cannot cover its half gives up the rest to the other one
            double remaining = amount - fromMagicule - fromAura;
            double moreMagicule = Math.min(magicule - fromMagicule, remaining);
            fromMagicule += moreMagicule;
            remaining -= moreMagicule;
            double moreAura = Math.min(aura - fromAura, remaining);
            fromAura += moreAura;
            remaining -= moreAura;
            // Storage is written and marked dirty only when something was actually drained.
            if (fromMagicule > 0 || fromAura > 0) {
                storage.setMagicule(magicule - fromMagicule);
                storage.setAura(aura - fromAura);
                storage.markDirty();
            }
            // With overflow off, a SERPENT hit never deals health damage, even when both pools are
            // empty.
            return Caedros.cfg().squanderOverflowToHealth.get()
                ? (float) Math.max(0.0, remaining) : 0.0f;
        } catch (Throwable ignored) {
            // On any failure the hit goes through unchanged.
            return amount;
        }
    }
}
