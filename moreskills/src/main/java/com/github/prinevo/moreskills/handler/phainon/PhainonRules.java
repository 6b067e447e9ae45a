/*
 * Holds the numeric ids of the Phainon abilities and the timing and size tables for each one,
 * mostly lengths and cue times in seconds with some matching tick counts. It also holds the pure
 * helper functions that other code evaluates each frame to build shapes: the Cleave blade's angle
 * and reach, the shower's meteor layout, and a seeded hash. The hash, unit, makes every meteor
 * depend only on seed, index and a salt, so calls with the same arguments always return the same
 * result.
 */
package com.github.prinevo.moreskills.handler.phainon;

/**
 * Timing, tuning and state constants of the Phainon skill, plus the shared
 * curve and meteor helpers built on them.
 */
public final class PhainonRules {
    private PhainonRules() {
    }

    // ---- Runtime contract --------------------------------------------------

    /** Identity of a runtime ability. */
    public static final int AWAKEN = 0, CORE_FLAME = 1, DAWNMAKER = 2, TRANSFORM = 3, DELIVERER = 4, LIGHT = 5, GUARD = 6, CLEAVE = 7,
        SCAR = 8, SHOWER = 9, GIANT = 10, SHATTER = 11, FALL = 12, ERA_NOVA = 13, BLAZE = 14, HIT = 15,
        RECURRENCE = 16, VESSEL = 17,
        STATE = 18, ASHEN = 19;

    /** Whether the given ability kind is continuous rather than a one-shot action. */
    public static boolean continuous(int kind) {
        // Only DELIVERER, GUARD, SHATTER, VESSEL and STATE count as continuous; every other id,
        // including ones outside 0..19, is treated as one-shot.
        return kind == DELIVERER || kind == GUARD || kind == SHATTER || kind == VESSEL || kind == STATE;
    }
    /**
     * Highest ability id, so valid ids run from 0 to 19; adding an ability past ASHEN means moving
     * this too.
     */
    public static final int MAX_KIND = ASHEN;

    // ---- Awaken -------------------------------------------------------------

    public static final float AWAKEN_LENGTH = 6.6F;
    /**
     * 6.6 × 26 = 171.6, which rounds to 172.
     */
    public static final int AWAKEN_TICKS = Math.round(AWAKEN_LENGTH * 26F);

    // ---- Core flame ---------------------------------------------------------

    public static final float CORE_LENGTH = 2.6F, CORE_DIVE = 1.75F;

    public static final String[] FLAMES = {"Passage", "Law", "Time", "Earth", "Ocean", "Sky",
        "Worldbearing", "Reason", "Romance", "Strife", "Death", "Trickery"};

    // ---- Dawnmaker ----------------------------------------------------------

    public static final float DAWNMAKER_LENGTH = 1.7F;
    public static final float DAWNMAKER_FLASH = 0.95F;

    // ---- Transformation -----------------------------------------------------

    public static final float TRANSFORM_LENGTH = 5.2F;
    public static final float TRANSFORM_BURST   = 1.9F;
    public static final float TRANSFORM_PACE    = 1.3F;

    // ---- Deliverer ----------------------------------------------------------

    public static final int DELIVERER_TICKS = 5 * 20 * 60;
    public static final float WORLD_RADIUS  = 420F;
    public static final float LIGHT_WINDUP  = 0.6F, LIGHT_DASH    = 0.3F,
        LIGHT_HIT = 0.9F, LIGHT_TEAR = 2.0F,
        LIGHT_CLOSE = 3.3F, LIGHT_LENGTH = 3.7F;
    /**
     * These tick counts equal the matching second values above times 20 (0.6→12, 0.9→18, 2.0→40);
     * they are not derived, so editing one side alone puts them out of step.
     */
    public static final int LIGHT_WINDUP_TICKS = 12;
    public static final int LIGHT_HIT_TICKS = 18, LIGHT_TEAR_TICKS = 40;

    public static final double LIGHT_REACH = 48, LIGHT_WIDTH = 6.5, LIGHT_BLAST = 24, LIGHT_AIM = 8, LIGHT_STRIKE = 9;
    public static final float LIGHT_TEAR_BACK = 10F, LIGHT_TEAR_HEIGHT = 96F, LIGHT_TEAR_WIDTH = 26F;

    // ---- Guard --------------------------------------------------------------

    public static final int GUARD_TICKS = 100;

    // ---- Cleave -------------------------------------------------------------

    public static final float CLEAVE_GROW  = 0.6F, CLEAVE_RISE = 1.3F, CLEAVE_LAND = 2.1F,
        CLEAVE_BURST = 2.85F, CLEAVE_LENGTH = 6.4F,
        CLEAVE_CUT = 0.4F;
    /**
     * Same relation as the Light ticks: 2.1 × 20 = 42 and 2.85 × 20 = 57.
     */
    public static final int CLEAVE_LAND_TICKS = 42, CLEAVE_BURST_TICKS = 57;
    public static final double CLEAVE_BLADE = 100, CLEAVE_WIDTH = 28, CLEAVE_HEIGHT = 72;
    public static final float CLEAVE_LIFT_TIME = 1.0F;
    public static final int CLEAVE_HOVER_TICKS = 92;

