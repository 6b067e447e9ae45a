// Stand-in for Minecraft's ClientboundClearTitlesPacket (net.minecraft.network.protocol.game): clears a client's titles.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundClearTitlesPacket(boolean resetTimes) implements Packet<ClientGamePacketListener> {
}
