/*
 * Drives a timed client-side effect: spawn queues up to three casts between a start and an end
 * point, and a render feature registered with Cosmic Entropy draws them until tick expires them
 * and clear unregisters the feature. Each frame the graph copies the output to base, draws every
 * visible cast's meshes into body, blurs body through two narrow and two wide bloom passes, and
 * composites everything back into the output. Cast age is measured in 50 ms units from its birth,
 * and every mesh, light, bloom and flash value is a piecewise function of that age. The world pass
 * leaves VISIBLE, frameTime, impact and impactFrame for blur, composite and soundGain to read.
 */
package com.github.prinevo.moreskills.client.fx.avalon;

import com.github.prinevo.cosmicentropy.api.render.Capabilities;
import com.github.prinevo.cosmicentropy.api.render.Compatibility;
import com.github.prinevo.cosmicentropy.api.render.CosmicRender;
import com.github.prinevo.cosmicentropy.api.render.MeshBuilder;
import com.github.prinevo.cosmicentropy.api.render.PipelineState;
import com.github.prinevo.cosmicentropy.api.render.RenderContext;
import com.github.prinevo.cosmicentropy.api.render.RenderGraph;
import com.github.prinevo.cosmicentropy.api.render.RenderStage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Presentation-only Cosmic Entropy scene for the Golden Excalibur cast. */
public final class GoldenExcaliburScene {
    /**
     * ROOT prefixes every graph id this feature declares; ASSETS prefixes the shader paths.
     */
    private static final String ROOT = "moreskills:excalibur/", ASSETS = "moreskills:shaders/excalibur/";
    /**
     * CASTS holds live casts in spawn order. VISIBLE is rebuilt by each world pass from the casts
     * that pass frustum culling, sorted farthest first, so its last entry is the nearest cast.
     */
    private static final List<Cast> CASTS = new ArrayList<>(), VISIBLE = new ArrayList<>();
    /**
     * Vertex layout shared by every mesh: position, normal and two texture coordinates as floats
     * at byte offsets 0, 12 and 24. This fills the 32-byte stride given to each MeshBuilder and
     * matches the eight floats each vertex writes.
     */
    private static final List<RenderGraph.Attribute> ATTRIBUTES = List.of(new RenderGraph.Attribute(0, 3, RenderGraph.AttributeType.FLOAT, false, false, 0), new RenderGraph.Attribute(1, 3, RenderGraph.AttributeType.FLOAT, false, false, 12), new RenderGraph.Attribute(2, 2, RenderGraph.AttributeType.FLOAT, false, false, 24));
    /**
     * SOLID draws opaque with no face culling; SHELL draws translucent with back faces culled.
     * mesh picks SOLID only for fully opaque calls that ask for culling.
     */
    private static final PipelineState SOLID = PipelineState.OPAQUE.withCull(PipelineState.Cull.NONE), SHELL = PipelineState.TRANSLUCENT.withCull(PipelineState.Cull.BACK);
    /**
     * Setting the system property moreskills.excalibur.reduceFlashes removes the glow term from
     * uShine and zeroes the kick, flash and impact panel uniforms in the composite.
     */
    private static final boolean IMPACTS = !Boolean.getBoolean("moreskills.excalibur.reduceFlashes");
    /**
     * Quality level from a system property, clamped to 0..2 with 2 as the default. build only
     * tests for 2 when picking mesh resolution, while draw only tests for 0 when picking the
     * counts passed to draw, so level 1 gets the coarser meshes but the full counts.
     */
    private static final int QUALITY = Math.max(0, Math.min(2, Integer.getInteger("moreskills.excalibur.quality", 2)));
    /**
     * Beat ages in the same units as Cast.age. Each impact beat also appears in GLOW_BEATS.
     */
    private static final float[] IMPACT_BEATS = {108, 286, 340, 378}, GLOW_BEATS = {99, 108, 132, 224, 240, 249, 264, 286, 340, 366, 378};
    /**
     * IMPACT_STYLES and IMPACT_HOLDS are indexed by impact beat, then by step. Cast.panel walks
     * the hold lengths, in milliseconds, and returns the style of the step still running; with one
     * 55 ms step per beat, each impact shows one style for 55 ms.
     */
    private static final int[][] IMPACT_STYLES = {{2}, {1}, {4}, {3}};
    private static final float[][] IMPACT_HOLDS = {{55}, {55}, {55}, {55}};
    /**
     * Peak strength of each glow beat, parallel to GLOW_BEATS; both hold eleven entries.
     */
    private static final float[] GLOW_POWER = {0.42f, 1.15f, 0.38f, 0.30f, 0.78f, 0.34f, 0.40f, 1.25f, 1.05f, 0.82f, 1.40f};
    /**
     * Non-null while the render feature is registered; spawn registers it on first need and clear
     * closes it.
     */
    private static CosmicRender.Registration registration;
    // Set while the world pass runs and read by the composite pass.
    private static Cast impact; private static int impactFrame = -1; private static long frameTime;
    private GoldenExcaliburScene() {}

    /**
     * Adds a cast from the start point to the end point. Non-finite input, any coordinate beyond
     * 30,000,000 in magnitude, and a span longer than 8,192 are dropped silently. r is clamped to
     * 10..18 and divided by 18, so scale runs from about 0.56 to 1; r = 14 gives about 0.78.
     */
    public static void spawn(double sx, double sy, double sz, double ex, double ey, double ez, float r, long seed) {
        if (!finite(sx, sy, sz, ex, ey, ez, r)) return;
        if (Math.max(Math.max(Math.abs(sx), Math.abs(sz)), Math.max(Math.abs(ex), Math.abs(ez))) > 30_000_000.0 || Math.abs(sy) > 30_000_000.0 || Math.abs(ey) > 30_000_000.0) return;
        V a = new V(sx, sy, sz), b = new V(ex, ey, ez);
        if (b.sub(a).length() > 8_192) return;
        // System.nanoTime is monotonic, so ages and the duplicate window are unaffected by
        // wall-clock changes.
        long now = System.nanoTime();
        // The same cast arriving again within half a second is ignored; later matching casts animate independently.
        for (Cast c : CASTS) if (c.seed == seed && c.start.equals(a) && c.end.equals(b) && now - c.born < 500_000_000L) return;
        // Once more than three casts are live, the oldest ones are dropped first.
        CASTS.add(new Cast(a, b, Math.max(10f, Math.min(18f, r)) / 18f, seed, now));
        while (CASTS.size() > 3) CASTS.remove(0);
        // The feature is registered at the final stage under a cooperative policy with build as
        // its graph source. It stays registered until clear runs.
        if (registration == null) registration = CosmicRender.register(ROOT + "feature", RenderStage.FINAL, Compatibility.Policy.COOPERATIVE, GoldenExcaliburScene::build);
    }

