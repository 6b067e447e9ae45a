/*
 * Fixed timeline durations for Ronova abilities, split into film and strike lengths per ability
 * plus a chant, a charge and a lead. The two helpers pick the sacrifice or the regular finality
 * value.
 */
package com.github.prinevo.moreskills.handler.ronova;

/** Beat budgets for Ronova's timelines. */
public final class RonovaTimeline {
    public static final int FINALITY_FILM = 240;
    public static final int FINALITY_STRIKE = 160;
    public static final int SACRIFICE_FILM = 300;
    public static final int SACRIFICE_STRIKE = 200;
    public static final int DOMAIN_FILM = 140;
    public static final int DOMAIN_STRIKE = 90;
    public static final int GATE_CHANT = 100;
    public static final int GATE_FILM = 100;
    public static final int GATE_STRIKE = 40;
    public static final int INCARNATE_FILM = 50;
    public static final int CHAINS_FILM = 50;
    public static final int COPIES_FILM = 70;
    public static final int SHOT_CHARGE = 10;
    public static final int BIRDS_LEAD = 20;

    private RonovaTimeline() {
    }

    /**
     * sacrifice true gives 200; false gives 160.
     */
    public static int finalityStrike(boolean sacrifice) {
        return sacrifice ? SACRIFICE_STRIKE : FINALITY_STRIKE;
    }

    /**
     * sacrifice true gives 300; false gives 240.
     */
    public static int finalityFilm(boolean sacrifice) {
        return sacrifice ? SACRIFICE_FILM : FINALITY_FILM;
    }
}
