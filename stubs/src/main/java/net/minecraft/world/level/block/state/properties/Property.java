// Stand-in for Minecraft's Property (net.minecraft.world.level.block.state.properties): a named block-state property
// with its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

/**
 * Equality is by identity here; Minecraft's Property equals another with the same name and value
 * class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;
    private final List<T> values;

    protected Property(String name, Class<T> clazz, List<T> values) { this.name = name; this.clazz = clazz; this.values = List.copyOf(values); }
    public String getName() { return name; }
    public Class<T> getValueClass() { return clazz; }
    public Collection<T> getPossibleValues() { return values; }
    @Override public String toString() { return name; }
}