    /**
     * Drops casts at or past age 596, about 29.8 seconds, which is where draw stops emitting
     * anything. Once none remain, clear also unregisters the feature, so the graph exists only
     * while casts live.
     */
    public static void tick() { long now = System.nanoTime(); CASTS.removeIf(c -> c.age(now) >= 596f); if (CASTS.isEmpty()) clear(); }
    /**
     * Resets all shared state; the next spawn registers the feature again.
     */
    public static void clear() { CASTS.clear(); VISIBLE.clear(); impact = null; impactFrame = -1; if (registration != null) { registration.close(); registration = null; } }

    /**
     * Declares render targets, one texture, eight meshes built here, three programs and six
     * passes; the Capabilities argument is unused. Through the targets each pass writes and the
     * next reads, data flows capture, world, bloom_x, bloom_y, bloom_wide_x, bloom_wide_y, finish.
     */
    static void build(RenderGraph.Builder g, Capabilities ignored) {
        g.resource(ROOT + "base", RenderGraph.Target.hdr(1, false));
        g.resource(ROOT + "body", RenderGraph.Target.hdr(1, true));
        g.resource(ROOT + "bloom_a", RenderGraph.Target.hdr(4, false));
        g.resource(ROOT + "bloom_b", RenderGraph.Target.hdr(4, false));
        g.resource(ROOT + "bloom_c", RenderGraph.Target.hdr(16, false));
        g.resource(ROOT + "bloom_d", RenderGraph.Target.hdr(16, false));
        g.resource(ROOT + "flow", new RenderGraph.Texture("moreskills:textures/excalibur/flow.png", false, true));
        // Mesh resolution depends only on whether QUALITY is 2: the tube has 40 sides by 64 rows
        // at 2, and 24 by 40 otherwise.
        g.resource(ROOT + "tube", tube(QUALITY == 2 ? 40 : 24, QUALITY == 2 ? 64 : 40));
        g.resource(ROOT + "strand", tube(6, QUALITY == 2 ? 48 : 28));
        g.resource(ROOT + "debris", debris());
        g.resource(ROOT + "sphere", sphere(QUALITY == 2 ? 64 : 40, QUALITY == 2 ? 32 : 20));
        g.resource(ROOT + "puff", sphere(20, 12));
        g.resource(ROOT + "ring", ring(QUALITY == 2 ? 96 : 64, 8));
        g.resource(ROOT + "spark", spark());
        // The material program binds Position, Normal and TexCoord to attribute slots 0, 1 and 2,
        // matching ATTRIBUTES.
        g.program(ROOT + "material", new RenderGraph.Program(Map.of(RenderGraph.Stage.VERTEX, ASSETS + "world.vert", RenderGraph.Stage.FRAGMENT, ASSETS + "world.frag"), Map.of(), Map.of("Position", 0, "Normal", 1, "TexCoord", 2), Map.of("fragColor", 0)));
        g.program(ROOT + "blur", RenderGraph.Program.raster(ASSETS + "screen.vert", ASSETS + "bloom.frag"));
        g.program(ROOT + "composite", RenderGraph.Program.raster(ASSETS + "screen.vert", ASSETS + "composite.frag"));

        // Copies the current output into base before the effect draws, so the composite can read
        // the untouched picture while writing to the output.
        g.pass(ROOT + "capture", Map.of("cosmicentropy:output", RenderGraph.Access.READ, ROOT + "base", RenderGraph.Access.WRITE), c -> c.blit("cosmicentropy:output", ROOT + "base", true, false));

        // World reads the scene and every mesh and texture it draws with, and writes only body.
        Map<String, RenderGraph.Access> world = new LinkedHashMap<>();
        world.put("cosmicentropy:scene", RenderGraph.Access.READ);
        world.put(ROOT + "body", RenderGraph.Access.WRITE);
        for (String id : List.of("flow", "tube", "strand", "debris", "sphere", "puff", "ring", "spark")) world.put(ROOT + id, RenderGraph.Access.READ);
        g.pass(ROOT + "world", world, GoldenExcaliburScene::world);
        // Body is blurred horizontally into bloom_a, then vertically into bloom_b. bloom_b is
        // blurred again into the wide pair bloom_c and bloom_d. Only this first pass passes bright
        // = 1, which the shader receives as uExtract.
        g.pass(ROOT + "bloom_x", Map.of(ROOT + "body", RenderGraph.Access.READ, ROOT + "bloom_a", RenderGraph.Access.WRITE), c -> blur(c, "body", "bloom_a", 1, 0, 1));
        g.pass(ROOT + "bloom_y", Map.of(ROOT + "bloom_a", RenderGraph.Access.READ, ROOT + "bloom_b", RenderGraph.Access.WRITE), c -> blur(c, "bloom_a", "bloom_b", 0, 1, 0));
        g.pass(ROOT + "bloom_wide_x", Map.of(ROOT + "bloom_b", RenderGraph.Access.READ, ROOT + "bloom_c", RenderGraph.Access.WRITE), c -> blur(c, "bloom_b", "bloom_c", 1, 0, 0));
        g.pass(ROOT + "bloom_wide_y", Map.of(ROOT + "bloom_c", RenderGraph.Access.READ, ROOT + "bloom_d", RenderGraph.Access.WRITE), c -> blur(c, "bloom_c", "bloom_d", 0, 1, 0));
        // Reads base, body, both bloom results, the scene depth and the flow texture, and writes
        // the final output.
        g.pass(ROOT + "finish", Map.of(ROOT + "base", RenderGraph.Access.READ, ROOT + "body", RenderGraph.Access.READ, ROOT + "bloom_b", RenderGraph.Access.READ, ROOT + "bloom_d", RenderGraph.Access.READ, "cosmicentropy:scene", RenderGraph.Access.READ, ROOT + "flow", RenderGraph.Access.READ, "cosmicentropy:output", RenderGraph.Access.WRITE), GoldenExcaliburScene::composite);
    }

    /**
     * Graph callback. The overload that takes an explicit time runs the same frame logic at a
     * chosen instant.
     */
    private static void world(RenderContext c) { world(c, System.nanoTime()); }

