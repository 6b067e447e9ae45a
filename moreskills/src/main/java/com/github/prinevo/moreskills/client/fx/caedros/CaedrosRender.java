/*
 * Collects effect events from the game and turns them, every frame, into shader inputs for a chain
 * of full-screen passes. receive stores or cancels events in the shared EFFECTS map, prunes
 * expired ones and evicts by priority. The capture pass then calls prepare, which resolves each
 * live effect against entity positions through the Host and packs the results into fixed-size
 * float banks and a few vec4 uniforms. The volume, bloom and composite passes only read that
 * state, so prepare must run in capture first, and the frameActive flag set there gates every
 * later pass. Without a Host every entry point returns early.
 */
package com.github.prinevo.moreskills.client.fx.caedros;

import com.github.prinevo.cosmicentropy.api.render.Capabilities;
import com.github.prinevo.cosmicentropy.api.render.Compatibility;
import com.github.prinevo.cosmicentropy.api.render.CosmicRender;
import com.github.prinevo.cosmicentropy.api.render.PipelineState;
import com.github.prinevo.cosmicentropy.api.render.RenderContext;
import com.github.prinevo.cosmicentropy.api.render.RenderGraph;
import com.github.prinevo.cosmicentropy.api.render.RenderStage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4fc;

/**
 * Caedros visual effects as one final-stage render feature.
 *
 * <p>Graph: {@code capture} (output→scene) → {@code volume_pass} (ray-marched effect volume plus its
 * warp buffer) → {@code bloom_a}/{@code bloom_b} (two-stage bloom of the volume) → {@code composite}
 * (scene, warped volume and bloom, decals, censor rectangles, witness and cacophony washes, impact,
 * shake and grade) → {@code cosmicentropy:output}.</p>
 */
public final class CaedrosRender {
    /**
     * Feature id given to CosmicRender.register; ROOT is built from it, so changing it also
     * renames every resource, program and pass declared in build.
     */
    public static final String FEATURE = "tensuramoreskills:caedros";
    static final String ROOT = FEATURE + "/";
    /**
     * Prefix of the shader asset paths used by the three programs declared in build.
     */
    static final String ASSETS = "tensuramoreskills:shaders/caedros/";

    // ---- effect kinds ----
    public static final int AURA = 0, FORM_SWITCH = 1, INSTINCT = 2, SERPENTINE = 3, DOWNFALL_RISE = 4,
            DOWNFALL_SLAM = 5, OVERTURE_GLARE = 6, OVERTURE_KICK = 7, BLITZ_PULL = 8, BLITZ_STOMP = 9,
            PLAGUE_WHIRL = 10, WORLD_CUT = 11, CONQUEST_SLAM = 12, CONQUEST_DASH = 13, BANG = 14,
            FORM_STORM = 15, WEAPON = 16, BLOOD = 17, BLIGHT = 18, WITNESS = 19, CENSOR = 20,
            UNTOUCHABLE = 21, CHAINS = 22, CACOPHONY = 23, POSE = 24, AFTERSTORM = 25;
    /**
     * Upper bound checked in receive; an event whose kind is above it is dropped there.
     */
    public static final int MAX_KIND = 25;

    // ---- bank limits ----
    static final int MAX_VOLUME = 32, MAX_DECALS = 16, MAX_CENSOR = 8, MAX_ACTIVE = 192;

    /** One received effect event. */
    public record Fx(int kind, int owner, int key, double x, double y, double z, double ex, double ey,
            double ez, float radius, int life, int tier, int seed) {}

    /** One live effect with its start, last pulse and end tick. */
    static final class Effect {
        /**
         * The event as received; every frame reads its coordinates, radius, tier and seed
         * unchanged.
         */
        final Fx fx;
        /**
         * Game ticks. start drives age and is kept across continuous re-sends, pulse is the tick
         * of the latest send, and until is that send plus its life; an effect counts as expired
         * once now reaches until.
         */
        final long start, pulse, until;

        Effect(Fx fx, long start, long pulse, long until) {
            this.fx = fx;
            this.start = start;
            this.pulse = pulse;
            this.until = until;
        }
    }

    /** Slot key of a live effect; continuous effects use sequence 0 so re-sends replace them. */
    record Key(int kind, int owner, int key, int sequence) {}

    /**
     * Live effects by Key. Iteration order is insertion order, which matters: eviction,
     * witnessTicks and the cacophony age all take the first or last match while iterating.
     */
    static final Map<Key, Effect> EFFECTS = new LinkedHashMap<>();
    /**
     * Each non-continuous send and each afterstorm takes the next value, so their keys never
     * collide and such effects stack rather than replace one another.
     */
    static int SEQ;

    // ---- per-frame uniform banks ----
    static final float[] VA = new float[MAX_VOLUME * 4];
    /**
     * Every bank holds one vec4 per slot, slot n at indices 4n to 4n+3: VA to VD describe volume
     * slots, DA to DD decals, CR and CM censor rectangles. prepare rewrites only the first count
     * slots each frame.
     */
    static final float[] VB = new float[MAX_VOLUME * 4];
    static final float[] VC = new float[MAX_VOLUME * 4];
    static final float[] VD = new float[MAX_VOLUME * 4];
    static final float[] DA = new float[MAX_DECALS * 4];
    static final float[] DB = new float[MAX_DECALS * 4];
    static final float[] DC = new float[MAX_DECALS * 4];
    static final float[] DD = new float[MAX_DECALS * 4];
    static final float[] CR = new float[MAX_CENSOR * 4];
    static final float[] CM = new float[MAX_CENSOR * 4];
    /**
     * Layout [x offset, y offset, kick strength, chromatic strength], rebuilt by prepare.
     */
    static final float[] SHAKE = new float[4];
    /**
     * Layout [hit-stop phase (0 none, 1 or 2), impact style, screen u, screen v] of the strongest
     * fresh freezing strike this frame.
     */
    static final float[] IMPACT = new float[4];
    /**
     * Layout [tier, age, fade, life] of the local player's witness; tier -1 means none, and
     * prepare restores that default every frame.
     */
    static final float[] WITNESS_UNI = {-1f, 0f, 0f, 0f};
    /**
     * Layout [wash strength, age] of the local player's cacophony; the last two stay zero.
     */
    static final float[] CACO = new float[4];
    static final float[] GRADE = new float[4];
    /**
     * Filled-slot counts for the banks, sent as uCount/uVolumeOn/uActive, uDecalCount and
     * uCensorCount.
     */
    static int volumeCount;
    static int decalCount;
    static int censorCount;
    /** Scratch buffer for {@link Host#entity}. */
    static final double[] E = new double[6];

