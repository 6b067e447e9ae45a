/*
 * A harmful mob effect that sets only its category and color and holds no tick or damage logic.
 */
package com.github.prinevo.moreskills.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class FrostShatterEffect extends MobEffect {
    public FrostShatterEffect() {
        super(MobEffectCategory.HARMFUL, 0x66CCFF); // light blue
    }
}
