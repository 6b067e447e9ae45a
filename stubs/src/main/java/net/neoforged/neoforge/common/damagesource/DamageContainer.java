// Stand-in for NeoForge's DamageContainer (net.neoforged.neoforge.common.damagesource): one damage instance: source,
// original amount, current amount and the reductions recorded for it.
package net.neoforged.neoforge.common.damagesource;

import net.minecraft.world.damagesource.DamageSource;

import java.util.EnumMap;
import java.util.Map;

public class DamageContainer {
    public enum Reduction { ARMOR, ENCHANTMENTS, MOB_EFFECTS, ABSORPTION }

    private final DamageSource source;
    private final float originalDamage;
    private float newDamage;
    private final Map<Reduction, Float> reductions = new EnumMap<>(Reduction.class);

    public DamageContainer(DamageSource source, float originalDamage) {
        this.source = source;
        this.originalDamage = this.newDamage = originalDamage;
    }

    public DamageSource getSource() { return source; }
    public float getOriginalDamage() { return originalDamage; }
    public float getNewDamage() { return newDamage; }
    public void setNewDamage(float damage) { this.newDamage = damage; }
    public float getReduction(Reduction type) { return reductions.getOrDefault(type, 0.0F); }
    /**
     * Only stores the amount here; NeoForge also takes the reduction off the new damage.
     */
    public void setReduction(Reduction type, float amount) { reductions.put(type, amount); }
}
