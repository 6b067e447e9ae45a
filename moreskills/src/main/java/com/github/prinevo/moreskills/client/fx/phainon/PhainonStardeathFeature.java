/*
 * Registers three render effects for a stardeath event with the CosmicRender graph: a fullscreen
 * sky pass after the sky, a world pass after entities that draws falling meteors with their trails
 * and impact shapes, and a final fullscreen lighting pass over the scene. Each pass fetches its
 * active EffectSpec markers for the current tick from PhainonEntropyMesh and does nothing when the
 * list is empty. Every animated value comes from a 0-to-1 phase of a marker's lifetime, shaped by
 * smoothstep windows, and a distortion above 1 selects the giant variant. Meshes are built inside
 * the graph setup callback, not in the per-frame bodies, as packed native-order float buffers.
 */
package com.github.prinevo.moreskills.client.fx.phainon;

import com.github.prinevo.cosmicentropy.api.render.CosmicRender;
import com.github.prinevo.cosmicentropy.api.render.PipelineState;
import com.github.prinevo.cosmicentropy.api.render.RenderContext;
import com.github.prinevo.cosmicentropy.api.render.RenderGraph;
import com.github.prinevo.cosmicentropy.api.render.RenderStage;
import com.github.prinevo.cosmicentropy.core.EffectSpec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;

public final class PhainonStardeathFeature {
    private PhainonStardeathFeature() {
    }

    /**
     * The sky and lighting passes both read the environment marker, and meteors come from the
     * meteor marker; the lighting pass reads the meteor marker too, so its flashes follow the
     * meteors.
     */
    public static void register(long meteorMarker, long environmentMarker) {
        registerSky(environmentMarker);
        registerWorld(meteorMarker);
        registerLighting(environmentMarker, meteorMarker);
    }

    private static void registerSky(long marker) {
        String id = "moreskills:phainon/stardeath/sky";
        // The graph callback declares the program and the pass, and the inner lambda is the
        // per-frame body. Only the newest environment marker drives the sky, so overlapping events
        // do not stack.
        CosmicRender.register(id, RenderStage.AFTER_SKY, (graph, capabilities) -> {
            String program = id + "/program";
            graph.program(program, RenderGraph.Program.raster(
                    "cosmicentropy:shaders/api/fullscreen.vert",
                    "moreskills:shaders/phainon/stardeath_sky.frag"));
            graph.pass(id + "/draw", Map.of(
                    "cosmicentropy:output", RenderGraph.Access.WRITE
            ), c -> {
                // Markers are looked up by the whole tick, while the phase below adds the partial
                // tick so motion stays smooth between ticks.
                List<EffectSpec> markers = PhainonEntropyMesh.markers(marker, c.frame().tick());
                if (markers.isEmpty()) return;
                EffectSpec e = newest(markers);
                float p = phase(e, c.frame().tick() + c.frame().partialTick());
                // The variant goes to the shader as a float: 1 when distortion exceeds 1, which is
                // the giant case used elsewhere, otherwise 0.
                float b = e.distortion() > 1.0F ? 1.0F : 0.0F;
                c.target("cosmicentropy:output");
                c.state(PipelineState.FULLSCREEN);
                c.program(program);
                c.uniform("uInvViewProj", c.frame().inverseViewProjection());
                c.uniform("uCamera", (float) c.frame().cameraX(),
                        (float) c.frame().cameraY(), (float) c.frame().cameraZ());
                c.uniform("uEventPosition", (float) e.x(), (float) e.y(), (float) e.z());
                c.uniform("uPhase", p);
                c.uniform("uVariant", b);
                c.uniform("uTime", c.frame().seconds());
                c.uniform("uSeed", seed(e));
                c.fullscreen();
            });
        });
    }

