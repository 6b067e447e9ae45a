// Stand-in for NeoForge's LivingIncomingDamageEvent (net.neoforged.neoforge.event.entity.living): damage about to hit a
// living entity, before armor; amount changeable (kept in the DamageContainer); cancellable.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

public class LivingIncomingDamageEvent extends LivingEvent implements ICancellableEvent {
    /**
     * No reduction modifiers or invulnerability-tick setter here. NeoForge's event offers both.
     */
    private final DamageContainer container;

    public LivingIncomingDamageEvent(LivingEntity entity, DamageContainer container) { super(entity); this.container = container; }
    public LivingIncomingDamageEvent(LivingEntity entity, DamageSource source, float amount) { this(entity, new DamageContainer(source, amount)); }

    public DamageContainer getContainer() { return container; }
    public DamageSource getSource() { return container.getSource(); }
    public float getAmount() { return container.getNewDamage(); }
    public float getOriginalAmount() { return container.getOriginalDamage(); }
    public void setAmount(float newDamage) { container.setNewDamage(newDamage); }
}
