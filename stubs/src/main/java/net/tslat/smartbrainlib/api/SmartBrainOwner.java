// Stand-in for SmartBrainLib's SmartBrainOwner (net.tslat.smartbrainlib.api): an entity whose brain is a SmartBrain;
// tickBrain runs its sensors and tasks (call it from customServerAiStep, as the mod does).
package net.tslat.smartbrainlib.api;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.tslat.smartbrainlib.api.core.BrainActivityGroup;
import net.tslat.smartbrainlib.api.core.SmartBrain;
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor;

import java.util.List;

public interface SmartBrainOwner<T extends LivingEntity & SmartBrainOwner<T>> {
    List<? extends ExtendedSensor<? extends T>> getSensors();

    default BrainActivityGroup<? extends T> getCoreTasks() { return BrainActivityGroup.empty(); }
    default BrainActivityGroup<? extends T> getIdleTasks() { return BrainActivityGroup.empty(); }
    default BrainActivityGroup<? extends T> getFightTasks() { return BrainActivityGroup.empty(); }

    @SuppressWarnings("unchecked")
    default void tickBrain(T entity) {
        if (entity.getBrain() instanceof SmartBrain<?> brain && entity.level() instanceof ServerLevel level)
            ((SmartBrain<T>) brain).tick(level, entity);
    }
}
