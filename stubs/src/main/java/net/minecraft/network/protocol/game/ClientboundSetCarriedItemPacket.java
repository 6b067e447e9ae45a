// Stand-in for Minecraft's ClientboundSetCarriedItemPacket (net.minecraft.network.protocol.game): selects a hotbar slot.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetCarriedItemPacket(int slot) implements Packet<ClientGamePacketListener> {
    public int getSlot() { return slot; }
}
