package com.github.prinevo.moreskills.handler.Istaroth;

import com.github.prinevo.moreskills.ability.skill.shades.IstarothSkill;
import com.github.prinevo.moreskills.registry.effect.ModMobEffects;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Istaroth's pressed time abilities. Each one acts at once and, where the ability plays out over
 * time (verdicts, stasis, loops, repeats, exile), leaves a pending entry that tick() resolves.
 * Costs and cooldowns are set by IstarothSkill; this class only performs the abilities.
 */
public final class IstarothActions {
	private static final List<Pending> PENDING = new ArrayList<>();
	/** Where and how healthy a target was when an Istaroth owner last hit it, for Rewind. */
	private static final Map<UUID, HitRecord> LAST_HITS = new HashMap<>();
	/** Game time each level was last processed, so several owners in one level tick it once. */
	private static final Map<Level, Long> LAST_TICK = new WeakHashMap<>();
	private static boolean initialized;

	private static final double TARGET_RANGE = 24.0;
	private static final double TARGET_RANGE_MASTERED = 32.0;
	private static final double TIME_SKIP_DISTANCE = 12.0;
	private static final double TIME_SKIP_DISTANCE_MASTERED = 18.0;
	private static final double MOMENTUM_RADIUS = 10.0;
	private static final double ETERNAL_MOMENT_RADIUS = 8.0;
	/** Hit records older than this are too far in the past to rewind to. */
	private static final long HIT_RECORD_TICKS = 600L;

	private IstarothActions() {
	}

	public static void init() {
		if (initialized) {
			return;
		}
		initialized = true;
	}

	// ── Ticking ─────────────────────────────────────────────────────────────

	/**
	 * Resolves the pending entries of this level that are due. Called from every owner's tick,
	 * so a level is processed at most once per game tick.
	 */
	public static void tick(Level level) {
		if (!(level instanceof ServerLevel serverLevel)) {
			return;
		}
		long now = level.getGameTime();
		Long last = LAST_TICK.put(level, now);
		if (last != null && last == now) {
			return;
		}
		Iterator<Pending> it = PENDING.iterator();
		List<Pending> due = new ArrayList<>();
		while (it.hasNext()) {
			Pending pending = it.next();
			if (pending.level != level) {
				// Entries left from a server that has since stopped can never resolve.
				if (pending.level.getServer() != serverLevel.getServer()) {
					it.remove();
				}
				continue;
			}
			LivingEntity owner = living(serverLevel, pending.owner);
			LivingEntity target = living(serverLevel, pending.target);
			if (owner == null || target == null) {
				it.remove();
				continue;
			}
			if (pending.kind == Kind.EXILE && (now - pending.start) % 20L == 0L) {
				IstarothFx.fxBanishmentHold(owner, target, pending.mastered);
			}
			if (now >= pending.due) {
				it.remove();
				due.add(pending);
			}
		}
		// Resolved after the sweep, since resolving a loop step schedules its next step.
		for (Pending pending : due) {
			resolve(serverLevel, pending, now);
		}
		LAST_HITS.values().removeIf(record -> now - record.time > HIT_RECORD_TICKS);
	}

	private static void resolve(ServerLevel level, Pending pending, long now) {
		LivingEntity owner = living(level, pending.owner);
		LivingEntity target = living(level, pending.target);
		if (owner == null || target == null) {
			return;
		}
		switch (pending.kind) {
			case VERDICT -> {
				float debt = IstarothCommon.consumeDebt(target, owner.getUUID());
				float damage = pending.amount + debt * (pending.mastered ? 2.0F : 1.5F);
				hurt(owner, target, damage);
				if (pending.mastered) {
					addEffect(owner, target, ModMobEffects.TIMELINE_VERDICT, 60, 0);
				}
				IstarothFx.fxVerdictDetonate(owner, target);
			}
			case STASIS -> {
				target.removeEffect(ModMobEffects.getReference(ModMobEffects.OBJECT_PERMANENCE));
				float debt = IstarothCommon.consumeDebt(target, owner.getUUID());
				if (debt > 0.0F) {
					hurt(owner, target, debt);
				}
				IstarothFx.fxStasisRelease(owner, target);
			}
			case LOOP -> {
				// Every snap puts the target back where the loop began.
				Vec3 from = target.position();
				target.teleportTo(pending.pos.x, pending.pos.y, pending.pos.z);
				target.setDeltaMovement(Vec3.ZERO);
				target.hurtMarked = true;
				IstarothFx.afterimage(target, from);
				IstarothFx.fxLoopTarget(owner, target);
				if (pending.count > 1) {
					PENDING.add(new Pending(Kind.LOOP, level, owner.getUUID(), target.getUUID(), now, now + 100L,
							pending.pos, 0.0F, pending.count - 1, pending.mastered));
				}
			}
			case ECHO -> {
				hurt(owner, target, pending.amount);
				IstarothFx.fxCondemnedRepeat(owner, target);
			}
			case EXILE -> {
				target.removeEffect(ModMobEffects.getReference(ModMobEffects.FUTURE_EXILE));
				float debt = IstarothCommon.consumeDebt(target, owner.getUUID());
				hurt(owner, target, pending.amount + debt);
				IstarothFx.fxBanishmentReturn(owner, target, pending.mastered);
			}
		}
	}