    /**
     * Records frameTime for the later passes and fills body from the scene before clearing it to
     * zero. It then rebuilds VISIBLE and the impact choice from scratch, so nothing carries over
     * from the previous frame.
     */
    static void world(RenderContext c, long now) {
        frameTime = now;
        c.blit("cosmicentropy:scene", ROOT + "body", false, true); c.target(ROOT + "body"); c.state(PipelineState.FULLSCREEN); c.clear(0, 0, 0, 0, false);
        VISIBLE.clear(); impact = null; impactFrame = -1; RenderContext.Frame frame = c.frame();
        for (Cast cast : CASTS) {
            float a = cast.age(frameTime); if (a >= 596f) continue;
            // The culling sphere follows the phase: above the start before age 240, around the
            // beam midpoint until 286, then above the end, lifted far higher from 378. For scale 1
            // at age 260 with the ends 1,000 apart, the center sits 100 above the midpoint and the
            // radius is 500 + 460 = 960.
            V center = a < 240f ? cast.start.add(0, 150f * cast.scale, 0) : a < 286f ? cast.start.lerp(cast.end, .5).add(0, 100f * cast.scale, 0) : cast.end.add(0, a < 378f ? 130f * cast.scale : 600f * cast.scale, 0);
            float radius = a < 240f ? 500f * cast.scale : a < 286f ? (float) (cast.end.sub(cast.start).length() * .5 + 460f * cast.scale) : 1_550f * cast.scale;
            if (!frame.visible(center.x, center.y, center.z, radius, 3_000)) continue;
            // Impact bookkeeping runs only for casts that pass culling. A beat passed while a cast
            // is off screen is consumed later without raising a panel, unless the cast returns
            // within four age units of that beat.
            cast.updateImpact(a, frameTime); VISIBLE.add(cast);
            // When several casts show a panel, the one whose impact was recorded most recently
            // wins.
            int panel = cast.panel(frameTime); if (panel >= 0 && (impact == null || cast.impactAt > impact.impactAt)) { impact = cast; impactFrame = panel; }
        }
        V camera = new V(frame.cameraX(), frame.cameraY(), frame.cameraZ());
        // Sorts by end point, farthest first, so translucent shells draw back to front. blur,
        // composite and soundGain rely on the last entry being the nearest cast.
        VISIBLE.sort(Comparator.comparingDouble(cast -> -cast.end.sub(camera).lengthSquared()));
        // With nothing visible, body stays cleared and no material state is set.
        if (VISIBLE.isEmpty()) return;
        // These are the shared material inputs for every draw this frame. The inverse projection
        // is computed on a new matrix, so the frame's own projection is left unchanged.
        c.program(ROOT + "material"); c.texture(ROOT + "flow", 0, 0, "uFlow"); c.texture("cosmicentropy:scene", -1, 1, "uDepth"); c.uniform("uViewProjection", frame.viewProjection()); c.uniform("uInvProjection", new Matrix4f(frame.projection()).invert()); c.uniform("uResolution", c.targetWidth(), c.targetHeight());
        for (Cast cast : VISIBLE) draw(c, cast, cast.age(frameTime));
    }

