/*
 * Keeps client-side ice effects in two static lists and draws them: at most one large cathedral,
 * plus up to eighteen short-lived spikes. spawnCathedral merges a new request into a nearby
 * cathedral or replaces the existing one, and spawnSpike appends a spike and drops the oldest past
 * the cap. tick ages both lists and removes expired entries, and render then draws the survivors
 * in three batches (quads, triangles, lines) between beginIce and endIce. Each shape is sized from
 * the entry's radius, oriented by the horizontal direction from caster to center, varied per piece
 * by hash calls keyed on the entry's seed, and faded by age-based envelopes.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Static holder with a private constructor: all state lives in the two lists below, so spawn, tick
 * and render work on the same entries with no instance to pass around.
 */
public final class ElfariaFruzelCardeneiaVfxClient {
    /**
     * Holds at most one entry after spawnCathedral returns, because that method trims the list to
     * size one. tick and render iterate it, and tick removes entries in place.
     */
    private static final List<Cathedral> CATHEDRALS = new ArrayList<>();
    /**
     * New spikes are appended at the end and trimmed from index 0, so the list stays in spawn
     * order and the oldest spike is dropped first once there are more than 18.
     */
    private static final List<Spike> SPIKES = new ArrayList<>();
    /**
     * Base colours are packed once through rgba. Draw calls pass them through scaleAlpha with a
     * fade factor, so the fourth value here is the strongest alpha a piece can reach.
     */
    private static final int ICE = ElfariaVfxVertexHelper.rgba(72, 198, 246, 124);
    private static final int ICE_WALL = ElfariaVfxVertexHelper.rgba(92, 216, 255, 142);
    private static final int ICE_SOFT = ElfariaVfxVertexHelper.rgba(138, 236, 255, 116);
    private static final int BRIGHT = ElfariaVfxVertexHelper.rgba(240, 255, 255, 226);
    private static final int STAR = ElfariaVfxVertexHelper.rgba(255, 255, 255, 246);
    private static final int DEEP = ElfariaVfxVertexHelper.rgba(30, 120, 212, 96);
    private static final int DARK = ElfariaVfxVertexHelper.rgba(12, 64, 154, 78);
    private static final int LINE = ElfariaVfxVertexHelper.rgba(232, 254, 255, 230);
    private static final int RUNE = ElfariaVfxVertexHelper.rgba(198, 246, 255, 210);
    private static final int AURA = ElfariaVfxVertexHelper.rgba(112, 228, 255, 150);
    private static final int MIST = ElfariaVfxVertexHelper.rgba(204, 252, 255, 90);
    private static final int CORE = ElfariaVfxVertexHelper.rgba(255, 255, 255, 255);
    private static final int EDGE = ElfariaVfxVertexHelper.rgba(156, 244, 255, 190);
    private static final int SHADOW = ElfariaVfxVertexHelper.rgba(16, 86, 190, 74);
    private static final int VEIN = ElfariaVfxVertexHelper.rgba(206, 252, 255, 198);
    private static final int GLASS = ElfariaVfxVertexHelper.rgba(104, 220, 255, 134);
    private static final int HALO = ElfariaVfxVertexHelper.rgba(232, 255, 255, 184);
    private static final int BLIZZARD = ElfariaVfxVertexHelper.rgba(228, 254, 255, 156);
    private static final int CROWN = ElfariaVfxVertexHelper.rgba(255, 255, 255, 232);
    private static final int DEEP_LINE = ElfariaVfxVertexHelper.rgba(52, 154, 232, 152);
    private static final int PALE_BLUE = ElfariaVfxVertexHelper.rgba(174, 246, 255, 180);
    private static final int WHITE_BLUE = ElfariaVfxVertexHelper.rgba(244, 255, 255, 236);

    /**
     * Private so the class cannot be instantiated; callers use only the static methods.
     */
    private ElfariaFruzelCardeneiaVfxClient() {
    }

    /**
     * Enlarges radius and life before storing them, so callers pass the gameplay size and the
     * effect is drawn somewhat larger and longer. If an existing cathedral lies close enough, that
     * cathedral absorbs the request through refresh and no new entry is created.
     */
    public static void spawnCathedral(Vec3 center, Vec3 caster, float radius, int life, long seed, boolean main) {
        // The larger of a percentage boost and a fixed boost wins. For a main cast with radius 4:
        // max(5.12, 6.6) = 6.6. With radius 10: max(12.8, 12.6) = 12.8. So small casts get the
        // flat +2.6 and large ones the ×1.28. Non-main casts use ×1.14 or +1.4.
        float boostedRadius = main ? Math.max(radius * 1.28F, radius + 2.6F) : Math.max(radius * 1.14F, radius + 1.4F);
        // Sets a floor of 150 ticks (main) or 118 ticks, otherwise life plus 42 or 24. For
        // example, main with life 100 gives max(150, 142) = 150, and main with life 120 gives
        // max(150, 162) = 162.
        int boostedLife = Math.max(main ? 150 : 118, life + (main ? 42 : 24));
        for (Cathedral cathedral : CATHEDRALS) {
            // The merge threshold is a squared distance of at least 24 (about 4.9 blocks), growing
            // with the boosted radius. With boosted radius 6.6: 6.6² × 0.5 = 21.78, so the floor
            // of 24 applies. With radius 12.8 the threshold is 81.92, about 9 blocks.
            if (cathedral.center.distanceToSqr(center) <= Math.max(24.0, boostedRadius * boostedRadius * 0.5)) {
                // Returns right after the first match, so at most one cathedral is refreshed per
                // call.
                cathedral.refresh(center, caster, boostedRadius, boostedLife, seed, main);
                return;
            }
        }
        // No nearby cathedral was found, so a fresh one starts at age 0.
        CATHEDRALS.add(new Cathedral(center, caster, boostedRadius, boostedLife, seed, main));
        // Trims from the front, which leaves only the cathedral just added. Any earlier cathedral
        // that was too far away to merge is discarded rather than drawn alongside.
        while (CATHEDRALS.size() > 1) {
            CATHEDRALS.remove(0);
        }
    }

    /**
     * Each spike gets a fixed life of 32 ticks and a radius of 0.95 × the requested radius, never
     * below 1.2. A radius of 1 gives 1.2, and a radius of 4 gives 3.8.
     */
    public static void spawnSpike(Vec3 center, float radius, long seed) {
        SPIKES.add(new Spike(center, Math.max(1.2F, radius * 0.95F), 32, seed));
        // Caps the list at 18 by removing the oldest entries, which sit at index 0.
        while (SPIKES.size() > 18) {
            SPIKES.remove(0);
        }
    }

    /**
     * Call once per client tick: render interpolates between ticks with partialTicks and relies on
     * tick to stop entries before their fades run past the end.
     */
    public static void tick() {
        // The pre-increment ages the cathedral before the comparison, so an entry with expireAge
        // 150 is removed on the tick its age becomes 150 and is never drawn at that age. refresh
        // can raise expireAge, which postpones this removal.
        CATHEDRALS.removeIf(cathedral -> ++cathedral.age >= cathedral.expireAge);
        // Same rule for spikes. Since the life is 32, a spike is rendered at integer ages 0
        // through 31 and removed on the 32nd tick.
        SPIKES.removeIf(spike -> ++spike.age >= spike.life);
    }

    /**
     * Draws all live effects for one frame. Positions are made camera-relative through rel and
     * then transformed by the pose matrix, so the pose stack must be in the camera-space state the
     * caller uses for world rendering.
     */
    public static void render(PoseStack poseStack, float partialTicks) {
        // The early return also skips beginIce and endIce, so nothing is set up or torn down on
        // frames with no effects.
        if (CATHEDRALS.isEmpty() && SPIKES.isEmpty()) {
            return;
        }
        // beginIce is paired with the endIce at the end of this method. Any new early return
        // between them would leave that pairing unbalanced.
        ElfariaVfxVertexHelper.beginIce();
        Vec3 cam = ElfariaVfxVertexHelper.camera();
        // One matrix is shared by all three batches; it is read once from the top of the pose
        // stack.
        Matrix4f matrix = poseStack.last().pose();
        // Quad batch: ground sheets, walls, roofs, halos and windows for cathedrals, and the
        // ground discs for spikes. It is finished before the triangle buffer is begun, so the
        // batches are built one after another.
        BufferBuilder quads = ElfariaVfxVertexHelper.beginQuads();
        for (Cathedral cathedral : CATHEDRALS) {
            renderCathedralSheets(quads, matrix, cam, cathedral, partialTicks);
            renderCathedralHaloSheets(quads, matrix, cam, cathedral, partialTicks);
            renderCathedralWindows(quads, matrix, cam, cathedral, partialTicks);
        }
        for (Spike spike : SPIKES) {
            renderSpikeSheet(quads, matrix, cam, spike, partialTicks);
        }
        ElfariaVfxVertexHelper.finish(quads);

        // Triangle batch: every prism (towers, spires, outer spikes and spike clusters) goes here,
        // because prism writes into this buffer.
        BufferBuilder tris = ElfariaVfxVertexHelper.beginTriangles();
        for (Cathedral cathedral : CATHEDRALS) {
            renderCathedralSpikes(tris, matrix, cam, cathedral, partialTicks);
        }
        for (Spike spike : SPIKES) {
            renderSpikePrisms(tris, matrix, cam, spike, partialTicks);
        }
        ElfariaVfxVertexHelper.finish(tris);

        // Line batch drawn last: ridges, arches, rose windows, disc outlines and spike rings.
        BufferBuilder lines = ElfariaVfxVertexHelper.beginLines();
        for (Cathedral cathedral : CATHEDRALS) {
            renderCathedralLines(lines, matrix, cam, cathedral, partialTicks);
        }
        for (Spike spike : SPIKES) {
            renderSpikeLines(lines, matrix, cam, spike, partialTicks);
        }
        ElfariaVfxVertexHelper.finish(lines);
        // Closes the state opened by beginIce once all three batches are finished.
        ElfariaVfxVertexHelper.endIce();
    }

    /**
     * Overall fade for a cathedral: a smoothed ramp-in over the first 22 ticks multiplied by a
     * smoothed ramp-out over the last 30 ticks. For expireAge 150, age 11 gives a birth input of
     * 0.5, and age 130 gives a fade input of 20 / 30 ≈ 0.67. Between ticks 22 and 120 both inputs
     * are clamped to 1.
     */
    private static double live(Cathedral c, float partialTicks) {
        double age = c.age + partialTicks;
        double birth = ElfariaVfxVertexHelper.smooth(Math.min(1.0, age / 22.0));
        // remain measures the distance to expireAge. Because refresh can raise expireAge, a
        // refreshed cathedral climbs back out of its fade-out.
        double remain = c.expireAge - c.age - partialTicks;
        double fade = ElfariaVfxVertexHelper.smooth(Math.min(1.0, remain / 30.0));
        return birth * fade;
    }

    /**
     * Growth factor only: reaches its full input at 24 ticks and has no fade-out term. The frozen
     * spears use it to raise their height.
     */
    private static double birth(Cathedral c, float partialTicks) {
        return ElfariaVfxVertexHelper.smooth(Math.min(1.0, (c.age + partialTicks) / 24.0));
    }

    /**
     * Late-life envelope: t is the fraction of expireAge elapsed, and the ramp starts at 72% and
     * completes at 100%. With expireAge 150 it starts at age 108, and at age 129 the input is
     * (0.86 − 0.72) / 0.28 = 0.5.
     */
    private static double finale(Cathedral c, float partialTicks) {
        // Dividing by at least 1 keeps t finite even if expireAge were 0.
        double t = (c.age + partialTicks) / Math.max(1.0, c.expireAge);
        return ElfariaVfxVertexHelper.smooth(Math.max(0.0, Math.min(1.0, (t - 0.72) / 0.28)));
    }

    /**
     * Oscillates between 0.55 and 1.0, because |sin| lies in [0, 1]. speed is in radians per tick,
     * and salt shifts the phase so pieces sharing a speed blink out of step.
     */
    private static double pulse(Cathedral c, float partialTicks, double speed, double salt) {
        return 0.55 + 0.45 * Math.abs(Math.sin((c.age + partialTicks) * speed + salt));
    }