    private static void registerWorld(long marker) {
        String id = "moreskills:phainon/stardeath/world";
        // All meshes, textures and programs are created here and referred to by name, and each one
        // the draw body reads is listed with READ access in the pass below.
        CosmicRender.register(id, RenderStage.AFTER_ENTITIES, (graph, capabilities) -> {
            String smallMesh = id + "/small_meteor";
            String giantMesh = id + "/giant_meteor";
            String trailMesh = id + "/trail";
            String discMesh = id + "/impact_disc";
            String domeMesh = id + "/impact_dome";
            String smallTexture = id + "/small_texture";
            String giantTexture = id + "/giant_texture";
            String meteorProgram = id + "/meteor_program";
            String coronaProgram = id + "/corona_program";
            String trailProgram = id + "/trail_program";
            String impactProgram = id + "/impact_program";
            // meteor(16, 30) builds 17 rows of 30 vertices, which is 510 vertices at 24 bytes each
            // and 2880 indices; the giant mesh uses a finer 35 by 58 grid.
            graph.resource(smallMesh, meteor(16, 30));
            graph.resource(giantMesh, meteor(34, 58));
            graph.resource(trailMesh, trail(24));
            graph.resource(discMesh, disc(72));
            graph.resource(domeMesh, dome(12, 56));
            graph.resource(smallTexture, new RenderGraph.Texture(
                    "moreskills:textures/phainon/stardeath_meteor_small.png",
                    true,
                    true));
            graph.resource(giantTexture, new RenderGraph.Texture(
                    "moreskills:textures/phainon/stardeath_meteor_giant.png",
                    true,
                    true));
            // Unlike the raster helper, these programs bind explicit attribute locations, Position
            // at 0 and Normal at 1, which match the two attributes of the meteor mesh.
            graph.program(meteorProgram, new RenderGraph.Program(Map.of(
                    RenderGraph.Stage.VERTEX,
                    "moreskills:shaders/phainon/stardeath_meteor.vert",
                    RenderGraph.Stage.FRAGMENT,
                    "moreskills:shaders/phainon/stardeath_meteor.frag"), Map.of(),
                    Map.of("Position", 0, "Normal", 1),
                    Map.of("fragColor", 0)));
            graph.program(coronaProgram, new RenderGraph.Program(Map.of(
                    RenderGraph.Stage.VERTEX,
                    "moreskills:shaders/phainon/stardeath_corona.vert",
                    RenderGraph.Stage.FRAGMENT,
                    "moreskills:shaders/phainon/stardeath_corona.frag"), Map.of(),
                    Map.of("Position", 0, "Normal", 1),
                    Map.of("fragColor", 0)));
            graph.program(trailProgram, RenderGraph.Program.raster(
                    "moreskills:shaders/phainon/stardeath_trail.vert",
                    "moreskills:shaders/phainon/stardeath_trail.frag"));
            graph.program(impactProgram, RenderGraph.Program.raster(
                    "moreskills:shaders/phainon/stardeath_impact_world.vert",
                    "moreskills:shaders/phainon/stardeath_impact_world.frag"));
            graph.pass(id + "/draw", Map.of(
                    "cosmicentropy:output", RenderGraph.Access.WRITE,
                    smallMesh, RenderGraph.Access.READ,
                    giantMesh, RenderGraph.Access.READ,
                    trailMesh, RenderGraph.Access.READ,
                    discMesh, RenderGraph.Access.READ,
                    domeMesh, RenderGraph.Access.READ,
                    smallTexture, RenderGraph.Access.READ,
                    giantTexture, RenderGraph.Access.READ
            ), c -> {
                // Unlike the sky pass, this pass draws every active marker, and each one gets its
                // own phase.
                List<EffectSpec> markers = PhainonEntropyMesh.markers(marker, c.frame().tick());
                if (markers.isEmpty()) return;
                // The target is set once for the pass, and drawMeteor then switches state and
                // program for each draw.
                c.target("cosmicentropy:output");
                for (EffectSpec e : markers) {
                    drawMeteor(
                            c,
                            e,
                            smallMesh,
                            giantMesh,
                            trailMesh,
                            discMesh,
                            domeMesh,
                            smallTexture,
                            giantTexture,
                            meteorProgram,
                            coronaProgram,
                            trailProgram,
                            impactProgram
                    );
                }
            });
        });
    }

