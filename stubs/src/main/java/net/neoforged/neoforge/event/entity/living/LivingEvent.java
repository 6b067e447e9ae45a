// Stand-in for NeoForge's LivingEvent (net.neoforged.neoforge.event.entity.living): base of events about a living entity.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.EntityEvent;

public class LivingEvent extends EntityEvent {
    private final LivingEntity livingEntity;

    public LivingEvent(LivingEntity entity) { super(entity); this.livingEntity = entity; }

    @Override
    public LivingEntity getEntity() { return livingEntity; }
}
