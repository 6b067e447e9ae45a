/*
 * Runs a held spiritual spell that charges for a fixed number of ticks, then on every later held
 * server tick hits living, non-allied entities inside a sphere around the caster and carves random
 * block streaks through the terrain. Charge and activity state lives in the skill instance's NBT
 * tag: the active, started and locked-held flags plus the last grief game time, which onHeld sets
 * and stopNow clears. Within onHeld the order is charge check, start, mastery, cooldown reset,
 * magicule check, then boundary particles, damage and throttled terrain cutting. Each block break
 * goes through breakOne, which can be vetoed by a skill-grief event built by reflection.
 */
package com.github.prinevo.moreskills.ability.skill.magic.spiritual;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;
import com.github.manasmods.tensura.world.TensuraGameRules;
import com.github.prinevo.moreskills.registry.particle.ModParticles;

import java.lang.reflect.Constructor;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.Nullable;

public class SpatialSlasherMagic extends SpiritualMagic {

    // Cost
    private static final double MP_PER_SECOND = 500_000.0;
    /**
     * 500,000 / 20 = 25,000 magicules per tick, returned by magiculeCost regardless of mastery.
     */
    private static final double MP_PER_TICK = MP_PER_SECOND / 20.0;

    // Casting (charge)
    private static final int CAST_TICKS_NORMAL = 150;
    /**
     * 100 ticks; the unmastered charge of 150 ticks is 7.5 seconds at 20 ticks per second.
     */
    private static final int CAST_TICKS_MASTERED = 5 * 20;   // 5s
    private static final int COOLDOWN_SECONDS = 600;

    // Domain
    private static final float RADIUS_NORMAL = 40f;
    private static final float RADIUS_MASTERED = 50f;

    // Damage + terrain tuning
    private static final float DAMAGE_PER_TICK = 500f;
    /**
     * Terrain cutting runs when at least this many game ticks have passed since the stored last
     * grief time.
     */
    private static final int GRIEF_INTERVAL_TICKS = 2;

    // Density (dense but controlled)
    private static final int LINES_NORMAL = 10;
    private static final int LINES_MASTERED = 16;
    private static final int LINE_LEN_NORMAL = 22;
    private static final int LINE_LEN_MASTERED = 32;
    /**
     * With thickness 1, the cube offsets around each streak point run from -1 to 1 on each axis.
     */
    private static final int THICKNESS = 1;

