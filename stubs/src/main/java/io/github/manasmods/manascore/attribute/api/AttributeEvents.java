// Stand-in for ManasCore's AttributeEvents (io.github.manasmods.manascore.attribute.api): critical attack listeners.
package io.github.manasmods.manascore.attribute.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.world.entity.Entity;

public interface AttributeEvents {
    Event<CriticalChanceEvent> CRITICAL_ATTACK_CHANCE_EVENT = Event.of(CriticalChanceEvent.class);

    @FunctionalInterface
    interface CriticalChanceEvent {
        EventResult applyCrit(Entity attacker, Entity target, float originalMultiplier, Changeable<Float> multiplier, Changeable<Double> chance);
    }
}
