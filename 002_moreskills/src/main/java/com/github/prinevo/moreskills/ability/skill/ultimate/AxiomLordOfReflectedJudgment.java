/*
 * Implements a four-mode ultimate skill whose Forge event handlers and button callbacks share one
 * store of recorded combat events. While the skill is toggled, static handlers reflect melee
 * attacks and projectiles, cut incoming damage, and pass damage, heal and kill entries to record,
 * which appends them to a capped list in the skill instance tag. Ripple Script and Mirrorfield
 * write short-lived markers into other entities' persistent data, holding the owner's UUID and an
 * end tick, so later damage, heal and death events on those entities also add entries for that
 * owner. Truth consumes the newest entries to heal the caster and damage everything nearby, and
 * Planetfall is a separate area strike. Damage the skill deals carries axiom_* message ids, which
 * the attack, hurt and damage handlers check so the skill does not react to its own hits.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.EntityDamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Axiom: Lord of Reflected Judgment (Ultimate)
 *
 * 4 Modes:
 *  1) Ripple Script     (choose a target; bind them for causality)
 *  2) Mirrorfield       (near: deflect + harvest memory)
 *  3) Truth             (replay stored causality -> heal + burst damage)
 *  4) Planetfall (Big)  (radius execution storm + knockback + debuffs + EPIC VFX/SFX)
 */
