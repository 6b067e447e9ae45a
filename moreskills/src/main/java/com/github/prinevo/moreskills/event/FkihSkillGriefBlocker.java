/*
 * Cancels SkillGriefEvent.Pre for five skill classes whenever TensuraGameRules.canSkillGrief
 * reports that grief is off for the caster's level. Every other skill passes through. Nothing is
 * cancelled when the caster or skill instance is null, or when caster.f_19853_.f_46443_ is set.
 */
package com.github.prinevo.moreskills.event;

import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.tensura.event.SkillGriefEvent;
import com.github.manasmods.tensura.world.TensuraGameRules;
import com.github.prinevo.moreskills.ability.skill.magic.spiritual.IncendiaryTrapMagic;
import com.github.prinevo.moreskills.ability.skill.magic.spiritual.QuakeStepMagic;
import com.github.prinevo.moreskills.ability.skill.magic.spiritual.RagingRadiationMagic;
import com.github.prinevo.moreskills.ability.skill.magic.spiritual.SpatialSlasherMagic;
import com.github.prinevo.moreskills.ability.skill.ultimate.FirstKingOfHistorySkill;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Blocks destructive behavior for First King of History and several spiritual magics if gamerule disables grief.
 * Implemented via SkillGriefEvent.Pre and cancellation.
 */
@Mod.EventBusSubscriber(modid = "tensuramoreskills", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FkihSkillGriefBlocker {
    @SubscribeEvent
    public static void onSkillGriefPre(SkillGriefEvent.Pre event) {
        Entity caster = event.getSkillCaster();
        if (caster == null) return;

        Level level = caster.f_19853_;
        if (level.f_46443_) return;

        // When grief is allowed the event is left as it is, so the class filter below only matters
        // on levels where grief is off.
        if (TensuraGameRules.canSkillGrief(level)) return;

        // A null skill instance returns before getSkill is called.
        if (event.getSkillInstance() == null) return;
        ManasSkill skill = event.getSkillInstance().getSkill();

        // instanceof also matches subclasses of these five classes. Any other skill, including
        // other spiritual magics, is not cancelled here.
        if (skill instanceof FirstKingOfHistorySkill
                || skill instanceof SpatialSlasherMagic
                || skill instanceof IncendiaryTrapMagic
                || skill instanceof QuakeStepMagic
                || skill instanceof RagingRadiationMagic
                ) {
            event.setCanceled(true);
        }
    }
}
