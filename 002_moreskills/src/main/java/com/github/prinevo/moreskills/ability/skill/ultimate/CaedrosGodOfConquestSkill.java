/*
 * An ultimate skill with nine modes whose costs and mastery limits come from the Caedros config
 * and whose actions run through CaedrosRuntime. Mode cycling stays within the current form via
 * Caedros.nextInForm. Toggling, key presses and forgetting reach the runtime only for server
 * players. Learning and forgetting claim and release exclusive ownership through
 * UniqueOwnerSkillHandler, and ticking is switched off.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.prinevo.moreskills.handler.UniqueOwnerSkillHandler;
import com.github.prinevo.moreskills.handler.caedros.Caedros;
import com.github.prinevo.moreskills.handler.caedros.CaedrosFangMoves;
import com.github.prinevo.moreskills.handler.caedros.CaedrosRuntime;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class CaedrosGodOfConquestSkill extends Skill {

    public CaedrosGodOfConquestSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/ultimate/caedros_god_of_conquest.png");
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return Caedros.cfg().acquirementMastery.get();
    }

    @Override
    public int getMaxMastery() {
        return Caedros.cfg().maxMastery.get();
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        var c = Caedros.cfg();
        // Modes 0 to 7 map to their configured costs; any other mode, including mode 8 even though
        // getModes reports nine, costs 0.
        return switch (mode) {
            case 0 -> c.formSwitchCost.get();
            case 1 -> c.serpentineCost.get();
            case 2 -> c.downfallCost.get();
            case 3 -> c.overtureCost.get();
            case 4 -> c.blitzCost.get();
            case 5 -> c.plagueCost.get();
            case 6 -> c.conquestCost.get();
            case 7 -> c.formCost.get();
            default -> 0.0;
        };
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 9;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Out-of-range modes fall back to the parent id; valid ones become "caedros." plus the key
        // from CaedrosFangMoves.modeKey.
        if (mode < 0 || mode >= 9) {
            return super.getModeId(instance, mode);
        }
        return "caedros." + CaedrosFangMoves.modeKey(mode);
    }

    @Override
    public MutableComponent getName() {
        // The insertion text is attached to the name's style, so the component carries the tag
        // wherever it is displayed.
        return Component.translatable("tensuramoreskills.skill.caedros_god_of_conquest")
                .withStyle(style -> style.withInsertion("caedros:name"));
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // The parent's mode name is copied before styling, so the insertion is added to the copy
        // and not to the component the parent returned.
        return super.getModeName(instance, mode).copy().withStyle(style -> style.withInsertion("caedros:mode"));
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The next mode is picked from the modes of the instance's current form, moving backward
        // when reverse is true.
        return Caedros.nextInForm(Caedros.form(instance), mode, reverse);
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // With canTick false and onTick empty, this skill does no per-tick work itself.
        return false;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Intentionally a no-op.
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Non-player entities toggling the skill trigger nothing.
        if (entity instanceof ServerPlayer p) {
            CaedrosRuntime.onToggleOn(p, instance);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer p) {
            CaedrosRuntime.onToggleOff(p, instance);
        }
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        UniqueOwnerSkillHandler.learnExclusiveSkill(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Exclusive ownership is released for every entity, while runtime cleanup happens only for
        // server players.
        UniqueOwnerSkillHandler.releaseSkill(instance, entity);
        if (entity instanceof ServerPlayer p) {
            CaedrosRuntime.onForget(p, instance);
        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        // The guards run in order: server player, then interaction permission, then energy for the
        // selected mode; the runtime press is reached only if all three pass.
        if (!instance.canInteractSkill(player)) {
            return;
        }
        if (EnergyHelper.isOutOfEnergy(player, instance, mode)) {
            return;
        }
        CaedrosRuntime.press(player, instance, mode);
    }
}
