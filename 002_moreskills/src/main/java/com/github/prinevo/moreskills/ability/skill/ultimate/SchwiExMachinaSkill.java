/*
 * Implements an ultimate skill with five press modes, a paid toggle, a hold-to-fire barrage and
 * passive combat reactions, keeping all per-entity state as counters in one NBT compound stored
 * under TAG_SCHWI in the owner's persistent data. Each entry point reads that compound, changes it
 * and writes it back. onTick is the clock: it counts down the lock, scan, auto-fire, final and
 * overheat timers, builds damage stacks and shortens other skills' cooldowns. The press handlers
 * only pay magicules and set timers, which onTick, onHeld and the damage hooks then read.
 * Attribute changes use fixed modifier UUIDs, so they can be added and removed repeatedly without
 * stacking.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.attribute.ManasCoreAttributes;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.resist.AbnormalConditionNullification;
import com.github.manasmods.tensura.entity.magic.projectile.FireBallProjectile;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import io.github.Memoires.trmysticism.registry.effects.MysticismMobEffects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Registered as an ULTIMATE skill with no instance fields, so one instance serves every owner. All
 * changing state lives in each owner's NBT, and the static constants below are shared.
 */
public class SchwiExMachinaSkill extends Skill {

	/**
	 * Mode numbers are the values getMode returns and nextMode cycles through, 1 to modes().
	 * onPressed falls back to MODE_AUTO_SHOOTING for anything outside that range, and getModeName
	 * appends the number to a translation key, so renumbering also changes the keys.
	 */
	public static final int MODE_AUTO_SHOOTING = 1;
	public static final int MODE_LOCK = 2;
	public static final int MODE_CONTINUOUS_FIRE = 3;
	public static final int MODE_STRUCTURAL_ANALYSIS = 4;
	public static final int MODE_FINAL = 5;

	// ===== 스택 밸런스(연산고속화 = 전제) =====
	private static final int STACK_INTERVAL_TICKS = 2; // 2틱마다 +1
	/**
	 * Stack caps are chosen by whether the instance is mastered, both in buildStacks and in
	 * onTick's final branch, which pins stacks to the cap. At one stack per 2 ticks, 30 stacks
	 * take 60 ticks of an active window.
	 */
	private static final int MAX_STACKS_BASE = 30;
	private static final int MAX_STACKS_MASTERED = 40;

	/**
	 * The damage multiplier is 1 + 0.02 × stacks, so 30 stacks give ×1.6 and 40 give ×1.8. The
	 * cooldown rate feeds accelerateCooldownsSelfOnlyOptimized: each run adds 0.10 × stacks × 5 to
	 * a fractional carry.
	 */
	private static final double DAMAGE_PER_STACK = 0.02; // +2%/스택
	private static final double CD_RATE_PER_STACK = 0.10; // 스택당 쿨 감소율(전역)

	/**
	 * Magicules consumed on every tick while toggled. onTick turns the toggle off as soon as
	 * SkillHelper reports any shortfall.
	 */
	private static final int TOGGLE_DRAIN_PER_TICK = 200; // 연산고속화 유지비

	// 쿨타임
	private static final int CD_AUTO = 25;
	/**
	 * Cooldowns are set on the instance by each successful cast. Continuous fire has none, because
	 * its press only announces the mode.
	 */
	private static final int CD_LOCK = 2;
	private static final int CD_SCAN = 25;
	private static final int CD_FINAL = 300;

	// 락온
	private static final int LOCK_DURATION_TICKS = 20 * 40; // 40초
	/**
	 * A lock lasts 800 ticks. While it runs, onDamageEntity multiplies damage to the locked entity
	 * by 1.2, and onTick's auto-fire aims only at it.
	 */
	private static final float LOCK_DAMAGE_BONUS = 0.20f;

	// 자동사격(만능가속 유지)
	private static final int AUTO_DURATION_TICKS = 20 * 12;
	/**
	 * Auto-fire runs 240 ticks, or 360 when mastered. It fires a volley on its first tick and then
	 * every 40 ticks, which gives up to six volleys unmastered and nine mastered.
	 * FIRE_DRAIN_PER_SECOND is the barrage upkeep that onHeld charges.
	 */
	private static final int AUTO_SHOT_INTERVAL = 40; // 2.0초(기총)
	private static final int FIRE_DRAIN_PER_SECOND = 10000; // 1초마다

	// 연사(섬멸사계 컨셉)
	private static final float FIRE_MAX_BONUS = 0.40f; // 연사 데미지 최대 +40%
	/**
	 * The barrage damage scale is 1 + 0.05 × held seconds, capped at 1.40 outside final, so the
	 * cap is reached after 8 seconds. During final there is no cap, so 20 seconds of holding gives
	 * ×2.0.
	 */
	private static final float FIRE_RAMP_PER_SEC = 0.05f; // 1초당 +5%

	// 최종
	private static final int FINAL_DURATION_TICKS = 20 * 20; // 20초
	/**
	 * Final lasts 400 ticks. When it reaches zero, onTick starts a 300-tick overheat counter, and
	 * castFinal clears that counter.
	 */
	private static final int OVERHEAT_DURATION_TICKS = 20 * 15; // 15초

	// 타격 데미지
	private static final float HIT_DAMAGE_AUTO = 1000.0f;
	/**
	 * Base fireball damage. Auto volleys send four fireballs at 1000 each, while barrage shots
	 * multiply the base by the ramp.
	 */
	private static final float HIT_DAMAGE_FIRE_BASE = 1000.0f;

	// ===== NBT =====
	private static final String TAG_SCHWI = "tensuramoreskills_schwi";

	/**
	 * Keys inside the TAG_SCHWI compound. Renaming one means a value saved under the old key is no
	 * longer read. CdCarry holds the fraction of cooldown reduction left over between runs.
	 */
	private static final String TAG_STACK_TICKS = "CalcTick";
	private static final String TAG_STACKS = "CalcStacks";
	private static final String TAG_CD_CARRY = "CdCarry"; // 쿨감 소수 누적(정확도)
	private static final String TAG_COMBAT_TICKS = "CombatTicks";
	private static final String TAG_ALIVE_PREV = "AlivePrev";

	private static final String TAG_LOCK_UUID = "LockUUID";
	private static final String TAG_LOCK_TICKS = "LockTicks";

	/**
	 * AutoTicks is the remaining auto-fire time and AutoShotCd the ticks until the next volley.
	 * castAutoShooting sets both, and onTick counts them down.
	 */
	private static final String TAG_AUTO_TICKS = "AutoTicks";
	private static final String TAG_AUTO_SHOT_CD = "AutoShotCd";

	/**
	 * FireHeldTicks records heldTicks at the last barrage shot and only drives the barrage
	 * particle ring. Both fire keys are zeroed whenever the mode is not continuous fire or the
	 * toggle turns off.
	 */
	private static final String TAG_FIRE_HELD_TICKS = "FireHeldTicks";
	private static final String TAG_FIRE_SHOT_CD = "FireShotCd";

	private static final String TAG_SCAN_UUID = "ScanUUID";
	private static final String TAG_SCAN_TICKS = "ScanTicks";

	private static final String TAG_FINAL_TICKS = "FinalTicks";
	private static final String TAG_OVERHEAT_TICKS = "OverheatTicks";

	// FX(파티클)
	private static final String TAG_FX_ROT = "FxRot"; // float
	private static final String TAG_FX_TICK = "FxTick"; // int

	// ===== 공중정지 버프 =====
	private static final UUID ZERO_MOVESPEED_UUID = UUID.fromString("e9cfb6e8-5c98-4c44-bc09-6cf2dbec1d5c");
	private static final UUID ZERO_ATTACKSPEED_UUID = UUID.fromString("c3a4f4a7-8cf1-4d6c-8d72-2b7fb6d5b645");
	/**
	 * These are MULTIPLY_TOTAL amounts, so 0.20 scales each attribute by 1.20. The fixed UUIDs let
	 * the apply methods detect an existing modifier instead of adding a duplicate.
	 */
	private static final double ZERO_MOVE_SPEED_MULT = 0.20;
	private static final double ZERO_ATTACK_SPEED_MULT = 0.20;