    /**
     * Builds the cathedral's frame. Forward is the horizontal direction from caster to center, and
     * right is forward rotated a quarter turn about the vertical. center is converted to
     * camera-relative coordinates, so every shape built from this basis is already in render
     * space.
     */
    private static Basis basis(Cathedral cathedral, Vec3 cam) {
        Vec3 forward = cathedral.center.subtract(cathedral.caster);
        // Dropping the Y component keeps the nave level even when the caster stands higher or
        // lower than the center.
        forward = new Vec3(forward.x, 0.0, forward.z);
        // If the caster is directly above or below the center, or at the same spot, the direction
        // is too short to normalize meaningfully, so the code falls back to +Z.
        if (forward.lengthSqr() < 0.001) {
            forward = new Vec3(0.0, 0.0, 1.0);
        }
        forward = forward.normalize();
        // (z, 0, −x) is perpendicular to the horizontal forward. For forward (0, 0, 1) it gives
        // right (1, 0, 0).
        Vec3 right = new Vec3(forward.z, 0.0, -forward.x).normalize();
        return new Basis(ElfariaVfxVertexHelper.rel(cathedral.center, cam), forward, right);
    }

    /**
     * Draws the nave's translucent body into the quad buffer: a layered floor, two side walls with
     * veils, two roof slopes with extra inner layers, two gable end walls, buttress rows, apse
     * discs, floating nave discs, and then the mist, lattice and glass helpers.
     */
    private static void renderCathedralSheets(BufferBuilder buffer,
                                              Matrix4f matrix,
                                              Vec3 cam,
                                              Cathedral cathedral,
                                              float partialTicks) {
        double live = live(cathedral, partialTicks);
        // Skips all geometry when the fade is nearly zero, avoiding work on invisible pieces at
        // the very start and end of life.
        if (live <= 0.002) {
            return;
        }
        Basis b = basis(cathedral, cam);
        // These proportions are half-extents: walls are placed at ±width and end walls at ±length.
        // The same multipliers are repeated in the windows, spikes and lines methods, so changing
        // one here without the others would misalign the layers.
        double r = cathedral.radius;
        double length = r * 3.24;
        double width = r * 1.36;
        double wall = r * 1.88;
        double roof = r * 3.06;
        // birth is computed here but not read further in this method.
        double birth = birth(cathedral, partialTicks);
        double finalPulse = finale(cathedral, partialTicks);
        // The floor breathes slightly: the factor lies between 1 + 0.55 × 0.075 ≈ 1.041 and 1.075.
        double surge = 1.0 + pulse(cathedral, partialTicks, 0.10, cathedral.seed * 0.001) * 0.075;

        // Base floor sheet, lifted 0.018 above the center so it does not sit exactly on the ground
        // plane.
        ElfariaAlbisIceSheetRenderer.albisRectSheet(buffer,
                matrix,
                b.center.add(0.0, 0.018, 0.0),
                b.forward,
                b.right,
                length * surge,
                width * surge,
                live * 0.92,
                cathedral.seed,
                0.0);
        // Three stacked floor layers, with f = 0, 0.5 and 1. Lifts are 0.03, 0.06 and 0.09, so
        // they do not overlap exactly. Each layer is longer and wider than the one below it and
        // grows a further 16% during the finale. Alpha drops slightly per layer, from 0.52 × live
        // to 0.475 × live.
        for (int layer = 0; layer < 3; layer++) {
            double f = layer / 2.0;
            double lift = 0.03 + layer * 0.03;
            double scale = 1.0 + f * 0.74 + finalPulse * 0.16;
            double alpha = live * (0.52 - f * 0.045);
            Vec3 center = b.center.add(0.0, lift, 0.0);
            ElfariaAlbisIceSheetRenderer.albisRectSheet(buffer,
                    matrix,
                    center,
                    b.forward,
                    b.right,
                    length * scale,
                    width * (1.12 + f * 0.50),
                    alpha,
                    cathedral.seed + 400L + layer,
                    0.014 + layer * 0.010);
        }

        // leftBase sits on the +right side and rightBase on the −right side, each at distance
        // width from the axis; both are at ground level.
        Vec3 leftBase = b.center.add(b.right.scale(width));
        Vec3 rightBase = b.center.add(b.right.scale(-width));
        // flip reverses the sheet's along-axis direction for the −right wall only. Each wall gets
        // its own seed offset, so their sheet variations differ.
        verticalWall(buffer, matrix, leftBase, b.forward, wall, length, live * 1.04, cathedral.seed + 10L, false);
        verticalWall(buffer, matrix, rightBase, b.forward, wall, length, live * 1.04, cathedral.seed + 20L, true);
        // Two veils per wall. Layer 0 starts at 0.18 × wall; layer 1 starts at 0.33 × wall, is a
        // further 0.16r from the axis, is a little shorter, and is brighter (0.42 versus 0.34 of
        // live).
        for (int layer = 0; layer < 2; layer++) {
            double inset = r * 0.16 * layer;
            double y = wall * (0.18 + layer * 0.15);
            verticalVeil(buffer, matrix, leftBase.add(b.right.scale(inset)).add(0.0, y, 0.0), b.forward, wall * (0.38 + layer * 0.08), length * (0.92 - layer * 0.035), live * (0.34 + layer * 0.08), cathedral.seed + 1000L + layer, false);
            verticalVeil(buffer, matrix, rightBase.add(b.right.scale(-inset)).add(0.0, y, 0.0), b.forward, wall * (0.38 + layer * 0.08), length * (0.92 - layer * 0.035), live * (0.34 + layer * 0.08), cathedral.seed + 1100L + layer, true);
        }

        // Both roof slopes share this ridge point, which is on the axis at roof height, so they
        // meet along the centerline.
        Vec3 ridge = b.center.add(0.0, roof, 0.0);
        roofSheet(buffer, matrix, leftBase.add(0.0, wall, 0.0), ridge, b.forward, length, live * 1.08, cathedral.seed + 30L);
        roofSheet(buffer, matrix, rightBase.add(0.0, wall, 0.0), ridge, b.forward, length, live * 1.08, cathedral.seed + 40L);
        // Extra roof layers. With i = 0 the offset is −2.5 × 0.045r = −0.1125r, and with i = 1 it
        // is −0.0675r. This lowers both the ridge and, more gently (×0.32), the eave, placing
        // faint slopes just under the main roof.
        for (int i = 0; i < 2; i++) {
            double off = (i - 2.5) * r * 0.045;
            Vec3 high = b.center.add(0.0, roof + off, 0.0);
            roofSheet(buffer, matrix, leftBase.add(0.0, wall + off * 0.32, 0.0), high, b.forward, length * (0.98 - i * 0.018), live * (0.30 + i * 0.035), cathedral.seed + 1800L + i);
            roofSheet(buffer, matrix, rightBase.add(0.0, wall + off * 0.32, 0.0), high, b.forward, length * (0.98 - i * 0.018), live * (0.30 + i * 0.035), cathedral.seed + 1900L + i);
        }

        // Gable ends at +length and −length along forward, closing the box formed by the side
        // walls.
        endWall(buffer, matrix, b.center.add(b.forward.scale(length)), b.right, wall, roof, width, live, cathedral.seed + 50L);
        endWall(buffer, matrix, b.center.add(b.forward.scale(-length)), b.right, wall, roof, width, live, cathedral.seed + 60L);

        // side is −1 then +1. For each side, nine buttresses are spread along the nave at i / 5 of
        // 0.92 × length, reaching ±0.736 × length. They stand 0.36r outside the wall line, with an
        // outer, smaller buttress another 0.34r beyond.
        for (int side = -1; side <= 1; side += 2) {
            for (int i = -4; i <= 4; i++) {
                double local = i / 5.0;
                Vec3 base = b.center.add(b.forward.scale(local * length * 0.92)).add(b.right.scale(side * (width + r * 0.36)));
                // The outward direction is right scaled by side, so both rows lean away from the
                // nave. Height grows toward the ends, from 1.02 × wall at the middle to 1.212 ×
                // wall at i = ±4. Half-width grows from 0.18r to 0.30r.
                buttress(buffer, matrix, base, b.right.scale(side), wall * (1.02 + Math.abs(local) * 0.24), r * (0.18 + 0.030 * Math.abs(i)), live);
                Vec3 outer = base.add(b.right.scale(side * r * 0.34));
                buttress(buffer, matrix, outer, b.right.scale(side), wall * (0.60 + Math.abs(local) * 0.12), r * 0.10, live * 0.66);
            }
        }
        // Apse discs float just past each end wall at 0.84 × wall height. The rear one is dimmer
        // (0.72 versus 0.82 of live).
        Vec3 apse = b.center.add(b.forward.scale(length + r * 0.52));
        ElfariaAlbisIceSheetRenderer.albisDisc(buffer, matrix, apse.add(0.0, wall * 0.84, 0.0), r * 0.88, live * 0.82, cathedral.seed + 70L, 0.0);
        Vec3 rearApse = b.center.add(b.forward.scale(-length - r * 0.52));
        ElfariaAlbisIceSheetRenderer.albisDisc(buffer, matrix, rearApse.add(0.0, wall * 0.84, 0.0), r * 0.88, live * 0.72, cathedral.seed + 80L, 0.0);

        // Five discs along the nave at f = −1, −0.5, 0, 0.5 and 1 of 0.78 × length. Odd indices
        // are larger (radius 0.64r versus 0.52r), and each blinks with its own phase salt.
        for (int i = 0; i < 5; i++) {
            double f = (i - 2) / 2.0;
            Vec3 nave = b.center.add(b.forward.scale(f * length * 0.78)).add(0.0, wall * 0.62, 0.0);
            double blink = pulse(cathedral, partialTicks, 0.14, i + cathedral.seed * 0.01);
            ElfariaAlbisIceSheetRenderer.albisDisc(buffer, matrix, nave, r * (0.52 + 0.12 * (i & 1)), live * (0.26 + blink * 0.20), cathedral.seed + 900L + i, 0.0);
        }
        // These helpers receive the dimensions already computed here so they line up with the
        // walls, and they add into the same quad buffer.
        renderLongNaveMist(buffer, matrix, b, cathedral, partialTicks, live, length, width, wall, roof);
        renderGroundDiamondLattice(buffer, matrix, b, cathedral, partialTicks, live, length, width, r);
        renderFloatingGlassPanels(buffer, matrix, b, cathedral, partialTicks, live, length, width, wall, roof);
    }

    /**
     * Quad-buffer effect made of rotating horizontal bands and a stack of wide discs around the
     * nave's vertical axis, all fading with the cathedral's life.
     */
    private static void renderCathedralAuras(BufferBuilder buffer,
                                             Matrix4f matrix,
                                             Vec3 cam,
                                             Cathedral cathedral,
                                             float partialTicks) {
        double live = live(cathedral, partialTicks);
        if (live <= 0.002) {
            return;
        }
        Basis b = basis(cathedral, cam);
        double r = cathedral.radius;
        double t = cathedral.age + partialTicks;
        // Main cathedrals get 22% larger bands.
        double power = cathedral.main ? 1.22 : 1.0;
        // Eight thin bands at rising heights (0.12r to 0.50r). Each spins about the vertical at
        // its own rate of 0.010 + 0.003i radians per tick, starting from a hashed angle. side is
        // axis rotated a quarter turn, so each band lies flat.
        for (int i = 0; i < 8; i++) {
            double f = i / 7.0;
            double spin = t * (0.010 + i * 0.003) + ElfariaVfxVertexHelper.hash(cathedral.seed, 22000L + i) * Math.PI * 2.0;
            Vec3 axis = new Vec3(Math.cos(spin), 0.0, Math.sin(spin)).normalize();
            Vec3 side = new Vec3(-axis.z, 0.0, axis.x).normalize();
            Vec3 center = b.center.add(0.0, r * (0.12 + f * 0.38), 0.0);
            double alpha = live * (0.26 + 0.12 * Math.sin(t * 0.055 + i));
            ElfariaAlbisIceSheetRenderer.albisRectSheet(buffer,
                    matrix,
                    center,
                    axis,
                    side,
                    r * power * (2.10 + f * 0.84),
                    r * power * (0.10 + f * 0.14),
                    alpha,
                    cathedral.seed + 22100L + i,
                    0.060 + f * 0.028);
        }
        // Nine discs stacked from 0.18r up to 3.36r. They widen with height while their alpha
        // falls, from 0.34 × live at the bottom to 0.18 × live at the top.
        for (int i = 0; i < 9; i++) {
            double f = i / 8.0;
            Vec3 c = b.center.add(0.0, r * (0.18 + f * 3.18), 0.0);
            double scale = r * (1.88 + f * 0.98 + pulse(cathedral, partialTicks, 0.09, i) * 0.12);
            ElfariaAlbisIceSheetRenderer.albisDisc(buffer, matrix, c, scale, live * (0.18 + (1.0 - f) * 0.16), cathedral.seed + 23000L + i, 0.010 + f * 0.006);
        }
    }

