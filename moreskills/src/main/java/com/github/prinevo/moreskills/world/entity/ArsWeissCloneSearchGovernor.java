/*
 * Rate-limits searches per owner, dimension and channel by splitting game time into windows of
 * intervalTicks and allowing at most maxPerWindow calls in each. Windows are numbered by floor
 * division, so with interval 100 the times 0 to 99 share window 0 and time 100 starts a fresh
 * count. State lives in a static map keyed by all three values, and a sweep for stale entries runs
 * after a successful call once more than 2400 ticks have passed since the last sweep.
 */
package com.github.prinevo.moreskills.world.entity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public final class ArsWeissCloneSearchGovernor {
    private static final Map<Key, Budget> BUDGETS = new HashMap<>();
    private static long lastPruneTick;

    private ArsWeissCloneSearchGovernor() {
    }

    public static boolean allow(
            UUID owner,
            String dimension,
            String channel,
            long gameTime,
            int intervalTicks,
            int maxPerWindow
    ) {
        if (owner == null || channel == null || channel.isBlank()) return false;
        int interval = Math.max(1, intervalTicks);
        int limit = Math.max(1, maxPerWindow);
        long window = Math.floorDiv(gameTime, interval);
        // A null dimension is keyed as an empty string, so all null-dimension calls for one owner
        // and channel share a budget.
        Key key = new Key(owner, dimension == null ? "" : dimension, channel);
        Budget budget = BUDGETS.computeIfAbsent(key, ignored -> new Budget(window));
        // The interval is stored on every call because prune needs it to compute the entry's
        // current window.
        budget.interval = interval;
        if (budget.window != window) {
            budget.window = window;
            budget.used = 0;
        }
        // Refused calls are not counted, so used never goes above limit.
        if (budget.used >= limit) return false;
        budget.used++;
        if (gameTime - lastPruneTick > 2400L) prune(gameTime);
        return true;
    }

    private static void prune(long gameTime) {
        lastPruneTick = gameTime;
        // Each entry is compared against the current window for its own interval; entries whose
        // window has already passed would be reset on their next call, so they can be dropped.
        Iterator<Map.Entry<Key, Budget>> iterator = BUDGETS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Key, Budget> entry = iterator.next();
            Budget budget = entry.getValue();
            if (budget.window < Math.floorDiv(gameTime, budget.interval)) iterator.remove();
        }
    }

    private record Key(UUID owner, String dimension, String channel) {
    }

    private static final class Budget {
        private long window;
        private int used;
        private int interval = 1;

        private Budget(long window) {
            this.window = window;
        }
    }
}
