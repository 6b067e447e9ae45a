// Stand-in for Minecraft's ByteArrayTag (net.minecraft.nbt): holds a byte array.
package net.minecraft.nbt;

import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private byte[] data;
    public ByteArrayTag(byte[] data) { this.data = data; }
    public byte[] getAsByteArray() { return data; }
    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }
    /**
     * Prints [B;1, 2] here, but Minecraft's SNBT prints [B;1B,2B].
     */
    @Override public String toString() { return "[B;" + Arrays.toString(data).replace("[", "").replace("]", "") + "]"; }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
