// Stand-in for Minecraft's ClientboundContainerSetSlotPacket (net.minecraft.network.protocol.game): a slot of the open
// menu changed on the server (container id -1: the stack on the cursor).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetSlotPacket(int containerId, int slot, ItemStack stack) implements Packet<ClientGamePacketListener> {
    @Override public void handle(ClientGamePacketListener listener) { listener.handleContainerSetSlot(this); }
}
