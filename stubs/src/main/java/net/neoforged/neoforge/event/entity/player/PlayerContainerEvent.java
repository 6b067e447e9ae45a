// Stand-in for NeoForge's PlayerContainerEvent (net.neoforged.neoforge.event.entity.player): plain; a player opens or closes a menu.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class PlayerContainerEvent extends PlayerEvent {
    public PlayerContainerEvent(Player player) { super(player); }

    public static class Open extends PlayerContainerEvent {
        public Open(Player player) { super(player); }
    }

    public static class Close extends PlayerContainerEvent {
        public Close(Player player) { super(player); }
    }
}
