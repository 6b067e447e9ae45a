/*
 * Collects received Phainon effect events into a bounded, insertion-ordered map keyed by owner,
 * kind and either entity or a running counter, and draws them each frame through a render graph
 * that it registers on the first non-state event. The graph copies the current output, draws
 * effect meshes into an HDR objects target with an emission attachment, blurs that emission down
 * six levels, folds the levels into a glow target, then composites everything back onto the
 * output. During the objects pass, gather walks the live effects once and fills shared static
 * arrays and scalars that the present pass later uploads as uniforms, so gather must run before
 * present in the same frame. Host supplies time, entities and ground heights and must be set
 * first; blades, film, filmTime, punch and shake let other client code read the same effect
 * timeline.
 */
package com.github.prinevo.moreskills.client.fx.phainon;

import com.github.prinevo.cosmicentropy.api.render.Capabilities;
import com.github.prinevo.cosmicentropy.api.render.Compatibility;
import com.github.prinevo.cosmicentropy.api.render.CosmicRender;
import com.github.prinevo.cosmicentropy.api.render.PipelineState;
import com.github.prinevo.cosmicentropy.api.render.RenderContext;
import com.github.prinevo.cosmicentropy.api.render.RenderGraph;
import com.github.prinevo.cosmicentropy.api.render.RenderStage;
import com.github.prinevo.moreskills.handler.phainon.PhainonRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Client side of the Phainon effects: keeps received events and draws them through a render graph. */
public final class PhainonVisuals {
    /**
     * Namespace prefix for every render-graph resource, program and pass name below; names are
     * built by plain concatenation, so ROOT + "capture" gives a path-like name because the prefix
     * ends in a slash.
     */
    public static final String ROOT = "tensuramoreskills:phainon/";
    /**
     * Prefix for shader sources handed to the graph programs; file names such as world.vert are
     * appended directly.
     */
    public static final String ASSETS = "tensuramoreskills:shaders/phainon/";
    /**
     * Set through host(); receive, blades, punch and shake return early while it is null, and
     * every render pass goes through active(), which checks it too.
     */
    static Host host;

    /** Access to the game state the effects need. */
    public interface Host {
        /**
         * Current game time in ticks; every age, fade and expiry computation subtracts
         * Effect.started or Effect.until from it and divides by 20 to get seconds.
         */
        long gameTime();

        /** Fills position (0-2), yaw in degrees (3) and height (5) into {@code out}. */
        boolean entity(int entity, float partial, double[] out);

        /** Ground height at x,z searched between the two heights, or NaN when none is found. */
        double ground(double x, double z, double above, double below);

        /**
         * Queried with "phainon", "phainon_impact_frames" and "phainon_cutscene"; when "phainon"
         * is refused, active() drops every stored effect.
         */
        boolean allowed(String feature);

        /**
         * Compared with Fx.owner to decide which effects drive letterbox and grading in gather,
         * and which effect film() prefers.
         */
        int localPlayer();

        /**
         * Read by pose() together with localPlayer to set Pose.first, which hides kind 17 and is
         * passed to the shader as uFirst.
         */
        boolean firstPerson();

        /**
         * Queried only for kind 7, to choose uVariant 1 or 0 while painting.
         */
        boolean holding(int entity);

        /**
         * Base draw distance: draw() adds each kind's reach to it for culling, and film() uses it
         * as the radius within which another player's effect can be followed.
         */
        double vfxDistance();
    }

    /**
     * One effect event: kind selects the behaviour everywhere below, (x, y, z) is the start and
     * (ex, ey, ez) the end point, life and age are in ticks, and seed feeds per-effect randomness;
     * kind 7 also uses seed as a height and kind 15 tests entity == 1. A life of 0 removes
     * matching effects instead of adding one.
     */
    public record Fx(
            int kind,
            int owner,
            int entity,
            double x,
            double y,
            double z,
            double ex,
            double ey,
            double ez,
            float radius,
            int life,
            int age,
            int seed) {}

    /**
     * Map key for EFFECTS; the third field holds either the followed entity or a running counter,
     * which is what makes continuous kinds replace each other and timed kinds stack.
     */
    record Key(int owner, int kind, int sequence) {}

    /**
     * Must be called before any event arrives; receive ignores events while no host is set.
     */
    public static void host(Host value) {
        host = value;
    }

    /**
     * Forgets all effects and kind 18 states, but keeps the registered render feature, FAULTS and
     * the static per-frame arrays, which gather overwrites on its next run.
     */
    public static void reset() {
        EFFECTS.clear();
        STATES.clear();
    }

    /**
     * Kind 18 events are routed to STATES only and never reach EFFECTS or the render graph; every
     * other event registers the graph on first use, then adds, replaces or removes an entry.
     */
    public static void receive(Fx fx) {
        if (host == null) return;
        var now = host.gameTime();
        // A kind 18 event with life 0 clears the owner's state; any other life stores it,
        // replacing the previous one for that owner.
        if (fx.kind() == 18) {
            if (fx.life() == 0) STATES.remove(fx.owner());
            else STATES.put(fx.owner(), fx);
            return;
        }
        // The graph is registered here rather than in host(), so it is only added once some effect
        // exists; the registered flag makes repeated calls return at once.
        install();
        var key =
                new Key(
                        fx.owner(),
                        fx.kind(),
                        // Continuous events replace themselves by entity; timed ones may stack.
                        PhainonRules.continuous(fx.kind()) ? fx.entity() : ++sequence);
        // A life of 0 is a stop request: it removes entries with the same owner, kind and entity,
        // and for kind 4 also every kind 6 and 11 entry of that owner whatever its entity. Since
        // && binds tighter than ||, the entity test applies only to the same-kind branch.
        if (fx.life() == 0) {
            EFFECTS.entrySet()
                    .removeIf(
                            e ->
                                    e.getKey().owner == fx.owner()
                                            && (e.getKey().kind == fx.kind()
                                                            && e.getValue().fx.entity()
                                                                    == fx.entity()
                                                    || (fx.kind() == 4
                                                            && (e.getKey().kind == 6
                                                                    || e.getKey().kind == 11))));
            return;
        }
        // Looked up before the put so a continuous effect that is sent again keeps its original
        // start and its age keeps counting.
        var previous = EFFECTS.get(key);
        // started is back-dated by the event's age and until is the remaining life: with now 1000,
        // life 100 and age 20, a new entry gets started 980 and until 1080. A continuous entry
        // sent again keeps its old started but takes the new until.
        EFFECTS.put(
                key,
                new Effect(
                        fx,
                        previous == null || !PhainonRules.continuous(fx.kind())
                                ? now - fx.age()
                                : previous.started,
                        now + fx.life() - fx.age()));
        // Caps the map at 160 entries by evicting the first key in iteration order; LinkedHashMap
        // keeps the original position when an existing key is put again, so a refreshed continuous
        // effect is not moved to the back.
        while (EFFECTS.size() > 160)
            EFFECTS.remove(EFFECTS.keySet().iterator().next()); // ordered by creation
    }

    /**
     * Latest kind 18 event for the owner, or null when none was received or it was cleared with
     * life 0.
     */
    public static Fx state(int owner) {
        return STATES.get(owner);
    }

    /**
     * Bookkeeping for one stored event: tick bounds plus ground heights cached the first time they
     * are needed, so each effect queries Host.ground at most once per cached height.
     */
    static final class Effect {
        final Fx fx;
        /**
         * Tick at which age 0 falls; age(), base(), filmTime, punch and shake all measure from it.
         */
        final long started;
        /**
         * Expiry tick; active() removes the entry once gameTime reaches it, and fade() ramps to
         * zero over the last 6 ticks before it.
         */
        final long until;
        /**
         * NaN means not sampled yet; floor() and tearFloor() share this slot, and whichever runs
         * first for the effect fills it.
         */
        float floor = Float.NaN; // sampled once, on first use
        /**
         * Filled by meteors() on the first paint of a kind 9 effect with 96 heights relative to
         * the pose origin; gather uses 0 for every meteor until then.
         */
        float[] meteorY; // per-meteor landing floor

        Effect(Fx fx, long started, long until) {
            this.fx = fx;
            this.started = started;
            this.until = until;
        }
    }

    /**
     * Insertion order drives eviction in receive and the iteration order of film, filmTime,
     * blades, punch and shake; draw copies the values and re-sorts them by distance.
     */
    static final Map<Key, Effect> EFFECTS = new LinkedHashMap<>();
    /**
     * Holds kind 18 events by owner; nothing here renders them, they are only exposed through
     * state().
     */
    static final Map<Integer, Fx> STATES = new HashMap<>();
    /**
     * Set by install() so registration runs once; reset() does not clear it.
     */
    static boolean registered;
    /**
     * Counter for stacking timed effects; the pre-increment in receive gives the first one 1, and
     * the value only has to differ between entries.
     */
    static int sequence;

    /**
     * Registers build() as the feature's graph builder with CosmicRender; build then runs when
     * CosmicRender calls it, not from this class.
     */
    static void install() {
        if (registered) return;
        registered = true;
        CosmicRender.register(
                ROOT + "feature", RenderStage.FINAL, Compatibility.Policy.SAFE, PhainonVisuals::build);
    }

    /**
     * Gate used by every pass each frame: it prunes expired entries as a side effect, so the first
     * pass that runs in a frame does the pruning and later passes see the same set. Returning
     * false makes each pass skip its work.
     */
    static boolean active() {
        if (host == null || !host.allowed("phainon")) {
            // Dropping everything when the feature is disallowed means old effects do not come
            // back when it is allowed again; only new events fill the map.
            EFFECTS.clear();
            return false;
        }
        var now = host.gameTime();
        EFFECTS.values().removeIf(e -> e.until <= now);
        return !EFFECTS.isEmpty();
    }

    /**
     * Mesh resource names registered in build; the objects pass declares READ access to each one,
     * so a mesh added in build and drawn in paint also belongs in this list.
     */
    static final List<String> MESHES =
            List.of(
                    "disc", "ribbon", "sphere", "tube", "annulus", "cube", "rock", "blob",
                    "dome");

    /**
     * Declares resources, programs and passes: capture copies the output, objects draws meshes,
     * six blur levels follow, glow folds them and present composites. The access maps tell the
     * graph what each pass reads and writes; every pass body is wrapped by guard so an exception
     * only drops that pass for the frame.
     */
    static void build(RenderGraph.Builder g, Capabilities capabilities) {
        g.resource(ROOT + "capture", RenderGraph.Target.hdr(1, false));
        // The objects target has two RGBA16F attachments, matching the world program's fragColor
        // and emission outputs at 0 and 1; the blur chain reads attachment 1 and present reads
        // attachment 0.
        g.resource(
                ROOT + "objects",
                new RenderGraph.Target(
                        1, java.util.List.of(RenderGraph.Format.RGBA16F, RenderGraph.Format.RGBA16F), true, false));
        g.resource(ROOT + "disc", PhainonMeshes.disc());
        g.resource(ROOT + "ribbon", PhainonMeshes.ribbon());
        // One sphere generator serves three resources at different tessellations: sphere 48×24,
        // blob 30×16 and dome 128×64.
        g.resource(ROOT + "sphere", PhainonMeshes.sphere(48, 24));
        g.resource(ROOT + "tube", PhainonMeshes.tube());
        g.resource(ROOT + "annulus", PhainonMeshes.annulus());
        g.resource(ROOT + "cube", PhainonMeshes.cube());
        g.resource(ROOT + "rock", PhainonMeshes.rock());
        g.resource(ROOT + "blob", PhainonMeshes.sphere(30, 16));
        g.resource(ROOT + "dome", PhainonMeshes.sphere(128, 64));
        // Mesh program; vertex attributes Position, Normal and UV bind to locations 0, 1 and 2,
        // and its two outputs to the objects target's attachments.
        g.program(
                ROOT + "world",
                new RenderGraph.Program(
                        Map.of(
                                RenderGraph.Stage.VERTEX,
                                ASSETS + "world.vert",
                                RenderGraph.Stage.FRAGMENT,
                                ASSETS + "world.frag"),
                        Map.of(),
                        Map.of("Position", 0, "Normal", 1, "UV", 2),
                        Map.of("fragColor", 0, "emission", 1)));

        // Copies the current output into capture before present overwrites the output, so present
        // can sample the untouched scene as uScene.
        g.pass(
                ROOT + "capture_pass",
                Map.of(
                        "cosmicentropy:output",
                        RenderGraph.Access.READ,
                        ROOT + "capture",
                        RenderGraph.Access.WRITE),
                guard(
                        "capture",
                        c -> {
                            // The pass stays in the graph permanently; with no live effects the
                            // body does nothing and capture keeps its previous content.
                            if (active()) c.blit("cosmicentropy:output", ROOT + "capture", true, false);
                        }));

        // Linked map keeps declaration order; the scene is declared READ because draw blits it
        // into the objects target.
        var access = new java.util.LinkedHashMap<String, RenderGraph.Access>();
        access.put("cosmicentropy:scene", RenderGraph.Access.READ);
        access.put(ROOT + "objects", RenderGraph.Access.WRITE);
        for (var n : MESHES) access.put(ROOT + n, RenderGraph.Access.READ);
        g.pass(ROOT + "objects_pass", access, guard("objects", PhainonVisuals::draw));

        g.program(
                ROOT + "blur",
                RenderGraph.Program.raster(ASSETS + "fullscreen.vert", ASSETS + "bloom.frag"));
        var previous = ROOT + "objects";
        // Each level reads the previous one's target: level 0 reads objects, level n reads bloom(n
        // − 1), and previous is advanced at the end of the iteration.
        for (var n = 0; n < 6; n++) {
            // Held in per-iteration locals so each lambda captures its own input and target rather
            // than the changing loop variables.
            var input = previous;
            var target = ROOT + "bloom" + n;
            // The first level reads the emission attachment of the objects target.
            var attachment = n == 0 ? 1 : 0;
            // 1 << n + 1 parses as 1 << (n + 1), so the argument is 2, 4, 8, 16, 32 and 32 again
            // for n = 0 to 5.
            g.resource(target, RenderGraph.Target.hdr(Math.min(32, 1 << n + 1), false));
            g.pass(
                    ROOT + "blur" + n,
                    Map.of(input, RenderGraph.Access.READ, target, RenderGraph.Access.WRITE),
                    guard(
                            "blur",
                            c -> {
                                // Same gate as capture; with no effects the levels keep old
                                // content, and present also returns early, so that content is not
                                // shown.
                                if (!active()) return;
                                c.target(target);
                                c.state(PipelineState.FULLSCREEN);
                                c.program(ROOT + "blur");
                                c.texture(input, attachment, 0, "uInput");
                                // Texel size comes from the bound target, so each level's shader
                                // steps by its own pixel size.
                                c.uniform("uTexel", 1.0f / c.targetWidth(), 1.0f / c.targetHeight());
                                c.fullscreen();
                            }));
            previous = target;
        }
        g.program(
                ROOT + "glow",
                RenderGraph.Program.raster(ASSETS + "fullscreen.vert", ASSETS + "glow.frag"));
        g.resource(ROOT + "glow", RenderGraph.Target.hdr(2, false));
        var fold = new java.util.LinkedHashMap<String, RenderGraph.Access>();
        // BLOOM has to equal the six levels created above; the glow pass declares bloom0 to bloom5
        // and binds them to texture units 0 to 5.
        for (var n = 0; n < BLOOM; n++) fold.put(ROOT + "bloom" + n, RenderGraph.Access.READ);
        fold.put(ROOT + "glow", RenderGraph.Access.WRITE);
        g.pass(
                ROOT + "glow_pass",
                fold,
                guard(
                        "glow",
                        c -> {
                            if (!active()) return;
                            c.target(ROOT + "glow");
                            c.state(PipelineState.FULLSCREEN);
                            c.program(ROOT + "glow");
                            for (var n = 0; n < BLOOM; n++)
                                c.texture(ROOT + "bloom" + n, 0, n, "uBloom" + n);
                            c.fullscreen();
                        }));

        g.program(
                ROOT + "composite",
                RenderGraph.Program.raster(ASSETS + "fullscreen.vert", ASSETS + "composite.frag"));
        // present reads capture, objects, glow, the middle levels bloom2 and bloom3 and the scene,
        // then writes the output; the declared reads make it follow the passes that write those
        // targets.
        var present = new java.util.LinkedHashMap<String, RenderGraph.Access>();
        present.put(ROOT + "capture", RenderGraph.Access.READ);
        present.put(ROOT + "objects", RenderGraph.Access.READ);
        present.put(ROOT + "glow", RenderGraph.Access.READ);
        present.put(ROOT + "bloom2", RenderGraph.Access.READ);
        present.put(ROOT + "bloom3", RenderGraph.Access.READ);
        present.put("cosmicentropy:scene", RenderGraph.Access.READ);
        present.put("cosmicentropy:output", RenderGraph.Access.WRITE);
        g.pass(ROOT + "present", present, guard("present", PhainonVisuals::present));
    }