    /**
     * Emits every mesh for one cast at age a. The timeline is a set of independent age windows,
     * each scaling and fading its meshes with ease, out, cut and flight envelopes, so several
     * windows can draw at once. At age 110, for example, the windows starting at 108 draw while
     * the first window is still fading out until 115.
     */
    private static void draw(RenderContext c, Cast cast, float a) {
        // size is scale plus 25%. hilt sits just above the start point, and aim is the unit
        // direction from hilt to end.
        float size = cast.scale * 1.25f;
        V hilt = cast.start.add(0, 1.05 * cast.scale, 0), up = new V(0, 1, 0), aim = cast.end.sub(hilt).unit();
        // uShine steps up at ages 108, 286 and 378, drops by up to 84% while hush is active, and
        // gains part of glow when flashes are allowed. uSeed uses floorMod so it is non-negative
        // and small enough to convert to float exactly.
        c.uniform("uTime", motionAge(a) / 20f); c.uniform("uShine", (a < 108 ? 1.6f : a < 286 ? 2.35f : a < 378 ? 2.6f : 3.4f) * (1 - .84f * hush(a)) + (IMPACTS ? glow(a) * .65f : 0)); c.uniform("uSeed", (float) Math.floorMod(cast.seed, 65_521L));

        // Until age 115, strands, sparks and a core sphere above the hilt grow with charge over
        // the first 99 units and fade out between 106 and 115.
        if (a < 115) { float charge = ease(a / 99f), fade = 1 - ease((a - 106) / 9f); mesh(c, cast, "strand", hilt, up, 31 * size, 27 * size, 31 * size, 4, 0, charge, fade, QUALITY == 0 ? 12 : 24, false); mesh(c, cast, "spark", hilt, up, 32 * size, 27 * size, 32 * size, 5, 0, charge, fade, QUALITY == 0 ? 90 : 220, false); float core = (.16f + charge * 1.4f) * size; mesh(c, cast, "sphere", hilt, up, core, core * 1.6f, core, 2, 0, charge, fade, 1, true); }
        if (a >= 108 && a < 252) {
            // From 108 to 252 the column rises over 4 units and field closes in from 206 to 235.
            // cut starts at 240, and swing tilts the axis from straight up toward aim as cut goes
            // from 0 to 1. Everything fades between 246 and 252.
            float rise = out((a - 108) / 4), field = ease((a - 206) / 29), cut = cut(a), fade = 1 - ease((a - 246) / 6); V axis = swing(aim, cut);
            // impactPop is a Gaussian bump that peaks at 1.18 at age 110 and is nearly gone by
            // 118. width and flame shrink as field grows; at field 1, width is 27 * size.
            float height = (216 + 30 * rise) * size, impactPop = 1 + .18f * (float) Math.exp(-Math.pow((a - 110) / 3.2f, 2)), width = (94 - 67 * field) * size * impactPop, flame = (38 - 22 * field) * size * impactPop;
            mesh(c, cast, "tube", hilt, axis, flame, height, flame, 10, 0, field, fade, 1, true); mesh(c, cast, "tube", hilt, axis, width * .77f, height * 1.015f, width * .77f, 9, 1, field, .87f * fade, 1, false); mesh(c, cast, "tube", hilt, axis, width, height * 1.06f, width, 9, 0, field, .96f * fade, 1, false);
            mesh(c, cast, "strand", hilt, axis, width * 1.80f, height, width * 1.80f, 13, 2, field, fade * (1 - field * .85f), QUALITY == 0 ? 4 : 7, false); mesh(c, cast, "strand", hilt, axis, width * 1.22f, height, width * 1.22f, 13, 0, field, fade, QUALITY == 0 ? 9 : 17, false); mesh(c, cast, "strand", hilt, axis, width * 1.25f, height * .98f, width * 1.25f, 15, 0, field, .88f * fade, QUALITY == 0 ? 3 : 5, false);
            mesh(c, cast, "debris", cast.start, up, (64 + rise * 18) * size, 28 * size, (64 + rise * 18) * size, 12, 0, field, fade * (1 - field * .45f), QUALITY == 0 ? 52 : 144, false);
            mesh(c, cast, "spark", hilt, up, 104 * size, 195 * size, 104 * size, 5, 2, rise, .88f * fade, QUALITY == 0 ? 96 : 224, false);
            // Two ground rings spread from the start. The second starts 7 units later and 5 units
            // higher, and each fades as it widens.
            for (int i = 0; i < 2; i++) { float t = clamp((a - 109 - i * 7) / 22); float arc = (2 + 166 * out(t)) * size; mesh(c, cast, "ring", cast.start.add(0, (1 + i * 5) * size, 0), up, arc, arc * .30f, arc, 3, 3, t, rise * (1 - ease(t)), 1, false); }
        }
        // A short burst from 108 to 128, aligned with the first impact beat.
        if (a >= 108 && a < 128) { float reveal = out((a - 108) / 4), fade = 1 - ease((a - 114) / 14); mesh(c, cast, "tube", hilt, up, (12 + 110 * reveal) * size, 116 * size, (12 + 110 * reveal) * size, 7, 0, reveal, reveal * fade, QUALITY == 0 ? 5 : 9, false); mesh(c, cast, "debris", cast.start, up, 175 * size, 95 * size, 175 * size, 12, 1, clamp((a - 108) / 20), fade, QUALITY == 0 ? 48 : 110, false); mesh(c, cast, "spark", hilt, up, 145 * size, 110 * size, 145 * size, 5, 3, clamp((a - 108) / 20), fade, QUALITY == 0 ? 48 : 112, false); }

        // From 240 to 304 the beam is thrown. released is the share of the hilt-to-end distance
        // that flight has covered, so at age 263 on a 1,000-unit span it reaches about 212.
        if (a >= 240 && a < 304) {
            float travel = flight(a), cut = cut(a), launch = out((a - 243) / 5), fade = 1 - ease((a - 289) / 15); float length = (float) cast.end.sub(hilt).length(), released = length * travel;
            // uArc is the angle between aim and straight up, with aim.y clamped to the domain of
            // acos. Before 254, two flat kind-11 discs flash at the hilt, and mesh orients kind 11
            // along the horizontal beam direction.
            c.uniform("uArc", (float) Math.acos(Math.max(-1, Math.min(1, aim.y)))); if (a < 254) { float flash = 1 - ease((a - 247) / 7); mesh(c, cast, "tube", hilt, up, 244 * size, 244 * size, 18 * size, 11, 0, cut, flash * ease((a - 240) / 1.5f), 1, false); mesh(c, cast, "tube", hilt, up, 247 * size, 247 * size, 9 * size, 11, 1, cut, flash, 1, false); }
            // Skipped until the beam has any length. From 277 to 286 its width grows by up to 34%.
            if (released > .01f) { float grow = 1 + .34f * ease((a - 277) / 9); mesh(c, cast, "tube", hilt, aim, 5.5f * size * grow, released, 5.5f * size * grow, 10, 2, 1, launch * fade, 1, true); mesh(c, cast, "tube", hilt, aim, 13 * size * grow, released, 13 * size * grow, 9, 2, 1, .93f * launch * fade, 1, false); mesh(c, cast, "strand", hilt, aim, 16 * size, released, 16 * size, 15, 2, 1, launch * fade, QUALITY == 0 ? 3 : 5, false); }
            // The leading puff and debris sit at the current beam tip. Their scale is capped at
            // 13% of the released length but never below 2 * size, so the tip stays small near the
            // hilt.
            V beam = hilt.lerp(cast.end, travel); float noseScale = Math.min((4f + 26f * out((a - 245f) / 32f)) * size, Math.max(2f * size, released * .13f)); if (a < 287) { mesh(c, cast, "puff", beam, up, noseScale * 1.70f, noseScale * 1.70f, noseScale * 1.70f, 14, 0, travel, launch, QUALITY == 0 ? 12 : 28, true); mesh(c, cast, "debris", beam, up, noseScale * 2.50f, noseScale * 1.75f, noseScale * 2.50f, 12, 0, travel, launch, QUALITY == 0 ? 40 : 90, false); }
        }

        // From 286 to 383 a shell forms above the end and its walls close from 320. compress
        // shrinks r by up to 10% from 353, and detonate drives afterglow to zero over the 5 units
        // after 378.
        if (a >= 286 && a < 383) {
            float blast = out((a - 286) / 10f), form = ease((a - 291) / 29f), walls = ease((a - 320) / 7f), fuse = ease((a - 323) / 24f), compress = ease((a - 353) / 25f), detonate = out((a - 378) / 5f);
            // r grows with blast. As form runs from 291 to 320, base stretches the shell's height
            // from 27% to full, and the center rises with it.
            float r = (26 + 52 * blast) * 1.65f * (1 - compress * .10f) * size, base = .27f + .73f * form; V blastCenter = cast.end.add(0, r * (.18 + .6 * base), 0);
            // The core builds from 335 and fills from 337, both within a few units.
            float coreBuild = ease((a - 335) / 3.2f), coreFill = ease((a - 337) / 4), afterglow = 1 - detonate;
            V massCenter = blastCenter.add(0, -r * .05, 0); float heart = r * (.30f + .15f * compress) * (.12f + .88f * coreFill);
            mesh(c, cast, "sphere", massCenter, up, heart, heart, heart, 2, 0, compress, coreBuild * afterglow * (.20f + .80f * coreFill), 1, true); mesh(c, cast, "sphere", massCenter, up, heart * 1.38f, heart * 1.38f, heart * 1.38f, 2, 3, compress, .42f * coreBuild * afterglow, 1, false);
            mesh(c, cast, "sphere", blastCenter, up, r, r * base, r, 2, 1, compress, coreBuild * afterglow, 1, false); mesh(c, cast, "sphere", blastCenter, up, r * 1.028f, r * base * 1.028f, r * 1.028f, 2, 2, compress, .74f * coreBuild * afterglow, 1, false);
            // Fire fills the inside, then collapses into the core.
            float fireScale = r * 1.35f * (1 - walls * .94f);
            // As walls goes from 0 to 1, fireCenter slides from the end point to just under the
            // core while fireScale drops to 6% of its starting size.
            V fireCenter = cast.end.lerp(massCenter.add(0, -fireScale * .46, 0), walls);
            mesh(c, cast, "puff", fireCenter, up, fireScale, fireScale, fireScale, 14, 0, blast, (1 - walls) * afterglow, QUALITY == 0 ? 25 : 56, true);
            // Three tilted ring planes surround the shell, each appearing 1.5 units after the
            // previous one from 338; even and odd rings use alternating band radii.
            for (int i = 0; i < 3; i++) { float band = r * (1.16f + .075f * (i % 2)); V plane = new V(.09 * Math.sin(i * 2.4), 1, .12 * Math.cos(i * 1.9)).unit(); float ringFade = out((a - 338 - i * 1.5f) / 3); mesh(c, cast, "ring", blastCenter.add(0, (i - 1) * r * .54, 0), plane, band, band * 2f, band, 3, i, compress, .64f * ringFade * afterglow, 1, false); float inner = r * (1.02f + .025f * i); mesh(c, cast, "ring", blastCenter.add(0, (i - 1) * r * .43, 0), plane, inner, inner * .24f, inner, 3, 5 + i, compress, .38f * ringFade * afterglow, 1, false); }
            mesh(c, cast, "strand", blastCenter, up, r * 1.065f, r * base * 1.065f, r * 1.065f, 15, 1, compress, coreFill * afterglow, QUALITY == 0 ? 6 : 12, false);
            // direct dips as the walls close and partly recovers once coreFill rises.
            float direct = 1 - walls + .70f * coreFill; mesh(c, cast, "tube", cast.end, up, r * 1.55f, r * .24f, r * 1.55f, 7, 1, fuse, direct * afterglow, QUALITY == 0 ? 6 : 11, false); mesh(c, cast, "spark", cast.end, up, r * 3.3f, r * 1.9f, r * 3.3f, 5, 1, fuse, direct * afterglow, QUALITY == 0 ? 72 : 188, false);
            // From 320 to 345, strands, sparks and rings are drawn into the core. Each ring's
            // diameter falls from 2r to 0.03r as it converges and fades, and constrain fades the
            // whole group between 336 and 345.
            if (a >= 320 && a < 345) { float drawIn = ease((a - 320)/11f), constrain = 1 - ease((a - 336)/9f); mesh(c, cast, "strand", massCenter, up, r * 2.0f, r * 1.7f, r * 2.0f, 4, 4, drawIn, ease((a-320)/2f) * (1-ease((a-328)/4f)) * constrain, QUALITY == 0 ? 8 : 18, false); float pinch = r * (.010f + .008f * ease((a-327)/8f)); mesh(c, cast, "sphere", massCenter, up, pinch, pinch, pinch, 2, 0, drawIn, walls * constrain, 1, true); mesh(c, cast, "sphere", blastCenter, up, r, r * base, r, 2, 2, drawIn, .032f * walls * (1-coreBuild), 1, false); mesh(c, cast, "spark", massCenter, up, r * 1.9f, r * 1.4f, r * 1.9f, 5, 4, drawIn, .30f * walls * constrain, QUALITY == 0 ? 30 : 76, false); for(int i=0;i<2;i++){ float converge = ease((a-321-i*1.4f)/10f), diameter = r * (2.0f - 1.97f * converge); mesh(c, cast, "ring", massCenter, up, diameter, diameter * .20f, diameter, 3, 6, converge, .35f * (1-converge) * constrain, 1, false); } }
        }
        // Ground shock from 286 to 324: two rings, the second delayed by 2.4 units and spread over
        // 30 units instead of 22. A flat membrane sphere draws only before 299.
        if (a >= 286 && a < 324) { float t = clamp((a - 286) / 38), fade = 1 - ease((a - 303) / 21); for (int i = 0; i < 2; i++) { float arc = (8 + (360 + i * 75) * out((a - 286 - i * 2.4f) / (22 + i * 8))) * size; mesh(c, cast, "ring", cast.end.add(0, (1 + i * 3) * size, 0), up, arc, arc * .55f, arc, 3, 3, clamp((a - 286 - i * 2.4f) / (22 + i * 8)), (1 - ease((a - 286 - i * 2.4f) / (22 + i * 8))) * fade, 1, false); } mesh(c, cast, "strand", cast.end.add(0, 1.2 * size, 0), up, 260 * size, 95 * size, 260 * size, 13, 3, out((a - 286) / 9), 1 - ease((a - 291) / 13), QUALITY == 0 ? 6 : 12, false); mesh(c, cast, "spark", cast.end, up, 345 * size, 185 * size, 345 * size, 5, 3, t, fade, QUALITY == 0 ? 70 : 180, false); mesh(c, cast, "debris", cast.end, up, 280 * size, 120 * size, 280 * size, 12, 1, t, fade, QUALITY == 0 ? 64 : 156, false); if (a < 299) { float seal = out((a - 286) / 9), membrane = (10 + 245 * seal) * size; mesh(c, cast, "sphere", cast.end.add(0, 4 * size, 0), up, membrane, membrane * .19f, membrane, 2, 2, seal, .78f * (1 - ease((a - 289) / 10)), 1, false); } }
        // A ring from 366 to 378 widens while it fades, ending as the burst at 378 begins.
        if (a >= 366 && a < 378) { float squeeze = out((a - 366) / 12); mesh(c, cast, "ring", cast.end.add(0, 3 * size, 0), up, (125 + 150 * squeeze) * size, (125 + 150 * squeeze) * size * 2.5f, (125 + 150 * squeeze) * size, 3, 0, squeeze, .78f * (1 - squeeze), 1, false); }
        // Burst from 378 to 418. r reaches 354 * size after 6 units, and three rings are staggered
        // by 2.6 units each.
        if (a >= 378 && a < 418) { float burst = out((a - 378) / 6), fade = 1 - ease((a - 394) / 24); float r = (24 + 330 * burst) * size; mesh(c, cast, "sphere", cast.end.add(0, 10 * size, 0), up, r, r * .56f, r, 2, 2, burst, (1 - ease((a - 384) / 15)) * .85f, 1, false); for (int i = 0; i < 3; i++) { float t = clamp((a - 378 - i * 2.6f) / 28); mesh(c, cast, "ring", cast.end.add(0, (2 + i * 8) * size, 0), up, (7 + (360 + i * 70) * out(t)) * size, (7 + (360 + i * 70) * out(t)) * size * .35f, (7 + (360 + i * 70) * out(t)) * size, 3, 3, t, fade * (1 - ease(t)), 1, false); } mesh(c, cast, "debris", cast.end, up, 440 * size, 280 * size, 440 * size, 12, 1, clamp((a - 378) / 40), fade, QUALITY == 0 ? 84 : 224, false); mesh(c, cast, "tube", cast.end, up, r, r * 1.08f, r, 7, 0, burst, fade, QUALITY == 0 ? 6 : 10, false); mesh(c, cast, "spark", cast.end.add(0, 75 * size, 0), up, 520 * size, 340 * size, 520 * size, 5, 3, clamp((a - 378) / 40), fade, QUALITY == 0 ? 80 : 192, false); }
        // Column from 378 to 584. Height reaches 900 * size within about 3 units, and everything
        // fades between 516 and 584. Three rings climb it at staggered times.
        if (a >= 378 && a < 584) { float rise = out((a - 378) / 3.2f), fade = 1 - ease((a - 516) / 68); float shaft = (32 + 42 * out((a - 378) / 18)) * size, height = (65 + 835 * rise) * size; mesh(c, cast, "tube", cast.end, up, 16 * size, height * 1.08f, 16 * size, 10, 2, 1, fade, 1, true); mesh(c, cast, "tube", cast.end, up, shaft, height, shaft, 9, 2, .80f, fade, 1, false); mesh(c, cast, "strand", cast.end, up, shaft * 2.8f, height, shaft * 2.8f, 13, 1, .75f, fade, QUALITY == 0 ? 7 : 13, false); mesh(c, cast, "strand", cast.end, up, shaft * 3.4f, height * 1.05f, shaft * 3.4f, 15, 3, 1, fade, QUALITY == 0 ? 5 : 9, false); for (int i = 0; i < 3; i++) { float t = clamp((a - 378 - i * 2) / 18); float arc = (90 + (215 + i * 95) * out(t)) * size; V plane = new V(.04 * Math.sin(i * 2), 1, .05 * Math.cos(i * 2)).unit(); mesh(c, cast, "ring", cast.end.add(0, (15 + i * 207) * out(t) * size, 0), plane, arc, arc * 3.8f, arc, 3, i, rise, .56f * fade * out(t), 1, false); } mesh(c, cast, "tube", cast.end, up, shaft * 3.0f, 80 * size, shaft * 3.0f, 7, 1, rise, fade, QUALITY == 0 ? 5 : 8, false); mesh(c, cast, "spark", cast.end, up, 300 * size, 550 * size, 300 * size, 5, 2, rise, .87f * fade, QUALITY == 0 ? 112 : 280, false); }
        // A short spark and ring flash at each impact beat.
        for (int i = 0; i < IMPACT_BEATS.length; i++) { float p = a - IMPACT_BEATS[i]; if (p < 0 || p >= 11) continue; float t = clamp(p / 11), fade = 1 - ease((p - 3) / 8); V origin = i == 0 ? hilt : i == 2 ? cast.end.add(0,117.44 * cast.scale,0) : cast.end.add(0,(i == 1 ? 4 : 65) * size,0); float pattern = (i == 0 ? 65 : i == 1 ? 245 : i == 2 ? 178 : 330) * size; mesh(c, cast, "spark", origin, up, pattern, pattern * .70f, pattern, 5, 5, t, fade, QUALITY == 0 ? 18 : 44, false); float ring = pattern * (.12f + .76f * out(p / 8)); mesh(c, cast, "ring", origin, up, ring, ring * .085f, ring, 3, 8, t, .40f * ease(p / .7f) * fade, 1, false); }
        // The last sparks thin out between 545 and 596, the age at which tick removes the cast.
        if (a >= 545 && a < 596) { float clear = 1 - ease((a - 545) / 51); mesh(c, cast, "spark", cast.end, up, 54 * size, 44 * size, 54 * size, 5, 2, .20f, .40f * clear, QUALITY == 0 ? 32 : 70, false); }
    }