	// ===== 최종 버프(정석 어트리뷰트 사용) =====
	private static final UUID FINAL_MOVESPEED_UUID = UUID.fromString("5dd8c50d-fc48-40fa-9f1b-5a6aa59e1b8a");
	private static final UUID FINAL_ATTACKSPEED_UUID = UUID.fromString("6b6bf3c4-0b3b-4afc-94f4-8b5631a2c0a2");
	private static final UUID FINAL_ARMOR_UUID = UUID.fromString("2d51bfa0-1f19-4f2e-8b5d-2f90d9c32f91");
	private static final UUID FINAL_TOUGH_UUID = UUID.fromString("a7d7a3f1-45d8-4d6a-b1a7-8d9c8e6d7a10");
	private static final UUID FINAL_ATK_UUID = UUID.fromString("c6e3c25e-6e6b-4c3e-8ab7-4e9b8d61c3c2");
	private static final UUID FINAL_KB_UUID = UUID.fromString("f1b1d9f3-9a2c-4c4d-8df0-8b6bbd3a0e4b");

	/**
	 * The MULTIPLY_TOTAL amounts 1.0, 0.8 and 1.45 scale move speed, attack speed and attack by
	 * 2.0, 1.8 and 2.45. The armor, toughness and KB values are added flat with ADDITION.
	 */
	private static final double FINAL_MOVE_SPEED_MULT = 1.0;
	private static final double FINAL_ATTACK_SPEED_MULT = 0.8;
	private static final double FINAL_ARMOR_BONUS = 300.0;
	private static final double FINAL_TOUGHNESS_BONUS = 200.0;
	private static final double FINAL_ATTACK_MULT = 1.45;
	private static final double FINAL_KB_RES_BONUS = 0.35;

	// ===== 예측연산(회피/특공 + 분석 대상 피격 버프) =====
	private static final float PREDICT_DODGE_CHANCE = 0.30f; // 회피 확률
	private static final float PREDICT_IGNORE_DODGE_CHANCE = 0.60f; // 크리 무효 무시 확률
	private static final float PREDICT_CRIT_CHANCE = 0.90f; // 물리 공격 특공 확률
	private static final float ANALYSIS_DAMAGE_TAKEN_BONUS = 0.60f; // 구조분석 대상 스캔정보(피격 +60%)

	/**
	 * Any hit dealt, hit taken or projectile impact refreshes the combat counter to 1000 ticks,
	 * which keeps stacks building after the toggle is off. Effects are re-applied only when the FX
	 * counter is a multiple of 20.
	 */
	private static final int COMBAT_WINDOW_TICKS = 20 * 50; // 전투 중 해석 유지(50초)
	private static final int BUFF_REFRESH_TICKS = 20;

	/**
	 * Effect durations in ticks. addOrRefreshEffectIfLow re-applies once less than half remains,
	 * so with checks every 20 ticks these effects never lapse.
	 */
	private static final int ZERO_RESIST_DURATION = 60;
	private static final int FINAL_SHORTBUFF_DURATION = 60;
	private static final int FINAL_NIGHTVISION_DURATION = 280;

	// 쿨타임 감소 "부가효과" 반영 주기
	private static final int CD_APPLY_INTERVAL_TICKS = 5;

	public SchwiExMachinaSkill() {
		super(SkillType.ULTIMATE);
	}

	@Override
	public ResourceLocation getSkillIcon() {
		return new ResourceLocation("tensuramoreskills", "textures/skill/ultimate/schwi_ex_machina.png");
	}

	@Override
	public int getMaxMastery() {
		// Each successful cast in onPressed awards mastery through addMasteryPoint.
		return 2500;
	}

	@Override
	public double getObtainingEpCost() {
		return 10000.0;
	}

	@Override
	public boolean meetEPRequirement(Player entity, double newEP) {
		SkillStorage storage = SkillAPI.getSkillsFrom(entity);
		if (storage == null)
			return false;
		return storage.getSkill(UniqueSkills.MATHEMATICIAN.get())
				.map(inst -> inst.isMastered(entity))
				.orElse(false);
	}

	@Override
	public double learningCost() {
		return 850000.0;
	}

