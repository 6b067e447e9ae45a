/*
 * Runs placed incendiary traps on the server. On each post-tick of a server level it walks the
 * players in that level. For each player whose persistent data holds an active trap with a
 * matching owner UUID, it checks whether the trap is armed and whether a non-allied living entity
 * stands on it. If so, it deals fire and blast damage, may break nearby blocks, and then clears
 * the trap. All trap state lives in ITrap-prefixed tags of the owner's persistent data, which
 * clearTrap wipes along with the marker circle entity that spawnTinyCircle creates.
 */
package com.github.prinevo.moreskills.ability.skill.magic.spiritual;

import io.github.manasmods.tensura.world.TensuraGameRules;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "tensuramoreskills")
public class IncendiaryTrapTicker {
    /**
     * Spherical trigger reach in blocks, measured from the trap block's centre; it is also the
     * horizontal half-width of the coarse trigger box.
     */
    private static final double TRIGGER_RADIUS = 1.25D;
    /**
     * Hard ceiling on blocks destroyed per explosion, applied on top of whatever ITrapBreakCap
     * holds.
     */
    private static final int MAX_BREAK_CAP = 256;

    @SubscribeEvent
    public static void onWorldTick(LevelTickEvent.Post event) {
        Level level = event.getLevel();
        // LevelTickEvent also fires for client levels, and trap logic runs only on the server;
        // this check is also what makes the cast below valid.
        if (level.isClientSide()) return;
        ServerLevel sl = (ServerLevel) level;

        // players() holds only this level's players, so a trap is ticked only during the tick of
        // the level its owner is currently in.
        for (Player owner : sl.players()) {
            if (!owner.isAlive()) continue;
            CompoundTag pd = owner.getPersistentData();
            if (!pd.getBoolean("ITrapActive")) continue;
            // An active flag without an owner tag is treated as invalid, so the trap and its
            // circle are wiped instead of ticked.
            if (!pd.hasUUID("ITrapOwner")) {
                // clear invalids
                clearTrap(sl, pd);
                continue;
            }
            // The stored owner must be the player holding the data; on a mismatch the trap is
            // cleared rather than run on behalf of another UUID.
            if (!pd.getUUID("ITrapOwner").equals(owner.getUUID())) {
                clearTrap(sl, pd);
                continue;
            }

            // 활성 트랩만 틱 처리
            tickTrap(sl, owner, pd);
        }
    }

    private static void tickTrap(ServerLevel level, Player owner, CompoundTag pd) {
        // The trap lies in the level its marker circle was placed in; elsewhere it waits.
        if (pd.hasUUID("ITrapCircle") && level.getEntity(pd.getUUID("ITrapCircle")) == null) return;
        // Missing coordinate tags read as 0, so the trap block is rebuilt purely from the three
        // ints stored when it was placed.
        BlockPos pos = new BlockPos(pd.getInt("ITrapX"), pd.getInt("ITrapY"), pd.getInt("ITrapZ"));
        long armAt = pd.getLong("ITrapArmGT");
        // A missing arm time reads as 0, so the trap is live at once; otherwise it stays inert
        // until game time reaches ITrapArmGT.
        if (level.getGameTime() < armAt) return; // 아직 설치 대기

        // 발동 판정: 살아있는 엔티티(오너 및 아군 제외) 접촉
        double cx = pos.getX() + 0.5;
        double cy = pos.getY() + 0.5;
        double cz = pos.getZ() + 0.5;
        // Coarse box first, then an exact sphere test. Example: a trap at (10,64,10) has centre
        // (10.5,64.5,10.5); feet at (11.3,64,10.5) give 0.64+0.25=0.89, which is within 1.5625, so
        // it triggers.
        AABB trigger = new AABB(cx - TRIGGER_RADIUS, cy - 0.6, cz - TRIGGER_RADIUS,
                cx + TRIGGER_RADIUS, cy + 0.9, cz + TRIGGER_RADIUS);
        // The owner and anything allied to it never trigger the trap; distance is taken from the
        // entity's feet position.
        List<LivingEntity> stepped = level.getEntitiesOfClass(LivingEntity.class, trigger,
                le -> le.isAlive() && le != owner && !le.isAlliedTo(owner) && le.position().distanceToSqr(cx, cy, cz) <= (TRIGGER_RADIUS * TRIGGER_RADIUS));
        // The trap fires at most once. explode reads the radius, damage and cap tags from pd, so
        // clearTrap must come after it.
        if (stepped.isEmpty()) return;

        // 폭발!
        explode(level, owner, pd, pos);
        // 트랩 정리
        clearTrap(level, pd);
    }

