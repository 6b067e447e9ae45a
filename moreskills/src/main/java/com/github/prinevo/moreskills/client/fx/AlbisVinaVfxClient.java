/*
 * Keeps a bounded list of short-lived ice effects that the spawn methods add to. A client tick
 * listener ages each effect and drops it once its age reaches its life. A render listener draws
 * every remaining effect each frame, with its kind selecting beams, a rising spike or a ground
 * ring. The first effect added registers both listeners through init(), so callers need no setup.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Client side of Albis Vina: ice beams, spike impacts and field impacts sent by AlbisVinaVfxPayload.
 * Each effect keeps its remaining ticks and is drawn as pale blue beams and rings until it runs out.
 */
public final class AlbisVinaVfxClient {
    /**
     * Holds at most 64 effects; the add, tick and drawing loops all lock on this list.
     */
    private static final List<Effect> ACTIVE = new ArrayList<>();
    private static boolean initialized;

    private AlbisVinaVfxClient() {}

    public static void init() {
        // Guards against registering the listeners twice, since add() calls init() for every
        // effect.
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(AlbisVinaVfxClient::tick);
        NeoForge.EVENT_BUS.addListener(AlbisVinaVfxClient::render);
    }

    public static void spawnBeam(double x, double y, double z, double x2, double y2, double z2, float radius, long seed, boolean main) {
        // Kind 0 is a beam; main beams last 24 ticks, others 16.
        add(new Effect(0, new Vec3(x, y, z), new Vec3(x2, y2, z2), radius, main ? 24 : 16, main));
    }

    public static void spawnSpikeImpact(double x, double y, double z, float radius, long seed, boolean main) {
        Vec3 at = new Vec3(x, y, z);
        // Kind 1 is a spike rising 1.5 radii above the impact point, for example 3 blocks for
        // radius 2.
        add(new Effect(1, at, at.add(0, radius * 1.5D, 0), radius, 20, main));
    }

    public static void spawnFieldImpact(double x, double y, double z, float radius, long seed, boolean main) {
        Vec3 at = new Vec3(x, y, z);
        add(new Effect(2, at, at, radius, 30, main));
    }

    private static void add(Effect effect) {
        init();
        synchronized (ACTIVE) {
            ACTIVE.add(effect);
            while (ACTIVE.size() > 64) ACTIVE.remove(0);
        }
    }

    private static void tick(ClientTickEvent.Post event) {
        synchronized (ACTIVE) {
            // Age is incremented before the check, so an effect with life 20 is removed on its
            // 20th tick.
            ACTIVE.removeIf(e -> ++e.age >= e.life);
        }
    }

    private static void render(RenderLevelStageEvent event) {
        if (!SimpleFxDraw.stage(event) || ACTIVE.isEmpty()) return;
        Vec3 cam = SimpleFxDraw.camera();
        Matrix4f m = SimpleFxDraw.matrix(event);
        BufferBuilder buffer = SimpleFxDraw.begin();
        boolean wrote = false;
        synchronized (ACTIVE) {
            for (Effect e : ACTIVE) {
                // Opacity is the fade over the effect's life, scaled by 0.9 for main effects and
                // 0.6 for others.
                float a = SimpleFxDraw.fade(e.age, e.life) * (e.main ? 0.9F : 0.6F);
                // Growth goes from 1/6 at age 0 to its full value of 1 at age 5, then stays there.
                float grow = Math.min(1.0F, (e.age + 1) / 6.0F);
                switch (e.kind) {
                    case 0 -> {
                        SimpleFxDraw.beam(buffer, m, cam, e.from, e.to, e.radius * 0.6F, 0xBFEFFF, a);
                        SimpleFxDraw.beam(buffer, m, cam, e.from, e.to, e.radius * 0.2F, 0xFFFFFF, a);
                    }
                    case 1 -> {
                        // The spike beam extends from the impact point toward its top as it grows,
                        // and a thin ring expands just above the ground.
                        SimpleFxDraw.beam(buffer, m, cam, e.from, e.from.add(e.to.subtract(e.from).scale(grow)), e.radius * 0.35F, 0xDFF6FF, a);
                        SimpleFxDraw.ring(buffer, m, cam, e.from.add(0, 0.05D, 0), e.radius * grow, 0.3F, 0x9FDFFF, a);
                    }
                    // Field impacts (kind 2, and any other kind) draw only a widening ground ring,
                    // made fainter by a further 0.7.
                    default -> SimpleFxDraw.ring(buffer, m, cam, e.from.add(0, 0.05D, 0), e.radius * grow, e.radius * 0.25F, 0xAEE6FF, a * 0.7F);
                }
                wrote = true;
            }
        }
        SimpleFxDraw.finish(buffer, wrote);
    }

    private static final class Effect {
        final int kind;
        final Vec3 from;
        final Vec3 to;
        final float radius;
        final int life;
        final boolean main;
        int age;

        Effect(int kind, Vec3 from, Vec3 to, float radius, int life, boolean main) {
            this.kind = kind;
            this.from = from;
            this.to = to;
            // Radius is raised to at least 0.2 so that tiny or zero radii still produce visible
            // shapes.
            this.radius = Math.max(0.2F, radius);
            this.life = life;
            this.main = main;
        }
    }
}
