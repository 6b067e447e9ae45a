// Stand-in for Minecraft's IntTag (net.minecraft.nbt): holds one int.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private final int data;
    IntTag(int data) { this.data = data; }
    /**
     * Always new; Minecraft caches small values.
     */
    public static IntTag valueOf(int data) { return new IntTag(data); }
    @Override public byte getId() { return TAG_INT; }
    @Override public IntTag copy() { return this; }
    @Override public Number getAsNumber() { return data; }
    @Override public String toString() { return data + ""; }
}
