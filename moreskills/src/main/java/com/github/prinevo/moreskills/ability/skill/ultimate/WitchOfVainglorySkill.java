/*
 * Implements an ultimate skill with four pressable modes, a toggled aura and a once-per-death-call
 * revive, all driven by timers kept in the skill instance's tag. onPressed dispatches to one cast
 * method per mode, and each cast writes a tick counter under the WitchOfVainglory sub-compound.
 * onTick then counts those timers down and applies their ongoing effects, while canTick keeps
 * ticking as long as any timer is above zero. The damage and projectile hooks read the counter
 * timer to reflect one incoming hit, and getImmuneEffects reads the coat timer to grant
 * immunities. False Perception also writes a per-target timer into each affected entity's
 * persistent data, which only the caster's tick decrements.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.util.SkillObtainmentHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.AbnormalConditionNullification;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * An ultimate-type skill whose state lives in the ManasSkillInstance tag rather than in fields, so
 * one class instance can serve every holder.
 */
public class WitchOfVainglorySkill extends Skill {
    /**
     * Mode indices run 0 to 3 in cycle order; getModes returns 4 to match, and every switch in the
     * class keys on these values.
     */
    public static final int MODE_REALITY_CHANGE = 0;
    public static final int MODE_DELETED_TIMELINE = 1;
    public static final int MODE_FALSE_PERCEPTION = 2;
    public static final int MODE_NEVER_HERE = 3;

    /**
     * Every tunable number below (costs, radii, durations, amplifiers, cooldowns) is read from
     * this config section at use time through get(), so config changes apply without rebuilding
     * the skill.
     */
    private static final MoreSkillsConfigs.WitchOfVainglory CONFIG = MoreSkillsConfigs.GRAND.witchOfVainglory;

    /**
     * Name of the sub-compound holding this skill's timers, used both inside the instance tag and
     * inside affected targets' persistent data.
     */
    private static final String TAG_ROOT = "WitchOfVainglory";
    private static final String TAG_REALITY_COAT_TICKS = "RealityCoatTicks";
    private static final String TAG_COUNTER_TICKS = "CounterTicks";
    private static final String TAG_FALSE_PERCEPTION_TICKS = "FalsePerceptionTicks";
    /**
     * Caster-side timer for False Perception; the target-side countdown uses
     * TAG_FALSE_PERCEPTION_TICKS in each target's own data.
     */
    private static final String TAG_FALSE_PERCEPTION_OWNER_TICKS = "FalsePerceptionOwnerTicks";
    /**
     * The two revive keys are stored directly on the instance tag, not under TAG_ROOT, unlike the
     * timers above.
     */
    private static final String TAG_REVIVE_DAY = "VaingloryReviveDay";
    private static final String TAG_REVIVE_COUNT = "VaingloryReviveCount";

    public WitchOfVainglorySkill() {
        super(SkillType.ULTIMATE);
    }

