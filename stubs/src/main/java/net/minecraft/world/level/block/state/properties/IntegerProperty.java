// Stand-in for Minecraft's IntegerProperty (net.minecraft.world.level.block.state.properties): an int range property.
package net.minecraft.world.level.block.state.properties;

import java.util.stream.IntStream;

public class IntegerProperty extends Property<Integer> {
    /**
     * Unchecked here; Minecraft throws if min < 0 or max <= min.
     */
    protected IntegerProperty(String name, int min, int max) { super(name, Integer.class, IntStream.rangeClosed(min, max).boxed().toList()); }
    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }
}