    /** Continuous effects REPLACE in place instead of stacking. */
    static boolean continuous(int kind) {
        // Continuous kinds get sequence 0 in their Key. A second AURA from the same owner and key
        // therefore overwrites the first instead of adding a second volume.
        return switch (kind) {
            case AURA, DOWNFALL_RISE, OVERTURE_GLARE, BLITZ_PULL, BLITZ_STOMP, PLAGUE_WHIRL,
                    FORM_STORM, BLIGHT, WITNESS, CENSOR, UNTOUCHABLE, CACOPHONY -> true;
            default -> false;
        };
    }

    // ---- world access ----

    public interface Host {
        /**
         * Current game tick; all effect timing is measured against it.
         */
        long gameTime();

        /** Interpolated entity bounds into out: [feetX, feetY, feetZ, height, width, eyeOffset]. */
        boolean entity(int id, float partial, double[] out);

        /**
         * When false, active() drops every stored effect and the frame draws nothing.
         */
        boolean allowed();

        /** The local player's entity id. */
        int localPlayer();

        /** Whether the client is rendering from the player's own head this frame. */
        boolean firstPerson();

        /** Ambient light level; clamped to [0.08, 1] when used. */
        default float ambient() {
            // The default means full light; prepare passes the clamped value to the volume shader
            // as uAmbient.
            return 1f;
        }
    }

    /**
     * Must be set before receive, the readbacks or the passes do anything. Replacing it leaves
     * EFFECTS untouched.
     */
    public static void host(Host value) {
        HOST = value;
    }

    static Host HOST;

    /**
     * Drops all live effects but keeps the feature registration, the sequence counter and the
     * fault log.
     */
    public static void reset() {
        EFFECTS.clear();
    }

    // ---- receiving effects ----

    public static void receive(Fx fx) {
        // Events arriving before a Host is set, null events and unknown kinds are ignored
        // outright.
        if (HOST == null || fx == null || fx.kind() < 0 || fx.kind() > MAX_KIND) return;
        // Registration happens lazily on the first accepted event, so the feature never joins the
        // render graph until something is received.
        install();
        long now = HOST.gameTime();
        // A non-positive life is a cancel. It removes every stored effect of that kind and owner
        // with the same key; for POSE the key is ignored, so all of the owner's poses go.
        if (fx.life() <= 0) {
            EFFECTS.keySet().removeIf(k -> k.kind == fx.kind() && k.owner == fx.owner()
                    && (k.key == fx.key() || fx.kind() == POSE));
            return;
        }
        // Expired effects are pruned before inserting, so they neither count toward MAX_ACTIVE nor
        // act as a prior below.
        EFFECTS.values().removeIf(effect -> effect.until <= now);
        // An owner keeps at most one pose: any earlier pose is removed whatever its key.
        if (fx.kind() == POSE) EFFECTS.keySet().removeIf(k -> k.kind == POSE && k.owner == fx.owner());
        boolean cont = continuous(fx.kind());
        Key k = new Key(fx.kind(), fx.owner(), fx.key(), cont ? 0 : ++SEQ);
        // For non-continuous kinds the fresh sequence number makes prior always null.
        Effect prior = EFFECTS.get(k);
        long start = now;
        // Continuous effects keep their start across re-sends of the same tier; blight keeps it
        // across tier changes as well.
        if (cont && prior != null && now < prior.until && (prior.fx.tier() == fx.tier() || fx.kind() == BLIGHT)) {
            start = prior.start;
        }
        // Each send moves pulse to now and pushes until to now plus the new life, so re-sending
        // extends the effect.
        EFFECTS.put(k, new Effect(fx, start, now, now + fx.life()));
        // A newly started effect may leave an afterstorm residue.
        if (prior == null || now >= prior.until) afterstorm(fx);
        // Over the limit: drop the first effect of the least important priority class.
        while (EFFECTS.size() > MAX_ACTIVE) {
            Key worst = null;
            int worstPriority = -1;
            for (Map.Entry<Key, Effect> entry : EFFECTS.entrySet()) {
                int p = priority(entry.getKey().kind);
                if (p > worstPriority) {
                    worstPriority = p;
                    worst = entry.getKey();
                }
            }
            EFFECTS.remove(worst);
        }
    }

    // ---- install ----

    static boolean registered;

    static void install() {
        // The flag keeps repeated receives from registering the feature more than once.
        if (registered) return;
        registered = true;
        CosmicRender.register(FEATURE, RenderStage.FINAL, Compatibility.Policy.SAFE, CaedrosRender::build);
    }

    /** Whether any effect is live; clears everything when the host disallows rendering. */
    static boolean active() {
        // Called from the capture pass once per frame; its result becomes frameActive for all
        // later passes.
        if (HOST == null) return false;
        if (!HOST.allowed()) {
            EFFECTS.clear();
            return false;
        }
        long now = HOST.gameTime();
        // Expired entries are also pruned here, so EFFECTS shrinks even when no new events arrive.
        EFFECTS.values().removeIf(effect -> effect.until <= now);
        return !EFFECTS.isEmpty();
    }

    // ---- body suppression ----

    /** Whether an entity's body should be hidden: blood hides it while dying or for its first 20
     * ticks, censor hides it near the end of its span. */
    public static boolean hideBody(int entity, boolean dying) {
        // The entity is matched against each effect's key field, not its owner.
        if (HOST == null || EFFECTS.isEmpty()) return false;
        long now = HOST.gameTime();
        for (Effect effect : EFFECTS.values()) {
            if (effect.fx.key() != entity || now >= effect.until) continue;
            if (effect.fx.kind() == BLOOD && (dying || now - effect.start < 20L)) return true;
            // Example: a censor with start 100 and until 200 hides the body from tick 186 (86 of
            // its 100 ticks) until 200.
            if (effect.fx.kind() == CENSOR && now - effect.start >= (effect.until - effect.start) * 0.86)
                return true;
        }
        return false;
    }

    // ---- gameplay readbacks ----

    public static int witnessTier(int owner) {
        // Returns -1 when the owner has no live witness; otherwise the highest live tier, capped
        // at 2.
        if (HOST == null) return -1;
        long now = HOST.gameTime();
        int tier = -1;
        for (Effect effect : EFFECTS.values()) {
            if (effect.fx.kind() == WITNESS && effect.fx.owner() == owner && now < effect.until) {
                tier = Math.max(tier, Math.min(2, effect.fx.tier()));
            }
        }
        return tier;
    }

    /** Ticks the owner's witness effect has been running, or -1. */
    public static long witnessTicks(int owner) {
        if (HOST == null) return -1;
        long now = HOST.gameTime();
        // Only the first live witness in insertion order is measured.
        for (Effect effect : EFFECTS.values()) {
            if (effect.fx.kind() == WITNESS && effect.fx.owner() == owner && now < effect.until)
                return now - effect.start;
        }
        return -1;
    }

