/*
 * Keeps client-side ice-strike visual effects in static lists and draws them as triangle and line
 * geometry when the entropy feature reports that a fallback is needed. spawnCharge and spawnStrike
 * snap their points to the ground and add or merge entries. Each tick advances ages, turns a
 * landed charge or strike into one freeze field plus a scan of nearby terrain for frozen block
 * tops, and then removes expired entries. render draws charges, strikes and frozen surfaces from
 * the same lists, while the snapshot methods copy that state, with an interpolated age, into
 * records for other renderers in the package. The lists are plain unsynchronized ArrayLists, so
 * spawn, tick and render are expected to run on the same thread, and a freeze field only appears
 * once tick has run past a charge's or strike's landing tick.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class ElfariaStellasNateaVfxClient {
    /**
     * Charges in arrival order, with index 0 the oldest; spawnCharge keeps at most three and
     * evicts from the front.
     */
    private static final List<Charge> CHARGES = new ArrayList<>();
    /**
     * Strikes in arrival order, capped at 64 by spawnStrike, which drops the oldest first.
     */
    private static final List<Strike> STRIKES = new ArrayList<>();
    /**
     * Capped at four with the oldest dropped. The order matters because freezeRenderSnapshot walks
     * from the end to find the newest field.
     */
    private static final List<FreezeField> FREEZE_FIELDS = new ArrayList<>();
    /**
     * One entry per frozen block column, across all fields, capped at 3600 in buildFrozenSurfaces
     * with the oldest dropped first.
     */
    private static final List<FrozenSurface> FROZEN_SURFACES = new ArrayList<>();

    private static final boolean DEBUG = true;
    /**
     * Time of the last printed debug message, used by debug to throttle repeats to one per 180 ms.
     */
    private static long lastDebugMs;
    /**
     * Cleared by every spawnStrike, so the "fallback renderer ACTIVE" message is printed once per
     * strike rather than once per frame.
     */
    private static boolean fallbackRenderSeen;

    /**
     * Packed colours from the helper's rgba. DEEP and ICE shade the lower crystal facets, CLEAR
     * and WHITE the upper ones, CORE the inner core, and EDGE the line passes.
     */
    private static final int DEEP = ElfariaVfxVertexHelper.rgba(18, 92, 190, 215);
    private static final int ICE = ElfariaVfxVertexHelper.rgba(54, 190, 246, 224);
    private static final int CLEAR = ElfariaVfxVertexHelper.rgba(130, 235, 255, 212);
    private static final int WHITE = ElfariaVfxVertexHelper.rgba(246, 255, 255, 246);
    private static final int CORE = ElfariaVfxVertexHelper.rgba(220, 252, 255, 232);
    private static final int EDGE = ElfariaVfxVertexHelper.rgba(235, 255, 255, 238);

    private ElfariaStellasNateaVfxClient() {
    }

    /**
     * Runs the debug cycle and init on every packet before touching the list. The center is
     * grounded before the merge test, so distances compare points that were both snapped.
     */
    public static void spawnCharge(Vec3 center, float radius, int count, long seed, boolean main) {
        center = snapToGround(center);
        debug("charge packet radius=" + radius + " count=" + count + " main=" + main);
        ElfariaStellasNateaEntropyFeature.beginDebugCycle();
        ElfariaStellasNateaEntropyFeature.init();
        for (Charge charge : CHARGES) {
            // A new charge landing within max(4 blocks, about 0.59 × radius) of an existing one
            // that has not yet coated merges into it rather than adding a second. For example,
            // radius 10 gives a squared limit of 35, about 5.9 blocks, and radius 6 falls back to
            // the 16 floor, which is 4 blocks.
            if (!charge.coatingSpawned && charge.center.distanceToSqr(center) <= Math.max(16.0D, radius * radius * 0.35D)) {
                charge.refresh(radius, count, seed, main);
                return;
            }
        }
        // Adding a fourth charge drops the oldest one, even if that charge has not yet spawned its
        // freeze field.
        CHARGES.add(new Charge(center, radius, count, seed, main));
        while (CHARGES.size() > 3) CHARGES.remove(0);
    }

    public static void spawnStrike(Vec3 top, Vec3 impact, float radius, long seed, boolean main) {
        impact = snapToGround(impact);
        // Lets render report the fallback state again for this strike.
        fallbackRenderSeen = false;
        debug("strike packet radius=" + radius + " main=" + main + " impact=" + Math.round(impact.x) + "," + Math.round(impact.y) + "," + Math.round(impact.z));
        ElfariaStellasNateaEntropyFeature.beginDebugCycle();
        ElfariaStellasNateaEntropyFeature.init();
        // A top within 3 blocks of the impact (squared distance 9) means there is no visible fall.
        // Strike then sets fallTicks to 0, and tick spawns the coating on the very first call.
        boolean impactOnly = top.distanceToSqr(impact) <= 9.0D;
        STRIKES.add(new Strike(top, impact, radius, seed, main, impactOnly));
        while (STRIKES.size() > 64) STRIKES.remove(0);
    }

    /**
     * The coating check runs before the age increment. A main charge with fallTicks 60 therefore
     * spawns its field on the tick whose check sees age 60, which is the 61st tick call after
     * spawning. Removal comes last, so a coating is never lost to an entry expiring on the same
     * tick.
     */
    public static void tick() {
        for (Charge charge : CHARGES) {
            if (!charge.coatingSpawned && charge.age >= charge.fallTicks) {
                charge.coatingSpawned = true;
                // Scales the charge radius into a field radius that spawnFreezeField then clamps.
                // For example, radius 4 main gives 32.8, inside [24, 40], and radius 4 non-main
                // gives 21.6, inside [12, 24].
                spawnFreezeField(charge.center, charge.radius * (charge.main ? 8.2F : 5.4F), charge.seed ^ 0x51E11A5L, charge.main);
            }
            charge.age++;
        }
        for (Strike strike : STRIKES) {
            if (!strike.coatingSpawned && (strike.impactOnly || strike.age >= strike.fallTicks)) {
                strike.coatingSpawned = true;
                // Strikes use larger multipliers than charges. For example, radius 5 main gives
                // 48, which is clamped to 40.
                spawnFreezeField(strike.impact, strike.radius * (strike.main ? 9.6F : 5.8F), strike.seed, strike.main);
            }
            strike.age++;
        }
        for (FreezeField field : FREEZE_FIELDS) field.age++;
        for (FrozenSurface surface : FROZEN_SURFACES) surface.age++;
        // dead is age > life, so an entry is still drawn on the tick where age equals life.
        CHARGES.removeIf(Charge::dead);
        STRIKES.removeIf(Strike::dead);
        FREEZE_FIELDS.removeIf(FreezeField::dead);
        FROZEN_SURFACES.removeIf(FrozenSurface::dead);
    }

    /**
     * Freeze fields are never drawn here; they leave this class only through freezeRenderSnapshot.
     * The world-fallback query is only asked while charges or strikes exist, and the surface query
     * only while frozen surfaces exist.
     */
    public static void render(PoseStack poseStack, float partialTicks) {
        if (CHARGES.isEmpty() && STRIKES.isEmpty() && FROZEN_SURFACES.isEmpty()) return;
        boolean worldFallback = (!CHARGES.isEmpty() || !STRIKES.isEmpty()) && ElfariaStellasNateaEntropyFeature.worldFallbackNeeded();
        boolean surfaceFallback = !FROZEN_SURFACES.isEmpty() && ElfariaStellasNateaEntropyFeature.surfaceFallbackNeeded();
        if (!worldFallback && !surfaceFallback) return;
        if (!fallbackRenderSeen) {
            fallbackRenderSeen = true;
            debug("emergency fallback renderer ACTIVE world=" + worldFallback + " surface=" + surfaceFallback);
        }

        // The helper's ice state brackets both passes. The triangle buffer is finished before the
        // line buffer is begun, and endIce comes after both.
        ElfariaVfxVertexHelper.beginIce();
        Vec3 camera = ElfariaVfxVertexHelper.camera();
        Matrix4f matrix = poseStack.last().pose();
        BufferBuilder triangles = ElfariaVfxVertexHelper.beginTriangles();
        if (worldFallback) {
            for (Charge charge : CHARGES) renderCharge(triangles, matrix, camera, charge, partialTicks);
            for (Strike strike : STRIKES) renderStrike(triangles, matrix, camera, strike, partialTicks);
        }
        if (surfaceFallback) renderFrozenSurfaces(triangles, matrix, camera, partialTicks);
        ElfariaVfxVertexHelper.finish(triangles);

        // Only charges and strikes have an outline pass; frozen surfaces are triangles only.
        if (worldFallback) {
            BufferBuilder lines = ElfariaVfxVertexHelper.beginLines();
            for (Charge charge : CHARGES) renderChargeEdges(lines, matrix, camera, charge, partialTicks);
            for (Strike strike : STRIKES) renderStrikeEdges(lines, matrix, camera, strike, partialTicks);
            ElfariaVfxVertexHelper.finish(lines);
        }
        ElfariaVfxVertexHelper.endIce();
    }

    /**
     * Visibility is a 7-tick fade-in multiplied by an 18-tick fade-out that starts at landing. For
     * example, at age 3.5 the fade-in is smooth(0.5) = 0.5, and 9 ticks after landing the fade-out
     * is 0.5.
     */
    private static void renderCharge(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Charge charge, float partialTicks) {
        double age = charge.age + partialTicks;
        double fall = smooth(Math.min(1.0D, age / Math.max(1.0D, charge.fallTicks)));
        double after = age - charge.fallTicks;
        double appear = smooth(Math.min(1.0D, age / 7.0D));
        double live = appear * (after <= 0.0D ? 1.0D : Math.max(0.0D, 1.0D - after / 18.0D));
        if (live <= 0.002D) return;

        // Clamps the requested count to [48, 62] for main and [30, 42] otherwise. For example, 100
        // on a main charge gives 62, and 10 on a non-main charge gives 30.
        int count = Math.min(charge.main ? 62 : 42, Math.max(charge.main ? 48 : 30, charge.count));
        for (int i = 0; i < count; i++) {
            double h0 = ElfariaVfxVertexHelper.hash(charge.seed, 9100L + i * 3L);
            double h1 = ElfariaVfxVertexHelper.hash(charge.seed, 9200L + i * 5L);
            double h2 = ElfariaVfxVertexHelper.hash(charge.seed, 9300L + i * 7L);
            // Each step turns by the golden angle (about 2.4 rad), and the radius grows with
            // sqrt((i + 0.5) / count). Together these spread crystals evenly over the disc as a
            // sunflower spiral.
            double a = i * 2.399963229728653D + h0 * 0.18D;
            double rr = Math.sqrt((i + 0.5D) / count) * charge.radius * (0.88D + h1 * 0.30D);
            double startY = 17.0D + h1 * 9.0D;
            double delay = h2 * (charge.main ? 18.0D : 11.0D);
            // The divisor shrinks by 0.42 × delay, so a delayed crystal falls faster but still
            // lands 0.58 × delay ticks after fallTicks. For example, delay 10 and fallTicks 60
            // give a divisor of 55.8 and a landing at age 65.8.
            double localFall = smooth(Math.max(0.0D, Math.min(1.0D, (age - delay) / Math.max(1.0D, charge.fallTicks - delay * 0.42D))));
            // Fully fallen crystals end 0.35 to 1.75 blocks below the snapped center, so they bury
            // their tips in the ground.
            double y = startY - localFall * (startY + 0.35D + h2 * 1.4D);
            Vec3 world = charge.center.add(Math.cos(a) * rr, y, Math.sin(a) * rr);
            Vec3 center = ElfariaVfxVertexHelper.rel(world, camera);
            double radius = 0.24D + h0 * 0.34D;
            double length = 4.4D + h1 * 3.4D;
            // On main charges, the crystals at i = 0, 9, 18 and so on are drawn thicker and
            // longer.
            if (charge.main && i % 9 == 0) {
                radius *= 1.42D;
                length *= 1.34D;
            }
            // The axis points almost straight down, with a small horizontal lean turned 0.8 rad
            // from the crystal's own angle.
            Vec3 axis = new Vec3(Math.cos(a + 0.8D) * 0.035D, -1.0D, Math.sin(a + 0.8D) * 0.035D).normalize();
            facetedCrystal(buffer, matrix, center, axis, radius, length, live * (0.78D + h2 * 0.22D), charge.seed + i * 29L);
        }
        // after counts ticks since landing, and renderFallbackExplosion itself ends the burst at
        // 70.
        if (after >= 0.0D) {
            renderFallbackExplosion(buffer, matrix, ElfariaVfxVertexHelper.rel(charge.center, camera), charge.radius, charge.seed, charge.main, after);
        }
    }

    /**
     * Uses the same spiral and fall timing as renderCharge, but with different hash salts and
     * radii, so the lines fall near the crystals rather than on them. They fade out faster, over
     * 14 ticks.
     */
    private static void renderChargeEdges(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Charge charge, float partialTicks) {
        double age = charge.age + partialTicks;
        double fall = smooth(Math.min(1.0D, age / Math.max(1.0D, charge.fallTicks)));
        double after = age - charge.fallTicks;
        double live = smooth(Math.min(1.0D, age / 7.0D)) * (after <= 0.0D ? 1.0D : Math.max(0.0D, 1.0D - after / 14.0D));
        if (live <= 0.002D) return;
        // Uses half the requested count, clamped to [22, 28] for main and [14, 18] otherwise.
        int count = Math.min(charge.main ? 28 : 18, Math.max(charge.main ? 22 : 14, charge.count / 2));
        for (int i = 0; i < count; i++) {
            double h0 = ElfariaVfxVertexHelper.hash(charge.seed, 10100L + i * 3L);
            double h1 = ElfariaVfxVertexHelper.hash(charge.seed, 10200L + i * 5L);
            double a = i * 2.399963229728653D + h0 * 0.20D;
            double rr = Math.sqrt((i + 0.5D) / count) * charge.radius;
            double startY = 17.5D + h1 * 8.0D;
            double delay = h0 * (charge.main ? 18.0D : 11.0D);
            double localFall = smooth(Math.max(0.0D, Math.min(1.0D, (age - delay) / Math.max(1.0D, charge.fallTicks - delay * 0.42D))));
            Vec3 world = charge.center.add(Math.cos(a) * rr, startY - localFall * (startY + 0.5D), Math.sin(a) * rr);
            Vec3 c = ElfariaVfxVertexHelper.rel(world, camera);
            double len = 4.0D + h0 * 3.0D;
            // A vertical streak reaching 0.48 of its length above the point and 0.56 below it.
            ElfariaVfxVertexHelper.line(buffer, matrix, c.add(0, len * 0.48D, 0), c.add(0, -len * 0.56D, 0), ElfariaVfxVertexHelper.scaleAlpha(EDGE, live * 0.70D));
        }
        if (after >= 0.0D) renderFallbackExplosionEdges(buffer, matrix, ElfariaVfxVertexHelper.rel(charge.center, camera), charge.radius, charge.seed, charge.main, after);
    }

    /**
     * scale is max(1, radius), times 1.48 for main; for example, radius 3 main gives 4.44. Every
     * impact piece below sizes itself from scale.
     */
    private static void renderStrike(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Strike strike, float partialTicks) {
        double age = strike.age + partialTicks;
        double scale = Math.max(1.0D, strike.radius) * (strike.main ? 1.48D : 1.0D);
        Vec3 base = ElfariaVfxVertexHelper.rel(strike.impact, camera);

        // The fall phase is drawn until one tick after landing. live starts dropping one tick
        // before landing and is 0.5 when the phase stops.
        if (!strike.impactOnly && age < strike.fallTicks + 1.0D) {
            double fall = smooth(Math.min(1.0D, age / Math.max(1.0D, strike.fallTicks)));
            Vec3 world = strike.top.lerp(strike.impact, fall);
            Vec3 center = ElfariaVfxVertexHelper.rel(world, camera);
            Vec3 axis = strike.impact.subtract(strike.top);
            // A top equal to the impact would leave no direction, so the code falls back to
            // straight down.
            if (axis.lengthSqr() < 0.001D) axis = new Vec3(0, -1, 0);
            axis = axis.normalize();
            double live = 1.0D - smooth(Math.max(0.0D, (age - strike.fallTicks + 1.0D) / 4.0D));
            double radius = Math.max(0.56D, strike.radius * 0.46D);
            double length = Math.max(8.5D, strike.top.distanceTo(strike.impact) * 0.60D);
            facetedCrystal(buffer, matrix, center, axis, radius, length, live, strike.seed);
            // A thinner inner crystal, pulled back along the axis by 10% of the length, trails the
            // main one.
            facetedCrystal(buffer, matrix, center.subtract(axis.scale(length * 0.10D)), axis, radius * 0.48D, length * 0.86D, live * 0.88D, strike.seed ^ 0x515A11L);
            // Sub-crystals are spread evenly around a ring and turn 0.02 rad per tick. They reuse
            // the main crystal's fall progress, so all of them land together.
            int bombardment = strike.main ? 12 : 7;
            for (int i = 0; i < bombardment; i++) {
                double h0 = ElfariaVfxVertexHelper.hash(strike.seed, 11800L + i * 19L);
                double h1 = ElfariaVfxVertexHelper.hash(strike.seed, 11870L + i * 23L);
                double a = i * Math.PI * 2.0D / bombardment + h0 * 0.34D + age * 0.020D;
                double rr = scale * (1.4D + h1 * 2.8D);
                Vec3 subImpact = strike.impact.add(Math.cos(a) * rr, 0.0D, Math.sin(a) * rr);
                Vec3 subTop = subImpact.add(0.0D, 12.0D + h0 * 8.0D, 0.0D);
                Vec3 subCenter = ElfariaVfxVertexHelper.rel(subTop.lerp(subImpact, fall), camera);
                Vec3 subAxis = subImpact.subtract(subTop).normalize();
                // Addition binds before XOR here, so each index XORs a different offset into the
                // strike seed.
                facetedCrystal(buffer, matrix, subCenter, subAxis, scale * (0.10D + h0 * 0.05D), scale * (1.8D + h1 * 1.8D), live * (0.48D + h1 * 0.25D), strike.seed ^ 0x9100L + i * 41L);
            }
        }

        // For impact-only strikes the burst starts at age 0; otherwise it starts at fallTicks. The
        // 106-tick cutoff matches the point where fade reaches 0.
        double after = strike.impactOnly ? age : age - strike.fallTicks;
        if (after < 0.0D || after > 106.0D) return;
        // The curves run as follows: flash lasts 4 ticks, grow 8, and boom 15. fade holds at 1
        // until tick 60 and then drops to 0 by tick 106.
        double flash = 1.0D - smooth(Math.min(1.0D, after / 4.0D));
        double grow = smooth(Math.min(1.0D, after / 8.0D));
        double boom = smooth(Math.min(1.0D, after / 15.0D));
        double fade = 1.0D - smooth(Math.max(0.0D, (after - 60.0D) / 46.0D));
        if (fade <= 0.002D) return;

        // Two upward pillars that rise and widen with grow: a tall thin spike and a shorter wide
        // base.
        facetedCrystal(buffer, matrix, base.add(0.0D, scale * (1.25D + grow * 0.75D), 0.0D), new Vec3(0, 1, 0), scale * (0.34D + grow * 0.18D), scale * (4.2D + grow * 3.6D), fade, strike.seed ^ 0x6A11L);
        facetedCrystal(buffer, matrix, base.add(0.0D, scale * (0.72D + grow * 0.22D), 0.0D), new Vec3(0, 1, 0), scale * (0.76D + grow * 0.50D), scale * (1.8D + grow * 0.9D), fade * 0.66D, strike.seed ^ 0x6A88L);

        // The flying debris fades in over 3 ticks, starts fading at tick 24 and is gone by tick
        // 48, well before the ground shards.
        double explosionLife = (1.0D - smooth(Math.max(0.0D, (after - 24.0D) / 24.0D))) * smooth(Math.min(1.0D, after / 3.0D));
        int explosionShards = strike.main ? 82 : 44;
        for (int i = 0; i < explosionShards; i++) {
            double h0 = ElfariaVfxVertexHelper.hash(strike.seed, 116000L + i * 13L);
            double h1 = ElfariaVfxVertexHelper.hash(strike.seed, 117000L + i * 17L);
            // Directions follow a golden-angle spiral over the upper hemisphere, with y from 0.08
            // to 1. radial is sqrt(1 − y²), so each direction is already unit length.
            double golden = Math.PI * (3.0D - Math.sqrt(5.0D));
            double y = 0.08D + h0 * 0.92D;
            double radial = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
            double a = i * golden + h1 * 0.34D;
            Vec3 dir = new Vec3(Math.cos(a) * radial, y, Math.sin(a) * radial).normalize();
            // Shards ride outward on a shell that expands with boom. Each shard's distance is set
            // by its own hash.
            double shell = scale * boom * (1.20D + h1 * (strike.main ? 4.6D : 3.0D));
            Vec3 center = base.add(dir.scale(shell)).add(0.0D, scale * 0.20D, 0.0D);
            double shardRadius = scale * (0.045D + h0 * 0.070D);
            double shardLength = scale * (0.80D + h1 * (strike.main ? 2.7D : 1.8D));
            facetedCrystal(buffer, matrix, center, dir, shardRadius, shardLength, explosionLife * (0.68D + h0 * 0.30D), strike.seed ^ 0xB000L + i * 71L);
        }

        // A cluster of steep, near-vertical shards around the center that shares the debris
        // lifetime.
        int flashCore = strike.main ? 18 : 10;
        for (int i = 0; i < flashCore; i++) {
            double h = ElfariaVfxVertexHelper.hash(strike.seed, 119000L + i * 31L);
            double a = i * Math.PI * 2.0D / flashCore + h * 0.30D;
            Vec3 dir = new Vec3(Math.cos(a) * 0.42D, 1.0D + h * 0.75D, Math.sin(a) * 0.42D).normalize();
            Vec3 center = base.add(dir.scale(scale * boom * (0.45D + h * 1.25D))).add(0.0D, scale * 0.26D, 0.0D);
            facetedCrystal(buffer, matrix, center, dir, scale * (0.10D + h * 0.08D), scale * (1.30D + h * 2.50D), explosionLife * 0.96D, strike.seed ^ 0xBC00L + i * 43L);
        }

        // A ring of upright shards that slide outward and lengthen as grow reaches 1, and fade
        // with the long fade curve.
        int shards = strike.main ? 54 : 30;
        for (int i = 0; i < shards; i++) {
            double h0 = ElfariaVfxVertexHelper.hash(strike.seed, 12100L + i * 7L);
            double h1 = ElfariaVfxVertexHelper.hash(strike.seed, 12200L + i * 11L);
            double a = i * Math.PI * 2.0D / shards + h0 * 0.20D;
            double dist = scale * grow * (0.55D + h1 * (strike.main ? 4.3D : 2.8D));
            Vec3 center = base.add(Math.cos(a) * dist, scale * (0.18D + h0 * 0.65D), Math.sin(a) * dist);
            Vec3 axis = new Vec3(Math.cos(a) * (0.28D + h1 * 0.75D), 1.0D + h0 * 0.84D, Math.sin(a) * (0.28D + h1 * 0.75D)).normalize();
            double radius = scale * (0.082D + h0 * 0.092D);
            double length = scale * (1.7D + h1 * (strike.main ? 4.4D : 2.9D)) * (0.72D + grow * 0.38D);
            facetedCrystal(buffer, matrix, center, axis, radius, length, fade * (0.78D + h0 * 0.22D), strike.seed + i * 53L);
        }

        // Low shards tilt only 0.18 to 0.38 upward before normalizing, so they skim outward along
        // the ground.
        int lowShards = strike.main ? 34 : 18;
        for (int i = 0; i < lowShards; i++) {
            double h = ElfariaVfxVertexHelper.hash(strike.seed, 13100L + i * 17L);
            double a = i * Math.PI * 2.0D / lowShards + h * 0.28D;
            Vec3 axis = new Vec3(Math.cos(a), 0.18D + h * 0.20D, Math.sin(a)).normalize();
            Vec3 center = base.add(axis.scale(scale * grow * (1.30D + h * 3.20D))).add(0.0D, scale * 0.10D, 0.0D);
            facetedCrystal(buffer, matrix, center, axis, scale * (0.060D + h * 0.050D), scale * (2.0D + h * 2.9D), fade * 0.86D, strike.seed ^ i * 97L);
        }

        // Crown shards are placed by boom. Their alpha gains up to 0.22 from flash during the
        // first 4 ticks.
        int crown = strike.main ? 22 : 12;
        for (int i = 0; i < crown; i++) {
            double h = ElfariaVfxVertexHelper.hash(strike.seed, 13600L + i * 29L);
            double a = i * Math.PI * 2.0D / crown + h * 0.38D;
            double dist = scale * (0.65D + boom * (1.4D + h * 2.1D));
            Vec3 center = base.add(Math.cos(a) * dist, scale * (0.55D + h * 0.95D), Math.sin(a) * dist);
            Vec3 axis = new Vec3(Math.cos(a) * 0.22D, 1.0D, Math.sin(a) * 0.22D).normalize();
            facetedCrystal(buffer, matrix, center, axis, scale * (0.050D + h * 0.060D), scale * (1.5D + h * 2.6D), fade * (0.52D + 0.22D * flash), strike.seed ^ 0x7700L + i * 37L);
        }
    }

    /**
     * The outline burst lasts 88 ticks, with its fade running from tick 46 to tick 88, so it ends
     * before the solid shards.
     */
    private static void renderStrikeEdges(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Strike strike, float partialTicks) {
        double age = strike.age + partialTicks;
        double after = strike.impactOnly ? age : age - strike.fallTicks;
        if (after < 0.0D || after > 88.0D) return;
        double grow = smooth(Math.min(1.0D, after / 8.0D));
        double fade = 1.0D - smooth(Math.max(0.0D, (after - 46.0D) / 42.0D));
        Vec3 base = ElfariaVfxVertexHelper.rel(strike.impact, camera);
        double scale = Math.max(1.0D, strike.radius) * (strike.main ? 1.48D : 1.0D);
        int rays = strike.main ? 34 : 18;
        for (int i = 0; i < rays; i++) {
            double h = ElfariaVfxVertexHelper.hash(strike.seed, 14100L + i * 13L);
            double a = i * Math.PI * 2.0D / rays + h * 0.25D;
            Vec3 start = base.add(Math.cos(a) * scale * 0.32D, 0.10D, Math.sin(a) * scale * 0.32D);
            // Ray ends spread with grow and drop in height with fade, so the rays flatten as they
            // vanish.
            Vec3 end = base.add(Math.cos(a) * scale * grow * (3.0D + h * 4.1D), scale * (0.48D + h * 1.8D) * fade, Math.sin(a) * scale * grow * (3.0D + h * 4.1D));
            ElfariaVfxVertexHelper.line(buffer, matrix, start, end, ElfariaVfxVertexHelper.scaleAlpha(EDGE, fade * 0.82D));
        }
        int glints = strike.main ? 20 : 10;
        for (int i = 0; i < glints; i++) {
            double h = ElfariaVfxVertexHelper.hash(strike.seed, 14600L + i * 17L);
            // Each glint orbits at 0.035 rad per tick and is drawn as two crossed slanted lines,
            // one in the XY plane and one in the YZ plane.
            double a = i * Math.PI * 2.0D / glints + after * 0.035D + h * 0.7D;
            double rr = scale * (0.7D + grow * (1.6D + h * 2.6D));
            Vec3 c = base.add(Math.cos(a) * rr, scale * (0.18D + h * 0.45D), Math.sin(a) * rr);
            double len = scale * (0.42D + h * 0.55D);
            ElfariaVfxVertexHelper.line(buffer, matrix, c.add(-len, len * 0.45D, 0), c.add(len, -len * 0.45D, 0), ElfariaVfxVertexHelper.scaleAlpha(WHITE, fade * 0.55D));
            ElfariaVfxVertexHelper.line(buffer, matrix, c.add(0, len * 0.45D, -len), c.add(0, -len * 0.45D, len), ElfariaVfxVertexHelper.scaleAlpha(WHITE, fade * 0.55D));
        }
    }

    /**
     * The charge landing burst lasts 70 ticks: a 2.5-tick fade-in, with fade running from tick 34
     * to tick 70. scale uses 1.72 for main and 1.15 otherwise; for example, radius 4 main gives
     * 6.88.
     */
    private static void renderFallbackExplosion(BufferBuilder buffer, Matrix4f matrix, Vec3 base, float radius, long seed, boolean main, double after) {
        if (after < 0.0D || after > 70.0D) return;
        double grow = smooth(Math.min(1.0D, after / 9.0D));
        double fade = 1.0D - smooth(Math.max(0.0D, (after - 34.0D) / 36.0D));
        double live = smooth(Math.min(1.0D, after / 2.5D)) * fade;
        double scale = Math.max(1.0D, radius) * (main ? 1.72D : 1.15D);
        facetedCrystal(buffer, matrix, base.add(0.0D, scale * (1.15D + grow * 0.85D), 0.0D), new Vec3(0, 1, 0), scale * (0.42D + grow * 0.30D), scale * (4.8D + grow * 4.6D), live, seed ^ 0x61A51L);
        int count = main ? 54 : 30;
        for (int i = 0; i < count; i++) {
            double h0 = ElfariaVfxVertexHelper.hash(seed, 18100L + i * 17L);
            double h1 = ElfariaVfxVertexHelper.hash(seed, 18200L + i * 29L);
            double golden = Math.PI * (3.0D - Math.sqrt(5.0D));
            double y = 0.06D + h0 * 0.92D;
            double radial = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
            double a = i * golden + h1 * 0.42D;
            Vec3 dir = new Vec3(Math.cos(a) * radial, y, Math.sin(a) * radial).normalize();
            // Shard distance grows with grow over 9 ticks and reaches up to 5.65 × scale for main.
            double dist = scale * grow * (0.85D + h1 * (main ? 4.8D : 3.0D));
            Vec3 center = base.add(dir.scale(dist)).add(0.0D, scale * 0.12D, 0.0D);
            facetedCrystal(buffer, matrix, center, dir, scale * (0.045D + h0 * 0.070D), scale * (0.90D + h1 * (main ? 3.2D : 2.0D)), live * (0.64D + h0 * 0.34D), seed ^ 0x8100L + i * 71L);
        }
    }

    /**
     * Outline rays for the charge burst end at tick 54, with their fade running from tick 28 to
     * tick 54.
     */
    private static void renderFallbackExplosionEdges(BufferBuilder buffer, Matrix4f matrix, Vec3 base, float radius, long seed, boolean main, double after) {
        if (after < 0.0D || after > 54.0D) return;
        double grow = smooth(Math.min(1.0D, after / 8.0D));
        double fade = 1.0D - smooth(Math.max(0.0D, (after - 28.0D) / 26.0D));
        double scale = Math.max(1.0D, radius) * (main ? 1.72D : 1.15D);
        int rays = main ? 42 : 24;
        for (int i = 0; i < rays; i++) {
            double h = ElfariaVfxVertexHelper.hash(seed, 19100L + i * 31L);
            double a = i * Math.PI * 2.0D / rays + h * 0.34D;
            Vec3 start = base.add(Math.cos(a) * scale * 0.22D, scale * 0.14D, Math.sin(a) * scale * 0.22D);
            Vec3 end = base.add(Math.cos(a) * scale * grow * (2.5D + h * 4.7D), scale * (0.35D + h * 1.65D), Math.sin(a) * scale * grow * (2.5D + h * 4.7D));
            ElfariaVfxVertexHelper.line(buffer, matrix, start, end, ElfariaVfxVertexHelper.scaleAlpha(EDGE, fade * 0.72D));
        }
    }

    /**
     * Builds one crystal of 40 triangles. A tail point sits at −0.42 length, a narrower 8-point
     * ring at −0.14, a full-radius ring at +0.18 and a tip at +0.62, so the crystal spans 1.04 ×
     * length. A 4-sided inner core sits inside. Nearly invisible or degenerate sizes return with
     * nothing drawn.
     */
    private static void facetedCrystal(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 axis, double radius, double length, double live, long seed) {
        if (live <= 0.002D || radius <= 0.001D || length <= 0.001D) return;
        Vec3 n = axis.lengthSqr() < 0.001D ? new Vec3(0, 1, 0) : axis.normalize();
        // The reference vector is switched when n is close to vertical, so the cross product below
        // never collapses to zero.
        Vec3 ref = Math.abs(n.y) > 0.88D ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 right = n.cross(ref).normalize();
        // right, side and n form an orthonormal frame used to lay out both rings.
        Vec3 side = n.cross(right).normalize();
        Vec3 tail = center.subtract(n.scale(length * 0.42D));
        Vec3 lowerCenter = center.subtract(n.scale(length * 0.14D));
        Vec3 upperCenter = center.add(n.scale(length * 0.18D));
        Vec3 tip = center.add(n.scale(length * 0.62D));
        int sides = 8;
        // The seed turns the whole ring, so crystals of equal size still show different facet
        // orientations.
        double rotation = ElfariaVfxVertexHelper.hash(seed, 15100L) * Math.PI * 2.0D;
        for (int i = 0; i < sides; i++) {
            double a0 = rotation + i * Math.PI * 2.0D / sides;
            double a1 = rotation + (i + 1) * Math.PI * 2.0D / sides;
            // Ring vertices are jittered to 90–110% of the radius, so the outline looks chipped
            // rather than regular.
            double wob0 = 0.90D + ElfariaVfxVertexHelper.hash(seed, 15200L + i) * 0.20D;
            double wob1 = 0.90D + ElfariaVfxVertexHelper.hash(seed, 15300L + i) * 0.20D;
            Vec3 l0 = lowerCenter.add(right.scale(Math.cos(a0) * radius * 0.78D * wob0)).add(side.scale(Math.sin(a0) * radius * 0.78D * wob0));
            Vec3 l1 = lowerCenter.add(right.scale(Math.cos(a1) * radius * 0.78D * wob1)).add(side.scale(Math.sin(a1) * radius * 0.78D * wob1));
            Vec3 u0 = upperCenter.add(right.scale(Math.cos(a0) * radius * wob0)).add(side.scale(Math.sin(a0) * radius * wob0));
            Vec3 u1 = upperCenter.add(right.scale(Math.cos(a1) * radius * wob1)).add(side.scale(Math.sin(a1) * radius * wob1));
            // Upper facets cycle WHITE at i = 0 and 4, CLEAR at 2 and 6, and ICE on odd sides.
            // Lower facets alternate ICE and DEEP, which makes the base read darker than the tip.
            int c0 = (i & 3) == 0 ? WHITE : ((i & 1) == 0 ? CLEAR : ICE);
            int c1 = (i & 1) == 0 ? ICE : DEEP;
            ElfariaVfxVertexHelper.tri(buffer, matrix, tail, l1, l0, ElfariaVfxVertexHelper.scaleAlpha(c1, live * 0.86D));
            ElfariaVfxVertexHelper.tri(buffer, matrix, l0, l1, u1, ElfariaVfxVertexHelper.scaleAlpha(c1, live * 0.91D));
            ElfariaVfxVertexHelper.tri(buffer, matrix, l0, u1, u0, ElfariaVfxVertexHelper.scaleAlpha(c0, live));
            ElfariaVfxVertexHelper.tri(buffer, matrix, u0, u1, tip, ElfariaVfxVertexHelper.scaleAlpha(c0, live));
        }
        // The core is 42% of the radius and 74% of the length, drawn with CORE and WHITE at lower
        // alpha to give the crystal a lit center.
        double innerR = radius * 0.42D;
        double innerL = length * 0.74D;
        Vec3 innerTail = center.subtract(n.scale(innerL * 0.36D));
        Vec3 innerTip = center.add(n.scale(innerL * 0.64D));
        for (int i = 0; i < 4; i++) {
            double a0 = rotation + i * Math.PI * 0.5D;
            double a1 = rotation + (i + 1) * Math.PI * 0.5D;
            Vec3 p0 = center.add(right.scale(Math.cos(a0) * innerR)).add(side.scale(Math.sin(a0) * innerR));
            Vec3 p1 = center.add(right.scale(Math.cos(a1) * innerR)).add(side.scale(Math.sin(a1) * innerR));
            ElfariaVfxVertexHelper.tri(buffer, matrix, innerTail, p1, p0, ElfariaVfxVertexHelper.scaleAlpha(CORE, live * 0.60D));
            ElfariaVfxVertexHelper.tri(buffer, matrix, p0, p1, innerTip, ElfariaVfxVertexHelper.scaleAlpha(WHITE, live * 0.72D));
        }
    }

    /**
     * Copies each charge in list order, with age interpolated by partialTicks. Later changes to
     * the lists do not alter the returned array.
     */
    static ChargeRenderSnapshot[] chargeRenderSnapshots(float partialTicks) {
        ChargeRenderSnapshot[] out = new ChargeRenderSnapshot[CHARGES.size()];
        for (int i = 0; i < CHARGES.size(); i++) {
            Charge c = CHARGES.get(i);
            out[i] = new ChargeRenderSnapshot(c.center.x, c.center.y, c.center.z, c.radius, c.count, c.age + partialTicks, c.fallTicks, c.seed, c.main);
        }
        return out;
    }

    /**
     * Copies strikes the same way and also includes life, so consumers can time the burst without
     * this class.
     */
    static StrikeRenderSnapshot[] strikeRenderSnapshots(float partialTicks) {
        StrikeRenderSnapshot[] out = new StrikeRenderSnapshot[STRIKES.size()];
        for (int i = 0; i < STRIKES.size(); i++) {
            Strike s = STRIKES.get(i);
            out[i] = new StrikeRenderSnapshot(s.top.x, s.top.y, s.top.z, s.impact.x, s.impact.y, s.impact.z, s.radius, s.age + partialTicks, s.life, s.fallTicks, s.seed, s.main, s.impactOnly);
        }
        return out;
    }

    /**
     * Returns null when no field exists. t is the fraction of life used: appear completes at 1/7
     * of life, and fade runs from 78% to 100%. For a 600-tick main field, that is about 86 ticks
     * in and from tick 468. The low 24 seed bits are mapped to [0, 1].
     */
    static FreezeRenderSnapshot freezeRenderSnapshot(float partialTicks) {
        // Newest main field wins; otherwise the newest field of any kind.
        FreezeField best = null;
        for (int i = FREEZE_FIELDS.size() - 1; i >= 0; i--) {
            FreezeField f = FREEZE_FIELDS.get(i);
            if (best == null || (f.main && !best.main)) best = f;
            if (f.main) break;
        }
        if (best == null) return null;
        float t = (best.age + partialTicks) / Math.max(1.0F, (float) best.life);
        float appear = (float) smooth(Math.min(1.0D, t * 7.0D));
        float fade = 1.0F - (float) smooth(Math.max(0.0D, (t - 0.78D) / 0.22D));
        return new FreezeRenderSnapshot((float) best.center.x, (float) best.center.y, (float) best.center.z, best.radius, appear * fade, (float) ((best.seed & 0xFFFFFFL) / 16777215.0D), best.main);
    }

    private static void spawnFreezeField(Vec3 center, float radius, long seed, boolean main) {
        // Clamps to [24, 40] blocks for main and [12, 24] otherwise. Life is 600 or 420 ticks,
        // which is 30 or 21 seconds at the normal 20 ticks per second.
        float fieldRadius = Math.max(main ? 24.0F : 12.0F, Math.min(main ? 40.0F : 24.0F, radius));
        int life = main ? 600 : 420;
        FREEZE_FIELDS.add(new FreezeField(center, fieldRadius, life, seed ^ 0xF12E3A5L, main));
        while (FREEZE_FIELDS.size() > 4) FREEZE_FIELDS.remove(0);
        // The surfaces get a differently mixed seed from the field but the same radius and life,
        // so the overlay and the field expire together.
        buildFrozenSurfaces(center, fieldRadius, life, seed ^ 0x7A11CEL, main);
        debug("impact freeze radius=" + Math.round(fieldRadius) + " blocks worldSurfaceObjects=SURFACE_PRIORITY finalTerrainShader=ON freezeLifeTicks=" + life);
    }

    /**
     * Scans square rings outward from the center, so nearer columns fill the per-field cap (2600
     * main, 900 otherwise) first. The radius is clamped to [8, 40] or [8, 24] blocks. Does nothing
     * without a loaded level.
     */
    private static void buildFrozenSurfaces(Vec3 center, float radius, int life, long seed, boolean main) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        int r = Math.max(8, Math.min(main ? 40 : 24, Mth.ceil(radius)));
        int cap = main ? 2600 : 900;
        int baseY = Mth.floor(center.y);
        int added = 0;
        for (int ring = 0; ring <= r && added < cap; ring++) {
            for (int dx = -ring; dx <= ring && added < cap; dx++) {
                for (int dz = -ring; dz <= ring && added < cap; dz++) {
                    // Each ring walks the full square but keeps only its outer edge, so every
                    // column is visited once; ring 0 is the center column alone.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    double distSq = dx * dx + dz * dz;
                    // Keeps the covered area circular; for example, with r = 12 the corner cell at
                    // (9, 9) is 162 > 144 and is skipped.
                    if (distSq > r * r) continue;
                    BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
                    BlockPos found = null;
                    // Searches from 8 blocks above the center down to 4 below and takes the
                    // highest solid, non-fluid block that has two air blocks above it. Columns
                    // with no such block get no overlay.
                    for (int y = baseY + 8; y >= baseY - 4; y--) {
                        scan.set(Mth.floor(center.x) + dx, y, Mth.floor(center.z) + dz);
                        BlockState state = level.getBlockState(scan);
                        if (state.isAir() || !state.getFluidState().isEmpty()) continue;
                        if (!level.getBlockState(scan.above()).isAir() || !level.getBlockState(scan.above(2)).isAir()) continue;
                        found = scan.immutable();
                        break;
                    }
                    if (found == null) continue;
                    // radial runs from 1 at the center to 0 at r. Strength is 0.82 × radial +
                    // 0.18, clamped to [0.22, 1]; for example, r = 24 at distance 12 gives radial
                    // 0.5 and strength 0.59.
                    double radial = 1.0D - Math.sqrt(distSq) / Math.max(1.0D, r);
                    float strength = (float) Math.max(0.22D, Math.min(1.0D, radial * 0.82D + 0.18D));
                    byte mask = exposedSideMask(level, found);
                    // Folding dx and dz into the seed gives each column its own colour choice and
                    // sparkle phase.
                    FROZEN_SURFACES.add(new FrozenSurface(found, mask, life, seed + dx * 73_428_767L + dz * 912_931L, strength));
                    added++;
                }
            }
        }
        while (FROZEN_SURFACES.size() > 3600) FROZEN_SURFACES.remove(0);
    }

    /**
     * Sets bit 1 for +X, 2 for −X, 4 for +Z and 8 for −Z when that neighbour is air, so side
     * skirts are drawn only toward open air.
     */
    private static byte exposedSideMask(ClientLevel level, BlockPos pos) {
        byte mask = 0;
        if (level.getBlockState(new BlockPos(pos.getX() + 1, pos.getY(), pos.getZ())).isAir()) mask |= 1;
        if (level.getBlockState(new BlockPos(pos.getX() - 1, pos.getY(), pos.getZ())).isAir()) mask |= 2;
        if (level.getBlockState(new BlockPos(pos.getX(), pos.getY(), pos.getZ() + 1)).isAir()) mask |= 4;
        if (level.getBlockState(new BlockPos(pos.getX(), pos.getY(), pos.getZ() - 1)).isAir()) mask |= 8;
        return mask;
    }

    private static void renderFrozenSurfaces(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, float partialTicks) {
        for (FrozenSurface surface : FROZEN_SURFACES) {
            // Fades in over the first ninth of life and out over the last tenth; for a 600-tick
            // life, that is roughly ticks 0–67 and 540–600.
            double t = (surface.age + partialTicks) / surface.life;
            double appear = smooth(Math.min(1.0D, t * 9.0D));
            double fade = 1.0D - smooth(Math.max(0.0D, (t - 0.9D) / 0.1D));
            double live = appear * fade;
            if (live <= 0.002D) continue;
            double x = surface.pos.getX() - camera.x;
            double y = surface.pos.getY() - camera.y;
            double z = surface.pos.getZ() - camera.z;
            // The offset puts the overlay just outside the block faces instead of exactly on them,
            // so the two surfaces do not flicker against each other.
            double eps = 0.008D;
            double top = y + 1.0D + eps;
            // Side skirts hang 0.16 to 0.38 blocks below the top face, deeper for stronger columns
            // nearer the center.
            double h = 0.16D + surface.strength * 0.22D;
            // The seed's lowest bit picks CLEAR or WHITE for the top face, giving a checkered
            // variation.
            int topColor = ElfariaVfxVertexHelper.scaleAlpha((surface.seed & 1L) == 0L ? CLEAR : WHITE, live * (0.58D + surface.strength * 0.26D));
            int sideColor = ElfariaVfxVertexHelper.scaleAlpha(ICE, live * (0.42D + surface.strength * 0.22D));
            Vec3 a = new Vec3(x, top, z);
            Vec3 b = new Vec3(x + 1, top, z);
            Vec3 c = new Vec3(x + 1, top, z + 1);
            Vec3 d = new Vec3(x, top, z + 1);
            ElfariaVfxVertexHelper.tri(buffer, matrix, a, b, c, topColor);
            ElfariaVfxVertexHelper.tri(buffer, matrix, a, c, d, topColor);
            double low = top - h;
            if ((surface.sideMask & 1) != 0) {
                Vec3 s0 = new Vec3(x + 1 + eps, low, z);
                Vec3 s1 = new Vec3(x + 1 + eps, low, z + 1);
                Vec3 s2 = new Vec3(x + 1 + eps, top, z + 1);
                Vec3 s3 = new Vec3(x + 1 + eps, top, z);
                ElfariaVfxVertexHelper.tri(buffer, matrix, s0, s1, s2, sideColor);
                ElfariaVfxVertexHelper.tri(buffer, matrix, s0, s2, s3, sideColor);
            }
            if ((surface.sideMask & 2) != 0) {
                Vec3 s0 = new Vec3(x - eps, low, z + 1);
                Vec3 s1 = new Vec3(x - eps, low, z);
                Vec3 s2 = new Vec3(x - eps, top, z);
                Vec3 s3 = new Vec3(x - eps, top, z + 1);
                ElfariaVfxVertexHelper.tri(buffer, matrix, s0, s1, s2, sideColor);
                ElfariaVfxVertexHelper.tri(buffer, matrix, s0, s2, s3, sideColor);
            }
            if ((surface.sideMask & 4) != 0) {
                Vec3 s0 = new Vec3(x + 1, low, z + 1 + eps);
                Vec3 s1 = new Vec3(x, low, z + 1 + eps);
                Vec3 s2 = new Vec3(x, top, z + 1 + eps);
                Vec3 s3 = new Vec3(x + 1, top, z + 1 + eps);
                ElfariaVfxVertexHelper.tri(buffer, matrix, s0, s1, s2, sideColor);
                ElfariaVfxVertexHelper.tri(buffer, matrix, s0, s2, s3, sideColor);
            }
            if ((surface.sideMask & 8) != 0) {
                Vec3 s0 = new Vec3(x, low, z - eps);
                Vec3 s1 = new Vec3(x + 1, low, z - eps);
                Vec3 s2 = new Vec3(x + 1, top, z - eps);
                Vec3 s3 = new Vec3(x, top, z - eps);
                ElfariaVfxVertexHelper.tri(buffer, matrix, s0, s1, s2, sideColor);
                ElfariaVfxVertexHelper.tri(buffer, matrix, s0, s2, s3, sideColor);
            }
            // Bits 8–23 of the seed pick an angle for one tiny white sparkle, which sits 0.28
            // blocks from the column center just above the top face.
            double phase = ((surface.seed >>> 8) & 0xFFFFL) / 65535.0D * Math.PI * 2.0D;
            double sparkle = 0.012D + surface.strength * 0.018D;
            Vec3 p0 = new Vec3(x + 0.5D + Math.cos(phase) * 0.28D, top + 0.004D, z + 0.5D + Math.sin(phase) * 0.28D);
            Vec3 p1 = p0.add(sparkle, 0, -sparkle);
            Vec3 p2 = p0.add(-sparkle, 0, sparkle);
            ElfariaVfxVertexHelper.tri(buffer, matrix, p0, p1, p2, ElfariaVfxVertexHelper.scaleAlpha(WHITE, live * 0.30D));
        }
    }

    /**
     * Scans the column from 18 blocks above to 48 blocks below, limited to the build height, and
     * lands on the first solid, non-fluid block with air above it. It keeps x and z and puts y
     * 1.04 above that block. With no level or no such block, the input is returned unchanged.
     */
    private static Vec3 snapToGround(Vec3 pos) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return pos;
        BlockPos.MutableBlockPos block = new BlockPos.MutableBlockPos();
        int x = Mth.floor(pos.x);
        int z = Mth.floor(pos.z);
        int top = Math.min(level.getMaxBuildHeight() - 2, Mth.floor(pos.y) + 18);
        int bottom = Math.max(level.getMinBuildHeight() + 1, Mth.floor(pos.y) - 48);
        for (int y = top; y >= bottom; y--) {
            block.set(x, y, z);
            BlockState state = level.getBlockState(block);
            if (!state.isAir() && state.getFluidState().isEmpty() && level.getBlockState(block.above()).isAir()) {
                return new Vec3(pos.x, y + 1.04D, pos.z);
            }
        }
        return pos;
    }

    /**
     * The "entropy" prefix exempts these messages from debug's throttle.
     */
    static void debugEntropy(String message) {
        debug("entropy " + message);
    }

    /**
     * Messages within 180 ms of the previous one are dropped, not queued, unless they start with
     * "entropy". Passing messages go to the player's action bar, when a player exists, and to
     * standard output. Every printed message, entropy ones included, restarts the throttle window.
     */
    private static void debug(String message) {
        long now = System.currentTimeMillis();
        if (now - lastDebugMs < 180L && !message.startsWith("entropy")) return;
        lastDebugMs = now;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.literal("[StellasVFX] " + message), true);
        }
        System.out.println("[StellasVFX] " + message);
    }

    /**
     * Clamps to [0, 1] and applies the smoothstep curve 3t² − 2t³; for example, smooth(0.25) =
     * 0.15625 and smooth(0.5) = 0.5.
     */
    private static double smooth(double value) {
        double t = Math.max(0.0D, Math.min(1.0D, value));
        return t * t * (3.0D - 2.0D * t);
    }

    /**
     * Mutable, unlike Strike, because refresh merges later packets into it. life is fallTicks plus
     * the post-landing window: 60 + 86 = 146 for main and 52 + 66 = 118 otherwise.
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
        private boolean coatingSpawned;

        private Charge(Vec3 center, float radius, int count, long seed, boolean main) {
            this.center = center;
            this.radius = radius;
            this.count = count;
            this.seed = seed;
            this.main = main;
            this.fallTicks = main ? 60 : 52;
            this.life = fallTicks + (main ? 86 : 66);
        }

        /**
         * Merging only widens the charge. Radius and count take the larger value, and main status
         * sticks once set. The seed is XOR-ed, which changes the crystal layout. Life can only
         * grow and always leaves at least one post-landing window after the later of landing and
         * the current age.
         */
        private void refresh(float radius, int count, long seed, boolean main) {
            this.radius = Math.max(this.radius, radius);
            this.count = Math.max(this.count, count);
            this.seed ^= seed;
            this.main = this.main || main;
            this.fallTicks = this.main ? 60 : 52;
            this.life = Math.max(this.life, Math.max(age, this.fallTicks) + (this.main ? 86 : 66));
        }

        private boolean dead() {
            return age > life;
        }
    }

    /**
     * Only age and coatingSpawned change after construction. life is 112 for impact-only strikes
     * and 18 + 104 = 122 otherwise, which covers the 106-tick burst after landing.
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
        private boolean coatingSpawned;

        private Strike(Vec3 top, Vec3 impact, float radius, long seed, boolean main, boolean impactOnly) {
            this.top = top;
            this.impact = impact;
            this.radius = radius;
            this.seed = seed;
            this.main = main;
            this.impactOnly = impactOnly;
            this.fallTicks = impactOnly ? 0 : 18;
            this.life = impactOnly ? 112 : fallTicks + 104;
        }

        private boolean dead() {
            return age > life;
        }
    }

    /**
     * One overlaid block column. Its age is counted by tick independently of the field that
     * created it.
     */
    private static final class FrozenSurface {
        private final BlockPos pos;
        private final byte sideMask;
        private final int life;
        private final long seed;
        private final float strength;
        private int age;

        private FrozenSurface(BlockPos pos, byte sideMask, int life, long seed, float strength) {
            this.pos = pos;
            this.sideMask = sideMask;
            this.life = life;
            this.seed = seed;
            this.strength = strength;
        }

        private boolean dead() {
            return age > life;
        }
    }

    /**
     * A freeze area's center, radius and lifetime, read only through freezeRenderSnapshot.
     */
    private static final class FreezeField {
        private final Vec3 center;
        private final float radius;
        private final int life;
        private final long seed;
        private final boolean main;
        private int age;

        private FreezeField(Vec3 center, float radius, int life, long seed, boolean main) {
            this.center = center;
            this.radius = radius;
            this.life = life;
            this.seed = seed;
            this.main = main;
        }

        private boolean dead() {
            return age > life;
        }
    }

    /**
     * Plain value copies for renderers outside this class; age already includes partialTicks.
     */
    record ChargeRenderSnapshot(double x, double y, double z, float radius, int count, float age, int fallTicks, long seed, boolean main) {
    }

    record StrikeRenderSnapshot(double topX, double topY, double topZ, double impactX, double impactY, double impactZ, float radius, float age, int life, int fallTicks, long seed, boolean main, boolean impactOnly) {
    }

    record FreezeRenderSnapshot(float x, float y, float z, float radius, float live, float seed, boolean main) {
    }
}
