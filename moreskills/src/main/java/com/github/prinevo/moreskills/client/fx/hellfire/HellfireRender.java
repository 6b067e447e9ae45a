/*
 * Keeps a table of flame effects received from the server, keyed by owner, kind and target, and
 * draws them through a cosmicentropy render graph. spawn merges, refreshes or removes entries and
 * registers the graph on first use. Each frame the capture pass copies the screen, and draw prunes
 * expired entries and packs up to 24 flames into three vec4 uniform arrays, retained flames first
 * and idle shells after. The blur and composite passes then reuse the count that draw left behind.
 * All state is static and belongs to the client level captured in spawn.
 */
package com.github.prinevo.moreskills.client.fx.hellfire;

import com.github.prinevo.cosmicentropy.api.render.Capabilities;
import com.github.prinevo.cosmicentropy.api.render.CosmicRender;
import com.github.prinevo.cosmicentropy.api.render.PipelineState;
import com.github.prinevo.cosmicentropy.api.render.RenderContext;
import com.github.prinevo.cosmicentropy.api.render.RenderGraph;
import com.github.prinevo.moreskills.net.msg.HellfireVfxPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

/** Retained cosmicentropy flame instances, kept on the CPU and drawn as one fullscreen volume pass. */
public final class HellfireRender {
    /**
     * Identity of a flame: a payload with the same owner, kind and target replaces the entry
     * instead of adding one.
     */
    private record Key(int owner, int kind, int target) {
    }

    /**
     * start stays fixed across refreshes and until is the tick at which the entry expires.
     */
    private record Active(HellfireVfxPayload.Flame flame, long start, long until) {
    }

    /**
     * Insertion-ordered, and replacing a key keeps its position, which settles ties during
     * eviction.
     */
    private static final Map<Key, Active> ACTIVE = new LinkedHashMap<>();
    /**
     * Four floats per slot for 24 slots; both packing loops stop at 24, so indices stay in range.
     */
    private static final float[] START = new float[24 * 4];
    private static final float[] END = new float[24 * 4];
    private static final float[] META = new float[24 * 4];
    private static boolean registered;
    private static int count;

    /**
     * A mismatch with the current level clears the whole table.
     */
    private static ClientLevel level;

    private HellfireRender() {
    }

    public static void clear() {
        ACTIVE.clear();
    }