    /**
     * True while the owner has any live cacophony effect.
     */
    public static boolean cacophony(int owner) {
        if (HOST == null) return false;
        long now = HOST.gameTime();
        for (Effect effect : EFFECTS.values()) {
            if (effect.fx.kind() == CACOPHONY && effect.fx.owner() == owner && now < effect.until)
                return true;
        }
        return false;
    }

    // ---- the graph ----

    static void build(RenderGraph.Builder g, Capabilities capabilities) {
        // Targets: full-res scene copy, volume color + warp buffer, and two bloom levels.
        g.resource(ROOT + "scene", RenderGraph.Target.hdr(1, false));
        // The volume target has two RGBA16F attachments: index 0 receives fragColor and index 1
        // receives warp, matching the output map of volume_program and the attachment indices
        // bound in composite.
        g.resource(ROOT + "volume", new RenderGraph.Target(2, List.of(RenderGraph.Format.RGBA16F,
                RenderGraph.Format.RGBA16F), false, false));
        g.resource(ROOT + "bloom_a", RenderGraph.Target.hdr(4, false));
        g.resource(ROOT + "bloom_b", RenderGraph.Target.hdr(8, false));

        // Maps the Position attribute to location 0 and the two fragment outputs to attachments 0
        // and 1.
        g.program(ROOT + "volume_program",
                new RenderGraph.Program(Map.of(RenderGraph.Stage.VERTEX, ASSETS + "fullscreen.vert",
                        RenderGraph.Stage.FRAGMENT, ASSETS + "volume.frag"),
                        Map.of(), Map.of("Position", 0), Map.of("fragColor", 0, "warp", 1)));
        g.program(ROOT + "bloom_program",
                RenderGraph.Program.raster(ASSETS + "fullscreen.vert", ASSETS + "bloom.frag"));
        g.program(ROOT + "composite_program",
                RenderGraph.Program.raster(ASSETS + "fullscreen.vert", ASSETS + "composite.frag"));

        // Each pass declares the resources it reads and writes. Capture copies the finished output
        // into the scene target so composite can sample the untouched image while writing back to
        // output.
        g.pass(ROOT + "capture", Map.of("cosmicentropy:output", RenderGraph.Access.READ,
                ROOT + "scene", RenderGraph.Access.WRITE), guard("capture", c -> {
            // frameActive is decided once here; every later pass returns early when it is false,
            // so nothing overwrites output on an idle frame.
            frameActive = active();
            if (!frameActive) {
                // Clears the count so stale slots from an earlier frame are not reported as
                // filled.
                volumeCount = 0;
                return;
            }
            // Banks and uniforms must be filled before the volume, bloom and composite passes run
            // later in the graph.
            prepare(c.frame());
            c.blit("cosmicentropy:output", ROOT + "scene", true, false);
        }));

        g.pass(ROOT + "volume_pass", Map.of("cosmicentropy:scene", RenderGraph.Access.READ,
                ROOT + "volume", RenderGraph.Access.WRITE), guard("volume", CaedrosRender::volume));
        // Bloom runs in two steps: volume to bloom_a with spread 1, then bloom_a to bloom_b with
        // spread 2.
        g.pass(ROOT + "bloom_a_pass", Map.of(ROOT + "volume", RenderGraph.Access.READ,
                ROOT + "bloom_a", RenderGraph.Access.WRITE),
                guard("bloom", c -> bloom(c, ROOT + "volume", ROOT + "bloom_a", 1f)));
        g.pass(ROOT + "bloom_b_pass", Map.of(ROOT + "bloom_a", RenderGraph.Access.READ,
                ROOT + "bloom_b", RenderGraph.Access.WRITE),
                guard("bloom", c -> bloom(c, ROOT + "bloom_a", ROOT + "bloom_b", 2f)));

        // A LinkedHashMap keeps the declaration order of the six accesses; Map.of takes at most
        // ten entries without the ofEntries form, and its iteration order is unspecified.
        LinkedHashMap<String, RenderGraph.Access> present = new LinkedHashMap<>();
        present.put(ROOT + "scene", RenderGraph.Access.READ);
        present.put(ROOT + "volume", RenderGraph.Access.READ);
        present.put(ROOT + "bloom_a", RenderGraph.Access.READ);
        present.put(ROOT + "bloom_b", RenderGraph.Access.READ);
        present.put("cosmicentropy:scene", RenderGraph.Access.READ);
        present.put("cosmicentropy:output", RenderGraph.Access.WRITE);
        g.pass(ROOT + "composite_pass", present, guard("composite", CaedrosRender::composite));
    }

    /** Failure isolation per pass: a throw skips that pass and each distinct fault is logged once. */
    static final Set<String> FAULTS = new LinkedHashSet<>();

    /**
     * Returns the live set itself, not a copy; callers see new faults as they are added.
     */
    public static Set<String> faults() {
        return FAULTS;
    }

    /**
     * Catches every Throwable so one failing pass cannot abort the rest of the graph.
     */
    static RenderGraph.Draw guard(String pass, RenderGraph.Draw body) {
        return c -> {
            try {
                body.render(c);
            } catch (Throwable thrown) {
                // Clearing frameActive makes the volume, bloom and composite passes return early,
                // so they never draw from a scene copy or banks that were only partly written.
                if (pass.equals("capture")) frameActive = false; // never write downstream of a failed capture
                // A fault is printed only the first time its pass name and exception text appear;
                // a new message text counts as a new fault.
                if (FAULTS.add(pass + ": " + thrown)) {
                    System.err.println("[Caedros VFX] the " + pass + " pass failed and is skipped: " + thrown);
                    thrown.printStackTrace();
                }
            }
        };
    }

    // ---- the volume pass ----

    static void volume(RenderContext c) {
        // frameActive is false when capture found nothing live or failed.
        if (!frameActive) return;
        RenderContext.Frame f = c.frame();
        c.target(ROOT + "volume");
        c.state(PipelineState.FULLSCREEN);
        // The target is cleared even with no volumes, so composite and bloom read a transparent
        // volume rather than last frame's contents.
        c.clear(0f, 0f, 0f, 0f, false);
        if (volumeCount == 0) return;
        c.program(ROOT + "volume_program");
        // Samples the scene depth so the ray-march can stop at scene geometry.
        c.texture("cosmicentropy:scene", -1, 0, "uDepth");
        c.uniform("uInvViewProjection", f.inverseViewProjection());
        c.uniform("uViewProjection", f.viewProjection());
        c.uniform("uTime", wrapTime(f));
        c.uniform("uCount", volumeCount);
        c.uniform("uAmbient", ambient);
        c.uniformVec4Array("uA[0]", VA);
        c.uniformVec4Array("uB[0]", VB);
        c.uniformVec4Array("uC[0]", VC);
        c.uniformVec4Array("uD[0]", VD);
        c.fullscreen();
    }

    // ---- bloom ----

