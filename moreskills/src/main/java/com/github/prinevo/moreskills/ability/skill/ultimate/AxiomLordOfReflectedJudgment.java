/*
 * Implements an ultimate skill with four modes and several passive reactions that run while it is
 * toggled on. Damage the owner takes or deals is logged as "memories" in a capped NBT list.
 * Incoming damage is reduced, and on a cooldown it can be reflected onto the attacker or a
 * projectile can be sent back. A mastered owner can also survive one death per toggle. Pressed
 * modes mark a target for bonus damage, spend stored memories as an area burst, or unleash a
 * buffed area strike, and the held mode keeps renewing a damaging field. All state lives in one
 * compound read by getRoot and written by saveRoot, with timed windows stored as absolute
 * game-time ends.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.util.SkillObtainmentHelper;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The skill keeps no per-instance Java fields: every handler reads the compound again with getRoot
 * and writes it back with saveRoot. Any new state therefore belongs in that compound under a new
 * TAG_ key.
 */
public class AxiomLordOfReflectedJudgment extends Skill {

    /**
     * Mode indices run from 0 to 3 in cycle order. getModes reports 4, and nextMode wraps between
     * the first and last index.
     */
    public static final int MODE_RIPPLE_SCRIPT = 0;
    public static final int MODE_MIRRORFIELD = 1;
    public static final int MODE_TRUTH = 2;
    public static final int MODE_PLANETFALL = 3;

    /**
     * Config is resolved once at class load, but each individual value is read through get() at
     * the point of use rather than cached in a field.
     */
    private static final MoreSkillsConfigs.AxiomConfig CONFIG = MoreSkillsConfigs.GRAND.axiomLordOfReflectedJudgment;

    /**
     * This is the key of the skill's own compound inside the instance tag; every other TAG_ key
     * below lives inside that compound, not at the instance tag's top level.
     */
    private static final String TAG_DATA = "tms_axiom";
    /**
     * The list of memory compounds is kept oldest first. record appends to its end and trims from
     * its front, and replayTruth consumes entries from the end backwards.
     */
    private static final String TAG_MEMORIES = "mem";
    /**
     * The marked target's UUID and the absolute game tick at which the mark expires.
     * onDamageEntity checks both keys, and onTick removes both once the tick has passed.
     */
    private static final String TAG_SCRIPT_TARGET = "scriptTarget";
    private static final String TAG_SCRIPT_END = "scriptEnd";
    /**
     * This is the absolute tick until which the field keeps pulsing. Because canTick checks it,
     * the field keeps running from onTick after the key is released or the skill is toggled off.
     */
    private static final String TAG_MIRRORFIELD_END = "mirrorfieldEnd";
    /**
     * One cooldown end tick shared by the damage counter in onTakenDamage and by projectile
     * reflection, so using either one blocks the other until it runs out.
     */
    private static final String TAG_COUNTER_CD = "counterCd";
    /**
     * End of the planetfall buff window; onTick re-applies short buffs while the game time is
     * below this value.
     */
    private static final String TAG_PLANETFALL_END = "planetfallEnd";
    /**
     * Set when the death prevention fires and cleared on every toggle-on, which limits the revive
     * to once per toggled session.
     */
    private static final String TAG_INVERSION_USED = "inversion_used";

    /**
     * Short keys used inside each memory compound. replayTruth reads only the kind and amount
     * keys; time, target and source are written by record but not read anywhere in this class.
     */
    private static final String E_KIND = "k";
    private static final String E_TIME = "tm";
    private static final String E_TARGET = "t";
    private static final String E_SOURCE = "s";
    private static final String E_AMOUNT = "a";

    /**
     * These are the only entry kinds replayTruth adds to its burst. An entry with any other kind
     * is still removed and still counts toward the consume limit.
     */
    private static final int K_DMG = 1;
    private static final int K_KILL = 3;

