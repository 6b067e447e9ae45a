/*
 * Keeps and draws short-lived falling-spear effects on the client. Charges drop many spears and
 * motes onto a ground-snapped point, and strikes fly one spear from a top point to an impact
 * point. The spawn methods add entries to two static lists, tick ages and expires them once per
 * game tick, and render draws every entry each frame in three batches: quads, triangles, then
 * lines. Each shape is recomputed per frame from the entry's age plus partialTicks and seeded
 * hashes, so no per-particle state is stored. Both kinds share one timeline: an eased fall, then
 * an explosion timed from impact.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class ElfariaStellasNateaVfxClient {
    /**
     * Charges are capped at three; spawnCharge evicts from the front when a fourth arrives, so the
     * list is ordered oldest first.
     */
    private static final List<Charge> CHARGES = new ArrayList<>();
    /**
     * Strikes are capped at 64 with the same oldest-first eviction from index 0.
     */
    private static final List<Strike> STRIKES = new ArrayList<>();
    /**
     * Packed colors with alpha; every draw call passes one of these through scaleAlpha with a
     * per-shape opacity factor.
     */
    private static final int ICE = ElfariaVfxVertexHelper.rgba(72, 201, 250, 132);
    private static final int ICE_SOFT = ElfariaVfxVertexHelper.rgba(128, 236, 255, 122);
    private static final int BRIGHT = ElfariaVfxVertexHelper.rgba(246, 255, 255, 232);
    private static final int LINE = ElfariaVfxVertexHelper.rgba(228, 255, 255, 212);
    private static final int DEEP = ElfariaVfxVertexHelper.rgba(24, 118, 218, 90);
    private static final int BLAST = ElfariaVfxVertexHelper.rgba(210, 252, 255, 205);
    private static final int FROST = ElfariaVfxVertexHelper.rgba(178, 238, 255, 112);
    private static final int CORE = ElfariaVfxVertexHelper.rgba(255, 255, 255, 245);

    private ElfariaStellasNateaVfxClient() {
    }

    /**
     * Snaps the center to the ground, then either merges into a nearby charge or appends a new
     * one. A radius below 1 is raised to 1 only for the snap's fallback lift.
     */
    public static void spawnCharge(Vec3 center, float radius, int count, long seed, boolean main) {
        Vec3 ground = snapToGround(center, Math.max(1.0D, radius));
        // A nearby existing charge is reused instead of stacking a second one.
        for (Charge charge : CHARGES) {
            // The merge threshold is a squared distance of max(16, 0.35·r²). For radius 4 that is
            // max(16, 5.6) = 16, so charges within 4 blocks merge; for radius 10 it is 35, about
            // 5.9 blocks. Only the first match in list order is refreshed.
            if (charge.center.distanceToSqr(ground) <= Math.max(16.0D, radius * radius * 0.35D)) {
                charge.refresh(radius, count, seed, main);
                return;
            }
        }
        CHARGES.add(new Charge(ground, radius, count, seed, main));
        while (CHARGES.size() > 3) {
            CHARGES.remove(0);
        }
    }

    /**
     * Only the impact point is snapped; top is kept as given, so the flight runs from the raw top
     * to the grounded impact.
     */
    public static void spawnStrike(Vec3 top, Vec3 impact, float radius, long seed, boolean main) {
        Vec3 ground = snapToGround(impact, Math.max(1.0D, radius));
        // When top lies within 3 blocks of the raw impact (squared distance 9), the flight is
        // skipped. The strike gets fallTicks 0 and renders only its explosion, starting at age 0.
        boolean impactOnly = top.distanceToSqr(impact) <= 9.0D;
        STRIKES.add(new Strike(top, ground, radius, seed, main, impactOnly));
        while (STRIKES.size() > 64) {
            STRIKES.remove(0);
        }
    }

    /**
     * Expired entries are removed before the rest are aged. An entry with age equal to life
     * survives, is rendered for one tick at life + 1, and is dropped on the next tick.
     */
    public static void tick() {
        CHARGES.removeIf(Charge::dead);
        STRIKES.removeIf(Strike::dead);
        for (Charge charge : CHARGES) {
            charge.age++;
        }
        for (Strike strike : STRIKES) {
            strike.age++;
        }
    }

    /**
     * Returns early without opening any buffer when nothing is active. Each batch covers every
     * charge and then every strike and is finished before the next begins, and all three sit
     * between beginIce and endIce. partialTicks is added to the integer age so motion stays smooth
     * between ticks.
     */
    public static void render(PoseStack poseStack, float partialTicks) {
        if (CHARGES.isEmpty() && STRIKES.isEmpty()) {
            return;
        }
        ElfariaVfxVertexHelper.beginIce();
        Vec3 cam = ElfariaVfxVertexHelper.camera();
        // One pose matrix is shared by all shapes; world positions are made camera-relative with
        // rel before they are drawn.
        Matrix4f matrix = poseStack.last().pose();
        BufferBuilder quads = ElfariaVfxVertexHelper.beginQuads();
        for (Charge charge : CHARGES) {
            renderChargeQuads(quads, matrix, cam, charge, partialTicks);
        }
        for (Strike strike : STRIKES) {
            renderStrikeQuads(quads, matrix, cam, strike, partialTicks);
        }
        ElfariaVfxVertexHelper.finish(quads);

        BufferBuilder tris = ElfariaVfxVertexHelper.beginTriangles();
        for (Charge charge : CHARGES) {
            renderChargeTriangles(tris, matrix, cam, charge, partialTicks);
        }
        for (Strike strike : STRIKES) {
            renderStrikeTriangles(tris, matrix, cam, strike, partialTicks);
        }
        ElfariaVfxVertexHelper.finish(tris);

        BufferBuilder lines = ElfariaVfxVertexHelper.beginLines();
        for (Charge charge : CHARGES) {
            renderChargeLines(lines, matrix, cam, charge, partialTicks);
        }
        for (Strike strike : STRIKES) {
            renderStrikeLines(lines, matrix, cam, strike, partialTicks);
        }
        ElfariaVfxVertexHelper.finish(lines);
        ElfariaVfxVertexHelper.endIce();
    }

    /**
     * Draws the descending halo sheet and the orbiting motes, then switches on the explosion quads
     * once impact is reached.
     */
    private static void renderChargeQuads(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Charge charge, float partialTicks) {
        // These timeline values recur in all three charge passes. appear eases in over the first 8
        // ticks, fall runs from 0 to 1 over fallTicks, and after is negative until impact. Example
        // for a main charge (fallTicks 60) at age 30: appear 1, fall 0.5, after −30.
        double age = charge.age + partialTicks;
        double appear = ElfariaVfxVertexHelper.smooth(Math.min(1.0D, age / 8.0D));
        double fall = Math.min(1.0D, age / charge.fallTicks);
        double after = age - charge.fallTicks;
        // chargeLive equals appear during the fall, then decays linearly to 0 over 18 ticks after
        // impact. The triangle and line passes use 12 and 16 ticks instead.
        double chargeLive = appear * (fall < 1.0D ? 1.0D : Math.max(0.0D, 1.0D - after / 18.0D));
        Vec3 c = ElfariaVfxVertexHelper.rel(charge.center, cam);

        if (chargeLive > 0.002D) {
            double drop = fallCurve(fall);
            // The halo starts 20 blocks above the center and descends with the eased drop to 0.8
            // above it (20 − 19.2).
            Vec3 halo = c.add(0.0D, 20.0D - drop * 19.2D, 0.0D);
            // The halo radius grows from 1.35r to 1.79r as appear reaches 1.
            ElfariaAlbisIceSheetRenderer.roundSheet(buffer, matrix, halo, charge.radius * (1.35D + appear * 0.44D), chargeLive * 0.64D, charge.seed, 0.0D);
            Vec3 axis = new Vec3(1.0D, 0.0D, 0.0D);
            Vec3 side = new Vec3(0.0D, 0.0D, 1.0D);
            ElfariaAlbisIceSheetRenderer.sheetLines(buffer, matrix, halo.add(0.0D, 0.06D, 0.0D), axis, side,
                    charge.radius * 1.35D, charge.radius * 1.35D, chargeLive * 0.74D, charge.seed + 88L, 0.0D);
            // Each mote index hashes to an angle, a radius and a height. The angle drifts by 0.018
            // rad per tick, so the whole cloud slowly turns.
            int motes = charge.main ? 80 : 48;
            for (int i = 0; i < motes; i++) {
                double h = ElfariaVfxVertexHelper.hash(charge.seed, 35000L + i);
                double a = h * Math.PI * 2.0D + age * 0.018D;
                // The square root of a uniform hash spreads motes evenly by area over a disc of
                // radius 1.12r instead of crowding them at the center.
                double rr = Math.sqrt(ElfariaVfxVertexHelper.hash(charge.seed, 35100L + i)) * charge.radius * 1.12D;
                // Motes start 13 to 22 above the center and sink 14.5 to 22.5 as drop reaches 1,
                // so some finish below the center level.
                double y = 13.0D + ElfariaVfxVertexHelper.hash(charge.seed, 35200L + i) * 9.0D - drop * (14.5D + ElfariaVfxVertexHelper.hash(charge.seed, 35300L + i) * 8.0D);
                Vec3 p = c.add(Math.cos(a) * rr, y, Math.sin(a) * rr);
                // The same hash h sets both size and opacity, so larger motes are also brighter.
                double s = charge.radius * (0.018D + h * 0.052D);
                ElfariaVfxVertexHelper.billboardDiamond(buffer, matrix, p, s, ElfariaVfxVertexHelper.scaleAlpha(BRIGHT, chargeLive * (0.35D + h * 0.65D)));
            }
        }

        // From impact onward the explosion is drawn at the charge center, overlapping the fading
        // halo.
        if (after >= 0.0D) {
            renderChargeImpactQuads(buffer, matrix, c, charge, after);
        }
    }

    /**
     * Draws the falling spears only while fall < 1, then the explosion triangles from impact on.
     */
    private static void renderChargeTriangles(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Charge charge, float partialTicks) {
        double age = charge.age + partialTicks;
        double fall = Math.min(1.0D, age / charge.fallTicks);
        double after = age - charge.fallTicks;
        double appear = ElfariaVfxVertexHelper.smooth(Math.min(1.0D, age / 8.0D));
        double live = appear * (fall < 1.0D ? 1.0D : Math.max(0.0D, 1.0D - after / 12.0D));
        Vec3 c = ElfariaVfxVertexHelper.rel(charge.center, cam);

        if (live > 0.002D && fall < 1.0D) {
            double drop = fallCurve(fall);
            // visible clamps count into 72–96 for main charges and 42–54 otherwise.
            int visible = visible(charge);
            for (int i = 0; i < visible; i++) {
                // Golden-angle spiral spreads the spears evenly over the disc.
                double a = i * 2.399963229728653D;
                // The term (i + 0.5)/visible under a square root gives equal-area spacing. With
                // visible 72, spear 0 sits at 0.083r and spear 71 at 0.997r.
                double rr = Math.sqrt((i + 0.5D) / Math.max(1.0D, visible)) * charge.radius;
                // Each spear starts 17 to 26 blocks above the center.
                double baseY = 17.0D + ElfariaVfxVertexHelper.hash(charge.seed, i * 17L) * 9.0D;
                // travel exceeds baseY by 1.2 to 3.7, so once drop reaches 1 each spear base ends
                // that far below the center.
                double travel = baseY + 1.2D + ElfariaVfxVertexHelper.hash(charge.seed, 6000L + i) * 2.5D;
                // The sideways wobble of up to 0.2 blocks shrinks to 0 as drop reaches 1, so the
                // spears land straight.
                double wobble = Math.sin(age * 0.20D + i) * (1.0D - drop) * 0.20D;
                Vec3 base = c.add(Math.cos(a) * rr + Math.cos(a + 1.7D) * wobble,
                        baseY - drop * travel,
                        Math.sin(a) * rr + Math.sin(a + 1.7D) * wobble);
                // Size is 0.26 to 0.74, times 1.28 for every sixth spear of a main charge and 0.94
                // otherwise. Spear length is then 4.4 + 3.6·size; for example, size 0.5 gives 6.2.
                double size = (0.26D + ElfariaVfxVertexHelper.hash(charge.seed, 1000L + i) * 0.48D)
                        * (charge.main && i % 6 == 0 ? 1.28D : 0.94D);
                renderSpear(buffer, matrix, base, new Vec3(0.0D, -1.0D, 0.0D), size, 4.4D + size * 3.6D, live, charge.seed + i);
                // Every eighth spear (i = 0, 8, 16…) also gets a thin five-sided prism hanging
                // 1.2·size below its base.
                if ((i & 7) == 0) {
                    Vec3 shardBase = base.add(0.0D, -size * 1.2D, 0.0D);
                    ElfariaAlbisIceSheetRenderer.prism(buffer, matrix, shardBase, size * 1.35D, size * 0.075D, 5, live * 0.46D, charge.seed + 9000L + i);
                }
            }
        }

        if (after >= 0.0D) {
            renderChargeImpactTriangles(buffer, matrix, c, charge, after);
        }
    }

    /**
     * Draws a vertical streak at every second spear position, then the explosion lines from impact
     * on.
     */
    private static void renderChargeLines(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Charge charge, float partialTicks) {
        double age = charge.age + partialTicks;
        double fall = Math.min(1.0D, age / charge.fallTicks);
        double after = age - charge.fallTicks;
        double appear = ElfariaVfxVertexHelper.smooth(Math.min(1.0D, age / 8.0D));
        double live = appear * (fall < 1.0D ? 1.0D : Math.max(0.0D, 1.0D - after / 16.0D));
        Vec3 c = ElfariaVfxVertexHelper.rel(charge.center, cam);
        if (live > 0.002D && fall < 1.0D) {
            double drop = fallCurve(fall);
            // visible is already at least 72 for main charges and 42 otherwise, so this cap always
            // yields exactly 72 or 42. Stepping by 2 then draws 36 or 21 streaks.
            int visible = Math.min(visible(charge), charge.main ? 72 : 42);
            for (int i = 0; i < visible; i += 2) {
                double a = i * 2.399963229728653D;
                double rr = Math.sqrt((i + 0.5D) / Math.max(1.0D, visible)) * charge.radius;
                // Heights reuse the spear pass's hash keys (i·17 and 6000 + i), so each streak
                // sits near the spear of the same index, though the drop distances differ
                // slightly.
                double y = 16.0D + ElfariaVfxVertexHelper.hash(charge.seed, i * 17L) * 9.0D - drop * (17.5D + ElfariaVfxVertexHelper.hash(charge.seed, 6000L + i) * 2.8D);
                Vec3 p = c.add(Math.cos(a) * rr, y, Math.sin(a) * rr);
                // Each streak runs from 1.4 above to 4.7 below its point, and its opacity rises
                // from 0.42 to 0.90 of live as drop grows.
                ElfariaVfxVertexHelper.line(buffer, matrix, p.add(0.0D, 1.4D, 0.0D), p.add(0.0D, -4.7D, 0.0D),
                        ElfariaVfxVertexHelper.scaleAlpha(LINE, live * (0.42D + drop * 0.48D)));
            }
        }
        if (after >= 0.0D) {
            renderChargeImpactLines(buffer, matrix, c, charge, after);
        }
    }

    /**
     * Draws the moving streak quad and its motes during flight, then the explosion quads at the
     * impact point.
     */
    private static void renderStrikeQuads(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Strike strike, float partialTicks) {
        double age = strike.age + partialTicks;
        // Impact-only strikes skip the flight: fall is pinned at 1, after equals age, and live is
        // 0, so only the explosion branch can draw. For a normal strike fallTicks is 18, so at age
        // 9 fall is 0.5 and after is −9.
        double fall = strike.impactOnly ? 1.0D : Math.min(1.0D, age / strike.fallTicks);
        double after = strike.impactOnly ? age : age - strike.fallTicks;
        double live = strike.impactOnly ? 0.0D : Math.max(0.0D, 1.0D - Math.max(0.0D, after) / 10.0D);
        Vec3 impact = ElfariaVfxVertexHelper.rel(strike.impact, cam);

        if (!strike.impactOnly && live > 0.002D && fall < 1.0D) {
            double drop = fallCurve(fall);
            // The head position moves from top to impact along the eased drop.
            Vec3 world = strike.top.lerp(strike.impact, drop);
            Vec3 c = ElfariaVfxVertexHelper.rel(world, cam);
            Vec3 dir = strike.impact.subtract(strike.top);
            // A near-zero path, with top equal to impact, falls back to straight down before
            // normalizing.
            if (dir.lengthSqr() < 0.001D) {
                dir = new Vec3(0.0D, -1.0D, 0.0D);
            }
            dir = dir.normalize();
            // side is made perpendicular to dir by crossing with +Z. If dir is parallel to Z, that
            // cross product vanishes and +X is used instead.
            Vec3 side = dir.cross(new Vec3(0.0D, 0.0D, 1.0D));
            if (side.lengthSqr() < 0.001D) {
                side = new Vec3(1.0D, 0.0D, 0.0D);
            }
            side = side.normalize();
            // The quad is at least 7 blocks long, else 40% of the path, and at least 0.32 wide,
            // else 0.18r. It is full width at the head and narrows to 8% of that width at the end
            // lying ahead along dir.
            double length = Math.max(7.0D, strike.top.distanceTo(strike.impact) * 0.40D);
            double width = Math.max(0.32D, strike.radius * 0.18D);
            ElfariaVfxVertexHelper.quad(buffer, matrix,
                    c.add(side.scale(width)),
                    c.add(side.scale(-width)),
                    c.add(dir.scale(length)).add(side.scale(-width * 0.08D)),
                    c.add(dir.scale(length)).add(side.scale(width * 0.08D)),
                    ElfariaVfxVertexHelper.scaleAlpha(BRIGHT, live * 0.88D));
            // 24 motes are scattered across a band 2.4r wide and along the streak length, centered
            // on the head.
            for (int i = 0; i < 24; i++) {
                double h = ElfariaVfxVertexHelper.hash(strike.seed, 23000L + i);
                Vec3 mote = c.add(side.scale((h - 0.5D) * strike.radius * 2.4D))
                        .add(dir.scale((ElfariaVfxVertexHelper.hash(strike.seed, 23100L + i) - 0.5D) * length));
                ElfariaVfxVertexHelper.billboardDiamond(buffer, matrix, mote, strike.radius * (0.022D + h * 0.045D),
                        ElfariaVfxVertexHelper.scaleAlpha(BRIGHT, live * (0.25D + h * 0.52D)));
            }
        }
        if (after >= 0.0D) {
            renderImpactExplosionQuads(buffer, matrix, impact, strike.radius, strike.seed, strike.main, after);
        }
    }

    /**
     * Draws one large spear at the current head, pointing along the flight path, then the
     * explosion triangles.
     */
    private static void renderStrikeTriangles(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Strike strike, float partialTicks) {
        double age = strike.age + partialTicks;
        double fall = strike.impactOnly ? 1.0D : Math.min(1.0D, age / strike.fallTicks);
        double after = strike.impactOnly ? age : age - strike.fallTicks;
        double live = strike.impactOnly ? 0.0D : Math.max(0.0D, 1.0D - Math.max(0.0D, after) / 10.0D);
        if (!strike.impactOnly && live > 0.002D && fall < 1.0D) {
            Vec3 pos = strike.top.lerp(strike.impact, fallCurve(fall));
            Vec3 c = ElfariaVfxVertexHelper.rel(pos, cam);
            Vec3 dir = strike.impact.subtract(strike.top);
            if (dir.lengthSqr() < 0.001D) {
                dir = new Vec3(0.0D, -1.0D, 0.0D);
            }
            // The spear is at least 0.42 thick (else 0.24r) and at least 6.2 long (else 36% of the
            // path).
            renderSpear(buffer, matrix, c, dir.normalize(), Math.max(0.42D, strike.radius * 0.24D),
                    Math.max(6.2D, strike.top.distanceTo(strike.impact) * 0.36D), live, strike.seed);
        }
        if (after >= 0.0D) {
            renderImpactExplosionTriangles(buffer, matrix, ElfariaVfxVertexHelper.rel(strike.impact, cam), strike.radius, strike.seed, strike.main, after);
        }
    }

    /**
     * Draws one line from the fixed top to the moving head, so the trail lengthens as the strike
     * descends, then the explosion lines.
     */
    private static void renderStrikeLines(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Strike strike, float partialTicks) {
        double age = strike.age + partialTicks;
        double fall = strike.impactOnly ? 1.0D : Math.min(1.0D, age / strike.fallTicks);
        double after = strike.impactOnly ? age : age - strike.fallTicks;
        if (!strike.impactOnly && fall < 1.0D) {
            double live = Math.max(0.0D, 1.0D - Math.max(0.0D, after) / 10.0D);
            Vec3 top = ElfariaVfxVertexHelper.rel(strike.top, cam);
            Vec3 impact = ElfariaVfxVertexHelper.rel(strike.impact, cam);
            Vec3 pos = top.lerp(impact, fallCurve(fall));
            ElfariaVfxVertexHelper.line(buffer, matrix, top, pos, ElfariaVfxVertexHelper.scaleAlpha(LINE, live * 0.76D));
        }
        if (after >= 0.0D) {
            renderImpactExplosionLines(buffer, matrix, ElfariaVfxVertexHelper.rel(strike.impact, cam), strike.radius, strike.seed, strike.main, after);
        }
    }

    /**
     * Each of the three impact wrappers enlarges a main charge's explosion radius by 1.25. It also
     * XORs the seed with a fixed constant, so the explosion is seeded differently from the
     * charge's spears and motes.
     */
    private static void renderChargeImpactQuads(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Charge charge, double after) {
        renderImpactExplosionQuads(buffer, matrix, center, charge.radius * (charge.main ? 1.25F : 1.0F), charge.seed ^ 0x51E11A5L, charge.main, after);
    }

    private static void renderChargeImpactTriangles(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Charge charge, double after) {
        renderImpactExplosionTriangles(buffer, matrix, center, charge.radius * (charge.main ? 1.25F : 1.0F), charge.seed ^ 0x51E11A5L, charge.main, after);
    }

    private static void renderChargeImpactLines(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Charge charge, double after) {
        renderImpactExplosionLines(buffer, matrix, center, charge.radius * (charge.main ? 1.25F : 1.0F), charge.seed ^ 0x51E11A5L, charge.main, after);
    }

    /**
     * In the explosion quads, bloom eases from 0 to 1 over 10 ticks after impact. fade stays at 1
     * until after = 34 and eases to 0 by 58; once it is faded, nothing is drawn.
     */
    private static void renderImpactExplosionQuads(BufferBuilder buffer, Matrix4f matrix, Vec3 impact, float radius, long seed, boolean main, double after) {
        double bloom = ElfariaVfxVertexHelper.smooth(Math.min(1.0D, after / 10.0D));
        double fade = 1.0D - ElfariaVfxVertexHelper.smooth(Math.max(0.0D, (after - 34.0D) / 24.0D));
        if (fade <= 0.002D) {
            return;
        }
        double mainScale = main ? 1.24D : 1.0D;
        // flash makes the disc fully opaque at impact and drops over 9 ticks, after which the
        // fade·0.45 floor takes over.
        double flash = 1.0D - ElfariaVfxVertexHelper.smooth(Math.min(1.0D, after / 9.0D));
        // The disc radius grows from 4.6 to 12.6 times radius·mainScale; for a main strike of
        // radius 2 that is about 11.4 to 31.2 blocks. The small y offsets (0.035 and 0.075) stack
        // the layers above the ground and above each other.
        ElfariaAlbisIceSheetRenderer.albisDisc(buffer, matrix, impact.add(0.0D, 0.035D, 0.0D), radius * mainScale * (4.6D + bloom * 8.0D), Math.max(flash, fade * 0.45D), seed, 0.03D);
        ElfariaAlbisIceSheetRenderer.roundSheet(buffer, matrix, impact.add(0.0D, 0.075D, 0.0D), radius * mainScale * (3.3D + bloom * 6.4D), fade * 0.70D, seed + 31L, 0.05D);

        int motes = main ? 58 : 34;
        for (int i = 0; i < motes; i++) {
            double h = ElfariaVfxVertexHelper.hash(seed, 52000L + i);
            double a = h * Math.PI * 2.0D;
            // Mote distance is bloom times a hashed speed of 0.8 to 7.0 scaled radii, so motes
            // burst outward and stop when bloom reaches 1. Their lift decays to 0 by 48 ticks
            // after impact.
            double speed = 0.8D + ElfariaVfxVertexHelper.hash(seed, 52100L + i) * 6.2D;
            double dist = radius * mainScale * bloom * speed;
            double lift = radius * (0.25D + h * 3.0D) * Math.max(0.0D, 1.0D - after / 48.0D);
            Vec3 mote = impact.add(Math.cos(a) * dist, 0.18D + Math.max(0.0D, lift), Math.sin(a) * dist);
            ElfariaVfxVertexHelper.billboardDiamond(buffer, matrix, mote, radius * mainScale * (0.042D + h * 0.110D),
                    ElfariaVfxVertexHelper.scaleAlpha((i & 2) == 0 ? BRIGHT : FROST, fade * (0.35D + h * 0.48D)));
        }

        // Ribbons run from a small ring at 0.22r out to a hashed reach that grows with bloom, with
        // tips raised up to 1.65 scaled radii. Even indices use BLAST and odd ones ICE.
        int ribbons = main ? 34 : 20;
        for (int i = 0; i < ribbons; i++) {
            double h = ElfariaVfxVertexHelper.hash(seed, 54000L + i);
            double a = h * Math.PI * 2.0D;
            double reach = radius * mainScale * (1.8D + bloom * (5.6D + h * 3.2D));
            Vec3 root = impact.add(Math.cos(a) * radius * 0.22D, 0.14D, Math.sin(a) * radius * 0.22D);
            Vec3 tip = impact.add(Math.cos(a) * reach, 0.25D + h * radius * mainScale * 1.65D, Math.sin(a) * reach);
            ElfariaVfxVertexHelper.ribbon(buffer, matrix, root, tip, radius * mainScale * (0.025D + h * 0.030D),
                    0.0D, ElfariaVfxVertexHelper.scaleAlpha((i & 1) == 0 ? BLAST : ICE, fade * 0.62D));
        }
    }

    /**
     * In the triangle layer, bloom runs over 12 ticks and fade starts at 36, reaching 0 by 58.
     */
    private static void renderImpactExplosionTriangles(BufferBuilder buffer, Matrix4f matrix, Vec3 impact, float radius, long seed, boolean main, double after) {
        double bloom = ElfariaVfxVertexHelper.smooth(Math.min(1.0D, after / 12.0D));
        double fade = 1.0D - ElfariaVfxVertexHelper.smooth(Math.max(0.0D, (after - 36.0D) / 22.0D));
        if (fade <= 0.002D) {
            return;
        }
        double mainScale = main ? 1.20D : 1.0D;
        int shards = main ? 74 : 38;
        for (int i = 0; i < shards; i++) {
            double h = ElfariaVfxVertexHelper.hash(seed, 2000L + i);
            double a = h * Math.PI * 2.0D;
            // Shards fly out to 0.7–7.3 scaled radii and rise with bloom. Each is a five-sided
            // prism whose height shrinks by up to 10% as bloom completes.
            double dist = radius * mainScale * bloom * (0.70D + ElfariaVfxVertexHelper.hash(seed, 2100L + i) * 6.6D);
            double lift = radius * mainScale * bloom * (0.04D + ElfariaVfxVertexHelper.hash(seed, 2250L + i) * 1.1D);
            Vec3 base = impact.add(Math.cos(a) * dist, 0.05D + lift, Math.sin(a) * dist);
            double shardHeight = radius * mainScale * (0.58D + ElfariaVfxVertexHelper.hash(seed, i + 2200L) * 1.85D) * Math.max(0.25D, 1.0D - bloom * 0.10D);
            ElfariaAlbisIceSheetRenderer.prism(buffer, matrix, base, shardHeight, radius * mainScale * (0.045D + h * 0.032D), 5, fade * (0.54D + h * 0.22D), seed + i);
        }

        // The outward spears tilt 0.4 horizontally against an upward component of 1.0 to 1.52.
        // Each spear center is pushed 1.05 scaled radii along that direction, so it rises from its
        // base point.
        int spears = main ? 14 : 7;
        for (int i = 0; i < spears; i++) {
            double h = ElfariaVfxVertexHelper.hash(seed, 62000L + i);
            double a = h * Math.PI * 2.0D;
            double dist = radius * mainScale * (0.9D + bloom * (3.0D + h * 2.6D));
            Vec3 base = impact.add(Math.cos(a) * dist, 0.1D, Math.sin(a) * dist);
            Vec3 dir = new Vec3(Math.cos(a) * 0.4D, 1.0D + h * 0.52D, Math.sin(a) * 0.4D).normalize();
            renderSpear(buffer, matrix, base.add(dir.scale(radius * mainScale * 1.05D)), dir, radius * mainScale * (0.12D + h * 0.12D),
                    radius * mainScale * (2.4D + h * 2.8D), fade * 0.62D, seed + 62000L + i);
        }
    }

    /**
     * In the line layer, bloom runs over 10 ticks and fade starts at 32, reaching 0 by 56, two
     * ticks before the other layers.
     */
    private static void renderImpactExplosionLines(BufferBuilder buffer, Matrix4f matrix, Vec3 impact, float radius, long seed, boolean main, double after) {
        double bloom = ElfariaVfxVertexHelper.smooth(Math.min(1.0D, after / 10.0D));
        double fade = 1.0D - ElfariaVfxVertexHelper.smooth(Math.max(0.0D, (after - 32.0D) / 24.0D));
        if (fade <= 0.002D) {
            return;
        }
        double mainScale = main ? 1.24D : 1.0D;
        // Rays are evenly spaced by index, with up to ±0.08 rad of hashed jitter. Their opacity
        // includes bloom, so they are invisible at the moment of impact and strengthen over 10
        // ticks.
        int rays = main ? 72 : 44;
        for (int i = 0; i < rays; i++) {
            double a = i * Math.PI * 2.0D / rays;
            double jitter = (ElfariaVfxVertexHelper.hash(seed, 71000L + i) - 0.5D) * 0.16D;
            double ca = Math.cos(a + jitter);
            double sa = Math.sin(a + jitter);
            Vec3 p0 = impact.add(ca * radius * mainScale * 0.32D, 0.08D, sa * radius * mainScale * 0.32D);
            Vec3 p1 = impact.add(ca * radius * mainScale * (2.0D + bloom * 8.2D), 0.1D + ElfariaVfxVertexHelper.hash(seed, 72000L + i) * radius * 0.22D, sa * radius * mainScale * (2.0D + bloom * 8.2D));
            ElfariaVfxVertexHelper.line(buffer, matrix, p0, p1, ElfariaVfxVertexHelper.scaleAlpha(LINE, fade * bloom * 0.68D));
        }
        // Arcs rise from a 0.45r ring to tips whose height decays to 0 at 56 ticks after impact,
        // flattening them as they spread.
        int arcs = main ? 32 : 18;
        for (int i = 0; i < arcs; i++) {
            double h = ElfariaVfxVertexHelper.hash(seed, 73000L + i);
            double a = h * Math.PI * 2.0D;
            Vec3 p0 = impact.add(Math.cos(a) * radius * mainScale * 0.45D, 0.16D, Math.sin(a) * radius * mainScale * 0.45D);
            Vec3 p1 = impact.add(Math.cos(a) * radius * mainScale * (2.0D + bloom * 5.2D), radius * mainScale * (0.65D + h * 3.0D) * Math.max(0.0D, 1.0D - after / 56.0D), Math.sin(a) * radius * mainScale * (2.0D + bloom * 5.2D));
            ElfariaVfxVertexHelper.line(buffer, matrix, p0, p1, ElfariaVfxVertexHelper.scaleAlpha(BLAST, fade * 0.48D));
        }
        // This round outline expands from 2.4 to 9.6 scaled radii with bloom.
        ElfariaAlbisIceSheetRenderer.roundLines(buffer, matrix, impact.add(0.0D, 0.10D, 0.0D), radius * mainScale * (2.4D + bloom * 7.2D), fade * 0.55D, seed + 44L, 0.075D);
    }

    /**
     * Builds an eight-sided double cone around center. The tip lies 0.62·length ahead along
     * direction and the tail 0.38·length behind, so center divides the spear 62/38; radius sets
     * the ring's size.
     */
    private static void renderSpear(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 direction, double radius,
                                    double length, double live, long seed) {
        if (live <= 0.002D) {
            return;
        }
        Vec3 down = direction.normalize();
        // right and side form a basis perpendicular to the direction. The +X fallback covers a
        // direction parallel to Z, where the cross product is zero.
        Vec3 right = down.cross(new Vec3(0.0D, 0.0D, 1.0D));
        if (right.lengthSqr() < 0.001D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        right = right.normalize();
        Vec3 side = down.cross(right).normalize();
        Vec3 tip = center.add(down.scale(length * 0.62D));
        Vec3 tail = center.subtract(down.scale(length * 0.38D));
        int sides = 8;
        for (int i = 0; i < sides; i++) {
            double a0 = i * Math.PI * 2.0D / sides;
            double a1 = (i + 1) * Math.PI * 2.0D / sides;
            Vec3 p0 = center.add(right.scale(Math.cos(a0) * radius)).add(side.scale(Math.sin(a0) * radius));
            Vec3 p1 = center.add(right.scale(Math.cos(a1) * radius)).add(side.scale(Math.sin(a1) * radius));
            // Each face gets a triangle to the tip and a dimmer triangle to the tail. The tail
            // triangle lists p1 before p0 because it lies on the opposite side of the ring.
            ElfariaVfxVertexHelper.tri(buffer, matrix, p0, p1, tip, ElfariaVfxVertexHelper.scaleAlpha((i & 1) == 0 ? BRIGHT : ICE, live));
            ElfariaVfxVertexHelper.tri(buffer, matrix, p1, p0, tail, ElfariaVfxVertexHelper.scaleAlpha((i & 1) == 0 ? ICE_SOFT : DEEP, live * 0.66D));
            // On even faces, a thin bright sliver 0.09·radius wide runs from 68% to 96% of the way
            // from the ring to the tip.
            if ((i & 1) == 0) {
                Vec3 edge = p0.lerp(tip, 0.68D);
                Vec3 edge2 = p0.lerp(tip, 0.96D);
                ElfariaVfxVertexHelper.tri(buffer, matrix,
                        edge.add(right.scale(radius * 0.045D)),
                        edge.add(right.scale(-radius * 0.045D)),
                        edge2,
                        ElfariaVfxVertexHelper.scaleAlpha(CORE, live * 0.86D));
            }
        }
    }

    /**
     * For example, a main charge with count 30 shows 72 spears, with count 80 shows 80, and with
     * count 200 shows 96; a non-main charge with count 30 shows 42.
     */
    private static int visible(Charge charge) {
        return Math.min(charge.main ? Math.max(charge.count, 72) : Math.max(charge.count, 42), charge.main ? 96 : 54);
    }

    /**
     * Smoothstep after clamping to 0..1: 0.25 maps to 0.15625, 0.5 to 0.5 and 0.75 to 0.84375, so
     * falls start and end slowly.
     */
    private static double fallCurve(double fall) {
        fall = Math.max(0.0D, Math.min(1.0D, fall));
        return fall * fall * (3.0D - 2.0D * fall);
    }

    /**
     * Scans downward for the first solid, non-fluid block with air above it and returns a point just on top of it.
     */
    private static Vec3 snapToGround(Vec3 pos, double radius) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a loaded level, the point is returned unchanged.
        if (level == null) {
            return pos;
        }

        BlockPos.MutableBlockPos block = new BlockPos.MutableBlockPos();
        int x = Mth.floor(pos.x);
        int z = Mth.floor(pos.z);
        // The scan runs from 18 above to 48 below the point, clamped inside build height; for
        // example, y 70.3 scans from 88 down to 22.
        int top = Math.min(level.getMaxBuildHeight() - 2, Mth.floor(pos.y) + 18);
        int bottom = Math.max(level.getMinBuildHeight() + 1, Mth.floor(pos.y) - 48);

        for (int y = top; y >= bottom; y--) {
            block.set(x, y, z);
            BlockState state = level.getBlockState(block);
            // Air and any block holding a fluid are skipped, so fluid surfaces and blocks
            // containing fluid never count as ground.
            if (state.isAir() || !state.getFluidState().isEmpty()) {
                continue;
            }
            // The first qualifying block from the top wins, so a point under an overhang within 18
            // blocks snaps onto the overhang's top surface.
            if (level.getBlockState(block.above()).isAir()) {
                // Keeps x and z as given and places y 0.04 above the block's top face.
                return new Vec3(pos.x, y + 1.04D, pos.z);
            }
        }
        // If no ground is found, the point is lifted by 5% of radius. Callers pass at least 1, so
        // the lift is at least 0.05.
        return pos.add(0.0D, Math.max(0.0D, radius * 0.05D), 0.0D);
    }

    /**
     * Everything but center can change, because refresh merges later spawns into an existing
     * charge.
     */
    private static final class Charge {
        private final Vec3 center;
        private float radius;
        private int count;
        private long seed;
        private boolean main;
        private int age;
        private int life;
        private int fallTicks;

        private Charge(Vec3 center, float radius, int count, long seed, boolean main) {
            this.center = center;
            this.radius = radius;
            this.count = count;
            this.seed = seed;
            this.main = main;
            // Main charges fall for 60 ticks and live 122 in total; other charges fall for 52 and
            // live 100.
            this.fallTicks = main ? 60 : 52;
            this.life = fallTicks + (main ? 62 : 48);
        }

        /**
         * Merging keeps the larger radius and count, mixes the seeds, and makes main sticky. Life
         * is extended so the impact phase still lasts its full length counted from the later of
         * impact and the current age. Because fallTicks may rise to 60 here, a charge that becomes
         * main partway through its fall continues it.
         */
        private void refresh(float radius, int count, long seed, boolean main) {
            this.radius = Math.max(this.radius, radius);
            this.count = Math.max(this.count, count);
            this.seed ^= seed;
            this.main = this.main || main;
            // For example, a non-main charge at age 30 refreshed with main true gets fallTicks 60
            // and life max(100, 60 + 62) = 122.
            this.fallTicks = this.age < this.fallTicks && this.main ? 60 : this.fallTicks;
            this.life = Math.max(this.life, Math.max(this.age, this.fallTicks) + (this.main ? 62 : 48));
        }

        private boolean dead() {
            return age > life;
        }
    }

    /**
     * A Strike never changes after construction except for its age, which tick advances.
     */
    private static final class Strike {
        private final Vec3 top;
        private final Vec3 impact;
        private final float radius;
        private final long seed;
        private final boolean main;
        private final boolean impactOnly;
        private final int fallTicks;
        private final int life;
        private int age;

        private Strike(Vec3 top, Vec3 impact, float radius, long seed, boolean main, boolean impactOnly) {
            this.top = top;
            this.impact = impact;
            this.radius = radius;
            this.seed = seed;
            this.main = main;
            this.impactOnly = impactOnly;
            // Normal strikes fly for 18 ticks and live 76; impact-only strikes live 62 ticks, all
            // of it spent in the explosion.
            this.fallTicks = impactOnly ? 0 : 18;
            this.life = impactOnly ? 62 : fallTicks + 58;
        }

        private boolean dead() {
            return age > life;
        }
    }
}
