// Stand-in for Minecraft's ClientboundSetTimePacket (net.minecraft.network.protocol.game): game time and day time for a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTimePacket(long gameTime, long dayTime, boolean tickDayTime) implements Packet<ClientGamePacketListener> {
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
}
