// Stand-in for Minecraft's ClientboundContainerSetDataPacket (net.minecraft.network.protocol.game): a data slot of the
// open menu changed on the server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundContainerSetDataPacket(int containerId, int id, int value) implements Packet<ClientGamePacketListener> {
    @Override public void handle(ClientGamePacketListener listener) { listener.handleContainerSetData(this); }
}
