/*
 * Keeps a client-side table of timed Ronova visual effects, filled by network payloads, and draws
 * them each frame through a render graph registered once at the final stage. `receive` validates
 * each payload and, by effect kind, updates the gaze overlay, the gray timer, the hidden-outline
 * map or the visual table; the client tick expires entries and keeps a persistent domain visual
 * alive inside the realm dimension. Each frame the graph captures the output, draws sprite meshes
 * into an objects target, blurs its emission into six bloom levels, folds them into a glow and
 * composites everything back onto the output. All state is static and is wiped whenever the client
 * level changes.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.cosmicentropy.api.render.Capabilities;
import com.github.prinevo.cosmicentropy.api.render.Compatibility;
import com.github.prinevo.cosmicentropy.api.render.CosmicRender;
import com.github.prinevo.cosmicentropy.api.render.PipelineState;
import com.github.prinevo.cosmicentropy.api.render.RenderContext;
import com.github.prinevo.cosmicentropy.api.render.RenderGraph;
import com.github.prinevo.cosmicentropy.api.render.RenderStage;
import com.github.prinevo.moreskills.client.fx.ronova.AshFx;
import com.github.prinevo.moreskills.client.fx.ronova.BeamFx;
import com.github.prinevo.moreskills.client.fx.ronova.BubbleFx;
import com.github.prinevo.moreskills.client.fx.ronova.CastFx;
import com.github.prinevo.moreskills.client.fx.ronova.ChainFx;
import com.github.prinevo.moreskills.client.fx.ronova.CopiesFx;
import com.github.prinevo.moreskills.client.fx.ronova.CrowFx;
import com.github.prinevo.moreskills.client.fx.ronova.DomainFx;
import com.github.prinevo.moreskills.client.fx.ronova.GateFx;
import com.github.prinevo.moreskills.client.fx.ronova.IncarnateFx;
import com.github.prinevo.moreskills.client.fx.ronova.ReaperFx;
import com.github.prinevo.moreskills.client.fx.ronova.RonovaAtlas;
import com.github.prinevo.moreskills.client.fx.ronova.RonovaGfx;
import com.github.prinevo.moreskills.client.fx.ronova.RonovaScreen;
import com.github.prinevo.moreskills.client.fx.ronova.RonovaVisual;
import com.github.prinevo.moreskills.client.fx.ronova.ShieldFx;
import com.github.prinevo.moreskills.client.fx.ronova.WaveFx;
import com.github.prinevo.moreskills.net.msg.RonovaFinalityVfxPayload;

import io.github.manasmods.tensura.client.screen.widgets.OverlayElement;
import io.github.manasmods.tensura.handler.client.OverlayHandler;
import io.github.manasmods.tensura.util.client.RenderHelper;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/** Orchestrates on-demand Ronova VFX through the cosmic-entropy render graph. */
public final class RonovaFinalityVfxClient {

    private static final String ROOT = "tensuramoreskills:ronova/";
    private static final String SHADERS = "tensuramoreskills:shaders/ronova/";
    private static final String SHARED = "tensuramoreskills:shaders/phainon/";
    /**
     * Each vertex is 36 bytes (3 + 2 + 4 floats); 98304 indices is 1.5 per vertex, which matches 6
     * indices per 4-vertex quad, or 16384 quads per batch.
     */
    private static final int MESH_VERTICES = 65536;
    private static final int MESH_INDICES = 98304;
    /**
     * Byte offsets 0, 12 and 20 follow from the float counts: position takes 12 bytes, UV 8 more,
     * and color runs from 20 to the 36-byte stride.
     */
    private static final List<RenderGraph.Attribute> ATTRIBUTES = List.of(
            new RenderGraph.Attribute(0, 3, RenderGraph.AttributeType.FLOAT, false, false, 0),
            new RenderGraph.Attribute(1, 2, RenderGraph.AttributeType.FLOAT, false, false, 12),
            new RenderGraph.Attribute(2, 4, RenderGraph.AttributeType.FLOAT, false, false, 20));
    /**
     * Holds every distinct pass-and-error text already logged, so each one is written once per
     * session.
     */
    private static final Set<String> FAULTS = new LinkedHashSet<>();

