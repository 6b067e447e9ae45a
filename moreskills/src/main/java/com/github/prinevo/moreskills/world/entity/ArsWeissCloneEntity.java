/*
 * Each server tick follows a fixed order: lifetime countdown, owner check, hive-memory
 * bookkeeping, then either the step of a mirrored cast or one step of the current mode, and
 * finally chunk keeping. The mode string drives a small state machine: gather, mine, hunt and army
 * switch to "returning" once cargo reaches the requested amount, and returning drops back to guard
 * near the owner. New commands are applied once per clone through a command id, which is kept
 * across chunk reloads by a static map. The owner UUID is synced entity data, while mode, query,
 * amounts and lifetime are stored in the entity's save tag.
 */
package com.github.prinevo.moreskills.world.entity;

import com.github.prinevo.moreskills.handler.AlbisVinaHandler;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Ice clone of its owner (Albis Vina formula clones and Elfaria's Ars Weiss workers). A clone
 * follows its owner, fights whatever threatens the owner (ArsWeissCloneCombatTactics), mirrors the
 * owner's magic casts, and, for worker clones, carries out the owner's newest clone command
 * (ArsWeissCloneCommandHub): gather/mine an item, hunt a mob, raise an army, locate, guard, or
 * report status. Clones share what they find through ArsWeissCloneHiveMemory. It shatters when its
 * time runs out or its owner is gone.
 */
public class ArsWeissCloneEntity extends PathfinderMob {
    /**
     * Kept as synced entity data, so both client and server copies of the clone can read the
     * owner.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.defineId(ArsWeissCloneEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Radius used for the guard threat scan and for the gather block scan; the block scan also
     * reaches 6 blocks up and down, giving a 25 x 13 x 25 box.
     */
    private static final int SCAN_RADIUS = 12;
    /**
     * Last command id each worker clone applied, by clone UUID. Held in memory like the hub's
     * commands, so a clone reloaded from its chunk does not apply the same command again.
     */
    private static final Map<UUID, Long> APPLIED_COMMANDS = new HashMap<>();

    /**
     * Counts down only while positive; -1 or 0 means no timed shatter, and a save without the key
     * loads as 0.
     */
    private int lifeTicks = -1;
    private boolean albisFormula;
    private boolean elfariaWorker;
    /**
     * Consecutive ticks with the owner absent or in another level; reset to 0 as soon as the owner
     * is seen.
     */
    private int ownerMissingTicks;

    // Mirrored magic cast: the owner's skill instance replayed by the clone.
    private ManasSkillInstance castInstance;
    private int castMode;
    private int castKey;
    private int castTime;
    /**
     * -1 means no cast is running; a cast is active only while the instance is set and this is 0
     * or more.
     */
    private int castHeld = -1;

    // Worker command state.
    private long commandId;
    /**
     * Selects the branch in tick; any string not matched there, including "guard", runs the guard
     * behaviour.
     */
    private String mode = "guard";
    private String query = "";
    private int needed;
    /**
     * Units delivered toward needed (blocks mined, mobs killed or recruited); with needed 0 a work
     * mode turns to "returning" on its first step.
     */
    private int cargo;
    private String reason = "idle";
    private String last = "";
    /**
     * Block being mined, or the last seen position of the hunt target; shown in the status line.
     */
    private BlockPos goal;
    /**
     * Ticks spent navigating while barely moving; at 60, follow teleports the clone to the owner.
     */
    private int stuck;
    private Vec3 lastPos = Vec3.ZERO;
    /**
     * Chunk this clone holds a forced ticket for, or null; released when it comes back near the
     * owner, changes chunk, or is removed.
     */
    private ChunkPos forcedChunk;

    public ArsWeissCloneEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        // Together with removeWhenFarAway returning false, this keeps the clone from despawning
        // away from players.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.32D)
                .add(Attributes.ATTACK_DAMAGE, 8.0D)
                .add(Attributes.FOLLOW_RANGE, 48.0D)
                .add(Attributes.ARMOR, 6.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // No owner until setOwnerData or a loaded save tag fills it.
        builder.define(DATA_OWNER, Optional.empty());
    }

    /** Binds the clone to its owner; a duration of -1 means it lasts until shattered. */
    public void setOwnerData(Player owner, int duration) {
        this.entityData.set(DATA_OWNER, Optional.of(owner.getUUID()));
        this.lifeTicks = duration;
    }

    public UUID getOwnerUUIDValue() { return this.entityData.get(DATA_OWNER).orElse(null); }

    public Player getOwnerPlayer() {
        UUID id = this.getOwnerUUIDValue();
        // Returns null both when no owner is set and when the owner is not in this clone's level,
        // so tick treats both as a missing owner.
        return id == null ? null : this.level().getPlayerByUUID(id);
    }

    private ServerPlayer serverOwner() {
        return this.getOwnerPlayer() instanceof ServerPlayer player ? player : null;
    }

    public void setAlbisFormulaClone() { this.albisFormula = true; }
    public boolean isAlbisFormulaClone() { return this.albisFormula; }
    public void setElfariaWorkerClone() { this.elfariaWorker = true; }
    public boolean isElfariaWorkerClone() { return this.elfariaWorker; }
    public boolean isContinuingCast() { return this.castInstance != null && this.castHeld >= 0; }

    public void copyLookFrom(LivingEntity entity) {
        this.setYRot(entity.getYRot());
        this.setXRot(entity.getXRot());
        this.setYHeadRot(entity.getYHeadRot());
    }

    /**
     * Replays the owner's cast from a snapshot of the skill instance: pressed now, held for the
     * cast time, then released, facing the owner's look direction.
     */
    public void startMirroredMagicCast(ResourceLocation skillId, int mode, int keyNumber, int castTime, Vec3 look, float xRot, float yRot, CompoundTag instanceTag) {
        ManasSkillInstance instance;
        try {
            // A malformed snapshot may throw; any failure drops the cast without side effects.
            instance = ManasSkillInstance.fromNBT(instanceTag);
        } catch (Throwable e) {
            return;
        }
        // Rejects a snapshot whose skill id differs from the requested one.
        if (instance == null || !skillId.equals(instance.getSkillId())) return;
        this.castInstance = instance;
        this.castMode = mode;
        this.castKey = keyNumber;
        // Clamped to 1 so a cast always ends: with castTime 3, ticks 1 and 2 call onHeld and tick
        // 3 releases; with 1 or less it releases on the first tick.
        this.castTime = Math.max(1, castTime);
        this.castHeld = 0;
        this.setXRot(xRot);
        this.setYRot(yRot);
        this.setYHeadRot(yRot);
        // Aims at a point 8 blocks along the owner's look vector from the clone's eye, so
        // directional skills fire the same way as the owner's.
        this.getLookControl().setLookAt(this.getX() + look.x * 8.0D, this.getEyeY() + look.y * 8.0D, this.getZ() + look.z * 8.0D);
        // The press happens at once; the hold and release steps come from tickCast in later ticks.
        instance.onPressed(this, keyNumber, mode);
    }

    private void tickCast() {
        this.castHeld++;
        if (this.castHeld < this.castTime) {
            this.castInstance.onHeld(this, this.castHeld, this.castMode);
            return;
        }
        // Clearing both fields afterwards ends isContinuingCast, so the next tick resumes normal
        // mode handling.
        this.castInstance.onRelease(this, this.castHeld, this.castKey, this.castMode);
        this.castInstance = null;
        this.castHeld = -1;
    }

    /** Breaks the clone into ice; with effects it bursts into snow and glass sounds. */
    public void shatter(boolean effects) {
        // Particles and sound are sent only on the server and only when asked; the discard below
        // runs in every case.
        if (this.level() instanceof ServerLevel level && effects) {
            level.sendParticles(ParticleTypes.SNOWFLAKE, this.getX(), this.getY() + 1.0D, this.getZ(), 20, 0.3D, 0.5D, 0.3D, 0.05D);
            level.playSound(null, this.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.NEUTRAL, 0.8F, 1.6F);
        }
        this.discard();
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Releases the forced chunk on any kind of removal, so no ticket outlives the clone.
        if (this.level() instanceof ServerLevel level && this.forcedChunk != null) {
            ArsWeissCloneChunkTickets.release(level, this.forcedChunk);
            this.forcedChunk = null;
        }
        super.remove(reason);
        // Only removals that destroy the clone drop its applied command id; an unload keeps it so
        // the reloaded clone can restore commandId.
        if (reason.shouldDestroy()) APPLIED_COMMANDS.remove(this.getUUID());
        if (!this.level().isClientSide()) AlbisVinaHandler.forgetClone(this);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel level) || !this.isAlive()) return;

        // Pre-decrement: a clone with lifeTicks 1 shatters on this tick instead of reaching 0 and
        // living on untimed.
        if (this.lifeTicks > 0 && --this.lifeTicks == 0) {
            this.shatter(true);
            return;
        }
        ServerPlayer owner = this.serverOwner();
        // The counter is pre-incremented, so the clone shatters on the 101st consecutive tick
        // without its owner; each of those ticks does no work.
        if (owner == null || owner.level() != level) {
            if (++this.ownerMissingTicks > 100) this.shatter(true);
            return;
        }
        this.ownerMissingTicks = 0;
        long time = level.getGameTime();
        String dim = level.dimension().location().toString();
        // Logs this clone's position in the owner's hive memory every tick.
        ArsWeissCloneHiveMemory.touch(owner.getUUID(), this.getUUID(), dim, this.blockPosition(), time);
        // Every 200 ticks of this clone's life, stale hive memory and chunk tickets are pruned
        // against the current game time.
        if (this.tickCount % 200 == 0) {
            ArsWeissCloneHiveMemory.prune(owner.getUUID(), time);
            ArsWeissCloneChunkTickets.prune(level, time);
        }

        // A running mirrored cast takes the whole tick: no command reading, movement or chunk
        // keeping until it is released.
        if (this.isContinuingCast()) {
            this.tickCast();
            return;
        }
        // Only worker clones read commands; other clones stay in guard unless a saved mode was
        // loaded.
        if (this.elfariaWorker) this.readCommand(owner);
        // Runs before the mode step so follow sees this tick's stuck count.
        this.trackStuck();

        switch (this.mode) {
            case "gather", "mine" -> this.tickGather(level, owner, dim, time);
            case "hunt" -> this.tickHunt(level, owner, dim, time, false);
            case "army" -> this.tickHunt(level, owner, dim, time, true);
            case "returning" -> this.tickReturn(owner);
            default -> this.tickGuard(owner);
        }
        this.keepChunk(level, owner);
    }

    // ---- commands -------------------------------------------------------------------------

    private void readCommand(ServerPlayer owner) {
        ArsWeissCloneCommandHub.Command command = ArsWeissCloneCommandHub.latest(owner.getUUID());
        // The hub's latest command is read every tick, but the id check makes each command apply
        // once per clone.
        if (command == null || command.id() == this.commandId) return;
        this.commandId = command.id();
        APPLIED_COMMANDS.put(this.getUUID(), this.commandId);
        this.query = command.query();
        this.needed = command.amount();
        // Every new command resets cargo and goal and replaces query and needed; locate, send and
        // status leave the mode as it was.
        this.cargo = 0;
        this.goal = null;
        this.reason = command.command();
        switch (command.command()) {
            case "gather", "mine", "hunt", "army", "guard" -> this.mode = command.command();
            case "locate", "send" -> this.locate(owner);
            case "status" -> owner.sendSystemMessage(this.statusLine(owner));
            default -> this.mode = "guard";
        }
    }

    private void locate(ServerPlayer owner) {
        String dim = owner.level().dimension().location().toString();
        // Searches the owner's hive memory for the query within 512 blocks in the owner's
        // dimension.
        BlockPos known = ArsWeissCloneHiveMemory.nearest(owner.getUUID(), dim, this.query, this.blockPosition(), 512);
        // When nothing is remembered, the reply joins three hints from the intel helpers,
        // separated by " / ".
        String text = known != null
                ? "Found " + this.query + " at " + known.toShortString()
                : ArsWeissCloneTensuraIntel.bestLootPlace(this.query) + " / " + ArsWeissCloneLootIntel.structureHint(this.query)
                + " / " + ArsWeissCloneTensuraIntel.recipeHint(this.query);
        this.last = text;
        owner.sendSystemMessage(net.minecraft.network.chat.Component.literal("[Clone #" + this.cloneNumber(owner) + "] " + text));
    }

    private net.minecraft.network.chat.Component statusLine(ServerPlayer owner) {
        // Remaining is needed minus cargo; the final flag is true only for the owner's first
        // clone.
        return ArsWeissCloneStatusFormatter.line(this.cloneNumber(owner), this.reason, this.mode, this.query, this.cargo,
                this.needed - this.cargo, this.needed, this.goal == null ? "none" : this.goal.toShortString(),
                this.getNavigation().isDone() ? "idle" : "moving", this.stuck, this.last,
                ArsWeissCloneHiveMemory.discoveryCount(owner.getUUID()), ArsWeissCloneHiveMemory.cloneCount(owner.getUUID()),
                this.goal == null ? BlockPos.ZERO : this.goal, SCAN_RADIUS, this.blockPosition(),
                this.cloneNumber(owner) == 1);
    }

    private int cloneNumber(ServerPlayer owner) {
        // The handler's index is zero-based; players see clones numbered from 1.
        return AlbisVinaHandler.cloneIndex(owner.getUUID(), this) + 1;
    }

    // ---- modes ----------------------------------------------------------------------------

    /** Follows the owner and fights the best-scored threat near it. */
    private void tickGuard(ServerPlayer owner) {
        // A threat is any valid army target that is targeting the owner or this clone, or is the
        // owner's last attacker or last victim; the lowest-scored one wins.
        LivingEntity target = this.pickTarget(owner, SCAN_RADIUS, e -> ArsWeissCloneTensuraSupport.canBeArmyTarget(owner, e)
                && (e instanceof Mob mob && (mob.getTarget() == owner || mob.getTarget() == this) || e == owner.getLastHurtByMob() || e == owner.getLastHurtMob()));
        if (target != null) {
            this.fight(owner, target);
            return;
        }
        this.follow(owner);
    }

    private void tickReturn(ServerPlayer owner) {
        // Within 3 blocks (9 squared) counts as delivered; mined items already went to the owner,
        // so this only records the count and goes back to guard.
        if (this.distanceToSqr(owner) < 9.0D) {
            this.last = "delivered " + this.cargo;
            this.mode = "guard";
            return;
        }
        this.follow(owner);
    }

    private void tickHunt(ServerLevel level, ServerPlayer owner, String dim, long time, boolean army) {
        if (this.cargo >= this.needed) {
            this.mode = "returning";
            return;
        }
        LivingEntity target = this.getTarget();
        if (target == null || !target.isAlive()) {
            target = null;
            // The scan runs only if both the search governor and the scan budget allow it (hunt
            // costs 1 unit, gather 2); otherwise the target stays null this tick.
            if (ArsWeissCloneSearchGovernor.allow(owner.getUUID(), dim, army ? "army" : "hunt", time, 20, 4)
                    && ArsWeissCloneScanBudget.tryUse(owner.getUUID(), time, 1)) {
                // The ternary binds looser than the ||, so army mode uses only the army match
                // while hunt accepts any of the three tests.
                target = this.pickTarget(owner, 32, e -> army
                        ? ArsWeissCloneTensuraSupport.matchesArmyQuery(owner, e, this.query)
                        : ArsWeissCloneWorkerBrain.isMaterialMobTarget(owner, e, this.query)
                        || ArsWeissCloneTensuraSupport.matchesTensuraEntityQuery(e, this.query)
                        || ArsWeissCloneLootIntel.matchesLootMob(this.query, ArsWeissCloneHiveMemory.entityQuery(e)));
            }
            // Also clears a dead target, so it is not fought again.
            this.setTarget(target);
        }
        if (target == null) {
            // With no target in sight, heads for the nearest remembered spot within 128 blocks, or
            // else stays with the owner.
            BlockPos known = ArsWeissCloneHiveMemory.nearest(owner.getUUID(), dim, this.query, this.blockPosition(), 128);
            if (known != null) this.walkTo(Vec3.atBottomCenterOf(known), 1.1D);
            else this.follow(owner);
            return;
        }
        this.goal = target.blockPosition();
        ArsWeissCloneHiveMemory.remember(owner.getUUID(), "mob", this.query, dim, target.blockPosition(), 1, time);
        // Recruiting starts below 35% health within 3.5 blocks (12.25 squared); for a mob with 20
        // max health that means under 7. The clone does not attack in this range, even when taming
        // fails.
        if (army && target.getHealth() < target.getMaxHealth() * 0.35F && this.distanceToSqr(target) < 12.25D) {
            if (ArsWeissCloneTensuraSupport.forceTameForOwner(owner, target)) {
                this.cargo++;
                this.last = "recruited " + target.getName().getString();
                this.setTarget(null);
            }
            return;
        }
        this.fight(owner, target);
        // A kill counts only if the target is dead right after this tick's fight; a target that
        // dies between ticks is dropped next tick without counting.
        if (!target.isAlive()) {
            this.cargo++;
            this.last = "hunted " + target.getName().getString();
        }
    }

    /** Finds a block that yields the wanted item, walks to it and breaks it for the owner. */
    private void tickGather(ServerLevel level, ServerPlayer owner, String dim, long time) {
        if (this.cargo >= this.needed) {
            this.mode = "returning";
            return;
        }
        ItemStack wanted = this.wantedStack();
        if (wanted.isEmpty()) {
            this.last = "unknown item " + this.query;
            this.mode = "guard";
            return;
        }
        // Searches again when there is no goal or the goal block no longer yields the item, for
        // example because it was already broken.
        if (this.goal == null || ArsWeissCloneWorkerBrain.blockSourceScore(level.getBlockState(this.goal), wanted) <= 0) {
            this.goal = null;
            if (ArsWeissCloneSearchGovernor.allow(owner.getUUID(), dim, "gather", time, 20, 4)
                    && ArsWeissCloneScanBudget.tryUse(owner.getUUID(), time, 2)) {
                this.goal = this.scanBlocks(level, wanted);
            }
            // When the scan was denied or found nothing, falls back to the nearest remembered
            // source within 128 blocks.
            if (this.goal == null) this.goal = ArsWeissCloneHiveMemory.nearest(owner.getUUID(), dim, this.query, this.blockPosition(), 128);
            if (this.goal == null) {
                this.follow(owner);
                return;
            }
            ArsWeissCloneHiveMemory.remember(owner.getUUID(), "block", this.query, dim, this.goal, 1, time);
        }
        // Mines only within 3 blocks of the block centre; beyond that it walks.
        if (this.distanceToSqr(Vec3.atCenterOf(this.goal)) > 9.0D) {
            this.walkTo(Vec3.atBottomCenterOf(this.goal), 1.1D);
            return;
        }
        this.swing(InteractionHand.MAIN_HAND);
        // The block is broken without drops; instead exactly one copy of the wanted item goes to
        // the owner, dropped at the owner when the inventory is full.
        if (level.destroyBlock(this.goal, false, this)) {
            ItemStack got = wanted.copy();
            got.setCount(1);
            if (!owner.addItem(got)) owner.drop(got, false);
            this.cargo++;
            this.last = "mined " + this.goal.toShortString();
        }
        // Cleared after every attempt, even a failed one, so the next tick picks a source afresh.
        this.goal = null;
    }

    private BlockPos scanBlocks(ServerLevel level, ItemStack wanted) {
        BlockPos origin = this.blockPosition();
        BlockPos best = null;
        int bestScore = 0;
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-SCAN_RADIUS, -6, -SCAN_RADIUS), origin.offset(SCAN_RADIUS, 6, SCAN_RADIUS))) {
            BlockState state = level.getBlockState(pos);
            // Source score weighs 100 per point against squared distance: score 2 at distance 50
            // gives 150 and beats score 1 at distance 4 with 96. Ties keep the first position
            // found.
            int score = ArsWeissCloneWorkerBrain.blockSourceScore(state, wanted) * 100 - (int) pos.distSqr(origin);
            if (ArsWeissCloneWorkerBrain.blockSourceScore(state, wanted) > 0 && (best == null || score > bestScore)) {
                // betweenClosed hands out one reused mutable position, so the winner must be
                // copied.
                best = pos.immutable();
                bestScore = score;
            }
        }
        return best;
    }

    private ItemStack wantedStack() {
        // Spaces become underscores so "iron ingot" matches the id path "iron_ingot".
        String alias = ArsWeissCloneLootIntel.itemAlias(this.query).replace(' ', '_');
        if (alias.isBlank()) return ItemStack.EMPTY;
        // A bare name is tried in the minecraft namespace first; tryParse gives null for text that
        // is not a valid id.
        ResourceLocation direct = ResourceLocation.tryParse(alias.contains(":") ? alias : "minecraft:" + alias);
        if (direct != null && BuiltInRegistries.ITEM.containsKey(direct)) return new ItemStack(BuiltInRegistries.ITEM.get(direct));
        // Otherwise takes the first registry id in any namespace whose path matches, in registry
        // iteration order.
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            if (id.getPath().equals(alias)) {
                Item item = BuiltInRegistries.ITEM.get(id);
                return item == null ? ItemStack.EMPTY : new ItemStack(item);
            }
        }
        return ItemStack.EMPTY;
    }

    // ---- movement and combat --------------------------------------------------------------

    private LivingEntity pickTarget(ServerPlayer owner, double radius, java.util.function.Predicate<LivingEntity> filter) {
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        // Candidates are living entities other than this clone inside the bounding box grown by
        // radius; the lowest tactics score wins.
        for (LivingEntity e : this.level().getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(radius), e -> e != this && e.isAlive())) {
            if (!filter.test(e)) continue;
            double score = ArsWeissCloneHuntTactics.targetScore(this, owner, e, this.query);
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    private void fight(ServerPlayer owner, LivingEntity target) {
        boolean playerTarget = target instanceof Player;
        this.getLookControl().setLookAt(target, 30.0F, 30.0F);
        this.walkTo(ArsWeissCloneHuntTactics.approachPoint(this, owner, target), 1.2D);
        ArsWeissCloneHuntTactics.applyCombatMotion(this, owner, target);
        if (ArsWeissCloneCombatTactics.shouldStrike(this, target, playerTarget)) {
            this.swing(InteractionHand.MAIN_HAND);
            this.doHurtTarget(target);
        }
    }

    private void follow(ServerPlayer owner) {
        double dist = this.distanceToSqr(owner);
        // Beyond 48 blocks or after 60 stuck ticks the clone teleports; if no safe spot is found
        // it stays put, but stuck is still reset so walking is retried.
        if (dist > 48.0D * 48.0D || this.stuck >= 60) {
            // Too far or stuck: reappear at a safe spot beside the owner.
            BlockPos stand = ArsWeissClonePathing.findSafeStandNear((ServerLevel) this.level(), owner.blockPosition(), 3, 3, 4);
            if (stand != null) this.teleportTo(stand.getX() + 0.5D, stand.getY(), stand.getZ() + 0.5D);
            this.stuck = 0;
            return;
        }
        // Walks toward the owner only beyond 4 blocks (16 squared) and stops inside that.
        if (dist > 16.0D) this.getNavigation().moveTo(owner, 1.15D);
        else this.getNavigation().stop();
    }

    private void walkTo(Vec3 pos, double speed) {
        this.getNavigation().moveTo(pos.x, pos.y, pos.z, speed);
    }

    private void trackStuck() {
        Vec3 now = this.position();
        boolean moving = !this.getNavigation().isDone();
        // Counts as stuck only while a path is active and the clone moved under 0.05 blocks
        // (0.0025 squared) since the last tick.
        this.stuck = moving && now.distanceToSqr(this.lastPos) < 0.0025D ? this.stuck + 1 : 0;
        this.lastPos = now;
    }

    /** Keeps the clone's chunk loaded while it works more than 64 blocks from its owner. */
    private void keepChunk(ServerLevel level, ServerPlayer owner) {
        ChunkPos here = this.chunkPosition();
        // Away means more than 64 blocks from the owner.
        boolean away = this.distanceToSqr(owner) > 64.0D * 64.0D;
        // Drops the ticket when back near the owner or when the clone has changed chunk; in the
        // latter case a ticket for the new chunk is requested below in the same call.
        if (this.forcedChunk != null && (!away || !this.forcedChunk.equals(here))) {
            ArsWeissCloneChunkTickets.release(level, this.forcedChunk);
            this.forcedChunk = null;
        }
        if (away && this.forcedChunk == null && ArsWeissCloneChunkTickets.force(level, here)) this.forcedChunk = here;
        // Refreshes the held ticket every tick it is kept.
        if (this.forcedChunk != null) ArsWeissCloneChunkTickets.touch(level, this.forcedChunk);
    }

    // ---- vanilla hooks --------------------------------------------------------------------

    @Override
    public boolean isAlliedTo(Entity entity) {
        UUID owner = this.getOwnerUUIDValue();
        // The owner and every clone sharing that owner count as allies.
        if (owner != null && (owner.equals(entity.getUUID())
                || entity instanceof ArsWeissCloneEntity clone && owner.equals(clone.getOwnerUUIDValue()))) return true;
        return super.isAlliedTo(entity);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Any damage whose source entity is an ally is ignored entirely.
        if (source.getEntity() != null && this.isAlliedTo(source.getEntity())) return false;
        return super.hurt(source, amount);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Discards the body right after death with the shatter burst.
        this.shatter(true);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        UUID owner = this.getOwnerUUIDValue();
        if (owner != null) tag.putUUID("Owner", owner);
        // Goal, command id and any mirrored cast are not saved; the goal is found again, and a
        // cast in progress is lost on reload.
        tag.putInt("LifeTicks", this.lifeTicks);
        tag.putBoolean("AlbisFormula", this.albisFormula);
        tag.putBoolean("ElfariaWorker", this.elfariaWorker);
        tag.putString("Mode", this.mode);
        tag.putString("Query", this.query);
        tag.putInt("Needed", this.needed);
        tag.putInt("Cargo", this.cargo);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Owner")) this.entityData.set(DATA_OWNER, Optional.of(tag.getUUID("Owner")));
        this.lifeTicks = tag.getInt("LifeTicks");
        this.albisFormula = tag.getBoolean("AlbisFormula");
        this.elfariaWorker = tag.getBoolean("ElfariaWorker");
        // A blank or missing mode loads as guard.
        this.mode = tag.getString("Mode").isBlank() ? "guard" : tag.getString("Mode");
        this.query = tag.getString("Query");
        this.needed = tag.getInt("Needed");
        this.cargo = tag.getInt("Cargo");
        // Restored from the in-memory map so the hub's latest command is not applied again; after
        // a restart the map is empty and this is 0.
        this.commandId = APPLIED_COMMANDS.getOrDefault(this.getUUID(), 0L);
    }
}
