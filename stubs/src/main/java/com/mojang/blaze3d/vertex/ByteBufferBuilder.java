// Stand-in for Minecraft's ByteBufferBuilder (com.mojang.blaze3d.vertex): a buffer allocator with nothing to free.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;

    public ByteBufferBuilder(int capacity) { this.capacity = capacity; }

    public int capacity() { return capacity; }
    public void clear() {}
    @Override public void close() {}
}
