// Stand-in for Minecraft's ServerLevel (net.minecraft.server.level): a Level on the server side; it registers with
// its server on creation, keeps SavedData by name, forced chunks and region tickets; particles go nowhere. Each tick posts the level, entity and player tick events, as NeoForge does (and Architectury relays them to its TickEvent lists), and calls entityInside of the blocks each ticked entity stands in.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.scores.Scoreboard;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final Set<Long> forcedChunks = new HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        if (server != null) server.addLevel(this);
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public Scoreboard getScoreboard() { return server.getScoreboard(); }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (((Object) e) instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public boolean setChunkForced(int chunkX, int chunkZ, boolean add) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        return add ? forcedChunks.add(key) : forcedChunks.remove(key);
    }
    public Set<Long> getForcedChunks() { return forcedChunks; }

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean force, double x, double y, double z, int count,
                                                            double dx, double dy, double dz, double speed) { return false; }

    /** One tick: game time, day time (if the daylight rule is on) and every entity's tick(). */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTimeLeft, this));
        dev.architectury.event.events.common.TickEvent.SERVER_LEVEL_PRE.invoker().tick(this); // Architectury relays the level tick
        for (Entity e : liveEntities()) {
            if (e.isRemoved()) continue;
            if (e instanceof Player player) { NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player)); dev.architectury.event.events.common.TickEvent.PLAYER_PRE.invoker().tick(player); }
            if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) {
                e.tick();
                checkInsideBlocks(e);
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
            }
            if (e instanceof Player player) { NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player)); dev.architectury.event.events.common.TickEvent.PLAYER_POST.invoker().tick(player); }
        }
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTimeLeft, this));
        dev.architectury.event.events.common.TickEvent.SERVER_LEVEL_POST.invoker().tick(this);
    }

    /** As Entity.checkInsideBlocks: each block state the entity's box overlaps gets entityInside (stops if the entity leaves). */
    private void checkInsideBlocks(Entity e) {
        net.minecraft.world.phys.AABB b = e.getBoundingBox();
        for (net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.betweenClosed((int) Math.floor(b.minX + 1.0E-7), (int) Math.floor(b.minY + 1.0E-7),
                (int) Math.floor(b.minZ + 1.0E-7), (int) Math.floor(b.maxX - 1.0E-7), (int) Math.floor(b.maxY - 1.0E-7), (int) Math.floor(b.maxZ - 1.0E-7))) {
            if (e.isRemoved() || e.level() != this) return;
            getBlockState(pos).entityInside(this, pos.immutable(), e);
        }
    }

    /** Sets rain and thunder (the weather durations are not kept). */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) { setRaining(raining); setThundering(thundering); }
}
