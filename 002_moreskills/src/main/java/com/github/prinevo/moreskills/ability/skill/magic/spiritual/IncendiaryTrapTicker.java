package com.github.prinevo.moreskills.ability.skill.magic.spiritual;

import com.github.manasmods.tensura.world.TensuraGameRules;
import com.github.prinevo.moreskills.vfx.FirstKingVfxEntities;
import com.github.prinevo.moreskills.vfx.entity.EnumaMagicCircleEntity;
import com.github.prinevo.moreskills.vfx.entity.GobMagicCircleEntity;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class IncendiaryTrapTicker {
    private static final double TRIGGER_RADIUS = 1.25D;
    private static final int MAX_BREAK_CAP = 256;

    @SubscribeEvent
    public static void onWorldTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Level level = event.level;
        if (level.f_46443_) return;
        ServerLevel sl = (ServerLevel) level;

        // Trap state lives in each player's persistent data, so only traps whose owners are in
        // this level get ticked.
        for (Player owner : sl.m_6907_()) {
            if (!owner.m_6084_()) continue;
            CompoundTag pd = owner.getPersistentData();
            if (!pd.m_128471_("ITrapActive")) continue;
            if (!pd.m_128403_("ITrapOwner")) {
                // clear invalids
                clearTrap(sl, pd);
                continue;
            }
            // A trap whose stored owner is not the player carrying the data is cleared instead of
            // fired.
            if (!pd.m_128342_("ITrapOwner").equals(owner.m_20148_())) {
                clearTrap(sl, pd);
                continue;
            }

            // 활성 트랩만 틱 처리
            tickTrap(sl, owner, pd);
        }
    }

    private static void tickTrap(ServerLevel level, Player owner, CompoundTag pd) {
        BlockPos pos = new BlockPos(pd.m_128451_("ITrapX"), pd.m_128451_("ITrapY"), pd.m_128451_("ITrapZ"));
        long armAt = pd.m_128454_("ITrapArmGT");
        // Before the stored arm time the trap neither triggers nor expires. A missing tag reads as
        // 0, so such a trap is armed at once.
        if (level.m_46467_() < armAt) return; // 아직 설치 대기

        // 발동 판정: 살아있는 엔티티(오너 및 아군 제외) 접촉
        double cx = pos.m_123341_() + 0.5;
        double cy = pos.m_123342_() + 0.5;
        double cz = pos.m_123343_() + 0.5;
        AABB trigger = new AABB(cx - TRIGGER_RADIUS, cy - 0.6, cz - TRIGGER_RADIUS,
                cx + TRIGGER_RADIUS, cy + 0.9, cz + TRIGGER_RADIUS);
        // The box is only a coarse prefilter. A creature also has to stand within TRIGGER_RADIUS
        // of the block centre, measured from its feet, and the owner and the owner's allies never
        // set it off.
        List<LivingEntity> stepped = level.m_6443_(LivingEntity.class, trigger,
                le -> le.m_6084_() && le != owner && !le.m_7307_(owner) && le.m_20182_().m_82531_(cx, cy, cz) <= (TRIGGER_RADIUS * TRIGGER_RADIUS));
        if (stepped.isEmpty()) return;

        // 폭발!
        explode(level, owner, pd, pos);
        // 트랩 정리
        clearTrap(level, pd);
    }

    private static void explode(ServerLevel level, Player owner, CompoundTag pd, BlockPos pos) {
        // 1) 파라미터
        float radius = Math.max(2.0f, pd.m_128457_("ITrapRadius"));
        float damage = Math.max(100.0f, pd.m_128457_("ITrapDamage"));

        // 2) FX + 사운드
        level.m_8767_(ParticleTypes.f_123744_,
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.15, pos.m_123343_() + 0.5,
                200, 0.35, 0.12, 0.35, 0.12);
        level.m_5594_(null, pos, SoundEvents.f_11913_, SoundSource.PLAYERS, 1.6f, 0.8f);

        // 3) 범위 대미지 + 화상
        AABB box = new AABB(pos).m_82400_(radius);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box,
                le -> le.m_6084_() && le != owner && !le.m_7307_(owner));
        double cx = pos.m_123341_() + 0.5;
        double cy = pos.m_123342_() + 0.5;
        double cz = pos.m_123343_() + 0.5;
        for (LivingEntity t : targets) {
            double dist = t.m_20182_().m_82531_(cx, cy, cz);
            if (dist > radius * radius) continue;
            t.m_20254_(8); // 8초 화상
            t.m_6469_(DamageSource.m_19373_(owner), damage);
        }

        // 4) 블록 파괴 (그리핑 룰 체크 + cap)
        if (!TensuraGameRules.canSkillGrief(level)) return;

        // A negative stored cap counts as zero and anything above MAX_BREAK_CAP is clamped, so
        // 1000 becomes 256. A missing tag reads as 0, which means no blocks get broken.
        int breakCap = Math.max(0, pd.m_128451_("ITrapBreakCap"));
        breakCap = Math.min(breakCap, MAX_BREAK_CAP);
        if (breakCap <= 0) return;

        int r = (int) Math.ceil(radius);
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Visits the cube around the trap sorted nearest-first and keeps at most breakCap * 4
        // positions, so the blocks closest to the centre get broken first. Example: breakCap 64
        // keeps the 256 nearest positions. The long literal keeps the multiplication in long
        // arithmetic.
        List<BlockPos> candidates = BlockPos.m_121990_(
                        pos.m_7918_(-r, -r, -r),
                        pos.m_7918_(r, r, r))
                .map(BlockPos::m_7949_)
                .sorted(Comparator.comparingDouble(bp -> bp.m_123331_(pos)))
                .limit(breakCap * 4L)
                .toList();

        int broken = 0;
        for (BlockPos bp : candidates) {
            // Stops once breakCap blocks have actually been removed; skipped candidates do not
            // count toward the cap.
            if (broken >= breakCap) break;
            // The candidates fill a cube, so corner positions beyond the radius are dropped here
            // to leave a sphere.
            if (bp.m_123331_(pos) > radius * radius) continue;
            mp.m_122190_(bp);
            BlockState s = level.m_8055_(mp);
            if (s.m_60795_()) continue;
            Block b = s.m_60734_();
            // The list of block types skipped here is fixed; note the second and third checks
            // compare against the same block.
            if (b == Blocks.f_50752_ || b == Blocks.f_50257_ || b == Blocks.f_50257_
                    || b == Blocks.f_50258_ || b == Blocks.f_50375_)
                continue; // 보호 리스트
            if (level.m_7702_(mp) != null) continue; // 블록엔티티 보호
            if (s.getExplosionResistance(level, mp, null) > 30.0f) continue;
            level.m_46961_(mp, false);
            broken++;
        }

    }

    /**
     * Picks one of two circle styles at random and returns its UUID so the caller can store it for
     * clearTrap to remove later.
     */
    public static UUID spawnTinyCircle(ServerLevel level, Entity owner, BlockPos pos) {
        if (level.f_46441_.m_188499_()) {
            EnumaMagicCircleEntity circle = new EnumaMagicCircleEntity(FirstKingVfxEntities.ENUMA_MAGIC_CIRCLE.get(), level);
            circle.setOwnerUUID(owner.m_20148_());
            circle.setRadius(1.15F);
            circle.setRotationSpeed(10F);
            circle.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.01, pos.m_123343_() + 0.5);
            level.m_7967_(circle);
            return circle.m_20148_();
        }

        GobMagicCircleEntity circle = new GobMagicCircleEntity(FirstKingVfxEntities.GOB_MAGIC_CIRCLE.get(), level);
        circle.setOwnerUUID(owner.m_20148_());
        circle.setRadius(1.25F);
        circle.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.01, pos.m_123343_() + 0.5);
        level.m_7967_(circle);
        return circle.m_20148_();
    }

    /**
     * Removes the circle entity only if it is loaded in this level. After that, every trap tag is
     * dropped whether or not the entity was found, and the trap is marked inactive.
     */
    public static void clearTrap(ServerLevel level, CompoundTag pd) {
        if (pd.m_128403_("ITrapCircle")) {
            Entity e = level.m_8791_(pd.m_128342_("ITrapCircle"));
            if (e != null) e.m_146870_();
        }
        pd.m_128473_("ITrapCircle");
        pd.m_128473_("ITrapX");
        pd.m_128473_("ITrapY");
        pd.m_128473_("ITrapZ");
        pd.m_128473_("ITrapArmGT");
        pd.m_128473_("ITrapDamage");
        pd.m_128473_("ITrapRadius");
        pd.m_128473_("ITrapBreakCap");
        pd.m_128473_("ITrapOwner");
        pd.m_128379_("ITrapActive", false);
    }
}
