// Stand-in for Tensura's AcidBallProjectile (io.github.manasmods.tensura.entity.projectile.magic): a plain TensuraProjectile with its own settings; no flight or hit logic.
package io.github.manasmods.tensura.entity.projectile.magic;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.effect.MobEffectInstance;
public class AcidBallProjectile extends TensuraProjectile {
    public static final EntityType<AcidBallProjectile> TYPE = EntityType.Builder.<AcidBallProjectile>of(AcidBallProjectile::new, MobCategory.MISC).sized(0.5F, 0.5F).build("tensura:acid_ball");
    private int armorHurt, burnTicks, impactParticleCount;
    private float explosionRadius;
    private MobEffectInstance mobEffect;

    public void setArmorHurt(int armorHurt) { this.armorHurt = armorHurt; }
    public void setBurnTicks(int burnTicks) { this.burnTicks = burnTicks; }
    public void setImpactParticleCount(int count) { this.impactParticleCount = count; }
    public void setExplosionRadius(float radius) { this.explosionRadius = radius; }
    public void setMobEffect(MobEffectInstance effect) { this.mobEffect = effect; }

    public AcidBallProjectile(EntityType<? extends AcidBallProjectile> type, Level level) { super(type, level); }
    public AcidBallProjectile(Level level, LivingEntity owner) { super(TYPE, level, owner); }
}
