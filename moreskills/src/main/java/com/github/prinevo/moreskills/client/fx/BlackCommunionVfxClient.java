/*
 * Draws a timed, large-scale ritual effect on the client, anchored on one living entity and
 * optionally fed by streams from other living entities. spawn records or refreshes a Ritual in a
 * shared static list holding at most 8 entries, one per anchor entity id, and init registers
 * render on the NeoForge event bus once. On each level render pass after translucent blocks,
 * render sets up blended, depth-tested drawing without depth writes in camera-relative space,
 * drops dead rituals, and lets each remaining Ritual draw. A Ritual turns its age in 50 ms ticks
 * into envelope weights and passes them to layer methods. Those methods build position-color quads
 * through the static geometry helpers, taking all per-element variation from hash so the layout
 * repeats frame to frame.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

public final class BlackCommunionVfxClient {
    /**
     * Timeline marks in ritual ticks, one tick being 50 ms of wall-clock time since creation; for
     * example 60 ticks is 3 s and 210 ticks is 10.5 s.
     */
    private static final float CONVERGENCE_END = 60.0F;
    private static final float PROGENITOR_BEAM_FADE_IN = 12.0F;
    private static final float AMBIENT_FADE_IN = 18.0F;
    private static final float RITUAL_END = 210.0F;
    private static final float COLLAPSE_START = 190.0F;
    /**
     * Active rituals, oldest first. spawn appends and trims index 0 past 8 entries, render removes
     * dead ones while iterating, and a render pass without a level or player empties it.
     */
    private static final List<BlackCommunionVfxClient.Ritual> RITUALS = new ArrayList<>();
    /**
     * Makes init register the render listener only once, however often init is called.
     */
    private static boolean initialized = false;

    /**
     * Not instantiable; all state is static.
     */
    private BlackCommunionVfxClient() {
    }

    /**
     * Must run before anything can appear: spawn only records data, and nothing is drawn until
     * render is on the bus.
     */
    public static void init() {
        if (!initialized) {
            initialized = true;
            NeoForge.EVENT_BUS.addListener(BlackCommunionVfxClient::render);
        }
    }

    /**
     * Starts a ritual for the entity id, or refreshes the one already running for it. Nothing
     * happens without a client level and player, when the id does not resolve to a living entity,
     * or when that entity is beyond 480 blocks. Only the first call for an anchor sets the seed;
     * later calls update just the radius and links.
     */
    public static void spawn(int progenitorId, float radius, long seed, int[] linkedIds) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null && minecraft.player != null) {
            Entity entity = minecraft.level.getEntity(progenitorId);
            if (entity instanceof LivingEntity) {
                // Skip rituals farther than 480 blocks from the local player.
                if (!(minecraft.player.distanceToSqr(entity) > 230400.0)) {
                    // Wall-clock milliseconds, the same clock that render and Ritual.dead read, so
                    // created, lastSeen and the ages derived from them share one time base.
                    long now = Util.getMillis();
                    // Radius floor of 30: a request of 12 becomes 30, while 45 stays 45. Every
                    // layer size scales from this value.
                    float fixedRadius = Math.max(30.0F, radius);

                    // Linear search on the anchor id, so each entity has at most one ritual; a
                    // repeat refreshes it and returns without adding.
                    for(BlackCommunionVfxClient.Ritual ritual : RITUALS) {
                        if (ritual.progenitorId == progenitorId) {
                            ritual.refresh(fixedRadius, linkedIds, now);
                            return;
                        }
                    }

                    RITUALS.add(new BlackCommunionVfxClient.Ritual(progenitorId, fixedRadius, seed, linkedIds, now));
                    // Keeps at most 8 entries by dropping the oldest, which works because new
                    // rituals are always appended at the end.
                    if (RITUALS.size() > 8) {
                        RITUALS.remove(0);
                    }

                }
            }
        }
    }

    /**
     * Draws every live ritual once per frame under GL state set up here and restored afterwards;
     * each ritual builds and uploads its own vertex buffers.
     */
    private static void render(RenderLevelStageEvent event) {
        // Other stages are ignored.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level != null && minecraft.player != null) {
                long now = Util.getMillis();
                Vec3 camera = event.getCamera().getPosition();
                PoseStack poseStack = event.getPoseStack();
                // Fraction of the current tick, used by rituals to interpolate entity positions
                // between old and current coordinates.
                float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(true);
                RenderSystem.enableBlend();
                // Depth testing stays on so terrain can hide the effect, depth writes are off so
                // overlapping translucent quads do not block each other, and with culling off,
                // ring and tube quads show from both sides.
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(515);
                RenderSystem.disableCull();
                RenderSystem.depthMask(false);
                // Matches DefaultVertexFormat.POSITION_COLOR: every vertex the helpers write
                // carries only a position and an RGBA color.
                RenderSystem.setShader(GameRenderer::getPositionColorShader);
                poseStack.pushPose();
                // Moves the origin to the camera, so helpers can pass plain world coordinates such
                // as entity positions. The resulting pose matrix is shared by all rituals this
                // frame.
                poseStack.translate(-camera.x, -camera.y, -camera.z);
                Matrix4f matrix = poseStack.last().pose();
                Iterator<BlackCommunionVfxClient.Ritual> iterator = RITUALS.iterator();

                while(iterator.hasNext()) {
                    BlackCommunionVfxClient.Ritual ritual = iterator.next();
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the shared list.
                    if (ritual.dead(now, minecraft)) {
                        iterator.remove();
                    } else {
                        ritual.render(minecraft, matrix, partialTick, now);
                    }
                }

                // Restores depth writes, culling and the default blend function. This must follow
                // the loop, because Ritual.render changes the blend function.
                poseStack.popPose();
                RenderSystem.depthMask(true);
                RenderSystem.enableCull();
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            } else {
                // Without a level or player, entity ids cannot be resolved, so all recorded
                // rituals are discarded.
                RITUALS.clear();
            }
        }
    }

    /**
     * Appends a flat ring in the plane spanned by axisA and axisB around center, as segments quads
     * in the caller's QUADS buffer. Inner vertices get alpha 0 and outer ones the full alpha, so
     * each band fades toward the center. Returns false and adds nothing when alpha is at most
     * 0.0005 or either radius is not positive; callers OR the results to learn whether the buffer
     * holds any vertex.
     */
    private static boolean addOrientedRing(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 axisA, Vec3 axisB, double inner, double outer, double rotation, int red, int green, int blue, float alpha, int segments) {
        if (!(alpha <= 5.0E-4F) && !(inner <= 0.0) && !(outer <= 0.0)) {
            int aa = alpha(alpha);
            for(int i = 0; i < segments; ++i) {
                // Segment i spans angles i and i + 1 times 2π/segments, offset by rotation; with 4
                // segments and rotation 0, the first quad covers 0 to π/2.
                double a0 = rotation + i * 6.2831855F / segments;
                double a1 = rotation + (i + 1) * 6.2831855F / segments;
                Vec3 p0 = center.add(axisA.scale(Math.cos(a0) * inner)).add(axisB.scale(Math.sin(a0) * inner));
                Vec3 p1 = center.add(axisA.scale(Math.cos(a0) * outer)).add(axisB.scale(Math.sin(a0) * outer));
                Vec3 p2 = center.add(axisA.scale(Math.cos(a1) * outer)).add(axisB.scale(Math.sin(a1) * outer));
                Vec3 p3 = center.add(axisA.scale(Math.cos(a1) * inner)).add(axisB.scale(Math.sin(a1) * inner));
                buffer.addVertex(matrix, (float) p0.x, (float) p0.y, (float) p0.z).setColor(red, green, blue, 0);
                buffer.addVertex(matrix, (float) p1.x, (float) p1.y, (float) p1.z).setColor(red, green, blue, aa);
                buffer.addVertex(matrix, (float) p2.x, (float) p2.y, (float) p2.z).setColor(red, green, blue, aa);
                buffer.addVertex(matrix, (float) p3.x, (float) p3.y, (float) p3.z).setColor(red, green, blue, 0);
            }

            return true;
        }
        return false;
    }

    /**
     * Appends a jagged bolt from start toward end as seven tube segments. Each joint is pushed off
     * the straight line along a side and an up direction, by sine and cosine offsets driven by now
     * and seed, so equal inputs always give the same shape. Returns true if any segment was added.
     */
    private static boolean addArcBolt(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 sideHint, Vec3 upHint, long now, int seed, double width, int red, int green, int blue, float alpha) {
        if (alpha <= 5.0E-4F) {
            return false;
        } else {
            boolean drew = false;
            Vec3 delta = end.subtract(start);
            // Frame perpendicular to the bolt: side is delta × upHint and up is side × delta. Each
            // falls back to its hint when the cross product is near zero, as for a vertical bolt
            // with a vertical upHint.
            Vec3 side = normalizeSafe(delta.cross(upHint), sideHint);
            Vec3 up = normalizeSafe(side.cross(delta), upHint);
            Vec3 previous = start;
            int segments = 7;

            for(int i = 1; i <= segments; ++i) {
                double t = (double)i / (double)segments;
                // The envelope 1 - |t - 0.5| is 1 mid-bolt and 0.5 at both ends, so the last joint
                // (t = 1) is also displaced and the bolt need not meet end exactly. With width
                // 0.3, the side offset can approach 3 blocks and the up offset 2.1.
                double jitter = Math.sin((double)now * 0.011 + (double)seed * 0.71 + (double)i * 2.1) * width * 10.0 * (1.0 - Math.abs(t - 0.5));
                double jitter2 = Math.cos((double)now * 0.009 + (double)seed * 0.53 - (double)i * 1.7) * width * 7.0 * (1.0 - Math.abs(t - 0.5));
                Vec3 next = start.lerp(end, t).add(side.scale(jitter)).add(up.scale(jitter2));
                // Alpha tapers along the bolt: 0.92 - 0.2t gives 0.891 × alpha on the first
                // segment and 0.72 × alpha on the last.
                float fade = alpha * (0.92F - (float)t * 0.2F);
                // Each segment runs from the previous joint to this one, so the joints stay
                // connected even though each has its own offset.
                drew |= addTubeSegment(buffer, matrix, previous, next, sideHint, upHint, (float)width, red, green, blue, fade);
                previous = next;
            }

            return drew;
        }
    }

    /**
     * Cubic Bézier point by Bernstein weights (1-t)³, 3(1-t)²t, 3(1-t)t² and t³. t = 0 gives p0, t
     * = 1 gives p3, and t = 0.5 weighs the four points 1/8, 3/8, 3/8 and 1/8.
     */
    private static Vec3 cubic(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, double t) {
        double it = 1.0 - t;
        return p0.scale(it * it * it).add(p1.scale(3.0 * it * it * t)).add(p2.scale(3.0 * it * t * t)).add(p3.scale(t * t * t));
    }

    /**
     * Appends an open eight-sided prism of radius width from a to b, with one color and alpha,
     * four vertices per side quad and no end caps. Returns false when alpha is at most 0.0005 or
     * when a and b lie closer than 0.001, since no direction can then be formed.
     */
    private static boolean addTubeSegment(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 sideHint, Vec3 upHint, float width, int red, int green, int blue, float alpha) {
        if (alpha <= 5.0E-4F) {
            return false;
        } else {
            Vec3 dir = b.subtract(a);
            if (dir.lengthSqr() < 1.0E-6) {
                return false;
            } else {
                dir = dir.normalize();
                // Builds the cross-section frame. side is perpendicular to the direction and
                // upHint; if the segment runs along upHint, sideHint is tried, and if both fail,
                // sideHint is used as given.
                Vec3 side = dir.cross(upHint);
                if (side.lengthSqr() < 1.0E-4) {
                    side = dir.cross(sideHint);
                }

                if (side.lengthSqr() < 1.0E-4) {
                    side = sideHint;
                } else {
                    side = side.normalize();
                }

                // up completes the frame, so the rim points side·cos + up·sin form a circle around
                // the axis. With the fallback hints the circle may be skewed, but geometry is
                // still produced.
                Vec3 up = side.cross(dir);
                if (up.lengthSqr() < 1.0E-4) {
                    up = upHint;
                } else {
                    up = up.normalize();
                }

                int aa = alpha(alpha);
                int slices = 8;

                // Eight 45° slices; slice i joins rim offsets r0 and r1 at both ends as the quad
                // a+r0, b+r0, b+r1, a+r1.
                for(int i = 0; i < slices; ++i) {
                    double a0 = i * 6.2831855F / slices;
                    double a1 = (i + 1) * 6.2831855F / slices;
                    Vec3 r0 = side.scale(Math.cos(a0) * (double)width).add(up.scale(Math.sin(a0) * (double)width));
                    Vec3 r1 = side.scale(Math.cos(a1) * (double)width).add(up.scale(Math.sin(a1) * (double)width));
                    Vec3 p0 = a.add(r0);
                    Vec3 p1 = b.add(r0);
                    Vec3 p2 = b.add(r1);
                    Vec3 p3 = a.add(r1);
                    buffer.addVertex(matrix, (float)p0.x, (float)p0.y, (float)p0.z).setColor(red, green, blue, aa);
                    buffer.addVertex(matrix, (float)p1.x, (float)p1.y, (float)p1.z).setColor(red, green, blue, aa);
                    buffer.addVertex(matrix, (float)p2.x, (float)p2.y, (float)p2.z).setColor(red, green, blue, aa);
                    buffer.addVertex(matrix, (float)p3.x, (float)p3.y, (float)p3.z).setColor(red, green, blue, aa);
                }

                return true;
            }
        }
    }

    /**
     * Appends one flat kite-shaped quad at pos. It has a horizontal long axis of half-length
     * length, and a short axis of half-width width that also rises and drops by width. The back
     * and lower vertices get alpha 0, so the shape fades toward them. Returns false only when
     * alpha is at most 0.0005.
     */
    private static boolean addDiamond(BufferBuilder buffer, Matrix4f matrix, Vec3 pos, double length, double width, int red, int green, int blue, float alpha) {
        if (alpha <= 5.0E-4F) {
            return false;
        } else {
            // Orientation comes from the position alone, so a moving diamond turns as it travels
            // and needs no stored angle.
            double angle = pos.x * 0.27 + pos.y * 0.13 + pos.z * 0.31;
            double fx = Math.cos(angle) * length;
            double fz = Math.sin(angle) * length;
            // The short axis is the long axis turned a quarter turn in the horizontal plane.
            double sx = Math.cos(angle + 1.5707963705062866) * width;
            double sz = Math.sin(angle + 1.5707963705062866) * width;
            int aa = alpha(alpha);
            buffer.addVertex(matrix, (float)(pos.x - fx), (float)pos.y, (float)(pos.z - fz)).setColor(red, green, blue, 0);
            buffer.addVertex(matrix, (float)(pos.x + sx), (float)(pos.y + width), (float)(pos.z + sz)).setColor(red, green, blue, aa);
            buffer.addVertex(matrix, (float)(pos.x + fx), (float)pos.y, (float)(pos.z + fz)).setColor(red, green, blue, aa);
            buffer.addVertex(matrix, (float)(pos.x - sx), (float)(pos.y - width), (float)(pos.z - sz)).setColor(red, green, blue, 0);
            return true;
        }
    }

    /**
     * Draws a horizontal ring at height y right away, in its own buffer and draw call, unlike the
     * add helpers that append to a caller's buffer. The inner edge has alpha 0 and the outer edge
     * full alpha. segments must be at least 1: with 0, no vertex is added and buildOrThrow fails
     * on the empty buffer.
     */
    private static void renderRing(Matrix4f matrix, double x, double y, double z, double inner, double outer, double rotation, int red, int green, int blue, float alpha, int segments) {
        if (!(alpha <= 5.0E-4F)) {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            int aa = alpha(alpha);
            for(int i = 0; i < segments; ++i) {
                double a0 = rotation + i * 6.2831855F / segments;
                double a1 = rotation + (i + 1) * 6.2831855F / segments;
                buffer.addVertex(matrix, (float)(x + Math.cos(a0) * inner), (float)y, (float)(z + Math.sin(a0) * inner)).setColor(red, green, blue, 0);
                buffer.addVertex(matrix, (float)(x + Math.cos(a0) * outer), (float)y, (float)(z + Math.sin(a0) * outer)).setColor(red, green, blue, aa);
                buffer.addVertex(matrix, (float)(x + Math.cos(a1) * outer), (float)y, (float)(z + Math.sin(a1) * outer)).setColor(red, green, blue, aa);
                buffer.addVertex(matrix, (float)(x + Math.cos(a1) * inner), (float)y, (float)(z + Math.sin(a1) * inner)).setColor(red, green, blue, 0);
            }

            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    /**
     * Returns value unchanged when its length is at most max, or else rescales it to length max;
     * (3,4,0) with max 2.5 becomes (1.5,2,0). The zero branch is reached only when |max| is below
     * 0.01 and the vector is also shorter than 0.01.
     */
    private static Vec3 clampLength(Vec3 value, double max) {
        if (value.lengthSqr() <= max * max) {
            return value;
        } else {
            return value.lengthSqr() < 1.0E-4 ? Vec3.ZERO : value.normalize().scale(max);
        }
    }

    /**
     * Unit vector of value, or fallback returned as given, not normalized, when value is shorter
     * than 0.01.
     */
    private static Vec3 normalizeSafe(Vec3 value, Vec3 fallback) {
        return value.lengthSqr() < 1.0E-4 ? fallback : value.normalize();
    }

    /**
     * Maps 0..1 opacity to a 0..255 channel by truncation: 0.5 gives 127, 1.2 clamps to 255, and
     * negative values clamp to 0.
     */
    private static int alpha(float alpha) {
        return Mth.clamp((int)(alpha * 255.0F), 0, 255);
    }

    /**
     * Smoothstep 3v² - 2v³ for v in 0..1: 0 gives 0, 0.25 gives 0.15625, 0.5 gives 0.5 and 1 gives
     * 1, with zero slope at both ends. Callers clamp v first, because outside 0..1 the curve
     * leaves that range.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Weight that rises over 10 ticks after start and falls over 18 ticks after end; phase(5, 0,
     * 100) = smooth(0.5) = 0.5 and phase(109, 0, 100) = 1 - smooth(0.5) = 0.5.
     */
    private static float phase(float age, float start, float end) {
        float fadeIn = smooth(Mth.clamp((age - start) / 10.0F, 0.0F, 1.0F));
        float fadeOut = 1.0F - smooth(Mth.clamp((age - end) / 18.0F, 0.0F, 1.0F));
        return Mth.clamp(fadeIn * fadeOut, 0.0F, 1.0F);
    }

    // Deterministic pseudo-random value in [0, 1] for a seed and index.
    private static float hash(long seed, int index) {
        // The index is scaled by a large multiplier before being combined with the seed. Three
        // xor-shift-and-multiply rounds then fold high bits into low bits before the low bits are
        // read.
        long value = seed ^ (long)index * 341873128712L;
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        value *= -4265267296055464877L;
        value ^= value >>> 33;
        // Keeps the low 24 bits and divides by 2^24 - 1, so both 0 and 1 can occur. Each layer
        // draws from its own index range (1100+, 2000+, 2400+ and so on), keeping its values apart
        // from other layers for the same seed.
        return (float)(value & 16777215L) / 1.6777215E7F;
    }

    /**
     * One ritual's state: its anchor, size, seed, linked entities and two timestamps. It holds no
     * vertex data; all geometry is rebuilt each frame from these fields and the current age.
     */
    private static final class Ritual {
        /**
         * Client entity id of the anchor, and the key spawn uses to find an existing ritual.
         */
        private final int progenitorId;
        /**
         * Only grows: refresh keeps the larger of the old and new radius.
         */
        private float radius;
        /**
         * Fixed at creation and mixed into every hash call, so one seed always yields the same
         * layout.
         */
        private final long seed;
        /**
         * Ids drawn as streams into the anchor. refresh replaces the whole array, and each frame
         * skips ids that do not resolve to a living entity that is alive.
         */
        private int[] linkedIds;
        /**
         * Start of the timeline; refresh does not move it, so a refreshed ritual keeps aging.
         */
        private final long created;
        /**
         * Time of the last spawn or refresh; dead uses it to keep an aged ritual listed while
         * refreshes keep arriving.
         */
        private long lastSeen;

        private Ritual(int progenitorId, float radius, long seed, int[] linkedIds, long created) {
            this.progenitorId = progenitorId;
            this.radius = radius;
            this.seed = seed;
            this.linkedIds = linkedIds;
            this.created = created;
            this.lastSeen = created;
        }

        /**
         * Called by spawn when the same anchor is spawned again; the seed and creation time are
         * kept.
         */
        private void refresh(float radius, int[] linkedIds, long now) {
            this.radius = Math.max(this.radius, radius);
            this.linkedIds = linkedIds;
            this.lastSeen = now;
        }

        /**
         * Removal test. A ritual is removed when it is older than 210 ticks (10.5 s) and has had
         * no refresh within 900 ms, or at once when its anchor is missing, not living, or dead. If
         * created at 0 ms and refreshed at 11000 ms, it stays until the time passes 11900 ms.
         */
        private boolean dead(long now, Minecraft minecraft) {
            float age = (float)(now - this.created) / 50.0F;
            if (age > 210.0F && now - this.lastSeen > 900L) {
                return true;
            } else {
                Entity entity = minecraft.level.getEntity(this.progenitorId);
                return !(entity instanceof LivingEntity) || !entity.isAlive();
            }
        }

        /**
         * Turns age in 50 ms ticks into envelopes and passes them to six layer methods. grow
         * reaches 1 at 6 ticks, convergence rises over 8 ticks and fades between 60 and 66, fire
         * rises between 60 and 72, ambient between 60 and 78, and collapse falls between 190 and
         * 208. At age 63, convergence is 0.5, fire 0.156 and ambient 0.074.
         */
        private void render(Minecraft minecraft, Matrix4f matrix, float partialTick, long now) {
            Entity raw = minecraft.level.getEntity(this.progenitorId);
            if (raw instanceof LivingEntity progenitor) {
                double px = Mth.lerp(partialTick, progenitor.xOld, progenitor.getX());
                // Anchor point at 70% of the entity's bounding-box height, each coordinate
                // interpolated by partialTick so the effect moves smoothly between ticks.
                double py = Mth.lerp(partialTick, progenitor.yOld, progenitor.getY()) + (double)progenitor.getBbHeight() * 0.7;
                double pz = Mth.lerp(partialTick, progenitor.zOld, progenitor.getZ());
                float age = (float)(now - this.created) / 50.0F;
                float grow = BlackCommunionVfxClient.smooth(Mth.clamp(age / 6.0F, 0.0F, 1.0F));
                float convergence = BlackCommunionVfxClient.smooth(Mth.clamp(age / 8.0F, 0.0F, 1.0F)) * (1.0F - BlackCommunionVfxClient.smooth(Mth.clamp((age - 60.0F) / 6.0F, 0.0F, 1.0F)));
                float fire = BlackCommunionVfxClient.smooth(Mth.clamp((age - 60.0F) / 12.0F, 0.0F, 1.0F));
                float ambient = BlackCommunionVfxClient.smooth(Mth.clamp((age - 60.0F) / 18.0F, 0.0F, 1.0F));
                float collapse = 1.0F - BlackCommunionVfxClient.smooth(Mth.clamp((age - 190.0F) / 18.0F, 0.0F, 1.0F));
                // Overall life weight: 0 at creation, 1 from about tick 6 to 190, then 0 again at
                // 208, after which nothing is drawn even if the ritual is still listed.
                float live = grow * collapse;
                if (live <= 0.002F) {
                    return;
                }

                // Blend function for every layer below; the outer render restores the default
                // after all rituals are drawn.
                RenderSystem.blendFuncSeparate(770, 1, 1, 0);
                // Layers draw in a fixed order, each with its own buffers and draw calls; with
                // depth writes off, no layer hides a later one.
                this.renderBloodfiendConvergence(minecraft, matrix, partialTick, age, px, py, pz, convergence, live);
                this.renderCoreBurst(matrix, age, px, py, pz, convergence, fire, ambient, live);
                this.renderHeavenPiercer(matrix, age, px, py, pz, fire, live);
                this.renderSkyIgnition(matrix, age, px, py, pz, ambient, fire, live);
                this.renderAirCrackle(matrix, age, px, py, pz, ambient, live);
                this.renderGroundCorona(matrix, age, px, py, pz, convergence, fire, ambient, live);
            }
        }

        /**
         * For each linked living entity, draws a wavy double tube from 62% of its height to a
         * point that swirls around the anchor, plus seven diamonds sliding along the straight line
         * between them. All of it goes into one buffer drawn once at the end. power is convergence
         * × live, so the streams only show early in the timeline.
         */
        private void renderBloodfiendConvergence(Minecraft minecraft, Matrix4f matrix, float partialTick, float age, double px, double py, double pz, float convergence, float live) {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean drew = false;
            float power = convergence * live;
            if (power <= 0.001F) {
                return;
            }

            for(int i = 0; i < this.linkedIds.length; ++i) {
                Entity raw = minecraft.level.getEntity(this.linkedIds[i]);
                if (raw instanceof LivingEntity linked) {
                    if (linked.isAlive()) {
                        double lx = Mth.lerp(partialTick, linked.xOld, linked.getX());
                        double ly = Mth.lerp(partialTick, linked.yOld, linked.getY()) + (double)linked.getBbHeight() * 0.62;
                        double lz = Mth.lerp(partialTick, linked.zOld, linked.getZ());
                        // Per-link value from hash index 1100 + i. It sets the link's phase, width
                        // and alpha, so each stream moves differently but stays the same from
                        // frame to frame.
                        float h = BlackCommunionVfxClient.hash(this.seed, 1100 + i);
                        double phaseOffset = (double)(h * 6.2831855F);
                        double swirl = Math.sin((double)age * 0.23 + phaseOffset) * (double)this.radius * 0.22;
                        double lift = Math.cos((double)age * 0.16 + phaseOffset) * (double)this.radius * 0.1;
                        Vec3 from = new Vec3(lx, ly, lz);
                        // Target near the anchor: it circles at a radius that itself swings up to
                        // 0.22 × radius and bobs vertically, so the streams gather around the
                        // anchor rather than on one point.
                        Vec3 to = new Vec3(px + Math.cos((double)age * 0.07 + phaseOffset) * swirl, py + lift + Math.sin((double)age * 0.18 + phaseOffset) * (double)this.radius * 0.06, pz + Math.sin((double)age * 0.07 + phaseOffset) * swirl);
                        int samples = 14;
                        Vec3 prev = from;

                        // Fourteen samples from source to target (t = 1); each segment starts
                        // where the previous one ended.
                        for(int s = 1; s <= samples; ++s) {
                            double t = (double)s / (double)samples;
                            Vec3 base = from.lerp(to, t);
                            // Vertical wave of up to 0.03 × radius, scaled by 1 - |t - 0.5| so it
                            // peaks mid-stream; for radius 30 that is at most 0.9 blocks.
                            double wave = Math.sin(t * Math.PI * (double)4.0F + (double)age * 0.2 + phaseOffset) * (double)this.radius * 0.03 * (1.0 - Math.abs(t - 0.5));
                            // Horizontal direction across the stream; for a purely vertical stream
                            // the cross product vanishes and +X is used.
                            Vec3 side = BlackCommunionVfxClient.normalizeSafe(to.subtract(from).cross(new Vec3((double)0.0F, (double)1.0F, (double)0.0F)), new Vec3((double)1.0F, (double)0.0F, (double)0.0F));
                            Vec3 next = base.add((double)0.0F, wave, (double)0.0F).add(side.scale(Math.sin((double)age * 0.14 + phaseOffset + t * 5.0) * (double)this.radius * 0.014));
                            // Width tapers by 18% toward the target; with radius 30 and h = 0.5 it
                            // is about 0.33 blocks at the source end and 0.27 at the target.
                            float width = this.radius * (0.008F + h * 0.006F) * (1.0F - (float)t * 0.18F);
                            float alpha = power * (0.38F + h * 0.32F);
                            // Two passes per segment: a full-width dark red tube, then a lighter
                            // tube at 34% of the width and 52% of the alpha.
                            drew |= BlackCommunionVfxClient.addTubeSegment(buffer, matrix, prev, next, new Vec3((double)1.0F, (double)0.0F, (double)0.0F), new Vec3((double)0.0F, (double)1.0F, (double)0.0F), width, 255, 0, 34, alpha);
                            drew |= BlackCommunionVfxClient.addTubeSegment(buffer, matrix, prev, next, new Vec3((double)1.0F, (double)0.0F, (double)0.0F), new Vec3((double)0.0F, (double)1.0F, (double)0.0F), width * 0.34F, 255, 64, 92, alpha * 0.52F);
                            prev = next;
                        }

                        for(int s = 0; s < 7; ++s) {
                            // Position along the line loops through 0..1 via the modulo, each
                            // diamond with its own speed (0.03 + 0.007s per tick) and start
                            // offset. The diamonds follow the straight line, not the wavy stream.
                            double p = (age * (0.03 + (double)s * 0.007) + h + (double)s * 0.17) % (double)1.0F;
                            Vec3 pos = from.lerp(to, p);
                            double size = (double)this.radius * (0.008 + (double)s * 0.002);
                            drew |= BlackCommunionVfxClient.addDiamond(buffer, matrix, pos, size, size * 0.36, 255, 18, 46, power * (0.28F + (float)s * 0.055F));
                        }
                    }
                }
            }

            // Builds and draws only if a vertex was added, since buildOrThrow fails on an empty
            // buffer, as happens with no living links.
            if (drew) {
                BufferUploader.drawWithShader(buffer.buildOrThrow());
            }

        }

        /**
         * Burst around the anchor: four spinning horizontal rings, 210 orbiting diamonds and 18
         * outward arc bolts. Its strength is the largest of 82% convergence, full fire and 55%
         * ambient, so it lasts through all three phases.
         */
        private void renderCoreBurst(Matrix4f matrix, float age, double px, double py, double pz, float convergence, float fire, float ambient, float live) {
            float burst = Math.max(Math.max(convergence * 0.82F, fire), ambient * 0.55F) * live;
            // Swings between 0.44 and 1.0 at 0.54 rad per tick; only the two lower rings use it.
            float pulse = 0.72F + 0.28F * (float)Math.sin(age * 0.54F);
            // Rings alternate spin direction and shrink as they rise; each is a separate draw call
            // through renderRing.
            BlackCommunionVfxClient.renderRing(matrix, px, py - 0.52, pz, (double)this.radius * 0.54, (double)this.radius * 0.68, (double)age * 0.085, 255, 0, 32, burst * 0.32F * pulse, 192);
            BlackCommunionVfxClient.renderRing(matrix, px, py - 0.42, pz, (double)this.radius * 0.9, (double)this.radius * 1.03, -age * 0.07, 255, 0, 46, burst * 0.24F * pulse, 224);
            BlackCommunionVfxClient.renderRing(matrix, px, py + 0.18, pz, (double)this.radius * 0.3, (double)this.radius * 0.4, (double)age * 0.13, 255, 48, 76, burst * 0.42F, 160);
            BlackCommunionVfxClient.renderRing(matrix, px, py + 0.58, pz, (double)this.radius * 0.16, (double)this.radius * 0.24, -age * 0.18, 255, 98, 118, burst * 0.28F, 128);
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean drew = false;

            for(int i = 0; i < 210; ++i) {
                float h = BlackCommunionVfxClient.hash(this.seed, 2000 + i);
                float h2 = BlackCommunionVfxClient.hash(this.seed, 2400 + i);
                double angle = (double)(h * 6.2831855F) + (double)age * (0.075 + (double)h2 * 0.08);
                // Orbit distance runs from 0.1 to 0.96 × radius, and h2 also sets the angular
                // speed, so the diamonds do not turn in step.
                double dist = (double)this.radius * (0.1 + (double)h2 * 0.86);
                double y = py + Math.sin((double)age * 0.15 + (double)i) * (double)this.radius * 0.18 + (double)this.radius * 0.12;
                Vec3 pos = new Vec3(px + Math.cos(angle) * dist, y, pz + Math.sin(angle) * dist);
                double size = (double)this.radius * (0.006 + (double)h * 0.016);
                drew |= BlackCommunionVfxClient.addDiamond(buffer, matrix, pos, size, size * 0.33, 255, 18, 50, burst * (0.12F + h2 * 0.22F));
            }

            for(int i = 0; i < 18; ++i) {
                float h = BlackCommunionVfxClient.hash(this.seed, 2600 + i);
                double angle = (double)(h * 6.2831855F) + (double)age * 0.11;
                Vec3 a = new Vec3(px + Math.cos(angle) * (double)this.radius * 0.15, py + (double)this.radius * 0.1, pz + Math.sin(angle) * (double)this.radius * 0.15);
                Vec3 b = new Vec3(px + Math.cos(angle + 0.3) * (double)this.radius * (1.1 + (double)h), py + (double)this.radius * (0.1 + (double)h * 0.25), pz + Math.sin(angle + 0.3) * (double)this.radius * (1.1 + (double)h));
                // (long)(age × 50) is milliseconds since creation, giving the bolt jitter a time
                // base that starts at zero for each ritual; seed 9000 + i keeps each bolt's
                // flicker distinct.
                drew |= BlackCommunionVfxClient.addArcBolt(buffer, matrix, a, b, new Vec3((double)1.0F, (double)0.0F, (double)0.0F), new Vec3((double)0.0F, (double)1.0F, (double)0.0F), (long)(age * 50.0F), 9000 + i, (double)this.radius * 0.01, 255, 0, 38, burst * (0.12F + h * 0.18F));
            }

            if (drew) {
                BufferUploader.drawWithShader(buffer.buildOrThrow());
            }

        }

        /**
         * Vertical beam: 86 two-segment strands bending through a mid point, 32 coaxial glow
         * tubes, 360 rising sparks and 58 descending arc bolts, all in one buffer drawn once. It
         * shows only while fire is above 0.001, which means after age 60.
         */
        private void renderHeavenPiercer(Matrix4f matrix, float age, double px, double py, double pz, float fire, float live) {
            if (fire <= 0.001F) {
                return;
            }

            if (live <= 0.001F) {
                return;
            }

            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean drew = false;
            float beamAlpha = fire * live;
            // The beam runs from 1.45 below the anchor to 720 + 10 × radius above it; with radius
            // 30 the top is 1020 blocks up.
            double baseY = py - 1.45;
            double topY = py + 720.0 + (double)this.radius * (double)10.0F;

            int i;
            for(i = 0; i < 86; ++i) {
                float h = BlackCommunionVfxClient.hash(this.seed, 3000 + i);
                float h2 = BlackCommunionVfxClient.hash(this.seed, 3300 + i);
                double angle = (double)(h * 6.2831855F) + (double)age * (0.03 + (double)i * 0.00085);
                double sway = (double)this.radius * (0.045 + (double)h * 0.28);
                double ox = Math.cos(angle) * sway;
                double oz = Math.sin(angle) * sway;
                // Bend point between 26% and 72% of the beam height, chosen per strand by h2.
                double midY = baseY + (topY - baseY) * (0.26 + (double)h2 * 0.46);
                Vec3 a = new Vec3(px + ox, baseY, pz + oz);
                Vec3 b = new Vec3(px + Math.cos(angle + 1.7) * sway * 0.5, midY, pz + Math.sin(angle + 1.7) * sway * 0.5);
                Vec3 c = new Vec3(px - ox * 0.32, topY, pz - oz * 0.32);
                float width = this.radius * (0.026F + h * 0.052F + fire * 0.05F);
                // Every third strand (i % 3 == 0) uses a lighter red; the upper half is 72% as
                // wide and dimmer.
                drew |= BlackCommunionVfxClient.addTubeSegment(buffer, matrix, a, b, new Vec3((double)1.0F, (double)0.0F, (double)0.0F), new Vec3((double)0.0F, (double)1.0F, (double)0.0F), width, 255, i % 3 == 0 ? 30 : 0, i % 3 == 0 ? 74 : 34, beamAlpha * (0.24F + h * 0.4F));
                drew |= BlackCommunionVfxClient.addTubeSegment(buffer, matrix, b, c, new Vec3((double)1.0F, (double)0.0F, (double)0.0F), new Vec3((double)0.0F, (double)1.0F, (double)0.0F), width * 0.72F, 255, i % 3 == 0 ? 20 : 0, i % 3 == 0 ? 62 : 28, beamAlpha * (0.18F + h2 * 0.28F));
            }

            for(i = 0; i < 32; ++i) {
                float h = BlackCommunionVfxClient.hash(this.seed, 3500 + i);
                // Tube radius is (0.11 + 0.1h + 0.075 × fire) × radius, so at fire 1 and radius 30
                // it runs from 5.55 to 8.55 blocks. Alpha stays at only 6–14% of beamAlpha.
                float width = this.radius * (0.11F + h * 0.1F + fire * 0.075F);
                drew |= BlackCommunionVfxClient.addTubeSegment(buffer, matrix, new Vec3(px, baseY, pz), new Vec3(px, topY, pz), new Vec3((double)1.0F, (double)0.0F, (double)0.0F), new Vec3((double)0.0F, (double)1.0F, (double)0.0F), width, 255, 48, 82, beamAlpha * (0.06F + h * 0.08F));
            }

            for(i = 0; i < 360; ++i) {
                float h = BlackCommunionVfxClient.hash(this.seed, 3800 + i);
                float h2 = BlackCommunionVfxClient.hash(this.seed, 4100 + i);
                double angle = (double)(h * 6.2831855F) + (double)age * (0.14 + (double)h2 * 0.11);
                double dist = (double)this.radius * (0.18 + (double)h2 * 2.85);
                // The rise fraction loops through 0..1, so each spark climbs the whole beam and
                // restarts at the base; h2 staggers the start heights.
                double rise = (age * (0.11 + (double)h * 0.075) + (double)h2) % (double)1.0F;
                double y1 = baseY + rise * (topY - baseY);
                double y2 = y1 + (double)this.radius * (0.06 + (double)h * 0.26);
                double x = px + Math.cos(angle) * dist;
                double z = pz + Math.sin(angle) * dist;
                drew |= BlackCommunionVfxClient.addTubeSegment(buffer, matrix, new Vec3(x, y1, z), new Vec3(x + Math.cos(angle + 1.4) * (double)this.radius * 0.05, y2, z + Math.sin(angle + 1.4) * (double)this.radius * 0.05), new Vec3((double)1.0F, (double)0.0F, (double)0.0F), new Vec3((double)0.0F, (double)1.0F, (double)0.0F), this.radius * 0.0065F, 255, 10, 42, beamAlpha * (0.09F + h * 0.18F));
            }

            for(i = 0; i < 58; ++i) {
                float h = BlackCommunionVfxClient.hash(this.seed, 4500 + i);
                float h2 = BlackCommunionVfxClient.hash(this.seed, 4700 + i);
                double angle = (double)(h * 6.2831855F) + (double)age * (0.034 + (double)h2 * 0.014);
                double dist = (double)this.radius * (1.8 + (double)h2 * 6.8);
                double bottom = py + (double)this.radius * (1.4 + (double)h * 8.0);
                // Bolts run from 6–21 × radius below the beam top down to 1.4–9.4 × radius above
                // the anchor, closing in to 48% of their starting distance.
                double top = topY - (double)this.radius * (6.0 + (double)h2 * 15.0);
                Vec3 a = new Vec3(px + Math.cos(angle) * dist, top, pz + Math.sin(angle) * dist);
                Vec3 b = new Vec3(px + Math.cos(angle + 0.24) * dist * 0.48, bottom, pz + Math.sin(angle + 0.24) * dist * 0.48);
                drew |= BlackCommunionVfxClient.addArcBolt(buffer, matrix, a, b, new Vec3((double)1.0F, (double)0.0F, (double)0.0F), new Vec3((double)0.0F, (double)1.0F, (double)0.0F), (long)(age * 50.0F), 12000 + i, (double)this.radius * (0.01 + (double)h * 0.012), 255, 0, 32, beamAlpha * (0.09F + h2 * 0.15F));
            }

            if (drew) {
                BufferUploader.drawWithShader(buffer.buildOrThrow());
            }

        }

        /**
         * Sky layer at skyY = anchor + 96 + 2.5 × radius, which is 171 blocks up for radius 30. It
         * holds two stacks of rotating rings, 210 radial spokes, 96 vertical streaks and three
         * wide halo rings. Its strength is sky × live, and Ritual.render passes ambient as sky.
         */
        private void renderSkyIgnition(Matrix4f matrix, float age, double px, double py, double pz, float sky, float fire, float live) {
            if (sky <= 0.001F) {
                return;
            }

            if (live <= 0.001F) {
                return;
            }

            float power = sky * live;
            double skyY = py + 96.0 + (double)this.radius * (double)2.5F;

            int i;
            double inner;
            float alpha;
            // Inner stack of 24 rings, each higher and wider than the last; alpha drops 0.012 per
            // ring, from 0.32 to 0.044 × power.
            for(i = 0; i < 24; ++i) {
                double y = skyY + (double)i * (5.8 + (double)this.radius * 0.08);
                inner = (double)this.radius * ((double)2.5F + (double)i * 0.58);
                double outer = inner + (double)this.radius * (0.24 + (double)i * 0.04);
                alpha = power * (0.32F - (float)i * 0.012F);
                BlackCommunionVfxClient.renderRing(matrix, px, y, pz, inner, outer, (double)age * (0.03 + (double)i * 0.002), 255, 0, 34, alpha, 320);
            }

            // Outer stack of 17 dimmer, counter-rotating rings starting 26 blocks above skyY, with
            // alpha from 0.18 down to 0.06 × power.
            for(i = 0; i < 17; ++i) {
                double y = skyY + 26.0 + (double)i * 10.5;
                inner = (double)this.radius * ((double)6.0F + (double)i * 1.06);
                double outer = inner + (double)this.radius * (0.34 + (double)i * 0.044);
                alpha = power * (0.18F - (float)i * 0.0075F);
                BlackCommunionVfxClient.renderRing(matrix, px, y, pz, inner, outer, -age * (0.018 + (double)i * 0.002), 145, 0, 22, alpha, 380);
            }

            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean drew = false;

            // Spokes reach from 0.7–2.4 × radius out to 9–17.5 × radius; the outer ends bob up to
            // 4 blocks and are lifted up to 13.
            for(i = 0; i < 210; ++i) {
                float h = BlackCommunionVfxClient.hash(this.seed, 5000 + i);
                float h2 = BlackCommunionVfxClient.hash(this.seed, 5400 + i);
                double angle = (double)(h * 6.2831855F) + (double)age * 0.018;
                inner = (double)this.radius * (0.7 + (double)h2 * 1.7);
                double outer = (double)this.radius * ((double)9.0F + (double)h2 * 8.5);
                Vec3 a = new Vec3(px + Math.cos(angle) * inner, skyY, pz + Math.sin(angle) * inner);
                Vec3 b = new Vec3(px + Math.cos(angle) * outer, skyY + Math.sin((double)age * 0.06 + (double)i) * 4.0 + (double)h2 * 13.0, pz + Math.sin(angle) * outer);
                drew |= BlackCommunionVfxClient.addTubeSegment(buffer, matrix, a, b, new Vec3((double)1.0F, (double)0.0F, (double)0.0F), new Vec3((double)0.0F, (double)1.0F, (double)0.0F), this.radius * (0.009F + h * 0.01F), 255, 0, 30, power * (0.14F + h * 0.18F));
            }

            // Vertical streaks spread from 2.4 to 14.4 × radius, each reaching from 26–60 blocks
            // below skyY to 42–90 blocks above it.
            for(i = 0; i < 96; ++i) {
                float h = BlackCommunionVfxClient.hash(this.seed, 6000 + i);
                float h2 = BlackCommunionVfxClient.hash(this.seed, 6200 + i);
                double angle = (double)(h * 6.2831855F) + (double)age * 0.026;
                double dist = (double)this.radius * (2.4 + (double)h2 * 12.0);
                double x = px + Math.cos(angle) * dist;
                double z = pz + Math.sin(angle) * dist;
                double top = skyY + (double)42.0F + (double)h * (double)48.0F;
                double bottom = skyY - (double)26.0F - (double)h2 * (double)34.0F;
                drew |= BlackCommunionVfxClient.addTubeSegment(buffer, matrix, new Vec3(x, bottom, z), new Vec3(x, top, z), new Vec3((double)1.0F, (double)0.0F, (double)0.0F), new Vec3((double)0.0F, (double)1.0F, (double)0.0F), this.radius * (0.008F + h * 0.014F), 255, 12, 44, power * (0.08F + h2 * 0.14F));
            }

            if (drew) {
                BufferUploader.drawWithShader(buffer.buildOrThrow());
            }

            // Three halo rings after the batched buffer, each higher, wider and fainter than the
            // one before, with segment counts growing with size.
            BlackCommunionVfxClient.renderRing(matrix, px, skyY + (double)4.0F, pz, (double)this.radius * (double)10.0F, (double)this.radius * 10.8, (double)age * 0.01, 255, 0, 28, power * 0.18F, 460);
            BlackCommunionVfxClient.renderRing(matrix, px, skyY + (double)24.0F, pz, (double)this.radius * (double)13.0F, (double)this.radius * 13.8, -age * 0.008, 130, 0, 18, power * 0.13F, 500);
            BlackCommunionVfxClient.renderRing(matrix, px, skyY + (double)48.0F, pz, (double)this.radius * (double)16.5F, (double)this.radius * 17.4, (double)age * 0.006, 90, 0, 14, power * 0.09F, 540);
        }

        /**
         * Ambient crackle around the anchor: 95 falling diamonds and 34 short rising arc bolts in
         * one buffer drawn once, at strength ambient × live.
         */
        private void renderAirCrackle(Matrix4f matrix, float age, double px, double py, double pz, float ambient, float live) {
            if (ambient <= 0.001F) {
                return;
            }

            if (live <= 0.001F) {
                return;
            }

            float power = ambient * live;
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean drew = false;

            for(int i = 0; i < 95; ++i) {
                float h = BlackCommunionVfxClient.hash(this.seed, 7000 + i);
                float h2 = BlackCommunionVfxClient.hash(this.seed, 7300 + i);
                double angle = (double)(h * 6.2831855F) + (double)age * (0.035 + (double)h2 * 0.055);
                double dist = (double)this.radius * (0.35 + (double)h2 * 3.8);
                // fall loops through 0..1, so a diamond drops from 1.85 × radius above the anchor
                // to 0.95 × radius below it and then restarts; at fall 0.5 it sits 0.45 × radius
                // above.
                double fall = (age * (0.022 + (double)h * 0.03) + (double)h2) % (double)1.0F;
                double y = py + (double)this.radius * (1.85 - fall * 2.8) + Math.sin((double)age * 0.09 + (double)i) * (double)this.radius * 0.12;
                Vec3 pos = new Vec3(px + Math.cos(angle) * dist, y, pz + Math.sin(angle) * dist);
                double size = (double)this.radius * (0.006 + (double)h * 0.01);
                drew |= BlackCommunionVfxClient.addDiamond(buffer, matrix, pos, size, size * 0.45, 255, 0, 42, power * (0.12F + h * 0.28F));
            }

            // Bolts start 0.35–2.55 × radius above the anchor and end farther around the circle,
            // slightly inward and 0.18–0.88 × radius higher; their seeds are 16000 + i.
            for(int i = 0; i < 34; ++i) {
                float h = BlackCommunionVfxClient.hash(this.seed, 7600 + i);
                float h2 = BlackCommunionVfxClient.hash(this.seed, 7900 + i);
                double angle = (double)(h * 6.2831855F) + (double)age * (0.025 + (double)h2 * 0.018);
                double dist = (double)this.radius * (0.75 + (double)h2 * 4.6);
                double y0 = py + (double)this.radius * (0.35 + (double)h * 2.2);
                Vec3 a = new Vec3(px + Math.cos(angle) * dist, y0, pz + Math.sin(angle) * dist);
                Vec3 b = new Vec3(px + Math.cos(angle + 0.35 + (double)h * 0.7) * dist * (0.78 + (double)h2 * 0.22), y0 + (double)this.radius * (0.18 + (double)h2 * 0.7), pz + Math.sin(angle + 0.35 + (double)h * 0.7) * dist * (0.78 + (double)h2 * 0.22));
                drew |= BlackCommunionVfxClient.addArcBolt(buffer, matrix, a, b, new Vec3((double)1.0F, (double)0.0F, (double)0.0F), new Vec3((double)0.0F, (double)1.0F, (double)0.0F), (long)(age * 50.0F), 16000 + i, (double)this.radius * (0.006 + (double)h * 0.009), 255, 0, 34, power * (0.09F + h2 * 0.17F));
            }

            if (drew) {
                BufferUploader.drawWithShader(buffer.buildOrThrow());
            }

        }

        /**
         * Ground layer 1.18 below the anchor: four concentric rings stepping outward with
         * alternating spin and darker colors, plus 58 radial streaks. Strength is the largest of
         * convergence, fire and 70% ambient, times live.
         */
        private void renderGroundCorona(Matrix4f matrix, float age, double px, double py, double pz, float convergence, float fire, float ambient, float live) {
            float power = Math.max(Math.max(convergence, fire), ambient * 0.7F) * live;
            double y = py - 1.18;
            BlackCommunionVfxClient.renderRing(matrix, px, y, pz, (double)this.radius * 1.2, (double)this.radius * 1.35, (double)age * 0.078, 255, 0, 28, power * 0.24F, 260);
            BlackCommunionVfxClient.renderRing(matrix, px, y + 0.04, pz, (double)this.radius * 1.76, (double)this.radius * 1.94, -age * 0.062, 255, 8, 44, power * 0.19F, 300);
            BlackCommunionVfxClient.renderRing(matrix, px, y + 0.08, pz, (double)this.radius * 2.48, (double)this.radius * 2.66, (double)age * 0.044, 160, 0, 20, power * 0.13F, 340);
            BlackCommunionVfxClient.renderRing(matrix, px, y + 0.12, pz, (double)this.radius * 3.18, (double)this.radius * 3.32, -age * 0.032, 95, 0, 14, power * 0.08F, 380);
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean drew = false;

            // Streaks run from 0.55–1.25 × radius out to 2.2–4.0 × radius. The outer end's angle
            // leads by 0.06 rad, giving a slight swirl, and the ends sit 0.1 to 0.16 above the
            // corona base height.
            for(int i = 0; i < 58; ++i) {
                float h = BlackCommunionVfxClient.hash(this.seed, 8000 + i);
                double angle = (double)(h * 6.2831855F) + (double)age * (0.04 + (double)h * 0.02);
                double inner = (double)this.radius * (0.55 + (double)h * 0.7);
                double outer = (double)this.radius * (2.2 + (double)h * 1.8);
                Vec3 a = new Vec3(px + Math.cos(angle) * inner, y + 0.1, pz + Math.sin(angle) * inner);
                Vec3 b = new Vec3(px + Math.cos(angle + 0.06) * outer, y + 0.16, pz + Math.sin(angle + 0.06) * outer);
                drew |= BlackCommunionVfxClient.addTubeSegment(buffer, matrix, a, b, new Vec3((double)1.0F, (double)0.0F, (double)0.0F), new Vec3((double)0.0F, (double)1.0F, (double)0.0F), this.radius * (0.006F + h * 0.006F), 255, 0, 36, power * (0.07F + h * 0.12F));
            }

            if (drew) {
                BufferUploader.drawWithShader(buffer.buildOrThrow());
            }

        }
    }
}
