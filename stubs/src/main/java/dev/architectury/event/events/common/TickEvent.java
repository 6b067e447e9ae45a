// Stand-in for Architectury's TickEvent (dev.architectury.event.events.common): tick listener lists; the host's tick
// loop (or a test) calls invoker().
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import net.minecraft.server.level.ServerLevel;

public interface TickEvent<T> {
    Event<Player> PLAYER_PRE = Event.of(Player.class);
    Event<Player> PLAYER_POST = Event.of(Player.class);
    Event<ServerLevelTick> SERVER_LEVEL_PRE = Event.of(ServerLevelTick.class);
    Event<ServerLevelTick> SERVER_LEVEL_POST = Event.of(ServerLevelTick.class);

    void tick(T instance);

    interface Player extends TickEvent<net.minecraft.world.entity.player.Player> {}
    interface ServerLevelTick extends TickEvent<ServerLevel> {}
}
