/*
 * Maps named sprite cells on seven texture sheets to normalized uv rectangles. A slot number picks
 * both the file name under textures/ronova in the tensuramoreskills namespace and the sheet's
 * pixel size. r and grid turn pixel rects into RonovaRegion values once, when the class
 * initializes. Effects pass these constants to RonovaGfx draw calls and look up per-slot data
 * through texture and repeat using the same index. The slot constants, FILES and SIZE must stay in
 * the same order, and SLOTS must match their length.
 */
package com.github.prinevo.moreskills.client.fx.ronova;

import net.minecraft.resources.ResourceLocation;

/**
 * The ronova sheet sprite table. Effects reference cells here. Coordinates are the PNG pixel
 * rects of the sheets, and uvs are inset by half a texel so a cell does not bleed into its
 * neighbours. A {@code cols} x {@code rows} region divides the rect into frames.
 */
public final class RonovaAtlas {
    /**
     * These are indices into FILES and SIZE. The region definitions below pass the raw numbers 0
     * to 6, so renumbering a slot means editing both places.
     */
    public static final int EYES = 0;
    public static final int FEATHERS = 1;
    public static final int BEAM = 2;
    public static final int ORNAMENT = 3; // repeat-wrapping tile
    public static final int SHIELD = 4;
    public static final int MISC = 5;
    public static final int RIFT = 6;
    /** Number of texture slots. */
    public static final int SLOTS = 7;

    /**
     * FILES and SIZE must be declared before the region constants, because static fields
     * initialize in textual order and grid reads SIZE.
     */
    private static final String[] FILES = {
            "eyes.png", "feathers.png", "beam.png", "ornament.png",
            "shield.png", "misc.png", "rift.png"
    };
    /** Source PNG sizes, for converting pixel rects to uvs. */
    private static final int[][] SIZE = {
            {2048, 2048}, {1024, 1024}, {1024, 1024}, {1024, 1024},
            {2048, 1024}, {2048, 2048}, {2048, 2048}
    };

    /**
     * The slot is not range-checked, so a value outside 0 to 6 throws
     * ArrayIndexOutOfBoundsException from the FILES lookup.
     */
    public static ResourceLocation texture(int slot) {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/ronova/" + FILES[slot]);
    }

    /** The ornament slot wraps uvs past 1.0 so it tiles instead of stretching. */
    public static boolean repeat(int slot) {
        // Every other slot returns false.
        return slot == ORNAMENT;
    }

    /**
     * A single-frame region, i.e. a 1x1 grid.
     */
    private static RonovaRegion r(int slot, int x, int y, int w, int h) {
        return grid(slot, x, y, w, h, 1, 1);
    }

    private static RonovaRegion grid(int slot, int x, int y, int w, int h, int cols, int rows) {
        // Dividing by the sheet's own size handles the non-square shield sheet. GLOW on the 1024
        // beam sheet becomes u 0.5/1024 to 127.5/1024 and v 896.5/1024 to 1023.5/1024.
        float sw = SIZE[slot][0], sh = SIZE[slot][1];
        return new RonovaRegion(slot,
                (x + 0.5f) / sw, (y + 0.5f) / sh,
                (x + w - 0.5f) / sw, (y + h - 0.5f) / sh,  // half-texel inset on every edge
                cols, rows);
    }

    // --- eyes.png (2048^2) ---
    public static final RonovaRegion EYE_BASE = r(0, 0, 0, 1024, 512);
    public static final RonovaRegion EYE_LID_UPPER = r(0, 0, 512, 1024, 256);
    public static final RonovaRegion EYE_LID_LOWER = r(0, 0, 768, 1024, 256);
    public static final RonovaRegion IRIS = r(0, 1024, 0, 512, 512);
    public static final RonovaRegion PUPIL = r(0, 1536, 0, 512, 512);
    public static final RonovaRegion EYE_GLOW = r(0, 1024, 512, 512, 512);
    public static final RonovaRegion EYE_ORNAMENT = r(0, 1536, 512, 512, 512);
    /**
     * A 4x2 grid over 1024x512 gives eight frames of 256x256.
     */
    public static final RonovaRegion WATCHERS = grid(0, 0, 1024, 1024, 512, 4, 2);
    public static final RonovaRegion TENDRIL = r(0, 1024, 1024, 1024, 256);
    public static final RonovaRegion VORTEX = r(0, 0, 1536, 512, 512);
    public static final RonovaRegion RIFT_CRACK = r(0, 512, 1536, 512, 512);
    public static final RonovaRegion SKY_EYE = r(0, 1024, 1280, 1024, 768);

    // --- feathers.png (1024^2) ---
    public static final RonovaRegion CROW = grid(1, 0, 0, 1024, 512, 4, 2);
    /**
     * Three frames, each 256x512.
     */
    public static final RonovaRegion FEATHERS_SET = grid(1, 0, 512, 768, 512, 3, 1);
    /**
     * A tall 256x512 cell. ReaperFx draws it with v running along the feather, starting at 1 -
     * reveal as the feather grows.
     */
    public static final RonovaRegion EYE_FEATHER = r(1, 768, 512, 256, 512);

