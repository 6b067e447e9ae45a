/*
 * Keeps a per-target Blight value between 0 and 1 in the entity's persistent data, along with the
 * UUID of the owner who applied it last. add raises the value, rate-limited per target through
 * LAST_HIT unless forced, drains energy, registers the target in TRACKED and applies reassert.
 * tick then reapplies reassert to every tracked living entity, so Severance stays at blight times
 * max health and health stays at or below max times (1 - blight). onJoin re-registers entities
 * that load with the tag, and clear and releaseOwner remove it and zero Severance. TRACKED holds
 * weak references, so collected or removed entities drop out during tick or releaseOwner.
 */
package com.github.prinevo.moreskills.handler.caedros;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.effect.IEffect;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Caedros's Conquest Blight: progress stored in persistent data
 * ({@value #TAG}). The server tick reasserts Tensura's Severance on
 * tracked targets and caps their health; at full Blight the target is
 * killed when configured to.
 */
public final class CaedrosBlight {

    public static final String TAG = "CaedrosBlight";
    public static final String TAG_OWNER = "CaedrosBlightOwner";

    /**
     * Keyed by UUID. Tracking the same entity again replaces its entry, and the weak references
     * leave entity lifetime to the game.
     */
    private static final Map<UUID, WeakReference<LivingEntity>> TRACKED = new HashMap<>();

    /** Entity id -> last game-time a hit landed (hit interval dedup). */
    private static final Map<Integer, Long> LAST_HIT = new HashMap<>();

    private CaedrosBlight() {
    }

    public static float get(LivingEntity entity) {
        // An absent tag reads as 0.
        return entity.getPersistentData().getFloat(TAG);
    }

    /**
     * Add progress; arms Severance; kills at 1.0 when configured to. Returns
     * true when this call executed the kill.
     */
    public static boolean add(ServerPlayer owner, LivingEntity target, double amount, boolean force) {
        // A non-positive amount, a null owner, or a target that canAffect rejects all leave the
        // target untouched.
        if (amount <= 0 || owner == null || !Caedros.canAffect(owner, target)) return false;
        // Helpless Caedros projects nothing.
        if (CaedrosCurses.helpless(owner)) return false;

        // Example with an interval of 10: a hit recorded at tick 100 blocks a hit at 105 (5 < 10)
        // and allows one at 110. Forced hits skip the check but still record the time, which
        // restarts the window. LAST_HIT is keyed by the entity's runtime int id.
        long now = owner.serverLevel().getGameTime();
        if (!force) {
            Long last = LAST_HIT.get(target.getId());
            if (last != null && now - last < Caedros.cfg().blightHitIntervalTicks.get()) return false;
        }
        LAST_HIT.put(target.getId(), now);

        // Energy is drained on every accepted hit, even when Blight is already at 1.
        drainEnergy(target);

        // Clamped at 1, so 0.8 plus 0.35 stores 1.0.
        float next = (float) Math.min(1.0, get(target) + amount);
        CompoundTag tag = target.getPersistentData();
        tag.putFloat(TAG, next);
        // Overwritten on every hit, so releaseOwner clears Blight for whoever landed the most
        // recent hit.
        tag.putUUID(TAG_OWNER, owner.getUUID());
        track(target);
        reassert(target, next);

        // Math.round gives 0.475 as 48, and that percentage goes to the effects packet along with
        // the target's center.
        int percent = Math.round(next * 100F);
        CaedrosFx.send(owner.serverLevel(), target.position(),
                CaedrosFx.fx(18, owner, target.getId(), Caedros.center(target),
                        Caedros.center(target), target.getBbHeight(), 20, percent, Caedros.seed(owner.serverLevel())));

        // When kills are off, a fully blighted target is held at 0.5 health by reassert instead.
        if (next >= 1F && Caedros.cfg().blightKills.get()) {
            kill(owner, target);
            return true;
        }
        return false;
    }

    /**
     * Deliver the finishing blow via a severance-typed DamageSource, forcing
     * death if the hit alone doesn't kill.
     */
    public static void kill(ServerPlayer owner, LivingEntity target) {
        // A public entry point, so it repeats canAffect's exemption for creative and spectator
        // players.
        if (target instanceof Player p && (p.isCreative() || p.isSpectator())) return;
        ServerLevel level = owner.serverLevel();
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.SEVERANCE, owner);
        CaedrosDamage.withBypass(() -> {
            // Resetting invulnerableTime stops a recent hit's immunity window from absorbing this
            // one.
            target.invulnerableTime = 0;
            // Example: 20 health plus 4 absorption gives 24000 damage, with a floor of 1. An
            // overflow to infinity falls back to 1E30.
            float amount = Math.max(1.0F, (target.getHealth() + target.getAbsorptionAmount()) * 1000.0F);
            if (!Float.isFinite(amount)) amount = 1E30F;
            target.hurt(source, amount);
            // If the hit is reduced or cancelled and the target survives, health is set to 0 and
            // die is called directly.
            if (target.isAlive() && !target.isRemoved()) {
                Caedros.setHealth(target, 0.0F);
                target.die(source);
            }
        });
        Caedros.sound(level, target.position(), SoundEvents.WARDEN_SONIC_BOOM, 1.4F, 0.5F);
        Caedros.sound(level, target.position(), SoundEvents.RESPAWN_ANCHOR_DEPLETE, 1.4F, 0.45F);
        Caedros.sound(level, target.position(), SoundEvents.LIGHTNING_BOLT_IMPACT, 1.2F, 0.6F);
    }

    /** Clear Blight + Severance. */
    public static void clear(LivingEntity entity) {
        CompoundTag tag = entity.getPersistentData();
        // Returns early for entities that never had Blight, so their Severance is left alone.
        if (!tag.contains(TAG)) return;
        tag.remove(TAG);
        tag.remove(TAG_OWNER);
        TRACKED.remove(entity.getUUID());
        try {
            IEffect ie = TensuraStorages.getEffectFrom(entity);
            ie.setSeveranceAmount(0);
            ie.setSeveranceRemoveTime(0);
            ie.markDirty();
        } catch (Throwable ignored) { }
    }

    // =====================================================================
    // Tracked set / reinforcement
    // =====================================================================

    public static void track(LivingEntity entity) {
        TRACKED.put(entity.getUUID(), new WeakReference<>(entity));
    }

    /** Re-adopt Blight loaded from disk. Lets the tick resume reassertion. */
    public static void onJoin(LivingEntity entity) {
        // Entities that load with the tag are re-registered, so tick resumes reasserting on them.
        if (entity.getPersistentData().contains(TAG)) track(entity);
    }

    /** Clear all Blight applied by the given owner. */
    public static void releaseOwner(UUID owner) {
        // Also prunes references whose entity has been collected.
        Iterator<WeakReference<LivingEntity>> it = TRACKED.values().iterator();
        while (it.hasNext()) {
            LivingEntity e = it.next().get();
            if (e == null) {
                it.remove();
                continue;
            }
            CompoundTag tag = e.getPersistentData();
            if (tag.hasUUID(TAG_OWNER) && owner.equals(tag.getUUID(TAG_OWNER))) {
                // it.remove() runs first, so clear's own TRACKED.remove finds no key and does not
                // disturb this iteration.
                it.remove();
                clear(e);
            }
        }
    }

    /** Server tick: keep every Blighted target's component armed. */
    public static void tick(MinecraftServer server) {
        // Removes entries whose reference is cleared, whose entity is removed, or whose Blight has
        // fallen to 0 or below. Dead entities that are not yet removed stay tracked but are not
        // reasserted.
        long time = server.overworld().getGameTime();
        Iterator<Map.Entry<UUID, WeakReference<LivingEntity>>> it = TRACKED.entrySet().iterator();
        while (it.hasNext()) {
            LivingEntity e = it.next().getValue().get();
            if (e == null || e.isRemoved()) {
                it.remove();
                continue;
            }
            float blight = get(e);
            if (blight <= 0) {
                it.remove();
                continue;
            }
            if (!e.isAlive()) continue;
            reassert(e, blight);
        }
        // Every 200 ticks, drops hit times older than 400 ticks so LAST_HIT does not grow without
        // bound.
        if (time % 200L == 0L) LAST_HIT.entrySet().removeIf(entry -> time - entry.getValue() > 400L);
    }

    /** Set Severance to blight x max health, then cap health so it can't recover. */
    private static void reassert(LivingEntity e, float blight) {
        // Only ever raises Severance, writing it when the current amount is more than 0.01 below
        // the target. The remove time is topped up to 200 whenever it falls below 100. Example:
        // max 40 and blight 0.25 give Severance 10 and a health cap of 30.
        float max = e.getMaxHealth();
        try {
            IEffect ie = TensuraStorages.getEffectFrom(e);
            float severance = blight * max;
            boolean dirty = false;
            if (ie.getSeveranceAmount() < severance - 0.01F) {
                ie.setSeveranceAmount(severance);
                dirty = true;
            }
            if (ie.getSeveranceRemoveTime() < 100) {
                ie.setSeveranceRemoveTime(200);
                dirty = true;
            }
            if (dirty) ie.markDirty();
        } catch (Throwable ignored) { }
        // The 0.5 floor leaves a fully blighted target alive until kill runs. Health is only
        // lowered here, never raised.
        float cap = Math.max(0.5F, max * (1F - blight));
        if (e.getHealth() > cap) Caedros.setHealth(e, cap);
    }

    /** Drain a configured fraction of the target's max magicule and aura. */
    private static void drainEnergy(LivingEntity e) {
        // Subtracts a fraction of the maximum, not the current, pool. Example: a max magicule of
        // 1000 at a fraction of 0.05 removes 50, floored at 0. Nothing is written when neither
        // pool would drop, for instance when both are already empty.
        MoreSkillsConfigs.CaedrosGodOfConquest c = Caedros.cfg();
        double frac = c.hitEnergyDrain.get();
        if (!c.blightDrainsEnergy.get() || frac <= 0) return;
        try {
            IExistence ex = TensuraStorages.getExistenceFrom(e);
            double mgl = ex.getMagicule();
            double aur = ex.getAura();
            double nMgl = Math.max(0, mgl - EnergyHelper.getMaxMagicule(e) * frac);
            double nAur = Math.max(0, aur - EnergyHelper.getMaxAura(e) * frac);
            if (nMgl >= mgl && nAur >= aur) return;
            ex.setMagicule(nMgl);
            ex.setAura(nAur);
            ex.markDirty();
        } catch (Throwable ignored) { }
    }

    /**
     * Package-private. It empties both the tracked set and the hit history, but leaves the
     * persistent tags on the entities.
     */
    static void resetAll() {
        TRACKED.clear();
        LAST_HIT.clear();
    }
}
