// Stand-in for Tensura's Magic (io.github.manasmods.tensura.ability.magic): a spell; casting time (scaled by the
// CHANT_SPEED attribute), staff casting and the casting-block check. Casting visuals are not modelled.
package io.github.manasmods.tensura.ability.magic;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import net.minecraft.world.entity.LivingEntity;

public class Magic extends TensuraSkill {
    private final int defaultCastingTime;

    public Magic(int defaultCastingTime) { this.defaultCastingTime = defaultCastingTime; }
    public Magic() { this(20); }

    public int getCastingTime(ManasSkillInstance instance, LivingEntity entity) { return getCastingTime(instance, entity, defaultCastingTime, false); }

    /** The ticks a cast of the given base ticks takes (0 when instant), shortened by the CHANT_SPEED attribute. */
    public int getCastingTime(ManasSkillInstance instance, LivingEntity entity, int ticks, boolean chant) {
        if (isInstantCast(instance, entity)) return 0;
        double speed = Math.max(0.01D, entity.getAttributeValue(TensuraAttributes.CHANT_SPEED));
        return (int) Math.ceil(ticks / speed);
    }

    public boolean isInstantCast(ManasSkillInstance instance, LivingEntity entity) { return false; }
    public void addHeldAttributeModifiers(ManasSkillInstance instance, LivingEntity entity, int mode) {}

    /** True while the entity can't cast (silenced or under magic interference). */
    public boolean isCastingBlocked(ManasSkillInstance instance, LivingEntity entity) {
        return entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE))
                || entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE));
    }

    /** True when the entity can't pay the aura and magicule cost; otherwise pays both and returns false. */
    public boolean isOutOfEnergy(LivingEntity entity, ManasSkillInstance instance, double aura, double magicule) {
        return io.github.manasmods.tensura.util.EnergyHelper.isOutOfEnergy(entity, aura, magicule);
    }

    /** True when the spell is cast through a staff held by the entity (no staffs here: false). */
    public static boolean isStaffCasting(ManasSkillInstance instance, LivingEntity entity) { return false; }
}
