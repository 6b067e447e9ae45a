/*
 * Runs the server-side Hellfire skill line from a per-entity tick: it advances simulated sentry
 * shots, fires scheduled pulses, applies slow fall, enforces seals and promotes mastered forms.
 * State lives in two weak maps keyed by entity (in-flight shots and saved Burden effects) and in a
 * thread-local forced target. It also uses persistent-data keys such as HellfireSealUntil and
 * HellfirePulseAt, which watch and the event hooks write and tick reads back. init registers the
 * hooks that veto sealed skills and add the truth bonus. hurt wraps a damage call so King of
 * Injustice can push hits through invulnerability ticks.
 */
package com.github.prinevo.moreskills.handler.hellfire;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.HellfireVfxPayload;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.PlayerEvent;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Shared runtime for the Hellfire skill line: sentry shots, seals, forced hits and domain burden. */
public final class HellfireLine {
	/**
	 * Guards init so the event hooks are registered only once.
	 */
	private static boolean initialized;

	// Sentry shots are simulated per owner rather than spawned as separate entities.
	private static final Map<LivingEntity, List<Shot>> SHOTS = new WeakHashMap<>();

	// Set while King of Injustice forces a hit; restored in finally, so ordinary attacks remain untouched.
	private static final ThreadLocal<LivingEntity> FORCED_TARGET = new ThreadLocal<>();

	/**
	 * Forcing hits needs a mastered instance, while negatesDodge only needs an active one.
	 */
	public static boolean forcesHits(LivingEntity owner) {
		ManasSkillInstance instance = injustice(owner);
		return instance != null && instance.isMastered(owner);
	}

	public static boolean negatesDodge(LivingEntity owner) {
		return injustice(owner) != null;
	}

	/** The toggled, unsealed King of Injustice instance of a live server-side owner, or null. */
	private static ManasSkillInstance injustice(LivingEntity owner) {
		if (owner.level().isClientSide || !owner.isAlive()) return null;
		ManasSkillInstance instance = SkillUtils.getSkillOrNull(owner, AllSkills.VANITAS_KING_OF_INJUSTICE.get());
		// Mastery below zero is rejected, like in best. A seal disables the skill even while it is
		// toggled on.
		return instance != null && instance.getMastery() >= 0 && instance.isToggled() && !sealed(instance, owner)
				? instance : null;
	}

	public static boolean forcingHitOn(LivingEntity target) {
		// Compares by identity and holds only while hurt is running a forced damage call on this
		// target.
		return FORCED_TARGET.get() == target;
	}

	/**
	 * Returns whatever the damage supplier returns. When the owner forces hits, the target's
	 * invulnerableTime is zeroed so the hit lands through its cooldown. The target is also
	 * published through FORCED_TARGET for forcingHitOn. With no forcing and no outer forced call,
	 * the supplier runs directly and nothing is touched.
	 */
	public static boolean hurt(LivingEntity owner, LivingEntity target, BooleanSupplier damage) {
		boolean forced = owner != null && forcesHits(owner);
		LivingEntity previous = FORCED_TARGET.get();
		if (!forced && previous == null) return damage.getAsBoolean();
		int cooldown = target.invulnerableTime;
		if (forced) {
			FORCED_TARGET.set(target);
			target.invulnerableTime = 0;
		} else {
			// An unforced nested hit must not inherit the outer forced target.
			FORCED_TARGET.remove();
		}
		try {
			return damage.getAsBoolean();
		} finally {
			// Keeps the longer of the old cooldown and the one the hit set. For example, an old 10
			// and a new 20 leave 20, so forcing never shortens immunity.
			if (forced) target.invulnerableTime = Math.max(cooldown, target.invulnerableTime);
			// Restores the outer forced target, if any, so nested calls unwind correctly even when
			// damage throws.
			if (previous == null) FORCED_TARGET.remove();
			else FORCED_TARGET.set(previous);
		}
	}

