/*
 * Turns skill effect events into client visuals: receive stores each Fx as a timed Effect in
 * static maps, and every frame CosmicRender passes draw those effects, light them and blend them
 * over the scene. The FINAL-stage graph from build copies the output into capture, draws meshes
 * into the two-attachment objects target, blurs attachment 1 through four bloom levels, then
 * present composites everything with lights, holes, gardens, pulses and colour grading. Domain
 * kinds also register a BEFORE_ENTITIES pass that draws an enclosed sky and meadow inside a
 * sphere, either straight into the output or, when the host asks for late domains, into a private
 * target merged by terrain depth. All state is static and shared between passes, so the order
 * matters: active prunes expired state first, gather fills the uniform arrays before present reads
 * them, and the domain pass and the objects pass share one terrain-sampling budget per frame.
 * Nothing happens until host is set.
 */
package com.github.prinevo.moreskills.client.fx.ewigkeit;

import com.github.prinevo.cosmicentropy.api.render.Capabilities;
import com.github.prinevo.cosmicentropy.api.render.Compatibility;
import com.github.prinevo.cosmicentropy.api.render.CosmicRender;
import com.github.prinevo.cosmicentropy.api.render.PipelineState;
import com.github.prinevo.cosmicentropy.api.render.RenderContext;
import com.github.prinevo.cosmicentropy.api.render.RenderGraph;
import com.github.prinevo.cosmicentropy.api.render.RenderStage;
import com.github.prinevo.moreskills.handler.ewigkeit.EwigkeitRules;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * Holds only static state in unsynchronized collections, so receive, the query methods and the
 * render callbacks must all run on one thread; the private constructor stops instantiation.
 */
public final class EwigkeitVisuals {
    public static final String ROOT = "tensuramoreskills:ewigkeit/";
    /**
     * Prefix for every shader path handed to RenderGraph.Program.
     */
    public static final String ASSETS = "tensuramoreskills:shaders/ewigkeit/";

    /**
     * kind picks the behaviour; (x,y,z) is the start and (ex,ey,ez) the end, and some kinds put
     * numbers in these offsets (ez - z is a held power, ey - y a threshold). life is in ticks and
     * 0 means "end this effect"; age is how many ticks have already passed, so the start time is
     * moved back by that much.
     */
    public record Fx(int kind, int owner, int entity, double x, double y, double z,
                     double ex, double ey, double ez, float radius, int life, int age) {
        /**
         * Same as the canonical constructor with age 0, so the effect counts as starting on the
         * tick it is received.
         */
        public Fx(int kind, int owner, int entity, double x, double y, double z,
                  double ex, double ey, double ez, float radius, int life) {
            this(kind, owner, entity, x, y, z, ex, ey, ez, radius, life, 0);
        }
    }

    /**
     * Every game query goes through this one interface; when no host is set, receive drops events
     * and the public queries return neutral defaults.
     */
    public interface Host {
        /**
         * Tick counter; all ages are divided by 20 to get seconds, so one unit is one twentieth of
         * a second.
         */
        long gameTime();

        /**
         * Fills out and returns true when the entity exists. The code reads slots 0-2 as position,
         * 3 as a yaw that muzzle converts from radians, 4 as motion, 5 as a height, 6 as a pitch
         * in degrees and 7 in the bolt hit reach, so out needs at least 8 entries.
         */
        boolean entity(int id, float partial, double[] out);

        /**
         * Searches column (x,z) between the heights from and to; NaN means no surface, which the
         * grid samplers store as 1000 and effectFloor as 0.
         */
        double ground(double x, double z, double from, double to);

        /**
         * Used only to test whether a party skin texture exists before it is declared as a graph
         * resource.
         */
        boolean resource(String path);

        /**
         * Capability names queried here are "ewigkeit", "ewigkeit_cutscene" and
         * "ewigkeit_impact_frames"; turning off "ewigkeit" makes active wipe all effects.
         */
        boolean allowed(String capability);

        /**
         * Capped at 64 in draw, whatever the host returns.
         */
        int maxVisibleEffects();

        /**
         * Culling distance for effects and bolts, and the minimum range in which another player's
         * film can play.
         */
        double vfxDistance();

        int localPlayer();

        /**
         * One of the conditions for inDomainWorld; when false, every domain query reports the
         * camera as outside.
         */
        boolean stageAllowed();

        /**
         * When true, the domain renders into private targets and is merged using terrain depth,
         * and prepareDomainView picks the viewed realm ahead of rendering.
         */
        default boolean lateDomain() {
            return false;
        }
    }

    /**
     * sequence is the entity id for continuous kinds, so later events replace or end the same
     * entry; other kinds get a fresh counter value and always make a new entry. GROUNDS reuses
     * this record with sequence 0.
     */
    record Key(int owner, int kind, int sequence) {
    }

    /**
     * Times are absolute ticks. Being a record it has value equality, which is what lets it serve
     * as the FLOOR_HEIGHTS key.
     */
    record Effect(Fx fx, long started, long until) {
    }

    /**
     * Stored per owner id; fraction is what concealment returns while until lies in the future.
     */
    record Hidden(float fraction, long until, boolean perfect) {
    }

    /**
     * A 32 by 32 grid of ground heights around (x, z), stored relative to y and uploaded to the
     * GroundBlock uniform buffer. touched drives eviction after 120 idle ticks; checked makes
     * ground() rebuild the grid 80 ticks after creation; cursor counts how many entries of
     * SAMPLE_ORDER have been sampled so far.
     */
    static final class Ground {
        final double x, y, z;
        final float radius;
        final long checked;
        long touched;
        int cursor;
        /**
         * 1024 floats in native order, the same size as the 32*32*4-byte buffer resources it is
         * uploaded into.
         */
        final ByteBuffer values = ByteBuffer.allocateDirect(32 * 32 * 4).order(ByteOrder.nativeOrder());

