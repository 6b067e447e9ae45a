// Stand-in for Minecraft's LightningBolt (net.minecraft.world.entity): keeps its cause and visual flag; does no damage.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private ServerPlayer cause;
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }
    public void setCause(ServerPlayer cause) { this.cause = cause; }
    public ServerPlayer getCause() { return cause; }
    public void setVisualOnly(boolean v) { visualOnly = v; }
    public boolean isVisualOnly() { return visualOnly; }
}
