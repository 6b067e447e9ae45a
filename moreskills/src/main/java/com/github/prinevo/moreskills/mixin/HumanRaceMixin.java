/*
 * Declares an empty mixin on HumanRace that adds no fields or injections.
 */
package com.github.prinevo.moreskills.mixin;

import com.github.manasmods.tensura.race.human.HumanRace;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(HumanRace.class)
public abstract class HumanRaceMixin {
}
