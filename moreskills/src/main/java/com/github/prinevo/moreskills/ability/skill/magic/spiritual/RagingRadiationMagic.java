/*
 * Implements a spiritual spell that charges while the skill key is held and then fires a beam that
 * lasts several seconds, on the server only. The held-key callbacks count charge ticks in the
 * skill instance's tag and show a charge readout. On release the counted charge becomes an
 * ActiveRR entry in the static ACTIVE list. The nested RREvents handler walks that list at the end
 * of every server tick to damage, burn, explode and ignite along the beam, and to add or remove a
 * movement slow on the caster. Charge, range and damage all scale with whole seconds of charge.
 */
package com.github.prinevo.moreskills.ability.skill.magic.spiritual;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import com.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import com.github.manasmods.tensura.world.TensuraGameRules;

import io.github.Memoires.trmysticism.util.damage.MysticismDamageSources;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public class RagingRadiationMagic extends SpiritualMagic {

    /**
     * Wind-up in ticks before charging starts: 240 ticks (12 s) normally, 120 ticks once the
     * caster has mastered the skill.
     */
    private static final int CAST_TICKS_NORMAL = 240;
    private static final int CAST_TICKS_MASTERED = 120;
    private static final int COOLDOWN_SECONDS = 120;

    /**
     * 50,000 per second divided by 20 ticks gives 2,500 magicules per tick of charge.
     */
    private static final double CHARGE_MP_PER_SECOND = 50_000D;
    private static final double CHARGE_MP_PER_TICK = CHARGE_MP_PER_SECOND / 20D;

    /**
     * Range in blocks is 40 plus 20 per charged second, so one second gives 60 and three seconds
     * give 100.
     */
    private static final int BASE_RANGE = 40;
    private static final int RANGE_PER_CHARGE = 20;

    private static final float DAMAGE_PER_CHARGE_PER_SECOND = 1_000F;

    private static final float BEAM_RADIUS = 2.5F;
    private static final double IMPACT_DESTROY_RADIUS = 3.5D;

    /**
     * Half-width of the wider box that only sets entities on fire, compared with BEAM_RADIUS for
     * the box that also deals damage.
     */
    private static final double BURN_RADIUS = 6.5D;

    /**
     * Tag key for the number of ticks charged since the cast time ended; onPressed and onRelease
     * reset it to zero.
     */
    private static final String TAG_CHARGE_TICKS = "rr_charge_ticks";

    private static final UUID BEAM_SLOW_UUID = UUID.fromString("f8d9b4e6-3af4-4b4f-9c58-2ef5c2f2c2dd");
    /**
     * MULTIPLY_TOTAL with -0.70 scales the final value by 0.3, so a caster at 0.1 movement speed
     * drops to 0.03 while the beam lasts.
     */
    private static final AttributeModifier BEAM_SLOW_MOD = new AttributeModifier(
            BEAM_SLOW_UUID,
            "tensuramoreskills.rr_sneak_speed",
            -0.70D,
            AttributeModifier.Operation.MULTIPLY_TOTAL
    );

    /**
     * Static, so the event class is registered on the Forge bus at most once per JVM, however many
     * instances are built.
     */
    private static boolean HOOKED = false;

    public RagingRadiationMagic() {
        super(null, SpiritLevel.LORD);
        if (!HOOKED) {
            HOOKED = true;
            MinecraftForge.EVENT_BUS.register(RREvents.class);
        }
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("tensuramoreskills", "textures/magic/spiritual/raging_radiation.png");
    }

    @Override
    public int defaultCast() {
        return CAST_TICKS_NORMAL;
    }

    @Override
    public int castingTime(ManasSkillInstance instance, LivingEntity entity) {
        if (instance == null || entity == null) return CAST_TICKS_NORMAL;
        // Both argument checks fall back to the longer normal cast time.
        return instance.isMastered(entity) ? CAST_TICKS_MASTERED : CAST_TICKS_NORMAL;
    }

    /**
     * 2,500 per tick, matching the 50,000 per second shown in the charge readout.
     */
    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        // Per tick drain during full charging
        return CHARGE_MP_PER_TICK;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (instance == null) return;
        CompoundTag tag = instance.getOrCreateTag();
        // Each new press clears the stored beam id and the charge counter, so charge never carries
        // over from an earlier press.
        tag.m_128405_("BeamID", 0);
        // reset charge
        tag.m_128405_(TAG_CHARGE_TICKS, 0);
        instance.markDirty();
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (instance == null || entity == null) return true;

        int cast = castingTime(instance, entity);
        // During the wind-up only casting particles are shown (players only) and no charge is
        // counted yet.
        if (heldTicks < cast) {
            if (entity instanceof Player p) {
                addCastingParticle(instance, p, heldTicks);
            }
            return true;
        }

        // Start charging only after initial cast time.
        if (SkillHelper.outOfMagicule(entity, instance)) {
            // Returning false here stops the hold once magicules run out; the charge gathered so
            // far stays in the tag for onRelease.
            return false;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // The counter starts at 1 on the first tick after the wind-up.
        int ct = tag.m_128451_(TAG_CHARGE_TICKS) + 1;
        tag.m_128405_(TAG_CHARGE_TICKS, ct);
        instance.markDirty();

        // per-second units (1 charge = 1s) floors mid-second.
        int units = Math.max(1, ct / 20);
        // Integer division plus the floor of 1 give, for example, ct = 45 → units 2 → range 80 and
        // 2,000 damage per second; ct = 10 still shows units 1.
        int range = BASE_RANGE + (RANGE_PER_CHARGE * units);
        float dps = DAMAGE_PER_CHARGE_PER_SECOND * units;

        // The crouch state picks the mode; onRelease reads it again, so the mode that fires is the
        // one held at release.
        boolean bunker = entity.m_6144_();

        if (entity instanceof ServerPlayer sp) {
            // The action-bar readout and the marker particles are refreshed every 5th charge tick
            // rather than every tick.
            if (ct % 5 == 0) {
                sp.m_5661_(Component.m_237113_("RAGING RADIATION")
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD)
                        .m_7220_(Component.m_237113_(" | ").m_130940_(ChatFormatting.DARK_GRAY))
                        .m_7220_(Component.m_237113_("Charge: ").m_130940_(ChatFormatting.YELLOW))
                        .m_7220_(Component.m_237113_(units + "s").m_130940_(ChatFormatting.WHITE))
                        .m_7220_(Component.m_237113_(" | ").m_130940_(ChatFormatting.DARK_GRAY))
                        .m_7220_(Component.m_237113_("MP: ").m_130940_(ChatFormatting.YELLOW))
                        .m_7220_(Component.m_237113_(String.valueOf((long) (CHARGE_MP_PER_SECOND * units))).m_130940_(ChatFormatting.WHITE))
                        .m_7220_(Component.m_237113_(" | ").m_130940_(ChatFormatting.DARK_GRAY))
                        .m_7220_(Component.m_237113_("Range: ").m_130940_(ChatFormatting.YELLOW))
                        .m_7220_(Component.m_237113_(String.valueOf(range)).m_130940_(ChatFormatting.WHITE))
                        .m_7220_(Component.m_237113_(" | ").m_130940_(ChatFormatting.DARK_GRAY))
                        .m_7220_(Component.m_237113_("DPS: ").m_130940_(ChatFormatting.YELLOW))
                        .m_7220_(Component.m_237113_(String.valueOf((long) dps)).m_130940_(ChatFormatting.WHITE))
                        .m_7220_(Component.m_237113_(" | ").m_130940_(ChatFormatting.DARK_GRAY))
                        .m_7220_(Component.m_237113_(bunker ? "BUNKER BUSTER" : "GLEAMING LASER").m_130940_(ChatFormatting.AQUA)), true);

                // Same 14-block-ahead marker that serverTick uses as the drop point, so the player
                // sees where the beam will come down.
                if (bunker && sp.f_19853_ instanceof ServerLevel sl) {
                    // Reference highlight at the bunker buster target point
                    Vec3 eye = sp.m_146892_();
                    Vec3 forward = sp.m_20154_().m_82541_();
                    double marker = 14.0D;
                    Vec3 m = eye.m_82549_(forward.m_82490_(marker));

                    sl.m_8767_(ParticleTypes.f_123810_, m.f_82479_, m.f_82480_, m.f_82481_, 10, 0.2, 0.2, 0.2, 0.01);
                    sl.m_8767_(ParticleTypes.f_123747_, m.f_82479_, m.f_82480_, m.f_82481_, 1, 0, 0, 0, 0);
                }
            }
        }

        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        super.onRelease(instance, entity, heldTicks);
        if (instance == null || entity == null) return;
        if (!(entity instanceof ServerPlayer sp)) return;
        if (!(sp.f_19853_ instanceof ServerLevel level)) return;

        int cast = castingTime(instance, sp);
        // Releasing during the wind-up fires nothing and leaves the tag alone; the next press
        // clears it.
        if (heldTicks < cast) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // Clamped at zero so a negative stored value cannot lower the unit count.
        int chargeTicks = Math.max(0, tag.m_128451_(TAG_CHARGE_TICKS));

        // Need at least 1 second charged
        if (chargeTicks < 20) {
            chargeTicks = 20;
        }

        // For example, 45 charge ticks → 2 units → the beam lasts 40 ticks (2 s).
        int units = Math.max(1, chargeTicks / 20);
        int fireTicks = units * 20;

        boolean bunker = sp.m_6144_();

        // Reset for next cast
        tag.m_128405_(TAG_CHARGE_TICKS, 0);
        instance.markDirty();

        // If the caster runs out of magicule, do nothing.
        if (SkillHelper.outOfMagicule(sp, instance)) {
            // The cooldown and mastery point are only granted when the beam actually fires.
            return;
        }

        instance.setCoolDown(COOLDOWN_SECONDS);
        addMasteryPoint(instance, sp);

        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 2.2F, 0.85F);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 1.3F, 0.7F);

        // end is the game time plus fireTicks; serverTick drops the entry once the level's game
        // time reaches it.
        ACTIVE.add(new ActiveRR(level.m_46472_(), sp.m_20148_(), level.m_46467_(), level.m_46467_() + fireTicks, units, bunker));
    }

    /**
     * Shared, unsynchronised list of live beams; it is added to in onRelease and iterated and
     * pruned in serverTick.
     */
    private static final List<ActiveRR> ACTIVE = new ArrayList<>();

    /**
     * Snapshot of one firing: the caster is looked up again each tick by UUID in dim, and units
     * and bunker are fixed at release.
     */
    private record ActiveRR(ResourceKey<Level> dim, UUID casterId, long start, long end, int units, boolean bunker) {
    }

    /**
     * Registered both through this annotation and by the constructor's HOOKED check.
     */
    @Mod.EventBusSubscriber(modid = "tensuramoreskills", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static class RREvents {

        @SubscribeEvent
        public static void onServerStopping(ServerStoppingEvent event) {
            // Clearing on shutdown keeps beams from a stopped server out of a later server in the
            // same process.
            ACTIVE.clear();
        }

        @SubscribeEvent
        public static void serverTick(TickEvent.ServerTickEvent e) {
            // Runs once per server tick, after the world update.
            if (e.phase != TickEvent.Phase.END) return;

            Iterator<ActiveRR> it = ACTIVE.iterator();
            while (it.hasNext()) {
                ActiveRR rr = it.next();
                // An entry whose dimension no longer resolves to a loaded level is discarded.
                ServerLevel level = e.getServer().m_129880_(rr.dim());
                if (level == null) {
                    it.remove();
                    continue;
                }

                long gt = level.m_46467_();
                // Expiry removes the slow before the entry is dropped, so the caster's speed comes
                // back when the beam ends.
                if (gt >= rr.end()) {
                    Entity casterEnt = level.m_46003_(rr.casterId());
                    if (casterEnt instanceof LivingEntity le) {
                        removeBeamSlow(le);
                    }
                    it.remove();
                    continue;
                }

                // The caster is only found if they are a player in the beam's dimension.
                Entity casterEnt = level.m_46003_(rr.casterId());
                if (!(casterEnt instanceof LivingEntity caster) || !caster.m_6084_()) {
                    // A caster who is missing here (for example, now in another dimension) is
                    // looked up in the server player list so the slow can still be removed.
                    if (casterEnt == null) casterEnt = e.getServer().m_6846_().m_11259_(rr.casterId());
                    if (casterEnt instanceof LivingEntity le) removeBeamSlow(le);
                    it.remove();
                    continue;
                }

                // Added only if the modifier is not already present, so reapplying every tick does
                // not stack.
                applyBeamSlow(caster);

                int range = BASE_RANGE + (RANGE_PER_CHARGE * rr.units());
                float dps = DAMAGE_PER_CHARGE_PER_SECOND * rr.units();
                // For example, 2 units → 2,000 per second → 100 damage per tick to each victim the
                // sampled boxes reach.
                float dmgPerTick = dps / 20F;

                // Bunker buster: beam comes straight down from above the marker point.
                // Gleaming: normal straight beam from eyes.
                Vec3 from;
                Vec3 dir;
                // Bunker mode recomputes the marker from the caster's current eye position and
                // look direction each tick, so the drop point follows the aim.
                if (rr.bunker()) {
                    Vec3 eye = caster.m_146892_();
                    Vec3 forward = caster.m_20154_().m_82541_();
                    double marker = 14.0D;
                    Vec3 m = eye.m_82549_(forward.m_82490_(marker));

                    // The beam starts 25 blocks above the marker and runs down for the full range,
                    // so with range 60 it ends 35 blocks below it.
                    from = m.m_82520_(0, 25, 0);
                    dir = new Vec3(0, -1, 0);

                    // Visual anchor
                    level.m_8767_(ParticleTypes.f_123810_, m.f_82479_, m.f_82480_, m.f_82481_, 8, 0.22, 0.22, 0.22, 0.01);
                    level.m_8767_(ParticleTypes.f_123747_, m.f_82479_, m.f_82480_, m.f_82481_, 1, 0, 0, 0, 0);
                } else {
                    from = caster.m_146892_();
                    dir = caster.m_20154_().m_82541_();
                }

                // Beam lasting visual (best-effort via reflection; safe even if method signature differs)
                spawnLastingBeamSafe(range, caster);

                // Damage line
                doBeamDamageAndBurn(level, caster, from, dir, range, dmgPerTick);

                // Impact point: first block hit, or the end of the range.
                Vec3 impact = getImpactPoint(level, from, dir, range);
                // Runs every tick of the beam, so explosions and ignition repeat at the same
                // points while the aim holds still.
                doDestructionAndFire(level, caster, from, dir, impact, range);
            }
        }

        /**
         * Searches BeamProjectile's public methods by name and parameter shape, then builds
         * arguments from the parameter types alone; any failure, including a missing method, is
         * swallowed so the beam's effects still apply.
         */
        private static void spawnLastingBeamSafe(int range, LivingEntity caster) {
            try {
                EntityType<? extends BeamProjectile> type = TensuraEntityTypes.SOLAR_BEAM.get();
                Method best = null;
                for (Method m : BeamProjectile.class.getMethods()) {
                    if (!m.getName().equals("spawnLastingBeam")) continue;
                    Class<?>[] p = m.getParameterTypes();
                    // A match needs at least 5 parameters, an EntityType-compatible first
                    // parameter and a LivingEntity-compatible fourth parameter; the first match in
                    // getMethods order is used.
                    if (p.length < 5) continue;
                    if (!EntityType.class.isAssignableFrom(p[0])) continue;
                    if (!LivingEntity.class.isAssignableFrom(p[3])) continue;
                    best = m;
                    break;
                }
                if (best == null) return;

                Object[] args = new Object[best.getParameterCount()];
                Class<?>[] p = best.getParameterTypes();
                for (int i = 0; i < args.length; i++) {
                    Class<?> c = p[i];
                    if (i == 0 && EntityType.class.isAssignableFrom(c)) {
                        args[i] = type;
                    } else if ((c == float.class || c == Float.class) && args[i] == null) {
                        // The float at index 1 gets the range (for example 60.0); every other
                        // float parameter gets BEAM_RADIUS.
                        args[i] = i == 1 ? (float) range : BEAM_RADIUS;
                    } else if (LivingEntity.class.isAssignableFrom(c)) {
                        args[i] = caster;
                    } else if (c.getName().endsWith("ManasSkillInstance")) {
                        args[i] = null;
                    } else if (c == double.class || c == Double.class) {
                        args[i] = 0D;
                    } else if (c == int.class || c == Integer.class) {
                        args[i] = 1;
                    } else if (c == boolean.class || c == Boolean.class) {
                        args[i] = false;
                    } else {
                        args[i] = null;
                    }
                }

                // Invoked with a null receiver, so only a static method can succeed.
                best.invoke(null, args);
            } catch (Throwable ignored) {
                // no-op
            }
        }

        /**
         * Samples the beam every 2 blocks from the start point, for range/2 steps plus the start,
         * so range 60 gives 31 points at 0, 2, ..., 60.
         */
        private static void doBeamDamageAndBurn(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 dir, int range, float damagePerTick) {
            int steps = Math.max(1, range / 2);
            for (int i = 0; i <= steps; i++) {
                Vec3 p = from.m_82549_(dir.m_82490_(i * 2.0));
                AABB box = new AABB(p.f_82479_ - BEAM_RADIUS, p.f_82480_ - BEAM_RADIUS, p.f_82481_ - BEAM_RADIUS,
                        p.f_82479_ + BEAM_RADIUS, p.f_82480_ + BEAM_RADIUS, p.f_82481_ + BEAM_RADIUS);

                // The 5-block damage boxes overlap at 2-block spacing, so one entity can be hurt
                // several times in the same tick.
                List<LivingEntity> victims = level.m_6443_(LivingEntity.class, box, e -> e != caster && e.m_6084_());
                for (LivingEntity v : victims) {
                    // Alliance is checked in both directions, so an entity allied from either side
                    // is neither hurt nor burned.
                    if (v.m_7307_(caster) || caster.m_7307_(v)) continue;
                    DamageSource ds = MysticismDamageSources.genesis(caster);
                    v.m_6469_(ds, damagePerTick);
                    // Sets the victim on fire for 6 seconds on each hit, on top of the damage.
                    v.m_20254_(6);
                }

                // Wider burn hitbox around the beam: set nearby entities on fire.
                AABB burnBox = new AABB(p.f_82479_ - BURN_RADIUS, p.f_82480_ - BURN_RADIUS, p.f_82481_ - BURN_RADIUS,
                        p.f_82479_ + BURN_RADIUS, p.f_82480_ + BURN_RADIUS, p.f_82481_ + BURN_RADIUS);
                // The wider burn box also catches entities close to the beam that take no damage.
                List<LivingEntity> burnTargets = level.m_6443_(LivingEntity.class, burnBox, e -> e != caster && e.m_6084_());
                for (LivingEntity t : burnTargets) {
                    if (t.m_7307_(caster) || caster.m_7307_(t)) continue;
                    t.m_20254_(6);
                }

                // Particles only on even samples (every 4 blocks) to halve the particle count.
                if ((i & 1) == 0) {
                    level.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 6, 0.12, 0.12, 0.12, 0.01);
                }
            }
        }

        /**
         * When the skill-grief game rule is off, only particles are spawned at the impact point.
         * Otherwise it runs explosions along the path, another at the impact point, and fire near
         * the impact.
         */
        private static void doDestructionAndFire(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 dir, Vec3 impactPoint, int range) {
            boolean grief = TensuraGameRules.canSkillGrief(level);

            if (!grief) {
                // Purely visual explosion
                level.m_8767_(ParticleTypes.f_123747_, impactPoint.f_82479_, impactPoint.f_82480_, impactPoint.f_82481_, 2, 0.25, 0.25, 0.25, 0);
                level.m_8767_(ParticleTypes.f_123810_, impactPoint.f_82479_, impactPoint.f_82480_, impactPoint.f_82481_, 80, 1.4, 1.4, 1.4, 0.07);
                return;
            }

            // Small explosions along the path + final terrain impact
            int steps = Math.max(4, range / 4);
            // max(4, range/4) explosions spaced 4 blocks apart, so range 60 gives 15 blasts at 4,
            // 8, ..., 60 blocks from the start.
            for (int i = 1; i <= steps; i++) {
                Vec3 p = from.m_82549_(dir.m_82490_(i * 4.0));
                level.m_46511_(caster, p.f_82479_, p.f_82480_, p.f_82481_, 3.5F, Explosion.BlockInteraction.DESTROY);
            }
            // The impact point comes from a block raycast, so this blast sits on the first solid
            // surface even when the path blasts passed through it.
            level.m_46511_(caster, impactPoint.f_82479_, impactPoint.f_82480_, impactPoint.f_82481_, 3.5F, Explosion.BlockInteraction.DESTROY);

            // Scan a small area around impact and ignite where valid.
            BlockPos center = new BlockPos(impactPoint);
            // The box spans ±6 horizontally and ±2 vertically; the distance check trims its
            // corners to a 6.5-block radius (squared 42.25).
            for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-6, -2, -6), center.m_7918_(6, 2, 6))) {
                if (pos.m_123331_(center) > (6.5 * 6.5)) continue;
                BlockState state = level.m_8055_(pos);
                // Fire is only placed in an air block that sits on a non-air block containing no
                // fluid.
                if (!state.m_60795_()) continue;
                BlockPos below = pos.m_7495_();
                BlockState belowState = level.m_8055_(below);
                if (belowState.m_60795_()) continue;
                if (belowState.m_60819_().m_76152_() != Fluids.f_76191_) continue;
                // Placement is also gated by the vanilla fire placement check, using the caster's
                // facing as the direction.
                if (BaseFireBlock.m_49255_(level, pos, caster.m_6350_())) {
                    level.m_46597_(pos, Blocks.f_50083_.m_49966_());
                }
            }

            // Impact particles
            level.m_8767_(ParticleTypes.f_123747_, impactPoint.f_82479_, impactPoint.f_82480_, impactPoint.f_82481_, 2, 0.25, 0.25, 0.25, 0);
            level.m_8767_(ParticleTypes.f_123810_, impactPoint.f_82479_, impactPoint.f_82480_, impactPoint.f_82481_, 80, 1.4, 1.4, 1.4, 0.07);
        }

        /**
         * Casts a ray the full range from the start point against block collision shapes, ignoring
         * fluids and with no entity context.
         */
        private static Vec3 getImpactPoint(Level level, Vec3 from, Vec3 dir, int range) {
            Vec3 to = from.m_82549_(dir.m_82490_(range));
            BlockHitResult hit = level.m_45547_(new ClipContext(
                    from,
                    to,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    null
            ));
            // Returns the block hit position, or the range's end point when nothing is hit.
            return hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : to;
        }

        private static void applyBeamSlow(LivingEntity caster) {
            AttributeInstance inst = caster.m_21051_(Attributes.f_22279_);
            if (inst == null) return;
            // The fixed UUID lets this presence check and removeBeamSlow find the same modifier.
            if (inst.m_22111_(BEAM_SLOW_UUID) == null) {
                inst.m_22118_(BEAM_SLOW_MOD);
            }
        }

        private static void removeBeamSlow(LivingEntity caster) {
            AttributeInstance inst = caster.m_21051_(Attributes.f_22279_);
            if (inst == null) return;
            // Looked up by UUID, so removal is a no-op when the slow was never applied or is
            // already gone.
            AttributeModifier cur = inst.m_22111_(BEAM_SLOW_UUID);
            if (cur != null) {
                inst.m_22130_(cur);
            }
        }
    }
}
