/*
 * Implements an ultimate skill with four unarmed combat modes, plus a nested Forge listener that
 * applies its passive effects. A key press dispatches by mode to static methods. Each either acts
 * at once or schedules a follow-up by writing tick counters, target UUIDs and coordinates into a
 * per-player compound stored under "tms_mori" in persistent data. The END-phase player tick
 * handler counts those values down and resolves the delayed hits, the slam and the transformation
 * revert. The damage handlers dodge, scale down and bank incoming damage into "stored" for the
 * modes to spend, and they cancel deaths; a daily revive records the day that unlocks the
 * transformation mode.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.resist.AbnormalConditionNullification;
import com.github.manasmods.tensura.capability.ep.ITensuraEPCapability;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.entity.magic.TensuraProjectile;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;
import com.github.prinevo.moreskills.registry.effect.ModEffects;

import io.github.Memoires.trmysticism.registry.effects.MysticismMobEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;

/**
 * The skill framework calls the instance methods. All mode logic is static and takes the player
 * explicitly, so the tick handler in MoriEvents can call the same helpers outside a key press.
 */
public class MoriEqualToTheHeavensSkill extends Skill {

    /**
     * Mode numbers as seen by onPressed and nextMode. The switch there uses the literals 1 to 4,
     * so these values and that switch must change together.
     */
    public static final int MODE_AXE = 1;
    public static final int MODE_THIRD = 2;
    public static final int MODE_DRAGON = 3;
    public static final int MODE_WUKONG = 4;
    /**
     * MoriEvents resolves the skill through this id on every event. If it does not match the
     * registered name, hasMori returns false and every handler exits before doing anything.
     */
    public static final ResourceLocation SKILL_ID =
            new ResourceLocation("tensuramoreskills", "mori_equal_to_the_heavens");
    /**
     * These are the key names inside the "tms_mori" compound. The methods below write the same
     * strings as literals, so renaming a constant here alone changes nothing that is stored, and
     * data already saved keeps the old names.
     */
    private static final String ROOT = "tms_mori";
    private static final String STORED = "stored";
    private static final String AXE_RECAST = "axe_recast";
    private static final String AXE_LIST = "axe_list";
    private static final String WUKONG_T = "wukong_t";
    private static final String LAST_REVIVE_DAY = "last_revive_day";
    private static final String CAN_MASTER = "can_master";
    private static final String WUKONG_OLD_EP = "wukong_old_ep";
    private static final String WUKONG_REVERT_PENDING = "wukong_revert_pending";
    private static final String WUKONG_OLD_MAX_HP = "wukong_old_max_hp";
    private static final String WUKONG_OLD_ATK = "wukong_old_atk";
    private static final String WUKONG_OLD_ARMOR = "wukong_old_armor";
    private static final String WUKONG_OLD_TOUGH = "wukong_old_tough";
    private static final String WUKONG_OLD_KB_RES = "wukong_old_kb_res";
    private static final String WUKONG_SLAM_T = "wukong_slam_t";
    private static final String WUKONG_SLAM_X = "wukong_slam_x";
    private static final String WUKONG_SLAM_Y = "wukong_slam_y";
    private static final String WUKONG_SLAM_Z = "wukong_slam_z";
    private static final String THIRD_T = "third_t";
    private static final String THIRD_STAGE = "third_stage";
    private static final String THIRD_TARGET = "third_target";
    private static final String THIRD_HIT = "third_hit";
    private static final String THIRD_DIRX = "third_dirx";
    private static final String THIRD_DIRY = "third_diry";
    private static final String THIRD_DIRZ = "third_dirz";
    private static final String DRAGON_STOMP_T = "dragon_stomp_t";
    private static final String DRAGON_STOMP_TARGET = "dragon_stomp_target";
    private static final String DRAGON_STOMP_X = "dragon_stomp_x";
    private static final String DRAGON_STOMP_Y = "dragon_stomp_y";
    private static final String DRAGON_STOMP_Z = "dragon_stomp_z";
    private static final String DRAGON_STOMP_STORED = "dragon_stomp_stored";
    private static final String LAST_HP = "last_hp";
    private static final String LAST_MAX = "last_max";
    /**
     * The near-max checks in MoriEvents compare the health ratio against the literal 0.95F, which
     * equals this value; for example 19 of 20 gives exactly 0.95 and passes.
     */
    private static final float INSTAKILL_MAXHP_RATIO = 0.95f;
    /**
     * recoilProc returns true when a random float in [0,1) is below this value. Outside the Wukong
     * window, therefore, about 40 percent of calls apply recoil.
     */
    private static final float RECOILLESS_CHANCE = 0.40f;
    /**
     * Fixed id for the modifiers that ensurePunchReach adds. That method looks the id up before
     * adding, which keeps each attribute at one modifier even though it runs every tick.
     */
    private static final UUID REACH_UUID = UUID.fromString("2c7a0d21-2a75-4e0d-8f6e-0dcd8f0ef2e1");
    /**
     * The tick handler uses the literal 6 in its modulo test. With third_t starting at 18, the
     * three hits land 6, 12 and 18 ticks after the dash.
     */
    private static final int THIRD_INTERVAL_TICKS = 6;
    /**
     * Each id must resolve in the skill registry and be mastered before the skill can be obtained.
     * On learning, every one of them that the player still has is forgotten.
     */
    private static final ResourceLocation[] AWAKENING_REQS = {
            new ResourceLocation("tensura", "martial_master"),
            new ResourceLocation("tensura", "shadow_striker"),
            new ResourceLocation("tensura", "berserk"),
            new ResourceLocation("tensura", "berserker"),
            new ResourceLocation("tensura", "chosen_one"),
            new ResourceLocation("tensura", "fighter")
    };
    /**
     * Each token is matched as a substring of the lowercased damage source id in
     * isConditionalKill. A single match sends the hit into the one-shot branch of onDamageStore,
     * so a short token catches every id that contains it.
     */
    private static final String[] CONDITIONAL_ONE_SHOT_TOKENS = new String[]{
            "chara",
            "judgement",
            "karma",
            "soul_lock",
            "greed",
            "mammon",
            "casino",
            "murderer",
            "instakill",
            "one_shot",
            "oneshot"
    };

