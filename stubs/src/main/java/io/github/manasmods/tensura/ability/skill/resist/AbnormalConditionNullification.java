// Stand-in for Tensura's AbnormalConditionNullification (io.github.manasmods.tensura.ability.skill.resist): immunity
// to Tensura's abnormal-condition effects.
package io.github.manasmods.tensura.ability.skill.resist;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

import java.util.ArrayList;
import java.util.List;

public class AbnormalConditionNullification extends ResistSkill {
    @Override
    public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<Holder<MobEffect>> list = new ArrayList<>();
        for (RegistrySupplier<MobEffect> e : List.of(TensuraMobEffects.PARALYSIS, TensuraMobEffects.FEAR, TensuraMobEffects.SLEEP,
                TensuraMobEffects.DROWSINESS, TensuraMobEffects.CONFUSION, TensuraMobEffects.INSANITY, TensuraMobEffects.HYPNOSIS,
                TensuraMobEffects.MIND_CONTROL, TensuraMobEffects.PETRIFICATION, TensuraMobEffects.TRUE_BLINDNESS))
            list.add(TensuraMobEffects.getReference(e));
        return list;
    }
}
