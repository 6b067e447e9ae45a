// Stand-in for Minecraft's TamableAnimal (net.minecraft.world.entity): keeps its owner's UUID and tame flag.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private UUID ownerUUID;
    private boolean tame;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }
    public boolean isTame() { return tame; }
    public void setTame(boolean tame, boolean applyEffects) { this.tame = tame; }
    @Override public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID id) { ownerUUID = id; }
    /**
     * Sets only the flag and owner; Minecraft also fires the tame-animal advancement trigger for a
     * server player.
     */
    public void tame(Player player) { setTame(true, true); setOwnerUUID(player.getUUID()); }
    public boolean isOwnedBy(LivingEntity e) { return e != null && e.getUUID().equals(ownerUUID); }
    @Override public LivingEntity getOwner() {
        if (ownerUUID == null || level() == null) return null;
        return level().getPlayerByUUID(ownerUUID);
    }
}
