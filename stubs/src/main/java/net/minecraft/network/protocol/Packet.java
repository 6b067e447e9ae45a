// Stand-in for Minecraft's Packet (net.minecraft.network.protocol): a message for the other side; handle hands it to
// that side's listener (a no-op for the packets no listener here handles).
package net.minecraft.network.protocol;

public interface Packet<T> {
    default void handle(T listener) {}
}
