/*
 * Keeps the server-wide Netherveil state in one SavedData held in the overworld's data storage. It
 * stores whether a spread is active, the heart's dimension and position, power and the phase
 * derived from it, the founder and controllers, and a FIFO frontier queue with visited and
 * infected sets of packed block positions. It also stores genome points and upgrade levels. Every
 * mutator goes through markDirtySoft, so wrapping many changes in beginBatch/endBatch produces one
 * setDirty. start seeds the frontier; collapse clears the spread but keeps the founder,
 * controllers, directive, genomes and upgrades.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate.ainz.Netherveil;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class NetherveilSavedData extends SavedData {
	public static final String DATA_NAME = "tenaddex_netherveil";

	// ---------------------------------------------------------------------
	// Core spread state
	// ---------------------------------------------------------------------
	private boolean active = false;
	/**
	 * The heart fields are set by start and nulled by collapse, so both are null while no spread
	 * is active.
	 */
	private ResourceLocation heartDim = null;
	private BlockPos heartPos = null;

	/**
	 * Capped at Long.MAX_VALUE / 4 by addPower; phase is always derived from it by recalcPhase.
	 */
	private long power = 0L; // used for phase gating
	private int phase = 1; // 1..10

	/**
	 * Counted down one per tickGlobalCooldown call and never stored below 0.
	 */
	private int globalTickCooldown = 0; // global tick throttle

	// ---------------------------------------------------------------------
	// Founder + controllers
	// ---------------------------------------------------------------------
	private final Set<UUID> controllers = new HashSet<>();
	/**
	 * Only the first start sets this, because start assigns it only while it is null; collapse
	 * leaves it in place.
	 */
	private UUID founder = null;

	// Directive: clamped to 0..3
	private int spreadDirective = 0;

	// ---------------------------------------------------------------------
	// Spread frontier queues / visited
	// ---------------------------------------------------------------------
	private final LinkedList<Long> queue = new LinkedList<>();
	/**
	 * Queue, visited and infected hold positions packed with BlockPos.asLong; the queue is polled
	 * from the head and appended at the tail, so the spread runs breadth-first.
	 */
	private final Set<Long> visited = new HashSet<>();

	// per-block infected registry
	private final Set<Long> infected = new HashSet<>();

	// ---------------------------------------------------------------------
	// Genomes / upgrades
	// ---------------------------------------------------------------------
	private long genomePoints = 0L;
	/**
	 * Grows with every count passed to onBlocksInfected and is independent of the infected set's
	 * size, so it survives collapse.
	 */
	private long lifetimeInfected = 0L;

	/**
	 * Upgrade levels start at 0 and have no upper bound; upgradeCostFor prices the next level from
	 * these.
	 */
	private int upSpread = 0; // spread speed
	private int upPulse = 0; // pulse strength
	private int upVein = 0; // vein bias
	private int upResilience = 0; // anti-stall

	// Batch dirty flag
	private boolean batching = false;
	/**
	 * Counts changes whose setDirty was held back during a batch; only whether it is above 0
	 * matters to endBatch.
	 */
	private int dirtyMarks = 0;

	// ---------------------------------------------------------------------
	// Load/Get
	// ---------------------------------------------------------------------
	public static NetherveilSavedData get(MinecraftServer server) {
		// The data always lives on the overworld, whatever dimension the heart is in, so every
		// level shares one instance.
		ServerLevel overworld = server.getLevel(Level.OVERWORLD);
		if (overworld == null)
			throw new IllegalStateException("Overworld missing; cannot load Netherveil data.");

		// computeIfAbsent returns the cached instance, or builds it by load from disk, or creates
		// a fresh default when nothing is saved; the registries argument is ignored.
		return overworld.getDataStorage().computeIfAbsent(
				new SavedData.Factory<>(NetherveilSavedData::new, (tag, registries) -> load(tag)),
				DATA_NAME);
	}

	public static NetherveilSavedData get(ServerLevel level) {
		return get(level.getServer());
	}

	// ---------------------------------------------------------------------
	// Batch mode
	// ---------------------------------------------------------------------
	public void beginBatch() {
		// This is a single flag, not a depth counter, so one endBatch ends batching even after two
		// beginBatch calls.
		batching = true;
	}

	public void endBatch() {
		batching = false;
		// A batch with no changes issues no setDirty at all.
		if (dirtyMarks > 0) {
			dirtyMarks = 0;
			setDirty();
		}
	}

	private void markDirtySoft() {
		if (batching) {
			dirtyMarks++;
			// do NOT setDirty while batching
			return;
		}
		setDirty();
	}

	// ---------------------------------------------------------------------
	// Core getters/setters
	// ---------------------------------------------------------------------
	public boolean isActive() {
		return active;
	}

	/**
	 * Restarting while already active replaces the heart and wipes the frontier and infected sets,
	 * but keeps power, phase and genomes.
	 */
	public void start(ResourceLocation dim, BlockPos pos, UUID founderId) {
		this.active = true;
		this.heartDim = dim;
		// The position is stored with immutable(), so a mutable BlockPos the caller keeps changing
		// cannot move the stored heart.
		this.heartPos = pos.immutable();

		if (this.founder == null)
			this.founder = founderId;
		this.controllers.add(founderId);

		this.queue.clear();
		this.visited.clear();

		// seed infected with heart
		this.infected.clear();
		// The heart goes into queue, visited and infected together, so spreading begins at the
		// heart and never re-queues it.
		long h = pos.asLong();
		this.queue.add(h);
		this.visited.add(h);
		this.infected.add(h);

		markDirtySoft();
	}

	public void collapse() {
		this.active = false;
		this.heartDim = null;
		this.heartPos = null;

		this.power = 0L;
		this.phase = 1;
		this.globalTickCooldown = 0;

		this.queue.clear();
		this.visited.clear();
		this.infected.clear();

		markDirtySoft();
	}

	public ResourceLocation getHeartDim() {
		return heartDim;
	}

	public BlockPos getHeartPos() {
		return heartPos;
	}

	public long getPower() {
		return power;
	}

	public int getPhase() {
		return phase;
	}

	public void addPower(long amount) {
		if (amount <= 0)
			return;
		// Every positive add recomputes the phase, so phase follows power immediately.
		this.power = Math.min(Long.MAX_VALUE / 4, this.power + amount);
		recalcPhase();
		markDirtySoft();
	}

	// Phase curve
	private void recalcPhase() {
		// 1 phase per 250k power, caps at 10
		int p = 1 + (int) Math.min(9, power / 250_000L);
		this.phase = Math.max(1, p);
	}

	public int getSpreadDirective() {
		return spreadDirective;
	}

	public void setSpreadDirective(int d) {
		// For example, 5 is stored as 3 and -2 as 0.
		this.spreadDirective = Math.max(0, Math.min(3, d));
		markDirtySoft();
	}

	public int getGlobalTickCooldown() {
		return globalTickCooldown;
	}

	public void setGlobalTickCooldown(int ticks) {
		this.globalTickCooldown = Math.max(0, ticks);
		markDirtySoft();
	}

	public void tickGlobalCooldown() {
		// Marks dirty only when the value actually drops, so idle ticks at 0 cost no save.
		if (globalTickCooldown > 0) {
			globalTickCooldown--;
			markDirtySoft();
		}
	}

	// ---------------------------------------------------------------------
	// Founder / controllers
	// ---------------------------------------------------------------------
	public UUID getFounder() {
		return founder;
	}

	public void setFounder(UUID id) {
		this.founder = id;
		markDirtySoft();
	}

	public boolean isController(UUID id) {
		return controllers.contains(id);
	}

	/**
	 * Returns the live set itself, so changes made through it skip markDirtySoft and are saved
	 * only when something else marks the data dirty.
	 */
	public Set<UUID> getControllers() {
		return controllers;
	}

	public void addController(UUID id) {
		controllers.add(id);
		markDirtySoft();
	}

	public void removeController(UUID id) {
		controllers.remove(id);
		markDirtySoft();
	}

	// ---------------------------------------------------------------------
	// Queue helpers
	// ---------------------------------------------------------------------
	public int queueSize() {
		return queue.size();
	}

	public void queueAdd(long pos) {
		// Duplicates are not filtered here; isVisited and markVisited are the separate guard
		// against queuing a position twice.
		queue.add(pos);
		markDirtySoft();
	}

	public Long queuePoll() {
		// Returns null instead of throwing when the frontier is empty.
		if (queue.isEmpty())
			return null;
		Long v = queue.poll();
		markDirtySoft();
		return v;
	}

	public boolean isVisited(long pos) {
		return visited.contains(pos);
	}

	public void markVisited(long pos) {
		visited.add(pos);
		markDirtySoft();
	}

	// ---------------------------------------------------------------------
	// Infected registry helpers
	// ---------------------------------------------------------------------
	public boolean isInfected(long pos) {
		return infected.contains(pos);
	}

	public void markInfected(long pos) {
		infected.add(pos);
		markDirtySoft();
	}

	public int infectedSize() {
		return infected.size();
	}

	public int visitedSize() {
		return visited.size();
	}

	// ---------------------------------------------------------------------
	// Genome points / lifetime infected
	// ---------------------------------------------------------------------
	public long getGenomePoints() {
		return genomePoints;
	}

	public void addGenomePoints(long amt) {
		if (amt <= 0)
			return;
		// Capped at Long.MAX_VALUE / 4, like power; non-positive amounts are ignored.
		genomePoints = Math.min(Long.MAX_VALUE / 4, genomePoints + amt);
		markDirtySoft();
	}

	public boolean spendGenomePoints(long amt) {
		// A zero or negative amount succeeds without change; a shortfall returns false and leaves
		// the balance alone, so 30 points spending 45 stays at 30.
		if (amt <= 0)
			return true;
		if (genomePoints < amt)
			return false;
		genomePoints -= amt;
		markDirtySoft();
		return true;
	}

	public long getLifetimeInfected() {
		return lifetimeInfected;
	}

	public void onBlocksInfected(int count) {
		if (count <= 0)
			return;
		lifetimeInfected = Math.min(Long.MAX_VALUE / 4, lifetimeInfected + count);

		// Genome reward: one point per step blocks; the step shrinks as phase rises
		long step = Math.max(20L, 70L - (phase * 4L));
		long gained = count / step;
		// A batch smaller than the step still earns 1 point when the updated lifetime total lands
		// on a multiple of the step, for example reaching 132 at phase 1.
		if (gained <= 0 && (lifetimeInfected % step) == 0L)
			gained = 1;

		if (gained > 0)
			addGenomePoints(gained);
		markDirtySoft();
	}

	// ---------------------------------------------------------------------
	// Upgrades
	// ---------------------------------------------------------------------
	public int getUpSpread() {
		return upSpread;
	}

	public int getUpPulse() {
		return upPulse;
	}

	public int getUpVein() {
		return upVein;
	}

	public int getUpResilience() {
		return upResilience;
	}

	/**
	 * These only raise the level; checking and spending genome points is left to the caller
	 * through spendGenomePoints.
	 */
	public void upgradeSpread() {
		upSpread++;
		markDirtySoft();
	}

	public void upgradePulse() {
		upPulse++;
		markDirtySoft();
	}

	public void upgradeVein() {
		upVein++;
		markDirtySoft();
	}

	public void upgradeResilience() {
		upResilience++;
		markDirtySoft();
	}

	public long upgradeCostFor(String type) {
		int lvl;
		// Switching on a null type throws NullPointerException.
		switch (type) {
			case "spread" -> lvl = upSpread;
			case "pulse" -> lvl = upPulse;
			case "vein" -> lvl = upVein;
			case "resilience" -> lvl = upResilience;
			// An unknown type prices as level 999,999, about 2 × 10^13 points, which no capped
			// balance in practice reaches.
			default -> lvl = 999_999;
		}

		// The cost is 25 + 20·lvl² + 10·lvl, so levels 0, 1, 2 and 3 cost 25, 55, 125 and 235.
		return 25L + ((long) lvl * lvl * 20L) + (lvl * 10L);
	}

	// ---------------------------------------------------------------------
	// Save
	// ---------------------------------------------------------------------
	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		// Null fields are left out of the tag, and the heart position is split into three ints;
		// each position set becomes a list of compounds under key "P".
		tag.putBoolean("Active", active);
		tag.putLong("Power", power);
		tag.putInt("Phase", phase);

		tag.putInt("GlobalTickCooldown", globalTickCooldown);

		if (founder != null)
			tag.putUUID("Founder", founder);
		if (heartDim != null)
			tag.putString("HeartDim", heartDim.toString());
		if (heartPos != null) {
			tag.putInt("HeartX", heartPos.getX());
			tag.putInt("HeartY", heartPos.getY());
			tag.putInt("HeartZ", heartPos.getZ());
		}

		// controllers
		ListTag ctrl = new ListTag();
		// The set order is arbitrary, so the controllers list carries no order.
		for (UUID id : controllers) {
			CompoundTag t = new CompoundTag();
			t.putUUID("Id", id);
			ctrl.add(t);
		}
		tag.put("Controllers", ctrl);

		tag.putInt("SpreadDirective", spreadDirective);

		// genomes + upgrades
		tag.putLong("GenomePoints", genomePoints);
		tag.putLong("LifetimeInfected", lifetimeInfected);

		tag.putInt("UpSpread", upSpread);
		tag.putInt("UpPulse", upPulse);
		tag.putInt("UpVein", upVein);
		tag.putInt("UpResilience", upResilience);

		// queue
		ListTag q = new ListTag();
		// The LinkedList is written head first, so the frontier order survives a save and load.
		for (Long p : queue) {
			CompoundTag t = new CompoundTag();
			t.putLong("P", p);
			q.add(t);
		}
		tag.put("Queue", q);

		// visited
		ListTag v = new ListTag();
		for (Long p : visited) {
			CompoundTag t = new CompoundTag();
			t.putLong("P", p);
			v.add(t);
		}
		tag.put("Visited", v);

		// infected
		ListTag inf = new ListTag();
		for (Long p : infected) {
			CompoundTag t = new CompoundTag();
			t.putLong("P", p);
			inf.add(t);
		}
		tag.put("Infected", inf);

		return tag;
	}

	// ---------------------------------------------------------------------
	// Load
	// ---------------------------------------------------------------------
	public static NetherveilSavedData load(CompoundTag tag) {
		// Missing keys read as 0, false or an empty list, which yields the same values as a fresh
		// instance.
		NetherveilSavedData data = new NetherveilSavedData();

		data.active = tag.getBoolean("Active");
		// Power is read without clamping, and the stored Phase is overwritten by the recalcPhase
		// call at the end, so power alone decides the phase.
		data.power = tag.getLong("Power");
		data.phase = Math.max(1, tag.getInt("Phase"));

		data.globalTickCooldown = Math.max(0, tag.getInt("GlobalTickCooldown"));

		if (tag.hasUUID("Founder"))
			data.founder = tag.getUUID("Founder");

		if (tag.contains("HeartDim")) {
			try {
				// An unparseable dimension string leaves heartDim null instead of failing the
				// whole load.
				data.heartDim = ResourceLocation.parse(tag.getString("HeartDim"));
			} catch (Throwable ignored) {
			}
		}

		// The heart position is restored only when all three coordinates exist.
		if (tag.contains("HeartX") && tag.contains("HeartY") && tag.contains("HeartZ")) {
			data.heartPos = new BlockPos(tag.getInt("HeartX"), tag.getInt("HeartY"), tag.getInt("HeartZ"));
		}

		// controllers
		data.controllers.clear();
		// Type 10 is the NBT compound tag, and getList yields an empty list when the key is
		// missing or holds another type.
		ListTag ctrl = tag.getList("Controllers", 10);
		for (int i = 0; i < ctrl.size(); i++) {
			CompoundTag t = ctrl.getCompound(i);
			if (t.hasUUID("Id"))
				data.controllers.add(t.getUUID("Id"));
		}

		// Clamped to 0..3 exactly as setSpreadDirective does, and the counters below are floored
		// at 0.
		data.spreadDirective = Math.max(0, Math.min(3, tag.getInt("SpreadDirective")));

		data.genomePoints = Math.max(0L, tag.getLong("GenomePoints"));
		data.lifetimeInfected = Math.max(0L, tag.getLong("LifetimeInfected"));

		data.upSpread = Math.max(0, tag.getInt("UpSpread"));
		data.upPulse = Math.max(0, tag.getInt("UpPulse"));
		data.upVein = Math.max(0, tag.getInt("UpVein"));
		data.upResilience = Math.max(0, tag.getInt("UpResilience"));

		// queue
		data.queue.clear();
		ListTag q = tag.getList("Queue", 10);
		for (int i = 0; i < q.size(); i++) {
			CompoundTag t = q.getCompound(i);
			// List entries without a "P" key are skipped instead of being read as position 0.
			if (t.contains("P"))
				data.queue.add(t.getLong("P"));
		}

		// visited
		data.visited.clear();
		ListTag v = tag.getList("Visited", 10);
		for (int i = 0; i < v.size(); i++) {
			CompoundTag t = v.getCompound(i);
			if (t.contains("P"))
				data.visited.add(t.getLong("P"));
		}

		// infected
		data.infected.clear();
		ListTag inf = tag.getList("Infected", 10);
		for (int i = 0; i < inf.size(); i++) {
			CompoundTag t = inf.getCompound(i);
			if (t.contains("P"))
				data.infected.add(t.getLong("P"));
		}

		// ensure phase always consistent after load
		data.recalcPhase();

		return data;
	}
}