	public static boolean hasActiveState(LivingEntity entity) {
		UUID id = entity.getUUID();
		for (Pending pending : PENDING) {
			if (pending.owner.equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops everything the owner still has pending; targets keep the effects already applied.
	 */
	public static void clearOwner(LivingEntity entity) {
		UUID id = entity.getUUID();
		PENDING.removeIf(pending -> pending.owner.equals(id));
		LAST_HITS.values().removeIf(record -> record.owner.equals(id));
	}

	/**
	 * Records the hit for Rewind and echoes it when the target is condemned to repeat.
	 */
	public static void onIstarothHitTarget(LivingEntity owner, LivingEntity target, float damage) {
		if (!(owner.level() instanceof ServerLevel level) || damage <= 0.0F) {
			return;
		}
		long now = level.getGameTime();
		HitRecord previous = LAST_HITS.get(target.getUUID());
		// The first hit of a fight is the moment Rewind returns to, so it is kept while it is recent.
		if (previous == null || !previous.owner.equals(owner.getUUID()) || now - previous.time > HIT_RECORD_TICKS) {
			LAST_HITS.put(target.getUUID(), new HitRecord(owner.getUUID(), target.position(), target.getHealth() + damage, now));
		}
		MobEffectInstance condemned = target.getEffect(ModMobEffects.getReference(ModMobEffects.CONDEMNED_REPEAT));
		if (condemned != null) {
			float share = condemned.getAmplifier() > 0 ? 0.5F : 0.35F;
			PENDING.add(new Pending(Kind.ECHO, level, owner.getUUID(), target.getUUID(), now, now + 10L,
					target.position(), damage * share, 1, condemned.getAmplifier() > 0));
		}
	}

	// ── Chronicle ───────────────────────────────────────────────────────────

	/**
	 * Reads the time around the owner: reports the temporal debt of nearby enemies and raises a
	 * Temporal Screen that turns part of each hit aside.
	 */
	public static void chronicle(ManasSkillInstance instance, LivingEntity entity) {
		boolean mastered = instance.isMastered(entity);
		int indebted = 0;
		float total = 0.0F;
		for (LivingEntity other : IstarothCommon.nearbyLiving(entity, 24.0)) {
			if (IstarothCommon.validEnemy(entity, other) && IstarothCommon.hasDebt(other)) {
				indebted++;
				total += IstarothCommon.getDebt(other);
			}
		}
		entity.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.TEMPORAL_SCREEN), mastered ? 300 : 200, 0, false, false, true));
		entity.sendSystemMessage(Component.literal("Chronicle: " + indebted + " indebted, "
				+ String.format("%.1f", total) + " seconds owed.").withStyle(ChatFormatting.GRAY));
		IstarothFx.fxChronicle(entity);
	}

	// ── Time Skip / Momentum Theft ──────────────────────────────────────────

	/**
	 * Skips the seconds between here and a point ahead: the owner arrives there at once and every
	 * enemy in between is struck and left stuttering.
	 */
	public static void timeSkip(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
		boolean mastered = instance.isMastered(entity);
		Vec3 start = entity.position();
		Vec3 desired = start.add(entity.getLookAngle().normalize().scale(mastered ? TIME_SKIP_DISTANCE_MASTERED : TIME_SKIP_DISTANCE));
		Vec3 end = IstarothCommon.findSafeTeleport(entity.level(), entity, start, desired);
		entity.teleportTo(end.x, end.y, end.z);
		entity.resetFallDistance();
		float damage = mastered ? 45.0F : 30.0F;
		for (LivingEntity other : IstarothCommon.nearbyLiving(entity, start.distanceTo(end) + 2.0)) {
			if (!IstarothCommon.validEnemy(entity, other) || distanceToSegment(other.position(), start, end) > 2.0) {
				continue;
			}
			hurt(entity, other, damage);
			addEffect(entity, other, ModMobEffects.TEMPORAL_STUTTER, 60, mastered ? 1 : 0);
			IstarothFx.fxTimeSkipHit(entity, other);
		}
		IstarothFx.fxTimeSkip(entity, start, end);
	}

