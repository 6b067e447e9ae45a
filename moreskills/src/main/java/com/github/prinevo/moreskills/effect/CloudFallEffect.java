/*
 * A harmful mob effect with no behavior of its own that asks to be ticked on every game tick; its
 * protected constructor lets subclasses pick another category and color.
 */
package com.github.prinevo.moreskills.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class CloudFallEffect extends MobEffect {

    public CloudFallEffect() {
        super(MobEffectCategory.HARMFUL, 0x1B1B1B);
    }

    protected CloudFallEffect(MobEffectCategory pCategory, int pColor) {
        super(pCategory, pColor);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true; // tick every game tick
    }
}