    /**
     * Insertion order matters: eviction picks the oldest candidate first and the sprite pass draws
     * in this order. Updating a maintained visual edits the stored object in place, so it keeps
     * its place.
     */
    private static final Map<Long, RonovaVisual> VISUALS = new LinkedHashMap<>();
    /**
     * Entity id to the game tick at which its outline stops being hidden.
     */
    private static final Map<Integer, Long> HIDDEN = new HashMap<>();
    private static ClientLevel world;
    private static RonovaFinalityVfxPayload gaze;
    /**
     * Game tick at which the gaze overlay ends; `gaze` holds the payload whose owner and target
     * values the HUD shows.
     */
    private static long gazeUntil;
    private static long grayUntil;
    private static boolean initialized;
    /**
     * Kept apart from `initialized` because the graph is registered lazily, either on the first
     * allowed payload or on a tick inside the realm.
     */
    private static boolean registered;

    private RonovaFinalityVfxClient() {}

    public static void init() {
        if (initialized) return;
        initialized = true;
        RonovaPresentation.init();
        NeoForge.EVENT_BUS.addListener(RonovaFinalityVfxClient::tick);
        NeoForge.EVENT_BUS.addListener(RonovaFinalityVfxClient::hud);
        NeoForge.EVENT_BUS.addListener(RonovaFinalityVfxClient::fog);
    }

    public static Collection<RonovaVisual> visuals() { return Collections.unmodifiableCollection(VISUALS.values()); }

    public static void receive(RonovaFinalityVfxPayload effect) {
        Minecraft mc = Minecraft.getInstance();
        // Payloads are dropped before `init` when there is no level or player, so nothing is
        // registered for an unusable or out-of-range payload.
        if (mc.level == null || mc.player == null || !valid(effect)) return;
        // VFX is optional presentation and can be switched off on the client.
        if (!ClientVfxGate.allowed("ronova_finality")) return;
        init();
        install();
        checkWorld(mc.level);
        RonovaPresentation.receive(effect);
        long now = world.getGameTime();
        // Durations are clamped to 0..24000 ticks; zero means cancel in every branch below.
        int duration = Mth.clamp(effect.durationTicks(), 0, 24_000);
        switch (effect.effect()) {
            case 9 -> {
                // A zero duration clears the gaze, so the HUD stops at once even though
                // `gazeUntil` becomes `now`.
                gaze = duration > 0 ? effect : null;
                gazeUntil = now + duration;
            }
            // A positive duration only ever extends the gray timer; a zero duration ends it at the
            // current tick.
            case 10 -> grayUntil = duration == 0 ? now : Math.max(grayUntil, now + duration);
            case 11 -> {
                if (duration == 0) HIDDEN.remove(effect.ownerId());
                else HIDDEN.put(effect.ownerId(), now + duration);
            }
            case 12 -> {
                // Removes every maintained visual of this owner, except that kinds 3 and 4
                // survive, shortened to their fade tail by `retire`.
                VISUALS.values().removeIf(v -> v.fx.ownerId() == effect.ownerId() && maintained(v.fx.effect()) && !retire(v, now));
                HIDDEN.remove(effect.ownerId());
            }
            default -> {
                boolean maintained = maintained(effect.effect());
                // Maintained kinds get one slot per kind and owner: kind 3 with owner 7 gives
                // 0x0000000300000007. The mask keeps a negative owner id from sign-extending over
                // the kind bits. Other kinds are keyed by seed, so many can coexist.
                long key = maintained ? ((long) effect.effect() << 32) ^ (effect.ownerId() & 0xffffffffL)
                        : effect.seed() ^ ((long) effect.effect() << 56);
                if (duration == 0) {
                    if (maintained) {
                        RonovaVisual live = VISUALS.get(key);
                        // A maintained cancel lets a visual with a tail fade out and removes one
                        // without a tail; a non-maintained cancel below removes every entry of
                        // that kind and owner, whatever its seed.
                        if (live != null && !retire(live, now)) VISUALS.remove(key);
                    } else VISUALS.values().removeIf(v -> v.fx.effect() == effect.effect() && v.fx.ownerId() == effect.ownerId());
                    return;
                }
                RonovaVisual old = VISUALS.get(key);
                if (maintained && old != null) {
                    old.fx = effect;
                    // Kind 5 never stays more than 40 ticks past the latest payload, so it must be
                    // refreshed to stay visible.
                    old.until = now + (effect.effect() == 5 ? Math.min(duration, 40) : duration);
                } else {
                    RonovaVisual visual = new RonovaVisual(effect, now, now + duration);
                    if (effect.effect() == 5) {
                        // The original duration decides `lastFront` before `until` is capped,
                        // since that duration is lost after the cap.
                        visual.lastFront = duration > 200 ? 1 : -1;
                        visual.until = now + Math.min(duration, 40);
                    }
                    VISUALS.put(key, visual);
                }
                // Caps the table at 160 entries, evicting the oldest visual that is neither
                // maintained nor kind 0, or the oldest entry of any kind when no such one exists.
                while (VISUALS.size() > 160) {
                    Long victim = VISUALS.entrySet().stream()
                            .filter(e -> !maintained(e.getValue().fx.effect()) && e.getValue().fx.effect() != 0)
                            .map(Map.Entry::getKey).findFirst().orElse(VISUALS.keySet().iterator().next());
                    VISUALS.remove(victim);
                }
            }
        }
    }

