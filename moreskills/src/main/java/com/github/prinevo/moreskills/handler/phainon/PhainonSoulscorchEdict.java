/*
 * Runs a guard-then-cleave skill whose state lives entirely in the skill instance tag. start
 * raises a timed guard, and struck turns the first eligible hit into a short wind-up aimed at the
 * attacker. tick counts the guard down and calls swing when it reaches zero. swing fixes the
 * cleave's aim, pivot, ground height and lift in the tag and starts a tick clock. tick then uses
 * that clock to glide the caster along the lift curve, land the blade at tick 42, burst at the tip
 * at tick 57 and restore gravity at tick 92, so it must be called once per tick for these timings
 * to hold.
 */
package com.github.prinevo.moreskills.handler.phainon;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Soulscorch Edict: a guard that counters the first attack taken, then the cleave — the caster is
 * lifted and a blade is brought down along the facing direction, followed by a burst at its tip.
 */
public final class PhainonSoulscorchEdict {

    /**
     * Tick clock of a running cleave; the key's presence alone marks a cleave as active, since
     * tick returns early without it.
     */
    private static final String CLEAVE = "PhainonCleaveTicks";
    /**
     * Remaining guard ticks; swing fires on the tick that brings this from 1 to 0.
     */
    private static final String GUARD = "PhainonSoulscorchGuard";
    /**
     * Entity id of the countered attacker, held from struck until swing reads and removes it.
     */
    private static final String COUNTER = "PhainonSoulscorchAttacker";

    /** Guard ticks left once an attack has been countered. */
    static final int COUNTER_DELAY = 4;