    /**
     * Draws one mesh resource scaled by ix, iy and iz along a basis built around up. It is skipped
     * when nearly invisible or when any scale is degenerate. segments is passed to draw unchanged.
     */
    private static void mesh(RenderContext c, Cast cast, String id, V origin, V up, float ix, float iy, float iz, int kind, int layer, float energy, float opacity, int segments, boolean cull) {
        if (opacity < .002f || ix < .001f || iy < .001f || iz < .001f) return;
        // right is perpendicular to up and to the horizontal normal of the cast direction. If up
        // is parallel to that normal, the cross product is zero and unit falls back to +z. Kind 11
        // uses the horizontal beam direction as right instead.
        V right = up.cross(new V(-cast.flat.z, 0, cast.flat.x)).unit(); if (kind == 11) { V beam = cast.end.sub(cast.start); right = new V(beam.x, 0, beam.z).unit(); } V across = right.cross(up).unit(); RenderContext.Frame frame = c.frame();
        // In JOML's column-major order, the model matrix columns are right*ix, up*iy and
        // across*iz. The translation is origin minus camera, computed in double before narrowing
        // so large world coordinates keep their precision. The matrix lives on the cast and every
        // call overwrites it.
        cast.model.set((float) right.x * ix, (float) right.y * ix, (float) right.z * ix, 0, (float) up.x * iy, (float) up.y * iy, (float) up.z * iy, 0, (float) across.x * iz, (float) across.y * iz, (float) across.z * iz, 0, (float) (origin.x - frame.cameraX()), (float) (origin.y - frame.cameraY()), (float) (origin.z - frame.cameraZ()), 1);
        // Uses opaque state only when culling is requested at full opacity; everything else draws
        // translucent.
        c.state(cull && opacity > .99f ? SOLID : SHELL); c.uniform("uModel", cast.model); c.uniform("uKind", kind); c.uniform("uLayer", layer); c.uniform("uPower", energy); c.uniform("uOpacity", opacity); c.draw(ROOT + id, segments);
    }

