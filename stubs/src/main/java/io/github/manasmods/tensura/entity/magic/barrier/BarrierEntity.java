// Stand-in for Tensura's barrier/field entities (io.github.manasmods.tensura.entity.magic.barrier): an entity owned by
// its caster with damage, size, height, life and the casting skill; no area logic.
package io.github.manasmods.tensura.entity.magic.barrier;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class BarrierEntity extends Entity {
    protected float damage, secondaryDamage, size = 1.0F, height = 1.0F, health = 1.0F;
    protected int life = 200, tickEachHit = 20;
    @Nullable protected LivingEntity owner;
    @Nullable protected ManasSkillInstance skill;

    protected BarrierEntity(EntityType<?> type, Level level) { super(type, level); }
    protected BarrierEntity(EntityType<?> type, Level level, LivingEntity owner) {
        this(type, level);
        this.owner = owner;
        setPos(owner.getX(), owner.getY(), owner.getZ());
    }

    @Nullable public LivingEntity getOwner() { return owner; }
    public void setDamage(float damage) { this.damage = damage; }
    public void setSecondaryDamage(float damage) { this.secondaryDamage = damage; }
    public void setSize(float size) { this.size = size; }
    public void setHeight(float height) { this.height = height; }
    public void setHealth(float health) { this.health = health; }
    public void setLife(int life) { this.life = life; }
    public void setTickEachHit(int ticks) { this.tickEachHit = ticks; }
    public void setSkill(@Nullable ManasSkillInstance skill) { this.skill = skill; }
    /** Animation trigger (client visual): does nothing. */
    public void triggerAnim(String controller, String animation) {}
}
