/*
 * Runs a timed finale state kept in the skill instance's tag. While the shatter counter is above
 * zero, each tick holds the user at 1 health or more, burns nearby enemies and advances the debris
 * effect. When that counter runs out, or execute is called during shatter, begin stores a FALL
 * counter at 0. From then on, tick slows the user and plays debris until tick 94, detonates at 94
 * and calls end at 172, which resets the state and kills the user.
 */
package com.github.prinevo.moreskills.handler.phainon;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class PhainonFallToMyName {
    /**
     * Only the presence of this key marks the fall as running: tick, execute and falling all test
     * contains(FALL), and end removes it.
     */
    private static final String FALL = "PhainonFallTicks";
    /**
     * Written as the current game time plus 10 ticks on every entity that detonate or end kills.
     */
    public static final String UNREVIVABLE = "PhainonUnrevivable";

    public static void tick(LivingEntity entity, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        int shatter = tag.getInt("PhainonShatterTicks");
        if (shatter > 0) {
            // Raises health to at least 1 on every shatter tick and zeroes the damage cooldown;
            // this block also runs during the fall, because the counter is pinned at 1 below.
            entity.setHealth(Math.max(entity.getHealth(), 1));
            entity.invulnerableTime = 0;
            // The shatter countdown, aura and debris only advance before the fall starts; once
            // FALL exists the counter stays frozen.
            if (!tag.contains(FALL)) {
                tag.putInt("PhainonShatterTicks", --shatter);
                heatAura(entity, instance);
                // Passes elapsed ticks as the configured duration minus the ticks left, e.g. a
                // duration of 200 with 199 left gives 1.
                PhainonShatterDebris.tick(entity, MoreSkillsConfigs.GRAND.phainon.shatterDurationTicks.get() - shatter, false);
                if (shatter <= 0) {
                    // Pins the counter at 1 rather than 0 so the shatter > 0 branch keeps the
                    // health floor active for the whole fall; only end sets it back to 0.
                    tag.putInt("PhainonShatterTicks", 1);
                    begin(entity, instance);
                }
            }
        }
        if (!tag.contains(FALL)) return;
        int t = tag.getInt(FALL);
        tag.putInt(FALL, t + 1);
        // Multiplies velocity by 0.2 every tick (1.0, then 0.2, then 0.04), which nearly freezes
        // the user; hurtMarked makes the new velocity sync to clients.
        entity.setDeltaMovement(entity.getDeltaMovement().multiply(.2, .2, .2));
        entity.hurtMarked = true;
        // Fall timeline: debris on t 0 to 93, detonation exactly at 94, end from 172. The end
        // branch fires once, because end removes FALL.
        if (t < 94) PhainonShatterDebris.tick(entity, t, true);
        if (t == 94) detonate(entity, instance);
        if (t >= 172) end(entity, instance);
    }

    public static void execute(LivingEntity entity, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // Refuses with a red message unless shatter is active; a repeat call while already falling
        // does nothing.
        if (tag.getInt("PhainonShatterTicks") <= 0) {
            entity.sendSystemMessage(PhainonFx.text("Fall to my name! requires Shatter the skies! No fate, no king, no god!").withStyle(ChatFormatting.RED));
            return;
        }
        if (!tag.contains(FALL)) begin(entity, instance);
    }

    static void begin(LivingEntity entity, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(FALL, 0);
        // Stops effect kind 11, then starts kind 12 with a life of 172 ticks, matching the tick at
        // which end runs.
        PhainonFx.stop(entity, 11, entity);
        PhainonFx.send(
            entity,
            12,
            entity,
            entity.position(),
            entity.position().add(PhainonFx.flatForward(entity)),
            MoreSkillsConfigs.GRAND.phainon.fallRadius.get().floatValue(),
            Math.round(172f),
            0
        );
        entity
            .level()
            .playSound(
                null,
                entity.getX(),
                entity.getY(),
                entity.getZ(),
                SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS,
                6,
                .4f
            );
        instance.markDirty();
    }

    static void detonate(LivingEntity entity, ManasSkillInstance instance) {
        DamageSource source = PhainonDamage.source(entity, instance, TensuraDamageTypes.HEAT_WAVE);
        PhainonShatterDebris.clear(entity);
        double r = MoreSkillsConfigs.GRAND.phainon.fallRadius.get();
        for (LivingEntity target : PhainonDamage.enemies(
            entity,
            entity.getBoundingBox().inflate(r),
            t -> t.distanceToSqr(entity) <= r * r
        )) {
            // The unrevivable mark is written before the damage, so it is already present when the
            // death is processed.
            target.getPersistentData().putLong(UNREVIVABLE, entity.level().getGameTime() + 10);
            PhainonDamage.hurt(target, source, 1_000_000_000f);
            // Fallback for targets that survive the huge hit: health is forced to 0 and die is
            // called with the same source.
            if (target.isAlive()) {
                target.setHealth(0);
                target.die(source);
            }
        }
        Level level = entity.level();
        level.playSound(
            null,
            entity.getX(),
            entity.getY(),
            entity.getZ(),
            SoundEvents.GENERIC_EXPLODE.value(),
            SoundSource.PLAYERS,
            16,
            .25f
        );
        level.playSound(
            null,
            entity.getX(),
            entity.getY(),
            entity.getZ(),
            SoundEvents.WARDEN_SONIC_BOOM,
            SoundSource.PLAYERS,
            12,
            .3f
        );
        level.playSound(
            null,
            entity.getX(),
            entity.getY(),
            entity.getZ(),
            SoundEvents.LIGHTNING_BOLT_THUNDER,
            SoundSource.PLAYERS,
            12,
            .3f
        );
    }

    static void end(LivingEntity entity, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // Clears the fall and shatter state and the unlock flag, stops deliverer actions, then
        // kills the user; the mark and fallback match detonate.
        tag.remove(FALL);
        PhainonShatterDebris.clear(entity);
        tag.putInt("PhainonShatterTicks", 0);
        tag.putBoolean("PhainonFallUnlocked", false);
        PhainonDelivererActions.stop(entity, instance);
        instance.markDirty();
        entity.getPersistentData().putLong(UNREVIVABLE, entity.level().getGameTime() + 10);
        entity.hurt(entity.damageSources().fellOutOfWorld(), Float.MAX_VALUE);
        if (entity.isAlive()) {
            entity.setHealth(0);
            entity.die(entity.damageSources().fellOutOfWorld());
        }
    }

    /**
     * Runs once per shatter tick, damaging and igniting every enemy within the configured aura
     * radius.
     */
    static void heatAura(LivingEntity entity, ManasSkillInstance instance) {
        DamageSource source = PhainonDamage.source(entity, instance, TensuraDamageTypes.HEAT_WAVE);
        double r = MoreSkillsConfigs.GRAND.phainon.shatterAuraRadius.get();
        for (LivingEntity target : PhainonDamage.enemies(
            entity,
            entity.getBoundingBox().inflate(r),
            t -> t.distanceToSqr(entity) <= r * r
        )) {
            PhainonDamage.hurt(target, source, MoreSkillsConfigs.GRAND.phainon.shatterAuraDamage.get().floatValue());
            target.igniteForSeconds(MoreSkillsConfigs.GRAND.phainon.shatterFireSeconds.get());
        }
    }

    public static boolean falling(ManasSkillInstance instance) {
        return instance.getOrCreateTag().contains(FALL);
    }

    private PhainonFallToMyName() {}
}
