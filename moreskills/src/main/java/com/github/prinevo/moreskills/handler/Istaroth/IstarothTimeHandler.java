/*
 * Static entry point for the Istaroth time skill: every method forwards to the IstarothCommon,
 * IstarothPassives, IstarothActions and IstarothUltimate handlers, so callers reach them through
 * one class. init wires those handlers, plus IstarothDeathHandler, one time each, and tickOwner
 * drives them every server tick in a fixed order. Hit events fan out to all four handlers, with
 * temporal debt recorded first. Clearing an owner resets the passive, action and ultimate state
 * together.
 */
package com.github.prinevo.moreskills.handler.Istaroth;

import com.github.prinevo.moreskills.ability.skill.shades.IstarothSkill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public final class IstarothTimeHandler {
	/**
	 * Set by the first init call so that later calls return at once and the sub-handlers are not
	 * initialized again through this method.
	 */
	private static boolean initialized;

	private IstarothTimeHandler() {}

	/**
	 * Sub-handlers are initialized in the same order tickOwner later ticks them, with the death
	 * handler last.
	 */
	public static void init() {
		if (initialized) {
			return;
		}
		initialized = true;
		IstarothCommon.init();
		IstarothPassives.init();
		IstarothActions.init();
		IstarothUltimate.init();
		IstarothDeathHandler.init();
	}

	public static void tickOwner(IstarothSkill skill, ManasSkillInstance instance, LivingEntity owner) {
		// Temporal state is only advanced on the server side; client ticks do nothing here.
		if (owner.level().isClientSide()) {
			return;
		}
		// Common state is ticked first, then passives, then actions, then the ultimate, so each
		// later handler sees the earlier ones' updates for this tick.
		IstarothCommon.tick(owner);
		IstarothPassives.tick(instance, owner);
		// Actions get only the level, not the owner, so this tick is not tied to a single owner.
		IstarothActions.tick(owner.level());
		IstarothUltimate.tick(skill, instance, owner);
		// Runs on every 8th owner tick (0, 8, 16, …), which is 2.5 times a second at 20 ticks per
		// second.
		if (owner.tickCount % 8 == 0) {
			IstarothFx.passiveClockAura(owner);
		}
	}

	/**
	 * True if any one of the three handlers reports state; the checks stop at the first true.
	 */
	public static boolean hasActiveTemporalState(LivingEntity entity) {
		return IstarothPassives.hasActiveState(entity)
				|| IstarothActions.hasActiveState(entity)
				|| IstarothUltimate.hasActiveState(entity);
	}

	public static boolean isHoldingWorldStop(LivingEntity entity) {
		return IstarothUltimate.isHoldingWorldStop(entity);
	}

	public static boolean isLastSecondActive(LivingEntity entity) {
		return IstarothUltimate.isLastSecondActive(entity);
	}

	/**
	 * Full reset: passive, action and ultimate state for this entity are all cleared.
	 */
	public static void clearOwner(LivingEntity entity) {
		IstarothPassives.clearOwner(entity);
		IstarothActions.clearOwner(entity);
		IstarothUltimate.clearOwner(entity);
	}

	/**
	 * Same as clearOwner except the ultimate handler is asked for clearNonFinalOwner instead of a
	 * full clear.
	 */
	public static void clearOwnerSoft(LivingEntity entity) {
		IstarothPassives.clearOwner(entity);
		IstarothActions.clearOwner(entity);
		IstarothUltimate.clearNonFinalOwner(entity);
	}

	/**
	 * The skill-action methods from here on are pass-throughs; most go to IstarothActions, while
	 * manualAnchor and rewindSelf go to IstarothCommon and stillnessOfTheKing to IstarothPassives.
	 */
	public static void chronicle(ManasSkillInstance instance, LivingEntity entity) {
		IstarothActions.chronicle(instance, entity);
	}

	public static void manualAnchor(ManasSkillInstance instance, LivingEntity entity) {
		IstarothCommon.manualAnchor(instance, entity);
	}

	public static void timeSkip(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
		IstarothActions.timeSkip(skill, instance, entity);
	}

	public static void momentumTheft(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
		IstarothActions.momentumTheft(skill, instance, entity);
	}

	public static void borrowedSeconds(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
		IstarothActions.borrowedSeconds(skill, instance, entity);
	}

	public static void eternalMoment(ManasSkillInstance instance, LivingEntity entity) {
		IstarothActions.eternalMoment(instance, entity);
	}

	public static void stillnessOfTheKing(ManasSkillInstance instance, LivingEntity entity) {
		IstarothPassives.stillnessOfTheKing(instance, entity);
	}

	public static void objectPermanence(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
		IstarothActions.objectPermanence(skill, instance, entity);
	}

	public static void rewindSelf(ManasSkillInstance instance, LivingEntity entity) {
		IstarothCommon.rewindSelf(instance, entity);
	}

	public static void rewindTarget(ManasSkillInstance instance, LivingEntity entity) {
		IstarothActions.rewindTarget(instance, entity);
	}

	public static void delayedVerdict(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
		IstarothActions.delayedVerdict(skill, instance, entity);
	}

	public static void effectBeforeCause(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
		IstarothActions.effectBeforeCause(skill, instance, entity);
	}

	public static void twentySecondLoop(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
		IstarothActions.twentySecondLoop(skill, instance, entity);
	}

	public static void condemnedRepeat(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
		IstarothActions.condemnedRepeat(skill, instance, entity);
	}

	public static void futureExile(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
		IstarothActions.futureExile(skill, instance, entity);
	}

	public static void pastBurial(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
		IstarothActions.pastBurial(skill, instance, entity);
	}

	public static void worldOfStillSeconds(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
		IstarothUltimate.worldOfStillSeconds(skill, instance, entity, heldTicks);
	}

	public static void clockbreakRelease(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
		IstarothUltimate.clockbreakRelease(skill, instance, entity);
	}

	public static void lastSecondOfCreation(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
		IstarothUltimate.lastSecondOfCreation(skill, instance, entity);
	}

	/**
	 * Debt is recorded on the target and tagged with the owner's UUID.
	 */
	public static void addTemporalDebt(LivingEntity target, float amount, UUID owner) {
		IstarothCommon.addTemporalDebt(target, amount, owner);
	}

	/**
	 * Debt equals 35% of the damage dealt, so a 20-damage hit adds 7 debt. It is added before the
	 * passive, action and ultimate hit hooks run.
	 */
	public static void onIstarothHitTarget(LivingEntity owner, LivingEntity target, float damage) {
		IstarothCommon.addTemporalDebt(target, damage * 0.35F, owner.getUUID());
		IstarothPassives.onOwnerDamagedTarget(owner, target, damage);
		IstarothActions.onIstarothHitTarget(owner, target, damage);
		IstarothUltimate.onIstarothHitTarget(owner, target, damage);
	}

	/**
	 * The amount is a Changeable, so the passive handler can change the incoming damage in place
	 * rather than return a new value.
	 */
	public static void onOwnerThreatened(LivingEntity entity, DamageSource source, Changeable<Float> amount) {
		IstarothPassives.onOwnerThreatened(entity, source, amount);
	}

	public static boolean tryStillnessReduction(LivingEntity entity, Changeable<Float> amount) {
		return IstarothPassives.tryStillnessReduction(entity, amount);
	}

	public static boolean shouldChronologyDeny(LivingEntity entity, DamageSource source, float damage) {
		return IstarothCommon.shouldChronologyDeny(entity, source, damage);
	}

	public static boolean shouldRejectEffect(LivingEntity entity, MobEffectInstance effect) {
		return IstarothPassives.shouldRejectEffect(entity, effect);
	}
}
