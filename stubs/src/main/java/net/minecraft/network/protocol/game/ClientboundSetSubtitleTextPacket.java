// Stand-in for Minecraft's ClientboundSetSubtitleTextPacket (net.minecraft.network.protocol.game): a subtitle for a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetSubtitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {
    public Component getText() { return text; }
}
