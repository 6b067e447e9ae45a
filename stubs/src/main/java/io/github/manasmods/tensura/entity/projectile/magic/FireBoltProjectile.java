// Stand-in for Tensura's FireBoltProjectile (io.github.manasmods.tensura.entity.projectile.magic): a plain TensuraProjectile with its own settings; no flight or hit logic.
package io.github.manasmods.tensura.entity.projectile.magic;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class FireBoltProjectile extends TensuraProjectile {
    public static final EntityType<FireBoltProjectile> TYPE = EntityType.Builder.<FireBoltProjectile>of(FireBoltProjectile::new, MobCategory.MISC).sized(0.5F, 0.5F).build("tensura:fire_bolt");
    private int burnTicks;

    public void setBurnTicks(int burnTicks) { this.burnTicks = burnTicks; }

    public FireBoltProjectile(EntityType<? extends FireBoltProjectile> type, Level level) { super(type, level); }
    public FireBoltProjectile(Level level, LivingEntity owner) { super(TYPE, level, owner); }
}