    /**
     * Draws six pairs of thin, spinning bars near the roof. In each pair the two bars are
     * perpendicular, forming a turning cross.
     */
    private static void renderCathedralHaloSheets(BufferBuilder buffer,
                                                  Matrix4f matrix,
                                                  Vec3 cam,
                                                  Cathedral cathedral,
                                                  float partialTicks) {
        double live = live(cathedral, partialTicks);
        if (live <= 0.002) {
            return;
        }
        Basis b = basis(cathedral, cam);
        double r = cathedral.radius;
        double roof = r * 3.06;
        double t = cathedral.age + partialTicks;
        // Ring heights run from 0.56 to 0.88 of roof height. Higher rings spin faster (0.018 +
        // 0.006 × ring radians per tick), are longer (1.40r up to 2.78r), and are slightly
        // fainter.
        for (int ring = 0; ring < 6; ring++) {
            double f = ring / 5.0;
            double y = roof * (0.56 + f * 0.32);
            double spin = t * (0.018 + ring * 0.006) + ElfariaVfxVertexHelper.hash(cathedral.seed, 24000L + ring) * Math.PI * 2.0;
            // The axis turns within the forward/right plane, and side is vertical, so each bar is
            // an upright strip whose long direction sweeps around horizontally.
            Vec3 axis = b.forward.scale(Math.cos(spin)).add(b.right.scale(Math.sin(spin))).normalize();
            Vec3 side = new Vec3(0.0, 1.0, 0.0);
            Vec3 center = b.center.add(0.0, y, 0.0);
            double longRadius = r * (1.40 + f * 1.38);
            double thinRadius = r * (0.045 + f * 0.028);
            ElfariaAlbisIceSheetRenderer.albisRectSheet(buffer, matrix, center, axis, side, longRadius, thinRadius, live * (0.54 - f * 0.045), cathedral.seed + 24100L + ring, 0.0);
            // (right·cos − forward·sin) has a dot product of zero with (forward·cos + right·sin),
            // so this second bar stays at a right angle to the first as both spin.
            ElfariaAlbisIceSheetRenderer.albisRectSheet(buffer, matrix, center, b.right.scale(Math.cos(spin)).add(b.forward.scale(-Math.sin(spin))).normalize(), side, longRadius * 0.82, thinRadius * 0.82, live * (0.36 - f * 0.030), cathedral.seed + 24200L + ring, 0.0);
        }
    }

    /**
     * Window panes along both side walls and rose glows at both ends, drawn into the quad buffer.
     */
    private static void renderCathedralWindows(BufferBuilder buffer,
                                               Matrix4f matrix,
                                               Vec3 cam,
                                               Cathedral cathedral,
                                               float partialTicks) {
        double live = live(cathedral, partialTicks);
        if (live <= 0.002) {
            return;
        }
        Basis b = basis(cathedral, cam);
        double r = cathedral.radius;
        double length = r * 3.24;
        double width = r * 1.36;
        double wall = r * 1.88;
        // Thirteen windows per side at f = i / 6 of 0.82 × length, set 0.035r outside the wall
        // line so they are not coplanar with the wall sheet. Each has a pane at 0.60 × wall and a
        // disc 0.62r above it.
        for (int sideSign = -1; sideSign <= 1; sideSign += 2) {
            for (int i = -6; i <= 6; i++) {
                double f = i / 6.0;
                Vec3 base = b.center.add(b.forward.scale(f * length * 0.82)).add(b.right.scale(sideSign * (width + r * 0.035))).add(0.0, wall * 0.60, 0.0);
                // The blink phase mixes index, side and seed, so opposite windows and neighbours
                // flicker out of step. The pane width grows with the blink.
                double blink = pulse(cathedral, partialTicks, 0.19, i * 0.7 + sideSign + cathedral.seed * 0.001);
                ElfariaAlbisIceSheetRenderer.albisRectSheet(buffer, matrix, base, new Vec3(0.0, 1.0, 0.0), b.forward, r * (0.56 + blink * 0.10), r * 0.22, live * (0.48 + blink * 0.24), cathedral.seed + 25000L + i * 10L + sideSign, 0.0);
                Vec3 upper = base.add(0.0, r * 0.62, 0.0);
                ElfariaAlbisIceSheetRenderer.albisDisc(buffer, matrix, upper, r * (0.20 + blink * 0.04), live * (0.32 + blink * 0.24), cathedral.seed + 25100L + i * 10L + sideSign, 0.0);
            }
        }
        // At each end face, just beyond ±length (×1.012), five discs are stacked slightly upward
        // (0.025r apart) and widen per layer. Their alpha is scaled directly by blink, so they dim
        // toward 0.55 of their peak.
        for (int end = -1; end <= 1; end += 2) {
            Vec3 face = b.center.add(b.forward.scale(end * length * 1.012)).add(0.0, wall * 0.90, 0.0);
            for (int layer = 0; layer < 5; layer++) {
                double scale = r * (0.54 + layer * 0.16);
                double blink = pulse(cathedral, partialTicks, 0.16, layer + end * 4.0);
                ElfariaAlbisIceSheetRenderer.albisDisc(buffer, matrix, face.add(0.0, layer * r * 0.025, 0.0), scale, live * blink * (0.34 - layer * 0.03), cathedral.seed + 25200L + layer + end * 17L, 0.0);
            }
        }
    }

    /**
     * Scatters billboard diamonds through the nave volume. Position, size and brightness come from
     * three hash values per mote, and two slow sine terms make the motes swirl and bob.
     */
    private static void renderCathedralSparkles(BufferBuilder buffer,
                                                Matrix4f matrix,
                                                Vec3 cam,
                                                Cathedral cathedral,
                                                float partialTicks) {
        double live = live(cathedral, partialTicks);
        if (live <= 0.002) {
            return;
        }
        Basis b = basis(cathedral, cam);
        double r = cathedral.radius;
        double length = r * 3.24;
        double width = r * 1.80;
        double roof = r * 3.38;
        // Main cathedrals get 340 motes, others 240.
        int count = cathedral.main ? 340 : 240;
        for (int i = 0; i < count; i++) {
            double h = ElfariaVfxVertexHelper.hash(cathedral.seed, 26000L + i);
            double f = ElfariaVfxVertexHelper.hash(cathedral.seed, 26100L + i);
            double k = ElfariaVfxVertexHelper.hash(cathedral.seed, 26200L + i);
            // The hash values are centered by subtracting 0.5 and scaled to the full width and
            // length. swirl shifts each mote along forward and, at 40% strength, against right.
            double sideOff = (h - 0.5) * width * 2.0;
            double forwardOff = (f - 0.5) * length * 2.0;
            double swirl = Math.sin((cathedral.age + partialTicks) * 0.046 + h * 16.0) * r * 0.18;
            double y = 0.26 + k * roof * 1.26 + Math.sin((cathedral.age + partialTicks) * 0.06 + i) * r * 0.05;
            Vec3 mote = b.center.add(b.forward.scale(forwardOff + swirl))
                    .add(b.right.scale(sideOff - swirl * 0.40))
                    .add(0.0, y, 0.0);
            // Per-mote flicker between 0.18 and 1.0, at a rate and phase that depend on the mote's
            // hash values.
            double blink = 0.18 + 0.82 * Math.abs(Math.sin((cathedral.age + partialTicks) * (0.18 + h * 0.05) + k * 24.0));
            double size = r * (0.010 + f * 0.040);
            // (i & 9) == 0 when bits 0 and 3 are clear (i = 0, 2, 4, 6, 16, ...), giving STAR.
            // Otherwise (i & 3) == 0 (i = 8, 12, 24, ...) gives WHITE_BLUE, and the rest use
            // BRIGHT.
            int color = (i & 9) == 0 ? STAR : ((i & 3) == 0 ? WHITE_BLUE : BRIGHT);
            ElfariaVfxVertexHelper.billboardDiamond(buffer, matrix, mote, size, ElfariaVfxVertexHelper.scaleAlpha(color, live * blink * (0.50 + k * 0.52)));
        }
    }

    /**
     * Falling snow-like diamonds over a box slightly larger than the nave. Each flake descends on
     * its own cycle and circles gently as it falls.
     */
    private static void renderCathedralBlizzard(BufferBuilder buffer,
                                                Matrix4f matrix,
                                                Vec3 cam,
                                                Cathedral cathedral,
                                                float partialTicks) {
        double live = live(cathedral, partialTicks);
        if (live <= 0.002) {
            return;
        }
        Basis b = basis(cathedral, cam);
        double r = cathedral.radius;
        double length = r * 3.70;
        double width = r * 2.10;
        double roof = r * 3.70;
        int count = cathedral.main ? 220 : 150;
        double time = cathedral.age + partialTicks;
        for (int i = 0; i < count; i++) {
            double h = ElfariaVfxVertexHelper.hash(cathedral.seed, 27000L + i);
            double f = ElfariaVfxVertexHelper.hash(cathedral.seed, 27100L + i);
            double k = ElfariaVfxVertexHelper.hash(cathedral.seed, 27200L + i);
            // localTime advances at a per-flake rate of 0.010 to 0.028 per tick, offset by h, and
            // wraps with % 1.0. y then falls from 1.05 × roof + 0.16r toward 0.05 × roof + 0.16r
            // before jumping back to the top.
            double localTime = (time * (0.010 + k * 0.018) + h) % 1.0;
            double y = roof * (1.05 - localTime) + r * 0.16;
            double spin = h * Math.PI * 2.0 + time * (0.028 + k * 0.020);
            double sideOff = (f - 0.5) * width * 2.0 + Math.cos(spin) * r * 0.22;
            double forwardOff = (h - 0.5) * length * 2.0 + Math.sin(spin) * r * 0.22;
            Vec3 mote = b.center.add(b.forward.scale(forwardOff)).add(b.right.scale(sideOff)).add(0.0, y, 0.0);
            double size = r * (0.008 + k * 0.024);
            // The alpha peaks mid-fall at 0.82 × live and sits at 0.28 × live at the top and
            // bottom.
            double alpha = live * (0.28 + 0.54 * Math.sin(localTime * Math.PI));
            ElfariaVfxVertexHelper.billboardDiamond(buffer, matrix, mote, size, ElfariaVfxVertexHelper.scaleAlpha(BLIZZARD, alpha));
        }
    }

    /**
     * One side wall: an upright sheet whose vertical half-extent is half the height, centered at
     * mid-height so it spans from base up to base + height. Opacity is 0.86 of the value passed
     * in.
     */
    private static void verticalWall(BufferBuilder buffer,
                                     Matrix4f matrix,
                                     Vec3 base,
                                     Vec3 forward,
                                     double height,
                                     double halfLength,
                                     double live,
                                     long seed,
                                     boolean flip) {
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        // flip negates the along-wall axis, giving the two walls mirrored sheet orientation.
        Vec3 side = forward;
        Vec3 center = base.add(0.0, height * 0.5, 0.0);
        ElfariaAlbisIceSheetRenderer.albisRectSheet(buffer,
                matrix,
                center,
                up,
                side.scale(flip ? -1.0 : 1.0),
                height * 0.5,
                halfLength,
                live * 0.86,
                seed,
                0.0);
    }

    /**
     * Same layout as verticalWall, but alpha is passed through unchanged and the sheet's last
     * parameter is 0.018 instead of 0.
     */
    private static void verticalVeil(BufferBuilder buffer,
                                     Matrix4f matrix,
                                     Vec3 base,
                                     Vec3 forward,
                                     double height,
                                     double halfLength,
                                     double live,
                                     long seed,
                                     boolean flip) {
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        Vec3 side = forward.scale(flip ? -1.0 : 1.0);
        Vec3 center = base.add(0.0, height * 0.5, 0.0);
        ElfariaAlbisIceSheetRenderer.albisRectSheet(buffer,
                matrix,
                center,
                up,
                side,
                height * 0.5,
                halfLength,
                live,
                seed,
                0.018);
    }

    /**
     * A flat sheet spanning from eave to ridge, oriented along the slope, with halfLength along
     * forward. The slope's full length is passed in the half-width slot.
     */
    private static void roofSheet(BufferBuilder buffer,
                                  Matrix4f matrix,
                                  Vec3 eave,
                                  Vec3 ridgeCenter,
                                  Vec3 forward,
                                  double halfLength,
                                  double live,
                                  long seed) {
        // slope points up from the eave to the ridge, and its length becomes the sheet's extent
        // across the roof.
        Vec3 slope = ridgeCenter.subtract(eave);
        double halfWidth = slope.length();
        // When the eave and ridge coincide there is no slope direction to normalize, so the sheet
        // is skipped.
        if (halfWidth < 0.001) {
            return;
        }
        Vec3 axis = slope.normalize();
        // The midpoint of eave and ridge becomes the sheet center.
        Vec3 center = eave.add(ridgeCenter).scale(0.5);
        ElfariaAlbisIceSheetRenderer.albisRectSheet(buffer,
                matrix,
                center,
                axis,
                forward,
                halfWidth,
                halfLength,
                live,
                seed,
                0.0);
    }