    /** Shortens a live visual to its fade-out tail; returns false when it has none and should be removed. */
    private static boolean retire(RonovaVisual v, long now) {
        // Tails are 10 ticks for kind 3 and 18 for kind 4; with 500 ticks left, kind 4 is cut to
        // now + 18, while one already past `until` reports false.
        int tail = switch (v.fx.effect()) {
            case 3 -> 10; // 500ms
            case 4 -> 18; // 900ms
            default -> 0;
        };
        if (tail == 0 || v.until <= now) return false;
        v.until = Math.min(v.until, now + tail);
        return true;
    }

    /**
     * Maintained kinds keep a single live entry per owner that later payloads refresh or cancel,
     * as opposed to seed-keyed one-shot entries.
     */
    private static boolean maintained(int effect) {
        return effect == 3
                || effect == 4
                || effect == 5
                || effect == 6
                || effect == 17
                || effect == 22
                || effect == 7
                || effect == 8;
    }

    private static boolean valid(RonovaFinalityVfxPayload fx) {
        // Accepts kinds 0 to 22 and a finite radius in 0..256; the coordinate check below rejects
        // NaN, infinity and anything beyond 32,000,000 on any axis.
        return fx.effect() >= 0 && fx.effect() <= 22
                && Float.isFinite(fx.radius()) && fx.radius() >= 0 && fx.radius() <= 256
                && finite(fx.origin()) && finite(fx.target());
    }

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z)
                && Math.abs(v.x) <= 32_000_000 && Math.abs(v.y) <= 32_000_000 && Math.abs(v.z) <= 32_000_000;
    }

    public static boolean hidesOutline(Entity entity) {
        Long until = HIDDEN.get(entity.getId());
        // The level check keeps stale entries from an old level from hiding outlines before
        // `checkWorld` has cleared them.
        return world == Minecraft.getInstance().level && world != null && until != null && world.getGameTime() < until;
    }

    public static boolean grayActive() { return world != null && world.getGameTime() < grayUntil; }

    private static void checkWorld(ClientLevel level) {
        // Reference comparison: any new level instance, including null, clears all state, so
        // visuals never carry across worlds.
        if (level == world) return;
        clear();
        world = level;
    }

    private static void clear() {
        VISUALS.clear();
        HIDDEN.clear();
        gaze = null;
        grayUntil = 0;
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        checkWorld(mc.level);
        if (world == null || mc.player == null) return;
        long now = world.getGameTime();
        // Inside the realm a persistent kind-6 visual, owner -1, follows the player and is
        // refreshed every tick.
        if (realmWorld()) {
            if (ClientVfxGate.allowed("ronova_finality")) install();
            // Maintained keys never set the top bit since kinds stop at 22, so this key cannot
            // collide with them.
            long key = Long.MIN_VALUE;
            Vec3 p = mc.player.position();
            // Snaps to the nearest 256-block grid cell offset by 0.5: x = 300.5 gives rint(300 /
            // 256) = 1, so 256.5. An offset of 75..150 shifts by 112: x = 360.5 gives 256.5,
            // offset 104, so 368.5.
            double x = Math.rint((p.x - 0.5) / 256) * 256 + 0.5;
            double z = Math.rint((p.z - 0.5) / 256) * 256 + 0.5;
            if (p.x - x > 75 && p.x - x < 150) x += 112;
            Vec3 center = new Vec3(x, 64, z);
            RonovaVisual persistent = VISUALS.get(key);
            // Recreated only when the snapped center moves more than 16 blocks (256 squared),
            // otherwise the existing entry keeps its age.
            if (persistent == null || persistent.fx.origin().distanceToSqr(center) > 256) {
                persistent = new RonovaVisual(new RonovaFinalityVfxPayload(
                        6, -1, center, center, 42, 24_000, 23041L), now - 100, now + 24_000);
                VISUALS.put(key, persistent);
            }
            // Each tick pushes expiry 200 ticks ahead, so the domain lasts 10 seconds after the
            // player leaves the realm.
            persistent.until = now + 200;
        }
        VISUALS.values().removeIf(v -> now >= v.until);
        // Hidden entries are purged only every 20 ticks; `hidesOutline` compares the tick itself,
        // so late purging never shows a stale hide.
        if (now % 20 == 0) HIDDEN.values().removeIf(until -> now >= until);
        if (gaze != null && now >= gazeUntil) gaze = null;
        // Every fourth tick, scan at most three waves near the player.
        if (now % 4 != 0) return;
        int scans = 0;
        for (RonovaVisual visual : VISUALS.values()) {
            if (visual.fx.effect() != 0) continue;
            // Waves count only when the player is within the wave radius plus 32 blocks of its
            // origin.
            if (mc.player.distanceToSqr(visual.fx.origin()) > Math.pow(visual.fx.radius() + 32, 2)) continue;
            try { WaveFx.tick(visual, mc.player.position()); }
            catch (RuntimeException error) { fault("wave tick", error); }
            // Stops after three waves so one tick never runs more than three wave scans however
            // many are near.
            if (++scans >= 3) return;
        }
    }

    public static boolean realmWorld() {
        return world != null && world.dimension().location().toString().equals("tensuramoreskills:ronova_domain");
    }

    /** Strongest impact among nearby visuals at the given partial tick. */
    public static float impact(float partial) {
        if (world == null) return 0;
        Minecraft mc = Minecraft.getInstance();
        float strength = 0;
        for (RonovaVisual visual : VISUALS.values()) {
            // Only visuals within 100 blocks (10,000 squared) count; the kinds skipped below never
            // contribute.
            if (mc.player == null || mc.player.distanceToSqr(visual.fx.origin()) > 10_000) continue;
            int kind = visual.fx.effect();
            if (kind == 3 || kind == 4
                    || kind == 9 || kind == 10
                    || kind == 11 || kind == 12
                    || kind == 16
                    || kind == 22) continue;
            // Age is in seconds, interpolated by the partial tick: 30 ticks old at partial 0.5
            // gives 1.525 s.
            float age = (world.getGameTime() - visual.born + partial) / 20f;
            strength = Math.max(strength, RonovaFilm.impact(kind, age));
        }
        return strength;
    }

    private static boolean active() {
        Minecraft mc = Minecraft.getInstance();
        checkWorld(mc.level);
        // Every graph pass checks this, so with no visuals and no gray timer the whole chain does
        // no work and the output is left untouched.
        return world != null && mc.player != null && ClientVfxGate.allowed("ronova_finality")
                && (!VISUALS.isEmpty() || world.getGameTime() < grayUntil);
    }

    private static void install() {
        if (registered) return;
        registered = true;
        // The stage and policy are passed as given to `CosmicRender`; `build` is handed over as
        // the graph builder.
        CosmicRender.register(ROOT + "feature", RenderStage.FINAL, Compatibility.Policy.SAFE, RonovaFinalityVfxClient::build);
    }

    private static void fault(String pass, Throwable error) {
        // One line per distinct fault: a resource or shader fault must never become a per-frame spam channel.
        if (FAULTS.add(pass + ": " + error))
            LoggerFactory.getLogger("TensuraMoreSkills/RonovaVfx").warn("Ronova VFX {} failed", pass, error);
    }

    private static RenderGraph.Draw guarded(String pass, RenderGraph.Draw action) {
        return context -> {
            // Wraps every pass so a thrown exception or linkage error is logged once through
            // `fault` and the frame continues.
            try { action.render(context); }
            // Graph failures are optional presentation and may not take the local world/session down.
            catch (Exception | LinkageError error) { fault(pass, error); }
        };
    }

    private static void build(RenderGraph.Builder graph, Capabilities capabilities) {
        graph.resource(ROOT + "capture", RenderGraph.Target.hdr(1, false));
        // Two half-float attachments matching the sprite program's outputs: 0 takes `fragColor`, 1
        // takes `emission`.
        graph.resource(ROOT + "objects", new RenderGraph.Target(1, List.of(RenderGraph.Format.RGBA16F,
                RenderGraph.Format.RGBA16F), true, false));
        Map<String, RenderGraph.Access> access = new LinkedHashMap<>();
        access.put("cosmicentropy:scene", RenderGraph.Access.READ);
        access.put(ROOT + "objects", RenderGraph.Access.WRITE);
        // Seven atlas textures are declared, linear-filtered; the atlas chooses repeat or clamp
        // per slot.
        for (int slot = 0; slot < 7; slot++) {
            graph.resource(ROOT + "texture" + slot, new RenderGraph.Texture(RonovaAtlas.texture(slot).toString(),
                    false, false, RenderGraph.Filter.LINEAR,
                    RonovaAtlas.repeat(slot) ? RenderGraph.Wrap.REPEAT : RenderGraph.Wrap.CLAMP));
            access.put(ROOT + "texture" + slot, RenderGraph.Access.READ);
        }
        for (int i = 0; i < RonovaGfx.batches(); i++) {
            String name = ROOT + "mesh" + i;
            // One stream mesh per RonovaGfx batch, sized at 65536 × 36 bytes of vertex data and
            // 98304 indices.
            graph.resource(name, new RenderGraph.StreamMesh(MESH_VERTICES * 36, MESH_INDICES,
                    36, ATTRIBUTES, RenderGraph.Topology.TRIANGLES));
            access.put(name, RenderGraph.Access.READ_WRITE);
        }
        graph.program(ROOT + "sprites", new RenderGraph.Program(Map.of(
                RenderGraph.Stage.VERTEX, SHADERS + "sprites.vert",
                RenderGraph.Stage.FRAGMENT, SHADERS + "sprites.frag"), Map.of(),
                Map.of("Position", 0, "UV", 1, "Color", 2), Map.of("fragColor", 0, "emission", 1)));
        graph.pass(ROOT + "capture_pass", Map.of("cosmicentropy:output", RenderGraph.Access.READ,
                ROOT + "capture", RenderGraph.Access.WRITE), guarded("capture", context -> {
            // Copies the current output into `capture` before anything draws, so the composite can
            // read the untouched scene.
            if (active()) context.blit("cosmicentropy:output", ROOT + "capture", true, false);
        }));
        graph.pass(ROOT + "objects_pass", access, guarded("objects", RonovaFinalityVfxClient::render));
        graph.program(ROOT + "blur", RenderGraph.Program.raster(
                SHARED + "fullscreen.vert", SHARED + "bloom.frag"));
        String previous = ROOT + "objects";
        for (int i = 0; i < 6; i++) {
            String input = previous;
            String target = ROOT + "bloom" + i;
            // The first blur level reads the objects emission attachment (1); each later level
            // reads attachment 0 of the level before.
            int attachment = i == 0 ? 1 : 0;
            // The size argument runs 2, 4, 8, 16, 32, 32 over the six levels, capped at 32.
            graph.resource(target, RenderGraph.Target.hdr(Math.min(32, 1 << (i + 1)), false));
            graph.pass(ROOT + "blur" + i, Map.of(input, RenderGraph.Access.READ, target, RenderGraph.Access.WRITE),
                    guarded("bloom", context -> {
                        if (!active()) return;
                        context.target(target);
                        context.state(PipelineState.FULLSCREEN);
                        context.program(ROOT + "blur");
                        context.texture(input, attachment, 0, "uInput");
                        // The texel step is taken from the bound target's own size, so each level
                        // samples at its own resolution.
                        context.uniform("uTexel", 1f / context.targetWidth(), 1f / context.targetHeight());
                        context.fullscreen();
                    }));
            previous = target;
        }
        graph.resource(ROOT + "glow", RenderGraph.Target.hdr(2, false));
        graph.program(ROOT + "glow", RenderGraph.Program.raster(
                SHARED + "fullscreen.vert", SHARED + "glow.frag"));
        Map<String, RenderGraph.Access> fold = new LinkedHashMap<>();
        // The glow pass declares reads on all six bloom levels so the graph orders it after the
        // whole blur chain.
        for (int i = 0; i < 6; i++) fold.put(ROOT + "bloom" + i, RenderGraph.Access.READ);
        fold.put(ROOT + "glow", RenderGraph.Access.WRITE);
        graph.pass(ROOT + "glow_pass", fold, guarded("glow", context -> {
            if (!active()) return;
            context.target(ROOT + "glow");
            context.state(PipelineState.FULLSCREEN);
            context.program(ROOT + "glow");
            for (int i = 0; i < 6; i++) context.texture(ROOT + "bloom" + i, 0, i, "uBloom" + i);
            context.fullscreen();
        }));
        graph.program(ROOT + "composite", RenderGraph.Program.raster(
                SHARED + "fullscreen.vert", SHADERS + "composite.frag"));
        Map<String, RenderGraph.Access> composite = new LinkedHashMap<>();
        composite.put(ROOT + "capture", RenderGraph.Access.READ);
        composite.put(ROOT + "objects", RenderGraph.Access.READ);
        composite.put(ROOT + "glow", RenderGraph.Access.READ);
        // Texture slots 3, 0 and 5 are the ones the composite binds as ornament, eyes and misc.
        composite.put(ROOT + "texture3", RenderGraph.Access.READ);
        composite.put(ROOT + "texture0", RenderGraph.Access.READ);
        composite.put(ROOT + "texture5", RenderGraph.Access.READ);
        composite.put("cosmicentropy:scene", RenderGraph.Access.READ);
        composite.put("cosmicentropy:output", RenderGraph.Access.WRITE);
        graph.pass(ROOT + "composite_pass", composite, guarded("composite", RonovaFinalityVfxClient::composite));
    }

    private static void render(RenderContext context) {
        if (!active()) return;
        Minecraft mc = Minecraft.getInstance();
        RenderContext.Frame frame = context.frame();
        var rotation = mc.gameRenderer.getMainCamera().rotation();
        // Camera right and up vectors come from the camera rotation; RonovaGfx uses them with the
        // camera position to build sprites.
        Vector3f right = rotation.transform(new Vector3f(1, 0, 0));
        Vector3f up = rotation.transform(new Vector3f(0, 1, 0));
        double now = (double) world.getGameTime() + frame.partialTick();
        RonovaGfx.begin(new Vec3(frame.cameraX(), frame.cameraY(), frame.cameraZ()),
                new Vec3(right.x, right.y, right.z), new Vec3(up.x, up.y, up.z), now,
                frame.partialTick(), frame.seconds());
        context.target(ROOT + "objects");
        // Clears color and the flagged buffers, then copies from the scene, before drawing
        // sprites.
        context.clear(0, 0, 0, 0, true);
        context.blit("cosmicentropy:scene", ROOT + "objects", false, true);
        // The objects target is bound again after the blit so the sprite draws still land in it.
        context.target(ROOT + "objects");
        context.program(ROOT + "sprites");
        context.uniform("uViewProjection", frame.viewProjection());
        context.uniform("uTime", frame.seconds());
        for (RonovaVisual v : VISUALS.values()) {
            if (RonovaGfx.full()) break;
            // Expired entries not yet removed by the tick are skipped, as is anything 512 blocks
            // or more from the camera (262,144 squared).
            if (now >= v.until || RonovaGfx.camera.distanceToSqr(v.fx.origin()) >= 262_144) continue;
            draw(v, now);
        }
        for (int i = 0; i < RonovaGfx.batches(); i++) {
            // Batches with no vertices are skipped; the count is capped at the mesh capacity.
            int count = Math.min(RonovaGfx.count(i), MESH_VERTICES);
            if (count == 0) continue;
            boolean additive = RonovaGfx.additiveBatch(i);
            context.state((additive ? PipelineState.ADDITIVE : PipelineState.TRANSLUCENT)
                    .withCull(PipelineState.Cull.NONE).withDepth(PipelineState.Depth.READ_ONLY));
            context.texture(ROOT + "texture" + RonovaGfx.slotOf(i), 0, 0, "uSprite");
            // Additive batches put 0.85 into emission and translucent ones 0.20, which sets how
            // strongly each feeds the bloom chain.
            context.uniform("uEmission", additive ? 0.85f : 0.20f);
            context.uniform("uAdditive", additive ? 1 : 0);
            ByteBuffer data = RonovaGfx.data(i);
            IntBuffer indices = RonovaGfx.indices(i);
            // Flip both buffers for reading and clamp them to the mesh capacity.
            data.flip();
            indices.flip();
            // Truncates overfull buffers to the capacity the stream mesh was declared with.
            if (data.limit() > MESH_VERTICES * 36) data.limit(MESH_VERTICES * 36);
            if (indices.limit() > MESH_INDICES) indices.limit(MESH_INDICES);
            // The frame index is passed with each upload alongside the mesh name.
            context.uploadMesh(ROOT + "mesh" + i, frame.index(), data, indices);
            context.drawStream(ROOT + "mesh" + i, 1);
        }
    }

    private static void composite(RenderContext context) {
        if (!active()) return;
        RenderContext.Frame frame = context.frame();
        context.target("cosmicentropy:output");
        context.state(PipelineState.FULLSCREEN);
        context.program(ROOT + "composite");
        context.texture(ROOT + "capture", 0, 0, "uScene");
        context.texture(ROOT + "objects", 0, 1, "uObjects");
        context.texture(ROOT + "glow", 0, 2, "uGlow");
        // Attachment -1 binds the scene's depth rather than a color attachment.
        context.texture("cosmicentropy:scene", -1, 3, "uDepth");
        context.texture(ROOT + "texture3", 0, 4, "uOrnament");
        context.texture(ROOT + "texture0", 0, 5, "uEyes");
        context.texture(ROOT + "texture5", 0, 6, "uMisc");
        // Screen uniforms use the same interpolated tick as the sprite pass, along with the realm
        // and gray flags.
        RonovaScreen.uniforms(context, VISUALS.values(), (double) world.getGameTime() + frame.partialTick(),
                realmWorld(), grayActive());
        context.fullscreen();
    }

    private static void draw(RonovaVisual visual, double now) {
        float age = (float) (now - visual.born) / 20f;
        float left = (float) (visual.until - now) / 20f;
        // Fades in over the first 0.25 s and out over the last 0.5 s: at age 0.1 s with 0.2 s
        // left, alpha is 0.4 × 0.4 = 0.16.
        float alpha = Math.min(1f, age * 4) * Math.min(1f, left * 2);
        try {
            // Kinds 9 to 12 and any kind not listed draw nothing here; they act through the gaze,
            // gray and hidden state or the screen passes.
            switch (visual.fx.effect()) {
                case 0 -> WaveFx.draw(visual, age, alpha);
                case 1 -> BeamFx.draw(visual, age, alpha);
                case 4 -> BubbleFx.draw(visual, age, alpha);
                case 2, 18 -> CrowFx.draw(visual, age, alpha);
                case 3, 14 -> ShieldFx.draw(visual, age, alpha);
                case 7, 21, 22 -> GateFx.draw(visual, age, alpha);
                case 13 -> AshFx.draw(visual, age, alpha);
                case 17 -> ReaperFx.draw(visual, age, alpha);
                case 15 -> IncarnateFx.draw(visual, age, alpha);
                case 6 -> DomainFx.draw(visual, age, alpha);
                case 5 -> ChainFx.draw(visual, age, alpha);
                case 16 -> CastFx.draw(visual, age, alpha);
                case 8, 19, 20 -> CopiesFx.draw(visual, age, alpha);
                default -> { }
            }
        } catch (RuntimeException error) {
            fault("effect " + visual.fx.effect(), error);
            // A kind that throws is expired at once, so the next tick drops it instead of retrying
            // every frame.
            visual.until = Math.min(visual.until, (long) now);
        }
    }

    private static void fog(ViewportEvent.ComputeFogColor event) {
        // Fog is left alone when the tracked level is not the current one, before `checkWorld` has
        // run.
        if (world == null || world != Minecraft.getInstance().level) return;
        RonovaScreen.fog(event, VISUALS.values(), world.getGameTime() + event.getPartialTick());
    }

    private static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (world == null || mc.level != world || mc.player == null) return;
        GuiGraphics graphics = event.getGuiGraphics();
        // The overlay hides with the GUI, while any screen is open, or once the gaze has expired.
        if (gaze == null || mc.options.hideGui || mc.screen != null || world.getGameTime() >= gazeUntil) return;
        Entity target = world.getEntity(gaze.ownerId());
        if (target == null) return;
        OverlayElement analysis = OverlayHandler.ANALYSIS_LAYER;
        float scale = analysis.getScale();
        if (!analysis.isShouldRender() || scale <= 0) return;
        // The gaze payload's target x and y are shown as whole percentages clamped to 0..100.
        Component mp = Component.translatable("tensura.attribute.magicule.shortened_name")
                .append(": " + Mth.clamp((int) gaze.target().x, 0, 100) + "%");
        Component ap = Component.translatable("tensura.attribute.aura.shortened_name")
                .append(": " + Mth.clamp((int) gaze.target().y, 0, 100) + "%");
        graphics.pose().pushPose();
        // Drawn 3 scaled pixels below the analysis overlay, at its scale, so it follows that
        // overlay's position and size.
        graphics.pose().translate(analysis.getPosX(), analysis.getBottom() + 3 * scale, 0);
        graphics.pose().scale(scale, scale, 1);
        RenderHelper.drawScaledTextInArea(graphics, mc.font, mp, 7, 0, 95, 20, 0xFFFFFF);
        // The second line sits 11 units below the first, in the overlay's scaled coordinates.
        RenderHelper.drawScaledTextInArea(graphics, mc.font, ap, 7, 9 + 2, 95, 20, 0xFFFFFF);
        graphics.pose().popPose();
    }
}
