/*
 * Advances the Sheer Cold effect over many ticks, driven by the keys SheerColdMagic writes into a
 * caster's persistent data. At the end of each level tick, each living player with the active flag
 * moves one phase step. Phase 0 replaces blocks inside the sphere with a budgeted, resumable scan,
 * then freezes and damages the entities inside. Phase 1 lays a layer on exposed blocks using the
 * same kind of scan, phase 2 raises random spikes in a single tick, and then the flag is cleared.
 * A separate living-tick handler applies the follow-up damage pulses scheduled on each hit entity.
 */
package com.github.prinevo.moreskills.ability.skill.magic.spiritual;

import com.github.prinevo.moreskills.registry.effect.ModEffects;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class SheerColdTicker {
    /**
     * Caps the blocks actually changed per tick. Positions skipped by the distance or block tests
     * do not count, so one tick may still visit the whole cube.
     */
    private static final int MAX_BLOCKS_PER_TICK = 3500;

    @SubscribeEvent
    public void onWorldTick(TickEvent.LevelTickEvent e) {
        // Handling only the END phase advances each caster once per level tick rather than twice.
        if (e.phase != TickEvent.Phase.END) return;
        Level level = e.level;
        if (level.f_46443_) return;

        // Only process players that are flagged as active (keeps cost low)
        for (Player p : level.m_6907_()) {
            if (!p.m_6084_()) continue;
            if (!p.getPersistentData().m_128471_(SheerColdMagic.NBT_SC_ACTIVE)) continue;

            tickCaster(level, p);
        }
    }

    /**
     * Moves one caster forward by at most one phase step per call. The phase and the block cursor
     * stay in the tag between ticks.
     */
    private static void tickCaster(Level level, LivingEntity caster) {
        CompoundTag tag = caster.getPersistentData();

        int radius = tag.m_128451_(SheerColdMagic.NBT_SC_RADIUS);
        // A non-positive radius clears the active flag and stops the effect at once.
        if (radius <= 0) { tag.m_128379_(SheerColdMagic.NBT_SC_ACTIVE, false); return; }

        double cx = tag.m_128459_(SheerColdMagic.NBT_SC_CENTER_X);
        double cy = tag.m_128459_(SheerColdMagic.NBT_SC_CENTER_Y);
        double cz = tag.m_128459_(SheerColdMagic.NBT_SC_CENTER_Z);

        int phase = tag.m_128451_(SheerColdMagic.NBT_SC_PHASE);

        // Phase 0: ice sphere
        if (phase == 0) {
            // Entities are frozen and damaged only once the whole sphere is finished, which may be
            // several ticks after the cast.
            boolean done = replaceSphereStep(level, cx, cy, cz, radius, tag, MAX_BLOCKS_PER_TICK);
            if (done) {
                applyFreezeAndEffects(level, caster, cx, cy, cz, radius);
                tag.m_128405_(SheerColdMagic.NBT_SC_PHASE, 1);
                // Resets the cursor to the minimum corner so that phase 1 rescans the same cube
                // from its start.
                tag.m_128405_(SheerColdMagic.NBT_SC_BLOCK_X, Mth.m_14107_(cx) - radius);
                tag.m_128405_(SheerColdMagic.NBT_SC_BLOCK_Y, Mth.m_14107_(cy) - radius);
                tag.m_128405_(SheerColdMagic.NBT_SC_BLOCK_Z, Mth.m_14107_(cz) - radius);
            }
            return;
        }

        // Phase 1: snow on top
        if (phase == 1) {
            boolean done = snowTopLayerStep(level, cx, cy, cz, radius, tag, MAX_BLOCKS_PER_TICK);
            if (done) {
                tag.m_128405_(SheerColdMagic.NBT_SC_PHASE, 2);
            }
            return;
        }

        // Phase 2: spikes
        if (phase == 2) {
            // All spikes are placed in this one tick, with no budget.
            spawnIceSpikes(level, cx, cy, cz, radius);
            tag.m_128405_(SheerColdMagic.NBT_SC_PHASE, 3);
            return;
        }

        // Phase 3+: done, cleanup
        tag.m_128379_(SheerColdMagic.NBT_SC_ACTIVE, false);
    }

    /**
     * Walks the cube with y outermost, then x, then z, starting from the saved cursor. With radius
     * 30 the cube is 61 blocks a side, 226,981 positions, of which at most 3500 are changed per
     * call. Returns false when the budget runs out and true once the cube is exhausted.
     */
    private static boolean replaceSphereStep(Level level, double cx, double cy, double cz, int radius,
                                             CompoundTag tag, int budget) {
        int x = tag.m_128451_(SheerColdMagic.NBT_SC_BLOCK_X);
        int y = tag.m_128451_(SheerColdMagic.NBT_SC_BLOCK_Y);
        int z = tag.m_128451_(SheerColdMagic.NBT_SC_BLOCK_Z);

        final int minX = Mth.m_14107_(cx) - radius;
        final int minY = Mth.m_14107_(cy) - radius;
        final int minZ = Mth.m_14107_(cz) - radius;
        final int maxX = Mth.m_14107_(cx) + radius;
        final int maxY = Mth.m_14107_(cy) + radius;
        final int maxZ = Mth.m_14107_(cz) + radius;

        int placed = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Block centres (+0.5) are compared with radius squared. For radius 30, a block whose
        // centre lies 30.2 from the centre is skipped.
        double r2 = (double) radius * radius;

        for (int iy = y; iy <= maxY; iy++) {
            for (int ix = x; ix <= maxX; ix++) {
                for (int iz = z; iz <= maxZ; iz++) {
                    double dx = (ix + 0.5) - cx;
                    double dy = (iy + 0.5) - cy;
                    double dz = (iz + 0.5) - cz;
                    if (dx*dx + dy*dy + dz*dz > r2) continue;

                    pos.m_122178_(ix, iy, iz);
                    BlockState st = level.m_8055_(pos);

                    // Skip air, protected blocks, blast-resistant blocks and block entities
                    if (st.m_60795_() || st.m_60734_() == Blocks.f_50752_ || st.m_60734_() == Blocks.f_50257_ || st.m_60734_() == Blocks.f_50258_) continue;
                    if (st.m_60734_().m_7325_() >= 0.7f) continue;
                    if (level.m_7702_(pos) != null) continue;

                    level.m_46597_(pos, Blocks.f_50568_.m_49966_());
                    // The budget counts blocks changed, not blocks visited. The saved z is iz + 1,
                    // which may pass maxZ; the next call then just runs an empty z loop and moves
                    // on.
                    if (++placed >= budget) {
                        // save next start
                        tag.m_128405_(SheerColdMagic.NBT_SC_BLOCK_X, ix);
                        tag.m_128405_(SheerColdMagic.NBT_SC_BLOCK_Y, iy);
                        tag.m_128405_(SheerColdMagic.NBT_SC_BLOCK_Z, iz + 1);
                        return false;
                    }
                }
                // Later x rows restart at minZ and later y layers at minX, so the saved cursor
                // only shapes the first, partial row.
                z = minZ;
            }
            x = minX;
        }
        // Finished
        return true;
    }

    /**
     * Uses the same resumable walk and budget as replaceSphereStep. For each non-air block inside
     * the sphere with air above it, it places the layer state above if that state's m_60710_ check
     * passes there. Only those placements count against the budget.
     */
    private static boolean snowTopLayerStep(Level level, double cx, double cy, double cz, int radius,
                                            CompoundTag tag, int budget) {
        int x = tag.m_128451_(SheerColdMagic.NBT_SC_BLOCK_X);
        int y = tag.m_128451_(SheerColdMagic.NBT_SC_BLOCK_Y);
        int z = tag.m_128451_(SheerColdMagic.NBT_SC_BLOCK_Z);

        final int minX = Mth.m_14107_(cx) - radius;
        final int minY = Mth.m_14107_(cy) - radius;
        final int minZ = Mth.m_14107_(cz) - radius;
        final int maxX = Mth.m_14107_(cx) + radius;
        final int maxY = Mth.m_14107_(cy) + radius;
        final int maxZ = Mth.m_14107_(cz) + radius;

        int placed = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos above = new BlockPos.MutableBlockPos();
        double r2 = (double) radius * radius;

        for (int iy = y; iy <= maxY; iy++) {
            for (int ix = x; ix <= maxX; ix++) {
                for (int iz = z; iz <= maxZ; iz++) {
                    double dx = (ix + 0.5) - cx;
                    double dy = (iy + 0.5) - cy;
                    double dz = (iz + 0.5) - cz;
                    if (dx*dx + dy*dy + dz*dz > r2) continue;

                    pos.m_122178_(ix, iy, iz);
                    if (!level.m_8055_(pos).m_60795_()) {
                        // The position above may lie outside the sphere, which lets the sphere's
                        // own top surface be covered.
                        above.m_122178_(ix, pos.m_123342_() + 1, iz);
                        if (level.m_8055_(above).m_60795_()) {
                            BlockState snow = Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, 1);
                            if (snow.m_60710_(level, above)) {
                                level.m_46597_(above, snow);
                                if (++placed >= budget) {
                                    tag.m_128405_(SheerColdMagic.NBT_SC_BLOCK_X, ix);
                                    tag.m_128405_(SheerColdMagic.NBT_SC_BLOCK_Y, iy);
                                    tag.m_128405_(SheerColdMagic.NBT_SC_BLOCK_Z, iz + 1);
                                    return false;
                                }
                            }
                        }
                    }
                }
                z = minZ;
            }
            x = minX;
        }
        return true;
    }

    /**
     * Collects the living entities in the box, excluding the caster and any entity linked to it by
     * m_7307_ in either direction. It then keeps those within radius of the centre and applies the
     * freeze, the effect, the base damage and the pulse schedule to each.
     */
    private static void applyFreezeAndEffects(Level level, LivingEntity caster,
                                              double cx, double cy, double cz, int radius) {
        AABB box = new AABB(cx - radius, cy - radius, cz - radius, cx + radius, cy + radius, cz + radius);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, le ->
                le != null && le.m_6084_() && le != caster && !le.m_7307_(caster) && !caster.m_7307_(le));

        final long now = level.m_46467_();
        final int freezeTicks = 100; // 5s

        for (LivingEntity le : targets) {
            double dx = le.m_20185_() - cx, dy = le.m_20186_() - cy, dz = le.m_20189_() - cz;
            // The box is a cube, so its corners are filtered out here. An entity offset (25, 0,
            // 25) from the centre is 35.4 away and is skipped for radius 30.
            if (dx*dx + dy*dy + dz*dz > (double) radius * radius) continue;

            // Raises the value to at least 100 without lowering a larger one.
            le.m_146917_(Math.max(le.m_146888_(), freezeTicks));
            le.getPersistentData().m_128356_(SheerColdMagic.NBT_NO_BOOST_UNTIL, now + freezeTicks);

            // The 200-tick effect is added only when the registry object resolves to a value.
            if (ModEffects.FROST_SHATTER.get() != null) {
                le.m_7292_(new MobEffectInstance(ModEffects.FROST_SHATTER.get(), 200, 0, true, true, true));
            }

            // The pulse count and timing are stored on the target itself, so the pulses continue
            // after the caster's effect has ended.
            le.m_6469_(DamageSource.f_146701_, SheerColdMagic.BASE_COLD_DAMAGE);

            // The first pulse is due 20 ticks later and each one after it follows 20 ticks on,
            // giving five pulses in total.
            le.getPersistentData().m_128405_("SheerColdPulseLeft", 5);
            le.getPersistentData().m_128356_("SheerColdNextPulse", now + 20);
        }
    }

    @SubscribeEvent
    public void onLivingTick(LivingEvent.LivingTickEvent e) {
        LivingEntity victim = e.getEntity();
        if (victim.f_19853_.f_46443_) return;

        CompoundTag t = victim.getPersistentData();
        int left = t.m_128451_("SheerColdPulseLeft");
        if (left <= 0) return;

        long now = victim.f_19853_.m_46467_();
        long next = t.m_128454_("SheerColdNextPulse");
        // Timing uses game time, so a pulse that falls due while the entity is not ticking arrives
        // late but only once. Missed pulses are never doubled up.
        if (now < next) return;

        // The counter goes down even if the damage call returns false, so a pulse is used up even
        // when the hit does not land.
        victim.m_6469_(DamageSource.f_146701_, SheerColdMagic.EXTRA_PER_SECOND);
        left--;
        t.m_128405_("SheerColdPulseLeft", left);
        t.m_128356_("SheerColdNextPulse", now + 20);
    }

    /**
     * Scatters spikes over random columns inside the radius. Each spike is a stack of discs that
     * narrows towards the top, standing on the heightmap surface.
     */
    private static void spawnIceSpikes(Level level, double cx, double cy, double cz, int radius) {
        int spikeCount = Mth.m_14045_(radius, 12, 60);
        int hMin = Mth.m_14045_(radius / 3, 4, 8);
        int hMax = Mth.m_14045_(radius / 2, 7, 16);

        RandomSource rand = level.m_213780_();
        int ox = Mth.m_14107_(cx), oz = Mth.m_14107_(cz);
        BlockPos.MutableBlockPos base = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos cur  = new BlockPos.MutableBlockPos();

        for (int i = 0; i < spikeCount; i++) {
            double ang = rand.m_188500_() * Math.PI * 2.0;
            // Taking the square root of a uniform value spreads the bases evenly over the disc's
            // area instead of crowding them near the centre. Using radius - 2 keeps every base at
            // least two blocks inside the edge.
            double rr  = Math.sqrt(rand.m_188500_()) * (radius - 2);
            int bx = ox + Mth.m_14107_(Math.cos(ang) * rr);
            int bz = oz + Mth.m_14107_(Math.sin(ang) * rr);
            int by = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz) - 1;
            // Skips columns whose surface is no more than two blocks above that lower bound.
            if (by <= level.m_141937_() + 2) continue;

            base.m_122178_(bx, by, bz);
            int h = Mth.m_216271_(rand, hMin, hMax);
            int baseRadius = Mth.m_14045_(1 + (h / 5), 2, 4);

            for (int dy = 0; dy < h; dy++) {
                // The disc radius shrinks linearly with height. With baseRadius 3 and h 10 it is 3
                // at dy 0, 2 for dy 1 to 3, 1 for dy 4 to 6, and 0, a single block, from dy 7 up.
                int rAtY = Math.max(0, Mth.m_14107_(baseRadius * (1.0 - dy / (double) h)));
                for (int dx = -rAtY; dx <= rAtY; dx++) {
                    for (int dz = -rAtY; dz <= rAtY; dz++) {
                        if (dx*dx + dz*dz > rAtY*rAtY) continue;
                        // Layers begin one block above the surface block, at by + 1.
                        cur.m_122178_(bx + dx, base.m_123342_() + dy + 1, bz + dz);
                        BlockState st = level.m_8055_(cur);
                        // Only air, or a block whose material passes m_76336_, is overwritten, and
                        // never a position holding a block entity.
                        if (!st.m_60795_() && !st.m_60767_().m_76336_()) continue;
                        if (level.m_7702_(cur) != null) continue;

                        // On the top layer, 25% of positions get the first block. Above 60% of the
                        // height, the remaining positions get the second block 35% of the time.
                        // All other positions get the third.
                        if (dy == h - 1 && rand.m_188501_() < 0.25f) {
                            level.m_46597_(cur, Blocks.f_50568_.m_49966_());
                        } else if (dy > h * 0.6 && rand.m_188501_() < 0.35f) {
                            level.m_46597_(cur, Blocks.f_50126_.m_49966_());
                        } else {
                            level.m_46597_(cur, Blocks.f_50354_.m_49966_());
                        }
                    }
                }
            }
        }
    }
}
