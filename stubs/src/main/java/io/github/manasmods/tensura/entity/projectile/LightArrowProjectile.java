// Stand-in for Tensura's LightArrowProjectile (io.github.manasmods.tensura.entity.projectile): a plain TensuraProjectile with its own settings; no flight or hit logic.
package io.github.manasmods.tensura.entity.projectile;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class LightArrowProjectile extends TensuraProjectile {
    public static final EntityType<LightArrowProjectile> TYPE = EntityType.Builder.<LightArrowProjectile>of(LightArrowProjectile::new, MobCategory.MISC).sized(0.5F, 0.5F).build("tensura:light_arrow");
    private boolean ignoreInvulnerabilityOnHit, piercingBlock;

    public void setIgnoreInvulnerabilityOnHit(boolean ignore) { this.ignoreInvulnerabilityOnHit = ignore; }
    public void setPiercingBlock(boolean piercing) { this.piercingBlock = piercing; }

    public LightArrowProjectile(EntityType<? extends LightArrowProjectile> type, Level level) { super(type, level); }
    public LightArrowProjectile(Level level, LivingEntity owner) { super(TYPE, level, owner); }
}
