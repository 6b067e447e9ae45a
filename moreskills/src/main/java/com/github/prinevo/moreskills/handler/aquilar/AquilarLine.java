/*
 * Runs a skill family on the server: a two-entity territory that records a fight and replays it in
 * a loop, seals that pin a target, held charges that end in a throw, a seal or a delayed area
 * attack, and a one-time revival of the holder. All state sits in static maps and lists keyed by
 * entity UUID. Skill code fills them through the public entry points, and tick() drains them once
 * per server tick. Listeners added once by init() cancel damage, healing, attacks and interactions
 * for locked entities, record melee, mob hits and projectile launches while a territory records,
 * and absorb deaths. During playback the replaying flag and replayTerritory name the running
 * territory, and generation counters discard charges, attacks, echoes and projectiles left over
 * from an earlier loop.
 */
package com.github.prinevo.moreskills.handler.aquilar;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.ronova.RonovaDeathHandler;
import com.github.prinevo.moreskills.net.msg.AquilarVfxPayload;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.NetworkUtils;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.LoggerFactory;

public final class AquilarLine {
	/**
	 * Keyed by owner UUID, so an owner holds at most one territory. Insertion order fixes the
	 * order in which tick() and stop() visit territories.
	 */
	private static final Map<UUID, Territory> TERRITORIES = new LinkedHashMap<>();
	/**
	 * Maps both the owner and the opponent to their shared territory. territory() refuses anyone
	 * already listed here, so an entity belongs to at most one territory at a time.
	 */
	private static final Map<UUID, Territory> PARTICIPANTS = new HashMap<>();
	/**
	 * Keyed by the sealed target's UUID. Insertion order makes the first entry with a given owner
	 * that owner's oldest seal, which seal() relies on when it evicts seals over the limit.
	 */
	private static final Map<UUID, Seal> SEALS = new LinkedHashMap<>();
	/**
	 * At most one pending charge per owner UUID. Entries are removed only through cancelCharge,
	 * which also clears the charge visuals.
	 */
	private static final Map<UUID, Charge> CHARGES = new HashMap<>();
	private static final Map<UUID, Revival> REVIVALS = new HashMap<>();
	/**
	 * Incremented once per Attack so each attack's visual effect carries its own key, and its
	 * cancel message can remove it.
	 */
	private static int nextAttackKey;
	private static final List<Attack> ATTACKS = new ArrayList<>();
	private static final List<Echo> ECHOES = new ArrayList<>();
	/**
	 * Marks projectiles spawned during a replay, together with that replay's generation. Weak keys
	 * let projectiles that are no longer referenced drop out without explicit removal.
	 */
	private static final Map<Projectile, ReplayPermit> REPLAY_PROJECTILES = new WeakHashMap<>();
	private static boolean initialized;
	/**
	 * True while recorded input, replayed attacks or echoes run for replayTerritory. While it is
	 * set, mastery and recording are skipped, and blockedDamage lets that territory's damage
	 * through.
	 */
	private static boolean replaying;
	private static Territory replayTerritory;
	/**
	 * Set by moved() around teleports made here, so constrain() and join() do not treat those
	 * moves as escapes or as new entities.
	 */
	private static boolean internalMove;
	private static boolean echoing;
	/**
	 * Nesting depth of beginSkill/endSkill. While it is above zero, join() does not record
	 * projectile launches.
	 */
	private static int skilling;

	private AquilarLine() {}

	public static MoreSkillsConfigs.AquilarConfig config() {
		return MoreSkillsConfigs.GRAND.aquilar;
	}

