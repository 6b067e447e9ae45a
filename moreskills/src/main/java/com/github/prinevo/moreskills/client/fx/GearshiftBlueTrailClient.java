/*
 * Keeps one trail per entity id in a concurrent map. Each client tick counts the trail down,
 * removes it when it expires or its entity is gone, and pushes the entity's mid-height position
 * onto the front of its point list. Each frame, consecutive points are drawn as beams that thin
 * and fade toward the oldest point, plus a line to the target when there is one. The whole map is
 * cleared whenever no level is loaded.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Blue afterimage trail behind an entity in Gearshift (GearshiftTrailPayload). Each trail keeps its
 * remaining ticks and the entity's recent positions; higher gears draw a wider, brighter trail, and
 * a target id draws a thin line to the target. ClientModSetup wires the tick and render listeners.
 */
public final class GearshiftBlueTrailClient {
    /**
     * Number of positions kept, which is also the denominator of the width and fade falloff.
     */
    private static final int POINTS = 14;
    private static final Map<Integer, Trail> TRAILS = new ConcurrentHashMap<>();

    private GearshiftBlueTrailClient() {}

    public static void enable(int entityId, int targetId, int duration, int gear) {
        // Enabling again updates the target and gear but never shortens the time left: 10 ticks
        // remaining with a new duration of 5 stays at 10.
        Trail trail = TRAILS.computeIfAbsent(entityId, id -> new Trail());
        trail.targetId = targetId;
        trail.remaining = Math.max(trail.remaining, duration);
        trail.gear = Math.max(1, gear);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, every trail is dropped, so none survive into the next world.
        if (mc.level == null) {
            TRAILS.clear();
            return;
        }
        Iterator<Map.Entry<Integer, Trail>> it = TRAILS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Trail> entry = it.next();
            Trail trail = entry.getValue();
            Entity entity = mc.level.getEntity(entry.getKey());
            // The counter is decremented before the check, so a duration of 1 is removed on the
            // very next tick.
            if (--trail.remaining <= 0 || entity == null || entity.isRemoved()) {
                it.remove();
                continue;
            }
            // The newest point goes first, at half the entity's height, and the oldest beyond 14
            // are dropped.
            trail.points.addFirst(entity.position().add(0, entity.getBbHeight() * 0.5D, 0));
            while (trail.points.size() > POINTS) trail.points.removeLast();
        }
    }

    public static void render(RenderLevelStageEvent event) {
        if (!SimpleFxDraw.stage(event) || TRAILS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = SimpleFxDraw.camera();
        Matrix4f m = SimpleFxDraw.matrix(event);
        BufferBuilder buffer = SimpleFxDraw.begin();
        boolean wrote = false;
        for (Map.Entry<Integer, Trail> entry : TRAILS.entrySet()) {
            Trail trail = entry.getValue();
            // Gear 1 gives a width of 0.37, and gear 3 gives 0.61.
            float width = 0.25F + 0.12F * trail.gear;
            Vec3 prev = null;
            int i = 0;
            for (Vec3 point : trail.points) {
                if (prev != null) {
                    // Segment i fades and narrows linearly: i = 1 gives alpha of about 0.65 at
                    // 13/14 of full width.
                    float a = 0.7F * (1.0F - (float) i / POINTS);
                    SimpleFxDraw.beam(buffer, m, cam, prev, point, width * (1.0F - (float) i / POINTS), 0x3FA8FF, a);
                    wrote = true;
                }
                prev = point;
                i++;
            }
            // A negative target id means the trail has no target line.
            Entity target = trail.targetId < 0 ? null : mc.level.getEntity(trail.targetId);
            if (target != null && !trail.points.isEmpty()) {
                // The target line starts at the newest point, so it follows the entity's current
                // position.
                SimpleFxDraw.beam(buffer, m, cam, trail.points.getFirst(), target.position().add(0, target.getBbHeight() * 0.5D, 0), 0.06F, 0x8FD0FF, 0.5F);
                wrote = true;
            }
        }
        SimpleFxDraw.finish(buffer, wrote);
    }

    private static final class Trail {
        final ArrayDeque<Vec3> points = new ArrayDeque<>();
        int targetId = -1;
        int remaining;
        int gear = 1;
    }
}
