/*
 * Defines a lord-level spiritual magic that, after a long held cast, hits every non-allied living
 * entity within 40 blocks horizontally of the caster and then runs a timed follow-up. onRelease
 * gates on cooldown, hold time and magicule cost. executeQuake then applies the immediate effects,
 * throws ring debris when skill griefing is allowed, and records a QuakeZone in a static list. The
 * nested event class advances each zone on server ticks: a hit at age 86, spike waves from 90 to
 * 150, and removal after 160. Per player, it also enforces or lifts the no-fly period stored under
 * the tms_quake_step persistent tag.
 */
package com.github.prinevo.moreskills.ability.skill.magic.spiritual;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.entity.magic.spike.EarthSpikeEntity;
import com.github.manasmods.tensura.util.damage.TensuraEntityDamageSource;
import com.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public class QuakeStepMagic extends SpiritualMagic {
    /**
     * Key of the nested compound in each player's persistent data that holds the no-fly deadline
     * and the saved flag.
     */
    private static final String ROOT = "tms_quake_step";
    private static final String TAG_NOFLY_UNTIL = "nofly_until";
    private static final String TAG_OLD_MAYFLY = "old_mayfly";

    private static final int CAST_TICKS = 200;
    private static final int CAST_TICKS_MASTERED = 100;
    private static final int COOLDOWN_SECONDS = 240;
    private static final int COOLDOWN_MASTERED_SECONDS = 120;

    /**
     * Used both as the no-fly period and as the duration of all three effects applied on the first
     * hit.
     */
    private static final int NOFLY_TICKS = 2400;
    /**
     * Horizontal reach only; the vertical half-extent differs per phase: 24 for the first hit, 64
     * at age 86, 5 for spikes.
     */
    private static final double RADIUS = 40.0D;

    /**
     * The static HOOKED guard registers the event class on the first construction only; later
     * instances skip it.
     */
    public QuakeStepMagic() {
        super(null, SpiritualMagic.SpiritLevel.LORD);
        if (!HOOKED) {
            HOOKED = true;
            MinecraftForge.EVENT_BUS.register(QuakeStepEvents.class);
        }
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("tensuramoreskills", "textures/magic/spiritual/quake_step.png");
    }

    @Override
    public int defaultCast() {
        return CAST_TICKS;
    }

    @Override
    public int castingTime(ManasSkillInstance instance, LivingEntity entity) {
        // Null-tolerant: either argument being null falls back to the full 200-tick cast.
        return instance != null && entity != null && instance.isMastered(entity)
                ? CAST_TICKS_MASTERED
                : CAST_TICKS;
    }

    @Override
    public double learningCost() {
        return 90_000_000D;
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return 10_000_000D;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Always returns true, so holding continues past the cast time; casting particles are only
        // drawn before the cast completes.
        if (instance == null || entity == null) return true;
        int cast = castingTime(instance, entity);
        if (heldTicks < cast) {
            if (entity instanceof Player p) addCastingParticle(instance, p, heldTicks);
            return true;
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        super.onRelease(instance, entity, heldTicks);
        if (instance == null || entity == null) return;
        if (!(entity instanceof ServerPlayer sp)) return;
        if (!(sp.f_19853_ instanceof ServerLevel level)) return;

        // Checks run in order (cooldown, hold length, magicule), and cooldown and mastery are only
        // applied once all three pass.
        if (instance.onCoolDown()) return;

        int cast = castingTime(instance, sp);
        if (heldTicks < cast) return;

        if (SkillHelper.outOfMagicule(sp, instance)) return;

        boolean mastered = instance.isMastered(sp);
        // Example: a mastered caster gets 120 instead of 240.
        instance.setCoolDown(mastered ? COOLDOWN_MASTERED_SECONDS : COOLDOWN_SECONDS);
        instance.addMasteryPoint(sp);

        executeQuake(sp, instance, mastered);
    }

    /**
     * Shared zone list: executeQuake appends, serverTick ages and removes entries, and server stop
     * empties it.
     */
    private static final List<QuakeZone> ZONES = new ArrayList<>();
    private static boolean HOOKED = false;

    /**
     * One pending follow-up: its level, cast centre, game time at cast, caster UUID, and the skill
     * instance later handed to the spikes.
     */
    private record QuakeZone(ResourceKey<Level> dim, Vec3 center, long startTick, UUID casterId, ManasSkillInstance inst) {}

    /**
     * Creates the tms_quake_step compound on first use, so callers always get a compound back.
     */
    private static CompoundTag root(final Entity entity) {
        final CompoundTag pd = entity.getPersistentData();
        if (!pd.m_128441_(ROOT)) {
            pd.m_128365_(ROOT, new CompoundTag());
        }
        return pd.m_128469_(ROOT);
    }

    /**
     * A fresh damage source is built for each hit, always with 10 for both ignore values and no
     * knockback.
     */
    private static TensuraEntityDamageSource quakeDamage(final Entity src) {
        final TensuraEntityDamageSource ds = new TensuraEntityDamageSource("tensuramoreskills.quake_step", src);
        ds.setIgnoreBarrier(10.0F);
        ds.setIgnoreResistance(10.0F);
        ds.setNoKnock();
        return ds;
    }

    private static void executeQuake(final ServerPlayer caster, final ManasSkillInstance instance, final boolean mastered) {
        if (!(caster.f_19853_ instanceof ServerLevel level)) return;

        final Vec3 center = caster.m_20182_();
        // Example: a caster at y=70 covers y 46..94 and 40 blocks each way in x and z.
        final AABB area = new AABB(center, center).m_82377_(RADIUS, 24.0, RADIUS);

        level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 3.5F, 0.5F);
        level.m_5594_(null, caster.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 2.5F, 0.8F);
        level.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_, center.f_82481_,
                8, 4.0, 0.5, 4.0, 0.0);

        // hit everyone except the caster, lift them 50 blocks up with downward velocity, reset fall, apply debuffs and no-fly
        for (final LivingEntity target : level.m_6443_(LivingEntity.class, area,
                e -> e.m_6084_() && e != caster && !e.m_7307_(caster))) {

            if (target instanceof Player p && p.m_150110_().f_35934_) continue; // skip invulnerable players

            // The first hit uses the quake damage source with an amount of 1000.
            target.m_6469_(quakeDamage(caster), 1000.0F);

            // The target is moved 50 blocks straight up from its current position and given a
            // vertical speed of -2.4 while keeping its horizontal speed.
            final Vec3 tp = target.m_20182_().m_82520_(0.0, 50.0D, 0.0);
            target.m_6021_(tp.f_82479_, tp.f_82480_, tp.f_82481_);
            target.f_19789_ = 0.0f;
            target.m_20334_(target.m_20184_().f_82479_, -2.4D, target.m_20184_().f_82481_);

            // Amplifier 6 is effect level 7; weakness and mining fatigue use amplifier 1.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, NOFLY_TICKS, 6, false, true, true)); // slowness
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, NOFLY_TICKS, 1, false, true, true)); // weakness
            target.m_7292_(new MobEffectInstance(MobEffects.f_19599_, NOFLY_TICKS, 1, false, true, true)); // mining fatigue

            // The player's previous mayfly flag is saved so that playerTick can restore it when
            // the no-fly period ends. If a player is hit again while already grounded, the flag
            // saved by the earlier hit is kept.
            if (target instanceof ServerPlayer sp) {
                final CompoundTag r = root(sp);
                if (r.m_128454_(TAG_NOFLY_UNTIL) <= 0) {
                    r.m_128379_(TAG_OLD_MAYFLY, sp.m_150110_().f_35936_);
                }
                // The deadline is extended on every hit. Example: hit at game time 5000 gives
                // 7400.
                r.m_128356_(TAG_NOFLY_UNTIL, level.m_46467_() + NOFLY_TICKS);
                sp.getPersistentData().m_128365_(ROOT, r);
                sp.m_150110_().f_35935_ = false;
                sp.m_150110_().f_35936_ = false;
                sp.m_6885_();
            }
        }

        // 220 points run once around the circle while the radius cycles every 22 points, giving
        // ten sweeps out from 2 blocks. Example: i=11 is at 18° and r = 2+38×0.5 = 21; the largest
        // r is about 38.3, so 40 is never reached.
        if (TensuraGameRules.canSkillGrief(level)) {
            for (int i = 0; i < 220; i++) {
                final double a = Math.PI * 2.0 * (i / 220.0);
                final double r = 2.0 + (RADIUS - 2.0) * ((i % 22) / 22.0);
                final int x = Mth.m_14107_(center.f_82479_ + Math.cos(a) * r);
                final int z = Mth.m_14107_(center.f_82481_ + Math.sin(a) * r);
                // The block under the column's motion-blocking top is the one thrown; air, bedrock
                // and barrier tops are skipped.
                final BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, Mth.m_14107_(center.f_82480_), z));
                final BlockPos bpos = top.m_7495_();
                final BlockState state = level.m_8055_(bpos);

                if (state.m_60795_()) continue;
                if (state.m_60713_(Blocks.f_50752_)) continue; // bedrock
                if (state.m_60713_(Blocks.f_50375_)) continue; // barrier

                // Debris is spawned one block above its source and launched upward at 1.0 to 1.6
                // with a horizontal drift within ±0.1.
                final FallingBlockEntity debris = FallingBlockEntity.m_201971_(level, bpos.m_7494_(), state);
                debris.m_20334_(
                        (level.f_46441_.m_188500_() - 0.5) * 0.2,
                        1.0 + level.f_46441_.m_188500_() * 0.6,
                        (level.f_46441_.m_188500_() - 0.5) * 0.2
                );
            }
        }

        // start delayed eruption sequence
        ZONES.add(new QuakeZone(level.m_46472_(), center, level.m_46467_(), caster.m_20148_(), instance));
    }

    @Mod.EventBusSubscriber(modid = "tensuramoreskills", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static class QuakeStepEvents {
        @SubscribeEvent
        public static void onServerStopping(ServerStoppingEvent event) {
            // ZONES is static and outlives the server, so pending zones are dropped rather than
            // carried into a later server in the same process.
            ZONES.clear();
        }

        @SubscribeEvent
        public static void serverTick(final TickEvent.ServerTickEvent event) {
            // Only the END phase is handled, so each zone advances once per server tick.
            if (event.phase != TickEvent.Phase.END) return;

            final Iterator<QuakeZone> it = ZONES.iterator();
            while (it.hasNext()) {
                final QuakeZone z = it.next();
                final ServerLevel level = event.getServer().m_129880_(z.dim());
                // A zone whose level is no longer available is discarded.
                if (level == null) { it.remove(); continue; }
                // Age comes from the zone level's game time, so the exact checks below rely on it
                // increasing by one each tick.
                final long age = level.m_46467_() - z.startTick();
                if (age > 160) { it.remove(); continue; } // zone expires 160 ticks after the cast

                final Entity casterEnt = level.m_46003_(z.casterId());
                // If the caster can't be resolved in the zone's level, the zone does nothing but
                // still ages out after 160.
                if (casterEnt instanceof LivingEntity caster) {
                    // Exact equality, so this burst fires on a single tick.
                    if (age == 86) {
                        final AABB aabb = new AABB(z.center(), z.center()).m_82377_(RADIUS, 64.0D, RADIUS);
                        // Only the caster is excluded here, by UUID; allies are hit for 30 as
                        // well.
                        for (final LivingEntity t : level.m_6443_(LivingEntity.class, aabb, e -> e.m_6084_())) {
                            if (t.m_20148_().equals(z.casterId())) continue;
                            t.m_6469_(quakeDamage(caster), 30.0F);
                            level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_175822_,
                                    t.m_20185_(), t.m_20186_() + t.m_20206_(), t.m_20189_(),
                                    6, 0.35, 0.25, 0.35, 0.0);
                        }
                        // drop a falling block onto each target
                        if (TensuraGameRules.canSkillGrief(level)) {
                            // A second query over the same box drops a falling block, 8 blocks
                            // above each target's feet, moving downward at 2.
                            for (final LivingEntity t : level.m_6443_(LivingEntity.class, aabb, e -> e.m_6084_())) {
                                if (t.m_20148_().equals(z.casterId())) continue;
                                final Vec3 p = t.m_20182_().m_82520_(0.0, 8.0, 0.0);
                                final FallingBlockEntity drip = FallingBlockEntity
                                        .m_201971_(level, new BlockPos(p), Blocks.f_152588_.m_49966_());
                                drip.m_20334_(0.0, -2.0, 0.0);
                            }
                        }
                    }

                    // spikes from age 90 to 150 ticks
                    if (age >= 2 * 45 && age <= 5 * 30 && (age % 5 == 0)) {
                        final AABB aoe = new AABB(z.center(), z.center()).m_82377_(RADIUS, 5.0D, RADIUS);

                        for (final LivingEntity target : level.m_6443_(LivingEntity.class, aoe, e -> e.m_6084_() && e != caster && !e.m_7307_(caster) && e.m_20096_())) {
                            // Spikes deal 30 with an MP cost of 0 and are placed at each target's
                            // position.
                            spawnSpikes(target.m_20182_(), caster, z.inst(), 30.0F, 0.0D);
                        }
                    }
                }
            }
        }

        @SubscribeEvent
        public static void playerTick(final TickEvent.PlayerTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;
            if (!(event.player instanceof ServerPlayer sp)) return;
            if (!(sp.f_19853_ instanceof ServerLevel level)) return;

            final CompoundTag r = root(sp);
            final long noFly = r.m_128454_(TAG_NOFLY_UNTIL);
            // Absent or zero means no active no-fly period for this player.
            if (noFly <= 0) return;

            // Example: a deadline of 7400 lifts at game time 7400. Flight is only re-enabled if
            // the saved flag is true, and then both tags are removed.
            if (level.m_46467_() >= noFly) {
                if (r.m_128471_(TAG_OLD_MAYFLY)) {
                    sp.m_150110_().f_35936_ = true;
                    sp.m_6885_();
                }
                r.m_128473_(TAG_NOFLY_UNTIL);
                r.m_128473_(TAG_OLD_MAYFLY);
                sp.getPersistentData().m_128365_(ROOT, r);
            } else {
                // Until the deadline, both ability flags are forced false on every tick,
                // overriding anything that turns them back on.
                sp.m_150110_().f_35935_ = false;
                sp.m_150110_().f_35936_ = false;
                sp.m_6885_();
            }
        }
    }

    /**
     * The spike is owned by the given entity, spawned in that entity's level, and extends over 5
     * ticks to a height of 4.
     */
    private static void spawnSpikes(final Vec3 pos, final LivingEntity entity, final ManasSkillInstance instance, final float damage, final double cost) {
        final EarthSpikeEntity spike =
                new EarthSpikeEntity(entity.m_9236_(), entity);
        spike.m_146884_(pos);
        spike.setDamage(damage);
        spike.setExtendingTick(5);
        spike.setHeight(4.0f);
        spike.setMpCost(cost);
        spike.setSkill(instance);
        entity.m_9236_().m_7967_(spike);
    }
}
