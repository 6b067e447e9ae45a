// Stand-in for Minecraft's StreamDecoder (net.minecraft.network.codec): reads a value from a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