    static void bloom(RenderContext c, String input, String output, float spread) {
        if (!frameActive) return;
        c.target(output);
        c.state(PipelineState.FULLSCREEN);
        c.program(ROOT + "bloom_program");
        c.texture(input, 0, 0, "uInput");
        // Texel size comes from the output target; the max(1, ...) avoids a division by zero on a
        // zero-sized target.
        c.uniform("uTexel", 1f / Math.max(1, c.targetWidth()), 1f / Math.max(1, c.targetHeight()));
        c.uniform("uSpread", spread);
        // Receives the volume count, so bloom work can depend on whether any volume was packed.
        c.uniform("uActive", volumeCount);
        c.fullscreen();
    }

    // ---- composite ----

    static void composite(RenderContext c) {
        if (!frameActive) return;
        RenderContext.Frame f = c.frame();
        c.target("cosmicentropy:output");
        c.state(PipelineState.FULLSCREEN);
        c.program(ROOT + "composite_program");
        // Texture units 0 to 5 are fixed here; the volume target is bound twice, attachment 0 as
        // colour and attachment 1 as warp.
        c.texture(ROOT + "scene", 0, 0, "uScene");
        c.texture(ROOT + "volume", 0, 1, "uVolume");
        c.texture(ROOT + "volume", 1, 2, "uWarp");
        c.texture(ROOT + "bloom_a", 0, 3, "uBloomA");
        c.texture(ROOT + "bloom_b", 0, 4, "uBloomB");
        c.texture("cosmicentropy:scene", -1, 5, "uDepth");
        c.uniform("uInvViewProjection", f.inverseViewProjection());
        c.uniform("uTime", wrapTime(f));
        // Texel size of the full frame, guarded against zero size the same way as in bloom.
        c.uniform("uTexel", 1f / Math.max(1, f.width()), 1f / Math.max(1, f.height()));
        c.uniform("uVolumeOn", volumeCount);
        c.uniform("uShake", SHAKE[0], SHAKE[1], SHAKE[2], SHAKE[3]);
        c.uniform("uImpact", IMPACT[0], IMPACT[1], IMPACT[2], IMPACT[3]);
        c.uniform("uWitness", WITNESS_UNI[0], WITNESS_UNI[1], WITNESS_UNI[2], WITNESS_UNI[3]);
        c.uniform("uCacophony", CACO[0], CACO[1], CACO[2], CACO[3]);
        c.uniform("uGrade", GRADE[0], GRADE[1], GRADE[2], GRADE[3]);
        c.uniform("uDecalCount", decalCount);
        c.uniformVec4Array("uDA[0]", DA);
        c.uniformVec4Array("uDB[0]", DB);
        c.uniformVec4Array("uDC[0]", DC);
        c.uniformVec4Array("uDD[0]", DD);
        c.uniform("uCensorCount", censorCount);
        c.uniformVec4Array("uCR[0]", CR);
        c.uniformVec4Array("uCM[0]", CM);
        c.fullscreen();
    }

    /** Game time in seconds, wrapped every 72000 ticks. */
    static float wrapTime(RenderContext.Frame f) {
        // Wrapping keeps the value small enough for float precision. Example: tick 72010 with
        // partial 0.5 gives (10 + 0.5) / 20 = 0.525 seconds.
        return (float) ((f.tick() % 72000L + f.partialTick()) / 20.0);
    }

    // ---- per-frame resolution ----

    /** One live effect with its per-frame endpoints and timing. */
    static final class Live {
        /**
         * The stored effect this frame's values were resolved from.
         */
        Effect e;
        /**
         * a and b are the effect's two endpoints in world space. height and width default to a
         * standing player's size and are kept when no entity is found.
         */
        double ax, ay, az, bx, by, bz, height = 1.8, width = 0.6;
        /**
         * age, life and since are in seconds; fade ramps from 1 to 0 over the final 4 ticks.
         */
        float age, fade, life, since;
        /**
         * True once the entity the effect follows was resolved this frame.
         */
        boolean found;
    }

    /** Effects anchored to their owner entity; skipped while the owner is not resolved. */
    static boolean ownerAttached(int kind) {
        // For these kinds prepare skips the effect while found is false, so they show only while
        // their owner is present.
        return switch (kind) {
            case AURA, BLITZ_PULL, PLAGUE_WHIRL, FORM_STORM, WITNESS, UNTOUCHABLE, CACOPHONY -> true;
            default -> false;
        };
    }

    /** Effects anchored to their key entity. */
    static boolean keyAttached(int kind) {
        return switch (kind) {
            // OVERTURE_GLARE also appears here, but resolve handles it in an earlier branch, so it
            // never reaches the keyAttached branch there.
            case BLITZ_STOMP, BLIGHT, CENSOR, CHAINS, OVERTURE_GLARE -> true;
            default -> false;
        };
    }

    /**
     * Set by the capture pass and read by every later pass of the same frame.
     */
    static boolean frameActive;
    /**
     * Clamped copy of Host.ambient(), refreshed in prepare.
     */
    static float ambient = 1f;

    /** Resolves an effect's timing (in seconds) and its endpoints against the entities it follows. */
    static Live resolve(Effect effect, long now, float partial) {
        // Starts from the event's own endpoints, which are kept for any entity that cannot be
        // resolved.
        Fx fx = effect.fx;
        Live l = new Live();
        l.e = effect;
        l.ax = fx.x();
        l.ay = fx.y();
        l.az = fx.z();
        l.bx = fx.ex();
        l.by = fx.ey();
        l.bz = fx.ez();
        // Ticks are converted to seconds: 30 ticks after start with partial 0.5 gives an age of
        // 1.525.
        l.age = Math.max(0f, (now - effect.start + partial) / 20f);
        // The 0.05 floor keeps later divisions by life, such as the censor progress, away from
        // zero.
        l.life = Math.max(0.05f, (effect.until - effect.start) / 20f);
        // Measured in ticks, not seconds: with 2 ticks left and partial 0, fade is 0.5.
        l.fade = clamp((effect.until - now - partial) / 4f);
        l.since = Math.max(0f, (now - effect.pulse + partial) / 20f);
        int kind = fx.kind();
        if (ownerAttached(kind)) {
            // E is a shared scratch buffer, so every value needed is copied out before the next
            // entity lookup overwrites it.
            if (fx.owner() >= 0 && HOST.entity(fx.owner(), partial, E)) {
                l.found = true;
                l.ax = E[0];
                l.ay = E[1];
                l.az = E[2];
                l.height = E[3];
                l.width = E[4];
            }
            // Owner-attached effects span from the feet to the top of the body; without an owner
            // they span from the event point to 1.8 above it.
            l.bx = l.ax;
            l.by = l.ay + l.height;
            l.bz = l.az;
        } else if (kind == OVERTURE_GLARE) {
            // From the owner's eyes to the key entity's upper body.
            if (fx.owner() >= 0 && HOST.entity(fx.owner(), partial, E)) {
                l.ax = E[0];
                // E[5] is the eye offset, so a starts at eye level. The lookup order matters
                // because the key lookup below reuses E.
                l.ay = E[1] + E[5];
                l.az = E[2];
            }
            if (fx.key() >= 0 && HOST.entity(fx.key(), partial, E)) {
                l.found = true;
                l.bx = E[0];
                l.by = E[1] + E[3] * 0.6;
                l.bz = E[2];
                l.height = E[3];
                l.width = E[4];
            }
        } else if (kind == CHAINS) {
            // Chains keep their event origin as a and only move b to the bound entity's body at
            // 0.55 of its height; height and width stay at their defaults.
            if (fx.key() >= 0 && HOST.entity(fx.key(), partial, E)) {
                l.found = true;
                l.bx = E[0];
                l.by = E[1] + E[3] * 0.55;
                l.bz = E[2];
            }
        } else if (keyAttached(kind)) {
            if (fx.key() >= 0 && HOST.entity(fx.key(), partial, E)) {
                l.found = true;
                l.ax = E[0];
                l.ay = E[1];
                l.az = E[2];
                l.height = E[3];
                l.width = E[4];
            } else {
                // With no entity found, a positive radius stands in for the height, floored at
                // 0.5: radius 0.3 gives 0.5, radius 0 gives 1.8.
                l.height = Math.max(0.5, fx.radius() > 0f ? fx.radius() : 1.8);
            }
            l.bx = l.ax;
            l.by = l.ay + l.height;
            l.bz = l.az;
        } else if (kind == BLOOD) {
            // Blood height is the radius clamped to [0.4, 8], and b sits directly above a.
            l.height = Math.max(0.4, Math.min(8f, fx.radius()));
            l.bx = l.ax;
            l.by = l.ay + l.height;
            l.bz = l.az;
        }
        return l;
    }

