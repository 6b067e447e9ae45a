// Stand-in for Minecraft's ServerStatsCounter (net.minecraft.stats): a player's statistic values, kept in memory.
package net.minecraft.stats;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import net.minecraft.world.entity.player.Player;

public class ServerStatsCounter {
    private final Object2IntOpenHashMap<Stat<?>> stats = new Object2IntOpenHashMap<>();

    public int getValue(Stat<?> stat) { return stats.getInt(stat); }
    /**
     * The player is ignored and the stat is not marked for saving or sending, unlike the game's
     * class.
     */
    public void setValue(Player player, Stat<?> stat, int value) { stats.put(stat, value); }
    public void increment(Player player, Stat<?> stat, int amount) { setValue(player, stat, (int) Math.min((long) getValue(stat) + amount, Integer.MAX_VALUE)); }
}
