// Stand-in for Tensura's BeamProjectile (io.github.manasmods.tensura.entity.magic.beam): a beam with range and an
// option to follow its owner; a lasting beam is kept per skill instance ("BeamID"). No hit logic.
package io.github.manasmods.tensura.entity.magic.beam;

import com.mojang.datafixers.util.Pair;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class BeamProjectile extends TensuraProjectile {
    protected float range;
    protected boolean followingOwner;

    protected BeamProjectile(EntityType<? extends BeamProjectile> type, Level level) { super(type, level); }
    protected BeamProjectile(EntityType<? extends BeamProjectile> type, Level level, LivingEntity owner) { super(type, level, owner); }

    public void setRange(float range) { this.range = range; }
    public void setFollowingOwner(boolean following) { this.followingOwner = following; }

    /** Keeps up the caster's lasting beam for this instance: the beam whose id is stored under "BeamID" in the instance
     *  tag is reused while it is in the level; otherwise a new one of the type is spawned at the caster, added to the level
     *  and its id stored. Costs are not charged here. */
    public static <T extends BeamProjectile> T spawnLastingBeam(EntityType<T> type, float damage, float size, float range, LivingEntity caster,
                                                               ManasSkillInstance instance, int mode, Pair<Double, Double> castCost,
                                                               Pair<Double, Double> tickCost, int heldTicks) {
        Entity existing = instance.getOrCreateTag().contains("BeamID") ? caster.level().getEntity(instance.getOrCreateTag().getInt("BeamID")) : null;
        if (existing instanceof BeamProjectile lasting && existing.getType() == type && !existing.isRemoved()) {
            lasting.setPos(caster.getX(), caster.getEyeY(), caster.getZ());
            @SuppressWarnings("unchecked") T beam = (T) lasting;
            return beam;
        }
        T beam = type.create(caster.level());
        if (beam == null) return null;
        beam.setOwner(caster);
        beam.setPos(caster.getX(), caster.getEyeY(), caster.getZ());
        beam.setDamage(damage);
        beam.setSize(size);
        beam.setRange(range);
        beam.setFollowingOwner(true);
        beam.setSkill(instance);
        beam.setMode(mode);
        caster.level().addFreshEntity(beam);
        instance.getOrCreateTag().putInt("BeamID", beam.getId());
        instance.markDirty();
        return beam;
    }
}
