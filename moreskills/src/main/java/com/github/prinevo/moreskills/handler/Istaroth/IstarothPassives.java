package com.github.prinevo.moreskills.handler.Istaroth;

import com.github.prinevo.moreskills.registry.effect.ModMobEffects;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * Istaroth's passive time laws: frozen projectiles, Stillness of the King, the Temporal Screen
 * granted by Chronicle, the owner's immunity to the time effects it inflicts, and the stutter its
 * hits leave on heavily indebted targets.
 */
public final class IstarothPassives {
	/** Projectiles held still in time, keyed by projectile UUID. */
	private static final Map<UUID, FrozenProjectile> FROZEN = new HashMap<>();
	private static boolean initialized;

	/** Stillness of the King halves incoming damage (mastered: keeps 35%). */
	private static final float STILLNESS_KEEP = 0.5F;
	private static final float STILLNESS_KEEP_MASTERED = 0.35F;
	/** The Temporal Screen turns 30% of each hit aside. */
	private static final float SCREEN_KEEP = 0.7F;
	/** Debt above this share of a target's max health makes each further hit stutter it. */
	private static final float STUTTER_DEBT_RATIO = 0.5F;

	private IstarothPassives() {
	}

	public static void init() {
		if (initialized) {
			return;
		}
		initialized = true;
	}

	/**
	 * Called every server tick for each Istaroth owner: keeps that owner's frozen projectiles
	 * still and lets go of the ones whose time is up.
	 */
	public static void tick(ManasSkillInstance instance, LivingEntity owner) {
		if (!(owner.level() instanceof ServerLevel level)) {
			return;
		}
		Iterator<Map.Entry<UUID, FrozenProjectile>> it = FROZEN.entrySet().iterator();
		while (it.hasNext()) {
			FrozenProjectile frozen = it.next().getValue();
			if (!frozen.owner.equals(owner.getUUID())) {
				continue;
			}
			Entity entity = level.getEntity(frozen.projectile);
			if (!(entity instanceof Projectile projectile) || !projectile.isAlive()) {
				it.remove();
				continue;
			}
			if (--frozen.ticksLeft <= 0) {
				release(projectile, frozen);
				it.remove();
				continue;
			}
			projectile.setDeltaMovement(Vec3.ZERO);
			projectile.setNoGravity(true);
			projectile.hurtMarked = true;
			if (frozen.ticksLeft % 5 == 0) {
				IstarothFx.frozenProjectileAura(projectile);
			}
		}
	}

	/**
	 * Stops the projectile in time for the given ticks. A hard freeze drops it dead when the time
	 * ends; otherwise it resumes its old flight.
	 */
	public static void freezeProjectileHard(Projectile projectile, LivingEntity owner, int ticks, boolean hard) {
		if (projectile.level().isClientSide() || ticks <= 0) {
			return;
		}
		FrozenProjectile old = FROZEN.get(projectile.getUUID());
		// Re-freezing keeps the motion stored the first time, since the projectile is already still.
		Vec3 motion = old != null ? old.motion : projectile.getDeltaMovement();
		boolean gravity = old != null ? old.hadNoGravity : projectile.isNoGravity();
		int left = old != null ? Math.max(old.ticksLeft, ticks) : ticks;
		FROZEN.put(projectile.getUUID(), new FrozenProjectile(projectile.getUUID(), owner.getUUID(), motion, gravity, left, hard || (old != null && old.hard)));
		projectile.setDeltaMovement(Vec3.ZERO);
		projectile.setNoGravity(true);
		projectile.hurtMarked = true;
	}

	private static void release(Projectile projectile, FrozenProjectile frozen) {
		projectile.setNoGravity(frozen.hadNoGravity);
		projectile.setDeltaMovement(frozen.hard ? Vec3.ZERO : frozen.motion);
		projectile.hurtMarked = true;
	}

