// Stand-in for Minecraft's ItemCooldowns (net.minecraft.world.item): per-item cooldowns counted in calls to tick().
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> cooldowns = new HashMap<>();

    public boolean isOnCooldown(Item item) { return cooldowns.getOrDefault(item, 0) > 0; }
    public void addCooldown(Item item, int ticks) { cooldowns.put(item, ticks); }
    public void removeCooldown(Item item) { cooldowns.remove(item); }
    public void tick() { cooldowns.replaceAll((i, t) -> t - 1); cooldowns.values().removeIf(t -> t <= 0); }
}
