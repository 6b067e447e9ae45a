/*
 * Implements a charged spiritual magic that, on release, creates a gravity well either at the
 * aimed point or on the caster. onHeld counts the charge and, once it is full, sets two tag flags.
 * onRelease reads those flags, clears them, checks cooldown and magicule, then adds an immutable
 * BlackHoleRun to the static RUNS list. Each server level tick, TickHandler rebuilds that list
 * with one tick less on every run, pulling, damaging and debuffing entities and breaking blocks
 * around each centre until the run expires. RUNS is shared across all casters and dimensions and
 * is emptied when the server stops.
 */
package com.github.prinevo.moreskills.ability.skill.magic.spiritual;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;
import com.github.prinevo.moreskills.net.CharaPackets;
import com.github.prinevo.moreskills.net.msg.LadyDeathEventS2C;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Black Hole spiritual magic.
 * <p>
 * mode1: Mass Center at the aimed point.
 * <p>
 * mode2: Mass Center at the caster, who takes heavy damage.
 */
public class BlackHoleMagic extends SpiritualMagic {
    // ---- Modes
    private static final int MODE_MASS_CENTER_FIRE = 1;
    /**
     * Mode ids follow instance.getMode(); with modes() returning 2, these are the only values
     * nextMode hands back.
     */
    private static final int MODE_MASS_CENTER_SELF = 2;

    // ---- Tuning
    private static final int CAST_TICKS_NORMAL = 20 * 15;
    /**
     * Ticks at 20 per second: 300 ticks to charge normally, 200 once mastered.
     */
    private static final int CAST_TICKS_MASTERED = 20 * 10;

    /**
     * Run lengths in ticks: 600 for the aimed mode, 700 for self mode; each becomes both
     * remainingTicks and totalTicks of the new run.
     */
    private static final int DURATION_FIRE_TICKS = 20 * 30;
    private static final int DURATION_SELF_TICKS = 20 * 35;

    private static final int COOLDOWN_FIRE_SECONDS = 300;
    private static final int COOLDOWN_SELF_SECONDS = 350;

    // Magicule cost per cast
    private static final double MP_PER_USE = 5_000_000;

    // ---- Area of effect
    private static final double AOE_RADIUS = 120;
    /**
     * The tick handler repeats 120 and 130 as literals instead of using these constants, so
     * changing them here does not resize the area that is actually scanned.
     */
    private static final double FX_RADIUS  = AOE_RADIUS + 10;
    private static final double CORE_RADIUS = 3.1; // destructive center

    private static final float IMPACT_DAMAGE = 5000f;       // hit on the first tick near the center
    private static final float CORE_DAMAGE_PER_SECOND = 1000f; // damage per second inside the core

    private static final float SELF_IMPACT = 6000f;
    private static final float SELF_BONUS = 1500f;          // extra impact damage in self mode

    /**
     * NBT_LOCKED_HELD freezes the charge once it is full; NBT_STARTED makes the mastery point and
     * the flag setting happen only once per charge.
     */
    private static final String NBT_LOCKED_HELD = "BlackHoleHeldLocked";
    private static final String NBT_STARTED = "BlackHoleStarted";

    // ---- Runtime (server-side orb state)
    private static final List<BlackHoleRun> RUNS = new ArrayList<>();

    public BlackHoleMagic() {
        super(null, SpiritLevel.LORD);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("tensuramoreskills", "textures/magic/spiritual/black_hole.png");
    }

    @Override
    public int defaultCast() {
        return CAST_TICKS_NORMAL;
    }

    @Override
    public int castingTime(ManasSkillInstance instance, LivingEntity entity) {
        return instance != null && instance.isMastered(entity) ? CAST_TICKS_MASTERED : CAST_TICKS_NORMAL;
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        // The cost is taken on release instead
        return 0.0D;
    }

    @Override
    public int modes() {
        return 2;
    }