    /** Resolve every live effect into the volume/decal/censor banks, the grade, impact and shake. */
    static void prepare(RenderContext.Frame f) {
        // Resets every bank count and screen uniform, so effects that vanished since last frame
        // leave nothing behind.
        volumeCount = 0;
        decalCount = 0;
        censorCount = 0;
        Arrays.fill(SHAKE, 0f);
        Arrays.fill(IMPACT, 0f);
        Arrays.fill(CACO, 0f);
        Arrays.fill(GRADE, 0f);
        WITNESS_UNI[0] = -1f;
        WITNESS_UNI[1] = 0f;
        WITNESS_UNI[2] = 0f;
        WITNESS_UNI[3] = 0f;
        long now = HOST.gameTime();
        float partial = f.partialTick();
        int local = HOST.localPlayer();
        boolean firstPersonLocal = HOST.firstPerson();
        // Ambient is clamped to [0.08, 1].
        ambient = Math.max(0.08f, Math.min(1f, HOST.ambient()));
        double cx = f.cameraX(), cy = f.cameraY(), cz = f.cameraZ();
        List<Live> volume = new ArrayList<>();
        List<Live> decals = new ArrayList<>();
        float maxKick = 0f, impactBest = 0f;
        for (Effect effect : EFFECTS.values()) {
            Live l = resolve(effect, now, partial);
            // Kinds anchored to an owner, including WITNESS and CACOPHONY, are skipped entirely
            // when the owner is unresolved, so they also feed no screen wash.
            if (!l.found && ownerAttached(l.e.fx.kind())) continue; // owner-anchored: no owner → nothing
            int kind = effect.fx.kind();
            if (kind == POSE) continue; // poses are not rendered here
            // Distance from the camera to endpoint a; it drives censor range, impact and grade
            // falloff.
            double dist = Math.sqrt(sq(l.ax - cx) + sq(l.ay - cy) + sq(l.az - cz));
            // Cacophony only feeds the local player's screen wash.
            if (kind == CACOPHONY) {
                if (effect.fx.owner() == local) {
                    // The wash fades in over 1.5 seconds and out with fade. With several such
                    // effects the strength is the maximum, while the age is taken from the last
                    // one iterated.
                    CACO[0] = Math.max(CACO[0], Math.min(1f, l.age / 1.5f) * l.fade);
                    CACO[1] = l.age;
                }
                continue;
            }
            // The local player's witness drives the screen-space wash; in first person it draws no
            // volume or decal.
            if (kind == WITNESS && effect.fx.owner() == local) {
                // A tier above 2 is shown as 2, matching witnessTier.
                WITNESS_UNI[0] = Math.min(2, effect.fx.tier());
                WITNESS_UNI[1] = l.age;
                WITNESS_UNI[2] = l.fade;
                WITNESS_UNI[3] = l.life;
                if (firstPersonLocal) continue;
            }
            // Censor effects become screen-space rectangles only.
            if (kind == CENSOR) {
                // Censor rectangles are only recorded within 160 blocks and while slots remain;
                // censor() may still reject the box.
                if (censorCount < MAX_CENSOR && dist < 160) censor(f, l);
                continue;
            }
            float[] impact = impact(l);
            if (impact != null) {
                // impact[0] is the strike delay in seconds; before the strike sinceHit is negative
                // and the effect adds no kick.
                float sinceHit = l.age - impact[0];
                float reach = impact[2];
                float falloff = (float) Math.max(0.0, 1.0 - dist / reach);
                if (sinceHit >= 0f && falloff > 0f) {
                    // Worked example: DOWNFALL_SLAM (strength 1.15, reach 110) seen from 55 blocks
                    // has falloff 0.5; at the moment of the strike it adds 1.15 × 0.5 × 1 × 0.75 ≈
                    // 0.431 to the kick.
                    maxKick += impact[1] * falloff * (float) Math.exp(-sinceHit * 5.5) * (0.5f + 0.5f * falloff);
                    // Hit-stop: the strongest fresh freezing impact this frame sets the impact uniform.
                    if (impact[3] > 0f && sinceHit < 0.13f) {
                        // A falloff at or below 0.05 never sets the hit-stop, even for a freezing
                        // strike.
                        float near = falloff > 0.05f ? 1f : 0f;
                        if (near > 0f && impact[1] * falloff > impactBest) {
                            impactBest = impact[1] * falloff;
                            float[] sp = screen(f, (l.ax + l.bx) * 0.5, (l.ay + l.by) * 0.5, (l.az + l.bz) * 0.5);
                            // These strikes center on their start point instead of the segment midpoint.
                            if (kind == OVERTURE_KICK || kind == BANG || kind == CONQUEST_DASH) {
                                sp = screen(f, l.ax, l.ay + 1.0, l.az);
                            }
                            // Phase 2 covers the first 0.045 seconds after the strike and phase 1
                            // the rest of the 0.13-second window.
                            IMPACT[0] = sinceHit < 0.045f ? 2f : 1f;
                            IMPACT[1] = impact[4];
                            IMPACT[2] = sp[0];
                            IMPACT[3] = sp[1];
                        }
                    }
                    // The chromatic strength decays more slowly than the kick (exp -4 against
                    // -5.5) and keeps the largest value of all effects.
                    float chroma = impact[1] * falloff * (float) Math.exp(-sinceHit * 4f);
                    SHAKE[3] = Math.max(SHAKE[3], chroma);
                }
            }
            grade(l, dist);
            // Decal candidates must pass the frame's visibility test with a reach that depends on
            // their shape; they are packed after the loop.
            if (decal(kind, effect.fx.tier()) && f.visible(l.ax, l.ay, l.az, decalReach(l), 220)) {
                decals.add(l);
            }
            if (kind == WITNESS && effect.fx.owner() == local && firstPersonLocal) continue;
            float[] bound = bound(l);
            // The volume is kept only if its culling sphere passes the frame's visibility test.
            if (!f.visible(bound[0], bound[1], bound[2], bound[3], 260 + bound[3])) continue;
            volume.add(l);
        }
        // Caps the summed kick so several near strikes cannot shake without bound; the sine mix
        // below peaks at magnitude 1, so the offsets stay within 1.2 × 0.012.
        maxKick = Math.min(1.2f, maxKick);
        // Shake offsets from mixed sines at unrelated rates.
        double tt = (f.tick() % 72000L + partial) / 20.0;
        SHAKE[0] = (float) ((Math.sin(tt * 71.3) * 0.6 + Math.sin(tt * 43.1 + 1.3) * 0.4) * maxKick * 0.012);
        SHAKE[1] = (float) ((Math.sin(tt * 63.7 + 0.7) * 0.6 + Math.sin(tt * 37.9 + 2.1) * 0.4) * maxKick * 0.012);
        SHAKE[2] = maxKick * 0.025f;
        SHAKE[3] = Math.min(1f, SHAKE[3]);
        // Caps the overall grade strength at 0.85.
        GRADE[0] = Math.min(0.85f, GRADE[0]);
        // Pack the volume bank by priority, nearest first within a class.
        volume.sort(Comparator.comparingInt((Live l) -> priority(l.e.fx.kind()))
                .thenComparingDouble(l -> sq(l.ax - cx) + sq(l.ay - cy) + sq(l.az - cz)));
        for (Live l : volume) {
            if (volumeCount >= MAX_VOLUME) break;
            Fx fx = l.e.fx;
            int i = volumeCount * 4;
            // Positions are sent relative to the camera, which keeps float precision for large
            // world coordinates.
            VA[i] = (float) (l.ax - cx);
            VA[i + 1] = (float) (l.ay - cy);
            VA[i + 2] = (float) (l.az - cz);
            VA[i + 3] = Math.max(0.05f, fx.radius());
            VB[i] = (float) (l.bx - cx);
            VB[i + 1] = (float) (l.by - cy);
            VB[i + 2] = (float) (l.bz - cz);
            VB[i + 3] = fx.kind();
            VC[i] = l.age;
            VC[i + 1] = l.fade;
            VC[i + 2] = fx.tier();
            // floorMod keeps the seed hash in [0, 8191] even when the sum is negative or
            // overflows. Example: seed 5, key 2, owner 10 gives 155 + 14 + 10 = 179.
            VC[i + 3] = Math.floorMod(fx.seed() * 31 + fx.key() * 7 + fx.owner(), 8192);
            // flags: bit0 = owner is the local player, bit1 = owner is the local player in first person
            int flags = (fx.owner() == local && local >= 0 ? 1 : 0)
                    | ((fx.owner() == local && firstPersonLocal) ? 2 : 0);
            // d = since last pulse, life, flags, height
            VD[i] = l.since;
            VD[i + 1] = l.life;
            VD[i + 2] = flags;
            VD[i + 3] = (float) l.height;
            volumeCount++;
        }
        // Decals have no priority: only the nearest 16 are packed.
        decals.sort(Comparator.comparingDouble(l -> sq(l.ax - cx) + sq(l.ay - cy) + sq(l.az - cz)));
        for (Live l : decals) {
            if (decalCount >= MAX_DECALS) break;
            Fx fx = l.e.fx;
            int i = decalCount * 4;
            DA[i] = (float) (l.ax - cx);
            DA[i + 1] = (float) (l.ay - cy);
            DA[i + 2] = (float) (l.az - cz);
            DA[i + 3] = Math.max(0.05f, fx.radius());
            DB[i] = (float) (l.bx - cx);
            DB[i + 1] = (float) (l.by - cy);
            DB[i + 2] = (float) (l.bz - cz);
            DB[i + 3] = fx.kind();
            DC[i] = l.age;
            DC[i + 1] = l.fade;
            DC[i + 2] = l.life;
            DC[i + 3] = Math.floorMod(fx.seed() * 31 + fx.key() * 7 + fx.owner(), 8192);
            // tier, since last pulse, height, reserved
            DD[i] = fx.tier();
            DD[i + 1] = l.since;
            DD[i + 2] = (float) l.height;
            DD[i + 3] = 0f;
            decalCount++;
        }
    }