    // Raises the guard.
    public static void start(LivingEntity caster, ManasSkillInstance instance) {
        // Writing the duration restarts the countdown that tick reads, and the same number is sent
        // as the effect's duration.
        instance.getOrCreateTag().putInt(GUARD,
                MoreSkillsConfigs.GRAND.phainon.guardDurationTicks.get());
        PhainonFx.send(caster, 6, caster, caster.position(),
                caster.position().add(PhainonFx.flatForward(caster)), 1.0F,
                MoreSkillsConfigs.GRAND.phainon.guardDurationTicks.get(), 0);
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 2.5F, 0.5F);
    }

    // Counts the guard down (swinging when it runs out) and drives the cleave.
    public static void tick(LivingEntity caster, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();

        // A missing key reads as 0, so without a prior start the countdown is skipped.
        int guard = tag.getInt(GUARD);
        if (guard > 0) {
            guard--;
            tag.putInt(GUARD, guard);
            // This fires both when the guard times out unanswered and when struck has cut it to
            // COUNTER_DELAY; swing sets CLEAVE before the check below, so the cleave runs its t =
            // 0 step in this same tick.
            if (guard == 0) {
                swing(caster, instance);
            }
        }

        if (!tag.contains(CLEAVE)) {
            return;
        }

        // Glide the caster along the lift curve until the cleave ends.
        int t = tag.getInt(CLEAVE);
        // The clock is advanced before acting, so each stage below fires exactly once, for the
        // value t read here.
        tag.putInt(CLEAVE, t + 1);

        if (t <= 92) {
            Vec3 pivot = PhainonLetThereBeLight.get(tag, "PhainonCleavePivot");
            // pivot.y - 1.4 is the caster's foot height at swing time; cleaveLift gets elapsed
            // seconds, e.g. (19 + 1) / 20 = 1.0 at t = 19, and the whole-block lift.
            double y = pivot.y - 1.4
                    + PhainonRules.cleaveLift((t + 1) / 20.0F, tag.getDouble("PhainonCleaveLift"));
            PhainonLetThereBeLight.glide(caster, new Vec3(pivot.x, y, pivot.z));
        }

        // The blade lands.
        if (t == 42) {
            land(caster, instance, tag);
        }

        // Burst at the tip.
        if (t == 57) {
            burst(caster, instance, tag);
        }

        // The glide above has still run for t = 92; removing the key stops all later stages.
        if (t >= 92) {
            tag.remove(CLEAVE);
            // Restore gravity and soften the fall.
            caster.setNoGravity(false);
            caster.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 200, 0, false, false, true));
        }
    }

    // Returns true when the attack was countered by the guard.
    public static boolean struck(LivingEntity defender, ManasSkillInstance instance, Entity attacker) {
        CompoundTag tag = instance.getOrCreateTag();
        int guard = tag.getInt(GUARD);
        // The guard <= COUNTER_DELAY test also rejects hits during a counter's wind-up, because
        // struck leaves the guard at exactly COUNTER_DELAY, and the COUNTER check keeps the first
        // attacker; null attackers and self-inflicted hits never count.
        if (guard <= COUNTER_DELAY || attacker == null || attacker == defender
                || tag.contains(COUNTER)) {
            return false;
        }

        // Remember the attacker and swing after COUNTER_DELAY ticks.
        tag.putInt(COUNTER, attacker.getId());
        // With the guard at 4, tick reaches 0 and calls swing four ticks later.
        tag.putInt(GUARD, COUNTER_DELAY);
        PhainonFx.send(defender, 15, defender, defender.position().add(0.0, 1.2, 0.0),
                attacker.position(), 1.0F, 14, 0);
        Level level = defender.level();
        level.playSound(null, defender.getX(), defender.getY(), defender.getZ(),
                SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 2.5F, 0.5F);
        level.playSound(null, defender.getX(), defender.getY(), defender.getZ(),
                SoundEvents.BELL_BLOCK, SoundSource.PLAYERS, 3.0F, 0.5F);
        if (defender instanceof Player player) {
            player.displayClientMessage(PhainonFx.text("Countered!")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
        }
        return true;
    }

    /**
     * Everything later stages need is frozen here, so tick, geometry, land and burst all follow
     * the path fixed at this moment even if the caster or attacker moves.
     */
    static void swing(LivingEntity caster, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        Vec3 forward = PhainonFx.flatForward(caster);

        // A counter aims at the attacker; otherwise the blade falls along the caster's facing.
        if (tag.contains(COUNTER)) {
            // The key is removed whatever the lookup finds, so a missing or dead attacker falls
            // back to the caster's flat facing.
            Entity who = caster.level().getEntity(tag.getInt(COUNTER));
            tag.remove(COUNTER);
            if (who != null && who.isAlive()) {
                Vec3 to = who.position().subtract(caster.position()).multiply(1, 0, 1);
                // A horizontal offset under 0.01 block (squared 0.0001) keeps the facing instead
                // of normalizing a near-zero vector.
                if (to.lengthSqr() > 0.0001) {
                    forward = to.normalize();
                }
            }
        }

        Vec3 pivot = caster.position().add(0.0, 1.4, 0.0);
        double ground = groundBelow(caster, pivot);
        // Lift tops the pivot up to cleaveLiftHeight above the ground: with a height of 10 and the
        // caster on the floor, pivot.y - ground is 1.4, so want is 8.6; a pivot already that high
        // gets 0.
        double want = Math.max(0.0,
                MoreSkillsConfigs.GRAND.phainon.cleaveLiftHeight.get() - (pivot.y - ground));

        // Cap the lift below any ceiling above the head.
        Vec3 head = caster.getEyePosition();
        BlockHitResult roof = caster.level().clip(new ClipContext(head,
                head.add(0.0, want + 2.0, 0.0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // A ceiling caps the lift at two blocks below it, measured from the eyes: a roof 5 blocks
        // above the eyes allows 3 even when want is 8.6, and a roof under 2 blocks up allows 0.
        double lift = roof.getType() == HitResult.Type.MISS
                ? want : Math.max(0.0, Math.min(want, roof.getLocation().y - head.y - 2.0));

        // Whole blocks; the lift is also sent to clients as an int.
        lift = Math.round(lift);

        PhainonLetThereBeLight.put(tag, "PhainonCleavePivot", pivot);
        PhainonLetThereBeLight.put(tag, "PhainonCleaveForward", forward);
        tag.putDouble("PhainonCleaveGround", ground);
        tag.putDouble("PhainonCleaveLift", lift);
        tag.putInt(CLEAVE, 0);

        // The effect gets the tip at cleaveLength along forward, dropped to the ground height, and
        // the rounded lift as its last int.
        Vec3 end = pivot.add(forward.scale(MoreSkillsConfigs.GRAND.phainon.cleaveLength.get()));
        PhainonFx.send(caster, 7, caster, pivot, new Vec3(end.x, ground, end.z),
                MoreSkillsConfigs.GRAND.phainon.cleaveLength.get().floatValue(),
                Math.round(128.0F), (int) lift);
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, 3.0F, 0.4F);
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 3.0F, 0.6F);
    }

    // Blade geometry: [pivot (raised by the lift), ground contact, tip].
    static Vec3[] geometry(CompoundTag tag) {
        // Only forward's x and z are used, so both ground points keep the stored ground height
        // exactly.
        Vec3 forward = PhainonLetThereBeLight.get(tag, "PhainonCleaveForward");
        Vec3 pivot = PhainonLetThereBeLight.get(tag, "PhainonCleavePivot")
                .add(0.0, tag.getDouble("PhainonCleaveLift"), 0.0);
        double ground = tag.getDouble("PhainonCleaveGround");
        // height is clamped to 0 if the ground lies above the raised pivot; PhainonRules turns
        // height and blade length into the horizontal distances of the contact point and the tip.
        double height = Math.max(0.0, pivot.y - ground);
        double length = MoreSkillsConfigs.GRAND.phainon.cleaveLength.get();
        double reach = PhainonRules.cleaveReach(height, length);
        double near = PhainonRules.cleaveNear(height, length);
        return new Vec3[]{
                pivot,
                new Vec3(pivot.x + forward.x * near, ground, pivot.z + forward.z * near),
                new Vec3(pivot.x + forward.x * reach, ground, pivot.z + forward.z * reach)
        };
    }

    static void land(LivingEntity caster, ManasSkillInstance instance, CompoundTag tag) {
        Vec3[] g = geometry(tag);
        Vec3 pivot = g[0];
        Vec3 contact = g[1];
        Vec3 tip = g[2];
        // Each damage value below is base plus cores times the per-core bonus, e.g. 20 base, 5 per
        // core and 3 cores give 35.
        int cores = PhainonProgress.get(instance).getCoreFlameCount();

        // Ground line from below the pivot to the tip.
        Vec3 under = new Vec3(pivot.x, contact.y, pivot.z);
        // The ground line runs one block above the floor and starts straight under the pivot
        // rather than at the contact point, so the span beneath the raised caster is covered as
        // well.
        int hits = PhainonDamage.line(caster, instance, under.add(0.0, 1.0, 0.0),
                tip.add(0.0, 1.0, 0.0), MoreSkillsConfigs.GRAND.phainon.cleaveWidth.get() * 0.5,
                (float) (MoreSkillsConfigs.GRAND.phainon.cleaveGroundDamage.get()
                        + cores * MoreSkillsConfigs.GRAND.phainon.cleaveGroundDamagePerCore.get()),
                MoreSkillsConfigs.GRAND.phainon.cleaveFireSeconds.get());

        // Narrower air line from the pivot down to the tip.
        hits += PhainonDamage.line(caster, instance, pivot, tip.add(0.0, 1.0, 0.0),
                MoreSkillsConfigs.GRAND.phainon.cleaveWidth.get() * 0.35,
                (float) (MoreSkillsConfigs.GRAND.phainon.cleaveAirDamage.get()
                        + cores * MoreSkillsConfigs.GRAND.phainon.cleaveAirDamagePerCore.get()),
                MoreSkillsConfigs.GRAND.phainon.cleaveFireSeconds.get());

        // Blaze is added once per landing, however large the combined count returned by both
        // lines, as long as it is positive.
        if (hits > 0) {
            PhainonHandler.addBlaze(caster, instance,
                    MoreSkillsConfigs.GRAND.phainon.cleaveBlazeGain.get());
        }

        PhainonFx.send(caster, 8, null, contact, tip,
                MoreSkillsConfigs.GRAND.phainon.cleaveWidth.get().floatValue() * 0.5F,
                Math.round(320.0F), 0);
        Level level = caster.level();
        level.playSound(null, contact.x, contact.y, contact.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 6.0F, 0.7F);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 4.0F, 0.6F);
    }

    static void burst(LivingEntity caster, ManasSkillInstance instance, CompoundTag tag) {
        // Recomputing from the stored tag places the burst at the same tip the blade struck 15
        // ticks earlier (t = 57 against t = 42).
        Vec3 tip = geometry(tag)[2];
        int cores = PhainonProgress.get(instance).getCoreFlameCount();
        PhainonDamage.burst(caster, instance, tip, MoreSkillsConfigs.GRAND.phainon.cleaveBurstRadius.get(),
                (float) (MoreSkillsConfigs.GRAND.phainon.cleaveBurstDamage.get()
                        + cores * MoreSkillsConfigs.GRAND.phainon.cleaveBurstDamagePerCore.get()),
                MoreSkillsConfigs.GRAND.phainon.cleaveFireSeconds.get());
        PhainonFx.send(caster, 8, null, tip, tip,
                MoreSkillsConfigs.GRAND.phainon.cleaveBurstRadius.get().floatValue(),
                Math.round(320.0F), 0);
        caster.level().playSound(null, tip.x, tip.y, tip.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 8.0F, 0.45F);
        caster.level().playSound(null, tip.x, tip.y, tip.z, SoundEvents.DRAGON_FIREBALL_EXPLODE,
                SoundSource.PLAYERS, 6.0F, 0.6F);
    }

    // Ground height below {@code from}, or 120 blocks down when nothing is hit.
    static double groundBelow(LivingEntity caster, Vec3 from) {
        BlockHitResult hit = caster.level().clip(new ClipContext(from, from.add(0.0, -120.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, caster));
        // Fluids count as ground here; on a miss, pivot.y - ground is 120, so swing gives no lift
        // unless cleaveLiftHeight exceeds 120.
        return hit.getType() == HitResult.Type.MISS ? from.y - 120.0 : hit.getLocation().y;
    }

    private PhainonSoulscorchEdict() {}
}
