/*
 * Runs a toggleable ultimate skill with five modes. All of its per-entity state lives in one
 * compound tag stored in the entity's persistent data under "tensuramoreskills_schwi", and each
 * handler reads that tag, changes counters or target UUIDs, and writes it back. onTick drives the
 * timers: it counts down the lock, scan, auto-fire and final windows, builds calculation stacks
 * while the skill is toggled or in combat, applies attribute modifiers and draws particles. A key
 * press in a mode starts that mode's timed effect and sets its cooldown, and holding mode 2 fires
 * a stream of fire bolts that speeds up and hits harder over time. Damage hooks scale outgoing
 * damage by crit, lock, scan and stacks and can cancel incoming hits, and the effect hook blocks a
 * fixed list of effects while the skill is toggled.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.util.SkillObtainmentHelper;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.AbnormalConditionNullification;
import io.github.manasmods.tensura.entity.projectile.magic.FireBoltProjectile;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SchwiExMachinaSkill extends Skill {
    /**
     * Mode indices as handled by onPressed, getModeId and getMagiculeCost; those switches compare
     * against the literal numbers 0 to 4, so these constants and the case labels must be kept in
     * step by hand.
     */
    public static final int MODE_AUTO_SHOOTING = 0;
    public static final int MODE_LOCK = 1;
    public static final int MODE_CONTINUOUS_FIRE = 2;
    public static final int MODE_STRUCTURAL_ANALYSIS = 3;
    public static final int MODE_FINAL = 4;
    /**
     * Config values are fetched through get() at each use rather than copied into fields of this
     * class.
     */
    private static final MoreSkillsConfigs.SchwiExMachina CONFIG = MoreSkillsConfigs.GRAND.schwiExMachina;
    private static final String TAG_SCHWI = "tensuramoreskills_schwi";
    private static final String TAG_STACK_TICKS = "CalcTick";
    private static final String TAG_STACKS = "CalcStacks";
    private static final String TAG_CD_CARRY = "CdCarry";
    private static final String TAG_COMBAT_TICKS = "CombatTicks";
    private static final String TAG_ALIVE_PREV = "AlivePrev";
    private static final String TAG_LOCK_UUID = "LockUUID";
    private static final String TAG_LOCK_TICKS = "LockTicks";
    private static final String TAG_AUTO_TICKS = "AutoTicks";
    private static final String TAG_AUTO_SHOT_CD = "AutoShotCd";
    private static final String TAG_FIRE_HELD_TICKS = "FireHeldTicks";
    private static final String TAG_FIRE_SHOT_CD = "FireShotCd";
    private static final String TAG_SCAN_UUID = "ScanUUID";
    private static final String TAG_SCAN_TICKS = "ScanTicks";
    private static final String TAG_FINAL_TICKS = "FinalTicks";
    private static final String TAG_OVERHEAT_TICKS = "OverheatTicks";
    private static final String TAG_FX_ROT = "FxRot";
    private static final String TAG_FX_TICK = "FxTick";
    /**
     * Fixed modifier ids let the apply methods find the modifier they added, skip re-adding it,
     * and later remove exactly that one, so calling them every tick never stacks duplicates.
     */
    private static final ResourceLocation ZERO_MOVESPEED_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "schwi_zero_move_speed");
    private static final ResourceLocation ZERO_ATTACKSPEED_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "schwi_zero_attack_speed");
    private static final ResourceLocation FINAL_MOVESPEED_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "schwi_final_move_speed");
    private static final ResourceLocation FINAL_ATTACKSPEED_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "schwi_final_attack_speed");
    private static final ResourceLocation FINAL_ARMOR_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "schwi_final_armor");
    private static final ResourceLocation FINAL_TOUGH_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "schwi_final_toughness");
    private static final ResourceLocation FINAL_ATK_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "schwi_final_attack");
    private static final ResourceLocation FINAL_KB_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "schwi_final_kb");

    public SchwiExMachinaSkill() {
        super(SkillType.ULTIMATE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/ultimate/schwi_ex_machina.png");
    }

    public double getDefaultAcquiringMagiculeCost() {
        return CONFIG.acquirementMagiculeCost.get();
    }

    public int getAcquirementMastery(LivingEntity entity) {
        return CONFIG.acquirementMastery.get();
    }

    /**
     * Acquisition depends only on the configured magicule cost and prerequisite skill settings
     * passed to SkillObtainmentHelper; the newEP argument is not consulted here.
     */
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return SkillObtainmentHelper.canAcquire(entity, CONFIG.acquirementMagiculeCost.get(), CONFIG.requiredSkillId.get(), CONFIG.requiredSkillMustBeMastered.get());
    }

    public int getMaxMastery() {
        return CONFIG.maxMastery.get();
    }

    public int getModes(ManasSkillInstance instance) {
        // Five modes, numbered 0 to 4, matching every switch in this class.
        return 5;
    }

    /**
     * Cycles with wraparound: forward from 4 gives 0, reverse from 0 gives 4, and any negative
     * mode in reverse also lands on 4.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            return mode <= 0 ? this.getModes(instance) - 1 : mode - 1;
        } else {
            return mode >= this.getModes(instance) - 1 ? 0 : mode + 1;
        }
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        String id;
        // Translation keys are numbered from 1 while modes start at 0, so mode 0 maps to
        // "schwi_ex_machina.1"; unknown modes defer to the parent class.
        switch (mode) {
            case 0 -> id = "schwi_ex_machina.1";
            case 1 -> id = "schwi_ex_machina.2";
            case 2 -> id = "schwi_ex_machina.3";
            case 3 -> id = "schwi_ex_machina.4";
            case 4 -> id = "schwi_ex_machina.5";
            default -> id = super.getModeId(instance, mode);
        }

        return id;
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        double cost;
        // Each mode has its own configured cost; any mode outside 0 to 4 costs nothing.
        switch (mode) {
            case 0 -> cost = (double) CONFIG.autoShootingCost.get();
            case 1 -> cost = (double) CONFIG.lockCost.get();
            case 2 -> cost = (double) CONFIG.continuousFireCost.get();
            case 3 -> cost = (double) CONFIG.structuralAnalysisCost.get();
            case 4 -> cost = (double) CONFIG.finalCost.get();
            default -> cost = (double)0.0F;
        }

        return cost;
    }

    public boolean canBeToggled(@NotNull ManasSkillInstance instance, @NotNull LivingEntity living) {
        return true;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player p) {
            p.displayClientMessage(Component.translatable("tensuramoreskills.skill.schwi_ex_machina.toggle_on").withStyle(ChatFormatting.AQUA), true);
        }

    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player p) {
            p.displayClientMessage(Component.translatable("tensuramoreskills.skill.schwi_ex_machina.toggle_off").withStyle(ChatFormatting.GRAY), true);
        }

        // getCompound gives an empty tag when the key is absent, so the put below is what stores a
        // tag first created here.
        CompoundTag root = entity.getPersistentData().getCompound("tensuramoreskills_schwi");
        // Turning off clears stacks, the fractional cooldown carry and the continuous-fire
        // counters, and strips both modifier sets at once instead of waiting for the next tick.
        resetStacks(root);
        root.putInt("FireHeldTicks", 0);
        root.putInt("FireShotCd", 0);
        entity.getPersistentData().put("tensuramoreskills_schwi", root);
        applyZeroBuffs(entity, false);
        applyFinalBuffs(entity, false, false);
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking needs isAlive, but onTick also checks isDeadOrDying and health because an entity
        // can still count as alive during its death phase.
        return entity.isAlive();
    }

    /**
     * Server-only per-tick driver. The order matters: stacks are built before the final-mode
     * block, which then pins them to the maximum; tickFx runs last and reads the counters updated
     * here; and the tag is written back once, at the end.
     */
    public void onTick(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        CompoundTag root = entity.getPersistentData().getCompound("tensuramoreskills_schwi");
        boolean aliveNow = entity.isAlive() && !entity.isDeadOrDying() && entity.getHealth() > 0.0F;
        boolean alivePrev = root.getBoolean("AlivePrev");
        // On the tick where the entity goes from alive to dead, stacks and carry are cleared;
        // AlivePrev then stores this tick's state for the next comparison.
        if (alivePrev && !aliveNow) {
            resetStacks(root);
        }

        root.putBoolean("AlivePrev", aliveNow);
        // CombatTicks is the window opened by touchCombat when hits are dealt or taken, and it
        // drops by one per tick down to 0.
        int combat = root.getInt("CombatTicks");
        if (combat > 0) {
            root.putInt("CombatTicks", combat - 1);
        }

        // FxTick is read before tickFx increments it, so periodic checks here use the count from
        // the previous tick. For example, with buffRefreshTicks at 20, the refresh runs when
        // FxTick is 0, 20, 40 and so on.
        int fxTick = root.getInt("FxTick");
        boolean doBuffRefresh = fxTick % CONFIG.buffRefreshTicks.get() == 0;
        if (instance.isToggled()) {
            if (doBuffRefresh) {
                // The helper re-adds resistance only when it is missing, has another amplifier, or
                // has less than half its duration left, so a refresh tick does not always reapply
                // it.
                addOrRefreshEffectIfLow(entity, MobEffects.DAMAGE_RESISTANCE, CONFIG.zeroResistanceDurationTicks.get(), 0);
            }

            // The toggle is checked every tick, not only on refresh ticks, so the modifiers
            // disappear within one tick of the skill being untoggled.
            applyZeroBuffs(entity, true);
        } else {
            applyZeroBuffs(entity, false);
        }

        if (aliveNow) {
            // Stacks grow only while the skill is toggled, a combat window is open or final mode
            // is running; outside those windows they drop to zero every tick.
            boolean activeWindow = instance.isToggled() || root.getInt("CombatTicks") > 0 || root.getInt("FinalTicks") > 0;
            if (activeWindow) {
                buildStacks(instance, entity, root);
                if (entity instanceof Player player) {
                    // Only players get the cooldown speed-up. It uses the stack count just built,
                    // and the current fxTick decides whether this tick applies it.
                    accelerateCooldownsSelfOnly(player, root.getInt("CalcStacks"), root, fxTick);
                }
            } else {
                resetStacks(root);
            }
        } else {
            resetStacks(root);
        }

        // When the lock timer reaches 0, the UUID is removed as well; resolveLockedTarget already
        // refuses an expired timer, so removing the UUID only tidies the tag.
        int lockTicks = root.getInt("LockTicks");
        if (lockTicks > 0) {
            --lockTicks;
            root.putInt("LockTicks", lockTicks);
            if (lockTicks == 0) {
                root.remove("LockUUID");
            }
        }

        int scanTicks = root.getInt("ScanTicks");
        if (scanTicks > 0) {
            --scanTicks;
            root.putInt("ScanTicks", scanTicks);
            if (scanTicks == 0) {
                root.remove("ScanUUID");
            }
        }

        // Auto-shooting counts its shot cooldown down by one per tick. When it reaches 0, a volley
        // is fired at the locked target if there is one, and the cooldown restarts at
        // autoShotIntervalTicks whether or not anything was fired. castAutoShooting stores 0, and
        // max(0, -1) is 0, so the first volley comes on the first tick.
        int autoTicks = root.getInt("AutoTicks");
        if (autoTicks > 0) {
            --autoTicks;
            root.putInt("AutoTicks", autoTicks);
            int shotCd = Math.max(0, root.getInt("AutoShotCd") - 1);
            if (shotCd == 0) {
                LivingEntity locked = resolveLockedTarget(entity, root);
                // Auto mode needs a live lock within targetRange that is not the owner; without
                // one no bolts are fired, but the interval still restarts.
                if (locked != null && locked.isAlive() && locked != entity && locked.distanceTo(entity) <= CONFIG.targetRange.get()) {
                    shootAutoVolley(level, instance, entity, locked, 0);
                    level.playSound((Player)null, entity.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.85F, 1.35F);
                }

                shotCd = CONFIG.autoShotIntervalTicks.get();
            }

            root.putInt("AutoShotCd", shotCd);
            // Zeroing the cooldown on the last active tick means the next activation does not
            // start with a leftover delay.
            if (autoTicks == 0) {
                root.putInt("AutoShotCd", 0);
            }
        }

        // While final mode runs, each tick keeps its modifiers on, refreshes its effects on
        // refresh ticks, and pins stacks at the current maximum with the stack timer at 0, which
        // overrides what buildStacks did above.
        int finalTicks = root.getInt("FinalTicks");
        if (finalTicks > 0) {
            --finalTicks;
            root.putInt("FinalTicks", finalTicks);
            applyFinalBuffs(entity, true, doBuffRefresh);
            int max = instance.isMastered(entity) ? CONFIG.maxStacksMastered.get() : CONFIG.maxStacksBase.get();
            root.putInt("CalcStacks", max);
            root.putInt("CalcTick", 0);
            if (finalTicks == 0) {
                // The overheat countdown starts when final mode ends, and castFinal clears it on
                // the next cast.
                root.putInt("OverheatTicks", CONFIG.overheatDurationTicks.get());
                applyFinalBuffs(entity, false, false);
                if (entity instanceof ServerPlayer sp) {
                    sp.displayClientMessage(Component.translatable("tensuramoreskills.skill.schwi_ex_machina.final_overheat").withStyle(ChatFormatting.RED), true);
                }
            }
        } else {
            // With no final window running, this removes any final modifiers; applyFinalBuffs does
            // nothing for modifiers that are already absent.
            applyFinalBuffs(entity, false, false);
        }

        int overheat = root.getInt("OverheatTicks");
        if (overheat > 0) {
            root.putInt("OverheatTicks", overheat - 1);
        }

        // tickFx also zeroes FireHeldTicks, so the flame ring shows only while onHeld keeps
        // writing a held count between ticks.
        tickFx(level, entity, root);
        entity.getPersistentData().put("tensuramoreskills_schwi", root);
    }

    /**
     * Only mode 2 does work while the key is held. The method returns false when the skill is not
     * in a slot or an energy check fails, and true in every other case, including on the client
     * and in the other modes.
     */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!this.isInSlot(entity, instance)) {
            return false;
        }

        if (!(entity.level() instanceof ServerLevel level)) {
            return true;
        }

        CompoundTag root = entity.getPersistentData().getCompound("tensuramoreskills_schwi");
        if (mode != 2) {
            return true;
        }

        // Energy is checked only on held ticks that are a multiple of fireDrainCheckTicks. For
        // example, at a value of 10 the check runs on ticks 0, 10, 20 and so on, not on every
        // tick.
        if (heldTicks % CONFIG.fireDrainCheckTicks.get() == 0 && EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return false;
        }

        // The shot cooldown drops by one per held tick, and firing resets it to an interval that
        // shortens the longer the key is held.
        int shotCd = Math.max(0, root.getInt("FireShotCd") - 1);
        int interval = fireIntervalFromHeldTicks(heldTicks, root.getInt("FinalTicks") > 0);
        root.putInt("FireHeldTicks", heldTicks);
        if (shotCd == 0) {
            // Damage grows with the seconds held, at 20 ticks per second. For example, 60 ticks is
            // 3 s, and with fireRampPerSecond at 0.1 the bonus is 0.3 and the ramp is 1.3; outside
            // final mode the bonus is capped at fireMaxBonus, while during final mode it has no
            // cap.
            float seconds = (float)heldTicks / 20.0F;
            float bonus = seconds * CONFIG.fireRampPerSecond.get().floatValue();
            float ramp = root.getInt("FinalTicks") > 0 ? 1.0F + bonus : 1.0F + Math.min(CONFIG.fireMaxBonus.get().floatValue(), bonus);
            LivingEntity locked = resolveLockedTarget(entity, root);
            // A live lock takes priority; otherwise the bolt goes to whichever living entity is
            // under the crosshair within targetRange.
            LivingEntity target = locked != null ? locked : getAimedTarget(entity, CONFIG.targetRange.get());
            if (target != null && target.isAlive() && target != entity) {
                shootFireBoltAtTarget(level, instance, entity, target, CONFIG.fireProjectileSpeed.get().floatValue(), CONFIG.fireBaseDamage.get().floatValue() * ramp, mode);
                level.playSound((Player)null, entity.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.45F, 1.85F);
            } else {
                // With no target, the bolt flies toward the first block hit along the look ray, or
                // toward the point at full range, using the blind-fire speed and a quieter sound.
                Vec3 point = getAimedPoint(entity, CONFIG.targetRange.get());
                shootFireBoltAtPoint(level, instance, entity, point, CONFIG.blindFireProjectileSpeed.get().floatValue(), CONFIG.fireBaseDamage.get().floatValue() * ramp, mode);
                level.playSound((Player)null, entity.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.35F, 2.0F);
            }

            shotCd = interval;
        }

        root.putInt("FireShotCd", shotCd);
        entity.getPersistentData().put("tensuramoreskills_schwi", root);
        return true;
    }

    /**
     * Presses are handled only for server players who have the skill in a slot and whose current
     * mode is off cooldown. Mode 2 only announces itself and adds mastery here, with no energy
     * check or cooldown, because its firing happens in onHeld.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }

        if (!this.isInSlot(entity, instance)) {
            return;
        }

        if (instance.onCoolDown(mode)) {
            return;
        }

        switch (mode) {
            case 0 -> this.castAutoShooting(instance, player, mode);
            case 1 -> this.castLock(instance, player, mode);
            case 2 -> {
                player.displayClientMessage(Component.translatable("tensuramoreskills.skill.schwi_ex_machina.barrage_on").withStyle(ChatFormatting.AQUA), true);
                player.level().playSound((Player)null, player.blockPosition(), SoundEvents.CROSSBOW_QUICK_CHARGE_1.value(), SoundSource.PLAYERS, 0.85F, 1.2F);
                instance.addMasteryPoint(player);
            }
            case 3 -> this.castStructuralAnalysisPressed(instance, player, mode);
            case 4 -> this.castFinal(instance, player, mode);
        }
    }

    /**
     * The multipliers apply one after another, so they compound: crit, then lock, then scan, then
     * stacks. For example, 10 damage with a 1.5 crit becomes 15, a lock bonus of 0.2 makes it 18,
     * and 5 stacks at 0.02 each make it 18 × 1.1 = 19.8.
     */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (!this.isInSlot(attacker, instance)) {
            return true;
        }

        CompoundTag root = attacker.getPersistentData().getCompound("tensuramoreskills_schwi");
        // Every hit dealt while the skill is in a slot opens or extends the combat window, even if
        // the skill is not toggled.
        touchCombat(root);
        // A predicted crit can roll only when the attacker is above 75% health. It uses the
        // attacker's critical damage multiplier attribute, or 1.5 when that attribute is missing.
        if (attacker.getHealth() / attacker.getMaxHealth() > 0.75F && attacker.getRandom().nextFloat() < CONFIG.predictCritChance.get()) {
            AttributeInstance critAttr = attacker.getAttribute(ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER);
            double critical = critAttr != null ? critAttr.getValue() : (double)1.5F;
            amount.set((float)((double)amount.get() * critical));
            attacker.level().playSound((Player)null, attacker.blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.0F, 1.0F);
        }

        LivingEntity locked = resolveLockedTarget(attacker, root);
        // The match is by identity with the entity resolved from the stored UUID, so the bonus
        // applies only while the lock timer is still running.
        if (locked != null && target == locked) {
            amount.set((float)((double)amount.get() * ((double)1.0F + CONFIG.lockDamageBonus.get())));
        }

        LivingEntity scan = resolveScanTarget(attacker, root);
        if (scan != null && target == scan) {
            amount.set((float)((double)amount.get() * ((double)1.0F + CONFIG.analysisDamageTakenBonus.get())));
        }

        int stacks = root.getInt("CalcStacks");
        if (stacks > 0) {
            amount.set((float)((double)amount.get() * ((double)1.0F + CONFIG.damagePerStack.get() * (double)stacks)));
        }

        attacker.getPersistentData().put("tensuramoreskills_schwi", root);
        return true;
    }

    /**
     * A dodge can only happen against damage that bypasses neither invulnerability nor armor, and
     * only when the direct entity is also the causing entity, as in a melee hit; a projectile has
     * a direct entity different from its shooter. A dodge zeroes the amount, returns false and
     * does not open the combat window.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (!this.isInSlot(entity, instance)) {
            return true;
        }

        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && !source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            Entity direct = source.getDirectEntity();
            if (direct != null && direct == source.getEntity() && entity.getRandom().nextFloat() < CONFIG.predictDodgeChance.get()) {
                entity.level().playSound((Player)null, entity.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 2.0F, 1.2F);
                amount.set(0.0F);
                return false;
            }

            // A hit that is not dodged opens or extends the combat window, the same as dealing
            // damage.
            CompoundTag root = entity.getPersistentData().getCompound("tensuramoreskills_schwi");
            touchCombat(root);
            entity.getPersistentData().put("tensuramoreskills_schwi", root);
            return true;
        }

        // Damage that bypasses invulnerability or armor is neither dodged nor counted toward the
        // combat window.
        return true;
    }

    public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, EntityHitResult hitResult, Projectile projectile, Changeable<ProjectileDeflection> deflection, Changeable<EntityEvents.ProjectileHitResult> result) {
        if (!this.isInSlot(entity, instance)) {
            return;
        }

        // Projectile hits get their own dodge roll, at the same chance and separate from
        // onTakenDamage. On a dodge the projectile is not deflected, the hit is marked as doing no
        // damage, and combat is not touched.
        if (entity.getRandom().nextFloat() < CONFIG.predictDodgeChance.get()) {
            entity.level().playSound((Player)null, entity.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 2.0F, 1.2F);
            deflection.set(ProjectileDeflection.NONE);
            result.set(EntityEvents.ProjectileHitResult.HIT_NO_DAMAGE);
            return;
        }

        CompoundTag root = entity.getPersistentData().getCompound("tensuramoreskills_schwi");
        touchCombat(root);
        entity.getPersistentData().put("tensuramoreskills_schwi", root);
    }

    /**
     * While the skill is toggled, any effect in the immune list is refused by returning false; a
     * null effect, or an untoggled skill, lets every effect through.
     */
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        MobEffectInstance effectInstance = effect.get();
        return effectInstance != null && instance.isToggled() ? !this.collectImmuneEffects(instance, entity).contains(effectInstance.getEffect()) : true;
    }

    /**
     * The list is rebuilt on every call from a new AbnormalConditionNullification, which is given
     * this skill's instance, plus a fixed set of effects. It is only used with contains, so any
     * duplicates do no harm.
     */
    private List<Holder<MobEffect>> collectImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<Holder<MobEffect>> list = new ArrayList<>();
        list.addAll((new AbnormalConditionNullification()).getImmuneEffects(instance, entity));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.CHILL));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.DISINTEGRATING));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SOUL_DRAIN));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.ENERGY_BLOCKADE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.REST));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.CURSE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
        return list;
    }

    /**
     * The energy check comes first, and nothing changes if it fails. Mastery adds extra duration.
     * The shot cooldown is set to 0 so the first volley fires on the next tick, provided a lock is
     * active.
     */
    private void castAutoShooting(ManasSkillInstance instance, ServerPlayer player, int mode) {
        if (EnergyHelper.isOutOfEnergy(player, instance, mode)) {
            return;
        }

        CompoundTag root = player.getPersistentData().getCompound("tensuramoreskills_schwi");
        int duration = instance.isMastered(player) ? CONFIG.autoDurationTicks.get() + CONFIG.autoMasteredBonusDurationTicks.get() : CONFIG.autoDurationTicks.get();
        root.putInt("AutoTicks", duration);
        root.putInt("AutoShotCd", 0);
        player.getPersistentData().put("tensuramoreskills_schwi", root);
        instance.setCoolDown(CONFIG.autoCooldownTicks.get(), mode);
        player.displayClientMessage(Component.translatable("tensuramoreskills.skill.schwi_ex_machina.auto_on").withStyle(ChatFormatting.AQUA), true);
        player.level().playSound((Player)null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0F, 1.2F);
        instance.addMasteryPoint(player);
    }

    /**
     * If nothing is aimed at, the press does nothing: no energy check, no cooldown and no mastery.
     * On success the lock stores the target's UUID and timer, and the target is given glowing and
     * movement interference.
     */
    private void castLock(ManasSkillInstance instance, ServerPlayer player, int mode) {
        LivingEntity target = getAimedTarget(player, CONFIG.targetRange.get());
        if (target != null && target != player && target.isAlive()) {
            if (EnergyHelper.isOutOfEnergy(player, instance, mode)) {
                return;
            }

            CompoundTag root = player.getPersistentData().getCompound("tensuramoreskills_schwi");
            root.putUUID("LockUUID", target.getUUID());
            root.putInt("LockTicks", CONFIG.lockDurationTicks.get());
            player.getPersistentData().put("tensuramoreskills_schwi", root);
            // The arguments after the amplifier are ambient, visible particles and show icon, in
            // that order.
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING, CONFIG.lockGlowDurationTicks.get(), 0, false, false, true));
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), CONFIG.lockMovementInterferenceDurationTicks.get(), CONFIG.lockMovementInterferenceAmplifier.get(), true, false, true));
            instance.setCoolDown(CONFIG.lockCooldownTicks.get(), mode);
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.schwi_ex_machina.lock", new Object[]{target.getDisplayName()}).withStyle(ChatFormatting.YELLOW), true);
            player.level().playSound((Player)null, player.blockPosition(), SoundEvents.ARROW_HIT_PLAYER, SoundSource.PLAYERS, 1.0F, 0.8F);
            instance.addMasteryPoint(player);
        }
    }

    /**
     * Follows the same steps as castLock, but stores the scan UUID and timer, which onDamageEntity
     * uses for the damage-taken bonus, and marks the target with particles.
     */
    private void castStructuralAnalysisPressed(ManasSkillInstance instance, ServerPlayer player, int mode) {
        LivingEntity target = getAimedTarget(player, CONFIG.targetRange.get());
        if (target != null && target != player && target.isAlive()) {
            if (EnergyHelper.isOutOfEnergy(player, instance, mode)) {
                return;
            }

            CompoundTag root = player.getPersistentData().getCompound("tensuramoreskills_schwi");
            root.putUUID("ScanUUID", target.getUUID());
            root.putInt("ScanTicks", CONFIG.structuralAnalysisDurationTicks.get());
            player.getPersistentData().put("tensuramoreskills_schwi", root);
            ServerLevel level = (ServerLevel)player.level();
            level.sendParticles(ParticleTypes.WAX_ON, target.getX(), target.getY() + (double)target.getBbHeight() * 0.8, target.getZ(), 10, 0.35, 0.45, 0.35, (double)0.0F);
            level.sendParticles(ParticleTypes.ENCHANT, target.getX(), target.getY() + (double)target.getBbHeight() * 0.45, target.getZ(), 12, 0.35, 0.45, 0.35, (double)0.0F);
            player.level().playSound((Player)null, target.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8F, 1.8F);
            instance.setCoolDown(CONFIG.scanCooldownTicks.get(), mode);
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.schwi_ex_machina.scan_start", new Object[]{target.getDisplayName()}).withStyle(ChatFormatting.AQUA), true);
            instance.addMasteryPoint(player);
        }
    }

    /**
     * Starting final mode clears any overheat and applies the modifiers and short effects straight
     * away, instead of waiting for the next onTick.
     */
    private void castFinal(ManasSkillInstance instance, ServerPlayer player, int mode) {
        if (EnergyHelper.isOutOfEnergy(player, instance, mode)) {
            return;
        }

        CompoundTag root = player.getPersistentData().getCompound("tensuramoreskills_schwi");
        root.putInt("FinalTicks", CONFIG.finalDurationTicks.get());
        root.putInt("OverheatTicks", 0);
        player.getPersistentData().put("tensuramoreskills_schwi", root);
        applyFinalBuffs(player, true, true);
        instance.setCoolDown(CONFIG.finalCooldownTicks.get(), mode);
        player.displayClientMessage(Component.translatable("tensuramoreskills.skill.schwi_ex_machina.final_on").withStyle(ChatFormatting.DARK_AQUA), true);
        player.level().playSound((Player)null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.2F, 1.6F);
        instance.addMasteryPoint(player);
    }

    /**
     * Using max means a hit never shortens a longer window that is still running, for example one
     * left over after the config value was lowered.
     */
    private static void touchCombat(CompoundTag root) {
        int prev = root.getInt("CombatTicks");
        root.putInt("CombatTicks", Math.max(prev, CONFIG.combatWindowTicks.get()));
    }

    /**
     * One stack is added every stackIntervalTicks active ticks, up to the maximum. For example,
     * with an interval of 20 and a maximum of 10, it reaches 10 after 200 active ticks. Stacks
     * already above a lower maximum are kept as they are, not trimmed.
     */
    private static void buildStacks(ManasSkillInstance instance, LivingEntity entity, CompoundTag root) {
        int ticks = root.getInt("CalcTick") + 1;
        int stacks = root.getInt("CalcStacks");
        int max = instance.isMastered(entity) ? CONFIG.maxStacksMastered.get() : CONFIG.maxStacksBase.get();
        if (ticks >= CONFIG.stackIntervalTicks.get()) {
            ticks = 0;
            if (stacks < max) {
                ++stacks;
            }
        }

        root.putInt("CalcTick", ticks);
        root.putInt("CalcStacks", stacks);
    }

    /**
     * The cooldown carry is cleared along with the stacks, so a partial reduction does not survive
     * a reset.
     */
    private static void resetStacks(CompoundTag root) {
        root.putInt("CalcTick", 0);
        root.putInt("CalcStacks", 0);
        root.putDouble("CdCarry", (double)0.0F);
    }

    /**
     * Returns null when the lock timer is 0, no UUID is stored, the level is not a server level,
     * or the UUID no longer resolves to a living entity. It does not check whether the entity is
     * alive, so callers test that themselves.
     */
    private static LivingEntity resolveLockedTarget(LivingEntity owner, CompoundTag root) {
        if (root.getInt("LockTicks") > 0 && root.hasUUID("LockUUID")) {
            if (!(owner.level() instanceof ServerLevel)) {
                return null;
            } else {
                ServerLevel server = (ServerLevel)owner.level();
                Entity entity = server.getEntity(root.getUUID("LockUUID"));
                LivingEntity living;
                if (entity instanceof LivingEntity le) {
                    living = le;
                } else {
                    living = null;
                }

                return living;
            }
        } else {
            return null;
        }
    }

    /**
     * Works the same way as resolveLockedTarget, using the scan timer and UUID.
     */
    private static LivingEntity resolveScanTarget(LivingEntity owner, CompoundTag root) {
        if (root.getInt("ScanTicks") > 0 && root.hasUUID("ScanUUID")) {
            if (!(owner.level() instanceof ServerLevel)) {
                return null;
            } else {
                ServerLevel server = (ServerLevel)owner.level();
                Entity entity = server.getEntity(root.getUUID("ScanUUID"));
                LivingEntity living;
                if (entity instanceof LivingEntity le) {
                    living = le;
                } else {
                    living = null;
                }

                return living;
            }
        } else {
            return null;
        }
    }

    /**
     * Runs once every cooldownApplyIntervalTicks ticks. Each run adds rate × stacks × interval to
     * the carry and takes the whole part off every learned skill's mode-0 cooldown, keeping the
     * fraction. For example, with a rate of 0.01, 3 stacks and an interval of 10, each run adds
     * 0.3; the fourth run reaches 1.2, takes 1 tick off, and leaves 0.2.
     */
    private static void accelerateCooldownsSelfOnly(Player player, int stacks, CompoundTag root, int fxTick) {
        if (stacks <= 0) {
            return;
        }

        if (fxTick % CONFIG.cooldownApplyIntervalTicks.get() != 0) {
            return;
        }

        // Fractional cooldown reduction is carried over between applications.
        double carry = root.getDouble("CdCarry");
        carry += CONFIG.cooldownRatePerStack.get() * (double)stacks * (double)CONFIG.cooldownApplyIntervalTicks.get();
        int extraDec = (int)Math.floor(carry);
        carry -= (double)extraDec;
        root.putDouble("CdCarry", carry);
        if (extraDec <= 0) {
            return;
        }

        Skills storage = SkillAPI.getSkillsFrom(player);
        Collection<ManasSkillInstance> learned = storage.getLearnedSkills();
        if (learned != null && !learned.isEmpty()) {
            for(ManasSkillInstance inst : learned) {
                // Only mode 0 of each learned skill is shortened, and this skill's own instance is
                // included in the loop.
                if (inst != null && inst.onCoolDown(0)) {
                    int cd = inst.getCoolDown(0);
                    if (cd > 0) {
                        // The new cooldown is clamped at 0, so a large reduction never makes it
                        // negative.
                        inst.setCoolDown(Math.max(0, cd - extraDec), 0);
                        inst.markDirty();
                    }
                }
            }
        }

    }

    /**
     * Re-adds the effect only when it is missing, has a different amplifier, or has less than half
     * its duration left. For example, with a duration of 100, it is renewed once fewer than 50
     * ticks remain. The effect is added with no particles and no icon.
     */
    private static void addOrRefreshEffectIfLow(LivingEntity entity, Holder<MobEffect> effect, int duration, int amplifier) {
        MobEffectInstance current = entity.getEffect(effect);
        if (current == null || current.getAmplifier() != amplifier || current.getDuration() < duration / 2) {
            entity.addEffect(new MobEffectInstance(effect, duration, amplifier, false, false, false));
        }

    }

    /**
     * Casts a ray from the eyes along the look direction for the given range. The search box is
     * the shooter's box swept along that ray and grown by 1 block, and the first living entity
     * other than the shooter is returned, or null if there is none.
     */
    private static LivingEntity getAimedTarget(LivingEntity shooter, double range) {
        Vec3 eye = shooter.getEyePosition();
        Vec3 look = shooter.getLookAngle();
        Vec3 end = eye.add(look.scale(range));
        AABB box = shooter.getBoundingBox().expandTowards(look.scale(range)).inflate((double)1.0F);
        EntityHitResult result = ProjectileUtil.getEntityHitResult(shooter.level(), shooter, eye, end, box, (e) -> e instanceof LivingEntity && e.isAlive() && e != shooter);
        return result != null && result.getEntity() instanceof LivingEntity le ? le : null;
    }

    /**
     * Clips against block collision shapes and ignores fluids; when nothing is hit, it returns the
     * point at full range.
     */
    private static Vec3 getAimedPoint(LivingEntity shooter, double range) {
        Vec3 eye = shooter.getEyePosition();
        Vec3 look = shooter.getLookAngle();
        Vec3 end = eye.add(look.scale(range));
        HitResult hit = shooter.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, (Entity)shooter));
        return hit != null && hit.getType() != HitResult.Type.MISS ? hit.getLocation() : end;
    }

    /**
     * Fires four bolts at the target's eyes, starting from points offset around the shooter's
     * eyes: one to each side, one above and one below. It fires nothing when the two eye positions
     * are less than 0.01 blocks apart.
     */
    private static void shootAutoVolley(ServerLevel level, ManasSkillInstance instance, LivingEntity shooter, LivingEntity target, int mode) {
        Vec3 base = shooter.getEyePosition();
        Vec3 to = target.getEyePosition().subtract(base);
        if (to.lengthSqr() < 1.0E-4) {
            return;
        }

        Vec3 normal = to.normalize();
        // Rotates the flat direction a quarter turn about the vertical axis; for example, a normal
        // of (1,0,0) gives a side of (0,0,1). When aiming straight up or down this is near zero,
        // so the x axis is used instead.
        Vec3 side = new Vec3(-normal.z, (double)0.0F, normal.x);
        if (side.lengthSqr() < 1.0E-4) {
            side = new Vec3((double)1.0F, (double)0.0F, (double)0.0F);
        }

        side = side.normalize();
        Vec3 up = new Vec3((double)0.0F, (double)1.0F, (double)0.0F);
        Vec3[] offsets = new Vec3[]{side.scale(0.75).add(up.scale(0.15)), side.scale(-0.75).add(up.scale(0.15)), up.scale(0.65), up.scale(-0.25)};

        for(Vec3 offset : offsets) {
            Vec3 start = base.add(offset);
            shootFireBoltFromTo(level, instance, shooter, start, target.getEyePosition(), CONFIG.autoProjectileSpeed.get().floatValue(), CONFIG.autoHitDamage.get().floatValue(), mode);
        }

    }

    private static void shootFireBoltAtTarget(ServerLevel level, ManasSkillInstance instance, LivingEntity shooter, LivingEntity target, float speed, float damage, int mode) {
        shootFireBoltFromTo(level, instance, shooter, shooter.getEyePosition(), target.getEyePosition(), speed, damage, mode);
    }

    private static void shootFireBoltAtPoint(ServerLevel level, ManasSkillInstance instance, LivingEntity shooter, Vec3 point, float speed, float damage, int mode) {
        shootFireBoltFromTo(level, instance, shooter, shooter.getEyePosition(), point, speed, damage, mode);
    }

    /**
     * Each bolt has no gravity, and its secondary damage is the damage times the configured
     * multiplier. If start and end are less than 0.01 blocks apart, shoot is skipped and the bolt
     * is added without being launched.
     */
    private static void shootFireBoltFromTo(ServerLevel level, ManasSkillInstance instance, LivingEntity shooter, Vec3 start, Vec3 end, float speed, float damage, int mode) {
        FireBoltProjectile bolt = new FireBoltProjectile(level, shooter);
        bolt.setDamage(damage);
        bolt.setSecondaryDamage(damage * CONFIG.projectileSecondaryDamageMultiplier.get().floatValue());
        bolt.setBurnTicks(CONFIG.projectileBurnTicks.get());
        bolt.setNoGravity(true);
        bolt.setSkill(shooter, instance, (Skill)instance.getSkill(), mode);
        bolt.setPos(start.x, start.y, start.z);
        Vec3 to = end.subtract(start);
        if (to.lengthSqr() > 1.0E-4) {
            Vec3 direction = to.normalize();
            bolt.shoot(direction.x, direction.y, direction.z, speed, 0.0F);
        }

        level.addFreshEntity(bolt);
    }

    /**
     * Picks the interval by whole seconds held: 0 to 1 s uses stage 0, 2 to 3 s stage 1, and so on
     * up to 10 s and beyond for stage 5. For example, 130 ticks is 6 s, which uses stage 3. Final
     * mode replaces all stages with its own interval.
     */
    private static int fireIntervalFromHeldTicks(int heldTicks, boolean inFinal) {
        if (inFinal) {
            return CONFIG.continuousFireFinalInterval.get();
        } else {
            int seconds = heldTicks / 20;
            if (seconds < 2) {
                return CONFIG.continuousFireIntervalStage0.get();
            } else if (seconds < 4) {
                return CONFIG.continuousFireIntervalStage1.get();
            } else if (seconds < 6) {
                return CONFIG.continuousFireIntervalStage2.get();
            } else if (seconds < 8) {
                return CONFIG.continuousFireIntervalStage3.get();
            } else {
                return seconds < 10 ? CONFIG.continuousFireIntervalStage4.get() : CONFIG.continuousFireIntervalStage5.get();
            }
        }
    }

    /**
     * Adds each modifier only if it is absent and removes it only if present, and skips any
     * attribute the entity lacks. ADD_MULTIPLIED_TOTAL scales the final value by 1 plus the
     * configured amount.
     */
    private static void applyZeroBuffs(LivingEntity entity, boolean enable) {
        AttributeInstance movementSpeed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance attackSpeed = entity.getAttribute(Attributes.ATTACK_SPEED);
        if (movementSpeed != null) {
            AttributeModifier existing = movementSpeed.getModifier(ZERO_MOVESPEED_ID);
            if (enable) {
                if (existing == null) {
                    movementSpeed.addOrUpdateTransientModifier(new AttributeModifier(ZERO_MOVESPEED_ID, CONFIG.zeroMoveSpeedMultiplier.get(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
            } else if (existing != null) {
                movementSpeed.removeModifier(ZERO_MOVESPEED_ID);
            }
        }

        if (attackSpeed != null) {
            AttributeModifier existing = attackSpeed.getModifier(ZERO_ATTACKSPEED_ID);
            if (enable) {
                if (existing == null) {
                    attackSpeed.addOrUpdateTransientModifier(new AttributeModifier(ZERO_ATTACKSPEED_ID, CONFIG.zeroAttackSpeedMultiplier.get(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
            } else if (existing != null) {
                attackSpeed.removeModifier(ZERO_ATTACKSPEED_ID);
            }
        }

    }

    /**
     * Uses the same add-if-absent, remove-if-present pattern on six attributes: speed and attack
     * damage scale the total, while armor, toughness and knockback resistance add a flat value.
     * The effects are refreshed only when enabling with doRefreshEffects set.
     */
    private static void applyFinalBuffs(LivingEntity entity, boolean enable, boolean doRefreshEffects) {
        AttributeInstance movementSpeed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance attackSpeed = entity.getAttribute(Attributes.ATTACK_SPEED);
        AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
        AttributeInstance toughness = entity.getAttribute(Attributes.ARMOR_TOUGHNESS);
        AttributeInstance attackDamage = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance knockbackResistance = entity.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (movementSpeed != null) {
            AttributeModifier existing = movementSpeed.getModifier(FINAL_MOVESPEED_ID);
            if (enable) {
                if (existing == null) {
                    movementSpeed.addOrUpdateTransientModifier(new AttributeModifier(FINAL_MOVESPEED_ID, CONFIG.finalMoveSpeedMultiplier.get(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
            } else if (existing != null) {
                movementSpeed.removeModifier(FINAL_MOVESPEED_ID);
            }
        }

        if (attackSpeed != null) {
            AttributeModifier existing = attackSpeed.getModifier(FINAL_ATTACKSPEED_ID);
            if (enable) {
                if (existing == null) {
                    attackSpeed.addOrUpdateTransientModifier(new AttributeModifier(FINAL_ATTACKSPEED_ID, CONFIG.finalAttackSpeedMultiplier.get(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
            } else if (existing != null) {
                attackSpeed.removeModifier(FINAL_ATTACKSPEED_ID);
            }
        }

        if (armor != null) {
            AttributeModifier existing = armor.getModifier(FINAL_ARMOR_ID);
            if (enable) {
                if (existing == null) {
                    armor.addOrUpdateTransientModifier(new AttributeModifier(FINAL_ARMOR_ID, CONFIG.finalArmorBonus.get(), AttributeModifier.Operation.ADD_VALUE));
                }
            } else if (existing != null) {
                armor.removeModifier(FINAL_ARMOR_ID);
            }
        }

        if (toughness != null) {
            AttributeModifier existing = toughness.getModifier(FINAL_TOUGH_ID);
            if (enable) {
                if (existing == null) {
                    toughness.addOrUpdateTransientModifier(new AttributeModifier(FINAL_TOUGH_ID, CONFIG.finalToughnessBonus.get(), AttributeModifier.Operation.ADD_VALUE));
                }
            } else if (existing != null) {
                toughness.removeModifier(FINAL_TOUGH_ID);
            }
        }

        if (attackDamage != null) {
            AttributeModifier existing = attackDamage.getModifier(FINAL_ATK_ID);
            if (enable) {
                if (existing == null) {
                    attackDamage.addOrUpdateTransientModifier(new AttributeModifier(FINAL_ATK_ID, CONFIG.finalAttackMultiplier.get(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
            } else if (existing != null) {
                attackDamage.removeModifier(FINAL_ATK_ID);
            }
        }

        if (knockbackResistance != null) {
            AttributeModifier existing = knockbackResistance.getModifier(FINAL_KB_ID);
            if (enable) {
                if (existing == null) {
                    knockbackResistance.addOrUpdateTransientModifier(new AttributeModifier(FINAL_KB_ID, CONFIG.finalKnockbackResistanceBonus.get(), AttributeModifier.Operation.ADD_VALUE));
                }
            } else if (existing != null) {
                knockbackResistance.removeModifier(FINAL_KB_ID);
            }
        }

        if (enable && doRefreshEffects) {
            // Amplifiers 1, 3, 2 and 0 give effect levels II, IV, III and I.
            addOrRefreshEffectIfLow(entity, MobEffects.DAMAGE_RESISTANCE, CONFIG.finalShortBuffDurationTicks.get(), 1);
            addOrRefreshEffectIfLow(entity, MobEffects.DIG_SPEED, CONFIG.finalShortBuffDurationTicks.get(), 3);
            addOrRefreshEffectIfLow(entity, MobEffects.JUMP, CONFIG.finalShortBuffDurationTicks.get(), 2);
            addOrRefreshEffectIfLow(entity, MobEffects.NIGHT_VISION, CONFIG.finalNightVisionDurationTicks.get(), 0);
        }

    }

    /**
     * Advances FxTick and the orbit angle, then spawns particles for each active state. The angle
     * grows by 0.12 radians per tick and wraps at 2π, so one full turn takes about 52 ticks.
     */
    private static void tickFx(ServerLevel level, LivingEntity owner, CompoundTag root) {
        int tick = root.getInt("FxTick") + 1;
        root.putInt("FxTick", tick);
        float rotation = root.getFloat("FxRot") + 0.12F;
        if (rotation > ((float)Math.PI * 2F)) {
            rotation -= ((float)Math.PI * 2F);
        }

        root.putFloat("FxRot", rotation);
        int stacks = root.getInt("CalcStacks");
        if (stacks > 0 && tick % 4 == 0) {
            // The radius grows by 0.02 per stack, counting at most 25 stacks: 1 stack gives 0.62,
            // and 25 or more give 1.1.
            double radius = 0.6 + 0.02 * (double)Math.min(stacks, 25);
            spawnOrbit(level, owner, rotation, radius, ParticleTypes.END_ROD);
            // The three particle kinds sit 120 degrees apart on the same ring.
            spawnOrbit(level, owner, rotation + ((float)Math.PI * 2F / 3F), radius, ParticleTypes.ELECTRIC_SPARK);
            spawnOrbit(level, owner, rotation + ((float)Math.PI * 4F / 3F), radius, ParticleTypes.ENCHANT);
        }

        if (root.getInt("AutoTicks") > 0 && tick % 10 == 0) {
            level.sendParticles(ParticleTypes.LAVA, owner.getX(), owner.getY() + (double)owner.getBbHeight() * 0.65, owner.getZ(), 1, 0.15, 0.1, 0.15, (double)0.0F);
        }

        if (root.getInt("FireHeldTicks") > 0 && tick % 2 == 0) {
            double radius = 1.35;
            // The flame ring turns 1.8 times as fast as the stack ring, at a fixed radius of 1.35.
            spawnOrbit(level, owner, rotation * 1.8F, radius, ParticleTypes.FLAME);
            spawnOrbit(level, owner, rotation * 1.8F + ((float)Math.PI * 2F / 3F), radius, ParticleTypes.FLAME);
            spawnOrbit(level, owner, rotation * 1.8F + ((float)Math.PI * 4F / 3F), radius, ParticleTypes.FLAME);
        }

        // Clearing this every tick makes FireHeldTicks work as a flag meaning the key was held
        // since the last tick.
        root.putInt("FireHeldTicks", 0);

        if (root.getInt("LockTicks") > 0 && root.hasUUID("LockUUID")) {
            LivingEntity locked = resolveLockedTarget(owner, root);
            if (locked != null && locked.isAlive() && tick % 2 == 0) {
                level.sendParticles(ParticleTypes.GLOW, locked.getX(), locked.getY() + (double)locked.getBbHeight() * 0.6, locked.getZ(), 2, 0.25, 0.25, 0.25, (double)0.0F);
                level.sendParticles(ParticleTypes.END_ROD, locked.getX(), locked.getY() + (double)locked.getBbHeight() * 0.15, locked.getZ(), 1, 0.18, 0.25, 0.18, (double)0.0F);
            }
        }

        if (root.getInt("ScanTicks") > 0 && root.hasUUID("ScanUUID") && tick % 6 == 0) {
            LivingEntity scan = resolveScanTarget(owner, root);
            if (scan != null && scan.isAlive()) {
                level.sendParticles(ParticleTypes.WAX_ON, scan.getX(), scan.getY() + (double)scan.getBbHeight() * 0.8, scan.getZ(), 2, 0.2, 0.35, 0.2, (double)0.0F);
                level.sendParticles(ParticleTypes.ENCHANT, scan.getX(), scan.getY() + (double)scan.getBbHeight() * 0.45, scan.getZ(), 2, 0.25, 0.35, 0.25, (double)0.0F);
            }
        }

        if (root.getInt("FinalTicks") > 0 && tick % 2 == 0) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, owner.getX(), owner.getY() + (double)owner.getBbHeight() * 0.7, owner.getZ(), 4, 0.25, 0.2, 0.25, (double)0.0F);
            level.sendParticles(ParticleTypes.ENCHANT, owner.getX(), owner.getY() + (double)owner.getBbHeight() * 0.6, owner.getZ(), 3, 0.25, 0.2, 0.25, (double)0.0F);
        }

    }

    /**
     * Places one particle on a horizontal circle at 65% of the owner's height, with no spread and
     * no speed.
     */
    private static void spawnOrbit(ServerLevel level, LivingEntity owner, float angle, double radius, ParticleOptions particle) {
        double offsetX = Math.cos((double)angle) * radius;
        double offsetZ = Math.sin((double)angle) * radius;
        double y = owner.getY() + (double)owner.getBbHeight() * 0.65;
        level.sendParticles(particle, owner.getX() + offsetX, y, owner.getZ() + offsetZ, 1, (double)0.0F, (double)0.0F, (double)0.0F, (double)0.0F);
    }
}