    /**
     * One separable blur step from one target into another. Settings follow the nearest visible
     * cast's age, or age 0 when nothing is visible, in which case uActive is 0.
     */
    private static void blur(RenderContext c, String from, String to, float dx, float dy, int bright) {
        c.target(ROOT + to); c.state(PipelineState.FULLSCREEN); c.program(ROOT + "blur"); c.texture(ROOT + from, 0, 0, "uInput");
        float age = VISIBLE.isEmpty() ? 0 : VISIBLE.get(VISIBLE.size()-1).age(frameTime); boolean wide = to.equals("bloom_c") || to.equals("bloom_d");
        // Wide passes get a 35% larger radius and unit gain. bloomGain applies only to the first
        // horizontal pass, since dx is 0 in both vertical passes.
        float radius = bloomRadius(age) * (wide ? 1.35f : 1); float gain = wide || dx <= .5f ? 1 : bloomGain(age);
        c.uniform("uDirection", dx, dy); c.uniform("uTexel", 1f / c.targetWidth(), 1f / c.targetHeight()); c.uniform("uRadius", radius); c.uniform("uGain", gain); c.uniform("uThreshold", bloomThreshold(age)); c.uniform("uExtract", bright); c.uniform("uActive", VISIBLE.isEmpty() ? 0 : 1); c.fullscreen();
    }

    /**
     * Final pass: blends base, body and both bloom targets into the output. It also feeds the
     * shader the impact panel, flash envelopes, up to three lights and a screen-space focus point.
     */
    private static void composite(RenderContext c) {
        c.target("cosmicentropy:output"); c.state(PipelineState.FULLSCREEN); c.program(ROOT + "composite"); c.texture(ROOT + "base", 0, 0, "uScene"); c.texture(ROOT + "body", 0, 1, "uBody"); c.texture(ROOT + "bloom_b", 0, 2, "uBloom"); c.texture("cosmicentropy:scene", -1, 3, "uDepth"); c.texture(ROOT + "flow", 0, 4, "uFlow"); c.texture(ROOT + "bloom_d", 0, 5, "uWideBloom");
        c.uniform("uImpact", IMPACTS ? impactFrame : -1); c.uniform("uImpactEvent", impact == null ? -1 : impact.impactIndex); c.uniform("uActive", VISIBLE.isEmpty() ? 0 : 1);
        // The focus is the cast showing an impact panel, or else the nearest visible one. Its age
        // drives phase, kick, flash and hush; with no focus, these are evaluated at age 0.
        Cast focus = impact != null ? impact : VISIBLE.isEmpty() ? null : VISIBLE.get(VISIBLE.size()-1); float phase = focus == null ? 0 : focus.age(frameTime); c.uniform("uPhaseAge", phase); c.uniform("uTime", phase / 20f); c.uniform("uKick", IMPACTS ? kick(phase) : 0); c.uniform("uFlash", IMPACTS ? glow(phase) : 0); c.uniform("uHush", hush(phase));
        c.uniform("uResolution", c.frame().width(), c.frame().height()); c.uniform("uInvViewProjection", c.frame().inverseViewProjection()); c.uniform("uViewProjection", c.frame().viewProjection());
        // One vec4 per visible cast holds its camera-relative position and light range. Twelve
        // floats hold three lights, which is enough because spawn keeps at most three casts. Range
        // grows with the phases, scales with cast.scale and fades from 510 to 596; at age 300 and
        // scale 1 it is 580.
        float[] lights = new float[12]; int count=0; for (Cast cast : VISIBLE) { float a = cast.age(frameTime); V light = a < 240f ? cast.start : a < 286 ? cast.start.lerp(cast.end, flight(a)) : cast.end; float range = (a < 108f ? 55 * ease(a / 96) : a < 282 ? 310 : a < 378 ? 580 : 1_250) * cast.scale * (1 - ease((a - 510) / 86)); RenderContext.Frame f = c.frame(); int i=count++*4; lights[i]=(float)(light.x-f.cameraX()); lights[i+1]=(float)(light.y-f.cameraY()); lights[i+2]=(float)(light.z-f.cameraZ()); lights[i+3]=range; }
        c.uniform("uLightCount", count); c.uniformVec4Array("uLights[0]", lights);
        // The focus point p follows the phase, and influence falls linearly from 1 at 1,100 from
        // the camera to 0 at 2,600; at 1,850 it is 0.5. Impact strength equals influence only
        // while a panel is up. p is projected to 0..1 screen coordinates when clip w is positive;
        // otherwise the center stays at 0.5, 0.5. During an impact it is kept at least 2% from
        // each edge.
        float x = .5f, y = .5f, strength = 0, influence = 0; if (focus != null) { float a = focus.age(frameTime); V p = a < 108 ? focus.start.add(0,2*focus.scale,0) : a < 240 ? focus.start.add(0,95*focus.scale,0) : a < 252 ? focus.start.add(0,4*focus.scale,0) : a < 286 ? focus.start.lerp(focus.end, flight(a)).add(0,12*focus.scale,0) : a < 320 ? focus.end.add(0,60*focus.scale,0) : a < 348 ? focus.end.add(0,117.44*focus.scale,0) : a < 378 ? focus.end.add(0,115*focus.scale,0) : focus.end.add(0,120*focus.scale,0); RenderContext.Frame f=c.frame(); influence=clamp((float)((2_600-p.sub(new V(f.cameraX(),f.cameraY(),f.cameraZ())).length())/1_500)); if (impact != null) strength = influence; Vector4f clip=new Vector4f((float)(p.x-f.cameraX()),(float)(p.y-f.cameraY()),(float)(p.z-f.cameraZ()),1); f.viewProjection().transform(clip); if (clip.w > .001f) { x=clip.x/clip.w*.5f+.5f; y=clip.y/clip.w*.5f+.5f; if (impact != null) { x=Math.max(.02f,Math.min(.98f,x)); y=Math.max(.02f,Math.min(.98f,y)); } } }
        c.uniform("uCenter", x, y); c.uniform("uInfluence", influence); c.uniform("uImpactStrength", strength); c.fullscreen();
    }