	/**
	 * Stillness of the King: the owner stands outside the flow of time for a while, unmoved by
	 * knockback and taking reduced damage.
	 */
	public static void stillnessOfTheKing(ManasSkillInstance instance, LivingEntity entity) {
		boolean mastered = instance.isMastered(entity);
		int duration = mastered ? 300 : 200;
		entity.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.STILLNESS_OF_THE_KING), duration,
				mastered ? 1 : 0, false, false, true));
		IstarothFx.followClockCircle(entity, 2.5F, duration, MagicCircleVariant.SPACE);
		IstarothFx.grayPulse(entity, 3.0F);
		IstarothFx.sound(entity, SoundEvents.BEACON_POWER_SELECT, 1.0F, 0.5F);
	}

	/**
	 * Returns true when Stillness of the King reduced the hit.
	 */
	public static boolean tryStillnessReduction(LivingEntity entity, Changeable<Float> amount) {
		MobEffectInstance stillness = entity.getEffect(ModMobEffects.getReference(ModMobEffects.STILLNESS_OF_THE_KING));
		if (stillness == null) {
			return false;
		}
		float keep = stillness.getAmplifier() > 0 ? STILLNESS_KEEP_MASTERED : STILLNESS_KEEP;
		amount.set(amount.get() * keep);
		if (entity.tickCount % 4 == 0) {
			IstarothFx.glassSound(entity);
		}
		return true;
	}

	/**
	 * While the Temporal Screen from Chronicle lasts, part of every hit is turned aside and the
	 * attacker is left stuttering.
	 */
	public static void onOwnerThreatened(LivingEntity entity, DamageSource source, Changeable<Float> amount) {
		if (!entity.hasEffect(ModMobEffects.getReference(ModMobEffects.TEMPORAL_SCREEN))) {
			return;
		}
		amount.set(amount.get() * SCREEN_KEEP);
		if (source.getEntity() instanceof LivingEntity attacker && attacker != entity) {
			attacker.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.TEMPORAL_STUTTER), 40, 0, false, false, true), entity);
		}
		IstarothFx.clockDust(entity, 1.2F, 10);
	}

	/**
	 * A target whose temporal debt passes half its max health stutters on every further hit.
	 */
	public static void onOwnerDamagedTarget(LivingEntity owner, LivingEntity target, float damage) {
		if (target.level().isClientSide() || !target.isAlive()) {
			return;
		}
		if (IstarothCommon.getDebt(target) >= target.getMaxHealth() * STUTTER_DEBT_RATIO) {
			target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.TEMPORAL_STUTTER), 40, 1, false, false, true), owner);
		}
	}

	/**
	 * The owner of time is not bound by the time effects Istaroth inflicts.
	 */
	public static boolean shouldRejectEffect(LivingEntity entity, MobEffectInstance effect) {
		Holder<MobEffect> holder = effect.getEffect();
		for (Holder<MobEffect> timeEffect : harmfulTimeEffects()) {
			if (holder.equals(timeEffect)) {
				return true;
			}
		}
		return false;
	}

	private static List<Holder<MobEffect>> harmfulTimeEffects() {
		return List.of(
				ModMobEffects.getReference(ModMobEffects.TEMPORAL_STUTTER),
				ModMobEffects.getReference(ModMobEffects.BORROWED_SECONDS),
				ModMobEffects.getReference(ModMobEffects.OBJECT_PERMANENCE),
				ModMobEffects.getReference(ModMobEffects.DELAYED_VERDICT),
				ModMobEffects.getReference(ModMobEffects.CAUSALITY_LOOP),
				ModMobEffects.getReference(ModMobEffects.CONDEMNED_REPEAT),
				ModMobEffects.getReference(ModMobEffects.FUTURE_EXILE),
				ModMobEffects.getReference(ModMobEffects.PAST_BURIAL),
				ModMobEffects.getReference(ModMobEffects.WORLD_OF_STILL_SECONDS),
				ModMobEffects.getReference(ModMobEffects.EVENT_SILENCE),
				ModMobEffects.getReference(ModMobEffects.FUTURE_REJECTION),
				ModMobEffects.getReference(ModMobEffects.TIMELINE_VERDICT));
	}

	public static boolean hasActiveState(LivingEntity entity) {
		if (entity.hasEffect(ModMobEffects.getReference(ModMobEffects.STILLNESS_OF_THE_KING))) {
			return true;
		}
		UUID id = entity.getUUID();
		for (FrozenProjectile frozen : FROZEN.values()) {
			if (frozen.owner.equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Forgets the owner's frozen projectiles; loaded ones get their flight back.
	 */
	public static void clearOwner(LivingEntity entity) {
		UUID id = entity.getUUID();
		Iterator<FrozenProjectile> it = FROZEN.values().iterator();
		while (it.hasNext()) {
			FrozenProjectile frozen = it.next();
			if (!frozen.owner.equals(id)) {
				continue;
			}
			if (entity.level() instanceof ServerLevel level && level.getEntity(frozen.projectile) instanceof Projectile projectile) {
				release(projectile, frozen);
			}
			it.remove();
		}
	}

	private static final class FrozenProjectile {
		private final UUID projectile;
		private final UUID owner;
		private final Vec3 motion;
		private final boolean hadNoGravity;
		private final boolean hard;
		private int ticksLeft;

		private FrozenProjectile(UUID projectile, UUID owner, Vec3 motion, boolean hadNoGravity, int ticksLeft, boolean hard) {
			this.projectile = projectile;
			this.owner = owner;
			this.motion = motion;
			this.hadNoGravity = hadNoGravity;
			this.ticksLeft = ticksLeft;
			this.hard = hard;
		}
	}
}
