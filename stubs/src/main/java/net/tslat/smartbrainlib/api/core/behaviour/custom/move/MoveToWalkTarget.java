// Stand-in for SmartBrainLib's MoveToWalkTarget (net.tslat.smartbrainlib.api.core.behaviour.custom.move): sends the mob's
// navigation to the WALK_TARGET memory and clears it once close enough.
package net.tslat.smartbrainlib.api.core.behaviour.custom.move;

import com.mojang.datafixers.util.Pair;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.phys.Vec3;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;

import java.util.List;

public class MoveToWalkTarget<E extends PathfinderMob> extends ExtendedBehaviour<E> {
    /**
     * Only WALK_TARGET is required here. SmartBrainLib's version, like Minecraft's
     * MoveToTargetSink, also uses the PATH and CANT_REACH_WALK_TARGET_SINCE memories, which this
     * stub never sets.
     */
    private static final List<Pair<MemoryModuleType<?>, MemoryStatus>> MEMORIES = List.of(Pair.of(MemoryModuleType.WALK_TARGET, MemoryStatus.VALUE_PRESENT));

    public MoveToWalkTarget() { noTimeout(); }

    @Override protected List<Pair<MemoryModuleType<?>, MemoryStatus>> getMemoryRequirements() { return MEMORIES; }
    @Override protected boolean shouldKeepRunning(E entity) { return entity.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET); }
    @Override protected void start(E entity) { move(entity); }
    @Override protected void tick(E entity) { move(entity); }
    @Override protected void stop(E entity) { entity.getNavigation().stop(); }

    private void move(E entity) {
        WalkTarget walk = entity.getBrain().getMemory(MemoryModuleType.WALK_TARGET).orElse(null);
        if (walk == null) return;
        Vec3 to = walk.getTarget();
        if (entity.position().distanceTo(to) <= walk.getCloseEnoughDist()) {
            entity.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            entity.getNavigation().stop();
        } else {
            entity.getNavigation().moveTo(to.x, to.y, to.z, walk.getSpeedModifier());
        }
    }
}