    /** Strike facts {delay, strength, reach, freeze, impact style}, null if the move strikes nothing. */
    static float[] impact(Live l) {
        // Each array is {delay in seconds, strength, reach in blocks, freeze flag, impact style};
        // kinds without a strike return null and add no shake.
        Fx fx = l.e.fx;
        return switch (fx.kind()) {
            case FORM_SWITCH -> new float[]{0.10f, 0.45f, 64f, 0f, fx.tier() >= 2 ? 1f : 0f};
            case INSTINCT -> new float[]{0f, fx.tier() == 0 ? 0.35f : 0.12f, 40f, 0f, 0f};
            case SERPENTINE -> fx.tier() >= 3 ? new float[]{0.12f, 1.0f, 72f, 1f, 0f}
                    : new float[]{0.05f, 0.25f, 40f, 0f, 0f};
            case DOWNFALL_RISE -> new float[]{0f, 0.60f, 90f, 0f, 0f};
            case DOWNFALL_SLAM -> new float[]{0f, 1.15f, 110f, 1f, 0f};
            case OVERTURE_KICK -> new float[]{0f, 1.0f, 72f, 1f, 0f};
            // A charged stomp strikes at 72% of its life: with a 2-second life the delay is 1.44
            // seconds.
            case BLITZ_STOMP -> fx.tier() >= 1 ? new float[]{l.life * 0.72f, 1.1f, 72f, 1f, 0f}
                    : new float[]{0f, 0.12f, 32f, 0f, 0f};
            case WORLD_CUT -> new float[]{0.08f, 1.10f, 180f, 1f, 1f};
            case CONQUEST_SLAM -> new float[]{0f, 1.20f, 140f, 1f, 1f};
            case CONQUEST_DASH -> new float[]{l.life * 0.80f, 0.35f, 48f, 0f, 1f};
            case BANG -> new float[]{0f, fx.tier() >= 1 ? 1.4f : 1.1f, 200f, 1f, 1f};
            case WEAPON -> new float[]{0.15f, 0.10f, 24f, 0f, 1f};
            default -> null;
        };
    }

