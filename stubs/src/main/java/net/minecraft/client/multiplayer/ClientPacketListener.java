// Stand-in for Minecraft's ClientPacketListener (net.minecraft.client.multiplayer): marks a connected client; sends nothing.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