    // Bloom parameters for each phase of the effect.
    static float bloomRadius(float a){return a<108?.80f:a<286?1.10f:a<378?1.35f:a<414?1.60f:1.45f;}
    /**
     * Gain steps up with the phases and drops by up to 90% while hush is active. At age 330, where
     * hush is 1, the 1.85 gain becomes 0.185.
     */
    static float bloomGain(float a){float g=a<108?1.10f:a<286?1.70f:a<378?1.85f:a<414?2.60f:2.10f;return g*(1-.90f*hush(a));}
    /**
     * The threshold drops from 0.80 to 0.65 once age reaches 108.
     */
    static float bloomThreshold(float a){return a<108?.80f:.65f;}

    // Strongest decaying flash among the glow beats.
    static float glow(float a) { float v=0; for (int i=0;i<GLOW_BEATS.length;i++){float p=a-GLOW_BEATS[i]; if(p>=0&&p<28) v=Math.max(v,GLOW_POWER[i]*(float)Math.exp(-p*.24));} return v; }
    /**
     * Works like glow but only over the four impact beats: 1.6 at the beat, decaying as exp(-0.36
     * per unit) and cut off after 10 units. Five units after a beat it is about 0.26.
     */
    static float kick(float a) { float v=0; for (float b:IMPACT_BEATS){float p=a-b; if(p>=0&&p<10) v=Math.max(v,1.6f*(float)Math.exp(-p*.36));} return v; }
    /**
     * Ease-out cubic on the clamped input, 1 - (1 - x)^3, so it moves fast early; out(0.5) is
     * 0.875.
     */
    static float out(float x) { x=1-clamp(x); return 1-x*x*x; }
    /**
     * Ease-in cubic over ages 240 to 246, driving swing and the thrown flashes.
     */
    static float cut(float a) { float x=clamp((a-240)/6); return x*x*x; }
    // Progress of the thrown beam from launch at age 240 to impact at age 286.
    static float flight(float a) { float x=clamp((a-240)/46); return x*x*(.70f+.30f*x); }
    // Quiet envelope around the core collapse.
    static float hush(float a) { return ease((a-320)/7)*(1-ease((a-335)/6)); }
    // Motion holds still between ages 327 and 335, then resumes eight units behind.
    static float motionAge(float a) { return a < 327 ? a : a < 335 ? 327 : a - 8; }
    // Volume factor for sounds heard close to a collapsing core.
    public static float soundGain(double x, double y, double z) { return soundGain(x, y, z, System.nanoTime()); }
    /**
     * A gain of 1 leaves sound unchanged. Each visible cast lowers it by hush times closeness,
     * where closeness is 1 within 360 * scale of the end point and 0 beyond 600 * scale. The
     * strongest cast wins, so the gain never drops below 0.04. Only casts in VISIBLE count, so a
     * cast culled in the last world pass has no effect.
     */
    static float soundGain(double x, double y, double z, long now) {
        float scale = 0; V listener = new V(x,y,z);
        for (Cast cast : VISIBLE) { float closeness = clamp((float)((600*cast.scale - cast.end.sub(listener).length())/(240*cast.scale))); scale = Math.max(scale, hush(cast.age(now)) * closeness); }
        return 1 - .96f * scale;
    }
    /**
     * Tilts straight up toward d by fraction t of the angle between them. t = 0 gives (0, 1, 0),
     * and t = 1 gives d itself when d is a unit vector. A vertical d uses +z as its horizontal
     * heading.
     */
    static V swing(V d, float t) {
        double angle = Math.acos(Math.max(-1, Math.min(1, d.y))) * t; V horizontal = new V(d.x, 0, d.z); if (horizontal.lengthSquared() < 1e-12) horizontal = new V(0, 0, 1); horizontal = horizontal.unit();
        return new V(horizontal.x * Math.sin(angle), Math.cos(angle), horizontal.z * Math.sin(angle));
    }
    /**
     * ease is the quintic smootherstep 6x^5 - 15x^4 + 10x^3 on the clamped input, with zero slope
     * at both ends; ease(0.5) is 0.5.
     */
    static float clamp(float x){return Math.max(0,Math.min(1,x));} static float ease(float x){x=clamp(x);return x*x*x*(x*(6*x-15)+10);}
    /**
     * Returns false on any NaN or infinite argument.
     */
    private static boolean finite(double... values) { for (double value : values) if (!Double.isFinite(value)) return false; return true; }

