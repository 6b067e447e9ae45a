// Stand-in for Minecraft's ServerGamePacketListener (net.minecraft.network.protocol.game): the server side of game packets.
package net.minecraft.network.protocol.game;

public interface ServerGamePacketListener {
}
