// Stand-in for Minecraft's ClientboundSetEntityMotionPacket (net.minecraft.network.protocol.game): an entity's motion.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    private final Entity entity;
    /**
     * Keeps the live entity; the real packet copies its id and motion.
     */
    public ClientboundSetEntityMotionPacket(Entity entity) { this.entity = entity; }
    public Entity getEntity() { return entity; }
}