	/** Queues a sentry shot from the owner's eyes; at most 48 shots are in flight per owner. */
	public static void shoot(LivingEntity owner, ManasSkillInstance instance, LivingEntity target, float damage,
							 int tier) {
		List<Shot> list = SHOTS.computeIfAbsent(owner, entity -> new ArrayList<>());
		// Shots beyond 48 are dropped without notice. Each shot stores its start position, target
		// UUID, damage and tier.
		if (list.size() < 48)
			list.add(new Shot(instance, owner.level().dimension(), owner.getEyePosition(), target.getUUID(),
					damage, tier));
	}

	public static void stopSentry(LivingEntity owner, ManasSkillInstance instance) {
		List<Shot> shots = SHOTS.get(owner);
		if (shots == null) return;
		// Matches by instance identity, and drops the owner's entry once its list is empty.
		shots.removeIf(shot -> shot.instance == instance);
		if (shots.isEmpty()) SHOTS.remove(owner);
	}

	private HellfireLine() {
	}

	/**
	 * A shot steps up to 2.2 blocks per tick toward its target's bounding-box center for at most
	 * 30 ticks. It ends on a wall, on any hit, or when the target is gone or dead.
	 */
	private static final class Shot {
		private final ManasSkillInstance instance;
		private final ResourceKey<Level> dimension;
		private Vec3 position;
		private final UUID target;
		private final float damage;
		// Recorded at fire time for the flame visuals.
		private final int tier;
		private int age;

		private Shot(ManasSkillInstance instance, ResourceKey<Level> dimension, Vec3 position,
					 UUID target, float damage, int tier) {
			this.instance = instance;
			this.dimension = dimension;
			this.position = position;
			this.target = target;
			this.damage = damage;
			this.tier = tier;
		}

		/**
		 * Returns true when the shot is finished, so tick's removeIf drops it. The ServerLevel
		 * cast relies on tick returning early on the client.
		 */
		private boolean advance(LivingEntity owner, List<HellfireVfxPayload.Flame> visuals) {
			// A shot fired in another dimension is ended rather than moved.
			if (!owner.level().dimension().equals(this.dimension)) return true;
			ServerLevel level = (ServerLevel) owner.level();
			Entity tracked = level.getEntity(this.target);
			this.age++;
			if (this.age > 30 || !(tracked instanceof LivingEntity living) || !living.isAlive()) return true;

			Vec3 aim = living.getBoundingBox().getCenter();
			// The step length is capped by the remaining distance, so the shot does not overshoot.
			// At 5 blocks away it moves 2.2, then 2.2, then 0.6.
			Vec3 motion = aim.subtract(this.position).normalize().scale(Math.min(2.2, aim.distanceTo(this.position)));
			Vec3 next = this.position.add(motion);
			BlockHitResult wall = level.clip(new ClipContext(this.position, next, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, owner));
			if (wall.getType() != HitResult.Type.MISS) return true;

			// Any non-allied living entity near the step can be hit, not only the tracked target.
			// The first one within range ends the shot.
			for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class,
					new AABB(this.position, next).inflate(0.3), target -> target != owner && target.isAlive()
							&& !SubordinateHelper.isAlly(owner, target))) {
				// Hit when the step passes within half the candidate's width plus a 0.25 margin.
				Vec3 center = candidate.getBoundingBox().getCenter();
				// A mob 0.6 wide gives a radius of 0.55, compared squared as about 0.3025.
				double radius = candidate.getBbWidth() * 0.5 + 0.25;
				if (HellfireMath.segmentDistanceSquared(center.x, center.y, center.z,
						this.position.x, this.position.y, this.position.z,
						next.x, next.y, next.z) > radius * radius) continue;
				((HellfireLineSkill) this.instance.getSkill()).sentryHit(this.instance, owner, candidate, this.damage);
				visuals.add(new HellfireVfxPayload.Flame(2, owner.getId(), candidate.getId() ^ Integer.MIN_VALUE,
						center.x, center.y, center.z, center.x, center.y + 1.0, center.z, 0.5f, 8, this.tier));
				return true;
			}