    /**
     * Gable end: a rectangular lower wall from the ground to wall height, plus a two-piece pointed
     * cap from wall height up to roof height.
     */
    private static void endWall(BufferBuilder buffer,
                                Matrix4f matrix,
                                Vec3 base,
                                Vec3 right,
                                double wall,
                                double roof,
                                double width,
                                double live,
                                long seed) {
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        ElfariaAlbisIceSheetRenderer.albisRectSheet(buffer,
                matrix,
                base.add(0.0, wall * 0.5, 0.0),
                up,
                right,
                wall * 0.5,
                width,
                live * 0.78,
                seed,
                0.0);
        // l and r are the wall-top corners at ±width along right, and top is the apex. m0 and m1
        // are halfway from each corner to the apex, splitting the gable into a trapezoid and a
        // point.
        Vec3 top = base.add(0.0, roof, 0.0);
        Vec3 l = base.add(right.scale(width)).add(0.0, wall, 0.0);
        Vec3 r = base.add(right.scale(-width)).add(0.0, wall, 0.0);
        Vec3 m0 = l.lerp(top, 0.5);
        Vec3 m1 = r.lerp(top, 0.5);
        // Lower trapezoid, from the wall-top corners up to the two midpoints.
        ElfariaVfxVertexHelper.quad(buffer, matrix, l, r, m1, m0, ElfariaVfxVertexHelper.scaleAlpha(ICE_WALL, live * 0.88));
        // The upper piece is drawn as a quad whose last two corners are the apex and a point 0.012
        // above it, so it renders as a near-triangle through the quad helper.
        ElfariaVfxVertexHelper.quad(buffer, matrix, m0, m1, top, top.add(0.0, 0.012, 0.0), ElfariaVfxVertexHelper.scaleAlpha(ICE, live * 0.78));
    }

    /**
     * A sloping flying-buttress strip plus a short cap. outward is the lean direction, and width
     * is the half-width at the base.
     */
    private static void buttress(BufferBuilder buffer, Matrix4f matrix, Vec3 base, Vec3 outward, double height, double width, double live) {
        // side is the horizontal perpendicular of outward, giving the strip its width direction.
        Vec3 side = new Vec3(-outward.z, 0.0, outward.x).normalize();
        Vec3 lowA = base.add(side.scale(width));
        Vec3 lowB = base.add(side.scale(-width));
        // The top edge narrows to 55% of the base width and is pushed out 1.8 × width and up
        // height. For width 0.18r, that is 0.099r half-width and 0.324r out.
        Vec3 highA = base.add(side.scale(width * 0.55)).add(outward.scale(width * 1.80)).add(0.0, height, 0.0);
        Vec3 highB = base.add(side.scale(-width * 0.55)).add(outward.scale(width * 1.80)).add(0.0, height, 0.0);
        // The cap leans a further 0.44 × width outward and rises 0.9 × width.
        Vec3 capA = highA.add(outward.scale(width * 0.44)).add(0.0, width * 0.90, 0.0);
        Vec3 capB = highB.add(outward.scale(width * 0.44)).add(0.0, width * 0.90, 0.0);
        ElfariaVfxVertexHelper.quad(buffer, matrix, lowA, lowB, highB, highA, ElfariaVfxVertexHelper.scaleAlpha(DEEP, live * 0.76));
        ElfariaVfxVertexHelper.quad(buffer, matrix, highA, highB, capB, capA, ElfariaVfxVertexHelper.scaleAlpha(ICE_SOFT, live * 0.52));
    }

    /**
     * Drifting mist strips inside the nave: 38 thin horizontal sheets, each turned to a hashed
     * angle in the floor plane. They sway slowly along forward and slightly against right.
     */
    private static void renderLongNaveMist(BufferBuilder buffer,
                                           Matrix4f matrix,
                                           Basis b,
                                           Cathedral cathedral,
                                           float partialTicks,
                                           double live,
                                           double length,
                                           double width,
                                           double wall,
                                           double roof) {
        double r = cathedral.radius;
        double time = cathedral.age + partialTicks;
        // Each strip uses three hash values (salts 28000, 28100 and 28200 plus the index) for its
        // forward position, side position and height. The heights fall between 0.18 and 0.78 of
        // wall height when the third hash lies in 0..1.
        for (int i = 0; i < 38; i++) {
            double h = ElfariaVfxVertexHelper.hash(cathedral.seed, 28000L + i);
            double f = ElfariaVfxVertexHelper.hash(cathedral.seed, 28100L + i);
            double x = (h - 0.5) * length * 1.75;
            double side = (f - 0.5) * width * 1.30;
            double y = wall * (0.18 + 0.60 * ElfariaVfxVertexHelper.hash(cathedral.seed, 28200L + i));
            double drift = Math.sin(time * 0.032 + i * 0.8) * r * 0.12;
            Vec3 center = b.center.add(b.forward.scale(x + drift)).add(b.right.scale(side - drift * 0.40)).add(0.0, y, 0.0);
            // The axis lies in the horizontal plane at angle h × 2π, and cross is vertical, so
            // each strip is an upright band seen edge-on from some angles.
            Vec3 axis = b.forward.scale(Math.cos(h * Math.PI * 2.0)).add(b.right.scale(Math.sin(h * Math.PI * 2.0))).normalize();
            Vec3 cross = new Vec3(0.0, 1.0, 0.0);
            // Opacity runs from 0.12 + 0.18 × 0.55 ≈ 0.22 to 0.30 of live, since pulse lies in
            // [0.55, 1].
            double alpha = live * (0.12 + 0.18 * pulse(cathedral, partialTicks, 0.04, i));
            ElfariaAlbisIceSheetRenderer.albisRectSheet(buffer,
                    matrix,
                    center,
                    axis,
                    cross,
                    r * (0.62 + f * 1.20),
                    r * (0.08 + h * 0.18),
                    alpha,
                    cathedral.seed + 28300L + i,
                    0.040);
        }
    }

    /**
     * Draws a grid of thin floor strips. Thirteen strips run along the nave across its width, and
     * nineteen run across it along its length. Strips near the middle are brighter.
     */
    private static void renderGroundDiamondLattice(BufferBuilder buffer,
                                                   Matrix4f matrix,
                                                   Basis b,
                                                   Cathedral cathedral,
                                                   float partialTicks,
                                                   double live,
                                                   double length,
                                                   double width,
                                                   double r) {
        // lane / 6 spans −1 to 1, so the strips reach ±0.98 × width. Strips further out are lifted
        // slightly (0.082 to 0.094) so they do not sit on the floor layers.
        for (int lane = -6; lane <= 6; lane++) {
            double f = lane / 6.0;
            Vec3 center = b.center.add(b.right.scale(f * width * 0.98)).add(0.0, 0.082 + Math.abs(f) * 0.012, 0.0);
            // Alpha at the center lane is 0.44 × live and at the outer lanes 0.18 × live.
            double alpha = live * (0.18 + (1.0 - Math.abs(f)) * 0.26);
            ElfariaAlbisIceSheetRenderer.albisRectSheet(buffer, matrix, center, b.forward, b.right, length * 0.96, r * 0.018, alpha, cathedral.seed + 29000L + lane, 0.0);
        }
        // Cross strips start at 0.096, above the long strips' 0.082, so the two sets do not share
        // a plane where they intersect.
        for (int lane = -9; lane <= 9; lane++) {
            double f = lane / 9.0;
            Vec3 center = b.center.add(b.forward.scale(f * length * 0.92)).add(0.0, 0.096 + Math.abs(f) * 0.010, 0.0);
            double alpha = live * (0.16 + (1.0 - Math.abs(f)) * 0.24);
            ElfariaAlbisIceSheetRenderer.albisRectSheet(buffer, matrix, center, b.right, b.forward, width * 0.98, r * 0.014, alpha, cathedral.seed + 29100L + lane, 0.0);
        }
    }

    /**
     * Thirty-four upright glass panes hover just outside and around the walls, alternating sides
     * by index parity. They wobble sideways and blink with their own phases.
     */
    private static void renderFloatingGlassPanels(BufferBuilder buffer,
                                                  Matrix4f matrix,
                                                  Basis b,
                                                  Cathedral cathedral,
                                                  float partialTicks,
                                                  double live,
                                                  double length,
                                                  double width,
                                                  double wall,
                                                  double roof) {
        double r = cathedral.radius;
        double time = cathedral.age + partialTicks;
        for (int i = 0; i < 34; i++) {
            double h = ElfariaVfxVertexHelper.hash(cathedral.seed, 30000L + i);
            double f = ElfariaVfxVertexHelper.hash(cathedral.seed, 30100L + i);
            // Even indices go on the +right side and odd indices on the −right side. The axis is
            // flipped the same way so the panes mirror.
            int side = (i & 1) == 0 ? 1 : -1;
            double forwardOff = (h - 0.5) * length * 1.72;
            // Panes sit from 0.86 × width outward by up to a further 0.42 × width, scaled by the
            // hash value f.
            double sideOff = side * (width * (0.86 + f * 0.42));
            double y = wall * (0.28 + ElfariaVfxVertexHelper.hash(cathedral.seed, 30200L + i) * 0.80);
            double wobble = Math.sin(time * 0.045 + h * 18.0) * r * 0.04;
            Vec3 center = b.center.add(b.forward.scale(forwardOff)).add(b.right.scale(sideOff + wobble)).add(0.0, y, 0.0);
            Vec3 up = new Vec3(0.0, 1.0, 0.0);
            Vec3 axis = b.forward.scale(side);
            double alpha = live * (0.28 + pulse(cathedral, partialTicks, 0.11, i) * 0.34);
            ElfariaAlbisIceSheetRenderer.albisRectSheet(buffer, matrix, center, up, axis, r * (0.18 + f * 0.30), r * (0.08 + h * 0.22), alpha, cathedral.seed + 30300L + i, 0.0);
        }
    }

    /**
     * Triangle-buffer towers: eight corner and flank towers, each with a smaller spire on top, two
     * central spires above the roof, and a ring of ground spikes around the cathedral.
     */
    private static void renderCathedralSpikes(BufferBuilder buffer,
                                              Matrix4f matrix,
                                              Vec3 cam,
                                              Cathedral cathedral,
                                              float partialTicks) {
        double live = live(cathedral, partialTicks);
        if (live <= 0.002) {
            return;
        }
        Basis b = basis(cathedral, cam);
        double r = cathedral.radius;
        double length = r * 3.24;
        double width = r * 1.36;
        double wall = r * 1.88;
        double roof = r * 3.06;
        // The first four entries are the nave corners at ±length, ±width. The last four are flank
        // towers at ±0.56 × length, pushed 10% beyond the walls.
        Vec3[] towers = new Vec3[]{
                b.center.add(b.forward.scale(length)).add(b.right.scale(width)),
                b.center.add(b.forward.scale(length)).add(b.right.scale(-width)),
                b.center.add(b.forward.scale(-length)).add(b.right.scale(width)),
                b.center.add(b.forward.scale(-length)).add(b.right.scale(-width)),
                b.center.add(b.forward.scale(length * 0.56)).add(b.right.scale(width * 1.10)),
                b.center.add(b.forward.scale(length * 0.56)).add(b.right.scale(-width * 1.10)),
                b.center.add(b.forward.scale(-length * 0.56)).add(b.right.scale(width * 1.10)),
                b.center.add(b.forward.scale(-length * 0.56)).add(b.right.scale(-width * 1.10))
        };
        // Tower height is 0.82 to 1.28 × roof and radius 0.18r to 0.26r, both scaled by hashed
        // values. Sides alternate between 6 and 7 by index parity.
        for (int i = 0; i < towers.length; i++) {
            double height = roof * (0.82 + ElfariaVfxVertexHelper.hash(cathedral.seed, 31000L + i) * 0.46);
            double radius = r * (0.18 + ElfariaVfxVertexHelper.hash(cathedral.seed, 31100L + i) * 0.08);
            ElfariaAlbisIceSheetRenderer.prism(buffer, matrix, towers[i].add(0.0, wall * 0.26, 0.0), height, radius, 6 + (i & 1), live, cathedral.seed + 100L + i);
            // The spire starts at 0.88 × wall plus 0.54 of the tower's height. It is 34% as tall
            // and 42% as wide, with 5 sides.
            ElfariaAlbisIceSheetRenderer.prism(buffer, matrix, towers[i].add(0.0, wall * 0.88 + height * 0.54, 0.0), height * 0.34, radius * 0.42, 5, live * 0.78, cathedral.seed + 180L + i);
        }
        // Two spires stand on the nave axis: an 8-sided one starting at 0.84 × roof and a thinner
        // 9-sided one starting at 1.28 × roof.
        ElfariaAlbisIceSheetRenderer.prism(buffer, matrix, b.center.add(0.0, roof * 0.84, 0.0), r * 1.64, r * 0.24, 8, live, cathedral.seed + 140L);
        ElfariaAlbisIceSheetRenderer.prism(buffer, matrix, b.center.add(0.0, roof * 1.28, 0.0), r * 0.96, r * 0.13, 9, live * 0.84, cathedral.seed + 141L);
        // Main cathedrals get 48 ground spikes, others 32, spaced at equal angles.
        int outer = cathedral.main ? 48 : 32;
        for (int i = 0; i < outer; i++) {
            double a = i * Math.PI * 2.0 / outer;
            double noise = ElfariaVfxVertexHelper.hash(cathedral.seed, 32000L + i);
            // Each spike's radial distance is 1.40r plus up to 3.40r from the hash value. These
            // positions use world X/Z around the center, not the basis, so the ring does not turn
            // with forward. Sides cycle 5, 6, 7 through i % 3.
            double rr = r * (1.40 + noise * 3.40);
            Vec3 base = b.center.add(Math.cos(a) * rr, 0.04, Math.sin(a) * rr);
            double h = r * (0.50 + ElfariaVfxVertexHelper.hash(cathedral.seed, 32100L + i) * 2.20);
            double widthSpike = r * (0.045 + ElfariaVfxVertexHelper.hash(cathedral.seed, 32200L + i) * 0.055);
            ElfariaAlbisIceSheetRenderer.prism(buffer, matrix, base, h, widthSpike, 5 + (i % 3), live * (0.56 + noise * 0.42), cathedral.seed + i);
        }
    }

