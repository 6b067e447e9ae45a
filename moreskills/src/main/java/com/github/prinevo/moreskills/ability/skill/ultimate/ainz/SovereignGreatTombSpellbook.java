/*
 * Runs the server side of each named spell. cast maps an id string to one private cast method.
 * Each method draws particle shapes through AinzSpellEffects, then damages, debuffs, drains EP,
 * moves or summons, and sends the caster a coloured Component. The class keeps no state of its
 * own: lasting state lives in entity persistent data under the TAG_ constants and in the Tensura
 * EP capability. Shared helpers cap damage, pick the nearest non-subordinate target and stack tick
 * counters. castFallenDown only arms a charge, and the blast itself is the separate public
 * fallenDownDetonate.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate.ainz;

import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.capability.ep.ITensuraEPCapability;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.data.pack.GearEPCount;
import com.github.manasmods.tensura.data.pack.TensuraData;
import com.github.manasmods.tensura.effect.template.SkillMobEffect;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;

import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-side cast executor for all Ainz spells.<br>
 * Every spell plays world effects through {@link AinzSpellEffects}.
 *
 * <p>Lore spells are represented as damage/debuff mechanics that fit TensuraEPCapability.</p>
 */
public final class SovereignGreatTombSpellbook {

    /**
     * Ceiling applied by hurtCapped to every hit. It is also the exact amount fallenDownDetonate
     * deals to each victim, so changing it changes that spell's damage too.
     */
    public static final float MAX_DAMAGE = 100_000.0F;

    // ===================== TEMP DEBUFF TAGS (stored in entity PersistentData) =====================
    public static final String TAG_AINZ_ANTI_SKILL_TICKS = "AinzAntiSkillTicks"; // target
    /**
     * The three tick counters written by hardAntiSkill, hardSlow and hardWeak keep the larger of
     * the stored and the new duration, so a shorter recast never shortens a running counter.
     */
    public static final String TAG_AINZ_SLOW_TICKS = "AinzSlowTicks";             // target
    public static final String TAG_AINZ_WEAK_TICKS = "AinzWeakTicks";             // target
    /**
     * Unlike the three counters above, Bone Prison overwrites this one directly. Purge Self
     * removes all four target counters from the caster.
     */
    public static final String TAG_AINZ_PRISON_TICKS = "AinzBonePrisonTicks";     // target

    /**
     * castFallenDown sets this to 60, together with a separate long "AinzFDStartTime" holding the
     * level game time. Nothing in this class reads either value back.
     */
    public static final String TAG_FALLEN_DOWN_TICKS = "AinzFallenDownTicks";     // self (charging)
    /**
     * castMirrorBarrier overwrites this with 120 on each cast, with no max-stacking.
     */
    public static final String TAG_AINZ_MIRROR_TICKS = "AinzMirrorTicks";         // self (barrier)
    /**
     * Written as 1.0F on every Mirror Barrier cast.
     */
    public static final String TAG_AINZ_MIRROR_POWER = "AinzMirrorPower";         // self (barrier)
    /**
     * Game time stamped only when Break Domination actually cleared a temporary owner. A cast with
     * no owner leaves the old value.
     */
    public static final String TAG_AINZ_LAST_OWNER_CLEAR = "AinzLastOwnerClear"; // gametime

    // ===================== SPELL IDS (keep stable) =====================
    public static final String FALLEN_DOWN = "FALLEN_DOWN"; // charge ability
    /**
     * These strings are the exact, case-sensitive keys matched by the switch in cast, so a caller
     * must send the same text. Any other string reaches the default branch.
     */
    public static final String IA_SHUB_NIGGURATH = "IA_SHUB_NIGGURATH";
    public static final String GRASP_HEART = "GRASP_HEART";
    public static final String CRACK_IN_THE_GROUND = "CRACK_IN_THE_GROUND";
    public static final String BLACK_HOLE = "BLACK_HOLE";
    public static final String NUCLEAR_BLAST = "NUCLEAR_BLAST";
    public static final String REALITY_SLASH = "REALITY_SLASH";
    public static final String WAIL_BANSHEE = "WAIL_OF_THE_BANSHEE";
    public static final String VERMILLION_NOVA = "VERMILLION_NOVA";
    public static final String METEOR_IMPACT = "METEOR_IMPACT";
    public static final String SILENCE_FIELD = "SILENCE_FIELD";
    public static final String ANTI_MAGIC_FIELD = "ANTI_MAGIC_FIELD";
    public static final String PERFECT_UNKNOWABLE = "PERFECT_UNKNOWABLE";
    public static final String GREATER_TELEPORT = "GREATER_TELEPORT";
    public static final String PURGE_SELF = "PURGE_SELF";
    public static final String BREAK_DOMINATION = "BREAK_DOMINATION";
    public static final String MIRROR_BARRIER = "MIRROR_BARRIER";
    public static final String BONE_PRISON = "BONE_PRISON";
    public static final String DIMENSION_LOCK = "DIMENSION_LOCK";
    public static final String SUMMON_SOUL_EATER = "SUMMON_SOUL_EATER";
    public static final String SUMMON_WRAITH_SWARM = "SUMMON_WRAITH_SWARM";
    public static final String SUMMON_DEATH_KNIGHT = "SUMMON_DEATH_KNIGHT";
    public static final String GREATER_BREAK_ITEM = "GREATER_BREAK_ITEM";

    /**
     * Search radius handed to nearestEnemy by Greater Break Item.
     */
    private static final int BREAK_RANGE = 35;
    /**
     * Passed through breakAllGearByEp to breakSlotGearEp for each of the six slots.
     */
    private static final double BREAK_EP_DRAIN = 175000.0;
    /**
     * Passed alongside BREAK_EP_DRAIN to each breakSlotGearEp call.
     */
    private static final int BREAK_DURABILITY_DAMAGE = 65;