			// The trail visual is added only every fourth tick of age.
			if (this.age % 4 == 0) {
				visuals.add(new HellfireVfxPayload.Flame(3, owner.getId(), living.getId(),
						this.position.x, this.position.y, this.position.z, next.x, next.y, next.z, 0.22f, 6,
						this.tier));
			}
			this.position = next;
			return false;
		}
	}

	public static void init() {
		if (initialized) return;
		initialized = true;
		// Remember that the player has visited the Nether.
		PlayerEvent.CHANGE_DIMENSION.register((player, oldLevel, newLevel) -> {
			if (newLevel.equals(Level.NETHER))
				player.getPersistentData().putBoolean("HellfireVisitedNether", true);
		});
		// Truth adds bonus mastery only while mastery is being gained.
		SkillEvents.SKILL_MASTERY.register((instance, entity, points) -> {
			// The bonus applies only when the new mastery exceeds the current value, and it is
			// clamped to the maximum mastery.
			if (points.get() > instance.getMastery())
				points.set(Math.min(instance.getMaxMastery(), points.get() + truth(entity)));
			return EventResult.pass();
		});
		// Truth also adds to skill learning points.
		TensuraSkillEvents.SKILL_LEARNING.register((instance, entity, type, id, points) -> {
			points.set(points.get() + truth(entity));
			return EventResult.pass();
		});
		// Sealed skills cannot be activated, ticked or toggled.
		SkillEvents.ACTIVATE_SKILL.register((instance, entity, held, release) -> sealed(instance.get(), entity)
				? EventResult.interruptFalse() : EventResult.pass());
		SkillEvents.SKILL_PRE_TICK.register((instance, entity) -> sealed(instance, entity)
				? EventResult.interruptFalse() : EventResult.pass());
		SkillEvents.TOGGLE_SKILL.register((instance, entity) -> sealed(instance.get(), entity)
				? EventResult.interruptFalse() : EventResult.pass());
	}

	/** The highest unsealed Hellfire form the entity has learned, or null. */
	public static ManasSkillInstance best(LivingEntity entity) {
		// Checks from highest form to lowest, so King of Injustice wins over Vanir and Vanir over
		// Hellfire. A sealed higher form falls through to the next one.
		for (ManasSkill s : new ManasSkill[]{AllSkills.VANITAS_KING_OF_INJUSTICE.get(),
				AllSkills.VANIR_LORD_OF_HELLFIRE.get(), AllSkills.HELLFIRE.get()}) {
			ManasSkillInstance instance = SkillUtils.getSkillOrNull(entity, s);
			if (instance != null && instance.getMastery() >= 0 && !sealed(instance, entity)) return instance;
		}
		return null;
	}

	/** Truth bonus of the best Hellfire form; the configured value 2 << tier maps to 3 * (tier + 1). */
	public static int truth(LivingEntity entity) {
		ManasSkillInstance instance = best(entity);
		if (!(instance != null && instance.getSkill() instanceof HellfireLineSkill skill)) return 0;
		int configured = MoreSkillsConfigs.GRAND.hellfireLine.tier(skill.tier()).truth.get();
		// For example, at tier 1 a configured 4 gives 6, while any other configured value is used
		// as is.
		return configured == 2 << skill.tier() ? 3 * (skill.tier() + 1) : configured;
	}

	public static boolean sealed(ManasSkillInstance instance, LivingEntity entity) {
		// Only UNIQUE and ULTIMATE skills are affected. A missing HellfireSealUntil reads as 0, so
		// the entity counts as unsealed.
		if (!(instance.getSkill() instanceof Skill skill)) return false;
		if (skill.getType() != Skill.SkillType.UNIQUE && skill.getType() != Skill.SkillType.ULTIMATE)
			return false;
		return entity.getPersistentData().getLong("HellfireSealUntil") > entity.level().getGameTime();
	}

	/** Schedules the next sentry pulse for the best form, or clears it. */
	public static void watch(LivingEntity entity, ManasSkillInstance source) {
		// Only the best form schedules pulses, so calls for lower forms are ignored.
		if (best(entity) != source) return;
		long now = entity.level().getGameTime();
		CompoundTag tag = source.getOrCreateTag();
		long at = tag.getBoolean("Sentry") && source.getSkill() instanceof HellfireLineSkill skill
				&& skill.tier() > 0
				? Math.max(now, tag.getLong("SentryNextAt")) : Long.MAX_VALUE;
		if (at == Long.MAX_VALUE) entity.getPersistentData().remove("HellfirePulseAt");
		else entity.getPersistentData().putLong("HellfirePulseAt", at);
	}

	public static void tick(LivingEntity entity) {
		if (entity.level().isClientSide) return;
		if (entity instanceof ServerPlayer player) HellfireIdle.tick(player);
		long now = entity.level().getGameTime();
		CompoundTag data = entity.getPersistentData();
		// A held cast ends when the owner dies, stops refreshing it, or leaves its dimension.
		if (data.contains("HellfireHeldAt") && (!entity.isAlive()
				|| now > data.getLong("HellfireHeldAt") + 2
				|| !entity.level().dimension().toString().equals(data.getString("HellfireHeldDimension")))) {
			for (ManasSkillInstance saved : SkillAPI.getSkillsFrom(entity).getLearnedSkills())
				if (saved.getSkill() instanceof HellfireLineSkill hellfire) hellfire.cancelHeld(saved, entity);
			endDomainBurden(entity);
			data.remove("HellfireHeldAt");
			data.remove("HellfireHeldDimension");
		}
		// A dead entity loses its shots and timed Hellfire state, and the rest of the tick is
		// skipped.
		if (!entity.isAlive()) {
			SHOTS.remove(entity);
			data.remove("HellfireConsumeUses");
			data.remove("HellfireSealUntil");
			data.remove("HellfireSlowFallUntil");
			data.remove("HellfirePulseAt");
			return;
		}
		List<Shot> shots = SHOTS.get(entity);
		if (shots != null) {
			ArrayList<HellfireVfxPayload.Flame> visuals = new ArrayList<>();
			ManasSkillInstance source = best(entity);
			// Shots end when their form is no longer the best, sentry mode is off, or the shot finishes.
			shots.removeIf(shot -> source != shot.instance
					|| !shot.instance.getOrCreateTag().getBoolean("Sentry") || shot.advance(entity, visuals));
			// At most 24 visuals are sent per tick.
			if (!visuals.isEmpty())
				HellfireVfxPayload.send((ServerLevel) entity.level(), entity.position(),
						visuals.subList(0, Math.min(24, visuals.size())));
			if (shots.isEmpty()) SHOTS.remove(entity);
		}
		if (data.contains("HellfirePulseAt") && now >= data.getLong("HellfirePulseAt")) {
			ManasSkillInstance best = best(entity);
			// If no usable form remains, the schedule is dropped instead of retried.
			if (best != null && best.canInteractSkill(entity)
					&& best.getSkill() instanceof HellfireLineSkill hellfire) {
				// A vetoed pulse retries a second later.
				if (!SkillEvents.SKILL_PRE_TICK.invoker().tick(best, entity).isFalse())
					hellfire.pulse(best, entity);
				else data.putLong("HellfirePulseAt", now + 20L);
			} else data.remove("HellfirePulseAt");
		}
		if (data.getLong("HellfireSlowFallUntil") > now) {
			entity.fallDistance = 0; // no fall damage while slow-falling
			Vec3 motion = entity.getDeltaMovement();
			// Only a downward speed faster than 0.08 per tick is clamped; upward motion is
			// untouched.
			if (motion.y < -0.08) entity.setDeltaMovement(motion.x, -0.08, motion.z);
		} else if (data.contains("HellfireSlowFallUntil")) data.remove("HellfireSlowFallUntil");
		if (data.contains("HellfireSealUntil")) {
			if (data.getLong("HellfireSealUntil") <= now) data.remove("HellfireSealUntil");
			else if (entity.tickCount % 20 == 0)
				for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
					if (sealed(skill, entity) && skill.getSkill() instanceof HellfireLineSkill hellfire) {
						hellfire.stopAutomatic(skill, entity);
						hellfire.cancelHeld(skill, entity);
					}
					if (sealed(skill, entity) && skill.isToggled()) {
						skill.setToggled(false);
						skill.onToggleOff(entity);
						skill.markDirty();
					}
				}
		}
		// Every 80 ticks a mastered form is promoted: Hellfire to Vanir, Vanir to King of Injustice.
		if (entity instanceof ServerPlayer player && entity.tickCount % 80 == 0) {
			if (player.level().dimension().equals(Level.NETHER))
				player.getPersistentData().putBoolean("HellfireVisitedNether", true);
			ManasSkillInstance current = best(player);
			if (current != null && !current.isTemporarySkill() && current.isMastered(player)
					&& current.getSkill() instanceof HellfireLineSkill hellfire && hellfire.tier() < 2) {
				HellfireLineSkill upgrade = hellfire.tier() == 0
						? (HellfireLineSkill) AllSkills.VANIR_LORD_OF_HELLFIRE.get()
						: (HellfireLineSkill) AllSkills.VANITAS_KING_OF_INJUSTICE.get();
				// The current form is forgotten only after the upgrade is learned, so a failed
				// learn keeps it.
				if (upgrade.checkAcquiringRequirement(player, 0) && SkillHelper.learnSkill(player, upgrade))
					SkillAPI.getSkillsFrom(player).forgetSkill(current.getSkill());
			}
		}
	}

	/**
	 * Keeps a copy of a weaker Burden that was present before, plus the tick the domain began, so
	 * its remaining time can be worked out later.
	 */
	private record DomainBurden(MobEffectInstance previous, int started) {}

	private static final Map<LivingEntity, DomainBurden> BURDENS = new WeakHashMap<>();

	/** Applies Burden IV for the domain, saving any weaker Burden to restore afterwards. */
	public static void beginDomainBurden(LivingEntity entity) {
		// Ends any earlier domain first, so a repeated begin restores the original effect rather
		// than the domain's own.
		endDomainBurden(entity);
		MobEffectInstance previous = entity.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN));
		// A Burden of amplifier 4 or higher is left alone with nothing recorded, so
		// endDomainBurden does nothing for it.
		if (previous != null && previous.getAmplifier() >= 4) return;
		BURDENS.put(entity, new DomainBurden(previous == null ? null : new MobEffectInstance(previous), entity.tickCount));
		refreshDomainBurden(entity);
	}

	public static void refreshDomainBurden(LivingEntity entity) {
		if (BURDENS.containsKey(entity))
			entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN),
					100, 4, false, false, true));
	}

	public static void endDomainBurden(LivingEntity entity) {
		DomainBurden owned = BURDENS.remove(entity);
		if (owned == null) return;
		var burden = TensuraMobEffects.getReference(TensuraMobEffects.BURDEN);
		MobEffectInstance current = entity.getEffect(burden);
		// Removes Burden only when it matches what refresh applies: amplifier 4 with no more than
		// 100 ticks left.
		if (current != null && current.getAmplifier() == 4 && current.getDuration() <= 100)
			entity.removeEffect(burden);
		MobEffectInstance hidden = owned.previous();
		if (hidden == null || !entity.isAlive()) return;
		int duration = hidden.getDuration() == -1 ? -1
				: Math.max(0, hidden.getDuration() - Math.max(0, entity.tickCount - owned.started()));
		if (duration == -1 || duration > 0)
			entity.addEffect(new MobEffectInstance(burden, duration,
					hidden.getAmplifier(), hidden.isAmbient(), hidden.isVisible(), hidden.showIcon()));
	}
}
