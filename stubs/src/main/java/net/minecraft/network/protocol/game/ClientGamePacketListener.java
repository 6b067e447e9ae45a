// Stand-in for Minecraft's ClientGamePacketListener (net.minecraft.network.protocol.game): the client side of game packets.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
    void handleOpenScreen(ClientboundOpenScreenPacket packet);
    void handleContainerClose(ClientboundContainerClosePacket packet);
    void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet);
    void handleContainerSetData(ClientboundContainerSetDataPacket packet);
}
