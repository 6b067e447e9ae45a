// Stand-in for Architectury's EntityEvent (dev.architectury.event.events.common): living death listeners.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public interface EntityEvent {
    Event<LivingDeath> LIVING_DEATH = Event.of(LivingDeath.class);

    interface LivingDeath {
        EventResult die(LivingEntity entity, DamageSource source);
    }
}
