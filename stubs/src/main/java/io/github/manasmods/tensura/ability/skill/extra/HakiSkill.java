// Stand-in for Tensura's HakiSkill (io.github.manasmods.tensura.ability.skill.extra): haki skills; summonHaki
// applies fear to weaker entities around the user (EP compared times the multiplier).
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.magic.field.haki.HakiField;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public class HakiSkill extends Skill {
    public HakiSkill() { super(SkillType.EXTRA); }

    /** Applies fear to living entities within 10 blocks whose max EP is below the user's times multiplier. Returns true while held. */
    public static boolean summonHaki(ManasSkillInstance instance, LivingEntity entity, int mode, int heldTicks, ManasSkill skill,
                                     HakiField.HakiVariant variant, double multiplier) {
        double ep = EnergyHelper.getMaxEP(entity) * multiplier;
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(10.0D), e -> e != entity)) {
            if (EnergyHelper.getMaxEP(target) < ep)
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 100, 0), entity);
        }
        return true;
    }
}
