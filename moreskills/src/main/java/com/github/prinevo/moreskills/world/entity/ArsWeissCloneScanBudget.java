/*
 * Limits scanning work per owner to 4 points per game tick: tryUse charges a cost against the
 * owner's budget, which resets whenever the game time differs from its stored tick. Budgets sit in
 * one static map shared by all callers, and entries idle for over 200 ticks are dropped by a sweep
 * that runs after a successful charge once more than 1200 ticks have passed since the last sweep.
 */
package com.github.prinevo.moreskills.world.entity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public final class ArsWeissCloneScanBudget {
    private static final Map<UUID, Budget> BUDGETS = new HashMap<>();
    private static final int MAX_POINTS_PER_TICK = 4;
    private static long lastPruneTick;

    private ArsWeissCloneScanBudget() {
    }

    public static boolean tryUse(UUID owner, long gameTime, int cost) {
        if (owner == null) return false;
        Budget budget = BUDGETS.computeIfAbsent(owner, ignored -> new Budget(gameTime));
        if (budget.tick != gameTime) {
            budget.tick = gameTime;
            budget.used = 0;
        }
        // Costs below 1 are charged as 1, so at most 4 calls pass per tick and a cost above 4 is
        // refused.
        int amount = Math.max(1, cost);
        if (budget.used + amount > MAX_POINTS_PER_TICK) return false;
        budget.used += amount;
        if (gameTime - lastPruneTick > 1200L) prune(gameTime);
        return true;
    }

    private static void prune(long gameTime) {
        lastPruneTick = gameTime;
        Iterator<Map.Entry<UUID, Budget>> iterator = BUDGETS.entrySet().iterator();
        while (iterator.hasNext()) {
            if (gameTime - iterator.next().getValue().tick > 200L) iterator.remove();
        }
    }

    private static final class Budget {
        private long tick;
        private int used;

        private Budget(long tick) {
            this.tick = tick;
        }
    }
}
