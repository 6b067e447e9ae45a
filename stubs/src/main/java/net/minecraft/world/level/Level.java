// Stand-in for Minecraft's Level (net.minecraft.world.level): keeps its entities (found by id, uuid, class and box),
// block states by position (unset positions are air) and block entities, game/day time, weather, dimension key,
// side and random; every position is in plains. Adding an entity on the server posts NeoForge's EntityJoinLevelEvent (cancelled: not added). Sounds, particles and explosions do nothing; clip() marches along the ray over stored blocks
// (solid ones; for an OUTLINE clip any block but air and liquids, as every such block has an outline).
package net.minecraft.world.level;

import java.util.*;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    private static final Holder<Biome> PLAINS = new Holder.Reference<>(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains")), new Biome());

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }

    public final RandomSource random = RandomSource.create();
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime, dayTime;
    protected boolean raining, thundering;
    private BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);
    private float sharedSpawnAngle;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.dimensionType = DimensionType.forDimension(dimension);
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return dimensionType; }
    @Override public boolean isClientSide() { return isClientSide; }
    public MinecraftServer getServer() { return null; }
    public RandomSource getRandom() { return random; }
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    public DamageSources damageSources() { return damageSources; }
    /**
     * With no server, every level shares one static GameRules, so a rule changed through one shows
     * in all; the game reads rules from the level's own data.
     */
    public GameRules getGameRules() { MinecraftServer s = getServer(); return s != null ? s.getGameRules() : FALLBACK_RULES; }
    private static final GameRules FALLBACK_RULES = new GameRules();
    public WorldBorder getWorldBorder() { return worldBorder; }
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(); }
    @Override public void close() {}

    // --- time and weather
    @Override public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { this.dayTime = time; }
    public void setGameTime(long time) { this.gameTime = time; }
    /**
     * Time of day only: 13000 gives night, and 36000 (12000 after the modulo) gives day, where the
     * game uses sky darkness instead.
     */
    public boolean isDay() { return dayTime % 24000L < 12300L; }
    public boolean isNight() { return !isDay(); }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
    public void setRaining(boolean raining) { this.raining = raining; }
    public void setThundering(boolean thundering) { this.thundering = thundering; }
    /**
     * Only the heightmap test here, where the game also needs sky access and a biome where it
     * rains.
     */
    public boolean isRainingAt(BlockPos pos) { return raining && getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY(); }
    public Holder<Biome> getBiome(BlockPos pos) { return PLAINS; }
    public BlockPos getSharedSpawnPos() { return sharedSpawnPos; }
    public float getSharedSpawnAngle() { return sharedSpawnAngle; }
    public void setDefaultSpawnPos(BlockPos pos, float angle) { this.sharedSpawnPos = pos.immutable(); this.sharedSpawnAngle = angle; }

    // --- blocks
    @Override public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos.asLong());
        // Also plain air outside build height, where the game gives void air.
        return s != null ? s : Blocks.AIR.defaultBlockState();
    }
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    /**
     * Flags are ignored, so unlike the game no neighbour updates or placement and removal
     * callbacks run.
     */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        long key = pos.asLong();
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return false;
        if (state.isAir()) blocks.remove(key); else blocks.put(key, state);
        if (old.getBlock() != state.getBlock()) blockEntities.remove(key);
        return true;
    }
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) { return setBlock(pos, state, flags); }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
    @Override public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null, 512); }
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) { return destroyBlock(pos, dropBlock, entity, 512); }
    /**
     * Ignores dropBlock and entity and always leaves air, where the game drops items and leaves a
     * waterlogged block's fluid.
     */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft) {
        return !getBlockState(pos).isAir() && removeBlock(pos, false);
    }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.asLong()); }
    public void setBlockEntity(BlockEntity be) { be.setLevel(this); blockEntities.put(be.getBlockPos().asLong(), be); }
    public void removeBlockEntity(BlockPos pos) { blockEntities.remove(pos.asLong()); }
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos); }
    public boolean hasChunkAt(BlockPos pos) { return isLoaded(pos); }
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }
    public LevelChunk getChunkAt(BlockPos pos) { return new LevelChunk(this, new ChunkPos(pos)); }
    public LevelChunk getChunk(BlockPos pos) { return getChunkAt(pos); }
    public LevelChunk getChunk(int chunkX, int chunkZ) { return new LevelChunk(this, new ChunkPos(chunkX, chunkZ)); }
    public int getMaxLocalRawBrightness(BlockPos pos) { return 15; }
    /**
     * Scans the column from the top on each call, unlike the game's stored heightmaps; every type
     * but the two world-surface ones stops at blocking or fluid blocks, so OCEAN_FLOOR also stops
     * at water.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            BlockState s = blocks.get(BlockPos.asLong(x, y, z));
            if (s != null && !s.isAir() && (type == Heightmap.Types.WORLD_SURFACE || type == Heightmap.Types.WORLD_SURFACE_WG
                    || s.blocksMotion() || !s.getFluidState().isEmpty())) return y + 1;
        }
        return getMinBuildHeight();
    }
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }

    /** Walks the ray in small steps and stops at the first stored block that blocks it (or fluid, if asked). */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 delta = to.subtract(from);
        double len = Math.sqrt(delta.x * delta.x + delta.y * delta.y + delta.z * delta.z);
        // Samples every 0.05 blocks (a 10-block ray takes 200 steps, at most 200000), so a thin
        // corner can be missed; the game visits each block the ray crosses.
        int steps = (int) Math.min(200_000, Math.ceil(len / 0.05));
        BlockPos prev = null;
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            Vec3 p = new Vec3(from.x + delta.x * t, from.y + delta.y * t, from.z + delta.z * t);
            BlockPos bp = BlockPos.containing(p.x, p.y, p.z);
            if (bp.equals(prev)) continue;
            BlockState s = getBlockState(bp);
            // Any non-air colliding block hits whatever the Block mode, and any fluid hits under
            // every Fluid mode but NONE, so SOURCE_ONLY and WATER act as ANY.
            boolean hit = !s.isAir() && (s.hasCollision() || ctx.block() == ClipContext.Block.OUTLINE && !s.liquid())
                    || ctx.fluid() != ClipContext.Fluid.NONE && !s.getFluidState().isEmpty();
            if (hit) {
                Direction face = prev == null ? nearest(-delta.x, -delta.y, -delta.z)
                        : nearest(prev.getX() - bp.getX(), prev.getY() - bp.getY(), prev.getZ() - bp.getZ());
                // The hit point is where the ray meets the whole block cube, not its shape; inside
                // is true when the ray starts in that block.
                return new BlockHitResult(new AABB(bp).clip(from, to).orElse(p), face, bp, prev == null);
            }
            prev = bp;
        }
        return BlockHitResult.miss(to, nearest(-delta.x, -delta.y, -delta.z), BlockPos.containing(to.x, to.y, to.z));
    }
    private static Direction nearest(double x, double y, double z) {
        Direction best = Direction.NORTH; double bestDot = -Double.MAX_VALUE;
        for (Direction d : Direction.values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }
    public boolean noCollision(AABB box) { return noCollision(null, box); }
    public boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }
    public boolean noCollision(Entity entity, AABB box) {
        // Stored colliding blocks count as full cubes, and entities and the world border are not
        // checked; the 1.0E-7 keeps a box with maxX 2.0 to cells up to x 1.
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX - 1.0E-7), y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY - 1.0E-7);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ - 1.0E-7);
        // A box over 1,000,000 cells is reported free without checking.
        if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) > 1_000_000L) return true;
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            BlockState s = blocks.get(BlockPos.asLong(x, y, z));
            if (s != null && s.hasCollision()) return false;
        }
        return true;
    }
    public List<VoxelShape> getEntityCollisions(Entity entity, AABB box) { return List.of(); }

    // --- entities
    public boolean addFreshEntity(Entity entity) {
        if (entity == null) return false;
        if (entity.level() != this) entity.setLevel(this);
        if (!isClientSide() && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.put(entity.getId(), entity);
        return true;
    }
    protected Collection<Entity> liveEntities() {
        List<Entity> out = new ArrayList<>();
        for (Iterator<Entity> it = entities.values().iterator(); it.hasNext(); ) {
            Entity e = it.next();
            if (e.isRemoved() || e.level() != this) it.remove(); else out.add(e);
        }
        return out;
    }
    public Iterable<Entity> getAllEntities() { return liveEntities(); }
    public Entity getEntity(int id) {
        Entity e = entities.get(id);
        return e != null && !e.isRemoved() && e.level() == this ? e : null;
    }
    public Entity getEntity(UUID uuid) {
        for (Entity e : liveEntities()) if (e.getUUID().equals(uuid)) return e;
        return null;
    }
    @SuppressWarnings("unchecked")
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (((Object) e) instanceof Player p) out.add(p);
        return out;
    }
    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (((Entity) (Object) p).getUUID().equals(uuid)) return p;
        return null;
    }
    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }
    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> getEntities(EntityType<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (e.getType() == type && e.getBoundingBox().intersects(box) && filter.test((T) e)) out.add((T) e);
        return out;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box) { return getEntitiesOfClass(clazz, box, e -> true); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (clazz.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = clazz.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    // --- effects that do nothing here
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player player, BlockPos pos, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {}
    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void broadcastEntityEvent(Entity entity, byte event) {}

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, false, interaction);
    }
    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, fire, interaction);
    }
    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x, double y, double z,
                             float radius, boolean fire, ExplosionInteraction interaction) {
        // BLOCK, MOB and TNT all give DESTROY, even MOB with mobGriefing off, where the game keeps
        // blocks.
        Explosion.BlockInteraction bi = interaction == ExplosionInteraction.NONE ? Explosion.BlockInteraction.KEEP
                : interaction == ExplosionInteraction.TRIGGER ? Explosion.BlockInteraction.TRIGGER_BLOCK : Explosion.BlockInteraction.DESTROY;
        Explosion e = new Explosion(this, source, damageSource, calculator, x, y, z, radius, fire, bi);
        e.explode();
        return e;
    }
    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, Vec3 pos, float radius,
                             boolean fire, ExplosionInteraction interaction) {
        return explode(source, damageSource, calculator, pos.x, pos.y, pos.z, radius, fire, interaction);
    }

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }

    protected float rainLevel, thunderLevel;
    /**
     * Stored only: isRaining reads the raining flag, while the game's isRaining tests this level
     * above 0.2.
     */
    public void setRainLevel(float strength) { rainLevel = strength; }
    public void setThunderLevel(float strength) { thunderLevel = strength; }
}
