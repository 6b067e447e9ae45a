// Stand-in for SmartBrainLib's SmartBrain (net.tslat.smartbrainlib.api.core): a brain that, each tick, runs its sensors,
// then the core tasks and either the fight tasks (while an attack target is remembered) or the idle tasks.
package net.tslat.smartbrainlib.api.core;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.tslat.smartbrainlib.api.SmartBrainOwner;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor;

import java.util.ArrayList;
import java.util.List;

public class SmartBrain<E extends LivingEntity & SmartBrainOwner<E>> extends Brain<E> {
    private final List<ExtendedSensor<E>> sensors = new ArrayList<>();
    private final List<ExtendedBehaviour<E>> core = new ArrayList<>(), idle = new ArrayList<>(), fight = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public SmartBrain(E owner) {
        for (ExtendedSensor<? extends E> s : owner.getSensors()) sensors.add((ExtendedSensor<E>) s);
        add(core, owner.getCoreTasks());
        add(idle, owner.getIdleTasks());
        add(fight, owner.getFightTasks());
    }

    @SuppressWarnings("unchecked")
    private static <E extends LivingEntity> void add(List<ExtendedBehaviour<E>> to, BrainActivityGroup<? extends E> group) {
        if (group != null) for (ExtendedBehaviour<?> b : group.getBehaviours()) to.add((ExtendedBehaviour<E>) b);
    }

    public List<ExtendedSensor<E>> getSensors() { return sensors; }

    public void tick(ServerLevel level, E entity) {
        long time = level.getGameTime();
        for (ExtendedSensor<E> s : sensors) s.tick(level, entity);
        // SmartBrainLib picks the active activity through Brain activity priorities and memory
        // requirements. This stub only switches between fight and idle on whether ATTACK_TARGET is
        // set, and stops the other group's running tasks.
        boolean fighting = hasMemoryValue(MemoryModuleType.ATTACK_TARGET);
        run(core, level, entity, time);
        if (fighting) { stopAll(idle, level, entity, time); run(fight, level, entity, time); }
        else { stopAll(fight, level, entity, time); run(idle, level, entity, time); }
    }

    private void run(List<ExtendedBehaviour<E>> tasks, ServerLevel level, E entity, long time) {
        for (ExtendedBehaviour<E> b : tasks) {
            if (b.isRunning()) b.tickOrStop(level, entity, time);
            else b.tryStart(level, entity, time);
        }
    }

    private void stopAll(List<ExtendedBehaviour<E>> tasks, ServerLevel level, E entity, long time) {
        for (ExtendedBehaviour<E> b : tasks) if (b.isRunning()) b.doStop(level, entity, time);
    }
}
