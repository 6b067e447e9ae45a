// Stand-in for Minecraft's MinecraftServer (net.minecraft.server): holds its levels by dimension key, its player
// list, game rules, scoreboard, command dispatcher and tick count. Each tick posts the server tick events.
// execute() runs a task at once when called on the server thread (the one that made the server) outside a queued task;
// from another thread (or inside a queued task) it queues the task, and the server runs its queue before each tick.
// A datapack dimension (data/<ns>/dimension/<path>.json on the classpath) gets its (empty) level when first asked for.
// Build one with new MinecraftServer() and new ServerLevel(server, Level.OVERWORLD).
package net.minecraft.server;

import java.util.List;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Scoreboard;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final Scoreboard scoreboard = new Scoreboard();
    private final Commands commands = new Commands();
    private final RecipeManager recipeManager = new RecipeManager();
    private final Thread serverThread = Thread.currentThread();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private boolean runningTask;
    private int tickCount;
    private Path worldPath;

    public MinecraftServer() {}

    /** Called by the ServerLevel constructor. */
    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) {
        if (!levels.containsKey(key) && MinecraftServer.class.getClassLoader().getResource("data/" + key.location().getNamespace() + "/dimension/" + key.location().getPath() + ".json") != null)
            new ServerLevel(this, key);
        return levels.get(key);
    }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    public PlayerList getPlayerList() { return playerList; }
    public GameRules getGameRules() { return gameRules; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public Commands getCommands() { return commands; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    public int getTickCount() { return tickCount; }

    /** One server tick: runs the queued tasks, advances the tick count and ticks every level. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            runningTask = true;
            try { task.run(); } catch (RuntimeException e) { com.mojang.logging.LogUtils.getLogger().error("Error executing task", e); } finally { runningTask = false; }
        }
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        for (ServerLevel level : List.copyOf(levels.values())) level.tick(hasTimeLeft);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }
    public void execute(Runnable task) {
        if (isSameThread() && !runningTask) task.run();
        else tasks.add(task);
    }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    public boolean isDedicatedServer() { return false; }

    public Path getWorldPath(LevelResource resource) {
        if (worldPath == null) {
            try { worldPath = Files.createTempDirectory("tms-world"); } catch (IOException e) { throw new UncheckedIOException(e); }
        }
        return worldPath.resolve(resource.getId()).normalize();
    }
}
