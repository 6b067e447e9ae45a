// Stand-in for Minecraft's FloatTag (net.minecraft.nbt): holds one float.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float data;
    FloatTag(float data) { this.data = data; }
    /**
     * Always a new tag; Minecraft reuses one shared tag for zero.
     */
    public static FloatTag valueOf(float data) { return new FloatTag(data); }
    @Override public byte getId() { return TAG_FLOAT; }
    @Override public FloatTag copy() { return this; }
    @Override public Number getAsNumber() { return data; }
    @Override public String toString() { return data + "f"; }
}
