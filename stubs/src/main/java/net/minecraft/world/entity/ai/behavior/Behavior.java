// Stand-in for Minecraft's Behavior (net.minecraft.world.entity.ai.behavior): memory requirements and start conditions; never run here.
package net.minecraft.world.entity.ai.behavior;

import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

/**
 * Lacks Minecraft's tryStart, which checks entryCondition and checkExtraStartConditions.
 */
public abstract class Behavior<E extends LivingEntity> {
    protected final Map<MemoryModuleType<?>, MemoryStatus> entryCondition;

    public Behavior(Map<MemoryModuleType<?>, MemoryStatus> entryCondition) { this.entryCondition = entryCondition; }
    protected boolean checkExtraStartConditions(ServerLevel level, E owner) { return true; }
}