    @NotNull
    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/ultimate/witch_of_vainglory.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return CONFIG.acquirementMagiculeCost.get();
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return CONFIG.acquirementMastery.get();
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Delegates the whole acquisition check to the helper, passing the configured magicule
        // cost, required skill id and whether that skill must be mastered; the newEP argument is
        // not used.
        return SkillObtainmentHelper.canAcquire(
                entity,
                CONFIG.acquirementMagiculeCost.get(),
                CONFIG.requiredSkillId.get(),
                CONFIG.requiredSkillMustBeMastered.get()
        );
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Fixed at four, one per MODE_ constant; nextMode wraps using this value.
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Cycles with wraparound: reversing from mode 0 gives 4 - 1 = 3, and stepping forward from
        // mode 3 gives 0.
        if (reverse) return mode <= 0 ? getModes(instance) - 1 : mode - 1;
        return mode >= getModes(instance) - 1 ? 0 : mode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Mode values outside 0 to 3 fall back to the superclass id.
        return switch (mode) {
            case MODE_REALITY_CHANGE -> "witch_of_vainglory.1";
            case MODE_DELETED_TIMELINE -> "witch_of_vainglory.2";
            case MODE_FALSE_PERCEPTION -> "witch_of_vainglory.3";
            case MODE_NEVER_HERE -> "witch_of_vainglory.4";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // An unknown mode costs nothing rather than throwing.
        return switch (mode) {
            case MODE_REALITY_CHANGE -> CONFIG.realityChangeCost.get();
            case MODE_DELETED_TIMELINE -> CONFIG.deletedTimelineCost.get();
            case MODE_FALSE_PERCEPTION -> CONFIG.falsePerceptionCost.get();
            case MODE_NEVER_HERE -> CONFIG.neverHereCost.get();
            default -> 0.0D;
        };
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking continues after the toggle is turned off while any timer is still positive, so
        // coat, counter and False Perception timers keep counting down to zero.
        CompoundTag data = instance.getOrCreateTag().getCompound(TAG_ROOT);
        return instance.isToggled()
                || data.getInt(TAG_REALITY_COAT_TICKS) > 0
                || data.getInt(TAG_COUNTER_TICKS) > 0
                || data.getInt(TAG_FALSE_PERCEPTION_OWNER_TICKS) > 0;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.witch_of_vainglory.reality_toggle_on").withStyle(ChatFormatting.DARK_PURPLE), true);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.witch_of_vainglory.reality_toggle_off").withStyle(ChatFormatting.GRAY), true);
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // All tick work is server-side; on the client nothing is decremented or applied.
        if (!(entity.level() instanceof ServerLevel level)) return;

        CompoundTag mainTag = instance.getOrCreateTag();
        CompoundTag data = mainTag.getCompound(TAG_ROOT);

        if (instance.isToggled()) {
            AABB auraBox = entity.getBoundingBox().inflate(CONFIG.realityAuraRadius.get());
            // Enemies in the aura box get Movement Interference only on ticks where tickCount is a
            // multiple of the refresh interval; the effect's duration should outlast that interval
            // to stay continuous between refreshes.
            if (entity.tickCount % CONFIG.auraEffectRefreshIntervalTicks.get() == 0) {
                // Allies of the holder and the holder itself are excluded; the same filter is
                // reused by every area effect in the class.
                List<LivingEntity> nearby = level.getEntitiesOfClass(LivingEntity.class, auraBox,
                        target -> target.isAlive() && target != entity && !target.isAlliedTo(entity));
                for (LivingEntity target : nearby) {
                    target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                            CONFIG.auraEffectDurationTicks.get(), 0, true, false, true));
                }
            }

            // Visual only: a small portal puff every fifth tick while the aura is toggled on.
            if (entity.tickCount % 5 == 0) {
                level.sendParticles(ParticleTypes.PORTAL, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(),
                        4, 0.20D, 0.30D, 0.20D, 0.01D);
            }
        }

        // The coat timer is decremented before anything else reads it, so a cast of N ticks runs
        // for exactly N tick calls.
        int coatTicks = data.getInt(TAG_REALITY_COAT_TICKS);
        if (coatTicks > 0) {
            coatTicks--;
            data.putInt(TAG_REALITY_COAT_TICKS, coatTicks);

            // Buffs are refreshed on the interval, and also on the first tick after casting:
            // castRealityChange sets the timer to the full duration D, this tick lowers it to D -
            // 1, so the second condition fires once right after the cast.
            if (entity.tickCount % CONFIG.realityCoatEffectRefreshIntervalTicks.get() == 0
                    || coatTicks == CONFIG.realityCoatDurationTicks.get() - 1) {
                applyRealityCoatEffects(entity);
            }

            if (entity.tickCount % 5 == 0) {
                level.sendParticles(ParticleTypes.ENCHANT, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(),
                        6, 0.25D, 0.35D, 0.25D, 0.02D);
            }
            // The end message is sent on the tick the timer reaches zero; after that this block is
            // skipped because coatTicks is no longer positive.
            if (coatTicks == 0 && entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensuramoreskills.skill.witch_of_vainglory.reality_change_end").withStyle(ChatFormatting.DARK_PURPLE), true);
            }
        }

        // The counter timer only counts down here; the actual reflection happens in onTakenDamage
        // and onProjectileHit, which zero it early when triggered.
        int counterTicks = data.getInt(TAG_COUNTER_TICKS);
        if (counterTicks > 0) {
            counterTicks--;
            data.putInt(TAG_COUNTER_TICKS, counterTicks);

            if (entity.tickCount % 4 == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(),
                        5, 0.20D, 0.20D, 0.20D, 0.01D);
            }
        }

        // While the caster's timer runs, targets inside the current radius are processed each
        // tick; marked targets that have moved out of range keep their remaining count unchanged.
        int falseOwnerTicks = data.getInt(TAG_FALSE_PERCEPTION_OWNER_TICKS);
        if (falseOwnerTicks > 0) {
            falseOwnerTicks--;
            data.putInt(TAG_FALSE_PERCEPTION_OWNER_TICKS, falseOwnerTicks);

            // The radius box is centred on the caster's current position, not where the cast
            // happened.
            AABB marked = entity.getBoundingBox().inflate(CONFIG.falsePerceptionRadius.get());
            List<LivingEntity> affected = level.getEntitiesOfClass(LivingEntity.class, marked,
                    target -> target.isAlive() && target != entity && !target.isAlliedTo(entity));

            for (LivingEntity target : affected) {
                CompoundTag targetData = target.getPersistentData().getCompound(TAG_ROOT);
                // Enemies in range that were never marked by castFalsePerception have no count and
                // are skipped, so only cast-time targets are spun.
                int remaining = targetData.getInt(TAG_FALSE_PERCEPTION_TICKS);
                if (remaining <= 0) continue;

                targetData.putInt(TAG_FALSE_PERCEPTION_TICKS, remaining - 1);
                // getCompound hands back a fresh tag when the key is absent, so the updated
                // compound is written back to make the decrement stick.
                target.getPersistentData().put(TAG_ROOT, targetData);

                // Keep turning marked targets so they lose their bearings
                float yaw = target.getYRot() + CONFIG.falsePerceptionYawRotation.get().floatValue();
                // Yaw, head yaw and body yaw are all set to the same value each tick; with a
                // rotation of 15 degrees a target turns 300 degrees over 20 ticks.
                target.setYRot(yaw);
                target.setYHeadRot(yaw);
                target.setYBodyRot(yaw);

                if (target.tickCount % 4 == 0) {
                    level.sendParticles(ParticleTypes.SMOKE, target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(),
                            2, 0.15D, 0.15D, 0.15D, 0.01D);
                }
            }
        }

        // Writes the decremented timers back under TAG_ROOT and marks the instance dirty so the
        // changes are saved and synced.
        mainTag.put(TAG_ROOT, data);
        instance.markDirty();
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only server players can cast, and nothing happens when EnergyHelper reports the mode
        // unaffordable.
        if (!(entity instanceof ServerPlayer player)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        if (!(player.level() instanceof ServerLevel level)) return;

        // No default branch: an out-of-range mode does nothing.
        switch (mode) {
            case MODE_REALITY_CHANGE -> castRealityChange(instance, player, level, mode);
            case MODE_DELETED_TIMELINE -> castCounter(instance, player, level, mode);
            case MODE_FALSE_PERCEPTION -> castFalsePerception(instance, player, level, mode);
            case MODE_NEVER_HERE -> castNeverHere(instance, player, level, mode);
        }
    }

    /**
     * Applies the four coat buffs at the current config amplifiers; called once at cast and then
     * on each refresh tick from onTick, with each call issuing a new instance of every effect.
     */
    private void applyRealityCoatEffects(LivingEntity entity) {
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE,
                CONFIG.realityCoatEffectDurationTicks.get(), CONFIG.realityCoatResistanceAmplifier.get(), false, false, false));
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST,
                CONFIG.realityCoatEffectDurationTicks.get(), CONFIG.realityCoatStrengthAmplifier.get(), false, false, false));
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED,
                CONFIG.realityCoatEffectDurationTicks.get(), CONFIG.realityCoatSpeedAmplifier.get(), false, false, false));
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION),
                CONFIG.realityCoatEffectDurationTicks.get(), CONFIG.realityCoatRegenerationAmplifier.get(), true, false, true));
    }

    private void castRealityChange(ManasSkillInstance instance, ServerPlayer player, ServerLevel level, int mode) {
        CompoundTag mainTag = instance.getOrCreateTag();
        CompoundTag data = mainTag.getCompound(TAG_ROOT);
        // Arms the coat for the full configured duration, which also switches on getImmuneEffects
        // and the coat block in onTick.
        data.putInt(TAG_REALITY_COAT_TICKS, CONFIG.realityCoatDurationTicks.get());
        mainTag.put(TAG_ROOT, data);

        applyRealityCoatEffects(player);

        List<LivingEntity> nearby = level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(CONFIG.realityChangeBurstRadius.get()),
                targetEntity -> targetEntity.isAlive() && targetEntity != player && !targetEntity.isAlliedTo(player));

        for (LivingEntity target : nearby) {
            // Knockback direction is the horizontal vector from the caster to each target, so
            // everyone is pushed straight away from the caster.
            target.knockback(CONFIG.realityChangeKnockback.get().floatValue(), target.getX() - player.getX(), target.getZ() - player.getZ());
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION),
                    CONFIG.realityChangeConfusionTicks.get(), CONFIG.realityChangeConfusionAmplifier.get(), true, false, true));
        }

        // Every Projectile in the clear radius is discarded regardless of who fired it;
        // getEntities excludes the caster itself.
        List<Entity> incomingProjectiles = level.getEntities(player,
                player.getBoundingBox().inflate(CONFIG.realityChangeProjectileClearRadius.get()),
                targetEntity -> targetEntity instanceof Projectile);
        for (Entity projectile : incomingProjectiles) projectile.discard();

        level.sendParticles(ParticleTypes.PORTAL, player.getX(), player.getY() + player.getBbHeight() * 0.5D, player.getZ(),
                36, 0.80D, 0.80D, 0.80D, 0.06D);
        level.playSound(null, player.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.2F, 0.9F);
        player.displayClientMessage(Component.translatable("tensuramoreskills.skill.witch_of_vainglory.reality_change").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), true);
        instance.addMasteryPoint(player);
        // Cooldown is set only on this mode's slot; the other modes stay usable.
        instance.setCoolDown(CONFIG.realityChangeCooldownTicks.get(), mode);
        instance.markDirty();
    }

    private void castCounter(ManasSkillInstance instance, ServerPlayer player, ServerLevel level, int mode) {
        CompoundTag mainTag = instance.getOrCreateTag();
        CompoundTag data = mainTag.getCompound(TAG_ROOT);
        // Pressing again while the counter is armed returns early, leaving the timer, effect and
        // cooldown untouched.
        if (data.getInt(TAG_COUNTER_TICKS) > 0) return;
        data.putInt(TAG_COUNTER_TICKS, CONFIG.counterDurationTicks.get());
        mainTag.put(TAG_ROOT, data);

        // The resistance lasts exactly as long as the counter window.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE,
                CONFIG.counterDurationTicks.get(), CONFIG.counterResistanceAmplifier.get(), false, false, false));

        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 0.5D, player.getZ(),
                24, 0.50D, 0.35D, 0.50D, 0.02D);
        level.playSound(null, player.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1.2F, 0.7F);
        player.displayClientMessage(Component.translatable("tensuramoreskills.skill.witch_of_vainglory.deleted_timeline_start").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
        // This "ready" cooldown applies on arming; a successful reflection later replaces it with
        // the triggered cooldown.
        instance.setCoolDown(CONFIG.deletedTimelineReadyCooldownTicks.get(), mode);
        instance.markDirty();
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Runs on every hit taken; it returns true and leaves the damage alone unless the counter
        // is armed and the source has a living attacker, so environmental damage is not reflected
        // and does not use up the counter.
        CompoundTag data = instance.getOrCreateTag().getCompound(TAG_ROOT);
        if (data.getInt(TAG_COUNTER_TICKS) <= 0) return true;

        Entity attacker = source.getEntity();
        if (!(attacker instanceof LivingEntity living)) return true;

        // Reflected damage is the larger of the configured minimum and incoming damage times the
        // multiplier; with a minimum of 4 and multiplier 1.5, a 10-damage hit returns 15 and a
        // 2-damage hit returns 4.
        float reflect = Math.max(CONFIG.counterReflectMinimumDamage.get().floatValue(),
                amount.get() * CONFIG.counterReflectMultiplier.get().floatValue());
        // The reflected hit is magic damage attributed to the skill holder.
        DamageSource magicSource = TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.MAGIC_GENERIC, entity);

        // The counter is single use. It is cleared before the reflected hit is dealt so that a
        // hit coming back from it, or a second hit in the same tick, is no longer reflected.
        data.putInt(TAG_COUNTER_TICKS, 0);
        instance.getOrCreateTag().put(TAG_ROOT, data);
        living.hurt(magicSource, reflect);

        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(),
                    20, 0.35D, 0.35D, 0.35D, 0.04D);
            level.playSound(null, entity.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.0F, 1.1F);
        }
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.witch_of_vainglory.deleted_timeline_rewind").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), true);
        }

        // The incoming hit is nullified in full and the method returns false, whereas the unarmed
        // paths return true.
        amount.set(0.0F);
        instance.addMasteryPoint(entity);
        // Uses the triggered cooldown on the counter mode specifically, since this hook has no
        // mode argument.
        instance.setCoolDown(CONFIG.deletedTimelineTriggeredCooldownTicks.get(), MODE_DELETED_TIMELINE);
        instance.markDirty();
        return false;
    }

    @Override
    public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, EntityHitResult hitResult,
                                Projectile projectile, Changeable<ProjectileDeflection> deflection, Changeable<EntityEvents.ProjectileHitResult> result) {
        // Same arming check as onTakenDamage; an unarmed counter lets the projectile hit normally.
        CompoundTag data = instance.getOrCreateTag().getCompound(TAG_ROOT);
        if (data.getInt(TAG_COUNTER_TICKS) <= 0) return;
        // Projectiles already owned by the holder are ignored, which includes any projectile this
        // method has just reflected, since it takes ownership below.
        if (projectile.getOwner() == entity) return;

        // Sends the projectile back along its own path at no less than the minimum speed; for
        // example, velocity length 0.5 with a minimum of 1.0 gives the reversed direction scaled
        // to 1.0.
        Vec3 reverse = projectile.getDeltaMovement().reverse();
        // A near-zero velocity has no usable direction to normalize, so the projectile is instead
        // launched along the holder's look vector at the fallback speed.
        if (reverse.lengthSqr() < 0.0001D) {
            reverse = entity.getLookAngle().scale(CONFIG.projectileReverseFallbackSpeed.get());
        } else {
            reverse = reverse.normalize().scale(Math.max(CONFIG.projectileReverseMinimumSpeed.get(), projectile.getDeltaMovement().length()));
        }

        // Reassigning the owner makes the reflected projectile count as the holder's, and makes
        // the owner check above skip it on any later contact.
        projectile.setOwner(entity);
        projectile.setDeltaMovement(reverse);
        // hurtMarked is set so the changed velocity is sent to clients.
        projectile.hurtMarked = true;
        // Cancels any other deflection and passes the hit through so the projectile keeps flying
        // with the new velocity instead of striking the holder.
        deflection.set(ProjectileDeflection.NONE);
        result.set(EntityEvents.ProjectileHitResult.PASS);

        // Like the damage path, one reflected projectile spends the whole counter.
        data.putInt(TAG_COUNTER_TICKS, 0);
        instance.getOrCreateTag().put(TAG_ROOT, data);

        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(),
                    20, 0.35D, 0.35D, 0.35D, 0.04D);
            level.playSound(null, entity.blockPosition(), SoundEvents.TRIDENT_RETURN, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.witch_of_vainglory.deleted_timeline_rewind").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), true);
        }

        instance.addMasteryPoint(entity);
        instance.setCoolDown(CONFIG.deletedTimelineTriggeredCooldownTicks.get(), MODE_DELETED_TIMELINE);
        instance.markDirty();
    }

    /**
     * Marks every enemy in range, applies three debuffs for the same duration, and scatters each
     * target horizontally; onTick then spins them while the caster's timer runs.
     */
    private void castFalsePerception(ManasSkillInstance instance, ServerPlayer player, ServerLevel level, int mode) {
        AABB box = player.getBoundingBox().inflate(CONFIG.falsePerceptionRadius.get());
        CompoundTag mainTag = instance.getOrCreateTag();
        CompoundTag data = mainTag.getCompound(TAG_ROOT);
        // Recasting resets the caster timer to full, and each target's mark below is also reset to
        // full.
        data.putInt(TAG_FALSE_PERCEPTION_OWNER_TICKS, CONFIG.falsePerceptionDurationTicks.get());
        mainTag.put(TAG_ROOT, data);

        List<LivingEntity> affected = level.getEntitiesOfClass(LivingEntity.class, box,
                targetEntity -> targetEntity.isAlive() && targetEntity != player && !targetEntity.isAlliedTo(player));

        for (LivingEntity target : affected) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FLASHED_BLINDNESS),
                    CONFIG.falsePerceptionDurationTicks.get(), CONFIG.falsePerceptionBlindnessAmplifier.get(), true, true, true));
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION),
                    CONFIG.falsePerceptionDurationTicks.get(), CONFIG.falsePerceptionConfusionAmplifier.get(), true, true, true));
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                    CONFIG.falsePerceptionDurationTicks.get(), CONFIG.falsePerceptionMovementInterferenceAmplifier.get(), true, true, true));

            CompoundTag targetData = target.getPersistentData().getCompound(TAG_ROOT);
            // Stores the mark on the target entity itself, so it is shared by whoever else reads
            // that key on the target.
            targetData.putInt(TAG_FALSE_PERCEPTION_TICKS, CONFIG.falsePerceptionDurationTicks.get());
            target.getPersistentData().put(TAG_ROOT, targetData);

            Vec3 position = target.position();
            // Each offset lies in minus half to plus half the spread; with a spread of 6, a random
            // value of 0.9 gives (0.9 - 0.5) * 6 = 2.4 blocks. Height is unchanged and no
            // collision check is done.
            double xOffset = (level.random.nextDouble() - 0.5D) * CONFIG.falsePerceptionTeleportSpread.get();
            double zOffset = (level.random.nextDouble() - 0.5D) * CONFIG.falsePerceptionTeleportSpread.get();
            target.teleportTo(position.x + xOffset, position.y, position.z + zOffset);

            level.sendParticles(ParticleTypes.SMOKE, target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(),
                    12, 0.40D, 0.40D, 0.40D, 0.04D);
        }

        level.playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_STARE, SoundSource.PLAYERS, 1.5F, 0.5F);
        player.displayClientMessage(Component.translatable("tensuramoreskills.skill.witch_of_vainglory.false_perception").withStyle(ChatFormatting.DARK_PURPLE), true);
        instance.addMasteryPoint(player);
        instance.setCoolDown(CONFIG.falsePerceptionCooldownTicks.get(), mode);
        instance.markDirty();
    }

    /**
     * Sends every enemy in range to a spawn point: players to their own respawn point or their
     * world's shared spawn, other entities to this level's shared spawn.
     */
    private void castNeverHere(ManasSkillInstance instance, ServerPlayer caster, ServerLevel level, int mode) {
        MinecraftServer server = caster.getServer();
        // Without a server there is nowhere to send players, so the cast aborts before any cost or
        // cooldown is applied.
        if (server == null) return;

        AABB box = caster.getBoundingBox().inflate(CONFIG.neverHereRadius.get());
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, box,
                target -> target.isAlive() && target != caster && !target.isAlliedTo(caster));

        for (LivingEntity target : targets) {
            if (target instanceof ServerPlayer player) {
                // Resolves the target player's respawn dimension, falling back to the overworld
                // when that level is not loaded.
                ServerLevel destination = player.server.getLevel(player.getRespawnDimension());
                if (destination == null) destination = server.overworld();
                // With a respawn position set, the player lands in its block centre, 0.1 above;
                // otherwise at the destination level's shared spawn. Facing is kept.
                if (player.getRespawnPosition() != null) {
                    player.teleportTo(destination, player.getRespawnPosition().getX() + 0.5D, player.getRespawnPosition().getY() + 0.1D, player.getRespawnPosition().getZ() + 0.5D, player.getYRot(), player.getXRot());
                } else {
                    player.teleportTo(destination, destination.getSharedSpawnPos().getX() + 0.5D, destination.getSharedSpawnPos().getY() + 0.1D, destination.getSharedSpawnPos().getZ() + 0.5D, player.getYRot(), player.getXRot());
                }
                player.displayClientMessage(Component.translatable("tensuramoreskills.skill.witch_of_vainglory.you_were_never_here_target").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
            } else {
                // Non-players stay in the caster's level and are moved within it, using that
                // level's shared spawn.
                target.teleportTo(level.getSharedSpawnPos().getX() + 0.5D, level.getSharedSpawnPos().getY() + 0.1D, level.getSharedSpawnPos().getZ() + 0.5D);
            }
        }

        level.playSound(null, caster.blockPosition(), SoundEvents.ENDER_PEARL_THROW, SoundSource.PLAYERS, 1.2F, 0.7F);
        caster.displayClientMessage(Component.translatable("tensuramoreskills.skill.witch_of_vainglory.you_were_never_here").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
        instance.addMasteryPoint(caster);
        instance.setCoolDown(CONFIG.neverHereCooldownTicks.get(), mode);
        instance.markDirty();
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // The revive only happens while the skill is in a slot, the damage type is not tagged as
        // bypassing invulnerability, and the entity is on the server; every one of these exits
        // returns true and leaves the death alone.
        if (!isInSlot(entity, instance)) return true;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
        if (!(entity.level() instanceof ServerLevel level)) return true;

        // The revive counter resets with each in-game day
        CompoundTag tag = instance.getOrCreateTag();
        // A day is 24000 ticks of day time, so day time 50000 gives day 2; a different saved day
        // resets the count to zero. A missing key reads as day 0 with count 0.
        long day = level.getDayTime() / 24000L;
        long savedDay = tag.getLong(TAG_REVIVE_DAY);
        if (savedDay != day) {
            tag.putLong(TAG_REVIVE_DAY, day);
            tag.putInt(TAG_REVIVE_COUNT, 0);
        }

        int used = tag.getInt(TAG_REVIVE_COUNT);
        // Once the configured number of revives for the current day is used, the death proceeds
        // and the player is told; a limit of 0 disables reviving entirely.
        if (used >= CONFIG.maxRevivesPerDay.get()) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensuramoreskills.skill.witch_of_vainglory.rewritten_exhausted").withStyle(ChatFormatting.DARK_PURPLE), false);
            }
            return true;
        }
        tag.putInt(TAG_REVIVE_COUNT, used + 1);

        // Health becomes the larger of max health times the ratio and the fixed minimum; with max
        // 20, ratio 0.5 and minimum 4, that is 10.
        entity.setHealth(Math.max(entity.getMaxHealth() * CONFIG.reviveHealthRatio.get().floatValue(), CONFIG.reviveMinimumHealth.get().floatValue()));
        // Invulnerability frames are only extended, never shortened, if already higher.
        entity.invulnerableTime = Math.max(entity.invulnerableTime, CONFIG.reviveInvulnerabilityTicks.get());

        // Harmful effects are gathered into a list first, so they are removed without altering the
        // active-effect collection while it is being streamed.
        for (Holder<MobEffect> effect : new ArrayList<>(entity.getActiveEffects().stream()
                .map(MobEffectInstance::getEffect)
                .filter(holder -> holder.value().getCategory() == MobEffectCategory.HARMFUL)
                .toList())) {
            entity.removeEffect(effect);
        }

        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE,
                CONFIG.reviveResistanceTicks.get(), CONFIG.reviveResistanceAmplifier.get(), false, false, false));
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION),
                CONFIG.reviveRegenerationTicks.get(), CONFIG.reviveRegenerationAmplifier.get(), true, false, true));
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT),
                CONFIG.reviveHakiCoatTicks.get(), CONFIG.reviveHakiCoatAmplifier.get(), true, false, true));

        // Spiritual health, aura and magicule are each raised to a fraction of their maximum
        // attribute, but never lowered if already above it.
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setSpiritualHealth(Math.max(existence.getSpiritualHealth(), entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * CONFIG.reviveSpiritualHealthRatio.get()));
        existence.setAura(Math.max(existence.getAura(), entity.getAttributeValue(TensuraAttributes.MAX_AURA) * CONFIG.reviveAuraRatio.get()));
        existence.setMagicule(Math.max(existence.getMagicule(), entity.getAttributeValue(TensuraAttributes.MAX_MAGICULE) * CONFIG.reviveMagiculeRatio.get()));
        existence.markDirty();

        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.witch_of_vainglory.rewritten").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), false);
        }
        entity.level().playSound(null, entity.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.3F, 1.0F);
        level.sendParticles(ParticleTypes.PORTAL, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(),
                32, 0.70D, 0.90D, 0.70D, 0.06D);
        level.sendParticles(ParticleTypes.ENCHANT, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(),
                20, 0.50D, 0.70D, 0.50D, 0.04D);

        instance.addMasteryPoint(entity);
        // All four modes share the same post-revive cooldown.
        instance.setCoolDown(CONFIG.rewrittenCooldownTicks.get(), MODE_REALITY_CHANGE);
        instance.setCoolDown(CONFIG.rewrittenCooldownTicks.get(), MODE_DELETED_TIMELINE);
        instance.setCoolDown(CONFIG.rewrittenCooldownTicks.get(), MODE_FALSE_PERCEPTION);
        instance.setCoolDown(CONFIG.rewrittenCooldownTicks.get(), MODE_NEVER_HERE);
        instance.markDirty();
        // The revive path is the only one in this method that returns false.
        return false;
    }

    @NotNull
    @Override
    public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // The immunity list is empty unless the Reality Change coat timer is running, so these
        // protections last only as long as the coat.
        List<Holder<MobEffect>> immunes = new ArrayList<>();
        CompoundTag data = instance.getOrCreateTag().getCompound(TAG_ROOT);
        if (data.getInt(TAG_REALITY_COAT_TICKS) <= 0) return immunes;

        // Starts from the immunity list of a new AbnormalConditionNullification instance, called
        // with this skill's instance and entity, then appends seven more effects.
        immunes.addAll(new AbnormalConditionNullification().getImmuneEffects(instance, entity));
        immunes.add(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT));
        immunes.add(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN));
        immunes.add(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE));
        immunes.add(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
        immunes.add(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL));
        immunes.add(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
        immunes.add(TensuraMobEffects.getReference(TensuraMobEffects.ENERGY_BLOCKADE));
        return immunes;
    }
}