    private static void registerLighting(long marker, long meteorMarker) {
        String id = "moreskills:phainon/stardeath/lighting";
        CosmicRender.register(id, RenderStage.FINAL, (graph, capabilities) -> {
            String program = id + "/program";
            graph.program(program, RenderGraph.Program.raster(
                    "cosmicentropy:shaders/api/fullscreen.vert",
                    "moreskills:shaders/phainon/stardeath_lighting.frag"));
            graph.pass(id + "/draw", Map.of(
                    "cosmicentropy:scene", RenderGraph.Access.READ,
                    "cosmicentropy:output", RenderGraph.Access.WRITE
            ), c -> {
                // The environment marker supplies the event position and phase, as in the sky
                // pass.
                List<EffectSpec> markers = PhainonEntropyMesh.markers(marker, c.frame().tick());
                if (markers.isEmpty()) return;
                EffectSpec e = newest(markers);
                float tick = c.frame().tick() + c.frame().partialTick();
                float p = phase(e, tick);
                float b = e.distortion() > 1.0F ? 1.0F : 0.0F;
                float meteor = 0.0F;
                float approach = 0.0F;
                float impact = 0.0F;
                // Each meteor adds to one of three flash strengths and only the maximum is kept,
                // so several meteors at once never push a value above 1.
                for (EffectSpec mark : PhainonEntropyMesh.markers(meteorMarker, c.frame().tick())) {
                    float mp = phase(mark, tick);
                    if (mark.distortion() > 1.0F) {
                        // Giant approach rises between phase 0.16 and 0.56 and fades between 0.68
                        // and 0.78; at mp 0.36 the rise is 0.5, so the approach is 0.5.
                        approach = Math.max(
                                approach,
                                smooth(0.16F, 0.56F, mp) * (1.0F - smooth(0.68F, 0.78F, mp))
                        );
                        // The giant impact flash rises over 0.58 to 0.61 and fades over 0.82 to
                        // 0.96. It starts just before giantFall finishes its descent at 0.64.
                        impact = Math.max(impact, pulse(mp, 0.58F, 0.61F, 0.82F, 0.96F));
                    } else {
                        // Small meteors flash between 0.70 and 0.97 of their phase and are at full
                        // strength from 0.75 to 0.90.
                        meteor = Math.max(meteor, pulse(mp, 0.70F, 0.75F, 0.90F, 0.97F));
                    }
                }
                c.target("cosmicentropy:output");
                c.state(PipelineState.FULLSCREEN);
                c.program(program);
                // The same scene resource is bound under two sampler names, uScene and uDepth,
                // with different binding arguments.
                c.texture("cosmicentropy:scene", 0, 0, "uScene");
                c.texture("cosmicentropy:scene", -1, 1, "uDepth");
                c.uniform("uInvViewProj", c.frame().inverseViewProjection());
                c.uniform("uCamera", (float) c.frame().cameraX(),
                        (float) c.frame().cameraY(), (float) c.frame().cameraZ());
                c.uniform("uEventPosition", (float) e.x(), (float) e.y(), (float) e.z());
                c.uniform("uResolution", c.frame().width(), c.frame().height());
                c.uniform("uPhase", p);
                c.uniform("uVariant", b);
                c.uniform("uTime", c.frame().seconds());
                c.uniform("uSeed", seed(e));
                c.uniform("uMeteorPulse", meteor);
                c.uniform("uGiantApproach", approach);
                c.uniform("uGiantImpact", impact);
                c.fullscreen();
            });
        });
    }