    public AxiomLordOfReflectedJudgment() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/ultimate/axiom.png");
    }

    public int getMaxMastery() {
        return CONFIG.maxMastery.get();
    }

    public double getDefaultAcquiringMagiculeCost() {
        return CONFIG.acquirementMagiculeCost.get();
    }

    public int getAcquirementMastery(LivingEntity entity) {
        return CONFIG.acquirementMastery.get();
    }

    /**
     * Acquisition is left entirely to SkillObtainmentHelper, given the configured magicule cost,
     * the prerequisite skill id and whether that prerequisite must be mastered; newEP is not
     * passed on.
     */
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return SkillObtainmentHelper.canAcquire(
                entity,
                CONFIG.acquirementMagiculeCost.get(),
                CONFIG.requiredSkillId.get(),
                CONFIG.requiredSkillMustBeMastered.get()
        );
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    /**
     * The mode wraps at both ends. Inverted from 0 gives 3 and from 2 gives 1; forward from 3
     * gives 0 and from 1 gives 2.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean inverted) {
        if (inverted) {
            return currentMode == MODE_RIPPLE_SCRIPT ? MODE_PLANETFALL : currentMode - 1;
        }
        return currentMode == MODE_PLANETFALL ? MODE_RIPPLE_SCRIPT : currentMode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_RIPPLE_SCRIPT -> "axiom_lord_of_reflected_judgment.1";
            case MODE_MIRRORFIELD -> "axiom_lord_of_reflected_judgment.2";
            case MODE_TRUTH -> "axiom_lord_of_reflected_judgment.3";
            case MODE_PLANETFALL -> "axiom_lord_of_reflected_judgment.4";
            // Any index outside the four known modes falls back to the base class's id.
            default -> super.getModeId(instance, mode);
        };
    }

    /**
     * Each pressed or held mode has its own configured magicule cost, and any other index costs
     * nothing.
     */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_RIPPLE_SCRIPT -> CONFIG.rippleScriptCost.get();
            case MODE_MIRRORFIELD -> CONFIG.mirrorfieldCost.get();
            case MODE_TRUTH -> CONFIG.truthCost.get();
            case MODE_PLANETFALL -> CONFIG.planetfallCost.get();
            default -> 0.0;
        };
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The true flag places the message on the action bar rather than in chat. On learning, the
        // player sees the same text as on toggle-on.
        if (entity instanceof ServerPlayer sp) {
            sp.displayClientMessage(
                    Component.translatable("tensuramoreskills.skill.axiom.toggle_on")
                            .withStyle(ChatFormatting.DARK_AQUA),
                    true
            );
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Clearing the flag here means the mastered death prevention in onDeath becomes available
        // again on each toggle-on.
        CompoundTag data = getRoot(instance);
        data.putBoolean(TAG_INVERSION_USED, false);
        saveRoot(instance, data);

        if (entity instanceof ServerPlayer sp) {
            sp.displayClientMessage(
                    Component.translatable("tensuramoreskills.skill.axiom.toggle_on")
                            .withStyle(ChatFormatting.DARK_AQUA),
                    true
            );
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer sp) {
            sp.displayClientMessage(
                    Component.translatable("tensuramoreskills.skill.axiom.toggle_off")
                            .withStyle(ChatFormatting.GRAY),
                    true
            );
        }
    }

    /**
     * Ticking continues while the skill is toggled or while any timed window is still open, so
     * mark expiry, the field pulse and the buff refresh keep running after toggle-off. Outside a
     * ServerLevel the clock is taken as 0, so any stored positive end tick counts as open.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag data = getRoot(instance);
        long now = entity.level() instanceof ServerLevel lvl ? lvl.getGameTime() : 0L;
        return instance.isToggled()
                || data.getLong(TAG_MIRRORFIELD_END) > now
                || data.getLong(TAG_PLANETFALL_END) > now
                || data.getLong(TAG_SCRIPT_END) > now;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Everything below depends on the server game time and on applying effects to a
        // ServerPlayer, so any other entity or level returns early.
        if (!(entity instanceof ServerPlayer caster) || !(entity.level() instanceof ServerLevel level)) return;

        CompoundTag data = getRoot(instance);
        long now = level.getGameTime();

        // An absent key reads as 0, so this also runs harmlessly when no mark exists. When a mark
        // has expired, the target and end keys are removed together.
        if (data.getLong(TAG_SCRIPT_END) <= now) {
            data.remove(TAG_SCRIPT_TARGET);
            data.remove(TAG_SCRIPT_END);
        }

        if (data.getLong(TAG_PLANETFALL_END) > now) {
            // On every 30th game tick the three buffs are re-applied for 60 ticks. Each refresh
            // therefore lands well before the previous one expires, and the buffs outlast the
            // window end by at most 60 ticks.
            if ((now % 30L) == 0L) {
                int amp = CONFIG.planetfallAmplifier.get();

                caster.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_BARRIER),
                        60,
                        amp,
                        false,
                        false,
                        true
                ), caster);

                caster.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.REINFORCEMENT),
                        60,
                        amp,
                        false,
                        false,
                        true
                ), caster);

                caster.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION),
                        60,
                        amp,
                        false,
                        false,
                        true
                ), caster);
            }
        }

        // The field pulses on every tick while its window is open, in addition to the pulses
        // onHeld triggers on its refresh ticks.
        if (data.getLong(TAG_MIRRORFIELD_END) > now) {
            tickMirrorfield(level, caster, instance, data);
        }

        // The root is written back on every tick so that the expiry removals above persist and the
        // instance is flagged dirty.
        saveRoot(instance, data);
    }

    /**
     * Mode 1 has no press action and falls to the empty default branch; it only acts through
     * onHeld.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer caster) || !(caster.level() instanceof ServerLevel level)) return;

        switch (mode) {
            case MODE_RIPPLE_SCRIPT -> {
                // The energy check comes first. If it fails, the method returns before any
                // cooldown is set.
                if (EnergyHelper.isOutOfEnergy(caster, instance, mode)) return;

                LivingEntity target = getLookedAtLiving(caster, CONFIG.rippleScriptRange.get());
                // When no entity is under the crosshair, the method returns before setCoolDown, so
                // a miss costs no cooldown.
                if (target == null) {
                    caster.displayClientMessage(
                            Component.translatable("tensuramoreskills.skill.axiom.no_target")
                                    .withStyle(ChatFormatting.RED),
                            true
                    );
                    return;
                }

                long dur = instance.isMastered(caster)
                        ? CONFIG.rippleScriptDurationTicksMastered.get()
                        : CONFIG.rippleScriptDurationTicks.get();

                // Only one mark exists at a time: markScript overwrites the stored target and end
                // tick, so marking a new entity drops the previous mark.
                markScript(level, caster, target, dur, instance);

                caster.displayClientMessage(
                        Component.translatable("tensuramoreskills.skill.axiom.prophecy_mark", target.getDisplayName())
                                .withStyle(ChatFormatting.AQUA),
                        true
                );

                instance.setCoolDown(CONFIG.rippleScriptCooldownTicks.get(), mode);
            }

            case MODE_TRUTH -> {
                if (EnergyHelper.isOutOfEnergy(caster, instance, mode)) return;

                // Passing false skips the inversion multiplier, so the burst equals the plain sum
                // of the consumed memory amounts.
                replayTruth(level, caster, instance, false);

                caster.displayClientMessage(
                        Component.translatable("tensuramoreskills.skill.axiom.truth")
                                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                        true
                );

                // A null player argument sends the sound to every nearby client, including the
                // caster's.
                level.playSound(
                        null,
                        caster.blockPosition(),
                        SoundEvents.TRIDENT_THUNDER.value(),
                        SoundSource.PLAYERS,
                        1.0F,
                        0.85F
                );

                instance.setCoolDown(CONFIG.truthCooldownTicks.get(), mode);
            }

            case MODE_PLANETFALL -> {
                if (EnergyHelper.isOutOfEnergy(caster, instance, mode)) return;

                planetfall(level, caster, instance);

                // The cooldown is set after planetfall has run, using the mastered or unmastered
                // config value chosen at that moment.
                int cd = instance.isMastered(caster)
                        ? CONFIG.planetfallCooldownTicksMastered.get()
                        : CONFIG.planetfallCooldownTicks.get();

                instance.setCoolDown(cd, mode);
            }

            default -> { }
        }
    }

    /**
     * Returning false on a non-server entity or level ends the hold. The other modes return true
     * and do nothing while held.
     */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int mode) {
        if (!(entity instanceof ServerPlayer caster) || !(caster.level() instanceof ServerLevel level)) {
            return false;
        }

        if (mode != MODE_MIRRORFIELD) return true;

        // The field only renews on multiples of the refresh interval. With an interval of 20, the
        // pulses fall on held ticks 20, 40 and so on, and each one extends the window to the
        // current game tick plus the active duration and damages at once.
        if (ticksHeld % CONFIG.mirrorfieldRefreshTicks.get() == 0) {
            // Running out of energy returns false, which ends the hold. The window already stored
            // keeps pulsing from onTick until it expires.
            if (EnergyHelper.isOutOfEnergy(caster, instance, mode)) return false;

            CompoundTag data = getRoot(instance);
            data.putLong(TAG_MIRRORFIELD_END, level.getGameTime() + CONFIG.mirrorfieldActiveTicks.get());
            saveRoot(instance, data);

            tickMirrorfield(level, caster, instance, data);
        }

        return true;
    }

    /**
     * This is the passive defence. It records the hit, reduces it, and, if the cooldown allows and
     * an attacker can be found, reflects a multiple of it back and zeroes the incoming amount.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (!(entity instanceof ServerPlayer owner) || !(owner.level() instanceof ServerLevel level)) return true;

        if (!instance.isToggled()) return true;

        String id = source.getMsgId();
        // Sources whose message id begins with "axiom_" are left untouched: they are not recorded,
        // reduced or countered.
        if (id.startsWith("axiom_")) return true;

        float dmg = amount.get();
        // A zero or negative hit is ignored before recording, so it never reaches the memory list.
        if (dmg <= 0.0f) return true;

        // The hit is recorded before the reduction below, so the memory holds the full incoming
        // amount. The victim is stored as the target, and the source is resolved by getSourceUUID.
        record(instance, K_DMG, owner.getUUID(), getSourceUUID(source, owner), dmg, level.getGameTime(), owner);

        // Example: with a reduction of 0.25, a 20-point hit becomes 15. If the counter fires
        // further down, the amount is set to 0 instead.
        amount.set(dmg * (1.0f - CONFIG.passiveDamageReduction.get().floatValue()));

        // When the ignore option is false, damage that bypasses invulnerability is still reduced
        // and recorded but never countered, and it leaves the cooldown untouched.
        if (!CONFIG.counterIgnoresBypassInvulnerability.get() && source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return true;
        }

        CompoundTag data = getRoot(instance);
        long now = level.getGameTime();
        long cdEnd = data.getLong(TAG_COUNTER_CD);
        // While the cooldown is running, the reduced damage goes through and no counter happens.
        if (cdEnd > now) {
            saveRoot(instance, data);
            return true;
        }

        LivingEntity attacker = resolveAttacker(source, owner);
        // Without a living attacker other than the owner, the method returns before the cooldown
        // is stamped, so the counter stays ready for the next hit.
        if (attacker == null || !attacker.isAlive() || attacker == owner) {
            saveRoot(instance, data);
            return true;
        }

        int cd = instance.isMastered(owner)
                ? CONFIG.counterCooldownTicksMastered.get()
                : CONFIG.counterCooldownTicks.get();
        // The cooldown is stored and saved before the attacker is hurt, so it is in place whatever
        // the reflected hit triggers.
        data.putLong(TAG_COUNTER_CD, now + cd);
        saveRoot(instance, data);

        float mult = instance.isMastered(owner)
                ? CONFIG.counterMultiplierMastered.get().floatValue()
                : CONFIG.counterMultiplier.get().floatValue();

        // The reflected amount uses the hit before reduction. Example: 20 incoming with a
        // multiplier of 1.5 reflects 30.
        float reflected = dmg * mult;

        DamageSource ds = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.MAGIC_GENERIC, owner);
        // Clearing invulnerability frames before the hit keeps recent damage from absorbing the
        // reflection. Clearing them again afterwards leaves the attacker open to the next hit
        // straight away.
        attacker.invulnerableTime = 0;
        attacker.hurt(ds, reflected);
        attacker.invulnerableTime = 0;

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleTypes.SOLAR_FLASH.get(),
                owner.getX(),
                owner.getY() + owner.getBbHeight() * 0.65,
                owner.getZ(),
                1,
                0.0,
                0.0,
                0.0,
                0.0,
                true
        );

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleTypes.PURPLE_LIGHTNING_SPARK.get(),
                attacker.getX(),
                attacker.getY() + attacker.getBbHeight() * 0.6,
                attacker.getZ(),
                28,
                0.55,
                0.40,
                0.55,
                0.05,
                true
        );

        // When the counter fires, the owner takes nothing. Returning false is the only path in
        // this method that does not return true.
        amount.set(0.0f);
        return false;
    }

    /**
     * Outgoing hits are logged as memories with the victim as target and the owner as source. Hits
     * on the marked entity while the mark is live get a bonus on top.
     */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (!(entity instanceof ServerPlayer owner) || !(owner.level() instanceof ServerLevel level)) return true;

        if (!instance.isToggled()) return true;

        float dmg = amount.get();
        if (dmg <= 0.0f) return true;

        record(instance, K_DMG, target.getUUID(), owner.getUUID(), dmg, level.getGameTime(), owner);

        CompoundTag data = getRoot(instance);
        long end = data.getLong(TAG_SCRIPT_END);
        // The bonus needs an unexpired end tick and a stored UUID that matches this target. Hits
        // on any other entity only record the base hit.
        if (end > level.getGameTime() && data.hasUUID(TAG_SCRIPT_TARGET) && data.getUUID(TAG_SCRIPT_TARGET).equals(target.getUUID())) {
            float mult = instance.isMastered(owner)
                    ? CONFIG.rippleScriptBonusMultiplierMastered.get().floatValue()
                    : CONFIG.rippleScriptBonusMultiplier.get().floatValue();

            // Example: a 10-point hit with a 0.5 multiplier gets a bonus of 5 and deals 15. The
            // base and the bonus are stored as two memory entries that together add 15.
            float bonus = dmg * mult;
            record(instance, K_DMG, target.getUUID(), owner.getUUID(), bonus, level.getGameTime(), owner);
            amount.set(dmg + bonus);

            TensuraParticleHelper.spawnServerParticles(
                    level,
                    TensuraParticleTypes.SOUL.get(),
                    target.getX(),
                    target.getY() + target.getBbHeight() * 0.6,
                    target.getZ(),
                    8,
                    0.35,
                    0.35,
                    0.35,
                    0.01,
                    true
            );
        }

        saveRoot(instance, data);
        return true;
    }

    /**
     * While the skill is toggled and the shared cooldown is free, a projectile that hits the owner
     * is turned around and reassigned to the owner. Arrows also get their damage scaled.
     */
    public void onProjectileHit(
            ManasSkillInstance instance,
            LivingEntity entity,
            EntityHitResult hitResult,
            Projectile projectile,
            Changeable<ProjectileDeflection> deflection,
            Changeable<EntityEvents.ProjectileHitResult> result
    ) {
        if (!CONFIG.projectileReflectionEnabled.get()) return;
        if (!(entity instanceof ServerPlayer owner) || !(owner.level() instanceof ServerLevel level)) return;
        if (!instance.isToggled()) return;

        CompoundTag data = getRoot(instance);
        long now = level.getGameTime();

        // The cooldown is stamped here, before any reflection work. A reflected projectile
        // therefore blocks the damage counter for the same period, and the reverse also holds.
        if (data.getLong(TAG_COUNTER_CD) <= now) {
            int cd = instance.isMastered(owner)
                    ? CONFIG.counterCooldownTicksMastered.get()
                    : CONFIG.counterCooldownTicks.get();

            data.putLong(TAG_COUNTER_CD, now + cd);
            saveRoot(instance, data);
        } else {
            return;
        }

        Vec3 v = projectile.getDeltaMovement();
        double speed = CONFIG.projectileReflectSpeed.get();

        // A projectile that is nearly still, with a squared speed below 1e-7, cannot be reversed
        // meaningfully, so it is sent along the owner's look direction. Otherwise it keeps its
        // line reversed at the configured speed. Example: a velocity of (0,0,2) with speed 1.5
        // becomes (0,0,-1.5).
        Vec3 rev = v.lengthSqr() < 1.0e-7
                ? owner.getLookAngle().scale(speed)
                : v.normalize().scale(speed).reverse();

        projectile.setDeltaMovement(rev);
        // Making the owner the projectile's owner means later hits by it count as the owner's.
        projectile.setOwner(owner);

        if (projectile instanceof AbstractArrow arrow) {
            double mult = instance.isMastered(owner)
                    ? CONFIG.projectileArrowDamageMultiplierMastered.get()
                    : CONFIG.projectileArrowDamageMultiplier.get();

            // The multiplier applies on every reflection of the same arrow. Example: base 2.0
            // reflected twice at 1.5 becomes 4.5.
            arrow.setBaseDamage(arrow.getBaseDamage() * mult);
        }

        result.set(EntityEvents.ProjectileHitResult.PASS);

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleTypes.SOLAR_FLASH.get(),
                owner.getX(),
                owner.getY() + owner.getBbHeight() * 0.65,
                owner.getZ(),
                1,
                0.0,
                0.0,
                0.0,
                0.0,
                true
        );

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleTypes.LIGHTNING_EFFECT.get(),
                projectile.getX(),
                projectile.getY() + 0.2,
                projectile.getZ(),
                16,
                0.25,
                0.25,
                0.25,
                0.02,
                true
        );
    }

    /**
     * On a fatal hit, a kill memory is logged first. Then, if the owner is mastered, the source
     * does not bypass invulnerability, and the revive has not been used this toggle, health is
     * restored and a boosted burst is released.
     */
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        if (!(entity instanceof ServerPlayer owner) || !(owner.level() instanceof ServerLevel level)) return true;
        if (!instance.isToggled()) return true;

        Entity killer = source.getEntity();
        // The kill entry's amount is the owner's maximum health, so a 40-health owner adds 40 to
        // the memories. It is written even when the revive does not fire.
        if (killer instanceof LivingEntity living && living != owner) {
            record(instance, K_KILL, owner.getUUID(), living.getUUID(), owner.getMaxHealth(), level.getGameTime(), owner);
        }

        CompoundTag data = getRoot(instance);
        // If any of these three conditions holds, the method returns true without touching health
        // or effects.
        if (!instance.isMastered(owner)
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || data.getBoolean(TAG_INVERSION_USED)) {
            return true;
        }

        // The flag is saved before any healing, so the revive is spent even if a later step fails.
        data.putBoolean(TAG_INVERSION_USED, true);
        saveRoot(instance, data);

        // Health becomes the larger of the fixed minimum and a fraction of maximum health.
        // Example: 40 max at a ratio of 0.3 gives 12, which beats a minimum of 10.
        entity.setHealth(Math.max(
                CONFIG.inversionMinimumHealth.get().floatValue(),
                entity.getMaxHealth() * CONFIG.inversionHealthRatio.get().floatValue()
        ));

        owner.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_BARRIER),
                CONFIG.inversionBarrierTicks.get(),
                CONFIG.inversionBarrierAmplifier.get(),
                false,
                false,
                true
        ), owner);

        owner.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION),
                CONFIG.inversionRegenTicks.get(),
                CONFIG.inversionRegenAmplifier.get(),
                false,
                false,
                true
        ), owner);

        // The burst uses the inversion multiplier and consumes the newest memories, starting with
        // the kill entry recorded just above.
        replayTruth(level, owner, instance, true);

        owner.displayClientMessage(
                Component.translatable("tensuramoreskills.skill.axiom.inversion")
                        .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
                false
        );

        // Returning false here marks the one path that restored health; all other paths return
        // true.
        return false;
    }

    /**
     * One pulse of the field. It shows particles and a magic circle, then damages every living
     * entity in range, logs a memory for each, and slows them.
     */
    private static void tickMirrorfield(ServerLevel level, ServerPlayer owner, ManasSkillInstance instance, CompoundTag root) {
        long now = level.getGameTime();
        // Inflating the bounding box gives a cube, not a sphere, so entities in its corners,
        // beyond the radius, are hit too.
        AABB box = owner.getBoundingBox().inflate(CONFIG.mirrorfieldRadius.get());

        TensuraParticleHelper.addServerParticlesAroundSelf(owner, TensuraParticleTypes.LIGHTNING_EFFECT.get(), 1.25);
        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleTypes.SOUL.get(),
                owner.getX(),
                owner.getY() + owner.getBbHeight() * 0.6,
                owner.getZ(),
                14,
                0.90,
                0.45,
                0.90,
                0.01,
                true
        );

        // The circle is cast on every pulse with the skill's root compound passed in.
        MagicCircle.castMagicCircle(
                "axiom_mirrorfield",
                2.2F,
                12,
                MagicCircleVariant.LIGHT,
                true,
                owner,
                root,
                1.2F,
                0.0F,
                Vec3.ZERO,
                instance,
                MODE_MIRRORFIELD,
                Pair.of(0.0, 0.0)
        );

        for (LivingEntity e : level.getEntitiesOfClass(
                LivingEntity.class,
                box,
                t -> t.isAlive() && t != owner && !t.isSpectator()
        )) {
            DamageSource ds = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.MAGIC_GENERIC, owner);
            // Every entity in the box takes the same flat damage, with no distance falloff.
            e.hurt(ds, CONFIG.mirrorfieldDamage.get().floatValue());

            float memBonus = instance.isMastered(owner)
                    ? CONFIG.mirrorfieldMemoryDamageMastered.get().floatValue()
                    : CONFIG.mirrorfieldMemoryDamage.get().floatValue();

            // The memory gets the configured memory amount, not the damage dealt. Each entity adds
            // one entry per pulse, so large crowds can quickly push older entries past the cap.
            record(instance, K_DMG, e.getUUID(), owner.getUUID(), memBonus, now, owner);

            e.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                    CONFIG.mirrorfieldMovementInterferenceTicks.get(),
                    instance.isMastered(owner)
                            ? CONFIG.mirrorfieldMovementInterferenceAmplifierMastered.get()
                            : CONFIG.mirrorfieldMovementInterferenceAmplifier.get(),
                    false,
                    false,
                    true
            ), owner);

            TensuraParticleHelper.spawnServerParticles(
                    level,
                    TensuraParticleTypes.PURPLE_LIGHTNING_SPARK.get(),
                    e.getX(),
                    e.getY() + e.getBbHeight() * 0.6,
                    e.getZ(),
                    4,
                    0.25,
                    0.25,
                    0.25,
                    0.01,
                    true
            );
        }
    }

    /**
     * This is the area strike. It stores the buff window and applies full-length buffs. It then
     * plays visuals and explosions on concentric rings, and damages, debuffs and knocks back
     * everything in the radius with distance falloff.
     */
    private static void planetfall(ServerLevel level, ServerPlayer caster, ManasSkillInstance instance) {
        boolean m = instance.isMastered(caster);

        double r = m ? CONFIG.planetfallRadiusMastered.get() : CONFIG.planetfallRadius.get();
        float base = m ? CONFIG.planetfallBaseDamageMastered.get().floatValue() : CONFIG.planetfallBaseDamage.get().floatValue();
        float pct = m ? CONFIG.planetfallHpPercentMastered.get().floatValue() : CONFIG.planetfallHpPercent.get().floatValue();
        float cap = m ? CONFIG.planetfallMaxDamageMastered.get().floatValue() : CONFIG.planetfallMaxDamage.get().floatValue();
        int amp = CONFIG.planetfallAmplifier.get();

        CompoundTag data = getRoot(instance);
        // This end tick is what onTick checks to keep refreshing the short buffs every 30 ticks.
        data.putLong(TAG_PLANETFALL_END, level.getGameTime() + CONFIG.planetfallBuffTicks.get());
        saveRoot(instance, data);

        caster.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_BARRIER),
                CONFIG.planetfallBuffTicks.get(),
                amp,
                false,
                false,
                true
        ), caster);

        caster.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.REINFORCEMENT),
                CONFIG.planetfallBuffTicks.get(),
                amp,
                false,
                false,
                true
        ), caster);

        caster.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION),
                CONFIG.planetfallBuffTicks.get(),
                amp,
                false,
                false,
                true
        ), caster);

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleTypes.SOLAR_FLASH.get(),
                caster.getX(),
                caster.getY() + caster.getBbHeight() * 0.75,
                caster.getZ(),
                2,
                0.0,
                0.0,
                0.0,
                0.0,
                true
        );

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleTypes.WEATHER_MANIPULATION.get(),
                caster.getX(),
                caster.getY() + 1.0,
                caster.getZ(),
                1,
                0.0,
                0.0,
                0.0,
                0.0,
                true
        );

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleTypes.PURPLE_LIGHTNING_SPARK.get(),
                caster.getX(),
                caster.getY() + caster.getBbHeight() * 0.45,
                caster.getZ(),
                m ? 260 : 190,
                2.8,
                1.4,
                2.8,
                0.09,
                true
        );

        MagicCircle.castMagicCircle(
                "axiom_planetfall",
                m ? 7.5F : 6.0F,
                40,
                MagicCircleVariant.LIGHT,
                true,
                caster,
                data,
                0.0F,
                0.0F,
                new Vec3(0.0, 0.35, 0.0),
                instance,
                MODE_PLANETFALL,
                Pair.of(0.0, 0.0)
        );

        double cx = caster.getX();
        double cy = caster.getY() + 0.2;
        double cz = caster.getZ();

        // Explosions are optional. With a null source, no fire and ExplosionInteraction.NONE, they
        // break no blocks.
        if (CONFIG.planetfallExplosions.get()) {
            level.explode(
                    null,
                    cx,
                    cy,
                    cz,
                    m ? CONFIG.planetfallCenterExplosionPowerMastered.get().floatValue() : CONFIG.planetfallCenterExplosionPower.get().floatValue(),
                    false,
                    Level.ExplosionInteraction.NONE
            );
        }

        // Mastery adds a fifth ring at 54. These radii only place visuals and explosions; damage
        // uses the separate radius r.
        double[] rings = m
                ? new double[] {10.0, 18.0, 28.0, 40.0, 54.0}
                : new double[] {10.0, 18.0, 28.0, 40.0};

        for (double ring : rings) {
            // The point counts set how many visual and explosion spots there are: 4 rings of 10
            // gives 40 unmastered, and 5 rings of 12 gives 60 mastered, plus the centre blast.
            int points = m ? 12 : 10;

            for (int i = 0; i < points; i++) {
                // The points are spaced evenly around each ring. With 10 points, i=0 sits at angle
                // 0 and i=5 at π, on the opposite side of the caster.
                double ang = (Math.PI * 2.0) * ((double) i / points);

                double x = cx + Math.cos(ang) * ring;
                double z = cz + Math.sin(ang) * ring;

                TensuraParticleHelper.spawnServerParticles(
                        level,
                        TensuraParticleTypes.LIGHTNING_EFFECT.get(),
                        x,
                        cy + 0.6,
                        z,
                        8,
                        0.90,
                        0.40,
                        0.90,
                        0.02,
                        true
                );

                TensuraParticleHelper.spawnServerParticles(
                        level,
                        TensuraParticleTypes.SOUL.get(),
                        x,
                        cy + 0.6,
                        z,
                        m ? 30 : 22,
                        0.65,
                        0.45,
                        0.65,
                        0.06,
                        true
                );

                if (CONFIG.planetfallExplosions.get()) {
                    level.explode(
                            null,
                            x,
                            cy,
                            z,
                            m
                                    ? CONFIG.planetfallRingExplosionPowerMastered.get().floatValue()
                                    : CONFIG.planetfallRingExplosionPower.get().floatValue(),
                            false,
                            Level.ExplosionInteraction.NONE
                    );
                }
            }
        }

        // The damage region is a cube of half-width r around the caster's box; falloff below uses
        // the true distance.
        AABB box = caster.getBoundingBox().inflate(r);

        for (LivingEntity e : level.getEntitiesOfClass(
                LivingEntity.class,
                box,
                t -> t.isAlive() && t != caster && !t.isSpectator()
        )) {
            double dist = Math.sqrt(caster.distanceToSqr(e));
            // Example: an entity at distance 0 takes full damage and one at r/2 takes half. From
            // 0.85r outward, including cube corners beyond r, the factor stays at its 0.15 floor.
            float falloff = (float) Mth.clamp(1.0 - (dist / r), 0.15, 1.0);

            // Damage is a flat base plus a share of the target's maximum health. Example: base 20
            // plus 0.1 of 100 health gives 30, or 15 at half radius, then clamped to the
            // configured minimum and cap.
            float dmg = base + (e.getMaxHealth() * pct);
            dmg *= falloff;
            dmg = Mth.clamp(dmg, CONFIG.planetfallMinDamage.get().floatValue(), cap);

            DamageSource ds = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.MAGIC_GENERIC, caster);
            e.hurt(ds, dmg);

            e.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS),
                    m ? CONFIG.planetfallBlindnessTicksMastered.get() : CONFIG.planetfallBlindnessTicks.get(),
                    0,
                    false,
                    false,
                    true
            ), caster);

            e.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                    m ? CONFIG.planetfallMovementTicksMastered.get() : CONFIG.planetfallMovementTicks.get(),
                    m ? CONFIG.planetfallMovementAmplifierMastered.get() : CONFIG.planetfallMovementAmplifier.get(),
                    false,
                    false,
                    true
            ), caster);

            e.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY),
                    m ? CONFIG.planetfallFragilityTicksMastered.get() : CONFIG.planetfallFragilityTicks.get(),
                    m ? CONFIG.planetfallFragilityAmplifierMastered.get() : CONFIG.planetfallFragilityAmplifier.get(),
                    false,
                    false,
                    true
            ), caster);

            Vec3 away = e.position().subtract(caster.position());
            // An entity almost exactly at the caster's position gets no horizontal push, avoiding
            // a zero-length normalize, but still gets the vertical knockback.
            Vec3 kb = away.lengthSqr() < 1.0e-4
                    ? Vec3.ZERO
                    : away.normalize().scale(m ? CONFIG.planetfallKnockbackMastered.get() : CONFIG.planetfallKnockback.get());

            e.setDeltaMovement(
                    e.getDeltaMovement().add(
                            kb.x,
                            m ? CONFIG.planetfallVerticalKnockbackMastered.get() : CONFIG.planetfallVerticalKnockback.get(),
                            kb.z
                    )
            );

            // Setting hurtMarked makes the server send the changed velocity to clients, so the
            // knockback is seen.
            e.hurtMarked = true;

            TensuraParticleHelper.spawnServerParticles(
                    level,
                    TensuraParticleTypes.WEATHER_MANIPULATION.get(),
                    e.getX(),
                    e.getY() + e.getBbHeight() * 0.55,
                    e.getZ(),
                    1,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    true
            );
        }
    }

    /**
     * Only the newest target is kept: the UUID and end tick overwrite any earlier mark. The
     * particles only show where the mark landed.
     */
    private static void markScript(ServerLevel level, ServerPlayer owner, LivingEntity target, long durationTicks, ManasSkillInstance instance) {
        CompoundTag data = getRoot(instance);
        data.putUUID(TAG_SCRIPT_TARGET, target.getUUID());
        data.putLong(TAG_SCRIPT_END, level.getGameTime() + durationTicks);
        saveRoot(instance, data);

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleTypes.SOUL.get(),
                target.getX(),
                target.getY() + target.getBbHeight() * 0.7,
                target.getZ(),
                12,
                0.45,
                0.45,
                0.45,
                0.01,
                true
        );

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleTypes.LIGHTNING_EFFECT.get(),
                target.getX(),
                target.getY() + target.getBbHeight() * 0.45,
                target.getZ(),
                18,
                0.35,
                0.35,
                0.35,
                0.03,
                true
        );
    }

    /**
     * Up to a configured number of the newest memories are removed, and the amounts of recognised
     * kinds are summed. That sum, boosted when reviving, becomes damage spread over an area with
     * distance falloff.
     */
    private static void replayTruth(ServerLevel level, ServerPlayer caster, ManasSkillInstance instance, boolean inversion) {
        CompoundTag data = getRoot(instance);

        ListTag list = data.contains(TAG_MEMORIES, Tag.TAG_LIST)
                ? data.getList(TAG_MEMORIES, Tag.TAG_COMPOUND)
                : new ListTag();

        // With no memories, the player is told so and nothing is removed. onPressed still shows
        // its message and sets the cooldown after this returns.
        if (list.isEmpty()) {
            caster.displayClientMessage(
                    Component.translatable("tensuramoreskills.skill.axiom.no_reflections")
                            .withStyle(ChatFormatting.RED),
                    true
            );
            saveRoot(instance, data);
            return;
        }

        int max = instance.isMastered(caster)
                ? CONFIG.truthConsumeMemoriesMastered.get()
                : CONFIG.truthConsumeMemories.get();

        float sum = 0.0f;
        int used = 0;

        // Walking from the end removes the newest entries first, and removing index i never shifts
        // the lower indices still to be visited. Example: 5 entries with max 3 removes indices 4,
        // 3 and 2, leaving the two oldest.
        for (int i = list.size() - 1; i >= 0 && used < max; i--) {
            CompoundTag c = list.getCompound(i);
            int kind = c.getInt(E_KIND);
            float amt = c.getFloat(E_AMOUNT);

            // The entry is removed and counted before its amount and kind are checked, so zero or
            // unrecognised entries still use up the consume limit.
            list.remove(i);
            used++;

            if (amt <= 0.0f) continue;

            if (kind == K_DMG || kind == K_KILL) {
                sum += amt;
            }
        }

        // Example: memories summing to 50 with an inversion multiplier of 2 give a burst of 100; a
        // normal Truth use keeps 50.
        float burst = sum * (inversion ? CONFIG.truthInversionMultiplier.get().floatValue() : 1.0f);

        if (burst > 0.0f) {
            double rad = instance.isMastered(caster)
                    ? CONFIG.truthRadiusMastered.get()
                    : CONFIG.truthRadius.get();

            AABB box = caster.getBoundingBox().inflate(rad);

            TensuraParticleHelper.spawnServerParticles(
                    level,
                    TensuraParticleTypes.SOLAR_FLASH.get(),
                    caster.getX(),
                    caster.getY() + caster.getBbHeight() * 0.7,
                    caster.getZ(),
                    1,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    true
            );

            TensuraParticleHelper.addServerParticlesAroundSelf(caster, TensuraParticleTypes.SOUL.get(), 1.5);

            for (LivingEntity e : level.getEntitiesOfClass(
                    LivingEntity.class,
                    box,
                    t -> t.isAlive() && t != caster && !t.isSpectator()
            )) {
                double dist = Math.sqrt(caster.distanceToSqr(e));
                // The falloff floor comes from config rather than being fixed, so entities at or
                // beyond the radius in the cube's corners still take that fraction.
                float falloff = (float) Mth.clamp(
                        1.0 - (dist / rad),
                        CONFIG.truthFalloffMinimum.get(),
                        1.0
                );

                float dmg = burst * falloff;
                // After falloff, damage is clamped to the configured minimum and the cap for the
                // current mastery. Example: a burst of 100 at half radius gives 50, which a cap of
                // 40 cuts down.
                dmg = Mth.clamp(
                        dmg,
                        CONFIG.truthMinDamage.get().floatValue(),
                        instance.isMastered(caster)
                                ? CONFIG.truthMaxDamageMastered.get().floatValue()
                                : CONFIG.truthMaxDamage.get().floatValue()
                );

                DamageSource ds = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.MAGIC_GENERIC, caster);
                e.hurt(ds, dmg);

                e.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS),
                        CONFIG.truthBlindnessTicks.get(),
                        0,
                        false,
                        false,
                        true
                ), caster);

                TensuraParticleHelper.spawnServerParticles(
                        level,
                        TensuraParticleTypes.SOUL.get(),
                        e.getX(),
                        e.getY() + e.getBbHeight() * 0.6,
                        e.getZ(),
                        18,
                        0.40,
                        0.40,
                        0.40,
                        0.035,
                        true
                );

                TensuraParticleHelper.spawnServerParticles(
                        level,
                        TensuraParticleTypes.LIGHTNING_EFFECT.get(),
                        e.getX(),
                        e.getY() + e.getBbHeight() * 0.55,
                        e.getZ(),
                        4,
                        0.25,
                        0.25,
                        0.25,
                        0.01,
                        true
                );
            }
        }

        // The shortened list is stored back, which persists the consumption even when the burst
        // came to zero.
        data.put(TAG_MEMORIES, list);
        saveRoot(instance, data);
    }

    /**
     * Appends one memory and trims the oldest entries to the cap for the current mastery. It is
     * called from the damage, kill and field paths.
     */
    private static void record(ManasSkillInstance instance, int kind, UUID target, UUID source, float amount, long time, LivingEntity owner) {
        // Zero and negative amounts are never stored, so replayTruth sees them only in entries
        // written elsewhere.
        if (amount <= 0.0f) return;

        CompoundTag data = getRoot(instance);
        ListTag list = data.contains(TAG_MEMORIES, Tag.TAG_LIST)
                ? data.getList(TAG_MEMORIES, Tag.TAG_COMPOUND)
                : new ListTag();

        // The cap is checked on each write. If mastery changes the cap, the loop below trims the
        // list to the new size.
        int cap = instance.isMastered(owner)
                ? CONFIG.maxMemoryMastered.get()
                : CONFIG.maxMemory.get();

        CompoundTag add = new CompoundTag();
        add.putInt(E_KIND, kind);
        add.putLong(E_TIME, time);
        add.putUUID(E_TARGET, target);
        add.putUUID(E_SOURCE, source);
        // The stored amount is clamped to between 0 and two billion before writing.
        add.putFloat(E_AMOUNT, Mth.clamp(amount, 0.0f, 2_000_000_000.0f));
        list.add(add);

        // The oldest entries go first. Example: with a cap of 64, a 65th entry removes index 0. A
        // cap of 0 or less leaves the list empty.
        while (list.size() > cap) {
            list.remove(0);
        }

        data.put(TAG_MEMORIES, list);
        saveRoot(instance, data);
    }

    /**
     * This picks the UUID stored as a memory's source. It prefers the direct entity, such as an
     * arrow, then the entity that caused the damage, and finally the owner.
     */
    private static UUID getSourceUUID(DamageSource src, ServerPlayer fallback) {
        Entity d = src.getDirectEntity();
        if (d != null) return d.getUUID();

        Entity e = src.getEntity();
        if (e != null) return e.getUUID();

        return fallback.getUUID();
    }

    @Nullable
    private static LivingEntity resolveAttacker(DamageSource src, LivingEntity victim) {
        Entity e = src.getEntity();
        if (e instanceof LivingEntity le && le != victim) return le;

        Entity d = src.getDirectEntity();
        if (d instanceof LivingEntity le && le != victim) return le;
        if (d instanceof Projectile p && p.getOwner() instanceof LivingEntity le && le != victim) return le;

        // The last-attacker fallback lets the counter land even when the damage source carries no
        // entity, provided the victim still remembers a living attacker.
        LivingEntity lastMob = victim.getLastHurtByMob();
        if (lastMob != null && lastMob.isAlive() && lastMob != victim) return lastMob;

        return null;
    }

    @Nullable
    private static LivingEntity getLookedAtLiving(LivingEntity searcher, double maxDistance) {
        Vec3 eyePos = searcher.getEyePosition(1.0f);
        Vec3 look = searcher.getViewVector(1.0f);
        Vec3 endPos = eyePos.add(look.scale(maxDistance));

        AABB searchBox = searcher.getBoundingBox()
                .expandTowards(look.scale(maxDistance))
                .inflate(1.5d);

        LivingEntity closest = null;
        double closestDist = maxDistance;

        List<LivingEntity> candidates = searcher.level().getEntitiesOfClass(
                LivingEntity.class,
                searchBox,
                t -> t.isAlive() && t != searcher && !t.isSpectator()
        );

        for (LivingEntity e : candidates) {
            AABB bb = e.getBoundingBox().inflate(e.getPickRadius() + 0.50d);
            Optional<Vec3> hit = bb.clip(eyePos, endPos);

            // If the eyes are already inside a candidate's widened box, that candidate wins at
            // distance 0 with no line-of-sight check. A later candidate that also encloses the
            // eyes replaces it.
            if (bb.contains(eyePos)) {
                closest = e;
                closestDist = 0.0d;
                continue;
            }

            if (hit.isPresent()) {
                double dist = eyePos.distanceTo(hit.get());
                if (dist < closestDist && searcher.hasLineOfSight(e)) {
                    closestDist = dist;
                    closest = e;
                }
            }
        }

        return closest;
    }

    /**
     * This returns the stored sub-compound when present. Otherwise it returns a new empty one,
     * which is only attached to the instance once saveRoot is called with it.
     */
    private static CompoundTag getRoot(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        return tag.contains(TAG_DATA, Tag.TAG_COMPOUND)
                ? tag.getCompound(TAG_DATA)
                : new CompoundTag();
    }

    /**
     * The root is always written under TAG_DATA, and the instance is flagged dirty so the change
     * is noticed.
     */
    private static void saveRoot(ManasSkillInstance instance, CompoundTag root) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.put(TAG_DATA, root);
        instance.markDirty();
    }
}