    /**
     * Unit-radius cylinder from y = 0 to 1 with radial normals, plus end caps. The seam column is
     * duplicated so u runs 0..1 without wrapping, and row y starts at index y * (sides + 1). Each
     * cap adds a center vertex and a fan whose winding is reversed between the ends to match the
     * opposite cap normals.
     */
    static RenderGraph.Mesh tube(int sides, int length) { MeshBuilder b=new MeshBuilder(32,ATTRIBUTES,RenderGraph.Topology.TRIANGLES); for(int y=0;y<=length;y++) for(int s=0;s<=sides;s++){ double a=s*Math.PI*2/sides; float x=(float)Math.cos(a), z=(float)Math.sin(a); b.vertex(new float[]{x,(float)y/length,z,x,0,z,(float)s/sides,(float)y/length}); } for(int y=0;y<length;y++)for(int s=0;s<sides;s++){int i=y*(sides+1)+s;b.quad(i,i+sides+1,i+sides+2,i+1);} for(int side=0;side<=1;side++){int center=b.vertexCount();b.vertex(new float[]{0,side,0,0,side==0?-1:1,0,.5f,side});int base=side*length*(sides+1);for(int s=0;s<sides;s++)if(side==0)b.triangle(center,base+s,base+s+1);else b.triangle(center,base+s+1,base+s);} return b.build(); }
    /**
     * Cube of half-size 1 with one vertex per corner, so faces share unnormalized corner
     * directions as normals.
     */
    static RenderGraph.Mesh debris() { MeshBuilder b=new MeshBuilder(32,ATTRIBUTES,RenderGraph.Topology.TRIANGLES); float[][] p={{-1,-1,-1},{1,-1,-1},{1,1,-1},{-1,1,-1},{-1,-1,1},{1,-1,1},{1,1,1},{-1,1,1}}; for(float[] v:p)b.vertex(new float[]{v[0],v[1],v[2],v[0],v[1],v[2],0,(v[1]+1)/2}); b.quad(0,3,2,1);b.quad(4,5,6,7);b.quad(0,1,5,4);b.quad(3,7,6,2);b.quad(1,2,6,5);b.quad(0,4,7,3); return b.build(); }
    /**
     * Latitude-longitude unit sphere. The y > 0 and y < rings - 1 tests skip the triangles that
     * would collapse at the two poles.
     */
    static RenderGraph.Mesh sphere(int sides,int rings){MeshBuilder b=new MeshBuilder(32,ATTRIBUTES,RenderGraph.Topology.TRIANGLES);for(int y=0;y<=rings;y++)for(int s=0;s<=sides;s++){double a=s*Math.PI*2/sides,p=y*Math.PI/rings;float x=(float)(Math.sin(p)*Math.cos(a)),yy=(float)Math.cos(p),z=(float)(Math.sin(p)*Math.sin(a));b.vertex(new float[]{x,yy,z,x,yy,z,(float)s/sides,(float)y/rings});}for(int y=0;y<rings;y++)for(int s=0;s<sides;s++){int i=y*(sides+1)+s;if(y>0)b.triangle(i,i+1,i+sides+1);if(y<rings-1)b.triangle(i+1,i+sides+2,i+sides+1);}return b.build();}
    /**
     * Thin torus with major radius 1 and tube radius 0.009, using sides steps around the loop and
     * section steps around the tube; mesh stretches it into flat or tall rings.
     */
    static RenderGraph.Mesh ring(int sides,int section){MeshBuilder b=new MeshBuilder(32,ATTRIBUTES,RenderGraph.Topology.TRIANGLES);for(int s=0;s<=sides;s++)for(int h=0;h<=section;h++){double a=s*Math.PI*2/sides,u=h*Math.PI*2/section;float x=(float)Math.cos(a),z=(float)Math.sin(a);float nx=(float)(Math.cos(a)*Math.cos(u)),ny=(float)Math.sin(u),nz=(float)(Math.sin(a)*Math.cos(u));b.vertex(new float[]{x+nx*.009f,ny*.009f,z+nz*.009f,nx,ny,nz,(float)s/sides,(float)h/section});}for(int s=0;s<sides;s++)for(int h=0;h<section;h++){int i=s*(section+1)+h;b.quad(i,i+1,i+section+2,i+section+1);}return b.build();}
    /**
     * Octahedron of six vertices and eight triangles: the top half fans around vertex 0 and the
     * bottom half around vertex 1.
     */
    static RenderGraph.Mesh spark(){MeshBuilder b=new MeshBuilder(32,ATTRIBUTES,RenderGraph.Topology.TRIANGLES);float[][]p={{0,1,0},{0,-1,0},{1,0,0},{0,0,1},{-1,0,0},{0,0,-1}};for(float[] v:p)b.vertex(new float[]{v[0],v[1],v[2],v[0],v[1],v[2],0,(v[1]+1)/2});for(int i=0;i<4;i++){int a=2+i,c=2+(i+1)%4;b.triangle(0,c,a);b.triangle(1,a,c);}return b.build();}
    /**
     * Small immutable double vector. unit returns +z for a near-zero length instead of dividing by
     * zero.
     */
    record V(double x,double y,double z){V add(double a,double b,double c){return new V(x+a,y+b,z+c);}V sub(V v){return new V(x-v.x,y-v.y,z-v.z);}V cross(V v){return new V(y*v.z-z*v.y,z*v.x-x*v.z,x*v.y-y*v.x);}V unit(){double l=length();return l<1e-9?new V(0,0,1):new V(x/l,y/l,z/l);}double lengthSquared(){return x*x+y*y+z*z;}double length(){return Math.sqrt(lengthSquared());}V lerp(V v,double t){return new V(x+(v.x-x)*t,y+(v.y-y)*t,z+(v.z-z)*t);}}
    /**
     * Holds fixed endpoints, scale, seed and birth time, plus flat (the horizontal start-to-end
     * unit direction, or +z for a vertical cast), a model matrix reused by mesh, and impact
     * bookkeeping. age converts nanoseconds to 50 ms units, 20 per second. updateImpact moves
     * nextImpact past each beat reached but records only beats reached within 4 units. panel maps
     * milliseconds since that record to a style: 30 ms after beat 286 it returns 1, and after 55
     * ms it returns -1.
     */
    final static class Cast { final V start,end,flat; final float scale; final long seed,born; final Matrix4f model=new Matrix4f(); int impactIndex=-1, nextImpact; long impactAt=Long.MIN_VALUE; Cast(V s,V e,float scale,long seed,long born){start=s;end=e;this.scale=scale;this.seed=seed;this.born=born;V xz=new V(e.x-s.x,0,e.z-s.z);flat=xz.lengthSquared()<1e-12?new V(0,0,1):xz.unit();} float age(long now){return Math.max(0,(now-born)/50_000_000f);} void updateImpact(float age, long now){ if(panel(now)<0){impactIndex=-1;impactAt=Long.MIN_VALUE;} while(nextImpact<IMPACT_BEATS.length && age>=IMPACT_BEATS[nextImpact]){int i=nextImpact++; if(age-IMPACT_BEATS[i]<=4){impactIndex=i;impactAt=now;}}} int panel(long now){ if(impactIndex<0||impactAt==Long.MIN_VALUE)return -1; float p=(now-impactAt)/1_000_000f; if(p<0)return -1; for(int i=0;i<IMPACT_HOLDS[impactIndex].length;i++){p-=IMPACT_HOLDS[impactIndex][i]; if(p<0)return IMPACT_STYLES[impactIndex][i];} return -1; } }
}
