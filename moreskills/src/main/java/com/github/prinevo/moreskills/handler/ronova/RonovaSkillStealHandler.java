package com.github.prinevo.moreskills.handler.ronova;

import com.github.prinevo.moreskills.ability.skill.shades.ronova.RonovaConfigAccess;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Death field: steals skills from a slain entity.
 */
public final class RonovaSkillStealHandler {

    private RonovaSkillStealHandler() {}

    /**
     * Steals every plunderable skill from {@code dead}, forgets it from the corpse, and (optionally)
     * raises the killer's base max-EP by the victim's max-EP times the configured multiplier.
     */
    public static void steal(LivingEntity killer, LivingEntity dead) {
        if (!RonovaConfigAccess.cfg().deathFieldStealSkills.get()) return;
        if (dead.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) return;

        int stolen = 0;
        // The list is copied because skills are forgotten from the victim while it is being
        // iterated.
        List<ManasSkillInstance> victimSkills = List.copyOf(SkillAPI.getSkillsFrom(dead).getLearnedSkills());

        for (ManasSkillInstance victimInst : victimSkills) {
            ManasSkill skill = victimInst.getSkill();
            if (skill == null) continue;
            if (victimInst.isTemporarySkill()) continue;          // skip temporary skills
            // A negative mastery means the skill is not yet learned, so it is not taken.
            if (victimInst.getMastery() < 0) continue;            // not yet a learned skill
            // Ultimate skills can never be stolen.
            if (skill instanceof Skill tensuraSkill && tensuraSkill.getType() == Skill.SkillType.ULTIMATE) continue;

            // Let plunder event subscribers reject or swap the skill.
            Changeable<ManasSkill> changeable = Changeable.of(skill);
            EventResult result = TensuraSkillEvents.SKILL_PLUNDER.invoker()
                    .plunder(dead, killer, /*consume*/ true, changeable);
            // A false result means a subscriber vetoed the plunder; the skill stays with the
            // victim.
            if (result.isFalse()) continue;

            // proceed with the (possibly swapped) skill
            ManasSkill finalSkill = changeable.get();

            // Teach the skill to the killer, keeping the victim's remove time.
            SkillHelper.learnSkill(killer, finalSkill, victimInst.getRemoveTime());

            // Forget from the victim only if the killer actually learned it.
            if (SkillAPI.getSkillsFrom(killer).getSkill(finalSkill).isPresent()) {
                SkillAPI.getSkillsFrom(dead).forgetSkill(finalSkill);
                stolen++;
            }
        }

        // Add the victim's max-EP, scaled by the configured multiplier, to the killer's base max-EP.
        if (RonovaConfigAccess.cfg().deathFieldAddVictimEpToMax.get()) {
            // The victim's full max EP times the multiplier is added, for example 1000 EP × 0.1
            // adds 100. This happens even when no skill was stolen.
            double epGained = EnergyHelper.getMaxEP(dead) * RonovaConfigAccess.cfg().deathFieldEpGainMultiplier.get();
            EnergyHelper.setBaseMaxEP(killer, EnergyHelper.getBaseMaxEP(killer) + epGained);
        }

        // Feedback to the killer.
        if (stolen > 0 && killer instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                            "skill.tensuramoreskills.ronova.skills_stolen", stolen, dead.getDisplayName())
                    .withStyle(ChatFormatting.GOLD), true);
            killer.level().playSound(null, killer.getX(), killer.getY(), killer.getZ(),
                    SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 0.8F, 0.8F);
        }
    }
}