    /** Blade angle at which a blade of the given length reaches the ground from the given height. */
    public static double cleaveLand(double height, double length) {
        // height/length is clamped to [0, 0.95] before asin, so the angle never passes about −72°
        // less the extra 2°. Lengths below 1 count as 1. Example: height 50, length 100 gives
        // asin(0.5) = 30°, so the result is −32° in radians.
        return -Math.asin(Math.max(0, Math.min(0.95, height / Math.max(1, length)))) - Math.toRadians(2);
    }

    public static double cleaveReach(double height, double length) {
        // Horizontal distance the blade tip covers at the landing angle; with the example above,
        // 100 × cos(−32°) ≈ 84.8.
        return length * Math.cos(cleaveLand(height, length));
    }

    public static double cleaveDeep(double land) {
        // Takes the steeper of 20° past the landing angle and −78°, so the result is always −78°
        // or lower; for land −32° the two options are −52° and −78°, which gives −78°.
        return Math.min(land - Math.toRadians(20), Math.toRadians(-78));
    }

    public static double cleaveNear(double height, double length) {
        // Horizontal distance at which the deep-cut blade meets ground from height − 4, capped by
        // cleaveReach. The tangent is floored at 0.05 so a near-flat angle cannot blow up the
        // division. Example: height 50 gives 46 / tan 78° ≈ 9.8.
        return Math.min(cleaveReach(height, length),
            Math.max(0, height - 4) / Math.max(0.05, Math.tan(-cleaveDeep(cleaveLand(height, length)))));
    }

    /** Eased rise over {@link #CLEAVE_LIFT_TIME}. */
    public static double cleaveLift(float t, double lift) {
        // t is clamped through smooth, so the result stays at lift for any t past
        // CLEAVE_LIFT_TIME.
        return lift * smooth(t / CLEAVE_LIFT_TIME);
    }

    /** Piecewise blade angle: raise, swing down to the landing angle, then cut deeper. */
    public static double cleaveAngle(float t, double land) {
        // During the rise the blade eases from 100° to 115° above horizontal.
        if (t < CLEAVE_RISE) {
            return Math.toRadians(100 + 15 * smooth(t / CLEAVE_RISE));
        }
        // Between rise and land it swings from 115° to the landing angle. The 2.2 exponent makes
        // it start slow and speed up, so it hits the landing angle at its fastest.
        if (t < CLEAVE_LAND) {
            return Math.toRadians(115) + (land - Math.toRadians(115))
                * Math.pow((t - CLEAVE_RISE) / (CLEAVE_LAND - CLEAVE_RISE), 2.2);
        }
        // k reaches 1 after CLEAVE_CUT (at t = 2.5), and the ease-out then holds the angle at
        // cleaveDeep(land) for the rest of the ability.
        double k = Math.min(1, (t - CLEAVE_LAND) / CLEAVE_CUT);
        return land + (cleaveDeep(land) - land) * (1 - (1 - k) * (1 - k));
    }