	/**
	 * Steals the momentum of everything moving near the owner: enemies stop and stutter, and
	 * projectiles hang still in the air.
	 */
	public static void momentumTheft(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
		boolean mastered = instance.isMastered(entity);
		double radius = mastered ? MOMENTUM_RADIUS * 1.5 : MOMENTUM_RADIUS;
		for (LivingEntity other : IstarothCommon.nearbyLiving(entity, radius)) {
			if (!IstarothCommon.validEnemy(entity, other)) {
				continue;
			}
			other.setDeltaMovement(Vec3.ZERO);
			other.hurtMarked = true;
			addEffect(entity, other, ModMobEffects.TEMPORAL_STUTTER, mastered ? 100 : 60, 1);
			IstarothFx.fxMomentumTheftTarget(entity, other);
		}
		for (Projectile projectile : entity.level().getEntitiesOfClass(Projectile.class, entity.getBoundingBox().inflate(radius),
				p -> p.getOwner() != entity)) {
			IstarothPassives.freezeProjectileHard(projectile, entity, mastered ? 100 : 60, false);
			IstarothFx.fxMomentumTheftTarget(entity, projectile);
		}
		IstarothFx.fxMomentumTheft(entity, radius);
	}

	// ── Duration ────────────────────────────────────────────────────────────

	/**
	 * Borrows seconds from the target: its good effects run out faster and its regeneration is
	 * slowed, while the owner's own effects last longer and its cooldowns shorten.
	 */
	public static void borrowedSeconds(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
		boolean mastered = instance.isMastered(entity);
		LivingEntity target = target(instance, entity);
		if (target == null) {
			fail(entity);
			return;
		}
		int seconds = mastered ? 300 : 200;
		IstarothCommon.decayBeneficialEffects(target, seconds);
		addEffect(entity, target, ModMobEffects.BORROWED_SECONDS, seconds, mastered ? 1 : 0);
		IstarothCommon.extendBeneficialEffects(entity, seconds / 2);
		IstarothCommon.reduceCooldowns(instance, mastered ? 60 : 40);
		IstarothFx.fxBorrowedSeconds(entity);
		IstarothFx.fxBorrowedSecondsTarget(entity, target);
	}

