// Stand-in for SmartBrainLib's HurtBySensor (net.tslat.smartbrainlib.api.core.sensor.vanilla): remembers who last hurt the
// entity (HURT_BY_ENTITY) while that one is alive.
package net.tslat.smartbrainlib.api.core.sensor.vanilla;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor;

public class HurtBySensor<E extends LivingEntity> extends ExtendedSensor<E> {
    public HurtBySensor() { setScanRate(1); }

    @Override
    protected void doTick(ServerLevel level, E entity) {
        LivingEntity attacker = entity.getLastHurtByMob();
        entity.getBrain().setMemory(MemoryModuleType.HURT_BY_ENTITY, attacker != null && attacker.isAlive() ? attacker : null);
    }
}
