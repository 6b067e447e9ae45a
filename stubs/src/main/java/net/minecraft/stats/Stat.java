// Stand-in for Minecraft's Stat (net.minecraft.stats): one statistic, a value of a StatType.
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    public Stat(StatType<T> type, T value) { this.type = type; this.value = value; }
    public StatType<T> getType() { return type; }
    public T getValue() { return value; }
    @Override public boolean equals(Object o) { return o instanceof Stat<?> s && s.type == type && java.util.Objects.equals(s.value, value); }
    @Override public int hashCode() { return 31 * System.identityHashCode(type) + java.util.Objects.hashCode(value); }
    @Override public String toString() { return "Stat[" + type + ":" + value + "]"; }
}