	/**
	 * Stretches the present for the owner and nearby allies: faster movement, attacks and chants,
	 * and longer-lasting good effects.
	 */
	public static void eternalMoment(ManasSkillInstance instance, LivingEntity entity) {
		boolean mastered = instance.isMastered(entity);
		int duration = mastered ? 300 : 200;
		entity.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.ETERNAL_MOMENT), duration, mastered ? 1 : 0, false, false, true));
		IstarothCommon.extendBeneficialEffects(entity, duration / 2);
		for (LivingEntity other : IstarothCommon.nearbyLiving(entity, ETERNAL_MOMENT_RADIUS)) {
			if (other.isAlliedTo(entity)) {
				other.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.ETERNAL_MOMENT), duration / 2, 0, false, false, true), entity);
				IstarothFx.fxEternalMomentTarget(entity, other);
			}
		}
		IstarothFx.fxEternalMoment(entity);
	}

	// ── Stasis ──────────────────────────────────────────────────────────────

	/**
	 * Fixes the target in place as an unchanging object; when the stasis ends its temporal debt
	 * falls due. Stronger targets (by EP) are held for a shorter time.
	 */
	public static void objectPermanence(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
		boolean mastered = instance.isMastered(entity);
		LivingEntity target = target(instance, entity);
		if (target == null) {
			fail(entity);
			return;
		}
		double resistance = IstarothCommon.resistanceFactor(target, entity);
		int duration = (int) Math.max(20, (mastered ? 100 : 60) * (1.0 - resistance * 0.5));
		target.setDeltaMovement(Vec3.ZERO);
		target.hurtMarked = true;
		addEffect(entity, target, ModMobEffects.OBJECT_PERMANENCE, duration, 0);
		schedule(Kind.STASIS, entity, target, duration, 0.0F, 1, mastered);
		IstarothFx.fxObjectPermanence(entity, target);
	}

	// ── Rewind ──────────────────────────────────────────────────────────────

	/**
	 * Turns the target back to the moment the owner first struck it in this fight: back to that
	 * place, and any health it has regained since is taken away again.
	 */
	public static void rewindTarget(ManasSkillInstance instance, LivingEntity entity) {
		LivingEntity target = target(instance, entity);
		HitRecord record = target == null ? null : LAST_HITS.get(target.getUUID());
		if (target == null || record == null || !record.owner.equals(entity.getUUID())) {
			entity.sendSystemMessage(Component.literal("No moment of that target is recorded.").withStyle(ChatFormatting.RED));
			return;
		}
		Vec3 old = target.position();
		target.teleportTo(record.pos.x, record.pos.y, record.pos.z);
		target.setDeltaMovement(Vec3.ZERO);
		target.hurtMarked = true;
		// Only healing is undone; damage taken since stays.
		if (target.getHealth() > record.health) {
			target.setHealth(Math.max(1.0F, record.health));
		}
		LAST_HITS.remove(target.getUUID());
		IstarothFx.fxRewind(entity, target, old);
	}

	// ── Causality ───────────────────────────────────────────────────────────

	/**
	 * Passes a verdict that falls later: after a delay the target takes a blow grown by its
	 * temporal debt, which is then settled.
	 */
	public static void delayedVerdict(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
		boolean mastered = instance.isMastered(entity);
		LivingEntity target = target(instance, entity);
		if (target == null) {
			fail(entity);
			return;
		}
		int delay = mastered ? 80 : 100;
		addEffect(entity, target, ModMobEffects.DELAYED_VERDICT, delay + 20, 0);
		schedule(Kind.VERDICT, entity, target, delay, mastered ? 40.0F : 25.0F, 1, mastered);
		IstarothFx.fxDelayedVerdict(entity, target);
	}

	/**
	 * The effect comes before its cause: the target is struck now by a blow it has not yet
	 * received, and its future dodges are rejected for a while.
	 */
	public static void effectBeforeCause(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
		boolean mastered = instance.isMastered(entity);
		LivingEntity target = target(instance, entity);
		if (target == null) {
			fail(entity);
			return;
		}
		IstarothFx.fxEffectBeforeCause(entity, target);
		float damage = (mastered ? 30.0F : 20.0F) + IstarothCommon.getDebt(target) * 0.5F;
		hurt(entity, target, damage);
		addEffect(entity, target, ModMobEffects.FUTURE_REJECTION, mastered ? 160 : 100, 0);
		IstarothFx.fxEffectBeforeCauseTarget(entity, target);
	}

	// ── Loop ────────────────────────────────────────────────────────────────

	/**
	 * Closes the target in a twenty-second loop: every five seconds it is snapped back to where
	 * the loop began.
	 */
	public static void twentySecondLoop(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
		boolean mastered = instance.isMastered(entity);
		LivingEntity target = target(instance, entity);
		if (target == null) {
			fail(entity);
			return;
		}
		addEffect(entity, target, ModMobEffects.CAUSALITY_LOOP, 400, mastered ? 1 : 0);
		// Four snaps, at 5, 10, 15 and 20 seconds.
		schedule(Kind.LOOP, entity, target, 100, 0.0F, 4, mastered);
		IstarothFx.fxLoop(entity);
		IstarothFx.fxLoopTarget(entity, target);
	}

	/**
	 * Condemns the target to repeat every blow: while condemned, each Istaroth hit on it lands a
	 * second time a moment later.
	 */
	public static void condemnedRepeat(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
		boolean mastered = instance.isMastered(entity);
		LivingEntity target = target(instance, entity);
		if (target == null) {
			fail(entity);
			return;
		}
		addEffect(entity, target, ModMobEffects.CONDEMNED_REPEAT, mastered ? 300 : 200, mastered ? 1 : 0);
		IstarothFx.fxCondemnedRepeat(entity, target);
	}

	// ── Banishment ──────────────────────────────────────────────────────────

	/**
	 * Exiles the target into the future: it is held outside time, then returns and pays its debt.
	 * A target with at least the owner's EP may resist, which only leaves it stuttering.
	 */
	public static void futureExile(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
		boolean mastered = instance.isMastered(entity);
		LivingEntity target = target(instance, entity);
		if (target == null) {
			fail(entity);
			return;
		}
		double resistance = IstarothCommon.resistanceFactor(target, entity);
		if (!mastered && resistance >= 1.0 && entity.getRandom().nextFloat() < 0.5F) {
			addEffect(entity, target, ModMobEffects.TEMPORAL_STUTTER, 60, 1);
			IstarothFx.fxFutureExileResisted(entity, target);
			return;
		}
		int duration = mastered ? 160 : 100;
		target.setDeltaMovement(Vec3.ZERO);
		target.hurtMarked = true;
		addEffect(entity, target, ModMobEffects.FUTURE_EXILE, duration, 0);
		schedule(Kind.EXILE, entity, target, duration, mastered ? 40.0F : 20.0F, 1, mastered);
		IstarothFx.fxFutureExile(entity, target);
	}

	/**
	 * Buries the target in the past: its attacks and chants slow to a crawl, events fall silent
	 * around it, and its afflictions last longer.
	 */
	public static void pastBurial(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
		boolean mastered = instance.isMastered(entity);
		LivingEntity target = target(instance, entity);
		if (target == null) {
			fail(entity);
			return;
		}
		int duration = mastered ? 300 : 200;
		addEffect(entity, target, ModMobEffects.PAST_BURIAL, duration, mastered ? 1 : 0);
		addEffect(entity, target, ModMobEffects.EVENT_SILENCE, duration / 2, 0);
		IstarothCommon.extendHarmfulEffects(target, duration / 2);
		IstarothFx.fxPastBurial(entity, target);
	}

	// ── Helpers ─────────────────────────────────────────────────────────────

	private static LivingEntity target(ManasSkillInstance instance, LivingEntity entity) {
		double range = instance.isMastered(entity) ? TARGET_RANGE_MASTERED : TARGET_RANGE;
		LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, range, false);
		return target != null && IstarothCommon.validEnemy(entity, target) ? target : null;
	}

	private static void schedule(Kind kind, LivingEntity owner, LivingEntity target, int delay, float amount, int count, boolean mastered) {
		long now = owner.level().getGameTime();
		PENDING.add(new Pending(kind, owner.level(), owner.getUUID(), target.getUUID(), now, now + delay, target.position(), amount, count, mastered));
	}

	private static void hurt(LivingEntity owner, LivingEntity target, float damage) {
		if (damage <= 0.0F || !target.isAlive()) {
			return;
		}
		target.invulnerableTime = 0;
		target.hurt(IstarothCommon.damageSource(owner), damage);
	}

	private static void addEffect(LivingEntity owner, LivingEntity target, Holder<MobEffect> effect, int duration, int amplifier) {
		target.addEffect(new MobEffectInstance(effect, duration, amplifier, false, false, true), owner);
	}

	private static void addEffect(LivingEntity owner, LivingEntity target, RegistrySupplier<MobEffect> effect, int duration, int amplifier) {
		addEffect(owner, target, ModMobEffects.getReference(effect), duration, amplifier);
	}

	private static LivingEntity living(ServerLevel level, UUID id) {
		Entity entity = level.getEntity(id);
		return entity instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	private static double distanceToSegment(Vec3 point, Vec3 start, Vec3 end) {
		Vec3 segment = end.subtract(start);
		double lengthSqr = segment.lengthSqr();
		if (lengthSqr < 1.0E-9) {
			return point.distanceTo(start);
		}
		double t = Math.max(0.0, Math.min(1.0, point.subtract(start).dot(segment) / lengthSqr));
		return point.distanceTo(start.add(segment.scale(t)));
	}

	private static void fail(LivingEntity entity) {
		entity.sendSystemMessage(Component.literal("No target in sight.").withStyle(ChatFormatting.RED));
	}

	private enum Kind {
		VERDICT, STASIS, LOOP, ECHO, EXILE
	}

	private static final class Pending {
		private final Kind kind;
		private final Level level;
		private final UUID owner;
		private final UUID target;
		private final long start;
		private final long due;
		private final Vec3 pos;
		private final float amount;
		private final int count;
		private final boolean mastered;

		private Pending(Kind kind, Level level, UUID owner, UUID target, long start, long due, Vec3 pos, float amount, int count, boolean mastered) {
			this.kind = kind;
			this.level = level;
			this.owner = owner;
			this.target = target;
			this.start = start;
			this.due = due;
			this.pos = pos;
			this.amount = amount;
			this.count = count;
			this.mastered = mastered;
		}
	}

	private record HitRecord(UUID owner, Vec3 pos, float health, long time) {
	}
}
