// Stand-in for Minecraft's DoubleTag (net.minecraft.nbt): holds one double.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double data;
    DoubleTag(double data) { this.data = data; }
    /**
     * Always a new tag; Minecraft reuses one shared tag for zero.
     */
    public static DoubleTag valueOf(double data) { return new DoubleTag(data); }
    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public DoubleTag copy() { return this; }
    @Override public Number getAsNumber() { return data; }
    @Override public String toString() { return data + "d"; }
}
