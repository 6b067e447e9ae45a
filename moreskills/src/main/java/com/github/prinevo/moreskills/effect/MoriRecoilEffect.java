/*
 * A harmful mob effect that sets only its category and color, with no behavior of its own.
 */
package com.github.prinevo.moreskills.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class MoriRecoilEffect extends MobEffect {
    public MoriRecoilEffect() {
        super(MobEffectCategory.HARMFUL, 0x7A00FF);
    }
}