    /**
     * Prism effect with four tall obelisks just beyond the nave corners and a ring of twelve
     * thinner pillars farther out.
     */
    private static void renderCathedralObelisks(BufferBuilder buffer,
                                                Matrix4f matrix,
                                                Vec3 cam,
                                                Cathedral cathedral,
                                                float partialTicks) {
        double live = live(cathedral, partialTicks);
        if (live <= 0.002) {
            return;
        }
        Basis b = basis(cathedral, cam);
        double r = cathedral.radius;
        double length = r * 3.24;
        double width = r * 1.36;
        // end and side each take −1 and +1. The obelisks sit at 1.22 × length and 1.24 × width,
        // beyond the corner towers.
        for (int end = -1; end <= 1; end += 2) {
            for (int side = -1; side <= 1; side += 2) {
                Vec3 base = b.center.add(b.forward.scale(end * length * 1.22)).add(b.right.scale(side * width * 1.24));
                double phase = ElfariaVfxVertexHelper.hash(cathedral.seed, 33000L + end * 19L + side * 7L);
                // grow lies between 0.72 + 0.55 × 0.22 = 0.841 and 0.94, so each obelisk's height
                // gently pulses below its hashed full height.
                double grow = 0.72 + pulse(cathedral, partialTicks, 0.10, phase * 8.0) * 0.22;
                ElfariaAlbisIceSheetRenderer.prism(buffer, matrix, base.add(0.0, 0.04, 0.0), r * (2.40 + phase * 1.0) * grow, r * (0.18 + phase * 0.06), 7, live * 0.92, cathedral.seed + 33100L + end * 19L + side * 7L);
            }
        }
        // Twelve pillars at 30° steps, each angle nudged by hash × 0.12 radians, at a distance of
        // 3.70r to 4.50r. Sides alternate between 5 and 6.
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI * 2.0 / 12.0 + ElfariaVfxVertexHelper.hash(cathedral.seed, 33200L + i) * 0.12;
            double dist = r * (3.70 + ElfariaVfxVertexHelper.hash(cathedral.seed, 33300L + i) * 0.80);
            Vec3 base = b.center.add(Math.cos(a) * dist, 0.05, Math.sin(a) * dist);
            double height = r * (1.20 + ElfariaVfxVertexHelper.hash(cathedral.seed, 33400L + i) * 1.90);
            double radius = r * (0.08 + ElfariaVfxVertexHelper.hash(cathedral.seed, 33500L + i) * 0.08);
            ElfariaAlbisIceSheetRenderer.prism(buffer, matrix, base, height, radius, 5 + (i & 1), live * 0.74, cathedral.seed + 33600L + i);
        }
    }

    /**
     * Eighteen small prisms arranged in a slowly rotating ring at 1.09 × roof height.
     */
    private static void renderCathedralCrown(BufferBuilder buffer,
                                             Matrix4f matrix,
                                             Vec3 cam,
                                             Cathedral cathedral,
                                             float partialTicks) {
        double live = live(cathedral, partialTicks);
        if (live <= 0.002) {
            return;
        }
        Basis b = basis(cathedral, cam);
        double r = cathedral.radius;
        double roof = r * 3.06;
        double time = cathedral.age + partialTicks;
        for (int i = 0; i < 18; i++) {
            // The ring rotates at 0.010 radians per tick. i % 3 cycles the radius through 0.92r,
            // 1.14r and 1.36r, staggering the crown.
            double a = i * Math.PI * 2.0 / 18.0 + time * 0.010;
            double dist = r * (0.92 + (i % 3) * 0.22);
            Vec3 base = b.center.add(Math.cos(a) * dist, roof * 1.09, Math.sin(a) * dist);
            double h = r * (0.44 + ElfariaVfxVertexHelper.hash(cathedral.seed, 34000L + i) * 0.70);
            double radius = r * (0.040 + ElfariaVfxVertexHelper.hash(cathedral.seed, 34100L + i) * 0.034);
            ElfariaAlbisIceSheetRenderer.prism(buffer, matrix, base, h, radius, 4 + (i & 1), live * (0.58 + 0.22 * pulse(cathedral, partialTicks, 0.15, i)), cathedral.seed + 34200L + i);
        }
    }

    /**
     * Four-sided shard prisms orbiting the cathedral at hashed radii and heights. Each orbits at
     * its own angular speed.
     */
    private static void renderCathedralShardStorm(BufferBuilder buffer,
                                                  Matrix4f matrix,
                                                  Vec3 cam,
                                                  Cathedral cathedral,
                                                  float partialTicks) {
        double live = live(cathedral, partialTicks);
        if (live <= 0.002) {
            return;
        }
        Basis b = basis(cathedral, cam);
        double r = cathedral.radius;
        double roof = r * 3.50;
        double time = cathedral.age + partialTicks;
        int count = cathedral.main ? 150 : 96;
        for (int i = 0; i < count; i++) {
            double h = ElfariaVfxVertexHelper.hash(cathedral.seed, 35000L + i);
            double f = ElfariaVfxVertexHelper.hash(cathedral.seed, 35100L + i);
            double k = ElfariaVfxVertexHelper.hash(cathedral.seed, 35200L + i);
            // Orbit radius is 1.55r to 4.75r for hash values in 0..1, and angular speed is 0.020
            // to 0.040 radians per tick.
            double orbit = r * (1.55 + h * 3.20);
            double spin = h * Math.PI * 2.0 + time * (0.020 + k * 0.020);
            double y = r * 0.40 + f * roof;
            Vec3 base = b.center.add(Math.cos(spin) * orbit, y, Math.sin(spin) * orbit);
            double height = r * (0.10 + k * 0.36);
            double rad = r * (0.016 + f * 0.030);
            ElfariaAlbisIceSheetRenderer.prism(buffer, matrix, base, height, rad, 4, live * (0.34 + h * 0.42), cathedral.seed + 35300L + i);
        }
    }

    /**
     * Spear prisms in a checkerboard across the nave floor. They grow with the birth factor, so
     * they rise during the first 24 ticks.
     */
    private static void renderCathedralFrozenSpears(BufferBuilder buffer,
                                                    Matrix4f matrix,
                                                    Vec3 cam,
                                                    Cathedral cathedral,
                                                    float partialTicks) {
        double live = live(cathedral, partialTicks);
        if (live <= 0.002) {
            return;
        }
        Basis b = basis(cathedral, cam);
        double r = cathedral.radius;
        double length = r * 3.24;
        double width = r * 1.36;
        double birth = birth(cathedral, partialTicks);
        for (int lane = -5; lane <= 5; lane++) {
            double f = lane / 5.0;
            for (int i = -4; i <= 4; i++) {
                // Keeps cells where lane + i is even. Of the 11 × 9 = 99 cells, 25 (even + even) +
                // 24 (odd + odd) = 49 spears are drawn.
                if (((lane + i) & 1) == 0) {
                    double k = ElfariaVfxVertexHelper.hash(cathedral.seed, 36000L + lane * 101L + i);
                    Vec3 base = b.center.add(b.forward.scale(i / 4.0 * length * 0.72)).add(b.right.scale(f * width * 0.74)).add(0.0, 0.04, 0.0);
                    // Because height is multiplied by birth, spears start flat and reach full
                    // height once birth's input reaches 1.
                    double h = r * (0.28 + k * 0.96) * birth;
                    double rad = r * (0.026 + k * 0.032);
                    ElfariaAlbisIceSheetRenderer.prism(buffer, matrix, base, h, rad, 5, live * (0.30 + k * 0.46), cathedral.seed + 36100L + lane * 101L + i);
                }
            }
        }
    }

    /**
     * Line-buffer outline of the nave: ridge lines, ground and wall-top lines on each side, two
     * rows of arches per side, two rose windows per end, and two large disc outlines on the
     * ground.
     */
    private static void renderCathedralLines(BufferBuilder buffer,
                                             Matrix4f matrix,
                                             Vec3 cam,
                                             Cathedral cathedral,
                                             float partialTicks) {
        double live = live(cathedral, partialTicks);
        if (live <= 0.002) {
            return;
        }
        Basis b = basis(cathedral, cam);
        double r = cathedral.radius;
        double length = r * 3.24;
        double width = r * 1.36;
        double wall = r * 1.88;
        double roof = r * 3.06;
        // The ridge runs the full ±length at roof height. The second line, 0.16r higher, uses the
        // halo colour at 70% strength.
        Vec3 ridgeA = b.center.add(b.forward.scale(-length)).add(0.0, roof, 0.0);
        Vec3 ridgeB = b.center.add(b.forward.scale(length)).add(0.0, roof, 0.0);
        ElfariaVfxVertexHelper.line(buffer, matrix, ridgeA, ridgeB, ElfariaVfxVertexHelper.scaleAlpha(CORE, live));
        ElfariaVfxVertexHelper.line(buffer, matrix, ridgeA.add(0.0, r * 0.16, 0.0), ridgeB.add(0.0, r * 0.16, 0.0), ElfariaVfxVertexHelper.scaleAlpha(HALO, live * 0.70));
        // For each side, one line along the ground edge and one along the wall top, both at
        // ±width.
        for (int side = -1; side <= 1; side += 2) {
            Vec3 base = b.center.add(b.right.scale(side * width));
            ElfariaVfxVertexHelper.line(buffer, matrix, base.add(b.forward.scale(-length)), base.add(b.forward.scale(length)), ElfariaVfxVertexHelper.scaleAlpha(LINE, live * 0.94));
            ElfariaVfxVertexHelper.line(buffer, matrix, base.add(b.forward.scale(-length)).add(0.0, wall, 0.0), base.add(b.forward.scale(length)).add(0.0, wall, 0.0), ElfariaVfxVertexHelper.scaleAlpha(LINE, live * 0.82));
            // Eleven arch positions per side, at i × length / 5, reaching the end walls. A smaller
            // arch is set 0.30 × wall higher inside each larger one.
            for (int i = -5; i <= 5; i++) {
                Vec3 archBase = base.add(b.forward.scale(i * length / 5.0));
                arch(buffer, matrix, archBase, b.forward, wall * 0.62, r * 0.34, live);
                arch(buffer, matrix, archBase.add(0.0, wall * 0.30, 0.0), b.forward, wall * 0.44, r * 0.24, live * 0.64);
            }
        }
        // Two rose windows per end face: a larger one at 0.88 × wall and a smaller one at 1.18 ×
        // wall, both in the right/up plane.
        for (int end = -1; end <= 1; end += 2) {
            Vec3 face = b.center.add(b.forward.scale(end * length));
            rose(buffer, matrix, face.add(0.0, wall * 0.88, 0.0), b.right, r * 0.55, live);
            rose(buffer, matrix, face.add(0.0, wall * 1.18, 0.0), b.right, r * 0.35, live * 0.72);
        }
        // Ground disc outlines of radius 2.20r and 3.45r. The outer one is lifted 0.12r and drawn
        // fainter.
        ElfariaAlbisIceSheetRenderer.albisDiscLines(buffer, matrix, b.center, r * 2.20, live * 0.82, cathedral.seed, 0.060);
        ElfariaAlbisIceSheetRenderer.albisDiscLines(buffer, matrix, b.center.add(0.0, r * 0.12, 0.0), r * 3.45, live * 0.54, cathedral.seed + 10L, 0.070);
    }

    /**
     * Diamond rune marks: fifteen along each side wall and eighteen in a slowly rotating ring on
     * the ground around the nave.
     */
    private static void renderCathedralRunes(BufferBuilder buffer,
                                             Matrix4f matrix,
                                             Vec3 cam,
                                             Cathedral cathedral,
                                             float partialTicks) {
        double live = live(cathedral, partialTicks);
        if (live <= 0.002) {
            return;
        }
        Basis b = basis(cathedral, cam);
        double r = cathedral.radius;
        double length = r * 3.24;
        double width = r * 1.36;
        double wall = r * 1.88;
        double time = cathedral.age + partialTicks;
        // Runes sit 0.055r outside the wall lines. Their height alternates by parity: even i at
        // 0.44 × wall and odd i at 0.54 × wall (in Java, −7 & 1 is 1). Their size breathes with a
        // sine.
        for (int side = -1; side <= 1; side += 2) {
            for (int i = -7; i <= 7; i++) {
                double f = i / 7.0;
                Vec3 center = b.center
                        .add(b.forward.scale(f * length * 0.86))
                        .add(b.right.scale(side * (width + r * 0.055)))
                        .add(0.0, wall * (0.34 + 0.10 * ((i & 1) + 1)), 0.0);
                double size = r * (0.105 + 0.030 * Math.abs(Math.sin(time * 0.08 + i)));
                rune(buffer, matrix, center, b.forward, new Vec3(0.0, 1.0, 0.0), size, live * (0.54 + pulse(cathedral, partialTicks, 0.13, i) * 0.32));
            }
        }
        // The ring is at 2.72r and rotates at 0.006 radians per tick. Each rune uses its radial
        // direction as its horizontal axis, so it faces along the radius.
        for (int i = 0; i < 18; i++) {
            double a = i * Math.PI * 2.0 / 18.0 + time * 0.006;
            double dist = r * 2.72;
            Vec3 center = b.center.add(Math.cos(a) * dist, r * 0.10, Math.sin(a) * dist);
            Vec3 dir = new Vec3(Math.cos(a), 0.0, Math.sin(a)).normalize();
            rune(buffer, matrix, center, dir, new Vec3(0.0, 1.0, 0.0), r * 0.12, live * 0.62);
        }
    }

    /**
     * Two families of lines: criss-crossing diagonals through the nave and forty-eight chords
     * around it at hashed heights.
     */
    private static void renderCathedralArcaneWeb(BufferBuilder buffer,
                                                 Matrix4f matrix,
                                                 Vec3 cam,
                                                 Cathedral cathedral,
                                                 float partialTicks) {
        double live = live(cathedral, partialTicks);
        if (live <= 0.002) {
            return;
        }
        Basis b = basis(cathedral, cam);
        double r = cathedral.radius;
        double roof = r * 3.06;
        double length = r * 3.24;
        double width = r * 1.36;
        int color = ElfariaVfxVertexHelper.scaleAlpha(VEIN, live * 0.54);
        // For each i, one line runs from the +right ground edge at forward offset i / 5 × length
        // up to the mirrored point (−i / 5) on the −right side at 0.60 × roof. A second line does
        // the same from −right to +right, so each pair crosses over the axis.
        for (int i = -5; i <= 5; i++) {
            Vec3 p0 = b.center.add(b.forward.scale(i / 5.0 * length)).add(b.right.scale(width)).add(0.0, r * 0.10, 0.0);
            Vec3 p1 = b.center.add(b.forward.scale(-i / 5.0 * length)).add(b.right.scale(-width)).add(0.0, roof * 0.60, 0.0);
            ElfariaVfxVertexHelper.line(buffer, matrix, p0, p1, color);
            Vec3 p2 = b.center.add(b.forward.scale(i / 5.0 * length)).add(b.right.scale(-width)).add(0.0, r * 0.10, 0.0);
            Vec3 p3 = b.center.add(b.forward.scale(-i / 5.0 * length)).add(b.right.scale(width)).add(0.0, roof * 0.60, 0.0);
            ElfariaVfxVertexHelper.line(buffer, matrix, p2, p3, color);
        }
        // Each chord starts at one of 48 equal angles and spans 0.20π to 0.44π radians for hash
        // values in 0..1. Both endpoints use independent hashed radii and heights.
        for (int i = 0; i < 48; i++) {
            double a0 = i * Math.PI * 2.0 / 48.0;
            double a1 = a0 + Math.PI * (0.20 + ElfariaVfxVertexHelper.hash(cathedral.seed, 37000L + i) * 0.24);
            double d0 = r * (1.10 + ElfariaVfxVertexHelper.hash(cathedral.seed, 37100L + i) * 2.50);
            double d1 = r * (1.10 + ElfariaVfxVertexHelper.hash(cathedral.seed, 37200L + i) * 2.50);
            Vec3 p0 = b.center.add(Math.cos(a0) * d0, r * (0.22 + ElfariaVfxVertexHelper.hash(cathedral.seed, 37300L + i) * 2.20), Math.sin(a0) * d0);
            Vec3 p1 = b.center.add(Math.cos(a1) * d1, r * (0.22 + ElfariaVfxVertexHelper.hash(cathedral.seed, 37400L + i) * 2.20), Math.sin(a1) * d1);
            ElfariaVfxVertexHelper.line(buffer, matrix, p0, p1, ElfariaVfxVertexHelper.scaleAlpha(DEEP_LINE, live * (0.20 + ElfariaVfxVertexHelper.hash(cathedral.seed, 37500L + i) * 0.40)));
        }
    }

    /**
     * Nine vertical beams along the nave axis, from just above the ground to 1.52 × roof. Each has
     * two slanted halo lines crossing it in the right direction.
     */
    private static void renderCathedralLightBeams(BufferBuilder buffer,
                                                  Matrix4f matrix,
                                                  Vec3 cam,
                                                  Cathedral cathedral,
                                                  float partialTicks) {
        double live = live(cathedral, partialTicks);
        if (live <= 0.002) {
            return;
        }
        Basis b = basis(cathedral, cam);
        double r = cathedral.radius;
        double roof = r * 3.06;
        double length = r * 3.24;
        int color = ElfariaVfxVertexHelper.scaleAlpha(CORE, live * 0.62);
        // Beams sit at f = i / 4 of 0.72 × length. Each halo line runs from 0.24r off on one side
        // at the top to 0.12r on the other side at the bottom.
        for (int i = -4; i <= 4; i++) {
            double f = i / 4.0;
            Vec3 top = b.center.add(b.forward.scale(f * length * 0.72)).add(0.0, roof * 1.52, 0.0);
            Vec3 bottom = b.center.add(b.forward.scale(f * length * 0.72)).add(0.0, r * 0.10, 0.0);
            ElfariaVfxVertexHelper.line(buffer, matrix, top, bottom, color);
            ElfariaVfxVertexHelper.line(buffer, matrix, top.add(b.right.scale(r * 0.24)), bottom.add(b.right.scale(-r * 0.12)), ElfariaVfxVertexHelper.scaleAlpha(HALO, live * 0.42));
            ElfariaVfxVertexHelper.line(buffer, matrix, top.add(b.right.scale(-r * 0.24)), bottom.add(b.right.scale(r * 0.12)), ElfariaVfxVertexHelper.scaleAlpha(HALO, live * 0.42));
        }
    }

    /**
     * Short radial crack lines on the ground around the center. Main cathedrals get 180, others
     * 120.
     */
    private static void renderCathedralEdgeCracks(BufferBuilder buffer,
                                                  Matrix4f matrix,
                                                  Vec3 cam,
                                                  Cathedral cathedral,
                                                  float partialTicks) {
        double live = live(cathedral, partialTicks);
        if (live <= 0.002) {
            return;
        }
        Basis b = basis(cathedral, cam);
        double r = cathedral.radius;
        int count = cathedral.main ? 180 : 120;
        for (int i = 0; i < count; i++) {
            double h = ElfariaVfxVertexHelper.hash(cathedral.seed, 38000L + i);
            double f = ElfariaVfxVertexHelper.hash(cathedral.seed, 38100L + i);
            double a = h * Math.PI * 2.0;
            // A crack starts 0.44r to 3.34r out and extends a hashed 0.12r to 0.70r further. The
            // end point's X angle is jittered by up to ±0.14 radians when the hash lies in 0..1.
            double d0 = r * (0.44 + f * 2.90);
            double d1 = d0 + r * (0.12 + ElfariaVfxVertexHelper.hash(cathedral.seed, 38200L + i) * 0.58);
            Vec3 p0 = b.center.add(Math.cos(a) * d0, 0.12 + ElfariaVfxVertexHelper.hash(cathedral.seed, 38300L + i) * r * 0.12, Math.sin(a) * d0);
            Vec3 p1 = b.center.add(Math.cos(a + (ElfariaVfxVertexHelper.hash(cathedral.seed, 38400L + i) - 0.5) * 0.28) * d1, 0.13, Math.sin(a) * d1);
            ElfariaVfxVertexHelper.line(buffer, matrix, p0, p1, ElfariaVfxVertexHelper.scaleAlpha(PALE_BLUE, live * (0.20 + f * 0.44)));
        }
    }

    /**
     * Draws an arch outline in the plane spanned by forward and up: two posts at ±width rising to
     * 0.74 × height, a semicircle of radius width above them, and bright spokes from every fourth
     * arc point.
     */
    private static void arch(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 forward, double height, double width, double live) {
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        int color = ElfariaVfxVertexHelper.scaleAlpha(LINE, live * 0.86);
        Vec3 left = center.add(forward.scale(-width));
        Vec3 right = center.add(forward.scale(width));
        ElfariaVfxVertexHelper.line(buffer, matrix, left, left.add(up.scale(height * 0.74)), color);
        ElfariaVfxVertexHelper.line(buffer, matrix, right, right.add(up.scale(height * 0.74)), color);
        // The arc starts at the top of the −forward post, which is the arc's point at angle π, so
        // the curve joins the post without a gap.
        Vec3 last = left.add(up.scale(height * 0.74));
        // Eighteen segments sweep the angle from π down to 0, ending on top of the +forward post.
        // The crown of the arch is at 0.74 × height + width.
        for (int i = 1; i <= 18; i++) {
            double a = Math.PI - i * Math.PI / 18.0;
            Vec3 p = center.add(forward.scale(Math.cos(a) * width)).add(up.scale(height * 0.74 + Math.sin(a) * width));
            ElfariaVfxVertexHelper.line(buffer, matrix, last, p, color);
            // At i = 4, 8, 12 and 16, a spoke goes inward to 60% of the radius at 0.72 × height,
            // just below the arc's base line.
            if ((i & 3) == 0) {
                Vec3 inner = center.add(forward.scale(Math.cos(a) * width * 0.60)).add(up.scale(height * 0.72 + Math.sin(a) * width * 0.60));
                ElfariaVfxVertexHelper.line(buffer, matrix, p, inner, ElfariaVfxVertexHelper.scaleAlpha(BRIGHT, live * 0.42));
            }
            last = p;
        }
    }

    /**
     * Draws a circular window in the right/up plane: a 48-segment rim, 12 spokes from the center,
     * and 6 short chords from the rim inward.
     */
    private static void rose(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 right, double radius, double live) {
        int color = ElfariaVfxVertexHelper.scaleAlpha(BRIGHT, live * 0.92);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        // The rim starts at angle 0 (+right × radius), and i = 48 returns to 2π, so the loop
        // closes.
        Vec3 last = center.add(right.scale(radius));
        for (int i = 1; i <= 48; i++) {
            double a = i * Math.PI * 2.0 / 48.0;
            Vec3 p = center.add(right.scale(Math.cos(a) * radius)).add(up.scale(Math.sin(a) * radius));
            ElfariaVfxVertexHelper.line(buffer, matrix, last, p, color);
            // Every fourth rim point (12 in total) gets a spoke to the center.
            if ((i & 3) == 0) {
                ElfariaVfxVertexHelper.line(buffer, matrix, center, p, ElfariaVfxVertexHelper.scaleAlpha(BRIGHT, live * 0.60));
            }
            // Every eighth point (6 in total) gets a chord to a point at 66% of the radius, 0.22
            // radians further around.
            if ((i & 7) == 0) {
                Vec3 q = center.add(right.scale(Math.cos(a + 0.22) * radius * 0.66)).add(up.scale(Math.sin(a + 0.22) * radius * 0.66));
                ElfariaVfxVertexHelper.line(buffer, matrix, p, q, ElfariaVfxVertexHelper.scaleAlpha(RUNE, live * 0.48));
            }
            last = p;
        }
    }

    /**
     * Draws a diamond with four corner lines, two bright diagonals through the center, and a
     * smaller X in the core colour at 52% size. right and up set the plane.
     */
    private static void rune(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up, double size, double live) {
        int color = ElfariaVfxVertexHelper.scaleAlpha(RUNE, live);
        Vec3 a = center.add(right.scale(size));
        Vec3 b = center.add(up.scale(size));
        Vec3 c = center.add(right.scale(-size));
        Vec3 d = center.add(up.scale(-size));
        ElfariaVfxVertexHelper.line(buffer, matrix, a, b, color);
        ElfariaVfxVertexHelper.line(buffer, matrix, b, c, color);
        ElfariaVfxVertexHelper.line(buffer, matrix, c, d, color);
        ElfariaVfxVertexHelper.line(buffer, matrix, d, a, color);
        // The diagonals a–c and b–d use BRIGHT at 52% of the rune's alpha.
        ElfariaVfxVertexHelper.line(buffer, matrix, a, c, ElfariaVfxVertexHelper.scaleAlpha(BRIGHT, live * 0.52));
        ElfariaVfxVertexHelper.line(buffer, matrix, b, d, ElfariaVfxVertexHelper.scaleAlpha(BRIGHT, live * 0.52));
        // e through h are the corners of a square inside the diamond. The lines e–g and f–h form
        // the inner X.
        Vec3 e = center.add(right.scale(size * 0.52)).add(up.scale(size * 0.52));
        Vec3 f = center.add(right.scale(-size * 0.52)).add(up.scale(size * 0.52));
        Vec3 g = center.add(right.scale(-size * 0.52)).add(up.scale(-size * 0.52));
        Vec3 h = center.add(right.scale(size * 0.52)).add(up.scale(-size * 0.52));
        ElfariaVfxVertexHelper.line(buffer, matrix, e, g, ElfariaVfxVertexHelper.scaleAlpha(CORE, live * 0.62));
        ElfariaVfxVertexHelper.line(buffer, matrix, f, h, ElfariaVfxVertexHelper.scaleAlpha(CORE, live * 0.62));
    }

    /**
     * Tall thin vertical sheets: thirteen hanging outside each wall and ten standing in a slowly
     * rotating ring around the cathedral.
     */
    private static void renderCathedralVerticalAuroras(BufferBuilder buffer,
                                                       Matrix4f matrix,
                                                       Vec3 cam,
                                                       Cathedral cathedral,
                                                       float partialTicks) {
        double live = live(cathedral, partialTicks);
        if (live <= 0.002) {
            return;
        }
        Basis b = basis(cathedral, cam);
        double r = cathedral.radius;
        double length = r * 3.24;
        double width = r * 1.36;
        double roof = r * 3.06;
        double time = cathedral.age + partialTicks;
        // Per-side hash salts differ by side × 37, so the two walls get different heights and
        // drift. Each sheet is 0.20r to 0.42r outside the wall and drifts along forward.
        for (int side = -1; side <= 1; side += 2) {
            for (int i = -6; i <= 6; i++) {
                double h = ElfariaVfxVertexHelper.hash(cathedral.seed, 42000L + side * 37L + i);
                double f = i / 6.0;
                double y = roof * (0.24 + h * 0.28);
                double height = roof * (0.46 + h * 0.34);
                double drift = Math.sin(time * 0.038 + h * 18.0) * r * 0.08;
                Vec3 center = b.center
                        .add(b.forward.scale(f * length * 0.86 + drift))
                        .add(b.right.scale(side * (width + r * (0.20 + h * 0.22))))
                        .add(0.0, y, 0.0);
                Vec3 up = new Vec3(0.0, 1.0, 0.0);
                Vec3 cross = b.forward;
                double alpha = live * (0.20 + pulse(cathedral, partialTicks, 0.074, h * 20.0) * 0.24);
                ElfariaAlbisIceSheetRenderer.albisRectSheet(buffer, matrix, center, up, cross, height * 0.50, r * (0.036 + h * 0.080), alpha, cathedral.seed + 42100L + side * 37L + i, 0.018);
            }
        }
        // Ring of ten sheets, 36° apart, rotating at 0.009 radians per tick. Each is placed 2.00r
        // to 3.12r out along its own angle and oriented along that radial axis.
        for (int i = 0; i < 10; i++) {
            double h = ElfariaVfxVertexHelper.hash(cathedral.seed, 42200L + i);
            double a = i * Math.PI * 2.0 / 10.0 + time * 0.009;
            Vec3 axis = new Vec3(Math.cos(a), 0.0, Math.sin(a)).normalize();
            Vec3 center = b.center.add(axis.scale(r * (2.00 + h * 1.12))).add(0.0, roof * (0.34 + h * 0.20), 0.0);
            Vec3 up = new Vec3(0.0, 1.0, 0.0);
            double alpha = live * (0.16 + pulse(cathedral, partialTicks, 0.052, i) * 0.22);
            ElfariaAlbisIceSheetRenderer.albisRectSheet(buffer, matrix, center, up, axis, roof * (0.36 + h * 0.20), r * (0.040 + h * 0.070), alpha, cathedral.seed + 42300L + i, 0.018);
        }
    }

    /**
     * Small flat petal sheets orbiting at hashed radii and heights. Every petal whose index has
     * bits 0 and 2 clear also gets a star diamond.
     */
    private static void renderCathedralOrbitingPetals(BufferBuilder buffer,
                                                      Matrix4f matrix,
                                                      Vec3 cam,
                                                      Cathedral cathedral,
                                                      float partialTicks) {
        double live = live(cathedral, partialTicks);
        if (live <= 0.002) {
            return;
        }
        Basis b = basis(cathedral, cam);
        double r = cathedral.radius;
        double time = cathedral.age + partialTicks;
        int count = cathedral.main ? 120 : 78;
        for (int i = 0; i < count; i++) {
            double h = ElfariaVfxVertexHelper.hash(cathedral.seed, 43000L + i);
            double f = ElfariaVfxVertexHelper.hash(cathedral.seed, 43100L + i);
            double k = ElfariaVfxVertexHelper.hash(cathedral.seed, 43200L + i);
            double a = h * Math.PI * 2.0 + time * (0.010 + k * 0.018);
            double dist = r * (1.12 + f * 2.90 + Math.sin(time * 0.03 + i) * 0.10);
            double y = r * (0.48 + k * 3.10);
            Vec3 center = b.center.add(Math.cos(a) * dist, y, Math.sin(a) * dist);
            // The axis is the tangent of the orbit (a + π / 2), so each petal's long side points
            // along its direction of travel.
            Vec3 axis = new Vec3(Math.cos(a + Math.PI / 2.0), 0.0, Math.sin(a + Math.PI / 2.0)).normalize();
            Vec3 up = new Vec3(0.0, 1.0, 0.0);
            double size = r * (0.050 + h * 0.105);
            double alpha = live * (0.20 + pulse(cathedral, partialTicks, 0.11, i * 0.6) * 0.38);
            ElfariaAlbisIceSheetRenderer.albisRectSheet(buffer, matrix, center, axis, up, size * (1.20 + f), size * 0.24, alpha, cathedral.seed + 43300L + i, 0.0);
            // (i & 5) == 0 selects i = 0, 2, 8, 10, 16, 18 and so on. The star sits just above the
            // petal and shares its alpha.
            if ((i & 5) == 0) {
                ElfariaVfxVertexHelper.billboardDiamond(buffer, matrix, center.add(0.0, size * 0.28, 0.0), size * 0.20, ElfariaVfxVertexHelper.scaleAlpha(STAR, alpha));
            }
        }
    }

    /**
     * Ground mandala: five wobbling rings in the line buffer that rotate in alternating
     * directions, plus forty-eight radial spokes.
     */
    private static void renderCathedralFrostMandala(BufferBuilder buffer,
                                                    Matrix4f matrix,
                                                    Vec3 cam,
                                                    Cathedral cathedral,
                                                    float partialTicks) {
        double live = live(cathedral, partialTicks);
        if (live <= 0.002) {
            return;
        }
        Basis b = basis(cathedral, cam);
        double r = cathedral.radius;
        double time = cathedral.age + partialTicks;
        int rings = 5;
        // Ring radii are r × (0.62 + 0.48 × ring), from 1.10r to 3.02r. Segment counts grow from
        // 48 to 96 so outer rings stay smooth. Each ring sits slightly higher (0.133 to 0.205).
        for (int ring = 1; ring <= rings; ring++) {
            double radius = r * (0.62 + ring * 0.48);
            int segments = 36 + ring * 12;
            Vec3 last = null;
            // i runs to segments inclusive, and the first point only seeds last, so each ring
            // draws exactly segments lines and closes on its start.
            for (int i = 0; i <= segments; i++) {
                // Even rings rotate positively and odd rings negatively, at 0.002 radians per
                // tick.
                double a = i * Math.PI * 2.0 / segments + time * 0.002 * (ring % 2 == 0 ? 1.0 : -1.0);
                double wobble = Math.sin(a * (3 + ring) + time * 0.03) * r * 0.025;
                Vec3 p = b.center.add(Math.cos(a) * (radius + wobble), 0.115 + ring * 0.018, Math.sin(a) * (radius + wobble));
                if (last != null) {
                    ElfariaVfxVertexHelper.line(buffer, matrix, last, p, ElfariaVfxVertexHelper.scaleAlpha(RUNE, live * (0.24 + ring * 0.055)));
                }
                last = p;
            }
        }
        // Spokes run from 0.42r to 0.72r out to 2.60r to 3.32r, with their angle nudged by hash ×
        // 0.04. They rise slightly from 0.15 to 0.18.
        for (int spoke = 0; spoke < 48; spoke++) {
            double h = ElfariaVfxVertexHelper.hash(cathedral.seed, 44000L + spoke);
            double a = spoke * Math.PI * 2.0 / 48.0 + h * 0.04;
            double inner = r * (0.42 + h * 0.30);
            double outer = r * (2.60 + h * 0.72);
            Vec3 p0 = b.center.add(Math.cos(a) * inner, 0.15, Math.sin(a) * inner);
            Vec3 p1 = b.center.add(Math.cos(a) * outer, 0.18, Math.sin(a) * outer);
            ElfariaVfxVertexHelper.line(buffer, matrix, p0, p1, ElfariaVfxVertexHelper.scaleAlpha(PALE_BLUE, live * (0.22 + h * 0.34)));
        }
    }

    /**
     * Falling streaks: each starts high above a hashed ground point, descends through a repeating
     * cycle, and fades in and out with sin(phase × π).
     */
    private static void renderCathedralFallingStarTrails(BufferBuilder buffer,
                                                         Matrix4f matrix,
                                                         Vec3 cam,
                                                         Cathedral cathedral,
                                                         float partialTicks) {
        double live = live(cathedral, partialTicks);
        if (live <= 0.002) {
            return;
        }
        Basis b = basis(cathedral, cam);
        double r = cathedral.radius;
        double roof = r * 3.90;
        double time = cathedral.age + partialTicks;
        int count = cathedral.main ? 58 : 38;
        for (int i = 0; i < count; i++) {
            double h = ElfariaVfxVertexHelper.hash(cathedral.seed, 45000L + i);
            double f = ElfariaVfxVertexHelper.hash(cathedral.seed, 45100L + i);
            double k = ElfariaVfxVertexHelper.hash(cathedral.seed, 45200L + i);
            // phase climbs at 0.010 to 0.022 per tick, offset by h, and wraps with % 1.0. The top
            // point falls from roof + 0.4r (with roof = 3.90r) down to 0.4r over one cycle.
            double phase = (time * (0.010 + k * 0.012) + h) % 1.0;
            double a = f * Math.PI * 2.0;
            double dist = r * (0.80 + k * 3.40);
            Vec3 p0 = b.center.add(Math.cos(a) * dist, roof * (1.0 - phase) + r * 0.40, Math.sin(a) * dist);
            Vec3 p1 = p0.add(Math.cos(a + 0.6) * r * 0.22, -r * (0.32 + h * 0.70), Math.sin(a + 0.6) * r * 0.22);
            // sin(phase × π) is near zero as the phase approaches 1 and after it wraps to 0, so
            // the jump back to the top happens while the streak is almost invisible.
            double alpha = live * Math.sin(phase * Math.PI) * (0.34 + h * 0.46);
            ElfariaVfxVertexHelper.line(buffer, matrix, p0, p1, ElfariaVfxVertexHelper.scaleAlpha(CORE, alpha));
            // Every fourth streak (i = 0, 4, 8, ...) gets a short extra tail of 0.18r straight
            // down in the halo colour.
            if ((i & 3) == 0) {
                Vec3 p2 = p1.add(0.0, -r * 0.18, 0.0);
                ElfariaVfxVertexHelper.line(buffer, matrix, p1, p2, ElfariaVfxVertexHelper.scaleAlpha(HALO, alpha * 0.72));
            }
        }
    }

    /**
     * Two flat ground discs under a spike. Both expand with grow and fade out late in life. The
     * outer, wider disc is dimmer than the inner one.
     */
    private static void renderSpikeSheet(BufferBuilder buffer,
                                         Matrix4f matrix,
                                         Vec3 cam,
                                         Spike spike,
                                         float partialTicks) {
        // t is the fraction of life elapsed. tick removes a spike once age reaches life, so for
        // partialTicks below 1, t stays below 1 here.
        double t = (spike.age + partialTicks) / spike.life;
        // grow reaches its full input at t = 1 / 2.6 ≈ 0.385, about 12.3 ticks of the 32-tick
        // life.
        double grow = ElfariaVfxVertexHelper.smooth(Math.min(1.0, t * 2.6));
        // fade begins at t = 0.72 (about 23 ticks) and its input reaches 1 at t = 1.
        double fade = 1.0 - ElfariaVfxVertexHelper.smooth(Math.max(0.0, (t - 0.72) / 0.28));
        Vec3 c = ElfariaVfxVertexHelper.rel(spike.center, cam);
        ElfariaAlbisIceSheetRenderer.albisDisc(buffer, matrix, c, spike.radius * grow * 2.15, fade * 0.72, spike.seed, 0.035);
        ElfariaAlbisIceSheetRenderer.albisDisc(buffer, matrix, c.add(0.0, 0.04, 0.0), spike.radius * grow * 1.18, fade * 0.92, spike.seed + 10L, 0.010);
    }

    /**
     * Thirty bright diamonds scattered in a cone over the spike. The cone widens with grow and
     * fades from t = 0.62.
     */
    private static void renderSpikeGlow(BufferBuilder buffer,
                                        Matrix4f matrix,
                                        Vec3 cam,
                                        Spike spike,
                                        float partialTicks) {
        double t = (spike.age + partialTicks) / spike.life;
        double grow = ElfariaVfxVertexHelper.smooth(Math.min(1.0, t * 3.0));
        double fade = 1.0 - ElfariaVfxVertexHelper.smooth(Math.max(0.0, (t - 0.62) / 0.38));
        Vec3 c = ElfariaVfxVertexHelper.rel(spike.center, cam);
        for (int i = 0; i < 30; i++) {
            double h = ElfariaVfxVertexHelper.hash(spike.seed, 39000L + i);
            double f = ElfariaVfxVertexHelper.hash(spike.seed, 39100L + i);
            double a = h * Math.PI * 2.0;
            // Horizontal spread is the radius × grow × f, and height is 0.12 + f × 1.8 × radius,
            // so motes further out also sit higher.
            Vec3 p = c.add(Math.cos(a) * spike.radius * grow * f, 0.12 + f * spike.radius * 1.8, Math.sin(a) * spike.radius * grow * f);
            ElfariaVfxVertexHelper.billboardDiamond(buffer, matrix, p, spike.radius * (0.018 + f * 0.040), ElfariaVfxVertexHelper.scaleAlpha(BRIGHT, fade * (0.38 + h * 0.44)));
        }
    }

    /**
     * One tall 7-sided central prism and fourteen thinner 5-sided prisms in a ring around it. The
     * ring spreads outward and the prisms grow taller as grow rises.
     */
    private static void renderSpikePrisms(BufferBuilder buffer,
                                          Matrix4f matrix,
                                          Vec3 cam,
                                          Spike spike,
                                          float partialTicks) {
        double t = (spike.age + partialTicks) / spike.life;
        double grow = ElfariaVfxVertexHelper.smooth(Math.min(1.0, t * 2.4));
        double fade = 1.0 - ElfariaVfxVertexHelper.smooth(Math.max(0.0, (t - 0.72) / 0.28));
        Vec3 c = ElfariaVfxVertexHelper.rel(spike.center, cam);
        // The central prism is already 3.0 × radius tall at birth and reaches 3.9 × radius at full
        // growth.
        ElfariaAlbisIceSheetRenderer.prism(buffer, matrix, c.add(0.0, 0.04, 0.0), spike.radius * (3.0 + grow * 0.9), spike.radius * 0.28, 7, fade, spike.seed);
        // The ring radius grows from 0.48 to 0.84 times the spike radius, and ring prism heights
        // grow from 0.70 to 2.35 times the radius.
        for (int i = 0; i < 14; i++) {
            double a = i * Math.PI * 2.0 / 14.0;
            Vec3 base = c.add(Math.cos(a) * spike.radius * (0.48 + grow * 0.36), 0.04, Math.sin(a) * spike.radius * (0.48 + grow * 0.36));
            ElfariaAlbisIceSheetRenderer.prism(buffer, matrix, base, spike.radius * (0.70 + grow * 1.65), spike.radius * 0.075, 5, fade * 0.82, spike.seed + i);
        }
    }

    /**
     * Eighteen needles around a spike, at jittered angles and hashed distances. Their heights
     * scale fully with grow, so they start flat and shoot up over the first third of life.
     */
    private static void renderSpikeNeedleBurst(BufferBuilder buffer,
                                               Matrix4f matrix,
                                               Vec3 cam,
                                               Spike spike,
                                               float partialTicks) {
        double t = (spike.age + partialTicks) / spike.life;
        double grow = ElfariaVfxVertexHelper.smooth(Math.min(1.0, t * 3.0));
        double fade = 1.0 - ElfariaVfxVertexHelper.smooth(Math.max(0.0, (t - 0.68) / 0.32));
        Vec3 c = ElfariaVfxVertexHelper.rel(spike.center, cam);
        for (int i = 0; i < 18; i++) {
            double h = ElfariaVfxVertexHelper.hash(spike.seed, 40000L + i);
            double a = i * Math.PI * 2.0 / 18.0 + h * 0.18;
            Vec3 base = c.add(Math.cos(a) * spike.radius * (0.64 + h * 0.74), 0.04, Math.sin(a) * spike.radius * (0.64 + h * 0.74));
            // For a spike radius of 1.2 and a hash of 0.5, full height is 1.2 × (0.72 + 0.60) =
            // 1.584.
            double height = spike.radius * (0.72 + h * 1.20) * grow;
            ElfariaAlbisIceSheetRenderer.prism(buffer, matrix, base, height, spike.radius * (0.038 + h * 0.040), 4 + (i & 1), fade * (0.46 + h * 0.44), spike.seed + 40100L + i);
        }
    }

    /**
     * Two disc outlines that expand with grow. Unlike the sheets, they fade from birth, because
     * fade uses smooth(t) with no delay.
     */
    private static void renderSpikeLines(BufferBuilder buffer,
                                         Matrix4f matrix,
                                         Vec3 cam,
                                         Spike spike,
                                         float partialTicks) {
        double t = (spike.age + partialTicks) / spike.life;
        double grow = ElfariaVfxVertexHelper.smooth(Math.min(1.0, t * 2.5));
        // t stays below 1 while the spike exists (see tick), so this input needs no clamp here.
        double fade = 1.0 - ElfariaVfxVertexHelper.smooth(t);
        Vec3 c = ElfariaVfxVertexHelper.rel(spike.center, cam);
        ElfariaAlbisIceSheetRenderer.albisDiscLines(buffer, matrix, c, spike.radius * grow * 2.25, fade * 0.78, spike.seed, 0.070);
        ElfariaAlbisIceSheetRenderer.albisDiscLines(buffer, matrix, c.add(0.0, 0.02, 0.0), spike.radius * grow * 1.28, fade * 0.96, spike.seed + 7L, 0.045);
    }

    /**
     * Twenty-two radial streaks per spike, from near the center out to 1.10 to 2.60 times the
     * radius, fading over the whole life.
     */
    private static void renderSpikeAfterLines(BufferBuilder buffer,
                                              Matrix4f matrix,
                                              Vec3 cam,
                                              Spike spike,
                                              float partialTicks) {
        double t = (spike.age + partialTicks) / spike.life;
        // The clamp keeps the fade input within [0, 1] even if t were to reach 1.
        double fade = 1.0 - ElfariaVfxVertexHelper.smooth(Math.min(1.0, t));
        Vec3 c = ElfariaVfxVertexHelper.rel(spike.center, cam);
        for (int i = 0; i < 22; i++) {
            double h = ElfariaVfxVertexHelper.hash(spike.seed, 41000L + i);
            double a = h * Math.PI * 2.0;
            double d0 = spike.radius * (0.20 + ElfariaVfxVertexHelper.hash(spike.seed, 41100L + i) * 0.60);
            double d1 = spike.radius * (1.10 + ElfariaVfxVertexHelper.hash(spike.seed, 41200L + i) * 1.50);
            Vec3 p0 = c.add(Math.cos(a) * d0, 0.08, Math.sin(a) * d0);
            Vec3 p1 = c.add(Math.cos(a) * d1, 0.10 + ElfariaVfxVertexHelper.hash(spike.seed, 41300L + i) * 0.22, Math.sin(a) * d1);
            ElfariaVfxVertexHelper.line(buffer, matrix, p0, p1, ElfariaVfxVertexHelper.scaleAlpha(LINE, fade * (0.36 + h * 0.48)));
        }
    }

    /**
     * Camera-relative center plus unit horizontal forward and right vectors. It is rebuilt by each
     * draw method every frame, because center and caster can change through refresh.
     */
    private record Basis(Vec3 center, Vec3 forward, Vec3 right) {
    }

    /**
     * Mutable state of the single cathedral. refresh changes its center, caster, radius, lifetime,
     * seed and main flag in place, and tick advances age.
     */
    private static final class Cathedral {
        /**
         * Stored in world coordinates; basis converts it to camera-relative each frame.
         */
        private Vec3 center;
        private Vec3 caster;
        private float radius;
        /**
         * Starts at 0 by default and is incremented only in tick. refresh does not reset it, so
         * the birth ramps do not replay on a merge.
         */
        private int age;
        /**
         * The absolute age at which tick removes the cathedral, not a remaining duration.
         */
        private int expireAge;
        /**
         * The input to every hash call for this cathedral, so it fixes the layout of all hashed
         * pieces.
         */
        private long seed;
        private boolean main;

        private Cathedral(Vec3 center, Vec3 caster, float radius, int life, long seed, boolean main) {
            this.center = center;
            this.caster = caster;
            this.radius = radius;
            this.expireAge = life;
            this.seed = seed;
            this.main = main;
        }

        /**
         * Merges a nearby spawn into this cathedral instead of creating a second one.
         */
        private void refresh(Vec3 center, Vec3 caster, float radius, int life, long seed, boolean main) {
            // Moves only 12% of the way toward the new center and caster per refresh, so repeated
            // spawns pull the cathedral gradually instead of snapping it.
            this.center = this.center.lerp(center, 0.12);
            this.caster = this.caster.lerp(caster, 0.12);
            // The radius never shrinks on refresh.
            this.radius = Math.max(this.radius, radius);
            // Extends life to at least life ticks from the current age, without shortening it. For
            // example, at age 100 with expireAge 150 and a new life of 150, expireAge becomes 250.
            this.expireAge = Math.max(this.expireAge, this.age + life);
            // Changes the seed with a value that also depends on the current age. Every hash input
            // changes with it, so the hashed placements of towers, spikes and motes can shift on
            // each refresh.
            this.seed ^= seed + this.age * 131L;
            // Once main, the cathedral stays main, keeping the larger counts and boosts.
            this.main = this.main || main;
        }
    }

    /**
     * A short-lived ground spike. All its fields except age are fixed at spawn.
     */
    private static final class Spike {
        private final Vec3 center;
        private final float radius;
        private final int life;
        private final long seed;
        /**
         * Starts at 0 and is incremented by tick; the spike is removed when it reaches life.
         */
        private int age;

        private Spike(Vec3 center, float radius, int life, long seed) {
            this.center = center;
            this.radius = radius;
            this.life = life;
            this.seed = seed;
        }
    }
}
