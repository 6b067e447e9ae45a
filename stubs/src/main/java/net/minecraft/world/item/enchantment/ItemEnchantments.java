// Stand-in for Minecraft's ItemEnchantments (net.minecraft.world.item.enchantment): enchantment levels by holder.
package net.minecraft.world.item.enchantment;

import java.util.*;
import net.minecraft.core.Holder;

public class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    private final Map<Holder<Enchantment>, Integer> levels;

    /**
     * Zero levels are kept and make isEmpty false; Minecraft's builders drop them.
     */
    public ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) { this.levels = new LinkedHashMap<>(levels); }
    public int getLevel(Holder<Enchantment> e) { return levels.getOrDefault(e, 0); }
    public Set<Map.Entry<Holder<Enchantment>, Integer>> entrySet() { return Collections.unmodifiableMap(levels).entrySet(); }
    public Set<Holder<Enchantment>> keySet() { return Collections.unmodifiableSet(levels.keySet()); }
    public int size() { return levels.size(); }
    public boolean isEmpty() { return levels.isEmpty(); }
}
