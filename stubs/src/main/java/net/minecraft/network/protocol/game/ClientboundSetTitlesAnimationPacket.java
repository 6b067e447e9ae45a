// Stand-in for Minecraft's ClientboundSetTitlesAnimationPacket (net.minecraft.network.protocol.game): title fade times.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) implements Packet<ClientGamePacketListener> {
}
