package com.github.prinevo.moreskills.client.fx;

/**
 * Client-side hook for Avalon's Novari phase steps; currently draws nothing.
 */
public final class AvalonNovariPhaseVfxClient {
    /**
     * Static hook only; not instantiable.
     */
    private AvalonNovariPhaseVfxClient() {
    }

    /**
     * Accepts phase effect parameters and ignores all of them.
     */
    public static void add(int entityId,
                           int nextPhase,
                           double x,
                           double y,
                           double z,
                           int duration,
                           int seed) {
    }
}
