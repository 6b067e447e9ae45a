// Stand-in for Tensura's TensuraProjectile (io.github.manasmods.tensura.entity): a magic projectile with damage,
// size, speed, life and the skill instance/mode that cast it. No flight or hit logic.
package io.github.manasmods.tensura.entity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class TensuraProjectile extends Projectile {
    protected float damage, secondaryDamage, size = 1.0F, speed = 1.0F, hitRadius;
    protected int life = 200, mode;
    @Nullable protected ManasSkillInstance skill;

    protected TensuraProjectile(EntityType<? extends TensuraProjectile> type, Level level) { super(type, level); }
    protected TensuraProjectile(EntityType<? extends TensuraProjectile> type, Level level, LivingEntity owner) {
        this(type, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyeY() - 0.1D, owner.getZ());
    }

    public float getDamage() { return damage; }
    public void setDamage(float damage) { this.damage = damage; }
    public float getSecondaryDamage() { return secondaryDamage; }
    public void setSecondaryDamage(float damage) { this.secondaryDamage = damage; }
    public float getSize() { return size; }
    public void setSize(float size) { this.size = size; }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public void setHitRadius(float radius) { this.hitRadius = radius; }
    public int getLife() { return life; }
    public void setLife(int life) { this.life = life; }
    @Nullable public ManasSkillInstance getSkill() { return skill; }
    public void setSkill(@Nullable ManasSkillInstance skill) { this.skill = skill; }
    public void setSkill(LivingEntity owner, ManasSkillInstance skill, io.github.manasmods.tensura.ability.skill.Skill type, int mode) {
        setOwner(owner); this.skill = skill; this.mode = mode;
    }
    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }

    /** Aims at the target's body and shoots. */
    public void shootToward(LivingEntity target, float velocity, float inaccuracy) {
        Vec3 to = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D).subtract(position());
        shoot(to.x, to.y, to.z, velocity, inaccuracy);
    }

    /** Shoots along the owner's view (or the given direction when there is no owner). */
    public void shootFromRot(Vec3 direction) { shoot(direction.x, direction.y, direction.z, speed, 0.0F); }
}
