// Stand-in for Architectury's PlayerEvent (dev.architectury.event.events.common): dimension change listeners.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public interface PlayerEvent {
    Event<ChangeDimension> CHANGE_DIMENSION = Event.of(ChangeDimension.class);

    interface ChangeDimension {
        void change(ServerPlayer player, ResourceKey<Level> oldLevel, ResourceKey<Level> newLevel);
    }
}
