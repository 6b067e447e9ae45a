// Stand-in for Minecraft's NbtOps (net.minecraft.nbt): NBT as a codec format (strings only here).
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
    protected NbtOps() {}
    @Override public Tag createString(String value) { return StringTag.valueOf(value); }
    @Override public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }
}