@Mod.EventBusSubscriber(modid = "tensuramoreskills", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class AxiomLordOfReflectedJudgment extends Skill {
    /**
     * Registry key that getOwnerInstance uses to find this skill in a player's storage, so the
     * static event handlers can reach the instance without holding a reference to it.
     */
    private static final ResourceLocation SKILL_ID = new ResourceLocation("tensuramoreskills", "axiom_lord_of_reflected_judgment");

    // --- Modes ---
    private static final int MODE_RIPPLE_SCRIPT = 1;
    /**
     * Mode numbers run 1 to 4 with no gap, which nextMode relies on when it steps by one and wraps
     * at MODE_RIPPLE_SCRIPT and MODE_PLANETFALL.
     */
    private static final int MODE_MIRRORFIELD = 2;
    private static final int MODE_TRUTH = 3;
    private static final int MODE_PLANETFALL = 4;

    // --- Persistent keys ---
    private static final String PD_SCRIPT = "tms_cyrene_script";
    /**
     * Keys on the persistent data of marked entities, not of the caster; each holds one compound,
     * so a new mark replaces the old one whoever placed it.
     */
    private static final String PD_MIRRORFIELD = "tms_cyrene_mirrorfield";

    // script sub-keys
    private static final String S_OWNER = "o";
    /**
     * Both marker compounds use the same short sub-keys; they never clash because they sit inside
     * different parent compounds.
     */
    private static final String S_END = "e";
    private static final String S_TARGET = "t";

    // mirrorfield sub-keys
    private static final String M_OWNER = "o";
    private static final String M_END = "e";

    // --- Saved memory tag (on skill instance) ---
    private static final String TAG_DATA = "tms_cyrene";
    /**
     * The memory list lives at tag[TAG_DATA][TAG_MEMORIES] on the skill instance, so it is stored
     * per player with the skill.
     */
    private static final String TAG_MEMORIES = "mem";

    // counter (deflect) anti-spam (on skill instance tag, since this can be player-centric)
    private static final String TAG_COUNTER_CD_END = "ctrCdEnd";

    // Planetfall stored timing (on caster persistent data)
    private static final String TAG_PLANETFALL_END = "pfEnd";

    // memory entry keys
    private static final String E_KIND = "k";   // 1=dmg, 2=heal, 3=kill
    /**
     * Entry fields; replayTruth reads only kind and amount, while time, target and source are
     * written by record for each entry.
     */
    private static final String E_TIME = "tm";
    private static final String E_TARGET = "t";
    private static final String E_SOURCE = "s";
    private static final String E_AMOUNT = "a";

    /**
     * Entry kinds: replayTruth adds K_DMG and K_KILL amounts to the damage pool and K_HEAL amounts
     * to the heal pool.
     */
    private static final int K_DMG = 1;
    private static final int K_HEAL = 2;
    private static final int K_KILL = 3;

    // --- Tuning ---
    private static final int MAX_MEM = 160;
    /**
     * Memory list caps; record drops the oldest entries past the cap, and because the cap follows
     * the current mastery state, a 300-entry list shrinks to 160 on the next record if mastery is
     * no longer reported.
     */
    private static final int MAX_MEM_MASTERED = 300;
    /**
     * Reach in blocks for getLookedAtLiving when choosing the Ripple Script target.
     */
    private static final double SCRIPT_RANGE = 35.0;
    /**
     * Half-width in blocks added on each side of the owner's bounding box when refreshMirrorfield
     * gathers targets, so the area is a box, not a sphere.
     */
    private static final double MIRROR_RADIUS = 26.0;

    /**
     * Fraction removed from incoming damage in onLivingHurt: 10 damage becomes 10 * (1 - 0.40) =
     * 6.
     */
    private static final float PASSIVE_DR = 0.40f;

    /**
     * Counter cooldown in world ticks, stored as an absolute end tick in the instance tag; with 5,
     * a counter at tick 1000 sets the end to 1005, so attacks at ticks 1001 to 1004 are not
     * countered and one at 1005 is.
     */
    private static final long COUNTER_CD_TICKS = 5;           // short, OP
    private static final long COUNTER_CD_TICKS_MASTERED = 3;  // even shorter

    /**
     * Multipliers on the incoming attack amount for the reflected hit; a 12 damage attack returns
     * 30, or 36 when mastered.
     */
    private static final float COUNTER_MULT = 2.5f;
    private static final float COUNTER_MULT_MASTERED = 3.0f;

    /**
     * Amplifier and duration in ticks of the two self effects Planetfall applies; the duration
     * also sets the stored pfEnd tick.
     */
    private static final int PLANETFALL_AMP = 100;
    private static final int PLANETFALL_BUFF_TICKS = 200;

    // Tuned Planetfall (radius + damage)
    private static final double PLANETFALL_DAMAGE_RADIUS = 60.0;
    /**
     * Half-width of the Planetfall target box and the divisor of its distance falloff.
     */
    private static final double PLANETFALL_DAMAGE_RADIUS_MASTERED = 85.0;

    // Base damage + HP % scaling. Also clamps max so it never becomes "inf".
    private static final float PLANETFALL_BASE_DAMAGE = 420.0f;
    /**
     * Flat part of Planetfall damage before the target's max-health share and the falloff are
     * applied.
     */
    private static final float PLANETFALL_BASE_DAMAGE_MASTERED = 720.0f;

    /**
     * Share of the target's max health added to the base; a 20 max-health target adds 20 * 0.45 =
     * 9, for 429 before falloff.
     */
    private static final float PLANETFALL_HP_PCT = 0.45f;
    private static final float PLANETFALL_HP_PCT_MASTERED = 0.65f;

    /**
     * Upper clamp on each Planetfall hit; the lower clamp is a fixed 40 inside planetfall.
     */
    private static final float PLANETFALL_MAX_DAMAGE = 1800.0f;
    private static final float PLANETFALL_MAX_DAMAGE_MASTERED = 3200.0f;

    public AxiomLordOfReflectedJudgment() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("tensuramoreskills", "textures/skill/ultimate/axiom.png");
    }

    @Override
    public int getMaxMastery() {
        return 4500;
    }

    @Override
    public double getObtainingEpCost() {
        return 1000000D;
    }

    /**
     * Obtaining depends only on whether the player's Reflector unique skill instance reports
     * mastery; newEP is ignored, and a player without Reflector gets false from the empty
     * Optional.
     */
    @Override
    public boolean meetEPRequirement(Player entity, double newEP) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        return storage.getSkill(UniqueSkills.REFLECTOR.get()).map(inst -> inst.isMastered(entity)).orElse(false);
    }

    @Override
    public @Nullable MutableComponent getName() {
        return Component.m_237115_("tensuramoreskills.skill.axiom_lord_of_reflected_judgment")
                .m_130944_(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD);
    }

    @Override
    public Component getSkillDescription() {
        return Component.m_237115_("tensuramoreskills.skill.axiom_lord_of_reflected_judgment.description");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int modes() {
        return 4;
    }

    @Override
    public Component getModeName(int mode) {
        return Component.m_237115_("tensuramoreskills.skill.mode.axiom_lord_of_reflected_judgment." + mode);
    }

    /**
     * Cycles through the four modes with wrap-around: forward from 4 gives 1, reverse from 1 gives
     * 4, and any other mode moves by one step.
     */
    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        if (reverse) return instance.getMode() == MODE_RIPPLE_SCRIPT ? MODE_PLANETFALL : instance.getMode() - 1;
        return instance.getMode() == MODE_PLANETFALL ? MODE_RIPPLE_SCRIPT : instance.getMode() + 1;
    }

    /**
     * Cost checked by SkillHelper.outOfMagicule in onPressed and onHeld; any mode number outside 1
     * to 4 falls back to 60000.
     */
    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return switch (instance.getMode()) {
            case MODE_RIPPLE_SCRIPT -> 90000.0D;
            case MODE_MIRRORFIELD -> 70000.0D;
            case MODE_TRUTH -> 1000000.0D;
            case MODE_PLANETFALL -> 7500000.0D; // extremely expensive
            default -> 60000.0D;
        };
    }

    /**
     * Sends the same toggle_on message as onToggleOn when the skill is learned, only to server
     * players.
     */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity, UnlockSkillEvent event) {
        if (entity instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237115_("tensuramoreskills.skill.axiom.toggle_on"), true);
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237115_("tensuramoreskills.skill.axiom.toggle_on"), true);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237115_("tensuramoreskills.skill.axiom.toggle_off"), true);
        }
    }

    /**
     * Handles a press for Ripple Script, Truth and Planetfall; Mirrorfield does nothing here,
     * since its work runs in onHeld. The magicule check runs before the mode is looked at, so it
     * also applies to a Mirrorfield press.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer caster)) return;
        if (!(caster.f_19853_ instanceof ServerLevel level)) return;
        if (SkillHelper.outOfMagicule(caster, instance)) return;

        // Ripple Script needs a living entity under the crosshair within SCRIPT_RANGE; without
        // one, the caster gets a message and no cooldown is set.
        if (instance.getMode() == MODE_RIPPLE_SCRIPT) {
            LivingEntity target = getLookedAtLiving(caster, SCRIPT_RANGE);
            if (target == null) {
                caster.m_5661_(Component.m_237115_("tensuramoreskills.skill.axiom.no_target"), true);
                return;
            }
            // The mark lasts 360 ticks, or 600 when mastered, counted from the current game time.
            markScript(level, caster, target, instance.isMastered(caster) ? 600 : 360);
            caster.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0f, 1.15f);
            instance.setCoolDown(6);
            return;
        }

        // Truth passes false for fromInversion, so its burst uses the axiom_truth damage name and
        // a 1.0 multiplier.
        if (instance.getMode() == MODE_TRUTH) {
            replayTruth(level, caster, instance, false);
            caster.m_6330_(SoundEvents.f_12521_, SoundSource.PLAYERS, 1.0f, 0.85f);
            instance.setCoolDown(35);
            return;
        }

        // Planetfall cooldown is 180, or 140 when mastered; cooldowns here use the instance's own
        // units.
        if (instance.getMode() == MODE_PLANETFALL) {
            planetfall(level, caster, instance);
            caster.m_6330_(SoundEvents.f_11894_, SoundSource.PLAYERS, 1.0f, 0.75f);
            caster.m_6330_(SoundEvents.f_12563_, SoundSource.PLAYERS, 0.9f, 0.65f);
            instance.setCoolDown(instance.isMastered(caster) ? 140 : 180);
        }
    }

    /**
     * Only Mirrorfield does work while held; other modes return true without doing anything, and
     * non-server callers return false.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (!(entity instanceof ServerPlayer caster)) return false;
        if (!(caster.f_19853_ instanceof ServerLevel level)) return false;

        if (instance.getMode() != MODE_MIRRORFIELD) return true;

        // The magicule check and refresh run once every 20 held ticks; returning false when the
        // check fails ends the hold, so the field stops being refreshed and its markers lapse on
        // their own.
        if (heldTicks % 20 == 0) {
            if (SkillHelper.outOfMagicule(caster, instance)) return false;

            // Maintain mirrorfield + harvesting on enemies near caster
            refreshMirrorfield(level, caster, instance);

            // tiny feedback (not spammy)
            caster.f_19853_.m_5594_(null, caster.m_20183_(), SoundEvents.f_11737_, SoundSource.PLAYERS, 0.8f, 1.4f);
        }
        return true;
    }

    // ---------------------------------------------------------------------
    // DEFLECTING (Counter) - OP
    // ---------------------------------------------------------------------
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBeingAttacked(LivingAttackEvent event) {
        // Counters an incoming attack on a toggled owner by dealing a multiple of it back to the
        // resolved attacker and cancelling the event, so the owner takes nothing. It is skipped
        // while the skill is on its normal cooldown and also limited by its own short counter
        // cooldown in the instance tag.
        LivingEntity victim = event.getEntity();
        if (!(victim.f_19853_ instanceof ServerLevel level)) return;

        if (!(victim instanceof ServerPlayer spVictim)) return;
        ManasSkillInstance inst = getOwnerInstance(spVictim);
        if (inst == null || !inst.isToggled()) return;
        if (inst.onCoolDown()) return;

        DamageSource src = event.getSource();
        // prevent loops
        String msg = src.m_19385_();
        // Skipping the skill's own damage names keeps counters from chaining, for example two
        // owners reflecting each other's counter hits back and forth.
        if ("axiom_mirrorfield".equals(msg) || "axiom_truth".equals(msg) || "axiom_inversion".equals(msg)
                || "axiom_counter".equals(msg) || "axiom_planetfall".equals(msg)) return;

        // An attack with no causing or direct entity is left alone; a live attacker found later
        // through resolveAttacker is still required.
        Entity srcEnt = src.m_7639_();
        if (srcEnt == null) srcEnt = src.m_7640_();
        if (srcEnt == null) return;
        if (src.m_19378_()) return;

        // resolveAttacker may return the last hurt-by mob rather than the entity in the damage
        // source, so the counter can land on an attacker other than the one that struck.
        LivingEntity attacker = resolveAttacker(src, spVictim);
        if (attacker == null || !attacker.m_6084_() || attacker == spVictim) return;

        // Anti-spam cooldown
        long now = level.m_46467_();
        // The cooldown end is written before the counter hit is applied, so any attack handled
        // during that hit sees the new end tick and is not countered again.
        CompoundTag tag = inst.getOrCreateTag();
        long cdEnd = tag.m_128454_(TAG_COUNTER_CD_END);
        if (cdEnd > now) return;

        long cd = inst.isMastered(spVictim) ? COUNTER_CD_TICKS_MASTERED : COUNTER_CD_TICKS;
        tag.m_128356_(TAG_COUNTER_CD_END, now + cd);
        inst.markDirty();

        float mult = inst.isMastered(spVictim) ? COUNTER_MULT_MASTERED : COUNTER_MULT;
        float reflect = event.getAmount() * mult;
        // Caps the reflected amount so that a very large attack gives a bounded float.
        if (reflect > 2_000_000_000f) reflect = 2_000_000_000f;

        // reflect onto attacker
        attacker.f_19802_ = 0;
        // Built with the axiom_counter name so the target's own handlers skip it if it also owns
        // this skill.
        DamageSource counter = new EntityDamageSource("axiom_counter", spVictim).m_19380_();
        attacker.m_6469_(counter, reflect);

        // Cancelling the attack event means the owner receives no damage from this hit at all, not
        // a reduced amount.
        event.setCanceled(true);

        // FX: deflect ring
        level.m_8767_(ParticleTypes.f_235902_, spVictim.m_20185_(), spVictim.m_20186_() + spVictim.m_20206_() * 0.65, spVictim.m_20189_(),
                1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123810_, attacker.m_20185_(), attacker.m_20186_() + attacker.m_20206_() * 0.6, attacker.m_20189_(),
                28, 0.55, 0.4, 0.55, 0.05);
        spVictim.m_6330_(SoundEvents.f_11668_, SoundSource.PLAYERS, 0.8f, 1.65f);
    }

    /**
     * Turns a projectile that hits a toggled owner back on itself and makes the owner its new
     * owner, sharing the counter cooldown and cooldown key with onBeingAttacked. Block hits and
     * hits on non-players pass through untouched.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        if (!(projectile.f_19853_ instanceof ServerLevel level)) return;

        // Only handle entity hits
        if (!(event.getRayTraceResult() instanceof EntityHitResult ehr)) return;
        Entity hitEntity = ehr.m_82443_();
        if (!(hitEntity instanceof ServerPlayer spVictim)) return;

        ManasSkillInstance inst = getOwnerInstance(spVictim);
        if (inst == null || !inst.isToggled()) return;
        if (inst.onCoolDown()) return;

        long now = level.m_46467_();
        CompoundTag tag = inst.getOrCreateTag();
        long cdEnd = tag.m_128454_(TAG_COUNTER_CD_END);
        if (cdEnd > now) return;

        long cd = inst.isMastered(spVictim) ? COUNTER_CD_TICKS_MASTERED : COUNTER_CD_TICKS;
        tag.m_128356_(TAG_COUNTER_CD_END, now + cd);
        inst.markDirty();

        // "Reflect the arrow": reverse its velocity and make the victim its new owner
        Vec3 v = projectile.m_20184_();
        // A moving projectile is sent back along its reversed direction at speed 2; one whose
        // velocity is nearly zero is sent along the owner's look vector at speed 2 instead,
        // avoiding normalizing a zero vector.
        Vec3 rev = (v.m_82556_() < 1.0e-7) ? spVictim.m_20154_().m_82490_(2.0) : v.m_82541_().m_82490_(2.0).m_82548_();
        projectile.m_20256_(rev);
        projectile.m_5602_(spVictim);

        // If it's an arrow, boost its damage (more when mastered)
        if (projectile instanceof AbstractArrow arrow) {
            double dmg = arrow.m_36789_();
            arrow.m_36781_(dmg * (inst.isMastered(spVictim) ? 3.0 : 2.5));
        }

        // Cancelling the impact keeps the projectile from hitting the owner, so it continues with
        // the new velocity.
        event.setCanceled(true);

        level.m_8767_(ParticleTypes.f_235902_, spVictim.m_20185_(), spVictim.m_20186_() + spVictim.m_20206_() * 0.65, spVictim.m_20189_(),
                1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123810_, projectile.m_20185_(), projectile.m_20186_() + 0.2, projectile.m_20189_(),
                22, 0.25, 0.25, 0.25, 0.06);
        spVictim.m_6330_(SoundEvents.f_11668_, SoundSource.PLAYERS, 0.8f, 1.65f);
    }

    // ---------------------------------------------------------------------
    // DAMAGE REDUCTION (while toggled)
    // ---------------------------------------------------------------------
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        // Removes PASSIVE_DR of every non-positive-checked hit on a toggled owner at highest
        // priority, before lower-priority handlers see the amount; the skill's own damage names
        // are left at full value.
        LivingEntity victim = event.getEntity();
        if (!(victim.f_19853_ instanceof ServerLevel level)) return;
        if (!(victim instanceof ServerPlayer spVictim)) return;
        if (event.getAmount() <= 0) return;

        ManasSkillInstance inst = getOwnerInstance(spVictim);
        if (inst == null || !inst.isToggled()) return;

        DamageSource src = event.getSource();
        String msg = src.m_19385_();
        if ("axiom_mirrorfield".equals(msg) || "axiom_truth".equals(msg) || "axiom_inversion".equals(msg)
                || "axiom_counter".equals(msg) || "axiom_planetfall".equals(msg)) return;

        float raw = event.getAmount();
        event.setAmount(raw * (1.0f - PASSIVE_DR));
    }

    // ---------------------------------------------------------------------
    // MEMORY HARVESTING
    // ---------------------------------------------------------------------
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        // Records damage entries from four independent paths for the same event: damage taken by a
        // toggled owner, damage dealt by a toggled owner, damage on a Mirrorfield-marked entity,
        // and damage on a Ripple Script target. One hit can add several entries, for example a
        // toggled owner hitting their own scripted target records both a dealt entry and a script
        // entry. LOWEST priority lets it record the amount after higher-priority handlers,
        // including the damage reduction, have changed it.
        LivingEntity victim = event.getEntity();
        if (!(victim.f_19853_ instanceof ServerLevel level)) return;
        if (event.getAmount() <= 0) return;

        DamageSource src = event.getSource();
        String msg = src.m_19385_();
        if ("axiom_mirrorfield".equals(msg) || "axiom_truth".equals(msg) || "axiom_inversion".equals(msg)
                || "axiom_counter".equals(msg) || "axiom_planetfall".equals(msg)) return;

        long now = level.m_46467_();

        // owner damage taken
        if (victim instanceof ServerPlayer spVictim) {
            ManasSkillInstance inst = getOwnerInstance(spVictim);
            if (inst != null && inst.isToggled()) {
                LivingEntity attacker = resolveAttacker(src, spVictim);
                // The source id falls back through getSrcUUID when no living attacker resolves,
                // ending at the victim's own id, so a K_DMG entry always has a source.
                UUID srcId = attacker != null ? attacker.m_20148_() : getSrcUUID(src, spVictim);
                record(inst, K_DMG, spVictim.m_20148_(), srcId, event.getAmount(), now, spVictim);
            }
        }

        // owner made damage
        Entity srcEnt = src.m_7639_();
        if (srcEnt instanceof ServerPlayer spAttacker) {
            ManasSkillInstance inst = getOwnerInstance(spAttacker);
            if (inst != null && inst.isToggled()) {
                record(inst, K_DMG, victim.m_20148_(), spAttacker.m_20148_(), event.getAmount(), now, spAttacker);
            }
        }

        // mirrorfield amplifies on enemy
        CompoundTag mirror = victim.getPersistentData().m_128469_(PD_MIRRORFIELD);
        // A marker counts only if its end tick is still in the future and the owner UUID is
        // present; a lapsed marker stays in the data but is ignored.
        boolean hasMirror = mirror.m_128441_(M_END) && mirror.m_128454_(M_END) > now && mirror.m_128403_(M_OWNER);
        if (hasMirror) {
            UUID ownerId = mirror.m_128342_(M_OWNER);
            // The owner is looked up among online players by UUID, so entries are only recorded
            // while the owner is online and alive.
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
            if (owner != null && owner.m_6084_()) {
                ManasSkillInstance inst = getOwnerInstance(owner);
                if (inst != null && inst.isToggled()) {
                    // Mirrorfield records a share of the damage, not the damage itself: 20 damage
                    // records 9, or 15 when mastered.
                    float bonus = event.getAmount() * (inst.isMastered(owner) ? 0.75f : 0.45f);
                    record(inst, K_DMG, victim.m_20148_(), ownerId, bonus, now, owner);
                }
            }
        }

        // script harvests damage taken by the scripted target
        CompoundTag script = victim.getPersistentData().m_128469_(PD_SCRIPT);
        boolean hasScript = script.m_128441_(S_END) && script.m_128454_(S_END) > now && script.m_128403_(S_OWNER) && script.m_128403_(S_TARGET);
        if (hasScript) {
            UUID ownerId = script.m_128342_(S_OWNER);
            UUID targetId = script.m_128342_(S_TARGET);

            // If the scripted target got hurt (by anyone)
            if (victim.m_20148_().equals(targetId)) {
                ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
                if (owner != null && owner.m_6084_()) {
                    ManasSkillInstance inst = getOwnerInstance(owner);
                    if (inst != null && inst.isToggled()) {
                        // The script share can exceed the damage taken: 20 damage records 19, or
                        // 25 when mastered.
                        float mult = inst.isMastered(owner) ? 1.25f : 0.95f;
                        record(inst, K_DMG, targetId, ownerId, event.getAmount() * mult, now, owner);
                    }
                }
            }
        }
    }

    /**
     * Records heals on a toggled owner at full amount and heals on Mirrorfield-marked entities as
     * a 35 percent share, or 60 percent when mastered; a 10 point heal on a marked entity records
     * 3.5 or 6.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHeal(LivingHealEvent event) {
        LivingEntity target = event.getEntity();
        if (!(target.f_19853_ instanceof ServerLevel level)) return;
        if (event.getAmount() <= 0) return;

        long now = level.m_46467_();

        // owner healed
        if (target instanceof ServerPlayer sp) {
            ManasSkillInstance inst = getOwnerInstance(sp);
            if (inst != null && inst.isToggled()) {
                record(inst, K_HEAL, target.m_20148_(), sp.m_20148_(), event.getAmount(), now, sp);
            }
        }

        // mirror field also stores heals
        CompoundTag mirror = target.getPersistentData().m_128469_(PD_MIRRORFIELD);
        boolean hasMirror = mirror.m_128441_(M_END) && mirror.m_128454_(M_END) > now && mirror.m_128403_(M_OWNER);
        if (hasMirror) {
            UUID ownerId = mirror.m_128342_(M_OWNER);
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
            if (owner != null && owner.m_6084_()) {
                ManasSkillInstance inst = getOwnerInstance(owner);
                if (inst != null && inst.isToggled()) {
                    float bonus = event.getAmount() * (inst.isMastered(owner) ? 0.60f : 0.35f);
                    record(inst, K_HEAL, target.m_20148_(), ownerId, bonus, now, owner);
                }
            }
        }
    }

    /**
     * Records a kill entry worth the dead entity's max health when a toggled owner is the causing
     * entity, and a 70 percent share, or the full value when mastered, for the owner of a live
     * Mirrorfield marker on the dead entity. Both can fire for one death when the killer is also
     * the marker owner.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.f_19853_ instanceof ServerLevel level)) return;

        Entity killerEnt = event.getSource().m_7639_();
        long now = level.m_46467_();

        if (killerEnt instanceof ServerPlayer killer) {
            ManasSkillInstance inst = getOwnerInstance(killer);
            if (inst != null && inst.isToggled()) {
                record(inst, K_KILL, dead.m_20148_(), killer.m_20148_(), dead.m_21233_(), now, killer);
            }
        }

        CompoundTag mirror = dead.getPersistentData().m_128469_(PD_MIRRORFIELD);
        boolean hasMirror = mirror.m_128441_(M_END) && mirror.m_128454_(M_END) > now && mirror.m_128403_(M_OWNER);
        if (hasMirror) {
            UUID ownerId = mirror.m_128342_(M_OWNER);
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
            if (owner != null && owner.m_6084_()) {
                ManasSkillInstance inst = getOwnerInstance(owner);
                if (inst != null && inst.isToggled()) {
                    float amt = dead.m_21233_() * (inst.isMastered(owner) ? 1.0f : 0.7f);
                    record(inst, K_KILL, dead.m_20148_(), ownerId, amt, now, owner);
                }
            }
        }
    }

    // Finds the living attacker: causing entity, direct entity, projectile owner, then last hurt-by mob
    private static LivingEntity resolveAttacker(DamageSource src, LivingEntity victim) {
        // Self is excluded at each step, so damage sourced from the victim falls through to the
        // next check.
        Entity e = src.m_7639_();
        if (e instanceof LivingEntity le && le != victim) return le;

        Entity d = src.m_7640_();
        if (d instanceof LivingEntity le2 && le2 != victim) return le2;

        if (d instanceof Projectile p) {
            Entity o = p.m_37282_();
            if (o instanceof LivingEntity le3 && le3 != victim) return le3;
        }

        // The last hurt-by mob must still be alive; a dead one returns null, which makes
        // onBeingAttacked skip the counter.
        LivingEntity lastMob = victim.m_21188_();
        if (lastMob != null && lastMob.m_6084_() && lastMob != victim) return lastMob;

        return null;
    }

    // ---------------------------------------------------------------------
    // PLANETFALL (BIG EPIC)
    // ---------------------------------------------------------------------
    private static void planetfall(ServerLevel level, ServerPlayer caster, ManasSkillInstance instance) {
        // Applies self effects, a central explosion and rings of explosions, then damages, debuffs
        // and launches every living, non-spectator entity other than the caster inside the target
        // box. The caster's persistent data gets the end tick of the self buffs.
        boolean mastered = instance.isMastered(caster);

        double r = mastered ? PLANETFALL_DAMAGE_RADIUS_MASTERED : PLANETFALL_DAMAGE_RADIUS;
        float base = mastered ? PLANETFALL_BASE_DAMAGE_MASTERED : PLANETFALL_BASE_DAMAGE;
        float hpPct = mastered ? PLANETFALL_HP_PCT_MASTERED : PLANETFALL_HP_PCT;
        float maxDmg = mastered ? PLANETFALL_MAX_DAMAGE_MASTERED : PLANETFALL_MAX_DAMAGE;

        long now = level.m_46467_();
        CompoundTag pd = caster.getPersistentData();
        pd.m_128356_(TAG_PLANETFALL_END, now + PLANETFALL_BUFF_TICKS);

        // Self buffs
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19617_, PLANETFALL_BUFF_TICKS, PLANETFALL_AMP, false, true));
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_, PLANETFALL_BUFF_TICKS, PLANETFALL_AMP, false, true));

        // EPIC VFX BURST
        level.m_8767_(ParticleTypes.f_123747_, caster.m_20185_(), caster.m_20186_() + caster.m_20206_() * 0.75, caster.m_20189_(),
                2, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123812_, caster.m_20185_(), caster.m_20186_() + 1.0, caster.m_20189_(),
                1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123810_, caster.m_20185_(), caster.m_20186_() + caster.m_20206_() * 0.45, caster.m_20189_(),
                mastered ? 260 : 190, 2.8, 1.4, 2.8, 0.09);

        double cx = caster.m_20185_();
        double cy = caster.m_20186_() + 0.2;
        double cz = caster.m_20189_();

        // Central blast, then rings of blasts
        level.m_46518_(null, cx, cy, cz, mastered ? 6.0f : 4.5f, false, Explosion.BlockInteraction.NONE);

        // Mastery adds a fifth ring at 54 and raises each ring from 10 to 12 explosion points
        // spaced evenly around the circle.
        double[] rings = mastered ? new double[]{10, 18, 28, 40, 54} : new double[]{10, 18, 28, 40};
        for (double ring : rings) {
            int points = mastered ? 12 : 10;
            for (int i = 0; i < points; i++) {
                double ang = (Math.PI * 2.0) * (i / (double) points);
                double x = cx + Math.cos(ang) * ring;
                double z = cz + Math.sin(ang) * ring;
                double y = caster.m_20186_() + 0.2;

                level.m_8767_(ParticleTypes.f_123813_, x, y + 0.6, z, 6, 0.9, 0.4, 0.9, 0.02);
                level.m_8767_(ParticleTypes.f_123810_, x, y + 0.6, z, mastered ? 30 : 22, 0.65, 0.45, 0.65, 0.06);

                // BlockInteraction.NONE keeps these explosions from breaking blocks; the caster
                // itself sits inside several of them.
                level.m_46518_(null, x, y, z, mastered ? 4.0f : 3.0f, false, Explosion.BlockInteraction.NONE);
            }
        }

        // Execute + launch
        AABB box = caster.m_20191_().m_82400_(r);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, t ->
                t.m_6084_() && t != caster && !t.m_5833_()
        );

        for (LivingEntity e : targets) {
            double dist = Math.sqrt(caster.m_20280_(e));
            // Falloff is 1 - dist / r clamped to 0.15..1: with r = 60 and a target at 30 blocks,
            // falloff is 0.5, and anything at or beyond 51 blocks, including box corners past r,
            // gets the 0.15 floor.
            float falloff = (float) Mth.m_14008_(1.0 - (dist / r), 0.15, 1.0);

            // Example: a 20 max-health target at 30 blocks, not mastered, takes (420 + 9) * 0.5 =
            // 214.5, which stays inside the 40..1800 clamp.
            float dmg = base + (e.m_21233_() * hpPct);
            dmg = dmg * falloff;

            dmg = Mth.m_14036_(dmg, 40.0f, maxDmg);

            // The axiom_planetfall name makes other owners' counter, reduction and recording
            // handlers skip this damage, so Planetfall adds no memory entries.
            DamageSource ds = new EntityDamageSource("axiom_planetfall", caster).m_19380_();
            e.m_6469_(ds, dmg);

            // crowd control + disorientation
            e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, mastered ? 90 : 60, 0, false, false));
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, mastered ? 140 : 110, mastered ? 4 : 3, false, true));
            e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, mastered ? 140 : 110, mastered ? 3 : 2, false, true));

            // Knockback up/out
            Vec3 away = e.m_20182_().m_82546_(caster.m_20182_());
            // Targets at almost the same position as the caster get no horizontal push, avoiding
            // normalizing a zero vector, but still receive the upward component.
            Vec3 kb = (away.m_82556_() < 1.0e-4) ? new Vec3(0, 0, 0) : away.m_82541_().m_82490_(mastered ? 1.25 : 0.95);
            e.m_20256_(e.m_20184_().m_82520_(kb.f_82479_, mastered ? 0.65 : 0.45, kb.f_82481_));
            e.f_19864_ = true;

            // a little on-hit FX
            level.m_8767_(ParticleTypes.f_123812_, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.55, e.m_20189_(),
                    1, 0, 0, 0, 0);
        }

        // SFX
        level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 2.0f, mastered ? 0.65f : 0.75f);
        level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12090_, SoundSource.PLAYERS, 2.2f, mastered ? 0.70f : 0.80f);
    }

    // ---------------------------------------------------------------------
    // RIPPLE SCRIPT
    // ---------------------------------------------------------------------
    private static void markScript(ServerLevel level, ServerPlayer owner, LivingEntity target, long durationTicks) {
        // Builds a fresh compound and replaces any existing script on the target, so a target
        // carries only one script at a time, from the owner who marked it last.
        long now = level.m_46467_();
        CompoundTag p = new CompoundTag();
        p.m_128362_(S_OWNER, owner.m_20148_());
        p.m_128362_(S_TARGET, target.m_20148_());
        p.m_128356_(S_END, now + durationTicks);
        target.getPersistentData().m_128365_(PD_SCRIPT, p);
    }

    // ---------------------------------------------------------------------
    // MIRRORFIELD
    // ---------------------------------------------------------------------
    private static void refreshMirrorfield(ServerLevel level, ServerPlayer owner, ManasSkillInstance inst) {
        // Marks every living, non-spectator entity in the box around the owner, deals each a fixed
        // 100 damage and records a flat bonus entry. Called every 20 held ticks from onHeld, so
        // each marker is renewed well before it lapses.
        long now = level.m_46467_();
        // A 40-tick lifetime outlasts the 20-tick refresh interval, so a marked entity stays
        // marked between refreshes and loses the mark about two seconds after leaving the area or
        // after the hold stops.
        long ttl = now + 40; // refreshed each second

        AABB box = owner.m_20191_().m_82400_(MIRROR_RADIUS);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, t ->
                t.m_6084_() && t != owner && !t.m_5833_()
        );

        for (LivingEntity e : targets) {
            CompoundTag m = new CompoundTag();
            m.m_128362_(M_OWNER, owner.m_20148_());
            m.m_128356_(M_END, ttl);
            e.getPersistentData().m_128365_(PD_MIRRORFIELD, m);

            // The axiom_mirrorfield name keeps onLivingDamage from recording this hit, so each
            // refresh adds exactly one entry per target: 35, or 60 when mastered.
            EntityDamageSource ds = new EntityDamageSource("axiom_mirrorfield", owner);
            e.m_6469_(ds, 100.0f);

            float bonus = inst.isMastered(owner) ? 60.0f : 35.0f;
            record(inst, K_DMG, e.m_20148_(), owner.m_20148_(), bonus, now, owner);
        }

        level.m_8767_(ParticleTypes.f_175827_, owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.6, owner.m_20189_(),
                12, 0.6, 0.35, 0.6, 0.01);
    }

    // ---------------------------------------------------------------------
    // TRUTH (Replay + heal)
    // ---------------------------------------------------------------------
    private static void replayTruth(ServerLevel level, ServerPlayer caster, ManasSkillInstance instance, boolean fromInversion) {
        // Consumes up to 50 of the newest memory entries, or 70 when mastered, turning heal
        // entries into self-healing and damage and kill entries into a burst on nearby entities.
        // Consumed entries are removed from the list even if their amount is zero, and the trimmed
        // list is written back.
        CompoundTag tag = instance.getOrCreateTag();
        // NBT type ids: 10 = compound, 9 = list
        CompoundTag data = tag.m_128425_(TAG_DATA, 10) ? tag.m_128469_(TAG_DATA) : new CompoundTag();
        ListTag list = data.m_128425_(TAG_MEMORIES, 9) ? data.m_128437_(TAG_MEMORIES, 10) : new ListTag();

        // An empty list still gets written back, so the tag structure exists after the first press
        // even before anything was recorded.
        if (list.isEmpty()) {
            caster.m_5661_(Component.m_237115_("tensuramoreskills.skill.axiom.no_reflections"), true);
            data.m_128365_(TAG_MEMORIES, list);
            tag.m_128365_(TAG_DATA, data);
            instance.markDirty();
            return;
        }

        int max = instance.isMastered(caster) ? 70 : 50;
        float dmgPool = 0f;
        float healPool = 0f;
        int consumed = 0;

        // pop most recent first
        for (int i = list.size() - 1; i >= 0 && consumed < max; i--) {
            CompoundTag c = list.m_128728_(i);
            int kind = c.m_128451_(E_KIND);
            float amt = c.m_128457_(E_AMOUNT);

            list.remove(i);
            consumed++;

            if (amt <= 0f) continue;
            if (kind == K_DMG || kind == K_KILL) dmgPool += amt;
            if (kind == K_HEAL) healPool += amt;
        }

        // heal caster
        if (healPool > 0f) {
            // Heal pool 100 heals the caster 120, or 155 when mastered.
            float selfHeal = healPool * (instance.isMastered(caster) ? 1.55f : 1.20f);
            caster.m_5634_(selfHeal);
        }

        // burst damage around caster
        float burst = dmgPool * (fromInversion ? 1.35f : 1.0f);
        if (burst > 0f) {
            double rad = instance.isMastered(caster) ? 32.0 : 26.0;
            AABB box = caster.m_20191_().m_82400_(rad);
            List<LivingEntity> sources = level.m_6443_(LivingEntity.class, box, t ->
                    t.m_6084_() && t != caster && !t.m_5833_()
            );

            for (LivingEntity e : sources) {
                double dist = Math.sqrt(caster.m_20280_(e));
                // Falloff is 1 - dist / rad clamped to 0.25..1: a damage pool of 400 at 13 blocks
                // with rad 26 gives 400 * 0.5 = 200, and the floor keeps far entities at 100.
                float falloff = (float) Mth.m_14008_(1.0 - (dist / rad), 0.25, 1.0);
                float dmg = burst * falloff;

                // The floor of 12 means even a tiny pool hits each target for at least 12, and the
                // cap is 3200, or 5000 when mastered.
                dmg = Mth.m_14036_(dmg, 12.0f, instance.isMastered(caster) ? 5000.0f : 3200.0f);

                DamageSource ds = new EntityDamageSource(fromInversion ? "axiom_inversion" : "axiom_truth", caster).m_19380_();
                e.m_6469_(ds, dmg);

                level.m_8767_(ParticleTypes.f_123810_, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.6, e.m_20189_(),
                        18, 0.4, 0.4, 0.4, 0.035);
                level.m_8767_(ParticleTypes.f_123813_, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.55, e.m_20189_(),
                        2, 0.25, 0.25, 0.25, 0.01);
            }
        }

        data.m_128365_(TAG_MEMORIES, list);
        tag.m_128365_(TAG_DATA, data);
        instance.markDirty();
    }

    // ---------------------------------------------------------------------
    // RECORD
    // ---------------------------------------------------------------------
    private static void record(ManasSkillInstance instance, int kind, UUID target, UUID source, float amount, long time, LivingEntity owner) {
        // Appends one entry to the instance's memory list and trims it to the cap; zero and
        // negative amounts add nothing.
        if (amount <= 0f) return;

        CompoundTag tag = instance.getOrCreateTag();
        CompoundTag data = tag.m_128425_(TAG_DATA, 10) ? tag.m_128469_(TAG_DATA) : new CompoundTag();
        ListTag list = data.m_128425_(TAG_MEMORIES, 9) ? data.m_128437_(TAG_MEMORIES, 10) : new ListTag();

        // The cap is read from the owner's mastery at each call, not stored with the list.
        int cap = instance.isMastered(owner) ? MAX_MEM_MASTERED : MAX_MEM;

        // Clamps the stored amount to 0..2,000,000,000 so float sums in replayTruth start from
        // bounded values.
        float amt = Mth.m_14036_(amount, 0f, 2_000_000_000f);

        CompoundTag add = new CompoundTag();
        add.m_128405_(E_KIND, kind);
        add.m_128356_(E_TIME, time);
        add.m_128362_(E_TARGET, target);
        add.m_128362_(E_SOURCE, source);
        add.m_128350_(E_AMOUNT, amt);
        list.add(add);

        // Removing from index 0 drops the oldest entries: with cap 160 and a full list, the new
        // entry makes 161 and the first entry is dropped.
        while (list.size() > cap) {
            list.remove(0);
        }

        data.m_128365_(TAG_MEMORIES, list);
        tag.m_128365_(TAG_DATA, data);
        instance.markDirty();
    }

    // ---------------------------------------------------------------------
    // helpers
    // ---------------------------------------------------------------------
    private static UUID getSrcUUID(DamageSource src, ServerPlayer fallback) {
        // Tries the direct entity first, then the causing entity, and otherwise returns the
        // fallback player's own UUID.
        Entity d = src.m_7640_();
        if (d != null) return d.m_20148_();
        Entity e = src.m_7639_();
        if (e != null) return e.m_20148_();
        return fallback.m_20148_();
    }

    /**
     * Returns null when the skill is not registered, the player has no skill storage, or the
     * player does not have this skill, so each handler must null-check before using the instance.
     */
    private static @Nullable ManasSkillInstance getOwnerInstance(ServerPlayer owner) {
        ManasSkill skill = SkillAPI.getSkillRegistry().getValue(SKILL_ID);
        if (skill == null) return null;

        SkillStorage storage = SkillAPI.getSkillsFrom(owner);
        if (storage == null) return null;

        Optional<ManasSkillInstance> opt = storage.getSkill(skill);
        return opt.orElse(null);
    }

    /**
     * Picks the living entity the searcher is aiming at within range by clipping the eye-to-end
     * ray against each candidate's box, grown by its pick radius plus 0.5, and keeping the nearest
     * visible hit.
     */
    private static LivingEntity getLookedAtLiving(LivingEntity searcher, double range) {
        Vec3 eyePos = searcher.m_20299_(1.0F);
        Vec3 look = searcher.m_20252_(1.0F);
        Vec3 endPos = eyePos.m_82549_(look.m_82490_(range));
        // The search box sweeps the searcher's bounding box along the whole look ray and then
        // grows by 1.5, so candidates slightly off the ray are still tested.
        AABB searchBox = searcher.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(1.5D);

        LivingEntity closest = null;
        // Starting best at range means only hits closer than the full reach can win.
        double best = range;

        for (LivingEntity e : searcher.f_19853_.m_6443_(LivingEntity.class, searchBox, t ->
                t.m_6084_() && t != searcher && !t.m_5833_()
        )) {
            AABB bb = e.m_20191_().m_82400_(e.m_6143_() + 0.5D);
            Optional<Vec3> hit = bb.m_82371_(eyePos, endPos);

            // A candidate whose grown box already contains the eye position wins at distance 0
            // without a visibility check, and later ray hits cannot beat it since none is below 0.
            if (bb.m_82390_(eyePos)) {
                closest = e;
                best = 0.0D;
                continue;
            }

            if (hit.isPresent()) {
                double dist = eyePos.m_82554_(hit.get());
                // Ray hits must also pass the searcher's visibility check on the entity, so a
                // target behind a wall is not chosen even when its box lies on the ray.
                if (dist < best && searcher.m_142582_(e)) {
                    best = dist;
                    closest = e;
                }
            }
        }

        return closest;
    }
}
