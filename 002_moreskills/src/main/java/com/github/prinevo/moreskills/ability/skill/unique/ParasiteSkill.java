/*
 * Turns the skill's holder into a parasite that can attach to and detach from other living
 * entities, with the bond and race state kept by ParasiteData and ParasiteHandler. On learning,
 * the race is set. Key presses in modes 0 and 1 pick a target in range and hand it to
 * ParasiteHandler.bond. Mode 2 detaches through ParasiteHandler.leave and then strips the skills
 * taken from the host. Forgetting the skill also detaches. All state changes happen only on the
 * server, and failures are reported through fail.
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
 * Parasite（Unique）。
 *
 * 习得此技能时会被设为寄生虫种族。
 *
 * 模式：
 *  0. 合一共生（MergerBond）—— 与目标建立合一共生。
 *  1. 敌对共生（HostileBond）—— 与目标建立敌对共生。
 *  2. 离开宿主 —— 脱离当前宿主。
 *
 * 忘却本技能时会脱离宿主。
 */
public class ParasiteSkill extends Skill {

	/**
	 * Runs ParasiteHandler.init every time an instance of this skill is constructed.
	 */
	public ParasiteSkill() {
		super(SkillType.UNIQUE);
		ParasiteHandler.init();
	}

	/**
	 * Every cost, mastery and range value comes from the parasite section of the GRAND config, so
	 * changing the config changes the skill without touching this class.
	 */
	private static MoreSkillsConfigs.ParasiteConfig cfg() {
		return MoreSkillsConfigs.GRAND.parasite;
	}

	@Override
	public @NotNull ResourceLocation getSkillIcon() {
		return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/unique/parasite.png");
	}

	@Override
	public double getDefaultAcquiringMagiculeCost() {
		return cfg().acquirementMagiculeCost.get();
	}

	@Override
	public int getAcquirementMastery(LivingEntity entity) {
		return cfg().acquirementMastery.get();
	}

	@Override
	public int getMaxMastery() {
		return cfg().maxMastery.get();
	}

	@Override
	public int getModes(ManasSkillInstance instance) {
		return 3;
	}

	/**
	 * Cycles through the three modes and wraps at both ends, so shift on mode 0 gives 2 and a
	 * plain press on mode 2 gives 0.
	 */
	public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean isShiftKeyDown) {
		if (isShiftKeyDown) {
			return mode <= 0 ? 2 : mode - 1;
		}
		return mode >= 2 ? 0 : mode + 1;
	}

	@Override
	public String getModeId(ManasSkillInstance instance, int mode) {
		return switch (mode) {
		case 0 -> "parasite.merger_bond";
		case 1 -> "parasite.hostile_bond";
		case 2 -> "parasite.leave";
		default -> super.getModeId(instance, mode);
		};
	}

	/**
	 * Both bond modes share one configured cost, and any mode outside 0–2 costs nothing.
	 */
	public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
		return switch (mode) {
		case 0, 1 -> cfg().bondCost.get();
		case 2 -> cfg().leaveCost.get();
		default -> 0D;
		};
	}

	public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
		return true;
	}

	/** Acquiring the skill makes the learner a parasite. */
	@Override
	public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
		// The check for an existing parasite keeps the race from being reset when the skill is
		// learned again.
		if (entity.level().isClientSide() || ParasiteData.isParasite(entity)) return;
		ParasiteHandler.setParasiteRace(entity);
	}

	/** Forgetting it detaches from the host. */
	@Override
	public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
		super.onForgetSkill(instance, entity);
		// Detaches only on the server and only if the entity is still a parasite; super runs first
		// either way.
		if (entity.level().isClientSide() || !ParasiteData.isParasite(entity)) return;
		ParasiteHandler.leave(entity, false, false);
	}

	public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
		if (entity.level().isClientSide()) return;

		// Each of the two failure paths shows the same not_bonded message, and body skills are
		// only stripped after leave reports success.
		if (mode == 2) { // leave host
			if (!ParasiteData.isParasite(entity)) {
				fail(entity, "tensuramoreskills.message.parasite.not_bonded");
				return;
			}
			if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
			if (!ParasiteHandler.leave(entity, false, false)) {
				fail(entity, "tensuramoreskills.message.parasite.not_bonded");
				return;
			}
			ParasiteHandler.loseBodySkills(entity);
			instance.addMasteryPoint(entity);
			return;
		}

		// 0/1: bond. Must currently be detached.
		if (ParasiteData.hasBond(entity) || ParasiteData.tempControlActive(entity)) {
			fail(entity, "tensuramoreskills.message.parasite.bond_failed");
			return;
		}
		// The energy check runs only after the bond-state checks pass, and before any target is
		// searched for.
		if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

		// The target must be a living entity within the configured range other than the caster,
		// and it must be alive.
		LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, cfg().bondRange.get(), false);
		if (target == null || target == entity || !target.isAlive()) {
			fail(entity, "tensuramoreskills.message.parasite.no_target");
			return;
		}
		// Clear body skills/stats left from a previous host before bonding again,
		// then restore the parasite race.
		if (ParasiteData.hasBodySkills(entity) || ParasiteData.hasBodyStats(entity)) {
			ParasiteHandler.loseBodySkills(entity);
			ParasiteHandler.setParasiteRace(entity);
		}
		// 1 = merger bond, 2 = hostile bond
		int type = mode == 0 ? 1 : 2;
		if (!ParasiteHandler.bond(entity, target, type)) {
			fail(entity, "tensuramoreskills.message.parasite.bond_failed");
			return;
		}
		// Passing a null player makes the sound audible to everyone nearby, the caster included;
		// the lower 0.8 pitch marks a successful bond.
		entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
				TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
		instance.addMasteryPoint(entity);
	}

	/**
	 * Non-player entities get only the fail sound, while players also see the red message over
	 * their hotbar.
	 */
	private void fail(LivingEntity entity, String translationKey) {
		if (entity instanceof Player player) {
			player.displayClientMessage(Component.translatable(translationKey).withStyle(ChatFormatting.RED), true);
		}
		entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
				TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
	}
}
