/*
 * An ultimate skill that hands most of its mode, key and runtime behaviour to ArthurActions and
 * ArthurRuntimeHandler. The static init runs once, on first construction, and registers global
 * listeners. They stop this skill from being plundered, stop valid enemies from deflecting
 * projectiles fired by a holder of this or the Avalon skill, and follow each hit by an Arthur
 * holder with an unavoidable extra hit of a converted damage type. Two thread-local flags keep
 * that extra hit from converting again and let callers switch conversion off. onDamageEntity
 * scales qualifying damage by crown stacks, and onEffectAdded blocks listed mind effects while the
 * skill is toggled.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.arthur.ArthurActions;
import com.github.prinevo.moreskills.handler.arthur.ArthurRuntimeHandler;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;
import com.github.prinevo.moreskills.util.SkillObtainmentHelper;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;

import org.jetbrains.annotations.Nullable;

public class ArthurOnceAndFutureKingSkill extends Skill {
    /**
     * True only while the converted extra hit is being dealt, so the post-damage listener and
     * onDamageEntity skip that hit instead of converting or scaling it again.
     */
    private static final ThreadLocal<Boolean> ADDITIONAL_DAMAGE = ThreadLocal.withInitial(() -> false);
    /**
     * Set through runWithoutAuthorityConversion; being thread-local, it affects only damage dealt
     * on the calling thread during the wrapped action.
     */
    private static final ThreadLocal<Boolean> SUPPRESS_AUTHORITY_CONVERSION = ThreadLocal.withInitial(() -> false);
    /**
     * Plain static flag guarding init so that listeners are registered once, however many
     * instances are created.
     */
    private static boolean initialized;

    public ArthurOnceAndFutureKingSkill() {
        super(SkillType.ULTIMATE);
        init();
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        // The handler inits run before this class registers its own listeners, so they are ready
        // before any event arrives.
        ArthurActions.init();
        ArthurRuntimeHandler.init();

        // Any plunder attempt whose skill is this one is interrupted with false; every other skill
        // passes through untouched.
        TensuraSkillEvents.SKILL_PLUNDER.register((target, owner, steal, skill) ->
                skill.get() instanceof ArthurOnceAndFutureKingSkill
                        ? EventResult.interruptFalse()
                        : EventResult.pass()
        );

        // Projectiles from an Arthur or Avalon holder cannot be deflected by valid enemies.
        EntityEvents.PROJECTILE_HIT.register((result, projectile, deflection, hitResult) -> {
            if (!(result instanceof EntityHitResult entityHit)) return;
            Entity hitEntity = entityHit.getEntity();
            if (!(hitEntity instanceof LivingEntity target)) return;
            Entity projectileOwner = projectile.getOwner();
            // Only projectiles owned by a living entity and striking a living target that counts
            // as a valid enemy of that owner are affected.
            if (!(projectileOwner instanceof LivingEntity owner) || !RoyalSkillSupport.validEnemy(owner, target))
                return;
            // The projectile passes this check if the owner holds either of the two skills; it
            // returns only when both lookups are empty.
            if (
                    SkillAPI.getSkillsFrom(owner).getSkill(AllSkills.ARTHUR_ONCE_AND_FUTURE_KING.get()).isEmpty()
                            && SkillAPI.getSkillsFrom(owner).getSkill(AllSkills.AVALON_GOD_OF_ETERNAL_KINGDOM.get()).isEmpty()
            ) return;
            // Clearing deflection and forcing HIT makes the projectile land on the target
            // regardless of how it would have been deflected.
            deflection.set(ProjectileDeflection.NONE);
            hitResult.set(EntityEvents.ProjectileHitResult.HIT);
        });

        TensuraEntityEvents.LIVING_POST_DAMAGE.register((target, source, amount) -> {
            Entity sourceEntity = source.getEntity();
            if (!(sourceEntity instanceof LivingEntity attacker)) return;
            // Combat is marked for every living attacker before the guard, so extra hits and
            // suppressed damage still count as combat.
            RoyalSkillSupport.markCombat(attacker, target);
            // Returning here while a converted hit is in progress is what prevents the extra hit
            // from spawning another one endlessly.
            if (ADDITIONAL_DAMAGE.get() || SUPPRESS_AUTHORITY_CONVERSION.get()) return;
            Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(attacker).getSkill(AllSkills.ARTHUR_ONCE_AND_FUTURE_KING.get());
            if (optional.isEmpty()) return;
            ManasSkillInstance instance = optional.get();
            try {
                // Set before dealing and cleared in finally, so the flag is reset even if the
                // extra damage throws.
                ADDITIONAL_DAMAGE.set(true);
                // Battlewill is checked first, so a source that is both battlewill and holy yields
                // a holy extra hit. Example: a battlewill hit of 10 adds an unavoidable holy hit
                // of 10; that holy hit does not then add an aura slash, because ADDITIONAL_DAMAGE
                // is set.
                if (TensuraDamageHelper.isBattlewill(source, attacker)) {
                    RoyalSkillSupport.unavoidableDamage(target, RoyalSkillSupport.source(attacker, instance, 0, TensuraDamageTypes.HOLY_DAMAGE), amount);
                } else if (source.is(TensuraDamageTypes.HOLY_DAMAGE)) {
                    RoyalSkillSupport.unavoidableDamage(target, RoyalSkillSupport.source(attacker, instance, 0, TensuraDamageTypes.AURA_SLASH), amount);
                }
            } finally {
                ADDITIONAL_DAMAGE.set(false);
            }
        });
    }

    /**
     * The previous value is saved and restored rather than reset to false, so nested calls keep
     * the outer call's suppression in place.
     */
    public static void runWithoutAuthorityConversion(Runnable action) {
        boolean previous = SUPPRESS_AUTHORITY_CONVERSION.get();
        SUPPRESS_AUTHORITY_CONVERSION.set(true);
        try {
            action.run();
        } finally {
            SUPPRESS_AUTHORITY_CONVERSION.set(previous);
        }
    }

    /**
     * Damage qualifies for crown scaling if it is holy, light, physical or battlewill, tested in
     * that order.
     */
    private static boolean qualifiesForCrown(DamageSource source, LivingEntity attacker) {
        if (source.is(TensuraDamageTypes.HOLY_DAMAGE)) return true;
        if (TensuraDamageHelper.isLightDamage(source)) return true;
        if (TensuraDamageHelper.isPhysicalAttack(source)) return true;
        return TensuraDamageHelper.isBattlewill(source, attacker);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/ultimate/arthur_once_and_future_king.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return MoreSkillsConfigs.GRAND.arthur.acquirementMagiculeCost.get();
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        // The skill is acquired at zero mastery.
        return 0;
    }

    @Override
    public int getMaxMastery() {
        return MoreSkillsConfigs.GRAND.arthur.maxMastery.get();
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Acquisition requires the configured magicule cost together with both listed skill ids,
        // Pendragon and Chosen King.
        return SkillObtainmentHelper.canAcquireAll(
                entity,
                MoreSkillsConfigs.GRAND.arthur.acquirementMagiculeCost.get(),
                true,
                AllSkills.PENDRAGON.getId().toString(),
                AllSkills.CHOSEN_KING.getId().toString()
        );
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return ArthurActions.getModes(instance);
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return ArthurActions.nextMode(entity, instance, mode, reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return ArthurActions.getModeId(instance, mode, super.getModeId(instance, mode));
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return ArthurActions.getMagiculeCost(entity, instance, mode);
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        ArthurActions.onPressed(instance, entity, keyNumber, mode);
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        return 72000;
    }

    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return ArthurActions.onHeld(instance, entity, heldTicks, mode);
    }

    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        return ArthurActions.shouldTriggerReleaseOnHeldInterrupt(instance, entity, keyNumber, mode);
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        ArthurActions.onRelease(instance, entity, heldTicks, keyNumber, mode);
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        RoyalSkillSupport.markCombat(entity, target);
        // Converted extra hits are not scaled, so the crown bonus is applied once to the original
        // hit and not compounded.
        if (ADDITIONAL_DAMAGE.get()) return true;
        int stacks = ArthurRuntimeHandler.crownStacks(instance);
        // Each crown stack adds 5 percent. Example: 4 stacks on a qualifying hit of 10 gives 10 ×
        // 1.2 = 12; with zero stacks the amount is unchanged.
        if (stacks > 0 && qualifiesForCrown(source, entity)) {
            amount.set(amount.get() * (1.0F + (stacks * 0.05F)));
        }
        return true;
    }

    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        MobEffectInstance effectInstance = effect.get();
        // A null effect, or an untoggled skill, lets every effect through.
        if (effectInstance == null || !instance.isToggled()) return true;
        Holder<MobEffect> holder = effectInstance.getEffect();
        // Returning false rejects the effect; fear, hypnosis, mind control and lust embracement
        // are refused while the skill is toggled on.
        if (holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.FEAR))) return false;
        if (holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.HYPNOSIS))) return false;
        if (holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL))) return false;
        return !holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.LUST_EMBRACEMENT));
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOn(instance, entity);
        ArthurRuntimeHandler.onArthurToggleOn(instance, entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOff(instance, entity);
        ArthurRuntimeHandler.onArthurToggleOff(entity);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        ArthurRuntimeHandler.applyArthurImmediately(instance, entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        super.onTick(instance, entity);
        // Server players are skipped here, so this call drives the Arthur runtime only for other
        // living entities.
        if (!(entity instanceof ServerPlayer)) ArthurRuntimeHandler.tickArthur(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Both handlers clear their per-entity state when the skill is forgotten, actions first
        // and runtime second.
        ArthurActions.cleanup(entity);
        ArthurRuntimeHandler.cleanupArthur(entity);
    }
}
