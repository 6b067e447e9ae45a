// Stand-in for Minecraft's GameTestHelper (net.minecraft.gametest.framework): runs one game test in a ServerLevel
// around an origin; asserts throw GameTestAssertException, runAfterDelay tasks run as tick() advances the level.
// A runner builds it with new GameTestHelper(level, origin), calls the test method, then tick() until
// isDone() or the timeout.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    private record Delayed(long at, Runnable task) {}

    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Delayed> delayed = new ArrayList<>();
    private long tick;
    private boolean succeeded;
    private Throwable error;

    public GameTestHelper(ServerLevel level, BlockPos origin) { this.level = level; this.origin = origin.immutable(); }

    public ServerLevel getLevel() { return level; }
    public BlockPos absolutePos(BlockPos relative) { return origin.offset(relative); }
    public Vec3 absoluteVec(Vec3 relative) { return relative.add(origin.getX(), origin.getY(), origin.getZ()); }
    public BlockPos relativePos(BlockPos absolute) { return absolute.subtract(origin); }
    public long getTick() { return tick; }

    public void setBlock(BlockPos relative, Block block) { setBlock(relative, block.defaultBlockState()); }
    public void setBlock(BlockPos relative, BlockState state) { level.setBlock(absolutePos(relative), state, 3); }
    public BlockState getBlockState(BlockPos relative) { return level.getBlockState(absolutePos(relative)); }

    public <E extends Mob> E spawnWithNoFreeWill(EntityType<E> type, Vec3 relative) {
        E mob = type.create(level);
        if (mob == null) throw new GameTestAssertException("Cannot create entity " + type);
        Vec3 p = absoluteVec(relative);
        mob.setNoAi(true);
        mob.moveTo(p.x, p.y, p.z);
        level.addFreshEntity(mob);
        return mob;
    }
    public <E extends Mob> E spawnWithNoFreeWill(EntityType<E> type, BlockPos relative) {
        return spawnWithNoFreeWill(type, new Vec3(relative.getX() + 0.5, relative.getY(), relative.getZ() + 0.5));
    }
    /** A server player in this level with the given game mode; it is not added to the level or player list. */
    public Player makeMockPlayer(GameType gameType) {
        ServerPlayer player = new ServerPlayer(level, new GameProfile(UUID.randomUUID(), "test-mock-player"));
        player.setGameMode(gameType);
        return player;
    }

    public void assertTrue(boolean condition, String message) { if (!condition) throw new GameTestAssertException(message); }
    public void assertFalse(boolean condition, String message) { if (condition) throw new GameTestAssertException(message); }
    public <N> void assertValueEqual(N actual, N expected, String name) {
        if (!Objects.equals(actual, expected)) throw new GameTestAssertException("Expected " + name + " to be " + expected + ", but was " + actual);
    }
    public void fail(String message) { throw new GameTestAssertException(message); }
    public void succeed() { succeeded = true; }
    /**
     * Runs the check once, at the moment of the call, and throws right away if it fails.
     * Minecraft's succeedIf instead retries the check every tick until it passes or the test times
     * out.
     */
    public void succeedIf(Runnable check) { check.run(); succeed(); }

    public void runAfterDelay(long ticks, Runnable task) { delayed.add(new Delayed(tick + ticks, task)); }
    public void onEachTick(Runnable task) { runAfterDelay(1, () -> { task.run(); if (!isDone()) onEachTick(task); }); }

    /** Advances the level one tick and runs the tasks that are due; a failing task ends the test. */
    public void tick() {
        tick++;
        level.tick(() -> true);
        List<Delayed> due = new ArrayList<>();
        for (Iterator<Delayed> it = delayed.iterator(); it.hasNext(); ) {
            Delayed d = it.next();
            if (d.at() <= tick) { due.add(d); it.remove(); }
        }
        for (Delayed d : due) {
            if (isDone()) break;
            try { d.task().run(); } catch (Throwable t) { error = t; }
        }
    }
    public void fail(Throwable t) { error = t; }
    public boolean isDone() { return succeeded || error != null; }
    public boolean hasSucceeded() { return succeeded && error == null; }
    public Throwable getError() { return error; }
}
