/*
 * A three-mode unique skill: mode 0 and mode 1 bond the user to a targeted entity, and mode 2
 * leaves the current bond. Costs, mastery and bond range come from the parasite section of the
 * config. All presses are resolved on the server in onPressed, which checks state through
 * ParasiteData and hands the work to ParasiteHandler. Learning the skill sets the parasite race,
 * and forgetting it while bonded forces a leave.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.ParasiteData;
import com.github.prinevo.moreskills.handler.ParasiteHandler;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

/**
 * Parasite 유니크 스킬 — 합일 결합 / 침식 결합 / 이탈, 세 가지 모드.
 */
public class ParasiteSkill extends Skill {

    /**
     * Each construction calls ParasiteHandler.init to register its event handling.
     */
    public ParasiteSkill() {
        super(SkillType.UNIQUE);
        // 이벤트 핸들러 등록
        ParasiteHandler.init();
    }

    /**
     * Every config getter goes through here, so values are read at call time rather than cached.
     */
    private static MoreSkillsConfigs.ParasiteConfig cfg() {
        return MoreSkillsConfigs.GRAND.parasite;
    }

    @Override
    public @NotNull ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/unique/parasite.png");
    }

    public double getDefaultAcquiringMagiculeCost() {
        return cfg().acquirementMagiculeCost.get();
    }

    public int getAcquirementMastery(LivingEntity entity) {
        return cfg().acquirementMastery.get();
    }

    public int getMaxMastery() {
        return cfg().maxMastery.get();
    }

    // --- 모드 ---

    @Override
    public int getModes(ManasSkillInstance skillInstance) {
        return 3; // Merger Bond / Hostile Bond / Leave
    }

    /**
     * Cycles through the three modes. Forward from 2 gives 0, and reverse from 0 gives 2. Any
     * out-of-range value also wraps: forward from 5 gives 0, and reverse from -1 gives 2.
     */
    public int nextMode(LivingEntity entity, final ManasSkillInstance instance, int current, final boolean reverse) {
        if (reverse) {
            return current <= 0 ? 2 : current - 1;
        }
        return current >= 2 ? 0 : current + 1;
    }

    @Override
    public String getModeId(final ManasSkillInstance instance, final int mode) {
        return switch (mode) {
            case 0 -> "parasite.merger_bond";
            case 1 -> "parasite.hostile_bond";
            case 2 -> "parasite.leave";
            default -> super.getModeId(instance, mode);
        };
    }

    // --- 마법 ---

    public double getMagiculeCost(final LivingEntity entity, final ManasSkillInstance instance, int mode) {
        // Both bond modes share bondCost. Any mode other than 0 to 2 costs nothing.
        return switch (mode) {
            case 0, 1 -> cfg().bondCost.get();
            case 2 -> cfg().leaveCost.get();
            default -> 0D;
        };
    }

    public boolean canBeToggled(ManasSkillInstance skillInstance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance skillInstance, LivingEntity entity) {
        // The race is set only on the server and only if the entity is not already a parasite, so
        // learning again does not reset an existing parasite state.
        if (!entity.level().isClientSide() && !ParasiteData.isParasite(entity)) {
            ParasiteHandler.setParasiteRace(entity);
        }
    }

    /**
     * 스킬을 잊을 때 기생 상태라면 명시적으로 이탈시킨다.
     */
    @Override
    public void onForgetSkill(final ManasSkillInstance instance, final LivingEntity holder) {
        // The superclass runs first, then a bonded holder is forced out, with both leave flags
        // false.
        super.onForgetSkill(instance, holder);
        if (!holder.level().isClientSide() && ParasiteData.isParasite(holder)) {
            ParasiteHandler.leave(holder, false, false);
        }
    }

    // --- 발동 ---

    public void onPressed(ManasSkillInstance skillInstance, LivingEntity entity, int keyNumber, int mode) {
        // Client presses do nothing, so all bond state changes and mastery gains happen
        // server-side.
        if (entity.level().isClientSide()) return;

        // --- Leave ---
        if (mode == 2) {
            // The bonded check comes before the energy check, so pressing while unbonded never
            // reaches the energy check.
            if (!ParasiteData.isParasite(entity)) {
                fail(entity, "tensuramoreskills.message.parasite.not_bonded");
                return;
            }
            if (EnergyHelper.isOutOfEnergy(entity, skillInstance, mode)) return;
            // A leave that reports failure is shown to the player with the same not-bonded
            // message.
            if (!ParasiteHandler.leave(entity, false, false)) {
                fail(entity, "tensuramoreskills.message.parasite.not_bonded");
                return;
            }
            // 이탈 후 신체 스킬 정리
            ParasiteHandler.loseBodySkills(entity);
            // Mastery is gained only after a successful leave and cleanup.
            skillInstance.addMasteryPoint(entity);
            return;
        }

        // --- Bond 발동 ---
        // 이미 결합 중이거나 일시 조종 중이면 차단
        if (ParasiteData.hasBond(entity) || ParasiteData.tempControlActive(entity)) {
            fail(entity, "tensuramoreskills.message.parasite.bond_failed");
            return;
        }

        if (EnergyHelper.isOutOfEnergy(entity, skillInstance, mode)) return;

        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, cfg().bondRange.get(), false);
        // Rejects no target, the user itself and dead entities, each with the same no-target
        // message.
        if (target == null || target == entity || !target.isAlive()) {
            fail(entity, "tensuramoreskills.message.parasite.no_target");
            return;
        }

        // 이전 Body Stats / Body Skills가 남아 있으면 정리 후 기생 종족으로 되돌림
        if (ParasiteData.hasBodySkills(entity) || ParasiteData.hasBodyStats(entity)) {
            ParasiteHandler.loseBodySkills(entity);
            ParasiteHandler.setParasiteRace(entity);
        }

        // Maps skill mode to the handler's bond mode: mode 0 becomes 1 and mode 1 becomes 2.
        int bondMode = mode == 0 ? 1 : 2; // 합일 결합=1, 침식 결합=2
        boolean ok = ParasiteHandler.bond(entity, target, bondMode);
        if (!ok) {
            fail(entity, "tensuramoreskills.message.parasite.bond_failed");
            return;
        }

        // With a null player argument, the sound is sent to everyone nearby, including the user,
        // at a lowered pitch of 0.8.
        entity.level().playSound(
                null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
        skillInstance.addMasteryPoint(entity);
    }

    /**
     * Only players get the red action-bar message, but the failure sound plays for any entity.
     */
    private void fail(LivingEntity entity, String key) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        }
        entity.level().playSound(
                null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }
}
