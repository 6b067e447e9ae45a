// Stand-in for NeoForge's LivingShieldBlockEvent (net.neoforged.neoforge.event.entity.living): whether a shield blocks this damage; changeable; cancellable.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

public class LivingShieldBlockEvent extends LivingEvent implements ICancellableEvent {
    private final DamageContainer container;
    private final boolean originalBlocked;
    private boolean blocked;
    /**
     * Keeps only the blocked amount; NeoForge's event also carries the shield damage, with a
     * getter and a setter.
     */
    private float blockedDamage;

    public LivingShieldBlockEvent(LivingEntity entity, DamageContainer container, boolean originalBlockedState) {
        super(entity);
        this.container = container;
        this.originalBlocked = this.blocked = originalBlockedState;
        this.blockedDamage = container.getNewDamage();
    }

    public DamageContainer getDamageContainer() { return container; }
    public DamageSource getDamageSource() { return container.getSource(); }
    public float getOriginalBlockedDamage() { return container.getNewDamage(); }
    public float getBlockedDamage() { return blockedDamage; }
    public void setBlockedDamage(float blocked) { this.blockedDamage = blocked; }
    public boolean getOriginalBlock() { return originalBlocked; }
    public boolean getBlocked() { return blocked; }
    public void setBlocked(boolean isBlocked) { this.blocked = isBlocked; }
}