    public static void spawn(HellfireVfxPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            return;
        }
        if (!registered) {
            CosmicRender.register("tensuramoreskills:hellfire", HellfireRender::build);
            registered = true;
        }
        if (level != client.level) {
            ACTIVE.clear();
            level = client.level;
        }
        long now = client.level.getGameTime();
        for (HellfireVfxPayload.Flame flame : payload.flames()) {
            if (flame.kind() >= 8) {
                continue; // kinds from 8 on are not rendered here
            }
            Key key = new Key(flame.owner(), flame.kind(), flame.key());
            // A life of zero means removal. Kind 0 with key -1 removes every kind-0 entry of that
            // owner with the same tier, whatever its target.
            if (flame.life() == 0) {
                if (flame.kind() == 0 && flame.key() == -1) {
                    ACTIVE.entrySet()
                            .removeIf(e -> e.getKey().owner() == flame.owner()
                                    && e.getKey().kind() == 0
                                    && e.getValue().flame().tier() == flame.tier());
                } else {
                    ACTIVE.remove(key);
                }
                continue;
            }
            Active prior = ACTIVE.get(key);
            // Refreshing a live entry keeps its start, so the shader age keeps counting, while an
            // entry that has reached until restarts. For example, start 100 and until 140, refreshed
            // at 130 with life 20, keeps start 100 and gets until 150.
            long started = prior == null || now >= prior.until() ? now : prior.start();
            ACTIVE.put(key, new Active(flame, started, now + flame.life()));
        }
        // Caps the table at 128 by dropping the entry with the highest priority number, taking the
        // earliest inserted on ties. Kinds 2 and 3 go first, then 0 and 1, then 4, 6 and 7, and
        // kind 5 goes last.
        while (ACTIVE.size() > 128) {
            Key discard = null;
            int lowest = -1;
            for (var entry : ACTIVE.entrySet()) {
                int priority = priority(entry.getValue().flame().kind());
                if (priority > lowest) {
                    lowest = priority;
                    discard = entry.getKey();
                }
            }
            ACTIVE.remove(discard);
        }
    }

    private static void build(RenderGraph.Builder graph, Capabilities caps) {
        String p = "tensuramoreskills:hellfire/";
        String shaders = "tensuramoreskills:shaders/hellfire/";
        // The access maps chain the passes: capture fills scene, the volume pass fills flame, blur
        // reads flame, and composite reads all three into cosmicentropy:output.
        graph.resource(p + "scene", RenderGraph.Target.hdr(1, false));
        graph.resource(p + "flame", RenderGraph.Target.hdr(2, false));
        graph.resource(p + "blur", RenderGraph.Target.hdr(2, false));
        graph.program(p + "volume", RenderGraph.Program.raster(shaders + "fullscreen.vert", shaders + "flame.frag"));
        graph.program(p + "blur_program", RenderGraph.Program.raster(shaders + "fullscreen.vert", shaders + "blur.frag"));
        graph.program(p + "composite_program", RenderGraph.Program.raster(shaders + "fullscreen.vert", shaders + "composite.frag"));
        graph.pass(p + "capture", Map.of("cosmicentropy:output", RenderGraph.Access.READ, p + "scene", RenderGraph.Access.WRITE), c -> {
            // Skipped when nothing is live or the level changed, so scene is left untouched for
            // that frame.
            if ((!ACTIVE.isEmpty() || HellfireIdleClient.active())
                    && Minecraft.getInstance().level == level) {
                c.blit("cosmicentropy:output", p + "scene", true, false);
            }
        });
        graph.pass(p + "volume_pass", Map.of("cosmicentropy:scene", RenderGraph.Access.READ, p + "flame", RenderGraph.Access.WRITE), HellfireRender::draw);
        graph.pass(p + "blur_pass", Map.of(p + "flame", RenderGraph.Access.READ, p + "blur", RenderGraph.Access.WRITE), c -> {
            // count is written by draw in the volume pass, which writes the flame target this pass
            // reads.
            if (count == 0) {
                return;
            }
            c.target(p + "blur");
            c.state(PipelineState.FULLSCREEN);
            c.program(p + "blur_program");
            c.texture(p + "flame", 0, 0, "uFlame");
            c.uniform("uTexel", 1f / c.targetWidth(), 1f / c.targetHeight());
            c.uniform("uActive", count);
            c.fullscreen();
        });
        graph.pass(p + "composite_pass", Map.of(p + "scene", RenderGraph.Access.READ, p + "flame", RenderGraph.Access.READ, p + "blur", RenderGraph.Access.READ, "cosmicentropy:output", RenderGraph.Access.WRITE), c -> {
            if (count == 0) {
                return;
            }
            c.target("cosmicentropy:output");
            c.state(PipelineState.FULLSCREEN);
            c.program(p + "composite_program");
            c.texture(p + "scene", 0, 0, "uScene");
            c.texture(p + "flame", 0, 1, "uFlame");
            c.texture(p + "blur", 0, 2, "uBloom");
            c.uniform("uActive", count);
            c.uniform("uTime", c.frame().seconds());
            c.uniform("uTexel", 1f / c.frame().width(), 1f / c.frame().height());
            c.fullscreen();
        });
    }

    private static void draw(RenderContext c) {
        // Reset first so every early return leaves the later passes with nothing to draw.
        count = 0;
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.level != level) {
            ACTIVE.clear();
            return;
        }
        long now = client.level.getGameTime();
        // An entry is gone on the tick equal to its until.
        ACTIVE.values().removeIf(active -> active.until() <= now);
        if (ACTIVE.isEmpty() && !HellfireIdleClient.active()) {
            return;
        }
        RenderContext.Frame frame = c.frame();
        ArrayList<Active> sorted = new ArrayList<>(ACTIVE.values());
        // Lower priority numbers take slots first, so kind 5 comes before the rest. Within a
        // priority, the flame closer to the camera wins.
        sorted.sort(Comparator.comparingInt((Active a) -> priority(a.flame().kind()))
                .thenComparingDouble(a -> distance(a.flame(), frame)));
        for (Active value : sorted) {
            HellfireVfxPayload.Flame f = value.flame();
            if (count >= 24) {
                break;
            }
            double sx = f.x(), sy = f.y(), sz = f.z(), ex = f.ex(), ey = f.ey(), ez = f.ez();
            // Kinds 1, 4 and 7 follow their owner: the start moves to the owner and the end shifts
            // by the same offset, so the segment keeps its direction and length. An unloaded owner
            // skips the flame without using a slot.
            if (f.kind() == 1 || f.kind() == 4 || f.kind() == 7) {
                Entity owner = client.level.getEntity(f.owner());
                if (owner == null) {
                    continue;
                }
                ex += owner.getX() - sx;
                ey += owner.getY() - sy;
                ez += owner.getZ() - sz;
                sx = owner.getX();
                sy = owner.getY();
                sz = owner.getZ();
            }
            double length = Math.sqrt((ex - sx) * (ex - sx) + (ey - sy) * (ey - sy) + (ez - sz) * (ez - sz));
            // Kind 1 is culled around its start height, with a bound built from the radius alone.
            // For example, radius 10 gives sqrt(100*1.1236+400)+1, about 23.6. Other kinds use
            // half the length plus twice the radius plus 3.
            double centerY = f.kind() == 1 ? sy : (sy + ey) * 0.5;
            float bound = f.kind() == 1
                    ? (float) Math.sqrt(f.radius() * f.radius() * 1.1236 + 400) + 1
                    : (float) (length * 0.5 + f.radius() * 2 + 3);
            if (!frame.visible((sx + ex) * 0.5, centerY, (sz + ez) * 0.5, bound, 300)) {
                continue;
            }
            int i = count * 4;
            // Camera-relative positions keep float precision far from the world origin.
            START[i] = (float) (sx - frame.cameraX());
            START[i + 1] = (float) (sy - frame.cameraY());
            START[i + 2] = (float) (sz - frame.cameraZ());
            START[i + 3] = f.radius();
            END[i] = (float) (ex - frame.cameraX());
            END[i + 1] = (float) (ey - frame.cameraY());
            END[i + 2] = (float) (ez - frame.cameraZ());
            END[i + 3] = f.kind();
            // Age in seconds, smoothed by the partial tick. For example, start 100, now 130 and
            // partial 0.5 give 1.525.
            META[i] = (now - value.start() + frame.partialTick()) / 20f;
            // Fade that reaches 1 once four or more ticks remain. With 2 ticks left and partial 0,
            // it is 0.5.
            META[i + 1] = Math.min(1, (value.until() - now - frame.partialTick()) / 4f);
            // The local player's own kind-0 beam, seen in first person through the player's
            // camera, gets its tier raised by 4.
            boolean ownBeam = f.kind() == 0 && client.player != null
                    && f.owner() == client.player.getId()
                    && client.getCameraEntity() == client.player
                    && client.options.getCameraType().isFirstPerson();
            META[i + 2] = f.kind() == 7 || f.kind() == 4
                    ? f.life() / 20f : f.tier() + (ownBeam ? 4 : 0);
            // floorMod keeps the seed in 0..8191 even for negative keys such as -1.
            META[i + 3] = Math.floorMod(f.key() * 31 + f.owner(), 8192);
            count++;
        }
        // Idle shells from HellfireIdleClient, drawn as point flames.
        for (HellfireVfxPayload.Flame f : HellfireIdleClient.visuals(frame.partialTick())) {
            // Idle shells only get the slots left over by retained flames.
            if (count >= 24) {
                break;
            }
            if (!frame.visible(f.x(), f.y(), f.z(), f.radius() * 3 + 1, 64)) {
                continue;
            }
            int i = count * 4;
            START[i] = (float) (f.x() - frame.cameraX());
            START[i + 1] = (float) (f.y() - frame.cameraY());
            START[i + 2] = (float) (f.z() - frame.cameraZ());
            START[i + 3] = f.radius();
            // End equals start, giving a zero-length segment. The kind slot holds 9 for key 0 and
            // 10 otherwise.
            END[i] = START[i]; END[i + 1] = START[i + 1]; END[i + 2] = START[i + 2];
            END[i + 3] = f.key() == 0 ? 9f : 10f;
            // ex carries the shell's animation age in ticks
            META[i] = (float) f.ex() / 20f;
            META[i + 1] = 1f;
            META[i + 2] = f.tier();
            META[i + 3] = Math.floorMod(f.owner(), 8192);
            count++;
        }
        // Nothing passed culling, so the flame target is not cleared and the later passes skip
        // because count is zero.
        if (count == 0) {
            return;
        }
        c.target("tensuramoreskills:hellfire/flame");
        c.state(PipelineState.FULLSCREEN);
        c.clear(0, 0, 0, 0, false);
        c.program("tensuramoreskills:hellfire/volume");
        c.texture("cosmicentropy:scene", -1, 0, "uDepth");
        c.uniform("uInvViewProjection", frame.inverseViewProjection());
        c.uniform("uTime", frame.seconds());
        c.uniform("uFieldHalfHeight", 20f);
        c.uniform("uCount", count);
        c.uniformVec4Array("uStart[0]", START);
        c.uniformVec4Array("uEnd[0]", END);
        c.uniformVec4Array("uMeta[0]", META);
        c.fullscreen();
    }

    /**
     * Squared distance to the midpoint of the payload's own start and end, taken before any owner
     * offset. It is only used for ordering, so the square root is skipped.
     */
    private static double distance(HellfireVfxPayload.Flame f, RenderContext.Frame frame) {
        double x = (f.x() + f.ex()) * 0.5 - frame.cameraX();
        double y = (f.y() + f.ey()) * 0.5 - frame.cameraY();
        double z = (f.z() + f.ez()) * 0.5 - frame.cameraZ();
        return x * x + y * y + z * z;
    }

    /**
     * Smaller means kept longer and drawn first: kind 5 is 0, kinds 4, 6 and 7 are 1, kinds 0 and
     * 1 are 2, and anything else is 3.
     */
    private static int priority(int kind) {
        return kind == 5 ? 0 : kind == 4 || kind == 6 || kind == 7 ? 1
                : kind == 0 || kind == 1 ? 2 : 3;
    }
}