    /**
     * Draws one marker in up to five draws: the body, a giant corona, the trail, the impact disc
     * and a giant dome. Each draw has its own phase window, so parts outside their window issue no
     * draw at all.
     */
    private static void drawMeteor(
            RenderContext c,
            EffectSpec e,
            String smallMesh,
            String giantMesh,
            String trailMesh,
            String discMesh,
            String domeMesh,
            String smallTexture,
            String giantTexture,
            String meteorProgram,
            String coronaProgram,
            String trailProgram,
            String impactProgram
    ) {
        float p = phase(e, c.frame().tick() + c.frame().partialTick());
        boolean giant = e.distortion() > 1.0F;
        // fall runs from 0 to 1 as the meteor closes on the event point.
        float fall = giant ? giantFall(p) : smallFall(p);
        // Small meteors start 66 to 90 units out, with the extra 24 scaled by bits 8 to 15 of the
        // seed; giants always start 138 out.
        float travel = giant ? 138.0F : 66.0F + seedSlice(e.seed(), 8) * 24.0F;
        float dx = e.dx();
        float dy = e.dy();
        float dz = e.dz();
        // The meteor is offset from the event point by minus the direction times travel times (1 -
        // fall), and it reaches the point when fall is 1. For example, a small meteor with travel
        // 78 and fall 0.5 is offset by 39 times the direction.
        float x = (float) e.x() - dx * travel * (1.0F - fall);
        float y = (float) e.y() - dy * travel * (1.0F - fall);
        float z = (float) e.z() - dz * travel * (1.0F - fall);
        // Small meteor size follows speed but never drops below 0.9.
        float scale = giant ? 30.0F : Math.max(0.9F, e.speed());
        float seed = seed(e);

        // The body stops drawing a little after the impact begins: at 0.655 for a giant, whose
        // impact starts at 0.600, and at 0.790 for a small meteor, whose impact starts at 0.740.
        float bodyEnd = giant ? 0.655F : 0.790F;
        if (p < bodyEnd) {
            c.state(PipelineState.OPAQUE);
            c.program(meteorProgram);
            // Both surface textures are bound for every body draw, and the uGiant uniform carries
            // which variant this is.
            c.texture(smallTexture, 0, 0, "uSmallSurface");
            c.texture(giantTexture, 0, 1, "uGiantSurface");
            worldUniforms(c, e, x, y, z, p, scale, giant ? 1.0F : 0.0F, seed);
            c.draw(giant ? giantMesh : smallMesh, 1);

            // The corona draws the same giant mesh again with additive blending and its own
            // program. It fades in from 0.04 to 0.18 and out from 0.58 to 0.67.
            if (giant) {
                c.state(PipelineState.ADDITIVE);
                c.program(coronaProgram);
                worldUniforms(c, e, x, y, z, p, scale, 1.0F, seed);
                c.uniform("uOpacity", smooth(0.04F, 0.18F, p) * (1.0F - smooth(0.58F, 0.67F, p)));
                c.draw(giantMesh, 1);
            }
        }

        // The trail fades in over the first 8% of the phase and fades out over 0.58 to 0.70 for
        // giants, or 0.70 to 0.82 for small meteors.
        float trailOpacity = smooth(0.0F, 0.08F, p)
                * (1.0F - smooth(giant ? 0.580F : 0.700F, giant ? 0.700F : 0.820F, p));
        // A near-zero opacity skips the draw rather than issuing an invisible one.
        if (trailOpacity > 0.001F) {
            c.state(PipelineState.ADDITIVE);
            c.program(trailProgram);
            c.uniform("uViewProj", c.frame().viewProjection());
            c.uniform("uCamera", (float) c.frame().cameraX(),
                    (float) c.frame().cameraY(), (float) c.frame().cameraZ());
            c.uniform("uCenter", x, y, z);
            c.uniform("uAxis", dx, dy, dz);
            c.uniform("uPhase", p);
            c.uniform("uGiant", giant ? 1.0F : 0.0F);
            c.uniform("uSeed", seed);
            c.uniform("uTime", c.frame().seconds());
            c.uniform("uOpacity", trailOpacity);
            // Length and radius are sent for the unit-sized trail mesh; a small meteor with scale
            // 2 gets length 34 and radius 2.07.
            c.uniform("uLength", giant ? 86.0F : 24.0F + scale * 5.0F);
            c.uniform("uRadius", giant ? 9.5F : 1.35F + scale * 0.36F);
            c.draw(trailMesh, 1);
        }

        // Impact phase spreads from impactStart to 0.91 or 0.94. Opacity fades in over 0.038 of
        // the phase and fades out toward 1; for a giant at p 0.62, t is about 0.526, giving an
        // opacity of about 0.539.
        float impactStart = giant ? 0.600F : 0.740F;
        float impactPhase = smooth(impactStart, giant ? 0.910F : 0.940F, p);
        float impactOpacity = smooth(impactStart, impactStart + 0.038F, p)
                * (1.0F - smooth(giant ? 0.965F : 0.920F, 1.0F, p));
        // Returning here also skips the dome, which reuses the disc's uniforms.
        if (impactOpacity <= 0.001F) return;

        c.state(PipelineState.ADDITIVE);
        c.program(impactProgram);
        c.uniform("uViewProj", c.frame().viewProjection());
        c.uniform("uCamera", (float) c.frame().cameraX(),
                (float) c.frame().cameraY(), (float) c.frame().cameraZ());
        // The impact is centred on the event point, not on the meteor's current position, and is
        // lifted 0.08 on y.
        c.uniform("uCenter", (float) e.x(), (float) e.y() + 0.08F, (float) e.z());
        c.uniform("uImpactPhase", impactPhase);
        c.uniform("uImpactOpacity", impactOpacity);
        c.uniform("uGiant", giant ? 1.0F : 0.0F);
        c.uniform("uSeed", seed);
        c.uniform("uTime", c.frame().seconds());
        c.uniform("uScale", giant ? 62.0F : 8.0F + scale * 2.7F);
        c.uniform("uKind", 0.0F);
        c.draw(discMesh, 1);

        // The dome keeps every uniform set for the disc and changes only uScale and uKind, so it
        // must stay after the disc draw and use the same program.
        if (giant) {
            c.uniform("uScale", 54.0F);
            c.uniform("uKind", 1.0F);
            c.draw(domeMesh, 1);
        }
    }

