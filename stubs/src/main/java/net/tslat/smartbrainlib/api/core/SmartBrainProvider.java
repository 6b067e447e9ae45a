// Stand-in for SmartBrainLib's SmartBrainProvider (net.tslat.smartbrainlib.api.core): makes a SmartBrain for its owner.
package net.tslat.smartbrainlib.api.core;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.tslat.smartbrainlib.api.SmartBrainOwner;

public class SmartBrainProvider<E extends LivingEntity & SmartBrainOwner<E>> extends Brain.Provider<E> {
    private final E owner;

    public SmartBrainProvider(E owner) { this(owner, false); }
    /**
     * saveMemories is ignored, while in SmartBrainLib it controls whether memories are saved.
     */
    public SmartBrainProvider(E owner, boolean saveMemories) { this.owner = owner; }

    @Override public Brain<E> makeBrain() { return new SmartBrain<>(owner); }
}
