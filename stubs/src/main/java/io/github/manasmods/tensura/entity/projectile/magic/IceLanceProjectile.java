// Stand-in for Tensura's IceLanceProjectile (io.github.manasmods.tensura.entity.projectile.magic): a plain TensuraProjectile with its own settings; no flight or hit logic.
package io.github.manasmods.tensura.entity.projectile.magic;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class IceLanceProjectile extends TensuraProjectile {
    public static final EntityType<IceLanceProjectile> TYPE = EntityType.Builder.<IceLanceProjectile>of(IceLanceProjectile::new, MobCategory.MISC).sized(0.5F, 0.5F).build("tensura:ice_lance");
    private float chillBonusDamage, frostBonusDamage;
    private boolean iceBreaker;

    public void setChillBonusDamage(float damage) { this.chillBonusDamage = damage; }
    public void setFrostBonusDamage(float damage) { this.frostBonusDamage = damage; }
    public void setIceBreaker(boolean iceBreaker) { this.iceBreaker = iceBreaker; }

    public IceLanceProjectile(EntityType<? extends IceLanceProjectile> type, Level level) { super(type, level); }
    public IceLanceProjectile(Level level, LivingEntity owner) { super(TYPE, level, owner); }
}
