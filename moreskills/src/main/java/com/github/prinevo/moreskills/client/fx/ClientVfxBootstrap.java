/*
 * Starts or purges client visual effects to match a gate that is checked by id. Effects register a
 * starter through start, and init adds a client-tick listener. On the first tick that listener
 * applies the gate state of every id in ClientVfxIds.ALL; after that, every 20 ticks, it reapplies
 * only ids whose allowed value changed or was never recorded. applyState records each decision in
 * LAST_ALLOWED, runs the starter when the id is allowed and hands the id to ClientVfxClassPurger
 * when it is not.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.TensuraMoreSkills;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientVfxBootstrap {
    /**
     * Maps keyed by the normalized id; calling start again with the same id replaces the earlier
     * starter.
     */
    private static final Map<String, Runnable> STARTERS = new LinkedHashMap<>();
    private static final Map<String, Boolean> LAST_ALLOWED = new LinkedHashMap<>();
    /**
     * Ids whose starter has run. Purging does not remove an id from this set, so an id allowed
     * again after a purge does not run its starter a second time.
     */
    private static final Set<String> STARTED = new HashSet<>();
    private static boolean initialized;
    private static boolean booted;
    private static int stateCheckTicks;

    private ClientVfxBootstrap() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(ClientVfxBootstrap::onClientTick);
    }

    public static void start(String id, Runnable starter) {
        String normalized = ClientVfxIds.normalize(id);
        if (normalized == null) return;

        STARTERS.put(normalized, starter);
        // 不立即启动，由 applyState 在允许时启动。
    }

    /**
     * Applies one id's gate state right away instead of waiting up to 20 ticks for the polling
     * loop.
     */
    public static void startAllowedAfterChange(String id) {
        String normalized = ClientVfxIds.normalize(id);
        if (normalized == null) return;
        applyState(normalized, ClientVfxGate.allowed(normalized));
    }

    public static void refreshAllAllowed() {
        for (String id : com.github.prinevo.moreskills.client.fx.ClientVfxIds.ALL) {
            applyState(id, ClientVfxGate.allowed(id));
        }
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        if (!booted) {
            booted = true;
            refreshAllAllowed();
            return;
        }

        // Counts client ticks so the gate is polled once every 20 ticks.
        stateCheckTicks++;
        if (stateCheckTicks < 20) return;
        stateCheckTicks = 0;

        for (String id : com.github.prinevo.moreskills.client.fx.ClientVfxIds.ALL) {
            boolean allowed = ClientVfxGate.allowed(id);
            Boolean previous = LAST_ALLOWED.get(id);
            if (previous != null && previous == allowed) continue;

            applyState(id, allowed);
        }
    }

    private static void applyState(String id, boolean allowed) {
        String normalized = ClientVfxIds.normalize(id);
        if (normalized == null) return;

        LAST_ALLOWED.put(normalized, allowed);

        if (allowed) {
            startNow(normalized);
        } else {
            ClientVfxClassPurger.purge(normalized);
        }
    }

    private static void startNow(String id) {
        Runnable starter = STARTERS.get(id);
        if (starter == null) return;
        // 防止重复初始化同一个 VFX。
        if (!STARTED.add(id)) return;

        try {
            starter.run();
        } catch (Throwable throwable) {
            // A failed starter is removed from STARTED so a later allowed state can retry it, and
            // the error is logged instead of being thrown into the tick.
            STARTED.remove(id);
            TensuraMoreSkills.LOGGER.error("Failed to start client VFX " + id, throwable);
        }
    }
}
