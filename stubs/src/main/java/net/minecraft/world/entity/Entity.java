// Stand-in for Minecraft's Entity (net.minecraft.world.entity): keeps id, uuid, position, rotation, motion, tags,
// persistent data, custom name, removal state and synched data; no physics or networking. On a server level each tick
// sets it on the ground while its feet rest on the top of a block with a collision shape. Its removal from a server level
// posts NeoForge's EntityLeaveLevelEvent.
package net.minecraft.world.entity;

import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);
        private final boolean destroy;
        RemovalReason(boolean destroy) { this.destroy = destroy; }
        public boolean shouldDestroy() { return destroy; }
    }

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    public double xo, yo, zo, xOld, yOld, zOld;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private RemovalReason removalReason;
    private Component customName;
    private boolean customNameVisible, noGravity, invisible, silent, invulnerable, glowing, onGround, shiftKeyDown, sprinting, swimming;
    private Pose pose = Pose.STANDING;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private int remainingFireTicks, airSupply = 300;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    public int tickCount, invulnerableTime;
    public boolean hurtMarked, hasImpulse, noPhysics, noCulling, horizontalCollision;
    public float fallDistance;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    /**
     * Registers nothing; Minecraft's base class defines shared flags, air supply, custom name,
     * pose and more here, which this stub keeps in plain fields.
     */
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    protected void readAdditionalSaveData(CompoundTag tag) {}
    protected void addAdditionalSaveData(CompoundTag tag) {}
    public SynchedEntityData getEntityData() { return entityData; }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    /**
     * One instance for all entities; Minecraft takes it from the entity's level.
     */
    public DamageSources damageSources() { return DAMAGE_SOURCES; }
    public RandomSource getRandom() { return random; }

    // position and rotation
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setPos(Vec3 p) { setPos(p.x, p.y, p.z); }
    public void setOldPosAndRot() { xo = xOld = x; yo = yOld = y; zo = zOld = z; yRotO = yRot; xRotO = xRot; }
    public void moveTo(double x, double y, double z) { setPos(x, y, z); setOldPosAndRot(); }
    public void moveTo(Vec3 p) { moveTo(p.x, p.y, p.z); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { setYRot(yRot); setXRot(xRot); moveTo(x, y, z); }
    public void moveTo(BlockPos p, float yRot, float xRot) { moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, yRot, xRot); }
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); }
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }
    /**
     * The relative set is ignored, so coordinates are always absolute; Minecraft treats the listed
     * axes as offsets.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relative, float yRot, float xRot) {
        moveTo(x, y, z, yRot, xRot);
        if (level != this.level) level.addFreshEntity(this);
        return true;
    }
    /**
     * Returns the movement unchanged; Minecraft clips it against the shapes and the level's
     * blocks.
     */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<net.minecraft.world.phys.shapes.VoxelShape> shapes) { return movement; }
    /**
     * Moves the full amount through blocks, with none of Minecraft's collision, onGround or
     * fall-distance updates.
     */
    public void move(MoverType type, Vec3 by) { setPos(x + by.x, y + by.y, z + by.z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float v) { yRot = v; }
    public void setXRot(float v) { xRot = v; }
    public float getYHeadRot() { return 0; }
    public void setYHeadRot(float v) {}
    public void setYBodyRot(float v) {}
    /**
     * Ignores partial and gives the current yaw; Minecraft interpolates from yRotO.
     */
    public float getViewYRot(float partial) { return yRot; }
    public float getViewXRot(float partial) { return xRotO + (xRot - xRotO) * partial; }
    public Vec3 getLookAngle() { return getViewVector(1.0F); }
    /**
     * Uses the current rotations whatever partial is; Minecraft uses the interpolated view angles.
     */
    public Vec3 getViewVector(float partial) { return calculateViewVector(xRot, yRot); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float f = xRot * (float) (Math.PI / 180), f1 = -yRot * (float) (Math.PI / 180);
        float c1 = (float) Math.cos(f1), s1 = (float) Math.sin(f1), c = (float) Math.cos(f), s = (float) Math.sin(f);
        return new Vec3(s1 * c, -s, c1 * c);
    }
    /**
     * The anchor is ignored and the start is always eye height; Minecraft measures from the
     * anchor, wraps both angles and also sets head rotation and the old rotations.
     */
    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        double dx = target.x - x, dy = target.y - getEyeY(), dz = target.z - z, h = Math.sqrt(dx * dx + dz * dz);
        setXRot((float) -(Math.atan2(dy, h) * 180 / Math.PI));
        setYRot((float) (Math.atan2(dz, dx) * 180 / Math.PI) - 90F);
    }
    public Vec3 getPosition(float partial) { return new Vec3(xo + (x - xo) * partial, yo + (y - yo) * partial, zo + (z - zo) * partial); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public Vec3 getEyePosition(float partial) { Vec3 p = getPosition(partial); return p.add(0, getEyeHeight(), 0); }
    public double distanceToSqr(double ox, double oy, double oz) { double a = x - ox, b = y - oy, c = z - oz; return a * a + b * b + c * c; }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }
    public boolean closerThan(Entity e, double d) { return distanceToSqr(e) < d * d; }

    // size
    public EntityDimensions getDimensions(Pose pose) { return type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions(); }
    public float getBbWidth() { return getDimensions(pose).width(); }
    public float getBbHeight() { return getDimensions(pose).height(); }
    /**
     * Always 85% of the box height, Minecraft's default, so types with their own eye height differ
     * here.
     */
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public AABB getBoundingBox() { double w = getBbWidth() / 2.0; return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w); }
    public void refreshDimensions() {}
    public float getPickRadius() { return 0; }

    // motion
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { setDeltaMovement(new Vec3(dx, dy, dz)); }
    public void addDeltaMovement(Vec3 v) { setDeltaMovement(deltaMovement.add(v)); }
    public void push(double dx, double dy, double dz) { setDeltaMovement(deltaMovement.add(dx, dy, dz)); hasImpulse = true; }
    public void push(Entity e) {}
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean v) { noGravity = v; }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean v) { onGround = v; }
    public void resetFallDistance() { fallDistance = 0; }
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

    // life cycle
    public void tick() { baseTick(); }
    public void baseTick() {
        setOldPosAndRot(); tickCount++; if (remainingFireTicks > 0) remainingFireTicks--; if (invulnerableTime > 0) invulnerableTime--;
        // Example: y 64.0 over a block with collision at 63 is on the ground; y 64.5 on a slab is
        // not, since rint gives 64 and the offset is 0.5. Minecraft sets onGround from move
        // collisions; on the client it keeps its last value here.
        if (level != null && !level.isClientSide()) onGround = Math.abs(y - Math.rint(y)) < 1.0E-6 && level.getBlockState(BlockPos.containing(x, Math.rint(y) - 1, z)).hasCollision();
    }
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void setRemoved(RemovalReason reason) {
        // Unlike Minecraft, removal does not dismount the entity or its passengers.
        if (removalReason != null) return;
        removalReason = reason;
        if (level != null && !level.isClientSide()) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent(this, level));
    }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void discard() { remove(RemovalReason.DISCARDED); }
    /** Drops the stack as an item entity where this entity stands (on the server, as the game does). */
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty() || level == null || level.isClientSide()) return null;
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level, x, y, z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }
    public void kill() { remove(RemovalReason.KILLED); }
    public void onRemovedFromLevel() {}
    public boolean hurt(DamageSource source, float amount) { return false; }
    /**
     * Lacks Minecraft's other cases: bypasses_invulnerability sources do not get past invulnerable
     * here, and fire-immune types are not immune to fire damage.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved() || invulnerable && !source.isCreativePlayer(); }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean v) { invulnerable = v; }
    public boolean isAttackable() { return true; }
    public boolean skipAttackInteraction(Entity attacker) { return false; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public void playerTouch(Player player) {}
    public boolean canChangeDimensions(Level from, Level to) { return true; }
    public Entity changeDimension(net.minecraft.world.level.portal.DimensionTransition t) {
        Vec3 p = t.pos();
        return teleportTo(t.newLevel(), p.x, p.y, p.z, Set.of(), t.yRot(), t.xRot()) ? this : null;
    }
    public boolean shouldRenderAtSqrDistance(double d) { return true; }
    public void startSeenByPlayer(ServerPlayer player) {}
    public void stopSeenByPlayer(ServerPlayer player) {}

    // flags
    public boolean isSpectator() { return false; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean v) { shiftKeyDown = v; }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean v) { sprinting = v; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean v) { swimming = v; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean v) { invisible = v; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean v) { silent = v; }
    public boolean hasGlowingTag() { return glowing; }
    public void setGlowingTag(boolean v) { glowing = v; }
    public boolean isCurrentlyGlowing() { return glowing; }
    public Pose getPose() { return pose; }
    public void setPose(Pose p) { pose = p; }
    /** In water when the block at its feet holds water. */
    public boolean isInWater() { var f = level().getFluidState(blockPosition()); return f.is(net.minecraft.world.level.material.Fluids.WATER) || f.is(net.minecraft.world.level.material.Fluids.FLOWING_WATER); }
    public boolean isInWaterOrBubble() { return isInWater(); }
    public boolean isInLava() { return false; }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int t) { remainingFireTicks = t; }
    public void igniteForSeconds(float s) { remainingFireTicks = Math.max(remainingFireTicks, (int) (s * 20)); }
    public void igniteForTicks(int t) { remainingFireTicks = Math.max(remainingFireTicks, t); }
    public void clearFire() { remainingFireTicks = 0; }
    public boolean fireImmune() { return type != null && type.fireImmune(); }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int v) { airSupply = v; }
    public int getMaxAirSupply() { return 300; }

    // riding
    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public List<Entity> getPassengers() { return passengers; }
    /**
     * Always succeeds, without Minecraft's checks on whether the vehicle can take this passenger.
     */
    public boolean startRiding(Entity v) { stopRiding(); vehicle = v; v.passengers.add(this); return true; }
    public void stopRiding() { if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; } }
    public void ejectPassengers() { for (Entity p : new ArrayList<>(passengers)) p.stopRiding(); }

    // names, tags and data
    public Set<String> getTags() { return tags; }
    public boolean addTag(String t) { return tags.add(t); }
    public boolean removeTag(String t) { return tags.remove(t); }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomNameVisible(boolean v) { customNameVisible = v; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type != null ? type.getDescription() : Component.literal(getClass().getSimpleName()); }
    public Component getDisplayName() { return getName(); }
    public String getScoreboardName() { return getStringUUID(); }
    public void sendSystemMessage(Component message) {}
    public boolean isAlliedTo(Entity other) { return false; }
    public net.minecraft.world.scores.PlayerTeam getTeam() { return null; }
    public boolean is(Entity other) { return this == other; }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Own key layout: X, Y, Z, YRot, XRot and Tags as a compound of booleans; Minecraft writes
        // Pos, Rotation and Motion lists, Tags as a string list and many more fields, so game
        // saves do not match.
        tag.putDouble("X", x); tag.putDouble("Y", y); tag.putDouble("Z", z);
        tag.putFloat("YRot", yRot); tag.putFloat("XRot", xRot);
        tag.putUUID("UUID", uuid);
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        if (!tags.isEmpty()) { CompoundTag t = new CompoundTag(); for (String s : tags) t.putBoolean(s, true); tag.put("Tags", t); }
        addAdditionalSaveData(tag);
        return tag;
    }
    public void load(CompoundTag tag) {
        if (tag.contains("X")) setPos(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        if (tag.contains("YRot")) { yRot = tag.getFloat("YRot"); xRot = tag.getFloat("XRot"); }
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        if (tag.contains("Tags")) { tags.clear(); tags.addAll(tag.getCompound("Tags").getAllKeys()); }
        readAdditionalSaveData(tag);
    }
    public String toString() { return getClass().getSimpleName() + "[" + id + " @ " + x + ", " + y + ", " + z + "]"; }
}