    public MoriEqualToTheHeavensSkill() {
        super(SkillType.ULTIMATE);
    }

    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("tensuramoreskills", "textures/skill/ultimate/mori.png");
    }

    /**
     * Both costs are the same figure. meetEPRequirement only reads getObtainingEpCost, so changing
     * this one alone does not change who qualifies.
     */
    public double learningCost() {
        return 75000000.0;
    }

    /**
     * The comparison in meetEPRequirement is inclusive: exactly 75,000,000 EP qualifies, while
     * 74,999,999 does not.
     */
    public double getObtainingEpCost() {
        return 75000000.0;
    }

    /**
     * nextMode and onPressed both clamp into 1..modes(). Raising this number without adding a case
     * to the switch in onPressed gives a mode that does nothing.
     */
    public int modes() {
        return 4;
    }

    /**
     * Builds a new list on every call. applyDragonDebuffStorm inflicts the same list, so an effect
     * added here both grants immunity to the holder and joins the debuff storm.
     */
    public List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        return immuneList();
    }

    /**
     * Starts from the framework's abnormal-condition list and appends registry effects from both
     * mods. The result is a fresh ArrayList each time, so a caller can change it without affecting
     * other callers.
     */
    private static List<MobEffect> immuneList() {
        List<MobEffect> list = new ArrayList<>();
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

    /**
     * Checks run in this order: the level's f_46443_ flag, already owning the skill, missing skill
     * storage, each prerequisite, then EP. The first failing check returns false, so the EP
     * threshold is only reached once every prerequisite passes.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        if (entity.f_19853_.f_46443_) {
            return false;
        } else if (SkillUtils.hasSkill(entity, this)) {
            return false;
        } else {
            SkillStorage storage = SkillAPI.getSkillsFrom(entity);
            if (storage == null) {
                return false;
            } else {
                // Every prerequisite skill must be present and mastered
                for (ResourceLocation reqId : AWAKENING_REQS) {
                    // A prerequisite id that the registry cannot resolve fails the whole check.
                    // The requirement therefore cannot be met if any listed skill is not
                    // registered.
                    ManasSkill req = SkillAPI.getSkillRegistry().getValue(reqId);
                    if (req == null) {
                        return false;
                    }

                    // If the player lacks the skill, the Optional is empty and orElse(false)
                    // treats that as not mastered.
                    boolean mastered = storage.getSkill(req).map((inst) -> inst.isMastered(entity)).orElse(false);
                    if (!mastered) {
                        return false;
                    }
                }

                return newEP >= this.getObtainingEpCost();
            }
        }
    }

    /**
     * Runs only on the server side of the f_46443_ check and only for players. Other living
     * entities keep their prerequisite skills.
     */
    public void onLearnSkill(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        if (!entity.f_19853_.f_46443_) {
            if (entity instanceof Player) {
                Player player = (Player) entity;
                SkillStorage storage = SkillAPI.getSkillsFrom(player);
                if (storage == null) {
                    return;
                }

                // The prerequisite skills are consumed on learning
                for (ResourceLocation reqId : AWAKENING_REQS) {
                    ManasSkill req = SkillAPI.getSkillRegistry().getValue(reqId);
                    if (req != null) {
                        // ifPresent skips prerequisites the player no longer holds, so learning
                        // never fails on a missing one.
                        storage.getSkill(req).ifPresent(storage::forgetSkill);
                    }
                }
            }
        }
    }

    /**
     * The translation key ends in the raw mode number, so the language file needs entries .mode.1
     * through .mode.4.
     */
    public Component getModeName(int mode) {
        return Component.m_237115_("tensuramoreskills.skill.mori_equal_to_the_heavens.mode." + mode);
    }

    /**
     * A stored mode outside 1..modes() is first treated as 1 and then stepped. For example, mode 0
     * with reverse set becomes 1 and then wraps to 4; forward from 4 wraps to 1.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance inst, boolean reverse) {
        int m = inst.getMode();
        if (m < 1 || m > this.modes()) {
            m = 1;
        }

        if (reverse) {
            return m == 1 ? this.modes() : m - 1;
        } else {
            return m == this.modes() ? 1 : m + 1;
        }
    }

    /**
     * Only a ServerPlayer in a ServerLevel can trigger a mode. Running out of magicule or being on
     * cooldown returns without setting any cooldown. Each mode method sets its own cooldown: short
     * ones (2 or 3) on failure, longer ones on success.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer sp)) {
            return;
        }
        if (!(sp.f_19853_ instanceof ServerLevel level)) {
            return;
        }
        if (SkillHelper.outOfMagicule(sp, instance))
            return;
        if (instance.onCoolDown())
            return;
        // The same clamp as nextMode, so a corrupted mode value fires the axe mode instead of
        // doing nothing.
        int mode = instance.getMode();
        if (mode < 1 || mode > this.modes()) {
            mode = 1;
        }
        switch (mode) {
            case 1 -> axe(instance, sp, level);
            case 2 -> third(instance, sp, level);
            case 3 -> dragonCatch(instance, sp, level);
            case 4 -> wukong(instance, sp, level);
        }
    }

    /**
     * Creates the compound on first use. Every writer in this class puts the compound back under
     * "tms_mori" with m_128365_ after changing it, and new writers should do the same.
     */
    private static CompoundTag root(Entity e) {
        CompoundTag pd = e.getPersistentData();
        if (!pd.m_128441_("tms_mori")) {
            pd.m_128365_("tms_mori", new CompoundTag());
        }
        return pd.m_128469_("tms_mori");
    }

    /**
     * Modes 1 to 3 require both m_21205_ and m_21206_ stacks to report m_41619_. onMoriHit also
     * uses this check to cancel damage the owner deals otherwise. Mode 4 has no such gate.
     */
    private static boolean isUnarmed(ServerPlayer sp) {
        return sp.m_21205_().m_41619_() && sp.m_21206_().m_41619_();
    }

    /**
     * Players are moved through their own m_8999_ call, keeping their current rotation; other
     * entities are only repositioned.
     */
    private static void tp(ServerLevel level, Entity e, double x, double y, double z) {
        if (e instanceof ServerPlayer) {
            ServerPlayer sp = (ServerPlayer) e;
            sp.m_8999_(level, x, y, z, sp.m_146908_(), sp.m_146909_());
        } else {
            e.m_6021_(x, y, z);
        }

    }

    /**
     * Same as the overload above, but with an explicit rotation. For non-players it is applied
     * through m_146922_ and m_146926_ after the move.
     */
    private static void tp(ServerLevel level, Entity e, double x, double y, double z, float yRot, float xRot) {
        if (e instanceof ServerPlayer) {
            ServerPlayer sp = (ServerPlayer) e;
            sp.m_8999_(level, x, y, z, yRot, xRot);
        } else {
            e.m_6021_(x, y, z);
            e.m_146922_(yRot);
            e.m_146926_(xRot);
        }

    }

    /**
     * Returns the position one above the first block where the material test stops the scan. If
     * nothing is found within 64 steps, or the scan reaches the bottom limit, it returns start
     * unchanged and unclamped.
     */
    private static BlockPos groundBelow(ServerLevel level, BlockPos start) {
        BlockPos p = start;
        // The starting height is clamped into [minimum + 1, maximum - 2]. This keeps the first
        // block read inside the level even when the target is far above the build limit or below
        // the floor.
        int y = Mth.m_14045_(p.m_123342_(), level.m_141937_() + 1, level.m_151558_() - 2);
        p = new BlockPos(p.m_123341_(), y, p.m_123343_());

        // Scan downwards for the first solid block, at most 64 blocks deep
        for (int i = 0; i < 64; ++i) {
            // Example: starting at y=70 above a surface block at y=63, the test fails for 70 down
            // to 64 and succeeds at 63, so the result is y=64.
            if (!level.m_8055_(p).m_60767_().m_76336_()) {
                return p.m_7494_();
            }

            // After each step down, reaching minimum + 1 ends the scan before that block is
            // tested, unless the clamp already started there.
            p = p.m_7495_();
            if (p.m_123342_() <= level.m_141937_() + 1) {
                break;
            }
        }

        return start;
    }

    /**
     * Casts from the eye along the look vector for range blocks. Candidates come from the own
     * hitbox swept along the look and inflated by 2. Each candidate's box is grown by 0.4 and
     * clipped against the ray, and the nearest intersection wins. Returns null when no alive
     * entity other than the caster is crossed.
     */
    private static LivingEntity findTarget(ServerPlayer sp, double range) {
        Vec3 eye = sp.m_20299_(1.0F);
        Vec3 look = sp.m_20154_();
        Vec3 end = eye.m_82549_(look.m_82490_(range));
        // The broad box only prefilters. An entity inside it but off the ray still fails the
        // m_82371_ clip below and is ignored.
        AABB box = sp.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(2.0);
        List<LivingEntity> list = sp.f_19853_.m_6443_(LivingEntity.class, box, (e) -> {
            return e.m_6084_() && e != sp;
        });
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;

        for (LivingEntity e : list) {
            AABB eb = e.m_20191_().m_82400_(0.4);
            Optional<Vec3> opt = eb.m_82371_(eye, end);
            if (!opt.isEmpty()) {
                double d = eye.m_82554_(opt.get());
                if (d < bestD) {
                    bestD = d;
                    best = e;
                }
            }
        }

        return best;
    }

    /**
     * Damage used by the direct mode hits. The ignore levels for barrier and resistance are 10,
     * knockback is disabled, and three more flags from the base DamageSource class are set.
     */
    private static TensuraDamageSource mori(LivingEntity src) {
        DamageSource base = TensuraDamageSources.elementalAttack("tensuramoreskills.mori", src, true);
        TensuraDamageSource ds = new TensuraDamageSource(base);
        ds.setIgnoreBarrier((float) 10);
        ds.setIgnoreResistance((float) 10);
        ds.setNoKnock();
        ds.m_19380_();
        ds.m_19382_();
        ds.m_19381_();
        return ds;
    }

    /**
     * Identical to mori except for its id. onMoriHit compares this id to recognise splash damage
     * and return early; without that check, each splash hit would trigger another splash.
     */
    private static TensuraDamageSource moriShockwave(LivingEntity src) {
        DamageSource base = TensuraDamageSources.elementalAttack("tensuramoreskills.mori_shockwave", src, true);
        TensuraDamageSource ds = new TensuraDamageSource(base);
        ds.setIgnoreBarrier((float) 10);
        ds.setIgnoreResistance((float) 10);
        ds.setNoKnock();
        ds.m_19380_();
        ds.m_19382_();
        ds.m_19381_();
        return ds;
    }

    /**
     * Same shape as mori, but it raises the barrier and resistance ignore levels to 9999.
     */
    private static TensuraDamageSource wukongSlam(LivingEntity src) {
        DamageSource base = TensuraDamageSources.elementalAttack("tensuramoreskills.wukong_slam", src, true);
        TensuraDamageSource ds = new TensuraDamageSource(base);

        ds.setIgnoreBarrier((float) 9999);
        ds.setIgnoreResistance((float) 9999);
        ds.setNoKnock();
        ds.m_19380_();
        ds.m_19382_();
        ds.m_19381_();
        return ds;
    }

    /**
     * Reads the banked damage and resets it to 0 only when it is positive. The caller gets the
     * full amount; with nothing banked it gets 0 and no bonus. onDamageStore fills this bank.
     */
    private static float consumeStored(ServerPlayer sp) {
        CompoundTag r = root(sp);
        float stored = r.m_128457_("stored");
        if (stored > 0.0F) {
            r.m_128350_("stored", 0.0F);
            sp.getPersistentData().m_128365_("tms_mori", r);
        }

        return stored;
    }

    /**
     * Reads the final value including modifiers through m_22135_, or 0 when the entity lacks the
     * attribute.
     */
    private static double attr(LivingEntity e, Attribute a) {
        AttributeInstance i = e.m_21051_(a);
        return i != null ? i.m_22135_() : 0.0;
    }

    /**
     * Reads only the base value through m_22115_. Wukong saves these base values so the revert can
     * put the same numbers back with setBase.
     */
    private static double baseAttr(LivingEntity e, Attribute a) {
        AttributeInstance i = e.m_21051_(a);
        return i != null ? i.m_22115_() : 0.0;
    }

    /**
     * Does nothing for an attribute the entity does not have, so save and restore on such an
     * attribute are both no-ops.
     */
    private static void setBase(LivingEntity e, Attribute a, double v) {
        AttributeInstance i = e.m_21051_(a);
        if (i != null) {
            i.m_22100_(v);
        }

    }

    /**
     * Six effects last 40 ticks and two last 240, all with particles and icons hidden. The tick
     * handler reapplies them every tick while wukong_t is positive, so the short ones lapse about
     * 40 ticks after the transformation ends.
     */
    private static void applyWukongBuffs(ServerPlayer sp) {
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, 4, false, false, false));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 40, 3, false, false, false));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 40, 8, false, false, false));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 40, 0, false, false, false));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 40, 14, false, false, false));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 40, 3, false, false, false));
        // These two 240-tick effects outlast the others by about 200 ticks after the last
        // reapplication.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 240, 0, false, false, false));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 240, 0, false, false, false));
    }

    // Adds the attribute values of every other online player onto the caster's base values
    private static void applyWukongStatSync(ServerPlayer sp) {
        // Sums the caster's final values with those of each other online player and writes the
        // totals as the caster's base values. Example: the caster and two others, each with a
        // value of 20, give a base of 60. Because final values include modifiers, the caster's own
        // modifiers then apply on top of the new base.
        double hp = attr(sp, Attributes.f_22276_);
        double atk = attr(sp, Attributes.f_22281_);
        double armor = attr(sp, Attributes.f_22284_);
        double tough = attr(sp, Attributes.f_22285_);
        double kbRes = attr(sp, Attributes.f_22278_);

        // m_11314_ lists every player on the server, so players in other dimensions count too.
        for (ServerPlayer other : sp.f_8924_.m_6846_().m_11314_()) {
            if (other != sp) {
                hp += attr(other, Attributes.f_22276_);
                atk += attr(other, Attributes.f_22281_);
                armor += attr(other, Attributes.f_22284_);
                tough += attr(other, Attributes.f_22285_);
                kbRes += attr(other, Attributes.f_22278_);
            }
        }

        // Floors keep the results at least 20 and 2 even if every attribute lookup returned 0.
        setBase(sp, Attributes.f_22276_, Math.max((double) 20.0F, hp));
        setBase(sp, Attributes.f_22281_, Math.max((double) 2.0F, atk));
        setBase(sp, Attributes.f_22284_, Math.max(0.0, armor));
        setBase(sp, Attributes.f_22285_, Math.max(0.0, tough));
        // The sum is clamped into [0,1]. For example, three players at 0.4 give 1.0 rather than
        // 1.2.
        setBase(sp, Attributes.f_22278_, Math.min(1.0, Math.max(0.0, kbRes)));
        // Current health is clamped down to the maximum in case the new base lowered it.
        if (sp.m_21223_() > sp.m_21233_()) {
            sp.m_21153_(sp.m_21233_());
        }

    }

    /**
     * Decides whether applyRecoil runs. While wukong_t is positive it is true every time.
     * Otherwise, active callers (the mode hits) also need a mastered instance, and the final
     * result is a 40 percent roll. onMoriHit passes false, which skips the mastery check.
     */
    private static boolean recoilProc(ServerPlayer owner, boolean active) {
        CompoundTag r = root(owner);
        int w = r.m_128451_("wukong_t");
        if (w > 0) {
            return true;
        } else {
            if (active) {
                ManasSkillInstance inst = MoriEvents.moriInst(owner);
                // A missing instance or storage counts as no proc for mode hits.
                if (inst == null) {
                    return false;
                }

                if (!inst.isMastered(owner)) {
                    return false;
                }
            }

            return owner.f_19853_.f_46441_.m_188501_() < RECOILLESS_CHANCE;
        }
    }

    /**
     * Particle counts scale with scale and are truncated to int. For example, scale 1.35 gives 24,
     * 13, 8 and 18 particles for the four scaled emitters. The sound is played at the block formed
     * by truncating each coordinate.
     */
    private static void shockwaveFx(ServerLevel sl, Vec3 at, float scale) {
        sl.m_8767_(ParticleTypes.f_235902_, at.f_82479_, at.f_82480_ + 0.2, at.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        sl.m_8767_(ParticleTypes.f_123796_, at.f_82479_, at.f_82480_ + 0.15, at.f_82481_, (int) (18.0F * scale), 2.0 * (double) scale, 0.25, 2.0 * (double) scale, 0.02);
        sl.m_8767_(ParticleTypes.f_123759_, at.f_82479_, at.f_82480_ + 0.15, at.f_82481_, (int) (10.0F * scale), 1.2 * (double) scale, 0.15, 1.2 * (double) scale, 0.02);
        sl.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 0.35, at.f_82481_, (int) (6.0F * scale), 0.8 * (double) scale, 0.25, 0.8 * (double) scale, 0.01);
        sl.m_8767_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_ + 0.55, at.f_82481_, (int) (14.0F * scale), 1.2 * (double) scale, 0.4, 1.2 * (double) scale, 0.15);
        sl.m_5594_(null, new BlockPos((int) at.f_82479_, (int) at.f_82480_, (int) at.f_82481_), SoundEvents.f_215771_, SoundSource.PLAYERS, 0.8F, 1.35F);
    }

    /**
     * Effects for the Wukong landing, with fixed counts and spreads independent of any scale. Four
     * sounds are played at the landing block.
     */
    private static void slamGodFx(ServerLevel sl, Vec3 at) {
        sl.m_8767_(ParticleTypes.f_123812_, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        sl.m_8767_(ParticleTypes.f_123747_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 60, 8.0, 3.0, 8.0, 0.05);
        sl.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 0.8, at.f_82481_, 220, 10.0, 6.0, 10.0, 0.02);
        sl.m_8767_(ParticleTypes.f_123745_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, 160, 7.0, 1.6, 7.0, 0.02);
        sl.m_8767_(ParticleTypes.f_123799_, at.f_82479_, at.f_82480_ + 0.6, at.f_82481_, 140, 7.5, 2.2, 7.5, 0.02);
        sl.m_8767_(ParticleTypes.f_123760_, at.f_82479_, at.f_82480_ + 0.8, at.f_82481_, 260, 10.0, 6.0, 10.0, 0.35);
        sl.m_8767_(ParticleTypes.f_123756_, at.f_82479_, at.f_82480_ + 0.4, at.f_82481_, 55, 6.0, 1.0, 6.0, 0.02);
        sl.m_8767_(ParticleTypes.f_123815_, at.f_82479_, at.f_82480_ + 1.2, at.f_82481_, 120, 9.0, 4.0, 9.0, 0.02);
        sl.m_5594_(null, new BlockPos((int) at.f_82479_, (int) at.f_82480_, (int) at.f_82481_), SoundEvents.f_11913_, SoundSource.PLAYERS, 4.0F, 0.55F);
        sl.m_5594_(null, new BlockPos((int) at.f_82479_, (int) at.f_82480_, (int) at.f_82481_), SoundEvents.f_12563_, SoundSource.PLAYERS, 2.3F, 0.8F);
        sl.m_5594_(null, new BlockPos((int) at.f_82479_, (int) at.f_82480_, (int) at.f_82481_), SoundEvents.f_11860_, SoundSource.PLAYERS, 2.0F, 0.65F);
        sl.m_5594_(null, new BlockPos((int) at.f_82479_, (int) at.f_82480_, (int) at.f_82481_), SoundEvents.f_215771_, SoundSource.PLAYERS, 1.7F, 0.7F);
    }

    /**
     * Applied on nearly every hit from this skill. BRAIN_DAMAGE lasts 40 ticks with a visible
     * icon, plus two vanilla effects for 25 ticks. A single marker particle is spawned at 60
     * percent of the victim's height.
     */
    private static void applyBrain(ServerPlayer owner, LivingEntity victim) {
        victim.m_7292_(new MobEffectInstance((MobEffect) ModEffects.BRAIN_DAMAGE.get(), 40, 0, false, false, true));
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 25, 6, false, false, false));
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 25, 2, false, false, false));
        if (owner.f_19853_ instanceof ServerLevel) {
            ServerLevel sl = (ServerLevel) owner.f_19853_;
            sl.m_8767_(ParticleTypes.f_123766_, victim.m_20185_(), victim.m_20186_() + (double) victim.m_20206_() * 0.6, victim.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
        }

    }

    /**
     * Applies MORI_RECOIL and three vanilla effects, each for 200 ticks. It then replaces the
     * victim's motion with a push away from the owner.
     */
    private static void applyRecoil(ServerPlayer owner, LivingEntity victim) {
        victim.m_7292_(new MobEffectInstance((MobEffect) ModEffects.MORI_RECOIL.get(), 200, 0, false, false, true));
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 200, 0, false, false, false));
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 4, false, false, false));
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, 1, false, false, false));
        // The owner's look vector is normalized, scaled to 1.9 and given 0.3 upward. For example,
        // looking straight ahead on flat ground gives 1.9 horizontal speed and 0.3 up, whatever
        // the victim was already doing.
        Vec3 kb = owner.m_20154_().m_82541_().m_82490_(1.9).m_82520_(0.0, 0.3, 0.0);
        victim.m_20256_(kb);
        // f_19812_ and f_19864_ are set right after each motion change in this class, and f_19789_
        // is reset to 0. The same three lines follow every fling below.
        victim.f_19812_ = true;
        victim.f_19864_ = true;
        victim.f_19789_ = 0.0F;
        if (owner.f_19853_ instanceof ServerLevel) {
            ServerLevel sl = (ServerLevel) owner.f_19853_;
            sl.m_8767_(ParticleTypes.f_123747_, victim.m_20185_(), victim.m_20186_() + (double) victim.m_20206_() * 0.6, victim.m_20189_(), 10, 0.35, 0.35, 0.35, 0.02);
            sl.m_8767_(ParticleTypes.f_123810_, victim.m_20185_(), victim.m_20186_() + (double) victim.m_20206_() * 0.5, victim.m_20189_(), 14, 0.5, 0.25, 0.5, 0.02);
            sl.m_5594_(null, victim.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 0.75F);
        }

    }

    /**
     * Inflicts every effect from immuneList at amplifier 0 for 200 ticks, then six vanilla effects
     * with their own durations and amplifiers.
     */
    private static void applyDragonDebuffStorm(ServerPlayer owner, LivingEntity victim) {
        List<MobEffect> fx = immuneList();
        int dur = 200;

        for (MobEffect e : fx) {
            if (e != null) {
                // Each effect is applied in its own try, so one effect that throws does not stop
                // the rest of the storm.
                try {
                    victim.m_7292_(new MobEffectInstance(e, dur, 0, false, false, true));
                } catch (Throwable ignored) {
                }
            }
        }

        victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 240, 6, false, false, false));
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 240, 3, false, false, false));
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 160, 0, false, false, false));
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 200, 0, false, false, false));
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 240, 5, false, false, false));
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 30, 1, false, false, false));
        if (owner.f_19853_ instanceof ServerLevel) {
            ServerLevel sl = (ServerLevel) owner.f_19853_;
            sl.m_8767_(ParticleTypes.f_123771_, victim.m_20185_(), victim.m_20186_() + (double) victim.m_20206_() * 0.5, victim.m_20189_(), 60, 0.6, 0.4, 0.6, 0.04);
        }

    }

    /**
     * Has two phases sharing axe_recast and axe_list. The first cast gathers nearby entities in
     * front of the caster and opens an 80-tick recast window. A recast during that window slams
     * one gathered entity into the ground. The tick handler decrements axe_recast and removes the
     * list when the window closes.
     */
    private static void axe(ManasSkillInstance inst, ServerPlayer sp, ServerLevel level) {
        CompoundTag r = root(sp);
        int recast = r.m_128451_("axe_recast");
        // A recast is possible for 80 ticks after a successful gather. Like the first cast, it
        // needs empty hands.
        if (recast > 0) {
            if (!isUnarmed(sp)) {
                inst.setCoolDown(3);
                return;
            }
            // Recast: slam one of the previously gathered targets into the ground
            LivingEntity t = findTarget(sp, 80.0);
            // The recast uses an 80-block ray, much longer than the 15-block gather box, so a
            // gathered entity that was flung away can still be chosen.
            if (t == null) {
                inst.setCoolDown(3);
                return;
            }

            // Type 8 selects string elements. A missing list reads as empty, so no target matches
            // and the recast only sets a cooldown of 3.
            ListTag list = r.m_128437_("axe_list", 8);
            boolean ok = false;
            String id = t.m_20148_().toString();

            // Membership is an exact UUID string match, so the window only allows entities
            // recorded by the first cast.
            for (int i = 0; i < list.size(); ++i) {
                if (list.m_128778_(i).equals(id)) {
                    ok = true;
                    break;
                }
            }

            if (!ok) {
                inst.setCoolDown(3);
                return;
            }

            // The slam point keeps the target's x and z and takes the ground height found by
            // groundBelow. The caster lands 1.25 above it and the target 0.05 above it.
            BlockPos g = groundBelow(level, t.m_20183_());
            Vec3 slam = new Vec3(t.m_20185_(), (double) g.m_123342_(), t.m_20189_());
            tp(level, sp, slam.f_82479_, slam.f_82480_ + (double) 1.25F, slam.f_82481_, sp.m_146908_(), sp.m_146909_());
            tp(level, t, slam.f_82479_, slam.f_82480_ + 0.05, slam.f_82481_);
            shockwaveFx(level, new Vec3(slam.f_82479_, slam.f_82480_, slam.f_82481_), 1.35F);
            level.m_5594_(null, new BlockPos((int) slam.f_82479_, (int) slam.f_82480_, (int) slam.f_82481_), SoundEvents.f_11668_, SoundSource.PLAYERS, 1.2F, 0.8F);
            // The banked damage is spent here, before the hit, and the window is closed in the
            // same compound write. A second press within the same window therefore finds recast at
            // 0.
            float stored = consumeStored(sp);
            r.m_128405_("axe_recast", 0);
            r.m_128473_("axe_list");
            sp.getPersistentData().m_128365_("tms_mori", r);
            t.f_19802_ = 0;
            // f_19802_ is zeroed before each m_6469_ call made by this class. The damage is 40
            // plus the banked amount; for example, 25 banked gives 65.
            t.m_6469_(mori(sp), (float) 40 + stored);
            // The fling is set after the damage, so it overrides any knockback motion the hit
            // produced: 1.25 along the look and 1.35 upward.
            Vec3 fling = sp.m_20154_().m_82541_().m_82490_(1.25).m_82520_(0.0, 1.35, 0.0);
            t.m_20256_(fling);
            t.f_19812_ = true;
            t.f_19864_ = true;
            t.f_19789_ = 0.0F;
            if (recoilProc(sp, true)) {
                applyRecoil(sp, t);
            }

            applyBrain(sp, t);
            inst.addMasteryPoint(sp);
            inst.setCoolDown(15);
        } else if (!isUnarmed(sp)) {
            // Being armed with no open window costs a cooldown of 3 and changes nothing else.
            inst.setCoolDown(3);
        } else {
            // First cast: pull every nearby entity in front of the caster and remember them
            AABB box = sp.m_20191_().m_82377_(15.0, 8.0, 15.0);
            // The box reaches 15 blocks horizontally and 8 vertically from the caster's hitbox, in
            // every direction, not only ahead.
            List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, (e) -> {
                return e.m_6084_() && e != sp;
            });
            if (targets.isEmpty()) {
                inst.setCoolDown(3);
            } else {
                Vec3 fwd = sp.m_20154_().m_82541_();
                // The gather point is 4 blocks along the normalized look and 1 block up from the
                // caster's position.
                Vec3 front = sp.m_20182_().m_82549_(fwd.m_82490_(4.0)).m_82520_(0.0, 1.0, 0.0);
                ListTag list = new ListTag();

                for (LivingEntity t : targets) {
                    // Players with either the m_7500_ or the m_5833_ flag are neither moved nor
                    // recorded. If only such players were found, the list stays empty but the
                    // window still opens.
                    if (t instanceof Player && (((Player) t).m_7500_() || ((Player) t).m_5833_())) {
                        continue;
                    }

                    // Each offset is (random - 0.5) * 6, which lies in [-3, 3). Gathered entities
                    // therefore scatter over a 6 by 6 area around the gather point.
                    Vec3 tp = front.m_82520_((level.f_46441_.m_188500_() - 0.5) * (double) 6.0F, (double) 0.0F, (level.f_46441_.m_188500_() - 0.5) * (double) 6.0F);
                    tp(level, t, tp.f_82479_, tp.f_82480_, tp.f_82481_);
                    t.m_20334_(0.0, 1.35, 0.0);
                    t.f_19812_ = true;
                    t.f_19864_ = true;
                    t.f_19789_ = 0.0F;
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 10, false, false, false));
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 6, false, false, false));
                    // The UUID is stored as a string because the recast compares it with the UUID
                    // of the entity the ray finds.
                    list.add(StringTag.m_129297_(t.m_20148_().toString()));
                }

                shockwaveFx(level, front, 1.15F);
                level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11893_, SoundSource.PLAYERS, 1.1F, 1.2F);
                // Opens the 80-tick window that the tick handler counts down.
                r.m_128405_("axe_recast", 80);
                r.m_128365_("axe_list", list);
                sp.getPersistentData().m_128365_("tms_mori", r);
                inst.addMasteryPoint(sp);
                // A cooldown of 0 lets the recast be pressed immediately after gathering.
                inst.setCoolDown(0);
            }
        }
    }

    /**
     * Only stores the combo and performs the dash. The three hits are carried out later by the
     * tick handler, which reads third_target, third_hit and the saved dash direction.
     */
    private static void startThird(ManasSkillInstance inst, ServerPlayer sp, ServerLevel level, LivingEntity t, Vec3 dashDir) {
        CompoundTag r = root(sp);
        r.m_128405_("third_t", 18);
        r.m_128405_("third_stage", 0);
        r.m_128359_("third_target", t.m_20148_().toString());
        // Hit damage is 18 plus 35 percent of the banked damage, fixed at start. For example, 100
        // banked gives 53 per hit. The bank is emptied even if the combo is later cancelled.
        r.m_128350_("third_hit", 18.0F + consumeStored(sp) * 0.35F);
        r.m_128347_("third_dirx", dashDir.f_82479_);
        r.m_128347_("third_diry", dashDir.f_82480_);
        r.m_128347_("third_dirz", dashDir.f_82481_);
        sp.getPersistentData().m_128365_("tms_mori", r);
        inst.addMasteryPoint(sp);
        inst.setCoolDown(15);
        // The caster moves 12 blocks along the look direction from the current position, in the
        // same direction used for the target search.
        Vec3 end = sp.m_20182_().m_82549_(dashDir.m_82490_((double) 12.0F));
        tp(level, sp, end.f_82479_, end.f_82480_, end.f_82481_, sp.m_146908_(), sp.m_146909_());
        shockwaveFx(level, new Vec3(end.f_82479_, end.f_82480_ + 0.2, end.f_82481_), 0.9F);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0F, 1.2F);
    }

    /**
     * Requires empty hands and no combo in progress; otherwise it sets a short cooldown and
     * returns. While third_t is positive, presses set a cooldown of 2.
     */
    private static void third(ManasSkillInstance inst, ServerPlayer sp, ServerLevel level) {
        if (!isUnarmed(sp)) {
            inst.setCoolDown(3);
        } else {
            CompoundTag r = root(sp);
            if (r.m_128451_("third_t") > 0) {
                inst.setCoolDown(2);
            } else {
                Vec3 dir = sp.m_20154_().m_82541_();
                // The search box is the own hitbox swept 12 blocks along the look and inflated by
                // 1.5. There is no ray test, so the chosen entity is the one closest to the caster
                // by squared distance, not the one nearest the line of sight.
                AABB box = sp.m_20191_().m_82369_(dir.m_82490_((double) 12.0F)).m_82400_(1.5);
                List<LivingEntity> list = level.m_6443_(LivingEntity.class, box, (e) -> {
                    return e.m_6084_() && e != sp;
                });
                LivingEntity t = null;
                double best = Double.MAX_VALUE;

                // m_20280_ is compared without a square root. That is enough here because only the
                // ordering matters.
                for (LivingEntity e : list) {
                    double d = e.m_20280_(sp);
                    if (d < best) {
                        best = d;
                        t = e;
                    }
                }

                if (t == null) {
                    inst.setCoolDown(2);
                } else {
                    startThird(inst, sp, level, t, dir);
                }
            }
        }
    }

    /**
     * Catches one target and schedules a stomp 6 ticks later. The tick handler reads the stored
     * target, position and banked damage to resolve it.
     */
    private static void dragonCatch(ManasSkillInstance inst, ServerPlayer sp, ServerLevel level) {
        if (!isUnarmed(sp)) {
            inst.setCoolDown(3);
        } else {
            LivingEntity t = findTarget(sp, 12.0);
            if (t == null) {
                inst.setCoolDown(3);
            } else {
                // The target must be within 5 blocks, or must report m_20096_ as false. For
                // example, an entity 10 blocks away qualifies only when that flag is false.
                boolean close = sp.m_20270_(t) <= 5.0F;
                boolean airborne = !t.m_20096_();
                if (!close && !airborne) {
                    inst.setCoolDown(3);
                } else {
                    // Both entities are moved to the target's column at ground height: the caster
                    // 1.2 above and the target 0.05 above, with the target's motion zeroed.
                    BlockPos g = groundBelow(level, t.m_20183_());
                    Vec3 pos = new Vec3(t.m_20185_(), (double) g.m_123342_(), t.m_20189_());
                    tp(level, sp, pos.f_82479_, pos.f_82480_ + 1.2, pos.f_82481_, sp.m_146908_(), sp.m_146909_());
                    tp(level, t, pos.f_82479_, pos.f_82480_ + 0.05, pos.f_82481_);
                    t.m_20334_(0.0, 0.0, 0.0);
                    t.f_19812_ = true;
                    t.f_19864_ = true;
                    // The banked damage is taken at catch time and saved with the stomp, so damage
                    // taken during the 6-tick wait is banked for the next use.
                    float stored = consumeStored(sp);
                    CompoundTag r = root(sp);
                    // The tick handler fires when it reads 1, which happens on the sixth tick
                    // after this press.
                    r.m_128405_("dragon_stomp_t", 6);
                    r.m_128359_("dragon_stomp_target", t.m_20148_().toString());
                    r.m_128347_("dragon_stomp_x", pos.f_82479_);
                    r.m_128347_("dragon_stomp_y", pos.f_82480_);
                    r.m_128347_("dragon_stomp_z", pos.f_82481_);
                    r.m_128350_("dragon_stomp_stored", stored);
                    sp.getPersistentData().m_128365_("tms_mori", r);
                    level.m_8767_(ParticleTypes.f_123797_, pos.f_82479_, pos.f_82480_ + 0.3, pos.f_82481_, 30, 0.6, 0.2, 0.6, 0.15);
                    level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12008_, SoundSource.PLAYERS, 1.1F, 0.8F);
                    inst.addMasteryPoint(sp);
                    inst.setCoolDown(15);
                }
            }
        }
    }

    /**
     * Has two branches keyed on wukong_t. An active transformation turns a press into a sky leap
     * with a delayed slam. Otherwise the press starts the transformation, if a revive happened
     * today.
     */
    private static void wukong(ManasSkillInstance inst, ServerPlayer sp, ServerLevel level) {
        CompoundTag r = root(sp);
        int wt = r.m_128451_("wukong_t");
        if (wt > 0) {
            // While transformed: leap into the sky and schedule a slam at the looked-at point
            HitResult hit = sp.m_19907_(160.0, 0.0F, false);
            // Takes the hit location of a 160-block pick from the eye. If nothing is hit, the
            // endpoint at full range is still used as the slam point.
            Vec3 end = hit.m_82450_();
            Vec3 sky = sp.m_20182_().m_82520_(0.0, (double) 50.0F, 0.0);
            tp(level, sp, sky.f_82479_, sky.f_82480_, sky.f_82481_, sp.m_146908_(), sp.m_146909_());
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12519_, SoundSource.PLAYERS, 1.2F, 0.9F);
            level.m_8767_(ParticleTypes.f_123796_, sky.f_82479_, sky.f_82480_, sky.f_82481_, 40, 1.6, 0.8, 1.6, 0.02);
            level.m_8767_(ParticleTypes.f_123810_, sky.f_82479_, sky.f_82480_ + 0.6, sky.f_82481_, 40, 0.8, 0.6, 0.8, 0.02);
            level.m_8767_(ParticleTypes.f_123760_, sky.f_82479_, sky.f_82480_ + 0.8, sky.f_82481_, 120, 1.2, 1.0, 1.2, 0.25);
            // The slam fires 10 ticks later at the picked point, 0.25 higher. Meanwhile the caster
            // hangs 50 blocks above the starting position.
            r.m_128405_("wukong_slam_t", 10);
            r.m_128347_("wukong_slam_x", end.f_82479_);
            r.m_128347_("wukong_slam_y", end.f_82480_ + 0.25);
            r.m_128347_("wukong_slam_z", end.f_82481_);
            sp.getPersistentData().m_128365_("tms_mori", r);
            inst.addMasteryPoint(sp);
            // A cooldown of 300 limits leaps to one per 300 ticks within the 2400-tick
            // transformation.
            inst.setCoolDown(300);
        } else {
            // The transformation is only available on the same day as a revive
            long day = level.m_46468_() / 24000L;
            // The day index is game time divided by 24000 with truncation; for example, time 50000
            // is day 2. The check passes only when onDeath recorded a revive on that same day and
            // can_master is still set.
            long last = r.m_128454_("last_revive_day");
            boolean can = r.m_128471_("can_master") && last == day;
            if (!can) {
                inst.setCoolDown(2);
            } else {
                // Clearing can_master first makes each revive unlock at most one transformation.
                r.m_128379_("can_master", false);
                r.m_128405_("wukong_t", 2400);
                r.m_128347_("wukong_old_ep", TensuraEPCapability.getEP(sp));
                r.m_128379_("wukong_revert_pending", true);
                // Base values are saved before applyWukongStatSync overwrites them. If these two
                // steps were swapped, the revert would restore the summed values instead of the
                // originals.
                r.m_128347_("wukong_old_max_hp", baseAttr(sp, Attributes.f_22276_));
                r.m_128347_("wukong_old_atk", baseAttr(sp, Attributes.f_22281_));
                r.m_128347_("wukong_old_armor", baseAttr(sp, Attributes.f_22284_));
                r.m_128347_("wukong_old_tough", baseAttr(sp, Attributes.f_22285_));
                r.m_128347_("wukong_old_kb_res", baseAttr(sp, Attributes.f_22278_));
                sp.getPersistentData().m_128365_("tms_mori", r);
                // The stat sync runs before the heal, so health fills to the new, larger maximum.
                applyWukongStatSync(sp);
                sp.m_21153_(sp.m_21233_());
                double baseEp = TensuraEPCapability.getEP(sp);
                // Both the maximum and the current EP are multiplied by 4, using values read after
                // the old EP was saved. For example, 1000 becomes 4000, and the revert later
                // restores 1000.
                TensuraEPCapability.setLivingEP(sp, baseEp * (double) 4.0F);
                TensuraEPCapability.setCurrentLivingEP(sp, TensuraEPCapability.getCurrentEP(sp) * (double) 4.0F);
                // updateEP is called after both setters so the new figures take effect together;
                // the revert follows the same order.
                TensuraEPCapability.updateEP(sp);
                applyWukongBuffs(sp);
                level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 2.0F, 0.9F);
                level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11860_, SoundSource.PLAYERS, 1.6F, 0.8F);
                level.m_8767_(ParticleTypes.f_123747_, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 30, 0.9, 1.0, 0.9, 0.02);
                level.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 80, 1.2, 1.0, 1.2, 0.03);
                level.m_8767_(ParticleTypes.f_123760_, sp.m_20185_(), sp.m_20186_() + 0.9, sp.m_20189_(), 180, 1.4, 1.0, 1.4, 0.35);
                inst.addMasteryPoint(sp);
                inst.setCoolDown(0);
            }
        }
    }

    /**
     * Registered on the Forge bus with static handlers. Each handler first checks hasMori on the
     * relevant player, so the skill has no effect on players who do not own it.
     */
    @Mod.EventBusSubscriber(
            modid = "tensuramoreskills",
            bus = Mod.EventBusSubscriber.Bus.FORGE
    )
    public static class MoriEvents {
        /**
         * Resolves the skill from the registry on every call. If the id is not registered, this
         * returns false and every handler treats the player as not owning the skill.
         */
        private static boolean hasMori(Player p) {
            ManasSkill sk = SkillAPI.getSkillRegistry().getValue(MoriEqualToTheHeavensSkill.SKILL_ID);
            if (sk == null) {
                return false;
            } else {
                return SkillUtils.hasSkill(p, sk);
            }
        }

        /**
         * Returns null when the skill is not registered, the player has no storage, or the skill
         * was not learned. Callers must handle null.
         */
        private static ManasSkillInstance moriInst(Player p) {
            ManasSkill sk = (ManasSkill) SkillAPI.getSkillRegistry().getValue(MoriEqualToTheHeavensSkill.SKILL_ID);
            if (sk == null) {
                return null;
            } else {
                SkillStorage st = SkillAPI.getSkillsFrom(p);
                return st == null ? null : (ManasSkillInstance) st.getSkill(sk).orElse(null);
            }
        }

        /**
         * True when either of the two source flags m_19378_ or m_19376_ is set. An exception from
         * either call is swallowed and counts as false. Bypassing sources skip both the 0.6
         * reduction and the damage bank.
         */
        private static boolean bypass(DamageSource src) {
            boolean b = false;

            try {
                b = src.m_19378_() || src.m_19376_();
            } catch (Throwable ignored) {
            }

            return b;
        }

        /**
         * Adds +5 to attack range and reach distance, each by ADDITION and keyed by REACH_UUID. It
         * is called every tick, so the lookup before adding is what keeps it from stacking.
         */
        private static void ensurePunchReach(ServerPlayer sp) {
            AttributeInstance atkRange = sp.m_21051_((Attribute) ForgeMod.ATTACK_RANGE.get());
            // An attribute the player does not have is skipped; nothing is added for it.
            if (atkRange != null && atkRange.m_22111_(MoriEqualToTheHeavensSkill.REACH_UUID) == null) {
                atkRange.m_22118_(new AttributeModifier(MoriEqualToTheHeavensSkill.REACH_UUID, "mori_attack_range", 5.0, AttributeModifier.Operation.ADDITION));
            }

            AttributeInstance reachDist = sp.m_21051_((Attribute) ForgeMod.REACH_DISTANCE.get());
            if (reachDist != null && reachDist.m_22111_(MoriEqualToTheHeavensSkill.REACH_UUID) == null) {
                reachDist.m_22118_(new AttributeModifier(MoriEqualToTheHeavensSkill.REACH_UUID, "mori_reach_distance", 5.0, AttributeModifier.Operation.ADDITION));
            }

        }

        /**
         * Two routes lead to true: an active MinigameTicks counter in the
         * "tensuramoreskills_chara" compound, or a source id containing a listed token. Either
         * makes onDamageStore treat the hit as lethal even when it is small.
         */
        private static boolean isConditionalKill(ServerPlayer sp, DamageSource src) {
            CompoundTag pd = sp.getPersistentData();
            // The compound is only read when present, so a player without it falls through to the
            // token check.
            if (pd.m_128441_("tensuramoreskills_chara")) {
                CompoundTag cr = pd.m_128469_("tensuramoreskills_chara");
                if (cr.m_128451_("MinigameTicks") > 0) {
                    return true;
                }
            }

            // A failing or null id call leaves an empty string, which contains none of the tokens,
            // so such sources are never conditional.
            String id = "";
            try {
                id = src.m_19385_();
            } catch (Throwable ignored) {
            }

            if (id == null) {
                id = "";
            }

            // Lowercasing lets, for example, an id containing "Karma" match the token "karma".
            id = id.toLowerCase();

            // Empty tokens are skipped because every string contains the empty string, and an
            // empty token would make every source conditional.
            for (String t : MoriEqualToTheHeavensSkill.CONDITIONAL_ONE_SHOT_TOKENS) {
                if (!t.isEmpty() && id.contains(t)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Compares the incoming amount with current health. Non-positive amounts are never lethal.
         */
        private static boolean isOneShot(ServerPlayer sp, float incoming) {
            if (incoming <= 0.0F) {
                return false;
            } else {
                float hp = sp.m_21223_();
                // Example: with health 12, an incoming 12 is lethal and 11.9 is not.
                return hp - incoming <= 0.0F || incoming >= hp;
            }
        }

        /**
         * Reads the health snapshot written at the end of the previous player tick. In onDeath
         * this describes the state before the killing blow.
         */
        private static boolean wasNearMaxHp(ServerPlayer sp) {
            CompoundTag r = MoriEqualToTheHeavensSkill.root(sp);
            // Both values read 0 before the first tick has written them. lastMax is then 0, and
            // the method returns false.
            float lastHp = r.m_128457_("last_hp");
            float lastMax = r.m_128457_("last_max");
            // A maximum of 0 or less is treated as not near max, which also avoids a division by
            // zero.
            if (lastMax <= 0.0F) {
                return false;
            } else {
                return lastHp / lastMax >= 0.95F;
            }
        }

        /**
         * Same 0.95 ratio as wasNearMaxHp, applied to the current values.
         */
        private static boolean isNearMaxHpNow(ServerPlayer sp) {
            float max = sp.m_21233_();
            if (max <= 0.0F) {
                return false;
            } else {
                return sp.m_21223_() / max >= 0.95F;
            }
        }

        /**
         * Sets health to 35 percent of the maximum, never below 1 and never above the maximum. It
         * then adds three vanilla effects and plays the revive particles and sounds.
         */
        private static void oneShotSave(ServerPlayer sp, ServerLevel level) {
            // Example: a maximum of 40 gives 14; a maximum of 2 gives 0.7, which is raised to 1.
            sp.m_21153_(Math.max(1.0F, Math.min(sp.m_21233_(), sp.m_21233_() * 0.35F)));
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 160, 3, false, false, false));
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 5, false, false, false));
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 200, 0, false, false, false));
            level.m_8767_(ParticleTypes.f_123767_, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 60, 0.8, 1.0, 0.8, 0.22);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 1.35F, 1.15F);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11860_, SoundSource.PLAYERS, 0.8F, 1.35F);
        }

        /**
         * Runs at END phase for server players who own the skill. Steps run in this order: reach
         * modifiers, axe window, combo hits, dragon stomp, Wukong slam, transformation timer and
         * revert, health snapshot, then a single write-back of the compound and removal of five
         * vanilla effects.
         */
        @SubscribeEvent
        public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
            if (event.phase == TickEvent.Phase.END) {
                if (event.player instanceof ServerPlayer) {
                    ServerPlayer sp = (ServerPlayer) event.player;
                    if (!(sp.f_19853_ instanceof ServerLevel)) {
                        return;
                    }

                    ServerLevel level = (ServerLevel) sp.f_19853_;
                    if (!hasMori(sp)) {
                        return;
                    }

                    // Called every tick because the method itself prevents duplicate modifiers.
                    ensurePunchReach(sp);
                    CompoundTag r = MoriEqualToTheHeavensSkill.root(sp);
                    // The window counts down one per tick. When it reaches 0, the next tick
                    // removes the gathered list, and a later recast then finds no match.
                    int axe = r.m_128451_("axe_recast");
                    if (axe > 0) {
                        r.m_128405_("axe_recast", axe - 1);
                    } else if (r.m_128441_("axe_list")) {
                        r.m_128473_("axe_list");
                    }

                    // Third mode: one hit every 6 ticks, the third hit slams the target down
                    int thirdT = r.m_128451_("third_t");
                    // The counter is decremented before the modulo test. Starting from 18, the
                    // hits fire at remaining values 12, 6 and 0, as stages 0, 1 and 2.
                    if (thirdT > 0) {
                        r.m_128405_("third_t", thirdT - 1);
                        int after = thirdT - 1;
                        // Stage is read only here. Each hit raises it by one, so it matches the
                        // number of hits already landed.
                        if (after % 6 == 0) {
                            int stage = r.m_128451_("third_stage");
                            String tid = r.m_128461_("third_target");
                            LivingEntity t = null;

                            // A missing or malformed UUID string makes fromString throw. The
                            // exception is caught, the target stays null, and the combo is
                            // cancelled below. The same happens when the entity is not loaded in
                            // this level or not alive.
                            try {
                                UUID u = UUID.fromString(tid);
                                Entity e = level.m_8791_(u);
                                if (e instanceof LivingEntity) {
                                    LivingEntity le = (LivingEntity) e;
                                    if (le.m_6084_()) {
                                        t = le;
                                    }
                                }
                            } catch (Throwable ignored) {
                            }

                            // Falls back to the current look when the saved direction is nearly
                            // zero, then normalizes. The fling below therefore has length 1.55
                            // plus its upward part.
                            Vec3 dashDir = new Vec3(r.m_128459_("third_dirx"), r.m_128459_("third_diry"), r.m_128459_("third_dirz"));
                            if (dashDir.m_82556_() < 1.0E-6) {
                                dashDir = sp.m_20154_().m_82541_();
                            }

                            dashDir = dashDir.m_82541_();
                            // Cancelling resets the timer and stage but keeps third_hit and the
                            // saved direction; startThird overwrites them on the next use.
                            if (t == null) {
                                r.m_128405_("third_t", 0);
                                r.m_128473_("third_target");
                                r.m_128405_("third_stage", 0);
                            } else {
                                float hit = r.m_128457_("third_hit");
                                // The direction points from the caster to a spot 0.2 above the
                                // target's feet. If the caster is already on that spot, the dash
                                // direction is used instead.
                                Vec3 to = t.m_20182_().m_82520_(0.0, 0.2, 0.0).m_82546_(sp.m_20182_()).m_82541_();
                                if (to.m_82556_() < 1.0E-6) {
                                    to = dashDir;
                                }

                                // The caster is placed 1.6 blocks back from the target along that
                                // direction and 0.2 up, so each hit starts with the caster beside
                                // the target.
                                Vec3 tpPos = t.m_20182_().m_82546_(to.m_82490_(1.6)).m_82520_(0.0, 0.2, 0.0);
                                MoriEqualToTheHeavensSkill.tp(level, sp, tpPos.f_82479_, tpPos.f_82480_, tpPos.f_82481_, sp.m_146908_(), sp.m_146909_());
                                t.f_19802_ = 0;
                                t.m_6469_(MoriEqualToTheHeavensSkill.mori(sp), hit);
                                MoriEqualToTheHeavensSkill.applyBrain(sp, t);
                                if (MoriEqualToTheHeavensSkill.recoilProc(sp, true)) {
                                    MoriEqualToTheHeavensSkill.applyRecoil(sp, t);
                                }

                                MoriEqualToTheHeavensSkill.shockwaveFx(level, t.m_20182_(), 0.9F);
                                // The first two hits knock the target along the dash direction.
                                // The third pins it to the ground with downward motion and may
                                // break blocks under it.
                                if (stage < 2) {
                                    Vec3 fling = dashDir.m_82490_(1.55).m_82520_(0.0, 0.2, 0.0);
                                    t.m_20256_(fling);
                                    t.f_19812_ = true;
                                    t.f_19864_ = true;
                                    t.f_19789_ = 0.0F;
                                } else {
                                    // The target is placed 0.02 above the ground height that
                                    // groundBelow found, then given -1.6 vertical motion.
                                    BlockPos g = MoriEqualToTheHeavensSkill.groundBelow(level, t.m_20183_());
                                    MoriEqualToTheHeavensSkill.tp(level, t, t.m_20185_(), (double) g.m_123342_() + 0.02, t.m_20189_());
                                    t.m_20334_(0.0, -1.6, 0.0);
                                    t.f_19812_ = true;
                                    t.f_19864_ = true;
                                    t.f_19789_ = 0.0F;
                                    // Blocks are broken in the 3 by 3 layer one below the landing
                                    // height.
                                    BlockPos gp = new BlockPos(t.m_20185_(), (double) (g.m_123342_() - 1), t.m_20189_());

                                    for (int dx = -1; dx <= 1; ++dx) {
                                        for (int dz = -1; dz <= 1; ++dz) {
                                            BlockPos bp = gp.m_7918_(dx, 0, dz);
                                            // Each block breaks with 35 percent chance, only if
                                            // its m_60800_ value is not negative and it has no
                                            // block entity. It is removed with m_46961_ passing
                                            // false.
                                            if (level.f_46441_.m_188501_() < 0.35F && level.m_8055_(bp).m_60800_(level, bp) >= 0.0F && level.m_7702_(bp) == null) {
                                                level.m_46961_(bp, false);
                                            }
                                        }
                                    }

                                    level.m_5594_(null, t.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 1.1F, 0.9F);
                                }

                                // The stage advances after every hit. Once stage 2 has run, all
                                // combo keys are reset together.
                                r.m_128405_("third_stage", stage + 1);
                                if (stage >= 2) {
                                    r.m_128405_("third_t", 0);
                                    r.m_128473_("third_target");
                                    r.m_128405_("third_stage", 0);
                                    r.m_128473_("third_hit");
                                    r.m_128473_("third_dirx");
                                    r.m_128473_("third_diry");
                                    r.m_128473_("third_dirz");
                                }
                            }
                        }
                    }

                    // Same countdown pattern as the combo, with a single firing: the stomp
                    // resolves on the tick that reads 1 and writes 0.
                    int stompT = r.m_128451_("dragon_stomp_t");
                    if (stompT > 0) {
                        r.m_128405_("dragon_stomp_t", stompT - 1);
                        if (stompT == 1) {
                            String tid = r.m_128461_("dragon_stomp_target");
                            LivingEntity t = null;

                            try {
                                UUID u = UUID.fromString(tid);
                                Entity e = level.m_8791_(u);
                                if (e instanceof LivingEntity) {
                                    LivingEntity le = (LivingEntity) e;
                                    if (le.m_6084_()) {
                                        t = le;
                                    }
                                }
                            } catch (Throwable ignored) {
                            }

                            double x = r.m_128459_("dragon_stomp_x");
                            double y = r.m_128459_("dragon_stomp_y");
                            double z = r.m_128459_("dragon_stomp_z");
                            // The banked damage saved at catch time is read here, and it no longer
                            // depends on the current bank.
                            float stored = r.m_128457_("dragon_stomp_stored");
                            if (t != null) {
                                int wukongTicks = MoriEqualToTheHeavensSkill.root(sp).m_128451_("wukong_t");
                                float dmg;
                                // Inside the transformation the stomp deals 380 plus 65 percent of
                                // the saved bank; otherwise 55 plus the full bank. With 100 saved,
                                // that is 445 versus 155.
                                if (wukongTicks > 0) {
                                    dmg = 380.0F + stored * 0.65F;
                                } else {
                                    dmg = 55.0F + stored;
                                }

                                t.f_19802_ = 0;
                                t.m_6469_(MoriEqualToTheHeavensSkill.mori(sp), dmg);
                                // The debuff storm is only applied outside the transformation.
                                if (wukongTicks <= 0) {
                                    MoriEqualToTheHeavensSkill.applyDragonDebuffStorm(sp, t);
                                }

                                MoriEqualToTheHeavensSkill.applyBrain(sp, t);
                                if (MoriEqualToTheHeavensSkill.recoilProc(sp, true)) {
                                    MoriEqualToTheHeavensSkill.applyRecoil(sp, t);
                                }

                                t.m_20334_(0.0, -2.2, 0.0);
                                t.f_19812_ = true;
                                t.f_19864_ = true;
                                t.f_19789_ = 0.0F;
                                MoriEqualToTheHeavensSkill.shockwaveFx(level, new Vec3(x, y, z), 1.45F);
                                // Blocks break with 55 percent chance in the 3 by 3 layer below
                                // the saved catch height, not below the target's current position.
                                BlockPos gp = new BlockPos(x, y - 1.0, z);

                                for (int dx = -1; dx <= 1; ++dx) {
                                    for (int dz = -1; dz <= 1; ++dz) {
                                        BlockPos bp = gp.m_7918_(dx, 0, dz);
                                        if (level.f_46441_.m_188501_() < 0.55F && level.m_8055_(bp).m_60800_(level, bp) >= 0.0F && level.m_7702_(bp) == null) {
                                            level.m_46961_(bp, false);
                                        }
                                    }
                                }

                                // Player targets have spiritual form set and synced before the
                                // spiritual hit.
                                if (t instanceof Player) {
                                    Player tp = (Player) t;
                                    TensuraPlayerCapability.getFrom(tp).ifPresent((given) -> {
                                        ITensuraPlayerCapability cap = (ITensuraPlayerCapability) given;
                                        cap.setSpiritualForm(true);
                                        TensuraPlayerCapability.sync(tp);
                                    });
                                }

                                // The spiritual hit uses Float.MAX_VALUE. Any exception is
                                // swallowed so the cleanup below still runs.
                                try {
                                    DamageSourceHelper.directSpiritualHurt(t, sp, Float.MAX_VALUE, 0.0F);
                                } catch (Throwable ignored) {
                                }
                            }

                            // The stomp keys are cleared whether or not a target was found. The
                            // timer already reads 0, so a stale stomp cannot fire twice.
                            r.m_128473_("dragon_stomp_target");
                            r.m_128473_("dragon_stomp_x");
                            r.m_128473_("dragon_stomp_y");
                            r.m_128473_("dragon_stomp_z");
                            r.m_128473_("dragon_stomp_stored");
                        }
                    }

                    // Fires 10 ticks after the leap. It moves the caster onto the picked point and
                    // runs a kill sequence on every alive entity in a 100 by 50 by 100 box around
                    // it.
                    int slam = r.m_128451_("wukong_slam_t");
                    if (slam > 0) {
                        r.m_128405_("wukong_slam_t", slam - 1);
                        if (slam == 1) {
                            double sx = r.m_128459_("wukong_slam_x");
                            double sy = r.m_128459_("wukong_slam_y");
                            double sz = r.m_128459_("wukong_slam_z");
                            MoriEqualToTheHeavensSkill.tp(level, sp, sx, sy, sz, sp.m_146908_(), sp.m_146909_());
                            Vec3 at = new Vec3(sx, sy, sz);
                            MoriEqualToTheHeavensSkill.slamGodFx(level, at);
                            MoriEqualToTheHeavensSkill.shockwaveFx(level, at, 2.35F);
                            // The box extends 50 blocks horizontally and 25 vertically from the
                            // landing point, so it can reach far beyond the caster's view.
                            AABB box = new AABB(sx - 50.0, sy - 25.0, sz - 50.0, sx + 50.0, sy + 25.0, sz + 50.0);
                            List<LivingEntity> victims = sp.f_19853_.m_6443_(LivingEntity.class, box, (e) -> {
                                return e.m_6084_() && e != sp;
                            });

                            for (LivingEntity v : victims) {
                                // As with the axe gather, players with the m_7500_ or m_5833_ flag
                                // are skipped entirely.
                                if (v instanceof Player && (((Player) v).m_7500_() || ((Player) v).m_5833_())) {
                                    continue;
                                }

                                v.f_19802_ = 0;
                                v.f_20916_ = 0;
                                v.f_20919_ = 0;
                                Vec3 vp = v.m_20182_().m_82520_(0.0, (double) v.m_20206_() * 0.55, 0.0);
                                level.m_8767_(ParticleTypes.f_123747_, vp.f_82479_, vp.f_82480_, vp.f_82481_, 6, 0.35, 0.35, 0.35, 0.02);
                                level.m_8767_(ParticleTypes.f_123810_, vp.f_82479_, vp.f_82480_, vp.f_82481_, 80, 0.85, 0.65, 0.85, 0.03);
                                level.m_8767_(ParticleTypes.f_123760_, vp.f_82479_, vp.f_82480_, vp.f_82481_, 220, 1.35, 0.85, 1.35, 0.35);
                                level.m_8767_(ParticleTypes.f_123799_, vp.f_82479_, vp.f_82480_, vp.f_82481_, 140, 0.95, 0.35, 0.95, 0.04);
                                level.m_8767_(ParticleTypes.f_123746_, vp.f_82479_, vp.f_82480_, vp.f_82481_, 70, 0.8, 0.55, 0.8, 0.1);
                                level.m_5594_(null, v.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 1.2F, 0.65F);
                                level.m_5594_(null, v.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 0.9F, 0.75F);
                                level.m_5594_(null, v.m_20183_(), SoundEvents.f_11860_, SoundSource.PLAYERS, 0.8F, 0.8F);
                                // Escalating kill attempts, each only if the victim is still alive
                                v.m_6469_(DamageSource.f_19317_, Float.MAX_VALUE);
                                // Each later step runs only if m_6084_ still reports the victim
                                // alive, so victims that die early skip the harsher steps.
                                if (v.m_6084_()) {
                                    v.m_21153_(0.0F);
                                }

                                if (v.m_6084_()) {
                                    // Drains magicule and aura by 20000 times the victim's maximum
                                    // values. Spiritual health is then set to the maximum divided
                                    // by 20000; for example, a maximum of 100 gives 0.005.
                                    TensuraEPCapability.getFrom(v).ifPresent((given) -> {
                                        ITensuraEPCapability cap = (ITensuraEPCapability) given;
                                        double MP = v.m_21133_((Attribute) TensuraAttributeRegistry.MAX_MAGICULE.get()) * (double) 20000.0F;
                                        double AP = v.m_21133_((Attribute) TensuraAttributeRegistry.MAX_AURA.get()) * (double) 20000.0F;
                                        double SHP = v.m_21133_((Attribute) TensuraAttributeRegistry.MAX_SPIRITUAL_HEALTH.get()) / (double) 20000.0F;
                                        SkillHelper.drainMP(v, sp, MP, false);
                                        SkillHelper.drainAP(v, sp, AP);
                                        SkillHelper.drainEnergy(v, sp, AP, false);
                                        cap.setSpiritualHealth(SHP);
                                    });
                                }

                                if (v.m_6084_()) {
                                    try {
                                        DamageSourceHelper.directSpiritualHurt(v, sp, Float.MAX_VALUE, 0.0F);
                                    } catch (Throwable ignored) {
                                    }
                                }

                                if (v.m_6084_()) {
                                    try {
                                        v.m_6469_(DamageSource.f_19317_, Float.MAX_VALUE);
                                    } catch (Throwable ignored) {
                                    }
                                }

                                if (v.m_6084_()) {
                                    try {
                                        v.m_6074_();
                                    } catch (Throwable ignored) {
                                    }
                                }

                                // m_146870_ is reserved for non-players that are still alive after
                                // every earlier step.
                                if (!(v instanceof Player) && v.m_6084_()) {
                                    try {
                                        v.m_146870_();
                                    } catch (Throwable ignored) {
                                    }
                                }

                                // These steps run for each victim whether or not it died: a small
                                // upward motion, brain damage, and recoil, which returns true
                                // while the transformation lasts.
                                v.m_20334_(0.0, 0.45, 0.0);
                                v.f_19812_ = true;
                                v.f_19864_ = true;
                                MoriEqualToTheHeavensSkill.applyBrain(sp, v);
                                if (MoriEqualToTheHeavensSkill.recoilProc(sp, true)) {
                                    MoriEqualToTheHeavensSkill.applyRecoil(sp, v);
                                }

                                level.m_8767_(ParticleTypes.f_123812_, v.m_20185_(), v.m_20186_() + 0.2, v.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
                                level.m_8767_(ParticleTypes.f_235902_, v.m_20185_(), v.m_20186_() + 0.2, v.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
                            }

                            // Only the coordinates are removed. The timer already reads 0, and a
                            // new leap writes all four keys again.
                            r.m_128473_("wukong_slam_x");
                            r.m_128473_("wukong_slam_y");
                            r.m_128473_("wukong_slam_z");
                        }
                    }

                    // While positive, the timer decrements and the buffs are reapplied every tick.
                    // The 2400 set at the start lasts 2400 ticks.
                    int wt = r.m_128451_("wukong_t");
                    if (wt > 0) {
                        r.m_128405_("wukong_t", wt - 1);
                        MoriEqualToTheHeavensSkill.applyWukongBuffs(sp);
                    } else if (r.m_128471_("wukong_revert_pending")) {
                        // Transformation ended: restore the saved EP and attributes
                        double oldEp = r.m_128459_("wukong_old_ep");
                        // The EP restore is skipped when the saved value is 0 or missing. Current
                        // EP is capped at the old maximum, so for example 3500 of 4000 drops to
                        // 1000.
                        if (oldEp > 0.0) {
                            TensuraEPCapability.setLivingEP(sp, oldEp);
                            TensuraEPCapability.setCurrentLivingEP(sp, Math.min(TensuraEPCapability.getCurrentEP(sp), oldEp));
                            TensuraEPCapability.updateEP(sp);
                        }

                        // Saved base values are written back with floors of 1 for health and
                        // attack, 0 for armor and toughness, and a clamp to [0,1] for knockback
                        // resistance. Health is then cut to the restored maximum.
                        MoriEqualToTheHeavensSkill.setBase(sp, Attributes.f_22276_, Math.max((double) 1.0F, r.m_128459_("wukong_old_max_hp")));
                        MoriEqualToTheHeavensSkill.setBase(sp, Attributes.f_22281_, Math.max((double) 1.0F, r.m_128459_("wukong_old_atk")));
                        MoriEqualToTheHeavensSkill.setBase(sp, Attributes.f_22284_, Math.max(0.0, r.m_128459_("wukong_old_armor")));
                        MoriEqualToTheHeavensSkill.setBase(sp, Attributes.f_22285_, Math.max(0.0, r.m_128459_("wukong_old_tough")));
                        MoriEqualToTheHeavensSkill.setBase(sp, Attributes.f_22278_, Math.max(0.0, Math.min(1.0, r.m_128459_("wukong_old_kb_res"))));
                        if (sp.m_21223_() > sp.m_21233_()) {
                            sp.m_21153_(sp.m_21233_());
                        }

                        // Clearing the pending flag makes the revert run once. Later ticks with
                        // wukong_t at 0 fall through.
                        r.m_128379_("wukong_revert_pending", false);
                        r.m_128473_("wukong_old_ep");
                        r.m_128473_("wukong_old_max_hp");
                        r.m_128473_("wukong_old_atk");
                        r.m_128473_("wukong_old_armor");
                        r.m_128473_("wukong_old_tough");
                        r.m_128473_("wukong_old_kb_res");
                        // Three vanilla effects are applied for 400 ticks after the revert.
                        sp.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 400, 2, false, false, false));
                        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 400, 2, false, false, false));
                        sp.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 400, 2, false, false, false));
                    }

                    // The snapshot is taken after everything else this tick, so onDeath reads the
                    // values from the end of the previous tick.
                    r.m_128350_("last_hp", sp.m_21223_());
                    r.m_128350_("last_max", sp.m_21233_());
                    sp.getPersistentData().m_128365_("tms_mori", r);
                    // These five effects are removed every tick. One applied between ticks stays
                    // until the next END phase.
                    sp.m_21195_(MobEffects.f_19614_);
                    sp.m_21195_(MobEffects.f_19615_);
                    sp.m_21195_(MobEffects.f_19612_);
                    sp.m_21195_(MobEffects.f_19610_);
                    sp.m_21195_(MobEffects.f_19604_);
                }
            }
        }

        /**
         * Reflects projectiles that hit a Mori player whose instance is not on cooldown. The
         * reflection is charged as a cooldown of 1 on the shared skill instance, so it also blocks
         * key presses for that tick.
         */
        @SubscribeEvent
        public static void onProjectileImpact(ProjectileImpactEvent event) {
            Projectile proj = event.getProjectile();
            if (!proj.f_19853_.f_46443_) {
                Entity hit = null;

                // Only entity hits are considered; block hits leave the projectile alone.
                if (event.getRayTraceResult() instanceof EntityHitResult) {
                    EntityHitResult ehr = (EntityHitResult) event.getRayTraceResult();
                    hit = ehr.m_82443_();
                }

                if (hit instanceof ServerPlayer) {
                    ServerPlayer sp = (ServerPlayer) hit;
                    if (!hasMori(sp)) {
                        return;
                    }

                    // Reflect the projectile back with boosted damage
                    ManasSkillInstance inst = moriInst(sp);
                    // A projectile arriving while the instance is on cooldown, including one from
                    // the previous reflection, is not reflected and hits normally.
                    if (inst != null && !inst.onCoolDown()) {
                        Vec3 loc = event.getRayTraceResult().m_82450_();
                        proj.m_146884_(loc);
                        // The new velocity has length 2 whatever the incoming speed was, so slow
                        // and fast projectiles return equally fast.
                        Vec3 reverse = proj.m_20184_().m_82541_().m_82490_((double) 2.0F);
                        proj.m_20256_(reverse.m_82548_());
                        // Setting the owner to the defender makes the reflected projectile count
                        // as theirs.
                        proj.m_5602_(sp);
                        if (proj instanceof TensuraProjectile) {
                            TensuraProjectile tp = (TensuraProjectile) proj;
                            // Damage is multiplied by 2.5 only for TensuraProjectile; for example,
                            // 8 becomes 20. Other projectile types keep their damage.
                            tp.setDamage(tp.getDamage() * 2.5F);
                        }

                        // Cancelling the impact stops this hit from landing. The projectile keeps
                        // flying with its new motion.
                        event.setCanceled(true);
                        inst.setCoolDown(1);
                        inst.markDirty();
                        sp.m_21011_(InteractionHand.MAIN_HAND, true);
                        sp.f_19853_.m_6263_((Player) null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0F, 1.0F);
                        ((ServerLevel) sp.f_19853_).m_8767_(ParticleTypes.f_123797_, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 10, 0.4, 0.6, 0.4, 0.2);
                        return;
                    }
                }

            }
        }

        /**
         * Dodges attacks against a Mori player. Each attack that reaches the end of this handler
         * plays the sound and is cancelled, then is allowed through again when canNegateDodge is
         * true.
         */
        @SubscribeEvent
        public static void onLivingAttack(LivingAttackEvent event) {
            if (!event.isCanceled() && !event.getEntity().f_19853_.f_46443_ && event.getEntity() instanceof ServerPlayer) {
                ServerPlayer sp = (ServerPlayer) event.getEntity();
                if (!hasMori(sp)) {
                    return;
                }

                DamageSource src = event.getSource();
                // Projectile sources with always-hit projectiles are not dodged. Non-projectile
                // sources with no direct entity are also left alone.
                if (src.m_19360_()) {
                    Entity de = src.m_7640_();
                    if (de instanceof Projectile) {
                        Projectile prj = (Projectile) de;
                        if (SkillUtils.isProjectileAlwaysHit(prj)) {
                            return;
                        }
                    }
                } else if (src.m_7640_() == null) {
                    return;
                }

                // Dodge the attack unless the source can negate dodging
                sp.f_19853_.m_6263_((Player) null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), SoundEvents.f_12318_, SoundSource.PLAYERS, 2.0F, 1.0F);
                // The sound has already played, so it also plays when the dodge is negated.
                event.setCanceled(true);
                // Because this event precedes the hurt events, a cancelled attack never reaches
                // onDamageReduction, onDamageStore or onMoriHit.
                if (SkillUtils.canNegateDodge(sp, src)) {
                    event.setCanceled(false);
                }
            }
        }

        /**
         * Takes 40 percent off incoming damage unless the hit is non-positive, lethal, or from a
         * bypassing source. Example: 10 becomes 6.
         */
        @SubscribeEvent
        public static void onDamageReduction(LivingHurtEvent event) {
            if (!event.isCanceled() && !event.getEntity().f_19853_.f_46443_ && event.getEntity() instanceof ServerPlayer) {
                ServerPlayer sp = (ServerPlayer) event.getEntity();
                if (!hasMori(sp)) {
                    return;
                }

                float amt = event.getAmount();
                if (amt <= 0.0F) {
                    return;
                }

                // The lethal check uses the amount before reduction. At 12 health, a 15 hit stays
                // 15 even though 9 would not kill.
                if (isOneShot(sp, amt)) {
                    return;
                }

                // Bypassing sources are tested after the lethal check; both lead to the damage
                // passing unchanged.
                if (bypass(event.getSource())) {
                    return;
                }

                // Only the amount changes. Banking happens later in onDamageStore, from the
                // reduced value.
                event.setAmount(amt * 0.6F);
            }
        }

        /**
         * Works on the final damage. A non-lethal, non-conditional hit is added to the bank unless
         * it bypasses. A lethal or conditional hit is cancelled only when health is near max right
         * now.
         */
        @SubscribeEvent
        public static void onDamageStore(LivingDamageEvent event) {
            if (!event.isCanceled() && !event.getEntity().f_19853_.f_46443_ && event.getEntity() instanceof ServerPlayer) {
                ServerPlayer sp = (ServerPlayer) event.getEntity();
                if (!hasMori(sp)) {
                    return;
                }

                if (!(sp.f_19853_ instanceof ServerLevel)) {
                    return;
                }

                ServerLevel level = (ServerLevel) sp.f_19853_;
                float amt = event.getAmount();
                if (amt <= 0.0F) {
                    return;
                }

                // A conditional source takes the save branch even for a small hit. At low health
                // such a hit then goes through unbanked.
                if (!isOneShot(sp, amt) && !isConditionalKill(sp, event.getSource())) {
                    if (!bypass(event.getSource())) {
                        CompoundTag r = MoriEqualToTheHeavensSkill.root(sp);
                        // The bank grows without a cap and is only reduced by consumeStored. For
                        // example, three hits of 6 bank 18.
                        r.m_128350_("stored", r.m_128457_("stored") + amt);
                        sp.getPersistentData().m_128365_("tms_mori", r);
                    }

                    return;
                }

                // Example: at 20 of 20 health, a 25 hit is cancelled and health becomes 7. At 10
                // of 20, the same hit goes through and onDeath decides.
                if (isNearMaxHpNow(sp)) {
                    event.setCanceled(true);
                    oneShotSave(sp, level);
                }
            }
        }

        /**
         * Fires for any hurt event whose causing entity is a Mori player, including this skill's
         * own mode hits. It enforces empty hands, applies on-hit effects and deals splash damage
         * around the victim.
         */
        @SubscribeEvent
        public static void onMoriHit(LivingHurtEvent event) {
            if (!event.isCanceled() && !event.getEntity().f_19853_.f_46443_) {
                Entity source = event.getSource().m_7639_();
                if (source instanceof ServerPlayer) {
                    ServerPlayer attacker = (ServerPlayer) source;
                    if (!hasMori(attacker)) {
                        return;
                    }

                    // With a held item, the damage is cancelled outright and a red message appears
                    // on the action bar, so an armed owner deals no damage this event reports.
                    if (!MoriEqualToTheHeavensSkill.isUnarmed(attacker)) {
                        event.setCanceled(true);
                        attacker.m_5661_(Component.m_237113_("Mori requires unarmed.").m_130940_(ChatFormatting.RED), true);
                        return;
                    }

                    // Splash hits come back through this handler with the shockwave id. Returning
                    // here keeps each splash from starting another.
                    if ("tensuramoreskills.mori_shockwave".equals(event.getSource().m_19385_())) {
                        return;
                    }

                    // The recoil check here passes false, so passive hits can proc recoil without
                    // mastery.
                    LivingEntity victim = event.getEntity();
                    MoriEqualToTheHeavensSkill.applyBrain(attacker, victim);
                    if (MoriEqualToTheHeavensSkill.recoilProc(attacker, false)) {
                        MoriEqualToTheHeavensSkill.applyRecoil(attacker, victim);
                    }

                    if (attacker.f_19853_ instanceof ServerLevel) {
                        ServerLevel sl = (ServerLevel) attacker.f_19853_;
                        MoriEqualToTheHeavensSkill.shockwaveFx(sl, victim.m_20182_(), 1.0F);
                    }

                    // Splash damage to entities around the victim
                    float splash = Math.max(4.0F, event.getAmount() * 0.35F);
                    // Splash damage is the larger of 4 and 35 percent of the current amount; for
                    // example, 40 gives 14 and 6 gives 4. It hits every other alive entity within
                    // 4 blocks horizontally and 1.5 vertically of the victim's box.
                    AABB wave = victim.m_20191_().m_82377_(4.0, 1.5, 4.0);
                    List<LivingEntity> nearby = attacker.f_19853_.m_6443_(LivingEntity.class, wave, (e) -> {
                        return e.m_6084_() && e != attacker && e != victim;
                    });

                    // Each splash target gets a small upward nudge added to its current motion,
                    // plus brain damage and a separate recoil roll.
                    for (LivingEntity extra : nearby) {
                        extra.f_19802_ = 0;
                        extra.m_6469_(MoriEqualToTheHeavensSkill.moriShockwave(attacker), splash);
                        extra.m_20256_(extra.m_20184_().m_82520_(0.0, 0.12, 0.0));
                        extra.f_19812_ = true;
                        extra.f_19864_ = true;
                        MoriEqualToTheHeavensSkill.applyBrain(attacker, extra);
                        if (MoriEqualToTheHeavensSkill.recoilProc(attacker, false)) {
                            MoriEqualToTheHeavensSkill.applyRecoil(attacker, extra);
                        }

                        if (attacker.f_19853_ instanceof ServerLevel) {
                            ServerLevel sl = (ServerLevel) attacker.f_19853_;
                            sl.m_8767_(ParticleTypes.f_235902_, extra.m_20185_(), extra.m_20186_() + 0.2, extra.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
                            sl.m_8767_(ParticleTypes.f_123796_, extra.m_20185_(), extra.m_20186_() + 0.15, extra.m_20189_(), 10, 1.0, 0.2, 1.0, 0.02);
                            sl.m_8767_(ParticleTypes.f_123810_, extra.m_20185_(), extra.m_20186_() + (double) extra.m_20206_() * 0.5, extra.m_20189_(), 8, 0.4, 0.25, 0.4, 0.02);
                            sl.m_5594_(null, extra.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.6F, 1.35F);
                        }
                    }

                }
            }
        }

        /**
         * Cancels deaths of Mori players. If health was near max either in the last snapshot or
         * now, the death is cancelled every time. Otherwise one revive per day is allowed, and
         * that revive unlocks the transformation for the rest of the day.
         */
        @SubscribeEvent
        public static void onDeath(LivingDeathEvent event) {
            if (!event.isCanceled() && !event.getEntity().f_19853_.f_46443_ && event.getEntity() instanceof ServerPlayer) {
                ServerPlayer sp = (ServerPlayer) event.getEntity();
                if (!hasMori(sp)) {
                    return;
                }

                if (!(sp.f_19853_ instanceof ServerLevel)) {
                    return;
                }

                ServerLevel level = (ServerLevel) sp.f_19853_;
                if (!wasNearMaxHp(sp) && !isNearMaxHpNow(sp)) {
                    // One revive per in-game day; it also unlocks the Wukong mode for that day
                    CompoundTag r = MoriEqualToTheHeavensSkill.root(sp);
                    // Same day index as in wukong, so the recorded day is the one the
                    // transformation checks.
                    long day = level.m_46468_() / 24000L;
                    long last = r.m_128454_("last_revive_day");
                    // A second low-health death on the same day is not cancelled and proceeds.
                    if (last == day) {
                        return;
                    }

                    // Recording the day and setting can_master is what the wukong mode requires
                    // before it can start.
                    event.setCanceled(true);
                    oneShotSave(sp, level);
                    r.m_128356_("last_revive_day", day);
                    r.m_128379_("can_master", true);
                    sp.getPersistentData().m_128365_("tms_mori", r);
                    return;
                }

                // Near-max deaths are saved without touching the recorded day or can_master, so
                // they neither use up nor grant the daily revive.
                event.setCanceled(true);
                oneShotSave(sp, level);
            }
        }
    }
}
