/*
 * Renders the atomic edict effect through a render graph with three stages. First the scene is
 * turned into a two-attachment surface and the effect's models are drawn into it. Then the glow
 * attachment is blurred through a bloom chain at falling and rising sizes. Finally the surface and
 * the bloom are composited into the output. activate registers the graph once, and deactivate
 * closes it. Every pass reads per-frame state from MitamaAtomicEdictVfxClient.atomicSnapshot(), so
 * the graph can stay registered while the effect fades to nothing.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.cosmicentropy.api.render.Compatibility;
import com.github.prinevo.cosmicentropy.api.render.CosmicRender;
import com.github.prinevo.cosmicentropy.api.render.PipelineState;
import com.github.prinevo.cosmicentropy.api.render.RenderContext;
import com.github.prinevo.cosmicentropy.api.render.RenderGraph;
import com.github.prinevo.cosmicentropy.api.render.RenderStage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MitamaAtomicEdictEntropyFeature {
    /**
     * Every resource, program and pass id is built from ROOT, so all of them share the namespace
     * of the registration id ROOT + "/luxury".
     */
    private static final String ROOT = "tensuramoreskills:mitama_atomic_edict";
    private static final String SH = "tensuramoreskills:shaders/mitama/";
    private static final String API = "cosmicentropy:shaders/api/";
    private static final String TUBE = ROOT + "/tube";
    private static final String PANEL = ROOT + "/panel";
    private static final String RING = ROOT + "/ring";
    private static final String SURFACE = ROOT + "/surface_target";
    private static final String HALF = ROOT + "/bloom_half";
    private static final String QUARTER = ROOT + "/bloom_quarter";
    private static final String EIGHTH = ROOT + "/bloom_eighth";
    private static final String SIXTEENTH = ROOT + "/bloom_sixteenth";
    private static final String UP_EIGHTH = ROOT + "/bloom_up_eighth";
    private static final String UP_QUARTER = ROOT + "/bloom_up_quarter";
    private static final String UP_HALF = ROOT + "/bloom_up_half";
    private static final String WORLD_PROGRAM = ROOT + "/world_program";
    private static final String SURFACE_PROGRAM = ROOT + "/surface_program";
    private static final String PREFILTER = ROOT + "/bloom_prefilter";
    private static final String DOWN = ROOT + "/bloom_down";
    private static final String UP = ROOT + "/bloom_up";
    private static final String COMPOSITE = ROOT + "/luxury_composite";
    /**
     * Non-null only while the graph is registered; activate and deactivate both use it as the
     * guard against registering or closing twice.
     */
    private static CosmicRender.Registration registration;
    private static boolean initialized;

    private MitamaAtomicEdictEntropyFeature() {}

    public static synchronized void init() {
        if (initialized) return;
        initialized = true;
    }

    /**
     * Synchronized together with deactivate so that the null check and the register or close call
     * cannot interleave between threads.
     */
    public static synchronized void activate() {
        init();
        if (registration != null) return;
        register();
    }

    public static synchronized void deactivate() {
        if (registration == null) return;
        registration.close();
        registration = null;
    }

    /**
     * On failure registration stays null, so the next activate call retries the registration
     * instead of treating the graph as installed.
     */
    private static void register() {
        try {
            registration = CosmicRender.register(ROOT + "/luxury", RenderStage.PRE_COMPOSITE, Compatibility.Policy.COOPERATIVE, (graph, capabilities) -> {
                graph.resource(TUBE, new RenderGraph.Model("tensuramoreskills:models/vfx/mitama_atomic_tube.gltf"));
                graph.resource(PANEL, new RenderGraph.Model("tensuramoreskills:models/vfx/mitama_atomic_panel.gltf"));
                graph.resource(RING, new RenderGraph.Model("tensuramoreskills:models/vfx/mitama_atomic_ring.gltf"));
                // Two RGBA16F attachments: the passes below write colour to attachment 0 and glow
                // to attachment 1, and only attachment 1 feeds the bloom.
                graph.resource(SURFACE, new RenderGraph.Target(1, List.of(RenderGraph.Format.RGBA16F, RenderGraph.Format.RGBA16F), true, false, false));
                graph.resource(HALF, RenderGraph.Target.hdr(2, false));
                graph.resource(QUARTER, RenderGraph.Target.hdr(4, false));
                graph.resource(EIGHTH, RenderGraph.Target.hdr(8, false));
                graph.resource(SIXTEENTH, RenderGraph.Target.hdr(16, false));
                // The upsample targets are separate from the downsample targets because each up
                // pass still reads a downsample target as its "high" input, and writing into that
                // target would overwrite what it reads; each is created with the same arguments as
                // the target it is paired with.
                graph.resource(UP_EIGHTH, RenderGraph.Target.hdr(8, false));
                graph.resource(UP_QUARTER, RenderGraph.Target.hdr(4, false));
                graph.resource(UP_HALF, RenderGraph.Target.hdr(2, false));

                graph.program(WORLD_PROGRAM, new RenderGraph.Program(
                        Map.of(RenderGraph.Stage.VERTEX, SH + "mitama_atomic_world.vert",
                                RenderGraph.Stage.FRAGMENT, SH + "mitama_atomic_world.frag"),
                        Map.of(),
                        Map.of("Position", 0, "Normal", 1),
                        Map.of("fragColor", 0)));
                // Its two outputs, fragColor and fragGlow, map to attachments 0 and 1 of SURFACE,
                // which must stay in step with the drawBuffers call in the surface pass.
                graph.program(SURFACE_PROGRAM, new RenderGraph.Program(
                        Map.of(RenderGraph.Stage.VERTEX, API + "fullscreen.vert",
                                RenderGraph.Stage.FRAGMENT, SH + "mitama_atomic_surface.frag"),
                        Map.of(),
                        Map.of(),
                        Map.of("fragColor", 0, "fragGlow", 1)));
                graph.program(PREFILTER, RenderGraph.Program.raster(API + "fullscreen.vert", API + "bloom_prefilter.frag"));
                graph.program(DOWN, RenderGraph.Program.raster(API + "fullscreen.vert", API + "bloom_downsample.frag"));
                graph.program(UP, RenderGraph.Program.raster(API + "fullscreen.vert", API + "bloom_upsample.frag"));
                graph.program(COMPOSITE, RenderGraph.Program.raster(API + "fullscreen.vert", SH + "mitama_atomic_composite.frag"));

                graph.pass(ROOT + "/surface", Map.of(
                        "cosmicentropy:scene", RenderGraph.Access.READ,
                        SURFACE, RenderGraph.Access.WRITE), context -> {
                    // The snapshot is read again inside each pass because the client replaces it
                    // every frame, and it may be null.
                    MitamaAtomicEdictVfxClient.AtomicRenderSnapshot snap = MitamaAtomicEdictVfxClient.atomicSnapshot();
                    context.blit("cosmicentropy:scene", SURFACE, false, true);
                    context.target(SURFACE);
                    // Both attachments are cleared to zero, so glow from the previous frame cannot
                    // leak into the bloom.
                    context.clearAttachment(0, 0, 0, 0, 0);
                    context.clearAttachment(1, 0, 0, 0, 0);
                    context.drawBuffers(new int[]{0, 1});
                    context.state(PipelineState.FULLSCREEN);
                    context.program(SURFACE_PROGRAM);
                    context.texture("cosmicentropy:scene", 0, 0, "uScene");
                    // attachment index -1 selects the depth buffer
                    context.texture("cosmicentropy:scene", -1, 1, "uDepth");
                    // When there is no live effect, the fullscreen pass still runs with uEnabled
                    // 0, so SURFACE is always filled for the passes that read it later.
                    if (active(snap)) bind(context, snap);
                    else context.uniform("uEnabled", 0);
                    context.fullscreen();
                    // The draw-buffer list is reset to empty after every pass that sets one, so
                    // the next pass starts from a known state.
                    context.drawBuffers(new int[0]);
                });

                // A single access map is shared by both world passes; each of them writes SURFACE,
                // which orders them after the surface pass.
                var worldAccess = new LinkedHashMap<String, RenderGraph.Access>();
                worldAccess.put(TUBE, RenderGraph.Access.READ);
                worldAccess.put(PANEL, RenderGraph.Access.READ);
                worldAccess.put(RING, RenderGraph.Access.READ);
                worldAccess.put(SURFACE, RenderGraph.Access.WRITE);
                // Draws the models into attachment 0 with translucent blending and uEmissionPass
                // 0; it skips the whole pass when active() is false.
                graph.pass(ROOT + "/world_color", worldAccess, context -> {
                    MitamaAtomicEdictVfxClient.AtomicRenderSnapshot snap = MitamaAtomicEdictVfxClient.atomicSnapshot();
                    if (!active(snap)) return;
                    context.target(SURFACE);
                    context.drawBuffers(new int[]{0});
                    context.state(PipelineState.TRANSLUCENT);
                    context.program(WORLD_PROGRAM);
                    bind(context, snap);
                    context.uniform("uEmissionPass", 0);
                    drawWorld(context, snap);
                    context.drawBuffers(new int[0]);
                });
                // Redraws the same models into attachment 1 with additive blending and
                // uEmissionPass 1, so the glow builds up separately from the colour.
                graph.pass(ROOT + "/world_emission", worldAccess, context -> {
                    MitamaAtomicEdictVfxClient.AtomicRenderSnapshot snap = MitamaAtomicEdictVfxClient.atomicSnapshot();
                    if (!active(snap)) return;
                    context.target(SURFACE);
                    context.drawBuffers(new int[]{1});
                    context.state(PipelineState.ADDITIVE);
                    context.program(WORLD_PROGRAM);
                    bind(context, snap);
                    context.uniform("uEmissionPass", 1);
                    drawWorld(context, snap);
                    context.drawBuffers(new int[0]);
                });

                // Reads only attachment 1 (the glow) of SURFACE. The threshold and knee uniforms
                // decide how much of it enters the bloom chain.
                graph.pass(ROOT + "/prefilter", Map.of(SURFACE, RenderGraph.Access.READ, HALF, RenderGraph.Access.WRITE), context -> {
                    context.target(HALF);
                    context.clearAttachment(0, 0, 0, 0, 0);
                    context.state(PipelineState.FULLSCREEN);
                    context.program(PREFILTER);
                    context.texture(SURFACE, 1, 0, "uEmission");
                    context.uniform("uThreshold", 0.47F);
                    context.uniform("uKnee", 0.32F);
                    context.uniform("uGraphicHardness", 0.28F);
                    context.fullscreen();
                });
                // Downsample chain: HALF to QUARTER to EIGHTH to SIXTEENTH, each pass reading the
                // output of the one before it.
                down(graph, HALF, QUARTER, "down_quarter");
                down(graph, QUARTER, EIGHTH, "down_eighth");
                down(graph, EIGHTH, SIXTEENTH, "down_sixteenth");
                // Upsample chain back up to half size. Each step blends the lower-resolution
                // result with the matching downsample level, using a scatter that falls from 0.78
                // to 0.66.
                up(graph, SIXTEENTH, EIGHTH, UP_EIGHTH, "up_eighth", 0.78F);
                up(graph, UP_EIGHTH, QUARTER, UP_QUARTER, "up_quarter", 0.72F);
                up(graph, UP_QUARTER, HALF, UP_HALF, "up_half", 0.66F);
                // Always writes the output, even when the effect is inactive; in that case both
                // live uniforms are set to 0.
                graph.pass(ROOT + "/composite", Map.of(
                        SURFACE, RenderGraph.Access.READ,
                        UP_HALF, RenderGraph.Access.READ,
                        "cosmicentropy:output", RenderGraph.Access.WRITE), context -> {
                    MitamaAtomicEdictVfxClient.AtomicRenderSnapshot snap = MitamaAtomicEdictVfxClient.atomicSnapshot();
                    context.target("cosmicentropy:output");
                    context.state(PipelineState.FULLSCREEN);
                    context.program(COMPOSITE);
                    context.texture(SURFACE, 0, 0, "uColor");
                    context.texture(UP_HALF, 0, 1, "uBloom");
                    // Math.max(1, ...) prevents a division by zero on a zero-sized frame; a
                    // 1920-pixel width gives 1/1920, about 0.00052.
                    context.uniform("uInvResolution", 1.0F / Math.max(1, context.frame().width()), 1.0F / Math.max(1, context.frame().height()));
                    context.uniform("uStrength", 1.88F);
                    context.uniform("uTime", context.frame().seconds());
                    if (active(snap)) {
                        context.uniform("uReleaseLive", snap.releaseLive());
                        context.uniform("uChargeLive", snap.chargeLive());
                    } else {
                        context.uniform("uReleaseLive", 0.0F);
                        context.uniform("uChargeLive", 0.0F);
                    }
                    context.fullscreen();
                });
            });
        } catch (Throwable error) {
            registration = null;
            System.err.println("[TensuraMoreSkills][AtomicEntropy] registration failed: " + error);
        }
    }

    /**
     * Adds one downsample pass that clears the target and runs the shared bloom_downsample program
     * over the from texture.
     */
    private static void down(RenderGraph.Builder graph, String from, String to, String name) {
        graph.pass(ROOT + "/" + name, Map.of(from, RenderGraph.Access.READ, to, RenderGraph.Access.WRITE), context -> {
            context.target(to);
            context.clearAttachment(0, 0, 0, 0, 0);
            context.state(PipelineState.FULLSCREEN);
            context.program(DOWN);
            context.texture(from, 0, 0, "uInput");
            context.fullscreen();
        });
    }

    /**
     * Adds one upsample pass: low is bound to unit 0 and high to unit 1, and the result is written
     * to the separate target to.
     */
    private static void up(RenderGraph.Builder graph, String low, String high, String to, String name, float scatter) {
        graph.pass(ROOT + "/" + name, Map.of(low, RenderGraph.Access.READ, high, RenderGraph.Access.READ, to, RenderGraph.Access.WRITE), context -> {
            context.target(to);
            context.clearAttachment(0, 0, 0, 0, 0);
            context.state(PipelineState.FULLSCREEN);
            context.program(UP);
            context.texture(low, 0, 0, "uLow");
            context.texture(high, 0, 1, "uHigh");
            context.uniform("uScatter", scatter);
            context.fullscreen();
        });
    }

    /**
     * Draws the same fixed sequence of model, mode and instance count in both world passes, so the
     * colour and emission layers line up.
     */
    private static void drawWorld(RenderContext context, MitamaAtomicEdictVfxClient.AtomicRenderSnapshot snap) {
        draw(context, TUBE, snap, 0, 228);
        draw(context, TUBE, snap, 1, 420);
        draw(context, TUBE, snap, 2, 72);
        draw(context, PANEL, snap, 3, 288);
        draw(context, TUBE, snap, 4, 112);
        draw(context, TUBE, snap, 5, 144);
        draw(context, TUBE, snap, 6, 4);
        draw(context, TUBE, snap, 7, 144);
        draw(context, RING, snap, 8, 10);
        draw(context, TUBE, snap, 10, 156);
        draw(context, RING, snap, 11, 3);
        draw(context, TUBE, snap, 12, 180);
    }

    /**
     * The shader receives the instance count both as uInstanceCount (as a float) and as the draw's
     * instance count.
     */
    private static void draw(RenderContext context, String model, MitamaAtomicEdictVfxClient.AtomicRenderSnapshot snap, int mode, int count) {
        context.uniform("uMode", mode);
        context.uniform("uInstanceCount", (float) count);
        context.draw(model, count);
    }

    /**
     * Uploads the camera from the frame and the effect state from the snapshot; the caller must
     * already have bound a program that declares these uniforms.
     */
    private static void bind(RenderContext context, MitamaAtomicEdictVfxClient.AtomicRenderSnapshot snap) {
        context.uniform("uEnabled", 1);
        context.uniform("uViewProj", context.frame().viewProjection());
        context.uniform("uInvViewProj", context.frame().inverseViewProjection());
        context.uniform("uResolution", context.frame().width(), context.frame().height());
        context.uniform("uCamera", (float) context.frame().cameraX(), (float) context.frame().cameraY(), (float) context.frame().cameraZ());
        context.uniform("uCenter", (float) snap.x(), (float) snap.y(), (float) snap.z());
        context.uniform("uRadius", snap.radius());
        context.uniform("uAge", snap.age());
        context.uniform("uReleaseTick", (float) snap.releaseTick());
        context.uniform("uDuration", (float) snap.durationTicks());
        context.uniform("uChargeLive", snap.chargeLive());
        context.uniform("uReleaseLive", snap.releaseLive());
        context.uniform("uAftermath", snap.aftermath());
        context.uniform("uHold", snap.hold());
        context.uniform("uTime", context.frame().seconds());
        context.uniform("uSeed", seed(snap.seed()));
    }

    /**
     * Counts the effect as live when any one of charge, release or aftermath is above 0.001; a
     * null snapshot counts as inactive.
     */
    private static boolean active(MitamaAtomicEdictVfxClient.AtomicRenderSnapshot snap) {
        return snap != null && (snap.chargeLive() > 0.001F || snap.releaseLive() > 0.001F || snap.aftermath() > 0.001F);
    }

    /**
     * Keeps the low 24 bits and scales them to 0 to 1: 0 gives 0.0, 0xffffff gives 1.0, and
     * 0x1000000 gives 0.0 because its higher bits are dropped.
     */
    private static float seed(long value) {
        return (float) ((value & 0xffffffL) / 16777215.0D);
    }
}
