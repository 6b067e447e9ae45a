/*
 * A harmful mob effect that, on every tick, deals spiritual damage to the affected entity equal to
 * a share of its maximum spiritual health, with the entity as its own damage source.
 */
package com.github.prinevo.moreskills.effect;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

public class BrainDamageEffect extends MobEffect {

    public BrainDamageEffect() {
        super(MobEffectCategory.HARMFUL, 0x1B1B1B);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true; // tick every game tick
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        AttributeInstance shp = entity.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        // Entities without the max spiritual health attribute take nothing, but the tick still
        // returns true, so the effect stays on them.
        if (shp == null) return true;

        double maxSHP = shp.getValue();
        double pct = 0.01D + 0.005D * amplifier; // 1% + 0.5% per amp
        // Example: amplifier 2 gives 0.01 + 0.01 = 2%, so 500 max spiritual health deals 10 per
        // tick, while 20 max spiritual health would give 0.4 and is raised to the floor of 1.
        float dmg = (float) Math.max(1.0D, maxSHP * pct);

        // spiritual damage
        TensuraDamageHelper.directSpiritualHurt(entity, entity, dmg);
        return true;
    }
}
