/*
 * Performs a dash strike. execute measures a path from the user's feet along the look direction,
 * cut short by blocks and unloaded chunks and snapped near the best-aligned enemy. It stores both
 * endpoints and a TICKS counter in the tag, then sends effect kind 5. tick then runs a timeline:
 * the user is held still, glides with easing along the path, lands, deals line and burst damage
 * that grows with the core flame count, and finishes with a wider burst. Endpoints persist as
 * three doubles each through put and get.
 */
package com.github.prinevo.moreskills.handler.phainon;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class PhainonLetThereBeLight {
    private static final String TICKS = "PhainonLightTicks";
    /**
     * Persistent-data key that glide sets to the current game time on every glide tick.
     */
    static final String GLIDE = "PhainonGlide";

    public static void execute(LivingEntity entity, ManasSkillInstance instance) {
        Vec3 eye = entity.getEyePosition(), look = entity.getLookAngle().normalize();
        // The far point is first cut back to loaded chunks, so the block clip below never runs
        // into unloaded terrain.
        Vec3 far = PhainonFx.loadedReach(
            entity.level(),
            eye,
            eye.add(look.scale(MoreSkillsConfigs.GRAND.phainon.lightReach.get()))
        );
        BlockHitResult hit = entity
            .level()
            .clip(new ClipContext(eye, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        // On a miss the full distance is used. On a block hit the dash stops 1.5 blocks short,
        // never below 0, e.g. a hit 10 blocks away gives 8.5.
        double reach = hit.getType() == HitResult.Type.MISS
            ? eye.distanceTo(far)
            : Math.max(0, eye.distanceTo(hit.getLocation()) - 1.5);
        // Reach is measured from the eye, but the dash runs from the feet, so the end stays at
        // ground level along the same look direction.
        Vec3 start = entity.position(), end = start.add(look.scale(reach));
        LivingEntity aim = null;
        double best = Double.MAX_VALUE;
        // Broad search box from the eye to the reach point, widened by the aim radius; it accepts
        // every enemy, and the real filtering happens in the loop.
        for (LivingEntity target : PhainonDamage.enemies(
            entity,
            new AABB(eye, eye.add(look.scale(reach))).inflate(MoreSkillsConfigs.GRAND.phainon.lightAimRadius.get()),
            t -> true
        )) {
            Vec3 c = target.getBoundingBox().getCenter(), rel = c.subtract(eye);
            double along = rel.dot(look);
            // Skips enemies less than 1 block ahead or behind, more than reach plus 2 along the
            // line, or farther off-axis than the aim radius plus their own width.
            if (
                along < 1 ||
                along > reach + 2 ||
                c.distanceTo(eye.add(look.scale(along))) > MoreSkillsConfigs.GRAND.phainon.lightAimRadius.get() +
                target.getBbWidth()
            ) continue;
            // Score is the off-axis distance plus 0.08 per block along the line. For example, 2
            // off at 10 along scores 2.8 and beats 1 off at 30 along (3.4), so nearer targets are
            // favored.
            double score = rel.subtract(look.scale(along)).length() + along * .08;
            if (score < best) {
                best = score;
                aim = target;
            }
        }
        if (aim != null) {
            Vec3 to = aim.position().subtract(start);
            double d = to.length();
            // Ends 1.2 blocks short of the target's feet, e.g. at distance 10 the scale is 0.88,
            // giving 8.8. The .0001 floor avoids dividing by zero when the target stands at the
            // start.
            end = start.add(to.scale(Math.max(0, d - 1.2) / Math.max(.0001, d)));
        }
        CompoundTag tag = instance.getOrCreateTag();
        // Resetting to 0 restarts the timeline even if a previous dash is still running.
        tag.putInt(TICKS, 0);
        put(tag, "PhainonLightFrom", start);
        put(tag, "PhainonLightTo", end);
        PhainonFx.send(
            entity,
            5,
            null,
            start,
            end,
            MoreSkillsConfigs.GRAND.phainon.lightWidth.get().floatValue(),
            Math.round(74f),
            0
        );
        entity
            .level()
            .playSound(
                null,
                entity.getX(),
                entity.getY(),
                entity.getZ(),
                SoundEvents.TRIDENT_RIPTIDE_3,
                SoundSource.PLAYERS,
                2.5f,
                .7f
            );
    }

    public static void tick(LivingEntity entity, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // Without the key the skill is idle; removing it is the only way the timeline stops.
        if (!tag.contains(TICKS)) return;
        int t = tag.getInt(TICKS);
        // The counter is advanced before any work, so t is this tick's index and each branch below
        // fires once.
        tag.putInt(TICKS, t + 1);
        Vec3 from = get(tag, "PhainonLightFrom"), to = get(tag, "PhainonLightTo");
        if (t < 12) {
            entity.setDeltaMovement(Vec3.ZERO);
            entity.hurtMarked = true;
        } else if (t < 18) {
            // Glide ticks 12 to 17 map to eased fractions, e.g. t=12 gives smooth(1/6) ≈ 0.074 and
            // t=17 gives smooth(1) = 1.
            double k = smooth((t + 1 - 12) / 6.0);
            glide(entity, from.add(to.subtract(from).scale(k)));
        } else if (t == 18) {
            // Teleports only if the glide left the user more than 3 blocks (9 squared) from the
            // end; gravity comes back either way.
            if (entity.position().distanceToSqr(to) > 9) entity.teleportTo(to.x, to.y, to.z);
            entity.setNoGravity(false);
            entity.setDeltaMovement(Vec3.ZERO);
            entity.hurtMarked = true;
        }
        int cores = PhainonProgress.get(instance).getCoreFlameCount();
        // Raises the damage line and bursts 1.15 blocks above the feet-level endpoints.
        Vec3 lift = new Vec3(0, 1.15, 0);
        if (t == 18) {
            // Each damage value is the base plus cores times the per-core value, e.g. base 20 with
            // 3 cores at 5 each gives 35.
            int hits = PhainonDamage.line(
                entity,
                instance,
                from.add(lift),
                to.add(lift),
                MoreSkillsConfigs.GRAND.phainon.lightWidth.get(),
                (float) (MoreSkillsConfigs.GRAND.phainon.lightLineDamage.get() +
                cores * MoreSkillsConfigs.GRAND.phainon.lightLineDamagePerCore.get()),
                MoreSkillsConfigs.GRAND.phainon.lightFireSeconds.get()
            );
            hits += PhainonDamage.burst(
                entity,
                instance,
                to.add(lift),
                MoreSkillsConfigs.GRAND.phainon.lightStrikeRadius.get(),
                (float) (MoreSkillsConfigs.GRAND.phainon.lightStrikeDamage.get() +
                cores * MoreSkillsConfigs.GRAND.phainon.lightStrikeDamagePerCore.get()),
                MoreSkillsConfigs.GRAND.phainon.lightFireSeconds.get()
            );
            // Blaze is gained only if the line or the strike burst hit at least one target; the
            // tear burst at tick 40 never grants it.
            if (hits > 0) PhainonHandler.addBlaze(
                entity,
                instance,
                MoreSkillsConfigs.GRAND.phainon.lightBlazeGain.get()
            );
            entity
                .level()
                .playSound(
                    null,
                    to.x,
                    to.y,
                    to.z,
                    SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS,
                    3.5f,
                    1.3f
                );
            entity
                .level()
                .playSound(
                    null,
                    to.x,
                    to.y,
                    to.z,
                    SoundEvents.LIGHTNING_BOLT_IMPACT,
                    SoundSource.PLAYERS,
                    3,
                    .8f
                );
        }
        if (t == 40) {
            PhainonDamage.burst(
                entity,
                instance,
                to.add(lift),
                MoreSkillsConfigs.GRAND.phainon.lightTearRadius.get(),
                (float) (MoreSkillsConfigs.GRAND.phainon.lightTearDamage.get() +
                cores * MoreSkillsConfigs.GRAND.phainon.lightTearDamagePerCore.get()),
                MoreSkillsConfigs.GRAND.phainon.lightFireSeconds.get()
            );
            entity
                .level()
                .playSound(null, to.x, to.y, to.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 4, .5f);
            entity
                .level()
                .playSound(null, to.x, to.y, to.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 3, .7f);
        }
        // Removing the key at tick 40 ends the dash, so the tick 40 burst is the last action.
        if (t >= 40) tag.remove(TICKS);
    }

    static void glide(LivingEntity entity, Vec3 target) {
        entity.setNoGravity(true);
        entity.getPersistentData().putLong(GLIDE, entity.level().getGameTime());
        // Sets velocity to the full gap to the eased point, so the entity reaches it in one tick;
        // fall distance is reset so the dash deals no fall damage.
        entity.setDeltaMovement(target.subtract(entity.position()));
        entity.resetFallDistance();
        entity.hurtMarked = true;
    }

    static void put(CompoundTag tag, String key, Vec3 v) {
        tag.putDouble(key + "X", v.x);
        tag.putDouble(key + "Y", v.y);
        tag.putDouble(key + "Z", v.z);
    }

    /**
     * Missing keys read as 0, so a tag without stored endpoints yields the origin.
     */
    static Vec3 get(CompoundTag tag, String key) {
        return new Vec3(tag.getDouble(key + "X"), tag.getDouble(key + "Y"), tag.getDouble(key + "Z"));
    }

    // Smoothstep easing over [0, 1].
    static double smooth(double x) {
        // Clamping first means values outside 0 to 1 return the end values 0 or 1.
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    private PhainonLetThereBeLight() {}
}
