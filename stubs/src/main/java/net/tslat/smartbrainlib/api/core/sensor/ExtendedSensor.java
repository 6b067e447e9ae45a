// Stand-in for SmartBrainLib's ExtendedSensor (net.tslat.smartbrainlib.api.core.sensor): fills brain memories every few ticks.
package net.tslat.smartbrainlib.api.core.sensor;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public abstract class ExtendedSensor<E extends LivingEntity> {
    protected int scanRate = 20;
    private long nextTick;

    public ExtendedSensor<E> setScanRate(int ticks) { this.scanRate = Math.max(1, ticks); return this; }

    public final void tick(ServerLevel level, E entity) {
        long now = level.getGameTime();
        if (now < nextTick) return;
        nextTick = now + scanRate;
        doTick(level, entity);
    }

    protected abstract void doTick(ServerLevel level, E entity);
}