	/**
	 * The initialized flag makes repeated calls harmless, so each listener and payload handler is
	 * registered only once.
	 */
	public static void init() {
		if (initialized) return;
		initialized = true;
		NeoForge.EVENT_BUS.addListener(AquilarLine::tick);
		NeoForge.EVENT_BUS.addListener(AquilarLine::damage);
		// Registered at highest priority so a death absorbed by a seal, revival or territory is
		// cancelled before listeners at lower priority handle it.
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, AquilarLine::death);
		NeoForge.EVENT_BUS.addListener(AquilarLine::heal);
		NeoForge.EVENT_BUS.addListener(AquilarLine::join);
		NeoForge.EVENT_BUS.addListener(AquilarLine::attack);
		NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickBlock.class, AquilarLine::interact);
		NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickItem.class, AquilarLine::interact);
		NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.LeftClickBlock.class, AquilarLine::interact);
		NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.EntityInteract.class, AquilarLine::interact);
		NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.EntityInteractSpecific.class, AquilarLine::interact);
		NeoForge.EVENT_BUS.addListener(AquilarLine::logout);
		NeoForge.EVENT_BUS.addListener(AquilarLine::stop);
		NetworkUtils.registerC2SPayload(AquilarVfxPayload.Ready.TYPE, AquilarVfxPayload.Ready.STREAM_CODEC, AquilarVfxPayload.Ready::handle);
		// Adds the tier's learning bonus to the learning points of any holder who is not locked at
		// that moment.
		TensuraSkillEvents.SKILL_LEARNING.register((skill, entity, mode, magicule, points) -> {
			ManasSkillInstance own = best(entity);
			if (own != null && !locked(entity)) points.set(points.get() + values(own).learningBonus.get());
			return EventResult.pass();
		});
		// Applies the same rules as damage() to spiritual damage: seal, revival and playback
		// blocking, locked attackers, and the reduction while boosted. A hit that would drain all
		// remaining spiritual health then goes through preventDeath.
		TensuraEntityEvents.SPIRITUAL_HURT_EVENT.register((target, attacker, originalAttacker, resistance, amount, source) -> {
			if (blockedDamage(target, source.get(), amount.get())) return EventResult.interruptFalse();
			if (attacker instanceof LivingEntity living && locked(living)) if (projectileReplay(source.get()) == null) return EventResult.interruptFalse();
			if (boosted(target)) amount.set((float) (amount.get() * (1D - config().reviveDamageReduction.get())));
			double shp = TensuraStorages.getExistenceFrom(target).getSpiritualHealth();
			if (amount.get() >= shp && preventDeath(target)) return EventResult.interruptFalse();
			return EventResult.pass();
		});
	}

	/**
	 * Checks the Lord of Spacetime skill before the base skill, so a holder of both always gets
	 * the Lord instance. Instances with negative mastery are skipped, and the result is null
	 * whenever the line is disabled in config.
	 */
	public static ManasSkillInstance best(LivingEntity entity) {
		if (!config().enabled.get()) return null;
		for (ManasSkill skill : new ManasSkill[]{AllSkills.AQUILAR_LORD_OF_SPACETIME.get(), AllSkills.AQUILAR.get()}) {
			ManasSkillInstance instance = SkillUtils.getSkillOrNull(entity, skill);
			if (instance != null && instance.getMastery() >= 0D) return instance;
		}
		return null;
	}

	/**
	 * Casts to AquilarLineSkill, so callers must pass an instance of one of this line's skills,
	 * such as the result of best().
	 */
	public static MoreSkillsConfigs.AquilarTierConfig values(ManasSkillInstance instance) {
		return config().tier(((AquilarLineSkill) instance.getSkill()).tier());
	}

	public static int tier(ManasSkillInstance instance) {
		return ((AquilarLineSkill) instance.getSkill()).tier();
	}

	/**
	 * Checks both subordinate directions and the owner's neutral-target list, so the result can
	 * differ when the two arguments swap only through that neutral list.
	 */
	public static boolean allied(LivingEntity owner, LivingEntity target) {
		return owner == target || owner.isAlliedTo(target) || SubordinateHelper.isSubordinate(target, owner)
				|| SubordinateHelper.isSubordinate(owner, target) || TensuraStorages.getExistenceFrom(owner).isTargetNeutral(target.getUUID());
	}

	/**
	 * Compares a game-time stamp in persistent data with the current time. A missing key reads as
	 * 0, so an entity is never boosted until a revival writes the stamp.
	 */
	public static boolean boosted(LivingEntity owner) {
		return owner.getPersistentData().getLong("AquilarBoostUntil") > owner.level().getGameTime();
	}

	/**
	 * Multiplies the two factors. For example, a revive multiplier of 1.5 inside realm variant 1
	 * gives 1.5 × 1.25 = 1.875.
	 */
	public static double damageMultiplier(LivingEntity owner) {
		return (boosted(owner) ? config().reviveDamageMultiplier.get() : 1D) * (AquilarRealms.variant(owner) == 1 ? 1.25D : 1D);
	}

	/**
	 * Refuses NaN, infinite or negative costs. Holders with infinite materials pay nothing, and
	 * boosted holders have the cost scaled by the revive cost multiplier, so 100 at 0.5 costs 50.
	 * The 1e-6 slack absorbs rounding in the magicule value. The shortage message is throttled to
	 * once per 20 ticks by a persistent timestamp.
	 */
	public static boolean pay(LivingEntity owner, double amount) {
		if (!Double.isFinite(amount) || amount < 0D) return false;
		if (owner.hasInfiniteMaterials()) return true;
		if (boosted(owner)) amount *= config().reviveCostMultiplier.get();
		IExistence existence = TensuraStorages.getExistenceFrom(owner);
		if (existence.getMagicule() + 1.0E-6D < amount) {
			if (owner instanceof Player player && owner.level().getGameTime() >= owner.getPersistentData().getLong("AquilarNoMpNoticeAt")) {
				player.displayClientMessage(Component.translatable("tensuramoreskills.aquilar.not_enough_magicules"), true);
				owner.getPersistentData().putLong("AquilarNoMpNoticeAt", owner.level().getGameTime() + 20L);
			}
			return false;
		}
		existence.setMagicule(Math.max(0D, existence.getMagicule() - amount));
		existence.markDirty();
		return true;
	}

	/**
	 * Locked means sealed, reviving, shifting realms, or a participant in an aggressor territory
	 * that is playing back, unless that territory is the one currently replaying. This last
	 * exception lets recorded actions run for the replay itself.
	 */
	public static boolean locked(LivingEntity entity) {
		Territory territory = PARTICIPANTS.get(entity.getUUID());
		return SEALS.containsKey(entity.getUUID()) || REVIVALS.containsKey(entity.getUUID()) || AquilarRealms.shifting(entity)
				|| territory != null && territory.aggressor && territory.playing && territory != replayTerritory;
	}

	public static boolean repeatingOwner(LivingEntity entity) {
		Territory territory = TERRITORIES.get(entity.getUUID());
		return territory != null && territory.aggressor;
	}

	/**
	 * The owner of an aggressor territory stays free to use this line's own skills while locked,
	 * so it can still toggle or stop the territory. Every other skill is restricted.
	 */
	public static boolean restricts(LivingEntity entity, ManasSkillInstance instance) {
		return locked(entity) && (!repeatingOwner(entity) || !(instance.getSkill() instanceof AquilarLineSkill));
	}

	/**
	 * During an internal move, anything may leave. Otherwise, participants, sealed or reviving
	 * entities and realm-shifting entities are held in place.
	 */
	public static boolean mayLeave(Entity entity) {
		return internalMove || !PARTICIPANTS.containsKey(entity.getUUID()) && !SEALS.containsKey(entity.getUUID())
				&& !REVIVALS.containsKey(entity.getUUID()) && !AquilarRealms.shifting(entity);
	}
	public static boolean inTerritory(Entity entity) { return PARTICIPANTS.containsKey(entity.getUUID()); }

	public static boolean isInternalMove() { return internalMove; }

	/**
	 * Runs only on the server and returns the movement scaled down or replaced. Locked entities
	 * cannot move at all. A participant is clamped inside its own territory's bound. Every other
	 * entity is stopped at the shell of each territory in its level, whether it is inside and
	 * leaving or outside and entering, so it can neither cross in nor out.
	 */
	public static Vec3 constrain(Entity entity, Vec3 movement) {
		if (internalMove || entity.level().isClientSide) return movement;
		if (entity instanceof LivingEntity living && locked(living)) return Vec3.ZERO;
		if (TERRITORIES.isEmpty() || entity.getBoundingBox() == null) return movement;
		Vec3 point = entity.getBoundingBox().getCenter();
		Vec3 result = movement;
		Territory member = PARTICIPANTS.get(entity.getUUID());
		if (member != null && member.level == entity.level()) {
			Vec3 delta = point.subtract(member.center);
			double bound = territoryBound(entity);
			Vec3 end = delta.add(result);
			// If the entity already sits outside the bound, the returned movement pulls it back
			// onto the sphere, or keeps the endpoint if that lands inside.
			if (delta.lengthSqr() > bound * bound) return member.center.add(end.lengthSqr() > bound * bound ? end.normalize().scale(bound) : end).subtract(point);
			if (end.lengthSqr() <= bound * bound) return result;
			// Solves |delta + t·movement|² = bound² for the larger root, the point where the path
			// leaves the sphere. For example, bound 10, delta 8 along x and movement (4,0,0) give
			// a=16, b=64, c=−36, root 80, t=0.5, so the entity moves only 2 blocks.
			double quadA = result.lengthSqr();
			double quadB = 2D * delta.dot(result);
			double quadC = delta.lengthSqr() - bound * bound;
			double t = (-quadB + Math.sqrt(Math.max(0D, quadB * quadB - 4D * quadA * quadC))) / Math.max(1.0E-12D, 2D * quadA);
			return result.scale(Math.max(0D, Math.min(1D, t) - 1.0E-6D));
		}
		for (Territory territory : TERRITORIES.values()) {
			if (territory.level != entity.level()) continue;
			double radius = config().radius.get();
			Vec3 delta = point.subtract(territory.center);
			boolean inside = delta.lengthSqr() <= radius * radius;
			// The margin is half the larger bounding-box dimension, at least 0.25, so outsiders
			// stay that far out and insiders that far in from the radius.
			double margin = Math.max(0.25D, Math.max(entity.getBbWidth() * 0.5D, entity.getBbHeight() * 0.5D));
			double boundary = inside ? radius - margin : radius + margin;
			Vec3 end = delta.add(result);
			// Nothing to do when an insider's endpoint stays within the inner boundary, or when an
			// outsider is moving away from the center.
			if (inside && end.lengthSqr() <= boundary * boundary || !inside && delta.dot(result) >= 0D) continue;
			double quadA = result.lengthSqr();
			double quadB = 2D * delta.dot(result);
			double quadC = delta.lengthSqr() - boundary * boundary;
			double disc = quadB * quadB - 4D * quadA * quadC;
			// Skip movements that are nearly zero, and paths that never meet the boundary sphere.
			if (quadA < 1.0E-12D || disc < 0D) continue;
			// Inside, the larger root is the exit point. Outside, the smaller root is the entry
			// point.
			double t = (-quadB + (inside ? 1 : -1) * Math.sqrt(disc)) / (2D * quadA);
			if (t < 0D || t > 1D) {
				// An insider already in the margin band and moving outward has no valid crossing
				// ahead of it, so its movement is cancelled.
				if (inside && delta.lengthSqr() > boundary * boundary && delta.dot(result) > 0D) result = Vec3.ZERO;
				continue;
			}
			// Stops a hair short of the boundary so the next tick does not start on it. Later
			// territories can shrink the result further.
			result = result.scale(Math.max(0D, t - 1.0E-5D));
		}
		return result;
	}

	/**
	 * Subtracts an approximate half-extent of the box from the radius so the box stays within the
	 * sphere. A 0.6 × 1.8 entity in radius 16 gets 16 − √(0.18 + 0.81) − 0.02 ≈ 14.985. The floor
	 * is 0.1.
	 */
	private static double territoryBound(Entity entity) {
		double width = entity.getBbWidth();
		double height = entity.getBbHeight();
		return Math.max(0.1D, config().radius.get() - Math.sqrt(width * width * 0.5D + height * height * 0.25D) - 0.02D);
	}

	/**
	 * Saves and restores the previous flag instead of clearing it, so nested moves stay marked.
	 * The finally block resets the flag even if the teleport throws.
	 */
	public static void moved(Runnable action) {
		boolean previous = internalMove;
		internalMove = true;
		try {
			action.run();
		} finally {
			internalMove = previous;
		}
	}
	public static void beginSkill() { skilling++; }
	/**
	 * Clamped at zero so an unmatched end cannot make the counter negative.
	 */
	public static void endSkill() { skilling = Math.max(0, skilling - 1); }

	/**
	 * Ray-casts against block colliders first, then accepts only entities whose box, grown by
	 * 0.25, meets the ray closer than the block hit. The nearest such living, pickable entity
	 * wins, and null means nothing was hit.
	 */
	public static Entity target(LivingEntity owner, double range) {
		Vec3 eye = owner.getEyePosition();
		Vec3 end = eye.add(owner.getLookAngle().scale(range));
		BlockHitResult hit = owner.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
		double nearest = eye.distanceToSqr(hit.getLocation());
		Entity chosen = null;
		for (Entity entity : owner.level().getEntities(owner, owner.getBoundingBox().expandTowards(owner.getLookAngle().scale(range)).inflate(1D),
				e -> e.isAlive() && e.isPickable())) {
			Optional<Vec3> point = entity.getBoundingBox().inflate(0.25D).clip(eye, end);
			if (point.isPresent() && eye.distanceToSqr(point.get()) < nearest) {
				nearest = eye.distanceToSqr(point.get());
				chosen = entity;
			}
		}
		return chosen;
	}

	/**
	 * Calling again with the same kind stops the owner's territory. Calling with the other kind
	 * does nothing. A new territory needs room for two more participants under maxParticipants and
	 * a free slot under maxTerritories.
	 */
	public static void territory(LivingEntity owner, ManasSkillInstance instance, boolean aggressor) {
		if (TERRITORIES.containsKey(owner.getUUID())) {
			Territory active = TERRITORIES.get(owner.getUUID());
			if (active.aggressor == aggressor) stopTerritory(owner);
			return;
		}
		if (PARTICIPANTS.containsKey(owner.getUUID()) || TERRITORIES.size() >= config().maxTerritories.get()
				|| PARTICIPANTS.size() + 2 > config().maxParticipants.get()) return;
		Entity aimed = target(owner, values(instance).targetRange.get());
		// The opponent must be a living, non-allied, unlocked entity that is not already in a
		// territory. Any failure silently does nothing and charges nothing.
		if (!(aimed instanceof LivingEntity opponent) || allied(owner, opponent) || PARTICIPANTS.containsKey(opponent.getUUID()) || locked(opponent)) return;
		// Dismounts both so that later teleports and containment move the entities themselves.
		owner.stopRiding();
		opponent.stopRiding();
		Territory territory = new Territory(owner, opponent, instance, aggressor);
		TERRITORIES.put(owner.getUUID(), territory);
		PARTICIPANTS.put(owner.getUUID(), territory);
		PARTICIPANTS.put(opponent.getUUID(), territory);
		territory.contain(owner);
		territory.contain(opponent);
		snap(owner, tier(instance));
		territory.visual();
		mastery(owner, instance);
	}

	/**
	 * Removes the territory from the map before release(), so active() is already false while
	 * release restores snapshots.
	 */
	public static void stopTerritory(LivingEntity owner) {
		Territory territory = TERRITORIES.remove(owner.getUUID());
		if (territory != null) territory.release();
	}
	/**
	 * Tears down everything the entity owns or takes part in: its revival, its own territory, the
	 * territory it is an opponent in, its seals, its charge (forced past the replay guard), its
	 * attacks and its realm.
	 */
	public static void clearOwned(LivingEntity owner) {
		cancelRevival(owner.getUUID());
		stopTerritory(owner);
		Territory participated = PARTICIPANTS.get(owner.getUUID());
		if (participated != null) stopTerritory(participated.owner);
		releaseSeals(owner);
		cancelCharge(owner, true);
		for (Attack attack : List.copyOf(ATTACKS)) if (attack.owner == owner) {
			ATTACKS.remove(attack);
			attack.cancel();
		}
		AquilarRealms.release(owner);
	}
	/**
	 * Moves the center and both snapshot positions by the same offset, so later restores land
	 * relative to the new center.
	 */
	public static void shiftTerritory(LivingEntity owner, ServerLevel level, Vec3 center) {
		Territory territory = TERRITORIES.get(owner.getUUID());
		if (territory == null) return;
		Vec3 shift = center.subtract(territory.center);
		territory.center = center;
		territory.level = level;
		territory.first.translate(shift);
		territory.second.translate(shift);
		territory.visual();
	}
	public static List<LivingEntity> territoryGroup(LivingEntity owner) {
		Territory territory = TERRITORIES.get(owner.getUUID());
		// Returns only the owner when it owns no territory.
		return territory == null ? List.of(owner) : List.of(owner, territory.opponent);
	}
	public static boolean isAggressor(LivingEntity owner) {
		Territory territory = PARTICIPANTS.get(owner.getUUID());
		return territory != null && territory.aggressor;
	}

	/**
	 * Points the territory and its snapshot at a replacement entity object, so frames and restores
	 * apply to the new one. PARTICIPANTS stays keyed by the UUID of `before`.
	 */
	public static void replaceMoved(LivingEntity before, LivingEntity after) {
		Territory territory = PARTICIPANTS.get(before.getUUID());
		if (territory == null || before == after) return;
		if (territory.owner == before) {
			territory.owner = after;
			territory.first.entity = after;
		}
		if (territory.opponent == before) {
			territory.opponent = after;
			territory.second.entity = after;
		}
	}

	/**
	 * Records one skill input at the frame given by ticks since the territory started. This
	 * happens only for an aggressor territory still recording, never during a replay, and only
	 * within the replay length. Modes 0, 1 and 3 of this line's own skills are not recorded.
	 */
	public static void action(ManasSkillInstance instance, LivingEntity owner, int type, int key, int ticks, int mode) {
		if (owner.level().isClientSide || replaying) return;
		Territory territory = PARTICIPANTS.get(owner.getUUID());
		if (territory == null || !territory.aggressor || territory.playing) return;
		int frame = (int) (owner.level().getGameTime() - territory.started);
		if (frame < 0 || frame >= territory.length) return;
		if (instance.getSkill() instanceof AquilarLineSkill && (mode <= 1 || mode == 3)) return;
		territory.actions.computeIfAbsent(frame, i -> new ArrayList<>())
				.add(new RecordedAction(instance, owner, type, key, ticks, mode));
	}
	/**
	 * Only modes 2, 4 and 5 start a charge, only for the holder's best instance, and only when it
	 * has no charge and is not locked. The target is chosen with the Shario range for mode 5 and
	 * the tier's target range otherwise.
	 */
	public static void beginCharge(LivingEntity owner, ManasSkillInstance instance, int mode) {
		if (CHARGES.containsKey(owner.getUUID()) || locked(owner) || !owner.isAlive() || best(owner) != instance) return;
		if (mode != 2 && mode != 4 && mode != 5) return;
		Entity target = target(owner, mode == 5 ? config().sharioRange.get() : values(instance).targetRange.get());
		Vec3 point = owner.getEyePosition().add(owner.getLookAngle().scale(config().sharioRange.get()));
		if (mode == 5) {
			point = owner.level().clip(new ClipContext(owner.getEyePosition(), point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).getLocation();
			// In the realm dimension, a downward look that meets the y = 80 plane within range
			// aims at that plane. Eye y 100 and look y −0.5 give (80 − 100)/−0.5 = 40 blocks along
			// the look.
			if (owner.level().dimension().equals(AquilarRealms.WORLD) && owner.getLookAngle().y < -1.0E-6D) {
				double floor = (80D - owner.getEyeY()) / owner.getLookAngle().y;
				if (floor >= 0D && floor <= config().sharioRange.get()) point = owner.getEyePosition().add(owner.getLookAngle().scale(floor));
			}
			// A living target within Shario range overrides the point with its feet position.
			if (target instanceof LivingEntity living && owner.getEyePosition().distanceToSqr(living.getBoundingBox().getCenter())
					<= Math.pow(config().sharioRange.get(), 2D)) point = living.position();
		}
		Charge charge = new Charge(owner, instance, mode, target, owner.level().getGameTime(), point);
		CHARGES.put(owner.getUUID(), charge);
		chargeVisual(charge, 0);
	}

	/**
	 * Called each held tick. Returns true to keep charging. A charge created during a replay only
	 * advances while that same replay runs. A mismatch in level, instance or liveness cancels the
	 * charge.
	 */
	public static boolean charge(LivingEntity owner, ManasSkillInstance instance, int ticks, int mode) {
		Charge charge = CHARGES.get(owner.getUUID());
		if (charge == null || charge.instance != instance || charge.mode != mode || mode != 2 && mode != 4 && mode != 5) return false;
		if (charge.validReplay() && replayTerritory != charge.territory) return false;
		if (charge.level != owner.level() || best(owner) != instance || !owner.isAlive()) {
			cancelCharge(owner);
			return false;
		}
		charge.last = owner.level().getGameTime();
		// Ticks come from game time, not from the caller's count, and are capped at 72000.
		ticks = charge.ticks = (int) Math.min(72000L, Math.max(0L, charge.last - charge.started));
		// A completed seal charge reports false. A mode 5 charge keeps reporting true so the
		// player can go on holding it.
		if (charge.done) return mode == 5;
		if (mode == 2) {
			if (!(charge.target instanceof LivingEntity target) || !target.isAlive() || target.isRemoved() || target.level() != owner.level()
					|| owner.distanceToSqr(target) > Math.pow(values(instance).targetRange.get(), 2D) || !owner.hasLineOfSight(target)) {
				cancelCharge(owner);
				return false;
			}
			// When the seal finishes, the cooldown applies and the charge ends even if the payment
			// failed and no seal was placed.
			if (ticks >= values(instance).sealCastTicks.get()) {
				if (pay(owner, values(instance).sealCost.get())) seal(owner, target, instance);
				charge.done = true;
				instance.setCoolDown(values(instance).sealCooldownSeconds.get(), mode);
				instance.markDirty();
				cancelCharge(owner);
				return false;
			}
		}
		else if (mode == 5 && ticks >= charge.starCastTicks) {
			// Once past the cast time, the star grows every fourth tick. If even the first unit of
			// power cannot be paid, the charge is cancelled.
			if (charge.starPower < 1D || ticks % 4 == 0) {
				growStar(charge, ticks);
				if (charge.starPower < 1D) {
					cancelCharge(owner);
					return false;
				}
			}
		}
		if (ticks % 4 == 0) chargeVisual(charge, ticks);
		return true;
	}

	/**
	 * Power is ticks / cast ticks, clamped to 1–64, and only ever increases. Each step costs
	 * starCost × (new² − old²), so reaching power p costs starCost × p² in total. With cast 20,
	 * ticks 40 take power from 1 to 2 for 3 × starCost. A failed payment leaves the power
	 * unchanged.
	 */
	private static void growStar(Charge charge, int ticks) {
		double desired = Math.clamp((double) ticks / charge.starCastTicks, 1D, 64D);
		if (desired <= charge.starPower) return;
		double cost = charge.starCost * (desired * desired - charge.starPower * charge.starPower);
		if (pay(charge.owner, cost)) charge.starPower = desired;
	}
	/**
	 * Progress is ticks over the mode's total, clamped to 0–1. Past the cast time, a star shows
	 * its current power instead.
	 */
	private static void chargeVisual(Charge charge, int ticks) {
		int total = charge.mode == 2 ? values(charge.instance).sealCastTicks.get() :
				charge.mode == 4 ? values(charge.instance).flingMaxChargeTicks.get() : charge.starCastTicks;
		double fraction = Math.clamp((double) ticks / Math.max(1, total), 0D, 1D);
		if (charge.mode == 5 && ticks >= total) fraction = charge.starPower;
		Vec3 point = charge.target == null || charge.mode == 5 ? charge.point : charge.target.getBoundingBox().getCenter();
		Vec3 origin = point;
		float radius = charge.mode == 5 ? (float) Math.max(0.01D, fraction) :
				charge.target == null ? 1F : Math.max(0.8F, charge.target.getBbHeight() * 0.7F);
		visual(charge.owner, 6, charge.visualKey, origin, point, radius, 10, tier(charge.instance), fraction);
		if (charge.owner instanceof ServerPlayer player) AquilarVfxPayload.direct(player,
				new AquilarVfxPayload.Effect(19, player.getId(), charge.mode, 0D, 0D, 0D, 0D, 0D, 0D, 1F, 10, tier(charge.instance), fraction));
	}

	/**
	 * The charge is removed before any checks, so a rejected release still clears it, except for a
	 * replay-owned charge outside its replay. The release must come within 6 ticks of the last
	 * held update.
	 */
	public static void releaseCharge(LivingEntity owner, ManasSkillInstance instance, int ticks, int mode) {
		Charge charge = CHARGES.get(owner.getUUID());
		if (charge != null && charge.validReplay() && replayTerritory != charge.territory) return;
		cancelCharge(owner);
		if (charge == null || charge.instance != instance || charge.mode != mode || charge.done || locked(owner) || !owner.isAlive()
				|| best(owner) != instance || owner.level() != charge.level || owner.level().getGameTime() - charge.last > 6L) return;
		ticks = (int) Math.min(72000L, Math.max(0L, owner.level().getGameTime() - charge.started));
		if (mode == 4 && charge.target != null && charge.target.isAlive() && !charge.target.isRemoved()
				&& charge.target.level() == owner.level()
				&& owner.distanceToSqr(charge.target) <= Math.pow(values(instance).targetRange.get(), 2D) && owner.hasLineOfSight(charge.target)
				&& pay(owner, values(instance).flingCost.get())) {
			// visualKey holds 4 + 16 × direction, so dividing by 16 recovers the direction. A
			// FlingDirection of 6 maps to 2, key 36, and left.
			int direction = charge.visualKey / 16;
			Vec3 forward = new Vec3(owner.getLookAngle().x, 0D, owner.getLookAngle().z);
			// When looking straight up or down, the horizontal forward vector is rebuilt from the
			// yaw.
			if (forward.lengthSqr() < 1.0E-3D) forward = new Vec3(0D, 0D, 1D).yRot(-owner.getYRot() * (float) Math.PI / 180F);
			Vec3 left = new Vec3(forward.z, 0D, -forward.x).normalize();
			Vec3 velocity = switch (direction) { case 0 -> new Vec3(0, 1, 0); case 1 -> new Vec3(0, -1, 0);
				case 2 -> left; default -> left.scale(-1D); };
			double speed = AquilarMath.charge(ticks, values(instance).flingMaxChargeTicks.get(), values(instance).flingMinSpeed.get(), values(instance).flingMaxSpeed.get());
			charge.target.setDeltaMovement(velocity.scale(speed));
			charge.target.hurtMarked = true;
			charge.target.fallDistance = 0F;
			if (charge.target instanceof ServerPlayer player) {
				// The new motion is sent straight to the player, and the flag is cleared again
				// afterwards.
				player.connection.send(new ClientboundSetEntityMotionPacket(player));
				Vec3 applied = velocity.scale(speed);
				AquilarVfxPayload.direct(player, new AquilarVfxPayload.Effect(13, player.getId(), 0, applied.x, applied.y, applied.z,
						0D, 0D, 0D, 1F, 1, tier(instance), 0D));
				player.hurtMarked = false;
			}
			visual(owner, 8, direction, charge.target.position(), charge.target.position().add(velocity.scale(5D)), 0.65F, 16, tier(instance), speed);
			snap(owner, tier(instance));
			instance.setCoolDown(values(instance).flingCooldownSeconds.get(), mode);
			instance.markDirty();
			mastery(owner, instance);
		}
		else if (mode == 5) {
			// A star release after the cast time launches an attack with the grown power. An
			// earlier release instead fires the L29 attack at a living target in range, if its
			// cost can be paid.
			if (ticks >= charge.starCastTicks) {
				growStar(charge, ticks);
				if (charge.starPower >= 1D) {
					ATTACKS.add(new Attack(owner, instance, charge.point, true, charge.starPower, charge.starRadius));
					instance.setCoolDown(config().sharioCooldownSeconds.get(), mode);
					instance.markDirty();
					mastery(owner, instance);
				}
			}
			else if (charge.target instanceof LivingEntity target && target.isAlive() && !target.isRemoved() && target.level() == owner.level()
					&& owner.distanceToSqr(target) <= Math.pow(values(instance).targetRange.get(), 2D)
					&& owner.hasLineOfSight(target) && pay(owner, config().l29Cost.get())) {
				ATTACKS.add(new Attack(owner, instance, target.position(), false));
				instance.setCoolDown(config().l29CooldownSeconds.get(), mode);
				instance.markDirty();
				mastery(owner, instance);
			}
		} else if (mode == 2) {
			// Releasing a seal charge early still puts mode 2 on a cooldown of 5, in the same unit
			// as the configured cooldowns.
			instance.setCoolDown(5, mode);
			instance.markDirty();
		}
	}

	public static void cancelCharge(LivingEntity owner) { cancelCharge(owner, false); }
	/**
	 * force skips the guard that protects charges belonging to a running replay. Zero-life effects
	 * tell clients to drop the charge visuals.
	 */
	private static void cancelCharge(LivingEntity owner, boolean force) {
		Charge existing = CHARGES.get(owner.getUUID());
		if (!force && existing != null && existing.validReplay() && replayTerritory != existing.territory) return;
		Charge charge = CHARGES.remove(owner.getUUID());
		if (charge == null) return;
		AquilarVfxPayload.send(charge.level, charge.point, new AquilarVfxPayload.Effect(6, owner.getId(), charge.visualKey, charge.point.x, charge.point.y, charge.point.z,
				charge.point.x, charge.point.y, charge.point.z, 1F, 0, tier(charge.instance), 0D));
		if (owner instanceof ServerPlayer player) AquilarVfxPayload.direct(player,
				new AquilarVfxPayload.Effect(19, player.getId(), charge.mode, 0D, 0D, 0D, 0D, 0D, 0D, 1F, 0, tier(charge.instance), 0D));
	}
	/**
	 * Replays award no mastery, so looping a recording cannot farm points.
	 */
	public static void mastery(LivingEntity owner, ManasSkillInstance instance) { if (!replaying) instance.addMasteryPoint(owner); }

	/**
	 * Sealing a participant ends its territory first, and any seal already on the target is
	 * replaced. The owner's oldest seals, in SEALS order, are released until it holds fewer than
	 * maxSeals.
	 */
	private static void seal(LivingEntity owner, LivingEntity target, ManasSkillInstance instance) {
		Territory territory = PARTICIPANTS.get(target.getUUID());
		if (territory != null) stopTerritory(territory.owner);
		releaseSeal(target.getUUID());
		while (SEALS.values().stream().filter(s -> s.owner == owner).count() >= values(instance).maxSeals.get()) {
			Map.Entry<UUID, Seal> oldest = SEALS.entrySet().stream().filter(e -> e.getValue().owner == owner).findFirst().orElseThrow();
			releaseSeal(oldest.getKey());
		}
		Seal seal = new Seal(owner, target, instance);
		SEALS.put(target.getUUID(), seal);
		// The original invisibility and AI flags are saved before they are changed, so releaseSeal
		// can put them back.
		rememberRestrictions(target);
		target.setInvisible(true);
		if (target instanceof Mob mob) mob.setNoAi(true);
		target.stopUsingItem();
		if (target instanceof ServerPlayer player) player.closeContainer();
		snap(owner, tier(instance));
		seal.visual();
		mastery(owner, instance);
	}
	public static void releaseSeals(LivingEntity owner) {
		for (Map.Entry<UUID, Seal> entry : List.copyOf(SEALS.entrySet())) if (entry.getValue().owner == owner) releaseSeal(entry.getKey());
	}
	private static void releaseSeal(UUID id) {
		Seal seal = SEALS.remove(id);
		if (seal == null) return;
		restoreRestrictions(seal.target);
		if (seal.target.isAlive()) move(seal.target, seal.point, seal.target.getYRot(), seal.target.getXRot());
		seal.visual(0);
	}
	/**
	 * The marker makes this a no-op when restrictions are already saved, so a seal and a territory
	 * overlapping on one entity keep the first original values.
	 */
	private static void rememberRestrictions(LivingEntity entity) {
		CompoundTag data = entity.getPersistentData();
		if (data.getBoolean("AquilarRestricted")) return;
		data.putBoolean("AquilarRestricted", true);
		data.putBoolean("AquilarInvisibleBefore", entity.isInvisible());
		if (entity instanceof Mob mob) data.putBoolean("AquilarNoAiBefore", mob.isNoAi());
	}
	/**
	 * Does nothing without the marker, so calling it on an unrestricted entity changes nothing.
	 */
	private static void restoreRestrictions(LivingEntity entity) {
		CompoundTag data = entity.getPersistentData();
		if (!data.getBoolean("AquilarRestricted")) return;
		entity.setInvisible(data.getBoolean("AquilarInvisibleBefore"));
		if (entity instanceof Mob mob) mob.setNoAi(data.getBoolean("AquilarNoAiBefore"));
		data.remove("AquilarRestricted");
		data.remove("AquilarInvisibleBefore");
		data.remove("AquilarNoAiBefore");
	}

	/**
	 * A seal soaks damage into its durability and is released at zero or below: 50 durability
	 * takes a 30 hit down to 20, and the next 30 frees the target. Reviving entities take no
	 * damage. Participants of an aggressor territory in playback are hit only by the running
	 * replay or its projectiles.
	 */
	private static boolean blockedDamage(LivingEntity target, DamageSource source, float amount) {
		Seal seal = SEALS.get(target.getUUID());
		if (seal != null) {
			seal.durability -= amount;
			if (seal.durability <= 0D) releaseSeal(target.getUUID());
			return true;
		}
		if (REVIVALS.containsKey(target.getUUID())) return true;
		Territory territory = PARTICIPANTS.get(target.getUUID());
		return territory != null && territory.aggressor && territory.playing && territory != replayTerritory
				&& territory != projectileReplay(source);
	}
	/**
	 * A projectile counts only if its permit matches the territory's current generation and level,
	 * so projectiles from an earlier loop no longer get through.
	 */
	private static Territory projectileReplay(DamageSource source) {
		if (source == null || !(source.getDirectEntity() instanceof Projectile projectile)) return null;
		ReplayPermit permit = REPLAY_PROJECTILES.get(projectile);
		return permit != null && permit.territory.active() && permit.generation == permit.territory.generation
				&& projectile.level() == permit.territory.level ? permit.territory : null;
	}

	private static void damage(LivingIncomingDamageEvent event) {
		LivingEntity target = event.getEntity();
		if (target.level().isClientSide) return;
		if (blockedDamage(target, event.getSource(), event.getAmount())) {
			event.setCanceled(true);
			return;
		}
		if (event.getSource().getEntity() instanceof LivingEntity attacker
				&& locked(attacker) && projectileReplay(event.getSource()) == null) {
			event.setCanceled(true);
			return;
		}
		if (boosted(target)) event.setAmount((float) (event.getAmount() * (1D - config().reviveDamageReduction.get())));
		// Mob melee cannot be replayed through attack(), so its hits are recorded directly as
		// target, source and amount for the current frame.
		if (!replaying && event.getSource().getEntity() instanceof Mob attacker && event.getSource().is(DamageTypes.MOB_ATTACK)) {
			Territory territory = PARTICIPANTS.get(attacker.getUUID());
			if (territory != null && territory.aggressor && !territory.playing) {
				int frame = (int) (attacker.level().getGameTime() - territory.started);
				if (frame >= 0 && frame < territory.length) territory.hits.computeIfAbsent(frame, i -> new ArrayList<>())
						.add(new RecordedHit(target, event.getSource(), event.getAmount()));
			}
		}
		// In realm variant 4, a direct hit on a non-ally queues a second hit 5 ticks later at the
		// echo fraction. echoing stops an echo from queueing another. The echo is tied to the
		// current replay's generation.
		if (!echoing && event.getSource().getEntity() instanceof LivingEntity attacker
				&& AquilarRealms.variant(attacker) == 4 && event.getSource().getDirectEntity() == attacker && !allied(attacker, target)) {
			Territory replay = replayTerritory != null ? replayTerritory : projectileReplay(event.getSource());
			ECHOES.add(new Echo(attacker, target, event.getSource(), event.getAmount() * config().realmEchoFraction.get(),
					attacker.level().getGameTime() + 5L, replay, replay == null ? 0 : replay.generation));
		}
	}
	private static void death(LivingDeathEvent event) {
		LivingEntity entity = event.getEntity();
		if (entity.level().isClientSide) return;
		// A permanent death from the Ronova handler is never cancelled here.
		if (RonovaDeathHandler.permanentDeath(entity, event.getSource())) return;
		if (preventDeath(entity)) event.setCanceled(true);
	}
	/**
	 * Order matters. Sealed or reviving entities and aggressor participants are always kept alive.
	 * The owner of a victim territory may pay a fraction of max magicule (10000 at 0.2 costs 2000)
	 * to reset both sides to their snapshots. Otherwise the territory ends, and the one-time
	 * revival is tried.
	 */
	private static boolean preventDeath(LivingEntity entity) {
		if (SEALS.containsKey(entity.getUUID()) || REVIVALS.containsKey(entity.getUUID())) {
			alive(entity);
			return true;
		}
		Territory territory = PARTICIPANTS.get(entity.getUUID());
		if (territory != null) {
			if (territory.aggressor) {
				alive(entity);
				return true;
			}
			if (entity == territory.owner) {
				if (pay(entity, EnergyHelper.getMaxMagicule(entity) * values(territory.instance).victimCostFraction.get())) {
					territory.clearTransient();
					territory.first.restore();
					territory.second.restore();
					visual(entity, 1, 0, territory.center, territory.center, (float) config().radius.get().doubleValue(), 16, tier(territory.instance), 0D);
					return true;
				}
				stopTerritory(entity);
			}
			else stopTerritory(territory.owner);
		}
		ManasSkillInstance instance = best(entity);
		// Tier 0 has no revival. The flag is stored in both the skill tag and persistent data, so
		// either one blocks a second revival.
		if (instance == null || tier(instance) == 0 || instance.getOrCreateTag().getBoolean("Revived")
				|| entity.getPersistentData().getBoolean("AquilarRevived")) return false;
		instance.getOrCreateTag().putBoolean("Revived", true);
		entity.getPersistentData().putBoolean("AquilarRevived", true);
		instance.markDirty();
		alive(entity);
		entity.stopRiding();
		// The animation lasts at least 40 ticks, moving from the death position down to the floor
		// below.
		Revival revival = new Revival(entity, instance, (ServerLevel) entity.level(), entity.level().getGameTime(),
				Math.max(40, config().reviveAnimationTicks.get()), entity.position(), revivalFloor(entity));
		REVIVALS.put(entity.getUUID(), revival);
		cancelCharge(entity);
		visual(entity, 3, entity.getId(), revival.point, revival.ground, 24F, revival.duration + 4, 1, 0D);
		return true;
	}
	/**
	 * Raises health and spiritual health to at least 1 and clears the death and hurt timers, so a
	 * cancelled death leaves a living entity.
	 */
	private static void alive(LivingEntity entity) {
		entity.setHealth(Math.max(1F, entity.getHealth()));
		entity.deathTime = 0;
		entity.hurtTime = 0;
		entity.invulnerableTime = 0;
		IExistence existence = TensuraStorages.getExistenceFrom(entity);
		existence.setSpiritualHealth(Math.max(1D, existence.getSpiritualHealth()));
		existence.markDirty();
	}
	private static void heal(LivingHealEvent event) {
		if (SEALS.containsKey(event.getEntity().getUUID())) event.setCanceled(true);
		else if (AquilarRealms.inGlassEnemy(event.getEntity())) event.setAmount((float) (event.getAmount() * (1D - config().realmHealReduction.get())));
	}
	/**
	 * Locked players cannot attack. Otherwise, player melee during an aggressor recording is
	 * stored per frame for replay.
	 */
	private static void attack(AttackEntityEvent event) {
		Player owner = event.getEntity();
		if (locked(owner)) {
			event.setCanceled(true);
			return;
		}
		if (owner.level().isClientSide || replaying) return;
		Territory territory = PARTICIPANTS.get(owner.getUUID());
		if (territory == null || !territory.aggressor || territory.playing) return;
		int frame = (int) (owner.level().getGameTime() - territory.started);
		if (frame >= 0 && frame < territory.length) territory.melee.computeIfAbsent(frame, i -> new ArrayList<>()).add(new Melee(owner, event.getTarget()));
	}
	private static void interact(PlayerInteractEvent event) {
		if (locked(event.getEntity()) && event instanceof ICancellableEvent cancellable) cancellable.setCanceled(true);
	}

	/**
	 * Joins caused by internal moves are ignored. A different entity object with a tracked UUID
	 * ends its seal or territory. Untracked entities get any leftover restriction flags and realm
	 * state restored.
	 */
	private static void join(EntityJoinLevelEvent event) {
		if (event.getLevel().isClientSide) return;
		if (isInternalMove()) return;
		if (event.getEntity() instanceof LivingEntity living) {
			Seal seal = SEALS.get(living.getUUID());
			if (seal != null && seal.target != living) releaseSeal(living.getUUID());
			Territory territory = PARTICIPANTS.get(living.getUUID());
			if (territory != null && territory.owner != living && territory.opponent != living) stopTerritory(territory.owner);
		}
		if (event.getEntity() instanceof LivingEntity living && !PARTICIPANTS.containsKey(living.getUUID())
				&& !SEALS.containsKey(living.getUUID())) {
			restoreRestrictions(living);
			AquilarRealms.recover(living);
		}
		// Participants' projectiles are tracked so clearProjectiles can discard them. They get a
		// permit during their own replay, and are recorded as launches only while recording
		// outside any skill call.
		if (event.getEntity() instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity owner) {
			Territory territory = PARTICIPANTS.get(owner.getUUID());
			if (territory != null) {
				territory.projectiles.add(projectile);
				if (territory == replayTerritory && replaying) {
					REPLAY_PROJECTILES.put(projectile, new ReplayPermit(territory, territory.generation));
				}
				int frame = (int) (owner.level().getGameTime() - territory.started);
				if (territory.aggressor && !territory.playing && !replaying && skilling == 0 && frame >= 0 && frame < territory.length) {
					territory.launches.computeIfAbsent(frame, i -> new ArrayList<>()).add(new Launch(projectile, owner));
				}
			}
		}
	}
	/**
	 * Releases a seal on the player as well as everything the player owns, since clearOwned only
	 * covers the player's own seals.
	 */
	private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		Player entity = event.getEntity();
		if (entity.level().isClientSide) return;
		releaseSeal(entity.getUUID());
		clearOwned(entity);
		AquilarRealms.leave(entity);
		restoreRestrictions(entity);
	}
	/**
	 * Per tick: territories, seals, revivals, boost attributes, charges, attacks, echoes, then
	 * realms. Each loop iterates over a copy because the steps remove entries.
	 */
	private static void tick(ServerTickEvent.Post event) {
		for (Territory territory : List.copyOf(TERRITORIES.values())) territory.tick();
		for (Map.Entry<UUID, Seal> entry : List.copyOf(SEALS.entrySet())) {
			Seal seal = entry.getValue();
			// A seal ends when either side dies or leaves, the owner loses the skill line, or its
			// time runs out.
			if (!seal.target.isAlive() || seal.target.isRemoved() || seal.target.level() != seal.level || !seal.owner.isAlive()
					|| seal.owner.isRemoved() || best(seal.owner) == null || seal.level.getGameTime() >= seal.until) {
				releaseSeal(entry.getKey());
				continue;
			}
			// The sealed target is pinned in place. Health, magicule and spiritual health are
			// capped at their values when sealed, so they can fall but never rise.
			if (seal.target.position().distanceToSqr(seal.point) > 1.0E-8D)
				move(seal.target, seal.point, seal.target.getYRot(), seal.target.getXRot());
			seal.target.setHealth(Math.min(seal.hp, seal.target.getHealth()));
			IExistence existence = TensuraStorages.getExistenceFrom(seal.target);
			if (existence.getMagicule() > seal.mp || existence.getSpiritualHealth() > seal.shp) {
				existence.setMagicule(Math.min(seal.mp, existence.getMagicule()));
				existence.setSpiritualHealth(Math.min(seal.shp, existence.getSpiritualHealth()));
				existence.markDirty();
			}
			if (seal.level.getGameTime() % 20L == 0L) seal.visual();
		}
		for (Map.Entry<UUID, Revival> entry : List.copyOf(REVIVALS.entrySet())) {
			Revival revive = entry.getValue();
			LivingEntity entity = revive.owner;
			if (!entity.isAlive() || entity.isRemoved() || entity.level() != revive.level || best(entity) != revive.instance) {
				cancelRevival(entry.getKey());
				continue;
			}
			long now = revive.level.getGameTime();
			// The drop takes the first 18% of the duration with a quadratic ease. With duration
			// 100 the drop takes 18 ticks, and at tick 9 the entity is a quarter of the way down.
			double fall = Math.min(1D, Math.max(0D, (now - revive.started) / Math.max(1D, revive.duration * 0.18D)));
			Vec3 point = revive.point.lerp(revive.ground, fall * fall);
			if (entity.position().distanceToSqr(point) > 1.0E-8D) move(entity, point, entity.getYRot(), entity.getXRot());
			entity.setDeltaMovement(Vec3.ZERO);
			entity.fallDistance = 0F;
			// Finishing restores full health and spiritual health, raises magicule to at least the
			// configured fraction of max, and starts a boost lasting reviveBoostSeconds × 20
			// ticks.
			if (now - revive.started >= revive.duration) {
				REVIVALS.remove(entry.getKey());
				entity.setHealth(entity.getMaxHealth());
				IExistence existence = TensuraStorages.getExistenceFrom(entity);
				existence.setSpiritualHealth(entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
				existence.setMagicule(Math.max(existence.getMagicule(), EnergyHelper.getMaxMagicule(entity) * config().reviveMpRestore.get()));
				existence.markDirty();
				entity.getPersistentData().putLong("AquilarBoostUntil", now + config().reviveBoostSeconds.get() * 20L);
				snap(entity, 1);
			}
		}
		// Refreshed every 20 ticks of each player's tickCount, so boost modifiers appear or vanish
		// up to a second late.
		for (ServerPlayer owner : event.getServer().getPlayerList().getPlayers()) if (owner.tickCount % 20 == 0) boostAttributes(owner);
		// Forced cancel when the owner dies, leaves or changes skill, when a replay charge
		// outlives its loop, when a locked owner's charge is not a live replay charge, or after 6
		// ticks without a held update.
		for (Charge charge : List.copyOf(CHARGES.values())) if (!charge.owner.isAlive() || charge.owner.isRemoved() || charge.owner.level() != charge.level
				|| best(charge.owner) != charge.instance || charge.territory != null && !charge.validReplay()
				|| locked(charge.owner) && !charge.validReplay() || charge.level.getGameTime() - charge.last > 6L) cancelCharge(charge.owner, true);
		// The contains check skips attacks that an earlier attack's tick removed in this pass.
		for (Attack attack : List.copyOf(ATTACKS)) if (ATTACKS.contains(attack) && attack.tick()) ATTACKS.remove(attack);
		for (Echo echo : List.copyOf(ECHOES)) {
			if (!ECHOES.contains(echo)) continue;
			if (!echo.owner.isAlive() || !echo.target.isAlive() || echo.owner.isRemoved() || echo.target.isRemoved()
					|| echo.owner.level() != echo.target.level()) ECHOES.remove(echo);
			else if (echo.owner.level().getGameTime() >= echo.at) {
				ECHOES.remove(echo);
				// An echo with no territory always fires. A territory echo fires only if that loop
				// is still current, and runs as that replay so blockedDamage lets it hit playback
				// participants.
				if (echo.territory == null || echo.territory.active() && echo.generation == echo.territory.generation) {
					echoing = true;
					boolean previous = replaying;
					Territory previousTerritory = replayTerritory;
					if (echo.territory != null) {
						replaying = true;
						replayTerritory = echo.territory;
					}
					try {
						echo.target.hurt(echo.source, (float) echo.amount);
					} finally {
						echoing = false;
						replaying = previous;
						replayTerritory = previousTerritory;
					}
				}
			}
		}
		AquilarRealms.tick(event.getServer());
	}

	/**
	 * Applies to players only. Damage gets multiplier − 1 as a total-multiplied bonus, so 1.5 adds
	 * 0.5 and scales damage by 1.5. Outside the boost all three become 0 and are removed.
	 */
	private static void boostAttributes(LivingEntity owner) {
		boolean active = best(owner) != null && boosted(owner);
		setAttribute(owner, Attributes.ATTACK_DAMAGE, "aquilar_rebirth_damage", active ? config().reviveDamageMultiplier.get() - 1D : 0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		setAttribute(owner, Attributes.MOVEMENT_SPEED, "aquilar_rebirth_move", active ? config().reviveMoveBoost.get() : 0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		setAttribute(owner, Attributes.ATTACK_SPEED, "aquilar_rebirth_attack", active ? config().reviveAttackBoost.get() : 0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
	}

	public static void setAttribute(LivingEntity entity, Holder<Attribute> holder, String name, double value, AttributeModifier.Operation operation) {
		AttributeInstance attribute = entity.getAttribute(holder);
		if (attribute == null) return;
		ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", name);
		AttributeModifier old = attribute.getModifier(id);
		// Skips work when the modifier already has the value, or when there is none and the value
		// is 0. Otherwise the old modifier is replaced by a transient one.
		if (old == null ? value == 0D : old.amount() == value) return;
		attribute.removeModifier(id);
		if (value != 0D) attribute.addTransientModifier(new AttributeModifier(id, value, operation));
	}

	/**
	 * Players teleport through their connection so the client is synced. Both kinds move inside
	 * moved(), and velocity and fall distance are reset afterwards.
	 */
	public static void move(LivingEntity entity, Vec3 point, float yaw, float pitch) {
		moved(() -> {
			if (entity instanceof ServerPlayer player) player.connection.teleport(point.x, point.y, point.z, yaw, pitch);
			else entity.moveTo(point.x, point.y, point.z, yaw, pitch);
		});
		entity.setDeltaMovement(Vec3.ZERO);
		entity.fallDistance = 0F;
	}
	public static void snap(LivingEntity owner, int tier) {
		owner.level().playSound(null, owner.blockPosition(), SoundEvents.AMETHYST_CLUSTER_HIT,
				SoundSource.PLAYERS, 0.55F, 1.8F);
		visual(owner, 7, 0, owner.position(), owner.position(), 1F, 12, tier, 0D);
	}
	public static void visual(LivingEntity owner, int kind, int key, Vec3 a, Vec3 b, float radius, int life, int tier, double value) {
		if (owner.level() instanceof ServerLevel level) AquilarVfxPayload.send(level, owner.position(),
				new AquilarVfxPayload.Effect(kind, owner.getId(), key, a.x, a.y, a.z, b.x, b.y, b.z, radius, life, tier, value));
	}
	public static void realm(LivingEntity owner, ManasSkillInstance instance) { AquilarRealms.use(owner, instance); }

	/**
	 * Releases territories first so snapshots and restrictions are restored, then seals, realms
	 * and revivals, and finally empties every collection.
	 */
	private static void stop(ServerStoppingEvent event) {
		for (Territory territory : List.copyOf(TERRITORIES.values())) territory.release();
		for (UUID id : List.copyOf(SEALS.keySet())) releaseSeal(id);
		AquilarRealms.stop();
		for (UUID id : List.copyOf(REVIVALS.keySet())) cancelRevival(id);
		TERRITORIES.clear();
		PARTICIPANTS.clear();
		CHARGES.clear();
		REVIVALS.clear();
		ATTACKS.clear();
		ECHOES.clear();
		REPLAY_PROJECTILES.clear();
		replayTerritory = null;
	}

	/**
	 * One territory between an owner and an opponent. An aggressor territory records one frame per
	 * tick for `length` ticks, then loops playback from the snapshots. A victim territory only
	 * holds both parties in place until victimDurationTicks.
	 */
	private static final class Territory {
		final ManasSkillInstance instance;
		final boolean aggressor;
		final Snapshot first;
		final Snapshot second;
		final List<Frame> ownerFrames = new ArrayList<>();
		final List<Frame> opponentFrames = new ArrayList<>();
		/**
		 * Recorded inputs keyed by frame index (ticks since start), so playback at a cursor runs
		 * exactly what happened on that tick.
		 */
		final Map<Integer, List<RecordedAction>> actions = new HashMap<>();
		final Map<Integer, List<Melee>> melee = new HashMap<>();
		final Map<Integer, List<RecordedHit>> hits = new HashMap<>();
		final Map<Integer, List<Launch>> launches = new HashMap<>();
		final List<Projectile> projectiles = new ArrayList<>();
		final long started;
		final int length;
		LivingEntity owner;
		LivingEntity opponent;
		ServerLevel level;
		Vec3 center;
		boolean playing;
		boolean closed;
		/**
		 * Current playback frame, and the loop counter that tags charges, attacks, echoes and
		 * projectiles so they are dropped when a new loop begins.
		 */
		int cursor;
		int generation;

		Territory(LivingEntity owner, LivingEntity opponent, ManasSkillInstance instance, boolean aggressor) {
			this.owner = owner;
			this.opponent = opponent;
			this.instance = instance;
			this.aggressor = aggressor;
			level = (ServerLevel) owner.level();
			center = owner.position();
			started = level.getGameTime();
			length = config().replayTicks.get();
			// Both are pulled inside the bound before the snapshots are taken, so restores always
			// land inside the territory.
			contain(owner);
			contain(opponent);
			first = new Snapshot(owner);
			second = new Snapshot(opponent);
		}

		void tick() {
			if (!active()) return;
			if (level.getGameTime() % 20L == 0L) projectiles.removeIf(Entity::isRemoved);
			// Ends on death, removal, level change, losing the skill, the line being disabled, or
			// a victim territory timing out.
			if (!owner.isAlive() || !opponent.isAlive() || owner.isRemoved() || opponent.isRemoved() || owner.level() != level
					|| opponent.level() != level || best(owner) != instance || !config().enabled.get()
					|| !aggressor && level.getGameTime() - started >= config().victimDurationTicks.get()) {
				AquilarLine.stopTerritory(owner);
				return;
			}
			contain(owner);
			contain(opponent);
			if (aggressor) {
				if (playing) {
					// Each loop start pays a fraction of max magicule, bumps the generation,
					// clears leftovers and restores both snapshots. Restoring can trigger
					// teardown, so active() is checked after each step.
					if (cursor == 0) {
						if (!pay(owner, EnergyHelper.getMaxMagicule(owner) * values(instance).aggressorCostFraction.get())) {
							stopTerritory(owner);
							return;
						}
						generation++;
						clearTransient();
						first.restore();
						if (!active()) return;
						second.restore();
						if (!active()) return;
					}
					// Saves the outer replay state so nested replays (an echo or attack inside a
					// replay) restore it afterwards.
					boolean previous = replaying;
					Territory previousTerritory = replayTerritory;
					replaying = true;
					replayTerritory = this;
					try {
						ownerFrames.get(cursor).apply(owner);
						opponentFrames.get(cursor).apply(opponent);
						for (RecordedAction action : actions.getOrDefault(cursor, List.of())) {
							if (!active()) return;
							action.run(level);
						}
						for (Melee action : melee.getOrDefault(cursor, List.of())) {
							if (!active()) return;
							// Replayed melee needs the attacker within 3 blocks of reach and in
							// line of sight on this pass.
							if (valid(action.owner) && valid(action.target) && action.owner.canInteractWithEntity(action.target, 3D)
							&& action.owner.hasLineOfSight(action.target)) action.owner.attack(action.target);
						}
						for (RecordedHit hit : hits.getOrDefault(cursor, List.of())) {
							if (!active()) return;
							if (valid(hit.target)) hit.target.hurt(hit.source, hit.amount);
						}
						for (Launch launch : launches.getOrDefault(cursor, List.of())) {
							if (!active()) return;
							if (valid(launch.owner)) launch.run(level);
						}
					} catch (RuntimeException failure) {
						stopTerritory(owner);
						LoggerFactory.getLogger("tensuramoreskills")
								.warn("Aquilar replay stopped for {}", owner.getUUID(), failure);
						return;
					} finally {
						replaying = previous;
						replayTerritory = previousTerritory;
					}
					if (!active()) return;
					// The cursor advances through AquilarMath.frame bounded by length, and a zero
					// cursor triggers the loop-start reset above.
					cursor = AquilarMath.frame(cursor + 1, length);
				} else {
					ownerFrames.add(new Frame(owner));
					opponentFrames.add(new Frame(opponent));
					// When the recording is full, playback begins at frame 0. Both sides lose mob
					// AI and close containers, with their original flags saved first.
					if (ownerFrames.size() >= length) {
						playing = true;
						cursor = 0;
						clearTransient();
						rememberRestrictions(owner);
						rememberRestrictions(opponent);
						if (owner instanceof Mob mob) mob.setNoAi(true);
						if (opponent instanceof Mob mob) mob.setNoAi(true);
						if (owner instanceof ServerPlayer player) player.closeContainer();
						if (opponent instanceof ServerPlayer player) player.closeContainer();
					}
				}
			}
			if (level.getGameTime() % 20L == 0L) visual();
		}

		/**
		 * Moves the entity so its box center lies on the bound when it is outside, keeping the
		 * offset between its feet and its box center.
		 */
		void contain(LivingEntity entity) {
			Vec3 middle = entity.getBoundingBox().getCenter();
			Vec3 offset = middle.subtract(center);
			double bound = territoryBound(entity);
			if (offset.lengthSqr() > bound * bound) move(entity, center.add(offset.normalize().scale(bound)).subtract(middle.subtract(entity.position())),
					entity.getYRot(), entity.getXRot());
		}
		/**
		 * False once closed, or once another territory has replaced this one for the owner.
		 */
		boolean active() { return !closed && TERRITORIES.get(owner.getUUID()) == this; }
		boolean valid(Entity entity) { return entity.isAlive() && !entity.isRemoved() && entity.level() == level; }
		/**
		 * Copies the list before clearing it, then drops each projectile's permit and discards it.
		 */
		void clearProjectiles() {
			List<Projectile> removed = List.copyOf(projectiles);
			projectiles.clear();
			for (Projectile projectile : removed) {
				REPLAY_PROJECTILES.remove(projectile);
				projectile.discard();
			}
		}
		/**
		 * Removes everything the two parties have in flight: charges, item use, attacks, echoes
		 * touching either side, and tracked projectiles.
		 */
		void clearTransient() {
			cancelCharge(owner, true);
			cancelCharge(opponent, true);
			owner.stopUsingItem();
			opponent.stopUsingItem();
			for (Attack attack : List.copyOf(ATTACKS)) if (attack.owner == owner || attack.owner == opponent) {
				ATTACKS.remove(attack);
				attack.cancel();
			}
			ECHOES.removeIf(echo -> echo.owner == owner || echo.owner == opponent || echo.target == owner || echo.target == opponent);
			clearProjectiles();
		}
		void visual() { if (active()) AquilarLine.visual(owner, 0, aggressor ? 1 : 0, center, center, (float) config().radius.get().doubleValue(), 40,
				tier(instance), playing ? cursor / 20D : 0D); }
		/**
		 * Idempotent through closed. The two-argument removes leave entries that point to another
		 * territory. Snapshots are restored only after playback started, and restrictions are
		 * restored even if a restore throws.
		 */
		void release() {
			if (closed) return;
			closed = true;
			PARTICIPANTS.remove(owner.getUUID(), this);
			PARTICIPANTS.remove(opponent.getUUID(), this);
			clearTransient();
			try {
				if (playing) {
					if (valid(owner)) first.restore();
					if (valid(opponent)) second.restore();
				}
			} finally {
				restoreRestrictions(owner);
				restoreRestrictions(opponent);
				clearProjectiles();
			}
			AquilarLine.visual(owner, 0, aggressor ? 1 : 0, center, center, (float) config().radius.get().doubleValue(), 0, tier(instance), 0D);
		}
	}

	private static final class Snapshot {
		LivingEntity entity;
		final float hp;
		final double shp;
		final List<MobEffectInstance> effects;
		Vec3 position;
		final float yaw;
		final float pitch;

		Snapshot(LivingEntity entity) {
			this.entity = entity;
			hp = entity.getHealth();
			shp = TensuraStorages.getExistenceFrom(entity).getSpiritualHealth();
			position = entity.position();
			yaw = entity.getYRot();
			pitch = entity.getXRot();
			// Effects are copied so later changes to the live instances do not alter the snapshot.
			effects = entity.getActiveEffects().stream().map(MobEffectInstance::new).toList();
		}
		void translate(Vec3 shift) { position = position.add(shift); }
		void restore() {
			alive(entity);
			// alive() runs first so a dead entity is revived, and health is capped at the current
			// max.
			entity.setHealth(Math.min(hp, entity.getMaxHealth()));
			TensuraStorages.getExistenceFrom(entity).setSpiritualHealth(shp);
			TensuraStorages.getExistenceFrom(entity).markDirty();
			entity.removeAllEffects();
			effects.forEach(e -> entity.addEffect(new MobEffectInstance(e)));
			move(entity, position, yaw, pitch);
		}
	}

	/**
	 * One tick of pose. apply teleports and sets head and body yaw to the recorded yaw, replaying
	 * a main-hand swing if one was in progress.
	 */
	private record Frame(Vec3 point, float yaw, float pitch, boolean swinging) {
		Frame(LivingEntity entity) { this(entity.position(), entity.getYRot(), entity.getXRot(), entity.swinging); }
		void apply(LivingEntity entity) {
			move(entity, point, yaw, pitch);
			entity.yHeadRot = yaw;
			entity.yBodyRot = yaw;
			if (swinging) entity.swing(InteractionHand.MAIN_HAND);
		}
	}
	/**
	 * Stores the skill tag, cooldowns and magicule as they were at input time. run swaps them in,
	 * fires the press, hold or release handler, and puts the live values back in finally, so
	 * replays cost no real magicule or cooldown.
	 */
	private record RecordedAction(ManasSkillInstance instance, LivingEntity owner, int type, int key, int ticks, int mode,
			CompoundTag tag, List<Integer> cooldowns, double recordedMp) {
		RecordedAction(ManasSkillInstance instance, LivingEntity owner, int type, int key, int ticks, int mode) {
			this(instance, owner, type, key, ticks, mode, instance.getOrCreateTag().copy(), new ArrayList<>(instance.getCooldownList()),
					TensuraStorages.getExistenceFrom(owner).getMagicule());
		}
		void run(ServerLevel level) {
			// Skips the input if the owner is gone or the skill instance was replaced since
			// recording.
			if (!owner.isAlive() || owner.isRemoved() || owner.level() != level || SkillUtils.getSkillOrNull(owner, instance.getSkill()) != instance) return;
			IExistence existence = TensuraStorages.getExistenceFrom(owner);
			double mp = existence.getMagicule();
			CompoundTag previousTag = instance.getTag();
			ArrayList<Integer> previousCooldown = new ArrayList<>(instance.getCooldownList());
			try {
				instance.setTag(tag.copy());
				instance.setCoolDownList(new ArrayList<>(cooldowns));
				existence.setMagicule(recordedMp);
				if (type == 0) instance.onPressed(owner, key, mode);
				else if (type == 1) instance.onHeld(owner, ticks, mode);
				else instance.onRelease(owner, ticks, key, mode);
			} finally {
				instance.setTag(previousTag);
				instance.setCoolDownList(previousCooldown);
				instance.markDirty();
				existence.setMagicule(mp);
				existence.markDirty();
			}
		}
	}
	private record Melee(Player owner, Entity target) {}
	private record RecordedHit(LivingEntity target, DamageSource source, float amount) {}
	/**
	 * Stores the projectile's full NBT at launch. run strips the UUID so each copy gets a fresh
	 * one, sets the owner again, and makes replayed arrows unpickable.
	 */
	private record Launch(EntityType<?> type, CompoundTag tag, LivingEntity owner) {
		Launch(Projectile projectile, LivingEntity owner) { this(projectile.getType(), projectile.saveWithoutId(new CompoundTag()), owner); }
		void run(ServerLevel level) {
			Entity entity = type.create(level);
			if (!(entity instanceof Projectile projectile)) return;
			CompoundTag data = tag.copy();
			data.remove("UUID");
			projectile.load(data);
			projectile.setOwner(owner);
			if (projectile instanceof AbstractArrow arrow) arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
			level.addFreshEntity(projectile);
		}
	}

	private static void cancelRevival(UUID id) {
		Revival revive = REVIVALS.remove(id);
		if (revive == null) return;
		AquilarVfxPayload.send(revive.level, revive.point, new AquilarVfxPayload.Effect(3, revive.owner.getId(), revive.owner.getId(),
				revive.point.x, revive.point.y, revive.point.z, revive.ground.x, revive.ground.y, revive.ground.z, 24F, 0, 1, 0D));
	}
	/**
	 * In the realm dimension the floor is y 80 or the current height, whichever is lower.
	 * Elsewhere the box is swept 32 blocks down, and if nothing stops it the entity stays where it
	 * is.
	 */
	private static Vec3 revivalFloor(LivingEntity entity) {
		Vec3 point = entity.position();
		if (entity.level().dimension().equals(AquilarRealms.WORLD)) return new Vec3(point.x, Math.min(point.y, 80D), point.z);
		Vec3 fall = new Vec3(0D, -32D, 0D);
		Vec3 descent = Entity.collideBoundingBox(entity, fall, entity.getBoundingBox(), entity.level(),
				entity.level().getEntityCollisions(entity, entity.getBoundingBox().expandTowards(fall)));
		return descent.y > -31.999999D ? point.add(descent) : point;
	}
	private record Revival(LivingEntity owner, ManasSkillInstance instance, ServerLevel level, long started, int duration,
			Vec3 point, Vec3 ground) {}
	private record Echo(LivingEntity owner, LivingEntity target, DamageSource source, double amount, long at,
			Territory territory, int generation) {}
	private record ReplayPermit(Territory territory, int generation) {}

	/**
	 * Holds one held skill input. territory and generation capture the replay running when it
	 * began, so validReplay() can tell a replay-owned charge from a live one.
	 */
	private static final class Charge {
		final LivingEntity owner;
		final ServerLevel level;
		final long started;
		final Territory territory;
		final int generation;
		final int visualKey;
		final ManasSkillInstance instance;
		final int mode;
		final Entity target;
		final Vec3 point;
		final int starCastTicks;
		final double starCost;
		final double starRadius;
		long last;
		int ticks;
		boolean done;
		double starPower;

		Charge(LivingEntity owner, ManasSkillInstance instance, int mode, Entity target, long last, Vec3 point) {
			this.owner = owner;
			level = (ServerLevel) owner.level();
			started = last;
			territory = replayTerritory;
			generation = territory == null ? 0 : territory.generation;
			// Fling charges pack the direction into the key as 4 + 16 × (FlingDirection mod 4),
			// and other modes use the mode itself.
			visualKey = mode == 4 ? 4 + 16 * Math.floorMod(instance.getOrCreateTag().getInt("FlingDirection"), 4) : mode;
			this.instance = instance;
			this.mode = mode;
			this.target = target;
			this.last = last;
			this.point = point;
			starCastTicks = Math.max(1, config().sharioCastTicks.get());
			starCost = config().sharioCost.get();
			starRadius = config().sharioRadius.get();
		}

		/**
		 * True only while the capturing territory is still active, in the same loop, and the owner
		 * still belongs to it.
		 */
		boolean validReplay() {
			return territory != null && territory.active() && territory.generation == generation
					 && PARTICIPANTS.get(owner.getUUID()) == territory;
		}
	}

	private static final class Seal {
		final LivingEntity owner;
		final LivingEntity target;
		final ManasSkillInstance instance;
		final ServerLevel level;
		final Vec3 point;
		final long until;
		final float hp;
		final double shp;
		final double mp;
		double durability;

		Seal(LivingEntity owner, LivingEntity target, ManasSkillInstance instance) {
			this.owner = owner;
			this.target = target;
			this.instance = instance;
			level = (ServerLevel) target.level();
			point = target.position();
			// Duration is sealSeconds × 20 ticks, doubled while the owner is boosted, so 10
			// seconds gives 200 or 400 ticks.
			until = level.getGameTime() + values(instance).sealSeconds.get() * 20 * (boosted(owner) ? 2 : 1);
			durability = values(instance).sealDurability.get();
			hp = target.getHealth();
			shp = TensuraStorages.getExistenceFrom(target).getSpiritualHealth();
			mp = TensuraStorages.getExistenceFrom(target).getMagicule();
		}
		void visual() { visual(40); }
		void visual(int life) {
			Vec3 center = point.add(0D, target.getBbHeight() * 0.5D, 0D);
			AquilarVfxPayload.send(level, point, new AquilarVfxPayload.Effect(2, owner.getId(), target.getId(), center.x, center.y, center.z,
					point.x, point.y, point.z, 0.75F, life, tier(instance), durability));
		}
	}

	/**
	 * A delayed area attack. Star attacks hit once after their delay. Otherwise a timed sequence
	 * of hits runs around the point. Attacks created during a replay die with that replay's
	 * generation.
	 */
	private static final class Attack {
		final LivingEntity owner;
		final ManasSkillInstance instance;
		final Vec3 point;
		final Vec3 origin;
		final Vec3 from;
		final int key;
		final int life;
		final Territory territory;
		final int generation;
		final boolean star;
		boolean completed;
		final ServerLevel level;
		final long start;
		final int starDelay;
		final double starRadius;
		final double starDamage;
		final double starPower;

		Attack(LivingEntity owner, ManasSkillInstance instance, Vec3 point, boolean star) {
			this(owner, instance, point, star, 1D, config().sharioRadius.get());
		}

		Attack(LivingEntity owner, ManasSkillInstance instance, Vec3 point, boolean star, double power, double baseRadius) {
			this.owner = owner;
			this.instance = instance;
			this.point = point;
			this.star = star;
			level = (ServerLevel) owner.level();
			start = level.getGameTime();
			territory = replayTerritory;
			generation = territory == null ? 0 : territory.generation;
			starPower = Math.clamp(power, 1D, 64D);
			// The star delay grows with √power: power 4 gives 336 + 144 × 2 = 624 ticks, unless
			// the config delay is longer. Radius scales by √power, up to 256, and damage by
			// power², so power 4 deals 16× base.
			starDelay = star ? Math.max(config().sharioDelayTicks.get(), (int) Math.ceil(336D + 144D * Math.sqrt(starPower))) : config().sharioDelayTicks.get();
			starRadius = Math.min(256D, baseRadius * Math.sqrt(power));
			starDamage = config().sharioDamage.get() * power * power;
			origin = owner.position();
			from = star ? point : owner.getEyePosition();
			key = ++nextAttackKey;
			life = star ? starDelay + 420 : 80;
			AquilarLine.visual(owner, star ? 10 : 9, key, from, point, star ? (float) starPower : 8F, life, tier(instance),
					star ? starDelay / 20D : 0D);
		}

		/**
		 * Returns true when the attack should be removed from ATTACKS. A lost owner, a changed
		 * skill or a stale replay cancels it. After completion it lingers until its life ends so
		 * the visuals finish.
		 */
		boolean tick() {
			if (!owner.isAlive() || owner.isRemoved() || owner.level() != level || best(owner) != instance
					|| territory != null && (!territory.active() || territory.generation != generation)) {
				cancel();
				return true;
			}
			if (completed) return level.getGameTime() - start >= life;
			boolean previous = replaying;
			Territory previousTerritory = replayTerritory;
			if (territory != null) {
				replaying = true;
				replayTerritory = territory;
			}
			try {
				completed = update();
				// If the hit itself removed this attack, for example through clearTransient, the
				// attack sends its cancel and finishes.
				if (!active()) {
					cancel();
					return true;
				}
				return completed && level.getGameTime() - start >= life;
			} finally {
				replaying = previous;
				replayTerritory = previousTerritory;
			}
		}
		void cancel() {
			AquilarVfxPayload.send(level, origin, new AquilarVfxPayload.Effect(star ? 10 : 9, owner.getId(), key, from.x, from.y, from.z,
					point.x, point.y, point.z, star ? (float) starPower : 8F, 0, tier(instance), 0D));
		}
		/**
		 * A star strikes 60 ticks after its delay, with a block-only explosion when skill griefing
		 * is on. The other attack hits at age 1 (breath, also emptying air and paralysing), 20
		 * (rail), pulls enemies inward on ticks 40–59, and hits again at 60.
		 */
		boolean update() {
			long age = level.getGameTime() - start;
			if (star) {
				if (age < starDelay + 60) return false;
				hit(starRadius, starDamage, TensuraDamageTypes.LIGHTNING);
				if (!active()) return true;
				if (level.getGameRules().getBoolean(TensuraGameRules.SKILL_GRIEFING)) level.explode(owner,
						TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.LIGHTNING, owner), new ExplosionDamageCalculator() {
							// The explosion neither damages nor pushes entities, so only blocks
							// are affected.
							@Override public boolean shouldDamageEntity(Explosion explosion, Entity entity) { return false; }
							@Override public float getKnockbackMultiplier(Entity entity) { return 0F; }
						}, point.x, point.y, point.z, (float) Math.min(8D, starRadius), false, Level.ExplosionInteraction.BLOCK);
				snap(owner, 1);
				return true;
			}
			if (age == 1) {
				hit(4D, config().l29BreathDamage.get(), TensuraDamageTypes.FIRE_ELEMENTAL);
				if (!active()) return true;
				for (LivingEntity target : enemies(4D)) if (target.getMaxAirSupply() > 0 && !target.canBreatheUnderwater()) {
					if (!active()) return true;
					target.setAirSupply(0);
					target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 60, 0, false, false, true));
				}
			}
			if (age == 20L) hit(1.5D, config().l29RailDamage.get(), TensuraDamageTypes.SPACE_ELEMENTAL);
			if (age >= 40L && age < 60L) for (LivingEntity target : enemies(8D)) {
				if (!active()) return true;
				target.setDeltaMovement(point.subtract(target.position()).normalize().scale(0.5D));
				target.hurtMarked = true;
				if (target instanceof ServerPlayer player) player.connection.send(new ClientboundSetEntityMotionPacket(player));
			}
			if (age == 60L) {
				hit(8D, config().l29GravityDamage.get(), TensuraDamageTypes.GRAVITY_PRESS);
				return true;
			}
			return age > 80L;
		}
		/**
		 * Filters the box query by true distance, so only enemies within the sphere around the
		 * point count.
		 */
		List<LivingEntity> enemies(double radius) {
			return level.getEntitiesOfClass(LivingEntity.class, new AABB(point, point).inflate(radius),
					e -> e.isAlive() && !allied(owner, e) && e.distanceToSqr(point) <= radius * radius);
		}
		/**
		 * Still listed in ATTACKS and, for replay attacks, still in the same loop. Checked between
		 * hits because each hit can tear the attack down.
		 */
		boolean active() { return ATTACKS.contains(this) && (territory == null || territory.active() && territory.generation == generation); }
		void hit(double radius, double amount, ResourceKey<DamageType> type) {
			for (LivingEntity target : enemies(radius)) {
				if (!active()) return;
				// Each hit is scaled by the owner's damage multiplier at the moment of the strike,
				// not at creation.
				target.hurt(TensuraDamageTypes.getEntityDamageSource(level, type, owner), (float) (amount * damageMultiplier(owner)));
			}
		}
	}
}