    private static void explode(ServerLevel level, Player owner, CompoundTag pd, BlockPos pos) {
        // 1) 파라미터
        float radius = Math.max(2.0f, pd.getFloat("ITrapRadius"));
        float damage = Math.max(100.0f, pd.getFloat("ITrapDamage"));

        // 2) FX + 사운드
        level.sendParticles(ParticleTypes.FLAME,
                pos.getX() + 0.5, pos.getY() + 0.15, pos.getZ() + 0.5,
                200, 0.35, 0.12, 0.35, 0.12);
        // A null player argument sends the sound to every nearby listener, including the owner.
        level.playSound(null, pos, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.6f, 0.8f);

        // 3) 범위 대미지 + 화상
        AABB box = new AABB(pos).inflate(radius);
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, box,
                le -> le.isAlive() && le != owner && !le.isAlliedTo(owner));
        double cx = pos.getX() + 0.5;
        double cy = pos.getY() + 0.5;
        double cz = pos.getZ() + 0.5;
        for (LivingEntity t : targets) {
            double dist = t.position().distanceToSqr(cx, cy, cz);
            if (dist > radius * radius) continue;
            // Fire is applied before the hit, so it is set even if the damage kills the target.
            t.igniteForSeconds(8); // 8초 화상
            t.hurt(level.damageSources().explosion(owner, owner), damage);
        }

        // 4) 블록 파괴 (그리핑 룰 체크 + cap)
        if (!TensuraGameRules.canSkillGrief(level)) return;

        // The stored cap is clamped to 0..256; 0 or a missing tag turns block breaking off.
        int breakCap = Math.max(0, pd.getInt("ITrapBreakCap"));
        breakCap = Math.min(breakCap, MAX_BREAK_CAP);
        if (breakCap <= 0) return;

        int r = (int) Math.ceil(radius);
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Every block in the (2r+1)^3 cube is sorted nearest-first and only 4×cap are kept.
        // Example: radius 3.5 gives r=4, so 729 positions; with cap 10, the 40 nearest are
        // scanned.
        List<BlockPos> candidates = BlockPos.betweenClosedStream(
                        pos.offset(-r, -r, -r),
                        pos.offset(r, r, r))
                .map(BlockPos::immutable)
                .sorted(Comparator.comparingDouble(bp -> bp.distSqr(pos)))
                .limit(breakCap * 4L)
                .toList();

        int broken = 0;
        for (BlockPos bp : candidates) {
            // Skipped positions still use up candidate slots, so fewer than breakCap blocks can
            // break when many nearby blocks are air or protected.
            if (broken >= breakCap) break;
            // distSqr compares integer block positions, not centres, against the float radius
            // squared.
            if (bp.distSqr(pos) > radius * radius) continue;
            mp.set(bp);
            BlockState s = level.getBlockState(mp);
            if (s.isAir()) continue;
            Block b = s.getBlock();
            if (b == Blocks.BEDROCK || b == Blocks.END_PORTAL || b == Blocks.END_PORTAL
                    || b == Blocks.END_PORTAL_FRAME || b == Blocks.BARRIER)
                continue; // 보호 리스트
            // Blocks that carry a block entity are never destroyed.
            if (level.getBlockEntity(mp) != null) continue; // 블록엔티티 보호
            // Blocks with explosion resistance above 30 survive.
            if (s.getExplosionResistance(level, mp, null) > 30.0f) continue;
            // Passing false destroys the block without drops.
            level.destroyBlock(mp, false);
            broken++;
        }

    }

    /**
     * Places one purely visual marker circle centred on the block, just above its base, with an
     * even chance between the two circle types. The returned UUID is what clearTrap and tickTrap
     * look up under ITrapCircle.
     */
    public static UUID spawnTinyCircle(ServerLevel level, Entity owner, BlockPos pos) {
        if (level.random.nextBoolean()) {
            EnumaMagicCircleEntity circle = new EnumaMagicCircleEntity(FirstKingVfxEntities.ENUMA_MAGIC_CIRCLE.get(), level);
            circle.setOwnerUUID(owner.getUUID());
            circle.setRadius(1.15F);
            circle.setRotationSpeed(10F);
            circle.setPos(pos.getX() + 0.5, pos.getY() + 0.01, pos.getZ() + 0.5);
            level.addFreshEntity(circle);
            return circle.getUUID();
        }

        GobMagicCircleEntity circle = new GobMagicCircleEntity(FirstKingVfxEntities.GOB_MAGIC_CIRCLE.get(), level);
        circle.setOwnerUUID(owner.getUUID());
        circle.setRadius(1.25F);
        circle.setPos(pos.getX() + 0.5, pos.getY() + 0.01, pos.getZ() + 0.5);
        level.addFreshEntity(circle);
        return circle.getUUID();
    }

    /**
     * Removes the circle entity if it is loaded in any level. After that, every trap tag is
     * dropped whether or not the entity was found, and the trap is marked inactive.
     */
    public static void clearTrap(ServerLevel level, CompoundTag pd) {
        // Every server level is searched because the owner may have moved to another dimension
        // since placing the trap.
        if (pd.hasUUID("ITrapCircle")) {
            for (ServerLevel any : level.getServer().getAllLevels()) {
                Entity e = any.getEntity(pd.getUUID("ITrapCircle"));
                if (e != null) e.discard();
            }
        }
        pd.remove("ITrapCircle");
        pd.remove("ITrapX");
        pd.remove("ITrapY");
        pd.remove("ITrapZ");
        pd.remove("ITrapArmGT");
        pd.remove("ITrapDamage");
        pd.remove("ITrapRadius");
        pd.remove("ITrapBreakCap");
        pd.remove("ITrapOwner");
        pd.putBoolean("ITrapActive", false);
    }
}
