/*
 * Wraps each True Excalibur payload in an effect kept in a shared list of at most 8, with the
 * oldest dropped first. The list ages the effect each client tick and draws it after particles,
 * fading it in and out.
 */
package com.github.prinevo.moreskills.client.fx.arthur;

import com.github.prinevo.moreskills.client.fx.SimpleFxDraw;
import com.github.prinevo.moreskills.net.msg.ArthurAvalonVfxData;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Arthur's True Excalibur: a pillar of golden light rising from the start to the end point with a ground ring of the payload's radius, kept for the payload's duration.
 */
public final class ArthurTrueExcaliburVfxClient {
    private static final SimpleFxDraw.Effects ACTIVE = new SimpleFxDraw.Effects("arthur_true_excalibur", 8);

    private ArthurTrueExcaliburVfxClient() {}

    public static void init() {
        ACTIVE.init();
    }

    public static void spawn(ArthurAvalonVfxData data) {
        ACTIVE.play(new Effect(data));
    }

    private static final class Effect extends SimpleFxDraw.Fx {
        final Vec3 start;
        final Vec3 end;
        final float radius;

        Effect(ArthurAvalonVfxData data) {
            super(data.durationTicks());
            this.start = data.start();
            this.end = data.end();
            this.radius = Math.max(1.0F, data.radius());
        }

        @Override
        public void draw(BufferBuilder buffer, Matrix4f m, Vec3 cam, float alpha) {
            // rise reaches 1 at age 19. At age 4 it is 0.25, so the pillar tip sits a quarter of
            // the way from start to end and the ring has a quarter of its radius.
            float rise = Math.min(1.0F, (age + 1) / 20.0F);
            Vec3 top = start.add(end.subtract(start).scale(rise));
            // Both beam widths scale with radius: radius 4 gives a gold beam 1.0 wide with a white
            // core 0.32 wide.
            SimpleFxDraw.beam(buffer, m, cam, start, top, radius * 0.25F, 0xFFD54A, alpha * 0.7F);
            SimpleFxDraw.beam(buffer, m, cam, start, top, radius * 0.08F, 0xFFFFFF, alpha);
            SimpleFxDraw.ring(buffer, m, cam, start.add(0, 0.05D, 0), radius * rise, 0.4F, 0xFFE27A, alpha * 0.6F);
        }
    }
}