    /** Per-move screen grade [strength, strength * 0.8, non-gold part, gold part], maxed over effects. */
    static void grade(Live l, double dist) {
        // Kinds without a case return early and leave GRADE unchanged.
        int kind = l.e.fx.kind();
        float strength = 0f, gold = 0f;
        switch (kind) {
            // smooth ramps the grade in over 0.4 seconds, and fade removes it over the last ticks.
            case DOWNFALL_RISE -> strength = smooth(l.age / 0.40f) * 0.28f * l.fade;
            case DOWNFALL_SLAM -> strength = (float) Math.exp(-l.age * 2.2) * 0.50f;
            case BLITZ_STOMP -> {
                if (l.e.fx.tier() >= 1) {
                    strength = smooth(l.age / (l.life * 0.7f)) * 0.45f
                            * (float) Math.exp(-Math.max(0f, l.age - l.life * 0.72f) * 3f);
                }
            }
            case PLAGUE_WHIRL -> {
                strength = 0.18f * l.fade * smooth(l.age / 0.5f);
                gold = 0.3f;
            }
            case WORLD_CUT -> strength = (float) Math.exp(-Math.max(0, l.age - 0.05f) * 2.5) * 0.65f;
            case CONQUEST_SLAM -> {
                strength = (float) Math.exp(-l.age * 1.8) * 0.50f;
                gold = 1f;
            }
            case BANG -> {
                // Ramps in over 0.1 seconds, holds, then fades out over the last 45% of the life.
                strength = smooth(l.age / 0.10f) * (1f - smooth((l.age - l.life * 0.55f) / (l.life * 0.45f))) * 0.7f;
                gold = l.e.fx.tier() >= 1 ? 1f : 0.6f;
            }
            case FORM_STORM -> {
                strength = 0.15f * l.fade * smooth(l.age / 0.5f);
                gold = 0.5f;
            }
            default -> {
                return;
            }
        }
        // BANG, WORLD_CUT and CONQUEST_SLAM reach 160 blocks, the rest 80. Example: PLAGUE_WHIRL
        // fully ramped with fade 1 at 40 blocks gives 0.18 × 0.5 = 0.09, so GRADE[2] is 0.063 and
        // GRADE[3] is 0.027.
        float falloff = (float) Math.max(0.0, 1.0 - dist / (kind != BANG && kind != WORLD_CUT && kind != CONQUEST_SLAM ? 80 : 160));
        strength *= falloff;
        GRADE[0] = Math.max(GRADE[0], strength);
        GRADE[1] = Math.max(GRADE[1], strength * 0.8f);
        GRADE[2] = Math.max(GRADE[2], strength * (1f - gold));
        GRADE[3] = Math.max(GRADE[3], strength * gold);
    }

    /** Effects that leave decals on the world. */
    static boolean decal(int kind, int tier) {
        // A BLITZ_STOMP of any tier qualifies here, even though only tier 1 and above strikes.
        return kind == BLOOD || kind == DOWNFALL_RISE || kind == DOWNFALL_SLAM || kind == CONQUEST_SLAM
                || kind == WORLD_CUT || kind == BANG || kind == BLITZ_STOMP
                || (kind == SERPENTINE && tier >= 3);
    }

    /** Visibility reach for a decal's surface extent. */
    static float decalReach(Live l) {
        // Line-shaped decals reach along their whole segment plus the radius; the others use a
        // fixed or radius-based size.
        double len = Math.sqrt(sq(l.bx - l.ax) + sq(l.by - l.ay) + sq(l.bz - l.az));
        float r = l.e.fx.radius();
        return switch (l.e.fx.kind()) {
            case SERPENTINE, WORLD_CUT, BANG -> (float) len + r + 4f;
            case BLITZ_STOMP -> 6f;
            case BLOOD -> (float) l.height * 2.5f + 3f;
            default -> r * 1.1f + 4f;
        };
    }

    /** Spawns an afterstorm residue for a released move, at its start or end point. */
    static void afterstorm(Fx fx) {
        // Only released moves leave a residue; FORM_SWITCH and the slams leave it at the start
        // point, moves that travel leave it at their end point.
        boolean atEnd;
        switch (fx.kind()) {
            case FORM_SWITCH, DOWNFALL_SLAM, CONQUEST_SLAM -> atEnd = false;
            case SERPENTINE, OVERTURE_KICK, WORLD_CUT, CONQUEST_DASH, BANG -> atEnd = true;
            case BLITZ_STOMP -> {
                if (fx.tier() < 1) return;
                atEnd = false;
            }
            default -> {
                return;
            }
        }
        double x = atEnd ? fx.ex() : fx.x(), y = atEnd ? fx.ey() : fx.y(), z = atEnd ? fx.ez() : fx.z();
        // The radius is clamped to [2.5, 12]; example: FORM_SWITCH with radius 4 gives 4.8.
        float r = Math.max(2.5f, Math.min(12.0f, fx.radius() * (fx.kind() == FORM_SWITCH ? 1.2f : 0.9f)));
        // The tier adds 12 ticks per level up to 3, and heavy slams add 20: a tier 2 BANG lives 50
        // + 24 + 20 = 94 ticks.
        int life = 50 + Math.min(3, Math.max(0, fx.tier())) * 12
                + (fx.kind() == BANG || fx.kind() == DOWNFALL_SLAM || fx.kind() == CONQUEST_SLAM ? 20 : 0);
        // The key is derived from the source key and kind, and the tier is clamped to [0, 2].
        Fx afterfx = new Fx(AFTERSTORM, fx.owner(), fx.key() * 31 + fx.kind(), x, y, z, x, y, z, r,
                life, Math.min(2, Math.max(0, fx.tier())), fx.seed() * 17 + fx.kind());
        // Inserted straight into EFFECTS with a fresh sequence number; the MAX_ACTIVE check runs
        // afterwards in receive.
        EFFECTS.put(new Key(AFTERSTORM, fx.owner(), afterfx.key(), ++SEQ),
                new Effect(afterfx, HOST.gameTime(), HOST.gameTime(), HOST.gameTime() + life));
    }