    /**
     * Both directions swap 1 and 2, so reverse only matters for an unexpected mode: any other
     * value goes to 1 when reversed and to 2 otherwise.
     */
    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        int m = instance.getMode();
        if (reverse) return m == MODE_MASS_CENTER_FIRE ? MODE_MASS_CENTER_SELF : MODE_MASS_CENTER_FIRE;
        return m == MODE_MASS_CENTER_SELF ? MODE_MASS_CENTER_FIRE : MODE_MASS_CENTER_SELF;
    }
    
    @Override
    public Component getModeName(int mode) {
        return Component.m_237115_("tensuramoreskills.magic.black_hole.mode." + mode);
    }
    
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Returning true with no work keeps the hold going even without an instance or entity.
        if (instance == null || entity == null) return true;

        CompoundTag tag = instance.getOrCreateTag();
        int castTime = castingTime(instance, entity);
        boolean locked = tag.m_128471_(NBT_LOCKED_HELD);
        // Once the charge has locked, heldTicks is overridden so the player stays in the charged
        // branch however the incoming count behaves afterwards.
        if (locked) heldTicks = castTime;

        if (entity instanceof ServerPlayer player && player.f_19853_ instanceof ServerLevel level) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 40, 0, false, false, false));

            // Feedback while charging: particles every 10 ticks and an action-bar progress line
            // every 20. For example, at heldTicks 100 with the normal 300-tick cast, the line
            // reads "5 / 15s".
            if (heldTicks < castTime) {
                if (heldTicks % 10 == 0) {
                    level.m_8767_(ParticleTypes.f_123789_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 18, 0.9, 1.2, 0.9, 0.02);
                    level.m_8767_(ParticleTypes.f_123762_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 8, 0.7, 0.7, 0.7, 0.01);
                }
                if (heldTicks % 20 == 0) {
                    int s = heldTicks / 20;
                    int needS = castTime / 20;
                    player.m_5661_(Component.m_237113_("Mass Center charge: " + s + " / " + needS + "s")
                            .m_130940_(ChatFormatting.DARK_GRAY), true);
                }
            } else {
                // First tick at full charge: both flags are set and one mastery point is granted;
                // later held ticks skip this because NBT_STARTED stays true until release.
                if (!tag.m_128471_(NBT_STARTED)) {
                    tag.m_128379_(NBT_STARTED, true);
                    tag.m_128379_(NBT_LOCKED_HELD, true);
                    addMasteryPoint(instance, entity);
                }

                // Charged-state particles are keyed to level game time, not heldTicks, which is
                // now frozen at castTime.
                if (level.m_46467_() % 6L == 0) {
                    level.m_8767_(ParticleTypes.f_123789_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 26, 0.7, 0.9, 0.7, 0.02);
                    level.m_8767_(ParticleTypes.f_123799_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 10, 0.5, 0.7, 0.5, 0.01);
                }
            }
        }

        instance.markDirty();
        return true;
    }
    
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // The super call runs before any check, so whatever SpiritualMagic does on release happens
        // even when the cast then fails.
        super.onRelease(instance, entity, heldTicks);
        if (instance == null || entity == null) return;

        if (!(entity instanceof ServerPlayer player) || !(player.f_19853_ instanceof ServerLevel level)) return;

        CompoundTag tag = instance.getOrCreateTag();
        int castTime = castingTime(instance, entity);
        
        boolean locked = tag.m_128471_(NBT_LOCKED_HELD);

        // Both flags are cleared before the early returns, so a release that is too short, cooling
        // down or out of magicule still leaves a fresh charge state for the next hold.
        tag.m_128379_(NBT_LOCKED_HELD, false);
        tag.m_128379_(NBT_STARTED, false);
        instance.markDirty();

        // Firing needs the lock set in onHeld and an actual held count of at least castTime;
        // either alone is not enough.
        if (!locked || heldTicks < castTime) return;

        if (instance.getCoolDown() > 0) return;
        if (SkillHelper.outOfMagicule(player, MP_PER_USE)) return;

        int mode = instance.getMode();
        boolean self = (mode == MODE_MASS_CENTER_SELF);

        Vec3 center;
        int duration;
        float extra;
        
        // Self mode centres the well one block above the caster's feet, hits the caster for 6000,
        // raises the run's impact to 5000 + 1500 = 6500 and sets a 350-second cooldown; fire mode
        // uses 5000 and 300 seconds.
        if (self) {
            center = player.m_20182_().m_82520_(0.0, 1.0, 0.0);
            duration = DURATION_SELF_TICKS;
            extra = SELF_BONUS;
            // Self mode also hits the caster.
            player.m_6469_(blackHoleDamage(player, instance), SELF_IMPACT);
            instance.setCoolDown(COOLDOWN_SELF_SECONDS);
        } else {
            // The aim is traced up to 160 blocks; see getTargetPoint for what happens when nothing
            // is hit.
            center = getTargetPoint(player, 160);
            duration = DURATION_FIRE_TICKS;
            extra = 0;
            instance.setCoolDown(COOLDOWN_FIRE_SECONDS);
        }

        BlockPos bp = vecToBlockPos(center);
        level.m_5594_(null, bp, SoundEvents.f_11860_, SoundSource.PLAYERS, 1.8f, 0.45f);
        level.m_5594_(null, bp, SoundEvents.f_12554_, SoundSource.PLAYERS, 1.1f, 0.50f);

        // Every connected client gets a start event carrying the centre coordinates; the tick
        // handler sends a matching event with false in the first slot when the run ends.
        CharaPackets.sendToAll(new LadyDeathEventS2C(
                true,
                false,
                2,
                center.f_82479_, center.f_82480_, center.f_82481_,
                -1
        ));

        // The dimension is stored as its key string and compared as a string in the tick handler
        // to find the runs of each level.
        RUNS.add(new BlackHoleRun(
                level.m_46472_().m_135782_().toString(),
                center,
                duration,
                duration,
                player.m_20148_(),
                IMPACT_DAMAGE + extra
        ));
    }
    
    /**
     * When the ray hits no block, the target is the point dist blocks along the normalized look
     * vector from the eye; otherwise it is the hit location itself.
     */
    private static Vec3 getTargetPoint(ServerPlayer user, double dist) {
        BlockHitResult hit = SkillHelper.getPlayerPOVHitResult(user.f_19853_, user, ClipContext.Fluid.NONE, dist);
        return hit.m_6662_() == HitResult.Type.MISS ? user.m_146892_().m_82549_(user.m_20154_().m_82541_().m_82490_(dist)) : hit.m_82450_();
    }

    /**
     * Flooring rather than truncating keeps negative coordinates in the right block, e.g. x = -0.5
     * maps to block -1, not 0.
     */
    private static BlockPos vecToBlockPos(Vec3 v) {
        return new BlockPos(Mth.m_14107_(v.f_82479_), Mth.m_14107_(v.f_82480_), Mth.m_14107_(v.f_82481_));
    }

    /**
     * Each call builds a new source tagged with the given skill instance; the tick handler passes
     * null, so area hits carry no instance.
     */
    private static TensuraDamageSource blackHoleDamage(Entity src, ManasSkillInstance inst) {
        DamageSource base = TensuraDamageSources.elementalAttack("tensuramoreskills.black_hole", src, true);

        TensuraDamageSource ds = new TensuraDamageSource(base)
                .setSpatial()
                .setIgnoreBarrier(10.0f)
                .setIgnoreResistance(10.0f)
                .setNoKnock()
                .setNoDyingAnimation()
                .setSkill(inst);

        ds.m_19380_();
        ds.m_19382_(); 
        ds.m_19381_();

        return ds;
    }

    /**
     * Runs are immutable records, so the tick handler advances one by building a copy with
     * remainingTicks reduced by one.
     */
    private record BlackHoleRun(String dim, Vec3 center, int remainingTicks, int totalTicks, UUID owner, float impactDamage) {}

    @Mod.EventBusSubscriber(modid = "tensuramoreskills", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static class TickHandler {
        @SubscribeEvent
        public static void onServerStopping(ServerStoppingEvent event) {
            RUNS.clear();
        }

        @SubscribeEvent
        public static void onLevelTick(TickEvent.LevelTickEvent event) {
            // Only the END phase of each level's tick is handled, so each run advances once per
            // tick of its own level.
            if (event.phase != TickEvent.Phase.END) return;

            if (event.level instanceof ServerLevel level) {
                // The list is rebuilt rather than changed in place: runs of other dimensions are
                // copied unchanged, expired ones are dropped and the rest are re-added one tick
                // shorter.
                List<BlackHoleRun> next = new ArrayList<>(RUNS.size());

                for (BlackHoleRun run : RUNS) {
                    if (!level.m_46472_().m_135782_().toString().equals(run.dim)) {
                        next.add(run);
                        continue;
                    }

                    // Age counts up from 0 on the first processed tick. A 600-tick run is
                    // processed at ages 0 to 599, then on the next tick remainingTicks is 0, the
                    // end event is sent and the run is dropped.
                    int age = run.totalTicks - run.remainingTicks;

                    if (run.remainingTicks <= 0) {
                        CharaPackets.sendToAll(new LadyDeathEventS2C(false, false, 0, 0, 0, 0, -1));
                        continue;
                    }

                    tickRun(level, run, age);

                    next.add(new BlackHoleRun(run.dim, run.center, run.remainingTicks - 1, run.totalTicks, run.owner, run.impactDamage));
                }

                RUNS.clear();
                RUNS.addAll(next);
            }
        }

        private static void tickRun(ServerLevel level, BlackHoleRun run, int age) {
            Vec3 c = run.center;

            // Particles around the center
            if (age % 2 == 0) {
                level.m_8767_(ParticleTypes.f_123789_, c.f_82479_, c.f_82480_, c.f_82481_, 40, 2.0, 1.3, 2.0, 0.03);
            }
            if (age % 5 == 0) {
                level.m_8767_(ParticleTypes.f_123799_, c.f_82479_, c.f_82480_, c.f_82481_, 28, 1.8, 1.0, 1.8, 0.01);
            }

            // The scan box reaches 120 blocks out horizontally and 90 vertically from the centre;
            // entities outside a 130-block sphere are skipped after that.
            AABB area = new AABB(c, c).m_82377_(120, 90, 120);
            for (Entity e : level.m_6249_((Entity) null, area, Entity::m_6084_)) {
                // Creative and spectator players are neither pulled nor harmed.
                if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) continue;
                if (e.m_20182_().m_82554_(c) > 130) continue;

                Vec3 toCenter = c.m_82546_(e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0));
                // The 0.001 floor prevents dividing by zero when an entity's mid-height sits
                // exactly on the centre.
                double dist = Math.max(0.001, toCenter.m_82553_());
                Vec3 n = toCenter.m_82490_(1.0 / dist);

                // Gravity-like pull (progressive, capped) + small tangential swirl + slight vertical lift.
                double pull = Mth.m_14008_((AOE_RADIUS - dist) / AOE_RADIUS, 0, 1);
                pull *= pull;

                double base = 0.14 + pull * 1.85;
                double clampMax = 2.35;
                // The swirl vector is the horizontal part of the centre direction turned a quarter
                // turn, so entities circle the centre while they are drawn in.
                Vec3 swirl = new Vec3(-n.f_82481_, 0, n.f_82479_).m_82490_(0.12 + pull * 0.85);
                double up = Mth.m_14008_(pull * 0.65 - 0.05, -0.08, 0.55);

                // Use existing momentum lightly so they don't feel "snapped" between ticks.
                Vec3 keep = e.m_20184_().m_82490_(0.70);
                Vec3 motion = keep.m_82549_(n.m_82490_(base)).m_82549_(swirl);
                // Each component is clamped to ±2.35 after keeping 70% of the old velocity, so
                // momentum cannot build up without bound over many ticks.
                motion = new Vec3(
                    Mth.m_14008_(motion.f_82479_, -clampMax, clampMax),
                    Mth.m_14008_(motion.f_82480_ + up + n.f_82480_ * 0.25, -clampMax, clampMax),
                    Mth.m_14008_(motion.f_82481_, -clampMax, clampMax)
                );

                e.m_20334_(motion.f_82479_, motion.f_82480_, motion.f_82481_);
                // Setting this flag makes the new velocity get sent to clients, which matters for
                // players, whose movement is otherwise client-driven.
                e.f_19864_ = true;

                // The three effects last 20 to 30 ticks and are reapplied every tick, so they
                // persist only while the entity is inside the area.
                if (e instanceof LivingEntity living) {
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 30, 0, false, false, true));
                    living.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 30, 0, false, false, true));
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 2, false, false, true));

                    Entity ownerEnt = level.m_8791_(run.owner);
                    // If the caster is offline or in another level, the victim itself is used as
                    // the damage source entity.
                    Entity src = ownerEnt != null ? ownerEnt : living;

                    // Impact hit once per run, on the first tick.
                    if (dist < 4.0 && age == 0) {
                        living.m_6469_(blackHoleDamage(src, null), run.impactDamage);
                    }

                    // Damage once per second inside the core.
                    if (dist < CORE_RADIUS && age % 20 == 0) {
                        living.m_6469_(blackHoleDamage(src, null), CORE_DAMAGE_PER_SECOND);
                    }
                } else {
                    // Non-living entities very close to the center are removed.
                    if (dist < CORE_RADIUS * 0.8) {
                        e.m_146870_();
                    }
                }
            }

            // Destroy random breakable blocks near the center.
            if (age % 3 == 0) {
                int r = 22; // sampling radius
                int cx = Mth.m_14107_(c.f_82479_);
                int cy = Mth.m_14107_(c.f_82480_);
                int cz = Mth.m_14107_(c.f_82481_);

                BlockPos centerPos = new BlockPos(cx, cy, cz);
                BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

                // Random sampling inside a sphere to stay fast.
                for (int i = 0; i < 34; i++) {
                    int dx = level.f_46441_.m_216339_(-r, r + 1);
                    int dy = level.f_46441_.m_216339_(-7, 13);
                    int dz = level.f_46441_.m_216339_(-r, r + 1);
                    mp.m_122178_(cx + dx, cy + dy, cz + dz);

                    // Skip positions outside the sphere
                    if (mp.m_123331_(centerPos) > r * r) continue;

                    if (level.m_46859_(mp)) continue;
                    float hardness = level.m_8055_(mp).m_60800_(level, mp);
                    if (hardness < 0) continue; // bedrock/unbreakable

                    // The false argument tells the level not to drop items for the broken block.
                    level.m_46961_(mp, false);
                }
            }
        }
    }
}
