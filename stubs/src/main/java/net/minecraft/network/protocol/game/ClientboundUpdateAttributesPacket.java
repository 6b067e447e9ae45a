// Stand-in for Minecraft's ClientboundUpdateAttributesPacket (net.minecraft.network.protocol.game): an entity's attributes.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

import java.util.Collection;
import java.util.List;

public class ClientboundUpdateAttributesPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final List<AttributeInstance> attributes;
    public ClientboundUpdateAttributesPacket(int entityId, Collection<AttributeInstance> attributes) {
        this.entityId = entityId;
        // Keeps live instances; the real packet snapshots base values and modifiers.
        this.attributes = List.copyOf(attributes);
    }
    public int getEntityId() { return entityId; }
    public List<AttributeInstance> getValues() { return attributes; }
}
