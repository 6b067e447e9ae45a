/*
 * Runs a two-mode strike from one call. execute spends Blaze on a giant impact when enough is
 * held; otherwise it starts a meteor shower at the caster. Either way it stores the mode's anchor
 * point and a zero tick counter in the skill instance tag, plus a seed for the shower. tick then
 * advances whichever counters exist. The shower fires seeded meteors on their landing ticks until
 * tick 128. The giant strike scatters bolides, lands a two-ring impact at tick 92 and an
 * aftershock at tick 132. target and ground place impact points on the terrain, using the caster's
 * height where chunks are not loaded.
 */
package com.github.prinevo.moreskills.handler.phainon;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Stardeath Verdict: a giant strike when enough Blaze can be spent, otherwise a meteor shower. */
public final class PhainonStardeathVerdict {

    /**
     * Tick counters whose presence marks a running shower or giant strike; both may exist at once,
     * and tick advances each on its own.
     */
    private static final String SHOWER = "PhainonShowerTicks";
    private static final String GIANT = "PhainonGiantTicks";

    // Spends Blaze on the giant strike if possible; otherwise starts the meteor shower.
    public static void execute(LivingEntity caster, ManasSkillInstance instance) {
        PhainonProgress progress = PhainonProgress.get(instance);
        CompoundTag tag = instance.getOrCreateTag();
        // The seed lies in [0, 2^20) and is drawn before the branch so either effect can carry it;
        // only the shower stores it for the server-side meteor layout.
        int seed = caster.getRandom().nextInt(1 << 20); // also sent with the effect

        // The shower is the fallback whenever consumeBlaze returns false.
        if (progress.consumeBlaze(MoreSkillsConfigs.GRAND.phainon.giantBlazeCost.get())) {
            PhainonHandler.announceBlaze(caster, progress.getBlaze(), true);
            // The target is fixed once here, so the strike lands where the caster aimed at cast
            // time even if they turn away.
            Vec3 target = target(caster);
            PhainonLetThereBeLight.put(tag, "PhainonGiantAt", target);
            tag.putInt(GIANT, 0);
            PhainonFx.send(caster, 10, caster, caster.position(), target,
                    MoreSkillsConfigs.GRAND.phainon.giantRadius.get().floatValue(), Math.round(230.0F), seed);
            caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 4.0F, 0.5F);
        } else {
            // The shower centre is the caster's position at cast time, not a tracked position.
            PhainonLetThereBeLight.put(tag, "PhainonShowerAt", caster.position());
            tag.putInt(SHOWER, 0);
            tag.putInt("PhainonShowerSeed", seed);
            PhainonFx.send(caster, 9, caster, caster.position(),
                    caster.position().add(PhainonFx.flatForward(caster)),
                    MoreSkillsConfigs.GRAND.phainon.showerRadius.get().floatValue(), Math.round(128.0F), seed);
            caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 4.0F, 0.5F);
        }
    }

    // Advances the shower and the giant strike, whichever are running.
    public static void tick(LivingEntity caster, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.contains(SHOWER)) {
            shower(caster, instance, tag);
        }
        if (tag.contains(GIANT)) {
            giant(caster, instance, tag);
        }
    }

    static void shower(LivingEntity caster, ManasSkillInstance instance, CompoundTag tag) {
        int t = tag.getInt(SHOWER);
        // The server recomputes all 96 meteors every tick from this stored seed, relying on the
        // same n and seed giving the same meteor each time.
        int seed = tag.getInt("PhainonShowerSeed");
        tag.putInt(SHOWER, t + 1);
        Vec3 center = PhainonLetThereBeLight.get(tag, "PhainonShowerAt");
        int cores = PhainonProgress.get(instance).getCoreFlameCount();

        // Opening thud high above the centre.
        if (t == Math.round(37.0F)) {
            caster.level().playSound(null, center.x, center.y + 40.0, center.z,
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 8.0F, 0.4F);
        }

        // Each tick, every meteor whose landing time falls on it bursts.
        for (int n = 0; n < 96; n++) {
            PhainonRules.Meteor m = PhainonRules.meteor(n, seed, MoreSkillsConfigs.GRAND.phainon.showerRadius.get(), false);
            // landing is in seconds and is rounded to a tick, e.g. 2.43 s gives 48.6 and bursts at
            // t = 49, so each meteor bursts on exactly one tick.
            if (Math.round(m.landing() * 20.0F) != t) {
                continue;
            }
            Vec3 land = ground(caster, center.add(m.dx(), 0.0, m.dz()));
            // The blast radius scales by size / 4: a size-4 meteor gets the full
            // meteorBlastRadius, a size-2 one half.
            PhainonDamage.burst(caster, instance, land, MoreSkillsConfigs.GRAND.phainon.meteorBlastRadius.get() * m.size() / 4.0,
                    (float) (MoreSkillsConfigs.GRAND.phainon.meteorDamage.get()
                            + cores * MoreSkillsConfigs.GRAND.phainon.meteorDamagePerCore.get()),
                    MoreSkillsConfigs.GRAND.phainon.meteorFireSeconds.get());
            // Only every third meteor plays a sound, its pitch stepping 0.6, 0.68, up to 0.92 as n
            // % 5 goes from 0 to 4.
            if (n % 3 == 0) {
                caster.level().playSound(null, land.x, land.y, land.z,
                        SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 4.0F, 0.6F + (n % 5) * 0.08F);
            }
        }

        // The key goes after the pass for t = 128, so only meteors whose landing rounds to tick
        // 128 or earlier ever burst.
        if (t >= Math.round(128.0F)) {
            tag.remove(SHOWER);
        }
    }

    static void giant(LivingEntity caster, ManasSkillInstance instance, CompoundTag tag) {
        int t = tag.getInt(GIANT);
        tag.putInt(GIANT, t + 1);
        Vec3 at = PhainonLetThereBeLight.get(tag, "PhainonGiantAt");
        int cores = PhainonProgress.get(instance).getCoreFlameCount();
        Level level = caster.level();

        // Scattered bolides around the target before the main impact.
        if (t >= 48 && t < 92 && t % 3 == 0) {
            // This runs on t = 48, 51, …, 90, fifteen bolides in all, each at a random angle 40 to
            // 230 blocks from the target.
            double a = caster.getRandom().nextDouble() * Math.PI * 2;
            double r = 40.0 + caster.getRandom().nextDouble() * 190.0;
            Vec3 bolide = ground(caster, at.add(Math.cos(a) * r, 0.0, Math.sin(a) * r));
            PhainonDamage.burst(caster, instance, bolide, MoreSkillsConfigs.GRAND.phainon.bolideRadius.get(),
                    (float) (MoreSkillsConfigs.GRAND.phainon.bolideDamage.get() + cores * MoreSkillsConfigs.GRAND.phainon.bolideDamagePerCore.get()),
                    MoreSkillsConfigs.GRAND.phainon.meteorFireSeconds.get());
            level.playSound(null, bolide.x, bolide.y, bolide.z,
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 5.0F, 0.5F);
        }

        // Warning sound above the target.
        if (t == 46) {
            level.playSound(null, at.x, at.y + 60.0, at.z,
                    SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 8.0F, 0.4F);
        }

        // Main impact: the full radius, then the inner radius.
        if (t == 92) {
            // Both rings share one centre; the inner ring's radius is giantRadius times
            // giantInnerRadiusMultiplier, so a target inside both circles is passed to both calls.
            PhainonDamage.burst(caster, instance, at, MoreSkillsConfigs.GRAND.phainon.giantRadius.get(),
                    (float) (MoreSkillsConfigs.GRAND.phainon.giantDamage.get() + cores * MoreSkillsConfigs.GRAND.phainon.giantDamagePerCore.get()),
                    MoreSkillsConfigs.GRAND.phainon.giantFireSeconds.get());
            PhainonDamage.burst(caster, instance, at,
                    MoreSkillsConfigs.GRAND.phainon.giantRadius.get() * MoreSkillsConfigs.GRAND.phainon.giantInnerRadiusMultiplier.get(),
                    (float) (MoreSkillsConfigs.GRAND.phainon.giantInnerDamage.get()
                            + cores * MoreSkillsConfigs.GRAND.phainon.giantInnerDamagePerCore.get()),
                    MoreSkillsConfigs.GRAND.phainon.giantFireSeconds.get());
            PhainonFx.send(caster, 8, null, at, at, 70.0F, Math.round(480.0F), 0);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 12.0F, 0.3F);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 12.0F, 0.4F);
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 8.0F, 0.5F);
        }

        // Aftershock over a scaled radius.
        if (t == 132) {
            // Forty ticks after the main impact, a third burst covers giantRadius times
            // giantSecondRadiusMultiplier.
            PhainonDamage.burst(caster, instance, at,
                    MoreSkillsConfigs.GRAND.phainon.giantRadius.get() * MoreSkillsConfigs.GRAND.phainon.giantSecondRadiusMultiplier.get(),
                    (float) (MoreSkillsConfigs.GRAND.phainon.giantSecondDamage.get()
                            + cores * MoreSkillsConfigs.GRAND.phainon.giantSecondDamagePerCore.get()),
                    MoreSkillsConfigs.GRAND.phainon.giantSecondFireSeconds.get());
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 12.0F, 0.4F);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.DRAGON_FIREBALL_EXPLODE, SoundSource.PLAYERS, 10.0F, 0.5F);
        }

        // Removal at 134, two ticks after the aftershock, means nothing more fires after t = 132.
        if (t >= 134) {
            tag.remove(GIANT);
        }
    }

    // Where the giant falls: the view ray's hit within giantReach, pushed out to at least
    // giantMinimumReach along the caster's facing, then dropped to the ground.
    static Vec3 target(LivingEntity caster) {
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle().normalize();
        // The ray end is the giantReach endpoint passed through PhainonFx.loadedReach; on a miss
        // that end becomes the point.
        Vec3 far = PhainonFx.loadedReach(caster.level(), eye, eye.add(look.scale(MoreSkillsConfigs.GRAND.phainon.giantReach.get())));
        BlockHitResult hit = caster.level().clip(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, caster));
        Vec3 point = hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();
        Vec3 flat = PhainonFx.flatForward(caster);
        // Distance is horizontal from the feet, so aiming straight down gives nearly 0 and the
        // strike is moved giantMinimumReach ahead along the flat facing.
        if (point.subtract(caster.position()).multiply(1, 0, 1).length() < MoreSkillsConfigs.GRAND.phainon.giantMinimumReach.get()) {
            point = caster.position().add(flat.scale(MoreSkillsConfigs.GRAND.phainon.giantMinimumReach.get()));
        }
        return ground(caster, point);
    }

    // Drops a point onto the ground below it; unloaded points take the caster's height.
    static Vec3 ground(LivingEntity caster, Vec3 point) {
        Level level = caster.level();
        // Unloaded points are not ray traced; they keep x and z and take the caster's Y.
        if (!PhainonFx.loaded(level, point)) {
            return new Vec3(point.x, caster.getY(), point.z);
        }
        // The ray runs from 40 above the point to 120 below it with fluids counting, so ground up
        // to 40 blocks higher is found too; a miss returns the point unchanged.
        BlockHitResult down = level.clip(new ClipContext(point.add(0.0, 40.0, 0.0),
                point.add(0.0, -120.0, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, caster));
        return down.getType() == HitResult.Type.MISS ? point : down.getLocation();
    }

    private PhainonStardeathVerdict() {}
}
