// Stand-in for SmartBrainLib's ExtendedBehaviour (net.tslat.smartbrainlib.api.core.behaviour): a brain task with memory
// requirements, start/stop conditions, run time and cooldown; SmartBrain calls tryStart/tickOrStop on the entity's tick.
package net.tslat.smartbrainlib.api.core.behaviour;

import com.mojang.datafixers.util.Pair;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Unlike SmartBrainLib's class, this one does not extend Minecraft's Behavior, so it runs only
 * under the SmartBrain stub.
 */
public abstract class ExtendedBehaviour<E extends LivingEntity> {
    private Predicate<E> startCondition = e -> true;
    private Predicate<E> stopCondition = e -> false;
    private Function<E, Integer> runtimeProvider = e -> 60;
    private Function<E, Integer> cooldownProvider = e -> 0;
    private boolean running;
    private long endTimestamp;
    private long cooldownFinishedAt;

    protected List<Pair<MemoryModuleType<?>, MemoryStatus>> getMemoryRequirements() { return List.of(); }
    protected boolean checkExtraStartConditions(ServerLevel level, E entity) { return true; }
    protected boolean shouldKeepRunning(E entity) { return false; }
    protected void start(E entity) {}
    protected void tick(E entity) {}
    protected void stop(E entity) {}

    public ExtendedBehaviour<E> startCondition(Predicate<E> predicate) { this.startCondition = predicate; return this; }
    public ExtendedBehaviour<E> stopIf(Predicate<E> predicate) { this.stopCondition = predicate; return this; }
    public ExtendedBehaviour<E> runFor(Function<E, Integer> timeProvider) { this.runtimeProvider = timeProvider; return this; }
    public ExtendedBehaviour<E> cooldownFor(Function<E, Integer> timeProvider) { this.cooldownProvider = timeProvider; return this; }
    public ExtendedBehaviour<E> noTimeout() { return runFor(e -> Integer.MAX_VALUE); }

    public boolean isRunning() { return running; }

    /** Starts the task when off cooldown and its memories and conditions allow. */
    public boolean tryStart(ServerLevel level, E entity, long gameTime) {
        if (running || gameTime < cooldownFinishedAt || !hasRequiredMemories(entity) || !startCondition.test(entity)
                || !checkExtraStartConditions(level, entity)) return false;
        running = true;
        int runtime = runtimeProvider.apply(entity);
        endTimestamp = runtime == Integer.MAX_VALUE ? Long.MAX_VALUE : gameTime + runtime;
        start(entity);
        return true;
    }

    /** Ticks the running task, or stops it when timed out, told to stop, or no longer wanted. */
    public void tickOrStop(ServerLevel level, E entity, long gameTime) {
        if (!running) return;
        if (gameTime > endTimestamp || stopCondition.test(entity) || !shouldKeepRunning(entity)) doStop(level, entity, gameTime);
        else tick(entity);
    }

    public void doStop(ServerLevel level, E entity, long gameTime) {
        if (!running) return;
        running = false;
        cooldownFinishedAt = gameTime + cooldownProvider.apply(entity);
        stop(entity);
    }

    /**
     * MemoryStatus.REGISTERED requirements always pass here, whereas Minecraft's Brain.checkMemory
     * requires the memory to be registered.
     */
    protected boolean hasRequiredMemories(E entity) {
        Brain<?> brain = entity.getBrain();
        for (Pair<MemoryModuleType<?>, MemoryStatus> req : getMemoryRequirements()) {
            boolean has = brain.hasMemoryValue(req.getFirst());
            if (req.getSecond() == MemoryStatus.VALUE_PRESENT && !has) return false;
            if (req.getSecond() == MemoryStatus.VALUE_ABSENT && has) return false;
        }
        return true;
    }
}