    /**
     * Uploads the uniforms shared by the body and corona draws. The caller sets the state, the
     * program and any extra uniforms such as uOpacity.
     */
    private static void worldUniforms(
            RenderContext c,
            EffectSpec e,
            float x,
            float y,
            float z,
            float phase,
            float scale,
            float giant,
            float seed
    ) {
        c.uniform("uViewProj", c.frame().viewProjection());
        c.uniform("uCamera", (float) c.frame().cameraX(),
                (float) c.frame().cameraY(), (float) c.frame().cameraZ());
        c.uniform("uCenter", x, y, z);
        c.uniform("uAxis", e.dx(), e.dy(), e.dz());
        c.uniform("uScale", scale);
        c.uniform("uPhase", phase);
        c.uniform("uGiant", giant);
        c.uniform("uSeed", seed);
        c.uniform("uTime", c.frame().seconds());
    }

    /**
     * Returns the marker with the largest startTick; on a tie, the one earliest in the list wins.
     * The list must not be empty, and every caller checks this first.
     */
    private static EffectSpec newest(List<EffectSpec> markers) {
        EffectSpec best = markers.getFirst();
        for (int i = 1; i < markers.size(); i++)
            if (markers.get(i).startTick() > best.startTick()) best = markers.get(i);
        return best;
    }

    private static float phase(EffectSpec e, float tick) {
        // This is the fraction of the marker's lifetime that has passed, clamped to 0..1; for
        // example, start 100, duration 200 and tick 150.5 give 0.2525. A duration below 1 counts
        // as 1, which avoids dividing by zero.
        return clamp((tick - e.startTick()) / Math.max(1.0F, e.durationTicks()));
    }

    private static float smallFall(float p) {
        // The curve is exactly 1 when t is 1, since 1.55 - 0.55 = 1, which happens at p 0.82. At t
        // 0.5 it gives 0.25 × 1.275 ≈ 0.319, so the meteor speeds up as it falls.
        float t = smooth(0.01F, 0.82F, p);
        return t * t * (1.55F - 0.55F * t);
    }

    private static float giantFall(float p) {
        // Slow approach up to 8.4% of the path, then the rest of the descent.
        if (p <= 0.420F) return 0.084F * smooth(0.060F, 0.420F, p);
        // Both branches give 0.084 at p 0.42, so the curve is continuous; at p 0.53 it is 0.084 +
        // 0.916 × 0.5 = 0.542, and it reaches 1 at 0.64.
        return clamp(0.084F + 0.916F * smooth(0.420F, 0.640F, p));
    }

    private static float seed(EffectSpec e) {
        // Maps the low 16 bits of the seed to 0..1.
        return (e.seed() & 0xFFFFL) / 65535.0F;
    }

    private static float seedSlice(long seed, int shift) {
        // Maps the byte at the given bit shift to 0..1; shift 8 reads bits 8 to 15.
        return ((seed >>> shift) & 0xFFL) / 255.0F;
    }

