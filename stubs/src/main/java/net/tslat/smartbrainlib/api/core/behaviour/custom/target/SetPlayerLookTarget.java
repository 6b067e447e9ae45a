// Stand-in for SmartBrainLib's SetPlayerLookTarget (net.tslat.smartbrainlib.api.core.behaviour.custom.target): looks at the
// nearest remembered player within 8 blocks.
package net.tslat.smartbrainlib.api.core.behaviour.custom.target;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public class SetPlayerLookTarget<E extends LivingEntity> extends ExtendedBehaviour<E> {
    @Nullable private LivingEntity target;

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, E entity) {
        List<LivingEntity> near = entity.getBrain().getMemory(MemoryModuleType.NEAREST_LIVING_ENTITIES).orElse(List.of());
        target = near.stream().filter(e -> e instanceof Player && entity.distanceToSqr(e) <= 64).findFirst().orElse(null);
        return target != null;
    }

    @Override protected void start(E entity) { entity.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new EntityTracker(target, true)); }
}
