// Stand-in for SmartBrainLib's TargetOrRetaliate (net.tslat.smartbrainlib.api.core.behaviour.custom.target): sets
// ATTACK_TARGET to whoever hurt the entity, else the nearest remembered entity the predicate accepts.
package net.tslat.smartbrainlib.api.core.behaviour.custom.target;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.function.Predicate;

public class TargetOrRetaliate<E extends Mob> extends ExtendedBehaviour<E> {
    private Predicate<LivingEntity> canAttack = LivingEntity::isAlive;
    private boolean swapTargets = true;
    @Nullable private LivingEntity toTarget;

    public TargetOrRetaliate<E> attackablePredicate(Predicate<LivingEntity> predicate) { this.canAttack = predicate; return this; }
    public TargetOrRetaliate<E> noTargetSwapping() { this.swapTargets = false; return this; }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, E entity) {
        if (!swapTargets && entity.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) return false;
        toTarget = entity.getBrain().getMemory(MemoryModuleType.HURT_BY_ENTITY).filter(e -> e != entity && canAttack.test(e)).orElse(null);
        if (toTarget == null) {
            // Falls back to NEAREST_LIVING_ENTITIES, whereas SmartBrainLib's version reads a
            // priority-target memory, NEAREST_ATTACKABLE by default.
            List<LivingEntity> near = entity.getBrain().getMemory(MemoryModuleType.NEAREST_LIVING_ENTITIES).orElse(List.of());
            toTarget = near.stream().filter(e -> e != entity && canAttack.test(e)).findFirst().orElse(null);
        }
        return toTarget != null;
    }

    @Override protected void start(E entity) { entity.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, toTarget); toTarget = null; }
}
