/*
 * A falling projectile entity that, on the server, flies down toward a stored target point while
 * emitting particles and sounds, then triggers one large impact and removes itself. Each update
 * fills in a target above the terrain if none was set, then blends the velocity toward a steep
 * downward heading, moves, and tests several hit conditions. The first condition that holds calls
 * doImpact at the target point, not at the entity's own position. doImpact pushes and affects
 * nearby players, damages and ignites living entities, explodes, then edits terrain in a fixed
 * order. The target, owner id and age counter are the only per-instance state, and all three go
 * into the saved tag.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate.ainz;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class MeteorImpactEntity extends Entity {

    // -------------------------------------------------
    // 流れ：降下→衝突
    // -------------------------------------------------
    private static final int   MAX_LIFE_TICKS  = 20 * 45;

    // クレーター基本形状
    private static final int   CRATER_RADIUS   = 20;
    /**
     * Depth at the crater centre; carveCrater scales it linearly to zero at CRATER_RADIUS, e.g. at
     * distance 10 the cut is round(0.5 * 18) = 9 before jitter.
     */
    private static final int   CRATER_DEPTH    = 18;
    /**
     * Height piled on the outer 3-block band: 5 at distance 17, fading to 0 at distance 20.
     */
    private static final int   RIM_HEIGHT      = 5;

    // 吹き飛ばし（ブロック投擲）
    private static final int   FLING_RADIUS    = 30;
    /**
     * A column within FLING_RADIUS is skipped when its random double exceeds this, so about 78% of
     * columns are tried.
     */
    private static final double FLING_CHANCE   = 0.78;

    // 巻き込み：衝突瞬間にまとめて
    private static final float IMPACT_DAMAGE   = 4_500_000f; // 即死クラス
    /**
     * Serves both as the half-size of the search box and as the spherical cutoff, so box corners
     * farther than 70 are excluded.
     */
    private static final double DAMAGE_RADIUS  = 70.0;

    private static final float EXTRA_EXPLOSION_POWER = 14.0f;

    /**
     * Tolerance above the target height at which the descent counts as having reached the impact
     * plane.
     */
    private static final double IMPACT_Y_SNAP  = 0.35;
    private static final int FIRE_SCATTER_RADIUS = 38;
    private static final int LAVA_POOL_RADIUS = 10;   // 中心付近の溶岩だまり
    private static final int LAVA_SPLASH_RADIUS = 18; // 飛び散り

    /**
     * Null until setImpactPoint, a load, or the first server update fills it; everything after the
     * fallback in the update reads it unguarded.
     */
    private Vec3 impactPoint = null;
    /**
     * Only the UUID is kept; the player is looked up at impact, so an owner not found in the level
     * gives the generic damage source.
     */
    private UUID ownerId = null;
    /**
     * Age counter, saved and restored, so the 900-update timeout (20 * 45) survives a reload.
     */
    private int life = 0;

    public MeteorImpactEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = false;
    }

    /**
     * A null player is ignored, so any owner set earlier is kept.
     */
    public void setOwner(Player p) {
        if (p != null) this.ownerId = p.m_20148_();
    }

    /**
     * Stored as given; passing null makes the next server update pick the fallback target.
     */
    public void setImpactPoint(Vec3 v) {
        this.impactPoint = v;
    }

    /**
     * Registers no synced data; all state lives on the server and in the saved tag.
     */
    @Override
    protected void m_8097_() {}

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Incremented before the side check, so the counter also advances on clients, though only
        // the server code below reads it.
        life++;

        // サーバー側のみ処理
        if (this.f_19853_.f_46443_) return;
        ServerLevel sl = (ServerLevel) this.f_19853_;

        // 目標点（インパクトポイント）
        if (impactPoint == null) {
            // 目標未設定時の保険：地形の少し上を狙う
            Vec3 pos = this.m_20182_();
            // Fallback target: the height-map top of the entity's own column plus 5, so the meteor
            // falls almost straight down where it is.
            int topY = sl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.m_14107_(pos.f_82479_), Mth.m_14107_(pos.f_82481_));
            impactPoint = new Vec3(pos.f_82479_, topY + 5, pos.f_82481_);
        }

        // Read after the fallback so the target is never null below.
        Vec3 pos = this.m_20182_();

        // 影・衝撃演出（空中）
        // ---------------- 降下中 演出 ----------------
        // 外殻＋衝撃リング＋軌道リング＋粒子＋音
        AinzSpellEffects.sphereShell(sl, pos, 7.0, 90, AinzSpellEffects.NOVA);
        // Drawn only on even ages, i.e. every other update.
        if ((life & 1) == 0) AinzSpellEffects.shockRing(sl, pos, 2.0, 13.0, 38, AinzSpellEffects.IMPACT);

        // t drives ring rotation; the second ring uses -1.1t, so the two rings spin in opposite
        // directions at slightly different rates.
        double t = life * 0.2;
        AinzSpellEffects.orbitRing(sl, pos.m_82520_(0, 0.8, 0), 10.5, 180, 0.45, 0.0, AinzSpellEffects.GLYPH, t);
        AinzSpellEffects.orbitRing(sl, pos.m_82520_(0, -0.6, 0), 9.0, 160, 0.55, 0.0, AinzSpellEffects.RITUAL, -t * 1.1);

        // Every third update.
        if (life % 3 == 0) {
            sl.m_8767_((Blocks.f_49991_.m_49966_().m_60734_().m_5456_() != null ? AinzSpellEffects.NOVA : AinzSpellEffects.NOVA),
                    pos.f_82479_, pos.f_82480_, pos.f_82481_, 6, 0.6, 0.6, 0.6, 0.02);
        }

        // Every eighth update.
        if (life % 8 == 0) {
            sl.m_5594_(null, this.m_20183_(), SoundEvents.f_11923_, SoundSource.HOSTILE, 2.8f, 0.55f);
        }

        // ---------------- 落下運動（下向きに突き刺さる） ----------------
        Vec3 target = new Vec3(impactPoint.f_82479_, impactPoint.f_82480_, impactPoint.f_82481_);
        Vec3 to = target.m_82546_(pos);

        // 速度は時間とともに増やし、y成分は下向きを強める。
        double speed = Mth.m_14008_(0.35 + life * 0.01, 0.35, 2.2);
        // Speed grows 0.01 per update: 0.35 at age 0, 1.35 at age 100, capped at 2.2 from age 185.
        Vec3 desired = to.m_82541_().m_82490_(speed);

        // 下向きを強制（狙い過ぎて横に逸れるのを防ぐ）
        desired = new Vec3(desired.f_82479_, Math.min(desired.f_82480_, -0.55), desired.f_82481_);

        // 速度をスムーズに
        Vec3 vel = this.m_20184_();
        // Keeps 58% of the current velocity and adds 42% of the desired one, so the heading turns
        // gradually; the desired vertical part is always at most -0.55.
        Vec3 mixed = vel.m_82490_(0.58).m_82549_(desired.m_82490_(0.42));
        this.m_20256_(mixed);

        Vec3 delta = this.m_20184_();
        this.m_6478_(MoverType.SELF, delta);
        // A 1.5% damping applied after the move; the next blend starts from this damped value.
        this.m_20256_(this.m_20184_().m_82542_(0.985, 0.985, 0.985));

        // ---------------- 衝突判定 ----------------
        Vec3 now = this.m_20182_();
        double dx = now.f_82479_ - impactPoint.f_82479_;
        double dz = now.f_82481_ - impactPoint.f_82481_;
        double xz = Math.sqrt(dx*dx + dz*dz);

        // “Y*”: 目標の少し上まで来たら
        boolean nearXZ = xz <= 7.5;
        // Example: a target at y 70 counts as reached once the entity is at or below 70.35.
        boolean reachedImpactPlane = now.f_82480_ <= impactPoint.f_82480_ + IMPACT_Y_SNAP;

        // “2点判定”: 衝突先が固体ブロックになったら爆発
        // impactPoint直下（-1〜-10）を見る
        boolean solidBelow =
                isSolidAtOrBelow(sl, new BlockPos(Mth.m_14107_(impactPoint.f_82479_), Mth.m_14107_(impactPoint.f_82480_ - 1), Mth.m_14107_(impactPoint.f_82481_)));

        // さらに保険：下向きの縦衝突か接地で地面に当たった扱い
        boolean verticalHit = this.f_19863_ && delta.f_82480_ < 0.0;
        boolean onGround = this.f_19861_;

        // Any of four conditions ends the flight: age above 900; being at the target plane within
        // 7.5 blocks horizontally with solid ground under the target; a vertical collision while
        // descending; or the on-ground flag. The solid check looks at the target column, not at
        // the entity.
        if (life > MAX_LIFE_TICKS || (reachedImpactPlane && nearXZ && (solidBelow)) || verticalHit || onGround) {
            // 着弾点は目標点に揃える
            Vec3 impact = new Vec3(impactPoint.f_82479_, impactPoint.f_82480_, impactPoint.f_82481_);
            // The blast is centred on the target even when the entity is up to 7.5 blocks away
            // horizontally, or anywhere at all on timeout.
            doImpact(sl, impact);
            // Removed right after impact, so doImpact runs once per entity.
            this.m_146870_();
        }
    }

    /**
     * Scans pos and the nine blocks beneath it; the first block that is neither air nor
     * Blocks.f_50083_ returns true, and ten skipped blocks return false. For a target at y 70 it
     * checks y 69 down to 60.
     */
    private static boolean isSolidAtOrBelow(ServerLevel level, BlockPos pos) {
        // 目標点付近が固体なら衝突とみなす（空気/炎だけは除外）
        for (int i = 0; i < 10; i++) {
            BlockPos p = pos.m_6625_(i);
            BlockState st = level.m_8055_(p);
            if (st.m_60795_() || st.m_60734_() == Blocks.f_50083_) continue;
            return true;
        }
        return false;
    }

    /**
     * Order matters: player pushes and entity damage happen before the explosion and terrain
     * edits, so entities are hit at their pre-impact positions.
     */
    private void doImpact(ServerLevel level, Vec3 center) {
        // Each coordinate is floored, so -0.5 becomes -1, not 0.
        BlockPos cpos = new BlockPos(Mth.m_14107_(center.f_82479_), Mth.m_14107_(center.f_82480_), Mth.m_14107_(center.f_82481_));

        // ---------------- 衝突時 演出（超派手・単一ポイント） ----------------

        AinzSpellEffects.fallenDownImpact(level, center);

        AinzSpellEffects.sphereShell(level, center.m_82520_(0, 2.0, 0), 38.0, 1100, AinzSpellEffects.NOVA);
        AinzSpellEffects.shockRing(level, center.m_82520_(0, 0.25, 0), 6.0, 110.0, 360, AinzSpellEffects.IMPACT);

        // 柱を高く・太く
        for (int i = 0; i < 14; i++) {
            // Fourteen 5-block beam segments with 3-block gaps, stacked from 2 to 111 blocks above
            // the centre.
            Vec3 a = center.m_82520_(0, 2.0 + i * 8.0, 0);
            Vec3 b = center.m_82520_(0, 7.0 + i * 8.0, 0);
            AinzSpellEffects.beam(level, a, b, 120);
        }

        // 音も “着弾の単発” に
        level.m_5594_(null, cpos, SoundEvents.f_11913_, SoundSource.BLOCKS, 12.0f, 0.55f);
        level.m_5594_(null, cpos, SoundEvents.f_11894_, SoundSource.BLOCKS, 4.5f, 0.65f);
        level.m_5594_(null, cpos, SoundEvents.f_12563_, SoundSource.BLOCKS, 7.0f, 0.35f);

        // プレイヤーが吹き飛ぶ＋視界系の効果
        AABB shakeBox = new AABB(center.f_82479_-140, center.f_82480_-140, center.f_82481_-140, center.f_82479_+140, center.f_82480_+140, center.f_82481_+140);
        // Searches a 280-block cube; strength falls linearly to 0 at distance 140, so players in
        // the cube's corners still get the effects at their base durations.
        for (ServerPlayer p : level.m_45976_(ServerPlayer.class, shakeBox)) {
            double d = p.m_20182_().m_82554_(center);
            // Example: a player 70 blocks away gets strength 0.5, a horizontal push of 3 and a
            // vertical push of 1.
            double strength = Mth.m_14008_(1.0 - (d / 140.0), 0.0, 1.0);

            Vec3 away = p.m_20182_().m_82546_(center);
            // A player exactly at the centre is pushed straight up instead of normalising a zero
            // vector.
            if (away.m_82556_() < 1e-4) away = new Vec3(0, 1, 0);
            away = away.m_82541_().m_82490_(6.0 * strength);

            // “吹っ飛ぶ”寄り
            p.m_5997_(away.f_82479_, 2.0 * strength, away.f_82481_);

            // 画面が歪む系
            p.m_7292_(new MobEffectInstance(MobEffects.f_19604_, (int)(160 + 220 * strength), 0, false, false, true));
            // At strength 0.5 the three durations are 270, 190 and 50 ticks; this effect uses
            // amplifier 4.
            p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, (int)(120 + 140 * strength), 4, false, false, true));
            p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, (int)(30 + 40 * strength), 0, false, false, true));
        }

        // ---------------- ダメージ/吹き飛ばし ----------------
        Player owner = (ownerId != null) ? level.m_46003_(ownerId) : null;
        // The owner must be found by UUID in this level; otherwise the fixed source
        // DamageSource.f_19317_ is used.
        DamageSource src = (owner != null) ? DamageSource.m_19344_(owner) : DamageSource.f_19317_;

        AABB dmgBox = new AABB(
                center.f_82479_ - DAMAGE_RADIUS, center.f_82480_ - DAMAGE_RADIUS, center.f_82481_ - DAMAGE_RADIUS,
                center.f_82479_ + DAMAGE_RADIUS, center.f_82480_ + DAMAGE_RADIUS, center.f_82481_ + DAMAGE_RADIUS
        );

        // Living entities in the cube, filtered by m_6084_.
        List<LivingEntity> ents = level.m_6443_(LivingEntity.class, dmgBox, e -> e != null && e.m_6084_());

        for (LivingEntity e : ents) {
            double d = e.m_20182_().m_82554_(center);
            // Drops box corners beyond the spherical radius.
            if (d > DAMAGE_RADIUS) continue;

            // Falloff is clamped to at least 0.2, so the edge still takes 20%: at d = 35 it is
            // 0.5, giving 2,250,000 damage; from d = 56 outward it stays 0.2.
            float falloff = (float) Mth.m_14008_(1.0 - (d / DAMAGE_RADIUS), 0.20, 1.0);

            float dmg = IMPACT_DAMAGE * falloff;

            Vec3 away = e.m_20182_().m_82546_(center);
            if (away.m_82556_() < 1e-4) away = new Vec3(0, 1, 0);
            away = away.m_82541_().m_82490_(4.5 * falloff);
            // The push is applied before the damage.
            e.m_5997_(away.f_82479_, 1.25 * falloff, away.f_82481_);

            e.m_6469_(src, dmg);

            // インパクトの炎上
            e.m_20254_((int) (18.0f + 14.0f * falloff));
            // 80 to 140 ticks at amplifier 2, scaled by falloff.
            e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, (int)(80.0f + 60.0f * falloff), 2, false, false, true));
        }

        // 爆発（破壊も大きめ）
        level.m_46518_(null, center.f_82479_, center.f_82480_, center.f_82481_, 14.0f, true, Explosion.BlockInteraction.BREAK);

        // ---------------- テラフォ系（クレーター・溶岩だまり・炎上・吹き飛ばし） ----------------
        carveCrater(level, cpos);
        // Lava, fire and the rim read the height map after the explosion and crater, so they land
        // on the new crater floor and walls.
        spawnLavaPools(level, cpos);
        scatterFire(level, cpos);
        // Centred one block above the impact block, in the middle of that block.
        flamePillars(level, new Vec3(cpos.m_123341_() + 0.5, cpos.m_123342_() + 1, cpos.m_123343_() + 0.5));
        flingDebris(level, cpos);

        // 広域の燃焼（縁を炎で囲う）
        igniteRim(level, cpos, 24);
    }

    /**
     * Each column within the radius loses non-air blocks from its own height-map surface down
     * cut+1 levels, so the crater follows local terrain rather than a flat plane.
     */
    private static void carveCrater(ServerLevel level, BlockPos c) {
        int r = CRATER_RADIUS;
        int depth = CRATER_DEPTH;

        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                double dist = Math.sqrt(dx*dx + dz*dz);
                if (dist > r) continue;

                double pct = dist / (double) r;                    // 0..1
                int cut = (int) Math.round((1.0 - pct) * depth);
                // Jitter is (rand - 0.5) * 2.8, rounded to -1, 0 or 1; at the edge the cut can
                // reach -1, and then the loop does not run.
                cut += (int) Math.round((level.f_46441_.m_188500_() - 0.5) * 2.8);

                int x = c.m_123341_() + dx, z = c.m_123343_() + dz;
                int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos surface = new BlockPos(x, surfaceY, z);

                // 掘る（岩盤で止める）
                for (int dy = 0; dy <= cut; dy++) {
                    BlockPos p = surface.m_6625_(dy);
                    BlockState st = level.m_8055_(p);
                    if (st.m_60795_()) continue;

                    // break leaves the rest of the column intact below this block.
                    if (st.m_60734_() == Blocks.f_50752_) {
                        // 岩盤より下は掘らない
                        break;
                    }
                    level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
                }

                // 外縁に焼け跡・淵の盛り上がり
                if (dist > r - 3) {
                    // Example: at distance 18 the rim is round(5 * (1 - 1/3)) = 3 blocks.
                    int rim = (int) Math.round(RIM_HEIGHT * (1.0 - (dist - (r - 3)) / 3.0));
                    rim = Math.max(0, rim);
                    for (int up = 0; up < rim; up++) {
                        BlockPos rimPos = surface.m_6630_(up);
                        // Only air cells are filled, each with 62% chance; 65% of those get
                        // Blocks.f_50134_, the rest Blocks.f_50450_.
                        if (level.m_8055_(rimPos).m_60795_() && level.f_46441_.m_188500_() < 0.62) {
                            level.m_7731_(rimPos, level.f_46441_.m_188500_() < 0.65 ? Blocks.f_50134_.m_49966_() : Blocks.f_50450_.m_49966_(), 3);
                        }
                    }
                }
            }
        }
    }

    private static void spawnLavaPools(ServerLevel level, BlockPos c) {
        // 中心付近の溶岩だまり（穴の底へ）
        int r = LAVA_POOL_RADIUS;
        int x0 = c.m_123341_(), z0 = c.m_123343_();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                double dist = Math.sqrt(dx*dx + dz*dz);
                if (dist > r) continue;
                // Roughly 70% of columns are kept.
                if (level.f_46441_.m_188500_() > 0.70) continue;

                int x = x0 + dx, z = z0 + dz;
                // Minus one gives the topmost motion-blocking block, and lava goes into the air
                // cell above it.
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
                BlockPos p = new BlockPos(x, y, z);
                if (level.m_8055_(p).m_60795_()) continue;

                BlockPos place = p.m_7494_();
                if (level.m_8055_(place).m_60795_()) {
                    level.m_7731_(place, Blocks.f_49991_.m_49966_(), 3);
                }
            }
        }

        // “散る”部分（外周に薄く）
        int rr = LAVA_SPLASH_RADIUS;
        // 520 draws in a 37-wide square; about 74% fall inside the circle and 8% of those pass,
        // about 31 attempts in expectation.
        for (int i = 0; i < 520; i++) {
            int dx = level.f_46441_.m_188503_(rr * 2 + 1) - rr;
            int dz = level.f_46441_.m_188503_(rr * 2 + 1) - rr;
            if (dx*dx + dz*dz > rr*rr) continue;
            if (level.f_46441_.m_188500_() > 0.08) continue;

            int x = x0 + dx, z = z0 + dz;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            BlockPos top = new BlockPos(x, y, z);
            BlockPos above = top.m_7494_();

            // Requires air above and a block below that passes m_60804_.
            if (level.m_8055_(above).m_60795_() && level.m_8055_(top).m_60804_(level, top)) {
                level.m_7731_(above, Blocks.f_49991_.m_49966_(), 3);
            }
        }
    }

    private static void scatterFire(ServerLevel level, BlockPos c) {
        int rr = FIRE_SCATTER_RADIUS;
        int x0 = c.m_123341_(), z0 = c.m_123343_();

        // 1200 draws in a 77-wide square; about 77% fall inside the circle and 35% pass, about 321
        // attempts in expectation.
        for (int i = 0; i < 1200; i++) {
            int dx = level.f_46441_.m_188503_(rr * 2 + 1) - rr;
            int dz = level.f_46441_.m_188503_(rr * 2 + 1) - rr;
            if (dx*dx + dz*dz > rr*rr) continue;
            if (level.f_46441_.m_188500_() > 0.35) continue;

            int x = x0 + dx, z = z0 + dz;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;

            BlockPos top = new BlockPos(x, y, z);
            BlockPos above = top.m_7494_();

            if (level.m_8055_(above).m_60795_() && level.m_8055_(top).m_60804_(level, top)) {
                level.m_7731_(above, Blocks.f_50083_.m_49966_(), 3);
            }
        }
    }

    private static void flamePillars(ServerLevel level, Vec3 center) {
        // 炎の柱（粒子演出）
        for (int i = 0; i < 18; i++) {
            double ang = Math.PI * 2.0 * (i / 18.0);
            // Pillars sit 20 degrees apart, with radius cycling 10, 14.5 and 19 by i % 3.
            double r = 10.0 + (i % 3) * 4.5;
            Vec3 base = center.m_82520_(Math.cos(ang) * r, 0, Math.sin(ang) * r);
            for (int k = 0; k < 22; k++) {
                Vec3 p = base.m_82520_(0, 1.0 + k * 1.2, 0);
                level.m_8767_(AinzSpellEffects.NOVA,
                        p.f_82479_, p.f_82480_, p.f_82481_, 6, 0.45, 0.65, 0.45, 0.03);
                // True when k % 4 is 0 or 1, so glyph particles appear on alternating pairs of
                // heights.
                if ((k & 2) == 0) level.m_8767_(AinzSpellEffects.GLYPH,
                        p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.25, 0.25, 0.25, 0.0);
            }
        }
    }

    private static void flingDebris(ServerLevel level, BlockPos c) {
        int r = FLING_RADIUS;

        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                double dist = Math.sqrt(dx*dx + dz*dz);
                if (dist > r) continue;
                if (level.f_46441_.m_188500_() > FLING_CHANCE) continue;

                int x = c.m_123341_() + dx, z = c.m_123343_() + dz;
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);

                // The topmost blocking block of the column; air and Blocks.f_50752_ are left in
                // place.
                BlockPos p = new BlockPos(x, y - 1, z);
                BlockState state = level.m_8055_(p);
                if (state.m_60795_() || state.m_60734_() == Blocks.f_50752_) continue;

                // 地表ブロックを落下体にして飛ばす
                try {
                    // Built from the block's current state at p.
                    FallingBlockEntity fb =
                            FallingBlockEntity.m_201971_(level, p, state);

                    // 外/上向きへ飛ばす（外側を補強して遠くまで飛びやすく）
                    Vec3 dir = new Vec3(dx, 0.5, dz);
                    if (dir.m_82556_() < 1e-4) dir = new Vec3(0, 1, 0);
                    dir = dir.m_82541_();

                    double up = 1.35 + level.f_46441_.m_188500_() * 1.85;     // 上向き強め
                    double out = 1.65 + level.f_46441_.m_188500_() * 3.15;    // 外向き強め
                    // Only the x and z of dir are used; vertical speed is set separately to
                    // 1.35–3.2.
                    fb.m_20334_(dir.f_82479_ * out, up, dir.f_82481_ * out);

                    // 着地時にアイテムを落とさない
                    fb.f_31943_ = false;
                } catch (Throwable ignored) {
                    // 落下ブロック生成に失敗しても致命的ではないため何もしない
                }

            }
        }
    }

    /**
     * Walks 540 angles on a circle of the given radius; rounding maps neighbouring angles to the
     * same column, so a cell can be tried several times at 55% each.
     */
    private static void igniteRim(ServerLevel level, BlockPos c, int radius) {
        // 外周を炎で囲って炎上
        for (int i = 0; i < 540; i++) {
            double ang = Math.PI * 2.0 * (i / 540.0);
            int x = c.m_123341_() + (int) Math.round(Math.cos(ang) * radius);
            int z = c.m_123343_() + (int) Math.round(Math.sin(ang) * radius);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);

            BlockPos top = new BlockPos(x, y - 1, z);
            BlockPos above = top.m_7494_();

            if (level.m_8055_(above).m_60795_() && level.m_8055_(top).m_60804_(level, top)) {
                if (level.f_46441_.m_188500_() < 0.55) level.m_7731_(above, Blocks.f_50083_.m_49966_(), 3);
            }
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Keys must match those written below; an absent Life reads as 0.
        this.life = tag.m_128451_("Life");
        // Only ImpactX is checked; ImpactY and ImpactZ are expected alongside it.
        if (tag.m_128441_("ImpactX")) {
            this.impactPoint = new Vec3(tag.m_128459_("ImpactX"), tag.m_128459_("ImpactY"), tag.m_128459_("ImpactZ"));
        }
        // The owner is restored only when m_128403_ accepts the Owner key.
        if (tag.m_128403_("Owner")) this.ownerId = tag.m_128342_("Owner");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Life", this.life);
        // A null target writes no Impact keys, so a reload restores null and the update picks the
        // fallback again.
        if (this.impactPoint != null) {
            tag.m_128347_("ImpactX", this.impactPoint.f_82479_);
            tag.m_128347_("ImpactY", this.impactPoint.f_82480_);
            tag.m_128347_("ImpactZ", this.impactPoint.f_82481_);
        }
        if (this.ownerId != null) tag.m_128362_("Owner", this.ownerId);
    }

    @Override
    public Packet<?> m_5654_() {
        // Uses the Forge spawn packet so clients create this custom entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