    // A failing pass is reported once and skipped.
    static final java.util.Set<String> FAULTS = new java.util.LinkedHashSet<>();

    /**
     * Returns the live set, so callers also see failures recorded after the call.
     */
    public static java.util.Set<String> faults() {
        return FAULTS;
    }

    /**
     * Catches any Exception from the body; the recorded key includes the exception text, so an
     * identical failure is printed once while a different message from the same pass is printed
     * again. The pass is retried on every later frame.
     */
    static RenderGraph.Draw guard(String pass, RenderGraph.Draw body) {
        return c -> {
            try {
                body.render(c);
            } catch (Exception e) {
                if (FAULTS.add(pass + ": " + e)) {
                    System.err.println("[Phainon VFX] the " + pass + " pass failed and is skipped: " + e);
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Final composite: samples capture, objects, glow, two bloom levels, the scene with attachment
     * −1 as uDepth and objects with −1 as uObjectDepth, then uploads every value gather left in
     * the static fields. If the objects pass threw this frame, these are the values from the last
     * successful gather.
     */
    static void present(RenderContext c) {
        if (!active()) return;
        var f = c.frame();
        c.target("cosmicentropy:output");
        c.state(PipelineState.FULLSCREEN);
        c.program(ROOT + "composite");
        c.texture(ROOT + "capture", 0, 0, "uScene");
        c.texture(ROOT + "objects", 0, 1, "uObjects");
        c.texture(ROOT + "glow", 0, 2, "uGlow");
        c.texture(ROOT + "bloom2", 0, 3, "uBloom2");
        c.texture(ROOT + "bloom3", 0, 4, "uBloom3");
        c.texture("cosmicentropy:scene", -1, 5, "uDepth");
        c.texture(ROOT + "objects", -1, 6, "uObjectDepth");
        c.uniform("uLens", LENS[0], LENS[1], LENS[2], LENS[3]);
        c.uniform("uStreakTint", STREAK[0], STREAK[1], STREAK[2]);
        c.uniform("uDeck", DECK[0], DECK[1], DECK[2], DECK[3]);
        c.uniform(
                "uDeckShape", DECK_SHAPE[0], DECK_SHAPE[1], DECK_SHAPE[2], DECK_SHAPE[3]);
        c.uniform("uDeckSun", DECK_SUN[0], DECK_SUN[1], DECK_SUN[2], DECK_SUN[3]);
        c.uniform("uDeckTint", DECK_TINT[0], DECK_TINT[1], DECK_TINT[2]);
        c.uniform("uDeckGlow", deckGlow);
        c.uniform("uPlanet", PLANET[0], PLANET[1], PLANET[2], PLANET[3]);
        c.uniform("uHoleCount", holeCount);
        // HOLES always holds eight slots; uHoleCount tells the shader how many are filled.
        c.uniformVec4Array("uHoles[0]", HOLES);
        c.uniform("uNight", night);
        c.uniform("uInvViewProjection", f.inverseViewProjection());
        c.uniform("uViewProjection", f.viewProjection());
        c.uniform("uTime", f.seconds());
        c.uniform("uResolution", f.width(), f.height());
        // Camera position wrapped modulo 4096 so the float stays small; the shader gets a
        // repeating coordinate, not the absolute one.
        c.uniform(
                "uCameraMod",
                (float) (f.cameraX() % 4096.0),
                (float) (f.cameraY() % 4096.0),
                (float) (f.cameraZ() % 4096.0));
        c.uniform("uLightCount", lightCount);
        c.uniformVec4Array("uLightPositions[0]", LIGHT_POSITIONS);
        c.uniformVec4Array("uLightColors[0]", LIGHT_COLORS);
        c.uniformVec4Array("uLightEnds[0]", LIGHT_ENDS);
        c.uniform("uPulseCount", pulseCount);
        c.uniformVec4Array("uPulses[0]", PULSES);
        c.uniformVec4Array("uPulseColors[0]", PULSE_COLORS);
        c.uniform("uPulseRing[0]", PULSE_RING);
        c.uniform("uZoneCount", zoneCount);
        c.uniformVec4Array("uZoneA[0]", ZONE_A);
        c.uniformVec4Array("uZoneB[0]", ZONE_B);
        c.uniform("uWorld", WORLD[0], WORLD[1], WORLD[2], WORLD[3]);
        c.uniform("uWorldPower", worldPower);
        c.uniform("uWorldCrimson", worldCrimson);
        c.uniform("uCosmos", cosmos);
        // The uniform named uVoid is fed from the field digital.
        c.uniform("uVoid", digital);
        c.uniform("uRedVoid", redVoid);
        c.uniform("uCosmosDir", COSMOS_DIR[0], COSMOS_DIR[1], COSMOS_DIR[2]);
        c.uniform("uImpact", impact);
        c.uniform("uWarp", WARP[0], WARP[1], WARP[2], WARP[3]);
        c.uniform("uImpactStyle", impactStyle);
        c.uniform("uImpactCenter", IMPACT_C[0], IMPACT_C[1]);
        c.uniform("uImpactGrow", impactGrow);
        c.uniform("uZoom", ZOOM[0], ZOOM[1], ZOOM[2], ZOOM[3]);
        c.uniform("uRays", RAYS[0], RAYS[1], RAYS[2], RAYS[3]);
        c.uniform("uRayTint", RAY_TINT[0], RAY_TINT[1], RAY_TINT[2]);
        c.uniform(
                "uDeckFlash",
                DECK_FLASH[0],
                DECK_FLASH[1],
                DECK_FLASH[2],
                DECK_FLASH[3]);
        c.uniform("uShimmer", shimmer);
        c.uniform("uSkyCrack", skyCrack);
        c.uniform("uWhiteout", whiteout);
        c.uniform("uWhiteColor", WHITE[0], WHITE[1], WHITE[2]);
        c.uniform("uGlitch", glitch);
        c.uniform("uStatic", tvStatic);
        c.uniform("uBlackout", blackout);
        c.uniform("uLetterbox", letterbox);
        c.uniform("uVignette", vignette);
        c.uniform("uSaturation", saturation);
        c.fullscreen();
    }

    // Seconds since the effect started, scaled by the kind's pace.
    static float age(Effect e, float partial) {
        // Example: 26 ticks after start with partial 0 gives 1.3 s, and dividing by kind 0's pace
        // 1.3 gives t = 1.0; every timing below is written in these paced seconds.
        return (host.gameTime() - e.started + partial) / 20.0f / pace(e.fx.kind());
    }

    /** Phase speed per kind. */
    static float pace(int kind) {
        // Only kinds 0 and 3 use 1.3; the same divisor appears in base's uLife, filmTime, punch
        // and shake, which keeps them in step with age().
        return kind == 3 || kind == 0 ? 1.3f : 1.0f;
    }

    /**
     * Stays 1 until the last 6 ticks; 3 ticks before until with partial 0 gives 0.5, and anything
     * after expiry clamps to 0.
     */
    static float fade(Effect e, float partial) {
        return Math.max(
                0.0f,
                Math.min(
                        1.0f,
                        (e.until - host.gameTime() - partial) / 6.0f)); // 0.3s tail only
    }

    /**
     * Smoothstep after clamping to 0..1: 0.25 gives 0.15625 and 0.5 gives 0.5; callers build
     * fade-in and fade-out windows as smooth((t − start) / length).
     */
    static float smooth(float x) {
        x = Math.max(0.0f, Math.min(1.0f, x));
        return x * x * (3.0f - 2.0f * x);
    }

    /**
     * Placement for one frame: start, end, horizontal forward, body height and two flags; pose()
     * builds a new one on every call.
     */
    static final class Pose {
        double x, y, z, ex, ey, ez;
        float fx, fz; // horizontal forward
        /**
         * Used when the followed entity is not resolved.
         */
        float height = 1.8f;
        boolean found; // the followed entity was resolved
        boolean first; // the followed entity is the local player in first person
    }

    /**
     * Starts from the event's fixed points, then, for kinds in rides(), follows the entity's
     * interpolated position and yaw when the host resolves it. Kinds 9 and 12 keep their origin at
     * the spawn point even then, using the entity only for the end point.
     */
    static Pose pose(Effect e, float partial) {
        var p = new Pose();
        var f = e.fx;
        p.x = f.x();
        p.y = f.y();
        p.z = f.z();
        p.ex = f.ex();
        p.ey = f.ey();
        p.ez = f.ez();
        var dx = f.ex() - f.x();
        var dz = f.ez() - f.z();
        // Forward is the horizontal direction from start to end; when the two points coincide
        // horizontally it falls back to (0, 1), along +z.
        var l = Math.sqrt(dx * dx + dz * dz);
        p.fx = l > 0.0001 ? (float) (dx / l) : 0f;
        p.fz = l > 0.0001 ? (float) (dz / l) : 1f;
        // Entity ids of 0 or below are never looked up; when Host.entity returns false the event's
        // own points stay and found remains false.
        if (rides(f.kind()) && f.entity() > 0 && host.entity(f.entity(), partial, E)) {
            p.found = true;
            p.x = E[0];
            p.y = E[1];
            p.z = E[2];
            p.height = (float) E[5];
            // Yaw in degrees becomes forward (−sin, cos): yaw 0 gives (0, 1) and yaw 90 gives (−1,
            // 0).
            var yaw = Math.toRadians(E[3]);
            p.fx = (float) -Math.sin(yaw);
            p.fz = (float) Math.cos(yaw);
            // first is set only for the local player in first person; paint hides kind 17 with it
            // and base passes it as uFirst.
            p.first = f.entity() == host.localPlayer() && host.firstPerson();
            // End point 0.3 blocks ahead of the entity along its yaw and 0.7 above its height.
            if (f.kind() == 9
                    || f.kind() == 10
                    || f.kind() == 12) {
                p.ex = E[0] - Math.sin(yaw) * 0.3;
                p.ey = E[1] + E[5] + 0.7;
                p.ez = E[2] + Math.cos(yaw) * 0.3;
            }
        }
        if (f.kind() == 9 || f.kind() == 12) {
            // These stay at the spawn point; the end point falls back above it.
            if (!p.found) {
                p.ex = f.x();
                p.ey = f.y() + 2.4;
                p.ez = f.z();
            }
            // Reset after the entity branch, so the spawn point wins over the followed position.
            p.x = f.x();
            p.y = f.y();
            p.z = f.z();
        }
        return p;
    }

    // Kinds that follow their entity.
    static boolean rides(int kind) {
        // Decides whether pose() consults Host.entity; kinds not listed, such as 5, 7, 8, 10, 13,
        // 15 and 16, always use the event's own coordinates.
        return kind == 4
                || kind == 6
                || kind == 11
                || kind == 3
                || kind == 0
                || kind == 1
                || kind == 2
                || kind == 14
                || kind == 17
                || kind == 9
                || kind == 12
                || kind == 19;
    }

    // One reused read buffer for Host.entity.
    static final double[] E = new double[8];
    /**
     * Streak tint; gather resets it to these values each frame and kinds 5, 7 and 12 overwrite it,
     * the last such effect in the frame's order winning.
     */
    static final float[] STREAK = {1f, 0.7f, 0.35f};

    /**
     * Body of the objects pass: sorts effects far to near, gathers frame-wide values, resets the
     * objects target, then paints every visible effect in two passes.
     */
    static void draw(RenderContext c) {
        if (!active()) return;
        var now = host.gameTime();
        var frame = c.frame();
        var partial = frame.partialTick();
        var list = new java.util.ArrayList<>(EFFECTS.values());
        // distance returns the squared distance, and negating it sorts farthest first so
        // translucent parts draw back to front. gather walks the same order, so fields it assigns
        // rather than maximises, such as WHITE, STREAK and the impact style, end up from the
        // nearest effect that sets them.
        list.sort(java.util.Comparator.comparingDouble(e -> -distance(e.fx, frame)));
        // Must run before the eye test below, which reads redVoid and cosmos computed here.
        gather(c, list, now);
        c.target(ROOT + "objects");
        c.clear(0.0f, 0.0f, 0.0f, 0.0f, true);
        // The scene is not copied in when the void or cosmos covers the view.
        boolean eye = Math.max(redVoid, cosmos) >= 0.85f;
        // The scene copy follows the clear, so when it is skipped the objects target starts empty.
        if (!eye) c.blit("cosmicentropy:scene", ROOT + "objects", false, true);
        c.target(ROOT + "objects");
        c.program(ROOT + "world");
        c.uniform("uViewProjection", frame.viewProjection());
        c.uniform("uTime", frame.seconds());
        // Two passes: opaque shells first, then translucent bodies over them.
        for (var pass = 0; pass < 2; pass++)
            for (var e : list) {
                // Kind 8 contributes only zone values through gather, and kind 18 is skipped here
                // as well.
                if (e.fx.kind() == 8 || e.fx.kind() == 18) continue;
                // Culling reach in blocks: 400 for kinds 7, 9, 10, 12 and 13, 150 for kind 5 and
                // 30 otherwise; it is passed to frame.visible both as the radius and added to
                // host.vfxDistance() as the distance limit.
                var reach =
                        e.fx.kind() == 10
                                        || e.fx.kind() == 12
                                        || e.fx.kind() == 9
                                        || e.fx.kind() == 7
                                        || e.fx.kind() == 13
                                ? 400.0
                                : e.fx.kind() == 5 ? 150.0 : 30.0;
                if (!frame.visible(e.fx.x(), e.fx.y(), e.fx.z(), (float) reach, host.vfxDistance() + reach)) continue;
                // pass 0 draws the SOLID parts of every effect before any translucent part is
                // drawn.
                paint(c, e, pass == 0, partial);
            }
    }

    /**
     * Returns 1 when the owner has any kind 11 entry, else 0; gather uses the result directly as
     * worldCrimson for kind 4.
     */
    static int shatterOwner(int owner) {
        for (var e : EFFECTS.values())
            if (e.fx.kind() == 11 && e.fx.owner() == owner) return 1;
        return 0;
    }

    /**
     * Sets the uniforms every part of an effect shares; paint calls it once per effect per pass
     * before selecting parts, and some kinds then override uVariant or uSeed.
     */
    static void base(
            RenderContext c, Effect e, Pose p, int kind, float age, float partial) {
        var frame = c.frame();
        // Positions go to the shader relative to the camera, subtracted in double before the float
        // cast so large world coordinates keep their precision.
        c.uniform(
                "uOrigin",
                (float) (p.x - frame.cameraX()),
                (float) (p.y - frame.cameraY()),
                (float) (p.z - frame.cameraZ()));
        c.uniform(
                "uEnd",
                (float) (p.ex - frame.cameraX()),
                (float) (p.ey - frame.cameraY()),
                (float) (p.ez - frame.cameraZ()));
        c.uniform("uForward", p.fx, 0.0f, p.fz);
        c.uniform("uKind", kind);
        c.uniform("uVariant", 0);
        c.uniform("uMask", 0xFFF);
        c.uniform("uPart", 0);
        c.uniform("uAge", age);
        // Life in the same paced seconds as uAge, at least 0.05: an entry spanning 100 ticks of
        // kind 0 gives 100 / 20 / 1.3 ≈ 3.85.
        c.uniform(
                "uLife",
                Math.max(0.05f, (e.until - e.started) / 20.0f / pace(kind)));
        c.uniform("uFade", fade(e, partial));
        c.uniform("uRadius", e.fx.radius());
        // Example: seed 12345 started at tick 2000 gives 345 + (2000 % 997 = 6) × 0.37 = 347.22,
        // so the same seed started at another tick yields a different value.
        c.uniform("uSeed", (float) (e.fx.seed() % 1000 + (e.started % 997) * 0.37));
        c.uniform("uHeight", p.height);
        c.uniform("uFirst", p.first ? 1.0f : 0.0f);
        c.uniform("uPower", 1.0f);
        c.uniform("uScale", 1.0f);
        // Kind 7 passes its seed as a number here; gather's cleave code adds the same seed to the
        // start height.
        c.uniform("uLift", kind == 7 ? (float) e.fx.seed() : 0f);
        // Kinds 10 and 9 use the storm sampler with the same centres and radii as gather's
        // flash(), so the bolt drawn here matches the deck flash; outside the live window, or for
        // strikes of 0.5 or less, the w component is 0.
        if (kind == 10 || kind == 9) {
            var s = kind == 10 ? storm(e.fx, age, p.ex, p.ey + 190, p.ez, 286.0) : storm(e.fx, age, p.x, p.y + 105, p.z, 161.0);
            var live = kind == 10 ? (age > 1.0f && age < 7.6f) : (age > 1.0f && age < 5.4f);
            c.uniform(
                    "uBolt",
                    (float) (s[0] - frame.cameraX()),
                    (float) (s[1] - frame.cameraY()),
                    (float) (s[2] - frame.cameraZ()),
                    live && s[3] > 0.5 ? (float) s[3] : 0f);
        } else c.uniform("uBolt", 0f, 0f, 0f, 0f);
        // haze returns a new array on every call; kinds without a case get all zeros.
        var hz = haze(kind);
        c.uniform("uHaze", hz[0], hz[1], hz[2], hz[3]);
        // Floor offset relative to the origin: kind 7 uses ey − y from the event, kind 5 the
        // ground under the tear point, and other kinds the cached ground under the pose origin.
        c.uniform(
                "uFloor",
                kind == 7
                        ? (float) (e.fx.ey() - e.fx.y())
                        : kind == 5 ? tearFloor(e, p) : floor(e, p));
    }

    /**
     * Haze colour and density as four floats; paired kinds share entries, 0 with 3, 9 with 10 and
     * 11 with 12.
     */
    static float[] haze(int kind) {
        return switch (kind) {
            case 0, 3 -> new float[] {0.28f, 0.20f, 0.12f, 0.030f};
            case 5 -> new float[] {0.16f, 0.010f, 0.05f, 0.009f};
            case 7 -> new float[] {0.50f, 0.30f, 0.27f, 0.006f};
            case 10, 9 -> new float[] {0.12f, 0.060f, 0.12f, 0.0022f};
            case 11, 12 -> new float[] {0.36f, 0.020f, 0.05f, 0.010f};
            default -> new float[] {0, 0, 0, 0};
        };
    }

    /**
     * Screen warp: strength, phase and the screen centre in [2] and [3]; gather resets it each
     * frame and only kind 12 raises it, keeping the strongest.
     */
    static final float[] WARP = new float[4];

    /**
     * Whiteout colour; every setter of whiteout also writes it, so the last effect in the frame's
     * order that sets it picks the colour even when an earlier one had the stronger whiteout.
     */
    static final float[] WHITE = {1f, 1f, 1f};

    /**
     * Direction from the camera toward the cosmos centre; written by kind 12 and not reset by
     * gather, so it keeps its last value.
     */
    static final float[] COSMOS_DIR = {0f, 1f, 0f};

    /**
     * Frame-wide post-processing scalars; gather zeroes them and effects raise them with Math.max,
     * so the strongest contribution wins regardless of order.
     */
    static float impact;
    static float whiteout;
    static float glitch;
    static float tvStatic;
    static float blackout;
    static float letterbox;
    static float vignette;
    /**
     * Resets to 1 each frame; owned kinds 0 and 3 assign it directly rather than taking a maximum.
     */
    static float saturation = 1f;
    static float cosmos;
    static float digital;
    static float redVoid;
    /**
     * Style of the last impactAt call in the frame; gather resets it to 1.
     */
    static int impactStyle;
    static float impactGrow = 1f;
    /**
     * Camera-relative centre and radius of the world overlay chosen by the nearest kind 3, 4 or 12
     * effect; gather resets worldPower but not this array.
     */
    static final float[] WORLD = new float[4];
    /**
     * Lens values assembled at the end of gather: streak, fringe plus glitch, 0.6 whenever any
     * effect is live, and 0.
     */
    static final float[] LENS = new float[4];
    /**
     * Strongest zoom of the frame and its screen centre, kept by zoomAt.
     */
    static final float[] ZOOM = new float[4];
    /**
     * Strongest ray burst of the frame: strength, screen x, screen y and reach, with its tint in
     * RAY_TINT.
     */
    static final float[] RAYS = new float[4];
    static final float[] RAY_TINT = new float[3];
    /**
     * Storm flash: camera-relative x and z, strength, and a radius that gather resets to 60 and
     * flash sets to 70.
     */
    static final float[] DECK_FLASH = new float[4];
    /**
     * Screen position of the latest impact; gather re-centres it each frame.
     */
    static final float[] IMPACT_C = {0.5f, 0.5f};
    static float shimmer;
    static float skyCrack;
    static float worldPower;
    static float worldCrimson;
    static float night;
    /**
     * Lens streak strength, starting each frame at 0.22 and only raised.
     */
    static float streak;
    /**
     * Colour fringe, combined into LENS[1] with glitch.
     */
    static float fringe;
    /**
     * Cloud deck centre relative to the camera and its radius; written only by deck(), so it keeps
     * the last deck, while DECK_SHAPE, which gather zeroes, carries the power.
     */
    static final float[] DECK = new float[4];
    static final float[] DECK_SHAPE = new float[4];
    /**
     * Sun point inside the deck, camera-relative, with its strength in [3].
     */
    static final float[] DECK_SUN = new float[4];
    static final float[] DECK_TINT = {1f, 0.42f, 0.12f};
    /**
     * Planet overlay: [0] progress, [1] style flag, [3] strength; [2] stays 0.
     */
    static final float[] PLANET = new float[4];
    /**
     * Deck glow, set only by kind 10.
     */
    static float deckGlow;
    /**
     * Number of bloom levels read by the glow pass; the loop in build that creates them uses its
     * own literal 6.
     */
    static final int BLOOM = 6;

    /**
     * Rebuilds all frame-wide shader inputs: resets every accumulator, walks the effects in draw's
     * far-to-near order computing each one's paced time t, fade and pose, adds lights and pulses
     * and raises screen effects by kind, then keeps the eight strongest pulses. Lights past 16,
     * zones past 12 and holes past 8 are dropped silently, so farther effects claim those slots
     * first.
     */
    static void gather(
            RenderContext c, java.util.List<Effect> list, long now) {
        var frame = c.frame();
        var partial = frame.partialTick();
        lightCount = pulseCount = zoneCount = 0;
        java.util.Arrays.fill(LIGHT_POSITIONS, 0f);
        java.util.Arrays.fill(LIGHT_COLORS, 0f);
        java.util.Arrays.fill(LIGHT_ENDS, 0f);
        java.util.Arrays.fill(PULSES, 0f);
        java.util.Arrays.fill(PULSE_COLORS, 0f);
        java.util.Arrays.fill(PULSE_RING, 0f);
        java.util.Arrays.fill(ZONE_A, 0f);
        java.util.Arrays.fill(ZONE_B, 0f);
        redVoid = 0f;
        cosmos = 0f;
        digital = 0f;
        vignette = 0f;
        letterbox = 0f;
        blackout = tvStatic = glitch = whiteout = impact = 0f;
        saturation = 1f;
        impactStyle = 1;
        impactGrow = 1f;
        WHITE[0] = 1f;
        WHITE[1] = 1f;
        WHITE[2] = 1f;
        worldPower = worldCrimson = night = 0f;
        holeCount = 0;
        java.util.Arrays.fill(DECK_SHAPE, 0f);
        java.util.Arrays.fill(PLANET, 0f);
        deckGlow = 0f;
        DECK_TINT[0] = 1f;
        DECK_TINT[1] = 0.42f;
        DECK_TINT[2] = 0.12f;
        java.util.Arrays.fill(HOLES, 0f);
        // Only the deck of the effect with the highest power this frame is applied; kinds 9 and 10
        // compare against this, and it starts at 0.
        var deckPower = 0f;
        // Horizontal distance of the effect that currently owns WORLD; a nearer effect takes it
        // over.
        var deckBest = Double.MAX_VALUE;
        // Pulses are collected first; the sort at the bottom keeps the strongest eight.
        java.util.List<float[]> pulseAll = new java.util.ArrayList<>();
        java.util.Arrays.fill(ZOOM, 0f);
        java.util.Arrays.fill(RAYS, 0f);
        java.util.Arrays.fill(DECK_FLASH, 0f);
        // Flash radius when no storm flashes this frame.
        DECK_FLASH[3] = 60f;
        IMPACT_C[0] = IMPACT_C[1] = 0.5f;
        shimmer = skyCrack = 0f;
        streak = 0.22f;
        fringe = 0f;
        STREAK[0] = 1f;
        STREAK[1] = 0.7f;
        STREAK[2] = 0.35f;
        WARP[0] = 0;
        WARP[1] = 0;
        // Warp centre defaults to the screen middle.
        WARP[3] = WARP[2] = 0.5f;
        var me = host.localPlayer();
        // Computed once per frame rather than per effect; null when cutscenes are disallowed.
        var film = film();
        for (var e : list) {
            var f = e.fx;
            var k = f.kind();
            var t = age(e, partial);
            var fade = fade(e, partial);
            var p = pose(e, partial);
            var cx = frame.cameraX();
            var cy = frame.cameraY();
            var cz = frame.cameraZ();
            // 3D distance from the camera to the pose origin, used by several kinds as a cut-off.
            var dist =
                    Math.sqrt(
                            (p.x - cx) * (p.x - cx)
                                    + (p.y - cy) * (p.y - cy)
                                    + (p.z - cz) * (p.z - cz));
            // letterbox and grading belong to the caster or the filmed effect's owner
            var mine = f.owner() == me || (film != null && film.owner() == f.owner());
            // Cases read t in paced seconds; each opens and closes its own time windows with
            // smooth ramps, and outside its windows an effect leaves the shared values alone.
            switch (k) {
                case 0, 3 -> {
                    // The light ramps in linearly over the first 0.6 s; at t = 0.3 rise is 0.5.
                    var rise = t < 0.6f ? t / 0.6f : 1.0f;
                    light(c, p.x, p.y + 1.2, p.z, 14f, 1f, 0.75f, 0.30f, 1.6f * rise * fade);
                    if (t > 0.6f && t < 1.6f) {
                        // The ring grows by 26 blocks per second from t = 0.6 while its flash
                        // decays by e^−4 per second.
                        pulseAll.add(pulse(frame, p.x, p.y + 1.1, p.z, (t - 0.6f) * 26f,
                                1f, 0.78f, 0.35f, 0.9f * (float) Math.exp(-(t - 0.6f) * 4f),
                                1f - smooth((t - 0.6f) / 1.0f), 40f));
                    }
                    // Impact frames step through styles 8, 10 and 1 in 0.04 s slices between t =
                    // 0.6 and 0.72, only within 60 blocks; each call overwrites the previous
                    // style.
                    if (dist < 60 && t > 0.6f && t < 0.72f) impactAt(frame, p.x, p.y + p.height * 0.62, p.z, t < 0.64f ? 8 : t < 0.68f ? 10 : 1);
                    if (dist < 60) zoomAt(frame, p.x, p.y + p.height * 0.62, p.z, t - 0.6f, 0.9f, 0.30f);
                    if (t > 1.9f && t < 3.2f && dist < 80) raysAt(frame, p.x, p.y + 1.2 + 4.2, p.z, 0.55f * smooth((t - 1.9f) / 0.3f) * (1f - smooth((t - 3.0f) / 0.2f)), 0.55f, 1f, 0.75f, 0.30f);
                    if (t > 0.6f && t < 1.2f && dist < 80) raysAt(frame, p.x, p.y + p.height * 0.62, p.z, 0.7f * (1f - smooth((t - 0.6f) / 0.6f)), 0.6f, 1f, 0.8f, 0.4f);
                    // Night ramps in over 0.5 s and fades out during the 0.7 s ending at 6.6 s for
                    // kind 0 or 5.2 s for kind 3, scaled linearly to nothing at 70 blocks.
                    night = Math.max(night, 0.9f * smooth(t / 0.5f) * (1f - smooth((t - (k == 0 ? 6.6f : 5.2f) + 0.7f) / 0.7f)) * (float) Math.max(0, 1 - dist / 70));
                    if (t > 0.62f && t < 1.05f && dist < 40) {
                        whiteout = Math.max(whiteout, 0.75f * (1f - smooth((t - 0.62f) / 0.43f)));
                        WHITE[0] = 1f;
                        WHITE[1] = 0.86f;
                        WHITE[2] = 0.50f;
                    }
                    if (mine) {
                        var band = PhainonFilm.letterbox(k, t);
                        letterbox = Math.max(letterbox, band);
                        vignette = Math.max(vignette, t < 0.6f ? 0.5f * smooth(t / 0.6f) : 0.25f);
                        // Assigned, not maximised: saturation dips to 0.55 over the first 0.6 s,
                        // then jumps to 1.1.
                        saturation = t < 0.6f ? 1f - 0.45f * smooth(t / 0.6f) : 1.1f;
                    }
                    // After 2.5 s the nearest kind 3 effect also owns the world overlay, ramping
                    // worldPower over the next 2.5 s.
                    if (k == 3 && t > 2.5f) {
                        var d = Math.hypot(p.x - cx, p.z - cz);
                        if (d < deckBest) {
                            deckBest = d;
                            WORLD[0] = (float) (p.x - cx);
                            WORLD[1] = (float) (p.y - cy);
                            WORLD[2] = (float) (p.z - cz);
                            WORLD[3] = 420f;
                            worldPower = Math.max(worldPower, smooth((t - 2.5f) / 2.5f));
                        }
                    }
                }
                case 1 -> {
                    // The light sits 1 block above the entity's head.
                    light(
                            c,
                            p.x,
                            p.y + p.height + 1.0,
                            p.z,
                            6f,
                            1f,
                            0.78f,
                            0.35f,
                            0.8f * fade);
                    if (t > 1.95f && t < 2.6f) {
                        pulseAll.add(pulse(frame, p.x, p.y + p.height * 0.62, p.z, (t - 1.95f) * 8f,
                                1f, 0.8f, 0.4f, 0.4f * (float) Math.exp(-(t - 1.95f) * 6f),
                                0.6f * (1f - smooth((t - 1.95f) / 0.6f)), 20f));
                    }
                }
                // Holds 0.5 until t = 0.95, then jumps to 2.5 and decays by e^−4 per second.
                case 2 -> light(
                        c,
                        p.x,
                        p.y + 1.0,
                        p.z,
                        7f,
                        1f,
                        0.75f,
                        0.30f,
                        t > 0.95f ? 2.5f * (float) Math.exp(-(t - 0.95f) * 4f) : 0.5f);
                // Kind 4 competes for WORLD by horizontal distance like kinds 3 and 12, and marks
                // it crimson when the owner also has a kind 11 entry.
                case 4 -> {
                    light(c, p.x, p.y + p.height * 0.6, p.z, 10f, 1f, 0.72f, 0.30f, 0.9f * fade);
                    if (Math.hypot(p.x - cx, p.z - cz) < 420) shimmer = Math.max(shimmer, 0.28f * smooth(t / 1.6f) * fade);
                    var d = Math.hypot(p.x - cx, p.z - cz);
                    if (d < deckBest) {
                        deckBest = d;
                        WORLD[0] = (float) (p.x - cx);
                        WORLD[1] = (float) (p.y - cy);
                        WORLD[2] = (float) (p.z - cz);
                        WORLD[3] = 420f;
                        // Assigned, so a nearer kind 4 replaces worldPower even if a farther
                        // effect set it higher.
                        worldPower = smooth(t / 1.6f) * fade;
                        worldCrimson = shatterOwner(f.owner());
                    }
                }
                case 5 -> {
                    // Two moments: the strike at 0.9 and the tear at 2.0.
                    STREAK[0] = 1f;
                    STREAK[1] = 0.35f;
                    STREAK[2] = 0.5f;
                    streak = Math.max(streak, 0.45f);
                    fringe = Math.max(fringe, 0.5f * (float) Math.exp(-Math.abs(t - 0.9f) * 6f) + 0.6f * (float) Math.exp(-Math.abs(t - 2.0f) * 5f));
                    if (mine) letterbox = Math.max(letterbox, PhainonFilm.letterbox(k, t));
                    // The strike point is the end point raised 1.15; the tear point is 10 blocks
                    // further along forward.
                    double sx = p.ex, sy = p.ey + 1.15, sz = p.ez;
                    double tbx = p.ex + p.fx * 10f, tbz = p.ez + p.fz * 10f;
                    var st = t - 0.9f; // strike
                    var tb = t - 2.0f; // tear
                    // Impact frames fire only within 120 blocks horizontally of the strike point:
                    // style 3 then 9 across the first 0.08 s after the strike, and style 9 around
                    // the start of the tear.
                    if (Math.hypot(sx - cx, sz - cz) < 120) {
                        if (st > 0 && st < 0.08f) impactAt(frame, sx, sy, sz, st < 0.04f ? 3 : 9);
                        if (tb > -0.02f && tb < 0.04f) impactAt(frame, tbx, sy + 30, tbz, 9);
                    }
                    if (Math.hypot(sx - cx, sz - cz) < 120) {
                        zoomAt(frame, sx, sy, sz, st, 0.8f, 0.25f);
                        zoomAt(frame, tbx, sy + 30, tbz, tb, 0.7f, 0.30f);
                        if (st > 0 && st < 1.0f) raysAt(frame, sx, sy, sz, 0.6f * (1f - smooth(st / 1.0f)), 0.5f, 1f, 0.30f, 0.50f);
                        if (tb > 0 && t < 3.3f) raysAt(frame, tbx, sy + 8, tbz, 0.5f * smooth(tb / 0.2f) * (1f - smooth((t - 3.3f + 0.3f) / 0.3f)), 0.45f, 1f, 0.45f, 0.65f);
                    }
                    // the dash light travels from the start toward the struck point
                    var hit = smooth((t - 0.6f) / 0.3f);
                    // hit goes from 0 to 1 between t = 0.6 and 0.9, sliding the segment's far end
                    // from the start to the struck point.
                    double rx = p.x + (p.ex - p.x) * hit, ry = p.y + (p.ey - p.y) * hit + 1.15, rz = p.z + (p.ez - p.z) * hit;
                    if (t > 0.6f) segment(c, p.x, p.y + 1.15, p.z, rx, ry, rz, 7f, 1f, 0.20f, 0.30f, 1.6f * (1f - smooth((t - 0.9f) / 0.7f)));
                    else light(c, p.x, p.y + 1.15, p.z, 8f, 1f, 0.9f, 0.8f, 1.2f * smooth(t / 0.3f));
                    // For 1.2 s after the strike: a large red light and ring at the end point, and
                    // glitch plus a short reddish whiteout that fall off with horizontal distance,
                    // reaching 0 at 90 blocks.
                    if (st > 0.0f && st < 1.2f) {
                        light(c, p.ex, p.ey + 1.2, p.ez, 34f, 1f, 0.2f, 0.3f, 2.4f * (float) Math.exp(-st * 2.5f));
                        pulseAll.add(pulse(frame, p.ex, p.ey + 1.2, p.ez, st * 40f, 1f, 0.15f, 0.25f, 0.3f * (float) Math.exp(-st * 5f), 1f - smooth(st / 1.2f), 70f));
                        var dd = (float) Math.max(0.0, 1 - Math.hypot(p.ex - cx, p.ez - cz) / 90.0);
                        glitch = Math.max(glitch, 0.5f * dd * (1f - smooth(st / 0.5f)));
                        if (st < 0.25f && dd > 0) {
                            whiteout = Math.max(whiteout, 0.22f * dd * (1f - smooth(st / 0.25f)));
                            WHITE[0] = 1f; WHITE[1] = 0.10f; WHITE[2] = 0.20f;
                        }
                    }
                    // Tear window from just before t = 2.0 to 3.8: light, ring, the digital void
                    // and glitch, all scaled by st2, which is 1 within 51 blocks horizontally and
                    // 0 beyond 221.
                    if (tb > -0.05f && t < 3.8f) {
                        double tx = p.ex + p.fx * 10f,
                                ty = p.ey + tearFloor(e, p) + 28.799999999999997,
                                tz = p.ez + p.fz * 10f;
                        var emerge = smooth(tb / 0.2f) * (1f - smooth((t - 3.3f) / 0.3f));
                        var st2 = (float) Math.min(1.0, Math.max(0.0, 1.3 - Math.hypot(tx - cx, tz - cz) / 170.0));
                        light(c, tx, ty, tz, 95f, 1f, 0.15f, 0.30f, 2.5f * (float) Math.exp(-Math.max(0f, tb) * 4f) + 0.9f * emerge);
                        if (tb > 0 && tb < 0.6f) pulseAll.add(pulse(frame, tx, ty, tz, tb * 120f, 1f, 0.20f, 0.35f, 0.5f * (float) Math.exp(-tb * 5f), 0f, 160f));
                        digital = Math.max(digital, st2 * smooth((tb - 0.15f) / 0.25f) * (1f - smooth((t - 3.3f) / 0.4f)));
                        glitch = Math.max(glitch, 0.6f * st2 * (1f - smooth(Math.abs(tb) / 0.18f)));
                        if (tb > -0.03f && tb < 0.12f && st2 > 0) {
                            whiteout = Math.max(whiteout, 0.30f * st2 * (1f - smooth((tb + 0.03f) / 0.15f)));
                            WHITE[0] = 1f; WHITE[1] = 0.55f; WHITE[2] = 0.70f;
                        }
                    }
                }
                case 6 -> {
                    // Charge builds over 4.8 s; night and shimmer fall off linearly with
                    // horizontal distance, to 0 at 60 blocks.
                    var charge = smooth(t / 4.8f);
                    var dd = (float) Math.max(0, 1 - Math.hypot(p.x - cx, p.z - cz) / 60.0);
                    light(c, p.x, p.y + 1.2, p.z, 8f, 1f, 0.78f, 0.35f, 0.5f + 0.6f * charge);
                    night = Math.max(night, 0.45f * charge * dd);
                    shimmer = Math.max(shimmer, 0.30f * charge * dd);
                }
                case 7 -> {
                    streak = Math.max(streak, 0.35f);
                    if (mine) letterbox = Math.max(letterbox, PhainonFilm.letterbox(k, t));
                    // radius is the blade length L and seed is an extra height over y, so height =
                    // y + seed − ey is the drop from the raised blade to ey, which serves as
                    // ground level gy.
                    double L = f.radius();
                    // hit counts from t = 2.1 and boom from t = 2.85; the ground strip lights
                    // between them and the explosion follows.
                    var hit = t - 2.1f;
                    var ex = p.x + p.fx * L;
                    var ez = p.z + p.fz * L;
                    double height = f.y() + f.seed() - f.ey();
                    double py = p.y + PhainonRules.cleaveLift(t, f.seed());
                    var gy = f.ey();
                    // reach and nearAt from PhainonRules are the far and near distances along
                    // forward of the ground strip; mx, mz below is its midpoint.
                    double reach = PhainonRules.cleaveReach(height, L);
                    double nearAt = PhainonRules.cleaveNear(height, L);
                    ex = p.x + p.fx * reach;
                    ez = p.z + p.fz * reach;
                    // Before 3.6 s a segment light runs along the blade from the lifted origin,
                    // tilted by the cleaveAngle result and fading in over 0.6 s.
                    if (t < 3.6f) {
                        var land = PhainonRules.cleaveLand(height, L);
                        var th = PhainonRules.cleaveAngle(t, land);
                        segment(
                                c,
                                p.x,
                                py,
                                p.z,
                                p.x + p.fx * L * Math.cos(th),
                                py + L * Math.sin(th),
                                p.z + p.fz * L * Math.cos(th),
                                26f,
                                1f,
                                0.62f,
                                0.20f,
                                1.2f * smooth(t / 0.6f));
                    }
                    var mx = p.x + p.fx * (nearAt + reach) * 0.5;
                    var mz = p.z + p.fz * (nearAt + reach) * 0.5;
                    var boom = t - 2.85f;
                    var dCam = (float) Math.max(0, 1.0 - Math.hypot(mx - cx, mz - cz) / 200.0);
                    // closeness of the camera to the bearer
                    var rig = (float) Math.max(0, 1.0 - Math.sqrt((p.x - cx) * (p.x - cx) + (py - cy) * (py - cy) + (p.z - cz) * (p.z - cz)) / 30.0);
                    // Close to the bearer during the first second the lens streak turns gold, and
                    // a fringe fades out between 0.7 and 1.0 s.
                    if (t < 1.0f && rig > 0) {
                        streak = Math.max(streak, 0.95f * rig);
                        STREAK[0] = 1f;
                        STREAK[1] = 0.74f;
                        STREAK[2] = 0.32f;
                        fringe = Math.max(fringe, 0.3f * rig * (1f - smooth((t - 0.7f) / 0.3f)));
                    }
                    if (t > 0.45f && t < 1.1f && rig > 0) raysAt(frame, p.x, py + 0.4, p.z, 0.8f * rig * smooth((t - 0.45f) / 0.12f) * (1f - smooth((t - 0.75f) / 0.35f)), 0.7f, 1f, 0.75f, 0.30f);
                    if (t > 0.5f && t < 0.8f)
                        light(c, p.x, py + 0.4, p.z, 18f, 1f, 0.8f, 0.40f, 3f * (float) Math.exp(-Math.abs(t - 0.6f) * 9f));
                    // dCam, 1 at the strip midpoint and 0 at 200 blocks horizontally, gates the
                    // camera effects.
                    if (dCam > 0) {
                        zoomAt(frame, p.x + p.fx * nearAt, gy + 6, p.z + p.fz * nearAt, hit, 0.45f, 0.25f);
                        zoomAt(frame, mx, gy + 10, mz, boom, 1.3f, 0.30f);
                    }
                    if (dCam > 0 && boom > 0.35f && boom < 1.6f) raysAt(frame, mx, gy + 12, mz, 0.55f * (1f - smooth((boom - 0.35f) / 1.2f)), 0.60f, 1f, 0.62f, 0.25f);
                    if (hit > 0) shimmer = Math.max(shimmer, 0.50f * dCam * (1f - smooth((t - 2.85f - 1.5f) / 1.0f)));
                    // Between hit and boom a segment light along the ground strip with a ring at
                    // the far end; after boom a wider, brighter segment decays by e^−1.6 per
                    // second for 2.5 s.
                    if (hit > 0 && boom < 0) {
                        segment(c, p.x + p.fx * nearAt, gy + 2, p.z + p.fz * nearAt, ex, gy + 2, ez, 34f, 1f, 0.45f, 0.12f, 1.6f + 0.8f * (float) Math.exp(-hit * 4f));
                        if (hit < 0.5f) pulseAll.add(pulse(frame, ex, gy + 4, ez, hit * 40f, 1f, 0.6f, 0.25f, 0.5f * (float) Math.exp(-hit * 5f), 0f, 120f));
                    }
                    if (boom > 0 && boom < 2.5f) {
                        segment(c, p.x + p.fx * nearAt, gy + 2, p.z + p.fz * nearAt, ex, gy + 2, ez, 50f, 1f, 0.40f, 0.10f, 3.4f * (float) Math.exp(-boom * 1.6f));
                        pulseAll.add(pulse(frame, mx, gy + 4, mz, boom * 70f, 1f, 0.55f, 0.20f, 0.9f * (float) Math.exp(-boom * 3.5f), 1f - smooth(boom / 1.4f), 150f));
                        // Impact frames walk styles 11, 3 (smaller then full grow), 12 and 4
                        // between boom 0.15 and 0.35, then a 0.35 s orange whiteout scaled by
                        // dCam.
                        if (dCam > 0) {
                            if (boom >= 0.15f && boom < 0.19f) impactAt(frame, mx, gy + 10, mz, 11);
                            else if (boom >= 0.19f && boom < 0.27f) impactAt(frame, mx, gy + 10, mz, 3, boom < 0.23f ? 0.4f : 1f);
                            else if (boom >= 0.27f && boom < 0.31f) impactAt(frame, mx, gy + 10, mz, 12);
                            else if (boom >= 0.31f && boom < 0.35f) impactAt(frame, mx, gy + 10, mz, 4);
                            else if (boom >= 0.35f && boom < 0.7f) {
                                whiteout = Math.max(whiteout, dCam * 0.22f * (1f - smooth((boom - 0.35f) / 0.35f)));
                                WHITE[0] = 1f; WHITE[1] = 0.50f; WHITE[2] = 0.20f;
                            }
                        }
                    }
                }
                // Life passed in plain seconds from the tick span; zone() treats anything under 1
                // as 1.
                case 8 -> zone(c, f, t, (e.until - e.started) / 20f);
                case 9 -> {
                    if (mine) letterbox = Math.max(letterbox, PhainonFilm.letterbox(k, t));
                    // The sky point is 140 blocks above the origin; camera effects need the camera
                    // within 220 blocks horizontally.
                    var sky = p.y + 140.0;
                    var dCam = Math.hypot(p.x - cx, p.z - cz) < 220;
                    var bst = t - 1.85f;
                    // Styles 8, 1 and 2 in 0.04 s slices centred on t = 1.85.
                    if (dCam && bst > -0.06f && bst < 0.06f) impactAt(frame, p.x, sky, p.z, bst < -0.02f ? 8 : bst < 0.02f ? 1 : 2);
                    if (dCam) zoomAt(frame, p.x, sky, p.z, bst, 0.8f, 0.30f);
                    if (dCam && t > 0.9f && t < 2.45f) raysAt(frame, p.x, sky, p.z, 0.4f * smooth((t - 0.9f) / 0.5f) * (1f - smooth(bst / 0.6f)), 0.6f, 1f, 0.55f, 0.20f);
                    if (dCam && t > 1.85f) shimmer = Math.max(shimmer, 0.45f * (1f - smooth((t - 5.3f) / 1.0f)));
                    // Storm flashes from 1 s to 5.4 s use the same sampler and arguments as base's
                    // uBolt for this kind.
                    if (t > 1.0f && t < 5.4f) flash(frame, storm(f, t, p.x, p.y + 105, p.z, 161), smooth((t - 1.0f) / 0.5f));
                    night = Math.max(night, smooth((t - 0.2f) / 1.0f) * (1 - smooth((t - 5.4f) / 1.0f)) * (float) Math.max(0, 1 - Math.hypot(p.x - cx, p.z - cz) / 300.0));
                    {
                        // Deck power ramps in from 0.3 s and out from 5.3 s; only the strongest
                        // kind 9 or 10 in the frame writes the deck, and winning clears holes
                        // written by a weaker one.
                        var power = smooth((t - 0.3f) / 1.1f) * (1f - smooth((t - 5.3f) / 1.0f));
                        if (power > deckPower) {
                            deckPower = power;
                            holeCount = 0;
                            // Deck 105 blocks above the origin, radius 230 and thickness 42, with
                            // no vortex and style 0; the sun at the sky point reaches 2 at 1.85 s,
                            // then drops to 0.12 and fades over 0.6 s.
                            deck(
                                    frame,
                                    p.x,
                                    p.y + 105,
                                    p.z,
                                    230f,
                                    42f,
                                    power,
                                    0f,
                                    0f,
                                    p.x,
                                    sky,
                                    p.z,
                                    t < 1.85f
                                            ? smooth((t - 0.85f) / 0.45f)
                                                    * (1f + smooth((t - 1.5f) / 0.35f))
                                            : 0.12f * (1f - smooth((t - 1.85f) / 0.6f)));
                            // Whiteout over the half second after 1.85 s, full at the centre and 0
                            // at 220 blocks, written only when this effect wins the deck.
                            var bd = (float) Math.max(0, 1 - Math.hypot(p.x - cx, p.z - cz) / 220.0);
                            var fl = t - 1.85f;
                            if (fl > 0 && fl < 0.5f && bd > 0) {
                                whiteout = Math.max(whiteout, 0.90f * bd * (1f - smooth(fl / 0.5f)));
                                WHITE[0] = 1f;
                                WHITE[1] = 0.78f;
                                WHITE[2] = 0.40f;
                            }
                            // Holes in the cloud deck where meteors are passing through it.
                            for (var gj = 0; gj < 96 && holeCount < 8; gj++) {
                                var gm = PhainonRules.meteor(gj, f.seed(), f.radius(), false);
                                var gH = PhainonRules.meteorHeight(gm);
                                // gr = (gH − 147) / gH is the share of the meteor's fall above the
                                // crossing level, so a meteor with gH 294 crosses at start + fall
                                // × 0.5; its horizontal offset then includes 147 blocks of slant.
                                var gr = (gH - 147.0) / gH;
                                var hit2 = t - (gm.start() + gm.fall() * (float) gr);
                                // Holes stay open for 1.6 s after the crossing, fading in over
                                // 0.15 s and out from 0.9 s; hole() ignores very weak ones and the
                                // loop stops at eight.
                                if (hit2 < 0 || hit2 > 1.6f) continue;
                                var gx = p.x + gm.dx() + gm.slantX() * gH * (1 - gr);
                                var gz = p.z + gm.dz() + gm.slantZ() * gH * (1 - gr);
                                hole(frame, gx, gz, gm.size() * 7f, smooth(hit2 / 0.15f) * (1f - smooth((hit2 - 0.9f) / 0.7f)));
                            }
                        }
                    }
                    if (t > 0.9f) light(
                            c,
                            p.x,
                            sky,
                            p.z,
                            260f,
                            1f,
                            0.45f,
                            0.12f,
                            0.9f * smooth((t - 0.9f) / 0.5f) * (1 - smooth((t - 5.2f) / 0.8f)));
                    // At most five meteors that landed within the last 0.7 s get a light, in
                    // meteor index order, at the ground height meteors() cached.
                    var lit = 0;
                    for (var mj = 0; mj < 96 && lit < 5; mj++) {
                        var m = PhainonRules.meteor(mj, f.seed(), f.radius(), false);
                        var landing = t - m.landing();
                        if (landing > 0 && landing < 0.7f) {
                            double mx = p.x + m.dx(), my = p.y + (e.meteorY == null ? 0f : e.meteorY[mj]) + 1.0, mz = p.z + m.dz();
                            light(c, mx, my + 2, mz, 10f + m.size() * 5f, 1f, 0.5f, 0.12f, 2.2f * (float) Math.exp(-landing * 4f));
                            lit++;
                            // Landing rings are added only while fewer than 12 pulses are pending,
                            // counting everything gathered so far this frame.
                            if (landing < 0.4f && pulseAll.size() < 12) pulseAll.add(pulse(frame, mx, my, mz, landing * 30f, 1f, 0.6f, 0.2f, 0.35f * (float) Math.exp(-landing * 6f), 0.7f * (1f - smooth(landing / 0.4f)), 40f));
                        }
                    }
                }
                case 10 -> {
                    streak = Math.max(streak, 0.4f);
                    // Height of the falling giant above the end point, from giantY; the sun point
                    // follows it until 4.6 s.
                    var sy = giantY(t, p.ey);
                    // Deck power ramps in from 0.5 s over 1.5 s and out from 9.5 s.
                    var power = smooth((t - 0.5f) / 1.5f) * (1f - smooth((t - 9.5f) / 1.5f));
                    night = Math.max(night, 0.85f * smooth((t - 0.3f) / 1.2f) * (1f - 0.8f * smooth((t - 3.8f) / 0.4f)) * (1f - smooth((t - 4.6f) / 0.3f)) * (float) Math.max(0.0, 1.0 - Math.hypot(p.ex - cx, p.ez - cz) / 900.0));
                    if (power > deckPower) {
                        deckPower = power;
                        holeCount = 0;
                        // The vortex swells from 1.2 s, mostly collapses at 3.0 s, returns at 3.8
                        // s and grows to about 3.25 after 4.7 s.
                        var vortex = smooth((t - 1.2f) / 1.2f) * (1f - 0.85f * smooth((t - 3.0f) / 0.3f)) + 0.9f * smooth((t - 3.8f) / 0.3f) + 2.2f * smooth((t - 4.6f - 0.1f) / 1.3f);
                        var after = t >= 4.6f;
                        deck(
                                frame,
                                p.ex,
                                p.ey + 190.0,
                                p.ez,
                                520f,
                                72f,
                                power,
                                vortex,
                                1f,
                                p.ex,
                                after ? p.ey + 190.0 - 25.0 : sy,
                                p.ez,
                                after
                                        ? 1.4f * (float) Math.exp(-(t - 4.6f) * 0.45f)
                                        : 0.5f * smooth((t - 1.0f) / 1.0f) + 1.3f * smooth((t - 3.8f) / 0.5f));
                        // After the hit the tint shifts over 0.3 s: green from 0.42 to 0.52 and
                        // blue from 0.12 to 0.44.
                        if (after) {
                            var pink = smooth((t - 4.6f) / 0.3f);
                            DECK_TINT[1] = 0.42f + 0.1f * pink;
                            DECK_TINT[2] = 0.12f + 0.32f * pink;
                        }
                        deckGlow = 1.0f * smooth((t - 2.4f) / 0.6f) * (1f - smooth((t - 4.6f) / 0.6f));
                    }
                    if (t > 1.0f && t < 4.7f) light(c, p.ex, sy, p.ez, 260f, 1f, 0.45f, 0.1f, 1.4f * smooth((t - 1.0f) / 1.2f));
                    // hit counts from t = 4.6; the impact light, a ring growing by 90 blocks per
                    // second and the whiteout all follow it.
                    var hit = t - 4.6f;
                    if (hit > 0 && hit < 6.0f) {
                        light(c, p.ex, p.ey + 20, p.ez, 280f, 1f, 0.5f, 0.4f, 3.5f * (float) Math.exp(-hit * 0.8f));
                        pulseAll.add(pulse(frame, p.ex, p.ey + 8, p.ez, hit * 90f, 1f, 0.55f, 0.45f, 1.2f * (float) Math.exp(-hit * 2.2f), 1f - smooth(hit / 2.6f), 260f));
                        var near = (float) Math.max(0.0, 1.0 - Math.hypot(p.ex - cx, p.ez - cz) / 320.0);
                        if (near > 0) {
                            // Inside 320 blocks: impact styles 8, 9, 1 and 2 in 0.04 s steps, then
                            // a whiteout held at full near-scaled strength until hit 0.3 and gone
                            // by 0.75.
                            if (hit < 0.16f) impactAt(frame, p.ex, p.ey + 20, p.ez, hit < 0.04f ? 8 : hit < 0.08f ? 9 : hit < 0.12f ? 1 : 2);
                            else {
                                whiteout = Math.max(whiteout, near * 0.95f * (1f - smooth((hit - 0.3f) / 0.45f)));
                                WHITE[0] = 1f; WHITE[1] = 0.74f; WHITE[2] = 0.70f;
                            }
                        }
                    }
                    // far is 1 within 128 blocks and 0 beyond 448, and gates zooms, rays, shimmer
                    // and storm flashes.
                    var far = (float) Math.min(1.0, Math.max(0.0, 1.4 - Math.hypot(p.ex - cx, p.ez - cz) / 320.0));
                    if (far > 0) {
                        zoomAt(frame, p.ex, p.ey + 20, p.ez, hit, 1.3f, 1.0f);
                        // A second shock two seconds after the hit gets its own zoom, impact
                        // frames, light and whiteout.
                        zoomAt(frame, p.ex, p.ey + 20, p.ez, hit - 2.0f, 0.5f, 0.35f);
                        if (hit > 2.0f && hit < 2.08f) impactAt(frame, p.ex, p.ey + 20, p.ez, hit < 2.04f ? 8 : 1);
                        if (t > 1.0f && t < 4.6f) raysAt(frame, p.ex, sy, p.ez, 0.7f * smooth((t - 1.0f) / 0.8f), 0.75f, 1f, 0.55f, 0.20f);
                        if (hit > 0 && hit < 1.6f) raysAt(frame, p.ex, p.ey + 20, p.ez, 0.9f * (1f - smooth(hit / 0.5f)) + 0.25f * (1f - smooth(hit / 1.6f)), 0.8f, 1f, 0.55f, 0.5f);
                        if (hit > 0) shimmer = Math.max(shimmer, 0.6f * far * (1f - smooth((hit - 4.0f) / 2.0f)));
                        if (t > 1.0f && t < 7.6f) flash(frame, storm(f, t, p.ex, p.ey + 190, p.ez, 286), smooth((t - 1.0f) / 0.5f));
                    }
                    if (t > 3.02f && t < 3.35f && far > 0) {
                        whiteout = Math.max(whiteout, far * 0.25f * smooth((t - 3.02f) / 0.06f) * (1f - smooth((t - 3.1f) / 0.25f)));
                        WHITE[0] = 1f; WHITE[1] = 0.80f; WHITE[2] = 0.45f;
                    }
                    if (hit > 2.0f && hit < 3.0f && far > 0) {
                        whiteout = Math.max(whiteout, far * (0.9f * (1f - smooth((hit - 2.0f) / 0.12f)) + 0.22f * (1f - smooth((hit - 2.25f) / 0.5f))) * smooth((hit - 2.0f) / 0.03f));
                        light(c, p.ex, p.ey + 20, p.ez, 300f, 1f, 0.75f, 0.4f, 5.0f * (float) Math.exp(-(hit - 2.0f) * 2.0f));
                        WHITE[0] = 1f; WHITE[1] = 0.95f; WHITE[2] = 0.80f;
                    }
                    if (hit > 0.9f && hit < 2.2f) pulseAll.add(pulse(frame, p.ex, p.ey + 8, p.ez, (hit - 0.9f) * 110f, 1f, 0.45f, 0.15f, 0.5f * (float) Math.exp(-(hit - 0.9f) * 3f), 0.7f * (1f - smooth((hit - 0.9f) / 1.3f)), 260f));
                    if (mine) letterbox = Math.max(letterbox, PhainonFilm.letterbox(k, t));
                    // fin runs from 0 to 1 between hit 2.3 and 5.6 for the caster or filmed owner,
                    // driving planet style 0.
                    var fin = (hit - 2.3f) / 3.3f;
                    if (mine && fin > 0 && fin < 1) {
                        PLANET[0] = fin;
                        PLANET[1] = 0f;
                        PLANET[3] = 1f;
                    }
                }
                case 11 -> {
                    // near falls to 0 at 50 blocks; glitch oscillates with sin(3t).
                    light(c, p.x, p.y + 1.2, p.z, 14f, 1f, 0.15f, 0.2f, 1.2f * fade);
                    var near = (float) Math.max(0.0, 1.0 - dist / 50.0);
                    glitch = Math.max(glitch, 0.12f * near * (0.5f + 0.5f * (float) Math.sin(t * 3.0f)));
                }
                case 12 -> {
                    STREAK[0] = 1f;
                    STREAK[1] = 0.3f;
                    STREAK[2] = 0.4f;
                    streak = Math.max(streak, 0.4f);
                    // Fringe peaks at t = 4.7, falling by e^−4 per second on each side.
                    fringe = Math.max(fringe, 0.7f * (float) Math.exp(-Math.abs(t - 4.7f) * 4f));
                    // The focal point is 8 blocks above the spawn origin, where pose keeps kind
                    // 12.
                    var gx = p.x;
                    var gy = p.y + 8.0;
                    var gz = p.z;
                    // near is 1 within 117 blocks and 0 beyond 312.
                    var near = (float) Math.max(0.0, Math.min(1.0, 1.6 - dist / 195.0));
                    if (t < 0.6f && near > 0) {
                        // The opening whiteout holds full until 0.25 s and is gone by 0.6 s.
                        whiteout = Math.max(whiteout, near * (1f - smooth((t - 0.3f + 0.05f) / 0.35f)));
                        WHITE[0] = 1f; WHITE[1] = 0.95f; WHITE[2] = 0.86f;
                    }
                    if (t > 2.94f && t < 3.6200001f) light(c, p.ex, p.ey, p.ez, 30f, 1f, 0.6f, 0.7f, 2.2f * smooth((t - 2.94f) / 0.15f));
                    if (t > 3.42f && t < 4.7f) light(c, gx, gy, gz, 70f, 1f, 0.7f, 0.4f, 3.0f * smooth((t - 3.42f) / 1.0f));
                    // Impact sequences at 2.15, 3.42 and 4.58 to 4.7 s; the windows do not
                    // overlap, and a later effect in the frame still overwrites them.
                    if (near > 0 && t > 4.58f && t < 4.7f) impactAt(frame, gx, gy, gz, t < 4.62f ? 5 : t < 4.66f ? 6 : 7);
                    if (near > 0 && t > 2.15f && t < 2.21f) impactAt(frame, gx, gy, gz, 3);
                    if (near > 0 && t > 3.42f && t < 3.52f) impactAt(frame, gx, gy, gz, t < 3.47f ? 9 : 2);
                    if (near > 0 && t > 6.35f) {
                        // Planet progress in three linear pieces: 0.44 to 0.82 until 7.2 s, 0.82
                        // to 0.90 until 7.45 s, then 0.90 to 1.0 over 0.85 s; the divisors are
                        // those piece lengths.
                        var u = t < 7.2f
                                ? 0.44f + 0.38f * (t - 6.35f) / 0.8499999f
                                : t < 7.45f
                                        ? 0.82f + 0.08f * (t - 7.2f) / 0.25f
                                        : 0.9f + 0.1f * Math.min(1.0f, (t - 7.45f) / 0.8500004f);
                        PLANET[0] = u;
                        PLANET[1] = 1f;
                        PLANET[3] = Math.min(1f, near * 1.5f) * smooth((t - 6.35f) / 0.3f);
                    }
                    if (near > 0) {
                        // The sky crack grows from 0.5 s and closes between 2.35 and 2.65 s, after
                        // the red void has come in from 2.05 s.
                        skyCrack = Math.max(skyCrack, near * smooth((t - 0.5f) / 1.0f) * (1f - smooth((t - 2.15f - 0.2f) / 0.3f)));
                        shimmer = Math.max(shimmer, 0.5f * near * (1f - smooth((t - 4.7f) / 0.2f)));
                        zoomAt(frame, gx, gy, gz, t - 4.7f, 1.0f, 0.35f);
                        zoomAt(frame, p.ex, p.ey, p.ez, t - 2.94f, 0.5f, 0.25f);
                        if (t > 3.42f && t < 4.7f) raysAt(frame, gx, gy, gz, 0.8f * smooth((t - 3.42f - 0.4f) / 0.8f), 0.7f, 1f, 0.55f, 0.4f);
                        if (t > 4.7f && t < 5.18f) raysAt(frame, gx, gy, gz, 0.5f * (1f - smooth((t - 4.7f) / 0.45f)), 0.8f, 1f, 0.6f, 0.25f);
                    }
                    var hit = t - 4.7f;
                    if (hit > 0 && hit < 3.0f) {
                        light(c, gx, gy, gz, 300f, 1f, 0.6f, 0.5f, 4.0f * (float) Math.exp(-hit * 1.3f));
                        pulseAll.add(pulse(frame, gx, gy, gz, hit * 120f, 1f, 0.65f, 0.55f, 1.3f * (float) Math.exp(-hit * 2f), 1f - smooth(hit / 2.0f), 300f));
                        if (near > 0) {
                            whiteout = Math.max(whiteout, near * 0.15f * (1f - smooth(hit / 0.2f)));
                            WHITE[0] = 1f; WHITE[1] = 0.65f; WHITE[2] = 0.20f;
                        }
                    }
                    if (near > 0 && hit > 0 && t < 5.43f) {
                        // Warp rises within 0.05 s of the hit and is gone by 5.43 s; only a
                        // stronger warp replaces the stored one, screen centre included.
                        var w = smooth(hit / 0.05f) * (1f - smooth((t - 5.18f - 0.05f) / 0.2f));
                        if (w * near > WARP[0]) {
                            WARP[0] = w * near;
                            WARP[1] = smooth((hit - 0.15f) / 0.3f);
                            var sp = screen(frame, gx, gy, gz);
                            WARP[2] = sp[0];
                            WARP[3] = sp[1];
                        }
                    }
                    if (near > 0) {
                        // The red void covers 2.05 to 5.28 s and cosmos runs from 5.18 to 6.95 s;
                        // above 0.85 either one makes draw skip copying the scene.
                        cosmos = Math.max(cosmos, near * smooth((t - 5.18f) / 0.4f) * (1f - smooth((t - 6.35f - 0.3f) / 0.3f)));
                        redVoid = Math.max(redVoid, near * smooth((t - 2.15f + 0.1f) / 0.2f) * (1f - smooth((t - 5.18f) / 0.1f)));
                        COSMOS_DIR[0] = (float) (gx - cx);
                        COSMOS_DIR[1] = (float) (gy + 60.0 - cy);
                        COSMOS_DIR[2] = (float) (gz - cz);
                        // Static flashes around 8.3 s, then blackout comes in and stays, scaled by
                        // near, for the rest of the effect.
                        tvStatic = Math.max(tvStatic, near * smooth((t - 8.3f) / 0.1f) * (1f - smooth((t - 8.3f - 0.3f) / 0.15f)));
                        blackout = Math.max(blackout, near * smooth((t - 8.3f - 0.25f) / 0.15f));
                    }
                    if (mine) letterbox = Math.max(letterbox, PhainonFilm.letterbox(k, t));
                    var d = Math.hypot(p.x - cx, p.z - cz);
                    // The <= lets kind 12 take WORLD on a distance tie, with full power and
                    // crimson.
                    if (d <= deckBest) {
                        deckBest = d;
                        WORLD[0] = (float) (p.x - cx);
                        WORLD[1] = (float) (p.y - cy);
                        WORLD[2] = (float) (p.z - cz);
                        WORLD[3] = 420f;
                        worldPower = 1f;
                        worldCrimson = 1f;
                    }
                }
                case 13 -> {
                    {
                        // A burst from t = 4.1: for 2.5 s a ring growing by 60 blocks per second
                        // and a high light, plus a half-second whiteout within 160 blocks.
                        var bst = t - 4.1f;
                        if (bst > 0 && bst < 2.5f) {
                            pulseAll.add(pulse(frame, p.x, p.y + 1.0, p.z, bst * 60f, 1f, 0.90f, 0.75f, 0.6f * (float) Math.exp(-bst * 2f), 1f - smooth(bst / 2.2f), 160f));
                            light(c, p.x, p.y + 20, p.z, 160f, 1f, 0.88f, 0.70f, 1.6f * (float) Math.exp(-bst * 1.2f));
                        }
                        if (bst > 0 && bst < 0.5f && dist < 160) {
                            whiteout = Math.max(whiteout, 0.7f * (1f - smooth(bst / 0.5f)));
                            WHITE[0] = 1f;
                            WHITE[1] = 0.93f;
                            WHITE[2] = 0.80f;
                        }
                    }
                }
                case 15 -> {
                    light(c, p.x, p.y, p.z, 5f, 1f, 0.75f, 0.35f, 1.8f * (float) Math.exp(-t * 7f));
                    // Glitch only when entity is 1 and the camera is within 24 blocks.
                    if (f.entity() == 1 && dist < 24) glitch = Math.max(glitch, 0.3f * (1f - smooth(t / 0.4f)));
                }
            }
        }
        // Keep the strongest pulses, ranked by flash plus ring.
        pulseAll.sort((a, b) -> Float.compare(b[7] + b[8], a[7] + a[8]));
        // Pulse layout: [0..2] camera-relative position, [3] radius, [4..7] colour and flash, [8]
        // ring; the first eight after sorting fill PULSES, PULSE_COLORS and PULSE_RING.
        for (var pulse : pulseAll) {
            if (pulseCount >= 8) break;
            var i2 = pulseCount * 4;
            System.arraycopy(pulse, 0, PULSES, i2, 4);
            System.arraycopy(pulse, 4, PULSE_COLORS, i2, 4);
            PULSE_RING[pulseCount++] = pulse[8];
        }
        LENS[0] = streak;
        // Example: glitch 0.5 and fringe 0.6 give min(1, 0.6 + 0.6) = 1.
        LENS[1] = Math.min(1f, glitch * 1.2f + fringe);
        LENS[2] = list.isEmpty() ? 0.0f : 0.6f;
        LENS[3] = 0.0f;
        // Impact frames are computed anyway and switched off here when disallowed; style and
        // centre are still uploaded.
        if (!host.allowed("phainon_impact_frames")) impact = 0f;
    }

    /**
     * Writes the single deck slot, all points camera-relative; called only for the winning kind 9
     * or 10 effect.
     */
    static void deck(
            RenderContext.Frame f,
            double x,
            double y,
            double z,
            float radius,
            float thick,
            float power,
            float vortex,
            float style,
            double sx,
            double sy,
            double sz,
            float sun) {
        DECK[0] = (float) (x - f.cameraX());
        DECK[1] = (float) (y - f.cameraY());
        DECK[2] = (float) (z - f.cameraZ());
        DECK[3] = radius;
        DECK_SHAPE[0] = thick;
        DECK_SHAPE[1] = power;
        DECK_SHAPE[2] = vortex;
        DECK_SHAPE[3] = style;
        DECK_SUN[0] = (float) (sx - f.cameraX());
        DECK_SUN[1] = (float) (sy - f.cameraY());
        DECK_SUN[2] = (float) (sz - f.cameraZ());
        DECK_SUN[3] = sun;
    }

    // Holes: camera-relative x, strength, camera-relative z, radius.
    static final float[] HOLES = new float[32];
    /**
     * Reset by gather and again whenever a stronger deck wins, so the holes always belong to the
     * deck being drawn.
     */
    static int holeCount;

    /**
     * Ignores holes past the eighth and those of strength 0.01 or less; each slot is four floats.
     */
    static void hole(
            RenderContext.Frame f, double x, double z, float radius, float strength) {
        if (holeCount >= 8 || strength <= 0.01f) return;
        var i = holeCount++ * 4;
        HOLES[i] = (float) (x - f.cameraX());
        HOLES[i + 1] = strength;
        HOLES[i + 2] = (float) (z - f.cameraZ());
        HOLES[i + 3] = radius;
    }

    /**
     * Appends up to 12 zones: ZONE_A holds the start point and radius, ZONE_B the end point and
     * strength. Strength fades in over 0.4 s, then falls by the 0.7 power of smooth(t / life):
     * with life 10 at t = 5, 1 − 0.5^0.7 ≈ 0.38.
     */
    static void zone(RenderContext c, Fx f, float t, float life) {
        if (zoneCount >= 12) return;
        var frame = c.frame();
        var i = zoneCount++ * 4;
        ZONE_A[i] = (float) (f.x() - frame.cameraX());
        ZONE_A[i + 1] = (float) (f.y() - frame.cameraY());
        ZONE_A[i + 2] = (float) (f.z() - frame.cameraZ());
        ZONE_A[i + 3] = f.radius();
        ZONE_B[i] = (float) (f.ex() - frame.cameraX());
        ZONE_B[i + 1] = (float) (f.ey() - frame.cameraY());
        ZONE_B[i + 2] = (float) (f.ez() - frame.cameraZ());
        ZONE_B[i + 3] = smooth(t / 0.4f) * (1.0f - (float) Math.pow(smooth(t / Math.max(1.0f, life)), 0.7));
    }

    /**
     * Builds one pulse entry for gather to rank; reach sets the distance where fading starts.
     */
    static float[]
    pulse(
            RenderContext.Frame f,
            double x,
            double y,
            double z,
            float radius,
            float r,
            float g,
            float b,
            float flash,
            float ring,
            float reach) {
        var dx = x - f.cameraX();
        var dy = y - f.cameraY();
        var dz = z - f.cameraZ();
        // Flash and ring weaken with camera distance beyond the reach.
        var d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Full up to reach, then linear to 0 at 2 × reach + 60: with reach 40, d 90 gives 0.5 and
        // d 140 gives 0. The ring uses dd × 1.4, so it stays full while dd is at least about 0.71.
        var dd = (float) Math.max(0.0, Math.min(1.0, 1.0 - (d - reach) / (reach + 60f)));
        return new float[] {
            (float) dx,
            (float) dy,
            (float) dz,
            Math.max(0.05f, radius),
            r,
            g,
            b,
            flash * dd,
            ring * Math.min(1f, dd * 1.4f)
        };
    }

    static void impactAt(RenderContext.Frame f, double x, double y, double z, int style) {
        impactAt(f, x, y, z, style, 1f);
    }

    /**
     * Every call replaces style, grow and centre, so the last impact requested in the frame is the
     * one shown.
     */
    static void impactAt(RenderContext.Frame f, double x, double y, double z, int style, float grow) {
        // impact is all or nothing per frame; gather resets it to 0.
        impact = 1f;
        impactStyle = style;
        impactGrow = grow;
        var s = screen(f, x, y, z);
        IMPACT_C[0] = s[0];
        IMPACT_C[1] = s[1];
    }

    /**
     * Ignores moments before the event and keeps only the strongest zoom: strength 0.9 with decay
     * 0.3 at since 0.3 gives 0.9 × e^−1 ≈ 0.33.
     */
    static void zoomAt(RenderContext.Frame f, double x, double y, double z, float since, float strength, float decay) {
        if (since < 0f) return;
        var s = strength * (float) Math.exp(-since / decay);
        if (s <= ZOOM[0]) return;
        var p = screen(f, x, y, z);
        ZOOM[0] = s;
        ZOOM[1] = p[0];
        ZOOM[2] = p[1];
    }

    /**
     * Keeps the strongest ray burst; its reach and tint replace the stored ones with it.
     */
    static void raysAt(RenderContext.Frame f, double x, double y, double z, float strength, float reach, float r, float g, float b) {
        if (strength <= RAYS[0]) return;
        var p = screen(f, x, y, z);
        RAYS[0] = strength;
        RAYS[1] = p[0];
        RAYS[2] = p[1];
        RAYS[3] = reach;
        RAY_TINT[0] = r;
        RAY_TINT[1] = g;
        RAY_TINT[2] = b;
    }

    /** Lightning strike position and brightness for the current storm step, from the effect's seed. */
    static double[] storm(Fx f, float t, double cx, double cy, double cz, double radius) {
        // Storm time advances in steps of 1/1.7 ≈ 0.59 paced seconds; each step index n draws a
        // new position and strength from the seed, and fr is the position inside the step.
        var lt = t * 1.7f;
        int n = (int) Math.floor(lt);
        var fr = lt - n;
        // Angle and distance come from PhainonRules.unit with third arguments 31 and 32; the
        // distance is the square root of the draw times radius.
        double a = PhainonRules.unit(f.seed(), n, 31) * Math.PI * 2.0;
        double r = Math.sqrt(PhainonRules.unit(f.seed(), n, 32)) * radius;
        double strike = PhainonRules.unit(f.seed(), n, 33);
        // Draws of 0.3 or less give no strike, up to 0.55 a strike scaled 0.55, above that a full
        // one; brightness decays as e^(−9 fr), so fr 0.1 gives about 0.41.
        return new double[] {
            cx + Math.cos(a) * r,
            cy,
            cz + Math.sin(a) * r,
            strike > 0.3 ? Math.exp(-fr * 9f) * (strike > 0.55 ? 1.0 : 0.55) : 0.0
        };
    }

    /**
     * Keeps the strongest flash; a full strike at power 1 gives 2.4. Only x and z of the strike
     * are kept.
     */
    static void flash(RenderContext.Frame f, double[] s, float power) {
        var strength = (float) s[3] * power * 2.4f;
        if (strength <= DECK_FLASH[2]) return;
        DECK_FLASH[0] = (float) (s[0] - f.cameraX());
        DECK_FLASH[1] = (float) (s[2] - f.cameraZ());
        DECK_FLASH[2] = strength;
        DECK_FLASH[3] = 70f;
    }

    static float[] screen(RenderContext.Frame f, double x, double y, double z) {
        // Projects a world point to 0..1 screen coordinates.
        var m = f.viewProjection();
        float px = (float) (x - f.cameraX());
        float py = (float) (y - f.cameraY());
        float pz = (float) (z - f.cameraZ());
        float cx = m.m00() * px + m.m10() * py + m.m20() * pz + m.m30();
        float cy = m.m01() * px + m.m11() * py + m.m21() * pz + m.m31();
        float cw = m.m03() * px + m.m13() * py + m.m23() * pz + m.m33();
        // Points behind the camera fall back to the screen centre.
        if (cw <= 0.05f) return new float[] {0.5f, 0.5f};
        // Maps NDC −1..1 to 0..1 and clamps to −0.5..1.5, so NDC x 2 gives 1.5.
        return new float[] {Math.max(-0.5f, Math.min(1.5f, cx / cw * 0.5f + 0.5f)), Math.max(-0.5f, Math.min(1.5f, cy / cw * 0.5f + 0.5f))};
    }

    /**
     * Squared distance, enough for the ordering it is used for.
     */
    static double distance(Fx f, RenderContext.Frame c) {
        var x = f.x() - c.cameraX();
        var y = f.y() - c.cameraY();
        var z = f.z() - c.cameraZ();
        return x * x + y * y + z * z;
    }

    /**
     * Light slot capacity; the three light arrays are sized from it.
     */
    static final int LIGHTS = 16;
    /**
     * Eight pulses of four floats each.
     */
    static final float[] PULSES = new float[32];
    static final float[] PULSE_COLORS = new float[32];
    static final float[] PULSE_RING = new float[8];
    static final float[] LIGHT_POSITIONS = new float[LIGHTS * 4];
    static final float[] LIGHT_COLORS = new float[LIGHTS * 4];
    static final float[] LIGHT_ENDS = new float[LIGHTS * 4];
    static int lightCount;
    static int pulseCount;
    /**
     * Appends a point light: position and radius in one vec4, colour and strength in another.
     * Slots past 16 and strengths of 0.001 or less are dropped; since gather walks far to near,
     * the lights lost are those added by the nearest effects.
     */
    static void light(
            RenderContext c, double x, double y, double z, float radius,
            float r, float g, float b, float strength) {
        if (lightCount >= LIGHTS || strength <= 0.001f) return;
        var f = c.frame();
        var i = lightCount++ * 4;
        // Clears the segment flag a previous frame may have left in this slot.
        LIGHT_ENDS[i + 3] = 0f;
        LIGHT_POSITIONS[i] = (float) (x - f.cameraX());
        LIGHT_POSITIONS[i + 1] = (float) (y - f.cameraY());
        LIGHT_POSITIONS[i + 2] = (float) (z - f.cameraZ());
        LIGHT_POSITIONS[i + 3] = radius;
        LIGHT_COLORS[i] = r;
        LIGHT_COLORS[i + 1] = g;
        LIGHT_COLORS[i + 2] = b;
        LIGHT_COLORS[i + 3] = strength;
    }

    // A light stretched along a line; LIGHT_ENDS.w marks it as a segment.
    static void segment(
            RenderContext c, double x0, double y0, double z0, double x1, double y1, double z1,
            float radius, float r, float g, float b, float strength) {
        if (lightCount >= LIGHTS || strength <= 0.001f) return;
        var i = lightCount * 4;
        light(c, x0, y0, z0, radius, r, g, b, strength);
        var f = c.frame();
        LIGHT_ENDS[i] = (float) (x1 - f.cameraX());
        LIGHT_ENDS[i + 1] = (float) (y1 - f.cameraY());
        LIGHT_ENDS[i + 2] = (float) (z1 - f.cameraZ());
        LIGHT_ENDS[i + 3] = 1f;
    }
    /**
     * Zone capacity; zone() checks against the literal 12, which matches it.
     */
    static final int ZONES = 12;
    static final float[] ZONE_A = new float[ZONES * 4];
    static final float[] ZONE_B = new float[ZONES * 4];
    static int zoneCount;

    /**
     * Searches the ground from 2 above to 24 below the pose origin; a miss is cached as 0, the
     * origin's own height, so the search never repeats.
     */
    static float floor(Effect e, Pose p) {
        if (Float.isNaN(e.floor)) {
            var d = host.ground(p.x, p.z, p.y + 2, p.y - 24);
            e.floor = Double.isNaN(d) ? 0f : (float) (d - p.y);
        }
        return e.floor;
    }

    // Floor under the tear, ten blocks beyond the end point.
    static float tearFloor(Effect e, Pose p) {
        // Shares the cache slot with floor(); searches 6 above to 40 below the end point at the
        // tear position, and the result is relative to ey.
        if (Float.isNaN(e.floor)) {
            double x = p.ex + p.fx * 10f;
            double z = p.ez + p.fz * 10f;
            var d = host.ground(x, z, p.ey + 6, p.ey - 40);
            e.floor = Double.isNaN(d) ? 0f : (float) (d - p.ey);
        }
        return e.floor;
    }

    static final float[] METEOR_A = new float[96 * 4];
    static final float[] METEOR_B = new float[96 * 4];

    /**
     * On the first paint of a kind 9 effect samples the ground for all 96 meteors, from 30 above
     * to 40 below the origin, and caches it; every paint then refills the shared arrays and
     * uploads them as two vec4 arrays.
     */
    static void meteors(RenderContext c, Effect e, Pose p) {
        var f = e.fx;
        if (e.meteorY == null) {
            e.meteorY = new float[96];
            for (var n = 0; n < 96; n++) {
                var m = PhainonRules.meteor(n, f.seed(), f.radius(), false);
                var d = host.ground(p.x + m.dx(), p.z + m.dz(), p.y + 30, p.y - 40);
                e.meteorY[n] = Double.isNaN(d) ? 0f : (float) (d - p.y);
            }
        }
        for (var n = 0; n < 96; n++) {
            // gather, the cache loop and this loop all call meteor with the same index, seed and
            // radius.
            var m = PhainonRules.meteor(n, f.seed(), f.radius(), false);
            METEOR_A[n * 4] = (float) m.dx();
            METEOR_A[n * 4 + 1] = e.meteorY[n];
            METEOR_A[n * 4 + 2] = (float) m.dz();
            METEOR_A[n * 4 + 3] = m.size();
            METEOR_B[n * 4] = m.start();
            METEOR_B[n * 4 + 1] = m.fall();
            METEOR_B[n * 4 + 2] = (float) m.slantX();
            METEOR_B[n * 4 + 3] = (float) m.slantZ();
        }
        c.uniformVec4Array("uMeteorA[0]", METEOR_A);
        c.uniformVec4Array("uMeteorB[0]", METEOR_B);
    }

    /**
     * Debug filter read once when the class loads; part() checks it before every draw.
     */
    static final java.util.Set<Integer> SKIP = new java.util.HashSet<>();

    // Part ids listed in the phainon.skip system property are not drawn.
    static {
        // Entries must be integers: Integer.parseInt throws on anything else, which fails class
        // initialisation.
        var skip = System.getProperty("phainon.skip", "");
        for (var n : skip.split(","))
            if (!n.isBlank()) SKIP.add(Integer.parseInt(n.trim()));
    }

    /**
     * State for draw's first pass: the translucent state with its depth mode set to OPAQUE.
     */
    static final PipelineState SOLID = PipelineState.TRANSLUCENT.withDepth(PipelineState.Depth.OPAQUE);

    /**
     * uPart tells the shader which piece of the kind to build; the mask number is also the id
     * listed in phainon.skip.
     */
    static void part(RenderContext c, int mask, String primitive, int count) {
        if (count <= 0 || SKIP.contains(mask)) return;
        c.uniform("uPart", mask);
        c.draw(ROOT + primitive, count);
    }

    /**
     * Draws one effect for one pass: base uniforms, pipeline state, then the kind's parts. Most
     * kinds draw only in the translucent pass; kinds 0, 3, 7, 9, 10 and 12 also draw solid parts.
     */
    static void paint(RenderContext c, Effect e, boolean solid, float partial) {
        var f = e.fx;
        var k = f.kind();
        var age = age(e, partial);
        var p = pose(e, partial);
        base(c, e, p, k, age, partial);
        c.state(solid ? SOLID : PipelineState.TRANSLUCENT);
        switch (k) {
            case 0, 3 -> {
                if (solid) {
                    part(c, 1, "rock", 64);
                    part(c, 7, "rock", 10);
                    part(c, 18, "rock", 90);
                } else {
                    part(c, 0, "disc", 2);
                    part(c, 14, "blob", 16);
                    part(c, 15, "ribbon", 140);
                    part(c, 16, "disc", 220);
                    part(c, 17, "ribbon", 10);
                    part(c, 13, "disc", 240);
                    part(c, 2, "ribbon", 40);
                    part(c, 3, "ribbon", 10);
                    part(c, 4, "tube", 5);
                    part(c, 12, "disc", 22);
                    part(c, 5, "sphere", 1);
                    part(c, 6, "ribbon", 10);
                    part(c, 9, "ribbon", 3);
                    part(c, 10, "disc", 12);
                    part(c, 11, "ribbon", 12);
                }
            }
            case 1 -> {
                if (!solid) {
                    part(c, 0, "disc", 2);
                    part(c, 1, "disc", 25);
                    part(c, 2, "ribbon", 4);
                }
            }
            case 2 -> {
                if (!solid) {
                    part(c, 0, "ribbon", 5);
                    part(c, 2, "disc", 2);
                    part(c, 3, "disc", 24);
                }
            }
            case 4 -> {
                if (!solid) {
                    part(c, 0, "disc", 90);
                    part(c, 1, "disc", 12);
                }
            }
            case 5 -> {
                if (!solid) {
                    part(c, 13, "disc", 1);
                    part(c, 15, "cube", 76);
                    part(c, 7, "disc", 34);
                    part(c, 3, "ribbon", 3);
                    part(c, 0, "ribbon", 3);
                    part(c, 1, "ribbon", 4);
                    part(c, 12, "ribbon", 6);
                    part(c, 2, "disc", 1);
                    part(c, 11, "disc", 44);
                    part(c, 5, "cube", 40);
                    part(c, 6, "ribbon", 12);
                    part(c, 24, "ribbon", 24);
                    part(c, 18, "tube", 2);
                    part(c, 19, "ribbon", 3);
                    part(c, 20, "tube", 6);
                    part(c, 21, "disc", 60);
                    part(c, 22, "ribbon", 120);
                    part(c, 23, "blob", 10);
                    part(c, 25, "ribbon", 60);
                    part(c, 26, "disc", 40);
                    part(c, 27, "disc", 30);
                    part(c, 28, "disc", 40);
                    part(c, 29, "disc", 110);
                    part(c, 30, "disc", 26);
                    part(c, 10, "ribbon", 2);
                    part(c, 8, "ribbon", 16);
                    part(c, 9, "disc", 70);
                    part(c, 4, "disc", 2);
                    part(c, 16, "disc", 2);
                    part(c, 17, "ribbon", 2);
                    part(c, 14, "disc", 2);
                }
            }
            case 6 -> {
                if (!solid) {
                    part(c, 5, "disc", 22);
                    part(c, 1, "ribbon", 10);
                    part(c, 2, "disc", 1);
                    part(c, 3, "sphere", 1);
                    part(c, 4, "disc", 40);
                    part(c, 6, "disc", 140);
                    part(c, 7, "ribbon", 14);
                }
            }
            case 7 -> {
                if (solid) {
                    part(c, 4, "rock", 160);
                    part(c, 14, "cube", 70);
                    // uVariant follows whether the entity is holding, set before the tube parts in
                    // the solid pass and before all parts in the translucent one.
                    c.uniform("uVariant", f.entity() > 0 && host.holding(f.entity()) ? 1 : 0);
                    part(c, 12, "tube", 22);
                } else {
                    c.uniform("uVariant", f.entity() > 0 && host.holding(f.entity()) ? 1 : 0);
                    part(c, 9, "annulus", 1);
                    part(c, 2, "annulus", 1);
                    part(c, 0, "ribbon", 4);
                    part(c, 1, "ribbon", 2);
                    part(c, 3, "blob", 34);
                    part(c, 10, "blob", 16);
                    part(c, 11, "ribbon", 180);
                    part(c, 8, "disc", 14);
                    part(c, 16, "blob", 24);
                    part(c, 18, "ribbon", 70);
                    part(c, 13, "ribbon", 26);
                    part(c, 15, "disc", 60);
                    part(c, 17, "disc", 220);
                    part(c, 6, "ribbon", 5);
                    part(c, 7, "ribbon", 4);
                }
            }
            case 9 -> {
                // Runs in both passes, so the meteor arrays are uploaded twice per frame; the
                // ground sampling happens only the first time.
                meteors(c, e, p);
                if (solid) {
                    part(c, 5, "rock", 96);
                    part(c, 15, "rock", 192);
                } else {
                    part(c, 0, "disc", 2);
                    part(c, 1, "ribbon", 1);
                    part(c, 3, "disc", 52);
                    part(c, 11, "disc", 1);
                    part(c, 2, "sphere", 1);
                    part(c, 10, "ribbon", 140);
                    part(c, 7, "ribbon", 96);
                    part(c, 12, "disc", 96);
                    part(c, 6, "blob", 96);
                    part(c, 13, "blob", 288);
                    part(c, 14, "ribbon", 576);
                    part(c, 16, "ribbon", 192);
                    part(c, 19, "disc", 320);
                    part(c, 20, "ribbon", 2);
                    part(c, 17, "blob", 10);
                    part(c, 18, "ribbon", 10);
                    part(c, 21, "blob", 96);
                    part(c, 9, "disc", 96);
                }
            }
            case 10 -> {
                if (solid) {
                    part(c, 4, "dome", 1);
                    part(c, 7, "rock", 60);
                    part(c, 14, "rock", 50);
                    part(c, 33, "rock", 14);
                } else {
                    part(c, 2, "disc", 380);
                    part(c, 0, "disc", 2);
                    part(c, 1, "ribbon", 1);
                    part(c, 3, "annulus", 1);
                    part(c, 6, "ribbon", 3);
                    part(c, 5, "disc", 2);
                    part(c, 18, "ribbon", 160);
                    part(c, 9, "ribbon", 60);
                    part(c, 8, "blob", 60);
                    part(c, 19, "tube", 2);
                    part(c, 10, "tube", 2);
                    part(c, 12, "blob", 56);
                    part(c, 21, "ribbon", 260);
                    part(c, 23, "ribbon", 120);
                    part(c, 11, "annulus", 2);
                    part(c, 13, "ribbon", 40);
                    part(c, 15, "ribbon", 14);
                    part(c, 25, "ribbon", 50);
                    part(c, 26, "disc", 360);
                    part(c, 27, "ribbon", 2);
                    part(c, 28, "ribbon", 220);
                    part(c, 29, "blob", 14);
                    part(c, 30, "ribbon", 14);
                    part(c, 31, "dome", 2);
                    part(c, 35, "annulus", 1);
                    part(c, 36, "blob", 60);
                }
            }
            case 11 -> {
                if (!solid) {
                    part(c, 1, "disc", 30);
                    part(c, 2, "ribbon", 6);
                    part(c, 3, "annulus", 1);
                }
            }
            case 12 -> {
                if (solid) {
                    part(c, 0, "cube", 360);
                    part(c, 1, "cube", 30);
                    part(c, 3, "rock", 220);
                    part(c, 4, "sphere", 1);
                    part(c, 11, "rock", 160);
                    part(c, 17, "rock", 60);
                } else {
                    part(c, 6, "disc", 1);
                    part(c, 5, "ribbon", 40);
                    part(c, 12, "ribbon", 26);
                    part(c, 2, "disc", 2);
                    part(c, 7, "blob", 30);
                    part(c, 13, "ribbon", 220);
                    part(c, 14, "disc", 320);
                    part(c, 15, "ribbon", 18);
                    part(c, 16, "annulus", 1);
                    part(c, 18, "ribbon", 60);
                    part(c, 19, "disc", 300);
                    part(c, 20, "disc", 70);
                    part(c, 8, "ribbon", 40);
                    part(c, 9, "disc", 60);
                    part(c, 10, "tube", 12);
                }
            }
            case 13 -> {
                if (!solid) {
                    part(c, 0, "disc", 12);
                    part(c, 1, "disc", 24);
                    part(c, 2, "annulus", 1);
                    part(c, 4, "ribbon", 8);
                }
            }
            case 14 -> {
                if (!solid) {
                    // Kinds 14, 16 and 17 replace base's mixed seed with the raw seed.
                    c.uniform("uSeed", (float) f.seed());
                    part(c, 0, "disc", 8);
                    part(c, 1, "disc", 1);
                }
            }
            case 15 -> {
                if (!solid) {
                    // entity 1 selects uVariant 1 and ring discs; any other value draws ribbons
                    // instead.
                    c.uniform("uVariant", f.entity() == 1 ? 1 : 0);
                    part(c, 0, "disc", 2);
                    if (f.entity() == 1) part(c, 2, "disc", 10);
                    else part(c, 1, "ribbon", 10);
                }
            }
            case 16 -> {
                if (!solid) {
                    c.uniform("uSeed", (float) f.seed());
                    part(c, 0, "ribbon", 2);
                    part(c, 1, "disc", 1);
                }
            }
            case 17 -> {
                // Hidden for the local player in first person.
                if (!solid && !p.first) {
                    c.uniform("uSeed", (float) f.seed());
                    part(c, 0, "disc", 1);
                    part(c, 1, "disc", 10);
                }
            }
            case 19 -> {
                if (!solid) part(c, 0, "disc", 40);
            }
            default -> {}
        }
    }

    /**
     * Blade pose handed to other client code: origin, blade direction (bx, by, bz), a horizontal
     * side vector (rx, ry, rz), length and alpha.
     */
    public record Blade(
            int owner,
            int entity,
            double x,
            double y,
            double z,
            double bx,
            double by,
            double bz,
            double rx,
            double ry,
            double rz,
            double length,
            float alpha) {}

    /**
     * Returns a new list with one entry per live kind 7 effect, recomputing the angle and lift
     * gather uses. Entries already past until get fade 0 and are dropped by the alpha test.
     */
    public static List<Blade> blades(float partial) {
        List<Blade> out = new ArrayList<>();
        if (host == null) return out;
        for (var e : EFFECTS.values()) {
            var f = e.fx;
            if (f.kind() != 7) continue;
            var t = age(e, partial);
            var dx = f.ex() - f.x();
            var dz = f.ez() - f.z();
            // Clamped so coincident start and end give a zero forward instead of NaN.
            var l = Math.max(0.0001, Math.hypot(dx, dz));
            var fx = dx / l;
            var fz = dz / l;
            // Angle from the same height gather uses, y + seed − ey.
            double th = PhainonRules.cleaveAngle(t, PhainonRules.cleaveLand(f.y() + f.seed() - f.ey(), f.radius()));
            // Length grows from 7% to 100% of radius over 0.6 s; radius 20 at t = 0.3 gives 20 ×
            // (0.07 + 0.93 × 0.5) = 10.7.
            double grow = smooth(t / 0.6f);
            // Alpha holds until 3.75 s, fades over 0.6 s, and is multiplied by the end-of-life
            // fade.
            var alpha = (1f - smooth((t - 2.85f - 0.9f) / 0.6f)) * fade(e, partial);
            if (alpha <= 0.01f) continue;
            out.add(new Blade(
                    f.owner(),
                    f.entity(),
                    f.x(),
                    f.y() + PhainonRules.cleaveLift(t, f.seed()),
                    f.z(),
                    fx * Math.cos(th),
                    Math.sin(th),
                    fz * Math.cos(th),
                    -fz,
                    0.0,
                    fx,
                    f.radius() * (0.07 + 0.93 * grow),
                    alpha));
        }
        return out;
    }

    // Height of the falling giant above the ground at time t.
    static double giantY(float t, double groundY) {
        // The top height drops from 560 to 548 above groundY between 2.3 and 4.1 s.
        double top = 560f - 12f * smooth((t - 2.3f) / 1.8f);
        if (t < 3.6f) return groundY + top;
        // Value of the top curve at t = 3.6, since (3.6 − 2.3) / 1.8 ≈ 0.7222; about 550.26, so
        // the fall starts where the hover ended.
        double hang = 560f - 12f * smooth(0.7222222f);
        // Falls quadratically from hang to 100 over one second: at t = 4.1, k = 0.5 and the height
        // is hang − 0.25 × (hang − 100) ≈ 437.7.
        if (t < 4.6f) {
            var k = t - 3.6;
            return groundY + hang + (100.0 - hang) * k * k;
        }
        // After landing it sinks 28 more over two seconds, to 72 above ground.
        return groundY + 100.0 - 28f * smooth((t - 4.6f) / 2.0f);
    }

    /** The effect the cutscene follows: the local player's own first, otherwise the latest one in range. */
    public static Fx film() {
        if (host == null || !host.allowed("phainon_cutscene")) return null;
        var now = host.gameTime();
        var me = host.localPlayer();
        // Own buffer; if the player is not located it stays zero and only the player's own effects
        // can be chosen.
        var observer = new double[8];
        var located = host.entity(me, 0f, observer);
        Effect best = null;
        for (var e : EFFECTS.values()) {
            var k = e.fx.kind();
            // Only kinds 0, 3, 5, 7, 9, 10 and 12 can be filmed, and only before their until tick.
            if (k != 3 && k != 0 && k != 10 && k != 12 && k != 7 && k != 9 && k != 5 || e.until <= now) continue;
            var own = e.fx.owner() == me;
            var reach = host.vfxDistance();
            var dx = observer[0] - e.fx.x();
            var dy = observer[1] - e.fx.y();
            var dz = observer[2] - e.fx.z();
            var ex = observer[0] - e.fx.ex();
            var ey = observer[1] - e.fx.ey();
            var ez = observer[2] - e.fx.ez();
            // Another player's effect needs the player located and within vfxDistance of its start
            // or end. The player's own effects always beat others, and within the same group the
            // later start wins, with ties keeping the entry seen first.
            if (!own && (!located || Math.min(dx * dx + dy * dy + dz * dz, ex * ex + ey * ey + ez * ez) > reach * reach)
                    || best != null
                            && (!own || best.fx.owner() == me)
                            && (own != (best.fx.owner() == me) || e.started <= best.started)) continue;
            best = e;
        }
        return best == null ? null : best.fx;
    }

    /**
     * Finds the entry by identity, so only the Fx instance stored in EFFECTS, as film() returns
     * it, matches; −1 means it is gone. Same formula as age().
     */
    public static double filmTime(Fx fx, float partial) {
        for (var e : EFFECTS.values())
            if (e.fx == fx) return (host.gameTime() - e.started + partial) / 20.0 / pace(fx.kind());
        return -1.0;
    }

    /**
     * Punch factor for a camera position: 1 means none, dipping to about 0.87 just after each
     * listed hit moment within 260 blocks horizontally; the lowest over all effects is returned.
     */
    public static float punch(double cx, double cy, double cz, float partial) {
        if (host == null) return 1f;
        double time = host.gameTime() + partial;
        var out = 1f;
        for (var e : EFFECTS.values()) {
            var f = e.fx;
            var t = (float) ((time - e.started) / 20.0) / pace(f.kind());
            var x = f.x();
            var z = f.z();
            float[] hits;
            switch (f.kind()) {
                // Hit moments in paced seconds per kind, with the point distance is measured from;
                // kinds 5 and 10 use the end point and kind 7 a point 60% of the way toward it.
                case 0, 3 -> hits = new float[] {0.6f};
                case 5 -> {
                    hits = new float[] {0.9f, 2.0f};
                    x = f.ex();
                    z = f.ez();
                }
                case 7 -> {
                    hits = new float[] {2.1f, 2.85f};
                    x = f.x() + (f.ex() - f.x()) * 0.6;
                    z = f.z() + (f.ez() - f.z()) * 0.6;
                }
                case 9 -> hits = new float[] {1.85f};
                case 10 -> {
                    hits = new float[] {4.6f, 6.6f};
                    x = f.ex();
                    z = f.ez();
                }
                case 12 -> hits = new float[] {2.94f, 4.7f};
                default -> hits = new float[0];
            }
            if (Math.hypot(cx - x, cz - z) > 260.0) continue;
            for (var hit : hits) {
                var k = t - hit;
                // Ramps in over 0.03 s and decays by e^−6 per second: at k = 0.03 the result is 1
                // − 0.16 × e^−0.18 ≈ 0.866, and at k = 0 it is exactly 1.
                if (k >= 0f && k < 1.2f)
                    out = Math.min(out, 1f - 0.16f * (float) Math.exp(-k * 6f) * smooth(k / 0.03f));
            }
        }
        return out;
    }

    /**
     * Camera shake offsets on three axes from the strongest contribution of any effect; returns
     * zeros without a host.
     */
    public static float[] shake(double cx, double cy, double cz, float partial) {
        var out = new float[3];
        if (host == null) return out;
        double time = host.gameTime() + partial;
        var strength = 0.0;
        for (var e : EFFECTS.values()) {
            var f = e.fx;
            var t = (float) ((time - e.started) / 20.0) / pace(f.kind());
            var x = f.x();
            var y = f.y();
            var z = f.z();
            var power = 0.0;
            var reach = 60.0;
            var local = 0.0;
            // Each case sets when the shock starts (local), its power and reach, and may add a
            // sustained rumble straight to strength.
            switch (f.kind()) {
                case 0, 3 -> {
                    local = t - 0.6f;
                    power = 1.6;
                    reach = 40.0;
                }
                case 5 -> {
                    // After t = 2.0 the tear replaces the strike as the reference moment, with
                    // more power and reach.
                    var torn = t > 2.0f;
                    local = t - (torn ? 2.0f : 0.9f);
                    power = torn ? 2.2 : 1.2;
                    reach = torn ? 120.0 : 70.0;
                    x = f.ex();
                    z = f.ez();
                }
                case 7 -> {
                    var blown = t > 2.85f;
                    local = t - (blown ? 2.85f : 2.1f);
                    power = blown ? 4.0 : 2.2;
                    reach = 200.0;
                    x = f.x() + (f.ex() - f.x()) * 0.6;
                    z = f.z() + (f.ez() - f.z()) * 0.6;
                }
                case 9 -> {
                    // Kind 9 sets no power, so only this rumble applies, falling to 0 at 140
                    // blocks horizontally.
                    if (t > 2.25f && t < 5.05f)
                        strength = Math.max(strength, 0.55 * Math.max(0.0, 1.0 - Math.hypot(cx - x, cz - z) / 140.0));
                }
                case 10 -> {
                    local = t - 4.6f;
                    power = 4.5;
                    reach = 340.0;
                    x = f.ex();
                    z = f.ez();
                    if (t > 2.3f && t < 4.6f) strength = Math.max(strength, 0.6 * smooth((t - 2.3f) / 2.3f));
                }
                case 12 -> {
                    local = t - 4.7f;
                    power = 5.0;
                    reach = 320.0;
                    if (t > 3.42f && t < 4.7f) strength = Math.max(strength, 0.8 * smooth((t - 3.42f) / 1.3f));
                    if (t > 2.0f && t < 2.15f) strength = Math.max(strength, 1.2);
                }
                case 13 -> {
                    local = t - 4.1f;
                    power = 1.2;
                    reach = 120.0;
                }
                default -> {}
            }
            // A shock lasts 2.5 s from local 0, decaying by e^−3.2 per second and linearly with 3D
            // distance: kind 0 at local 0.25 and 10 blocks gives 1.6 × 0.449 × 0.75 ≈ 0.54.
            if (power != 0.0 && !(local < 0.0) && !(local > 2.5)) {
                // y stays the event's start height even where x and z move to another point.
                var d = Math.sqrt((cx - x) * (cx - x) + (cy - y) * (cy - y) + (cz - z) * (cz - z));
                strength = Math.max(strength, power * Math.exp(-local * 3.2) * Math.max(0.0, 1.0 - d / reach));
            }
        }
        // Each axis swings at its own rate over ticks plus partial, scaled by 1, 0.55 and 0.35.
        out[0] = (float) (Math.sin(time * 1.71) * strength);
        out[1] = (float) (Math.sin(time * 2.13 + 0.7) * strength * 0.55);
        out[2] = (float) (Math.sin(time * 1.39) * strength * 0.35);
        return out;
    }

    /**
     * Holds only static members; the private constructor prevents instances.
     */
    private PhainonVisuals() {}
}