    /**
     * Only static members exist, so the class cannot be instantiated.
     */
    private SovereignGreatTombSpellbook() {}

    // ===================== SWITCH =====================
    public static void cast(String id, ServerPlayer player) {
        // Precondition: the player's f_19853_ must be a ServerLevel, or this cast throws
        // ClassCastException before any spell runs.
        ServerLevel level = (ServerLevel) player.f_19853_;
        // A Java switch on a String compares with equals, and a null id throws
        // NullPointerException here rather than reaching default.
        switch (id) {
            case FALLEN_DOWN -> castFallenDown(player, level);
            case IA_SHUB_NIGGURATH -> castIaShubNiggurath(player, level);
            case GRASP_HEART -> castGraspHeart(player, level);
            case CRACK_IN_THE_GROUND -> castCrackInTheGround(player, level);
            case BLACK_HOLE -> castBlackHole(player, level);
            case NUCLEAR_BLAST -> castNuclearBlast(player, level);
            case REALITY_SLASH -> castRealitySlash(player, level);
            case WAIL_BANSHEE -> castWailBanshee(player, level);
            case VERMILLION_NOVA -> castVermillionNova(player, level);
            case METEOR_IMPACT -> castMeteorImpact(player, level);
            case SILENCE_FIELD -> castSilenceField(player, level);
            case ANTI_MAGIC_FIELD -> castAntiMagicField(player, level);
            case PERFECT_UNKNOWABLE -> castPerfectUnknowable(player, level);
            case GREATER_TELEPORT -> castGreaterTeleport(player, level);
            case PURGE_SELF -> castPurgeSelf(player, level);
            case BREAK_DOMINATION -> castBreakDomination(player, level);
            case MIRROR_BARRIER -> castMirrorBarrier(player, level);
            case BONE_PRISON -> castBonePrison(player, level);
            case DIMENSION_LOCK -> castDimensionLock(player, level);
            case GREATER_BREAK_ITEM -> castGreaterBreakItem(player, level);
            case SUMMON_SOUL_EATER -> castSummonSoulEater(player, level);
            case SUMMON_WRAITH_SWARM -> castSummonWraithSwarm(player, level);
            case SUMMON_DEATH_KNIGHT -> castSummonDeathKnight(player, level);
            // Unrecognised ids do not throw. The caster gets a red message containing the raw id,
            // and nothing else happens.
            default -> player.m_5661_(Component.m_237113_("Unknown spell: " + id).m_130940_(ChatFormatting.RED), true);
        }
    }

    // ===================== COMMON HELPERS =====================

    public static void hurtCapped(LivingEntity target, DamageSource source, float amount) {
        // Null targets and entities whose m_6084_() is false are ignored, so area loops may pass
        // anything from the query.
        if (target == null || !target.m_6084_()) return;
        // Clamps the amount into 0..MAX_DAMAGE. For example, -5 becomes 0 and returns early,
        // 250000 becomes 100000, and 20000 passes unchanged.
        float dmg = Math.min(MAX_DAMAGE, Math.max(0.0F, amount));
        // Zero or negative amounts never reach m_6469_.
        if (dmg <= 0.0F) return;
        target.m_6469_(source, dmg);
    }

    /**
     * Returns the closest living candidate within range, or null. Candidates exclude the caster,
     * anything with m_6084_() false, and anything SkillHelper.isSubordinate reports as the
     * caster's. Only the single-target spells use this filter; the area spells below build their
     * own filter without the subordinate check, so they also hit the caster's own summons.
     */
    public static LivingEntity nearestEnemy(ServerPlayer player, ServerLevel level, double range) {
        AABB box = player.m_20191_().m_82400_(range);
        java.util.List<LivingEntity> list = level.m_6443_(
                LivingEntity.class,
                box,
                e -> e != player && e.m_6084_() && !SkillHelper.isSubordinate(player, e)
        );
        // Every caller treats null as "no target" and returns before any effect or message.
        if (list.isEmpty()) return null;
        // Ascending by m_20280_ against the player, so index 0 is the nearest. List.sort is
        // stable, so ties keep query order.
        list.sort(Comparator.comparingDouble(e -> e.m_20280_(player)));
        return list.get(0);
    }

    // ===================== CHARGES =====================

