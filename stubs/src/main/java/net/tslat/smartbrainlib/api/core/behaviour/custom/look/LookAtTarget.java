// Stand-in for SmartBrainLib's LookAtTarget (net.tslat.smartbrainlib.api.core.behaviour.custom.look): turns the mob's look
// control toward the LOOK_TARGET memory while it is set.
package net.tslat.smartbrainlib.api.core.behaviour.custom.look;

import com.mojang.datafixers.util.Pair;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;

import java.util.List;

public class LookAtTarget<E extends Mob> extends ExtendedBehaviour<E> {
    private static final List<Pair<MemoryModuleType<?>, MemoryStatus>> MEMORIES = List.of(Pair.of(MemoryModuleType.LOOK_TARGET, MemoryStatus.VALUE_PRESENT));

    public LookAtTarget() { noTimeout(); }

    @Override protected List<Pair<MemoryModuleType<?>, MemoryStatus>> getMemoryRequirements() { return MEMORIES; }
    @Override protected boolean shouldKeepRunning(E entity) { return entity.getBrain().hasMemoryValue(MemoryModuleType.LOOK_TARGET); }
    @Override protected void start(E entity) { look(entity); }
    @Override protected void tick(E entity) { look(entity); }

    private void look(E entity) {
        entity.getBrain().getMemory(MemoryModuleType.LOOK_TARGET).map(PositionTracker::currentPosition).ifPresent(p -> entity.getLookControl().setLookAt(p));
    }
}