    /**
     * Smoothstep clamped to [0, 1]: 0→0, 0.5→0.5, 1→1, with zero slope at both ends.
     */
    static double smooth(double x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    // ---- Shower -------------------------------------------------------------

    public static final float SHOWER_LENGTH = 6.4F, SHOWER_FORM = 1.1F,
        SHOWER_FALL = 1.15F, SHOWER_WINDOW = 2.8F,
        SHOWER_HEIGHT = 340F, SHOWER_SUN = 140F, SHOWER_DECK = 105F;
    public static final float SHOWER_DECK_THICK = 42F, SHOWER_DECK_RADIUS = 230F;
    public static final float GIANT_DECK = 190F, GIANT_DECK_THICK = 72F, GIANT_DECK_RADIUS = 520F;
    /**
     * Number of meteors per shower; meteor() uses a literal 96 for its radius spread rather than
     * this constant.
     */
    public static final int SHOWER_COUNT = 96;
    public static final float SHOWER_SUN_SWELL = 1.5F, SHOWER_SUN_BURST = 1.85F;
    public static final double SHOWER_RADIUS = 110, METEOR_BLAST = 9;
    /**
     * One meteor of a shower: its offset on the disc, start time, fall time,
     * size, and slant.
     */
    public record Meteor(double dx, double dz, float start, float fall, float size,
                         double slantX, double slantZ) {
        public float landing() {
            return start + fall;
        }
    }

    // ---- Giant --------------------------------------------------------------

    public static final float GIANT_LENGTH = 11.5F, GIANT_FORM = 2.3F,
        GIANT_IMPACT = 4.6F, GIANT_HEIGHT = 560F, GIANT_STAR = 100F, GIANT_DOME = 110F;
    public static final int GIANT_IMPACT_TICKS = 92, GIANT_SECOND_TICKS = 40;
    public static final float GIANT_FINALE = 2.3F, GIANT_FINALE_LENGTH = 3.3F;
    public static final double GIANT_REACH = 220, GIANT_BLAST = 120;

    // ---- Shatter ------------------------------------------------------------

    public static final int SHATTER_TICKS = 20 * 60;
    public static final double SHATTER_AURA = 18.0;

    /** Deterministic 64-bit mixing hash of the inputs, mapped to [0, 1). */
    public static double unit(int seed, int i, int salt) {
        // The int inputs are widened to long before multiplying, so the three are mixed in 64
        // bits; a different salt gives an independent value for the same seed and index.
        long x = seed * -7046029254386353131L + i * -4658895280553007687L
            + salt * -7723592293110705685L;
        x ^= x >>> 31;
        x *= -2960836687051489901L;
        x ^= x >>> 32;
        x *= -2960836687051489901L;
        x ^= x >>> 32;
        // The top 53 bits times 2^-53 give a double in [0, 1) with every value exactly
        // representable.
        return (x >>> 11) * 0x1.0p-53;
    }

    /**
     * Meteor by index, placed on a golden-angle disc of the given radius;
     * {@code giant} keeps meteors away from the centre and shifts their timing.
     */
    public static Meteor meteor(int i, int seed, double radius, boolean giant) {
        // The index steps by the golden angle, and up to 0.7 rad of seeded jitter is added so the
        // spiral pattern is broken up.
        double a = i * 2.399963229728653 + unit(seed, i, 1) * 0.7;
        // sqrt((i + 0.5)/96) spreads indices evenly over the disc's area, and a random factor of
        // 0.18 to 1.0 pulls each meteor inward; indices above 95 can land beyond the radius.
        double r = Math.sqrt((i + 0.5) / 96) * radius * (0.18 + unit(seed, i, 2) * 0.82);
        if (giant) {
            r = Math.max(r, radius * 0.28);
        }
        // Start times are spread over SHOWER_WINDOW after 1.1 s. A giant packs them into 85% of
        // that window and adds 0.25 s; for example a unit value of 0.5 gives 2.5 normally and 2.54
        // for a giant.
        float start = 1.1F + (float) (unit(seed, i, 3) * SHOWER_WINDOW) * (giant ? 0.85F : 1) + (giant ? 0.25F : 0);
        // Fall time is 0.85 to 1.2 times SHOWER_FALL, that is about 0.98 to 1.38 seconds.
        float fall = SHOWER_FALL * (0.85F + (float) unit(seed, i, 4) * 0.35F);
        // Raising the unit value to the power 2.2 skews sizes toward the small end of the 2.0 to
        // 6.5 range.
        float size = 2.0F + (float) Math.pow(unit(seed, i, 5), 2.2) * 4.5F;
        // Index 0 is used instead of i, so every meteor of a shower shares one slant direction of
        // length 0.32.
        double slant = 2 * Math.PI * unit(seed, 0, 9);
        return new Meteor(Math.cos(a) * r, Math.sin(a) * r, start, fall, size,
            Math.cos(slant) * 0.32, Math.sin(slant) * 0.32);
    }

    /** Height above the ground where a meteor begins, growing with its size. */
    public static double meteorHeight(Meteor m) {
        // Size 6.5 is the largest meteor() can produce, so the height runs from 0.82 × 340 ≈ 279
        // to 340; size 2 starts at about 298.
        return SHOWER_HEIGHT * (0.82 + 0.18 * (m.size / 6.5));
    }

    // ---- Fall ---------------------------------------------------------------

    public static final float FALL_LENGTH = 8.6F, FALL_RISE = 0.3F, FALL_HAND = 2.15F,
        FALL_FLARE = 2.94F, FALL_CAGE = 3.42F, FALL_BURST = 4.7F, FALL_COSMOS = 5.18F, FALL_STATIC = 8.3F;
    /**
     * These tick counts equal FALL_BURST and FALL_LENGTH times 20 (4.7→94, 8.6→172).
     */
    public static final int FALL_BURST_TICKS = 94, FALL_DEATH_TICKS = 172;
    public static final float FALL_FINALE = 6.35F, FALL_CRACK = 7.2F, FALL_CLOSE = 7.45F;
    public static final double FALL_RADIUS = 150;

    // ---- Era Nova -----------------------------------------------------------

    public static final float ERA_LENGTH = 6.5F, ERA_DAWN = 4.1F;

    // ---- Scar ---------------------------------------------------------------

    public static final float SCAR_LIFE = 16.0F;
}