        Ground(double x, double y, double z, float radius, long now) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.radius = radius;
            this.touched = now;
            this.checked = now;
            // Absolute puts fill every entry with 1000, the same value stored for a miss, so a
            // grid that is only partly sampled reads as having no ground there; the buffer
            // position stays at 0.
            for (int n = 0; n < 1024; n++) values.putFloat(n * 4, 1000F);
        }
    }

    /**
     * A homing projectile simulated on the client one step per tick; trail keeps the last 16
     * positions as xyz triples, newest first.
     */
    static final class Bolt {
        static final int TRAIL = 16;
        final int owner, target;
        final long born;
        final float seed;
        double x, y, z;
        double px, py, pz;
        double vx, vy, vz;
        int age;
        /**
         * -1 while flying; otherwise the tick it stopped. active removes it 10 ticks later, and
         * paintBolt fades it out over 8.
         */
        long deadAt = -1L;
        final double[] trail = new double[TRAIL * 3];
        int count;

        /**
         * The first velocity is end minus start, so one step covers the whole Fx vector. Seed
         * example: born 100, x 10, z 20 gives 3100 + 71 + 66 = 3237, and 3237 % 997 = 246; a
         * negative coordinate can make the seed negative because % keeps the sign.
         */
        Bolt(Fx fx, long born) {
            this.owner = fx.owner();
            this.target = fx.entity();
            this.born = born;
            this.seed = (float) ((born * 31L + fx.x() * 7.1 + fx.z() * 3.3) % 997.0);
            this.x = this.px = fx.x();
            this.y = this.py = fx.y();
            this.z = this.pz = fx.z();
            this.vx = fx.ex() - fx.x();
            this.vy = fx.ey() - fx.y();
            this.vz = fx.ez() - fx.z();
            push();
        }

        /**
         * Shifts the 15 older triples one slot back, dropping the oldest, writes the current
         * position into slot 0, and caps count at 16.
         */
        void push() {
            System.arraycopy(trail, 0, trail, 3, (TRAIL - 1) * 3);
            trail[0] = x;
            trail[1] = y;
            trail[2] = z;
            count = Math.min(TRAIL, count + 1);
        }
    }

    /**
     * Insertion-ordered, so the 192-entry cap in receive evicts the oldest key first. Putting an
     * existing key again keeps its old position, which means a long-lived continuous effect can be
     * the first one evicted.
     */
    static final Map<Key, Effect> EFFECTS = new LinkedHashMap<>();
    /**
     * Filled only by kind 12 events, keyed by owner id; expired entries are purged in draw.
     */
    static final Map<Integer, Hidden> HIDDEN = new HashMap<>();
    /**
     * Keys use sequence 0; fieldGround keeps its pending replacement under a negative kind so it
     * never replaces the live grid.
     */
    static final Map<Key, Ground> GROUNDS = new HashMap<>();
    /**
     * One cached floor offset per effect; entries go once their effect expires.
     */
    static final Map<Effect, Float> FLOOR_HEIGHTS = new HashMap<>();
    /**
     * Last yaw seen for an owner's kind 5 entity, used as the default yaw for that owner's effects
     * that do not follow an entity.
     */
    static final Map<Integer, Float> GOLEM_YAW = new HashMap<>();
    /**
     * Rebuilt by every draw; hides consults it so an entity is hidden only while its construct was
     * actually drawn.
     */
    static final Set<Integer> VISIBLE_CONSTRUCTS = new HashSet<>();
    /**
     * At most 48 entries; receive drops the oldest on overflow.
     */
    static final List<Bolt> BOLTS = new ArrayList<>();
    /**
     * 16 lights of four floats: camera-relative position and radius, colour and strength, and an
     * end point whose w is 1 for a segment light and 0 for a point light.
     */
    static final float[] LIGHT_POSITIONS = new float[16 * 4];
    static final float[] LIGHT_COLORS = new float[16 * 4];
    static final float[] LIGHT_ENDS = new float[16 * 4];
    /**
     * Four slots each for holes, golems and gardens, with camera-relative xyz in the first three
     * floats.
     */
    static final float[] HOLES = new float[4 * 4];
    static final float[] GOLEMS = new float[4 * 4];
    static final float[] GARDENS = new float[4 * 4];
    static final float[] GARDEN_POWER = new float[4];
    static final float[] HOLE_POWER = new float[4];
    /**
     * Six pulses: position and radius, colour and flash, plus one ring strength each.
     */
    static final float[] PULSES = new float[6 * 4];
    static final float[] PULSE_COLORS = new float[6 * 4];
    static final float[] PULSE_RING = new float[6];
    /**
     * Scratch array for the uTrail uniform, one vec4 per trail point.
     */
    static final float[] TRAIL = new float[Bolt.TRAIL * 4];
    // Ground samples ordered from the grid centre outwards.
    static final int[] SAMPLE_ORDER = IntStream.range(0, 1024).boxed()
            .sorted(Comparator.comparingDouble(n -> Math.pow(n % 32 - 15.5, 2) + Math.pow(n / 32 - 15.5, 2)))
            .mapToInt(Integer::intValue).toArray();
    /**
     * Each name gets READ access in the objects pass, so build must declare a resource for every
     * entry.
     */
    static final List<String> MESHES = List.of(
            "beam", "sphere", "ring", "flower", "daisy", "cosmos", "rose", "grass", "golem",
            "human", "sigil", "lightning", "debris", "petal", "hero", "priest", "dwarf",
            "shield", "ribbon", "folio", "ground_disc", "bloom");
    /**
     * Rebuilt in build from host.resource; decides whether a role uses skinModel with a texture or
     * the companion mesh.
     */
    static final Set<String> PARTY_SKINS = new HashSet<>();
    static final float[] DOMAIN_TREES = EwigkeitMeshes.trees();
    /**
     * registered makes install run once; rendered records whether the last draw drew anything and
     * gates hides.
     */
    static boolean registered, rendered, domainWorldActive;
    /**
     * Handle for the BEFORE_ENTITIES domain pass; it exists from the first domain-kind event until
     * active finds no domain effects left.
     */
    static CosmicRender.Registration domainRegistration;
    /**
     * terrainBudget limits host.ground calls per frame and is shared by the domain pass, the grids
     * and effectFloor.
     */
    static int sequence, lightCount, holeCount, golemCount, gardenCount, pulseCount, terrainBudget;
    /**
     * uploadSerial grows with every buffer upload. beforeCalls counts domainWorld runs and
     * usedBeforeCalls is the count draw last saw; terrainBudget() compares them.
     */
    static long uploadSerial, beforeCalls, usedBeforeCalls;
    /**
     * Tick on which a domain was last found around the camera; inDomainWorld needs it to equal the
     * current tick, so a view from an earlier tick counts as stale.
     */
    static long domainTick = Long.MIN_VALUE;
    /**
     * Start tick of the skipped film; film ignores any effect started on that tick.
     */
    static long filmSkipped = Long.MIN_VALUE;
    static Effect viewedDomain;
    /**
     * Grading outputs, recomputed by grading every frame and then read by present.
     */
    static float impact, letterbox, domainBlend, whiteout, saturation = 1F, vignette, dread;

    /**
     * Seconds a cinematic kind 0 (entity 1) takes before its impact, used by pulses and lightsFor
     * alike.
     */
    static final float CINEMATIC_FLIGHT = 1.25f;
    /**
     * 0 when no impact frame is active; otherwise 1 or 2, chosen alongside impact.
     */
    static int impactStyle;

    static float cinematicBlast(Fx f) {
        // Power is (radius - 0.13) / 0.07, floored at 0.4. Radius 0.2 gives power 1 and 4 + 11 =
        // 15; radius 0.48 gives power 5 and about 28.6; the cap of 140 is reached near radius
        // 10.83.
        return (float) Math.min(140, 4 + 11 * Math.sqrt(Math.max(0.4, (f.radius() - 0.13) / 0.07)));
    }

    // Linear up to power 6, logarithmic beyond.
    static float zoltraakScale(float pw) {
        // Examples: power 3 gives 3; power 12 gives 6 + 1.8 * log2(2) = 7.8; power 24 gives 6 +
        // 3.6 = 9.6. Below 6 the log term is 0 because of the max with 1.
        return Math.min(pw, 6f) + 1.8f * (float) (Math.log(Math.max(1f, pw / 6f)) / Math.log(2));
    }

    // A positive ez - z carries the held power directly; otherwise it grows with age.
    static float chargePower(Fx f, float age) {
        // Growth example: radius 2, ex - x = 3, age 4 s gives 1 + 4 / 2 * 3 = 7. Radius is floored
        // at 0.25 so a zero radius cannot divide by zero.
        float set = (float) (f.ez() - f.z());
        return set > 0 ? set : 1f + age / Math.max(0.25f, f.radius()) * (float) Math.max(0, f.ex() - f.x());
    }

    static float chargeCycles(Fx f, float age) {
        // Undoes the growth rate: with the numbers above, (7 - 1) / 3 = 2 cycles, which equals age
        // / radius. The 0.01 floor keeps a zero rate finite.
        return (chargePower(f, age) - 1f) / Math.max(0.01f, (float) (f.ex() - f.x()));
    }

    static final double[] SCRATCH = new double[8];
    static Host host;

    private EwigkeitVisuals() {
    }

    public static void host(Host value) {
        // Until this is set, receive returns at once and the public queries fall back to defaults.
        host = value;
    }

    public static void reset() {
        // Also closes the domain registration. registered stays true, so the FINAL-stage feature
        // is not registered again.
        stopDomain();
        EFFECTS.clear();
        HIDDEN.clear();
        GROUNDS.clear();
        FLOOR_HEIGHTS.clear();
        GOLEM_YAW.clear();
        VISIBLE_CONSTRUCTS.clear();
        BOLTS.clear();
        beforeCalls = usedBeforeCalls = 0;
        rendered = domainWorldActive = false;
        viewedDomain = null;
        filmSkipped = Long.MIN_VALUE;
    }

    public static int family(int kind) {
        // Collapses variant kinds onto a shared base, which becomes the uKind uniform and picks
        // the lightsFor case and the paint branch. Unlisted kinds map to themselves; for example
        // 47 gives 23, 56 gives 2 and 10 gives 10.
        return switch (kind) {
            case 0, 13, 14 -> 0;
            case 4, 15, 49 -> 4;
            case 16 -> 8;
            case 17 -> 5;
            case 18 -> 6;
            case 19 -> 7;
            case 21, 52, 57 -> 21;
            case 22 -> 10;
            case 23, 32, 33, 47, 53, 54, 55 -> 23;
            case 25, 26, 43 -> 25;
            case 27, 34, 44 -> 27;
            case 28, 29, 30 -> 28;
            case 35, 36, 37, 40 -> 35;
            case 38, 48 -> 38;
            case 39, 45 -> 9;
            case 41 -> 41;
            case 50, 51 -> 50;
            case 56 -> 2;
            case 60, 61 -> 60;
            default -> kind;
        };
    }

    static boolean continuous(int kind) {
        // For these kinds the Key carries the entity id, so repeated events update one entry and a
        // life-0 event can find it and end it.
        return kind == 1 || kind == 2 || kind == 3 || kind == 5 || kind == 6 || kind == 10
                || kind == 28 || kind == 29 || kind == 30 || kind == 41 || kind == 42
                || kind == 51 || kind == 57 || kind == 58 || kind == 59
                || kind == 62 || kind == 64 || kind == 65;
    }

    /**
     * Steps run in order: concealment events, feature registration, domain registration,
     * clear-outs by kind, bolt handling, then storing or ending the Effect.
     */
    public static void receive(Fx fx) {
        if (host == null) return;
        long now = host.gameTime();
        // Kind 12 only updates concealment state.
        if (fx.kind() == 12) {
            if (fx.life() == 0) HIDDEN.remove(fx.owner());
            else HIDDEN.put(fx.owner(), new Hidden(fx.radius(), now + fx.life(), fx.entity() == 1));
            return;
        }
        // The feature pass is registered on the first event other than concealment, even if that
        // event only ends something.
        install();
        // The callback reads host.lateDomain() each time the graph is built, so the choice between
        // the direct and the late path follows the host. In late mode it also declares the capture
        // target, because the domain pass blits into it.
        if (domainKind(fx.kind()) && fx.life() > 0 && domainRegistration == null) {
            domainRegistration = CosmicRender.register("tensuramoreskills:ewigkeit/domain_world",
                    RenderStage.BEFORE_ENTITIES, Compatibility.Policy.COOPERATIVE,
                    (g, capabilities) -> {
                        if (host.lateDomain()) g.resource("tensuramoreskills:ewigkeit/capture", RenderGraph.Target.hdr(1, false));
                        buildDomain(g, capabilities, host.lateDomain());
                    });
        }
        // Runs before the new effect is stored, so a live kind 55 clears all of its owner's older
        // effects and survives itself.
        if (fx.kind() == 55) EFFECTS.entrySet().removeIf(e -> e.getKey().owner == fx.owner());
        // Kinds 17 and 18 end the owner's kind 5 and kind 6 effects.
        if (fx.kind() == 17) EFFECTS.entrySet().removeIf(e -> e.getKey().owner == fx.owner() && e.getKey().kind == 5);
        if (fx.kind() == 18) EFFECTS.entrySet().removeIf(e -> e.getKey().owner == fx.owner() && e.getKey().kind == 6);
        // The bolt is added whatever life says; the list is capped at 48 by dropping the oldest.
        if (fx.kind() == 60) {
            BOLTS.add(new Bolt(fx, now));
            if (BOLTS.size() > 48) BOLTS.remove(0);
        }
        // Kind 61 also goes on to be stored as an effect, which gives it a pulse and a shake.
        if (fx.kind() == 61) endBoltNear(fx, now);
        // For other kinds ++sequence makes the key unique, so a life-0 event finds nothing and
        // those effects end only when their time runs out.
        Key key = new Key(fx.owner(), fx.kind(), continuous(fx.kind()) ? fx.entity() : ++sequence);
        if (fx.life() == 0) {
            Effect ended = EFFECTS.remove(key);
            // An ended kind-2 effect hands over to a short closing effect (kind 56).
            if (ended != null && fx.kind() == 2) {
                // The closing effect copies the geometry of the stored effect, not of the end
                // event, and lasts 25 ticks.
                Fx source = ended.fx;
                Fx close = new Fx(56, source.owner(), 0, source.x(), source.y(), source.z(),
                        source.ex(), source.ey(), source.ez(), source.radius(), 25);
                EFFECTS.put(new Key(source.owner(), 56, ++sequence), new Effect(close, now, now + 25));
            }
            return;
        }
        // Kind 60 lives only as a Bolt, not as an Effect.
        if (fx.kind() == 60) return;
        Effect previous = EFFECTS.get(key);
        // A construct bound to an entity replaces its unbound placeholder and keeps its start time.
        if ((fx.kind() == 5 || fx.kind() == 6) && fx.entity() != 0) {
            Effect initial = EFFECTS.remove(new Key(fx.owner(), fx.kind(), 0));
            if (previous == null) previous = initial;
        }
        // Updates keep the first start tick, except kind 59, which restarts at now - age on every
        // event; until is always moved to now + life.
        EFFECTS.put(key, new Effect(fx,
                previous != null && fx.kind() != 59 ? previous.started : now - fx.age(), now + fx.life()));
        while (EFFECTS.size() > 192) EFFECTS.remove(EFFECTS.keySet().iterator().next());
    }

    static void install() {
        if (registered) return;
        registered = true;
        // build is the graph builder, and its passes run in the FINAL stage.
        CosmicRender.register("tensuramoreskills:ewigkeit/feature", RenderStage.FINAL,
                Compatibility.Policy.SAFE, EwigkeitVisuals::build);
    }

    public static boolean inDomainWorld() {
        // Every condition must hold, and the one on domainTick means the view was refreshed on
        // this very tick.
        return host != null
                && (domainRegistration != null || host.lateDomain())
                && host.stageAllowed()
                && domainWorldActive
                && domainTick == host.gameTime()
                && viewedDomain != null
                && viewedDomain.until > domainTick;
    }

    /**
     * Whether a point lies inside the domain currently viewed from within; always true when the camera is
     * not inside a domain.
     */
    public static boolean domainVisible(double x, double y, double z) {
        // Outside a domain the method reports everything as visible, so callers need no separate
        // check.
        if (!inDomainWorld()) return true;
        Fx f = viewedDomain.fx;
        double dx = x - f.x(), dy = y + 0.5 - f.y(), dz = z - f.z();
        // The test point sits 0.5 above y, and 1.04 on the squared radius widens the sphere by
        // about 2%; radius 10 accepts points up to about 10.2 away.
        return dx * dx + dy * dy + dz * dz <= f.radius() * f.radius() * 1.04;
    }

    public static boolean hides(int entityId) {
        // rendered is true only after a draw with a host, so host is set whenever the lookup goes
        // on.
        if (!rendered || !VISIBLE_CONSTRUCTS.contains(entityId)) return false;
        long now = host.gameTime();
        // Needs a live kind 5 or 6 effect bound to the entity as well as having drawn it this
        // frame.
        return EFFECTS.values().stream().anyMatch(e -> (e.fx.kind() == 5 || e.fx.kind() == 6)
                && e.fx.entity() == entityId && e.until > now);
    }

    public static int mirrorOwner(int entityId) {
        if (host == null) return -1;
        long now = host.gameTime();
        // Returns the owner of the first matching kind 6 in insertion order, or -1 when there is
        // none.
        return EFFECTS.values().stream()
                .filter(e -> e.fx.kind() == 6 && e.fx.entity() == entityId && e.until > now)
                .mapToInt(e -> e.fx.owner()).findFirst().orElse(-1);
    }

    public static float concealment(int entityId) {
        if (host == null) return 1F;
        Hidden h = HIDDEN.get(entityId);
        // 1 when there is no entry or it has run out; expired entries linger until draw purges
        // them, but the time check here ignores them.
        return h == null || h.until <= host.gameTime() ? 1F : h.fraction;
    }

    public static boolean perfectlyHidden(int entityId) {
        if (host == null) return false;
        Hidden h = HIDDEN.get(entityId);
        return h != null && h.perfect && h.until > host.gameTime();
    }

    /**
     * The cutscene effect (kind 58 or 67) to play. Effects owned by the local player win over others;
     * otherwise the latest one in range is chosen.
     */
    public static Effect film() {
        // Returns null without a host or when cutscenes are not allowed.
        if (host == null || !host.allowed("ewigkeit_cutscene")) return null;
        long now = host.gameTime();
        int me = host.localPlayer();
        Effect b = null;
        double[] observer = new double[8];
        // If the local player cannot be found the observer stays at the origin; own films still
        // play because the range test applies only to others.
        boolean located = host.entity(me, 0F, observer);
        for (Effect e : EFFECTS.values()) {
            // Skipping by start tick also skips any other film that began on the same tick.
            if ((e.fx.kind() != 58 && e.fx.kind() != 67) || e.until <= now || e.started == filmSkipped) continue;
            boolean own = e.fx.owner() == me;
            double dx = observer[0] - e.fx.x(), dy = observer[1] - e.fx.y(), dz = observer[2] - e.fx.z();
            // The range is never below vfxDistance, and large effects extend it to radius + 16.
            double range = Math.max(host.vfxDistance(), e.fx.radius() + 16);
            double ex = observer[0] - e.fx.ex(), ey = observer[1] - e.fx.ey(), ez = observer[2] - e.fx.ez();
            // Others' films only play when either end is within range.
            if (!own && (!located || Math.min(dx * dx + dy * dy + dz * dz,
                    ex * ex + ey * ey + ez * ez) > range * range)) continue;
            // Own films beat others; within the same group the later start wins, and ties keep the
            // one found first.
            if (b == null || (own && b.fx.owner() != me) || (own == (b.fx.owner() == me) && e.started > b.started)) b = e;
        }
        return b;
    }

    public static void skipFilm() {
        // Only the film chosen right now is skipped; a film starting on a later tick plays
        // normally.
        Effect e = film();
        if (e != null) filmSkipped = e.started;
    }

    public static double filmTime(Effect e, float partial) {
        // Seconds since start including the partial tick; the caller must have checked host first.
        return (host.gameTime() - e.started + partial) / 20d;
    }

    /**
     * Returns a three-axis offset scaled by the strongest shake from bursts, kind 62 fields and
     * the active film; all zeros when effects are not allowed.
     */
    public static float[] shake(double cx, double cy, double cz, float partial) {
        float[] out = new float[3];
        if (host == null || !host.allowed("ewigkeit")) return out;
        double time = host.gameTime() + partial;
        double strength = 0;
        for (Effect effect : EFFECTS.values()) {
            int kind = effect.fx.kind();
            double age = (time - effect.started) / 20d;
            // Kind 0 grows with radius: radius 0.3 gives 0.1 + 0.1 * 3 = 0.4. Kinds not in the
            // table get 0 and are skipped.
            double power = kind == 7 ? 0.72 : kind == 20 ? 0.85 : kind == 16 ? 0.52
                    : kind == 17 ? 0.45 : kind == 10 ? 0.35 : kind == 57 ? 0.3 : kind == 4 ? 0.34 : kind == 15 ? 0.26
                    : kind == 19 ? 0.2 : kind == 1 ? 0.5 : kind == 5 ? 0.38 : kind == 0 ? 0.1
                    + Math.max(0, effect.fx.radius() - 0.2) * 3 : kind == 61 ? 0.08 : 0;
            // These delays make the shake start at the impact moment, matching the delays used in
            // pulses and in the hole and light timing.
            age -= kind == 1 ? 0.13 : kind == 5 ? 1.45 : kind == 4 ? 0.08 : kind == 17 ? 0.22 : 0;
            // Only the first 1.2 s after the delay shakes.
            if (power == 0 || age < 0 || age > 1.2) continue;
            double dx = cx - effect.fx.x(), dy = cy - effect.fx.y(), dz = cz - effect.fx.z();
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Example: power 0.5, age 0.2 s, 10 blocks away gives 0.5 * e^-0.9 * 0.75, about 0.15;
            // past 40 blocks the result is 0.
            strength = Math.max(strength, power * Math.exp(-age * 4.5)
                    * Math.max(0, 1 - distance / 40));
        }
        // Kind 62 shakes once a second across its whole field.
        for (Effect effect : EFFECTS.values()) {
            // These fields use horizontal distance and a falloff radius of max(8, 1.4 * radius).
            if (effect.fx.kind() != 62 || effect.until <= host.gameTime()) continue;
            double dx = cx - effect.fx.x(), dz = cz - effect.fx.z();
            double distance = Math.sqrt(dx * dx + dz * dz);
            // Position in a 20-tick cycle, in 0..1, so each second starts with a fresh decay.
            double beat = (time - effect.started) % 20 / 20d;
            strength = Math.max(strength, 0.28 * Math.exp(-beat * 5)
                    * Math.max(0, 1 - distance / Math.max(8, effect.fx.radius() * 1.4)));
        }
        Effect f = film();
        // The film's shake takes part in the max like any effect, through its kind and playback
        // time.
        if (f != null) strength = Math.max(strength, EwigkeitFilm.shake(f.fx.kind(), filmTime(f, partial)));
        // Three sines with different rates keep the axes out of step; the second and third axes
        // are damped to 0.55 and 0.35. time is in ticks, not seconds.
        out[0] = (float) (Math.sin(time * 1.71) * strength);
        out[1] = (float) (Math.sin(time * 2.13 + 0.7) * strength * 0.55);
        out[2] = (float) (Math.sin(time * 1.39) * strength * 0.35);
        return out;
    }

    static void stopDomain() {
        // Closing the registration and clearing the view together keeps inDomainWorld false
        // afterwards.
        if (domainRegistration != null) domainRegistration.close();
        domainRegistration = null;
        domainWorldActive = false;
        viewedDomain = null;
    }

    /**
     * Called at the start of almost every pass. It prunes expired effects and bolts, closes the
     * domain pass when no domain effect is left, and when "ewigkeit" is not allowed wipes all
     * state instead.
     */
    static boolean active() {
        if (host == null || !host.allowed("ewigkeit")) {
            EFFECTS.clear();
            VISIBLE_CONSTRUCTS.clear();
            BOLTS.clear();
            stopDomain();
            return false;
        }
        long now = host.gameTime();
        EFFECTS.values().removeIf(e -> e.until <= now);
        // Bolts go 10 ticks after stopping or 90 after birth, whichever comes first.
        BOLTS.removeIf(b -> (b.deadAt >= 0 && now - b.deadAt > 10) || now - b.born > 90);
        if (domainRegistration != null && EFFECTS.values().stream().noneMatch(e -> domainKind(e.fx.kind()))) {
            stopDomain();
        }
        // False means nothing to draw, so callers return before touching their targets.
        return !EFFECTS.isEmpty() || !BOLTS.isEmpty();
    }

    /** Advances each bolt one step per elapsed tick, steered by EwigkeitRules.steer. */
    static void stepBolts(long now) {
        // Dead bolts are frozen; live ones catch up one step per elapsed tick, so the path does
        // not depend on the frame rate. Example: born 100 at now 103 with age 0 runs three steps.
        double[] vel = new double[3], aim = new double[3];
        for (Bolt b : BOLTS) {
            if (b.deadAt >= 0) continue;
            while (b.age < now - b.born && b.deadAt < 0) {
                b.age++;
                // Aims at the target's middle height, position y + slot 5 * 0.5, read with partial
                // 1.
                boolean aiming = b.target != 0 && host.entity(b.target, 1f, SCRATCH);
                if (aiming) {
                    aim[0] = SCRATCH[0];
                    aim[1] = SCRATCH[1] + SCRATCH[5] * 0.5;
                    aim[2] = SCRATCH[2];
                }
                vel[0] = b.vx;
                vel[1] = b.vy;
                vel[2] = b.vz;
                // steer changes vel in place; a null aim means no target to home in on.
                EwigkeitRules.steer(vel, b.x, b.y, b.z, aiming ? aim : null, b.age);
                b.vx = vel[0];
                b.vy = vel[1];
                b.vz = vel[2];
                // The previous position lets paintBolt interpolate the head between ticks.
                b.px = b.x;
                b.py = b.y;
                b.pz = b.z;
                b.x += b.vx;
                b.y += b.vy;
                b.z += b.vz;
                b.push();
                if (aiming) {
                    double dx = aim[0] - b.x, dy = aim[1] - b.y, dz = aim[2] - b.z;
                    // The hit radius is 0.55 plus half of slot 7; deadAt is set to the tick of
                    // this step, not to now, so the fade timing is the same however many steps
                    // were caught up.
                    double reach = 0.55 + SCRATCH[7] * 0.5;
                    if (dx * dx + dy * dy + dz * dz < reach * reach) b.deadAt = b.born + b.age;
                }
                // Stops after 70 steps even without a hit.
                if (b.age >= 70) b.deadAt = b.born + b.age;
            }
        }
    }

    /** Ends the owner's live bolt closest to the event position (within 6 blocks). */
    static void endBoltNear(Fx fx, long now) {
        // 36 is 6 squared; the chosen bolt jumps to the event position and pushes it, so its trail
        // ends exactly there.
        Bolt best = null;
        double bestDistance = 36;
        for (Bolt b : BOLTS) {
            if (b.owner != fx.owner() || b.deadAt >= 0) continue;
            double dx = b.x - fx.x(), dy = b.y - fx.y(), dz = b.z - fx.z();
            double d = dx * dx + dy * dy + dz * dz;
            if (d < bestDistance) {
                bestDistance = d;
                best = b;
            }
        }
        if (best != null) {
            best.x = fx.x();
            best.y = fx.y();
            best.z = fx.z();
            best.push();
            best.deadAt = now;
        }
    }

    static void buildDomain(RenderGraph.Builder g, Capabilities capabilities) {
        buildDomain(g, capabilities, false);
    }

    /**
     * Declares the domain resources and programs. In direct mode one pass draws the domain into
     * the output. In late mode three passes capture, draw into late_domain, merge into late_scene
     * and copy that back to the output.
     */
    static void buildDomain(RenderGraph.Builder g, Capabilities capabilities, boolean late) {
        // Starts as zero bytes; domainWorld uploads the sampled grid before each use.
        g.resource("tensuramoreskills:ewigkeit/domain_ground", new RenderGraph.Buffer(32 * 32 * 4, new byte[32 * 32 * 4]));
        g.resource("tensuramoreskills:ewigkeit/flower_carpet", new RenderGraph.Texture(
                "tensuramoreskills:textures/ewigkeit/flower_carpet.png", true, true,
                RenderGraph.Filter.LINEAR, RenderGraph.Wrap.REPEAT));
        g.resource("tensuramoreskills:ewigkeit/flower_heads", new RenderGraph.Texture(
                "tensuramoreskills:textures/ewigkeit/flower_heads.png", false, true,
                RenderGraph.Filter.LINEAR, RenderGraph.Wrap.CLAMP));
        g.resource("tensuramoreskills:ewigkeit/meadow", EwigkeitMeshes.meadow());
        g.resource("tensuramoreskills:ewigkeit/landscape", EwigkeitMeshes.landscape());
        g.resource("tensuramoreskills:ewigkeit/hanami_tree", EwigkeitMeshes.hanamiTree());
        g.resource("tensuramoreskills:ewigkeit/domain_shell", EwigkeitMeshes.sphere(96, 48));
        g.resource("tensuramoreskills:ewigkeit/domain_shards", EwigkeitMeshes.shards());
        g.resource("tensuramoreskills:ewigkeit/domain_disc", EwigkeitMeshes.disc());
        g.program("tensuramoreskills:ewigkeit/sky", RenderGraph.Program.raster(
                ASSETS + "fullscreen.vert", ASSETS + "sky.frag"));
        g.program("tensuramoreskills:ewigkeit/land", new RenderGraph.Program(
                Map.of(RenderGraph.Stage.VERTEX, ASSETS + "domain.vert",
                        RenderGraph.Stage.FRAGMENT, ASSETS + "domain.frag"),
                Map.of(), Map.of("Position", 0, "Normal", 1, "UV", 2), Map.of("fragColor", 0)));
        // Insertion-ordered so the access list keeps its declaration order.
        LinkedHashMap<String, RenderGraph.Access> access = new LinkedHashMap<>();
        access.put("cosmicentropy:scene", RenderGraph.Access.READ);
        // Late mode blits from the output as well as writing it, so it needs READ_WRITE.
        access.put("cosmicentropy:output", late ? RenderGraph.Access.READ_WRITE : RenderGraph.Access.WRITE);
        access.put("tensuramoreskills:ewigkeit/domain_ground", RenderGraph.Access.READ_WRITE);
        access.put("tensuramoreskills:ewigkeit/flower_carpet", RenderGraph.Access.READ);
        access.put("tensuramoreskills:ewigkeit/flower_heads", RenderGraph.Access.READ);
        for (String n : List.of("landscape", "hanami_tree", "domain_shell", "meadow", "domain_shards", "domain_disc"))
            access.put("tensuramoreskills:ewigkeit/" + n, RenderGraph.Access.READ);
        if (!late) {
            g.pass("tensuramoreskills:ewigkeit/domain_environment", access, EwigkeitVisuals::domainWorld);
            return;
        }

        // Late domains render into a private target and are merged with the scene using the terrain depth.
        String terrain = "tensuramoreskills:scene/terrain_depth";
        // External terrain depth may be missing; both late passes check resourceAvailable before
        // using it.
        g.resource(terrain, new RenderGraph.ExternalTexture(RenderGraph.Format.R32F, true));
        g.resource("tensuramoreskills:ewigkeit/late_domain", RenderGraph.Target.hdr(1, true));
        g.resource("tensuramoreskills:ewigkeit/late_scene", RenderGraph.Target.hdr(1, true));
        g.program("tensuramoreskills:ewigkeit/domain_merge", RenderGraph.Program.raster(
                ASSETS + "fullscreen.vert", ASSETS + "domain_merge.frag"));

        access.put("tensuramoreskills:ewigkeit/capture", RenderGraph.Access.WRITE);
        access.put("tensuramoreskills:ewigkeit/late_domain", RenderGraph.Access.WRITE);
        access.put(terrain, RenderGraph.Access.READ);
        // Copies the current output into capture for the merge and into late_domain as the
        // background, then draws the domain there.
        g.pass("tensuramoreskills:ewigkeit/domain_environment", access, c -> {
            c.blit("cosmicentropy:output", "tensuramoreskills:ewigkeit/capture", true, false);
            c.blit("cosmicentropy:output", "tensuramoreskills:ewigkeit/late_domain", true, true);
            if (c.resourceAvailable(terrain)) domainWorld(c, "tensuramoreskills:ewigkeit/late_domain");
            else {
                // Without terrain depth nothing is drawn, and clearing the view keeps
                // inDomainWorld false for this frame.
                domainWorldActive = false;
                viewedDomain = null;
            }
        });
        g.pass("tensuramoreskills:ewigkeit/domain_merge_pass", Map.of(
                "cosmicentropy:output", RenderGraph.Access.READ_WRITE,
                "cosmicentropy:scene", RenderGraph.Access.READ,
                "tensuramoreskills:ewigkeit/capture", RenderGraph.Access.READ,
                "tensuramoreskills:ewigkeit/late_domain", RenderGraph.Access.READ,
                "tensuramoreskills:ewigkeit/late_scene", RenderGraph.Access.WRITE,
                terrain, RenderGraph.Access.READ), c -> {
            // Keep the unchanged scene when nothing is active or the terrain depth is unavailable.
            c.blit("cosmicentropy:output", "tensuramoreskills:ewigkeit/late_scene", true, true);
            // late_scene already holds an unchanged copy, so returning here still lets the present
            // pass write back a valid image.
            if (!active() || !c.resourceAvailable(terrain)) return;
            c.target("tensuramoreskills:ewigkeit/late_scene");
            // Fullscreen state with depth compare ALWAYS, so every pixel is written.
            c.state(PipelineState.FULLSCREEN.withDepth(new PipelineState.Depth(
                    true, true, PipelineState.Compare.ALWAYS, false, false, 0, 0)));
            c.program("tensuramoreskills:ewigkeit/domain_merge");
            c.texture("tensuramoreskills:ewigkeit/capture", 0, 0, "uScene");
            c.texture("cosmicentropy:scene", -1, 1, "uSceneDepth");
            c.texture("tensuramoreskills:ewigkeit/late_domain", 0, 2, "uRealm");
            c.texture("tensuramoreskills:ewigkeit/late_domain", -1, 3, "uRealmDepth");
            c.texture(terrain, -1, 4, "uTerrainDepth");
            c.sampling(4, RenderGraph.Sampling.NEAREST_CLAMP);
            c.uniform("uInvViewProjection", c.frame().inverseViewProjection());
            // A zero radius tells the shader there is no domain sphere this frame.
            if (domainWorldActive && viewedDomain != null) {
                Fx f = viewedDomain.fx;
                RenderContext.Frame frame = c.frame();
                c.uniform("uDomainSphere", (float) (f.x() - frame.cameraX()),
                        (float) (f.y() - frame.cameraY()), (float) (f.z() - frame.cameraZ()), f.radius());
            } else c.uniform("uDomainSphere", 0F, 0F, 0F, 0F);
            c.fullscreen();
        });
        // Copies the merged image back, which is why the output is declared WRITE here.
        g.pass("tensuramoreskills:ewigkeit/domain_present", Map.of(
                "tensuramoreskills:ewigkeit/late_scene", RenderGraph.Access.READ,
                "cosmicentropy:output", RenderGraph.Access.WRITE), c ->
                c.blit("tensuramoreskills:ewigkeit/late_scene", "cosmicentropy:output", true, true));
    }

    static boolean domainKind(int kind) {
        // Kinds that need the domain pass; with none of them alive, active closes that pass.
        return kind == 10 || kind == 22 || kind == 66;
    }

    static boolean realm(Effect e) {
        // && binds tighter than ||: kind 22, or kind 10 whose entity is 0.
        return e.fx.kind() == 22 || e.fx.kind() == 10 && e.fx.entity() == 0;
    }

    static float openingBlend(Effect e, float age) {
        if (e.fx.kind() == 22) return 1F;
        // Kind 22 is already open; otherwise it ramps from 2.75 s to 2.87 s, so age 2.81 gives
        // 0.5.
        return smooth((age - 2.8f + 0.05f) / 0.12f);
    }

    static float treeGrowth(Effect e, float age) {
        // Grows from 3.8 s to 5.4 s; kind 22 shows full trees.
        return e.fx.kind() == 22 ? 1F : smooth((age - 3.55f - 0.25f) / 1.6f);
    }

    static float barrierRise(Effect e, float age) {
        // Rises from 1.4 s to 2.75 s; kinds 22 and 66 start fully risen.
        return e.fx.kind() != 22 && e.fx.kind() != 66 ? smooth((age - 1.4f) / 1.35f) : 1F;
    }

    static float veil(Effect e, float age) {
        // Only kind 10 with entity 0: fully veiled until 3.55 s, gone by 4.05 s.
        return e.fx.kind() == 10 && e.fx.entity() == 0 ? 1F - smooth((age - 3.55f) / 0.5f) : 0F;
    }

    static float crest(Effect e, float age) {
        // Kind 10 with entity 0 rises from 5.3 s to 6.2 s, then falls to 30% between 7.9 s and 9.5
        // s; kind 22 starts at 0.3 and fades out over the first second.
        return e.fx.kind() == 10 && e.fx.entity() == 0
                ? smooth((age - 5.3f) / 0.9f) * (1f - 0.7f * smooth((age - 5.3f - 2.6f) / 1.6f))
                : e.fx.kind() == 22 ? 0.3f * (1f - smooth(age)) : 0f;
    }

    static float whiteout(Effect e, float age, boolean inside) {
        // Only for a camera inside: kind 22 fades to white over 1.05 s, and kind 66 fades back
        // from white between 0.1 s and 1.0 s.
        if (!inside) return 0F;
        if (e.fx.kind() == 22) return smooth(age / 1.05F);
        if (e.fx.kind() == 66) return 1F - smooth((age - 0.1F) / 0.9F);
        return 0F;
    }

    static final int GRASS_TUFTS = 15_000 - 600;
    /**
     * Must match the 16 vec4 slots of the light arrays.
     */
    static final int LIGHTS = 16;
    /**
     * Written by domainWorld, read by present as uSunRays.
     */
    static float domainRays;
    /**
     * Cached placements and the radius they were built for; -1 forces the first build.
     */
    static float[] trees = new float[0];
    static float treesRadius = -1;

    static float[] treesFor(float radius) {
        // Exact float comparison, so any change of radius builds the placements again.
        if (radius != treesRadius) {
            trees = EwigkeitMeshes.hanamiPlacements(20, radius);
            treesRadius = radius;
        }
        return trees;
    }

    public static boolean needsDomainDepth() {
        // True only in late mode while a domain-kind effect is still live.
        return host != null && host.lateDomain() && host.allowed("ewigkeit")
                && EFFECTS.values().stream().anyMatch(effect ->
                domainKind(effect.fx.kind()) && effect.until > host.gameTime());
    }

    /** Picks the nearest realm containing the given position as the viewed domain for late rendering. */
    public static void prepareDomainView(double x, double y, double z, float partial) {
        // Clears the previous view first, so a frame without a qualifying realm reports no domain.
        if (host == null || !host.lateDomain()) return;
        domainWorldActive = false;
        viewedDomain = null;
        if (!host.allowed("ewigkeit")) return;
        long now = host.gameTime();
        double nearest = Double.MAX_VALUE;
        for (Effect effect : EFFECTS.values()) {
            Fx f = effect.fx;
            if (!realm(effect) || effect.until <= now) continue;
            double dx = f.x() - x, dy = f.y() - y, dz = f.z() - z;
            double distance = dx * dx + dy * dy + dz * dz;
            // Must be more than 0.06 inside the radius and nearer than any earlier candidate.
            if (distance >= (f.radius() - 0.06) * (f.radius() - 0.06) || distance >= nearest) continue;
            // A realm that has not started to open yet does not count as viewed.
            if (openingBlend(effect, (now - effect.started + partial) / 20F) <= 0.01F) continue;
            nearest = distance;
            viewedDomain = effect;
        }
        if (viewedDomain != null) {
            // Setting domainTick to this tick is what lets inDomainWorld pass for the rest of it.
            domainTick = now;
            domainWorldActive = true;
        }
    }

    static void domainWorld(RenderContext c) {
        // Direct mode draws straight into the shared output.
        domainWorld(c, "cosmicentropy:output");
    }

    static void domainWorld(RenderContext c, String output) {
        // The count tells terrainBudget() that this pass ran; the budget refilled here covers the
        // domain ground and is then left to the objects pass of the same frame.
        beforeCalls++;
        terrainBudget = 512;
        domainWorldActive = false;
        viewedDomain = null;
        domainBlend = 0;
        domainRays = 0;
        if (!active()) return;
        long now = host.gameTime();
        RenderContext.Frame frame = c.frame();
        // The four nearest live domain effects, sorted by squared distance to the camera.
        List<Effect> domains = EFFECTS.values().stream()
                .filter(e -> domainKind(e.fx.kind()) && e.until > now)
                .sorted(Comparator.comparingDouble(e -> distance(e.fx, frame)))
                .limit(4).toList();
        // The view goes to the nearest realm whose wall lies more than 0.06 away from the camera.
        for (Effect e : domains) {
            if (realm(e) && Math.sqrt(distance(e.fx, frame)) < e.fx.radius() - 0.06 && viewedDomain == null)
                viewedDomain = e;
        }
        for (Effect e : domains) {
            Fx f = e.fx;
            float age = (now - e.started + frame.partialTick()) / 20f;
            boolean inside = e == viewedDomain;
            // Only the viewed domain gets an opening blend; all others are just drawn as a shell.
            float blend = inside ? openingBlend(e, age) : 0f;
            if (inside) domainBlend = blend;
            // Draws the sky as a fullscreen pass, then the land, trees, flowers and effects inside
            // the realm.
            if (inside && blend > 0.01) {
                c.target(output);
                c.state(PipelineState.FULLSCREEN.withDepth(new PipelineState.Depth(
                        true, true, PipelineState.Compare.ALWAYS, false, false, 0, 0)));
                c.program("tensuramoreskills:ewigkeit/sky");
                c.texture("cosmicentropy:scene", 0, 0, "uBackground");
                c.texture("cosmicentropy:scene", -1, 1, "uSceneDepth");
                c.uniform("uInvViewProjection", frame.inverseViewProjection());
                c.uniform("uTime", frame.seconds());
                c.uniform("uBlend", blend);
                c.uniform("uVeil", veil(e, age));
                c.uniform("uCameraLocal", (float) (frame.cameraX() - f.x()),
                        (float) (frame.cameraY() - f.y()), (float) (frame.cameraZ() - f.z()));
                c.fullscreen();
                c.program("tensuramoreskills:ewigkeit/land");
                domainUniforms(c, frame, e, age, blend, inside);
                c.texture("tensuramoreskills:ewigkeit/flower_carpet", 0, 0, "uFlowerCarpet");
                // Always Key(owner, 10, 0), the same key draw uses for a kind 10 effect, so both
                // passes share one grid and one sampling cursor.
                Ground ground = ground(new Key(f.owner(), 10, 0), f.x(), f.y(), f.z(), f.radius(), now);
                // duplicate() returns a big-endian view whatever the source order, so the order is
                // set again; the view also leaves the Ground's own position untouched. The serial
                // grows with every upload.
                c.upload("tensuramoreskills:ewigkeit/domain_ground", ++uploadSerial, 0,
                        ground.values.duplicate().order(ByteOrder.nativeOrder()));
                c.uniformBuffer("tensuramoreskills:ewigkeit/domain_ground", 3, "GroundBlock");
                c.uniform("uGroundAnchor", (float) (ground.x - f.x()), (float) (ground.y - f.y()),
                        (float) (ground.z - f.z()));
                // Draws that write depth come first, so the later read-only draws are tested
                // against the land without covering each other.
                c.state(PipelineState.TRANSLUCENT.withDepth(PipelineState.Depth.OPAQUE.withClamp(true)));
                c.uniform("uPart", 0);
                c.draw("tensuramoreskills:ewigkeit/landscape", 1);
                c.state(PipelineState.TRANSLUCENT.withDepth(PipelineState.Depth.OPAQUE));
                c.uniform("uPart", 8);
                c.draw("tensuramoreskills:ewigkeit/domain_disc", 1);
                c.uniform("uPart", 1);
                c.draw("tensuramoreskills:ewigkeit/hanami_tree", 20);
                c.uniform("uPart", 13);
                c.draw("tensuramoreskills:ewigkeit/domain_disc", 1400);
                c.uniform("uPart", 11);
                c.draw("tensuramoreskills:ewigkeit/domain_disc", 6400);
                c.uniform("uPart", 12);
                c.draw("tensuramoreskills:ewigkeit/domain_disc", 816);
                c.uniform("uPart", 4);
                c.draw("tensuramoreskills:ewigkeit/domain_disc", 24 * 1200);
                c.texture("tensuramoreskills:ewigkeit/flower_heads", 0, 1, "uFlowerHeads");
                c.uniform("uPart", 3);
                c.draw("tensuramoreskills:ewigkeit/meadow", 60_000);
                c.uniform("uPart", 10);
                c.draw("tensuramoreskills:ewigkeit/domain_disc", 28);
                // Shards only for a realm and only before 5.35 s.
                if (realm(e) && age < 5.35f) {
                    c.uniform("uPart", 6);
                    c.draw("tensuramoreskills:ewigkeit/domain_shards", 1);
                }
                c.state(PipelineState.TRANSLUCENT.withDepth(PipelineState.Depth.READ_ONLY));
                c.uniform("uPart", 9);
                c.draw("tensuramoreskills:ewigkeit/domain_disc", 360);
                // Rays grow with the opening and vanish while the veil is up.
                domainRays = blend * (1f - veil(e, age));
                if (crest(e, age) > 0.005f) {
                    c.state(PipelineState.TRANSLUCENT.withDepth(PipelineState.Depth.READ_ONLY));
                    c.uniform("uPart", 7);
                    c.draw("tensuramoreskills:ewigkeit/domain_disc", 1);
                }
                // Marks the domain as viewed on this tick.
                domainTick = now;
                domainWorldActive = true;
            }
            // Outer shell: fully drawn from outside, faded in as the inner world opens or near the wall.
            double distanceIn = Math.sqrt(distance(f, frame));
            boolean within = distanceIn < f.radius() - 0.06;
            // Inside and fully open, the shell shows only near the wall: radius 40 at distance 35
            // gives smooth(0.5) * 0.55, about 0.275, and at the centre it is 0 and skipped. While
            // opening it fades as 1 - blend; from outside it is fully drawn.
            float shell = inside ? (blend >= 0.999
                    ? 0.55f * smooth((float) (distanceIn - (f.radius() - 9f)) / 8f) : 1f - blend)
                    : 1f;
            if (shell <= 0.002f) continue;
            c.target(output);
            c.program("tensuramoreskills:ewigkeit/land");
            domainUniforms(c, frame, e, age, shell, inside || within);
            c.uniform("uPart", 5);
            // From outside the shell writes depth; from inside it only reads it, so it does not
            // hide the realm.
            c.state(!inside && !within ? PipelineState.TRANSLUCENT.withDepth(PipelineState.Depth.OPAQUE)
                    : PipelineState.TRANSLUCENT.withDepth(PipelineState.Depth.READ_ONLY));
            c.draw("tensuramoreskills:ewigkeit/domain_shell", 1);
        }
    }

    static void domainUniforms(RenderContext c, RenderContext.Frame frame, Effect e, float age, float blend,
                               boolean inside) {
        Fx f = e.fx;
        // Sets the uniforms shared by the land, tree and shell draws; uPart is set by the caller
        // before each draw.
        c.uniform("uViewProjection", frame.viewProjection());
        c.uniform("uDomainOrigin", (float) (f.x() - frame.cameraX()), (float) (f.y() - frame.cameraY()),
                (float) (f.z() - frame.cameraZ()));
        c.uniform("uTime", frame.seconds());
        c.uniform("uAge", age);
        c.uniform("uRadius", f.radius());
        c.uniform("uBlend", blend);
        c.uniform("uClosing", f.kind() == 22 ? 1 : 0);
        c.uniform("uGrow", treeGrowth(e, age));
        c.uniform("uRise", barrierRise(e, age));
        // Kind 10 only: a flash that decays after 2.8 s, e^-1 (about 0.37) at 3.0 s.
        c.uniform("uSeal", f.kind() != 10 ? 0F : age < 2.8f ? 0F : (float) Math.exp(-(age - 2.8f) * 5));
        c.uniform("uDissolve", f.kind() == 66 ? smooth(age / 1.4f) : 0F);
        c.uniform("uInside", inside ? 1 : 0);
        c.uniform("uVeil", veil(e, age));
        // Passed as a raw signed time, negative before 3.55 s.
        c.uniform("uShatter", age - 3.55f);
        c.uniform("uCrest", crest(e, age));
        c.uniformVec4Array("uTrees[0]", treesFor(f.radius()));
    }

    static void build(RenderGraph.Builder g, Capabilities capabilities) {
        // Graph order: capture, objects, four blur levels, present. Every pass checks active, so
        // an empty frame leaves the output alone.
        g.resource("tensuramoreskills:ewigkeit/capture", RenderGraph.Target.hdr(1, false));
        // Two RGBA16F attachments matching the world program's fragColor and emission outputs; the
        // composite reads attachment 0 and the first blur reads attachment 1.
        g.resource("tensuramoreskills:ewigkeit/objects", new RenderGraph.Target(
                1, List.of(RenderGraph.Format.RGBA16F, RenderGraph.Format.RGBA16F), true, false));
        g.resource("tensuramoreskills:ewigkeit/ground", new RenderGraph.Buffer(32 * 32 * 4, new byte[32 * 32 * 4]));
        g.resource("tensuramoreskills:ewigkeit/sigil_art", new RenderGraph.Texture(
                "tensuramoreskills:textures/ewigkeit/zoltraak_sigil.png", false, true,
                RenderGraph.Filter.LINEAR, RenderGraph.Wrap.CLAMP));
        // Rebuilt on each graph build, so a skin texture that appears later is picked up on the
        // next rebuild.
        PARTY_SKINS.clear();
        for (String role : List.of("hero", "priest", "dwarf")) {
            if (host != null && host.resource("tensuramoreskills:textures/ewigkeit/" + role + "_skin.png")) {
                PARTY_SKINS.add(role);
                g.resource("tensuramoreskills:ewigkeit/" + role + "_skin", new RenderGraph.Texture(
                        "tensuramoreskills:textures/ewigkeit/" + role + "_skin.png", false, false,
                        RenderGraph.Filter.NEAREST, RenderGraph.Wrap.CLAMP));
            }
        }
        g.resource("tensuramoreskills:ewigkeit/beam", EwigkeitMeshes.beam());
        g.resource("tensuramoreskills:ewigkeit/sphere", EwigkeitMeshes.sphere());
        g.resource("tensuramoreskills:ewigkeit/ring", EwigkeitMeshes.ring());
        g.resource("tensuramoreskills:ewigkeit/flower", EwigkeitMeshes.flower(0));
        g.resource("tensuramoreskills:ewigkeit/daisy", EwigkeitMeshes.flower(1));
        g.resource("tensuramoreskills:ewigkeit/cosmos", EwigkeitMeshes.flower(2));
        g.resource("tensuramoreskills:ewigkeit/rose", EwigkeitMeshes.flower(3));
        g.resource("tensuramoreskills:ewigkeit/grass", EwigkeitMeshes.grass());
        g.resource("tensuramoreskills:ewigkeit/golem", EwigkeitMeshes.golem());
        g.resource("tensuramoreskills:ewigkeit/human", EwigkeitMeshes.companion(0));
        g.resource("tensuramoreskills:ewigkeit/sigil", EwigkeitMeshes.disc());
        g.resource("tensuramoreskills:ewigkeit/lightning", EwigkeitMeshes.lightning());
        g.resource("tensuramoreskills:ewigkeit/debris", EwigkeitMeshes.debris());
        g.resource("tensuramoreskills:ewigkeit/petal", EwigkeitMeshes.petal());
        g.resource("tensuramoreskills:ewigkeit/hero",
                PARTY_SKINS.contains("hero") ? EwigkeitMeshes.skinModel() : EwigkeitMeshes.companion(0));
        g.resource("tensuramoreskills:ewigkeit/priest",
                PARTY_SKINS.contains("priest") ? EwigkeitMeshes.skinModel() : EwigkeitMeshes.companion(1));
        g.resource("tensuramoreskills:ewigkeit/dwarf",
                PARTY_SKINS.contains("dwarf") ? EwigkeitMeshes.skinModel() : EwigkeitMeshes.companion(2));
        g.resource("tensuramoreskills:ewigkeit/shield", EwigkeitMeshes.shield());
        g.resource("tensuramoreskills:ewigkeit/ribbon", EwigkeitMeshes.ribbon());
        g.resource("tensuramoreskills:ewigkeit/folio", EwigkeitMeshes.folio());
        g.resource("tensuramoreskills:ewigkeit/ground_disc", EwigkeitMeshes.groundDisc());
        g.resource("tensuramoreskills:ewigkeit/bloom", EwigkeitMeshes.bloom());
        g.program("tensuramoreskills:ewigkeit/world", new RenderGraph.Program(
                Map.of(RenderGraph.Stage.VERTEX, ASSETS + "world.vert",
                        RenderGraph.Stage.FRAGMENT, ASSETS + "world.frag"),
                Map.of(), Map.of("Position", 0, "Normal", 1, "UV", 2, "Joint", 3),
                Map.of("fragColor", 0, "emission", 1)));

        // Copies the output only when something is active, so capture holds the scene for present.
        g.pass("tensuramoreskills:ewigkeit/capture_pass", Map.of(
                        "cosmicentropy:output", RenderGraph.Access.READ,
                        "tensuramoreskills:ewigkeit/capture", RenderGraph.Access.WRITE),
                c -> {
                    if (active()) {
                        c.blit("cosmicentropy:output", "tensuramoreskills:ewigkeit/capture", true, false);
                    }
                });
        LinkedHashMap<String, RenderGraph.Access> access = new LinkedHashMap<>();
        access.put("cosmicentropy:scene", RenderGraph.Access.READ);
        access.put("tensuramoreskills:ewigkeit/objects", RenderGraph.Access.WRITE);
        access.put("tensuramoreskills:ewigkeit/ground", RenderGraph.Access.READ_WRITE);
        access.put("tensuramoreskills:ewigkeit/sigil_art", RenderGraph.Access.READ);
        for (String role : PARTY_SKINS) {
            access.put("tensuramoreskills:ewigkeit/" + role + "_skin", RenderGraph.Access.READ);
        }
        // Every mesh name needs read access because paint may draw any of them.
        for (String n : MESHES) access.put("tensuramoreskills:ewigkeit/" + n, RenderGraph.Access.READ);
        g.pass("tensuramoreskills:ewigkeit/objects_pass", access, EwigkeitVisuals::draw);

        g.program("tensuramoreskills:ewigkeit/blur", RenderGraph.Program.raster(
                ASSETS + "fullscreen.vert", ASSETS + "bloom.frag"));
        // Each level reads the one before it, and the argument passed to Target.hdr runs 2, 4, 8,
        // 16 along the chain.
        String previous = "tensuramoreskills:ewigkeit/objects";
        for (int n = 0; n < 4; n++) {
            // Copied to locals so each lambda keeps its own level's input, target and attachment.
            String input = previous;
            String target = "tensuramoreskills:ewigkeit/bloom" + n;
            // Only the first level reads the emission attachment of objects; later levels read
            // attachment 0 of the previous bloom target.
            int attachment = n == 0 ? 1 : 0;
            g.resource(target, RenderGraph.Target.hdr(1 << (n + 1), false));
            g.pass("tensuramoreskills:ewigkeit/blur" + n, Map.of(
                    input, RenderGraph.Access.READ,
                    target, RenderGraph.Access.WRITE), c -> {
                if (!active()) return;
                c.target(target);
                c.state(PipelineState.FULLSCREEN);
                c.program("tensuramoreskills:ewigkeit/blur");
                c.texture(input, attachment, 0, "uInput");
                // Texel size of the target being written.
                c.uniform("uTexel", 1F / c.targetWidth(), 1F / c.targetHeight());
                c.fullscreen();
            });
            previous = target;
        }

        g.program("tensuramoreskills:ewigkeit/composite", RenderGraph.Program.raster(
                ASSETS + "fullscreen.vert", ASSETS + "composite.frag"));
        g.pass("tensuramoreskills:ewigkeit/present", Map.of(
                "tensuramoreskills:ewigkeit/capture", RenderGraph.Access.READ,
                "tensuramoreskills:ewigkeit/objects", RenderGraph.Access.READ,
                "tensuramoreskills:ewigkeit/bloom0", RenderGraph.Access.READ,
                "tensuramoreskills:ewigkeit/bloom1", RenderGraph.Access.READ,
                "tensuramoreskills:ewigkeit/bloom2", RenderGraph.Access.READ,
                "tensuramoreskills:ewigkeit/bloom3", RenderGraph.Access.READ,
                "cosmicentropy:scene", RenderGraph.Access.READ,
                "cosmicentropy:output", RenderGraph.Access.WRITE), EwigkeitVisuals::present);
    }

    static void present(RenderContext c) {
        // Composites the capture, objects and bloom with the arrays gather filled earlier in this
        // frame's objects pass.
        if (!active()) return;
        RenderContext.Frame frame = c.frame();
        c.target("cosmicentropy:output");
        c.state(PipelineState.FULLSCREEN);
        c.program("tensuramoreskills:ewigkeit/composite");
        c.texture("tensuramoreskills:ewigkeit/capture", 0, 0, "uScene");
        c.texture("tensuramoreskills:ewigkeit/objects", 0, 1, "uObjects");
        for (int n = 0; n < 4; n++) {
            c.texture("tensuramoreskills:ewigkeit/bloom" + n, 0, n + 2, "uBloom" + n);
        }
        c.texture("cosmicentropy:scene", -1, 6, "uDepth");
        c.texture("tensuramoreskills:ewigkeit/objects", -1, 7, "uObjectDepth");
        c.uniform("uInvViewProjection", frame.inverseViewProjection());
        c.uniform("uViewProjection", frame.viewProjection());
        c.uniform("uTime", frame.seconds());
        lights(c);
        c.uniform("uHoleCount", holeCount);
        c.uniformVec4Array("uHoles[0]", HOLES);
        c.uniform("uHolePower[0]", HOLE_POWER);
        c.uniform("uGolemCount", golemCount);
        c.uniformVec4Array("uGolems[0]", GOLEMS);
        c.uniform("uGardenCount", gardenCount);
        c.uniformVec4Array("uGardens[0]", GARDENS);
        c.uniform("uGardenPower[0]", GARDEN_POWER);
        c.uniform("uPulseCount", pulseCount);
        c.uniformVec4Array("uPulses[0]", PULSES);
        c.uniformVec4Array("uPulseColors[0]", PULSE_COLORS);
        c.uniform("uPulseRing[0]", PULSE_RING);
        // uDomainSphere is set only while inside a domain; otherwise the uniform keeps what was
        // set before.
        c.uniform("uInDomain", inDomainWorld() ? 1 : 0);
        c.uniform("uSunRays", inDomainWorld() ? domainRays : 0F);
        if (inDomainWorld()) {
            Fx domain = viewedDomain.fx;
            c.uniform("uDomainSphere", (float) (domain.x() - frame.cameraX()),
                    (float) (domain.y() - frame.cameraY()),
                    (float) (domain.z() - frame.cameraZ()), domain.radius());
        }
        c.uniform("uImpact", impact);
        c.uniform("uImpactStyle", impactStyle);
        c.uniform("uLetterbox", letterbox);
        c.uniform("uWhiteout", whiteout);
        c.uniform("uSaturation", saturation);
        c.uniform("uVignette", vignette);
        c.uniform("uDread", dread);
        c.uniform("uResolution", frame.width(), frame.height());
        c.fullscreen();
    }

    static void lights(RenderContext c) {
        // Uploads all 16 slots; uLightCount tells the shader how many are in use.
        c.uniform("uLightCount", lightCount);
        c.uniformVec4Array("uLightPositions[0]", LIGHT_POSITIONS);
        c.uniformVec4Array("uLightColors[0]", LIGHT_COLORS);
        c.uniformVec4Array("uLightEnds[0]", LIGHT_ENDS);
    }

    static int priority(Effect e) {
        // Lower numbers are drawn first and survive the maxVisibleEffects limit: kind 20 gets 0,
        // kinds 1, 5, 6 and 17 get 1, unlisted kinds 5.
        int k = e.fx.kind();
        return k == 20 ? 0 : k == 1 || k == 5 || k == 6 || k == 17 ? 1
                : k == 0 || k == 13 || k == 14 || k == 4 || k == 15 ||
                        k == 16 || k == 49 || k == 50 || k == 21 || k == 52 || k == 59 || k == 61 ? 2
                : k == 2 || k == 10 || k == 22 || k == 11 || k == 62 ? 3 : k == 3 || k == 18 ? 4 : 5;
    }

    static void grading(RenderContext c, long now) {
        // Resets every grading value, then builds it up: whiteout from realms around the camera,
        // film values, dread, and impact frames last.
        float partial = c.frame().partialTick();
        impact = 0;
        impactStyle = 0;
        letterbox = 0;
        whiteout = 0;
        saturation = 1;
        vignette = 0;
        dread = 0;
        for (Effect e : EFFECTS.values()) {
            if (e.fx.kind() != 22 && e.fx.kind() != 66) continue;
            whiteout = Math.max(whiteout, whiteout(e, (now - e.started + partial) / 20f,
                    domainContainsCamera(e, c.frame())));
        }
        // The chosen film sets letterbox, saturation and vignette outright; impact only when
        // impact frames are allowed.
        Effect f = film();
        if (f != null) {
            int kind = f.fx.kind();
            double t = filmTime(f, partial);
            letterbox = EwigkeitFilm.letterbox(kind, t);
            saturation = EwigkeitFilm.saturation(kind, t);
            vignette = EwigkeitFilm.vignette(kind, t);
            if (host.allowed("ewigkeit_impact_frames")) {
                impact = EwigkeitFilm.impact(kind, t);
                impactStyle = EwigkeitFilm.impactStyle(kind, t);
            }
            whiteout = Math.max(whiteout, EwigkeitFilm.whiteout(kind, t));
        }
        // Dread rises as a nearby charge (kind 59) approaches its massive threshold.
        RenderContext.Frame view = c.frame();
        for (Effect e : EFFECTS.values()) {
            if (e.fx.kind() != 59) continue;
            float age = (now - e.started + partial) / 20f;
            float power = chargePower(e.fx, age);
            // The threshold is ey - y, at least 1, and dread ramps from 0.75 to 1.2 of it.
            // Example: threshold 10, power 9.75 gives (9.75 - 7.5) / 4.5 = 0.5, smooth 0.5; at 24
            // blocks near is 0.5, so dread is 0.25.
            float massive = (float) Math.max(1, e.fx.ey() - e.fx.y());
            float near = (float) Math.max(0, 1 - Math.sqrt(distance(e.fx, view)) / 48);
            dread = Math.max(dread, smooth((power - massive * 0.75f) / (massive * 0.45f)) * near);
        }
        // Dread also fades colour, by up to 35%, and adds up to 0.45 of vignette.
        saturation *= 1f - 0.35f * dread;
        vignette = Math.max(vignette, 0.45f * dread);
        // A film impact takes precedence, and no impact is added when impact frames are not
        // allowed.
        if (!host.allowed("ewigkeit_impact_frames") || impact > 0F) return;
        RenderContext.Frame frame = c.frame();
        for (Effect e : EFFECTS.values()) {
            int k = e.fx.kind();
            float age = (now - e.started + partial) / 20f;
            float strength = 0;
            int style = 1;
            // Each window lasts a few hundredths of a second, about one or two ticks, and partial
            // ticks let it land between frames.
            if (k == 20 && age > 0.55f && age < 0.66f) {
                strength = 1F;
                style = 2;
            } else if (k == 16 && age > 0.2f && age < 0.29f) {
                strength = 1F;
                style = 2;
            } else if (k == 0 && e.fx.radius() >= 0.27f && age > 0.02f && age < 0.1f) {
                strength = 0.85F;
                style = 1;
            } else if (k == 1 && age > 0.13f && age < 0.2f) {
                strength = 0.9F;
                style = 2;
            } else if (k == 4 && age > 0.08f && age < 0.11f) {
                strength = 0.65F;
                style = 1;
            } else if (k == 17 && age > 0.22f && age < 0.28f) {
                strength = 0.7F;
                style = 1;
            } else if (k == 57 && age > 0.28f && age < 0.36f) {
                strength = 0.7F;
                style = 1;
            } else if (k == 7 && age < 0.08f) {
                strength = 0.8F;
                style = 1;
            } else if (k == 10 && e.fx.entity() == 1 && age > 2.8f && age < 2.8999999f && domainContainsCamera(e, frame)) {
                strength = 1F;
                style = 2;
            } else if (k == 10 && e.fx.entity() == 0 && age > 3.55f && age < 3.6299999f && domainContainsCamera(e, frame)) {
                strength = 0.6F;
                style = 1;
            }
            if (strength <= 0) continue;
            double dx = e.fx.x() - frame.cameraX(), dy = e.fx.y() - frame.cameraY(), dz = e.fx.z() - frame.cameraZ();
            // Impacts farther than 48 blocks are ignored, except kind 10, which already requires
            // the camera inside.
            if (dx * dx + dy * dy + dz * dz > 48 * 48 && k != 10) continue;
            if (strength > impact) {
                impact = strength;
                impactStyle = style;
            }
        }
    }

    static boolean domainContainsCamera(Effect e, RenderContext.Frame frame) {
        // Uses the full radius, without the 0.06 margin the view selection uses.
        return Math.sqrt(distance(e.fx, frame)) < e.fx.radius();
    }

    static void pulses(RenderContext c, List<Effect> effects, long now) {
        // Clears all six slots, then collects candidates and keeps the six strongest.
        pulseCount = 0;
        Arrays.fill(PULSES, 0);
        Arrays.fill(PULSE_COLORS, 0);
        Arrays.fill(PULSE_RING, 0);
        RenderContext.Frame frame = c.frame();
        List<float[]> found = new ArrayList<>();
        for (Effect e : effects) {
            Fx f = e.fx;
            int k = f.kind();
            float age = (now - e.started + frame.partialTick()) / 20f;
            // The default pulse centre sits one block above the origin; several kinds move it to
            // their end point.
            double px = f.x(), py = f.y() + 1, pz = f.z();
            float t = age, radius, ring, flash, r, g, b, reach;
            switch (k) {
                case 0, 13 -> {
                    double length = Math.sqrt((f.ex() - f.x()) * (f.ex() - f.x())
                            + (f.ey() - f.y()) * (f.ey() - f.y()) + (f.ez() - f.z()) * (f.ez() - f.z()));
                    boolean cine = k == 0 && f.entity() == 1;
                    // Flight time grows with beam length, clamped to 0.055..0.4 s: a 96-block beam
                    // takes 0.2 s.
                    double flight = cine ? CINEMATIC_FLIGHT : Math.max(0.055, Math.min(0.4, length / 480));
                    t = (float) (age - flight);
                    if (t < 0 || (cine && t > 3f)) continue;
                    // Power as in cinematicBlast but floored at 1.
                    float power = Math.max(1f, (f.radius() - 0.13f) / 0.07f);
                    if (cine) {
                        float blast = cinematicBlast(f);
                        px = f.ex();
                        py = f.ey();
                        pz = f.ez();
                        // The cinematic blast grows to 2.2 times its size over 1.6 s and ends 3 s
                        // after impact.
                        radius = blast * 2.2f * smooth(t / 1.6f);
                        ring = 1f - smooth(t / 2.2f);
                        flash = 1.4f * (float) Math.exp(-t * 2.5f);
                        r = 0.86f;
                        g = 0.95f;
                        b = 1f;
                        reach = blast * 5f;
                    } else {
                        px = f.ex();
                        py = f.ey();
                        pz = f.ez();
                        // The wave speed grows with power: kind 0 with power 3 expands at 10 * 1.8
                        // = 18 blocks per second.
                        radius = t * (k == 0 ? 10f * (0.6f + 0.4f * power) : 6f);
                        ring = (k == 0 ? 0.55f : 0.3f) * (1f - smooth(t / 0.5f));
                        flash = (k == 0 ? 0.16f * power : 0.06f) * (float) Math.exp(-t * 12f);
                        r = 0.82f;
                        g = 0.93f;
                        b = 1f;
                        reach = 14f * power;
                    }
                }
                case 1 -> {
                    t = age - 0.13f;
                    if (t < 0 || t > 1.3f) continue;
                    radius = t * 24f;
                    ring = 1f - smooth(t / 1.1f);
                    flash = 0.5f * (float) Math.exp(-t * 6f);
                    r = 0.7f;
                    g = 0.45f;
                    b = 1f;
                    reach = 30f;
                }
                case 4, 15 -> {
                    px = f.ex();
                    py = f.ey();
                    pz = f.ez();
                    t = age - (k == 4 ? 0.08f : 0f);
                    if (t < 0) continue;
                    radius = t * 12f;
                    ring = 0.8f * (1f - smooth(t / 0.6f));
                    flash = (k == 4 ? 0.55f : 0.36f) * (float) Math.exp(-t * 8f);
                    r = 0.8f;
                    g = 0.55f;
                    b = 1f;
                    reach = 30f;
                }
                case 5 -> {
                    t = age - 1.45f;
                    if (t < 0 || t > 1.1f) continue;
                    radius = t * 11f;
                    ring = 0.7f * (1f - smooth(t / 0.9f));
                    flash = 0.12f * (float) Math.exp(-t * 6f);
                    r = 1f;
                    g = 0.82f;
                    b = 0.55f;
                    reach = 16f;
                }
                case 7 -> {
                    radius = f.radius() * smooth(t / 1.1f);
                    ring = 1f - smooth(t / 1.6f);
                    flash = 0.42f * (float) Math.exp(-t * 5f);
                    r = 0.69f;
                    g = 0.84f;
                    b = 1f;
                    reach = f.radius();
                }
                case 10 -> {
                    // Times since sigil, seal and shatter; a bound domain pulses at sigil and
                    // seal, an unbound one at shatter.
                    float sigil = t - 1.25f, seal = t - 2.8f, shatter = t - 3.55f;
                    if (f.entity() == 1 && sigil >= 0 && sigil < 1.5f) {
                        radius = f.radius() * smooth(sigil / 1.1f);
                        ring = 0.9f * (1f - smooth(sigil / 1.5f));
                        flash = 0.35f * (float) Math.exp(-sigil * 5f);
                    } else if (f.entity() == 1 && seal >= 0 && seal < 1.2f) {
                        radius = f.radius();
                        ring = 0.6f * (1f - smooth(seal / 1.2f));
                        flash = 0.5f * (float) Math.exp(-seal * 4f);
                    } else if (f.entity() == 0 && shatter >= 0 && shatter < 1.5f) {
                        radius = f.radius() * smooth(shatter / 0.8f);
                        ring = 1f - smooth(shatter / 1.5f);
                        flash = 0.6f * (float) Math.exp(-shatter * 3f);
                    } else continue;
                    r = 0.62f;
                    g = 0.82f;
                    b = 1f;
                    reach = f.radius();
                }
                case 11 -> {
                    radius = Math.min(f.radius(), t * 16f);
                    ring = 0.6f * (1f - smooth(t / 1.5f));
                    flash = 0.16f * (float) Math.exp(-t * 5f);
                    r = 0.78f;
                    g = 0.86f;
                    b = 1f;
                    reach = f.radius();
                }
                case 16 -> {
                    radius = f.radius() * 1.6f * smooth(Math.max(0, t - 0.2f) / 0.9f);
                    ring = t < 0.2f ? 0f : 1f - smooth((t - 0.2f) / 1.3f);
                    flash = t < 0.22f ? 0f : 0.55f * (float) Math.exp(-(t - 0.22f) * 5f);
                    r = 1f;
                    g = 0.55f;
                    b = 0.2f;
                    reach = f.radius() * 2f;
                }
                case 17 -> {
                    radius = t * 14f;
                    ring = 1f - smooth(t / 1.2f);
                    flash = 0.22f * (float) Math.exp(-t * 6f);
                    r = 0.86f;
                    g = 0.72f;
                    b = 0.5f;
                    reach = f.radius() * 2f;
                }
                case 19 -> {
                    radius = f.radius() * smooth(t / 0.6f);
                    ring = 0.75f * (1f - smooth(t / 1.0f));
                    flash = 0.2f * (float) Math.exp(-t * 7f);
                    r = 0.72f;
                    g = 0.82f;
                    b = 1f;
                    reach = f.radius();
                }
                case 20 -> {
                    px = f.ex();
                    py = f.ey() + 1;
                    pz = f.ez();
                    t = age - 0.55f;
                    if (t < 0) continue;
                    radius = t * 28f;
                    ring = 1f - smooth(t / 1.5f);
                    flash = 0.75f * (float) Math.exp(-t * 4.5);
                    r = 0.86f;
                    g = 0.62f;
                    b = 1f;
                    reach = 30f;
                }
                case 22 -> {
                    // Kind 22 pulses only during its first 1.6 s, shrinking from the full radius.
                    if (t > 1.6f) continue;
                    radius = f.radius() * (1f - smooth(t / 1.2f));
                    ring = 1f - smooth(t / 1.6f);
                    flash = 0.3f * (float) Math.exp(-t * 4f);
                    r = 0.9f;
                    g = 0.92f;
                    b = 1f;
                    reach = f.radius();
                }
                case 26 -> {
                    radius = t * 7f;
                    ring = 0.5f * (1f - smooth(t / 0.8f));
                    flash = 0.1f * (float) Math.exp(-t * 6f);
                    r = 0.78f;
                    g = 0.9f;
                    b = 1f;
                    reach = 10f;
                }
                case 46 -> {
                    radius = f.radius() * smooth(t / 0.8f);
                    ring = 0.6f * (1f - smooth(t / 1.2f));
                    flash = 0.14f * (float) Math.exp(-t * 5f);
                    r = 0.66f;
                    g = 0.86f;
                    b = 1f;
                    reach = f.radius();
                }
                case 57 -> {
                    if (t > 1.6f) continue;
                    radius = t * 12f;
                    ring = 1f - smooth(t / 1.6f);
                    flash = 0.38f * (float) Math.exp(-t * 4f);
                    r = 1f;
                    g = 0.86f;
                    b = 0.95f;
                    reach = 16f;
                }
                case 61 -> {
                    radius = t * 6f;
                    ring = 0.4f * (1f - smooth(t / 0.4f));
                    flash = 0.08f * (float) Math.exp(-t * 14f);
                    r = 0.78f;
                    g = 0.9f;
                    b = 1f;
                    reach = 12f;
                }
                case 62 -> {
                    // Repeats every second.
                    t = ((now - e.started) % 20 + frame.partialTick()) / 20f;
                    radius = f.radius() * smooth(t / 0.9f);
                    ring = 0.55f * (1f - smooth(t / 1.0f));
                    flash = 0.05f * (float) Math.exp(-t * 6f);
                    r = 0.7f;
                    g = 0.86f;
                    b = 1f;
                    reach = f.radius();
                }
                default -> {
                    continue;
                }
            }
            // A pulse with neither ring nor flash left adds nothing.
            if (ring <= 0 && flash <= 0) continue;
            double dx = px - frame.cameraX(), dy = py - frame.cameraY(), dz = pz - frame.cameraZ();
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Full strength within reach, falling to 0 at 2 * reach + 40. Example: reach 30 at
            // distance 65 gives 1 - 35 / 70 = 0.5.
            float near = (float) Math.max(0, Math.min(1, 1 - (distance - reach) / (reach + 40)));
            if (near <= 0) continue;
            // Packs x, y, z, radius, r, g, b, flash, ring; the ring gets a 1.4 boost on near so it
            // stays visible longer than the flash.
            found.add(new float[]{(float) dx, (float) dy, (float) dz, Math.max(0.05f, radius),
                    r, g, b, flash * near, ring * Math.min(1f, near * 1.4f)});
        }
        // Strongest pulses take the six slots.
        found.sort((a, b) -> Float.compare(b[7] + b[8], a[7] + a[8]));
        // Sorted strongest first by flash plus ring, so only the strongest six are kept.
        for (float[] p : found) {
            if (pulseCount >= 6) break;
            int n = pulseCount * 4;
            System.arraycopy(p, 0, PULSES, n, 4);
            System.arraycopy(p, 4, PULSE_COLORS, n, 4);
            PULSE_RING[pulseCount++] = p[8];
        }
    }

    static void gather(RenderContext c, List<Effect> effects, long now) {
        // Order matters: pulses and grading set their own outputs, then the counters and arrays
        // below are cleared before the effects fill them again.
        pulses(c, effects, now);
        grading(c, now);
        gardenCount = 0;
        golemCount = 0;
        holeCount = 0;
        lightCount = 0;
        Arrays.fill(LIGHT_POSITIONS, 0);
        Arrays.fill(LIGHT_COLORS, 0);
        Arrays.fill(LIGHT_ENDS, 0);
        Arrays.fill(HOLES, 0);
        Arrays.fill(HOLE_POWER, 0);
        Arrays.fill(GOLEMS, 0);
        Arrays.fill(GARDENS, 0);
        Arrays.fill(GARDEN_POWER, 0);
        RenderContext.Frame frame = c.frame();
        for (Effect e : effects) {
            Fx f = e.fx;
            int k = f.kind();
            int base = family(k);
            float age = (now - e.started + frame.partialTick()) / 20f;
            float fade = Math.min(1f, (e.until - now - frame.partialTick()) / 4f);
            // Each hole writes four slots; the extra kind 1 entries share its position and each
            // checks holeCount so the fourth slot is never passed.
            if ((k == 1 || k == 16) && holeCount < 4) {
                int n = holeCount++ * 4;
                HOLES[n] = (float) (f.x() - frame.cameraX());
                HOLES[n + 1] = (float) (f.y() - frame.cameraY());
                HOLES[n + 2] = (float) (f.z() - frame.cameraZ());
                // The sign of w differs by phase: kind 1 is positive, while kind 16 turns from a
                // positive value shrinking to 0.1 to a negative value growing 12 per second after
                // 0.23 s.
                HOLES[n + 3] = k == 1 ? Math.min(4f, f.radius() * 0.4f)
                        * Math.min(1f, Math.max(0, (age - 0.12f) / 0.2f))
                        : age < 0.23f ? Math.max(0.1f, 2f * (1f - age / 0.23f))
                        : -Math.max(0.1f, (age - 0.23f) * 12f);
                // Kind 16 power falls away quadratically over 1.35 s after 0.23 s and also follows
                // the end fade.
                HOLE_POWER[n / 4] = k == 1 ? 1f : fade
                        * (1f - (float) Math.pow(Math.min(1f, Math.max(0, age - 0.23f) / 1.35f), 2));
                if (k == 1 && age > 2f && holeCount < 4) {
                    // Repeats every 3 s after 2 s. Example: age 4.5 s gives beat 0.5, power
                    // sin(pi/2) * 0.55 = 0.55 and w = -0.7 * radius.
                    float beat = (age % 3f) / 3f;
                    int w = holeCount++ * 4;
                    HOLES[w] = HOLES[n];
                    HOLES[w + 1] = HOLES[n + 1];
                    HOLES[w + 2] = HOLES[n + 2];
                    HOLES[w + 3] = -Math.max(0.1f, (1f - beat) * f.radius() * 1.4f);
                    HOLE_POWER[w / 4] = (float) Math.sin(beat * Math.PI) * 0.55f;
                }
                // A growing entry from 0.12 s to 1.3 s whose power fades out as it grows.
                if (k == 1 && age > 0.12f && age < 1.3f && holeCount < 4) {
                    int w = holeCount++ * 4;
                    HOLES[w] = HOLES[n];
                    HOLES[w + 1] = HOLES[n + 1];
                    HOLES[w + 2] = HOLES[n + 2];
                    HOLES[w + 3] = -Math.max(0.1f, (age - 0.12f) * 16f);
                    HOLE_POWER[w / 4] = 1f - smooth((age - 0.12f) / 1.15f);
                }
            }
            // Only kinds 10 and 2, not their families; kind 2 gets 0.52 of the power.
            if ((k == 10 || k == 2) && gardenCount < 4) {
                int n = gardenCount++ * 4;
                GARDENS[n] = (float) (f.x() - frame.cameraX());
                GARDENS[n + 1] = (float) (f.y() - frame.cameraY());
                GARDENS[n + 2] = (float) (f.z() - frame.cameraZ());
                GARDENS[n + 3] = f.radius();
                // Ramps over 2 s: age 1 s with full fade gives 0.5 for kind 10.
                GARDEN_POWER[n / 4] = Math.min(1f, age / 2f) * fade * (k == 10 ? 1f : 0.52f);
            }
            // Only golems whose entity can be found; w ramps in over 1.5 s.
            if (k == 5 && golemCount < 4 && host.entity(f.entity(), frame.partialTick(), SCRATCH)) {
                int n = golemCount++ * 4;
                GOLEMS[n] = (float) (SCRATCH[0] - frame.cameraX());
                GOLEMS[n + 1] = (float) (SCRATCH[1] - frame.cameraY());
                GOLEMS[n + 2] = (float) (SCRATCH[2] - frame.cameraZ());
                GOLEMS[n + 3] = Math.min(1f, age / 1.5f);
            }
            // Effects come in priority order, so when the 16 lights run out the later effects get
            // none.
            if (lightCount < LIGHTS) lightsFor(c, e, k, base, age, fade, frame);
        }
        // Bolts are lit last and stay lit for 5 ticks after stopping.
        for (Bolt bolt : BOLTS) {
            if (lightCount >= LIGHTS) break;
            if (bolt.deadAt >= 0 && now - bolt.deadAt > 5) continue;
            addLight(c, bolt.x, bolt.y, bolt.z, 4.5f, 0.72f, 0.9f, 1f, bolt.deadAt >= 0 ? 1.1f : 0.9f);
        }
    }

    static void lightsFor(RenderContext c, Effect e, int k, int base, float age, float fade, RenderContext.Frame frame) {
        // Switches on the family base, with k telling variants apart; every branch adds lights
        // through addLight or addSegment, which ignore calls once all 16 are taken.
        Fx f = e.fx;
        switch (base) {
            case 0 -> {
                double dx = f.ex() - f.x(), dy = f.ey() - f.y(), dz = f.ez() - f.z();
                double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                boolean cine = k == 0 && f.entity() == 1;
                float pw = Math.max(0.4f, (f.radius() - 0.13f) / 0.07f);
                float zs = zoltraakScale(pw);
                float flight = cine ? CINEMATIC_FLIGHT
                        : (float) Math.max(0.04, Math.min(0.4, length / 480));
                // Hold time after the flight: power 1 gives zs 1 and 0.22 s; with a 0.1 s flight
                // the beam fades between 0.32 s and 0.60 s. Cinematic beams hold at least 1.7 s.
                float hold = cine ? Math.max(1.7f, 0.1f + 0.12f * zs) : 0.1f + 0.12f * zs;
                float beam = 1f - smooth((age - flight - hold) / (0.2f + 0.08f * zs));
                if (beam > 0) {
                    addSegment(c, f.x(), f.y(), f.z(), f.ex(), f.ey(), f.ez(),
                            4f + 2.5f * zs + f.radius() * 4f, 0.78f, 0.9f, 1f, beam * (0.8f + 0.14f * zs));
                }
                float hit = age - flight;
                // Cinematic impacts use the cinematic blast and a slower decay over 4 s; others
                // last 1.6 s.
                float blast = cine ? cinematicBlast(f) : 1f + zs * 0.9f + f.radius() * 2.5f;
                if (hit > 0 && hit < (cine ? 4f : 1.6f) && lightCount < LIGHTS) {
                    addLight(c, f.ex(), f.ey(), f.ez(), 5f + 3f * zs + blast * 2f, 0.85f, 0.94f, 1f,
                            (float) Math.exp(-hit * (cine ? 1.2f : 4f)) * (1f + 0.22f * zs));
                }
            }
            case 1 -> {
                // The light opens between 0.12 s and 0.32 s, with a brighter flash until 1.4 s.
                float open = smooth((age - 0.12f) / 0.2f);
                addLight(c, f.x(), f.y(), f.z(), Math.min(16f, f.radius() * 1.6f), 1f, 0.45f, 0.12f,
                        0.7f * open * fade);
                if (age > 0.12f && age < 1.4f && lightCount < LIGHTS) {
                    addLight(c, f.x(), f.y(), f.z(), 26f, 0.7f, 0.45f, 1f,
                            2.2f * (float) Math.exp(-(age - 0.12f) * 4f));
                }
            }
            case 2, 10 ->
                    addLight(c, f.x(), f.y() + 1, f.z(), f.radius(), 0.28f, 0.56f, 0.92f, 0.22f * fade);
            case 4 -> {
                // Kind 4 strikes at 0.08 s; before that a charge light builds up, and other
                // members of the family strike at once.
                float post = age - (k == 4 ? 0.08f : 0f);
                if (post < 0) {
                    addLight(c, f.x(), f.y(), f.z(), 9f, 0.6f, 0.4f, 1f, 0.5f * smooth(age / 0.08f));
                    break;
                }
                // Strike flicker.
                float flicker = post < 0.04f ? 1f
                        : post < 0.07f ? 0.3f
                        : post < 0.11f ? 1f
                        : post < 0.15f ? 0.4f : 0.8f;
                // The flicker steps 1, 0.3, 1, 0.4 and settle at 0.8, at 0.04 s, 0.07 s, 0.11 s
                // and 0.15 s; the segment fades between 0.3 s and 0.62 s.
                float bolt = (1f - smooth((post - 0.3f) / 0.32f)) * flicker;
                if (bolt > 0) addSegment(c, f.x(), f.y(), f.z(), f.ex(), f.ey(), f.ez(),
                            k == 4 ? 10f : 7f, 0.78f, 0.62f, 1f, bolt * 1.6f);
                // Kind 49 has no impact light at the end point.
                if (k != 49 && lightCount < LIGHTS) {
                    addLight(c, f.ex(), f.ey() - 1.2, f.ez(), k == 4 ? 18f : 10f,
                            0.75f, 0.58f, 1f, (float) Math.exp(-post * 4f) * 2.2f);
                }
            }
            case 5 -> {
                // Kind 17 shares the golem family but has its own light, which builds up for 0.22
                // s and then decays.
                if (k == 17) {
                    addLight(c, f.x(), f.y() + 2, f.z(), 16f, 1f, 0.72f, 0.38f,
                            age < 0.22f ? age / 0.22f * 1.2f : 2.2f * (float) Math.exp(-(age - 0.22f) * 3f));
                    break;
                }
                // Lights follow the entity: a warm light that fades after 1.6 s, and one at 0.9 of
                // its height that appears from 1.35 s.
                if (host.entity(f.entity(), frame.partialTick(), SCRATCH)) {
                    if (age < 2.6f) addLight(c, SCRATCH[0], SCRATCH[1] + 0.5, SCRATCH[2], 10f, 1f, 0.75f, 0.4f,
                            1.1f * (1f - smooth(age - 1.6f)));
                    if (lightCount < LIGHTS) addLight(c, SCRATCH[0], SCRATCH[1] + SCRATCH[5] * 0.9, SCRATCH[2],
                            5f, 0.5f, 0.85f, 1f, 0.7f * smooth((age - 1.35f) / 0.2f) * fade);
                }
            }
            case 7 ->
                    addLight(c, f.x(), f.y() + 1, f.z(), Math.min(24f, f.radius()), 0.66f, 0.82f, 1f,
                            1.4f * (float) Math.exp(-age * 2.5) + 0.1f * fade);
            case 8 ->
                    addLight(c, f.x(), f.y(), f.z(), 22f, 1f, 0.6f, 0.3f,
                            age < 0.23f ? 0.3f : 2.5f * (float) Math.exp(-(age - 0.23f) * 3f));
            case 20 -> addLight(c, f.ex(), f.ey() + 2, f.ez(), 20f, 0.78f, 0.4f, 1f, Math.min(1f, age) * fade);
            case 21 -> {
                if (k == 57 && host.entity(f.entity(), frame.partialTick(), SCRATCH)) {
                    // Cycles through three element colours.
                    int element = (int) (frame.seconds() * 0.25 % 1.0 * 3);
                    float r = element == 0 ? 1f : element == 1 ? 0.72f : 0.9f;
                    float g = element == 0 ? 0.42f : element == 1 ? 0.45f : 0.72f;
                    float b = element == 0 ? 0.12f : element == 1 ? 1f : 0.42f;
                    addLight(c, SCRATCH[0], SCRATCH[1] + 1.2, SCRATCH[2], 7f, r, g, b, 0.75f * fade);
                } else addLight(c, f.x(), f.y() + 1, f.z(), Math.min(18f, f.radius()), 0.63f, 0.8f, 1f, fade * 0.5f);
            }
            // Fades in over the whole lifetime, life floored at 0.05 s.
            case 41 -> addLight(c, f.x(), f.y() + 1.1, f.z(), 6f, 0.65f, 0.82f, 1f,
                    0.8f * Math.min(1f, age / Math.max(0.05f, (e.until - e.started) / 20f)));
            case 42 -> addLight(c, f.x(), f.y() + 1, f.z(), 8f, 0.8f, 0.5f, 1f, 0.9f * Math.min(1f, age / 2f) * fade);
            case 59 -> {
                if (host.entity(f.owner(), frame.partialTick(), SCRATCH)) {
                    // Light at the muzzle 0.55 ahead of the owner's eye, growing with the charge
                    // fraction.
                    double[] m = muzzle(SCRATCH, 0.55);
                    float charge = Math.min(1f, age / Math.max(0.25f, f.radius()));
                    addLight(c, m[0], m[1], m[2], 4f + 6f * charge, 0.72f, 0.9f, 1f, 0.5f + 1.1f * charge);
                }
            }
            case 62 ->
                    addLight(c, f.x(), f.y() + 2, f.z(), Math.min(30f, f.radius() * 1.2f), 0.62f, 0.78f, 1f,
                            (0.55f + 0.4f * (float) Math.exp(-((age % 1f) * 4f))) * Math.min(1f, age) * fade);
            case 64 -> {
                if (host.entity(f.owner(), frame.partialTick(), SCRATCH))
                    addLight(c, SCRATCH[0], SCRATCH[1] + SCRATCH[5], SCRATCH[2], 5f, 0.65f, 0.88f, 1f, 0.5f * fade);
            }
            default -> {
            }
        }
    }

    static void addSegment(RenderContext c, double x0, double y0, double z0,
                           double x1, double y1, double z1, float radius,
                           float r, float g, float b, float strength) {
        // Takes the slot addLight is about to fill and then sets its end point with w = 1, turning
        // it into a segment.
        if (lightCount >= LIGHTS) return;
        int n = lightCount * 4;
        addLight(c, x0, y0, z0, radius, r, g, b, strength);
        RenderContext.Frame frame = c.frame();
        LIGHT_ENDS[n] = (float) (x1 - frame.cameraX());
        LIGHT_ENDS[n + 1] = (float) (y1 - frame.cameraY());
        LIGHT_ENDS[n + 2] = (float) (z1 - frame.cameraZ());
        LIGHT_ENDS[n + 3] = 1;
    }

    // Refills the terrain budget when the domain pass did not run since the last frame.
    static void terrainBudget() {
        // Equal counts mean the domain pass has not run since the last draw, so the budget is
        // refilled here and the domain flag dropped; otherwise draw uses what the domain pass
        // left.
        if (usedBeforeCalls == beforeCalls) {
            terrainBudget = 512;
            domainWorldActive = false;
        } else usedBeforeCalls = beforeCalls;
    }

    static void draw(RenderContext c) {
        // With nothing active the visibility state is cleared too, so hides reports false.
        if (!active()) {
            rendered = false;
            VISIBLE_CONSTRUCTS.clear();
            return;
        }
        long now = host.gameTime();
        RenderContext.Frame frame = c.frame();
        float partial = frame.partialTick();
        HIDDEN.values().removeIf(h -> h.until <= now);
        // Grids idle for 120 ticks are freed.
        GROUNDS.entrySet().removeIf(e -> now - e.getValue().touched > 120);
        FLOOR_HEIGHTS.keySet().removeIf(e -> e.until <= now);
        terrainBudget();
        VISIBLE_CONSTRUCTS.clear();
        stepBolts(now);
        // Priority first, then distance, so the limit below keeps the most important and nearest
        // effects.
        ArrayList<Effect> ordered = new ArrayList<>(EFFECTS.values());
        ordered.sort(Comparator.comparingInt(EwigkeitVisuals::priority)
                .thenComparingDouble(e -> distance(e.fx, frame)));
        // gather fills the light arrays before lights(c) uploads them below.
        gather(c, ordered, now);

        c.target("tensuramoreskills:ewigkeit/objects");
        // Clears the objects target, then copies from the scene before drawing.
        c.clear(0, 0, 0, 0, true);
        c.blit("cosmicentropy:scene", "tensuramoreskills:ewigkeit/objects", false, true);
        c.target("tensuramoreskills:ewigkeit/objects");
        c.program("tensuramoreskills:ewigkeit/world");
        c.uniform("uViewProjection", frame.viewProjection());
        c.uniform("uTime", frame.seconds());
        c.texture("tensuramoreskills:ewigkeit/sigil_art", 0, 0, "uSigilArt");
        c.uniformBuffer("tensuramoreskills:ewigkeit/ground", 3, "GroundBlock");
        lights(c);

        int drawn = 0;
        // Per-frame budgets shared by all effects: [0] flowers up to 14000, [1] particles up to
        // 1536, [2] grass up to 7000.
        int[] budget = new int[3];
        // Effects beyond this count are skipped for the frame; bolts get up to 16 more.
        int limit = Math.min(64, host.maxVisibleEffects());
        for (Effect effect : ordered) {
            if (drawn >= limit) break;
            Fx f = effect.fx;
            int k = f.kind();
            int base = family(k);
            // Kind 58 is film only, and a bound kind 10 stops drawing after 3.1 s.
            if (k == 58 || k == 10 && f.entity() == 1 && (now - effect.started) / 20f > 3.1f) continue;
            double x = f.x(), y = f.y(), z = f.z(), ex = f.ex(), ey = f.ey(), ez = f.ez();
            float motion = 0;
            // Yaw defaults to the owner's last golem yaw and is replaced by the entity's own when
            // attached.
            float yaw = GOLEM_YAW.getOrDefault(f.owner(), 0F), pitch = 0;
            // Kinds in this list follow their entity when it is found; base 23 only when bound.
            boolean attach = base == 5 && k != 17 || k == 6 || base == 9 || base == 25
                    || base == 27 || base == 28 || base == 31 || base == 35 || base == 38 || base == 41 || k == 42 || k == 57 || base == 23 && f.entity() > 0
                    || k == 51 || k == 59 || k == 62 || k == 63 || k == 64 || k == 65 || k == 2;
            // SCRATCH is filled for any bound entity even when the effect does not follow it; kind
            // 20 uses it as its end point and uHeight reads slot 5.
            boolean found = f.entity() > 0 && host.entity(f.entity(), partial, SCRATCH);
            if (found && attach) {
                x = SCRATCH[0];
                y = SCRATCH[1];
                z = SCRATCH[2];
                motion = (float) SCRATCH[4];
                yaw = (float) SCRATCH[3];
                pitch = (float) SCRATCH[6];
                if (k == 5) GOLEM_YAW.put(f.owner(), yaw);
                // These kinds start and end along the entity's look direction; kind 64 starts at
                // the eye itself.
                if (k == 59 || k == 63 || k == 64) {
                    double[] eye = muzzle(SCRATCH, k == 64 ? 0.0 : 0.55);
                    x = eye[0];
                    y = eye[1];
                    z = eye[2];
                    ex = eye[3];
                    ey = eye[4];
                    ez = eye[5];
                }
            }
            if (k == 20 && found) {
                ex = SCRATCH[0];
                ey = SCRATCH[1];
                ez = SCRATCH[2];
            }
            // Kind 57 collapses its end onto its origin.
            if (k == 57 && found) {
                ex = x;
                ey = y;
                ez = z;
            }
            // Only line-like kinds get a reach; the others are culled by radius alone.
            double reach = base == 0 || base == 4 || k == 20 || k == 23 || k == 47
                    || k == 51 || k == 52 ? Math.sqrt((ex - x) * (ex - x) + (ey - y) * (ey - y)
                    + (ez - z) * (ez - z)) : 0;
            // The cinematic blast lands far from the caster, so widen the culling sphere for it.
            float cineBlast = k == 0 && f.entity() == 1 ? cinematicBlast(f) * 3.3f : 0;
            // The test sphere sits at the midpoint between origin and end. Example: radius 1 and
            // reach 40 give max(13, 22) = 22.
            if (!frame.visible((x + ex) * 0.5, (y + ey) * 0.5, (z + ez) * 0.5,
                    (float) Math.max(f.radius() + 12, reach * 0.5 + 2 + cineBlast), host.vfxDistance() + cineBlast)) continue;

            // Bits from the owner's other effects: 1 for an end inside a kind 1 radius, 2 for a
            // kind 5 with a kind 1 (its end moves there), 4 for kind 21 or 52, 16 for kind 20 with
            // that effect's age. The scan includes the effect itself.
            int combo = 0;
            float comboAge = 0;
            for (Effect other : ordered) {
                if (other.fx.owner() != f.owner()) continue;
                if (other.fx.kind() == 1 && (k == 5 || base == 4 || k == 50)) {
                    double d = (ex - other.fx.x()) * (ex - other.fx.x()) + (ey - other.fx.y())
                            * (ey - other.fx.y()) + (ez - other.fx.z()) * (ez - other.fx.z());
                    if (k == 5 || d <= other.fx.radius() * other.fx.radius()) {
                        combo |= k == 5 ? 2 : 1;
                        if (k == 5) {
                            ex = other.fx.x();
                            ey = other.fx.y();
                            ez = other.fx.z();
                        }
                    }
                }
                if (other.fx.kind() == 21 || other.fx.kind() == 52) combo |= 4;
                if (other.fx.kind() == 20) {
                    combo |= 16;
                    comboAge = (now - other.started + partial) / 20f;
                }
            }

            // fade falls to 0 over the last 4 ticks before until, and life is floored at 0.05 s.
            float age = (now - effect.started + partial) / 20f;
            float life = Math.max(0.05f, (effect.until - effect.started) / 20f);
            float fade = Math.max(0f, Math.min(1f, (effect.until - now - partial) / 4f));
            // For kind 59 the life uniform is the charge period instead.
            if (k == 59) life = Math.max(0.25f, f.radius());
            // The seed mixes owner and start tick; ey - y goes in as the bloom value, clamped to
            // 0..1.
            uniforms(c, frame, x, y, z, ex, ey, ez, base, k, combo, comboAge, f.radius(), age, life,
                    fade, f.owner() * 13.17f + effect.started % 997, yaw, pitch, motion,
                    f.ey() - f.y());
            // 1.8 is used when no entity was found.
            c.uniform("uHeight", found ? (float) SCRATCH[5] : 1.8f);
            if (k == 0) c.uniform("uCinematic", f.entity() == 1 ? 1f : 0f);
            if (k == 59) {
                c.uniform("uCinematic", 0f);
                c.uniform("uPower", chargePower(f, age));
                c.uniform("uCharge", chargeCycles(f, age));
                c.uniform("uStarved", f.ez() - f.z() > 0 ? 1f : 0f);
                c.uniform("uMassive", (float) Math.max(1, f.ey() - f.y()));
            }
            // Floors are measured under the origin, and under the end for kind 0; each is queried
            // once and cached.
            c.uniform("uEffectFloor", base == 8 || base == 62 ? effectFloor(effect, x, y, z)
                    : base == 1 ? effectFloor(effect, x, y, z)
                    : k == 0 ? effectFloor(effect, ex, ey, ez) : 0F);
            // Base 2 grids follow the field in 4-block steps; base 10 uses the grid keyed like the
            // domain pass, so both passes share it.
            if (base == 2 || base == 10) {
                Ground ground = base == 2
                        ? fieldGround(new Key(f.owner(), base, 0), x, y, z, f.radius(), now)
                        : ground(new Key(f.owner(), base, 0), x, y, z, f.radius(), now);
                c.upload("tensuramoreskills:ewigkeit/ground", ++uploadSerial, 0,
                        ground.values.duplicate().order(ByteOrder.nativeOrder()));
                c.uniform("uGroundAnchor", (float) (ground.x - x), (float) (ground.y - y),
                        (float) (ground.z - z));
                c.uniform("uUseGround", 1);
                c.uniform("uGroundRadius", ground.radius);
                // FIELD gives fieldGrid the centre and radius used inside paint; the domain branch
                // moves it to the camera.
                FIELD[0] = x;
                FIELD[1] = y;
                FIELD[2] = z;
                FIELD[3] = f.radius();
                if (base == 10) c.uniform("uBloomStart", f.entity() == 1 ? 1.25f : 3.6499999f);
            }
            paint(c, base, k, age, budget);
            // Recorded only after the draw and only for a found entity, which is what hides
            // checks.
            if ((k == 5 || k == 6) && found) VISIBLE_CONSTRUCTS.add(f.entity());
            drawn++;
        }
        for (Bolt b : BOLTS) {
            if (drawn >= limit + 16) break;
            // Only bolts that were actually drawn count.
            if (paintBolt(c, frame, b, now)) drawn++;
        }
        rendered = drawn > 0;
    }

    // Returns {start x, y, z, end x, y, z} of a 4-block ray along the entity's look direction.
    static double[] muzzle(double[] entity, double forward) {
        // Converts the yaw slot with 180 - degrees, then builds the look vector; positive pitch
        // looks down. A yaw slot of pi gives 0 degrees, looking along +z. A positive forward also
        // drops both points 0.3 below eye height, which is 0.9 of the height slot.
        double yawDeg = 180 - Math.toDegrees(entity[3]);
        double pitch = Math.toRadians(entity[6]), yaw = Math.toRadians(yawDeg);
        double lx = -Math.sin(yaw) * Math.cos(pitch), ly = -Math.sin(pitch), lz = Math.cos(yaw) * Math.cos(pitch);
        double eyeY = entity[1] + entity[5] * 0.9;
        return new double[]{entity[0] + lx * forward, eyeY + ly * forward - (forward > 0 ? 0.3 : 0),
                entity[2] + lz * forward, entity[0] + lx * (forward + 4), eyeY + ly * (forward + 4) - (forward > 0 ? 0.3 : 0), entity[2] + lz * (forward + 4)};
    }

    static void uniforms(RenderContext c, RenderContext.Frame frame, double x, double y, double z,
                         double ex, double ey, double ez, int base, int kind, int combo,
                         float comboAge, float radius, float age, float life, float fade,
                         float seed, float yaw, float pitch, float motion, double bloom) {
        // Sets every per-effect uniform and resets the per-part ones to defaults, so nothing
        // carries over from the previous effect; callers override some after this call.
        c.uniform("uOrigin", (float) (x - frame.cameraX()), (float) (y - frame.cameraY()),
                (float) (z - frame.cameraZ()));
        c.uniform("uEnd", (float) (ex - frame.cameraX()), (float) (ey - frame.cameraY()),
                (float) (ez - frame.cameraZ()));
        c.uniform("uKind", base);
        c.uniform("uVariant", kind);
        c.uniform("uCombo", combo);
        c.uniform("uComboAge", comboAge);
        c.uniform("uRadius", radius);
        c.uniform("uAge", age);
        c.uniform("uLife", life);
        c.uniform("uFade", fade);
        c.uniform("uSeed", seed);
        c.uniform("uYaw", yaw);
        c.uniform("uPitch", pitch);
        c.uniform("uMotion", motion);
        c.uniform("uInDomain", inDomainWorld() ? 1 : 0);
        c.uniform("uBloom", (float) Math.max(0, Math.min(1, bloom)));
        c.uniform("uPart", 0);
        c.uniform("uSpecies", 0);
        c.uniform("uInstanceOffset", 0F);
        c.uniform("uUseGround", 0);
        c.uniform("uTrailCount", 0);
        c.uniform("uGroundRadius", Math.max(0.5f, radius));
        c.uniform("uGridSize", 0F);
        c.uniform("uBloomStart", 0F);
        c.uniform("uPower", 1f);
        c.uniform("uMassive", 1000f);
        c.uniform("uCharge", 0f);
        c.uniform("uStarved", 0f);
        c.uniform("uCinematic", 0f);
        // Every effect starts in plain translucent state; paint switches depth modes for single
        // draws and back.
        c.state(PipelineState.TRANSLUCENT);
    }

    static boolean paintBolt(RenderContext c, RenderContext.Frame frame, Bolt b, long now) {
        float partial = frame.partialTick();
        boolean dead = b.deadAt >= 0;
        // A dead bolt fades over 8 ticks, so it has faded out before active removes it at 10.
        float fade = dead ? Math.max(0f, 1f - (now - b.deadAt + partial) / 8f) : 1f;
        if (fade <= 0 || b.count < 1) return false;
        // A flying head is interpolated from its previous position; a dead one stays where it
        // stopped.
        double hx = dead ? b.x : b.px + (b.x - b.px) * partial;
        double hy = dead ? b.y : b.py + (b.y - b.py) * partial;
        double hz = dead ? b.z : b.pz + (b.z - b.pz) * partial;
        if (!frame.visible(hx, hy, hz, 8f, host.vfxDistance())) return false;
        Arrays.fill(TRAIL, 0);
        // Slot 0 holds the interpolated head instead of the stored one; later points get w = n /
        // 15, which runs from 0 to 1 along 16 points.
        int count = Math.min(Bolt.TRAIL, b.count);
        TRAIL[0] = (float) (hx - frame.cameraX());
        TRAIL[1] = (float) (hy - frame.cameraY());
        TRAIL[2] = (float) (hz - frame.cameraZ());
        TRAIL[3] = 0;
        for (int n = 1; n < count; n++) {
            TRAIL[n * 4] = (float) (b.trail[n * 3] - frame.cameraX());
            TRAIL[n * 4 + 1] = (float) (b.trail[n * 3 + 1] - frame.cameraY());
            TRAIL[n * 4 + 2] = (float) (b.trail[n * 3 + 2] - frame.cameraZ());
            TRAIL[n * 4 + 3] = n / 15f;
        }
        float age = (now - b.born + partial) / 20f;
        // Drawn as kind 60 with radius 0.15 and life 3.5; the bloom value is 1 once dead.
        uniforms(c, frame, hx, hy, hz, hx + b.vx, hy + b.vy, hz + b.vz,
                60, 60, 0, 0, 0.15f, age, 3.5f, fade,
                b.seed, 0, 0, 0, dead ? 1.0 : 0.0);
        c.uniformVec4Array("uTrail[0]", TRAIL);
        c.uniform("uTrailCount", count);
        c.draw("tensuramoreskills:ewigkeit/ribbon", 3);
        c.uniform("uPart", 1);
        c.draw("tensuramoreskills:ewigkeit/sigil", 2);
        return true;
    }

    static void paint(RenderContext c, int base, int variant, float age, int[] b) {
        // Draws the mesh list for each family with uPart picking the part; particle draws go
        // through particles so they share the frame budget in b.
        if (base == 0) {
            c.draw("tensuramoreskills:ewigkeit/ribbon", 3);
            if (variant != 13) {
                c.uniform("uPart", 11);
                c.draw("tensuramoreskills:ewigkeit/sigil", 1);
                c.uniform("uPart", 12);
                c.draw("tensuramoreskills:ewigkeit/sigil", 1);
                c.uniform("uPart", 1);
                c.draw("tensuramoreskills:ewigkeit/sigil", 6);
                c.uniform("uPart", 8);
                c.draw("tensuramoreskills:ewigkeit/beam", 1);
                c.uniform("uPart", 9);
                c.draw("tensuramoreskills:ewigkeit/sphere", 1);
                c.uniform("uPart", 16);
                c.draw("tensuramoreskills:ewigkeit/sphere", 1);
                c.uniform("uPart", 19);
                c.draw("tensuramoreskills:ewigkeit/sphere", 1);
                c.uniform("uPart", 17);
                c.draw("tensuramoreskills:ewigkeit/ribbon", 28);
                c.uniform("uPart", 18);
                c.draw("tensuramoreskills:ewigkeit/sigil", 1);
                c.uniform("uPart", 15);
                c.draw("tensuramoreskills:ewigkeit/sigil", 3);
                c.uniform("uPart", 10);
                particles(c, "sigil", 72, b);
                c.uniform("uPart", 14);
                particles(c, "debris", 96, b);
                c.uniform("uPart", 13);
                c.draw("tensuramoreskills:ewigkeit/ribbon", 6);
            }
            c.uniform("uPart", 2);
            particles(c, "sigil", 24, b);
            c.uniform("uPart", 3);
            particles(c, "ribbon", 8, b);
            c.uniform("uPart", 4);
            particles(c, "sigil", 12, b);
            c.uniform("uPart", 5);
            c.draw("tensuramoreskills:ewigkeit/sigil", 3);
            c.uniform("uPart", 6);
            c.draw("tensuramoreskills:ewigkeit/sigil", 1);
            c.uniform("uPart", 7);
            c.draw("tensuramoreskills:ewigkeit/sigil", 6);
        } else if (base == 4) {
            c.draw("tensuramoreskills:ewigkeit/lightning", 3);
            c.uniform("uPart", 2);
            particles(c, "sigil", 24, b);
            c.uniform("uPart", 3);
            particles(c, "ribbon", 18, b);
            if (variant == 4) {
                c.uniform("uPart", 4);
                c.draw("tensuramoreskills:ewigkeit/lightning", 5);
                c.uniform("uPart", 1);
                c.draw("tensuramoreskills:ewigkeit/sigil", 2);
                c.uniform("uPart", 7);
                c.draw("tensuramoreskills:ewigkeit/ribbon", 6);
            }
            if (variant != 49) {
                c.uniform("uPart", 5);
                c.draw("tensuramoreskills:ewigkeit/sigil", 1);
                c.uniform("uPart", 6);
                c.draw("tensuramoreskills:ewigkeit/sigil", 2);
                c.uniform("uPart", 8);
                c.draw("tensuramoreskills:ewigkeit/ribbon", 8);
                c.uniform("uPart", 9);
                c.draw("tensuramoreskills:ewigkeit/sigil", 1);
            }
        } else if (base == 5) {
            // The ground disc, debris and sigils of the kind 5 entrance show only for its first
            // 2.8 s.
            if (variant == 5 && age < 2.8) {
                c.uniform("uPart", 6);
                c.draw("tensuramoreskills:ewigkeit/ground_disc", 1);
                c.uniform("uPart", 7);
                c.state(PipelineState.TRANSLUCENT.withDepth(PipelineState.Depth.OPAQUE));
                c.draw("tensuramoreskills:ewigkeit/debris", 10);
                c.state(PipelineState.TRANSLUCENT);
                c.uniform("uPart", 8);
                c.draw("tensuramoreskills:ewigkeit/sigil", 2);
                c.uniform("uPart", 0);
            }
            if (age < 3f || variant == 17) {
                c.uniform("uPart", 9);
                c.draw("tensuramoreskills:ewigkeit/sigil", 1);
                c.uniform("uPart", 0);
            }
            c.state(PipelineState.TRANSLUCENT.withDepth(PipelineState.Depth.OPAQUE));
            c.draw("tensuramoreskills:ewigkeit/golem", 1);
            c.state(PipelineState.TRANSLUCENT);
            if (age < 2.4 || variant == 17) {
                c.uniform("uPart", 2);
                particles(c, "debris", 48, b);
                c.uniform("uPart", 3);
                particles(c, "sigil", 10, b);
            }
            if (variant == 5) {
                c.uniform("uPart", 5);
                particles(c, "sigil", 4, b);
            }
        } else if (base == 1) {
            c.uniform("uPart", 9);
            c.draw("tensuramoreskills:ewigkeit/sigil", 1);
            c.uniform("uPart", 5);
            c.draw("tensuramoreskills:ewigkeit/sigil", 1);
            c.uniform("uPart", 0);
            c.state(PipelineState.TRANSLUCENT.withDepth(PipelineState.Depth.OPAQUE));
            c.draw("tensuramoreskills:ewigkeit/sphere", 1);
            c.state(PipelineState.TRANSLUCENT);
            c.uniform("uPart", 1);
            c.draw("tensuramoreskills:ewigkeit/sigil", 2);
            c.uniform("uPart", 2);
            c.draw("tensuramoreskills:ewigkeit/ribbon", 28);
            c.uniform("uPart", 3);
            particles(c, "debris", 110, b);
            c.uniform("uPart", 4);
            c.draw("tensuramoreskills:ewigkeit/sigil", 2);
            c.uniform("uPart", 7);
            c.draw("tensuramoreskills:ewigkeit/ribbon", 10);
            c.uniform("uPart", 8);
            c.draw("tensuramoreskills:ewigkeit/beam", 2);
            c.uniform("uPart", 10);
            c.draw("tensuramoreskills:ewigkeit/sigil", 1);
            if (age < 0.4) {
                c.uniform("uPart", 6);
                c.draw("tensuramoreskills:ewigkeit/sigil", 1);
            }
        } else if (base == 2 || base == 10) {
            // Domain and field share this branch; the domain differs in part numbers, spacing,
            // petal counts and the extra ribbon.
            boolean domain = base == 10;
            c.uniform("uPart", domain ? 6 : 7);
            c.draw("tensuramoreskills:ewigkeit/ground_disc", 1);
            c.uniform("uPart", 0);
            c.state(PipelineState.TRANSLUCENT.withDepth(PipelineState.Depth.OPAQUE));
            // FIELD[1] keeps the height set by draw; only x, z and the radius move to the camera.
            if (domain) {
                // Domain flowers are drawn in a fixed radius around the camera.
                RenderContext.Frame frame = c.frame();
                FIELD[0] = frame.cameraX();
                FIELD[2] = frame.cameraZ();
                FIELD[3] = 14;
            }
            // Example: radius 14 at step 0.36 gives n = 2 * ceil(40.3) + 1 = 83, so 6889 flowers,
            // capped by what is left of 14000.
            int count = Math.min(fieldGrid(c, domain ? 0.36f : 0.33f), Math.max(0, 14_000 - b[0]));
            b[0] += count;
            // Never 0, so the shader never divides by it.
            c.uniform("uInstances", (float) Math.max(1, count));
            c.uniform("uInstanceOffset", 0F);
            if (count > 0) c.draw("tensuramoreskills:ewigkeit/bloom", count);
            // Radius 14 at step 0.5 gives n = 59, so 3481 tufts, capped by what is left of 7000.
            int grass = Math.min(fieldGrid(c, 0.5f), Math.max(0, 7_000 - b[2]));
            b[2] += grass;
            c.uniform("uPart", 1);
            c.uniform("uInstances", (float) Math.max(1, grass));
            if (grass > 0) c.draw("tensuramoreskills:ewigkeit/grass", grass);
            c.state(PipelineState.TRANSLUCENT);
            c.uniform("uPart", 2);
            particles(c, "petal", domain ? 160 : 72, b);
            if (domain) {
                c.uniform("uPart", 8);
                particles(c, "petal", 260, b);
            }
            if (domain) {
                c.uniform("uPart", 3);
                c.draw("tensuramoreskills:ewigkeit/ribbon", 24);
            }
        } else if (base == 3) {
            c.uniform("uPart", 4);
            c.draw("tensuramoreskills:ewigkeit/ground_disc", 3);
            c.state(PipelineState.TRANSLUCENT.withDepth(PipelineState.Depth.OPAQUE));
            // Roles in fixed order hero, priest, dwarf, with uPart set to the index; the skin
            // texture is bound only when it exists.
            for (int n = 0; n < 3; n++) {
                c.uniform("uPart", n);
                String role = List.of("hero", "priest", "dwarf").get(n);
                c.uniform("uPartySkins", PARTY_SKINS.contains(role) ? 1 : 0);
                if (PARTY_SKINS.contains(role)) c.texture("tensuramoreskills:ewigkeit/" + role + "_skin",
                        0, 1, "uPartySkin");
                c.draw("tensuramoreskills:ewigkeit/" + role, 1);
            }
            c.state(PipelineState.TRANSLUCENT);
            c.uniform("uPart", 3);
            c.draw("tensuramoreskills:ewigkeit/ribbon", 9);
            if (age < 1.2) {
                c.uniform("uPart", 5);
                c.draw("tensuramoreskills:ewigkeit/beam", 3);
            }
            c.uniform("uPart", 6);
            particles(c, "sigil", 36, b);
        } else if (base == 6) {
            if (variant == 18) {
                c.draw("tensuramoreskills:ewigkeit/human", 1);
                c.uniform("uPart", 1);
                particles(c, "sigil", 64, b);
                c.uniform("uPart", 2);
                c.draw("tensuramoreskills:ewigkeit/ribbon", 6);
            } else {
                if (age < 1f) {
                    c.uniform("uPart", 1);
                    particles(c, "sigil", 64, b);
                }
                c.uniform("uPart", 4);
                c.draw("tensuramoreskills:ewigkeit/ribbon", 5);
            }
        } else if (base == 7) {
            c.draw("tensuramoreskills:ewigkeit/ribbon", 36);
            c.uniform("uPart", 1);
            c.draw("tensuramoreskills:ewigkeit/sphere", 2);
            c.uniform("uPart", 2);
            particles(c, "sigil", 48, b);
            c.uniform("uPart", 3);
            c.draw("tensuramoreskills:ewigkeit/ring", 2);
            if (variant == 7) {
                c.uniform("uPart", 5);
                c.draw("tensuramoreskills:ewigkeit/sigil", 1);
                c.uniform("uPart", 6);
                c.draw("tensuramoreskills:ewigkeit/ribbon", 28);
            }
            if (variant == 19 && age > 0.4) {
                c.uniform("uPart", 4);
                particles(c, "sigil", 96, b);
            }
        } else if (base == 8) {
            if (age < 0.25) {
                c.uniform("uPart", 6);
                c.draw("tensuramoreskills:ewigkeit/sigil", 1);
                c.uniform("uPart", 0);
            }
            c.draw("tensuramoreskills:ewigkeit/sphere", 1);
            c.uniform("uPart", 1);
            c.draw("tensuramoreskills:ewigkeit/sphere", 3);
            c.uniform("uPart", 2);
            particles(c, "debris", 96, b);
            c.uniform("uPart", 3);
            c.draw("tensuramoreskills:ewigkeit/sigil", 8);
            c.uniform("uPart", 4);
            c.draw("tensuramoreskills:ewigkeit/sigil", 2);
            c.uniform("uPart", 5);
            c.draw("tensuramoreskills:ewigkeit/ribbon", 32);
            c.uniform("uPart", 7);
            particles(c, "sigil", 64, b);
        } else if (base == 9) {
            c.draw("tensuramoreskills:ewigkeit/sigil", 2);
            c.uniform("uPart", 1);
            c.draw("tensuramoreskills:ewigkeit/sigil", 1);
            c.uniform("uPart", 2);
            c.draw("tensuramoreskills:ewigkeit/sigil", 8);
            c.uniform("uPart", 3);
            particles(c, "sigil", 24, b);
        } else if (base == 11 || base == 46) {
            particles(c, "petal", base == 11 ? 420 : 160, b);
            c.uniform("uPart", 1);
            c.draw("tensuramoreskills:ewigkeit/ribbon", 24);
            c.uniform("uPart", 2);
            particles(c, "sigil", 48, b);
        } else if (base == 20) {
            c.draw("tensuramoreskills:ewigkeit/ribbon", 24);
            c.uniform("uPart", 1);
            c.draw("tensuramoreskills:ewigkeit/sigil", 3);
            c.uniform("uPart", 2);
            particles(c, "debris", 80, b);
            c.uniform("uPart", 3);
            c.draw("tensuramoreskills:ewigkeit/lightning", 3);
            c.uniform("uPart", 4);
            particles(c, "sigil", 24, b);
            c.uniform("uPart", 5);
            particles(c, "sigil", 40, b);
            c.uniform("uPart", 6);
            c.state(PipelineState.TRANSLUCENT.withDepth(PipelineState.Depth.OPAQUE));
            c.draw("tensuramoreskills:ewigkeit/debris", 12);
            c.state(PipelineState.TRANSLUCENT);
        } else if (base == 42) {
            c.uniform("uPart", 4);
            c.draw("tensuramoreskills:ewigkeit/ground_disc", 1);
            c.uniform("uPart", 0);
            c.draw("tensuramoreskills:ewigkeit/sphere", 1);
            c.uniform("uPart", 1);
            c.draw("tensuramoreskills:ewigkeit/ribbon", 24);
            c.uniform("uPart", 2);
            c.draw("tensuramoreskills:ewigkeit/lightning", 5);
            c.uniform("uPart", 3);
            c.state(PipelineState.TRANSLUCENT.withDepth(PipelineState.Depth.OPAQUE));
            c.draw("tensuramoreskills:ewigkeit/debris", 18);
            c.state(PipelineState.TRANSLUCENT);
            c.uniform("uPart", 5);
            c.draw("tensuramoreskills:ewigkeit/beam", 1);
            c.uniform("uPart", 6);
            particles(c, "sigil", 36, b);
        } else if (base == 21 && variant == 57) {
            c.uniform("uPart", 6);
            c.draw("tensuramoreskills:ewigkeit/ground_disc", 1);
            if (age < 1.6) {
                c.uniform("uPart", 11);
                c.draw("tensuramoreskills:ewigkeit/beam", 3);
                c.uniform("uPart", 12);
                c.draw("tensuramoreskills:ewigkeit/sigil", 1);
            }
            c.uniform("uPart", 10);
            c.draw("tensuramoreskills:ewigkeit/sigil", 1);
            c.uniform("uPart", 9);
            c.draw("tensuramoreskills:ewigkeit/sigil", 1);
            c.uniform("uPart", 0);
            c.draw("tensuramoreskills:ewigkeit/ribbon", 20);
            c.uniform("uPart", 1);
            c.draw("tensuramoreskills:ewigkeit/sigil", 1);
            c.uniform("uPart", 2);
            particles(c, "debris", 14, b);
            c.uniform("uPart", 3);
            c.draw("tensuramoreskills:ewigkeit/ribbon", 3);
            c.uniform("uPart", 4);
            c.draw("tensuramoreskills:ewigkeit/sphere", 1);
            c.uniform("uPart", 7);
            c.draw("tensuramoreskills:ewigkeit/ribbon", 3);
            c.uniform("uPart", 5);
            c.draw("tensuramoreskills:ewigkeit/sphere", 3);
            c.uniform("uPart", 8);
            particles(c, "sigil", 30, b);
        } else if (base == 21) {
            c.draw("tensuramoreskills:ewigkeit/ribbon", 18);
            c.uniform("uPart", 1);
            c.draw("tensuramoreskills:ewigkeit/sigil", 1);
            c.uniform("uPart", 2);
            particles(c, "debris", 18, b);
            c.uniform("uPart", 3);
            c.draw("tensuramoreskills:ewigkeit/lightning", 3);
            c.uniform("uPart", 4);
            c.draw("tensuramoreskills:ewigkeit/sphere", 1);
            if (variant == 57) {
                c.uniform("uPart", 5);
                c.draw("tensuramoreskills:ewigkeit/sphere", 3);
                c.uniform("uPart", 6);
                c.draw("tensuramoreskills:ewigkeit/ground_disc", 1);
            }
        } else if (base == 23) {
            // Kinds 23 and 47 draw a single folio and two ribbons; 33 draws three folios and the
            // rest seven.
            boolean straight = variant == 23 || variant == 47;
            c.draw("tensuramoreskills:ewigkeit/folio", straight ? 1 : variant == 33 ? 3 : 7);
            c.uniform("uPart", 1);
            c.draw("tensuramoreskills:ewigkeit/ribbon", straight ? 2 : 8);
            c.uniform("uPart", 2);
            particles(c, "sigil", 32, b);
            c.uniform("uPart", 3);
            c.draw("tensuramoreskills:ewigkeit/sigil", 1);
        } else if (base == 24) {
            c.state(PipelineState.TRANSLUCENT.withDepth(PipelineState.Depth.OPAQUE));
            c.uniform("uInstances", 1f);
            c.draw("tensuramoreskills:ewigkeit/flower", 1);
            c.state(PipelineState.TRANSLUCENT);
            c.uniform("uPart", 1);
            c.draw("tensuramoreskills:ewigkeit/ribbon", 6);
        } else if (base == 25) {
            c.draw("tensuramoreskills:ewigkeit/sphere", 1);
            c.uniform("uPart", 1);
            particles(c, "sigil", 48, b);
        } else if (base == 27) {
            c.draw("tensuramoreskills:ewigkeit/shield", 1);
            c.uniform("uPart", 1);
            particles(c, "sigil", 24, b);
        } else if (base == 28) {
            c.draw("tensuramoreskills:ewigkeit/ribbon", 6);
            c.uniform("uPart", 1);
            if (variant == 30) {
                c.state(PipelineState.TRANSLUCENT.withDepth(PipelineState.Depth.OPAQUE));
                c.draw("tensuramoreskills:ewigkeit/debris", 3);
                c.state(PipelineState.TRANSLUCENT);
            } else c.draw("tensuramoreskills:ewigkeit/sigil", 3);
        } else if (base == 31) {
            c.uniform("uPart", 3);
            c.draw("tensuramoreskills:ewigkeit/sigil", 1);
            c.uniform("uPart", 0);
            c.draw("tensuramoreskills:ewigkeit/ribbon", 12);
            c.uniform("uPart", 1);
            c.draw("tensuramoreskills:ewigkeit/human", 3);
            c.uniform("uPart", 2);
            particles(c, "petal", 24, b);
        } else if (base == 35) {
            c.draw("tensuramoreskills:ewigkeit/ribbon", 8);
            c.uniform("uPart", 1);
            particles(c, "sigil", 28, b);
        } else if (base == 38) {
            c.draw("tensuramoreskills:ewigkeit/sigil", 5);
            c.uniform("uPart", 1);
            particles(c, "sigil", 18, b);
        } else if (base == 41) {
            c.uniform("uPart", 2);
            c.draw("tensuramoreskills:ewigkeit/sigil", 1);
            c.uniform("uPart", 0);
            c.draw("tensuramoreskills:ewigkeit/ribbon", 18);
            c.uniform("uPart", 1);
            particles(c, "sigil", 40, b);
            c.uniform("uPart", 3);
            c.draw("tensuramoreskills:ewigkeit/sigil", 2);
            c.uniform("uPart", 4);
            c.draw("tensuramoreskills:ewigkeit/sigil", 1);
        } else if (base == 50) {
            c.draw("tensuramoreskills:ewigkeit/ribbon", variant == 50 ? 18 : 9);
            c.uniform("uPart", 1);
            if (variant == 50) c.draw("tensuramoreskills:ewigkeit/lightning", 3);
            else particles(c, "debris", 32, b);
            c.uniform("uPart", 2);
            particles(c, "sigil", 18, b);
        } else if (base == 59) {
            c.uniform("uPart", 6);
            c.draw("tensuramoreskills:ewigkeit/sigil", 1);
            c.uniform("uPart", 9);
            c.draw("tensuramoreskills:ewigkeit/sigil", 1);
            c.uniform("uPart", 10);
            c.draw("tensuramoreskills:ewigkeit/sigil", 1);
            c.uniform("uPart", 0);
            c.draw("tensuramoreskills:ewigkeit/sigil", 14);
            c.uniform("uPart", 8);
            c.draw("tensuramoreskills:ewigkeit/sigil", 16);
            c.uniform("uPart", 1);
            particles(c, "ribbon", 48, b);
            c.uniform("uPart", 2);
            c.draw("tensuramoreskills:ewigkeit/sigil", 2);
            c.uniform("uPart", 3);
            particles(c, "sigil", 32, b);
            c.uniform("uPart", 4);
            c.draw("tensuramoreskills:ewigkeit/ribbon", 10);
            c.uniform("uPart", 7);
            c.draw("tensuramoreskills:ewigkeit/ribbon", 12);
            c.uniform("uPart", 5);
            particles(c, "debris", 30, b);
        } else if (base == 60) {
            c.uniform("uPart", 2);
            c.draw("tensuramoreskills:ewigkeit/sigil", 2);
            c.uniform("uPart", 3);
            particles(c, "sigil", 12, b);
        } else if (base == 62) {
            c.draw("tensuramoreskills:ewigkeit/beam", 4);
            c.uniform("uPart", 1);
            c.draw("tensuramoreskills:ewigkeit/sigil", 2);
            c.uniform("uPart", 2);
            particles(c, "debris", 40, b);
            c.uniform("uPart", 3);
            particles(c, "sigil", 72, b);
            c.uniform("uPart", 4);
            c.draw("tensuramoreskills:ewigkeit/ribbon", 26);
            c.uniform("uPart", 6);
            c.draw("tensuramoreskills:ewigkeit/sigil", 1);
            c.uniform("uPart", 5);
            c.draw("tensuramoreskills:ewigkeit/sphere", 1);
        } else if (base == 63) {
            c.draw("tensuramoreskills:ewigkeit/sigil", 1);
            c.uniform("uPart", 1);
            particles(c, "sigil", 12, b);
        } else if (base == 64) {
            c.draw("tensuramoreskills:ewigkeit/sigil", 8);
        } else if (base == 65) {
            c.draw("tensuramoreskills:ewigkeit/sigil", 2);
            c.uniform("uPart", 1);
            c.draw("tensuramoreskills:ewigkeit/sigil", 4);
        }
    }

    /**
     * Centre x, y, z and radius of the current field, written by draw and read by fieldGrid.
     */
    static final double[] FIELD = new double[4];

    /** Sets the grid uniforms for an instanced field centred on FIELD and returns the instance count. */
    static int fieldGrid(RenderContext c, float step) {
        // Snaps the grid to multiples of step, so instances stay in place as the centre moves.
        // Example: FIELD[0] 10.5 at step 0.5 gives cell 21 and anchor 10.5 minus the camera. The
        // cell is wrapped modulo 8192 to keep it small.
        RenderContext.Frame frame = c.frame();
        double cx = Math.floor(FIELD[0] / step), cz = Math.floor(FIELD[2] / step);
        int n = 2 * (int) Math.ceil((FIELD[3] + 0.5) / step) + 1;
        c.uniform("uGridAnchor", (float) (cx * step - frame.cameraX()),
                (float) (FIELD[1] - frame.cameraY()), (float) (cz * step - frame.cameraZ()));
        c.uniform("uGridCell", Math.floorMod((long) cx, 8192L), Math.floorMod((long) cz, 8192L));
        c.uniform("uGridStep", step);
        c.uniform("uGridSize", (float) n);
        c.uniform("uGridFocus", (float) (FIELD[0] - frame.cameraX()), (float) (FIELD[2] - frame.cameraZ()));
        c.uniform("uGridRadius", (float) FIELD[3]);
        return n * n;
    }

    // When the field moves, a replacement is sampled in a spare slot and swapped in once complete.
    static Ground fieldGround(Key key, double x, double y, double z, float radius, long now) {
        // Centres snap to 4-block cells plus 2, and the grid reaches 4 blocks beyond the radius.
        // Example: x 9.3 gives floor(2.325) * 4 + 2 = 10.
        double cx = Math.floor(x / 4.0) * 4 + 2, cy = Math.floor(y), cz = Math.floor(z / 4.0) * 4 + 2;
        float r = radius + 4;
        Ground live = GROUNDS.get(key);
        if (live == null || live.radius != r) {
            live = new Ground(cx, cy, cz, r, now);
            GROUNDS.put(key, live);
        }
        live.touched = now;
        if (live.x != cx || live.y != cy || live.z != cz) {
            // kind -kind - 100 makes a second key for the same owner that never clashes with the
            // live grid.
            Key slot = new Key(key.owner(), -key.kind() - 100, 0);
            Ground next = GROUNDS.get(slot);
            if (next == null || next.x != cx || next.y != cy || next.z != cz) {
                next = new Ground(cx, cy, cz, r, now);
                GROUNDS.put(slot, next);
            }
            next.touched = now;
            sample(next);
            // The replacement goes live only after all 1024 samples are done, so the old grid
            // shows until then.
            if (next.cursor >= 1024) {
                GROUNDS.put(key, next);
                GROUNDS.remove(slot);
                return next;
            }
        }
        // The live grid also keeps sampling, but the replacement gets the budget first.
        sample(live);
        return live;
    }

    static void sample(Ground g) {
        // Stops when the budget runs out and carries on next frame from the cursor; samples run
        // centre first, so a partial grid covers the middle.
        while (g.cursor < 1024 && terrainBudget > 0) {
            int sample = SAMPLE_ORDER[g.cursor++];
            terrainBudget--;
            // Column and row map to -0.5..0.5 of the diameter: sample 0 is at (-r, -r) and 1023 at
            // (+r, +r).
            double px = g.x + (sample % 32 / 31.0 - 0.5) * g.radius * 2;
            double pz = g.z + (sample / 32 / 31.0 - 0.5) * g.radius * 2;
            // Searches from 4 above to 6 below the centre and stores the height relative to y plus
            // 0.015.
            double hit = host.ground(px, pz, g.y + 4, g.y - 6);
            g.values.putFloat(sample * 4, Double.isNaN(hit) ? 1000f : (float) (hit - g.y + 0.015));
        }
    }

    static void particles(RenderContext c, String mesh, int desired, int[] b) {
        // Every particle draw shares one cap of 1536 per frame; once it is used up, draws are
        // skipped.
        int count = Math.max(0, Math.min(desired, 1536 - b[1]));
        if (count > 0) c.draw("tensuramoreskills:ewigkeit/" + mesh, count);
        b[1] += count;
    }

    static Ground ground(Key key, double x, double y, double z, float radius, long now) {
        // Snaps the centre to half blocks: x 3.7 gives floor(7.4) * 0.5 = 3.5.
        double cx = Math.floor(x * 2) * 0.5, cy = Math.floor(y), cz = Math.floor(z * 2) * 0.5;
        Ground g = GROUNDS.get(key);
        // A move, a radius change or a grid older than 80 ticks starts a fresh grid, so a still
        // effect is sampled again every 80 ticks.
        if (g == null || g.x != cx || g.y != cy || g.z != cz || g.radius != radius || now - g.checked > 80) {
            g = new Ground(cx, cy, cz, radius, now);
            GROUNDS.put(key, g);
        }
        g.touched = now;
        // Same sampling as sample(), except it uses the radius passed in.
        while (g.cursor < 1024 && terrainBudget > 0) {
            int sample = SAMPLE_ORDER[g.cursor++];
            terrainBudget--;
            double px = g.x + (sample % 32 / 31.0 - 0.5) * radius * 2;
            double pz = g.z + (sample / 32 / 31.0 - 0.5) * radius * 2;
            double hit = host.ground(px, pz, g.y + 4, g.y - 6);
            g.values.putFloat(sample * 4, Double.isNaN(hit) ? 1000f : (float) (hit - g.y + 0.015));
        }
        return g;
    }

    static float effectFloor(Effect effect, double x, double y, double z) {
        // Cached per effect after the first query; a NaN result is cached as 0.
        Float previous = FLOOR_HEIGHTS.get(effect);
        if (previous != null) return previous;
        // Without budget it returns 0 uncached, so the query is tried again next frame.
        if (terrainBudget <= 0) return 0;
        terrainBudget--;
        // Searches from 0.5 above down to 20 below the point.
        double hit = host.ground(x, z, y + 0.5, y - 20);
        float floor = Double.isNaN(hit) ? 0 : (float) (hit - y);
        FLOOR_HEIGHTS.put(effect, floor);
        return floor;
    }

    static void addLight(RenderContext c, double x, double y, double z, float radius,
                         float r, float g, float b, float strength) {
        // Dim lights and calls past 16 are dropped; clearing the end flag makes a new slot a point
        // light until addSegment marks it.
        if (lightCount >= LIGHTS || strength <= 0.001f) return;
        int n = lightCount++ * 4;
        LIGHT_ENDS[n + 3] = 0;
        RenderContext.Frame frame = c.frame();
        LIGHT_POSITIONS[n] = (float) (x - frame.cameraX());
        LIGHT_POSITIONS[n + 1] = (float) (y - frame.cameraY());
        LIGHT_POSITIONS[n + 2] = (float) (z - frame.cameraZ());
        LIGHT_POSITIONS[n + 3] = radius;
        LIGHT_COLORS[n] = r;
        LIGHT_COLORS[n + 1] = g;
        LIGHT_COLORS[n + 2] = b;
        LIGHT_COLORS[n + 3] = strength;
    }

    static double distance(Fx f, RenderContext.Frame c) {
        // Squared distance; callers take the square root when they need real distance.
        double x = f.x() - c.cameraX(), y = f.y() - c.cameraY(), z = f.z() - c.cameraZ();
        return x * x + y * y + z * z;
    }

    static float smooth(float x) {
        // Smoothstep on an input clamped to 0..1: 0.25 gives 0.15625, 0.5 gives 0.5, and outside
        // the range it is 0 or 1.
        x = Math.max(0F, Math.min(1F, x));
        return x * x * (3F - 2F * x);
    }

}
