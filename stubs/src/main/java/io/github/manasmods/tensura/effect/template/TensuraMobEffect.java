// Stand-in for Tensura's TensuraMobEffect (io.github.manasmods.tensura.effect.template): a plain MobEffect (category,
// colour, attribute modifiers) plus Tensura's effect helpers.
package io.github.manasmods.tensura.effect.template;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class TensuraMobEffect extends MobEffect {
    public TensuraMobEffect(MobEffectCategory category, int color) { super(category, color); }

    /** Whether applyEffectTick runs this tick (Tensura's name for shouldApplyEffectTickThisTick). */
    public boolean isDurationEffectTick(int duration, int amplifier) { return false; }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return isDurationEffectTick(duration, amplifier); }

    /** Adds the effect to target, given by source through skill. */
    public static boolean addEffect(LivingEntity target, MobEffectInstance effect, @Nullable Entity source, @Nullable ManasSkill skill) {
        return target.addEffect(effect, source);
    }

    /** Removes every active effect that matches. */
    public static void removePredicateEffect(LivingEntity entity, Predicate<Holder<MobEffect>> predicate) {
        List<Holder<MobEffect>> remove = new ArrayList<>();
        for (MobEffectInstance instance : entity.getActiveEffects()) if (predicate.test(instance.getEffect())) remove.add(instance.getEffect());
        for (Holder<MobEffect> effect : remove) entity.removeEffect(effect);
    }
}