    // NBT keys
    private static final String NBT_ACTIVE = "SpatialSlasherActive";
    private static final String NBT_STARTED = "SpatialSlasherStarted";
    private static final String NBT_LOCKED_HELD = "SpatialSlasherHeldLocked";
    /**
     * Stores a game time as a long; stopNow resets it to 0, so the first active tick after a
     * restart cuts terrain at once.
     */
    private static final String NBT_LAST_GRIEF = "SpatialSlasherLastGrief";

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("tensuramoreskills", "textures/magic/spiritual/spatial_slasher.png");
    }

    public SpatialSlasherMagic() {
        super(null, SpiritLevel.LORD);
    }

    // ---------------- Charge timing ----------------

    @Override
    public int defaultCast() {
        return CAST_TICKS_NORMAL;
    }

    @Override
    public int castingTime(ManasSkillInstance instance, LivingEntity entity) {
        // A null instance falls back to the unmastered 150-tick charge.
        return instance != null && instance.isMastered(entity) ? CAST_TICKS_MASTERED : CAST_TICKS_NORMAL;
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return MP_PER_TICK;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (instance == null || entity == null) return true;

        // Refuses a new hold on its first tick when alreadyCasting reports true, so the charge
        // never begins.
        if (heldTicks == 0 && alreadyCasting(entity)) return false;

        CompoundTag tag = instance.getOrCreateTag();

        final int castTime = castingTime(instance, entity);
        // Once the charge has completed, this flag pins the effective held count to castTime, so
        // the active branch keeps running without relying on the raw count.
        final boolean lockedHeld = tag.m_128471_(NBT_LOCKED_HELD);
        final int effectiveHeld = lockedHeld ? castTime : heldTicks;

        // Still charging: every flag is cleared each tick, so a hold released before the charge
        // ends leaves no active state behind.
        if (effectiveHeld < castTime) {
            tag.m_128379_(NBT_ACTIVE, false);
            tag.m_128379_(NBT_STARTED, false);
            tag.m_128379_(NBT_LOCKED_HELD, false);

            if (entity instanceof Player player) {
                addCastingParticle(instance, player, effectiveHeld);
            }

            instance.markDirty();
            return true;
        }

        // Only the first completed tick awards the start mastery point and sets the lock; later
        // ticks just keep the active flag set.
        if (!tag.m_128471_(NBT_STARTED)) {
            tag.m_128379_(NBT_STARTED, true);
            tag.m_128379_(NBT_LOCKED_HELD, true);
            tag.m_128379_(NBT_ACTIVE, true);
            addMasteryPoint(instance, entity);
        } else {
            tag.m_128379_(NBT_ACTIVE, true);
        }

        // Mastery over time
        if (heldTicks > castTime && heldTicks % 100 == 0) {
            // Uses the raw held count, since the locked count always equals castTime after the
            // charge completes.
            addMasteryPoint(instance, entity);
        }

        // Never on cooldown during active use
        if (instance.getCoolDown() > 0) instance.setCoolDown(0);

        // Running out of magicules ends the spell on the spot: state is cleared, the cooldown is
        // set, and returning false stops the hold.
        if (SkillHelper.outOfMagicule(entity, instance)) {
            stopNow(instance, tag);
            instance.setCoolDown(COOLDOWN_SECONDS);
            instance.markDirty();
            return false;
        }

        Level level = entity.f_19853_;
        final boolean mastered = instance.isMastered(entity);
        final float radius = mastered ? RADIUS_MASTERED : RADIUS_NORMAL;

        // Everything below spawns particles, deals damage or edits blocks, so the client side
        // returns here after the shared bookkeeping.
        if (level.f_46443_) return true;
        ServerLevel serverLevel = (ServerLevel) level;

        // The domain is centered at half the caster's height, not at their feet.
        final Vec3 center = entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.5, 0.0);
        final AABB box = new AABB(
                center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius
        );

        // Domain boundary visual
        spawnBoundary(serverLevel, center, radius, serverLevel.f_46441_);

        // Damage + cleave on entities in radius (sphere)
        List<Entity> ents = level.m_6249_(entity, box, candidate ->
                candidate instanceof LivingEntity le && le.m_6084_() && le != entity
        );

        for (Entity e : ents) {
            LivingEntity target = (LivingEntity) e;

            // Allies in either direction are skipped before any effect or damage is applied.
            if (target.m_7307_(entity) || entity.m_7307_(target)) continue;

            Vec3 tCenter = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
            // Trims the cube to a sphere by comparing the target's mid-height point with the
            // center, so targets in the box corners are left alone.
            if (tCenter.m_82554_(center) > radius) continue;

            // Reapplies a 30-tick level-0 effect every tick; the flags make it ambient, with icon
            // but no particles.
            target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 30, 0, true, false, true));

            TensuraDamageSource hit = buildSpatialSource(entity, instance);

            // 500 damage per tick of the held spell, from a source rebuilt for each target.
            target.m_6469_(hit, DAMAGE_PER_TICK);

            // Slash cleave on each hit target
            spawnCleaveOnTarget(serverLevel, target, serverLevel.f_46441_);
        }

        // Terrain grief (throttled)
        long now = level.m_46467_();
        long last = tag.m_128454_(NBT_LAST_GRIEF);
        // With an interval of 2, cutting happens on every other game tick, even though damage
        // lands every tick.
        if (now - last >= GRIEF_INTERVAL_TICKS) {
            tag.m_128356_(NBT_LAST_GRIEF, now);

            // The game rule gates only the block cutting; the last grief time is stored either
            // way.
            if (TensuraGameRules.canSkillGrief(level)) {
                cleaveEnvironment(serverLevel, entity, center, radius, serverLevel.f_46441_, mastered, instance);
            }
        }

        instance.markDirty();
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // The superclass handles its own release first; the null guard only covers the work after
        // it.
        super.onRelease(instance, entity, heldTicks);
        if (instance == null || entity == null) return;

        CompoundTag tag = instance.getOrCreateTag();

        boolean wasActive = tag.m_128471_(NBT_ACTIVE);

        // Cleanup runs on every release, so a hold released mid-charge also resets the flags.
        stopNow(instance, tag);

        // Cooldown on release if the spell was active
        if (wasActive && heldTicks >= castingTime(instance, entity)) {
            instance.setCoolDown(COOLDOWN_SECONDS);
        }

        instance.markDirty();
    }

    // ---------------- Helpers ----------------

    private static void stopNow(ManasSkillInstance instance, CompoundTag tag) {
        tag.m_128379_(NBT_ACTIVE, false);
        tag.m_128379_(NBT_STARTED, false);
        tag.m_128379_(NBT_LOCKED_HELD, false);
        tag.m_128356_(NBT_LAST_GRIEF, 0L);
        // Also zeroes a HeldTicks entry in the same tag, next to this spell's own keys.
        tag.m_128405_("HeldTicks", 0);
    }

    private static TensuraDamageSource buildSpatialSource(LivingEntity attacker, @Nullable ManasSkillInstance instance) {
        // Use elementalAttack builder (present in TensuraDamageSources), then configure it.
        DamageSource base = TensuraDamageSources.elementalAttack("tensuramoreskills.spatial_slasher", attacker, true);

        // Wraps the elemental source and sets it as spatial, ignoring barriers and resistance
        // fully, with no knockback or dying animation, and tied to the skill instance for
        // attribution.
        TensuraDamageSource src = new TensuraDamageSource(base)
                .setSpatial()
                .setIgnoreBarrier(1.0F)
                .setIgnoreResistance(1.0F)
                .setNoKnock()
                .setNoDyingAnimation()
                .setSkill(instance);

        // These three calls on the wrapped source change its bypass flags before it is returned.
        src.m_19380_();
        src.m_19382_();
        src.m_19381_();

        return src;
    }

    private static void spawnCleaveOnTarget(ServerLevel serverLevel, LivingEntity target, RandomSource random) {
        // Only for mobs/targets (caller ensures)
        double x = target.m_20185_();
        // Particles are centered at 60% of the target's height.
        double y = target.m_20186_() + target.m_20206_() * 0.60;
        double z = target.m_20189_();

        // Sword-cut feel: more presence, less blob
        for (int i = 0; i < 10; i++) {
            // Horizontal scatter spans the target's width plus 1.2 blocks and vertical scatter
            // spans 90% of its height, each centered on the target.
            double ox = (random.m_188500_() - 0.5) * (target.m_20205_() + 1.2);
            double oy = (random.m_188500_() - 0.5) * (target.m_20206_() * 0.90);
            double oz = (random.m_188500_() - 0.5) * (target.m_20205_() + 1.2);

            double mx = (random.m_188500_() - 0.5) * 0.12;
            double my = (random.m_188500_() - 0.5) * 0.12;
            double mz = (random.m_188500_() - 0.5) * 0.12;

            // Count 1 with a speed of 0 places each particle at its exact position; the offset
            // arguments then act only as a small spread.
            serverLevel.m_8767_(
                    ModParticles.CLEAVE.get(),
                    x + ox, y + oy, z + oz,
                    1,
                    mx, my, mz,
                    0.0
            );
        }

        // Tiny impact accent
        serverLevel.m_8767_(ParticleTypes.f_123789_, x, y, z, 8, 0.30, 0.40, 0.30, 0.01);
    }

    /**
     * Boundary visual:
     * - a rotating circle of particles on the edge + sparse shimmer inside.
     */
    private static void spawnBoundary(ServerLevel serverLevel, Vec3 center, float radius, RandomSource random) {
        // Points around the perimeter every 12 degrees, rotating around Y with game time
        for (int deg = 0; deg < 360; deg += 12) {
            // The ring turns one degree per game tick and starts over every 360 ticks; stepping by
            // 12 degrees gives 30 points.
            double ang = Math.toRadians(deg + (serverLevel.m_46467_() % 360));
            double px = center.f_82479_ + Math.cos(ang) * radius;
            double pz = center.f_82481_ + Math.sin(ang) * radius;
            // The whole ring bobs up and down by 0.6 blocks along a sine of game time.
            double py = center.f_82480_ + Mth.m_14031_((serverLevel.m_46467_() * 0.12f)) * 0.6f;

            serverLevel.m_8767_(ParticleTypes.f_123810_, px, py, pz, 1, 0.0, 0.01, 0.0, 0.0);
        }

        // Occasional shimmer at a random spot inside the domain
        if (random.m_188503_(3) == 0) {
            double rx = (random.m_188500_() - 0.5) * radius * 1.5;
            double rz = (random.m_188500_() - 0.5) * radius * 1.5;
            double ry = (random.m_188500_() - 0.5) * 6.0;

            serverLevel.m_8767_(ParticleTypes.f_123789_,
                    center.f_82479_ + rx, center.f_82480_ + ry, center.f_82481_ + rz,
                    4, 0.02, 0.02, 0.02, 0.0);
        }
    }

    /**
     * Terrain grief: slash-streaks + voxel cuts.
     * Mastered: stronger (more lines, longer)
     */
    private static void cleaveEnvironment(ServerLevel level, LivingEntity user, Vec3 center, float radius,
                                          RandomSource random, boolean mastered,
                                          @Nullable ManasSkillInstance instance) {

        // Per call, unmastered this gives 10 lines of 22 steps and mastered gives 16 lines of 32
        // steps.
        final int lines = mastered ? LINES_MASTERED : LINES_NORMAL;
        final int lineLen = mastered ? LINE_LEN_MASTERED : LINE_LEN_NORMAL;

        Vec3 forward = user.m_20154_().m_82541_();
        // A near-zero look vector would normalize to nothing useful, so +X is used instead.
        if (forward.m_82556_() < 0.0001) forward = new Vec3(1, 0, 0);

        for (int i = 0; i < lines; i++) {
            double ang = random.m_188500_() * Math.PI * 2.0;
            // Start distance runs from 2 blocks out to the radius, e.g. 2 to 40 for the unmastered
            // radius.
            double dist = 2.0 + random.m_188500_() * Math.max(1.0, (radius - 2.0));

            // Start height comes from the caster's feet plus 0.2 to 8.2 blocks, not from the
            // domain center.
            Vec3 start = new Vec3(
                    center.f_82479_ + Math.cos(ang) * dist,
                    user.m_20186_() + 0.2 + random.m_188500_() * 8.0,
                    center.f_82481_ + Math.sin(ang) * dist
            );

            // Aim slightly along user's facing (sword-cut intent)
            Vec3 rand = new Vec3(
                    random.m_188500_() - 0.5,
                    (random.m_188500_() - 0.5) * 0.3,
                    random.m_188500_() - 0.5
            );
            if (rand.m_82556_() < 0.0001) rand = new Vec3(1, 0, 0);

            // Blends 55% random direction with 45% facing, then normalizes so each step below
            // advances exactly one block.
            Vec3 dir = rand.m_82541_().m_82490_(0.55).m_82549_(forward.m_82490_(0.45)).m_82541_();

            // A line can extend past the domain radius, since only its start point is bounded.
            for (int s = 0; s < lineLen; s++) {
                Vec3 p = start.m_82549_(dir.m_82490_(s));

                // slash streak particle (throttled)
                if ((s & 1) == 0) {
                    level.m_8767_(
                            ModParticles.CLEAVE.get(),
                            p.f_82479_, p.f_82480_, p.f_82481_,
                            1,
                            (random.m_188500_() - 0.5) * 0.05,
                            (random.m_188500_() - 0.5) * 0.05,
                            (random.m_188500_() - 0.5) * 0.05,
                            0.0
                    );
                }

                // Flooring maps the sampled point to its block coordinates, including negative
                // ones.
                int bx = Mth.m_14107_(p.f_82479_);
                int by = Mth.m_14107_(p.f_82480_);
                int bz = Mth.m_14107_(p.f_82481_);

                for (int ox = -THICKNESS; ox <= THICKNESS; ox++) {
                    for (int oy = -THICKNESS; oy <= THICKNESS; oy++) {
                        for (int oz = -THICKNESS; oz <= THICKNESS; oz++) {
                            // Drops only offsets whose squared length exceeds 2, i.e. the 8 cube
                            // corners, leaving 19 candidate blocks per step.
                            if (ox * ox + oy * oy + oz * oz > THICKNESS + 1) continue;
                            breakOne(level, user, new BlockPos(bx + ox, by + oy, bz + oz), instance);
                        }
                    }
                }
            }
        }
    }

    private static void breakOne(ServerLevel level, LivingEntity user, BlockPos bp, @Nullable ManasSkillInstance instance) {
        BlockState st = level.m_8055_(bp);
        // Air blocks are skipped first, so the grief event is never posted for them.
        if (st.m_60795_()) return;

        float hardness = st.m_60800_(level, bp);
        // Negative hardness marks unbreakable blocks such as bedrock, which are left in place.
        if (hardness < 0.0F) return;

        if (instance != null && isSkillGriefCanceled(level, user, instance, bp)) return;

        // The false argument destroys the block without dropping items; the caster is passed as
        // the breaking entity.
        level.m_46953_(bp, false, user);
    }

    private static boolean isSkillGriefCanceled(ServerLevel level, LivingEntity caster, ManasSkillInstance instance, BlockPos pos) {
        try {
            // Found by name at runtime, so if the class or a matching constructor is missing the
            // method just returns false and the block is broken.
            Class<?> preCls = Class.forName("com.github.manasmods.tensura.event.SkillGriefEvent$Pre");

            Object ev = null;

            // Tries three constructor shapes in order and keeps the first one that builds.
            ev = tryConstruct(preCls,
                    new Class[]{Level.class, Entity.class, ManasSkillInstance.class, BlockPos.class},
                    new Object[]{level, caster, instance, pos});

            if (ev == null) {
                ev = tryConstruct(preCls,
                        new Class[]{Level.class, LivingEntity.class, ManasSkillInstance.class, BlockPos.class},
                        new Object[]{level, caster, instance, pos});
            }

            if (ev == null) {
                ev = tryConstruct(preCls,
                        new Class[]{Level.class, Entity.class, ManasSkillInstance.class},
                        new Object[]{level, caster, instance});
            }

            if (ev == null) return false;

            // Posting on the Forge bus returns true when a listener cancels the event, which stops
            // this block from breaking.
            return MinecraftForge.EVENT_BUS.post((Event) ev);
        } catch (Throwable ignored) {
            // Any failure, including a listener throwing, is treated as not canceled.
            return false;
        }
    }

    @Nullable
    private static Object tryConstruct(Class<?> cls, Class<?>[] sig, Object[] args) {
        try {
            Constructor<?> c = cls.getDeclaredConstructor(sig);
            // Made accessible so non-public constructors can be used as well.
            c.setAccessible(true);
            return c.newInstance(args);
        } catch (Throwable ignored) {
            // Returns null for a missing signature or a throwing constructor alike, which is what
            // lets the caller fall through to the next shape.
            return null;
        }
    }
}
