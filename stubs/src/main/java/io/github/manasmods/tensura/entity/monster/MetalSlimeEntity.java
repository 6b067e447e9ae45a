// Stand-in for Tensura's MetalSlimeEntity (io.github.manasmods.tensura.entity.monster): a plain mob with a size.
package io.github.manasmods.tensura.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class MetalSlimeEntity extends PathfinderMob {
    private int size = 1;

    public MetalSlimeEntity(EntityType<? extends MetalSlimeEntity> type, Level level) { super(type, level); }

    public int getSize() { return size; }
    public void setSize(int size, boolean resetHealth) {
        this.size = Math.max(1, size);
        if (resetHealth) setHealth(getMaxHealth());
    }
}
