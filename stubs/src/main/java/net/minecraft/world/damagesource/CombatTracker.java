// Stand-in for Minecraft's CombatTracker (net.minecraft.world.damagesource): the list of recent hits on one entity.
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    public record CombatEntry(DamageSource source, float damage) {}
    private final LivingEntity mob;
    private final List<CombatEntry> entries = new ArrayList<>();

    public CombatTracker(LivingEntity mob) { this.mob = mob; }
    public void recordDamage(DamageSource source, float damage) { entries.add(new CombatEntry(source, damage)); }
    public List<CombatEntry> getEntries() { return entries; }
    /**
     * Empty here, so entries pile up; Minecraft clears them once combat ends.
     */
    public void recheckStatus() {}
}
