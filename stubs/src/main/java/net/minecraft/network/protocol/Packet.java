// Stand-in for Minecraft's Packet (net.minecraft.network.protocol): a message for the other side (data only here).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
