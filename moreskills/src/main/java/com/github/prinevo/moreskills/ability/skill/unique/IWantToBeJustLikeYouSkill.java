/*
 * Declares a unique skill with no modes or actions of its own. It only takes its maximum mastery
 * from the shared unique-skill config, asks zero magicules to acquire and names its icon path.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * Unique skill with no active modes of its own.
 */
public class IWantToBeJustLikeYouSkill extends Skill {

    public IWantToBeJustLikeYouSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public int getMaxMastery() {
        return SKILL_CONFIG.Mastery.masteryUnique;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0;
    }

    @Override
    @NotNull
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/unique/i_want_to_be_just_like_you.png");
    }
}