    /** Culling sphere {cx, cy, cz, radius}. */
    static float[] bound(Live l) {
        // Each sphere must cover what the volume shader can draw for that kind; too small a radius
        // would cull effects that are still on screen.
        Fx fx = l.e.fx;
        float r = fx.radius();
        double len = Math.sqrt(sq(l.bx - l.ax) + sq(l.by - l.ay) + sq(l.bz - l.az));
        double mx = (l.ax + l.bx) * 0.5, my = (l.ay + l.by) * 0.5, mz = (l.az + l.bz) * 0.5;
        float h = (float) l.height;
        return switch (fx.kind()) {
            case FORM_SWITCH -> new float[]{(float) l.ax, (float) (l.ay + r), (float) l.az, r * 2.5f + 4};
            case AURA, WITNESS, BLIGHT -> new float[]{(float) l.ax, (float) (l.ay + h * 0.5), (float) l.az, h + r * 2f + 2};
            case DOWNFALL_RISE, DOWNFALL_SLAM, CONQUEST_SLAM -> new float[]{(float) l.ax, (float) l.ay, (float) l.az, r * 1.25f + 14};
            case BLITZ_STOMP -> new float[]{(float) l.ax, (float) l.ay, (float) l.az, 9};
            case PLAGUE_WHIRL, FORM_STORM -> new float[]{(float) l.ax, (float) (l.ay + r * 0.5), (float) l.az, r * 1.7f + 4};
            case BLOOD -> new float[]{(float) l.ax, (float) l.ay, (float) l.az, h * 3f + 5};
            case AFTERSTORM -> new float[]{(float) l.ax, (float) (l.ay + 8), (float) l.az, r * 1.4f + 18};
            case BLITZ_PULL, UNTOUCHABLE -> new float[]{(float) l.ax, (float) (l.ay + 1), (float) l.az, r + 3};
            // Segment effects centre on the midpoint, with a radius of half the length plus 2.5
            // times the radius plus 4.
            default -> new float[]{(float) mx, (float) my, (float) mz, (float) (len * 0.5 + r * 2.5 + 4)};
        };
    }

    // ---- censor rectangles ----

    /** Projects the entity's bounding box to screen space and records it as a censor rectangle,
     * unless any corner is behind the camera or the box is off screen. */
    static void censor(RenderContext.Frame f, Live l) {
        // The box is half the width (at least 0.3) plus a 0.15 margin on each side, and spans from
        // 0.1 below the feet to 0.1 above the head; width 0.6 gives a half-extent of 0.45.
        double w = Math.max(0.3, l.width) * 0.5 + 0.15;
        double h = l.height + 0.2;
        // Start values outside [0, 1] act as sentinels that the first projected corner replaces.
        float minX = 2, minY = 2, maxX = -2, maxY = -2;
        int behind = 0;
        Matrix4fc m = f.viewProjection();
        // Bits 0, 1 and 2 of n pick the x, y and z side of each of the eight corners.
        for (int n = 0; n < 8; n++) {
            float px = (float) (l.ax + ((n & 1) == 0 ? -w : w) - f.cameraX());
            float py = (float) (l.ay - 0.1 + ((n & 2) == 0 ? 0 : h) - f.cameraY());
            float pz = (float) (l.az + ((n & 4) == 0 ? -w : w) - f.cameraZ());
            // Clip-space w from JOML's column-major elements; a value at or below 0.05 means the
            // corner is behind or too close to the camera.
            float cw = m.m03() * px + m.m13() * py + m.m23() * pz + m.m33();
            if (cw <= 0.05f) {
                behind++;
                continue;
            }
            float sx = (m.m00() * px + m.m10() * py + m.m20() * pz + m.m30()) / cw;
            float sy = (m.m01() * px + m.m11() * py + m.m21() * pz + m.m31()) / cw;
            // NDC is mapped from [-1, 1] to [0, 1] screen coordinates.
            minX = Math.min(minX, sx * 0.5f + 0.5f);
            maxX = Math.max(maxX, sx * 0.5f + 0.5f);
            minY = Math.min(minY, sy * 0.5f + 0.5f);
            maxY = Math.max(maxY, sy * 0.5f + 0.5f);
        }
        // Skips boxes with any corner behind the camera, boxes fully off screen, and empty boxes,
        // so censorCount only counts recorded rectangles.
        if (behind > 0 || maxX < 0 || maxY < 0 || minX > 1 || minY > 1 || maxX <= minX) return;
        int i = censorCount * 4;
        CR[i] = minX;
        CR[i + 1] = minY;
        CR[i + 2] = maxX;
        CR[i + 3] = maxY;
        CM[i] = l.age;
        // Progress through the effect's span in [0, 1]; life is never below 0.05, so this never
        // divides by zero.
        CM[i + 1] = clamp(l.age / l.life);
        CM[i + 2] = Math.floorMod(l.e.fx.seed() + l.e.fx.key() * 13, 4096);
        CM[i + 3] = l.fade;
        censorCount++;
    }

    // ---- helpers ----

    /** Packing priority; lower is packed first, higher is evicted first. */
    static int priority(int kind) {
        // Used both to order volume packing in prepare and to choose which effect receive evicts.
        return switch (kind) {
            case DOWNFALL_SLAM, OVERTURE_KICK, WORLD_CUT, CONQUEST_SLAM, BANG -> 0;
            case FORM_SWITCH, SERPENTINE, DOWNFALL_RISE, OVERTURE_GLARE, BLITZ_PULL, BLITZ_STOMP,
                    PLAGUE_WHIRL, FORM_STORM, BLOOD, WITNESS, CENSOR, CHAINS, CACOPHONY -> 1;
            case INSTINCT, CONQUEST_DASH, WEAPON, BLIGHT, AFTERSTORM -> 2;
            default -> 3;
        };
    }

    /** Screen-space position of a world point [u, v], clamped to [-0.5, 1.5]; points behind the
     * camera map to the center. */
    static float[] screen(RenderContext.Frame f, double x, double y, double z) {
        Matrix4fc m = f.viewProjection();
        float px = (float) (x - f.cameraX()), py = (float) (y - f.cameraY()), pz = (float) (z - f.cameraZ());
        float cw = m.m03() * px + m.m13() * py + m.m23() * pz + m.m33();
        // Points behind the camera map to the screen centre instead of producing a mirrored
        // position.
        if (cw <= 0.05f) return new float[]{0.5f, 0.5f};
        float sx = (m.m00() * px + m.m10() * py + m.m20() * pz + m.m30()) / cw;
        float sy = (m.m01() * px + m.m11() * py + m.m21() * pz + m.m31()) / cw;
        // The clamp keeps off-screen strikes within half a screen of the edges.
        return new float[]{Math.max(-0.5f, Math.min(1.5f, sx * 0.5f + 0.5f)),
                Math.max(-0.5f, Math.min(1.5f, sy * 0.5f + 0.5f))};
    }

    static double sq(double v) {
        return v * v;
    }

    static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /**
     * Smoothstep on the clamped input: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both
     * ends.
     */
    static float smooth(float x) {
        x = clamp(x);
        return x * x * (3 - 2 * x);
    }

    /**
     * All state is static; no instances are created.
     */
    private CaedrosRender() {
    }
}
