// Stand-in for SmartBrainLib's NearbyLivingEntitySensor (net.tslat.smartbrainlib.api.core.sensor.vanilla): remembers the
// living entities within 16 blocks, nearest first (NEAREST_LIVING_ENTITIES).
package net.tslat.smartbrainlib.api.core.sensor.vanilla;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor;

import java.util.Comparator;
import java.util.List;

/**
 * Only NEAREST_LIVING_ENTITIES is filled here; SmartBrainLib's sensor also sets
 * NEAREST_VISIBLE_LIVING_ENTITIES.
 */
public class NearbyLivingEntitySensor<E extends LivingEntity> extends ExtendedSensor<E> {
    private double radius = 16;

    public NearbyLivingEntitySensor<E> setRadius(double radius) { this.radius = radius; return this; }

    @Override
    protected void doTick(ServerLevel level, E entity) {
        List<LivingEntity> found = new java.util.ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(radius),
                e -> e != entity && e.isAlive()));
        found.sort(Comparator.comparingDouble(entity::distanceToSqr));
        entity.getBrain().setMemory(MemoryModuleType.NEAREST_LIVING_ENTITIES, found);
    }
}
