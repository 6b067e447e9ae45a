/*
 * Runs a held shield that, once the cast time has passed, keeps pushing non-allied living entities
 * out of a sphere around the caster's mid-body, sends foreign projectiles out of it and clears the
 * listed fluids inside it. onHeld drives the whole cycle each tick, while onRelease and
 * breakShieldNow end it. All three share state only through boolean and long flags in the skill
 * instance's tag, so the order of those flag writes is what carries a shield from one tick to the
 * next. The wind element is forced onto the parent class by reflection.
 */
package com.github.prinevo.moreskills.ability.skill.magic.spiritual;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class HighPressureShieldMagic extends SpiritualMagic {

    private static final float RADIUS = 8.0F;

    /**
     * Drained per tick as magiculeCost: 500000 / 20 = 25000 MP each held tick.
     */
    private static final double MP_PER_SECOND = 500000.0D;
    private static final double MP_PER_TICK = MP_PER_SECOND / 20.0D;

    private static final int CAST_TICKS_NORMAL = 40;
    private static final int CAST_TICKS_MASTERED = 20;

    private static final int COOLDOWN_NORMAL_SECONDS = 60;
    private static final int COOLDOWN_BROKEN_SECONDS = 200;

    private static final String NBT_ACTIVE = "HPShieldActive";
    private static final String NBT_STARTED = "HPShieldStarted";
    private static final String NBT_LAST_FLUID_CLEAN = "HPShieldLastFluidClean";
    private static final String NBT_ELEMENT_SET = "HPShieldElementSet";
    private static final String NBT_LOCKED_HELD = "HPShieldHeldLocked";
    private static final String NBT_ENDED = "HPShieldEnded";

    /**
     * In-memory half of the element check; both this and the tag flag must be set to skip the
     * reflection.
     */
    private boolean elementApplied;

    public HighPressureShieldMagic() {
        super(null, SpiritualMagic.SpiritLevel.LORD);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("tensuramoreskills", "textures/magic/spiritual/high_pressure_shield.png");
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
        return MP_PER_TICK;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Returns true without touching the tag when there is no instance or holder.
        if (instance == null || entity == null) return true;

        CompoundTag tag = instance.getOrCreateTag();

        int cast = castingTime(instance, entity);

        // Once a shield has started, the lock flag makes every later tick count as past the cast
        // time, whatever the heldTicks passed in.
        if (tag.m_128471_(NBT_LOCKED_HELD)) {
            heldTicks = cast;
        }

        // During the cast phase every flag is cleared, including NBT_ENDED, so holding afresh is
        // what re-enables a shield that broke or ran dry.
        if (heldTicks < cast) {
            tag.m_128379_(NBT_ACTIVE, false);
            tag.m_128379_(NBT_STARTED, false);
            tag.m_128379_(NBT_LOCKED_HELD, false);
            tag.m_128379_(NBT_ENDED, false);
            if (entity instanceof Player casting) {
                addCastingParticle(instance, casting, heldTicks);
            }
            instance.markDirty();
            return true;
        }

        // A shield ended by breaking or running out of MP stays down until a new hold starts.
        if (tag.m_128471_(NBT_ENDED)) return true;

        // First active tick only: the started flag keeps mastery from being granted again each
        // tick, and it sets the lock.
        if (!tag.m_128471_(NBT_STARTED)) {
            tag.m_128379_(NBT_STARTED, true);
            tag.m_128379_(NBT_LOCKED_HELD, true);
            addMasteryPoint(instance, entity);
        }

        tag.m_128379_(NBT_ACTIVE, true);

        // The cooldown is forced to zero on every active tick, so only the end paths below decide
        // the cooldown that remains.
        if (instance.getCoolDown() > 0) {
            instance.setCoolDown(0);
        }
        instance.markDirty();

        ensureWindElementApplied(instance);

        Level level = entity.f_19853_;

        // Running out of MP ends the shield with the 60-second cooldown and sets NBT_ENDED, so the
        // check above keeps it down for the rest of this hold.
        if (SkillHelper.outOfMagicule(entity, instance)) {
            tag.m_128379_(NBT_ACTIVE, false);
            tag.m_128379_(NBT_STARTED, false);
            tag.m_128379_(NBT_LOCKED_HELD, false);
            tag.m_128356_(NBT_LAST_FLUID_CLEAN, 0L);
            instance.setCoolDown(COOLDOWN_NORMAL_SECONDS);
            tag.m_128379_(NBT_ENDED, true);
            tag.m_128405_("HeldTicks", 0);
            instance.markDirty();
            return true;
        }

        // The client side stops here, so pushing, projectile handling and fluid removal happen
        // only on the server.
        if (level.f_46443_) {
            return true;
        }

        Vec3 center = entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);

        // A cube of 8 in each direction; the real sphere test is the distance check inside the
        // loop.
        AABB box = new AABB(
                center.f_82479_ - RADIUS, center.f_82480_ - RADIUS, center.f_82481_ - RADIUS,
                center.f_82479_ + RADIUS, center.f_82480_ + RADIUS, center.f_82481_ + RADIUS
        );

        List<Entity> ents = level.m_6249_(entity, box, e -> e != null && e.m_6084_() && e != entity);

        for (Entity e : ents) {
            if (e instanceof LivingEntity le) {
                // Allies in either direction are left alone.
                if (le.m_7307_(entity) || entity.m_7307_(le)) continue;

                Vec3 t = le.m_20182_().m_82520_(0.0D, le.m_20206_() * 0.5D, 0.0D);
                Vec3 diff = t.m_82546_(center);
                double dist = diff.m_82553_();
                // A target at the exact centre has no direction, so it is sent along +Z.
                if (dist < 0.001D) diff = new Vec3(0.0D, 0.0D, 1.0D);

                if (dist <= RADIUS + 0.25D) {
                    Vec3 dir = diff.m_82541_();
                    // Push grows as the target gets deeper inside: at distance 8 it is (8.25 - 8)
                    // / 1.5 ≈ 0.17; at distance 6 it would be 1.5 and is capped at 1.2; anything
                    // below 0.1 is raised to 0.1.
                    double push = Mth.m_14008_((RADIUS + 0.25D - dist) / 1.5D, 0.10D, 1.20D);
                    // A small upward lift of 0.05 is added to every push.
                    Vec3 vv = dir.m_82490_(push).m_82520_(0.0D, 0.05D, 0.0D);
                    le.m_20256_(le.m_20184_().m_82549_(vv));
                    le.f_19864_ = true;
                }
            } else if (e instanceof Projectile proj) {
                Entity owner = proj.m_37282_();
                // The caster's own projectiles pass through.
                if (owner == entity) continue;

                Vec3 p = proj.m_20182_();
                Vec3 diff2 = p.m_82546_(center);
                double dist2 = diff2.m_82553_();
                if (dist2 < 0.001D) diff2 = new Vec3(0.0D, 0.0D, 1.0D);

                if (dist2 <= RADIUS + 0.35D) {
                    Vec3 dir = diff2.m_82541_();
                    // The projectile is placed 0.6 beyond the radius along its outward direction
                    // and given an outward speed of 1.2 before it is removed.
                    Vec3 outPos = center.m_82549_(dir.m_82490_(RADIUS + 0.6D));
                    proj.m_6034_(outPos.f_82479_, outPos.f_82480_, outPos.f_82481_);
                    proj.m_20256_(dir.m_82490_(1.2D));
                    proj.f_19812_ = true;
                    proj.f_19864_ = true;
                    proj.m_146870_();
                }
            }
        }

        long gt = level.m_46467_();
        long last = tag.m_128454_(NBT_LAST_FLUID_CLEAN);
        // Fluids are cleared at most every 10 game ticks, since each pass scans a 17 × 17 × 17
        // block cube; after a reset to 0 the next tick always runs.
        if (gt - last >= 10L) {
            tag.m_128356_(NBT_LAST_FLUID_CLEAN, gt);
            cleanFluids(level, center, RADIUS);
            instance.markDirty();
        }

        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        super.onRelease(instance, entity, heldTicks);
        if (instance == null || entity == null) return;

        CompoundTag tag = instance.getOrCreateTag();

        boolean wasActive = tag.m_128471_(NBT_ACTIVE);

        tag.m_128379_(NBT_ACTIVE, false);
        tag.m_128379_(NBT_STARTED, false);
        tag.m_128379_(NBT_LOCKED_HELD, false);
        tag.m_128356_(NBT_LAST_FLUID_CLEAN, 0L);

        // The normal cooldown applies only if the shield actually came up and the real hold
        // reached the cast time; releasing during the cast costs nothing.
        if (wasActive && heldTicks >= castingTime(instance, entity)) {
            instance.setCoolDown(COOLDOWN_NORMAL_SECONDS);
        }
        tag.m_128405_("HeldTicks", 0);
        instance.markDirty();
    }

    /**
     * Ends the shield from outside with the longer 200-second cooldown; NBT_ENDED keeps onHeld
     * from restarting it until a new hold passes through the cast phase.
     */
    public void breakShieldNow(ManasSkillInstance instance) {
        if (instance == null) return;
        CompoundTag tag = instance.getOrCreateTag();
        tag.m_128379_(NBT_ACTIVE, false);
        tag.m_128379_(NBT_STARTED, false);
        tag.m_128379_(NBT_LOCKED_HELD, false);
        tag.m_128356_(NBT_LAST_FLUID_CLEAN, 0L);
        instance.setCoolDown(COOLDOWN_BROKEN_SECONDS);
        tag.m_128379_(NBT_ENDED, true);
        tag.m_128405_("HeldTicks", 0);
        instance.markDirty();
    }

    /**
     * The wind element is set by reflection on a SpiritualMagic field, trying three possible
     * names; the tag flag and an in-memory flag are set only on success, so failures, and the
     * first hold after a restart, are retried on later ticks.
     */
    private void ensureWindElementApplied(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        if (elementApplied && tag.m_128471_(NBT_ELEMENT_SET)) return;

        MagicElemental wind = MagicElemental.WIND;

        if (trySetElementField("element", wind) || trySetElementField("elemental", wind) || trySetElementField("magicElemental", wind)) {
            elementApplied = true;
            tag.m_128379_(NBT_ELEMENT_SET, true);
            instance.markDirty();
        }
    }

    /**
     * Any failure, including a missing field or wrong type, is swallowed and reported as false so
     * that the next name can be tried.
     */
    private boolean trySetElementField(String name, MagicElemental value) {
        try {
            Field f = SpiritualMagic.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(this, value);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Visits every block whose centre lies within the radius of the given point; r = ceil(8) = 8,
     * so the loops cover cx-8 to cx+8 on each axis.
     */
    private static void cleanFluids(Level level, Vec3 center, float radius) {
        int r = Mth.m_14167_(radius);
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        int cx = Mth.m_14107_(center.f_82479_);
        int cy = Mth.m_14107_(center.f_82480_);
        int cz = Mth.m_14107_(center.f_82481_);

        for (int y = cy - r; y <= cy + r; y++) {
            for (int x = cx - r; x <= cx + r; x++) {
                for (int z = cz - r; z <= cz + r; z++) {
                    double dx = (x + 0.5D) - center.f_82479_;
                    double dy = (y + 0.5D) - center.f_82480_;
                    double dz = (z + 0.5D) - center.f_82481_;
                    if (dx * dx + dy * dy + dz * dz > radius * radius) continue;

                    mp.m_122178_(x, y, z);
                    // Only the four listed fluids are affected; other fluids and dry blocks are
                    // left unchanged.
                    if (level.m_6425_(mp).m_76152_() == Fluids.f_76193_ || level.m_6425_(mp).m_76152_() == Fluids.f_76192_
                            || level.m_6425_(mp).m_76152_() == Fluids.f_76195_ || level.m_6425_(mp).m_76152_() == Fluids.f_76194_) {
                        BlockState bs = level.m_8055_(mp);
                        // A block that has this state property keeps its block and only has the
                        // property set false; any other block holding the fluid is replaced with
                        // the default state of Blocks.f_50016_.
                        if (bs.m_61138_(BlockStateProperties.f_61362_)) {
                            level.m_46597_(mp, bs.m_61124_(BlockStateProperties.f_61362_, false));
                        } else {
                            level.m_46597_(mp, Blocks.f_50016_.m_49966_());
                        }
                    }
                }
            }
        }
    }
}
