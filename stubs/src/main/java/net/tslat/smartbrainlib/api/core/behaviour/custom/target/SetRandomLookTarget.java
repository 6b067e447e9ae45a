// Stand-in for SmartBrainLib's SetRandomLookTarget (net.tslat.smartbrainlib.api.core.behaviour.custom.target): looks at a
// random nearby point.
package net.tslat.smartbrainlib.api.core.behaviour.custom.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.phys.Vec3;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;

public class SetRandomLookTarget<E extends LivingEntity> extends ExtendedBehaviour<E> {
    @Override
    protected void start(E entity) {
        double angle = entity.getRandom().nextDouble() * Math.PI * 2;
        Vec3 point = entity.getEyePosition().add(Math.cos(angle) * 4, 0, Math.sin(angle) * 4);
        entity.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, (PositionTracker) () -> point);
    }
}
