package com.github.prinevo.moreskills.world.entity.avalon;

import com.github.prinevo.moreskills.world.entity.AvalonNovariEntity;

import net.minecraft.world.entity.LivingEntity;

/**
 * Picks and ticks Avalon Novari's attacks. Ids 1 to 18 are spells (AvalonNovariMagic), ids 30 to
 * 37 the black and white attacks (NovariBlackWhiteAttacks). Attacks follow the entity's forced
 * order, so every attack of the phase is used once before any repeats.
 */
public final class AvalonNovariCombat {
    private AvalonNovariCombat() {}

    /** One bit per attack id for the forced-order mask; 0 for an unknown id. */
    public static int attackBit(int id) {
        if (id >= 1 && id <= 18) return 1 << (id - 1);
        if (id >= 30 && id <= 37) return 1 << (18 + id - 30);
        return 0;
    }

    public static void tickAttack(AvalonNovariEntity boss) {
        int id = boss.getAttackId();
        if (id == 0) return;
        int t = boss.getAttackTicks();
        if (id >= 30) NovariBlackWhiteAttacks.tick(boss, t);
        else AvalonNovariMagic.tick(boss, t);
    }

    public static void tryStartAttack(AvalonNovariEntity boss) {
        if (boss.level().isClientSide() || boss.getAttackId() != 0 || boss.getGlobalCooldown() > 0) return;
        LivingEntity target = boss.resolveTarget();
        if (target == null || !target.isAlive()) return;
        int id = boss.nextForcedAttack();
        // 0 means the cycle just finished and the mask was reset; the next call starts a new one.
        if (id == 0) id = boss.nextForcedAttack();
        if (id == 0) return;
        boss.markForcedAttack(id);
        boss.setAttack(id);
    }
}
