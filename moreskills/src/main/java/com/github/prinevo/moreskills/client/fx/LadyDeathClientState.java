/*
 * Shared static state for the effect, read by the renderer, the burst tick handler and the camera
 * shake. The fields are volatile, so writes are visible across threads. The helpers turn the tick
 * counters into 0..1 factors. clear resets the session but leaves BURST_TICKS and the stored
 * point, so a running burst can finish at the last position. clearAll resets those as well.
 */
package com.github.prinevo.moreskills.client.fx;

public class LadyDeathClientState {
    public static volatile boolean ACTIVE = false;
    public static volatile boolean RIFT = false;
    public static volatile int PHASE = 0;

    public static volatile double RX = 0, RY = 0, RZ = 0;
    public static volatile int TARGET_ID = -1;

    public static volatile int BURST_TICKS = 0;
    public static volatile int PHASE_TICKS = 0;      // локально на клиенте
    public static volatile int LAST_PHASE = -999;

    /**
     * This is the burst length in ticks, and getBurst01 and the spawn sizing both scale by it.
     */
    public static final int BURST_MAX = 95;

    public static volatile int BOOM_DELAY_TICKS = 0;

    /**
     * TARGET_ID becomes -1, so a burst that is still running falls back to RX/RY/RZ.
     */
    public static void clear() {
        ACTIVE = false;
        RIFT = false;
        PHASE = 0;
        TARGET_ID = -1;
        PHASE_TICKS = 0;
        LAST_PHASE = -999;

        BOOM_DELAY_TICKS = 0;
    }

    public static void clearAll() {
        clear();
        RZ = 0;
        RY = 0;
        RX = 0;
        BURST_TICKS = 0;
    }

    /**
     * PHASE_TICKS resets only on a real change, and the -999 sentinel makes the first update
     * always reset it.
     */
    public static void onPhaseUpdate(int newPhase) {
        if (newPhase != LAST_PHASE) {
            LAST_PHASE = newPhase;
            PHASE_TICKS = 0;
        }
    }

    /** 0..1 суть “сильно/чёрная дыра” */
    public static float getSuck01(float partialTick) {
        if (!ACTIVE || PHASE < 2) return 0f;
        float t = PHASE_TICKS + partialTick;

        // плавно разгоняем, а потом “щёлкаем” в максимум
        float rampIn = clamp01(t / 140f);
        // For example, t = 140 gives rampIn = 1 and rampHard ≈ 0.09, so v ≈ 0.59; v reaches 1 at t
        // = 340.
        float rampHard = clamp01((t - 120f) / 220f); // мягкий финальный рывок
        float v = rampIn * (0.55f + 0.45f * rampHard);

        return clamp01(v);
    }

    /** 0..1 импульс BURST (после взрыва) */
    public static float getBurst01(float partialTick) {
        if (BURST_TICKS <= 0) return 0f;
        // This returns 1 when the burst starts and approaches 0 as BURST_TICKS runs down.
        float bt = BURST_TICKS + partialTick;
        float k = bt / (float) BURST_MAX; // 1 -> 0
        return clamp01(k);
    }

    /** 0..1 — “наружный” взрыв (когда почти всё засосало) */
    public static float getBoomOut01(float partialTick) {
        // This is the complement of getBurst01, so it rises from 0 toward 1 over the burst.
        if (BURST_TICKS <= 0) return 0f;
        float bt = BURST_TICKS + partialTick;
        float k = bt / (float) BURST_MAX; // 1 -> 0
        // чем ближе к концу забега, тем “сильнее” выброс
        return clamp01(1.0f - k);
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }
}
