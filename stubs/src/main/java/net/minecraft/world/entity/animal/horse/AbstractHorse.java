// Stand-in for Minecraft's AbstractHorse (net.minecraft.world.entity.animal.horse): keeps its tamed flag.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal {
    /**
     * Tamed is a plain field, not synced data.
     */
    private boolean tamed;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) { super(type, level); }
    public boolean isTamed() { return tamed; }
    public void setTamed(boolean v) { tamed = v; }
}