	@Override
	public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
		return 100.0;
	}

	@Override
	public int modes() {
		return 5;
	}

	@Override
	public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
		// Cycles with wrap-around: forward from 5 returns 1, and reverse from 1 returns 5. A
		// stored 0 moving forward becomes 1.
		int m = instance.getMode();
		int max = modes();
		if (reverse)
			return (m <= 1) ? max : (m - 1);
		return (m >= max) ? 1 : (m + 1);
	}

	@Override
	public Component getModeName(int mode) {
		return Component.m_237115_("tensuramoreskills.skill.mode.schwi_ex_machina." + mode);
	}

	// 토글(공중정지)
	@Override
	public boolean canBeToggled(@NotNull ManasSkillInstance instance, @NotNull LivingEntity living) {
		// Always toggleable. The toggle state drives the upkeep, the immunity list and the two
		// speed modifiers in onTick.
		return true;
	}

	@Override
	public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
		if (entity instanceof Player p) {
			p.m_5661_(Component.m_237115_("tensuramoreskills.skill.schwi_ex_machina.toggle_on")
					.m_130940_(ChatFormatting.AQUA), true);
		}
	}

	@Override
	public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
		if (entity instanceof Player p) {
			p.m_5661_(Component.m_237115_("tensuramoreskills.skill.schwi_ex_machina.toggle_off")
					.m_130940_(ChatFormatting.GRAY), true);
		}

		// Turning the toggle off clears stacks, the cooldown carry and the barrage counters right
		// away instead of waiting for onTick, then writes the compound back so the reset persists.
		CompoundTag root = entity.getPersistentData().m_128469_(TAG_SCHWI);

		resetStacks(root);
		root.m_128405_(TAG_FIRE_HELD_TICKS, 0);
		root.m_128405_(TAG_FIRE_SHOT_CD, 0);
		entity.getPersistentData().m_128365_(TAG_SCHWI, root);

		// Players lose both the toggle modifiers and the final modifiers here. While FinalTicks is
		// still positive, onTick's final branch adds the final ones back on its next run, because
		// it calls applyFinalBuffsOptimized with enable each tick.
		if (entity instanceof ServerPlayer sp) {
			applyZeroBuffs(sp, false);
			applyFinalBuffsOptimized(sp, false, false);
		} else {
			removeZeroBuffs(entity);
		}
	}

	// 면역 목록(토글 중에만)
	@Override
	public List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
		// Returns an empty list while untoggled, so these immunities exist only while the toggle
		// is on. The list is rebuilt on every call.
		List<MobEffect> list = new ArrayList<>();
		if (!instance.isToggled())
			return list;

		list.addAll(AbnormalConditionNullification.getAbnormalEffects());

		list.add(TensuraMobEffects.CHILL.get());
		list.add(TensuraMobEffects.BLACK_BURN.get());
		list.add(TensuraMobEffects.MAGIC_INTERFERENCE.get());
		list.add(TensuraMobEffects.SPATIAL_BLOCKADE.get());

		list.add(TensuraMobEffects.TRUE_BLINDNESS.get());
		list.add(TensuraMobEffects.ANTI_SKILL.get());
		list.add(TensuraMobEffects.MAGICULE_POISON.get());
		list.add(TensuraMobEffects.DISINTEGRATING.get());
		list.add(TensuraMobEffects.SOUL_DRAIN.get());

		list.add(TensuraMobEffects.FEAR.get());
		list.add(TensuraMobEffects.INFINITE_IMPRISONMENT.get());
		list.add(TensuraMobEffects.INFECTION.get());
		list.add(TensuraMobEffects.ENERGY_BLOCKADE.get());
		list.add(TensuraMobEffects.SILENCE.get());

		list.add(TensuraMobEffects.REST.get());
		list.add(TensuraMobEffects.SLEEP_MODE.get());
		list.add(TensuraMobEffects.DROWSINESS.get());

		list.add(TensuraMobEffects.CURSE.get());
		list.add(TensuraMobEffects.MIND_CONTROL.get());

		// Mysticism
		list.add(MysticismMobEffects.DAZZLED.get());
		list.add(MysticismMobEffects.SPOTLIGHT.get());
		list.add(MysticismMobEffects.TIMESTOP.get());
		list.add(MysticismMobEffects.TIMESTOP_CORE.get());
		list.add(MysticismMobEffects.MESMERIZED.get());
		list.add(MysticismMobEffects.INSULATED_IMPRISONMENT.get());
		list.add(MysticismMobEffects.FALLEN_DEPRIVE.get());
		list.add(MysticismMobEffects.STAGNATE.get());

		return list;
	}

	// 틱
	@Override
	public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
		// The skill ticks only while m_6084_ holds for the entity. onTick also returns early off a
		// server level, so all state changes happen server-side.
		return entity.m_6084_();
	}

	@Override
	public void onTick(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
		if (!(entity.f_19853_ instanceof ServerLevel level))
			return;

		CompoundTag root = entity.getPersistentData().m_128469_(TAG_SCHWI);

		// Stacks are wiped on the change from alive to not alive, detected by comparing these
		// three checks with the flag saved on the previous tick.
		boolean aliveNow = entity.m_6084_() && !entity.m_21224_() && entity.m_21223_() > 0.0f;
		boolean alivePrev = root.m_128471_(TAG_ALIVE_PREV);
		if (alivePrev && !aliveNow)
			resetStacks(root);
		root.m_128379_(TAG_ALIVE_PREV, aliveNow);

		// The combat window counts down by one per tick and stops at zero.
		int combat = root.m_128451_(TAG_COMBAT_TICKS);
		if (combat > 0) {
			combat--;
			root.m_128405_(TAG_COMBAT_TICKS, combat);
		}

		// 일부 틱당 작업 줄이기(연산고속화)
		int fxTick = root.m_128451_(TAG_FX_TICK);
		// The FX counter is read before tickFx increments it at the end of this method, so this
		// gate and the cooldown gate both use last tick's value. Effects refresh on every
		// twentieth tick.
		boolean doBuffRefresh = (fxTick % BUFF_REFRESH_TICKS) == 0;

		// 연산고속화 토글: 저항 + 공중정지 + 유지비
		if (instance.isToggled()) {
			// Any shortfall in the 200-per-tick upkeep turns the toggle off. On that tick nothing
			// is applied, and the else branch removes the modifiers on later ticks while the
			// toggle stays off.
			double lacked = SkillHelper.outOfMagiculeStillConsume(entity, TOGGLE_DRAIN_PER_TICK);
			if (lacked > 0.0) {
				instance.setToggled(false);
			} else {
				if (doBuffRefresh) {
					addOrRefreshEffectIfLow(entity, MobEffects.f_19606_, ZERO_RESIST_DURATION, 0);
				}

				// Players and other entities take separate but identical add paths. Both skip a
				// modifier whose UUID is already present, so calling them every tick adds each
				// modifier once.
				if (entity instanceof ServerPlayer sp)
					applyZeroBuffs(sp, true);
				else
					applyZeroBuffsUnsafe(entity, true);
			}
		} else {
			// Removal runs on every untoggled tick and does nothing when the modifiers are absent.
			if (entity instanceof ServerPlayer sp)
				applyZeroBuffs(sp, false);
			else
				removeZeroBuffs(entity);
		}

		// 연사 모드 아닐 때 리셋
		if (instance.getMode() != MODE_CONTINUOUS_FIRE) {
			// Leaving continuous-fire mode zeroes the barrage counters, so the next hold starts
			// with no shot cooldown and the FX ring stops.
			root.m_128405_(TAG_FIRE_HELD_TICKS, 0);
			root.m_128405_(TAG_FIRE_SHOT_CD, 0);
		}

		// 스택 누적(해석 유지 시) + 쿨 가속
		if (aliveNow) {
			// Stacks build only while toggled, in combat or in final; otherwise they and the
			// cooldown carry reset to zero. For example, untoggled and 1000 ticks after the last
			// hit, the stacks drop straight to 0.
			boolean activeWindow = instance.isToggled() || root.m_128451_(TAG_COMBAT_TICKS) > 0
					|| root.m_128451_(TAG_FINAL_TICKS) > 0;
			if (activeWindow) {
				buildStacks(instance, entity, root);

				if (entity instanceof Player p) {
					// Cooldown acceleration uses the stack count just built, and applies to
					// players only.
					accelerateCooldownsSelfOnlyOptimized(p, root.m_128451_(TAG_STACKS), root, fxTick);
				}
			} else {
				resetStacks(root);
			}
		} else {
			resetStacks(root);
		}

		// 락 유지/해제
		int lockTicks = root.m_128451_(TAG_LOCK_TICKS);
		// Lock and scan timers count down here. Each UUID is removed on the tick its counter hits
		// zero, and the resolve methods also refuse a zero counter.
		if (lockTicks > 0) {
			lockTicks--;
			root.m_128405_(TAG_LOCK_TICKS, lockTicks);
			if (lockTicks == 0)
				root.m_128473_(TAG_LOCK_UUID);
		}

		// 구조분석 유지/해제
		int scanTicks = root.m_128451_(TAG_SCAN_TICKS);
		if (scanTicks > 0) {
			scanTicks--;
			root.m_128405_(TAG_SCAN_TICKS, scanTicks);
			if (scanTicks == 0)
				root.m_128473_(TAG_SCAN_UUID);
		}

		// 자동사격(만능가속): 락 대상에게 4발 일제 사격
		int autoTicks = root.m_128451_(TAG_AUTO_TICKS);
		// The shot cooldown starts at 0 from castAutoShooting, so the first volley goes out on the
		// first tick. The cooldown resets to 40 even when no locked target is live within 70 by
		// m_20270_, so a missed slot waits a full interval. Without a lock, nothing is fired.
		if (autoTicks > 0) {
			autoTicks--;
			root.m_128405_(TAG_AUTO_TICKS, autoTicks);

			int shotCd = root.m_128451_(TAG_AUTO_SHOT_CD);
			shotCd = Math.max(0, shotCd - 1);

			if (shotCd == 0) {
				LivingEntity locked = resolveLockedTarget(entity, root);
				if (locked != null && locked.m_6084_() && locked != entity && locked.m_20270_(entity) <= 70.0f) {
					shootAutoVolley(level, instance, entity, locked);
					level.m_5594_(null, entity.m_20183_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 0.85f, 1.35f);
				}
				shotCd = AUTO_SHOT_INTERVAL;
			}
			root.m_128405_(TAG_AUTO_SHOT_CD, shotCd);

			// Clearing the shot cooldown at the end leaves no leftover delay for the next cast.
			if (autoTicks == 0) {
				root.m_128405_(TAG_AUTO_SHOT_CD, 0);
			}
		}

		// 최종 유지/종료
		int finalTicks = root.m_128451_(TAG_FINAL_TICKS);
		// During final, stacks are pinned at the cap every tick, overriding what buildStacks just
		// did. The final modifiers are re-applied each tick, with the effect refresh every 20
		// ticks.
		if (finalTicks > 0) {
			finalTicks--;
			root.m_128405_(TAG_FINAL_TICKS, finalTicks);

			if (entity instanceof ServerPlayer sp)
				applyFinalBuffsOptimized(sp, true, doBuffRefresh);

			int max = instance.isMastered(entity) ? MAX_STACKS_MASTERED : MAX_STACKS_BASE;
			root.m_128405_(TAG_STACKS, max);
			root.m_128405_(TAG_STACK_TICKS, 0);

			// On the last final tick, overheat starts at 300 and the modifiers are removed. The
			// overheat block below decrements it once in the same tick, leaving 299.
			if (finalTicks == 0) {
				root.m_128405_(TAG_OVERHEAT_TICKS, OVERHEAT_DURATION_TICKS);
				if (entity instanceof ServerPlayer sp) {
					applyFinalBuffsOptimized(sp, false, false);
					sp.m_5661_(Component.m_237115_("tensuramoreskills.skill.schwi_ex_machina.final_overheat")
							.m_130940_(ChatFormatting.RED), true);
				}
			}
		} else {
			// Outside final, removal runs every tick for players and only removes modifiers that
			// are present.
			if (entity instanceof ServerPlayer sp)
				applyFinalBuffsOptimized(sp, false, false);
		}

		// Overheat is only counted down here; castFinal resets it to 0.
		int overheat = root.m_128451_(TAG_OVERHEAT_TICKS);
		if (overheat > 0) {
			overheat--;
			root.m_128405_(TAG_OVERHEAT_TICKS, overheat);
		}

		// FX
		tickFx(level, entity, root);

		// The compound is written back once at the end, so every counter change above persists.
		entity.getPersistentData().m_128365_(TAG_SCHWI, root);
	}

	// 연사(홀드): 섬멸사계 램프업
	@Override
	public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
		// Ends the hold (returns false) when the skill is not in a slot or the barrage upkeep
		// cannot be paid. In other modes the hold just continues.
		if (!isInSlot(entity)) {
			return false;
		} else {
			if (!(entity.f_19853_ instanceof ServerLevel level))
				return true;

			CompoundTag root = entity.getPersistentData().m_128469_(TAG_SCHWI);

			if (instance.getMode() == MODE_CONTINUOUS_FIRE) {
				// The 10000 upkeep is charged on held ticks divisible by 20, which means once per
				// second of holding.
				if ((heldTicks % 20) == 0) {
					double lacked = SkillHelper.outOfMagiculeStillConsume(entity, FIRE_DRAIN_PER_SECOND);
					if (lacked > 0.0)
						return false;
				}

				// The barrage cooldown counts down once per onHeld call rather than in onTick, and
				// onTick zeroes it whenever the mode changes.
				int shotCd = root.m_128451_(TAG_FIRE_SHOT_CD);
				shotCd = Math.max(0, shotCd - 1);

				// The interval comes from held time. For example, 50 held ticks is 2 seconds,
				// giving 20 ticks between shots; in final, every call fires.
				int interval = fireIntervalFromHeldTicks(heldTicks, root.m_128451_(TAG_FINAL_TICKS) > 0);

				if (shotCd == 0) {
					root.m_128405_(TAG_FIRE_HELD_TICKS, heldTicks);

					// Example: 100 held ticks is 5 s, giving a bonus of 0.25, a ramp of 1.25 and
					// 1250 damage per fireball. At 200 ticks the uncapped bonus of 0.50 is cut to
					// 0.40 outside final.
					float secs = heldTicks / 20.0f;
					float bonus = secs * FIRE_RAMP_PER_SEC;
					float ramp = (root.m_128451_(TAG_FINAL_TICKS) > 0) ? (1.0f + bonus)
							: (1.0f + Math.min(FIRE_MAX_BONUS, bonus));

					// The locked target is preferred and is not range-checked here. Otherwise the
					// shot goes to whatever entity the 70-long ray hits, and with neither it fires
					// at the aimed block point or the ray's end.
					LivingEntity locked = resolveLockedTarget(entity, root);
					LivingEntity target = locked != null ? locked : getAimedTarget(entity, 70.0);

					if (target != null && target.m_6084_() && target != entity) {
						shootFireBallAtTarget(level, instance, entity, target, 2.0f,
								HIT_DAMAGE_FIRE_BASE * ramp, 0);
						level.m_5594_(null, entity.m_20183_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 0.45f, 1.85f);
					} else {
						Vec3 point = getAimedPoint(entity, 70.0);
						shootFireBallAtPoint(level, instance, entity, point, 2.1f, HIT_DAMAGE_FIRE_BASE * ramp, 0);
						level.m_5594_(null, entity.m_20183_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 0.35f, 2.0f);
					}

					// The next shot waits for the interval computed from this hold.
					shotCd = interval;
				}

				root.m_128405_(TAG_FIRE_SHOT_CD, shotCd);
				entity.getPersistentData().m_128365_(TAG_SCHWI, root);
				return true;
			} else {
				return true;
			}
		}
	}

	@Override
	public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
		// Only server players can cast. A press is ignored when the skill is not in a slot or the
		// instance is on cooldown.
		if (!(entity instanceof ServerPlayer player)) {
			return;
		} else {
			if (!isInSlot(entity)) {
				return;
			} else if (instance.onCoolDown()) {
				return;
			} else {
				int mode = instance.getMode();
				// Out-of-range modes fall back to auto-fire.
				if (mode < 1 || mode > modes())
					mode = MODE_AUTO_SHOOTING;

				switch (mode) {
					case MODE_AUTO_SHOOTING:
						castAutoShooting(instance, player);
						break;
					case MODE_LOCK:
						castLock(instance, player);
						break;
					// This press only announces the mode and grants mastery; the shooting itself
					// happens in onHeld while the key is held.
					case MODE_CONTINUOUS_FIRE:
						player.m_5661_(Component
								.m_237115_("tensuramoreskills.skill.schwi_ex_machina.barrage_on")
								.m_130940_(ChatFormatting.AQUA), true);
						player.f_19853_.m_5594_(null, player.m_20183_(), SoundEvents.f_11844_,
								SoundSource.PLAYERS, 0.85f,
								1.2f);
						addMasteryPoint(instance, player);
						break;
					case MODE_STRUCTURAL_ANALYSIS:
						castStructuralAnalysisPressed(instance, player);
						break;
					case MODE_FINAL:
						castFinal(instance, player);
						break;
					default:
						break;
				}
			}
		}
	}

	private void castAutoShooting(ManasSkillInstance instance, ServerPlayer player) {
		// Costs 60000 up front. On any shortfall nothing starts and no cooldown is set. The
		// mastered duration is 240 × 3 / 2 = 360 ticks.
		double lacked = SkillHelper.outOfMagiculeStillConsume(player, 60000.0);
		if (lacked > 0.0)
			return;

		CompoundTag root = player.getPersistentData().m_128469_(TAG_SCHWI);
		int dur = instance.isMastered(player) ? (AUTO_DURATION_TICKS * 3 / 2) : AUTO_DURATION_TICKS;

		// Resetting the shot cooldown to 0 makes onTick fire a volley on its next run.
		root.m_128405_(TAG_AUTO_TICKS, dur);
		root.m_128405_(TAG_AUTO_SHOT_CD, 0);
		player.getPersistentData().m_128365_(TAG_SCHWI, root);

		instance.setCoolDown(CD_AUTO);

		player.m_5661_(Component.m_237115_("tensuramoreskills.skill.schwi_ex_machina.auto_on")
				.m_130940_(ChatFormatting.AQUA), true);
		player.f_19853_.m_5594_(null, player.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 1.0f, 1.2f);
		addMasteryPoint(instance, player);
	}

	private void castLock(ManasSkillInstance instance, ServerPlayer player) {
		// The target is checked before paying, so a miss costs nothing. A new lock replaces any
		// previous one and restarts the 800-tick timer.
		LivingEntity target = getAimedTarget(player, 70.0);
		if (target == null || target == player || !target.m_6084_())
			return;

		double lacked = SkillHelper.outOfMagiculeStillConsume(player, 50000.0);
		if (lacked > 0.0)
			return;

		CompoundTag root = player.getPersistentData().m_128469_(TAG_SCHWI);

		root.m_128362_(TAG_LOCK_UUID, target.m_20148_());
		root.m_128405_(TAG_LOCK_TICKS, LOCK_DURATION_TICKS);
		player.getPersistentData().m_128365_(TAG_SCHWI, root);

		// Puts two effects on the target, lasting 200 and 120 ticks. The flags leave them
		// non-ambient and without particles but with an icon.
		target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 200, 0, false, false, true));
		target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 120, 0, false, false, true));

		instance.setCoolDown(CD_LOCK);

		player.m_5661_(Component.m_237110_("tensuramoreskills.skill.schwi_ex_machina.lock", target.m_5446_())
				.m_130940_(ChatFormatting.YELLOW), true);
		player.f_19853_.m_5594_(null, player.m_20183_(), SoundEvents.f_11686_, SoundSource.PLAYERS, 1.0f, 0.8f);
		addMasteryPoint(instance, player);
	}

	// 구조분석: 조준 대상 스캔
	private void castStructuralAnalysisPressed(ManasSkillInstance instance, ServerPlayer player) {
		// Follows the same aim-then-pay order as castLock. The scan lasts 1200 ticks, and while it
		// runs onDamageEntity multiplies damage to the scanned entity by 1.6.
		LivingEntity target = getAimedTarget(player, 70.0);
		if (target == null || target == player || !target.m_6084_())
			return;

		double lacked = SkillHelper.outOfMagiculeStillConsume(player, 80000.0);
		if (lacked > 0.0)
			return;

		CompoundTag root = player.getPersistentData().m_128469_(TAG_SCHWI);

		root.m_128362_(TAG_SCAN_UUID, target.m_20148_());
		root.m_128405_(TAG_SCAN_TICKS, 20 * 60);
		player.getPersistentData().m_128365_(TAG_SCHWI, root);

		if (player.f_19853_ instanceof ServerLevel sl) {
			sl.m_8767_(ParticleTypes.f_175828_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.80,
					target.m_20189_(), 10, 0.35, 0.45, 0.35, 0.0);
			sl.m_8767_(ParticleTypes.f_123809_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.45,
					target.m_20189_(), 12, 0.35, 0.45, 0.35, 0.0);
		}
		player.f_19853_.m_5594_(null, target.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8f, 1.8f);

		instance.setCoolDown(CD_SCAN);

		player.m_5661_(Component.m_237110_("tensuramoreskills.skill.schwi_ex_machina.scan_start", target.m_5446_())
				.m_130940_(ChatFormatting.AQUA), true);
		addMasteryPoint(instance, player);
	}

	private void castFinal(ManasSkillInstance instance, ServerPlayer player) {
		// Costs 300000. Success starts 400 ticks of final, clears any overheat and applies the
		// modifiers and effects at once instead of waiting for onTick.
		double lacked = SkillHelper.outOfMagiculeStillConsume(player, 300000.0);
		if (lacked > 0.0)
			return;

		CompoundTag root = player.getPersistentData().m_128469_(TAG_SCHWI);

		root.m_128405_(TAG_FINAL_TICKS, FINAL_DURATION_TICKS);
		root.m_128405_(TAG_OVERHEAT_TICKS, 0);
		player.getPersistentData().m_128365_(TAG_SCHWI, root);

		applyFinalBuffsOptimized(player, true, true);

		instance.setCoolDown(CD_FINAL);

		player.m_5661_(
				Component.m_237115_("tensuramoreskills.skill.schwi_ex_machina.final_on").m_130940_(ChatFormatting.DARK_AQUA),
				true);
		player.f_19853_.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.2f, 1.6f);
		addMasteryPoint(instance, player);
	}

	// 패시브: 특공/락/분석/스택 데미지 보너스
	@Override
	public void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent e) {
		// Only damage whose source m_7639_ is the slotted owner itself gets these bonuses.
		if (!isInSlot(attacker))
			return;
		if (e.getSource().m_7639_() != attacker)
			return; // 시전자가 가한 딜만

		CompoundTag root = attacker.getPersistentData().m_128469_(TAG_SCHWI);
		// Every qualifying hit also refreshes the combat window, so stacks keep building.
		touchCombat(attacker, root);

		// 예측연산 특공: 물리 공격 + 체력 75% 초과 시 크리 적용
		if (DamageSourceHelper.isPhysicalAttack(e.getSource())) {

			// - SkillUtils.canNegateCritChance(target)로 크리 취소인 경우 실패(무시 판정 제외)
			if (attacker.m_21223_() / attacker.m_21233_() > 0.75f && attacker.m_217043_().m_188501_() < PREDICT_CRIT_CHANCE) {
				// The crit roll needs the m_21223_/m_21233_ ratio above 0.75 and a 90% draw. A 60%
				// draw then bypasses the victim's crit negation; otherwise SkillUtils decides. The
				// multiplier is the attacker's CRIT_MULTIPLIER attribute value, or 1.5 when that
				// attribute is absent.
				LivingEntity victim = e.getEntity();
				boolean bypassNegate = attacker.m_217043_().m_188501_() < PREDICT_IGNORE_DODGE_CHANCE;

				if (bypassNegate || !SkillUtils.canNegateCritChance(victim)) {
					AttributeInstance critAttr = attacker.m_21051_(ManasCoreAttributes.CRIT_MULTIPLIER.get());
					double critical = (critAttr != null) ? critAttr.m_22135_() : 1.5d;
					e.setAmount((float) (e.getAmount() * critical));

					attacker.f_19853_.m_5594_(null, attacker.m_20183_(), SoundEvents.f_12313_, SoundSource.PLAYERS, 1.0f,
							1.0f);
				}
			}
		}

		// 락 대상: +20%
		LivingEntity locked = resolveLockedTarget(attacker, root);
		// The bonuses multiply in order. For example, 100 physical damage crit at 1.5 becomes 150;
		// on a locked target ×1.2 gives 180; if also scanned, ×1.6 gives 288; with 30 stacks, ×1.6
		// gives 460.8.
		if (locked != null && e.getEntity() == locked) {
			e.setAmount(e.getAmount() * (1.0f + LOCK_DAMAGE_BONUS));
		}

		// 분석 대상: +60% (피격 버프)
		LivingEntity scan = resolveScanTarget(attacker, root);
		if (scan != null && e.getEntity() == scan) {
			e.setAmount(e.getAmount() * (1.0f + ANALYSIS_DAMAGE_TAKEN_BONUS));
		}

		// 스택 보너스
		int stacks = root.m_128451_(TAG_STACKS);
		// The stack bonus applies to any damage the owner deals, physical or not, and includes
		// stacks pinned at the cap by final.
		if (stacks > 0) {
			double mult = 1.0 + (DAMAGE_PER_STACK * stacks);
			e.setAmount((float) (e.getAmount() * mult));
		}

		// Written back for the combat refresh; the damage changes live on the event itself.
		attacker.getPersistentData().m_128365_(TAG_SCHWI, root);
	}

	/*
	패시브 회피: 직접 공격은 30% 회피
	 - SkillUtils.canNegateDodge(target, source)로 회피 취소 가능인 경우 실패
	 */
	@Override
	public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
		// Attacks that are already cancelled are left alone and do not count as combat.
		if (event.isCanceled())
			return;

		LivingEntity entity = event.getEntity();

		if (!isInSlot(entity))
			return;
		// Sources flagged by m_19378_ or m_19376_ skip both the dodge and the combat refresh.
		if (event.getSource().m_19378_() || event.getSource().m_19376_())
			return;

		// The dodge applies only when the source's m_7639_ and m_7640_ are the same non-null
		// entity. The sound plays on a successful roll even when canNegateDodge then restores the
		// hit.
		if (event.getSource().m_7639_() != null && event.getSource().m_7639_() == event.getSource().m_7640_()
				&& entity.m_217043_().m_188501_() < PREDICT_DODGE_CHANCE) {
			entity.f_19853_.m_5594_(null, entity.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 2.0f, 1.2f);
			event.setCanceled(true);
			if (SkillUtils.canNegateDodge(entity, event.getSource()))
				event.setCanceled(false);
		}

		// Only hits that go through refresh the combat window.
		if (!event.isCanceled()) {
			CompoundTag root = entity.getPersistentData().m_128469_(TAG_SCHWI);
			touchCombat(entity, root);
			entity.getPersistentData().m_128365_(TAG_SCHWI, root);
		}
	}

	// 패시브 회피: 투사체는 30% 회피
	@Override
	public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, ProjectileImpactEvent event) {
		if (!isInSlot(entity))
			return;
		// Projectiles that SkillUtils marks as always hitting are never dodged. A successful 30%
		// roll cancels the impact and skips the combat refresh.
		if (SkillUtils.isProjectileAlwaysHit(event.getProjectile()))
			return;
		if (entity.m_217043_().m_188501_() < PREDICT_DODGE_CHANCE) {
			entity.f_19853_.m_5594_(null, entity.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 2.0f, 1.2f);
			event.setCanceled(true);
			return;
		}
		CompoundTag root = entity.getPersistentData().m_128469_(TAG_SCHWI);
		touchCombat(entity, root);
		entity.getPersistentData().m_128365_(TAG_SCHWI, root);
	}

	// ===== Helpers =====

	private static void touchCombat(LivingEntity entity, CompoundTag root) {
		// Raises the window to 1000 ticks but never shortens a longer remaining value; the entity
		// argument is not read.
		int prev = root.m_128451_(TAG_COMBAT_TICKS);
		int next = Math.max(prev, COMBAT_WINDOW_TICKS);
		root.m_128405_(TAG_COMBAT_TICKS, next);
	}

	private static void buildStacks(ManasSkillInstance instance, LivingEntity entity, CompoundTag root) {
		// Every second call, when ticks reach 2, adds one stack up to the cap, so 30 stacks from
		// zero need 60 calls. At the cap the tick counter still cycles but stacks stay put, and a
		// count already above a lower cap is not trimmed.
		int ticks = root.m_128451_(TAG_STACK_TICKS) + 1;
		int stacks = root.m_128451_(TAG_STACKS);

		int max = instance.isMastered(entity) ? MAX_STACKS_MASTERED : MAX_STACKS_BASE;

		if (ticks >= STACK_INTERVAL_TICKS) {
			ticks = 0;
			if (stacks < max) {
				stacks++;
				root.m_128405_(TAG_STACKS, stacks);
			}
		}

		root.m_128405_(TAG_STACK_TICKS, ticks);
		root.m_128405_(TAG_STACKS, stacks);
	}

	private static void resetStacks(CompoundTag root) {
		// Also clears the cooldown carry, so reduction restarts from whole values after any reset.
		root.m_128405_(TAG_STACK_TICKS, 0);
		root.m_128405_(TAG_STACKS, 0);
		root.m_128347_(TAG_CD_CARRY, 0.0);
	}

	private static LivingEntity resolveLockedTarget(LivingEntity owner, CompoundTag root) {
		// Returns null when the lock timer has run out, no UUID is stored or the owner is not on a
		// server level. The UUID lookup covers only that level, and a non-living entity gives
		// null. Callers check m_6084_ themselves where they need it.
		int lockTicks = root.m_128451_(TAG_LOCK_TICKS);
		if (lockTicks <= 0)
			return null;
		if (!root.m_128403_(TAG_LOCK_UUID))
			return null;

		UUID id = root.m_128342_(TAG_LOCK_UUID);
		if (!(owner.f_19853_ instanceof ServerLevel server))
			return null;

		Entity e = server.m_8791_(id);
		return (e instanceof LivingEntity le) ? le : null;
	}

	private static LivingEntity resolveScanTarget(LivingEntity owner, CompoundTag root) {
		// Applies the same rules as resolveLockedTarget to the scan keys.
		int scanTicks = root.m_128451_(TAG_SCAN_TICKS);
		if (scanTicks <= 0)
			return null;
		if (!root.m_128403_(TAG_SCAN_UUID))
			return null;

		UUID id = root.m_128342_(TAG_SCAN_UUID);
		if (!(owner.f_19853_ instanceof ServerLevel server))
			return null;

		Entity e = server.m_8791_(id);
		return (e instanceof LivingEntity le) ? le : null;
	}

	// 쿨감 "부가효과": 정확도(누적) + 렉 최소(N틱마다 1회)
	private static void accelerateCooldownsSelfOnlyOptimized(Player player, int stacks, CompoundTag root, int fxTick) {
		// Runs once every 5 FX ticks. Example: 3 stacks add 0.10 × 3 × 5 = 1.5 to the carry, so 1
		// comes off every cooldown and 0.5 carries over. The next run raises the carry to 2.0 and
		// takes 2 off, leaving 0. At 30 stacks each run takes 15 off.
		if (stacks <= 0)
			return;
		if ((fxTick % CD_APPLY_INTERVAL_TICKS) != 0)
			return;

		double carry = root.m_128459_(TAG_CD_CARRY);
		carry += (CD_RATE_PER_STACK * stacks) * CD_APPLY_INTERVAL_TICKS;

		int extraDec = (int) Math.floor(carry);
		carry -= extraDec;

		// The carry is saved on every early return, so no fraction is lost when there is nothing
		// to reduce.
		if (extraDec <= 0) {
			root.m_128347_(TAG_CD_CARRY, carry);
			return;
		}

		SkillStorage storage = SkillAPI.getSkillsFrom(player);
		if (storage == null) {
			root.m_128347_(TAG_CD_CARRY, carry);
			return;
		}

		Collection<ManasSkillInstance> learned = storage.getLearnedSkills();
		if (learned == null || learned.isEmpty()) {
			root.m_128347_(TAG_CD_CARRY, carry);
			return;
		}

		// Applies to every learned skill on cooldown, this one included, clamped at 0. A failing
		// markDirty is caught, so the loop carries on to the remaining skills.
		for (ManasSkillInstance inst : learned) {
			if (inst == null)
				continue;
			if (!inst.onCoolDown())
				continue;

			int cd = inst.getCoolDown();
			if (cd <= 0)
				continue;

			inst.setCoolDown(Math.max(0, cd - extraDec));

			try {
				inst.markDirty();
			} catch (Throwable ignored) {
			}
		}

		root.m_128347_(TAG_CD_CARRY, carry);
	}

	private static void addOrRefreshEffectIfLow(LivingEntity entity, MobEffect effect, int duration, int amplifier) {
		MobEffectInstance cur = entity.m_21124_(effect);
		// Re-applies when the effect is missing, has a different amplifier or has less than half
		// its duration left. With 60 ticks it refreshes below 30, so a check every 20 ticks keeps
		// it from lapsing without resetting it every tick. All three flags are false, hiding
		// particles and icon.
		if (cur == null || cur.m_19564_() != amplifier || cur.m_19557_() < (duration / 2)) {
			entity.m_7292_(new MobEffectInstance(effect, duration, amplifier, false, false, false));
		}
	}

	private static LivingEntity getAimedTarget(LivingEntity shooter, double range) {
		// Casts a ray from the eye along the look vector for the given range. The search box is
		// the shooter's bounds stretched along that vector and grown by 1, and only living m_6084_
		// entities other than the shooter count. Returns null when nothing qualifies.
		Vec3 eye = shooter.m_146892_();
		Vec3 look = shooter.m_20154_();
		Vec3 end = eye.m_82549_(look.m_82490_(range));

		AABB box = shooter.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(1.0);

		EntityHitResult ehr = ProjectileUtil.m_37304_(
				shooter.f_19853_,
				shooter,
				eye,
				end,
				box,
				e -> e instanceof LivingEntity && e.m_6084_() && e != shooter);

		if (ehr != null && ehr.m_82443_() instanceof LivingEntity le)
			return le;
		return null;
	}

	private static Vec3 getAimedPoint(LivingEntity shooter, double range) {
		Vec3 eye = shooter.m_146892_();
		Vec3 look = shooter.m_20154_();
		Vec3 end = eye.m_82549_(look.m_82490_(range));

		// Clips against block colliders and ignores fluids. On a miss it returns the point at full
		// range, so callers always get a destination.
		HitResult hit = shooter.f_19853_.m_45547_(new ClipContext(
				eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));

		if (hit != null && hit.m_6662_() != HitResult.Type.MISS)
			return hit.m_82450_();
		return end;
	}

	/*
	자동사격: 시전자 주변 4곳에서 대상 눈높이로 화염구 일제 발사
	 */
	private static void shootAutoVolley(ServerLevel level, ManasSkillInstance skill, LivingEntity shooter,
			LivingEntity target) {
		// Each of the four fireballs starts near the shooter's eye and aims at the target's eye.
		// If the two eyes are within 0.01 (squared length below 1e-4), the volley is skipped.
		Vec3 base = shooter.m_146892_();
		Vec3 to = target.m_146892_().m_82546_(base);
		if (to.m_82556_() < 1.0E-4)
			return;

		Vec3 n = to.m_82541_();

		// The horizontal perpendicular of the aim direction is (-z, 0, x). Aiming straight up or
		// down makes it zero, so the x axis is used instead.
		Vec3 side = new Vec3(-n.f_82481_, 0.0, n.f_82479_);
		if (side.m_82556_() < 1.0E-4)
			side = new Vec3(1.0, 0.0, 0.0);
		side = side.m_82541_();

		Vec3 up = new Vec3(0.0, 1.0, 0.0);

		// 4발
		Vec3[] offsets = new Vec3[] {
				side.m_82490_(0.75).m_82549_(up.m_82490_(0.15)),
				side.m_82490_(-0.75).m_82549_(up.m_82490_(0.15)),
				up.m_82490_(0.65),
				up.m_82490_(-0.25)
		};

		// The offsets are 0.75 to each side raised by 0.15, then 0.65 above and 0.25 below the
		// eye. Each fireball flies at speed 1.7 with 1000 damage and no burn.
		for (Vec3 off : offsets) {
			Vec3 start = base.m_82549_(off);
			shootFireBallFromTo(level, skill, shooter, start, target.m_146892_(), 1.7f, HIT_DAMAGE_AUTO, 0);
		}
	}

	// 대상 눈높이를 향해 화염구 발사
	private static void shootFireBallAtTarget(ServerLevel level, ManasSkillInstance skill, LivingEntity shooter,
			LivingEntity target, float speed, float damage, int burnTicks) {
		// Both helpers start at the shooter's eye; they differ only in the destination.
		shootFireBallFromTo(level, skill, shooter, shooter.m_146892_(), target.m_146892_(), speed, damage, burnTicks);
	}

	private static void shootFireBallAtPoint(ServerLevel level, ManasSkillInstance skill, LivingEntity shooter, Vec3 point,
			float speed, float damage, int burnTicks) {
		shootFireBallFromTo(level, skill, shooter, shooter.m_146892_(), point, speed, damage, burnTicks);
	}

	private static void shootFireBallFromTo(ServerLevel level, ManasSkillInstance skill, LivingEntity shooter,
			Vec3 start, Vec3 end, float speed, float damage, int burnTicks) {
		// Fireballs carry zero magicule cost and reference this skill instance; damage, speed and
		// burn ticks come from the caller.
		FireBallProjectile fireBall = new FireBallProjectile(level, shooter);
		fireBall.setBurnTicks(burnTicks);
		fireBall.setSpeed(speed);
		fireBall.setDamage(damage);

		fireBall.setMpCost(0.0);
		fireBall.setSkill(skill);

		fireBall.setSpiritAttack(true);

		// 중력 없음(직선 비행)
		fireBall.m_20242_(true);

		fireBall.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);

		// The velocity is the unit direction times speed. When start and end nearly coincide, no
		// velocity is set here.
		Vec3 to = end.m_82546_(start);
		if (to.m_82556_() > 1.0E-4) {
			Vec3 nn = to.m_82541_();
			fireBall.m_20334_(nn.f_82479_ * speed, nn.f_82480_ * speed, nn.f_82481_ * speed);
		}

		level.m_7967_(fireBall);
	}

	// 홀드 시간이 길수록 발사 간격 단축(최종 중엔 매 틱)
	private static int fireIntervalFromHeldTicks(int heldTicks, boolean inFinal) {
		// Integer division truncates, so 39 held ticks still counts as 1 second and keeps the
		// 40-tick interval. Final ignores held time entirely.
		if (inFinal)
			return 1;

		int s = heldTicks / 20;
		if (s < 2)
			return 40; // 0~1초  : 2.0s
		if (s < 4)
			return 20; // 2~3초  : 1.0s
		if (s < 6)
			return 10; // 4~5초  : 0.5s
		if (s < 8)
			return 5; // 6~7초  : 0.25s
		if (s < 10)
			return 3; // 8~9초  : 0.15s
		return 2; // 10초~   : 0.1s
	}

	// ===== 공중정지 버프 =====
	private static void applyZeroBuffs(ServerPlayer player, boolean enable) {
		// Adds or removes the two toggle modifiers by UUID. Enable adds only when absent and
		// disable removes only when present, so repeated calls each tick do nothing extra.
		// Attributes the player lacks are skipped.
		AttributeInstance ms = player.m_21051_(Attributes.f_22279_);
		AttributeInstance as = player.m_21051_(Attributes.f_22283_);

		if (ms != null) {
			AttributeModifier ex = ms.m_22111_(ZERO_MOVESPEED_UUID);
			if (enable) {
				if (ex == null)
					ms.m_22118_(new AttributeModifier(ZERO_MOVESPEED_UUID, "SchwiZeroMoveSpeed",
							ZERO_MOVE_SPEED_MULT, AttributeModifier.Operation.MULTIPLY_TOTAL));
			} else {
				if (ex != null)
					ms.m_22120_(ZERO_MOVESPEED_UUID);
			}
		}

		if (as != null) {
			AttributeModifier ex = as.m_22111_(ZERO_ATTACKSPEED_UUID);
			if (enable) {
				if (ex == null)
					as.m_22118_(new AttributeModifier(ZERO_ATTACKSPEED_UUID, "SchwiZeroAttackSpeed",
							ZERO_ATTACK_SPEED_MULT, AttributeModifier.Operation.MULTIPLY_TOTAL));
			} else {
				if (ex != null)
					as.m_22120_(ZERO_ATTACKSPEED_UUID);
			}
		}
	}

	/**
	 * Same logic as applyZeroBuffs for any LivingEntity, used by onTick when the owner is not a
	 * server player.
	 */
	private static void applyZeroBuffsUnsafe(LivingEntity entity, boolean enable) {
		AttributeInstance ms = entity.m_21051_(Attributes.f_22279_);
		AttributeInstance as = entity.m_21051_(Attributes.f_22283_);

		if (ms != null) {
			AttributeModifier ex = ms.m_22111_(ZERO_MOVESPEED_UUID);
			if (enable) {
				if (ex == null)
					ms.m_22118_(new AttributeModifier(ZERO_MOVESPEED_UUID, "SchwiZeroMoveSpeed",
							ZERO_MOVE_SPEED_MULT, AttributeModifier.Operation.MULTIPLY_TOTAL));
			} else {
				if (ex != null)
					ms.m_22120_(ZERO_MOVESPEED_UUID);
			}
		}

		if (as != null) {
			AttributeModifier ex = as.m_22111_(ZERO_ATTACKSPEED_UUID);
			if (enable) {
				if (ex == null)
					as.m_22118_(new AttributeModifier(ZERO_ATTACKSPEED_UUID, "SchwiZeroAttackSpeed",
							ZERO_ATTACK_SPEED_MULT, AttributeModifier.Operation.MULTIPLY_TOTAL));
			} else {
				if (ex != null)
					as.m_22120_(ZERO_ATTACKSPEED_UUID);
			}
		}
	}

	/**
	 * Removal-only path, equivalent to applyZeroBuffsUnsafe with enable false.
	 */
	private static void removeZeroBuffs(LivingEntity entity) {
		AttributeInstance ms = entity.m_21051_(Attributes.f_22279_);
		AttributeInstance as = entity.m_21051_(Attributes.f_22283_);

		if (ms != null && ms.m_22111_(ZERO_MOVESPEED_UUID) != null)
			ms.m_22120_(ZERO_MOVESPEED_UUID);
		if (as != null && as.m_22111_(ZERO_ATTACKSPEED_UUID) != null)
			as.m_22120_(ZERO_ATTACKSPEED_UUID);
	}

	// 최종 버프(정석 어트리뷰트는 매틱 적용, 포션은 N틱마다 리프레시)
	private static void applyFinalBuffsOptimized(ServerPlayer player, boolean enable, boolean doRefreshEffects) {
		// Handles six modifiers keyed by the FINAL UUIDs, with the same presence checks as the
		// toggle ones, so it can run every tick. Enable with refresh also tops up four effects.
		AttributeInstance ms = player.m_21051_(Attributes.f_22279_);
		AttributeInstance as = player.m_21051_(Attributes.f_22283_);
		AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
		AttributeInstance tough = player.m_21051_(Attributes.f_22285_);
		AttributeInstance atk = player.m_21051_(Attributes.f_22281_);
		AttributeInstance kb = player.m_21051_(Attributes.f_22278_);

		if (ms != null) {
			AttributeModifier ex = ms.m_22111_(FINAL_MOVESPEED_UUID);
			if (enable) {
				if (ex == null)
					ms.m_22118_(new AttributeModifier(FINAL_MOVESPEED_UUID, "SchwiFinalMoveSpeed",
							FINAL_MOVE_SPEED_MULT, AttributeModifier.Operation.MULTIPLY_TOTAL));
			} else {
				if (ex != null)
					ms.m_22120_(FINAL_MOVESPEED_UUID);
			}
		}

		if (as != null) {
			AttributeModifier ex = as.m_22111_(FINAL_ATTACKSPEED_UUID);
			if (enable) {
				if (ex == null)
					as.m_22118_(new AttributeModifier(FINAL_ATTACKSPEED_UUID, "SchwiFinalAttackSpeed",
							FINAL_ATTACK_SPEED_MULT, AttributeModifier.Operation.MULTIPLY_TOTAL));
			} else {
				if (ex != null)
					as.m_22120_(FINAL_ATTACKSPEED_UUID);
			}
		}

		if (armor != null) {
			AttributeModifier ex = armor.m_22111_(FINAL_ARMOR_UUID);
			if (enable) {
				if (ex == null)
					armor.m_22118_(new AttributeModifier(FINAL_ARMOR_UUID, "SchwiFinalArmor",
							FINAL_ARMOR_BONUS, AttributeModifier.Operation.ADDITION));
			} else {
				if (ex != null)
					armor.m_22120_(FINAL_ARMOR_UUID);
			}
		}

		if (tough != null) {
			AttributeModifier ex = tough.m_22111_(FINAL_TOUGH_UUID);
			if (enable) {
				if (ex == null)
					tough.m_22118_(new AttributeModifier(FINAL_TOUGH_UUID, "SchwiFinalToughness",
							FINAL_TOUGHNESS_BONUS, AttributeModifier.Operation.ADDITION));
			} else {
				if (ex != null)
					tough.m_22120_(FINAL_TOUGH_UUID);
			}
		}

		if (atk != null) {
			AttributeModifier ex = atk.m_22111_(FINAL_ATK_UUID);
			if (enable) {
				if (ex == null)
					atk.m_22118_(new AttributeModifier(FINAL_ATK_UUID, "SchwiFinalAttack",
							FINAL_ATTACK_MULT, AttributeModifier.Operation.MULTIPLY_TOTAL));
			} else {
				if (ex != null)
					atk.m_22120_(FINAL_ATK_UUID);
			}
		}

		if (kb != null) {
			AttributeModifier ex = kb.m_22111_(FINAL_KB_UUID);
			if (enable) {
				if (ex == null)
					kb.m_22118_(new AttributeModifier(FINAL_KB_UUID, "SchwiFinalKbRes",
							FINAL_KB_RES_BONUS, AttributeModifier.Operation.ADDITION));
			} else {
				if (ex != null)
					kb.m_22120_(FINAL_KB_UUID);
			}
		}

		// Disabling removes only the modifiers, not the effects; those run out within their 60- or
		// 280-tick durations.
		if (enable && doRefreshEffects) {
			addOrRefreshEffectIfLow(player, MobEffects.f_19606_, FINAL_SHORTBUFF_DURATION, 1);
			addOrRefreshEffectIfLow(player, MobEffects.f_19598_, FINAL_SHORTBUFF_DURATION, 3);
			addOrRefreshEffectIfLow(player, MobEffects.f_19603_, FINAL_SHORTBUFF_DURATION, 2);
			addOrRefreshEffectIfLow(player, MobEffects.f_19611_, FINAL_NIGHTVISION_DURATION, 0);
		}
	}

	// === FX ===
	private static void tickFx(ServerLevel level, LivingEntity owner, CompoundTag root) {
		// Increments the FX counter on every tick. onTick's 20-tick refresh and the 5-tick
		// cooldown gate read this same counter, so changing its step changes their timing too.
		int t = root.m_128451_(TAG_FX_TICK) + 1;
		root.m_128405_(TAG_FX_TICK, t);

		// The rotation advances 0.12 radians per tick and wraps past 2π, so a full turn takes
		// about 53 ticks.
		float rot = root.m_128457_(TAG_FX_ROT);
		rot += 0.12f;
		if (rot > (float) (Math.PI * 2))
			rot -= (float) (Math.PI * 2);
		root.m_128350_(TAG_FX_ROT, rot);

		int stacks = root.m_128451_(TAG_STACKS);
		if (stacks > 0 && (t % 4) == 0) {
			// The stack orbit runs every 4 ticks. Its radius grows by 0.02 per stack up to 25
			// stacks, from 0.62 to 1.10, with three particles 120° apart.
			double r = 0.60 + (0.02 * Math.min(stacks, 25));
			spawnOrbit(level, owner, rot, r, ParticleTypes.f_123810_);
			spawnOrbit(level, owner, rot + (float) (Math.PI * 2.0 / 3.0), r, ParticleTypes.f_175830_);
			spawnOrbit(level, owner, rot + (float) (Math.PI * 4.0 / 3.0), r, ParticleTypes.f_123809_);
		}

		int autoTicks = root.m_128451_(TAG_AUTO_TICKS);
		if (autoTicks > 0 && (t % 10) == 0) {
			level.m_8767_(ParticleTypes.f_123756_,
					owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.65, owner.m_20189_(),
					1, 0.15, 0.10, 0.15, 0.0);
		}

		int fireHeld = root.m_128451_(TAG_FIRE_HELD_TICKS);
		if (fireHeld > 0 && (t % 2) == 0) {
			double r = 1.35;
			// The barrage ring uses the shared rotation scaled by 1.8 at a fixed radius of 1.35
			// while FireHeldTicks is non-zero.
			spawnOrbit(level, owner, rot * 1.8f, r, ParticleTypes.f_123744_);
			spawnOrbit(level, owner, rot * 1.8f + (float) (Math.PI * 2.0 / 3.0), r, ParticleTypes.f_123744_);
			spawnOrbit(level, owner, rot * 1.8f + (float) (Math.PI * 4.0 / 3.0), r, ParticleTypes.f_123744_);
		}

		int lockTicks = root.m_128451_(TAG_LOCK_TICKS);
		// Lock markers appear every 2 ticks on a resolved m_6084_ target; the lookup itself still
		// runs on every tick while the lock is active.
		if (lockTicks > 0 && root.m_128403_(TAG_LOCK_UUID)) {
			LivingEntity locked = resolveLockedTarget(owner, root);
			if (locked != null && locked.m_6084_() && (t % 2) == 0) {
				level.m_8767_(ParticleTypes.f_175827_,
						locked.m_20185_(), locked.m_20186_() + locked.m_20206_() * 0.60, locked.m_20189_(),
						2, 0.25, 0.25, 0.25, 0.0);
				level.m_8767_(ParticleTypes.f_123810_,
						locked.m_20185_(), locked.m_20186_() + locked.m_20206_() * 0.15, locked.m_20189_(),
						1, 0.18, 0.25, 0.18, 0.0);
			}
		}

		int scanTicks = root.m_128451_(TAG_SCAN_TICKS);
		if (scanTicks > 0 && root.m_128403_(TAG_SCAN_UUID)) {
			// Scan markers run every 6 ticks and resolve the target only on those ticks.
			if ((t % 6) == 0) {
				LivingEntity scan = resolveScanTarget(owner, root);
				if (scan != null && scan.m_6084_()) {
					level.m_8767_(ParticleTypes.f_175828_,
							scan.m_20185_(), scan.m_20186_() + scan.m_20206_() * 0.80, scan.m_20189_(),
							2, 0.20, 0.35, 0.20, 0.0);
					level.m_8767_(ParticleTypes.f_123809_,
							scan.m_20185_(), scan.m_20186_() + scan.m_20206_() * 0.45, scan.m_20189_(),
							2, 0.25, 0.35, 0.25, 0.0);
				}
			}
		}

		int finalTicks = root.m_128451_(TAG_FINAL_TICKS);
		// Final particles appear at the owner every 2 ticks.
		if (finalTicks > 0 && (t % 2) == 0) {
			level.m_8767_(ParticleTypes.f_175830_,
					owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.70, owner.m_20189_(),
					4, 0.25, 0.20, 0.25, 0.0);
			level.m_8767_(ParticleTypes.f_123809_,
					owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.60, owner.m_20189_(),
					3, 0.25, 0.20, 0.25, 0.0);
		}
	}

	private static void spawnOrbit(ServerLevel level, LivingEntity owner, float angle, double radius,
			ParticleOptions particle) {
		// Places one particle on a horizontal circle of the given radius around the owner, at 65%
		// of m_20206_ above m_20186_, with zero spread and speed.
		double ox = Math.cos(angle) * radius;
		double oz = Math.sin(angle) * radius;
		double y = owner.m_20186_() + owner.m_20206_() * 0.65;

		level.m_8767_(particle,
				owner.m_20185_() + ox,
				y,
				owner.m_20189_() + oz,
				1, 0.0, 0.0, 0.0, 0.0);
	}
}
