/*
 * Harmful effect whose only action is a movement-speed reduction applied through an attribute
 * modifier.
 */
package com.github.prinevo.moreskills.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class AlbisDiamondDustEffect extends TensuraMobEffect {

    public AlbisDiamondDustEffect() {
        super(MobEffectCategory.HARMFUL, 0xB7F4FF);

        // ADD_MULTIPLIED_TOTAL scales the final speed by 1 - 0.08, e.g. 0.1 becomes 0.092.
        this.addAttributeModifier(
                Attributes.MOVEMENT_SPEED,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "albis_diamond_dust_speed"),
                -0.08,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
    }

    /**
     * Returning false means applyEffectTick is never run, so the modifier is the effect's whole
     * action.
     */
    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }
}
