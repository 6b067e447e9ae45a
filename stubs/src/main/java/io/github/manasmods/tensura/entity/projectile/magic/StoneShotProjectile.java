// Stand-in for Tensura's StoneShotProjectile (io.github.manasmods.tensura.entity.projectile.magic): a plain TensuraProjectile with its own settings; no flight or hit logic.
package io.github.manasmods.tensura.entity.projectile.magic;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class StoneShotProjectile extends TensuraProjectile {
    public static final EntityType<StoneShotProjectile> TYPE = EntityType.Builder.<StoneShotProjectile>of(StoneShotProjectile::new, MobCategory.MISC).sized(0.5F, 0.5F).build("tensura:stone_shot");
    private boolean piercingEntity;

    public void setPiercingEntity(boolean piercing) { this.piercingEntity = piercing; }

    public StoneShotProjectile(EntityType<? extends StoneShotProjectile> type, Level level) { super(type, level); }
    public StoneShotProjectile(Level level, LivingEntity owner) { super(TYPE, level, owner); }
}