    /**
     * Detonates Fallen Down around the player.
     */
    public static void fallenDownDetonate(ServerPlayer player, ServerLevel level) {
        Vec3 c = player.m_20182_();

        AinzSpellEffects.fallenDownImpact(level, c);

        AABB box = player.m_20191_().m_82400_(55.0);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, ent -> ent != player && ent.m_6084_())) {
            // MAX_DAMAGE passes through hurtCapped unchanged, so each victim takes 100000.
            hurtCapped(e, DamageSource.f_19317_, MAX_DAMAGE);
        }

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 4.5F, 0.35F);
        player.m_5661_(Component.m_237113_("☠ Fallen Down")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
    }

    // ===================== DEBUFF STACKING (max duration) =====================

    private static void hardAntiSkill(LivingEntity target, int ticks) {
        // Example: stored 200, new 160, so the tag stays 200. The MobEffectInstance itself is
        // still built from the new 160 ticks, at amplifier 1.
        if (target == null) return;
        target.getPersistentData().m_128405_(TAG_AINZ_ANTI_SKILL_TICKS,
                Math.max(target.getPersistentData().m_128451_(TAG_AINZ_ANTI_SKILL_TICKS), ticks));
        // Amplifier is fixed at 1 here, while the slow and weak helpers take it as a parameter.
        target.m_7292_(new MobEffectInstance(TensuraMobEffects.ANTI_SKILL.get(), ticks, 1, false, false, false));
    }

    /**
     * Same max-stacking rule as hardAntiSkill, applied to TAG_AINZ_SLOW_TICKS and f_19597_ at the
     * given amplifier.
     */
    private static void hardSlow(LivingEntity target, int ticks, int amp) {
        if (target == null) return;
        target.getPersistentData().m_128405_(TAG_AINZ_SLOW_TICKS,
                Math.max(target.getPersistentData().m_128451_(TAG_AINZ_SLOW_TICKS), ticks));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, amp, false, false, false));
    }

    /**
     * Same max-stacking rule, applied to TAG_AINZ_WEAK_TICKS and f_19613_ at the given amplifier.
     */
    private static void hardWeak(LivingEntity target, int ticks, int amp) {
        if (target == null) return;
        target.getPersistentData().m_128405_(TAG_AINZ_WEAK_TICKS,
                Math.max(target.getPersistentData().m_128451_(TAG_AINZ_WEAK_TICKS), ticks));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, ticks, amp, false, false, false));
    }

    // ===================== CORE SPELLS =====================

    private static void castFallenDown(ServerPlayer player, ServerLevel level) {
        // Overwrites rather than stacks, so recasting during a charge restarts it at 60 and
        // refreshes the start time. No damage happens here.
        player.getPersistentData().m_128405_(TAG_FALLEN_DOWN_TICKS, 60);
        player.getPersistentData().m_128356_("AinzFDStartTime", level.m_46467_());
        AinzSpellEffects.fallenDownCharge(level, player.m_20182_(), 0L);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 3.0F, 0.55F);
        player.m_5661_(Component.m_237113_("… Charging: Fallen Down")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), true);
    }

    /**
     * Casts a 160-block ray from the eyes. On a block hit, the hit point supplies X and Z; on a
     * miss, the point 70 blocks along the look vector from the player position is used. Y is
     * always the caster's Y plus 5, whatever the hit height. Example, looking level along +X and
     * hitting at x=100: the impact is (100, y+5, z), the spawn is (65, y+225, z), and the velocity
     * is about (0.071, -0.444, 0).
     */
    private static void castMeteorImpact(ServerPlayer player, ServerLevel level) {
        // If you look at ground/block -> impact there; otherwise impact 70 blocks ahead (XZ).
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 end = eye.m_82549_(look.m_82490_(160.0));
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));

        Vec3 xzTarget;
        // Any other hit type counts as a miss and takes the 70-block fallback.
        if (hit != null && hit.m_6662_() == HitResult.Type.BLOCK) {
            xzTarget = hit.m_82450_();
        } else {
            xzTarget = player.m_20182_().m_82549_(look.m_82490_(70.0));
        }

        double impactY = player.m_20186_() + 5.0;
        Vec3 impactPos = new Vec3(xzTarget.f_82479_, impactY, xzTarget.f_82481_);

        // Spawn meteor high above and a bit behind so it "falls in"
        Vec3 spawn = impactPos.m_82520_(0.0, 220.0, 0.0).m_82549_(look.m_82490_(-35.0));

        AinzSpellEffects.starPolygon(level, impactPos.m_82520_(0, 0.25, 0), 16.0, 11, 420, AinzSpellEffects.RITUAL);
        AinzSpellEffects.multiRings(level, impactPos.m_82520_(0, 0.15, 0), 22.0, 5, 320, AinzSpellEffects.GLYPH);
        AinzSpellEffects.shockRing(level, impactPos.m_82520_(0, 0.2, 0), 3.0, 26.0, 120, AinzSpellEffects.IMPACT);

        // Owner, impact point, position and motion are all set before m_7967_, so the entity joins
        // the level fully configured.
        MeteorImpactEntity meteor = new MeteorImpactEntity(AinzEntities.METEOR_IMPACT.get(), level);
        meteor.setOwner(player);
        meteor.setImpactPoint(impactPos);
        meteor.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        // Unit vector from spawn to impact, scaled to 0.45 per tick for the initial motion.
        Vec3 fallDir = impactPos.m_82546_(spawn).m_82541_();
        meteor.m_20256_(fallDir.m_82490_(0.45));
        level.m_7967_(meteor);

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12558_, SoundSource.PLAYERS, 4.0F, 0.65F);
        player.m_5661_(Component.m_237113_("☄ Meteor Impact")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
    }

    // ===================== Lore-driven mini spells =====================

    private static void castGraspHeart(ServerPlayer player, ServerLevel level) {
        // Single target within 35 blocks. It gets slow and weak at amplifier 6 for 60 ticks before
        // the 20000 hit, so the debuffs land even if the hit is capped or refused.
        LivingEntity target = nearestEnemy(player, level, 35.0);
        if (target == null) return;

        Vec3 c = target.m_20182_().m_82520_(0, 0.25, 0);
        AinzSpellEffects.starPolygon(level, c, 3.5, 6, 200, AinzSpellEffects.GLYPH);
        AinzSpellEffects.doubleHelix(level, c, 0.9, 3.0, 220, AinzSpellEffects.RITUAL);

        hardSlow(target, 60, 6);
        hardWeak(target, 60, 6);
        hurtCapped(target, DamageSource.f_19317_, 20000.0F);
        player.m_5661_(Component.m_237113_("✦ Grasp Heart → " + target.m_7755_().getString())
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), true);
    }

    /**
     * Area of 18 around the player. Each victim is pulled toward the centre and then hit for
     * 15000.
     */
    private static void castBlackHole(ServerPlayer player, ServerLevel level) {
        Vec3 c = player.m_20182_().m_82520_(0, 0.4, 0);
        AinzSpellEffects.sphereShell(level, c, 6.0, 260, AinzSpellEffects.GLYPH);
        AinzSpellEffects.shockRing(level, c, 2.0, 10.0, 70, AinzSpellEffects.IMPACT);

        // Damage + pull
        AABB box = player.m_20191_().m_82400_(18.0);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, ent -> ent != player && ent.m_6084_())) {
            // Only the X and Z of the 1.3-length direction are used; the vertical push is fixed at
            // 0.12. Example: a victim 5 blocks east at the same height gets dir about (-1.296,
            // 0.104, 0), so m_5997_ receives (-1.296, 0.12, 0).
            Vec3 dir = c.m_82546_(e.m_20182_()).m_82541_().m_82490_(1.3);
            e.m_5997_(dir.f_82479_, 0.12, dir.f_82481_);
            hurtCapped(e, DamageSource.f_19317_, 15000.0F);
        }
        player.m_5661_(Component.m_237113_("⬤ Black Hole")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), true);
    }

    /**
     * Radius 28, 25000 each, then m_20254_(8). Unlike most spells here, the damage source is built
     * from the player through m_19373_ rather than the shared DamageSource.f_19317_.
     */
    private static void castNuclearBlast(ServerPlayer player, ServerLevel level) {
        Vec3 c = player.m_20182_().m_82520_(0, 0.6, 0);
        AinzSpellEffects.sphereShell(level, c, 10.0, 420, AinzSpellEffects.NOVA);
        AinzSpellEffects.shockRing(level, c, 3.0, 18.0, 85, AinzSpellEffects.IMPACT);

        AABB box = player.m_20191_().m_82400_(28.0);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, ent -> ent != player && ent.m_6084_())) {
            hurtCapped(e, DamageSource.m_19373_(player), 25000.0F);
            e.m_20254_(8);
        }
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 4.0F, 0.75F);
        player.m_5661_(Component.m_237113_("✹ Nuclear Blast")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
    }

    /**
     * Longest single-target reach (45) and the largest fixed single hit (50000). Both beam ends
     * are raised 1.2 so the line runs between the two bodies rather than their feet.
     */
    private static void castRealitySlash(ServerPlayer player, ServerLevel level) {
        LivingEntity target = nearestEnemy(player, level, 45.0);
        if (target == null) return;

        Vec3 a = player.m_20182_().m_82520_(0, 1.2, 0);
        Vec3 b = target.m_20182_().m_82520_(0, 1.2, 0);
        AinzSpellEffects.beam(level, a, b, 220);
        AinzSpellEffects.starPolygon(level, b, 4.0, 8, 260, AinzSpellEffects.BEAM);

        hurtCapped(target, DamageSource.f_19317_, 50000.0F);
        player.m_5661_(Component.m_237113_("⟂ Reality Slash → " + target.m_7755_().getString())
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
    }

    /**
     * Radius 22. Slow and weak at amplifier 3 for 100 ticks, plus f_19610_ for 80 ticks and
     * f_19604_ for 120 ticks, then 10000 damage.
     */
    private static void castWailBanshee(ServerPlayer player, ServerLevel level) {
        Vec3 c = player.m_20182_().m_82520_(0, 0.2, 0);
        AinzSpellEffects.multiRings(level, c, 16.0, 4, 220, AinzSpellEffects.GLYPH);
        AinzSpellEffects.sphereShell(level, c.m_82520_(0, 1.0, 0), 8.0, 260, AinzSpellEffects.RITUAL);

        AABB box = player.m_20191_().m_82400_(22.0);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, ent -> ent != player && ent.m_6084_())) {
            hardSlow(e, 100, 3);
            hardWeak(e, 100, 3);
            e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 80, 0, false, false, false)); // blind
            e.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 120, 0, false, false, false)); // nausea
            hurtCapped(e, DamageSource.f_19317_, 10000.0F);
        }
        player.m_5661_(Component.m_237113_("☾ Wail of the Banshee")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), true);
    }

    /**
     * Radius 26. Deals 30000, then m_20254_(10) on each victim.
     */
    private static void castVermillionNova(ServerPlayer player, ServerLevel level) {
        Vec3 c = player.m_20182_().m_82520_(0, 0.4, 0);
        AinzSpellEffects.sphereShell(level, c, 9.5, 380, AinzSpellEffects.NOVA);
        AinzSpellEffects.starPolygon(level, c.m_82520_(0, 0.2, 0), 7.0, 9, 260, AinzSpellEffects.GLYPH);

        AABB box = player.m_20191_().m_82400_(26.0);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, ent -> ent != player && ent.m_6084_())) {
            hurtCapped(e, DamageSource.f_19317_, 30000.0F);
            e.m_20254_(10);
        }
        player.m_5661_(Component.m_237113_("☀ Vermillion Nova")
                .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD), true);
    }

    private static void castCrackInTheGround(ServerPlayer player, ServerLevel level) {
        // crude “line crack” in the forward direction up to 28 blocks
        Vec3 start = player.m_20182_();
        Vec3 dir = player.m_20154_().m_82541_();
        // 20 steps of 1.4 blocks reach 20 × 1.4 = 28 blocks. The look vector keeps its vertical
        // part, so looking up or down tilts the line.
        for (int i = 1; i <= 20; i++) {
            Vec3 p = start.m_82549_(dir.m_82490_(i * 1.4));
            // Steps 3, 6, …, 18, which gives six rings along the line.
            if (i % 3 == 0) {
                AinzSpellEffects.ring(level, p.m_82520_(0, 0.15, 0), 2.6, 120, AinzSpellEffects.GLYPH);
            }
            // Each box is 2.6 wide and 3 tall around the step point. Centres are 1.4 apart while
            // half-widths are 1.3, so neighbouring boxes overlap. An entity in an overlap is
            // passed to hurtCapped and hardSlow once per box it touches.
            AABB hit = new AABB(p.f_82479_ - 1.3, p.f_82480_ - 1.5, p.f_82481_ - 1.3,
                    p.f_82479_ + 1.3, p.f_82480_ + 1.5, p.f_82481_ + 1.3);
            for (LivingEntity e : level.m_6443_(LivingEntity.class, hit, ent -> ent != player && ent.m_6084_())) {
                hurtCapped(e, DamageSource.f_19317_, 20000.0F);
                hardSlow(e, 60, 4);
            }
        }
        player.m_5661_(Component.m_237113_("裂 Crack in the Ground")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
    }

    /**
     * Radius 24. Each victim loses 12% of its EP and 10% of its spiritual health, then takes
     * 10000. Example: EP 10000 drops to 8800, and the caster gains 1200 × 0.06 = 72. The caster's
     * EP is re-read on every iteration, so gains add up across victims.
     */
    private static void castIaShubNiggurath(ServerPlayer player, ServerLevel level) {
        Vec3 c = player.m_20182_().m_82520_(0, 0.2, 0);
        AinzSpellEffects.multiRings(level, c, 18.0, 5, 260, AinzSpellEffects.RITUAL);
        AinzSpellEffects.doubleHelix(level, c, 2.4, 10.0, 360, AinzSpellEffects.GLYPH);

        // AoE strangle: drain EP + SH
        AABB box = player.m_20191_().m_82400_(24.0);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, ent -> ent != player && ent.m_6084_())) {
            double ep = TensuraEPCapability.getEP(e);
            double sh = TensuraEPCapability.getSpiritualHealth(e);

            // Math.max keeps a negative reading from producing a negative drain that would raise
            // the victim's value.
            double epDrain = Math.max(0.0, ep * 0.12);
            double shDrain = Math.max(0.0, sh * 0.10);

            TensuraEPCapability.setLivingEP(e, Math.max(0.0, ep - epDrain));
            TensuraEPCapability.setSpiritualHealth(e, Math.max(0.0, sh - shDrain));
            // Each victim is updated right after its own change, and the caster is updated
            // separately after each gain.
            TensuraEPCapability.updateEP(e);

            // small EP gain for the caster
            TensuraEPCapability.setLivingEP(player, TensuraEPCapability.getEP(player) + epDrain * 0.06);
            TensuraEPCapability.updateEP(player);
            hurtCapped(e, DamageSource.f_19317_, 10000.0F);
        }
        player.m_5661_(Component.m_237113_("𐌙 Ia Shub-Niggurath")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), true);
    }

    private static void castSilenceField(ServerPlayer player, ServerLevel level) {
        Vec3 c = player.m_20182_().m_82520_(0, 0.2, 0);
        AinzSpellEffects.multiRings(level, c, 20.0, 3, 240, AinzSpellEffects.GLYPH);
        AinzSpellEffects.dome(level, c.m_82520_(0, 1.2, 0), 10.0, 220, AinzSpellEffects.RITUAL);

        // 200 ticks each of anti-skill, weak at amplifier 4 and slow at amplifier 2 on everything
        // within 25, with no damage.
        int dur = 200;
        AABB box = player.m_20191_().m_82400_(25.0);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, ent -> ent != player && ent.m_6084_())) {
            hardAntiSkill(e, dur);
            hardWeak(e, dur, 4);
            hardSlow(e, dur, 2);
        }
        player.m_5661_(Component.m_237113_("◇ Silence Field")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.BOLD), true);
    }

    /**
     * Radius 25. EP is multiplied by 0.75, a 25% loss that is not given to the caster. Then weak
     * at amplifier 6 and slow at amplifier 3 for 160 ticks; no damage and no anti-skill counter.
     */
    private static void castAntiMagicField(ServerPlayer player, ServerLevel level) {
        Vec3 c = player.m_20182_().m_82520_(0, 0.2, 0);
        AinzSpellEffects.starPolygon(level, c, 10.0, 9, 280, AinzSpellEffects.GLYPH);
        AinzSpellEffects.shockRing(level, c, 4.0, 16.0, 75, AinzSpellEffects.IMPACT);

        int dur = 160;
        AABB box = player.m_20191_().m_82400_(25.0);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, ent -> ent != player && ent.m_6084_())) {
            // hard suppress: EP drain + weak + slow
            double ep = TensuraEPCapability.getEP(e);
            TensuraEPCapability.setLivingEP(e, Math.max(0.0, ep * 0.75));
            TensuraEPCapability.updateEP(e);

            hardWeak(e, dur, 6);
            hardSlow(e, dur, 3);
        }
        player.m_5661_(Component.m_237113_("▣ Anti-Magic Field")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.BOLD), true);
    }

    /**
     * Only the caster is affected: f_19609_ at amplifier 0 and f_19606_ at amplifier 1, both for
     * 200 ticks, the 10 seconds shown in the message at 20 ticks per second.
     */
    private static void castPerfectUnknowable(ServerPlayer player, ServerLevel level) {
        // “Unknowable-ish” = invisibility + resistance
        Vec3 c = player.m_20182_().m_82520_(0, 0.2, 0);
        AinzSpellEffects.starPolygon(level, c, 5.0, 8, 240, AinzSpellEffects.GLYPH);
        AinzSpellEffects.dome(level, c.m_82520_(0, 1.0, 0), 4.8, 180, AinzSpellEffects.GLYPH);

        player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 200, 0, false, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 200, 1, false, false, false));
        player.m_5661_(Component.m_237113_("… Perfect Unknowable (10s)")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), true);
    }

    private static void castGreaterTeleport(ServerPlayer player, ServerLevel level) {
        // The destination is up to 18 blocks along the full look vector from the eyes, including
        // its vertical part, stopping short of the first block in the way.
        Vec3 look = player.m_20154_().m_82541_().m_82490_(18.0);
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 dest = eye.m_82549_(look);
        BlockHitResult tpHit = level.m_45547_(new ClipContext(eye, dest, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // On a block hit, the destination is pulled back 0.5 along the look vector from the hit
        // point. Example: a wall 10 blocks ahead lands the point at 9.5.
        if (tpHit != null && tpHit.m_6662_() == HitResult.Type.BLOCK) {
            dest = tpHit.m_82450_().m_82549_(player.m_20154_().m_82541_().m_82490_(-0.5));
        }

        player.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
        AinzSpellEffects.shockRing(level, dest.m_82520_(0, 0.2, 0), 1.0, 6.0, 45, AinzSpellEffects.BEAM);
        // Runs after m_6021_, so the sound position is read after the move.
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 2.0F, 0.8F);
        player.m_5661_(Component.m_237113_("⇄ Greater Teleportation")
                .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD), true);
    }

    /**
     * Calls m_21219_, then removes only the four target counters. The Fallen Down and Mirror tags
     * on the caster are left in place.
     */
    private static void castPurgeSelf(ServerPlayer player, ServerLevel level) {
        // Remove our custom hard-lock tags + all active effects
        player.m_21219_();

        CompoundTag d = player.getPersistentData();
        d.m_128473_(TAG_AINZ_ANTI_SKILL_TICKS);
        d.m_128473_(TAG_AINZ_SLOW_TICKS);
        d.m_128473_(TAG_AINZ_WEAK_TICKS);
        d.m_128473_(TAG_AINZ_PRISON_TICKS);

        Vec3 c = player.m_20182_().m_82520_(0, 0.2, 0);
        AinzSpellEffects.starPolygon(level, c, 6.0, 10, 320, AinzSpellEffects.BEAM);
        AinzSpellEffects.shockRing(level, c, 1.5, 8.0, 60, AinzSpellEffects.IMPACT);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11862_, SoundSource.PLAYERS, 2.0F, 1.2F);
        player.m_5661_(Component.m_237113_("✧ Purge Self")
                .m_130944_(ChatFormatting.WHITE, ChatFormatting.BOLD), true);
    }

    /**
     * The sync and the timestamp happen only when a temporary owner was present. The particles,
     * sound and message play in every case, including when the capability is absent.
     */
    private static void castBreakDomination(ServerPlayer player, ServerLevel level) {
        // Clears the caster's temporary owner, freeing them from domination.
        TensuraEPCapability.getFrom(player).ifPresent(capability -> {
            ITensuraEPCapability cap = (ITensuraEPCapability) capability;
            UUID tmp = cap.getTemporaryOwner();
            if (tmp != null) {
                cap.setTemporaryOwner(null);
                TensuraEPCapability.sync(player);
                player.getPersistentData().m_128356_(TAG_AINZ_LAST_OWNER_CLEAR, level.m_46467_());
            }
        });

        Vec3 c = player.m_20182_().m_82520_(0, 0.2, 0);
        AinzSpellEffects.multiRings(level, c, 10.0, 4, 240, AinzSpellEffects.GLYPH);
        AinzSpellEffects.sphereShell(level, c.m_82520_(0, 1.0, 0), 5.5, 260, AinzSpellEffects.BEAM);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 2.5F, 0.9F);
        player.m_5661_(Component.m_237113_("⛓ Break Domination")
                .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD), true);
    }

    /**
     * Arms the barrier by overwriting the tick and power tags, so a recast resets it to 120 rather
     * than extending it. No effect is applied in this method.
     */
    private static void castMirrorBarrier(ServerPlayer player, ServerLevel level) {
        CompoundTag d = player.getPersistentData();
        d.m_128405_(TAG_AINZ_MIRROR_TICKS, 120);
        d.m_128350_(TAG_AINZ_MIRROR_POWER, 1.0F);

        Vec3 c = player.m_20182_().m_82520_(0, 0.2, 0);
        AinzSpellEffects.multiRings(level, c, 8.0, 4, 260, AinzSpellEffects.GLYPH);
        AinzSpellEffects.dome(level, c.m_82520_(0, 1.0, 0), 5.0, 240, AinzSpellEffects.BEAM);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 2.0F, 1.35F);
        player.m_5661_(Component.m_237113_("◇ Mirror Barrier (Counter)")
                .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD), true);
    }

    /**
     * Nearest non-subordinate within 35 blocks. The prison tag is overwritten to 160, then
     * anti-skill, slow at amplifier 8 and weak at amplifier 6 follow, with no damage.
     */
    private static void castBonePrison(ServerPlayer player, ServerLevel level) {
        LivingEntity target = nearestEnemy(player, level, 35.0);
        if (target == null) return;

        int dur = 160;
        target.getPersistentData().m_128405_(TAG_AINZ_PRISON_TICKS, dur);

        Vec3 c = target.m_20182_().m_82520_(0, 0.2, 0);
        AinzSpellEffects.multiRings(level, c, 4.2, 5, 220, AinzSpellEffects.RITUAL);
        AinzSpellEffects.doubleHelix(level, c, 1.5, 5.0, 340, AinzSpellEffects.GLYPH);
        AinzSpellEffects.dome(level, c.m_82520_(0, 1.4, 0), 3.4, 200, AinzSpellEffects.BEAM);

        hardAntiSkill(target, dur);
        hardSlow(target, dur, 8);
        hardWeak(target, dur, 6);

        player.m_5661_(Component.m_237113_("☒ Bone Prison → " + target.m_7755_().getString())
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), true);
    }

    /**
     * Same 160-tick trio as Bone Prison, but over radius 22 around the caster with slow at
     * amplifier 5 and weak at amplifier 4, and without the prison tag.
     */
    private static void castDimensionLock(ServerPlayer player, ServerLevel level) {
        Vec3 c = player.m_20182_().m_82520_(0, 0.2, 0);
        AinzSpellEffects.starPolygon(level, c, 14.0, 11, 360, AinzSpellEffects.GLYPH);
        AinzSpellEffects.multiRings(level, c, 18.0, 4, 260, AinzSpellEffects.RITUAL);

        int dur = 160;
        AABB box = player.m_20191_().m_82400_(22.0);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, ent -> ent != player && ent.m_6084_())) {
            hardAntiSkill(e, dur);
            hardSlow(e, dur, 5);
            hardWeak(e, dur, 4);
        }
        player.m_5661_(Component.m_237113_("▣ Dimension Lock")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.BOLD), true);
    }

    private static void castGreaterBreakItem(ServerPlayer player, ServerLevel level) {

        LivingEntity target = nearestEnemy(player, level, BREAK_RANGE);
        if (target == null) return;

        // The effects are centred at 55% of the target's m_20206_, around mid-body.
        Vec3 c = target.m_20182_().m_82520_(0, target.m_20206_() * 0.55, 0);
        AinzSpellEffects.starPolygon(level, c, 3.8, 8, 220, AinzSpellEffects.GLYPH);
        AinzSpellEffects.shockRing(level, c, 1.2, 6.5, 55, AinzSpellEffects.IMPACT);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 1.3F, 1.15F);

        // Buffs are stripped before the gear pass. The count in the message covers gear only, from
        // 0 to 6.
        removeAllBeneficialEffects(target);
        int hit = breakAllGearByEp(target, BREAK_EP_DRAIN, BREAK_DURABILITY_DAMAGE);

        player.m_5661_(Component.m_237113_("⛓ Greater Break Item → " + target.m_7755_().getString()
                        + " (" + hit + " gear hit)")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
    }

    /**
     * Two independent passes, each wrapped so a Throwable in one still lets the other run, and the
     * caller never sees a failure. The first hands SkillHelper a predicate for SkillMobEffect
     * instances whose m_19486_() is true. The second covers every active effect with m_19486_()
     * true.
     */
    private static void removeAllBeneficialEffects(LivingEntity target) {
        // 1) Beneficial Tensura skill effects
        try {
            SkillHelper.removePredicateEffect(target, eff -> eff != null
                    && eff.m_19486_()
                    && (eff instanceof SkillMobEffect));
        } catch (Throwable ignored) {}

        // 2) All active effects. Remove only "beneficial" ones.
        try {
            // Effects are gathered first and removed afterward, so the collection returned by
            // m_21220_ is not altered while it is being iterated.
            java.util.List<MobEffect> remove = new java.util.ArrayList<>();
            for (MobEffectInstance inst : target.m_21220_()) {
                if (inst == null) continue;
                if (inst.m_19544_() == null) continue;
                if (inst.m_19544_().m_19486_()) remove.add(inst.m_19544_());
            }
            for (MobEffect e : remove) {
                target.m_21195_(e);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Breaks gear in every equipment slot by dropping EP/DurabilityEP to 0 and applying a massive durability hit.
     * Returns the number of slots hit.
     */
    private static int breakAllGearByEp(LivingEntity target, double epDrain, int durabilityDamage){
        int hit = 0;
        hit += breakSlotGearEp(target, EquipmentSlot.MAINHAND, epDrain, durabilityDamage) ? 1 : 0;
        hit += breakSlotGearEp(target, EquipmentSlot.OFFHAND,  epDrain, durabilityDamage) ? 1 : 0;
        hit += breakSlotGearEp(target, EquipmentSlot.HEAD,     epDrain, durabilityDamage) ? 1 : 0;
        hit += breakSlotGearEp(target, EquipmentSlot.CHEST,    epDrain, durabilityDamage) ? 1 : 0;
        hit += breakSlotGearEp(target, EquipmentSlot.LEGS,     epDrain, durabilityDamage) ? 1 : 0;
        hit += breakSlotGearEp(target, EquipmentSlot.FEET,     epDrain, durabilityDamage) ? 1 : 0;
        return hit;
    }

    /** Returns true if the item has gear EP, which is then zeroed (and durability is damaged on damageable stacks). */
    private static boolean breakSlotGearEp(LivingEntity target, EquipmentSlot slot, double epDrain, int durabilityDamage){
        // Returns false with no change for empty stacks, stacks whose m_41741_() exceeds 1, and
        // items not found in the gear EP data.
        ItemStack stack = target.m_6844_(slot);
        if (stack == null || stack.m_41619_()) return false;

        // Skip stackable items
        if (stack.m_41741_() > 1) return false;

        GearEPCount gear = getGearEpDef(stack);
        if (gear == null) return false;

        CompoundTag tag = stack.m_41784_();
        // Runs before the zeroing so missing keys get defaults first. Of its writes, only MaxEP
        // survives the two puts that follow.
        ensureGearEpTags(tag, gear);

        // Zero out EP + DurabilityEP
        tag.m_128347_("EP", 0.0);
        tag.m_128347_("DurabilityEP", 0.0);

        // Damageable stacks end one point from breaking. Example: max 250 and current 10, so edge
        // is 248 and damage is raised to 248. bigHit is then 250 - 1 - 248 = 1, giving 249. The
        // final check raises damage to 249 if m_41622_ applied less. These steps only ever raise
        // damage.
        if (stack.m_41763_()) {
            try {
                int max = stack.m_41776_();
                if (max > 0) {
                    int cur = stack.m_41773_();
                    // With max 1, edge is 0 and bigHit is 0, so the item is left as it was.
                    int edge = Math.max(0, max - 2);

                    // Put item close to breaking.
                    if (cur < edge) {
                        stack.m_41721_(edge);
                    }

                    // Apply a durability hit capped so that 1 durability remains
                    int bigHit = Math.max(0, max - 1 - stack.m_41773_());
                    stack.m_41622_(bigHit, target, living -> living.m_21166_(slot));

                    // Ensure 1 durability remains
                    if (stack.m_41773_() < max - 1) {
                        stack.m_41721_(max - 1);
                    }
                }
            } catch (Throwable ignored) {}
        }

        return true;
    }

    /**
     * Linear scan of TensuraData.getGearEP() for the first entry whose item equals the stack's
     * registry key. A null key or any Throwable yields null, which callers treat as "not gear".
     */
    private static GearEPCount getGearEpDef(ItemStack stack) {
        try {
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (key == null) return null;
            for (GearEPCount c : TensuraData.getGearEP()) {
                if (Objects.equals(key, c.getItem())) return c;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Missing keys are filled first: EP from the definition minimum, MaxEP from its maximum,
     * DurabilityEP copied from EP. Then EP is raised to at least the minimum, MaxEP to at least
     * the definition maximum, and DurabilityEP lowered to at most EP. Example: an empty tag with
     * min 100 and max 500 becomes EP 100, MaxEP 500, DurabilityEP 100.
     */
    private static void ensureGearEpTags(CompoundTag tag, GearEPCount def) {
        if (!tag.m_128441_("EP")) tag.m_128347_("EP", def.getMinEP());
        if (!tag.m_128441_("MaxEP")) tag.m_128347_("MaxEP", def.getMaxEP());
        if (!tag.m_128441_("DurabilityEP")) tag.m_128347_("DurabilityEP", tag.m_128459_("EP"));

        // clamp to the gear definition; DurabilityEP never exceeds EP
        double ep = tag.m_128459_("EP");
        if (ep < def.getMinEP()) tag.m_128347_("EP", def.getMinEP());
        double max = tag.m_128459_("MaxEP");
        if (max < def.getMaxEP()) tag.m_128347_("MaxEP", def.getMaxEP());
        double dur = tag.m_128459_("DurabilityEP");
        if (dur > tag.m_128459_("EP")) tag.m_128347_("DurabilityEP", tag.m_128459_("EP"));
    }

    // ===================== temporary summons =====================

    private static void castSummonSoulEater(ServerPlayer player, ServerLevel level) {
        WitherSkeleton mob = EntityType.f_20497_.m_20615_(level);
        // A null result from m_20615_ ends the cast silently, with no message.
        if (mob == null) return;

        BlockPos pos = player.m_20183_().m_7918_(2, 0, 2);
        mob.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, player.m_146908_(), 0.0F);
        mob.m_21530_();

        mob.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 20 * 60, 1, false, false, false)); // speed
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 20 * 60, 1, false, false, false)); // strength

        TensuraEPCapability.getFrom(mob).ifPresent(capability -> {
            ITensuraEPCapability cap = (ITensuraEPCapability) capability;
            cap.setTemporaryOwner(player.m_20148_());
            TensuraEPCapability.sync(mob);
        });

        level.m_7967_(mob);
        AinzSpellEffects.doubleHelix(level, mob.m_20182_(), 1.2, 6.0, 260, AinzSpellEffects.GLYPH);
        player.m_5661_(Component.m_237113_("☠ Summoned: Soul Eater (temp)")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), true);
    }

    /**
     * Six f_20491_ on a ring of radius 3.5, one block above the caster, spaced 60 degrees apart.
     * Example: i = 1 gives an angle of π/3, so dx = 1.75 and dz ≈ 3.03. A null creation skips only
     * that slot, so fewer than six may appear while the message is still sent.
     */
    private static void castSummonWraithSwarm(ServerPlayer player, ServerLevel level) {
        Vec3 base = player.m_20182_();
        int count = 6;

        for (int i = 0; i < count; i++) {
            Vex vex = EntityType.f_20491_.m_20615_(level);
            if (vex == null) continue;

            double ang = Math.PI * 2.0 * (i / (double) count);
            double dx = Math.cos(ang) * 3.5;
            double dz = Math.sin(ang) * 3.5;

            vex.m_7678_(base.f_82479_ + dx, base.f_82480_ + 1.0, base.f_82481_ + dz, player.m_146908_(), 0.0F);
            vex.m_21530_();

            vex.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 20 * 60, 2, false, false, false)); // speed
            // Each vex gets the caster as temporary owner and is synced before m_7967_, as with
            // the single summons.
            TensuraEPCapability.getFrom(vex).ifPresent(capability -> {
                ITensuraEPCapability cap = (ITensuraEPCapability) capability;
                cap.setTemporaryOwner(player.m_20148_());
                TensuraEPCapability.sync(vex);
            });

            level.m_7967_(vex);
        }

        AinzSpellEffects.starPolygon(level, base.m_82520_(0, 0.2, 0), 6.0, 8, 240, AinzSpellEffects.GLYPH);
        player.m_5661_(Component.m_237113_("✠ Summoned: Wraith Swarm (temp)")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), true);
    }

    /**
     * Mirror of Soul Eater at offset (-2, 0, -2) using f_20501_, with f_19606_ and f_19600_ at
     * amplifier 1 and f_19607_ at amplifier 0, each for 1200 ticks. It has the same
     * owner-then-spawn order.
     */
    private static void castSummonDeathKnight(ServerPlayer player, ServerLevel level) {
        Zombie mob = EntityType.f_20501_.m_20615_(level);
        if (mob == null) return;

        BlockPos pos = player.m_20183_().m_7918_(-2, 0, -2);
        mob.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, player.m_146908_(), 0.0F);
        mob.m_21530_();

        mob.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 20 * 60, 1, false, false, false)); // resistance
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 20 * 60, 1, false, false, false)); // strength
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 20 * 60, 0, false, false, false)); // fire resist

        TensuraEPCapability.getFrom(mob).ifPresent(capability -> {
            ITensuraEPCapability cap = (ITensuraEPCapability) capability;
            cap.setTemporaryOwner(player.m_20148_());
            TensuraEPCapability.sync(mob);
        });

        level.m_7967_(mob);
        AinzSpellEffects.multiRings(level, mob.m_20182_(), 4.0, 3, 180, AinzSpellEffects.RITUAL);
        player.m_5661_(Component.m_237113_("♞ Summoned: Death Knight (temp)")
                .m_130944_(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD), true);
    }
}