    /**
     * A window that rises from in to inEnd, holds at 1, then falls from outStart to outEnd, and is
     * 0 before and after.
     */
    private static float pulse(float x, float in, float inEnd, float outStart, float outEnd) {
        return smooth(in, inEnd, x) * (1.0F - smooth(outStart, outEnd, x));
    }

    private static float smooth(float a, float b, float x) {
        // Hermite smoothstep from a to b; the 0.0001 floor stops a zero-width or reversed range
        // from dividing by zero.
        float t = clamp((x - a) / Math.max(0.0001F, b - a));
        return t * t * (3.0F - 2.0F * t);
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Builds a unit sphere with rings+1 latitude rows of segments vertices each. The seam is
     * closed by wrapping the index with modulo rather than by duplicating a column, and each pole
     * row collapses to a single point.
     */
    private static RenderGraph.Mesh meteor(int rings, int segments) {
        int vertices = (rings + 1) * segments;
        // Each vertex is 24 bytes: the displaced position, then the unit normal, with three floats
        // each.
        ByteBuffer data = ByteBuffer.allocate(vertices * 24).order(ByteOrder.nativeOrder());
        for (int r = 0; r <= rings; r++) {
            double v = (double) r / rings;
            double phi = Math.PI * v;
            for (int s = 0; s < segments; s++) {
                double u = (double) s / segments;
                double theta = Math.PI * 2.0 * u;
                float sx = (float) (Math.sin(phi) * Math.cos(theta));
                float sy = (float) Math.cos(phi);
                float sz = (float) (Math.sin(phi) * Math.sin(theta));
                // Bumps the radius to between about 0.825 and 0.995; the normal written next is
                // the undisplaced sphere direction, not the normal of the bumped surface.
                float macro =
                        0.910F
                                + 0.050F * (float) Math.sin(theta * 3.0 + phi * 5.0)
                                + 0.035F * (float) Math.sin(theta * 7.0 - phi * 4.0);
                data.putFloat(sx * macro).putFloat(sy * macro).putFloat(sz * macro);
                data.putFloat(sx).putFloat(sy).putFloat(sz);
            }
        }
        // Makes two triangles per quad between row r and row r+1, wound a,c,b then b,c,d; trail
        // and dome use the same pattern.
        int[] indices = new int[rings * segments * 6];
        int at = 0;
        for (int r = 0; r < rings; r++) {
            for (int s = 0; s < segments; s++) {
                int n = (s + 1) % segments;
                int a = r * segments + s;
                int b = r * segments + n;
                int c = (r + 1) * segments + s;
                int d = (r + 1) * segments + n;
                indices[at++] = a;
                indices[at++] = c;
                indices[at++] = b;
                indices[at++] = b;
                indices[at++] = c;
                indices[at++] = d;
            }
        }
        return new RenderGraph.Mesh(data.array(), 24, indices, java.util.List.of(
                new RenderGraph.Attribute(0, 3, RenderGraph.AttributeType.FLOAT, false, false, 0),
                new RenderGraph.Attribute(1, 3, RenderGraph.AttributeType.FLOAT, false, false, 12)
        ), RenderGraph.Topology.TRIANGLES);
    }

    /**
     * Builds a tapered open tube of four rings along y from 0 to 1, with the radius shrinking from
     * 1 to 0.03; trail(24) gives 96 vertices and 432 indices. Vertices carry only a position, 12
     * bytes each.
     */
    private static RenderGraph.Mesh trail(int segments) {
        int rings = 4;
        ByteBuffer data = ByteBuffer.allocate(rings * segments * 12).order(ByteOrder.nativeOrder());
        float[] sections = new float[]{0.0F, 0.24F, 0.58F, 1.0F};
        float[] radii = new float[]{1.0F, 0.82F, 0.42F, 0.03F};
        for (int r = 0; r < rings; r++) {
            for (int s = 0; s < segments; s++) {
                double a = Math.PI * 2.0 * s / segments;
                data.putFloat((float) Math.cos(a) * radii[r])
                        .putFloat(sections[r])
                        .putFloat((float) Math.sin(a) * radii[r]);
            }
        }
        int[] indices = new int[(rings - 1) * segments * 6];
        int at = 0;
        for (int r = 0; r < rings - 1; r++) {
            for (int s = 0; s < segments; s++) {
                int n = (s + 1) % segments;
                int a = r * segments + s;
                int b = r * segments + n;
                int c = (r + 1) * segments + s;
                int d = (r + 1) * segments + n;
                indices[at++] = a;
                indices[at++] = c;
                indices[at++] = b;
                indices[at++] = b;
                indices[at++] = c;
                indices[at++] = d;
            }
        }
        return new RenderGraph.Mesh(data.array(), 12, indices, java.util.List.of(
                new RenderGraph.Attribute(0, 3, RenderGraph.AttributeType.FLOAT, false, false, 0)
        ), RenderGraph.Topology.TRIANGLES);
    }

    private static RenderGraph.Mesh disc(int segments) {
        // Builds one centre vertex, an inner ring at radius 0.46 and an outer ring at radius 1,
        // all flat at y 0; disc(72) has 145 vertices.
        ByteBuffer data = ByteBuffer.allocate((segments * 2 + 1) * 12).order(ByteOrder.nativeOrder());
        data.putFloat(0).putFloat(0).putFloat(0);
        for (int ring = 0; ring < 2; ring++) {
            float radius = ring == 0 ? 0.46F : 1.0F;
            for (int s = 0; s < segments; s++) {
                double a = Math.PI * 2.0 * s / segments;
                data.putFloat((float) Math.cos(a) * radius)
                        .putFloat(0)
                        .putFloat((float) Math.sin(a) * radius);
            }
        }
        // Uses nine indices per segment: one centre fan triangle and two triangles joining the
        // inner and outer rings.
        int[] indices = new int[segments * 9];
        int at = 0;
        int inner = 1;
        int outer = 1 + segments;
        for (int s = 0; s < segments; s++) {
            int n = (s + 1) % segments;
            indices[at++] = 0;
            indices[at++] = inner + s;
            indices[at++] = inner + n;
            indices[at++] = inner + s;
            indices[at++] = outer + s;
            indices[at++] = inner + n;
            indices[at++] = inner + n;
            indices[at++] = outer + s;
            indices[at++] = outer + n;
        }
        return new RenderGraph.Mesh(data.array(), 12, indices, java.util.List.of(
                new RenderGraph.Attribute(0, 3, RenderGraph.AttributeType.FLOAT, false, false, 0)
        ), RenderGraph.Topology.TRIANGLES);
    }

    /**
     * Builds a hemisphere from the equator row at y 0 up to a top row at y 1, where cos of pi/2
     * puts every vertex at almost zero radius; dome(12, 56) gives 728 vertices.
     */
    private static RenderGraph.Mesh dome(int rings, int segments) {
        int vertices = (rings + 1) * segments;
        ByteBuffer data = ByteBuffer.allocate(vertices * 12).order(ByteOrder.nativeOrder());
        for (int r = 0; r <= rings; r++) {
            double v = (double) r / rings;
            double phi = v * Math.PI * 0.5;
            float rr = (float) Math.cos(phi);
            float y = (float) Math.sin(phi);
            for (int s = 0; s < segments; s++) {
                double a = Math.PI * 2.0 * s / segments;
                data.putFloat((float) Math.cos(a) * rr)
                        .putFloat(y)
                        .putFloat((float) Math.sin(a) * rr);
            }
        }
        int[] indices = new int[rings * segments * 6];
        int at = 0;
        for (int r = 0; r < rings; r++) {
            for (int s = 0; s < segments; s++) {
                int n = (s + 1) % segments;
                int a = r * segments + s;
                int b = r * segments + n;
                int c = (r + 1) * segments + s;
                int d = (r + 1) * segments + n;
                indices[at++] = a;
                indices[at++] = c;
                indices[at++] = b;
                indices[at++] = b;
                indices[at++] = c;
                indices[at++] = d;
            }
        }
        return new RenderGraph.Mesh(data.array(), 12, indices, java.util.List.of(
                new RenderGraph.Attribute(0, 3, RenderGraph.AttributeType.FLOAT, false, false, 0)
        ), RenderGraph.Topology.TRIANGLES);
    }
}
