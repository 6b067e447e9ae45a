// Stand-in for SmartBrainLib's FirstApplicableBehaviour (net.tslat.smartbrainlib.api.core.behaviour): runs the first
// child task that can start, while it keeps running.
package net.tslat.smartbrainlib.api.core.behaviour;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public class FirstApplicableBehaviour<E extends LivingEntity> extends ExtendedBehaviour<E> {
    private final List<ExtendedBehaviour<? super E>> behaviours;
    @Nullable private ExtendedBehaviour<? super E> runningChild;

    @SafeVarargs
    public FirstApplicableBehaviour(ExtendedBehaviour<? super E>... behaviours) {
        this.behaviours = List.of(behaviours);
        noTimeout();
    }

    @Override
    public boolean tryStart(ServerLevel level, E entity, long gameTime) {
        if (isRunning()) return false;
        for (ExtendedBehaviour<? super E> b : behaviours) {
            if (start(b, level, entity, gameTime)) { runningChild = b; return super.tryStart(level, entity, gameTime); }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <E extends LivingEntity> boolean start(ExtendedBehaviour<? super E> b, ServerLevel level, E entity, long time) {
        return ((ExtendedBehaviour<E>) b).tryStart(level, entity, time);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void tick(E entity) {
        if (runningChild != null && entity.level() instanceof ServerLevel level)
            ((ExtendedBehaviour<E>) runningChild).tickOrStop(level, entity, level.getGameTime());
    }

    @Override
    protected boolean shouldKeepRunning(E entity) { return runningChild != null && runningChild.isRunning(); }

    @SuppressWarnings("unchecked")
    @Override
    protected void stop(E entity) {
        if (runningChild != null && runningChild.isRunning() && entity.level() instanceof ServerLevel level)
            ((ExtendedBehaviour<E>) runningChild).doStop(level, entity, level.getGameTime());
        runningChild = null;
    }
}
