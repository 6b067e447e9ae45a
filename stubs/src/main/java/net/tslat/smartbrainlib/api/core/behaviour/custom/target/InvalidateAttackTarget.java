// Stand-in for SmartBrainLib's InvalidateAttackTarget (net.tslat.smartbrainlib.api.core.behaviour.custom.target): forgets
// the attack target when it is dead or the predicate says so.
package net.tslat.smartbrainlib.api.core.behaviour.custom.target;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;

import java.util.function.BiPredicate;

public class InvalidateAttackTarget<E extends LivingEntity> extends ExtendedBehaviour<E> {
    private BiPredicate<E, LivingEntity> customPredicate = (entity, target) -> false;
    /**
     * Set by stopTryingToPathAfter but never read here. In SmartBrainLib it drops a target the
     * entity has failed to path to for this many ticks.
     */
    private long pathAttemptTicks = 200;

    public InvalidateAttackTarget<E> invalidateIf(BiPredicate<E, LivingEntity> predicate) { this.customPredicate = predicate; return this; }
    public InvalidateAttackTarget<E> stopTryingToPathAfter(long ticks) { this.pathAttemptTicks = ticks; return this; }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, E entity) {
        LivingEntity target = entity.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        return target != null && (!target.isAlive() || customPredicate.test(entity, target));
    }

    @Override protected void start(E entity) { entity.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET); }
}