    // --- beam.png (1024^2) ---
    public static final RonovaRegion BEAM_CORE = r(2, 0, 0, 1024, 128);
    public static final RonovaRegion BEAM_HAZE = r(2, 0, 128, 1024, 128);
    public static final RonovaRegion BEAM_STREAK = r(2, 0, 256, 1024, 64);
    public static final RonovaRegion BEAM_SPIRAL = r(2, 0, 320, 1024, 64);
    /**
     * Eight frames of 256x256.
     */
    public static final RonovaRegion FLAME = grid(2, 0, 384, 1024, 512, 4, 2);
    /**
     * The 128x128 cells in the bottom row are used as billboard glows and sparks.
     */
    public static final RonovaRegion GLOW = r(2, 0, 896, 128, 128);
    public static final RonovaRegion STAR = r(2, 128, 896, 128, 128);
    public static final RonovaRegion RING = r(2, 256, 896, 128, 128);
    public static final RonovaRegion BURST = r(2, 384, 896, 128, 128);
    public static final RonovaRegion SPARK = r(2, 512, 896, 128, 128);
    public static final RonovaRegion CROWN = r(2, 640, 896, 384, 128);

    // --- ornament.png (1024^2): tileable pattern ---
    public static final RonovaRegion ORNAMENT_TILE = r(3, 0, 0, 1024, 1024);

    // --- shield.png (2048x1024) ---
    public static final RonovaRegion MANDALA = r(4, 0, 0, 1024, 1024);
    /**
     * The shield sheet is 2048 wide but 1024 tall, so VEIL's u spans 1024.5/2048 to 2047.5/2048
     * while v spans 0.5/1024 to 511.5/1024.
     */
    public static final RonovaRegion VEIL = r(4, 1024, 0, 1024, 512);
    public static final RonovaRegion BUBBLE = r(4, 1024, 512, 512, 512);
    public static final RonovaRegion CRACK = r(4, 1536, 512, 512, 512);

    // --- misc.png (2048^2) ---
    public static final RonovaRegion SOFT = r(5, 0, 0, 256, 256);
    public static final RonovaRegion HALO = r(5, 256, 0, 256, 256);
    public static final RonovaRegion SHOCK = r(5, 512, 0, 256, 256);
    public static final RonovaRegion SPARKLE = r(5, 768, 0, 256, 256);
    public static final RonovaRegion EMBER = r(5, 1024, 0, 256, 256);
    public static final RonovaRegion FLARE = r(5, 1280, 0, 256, 256);
    public static final RonovaRegion PETAL = r(5, 1536, 0, 256, 256);
    public static final RonovaRegion DROP = r(5, 1792, 0, 256, 256);
    public static final RonovaRegion RUNE_CIRCLE = r(5, 0, 256, 512, 512);
    public static final RonovaRegion SIGIL = r(5, 512, 256, 512, 512);
    public static final RonovaRegion WAVE_RAYS = r(5, 1024, 256, 1024, 512);
    /**
     * Four 256x256 smoke frames in a single row.
     */
    public static final RonovaRegion SMOKE = grid(5, 0, 768, 1024, 256, 4, 1);
    public static final RonovaRegion CHAIN_LINK = r(5, 1024, 768, 256, 256);
    public static final RonovaRegion CHAIN = r(5, 1280, 768, 768, 128);
    public static final RonovaRegion SHACKLE = r(5, 1280, 896, 256, 128);
    public static final RonovaRegion ASH_CRACK = grid(5, 0, 1024, 1024, 512, 4, 2);
    public static final RonovaRegion MIST = r(5, 1024, 1024, 1024, 512);
    public static final RonovaRegion GATE_ARCH = r(5, 0, 1536, 512, 512);
    public static final RonovaRegion GATE_DOOR = r(5, 512, 1536, 256, 512);
    public static final RonovaRegion STAIR = r(5, 768, 1536, 256, 256);
    public static final RonovaRegion PORTAL = r(5, 768, 1792, 256, 256);
    /**
     * Four frames of 128x128.
     */
    public static final RonovaRegion SHARDS = grid(5, 1024, 1536, 512, 128, 4, 1);
    public static final RonovaRegion BOLT = r(5, 1024, 1664, 1024, 128);
    public static final RonovaRegion SILHOUETTE = grid(5, 1536, 1536, 512, 128, 4, 1);
    public static final RonovaRegion SKULL = r(5, 1024, 1792, 256, 256);
    public static final RonovaRegion SCYTHE_ARC = r(5, 1280, 1792, 768, 256);

    // --- rift.png (2048^2) ---
    public static final RonovaRegion BRAND = r(6, 0, 0, 1024, 512);
    public static final RonovaRegion BRAND_LIGHT = r(6, 0, 512, 1024, 512);
    public static final RonovaRegion WAVE_BURST = r(6, 0, 1024, 1024, 512);
    /**
     * A 4x4 grid over 1024x1024 gives sixteen frames of 256x256.
     */
    public static final RonovaRegion RIFT_FIRE = grid(6, 1024, 0, 1024, 1024, 4, 4);
    public static final RonovaRegion BLOOD = grid(6, 1024, 1024, 1024, 512, 4, 2);
    public static final RonovaRegion EYE_SHARDS = grid(6, 0, 1536, 1024, 512, 4, 2);
    public static final RonovaRegion SOUL_WISP = r(6, 1024, 1536, 1024, 256);
    public static final RonovaRegion SPEED_LINES = r(6, 1024, 1792, 1024, 256);

    /**
     * Holds only static tables and is never instantiated.
     */
    private RonovaAtlas() {
    }
}
