/*
 * Wraps each Holy Order payload in an effect kept in a shared list of at most 8, with the oldest
 * dropped first. The list ages the effect each client tick and draws it after particles, fading it
 * in and out.
 */
package com.github.prinevo.moreskills.client.fx.arthur;

import com.github.prinevo.moreskills.client.fx.SimpleFxDraw;
import com.github.prinevo.moreskills.net.msg.ArthurAvalonVfxData;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Arthur's Holy Order: a golden seal ring at the target point with a line of light from the caster, kept for the payload's duration.
 */
public final class ArthurHolyOrderVfxClient {
    private static final SimpleFxDraw.Effects ACTIVE = new SimpleFxDraw.Effects("arthur_holy_order", 8);

    private ArthurHolyOrderVfxClient() {}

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
            // The floor of 1 keeps the seal visible when the payload's radius is zero or small.
            this.radius = Math.max(1.0F, data.radius());
        }

        @Override
        public void draw(BufferBuilder buffer, Matrix4f m, Vec3 cam, float alpha) {
            // The rings grow over the first ten ticks: grow is 0.1 at age 0 and stays at 1 from
            // age 9 on.
            float grow = Math.min(1.0F, (age + 1) / 10.0F);
            SimpleFxDraw.ring(buffer, m, cam, end.add(0, 0.05D, 0), radius * grow, 0.35F, 0xFFE27A, alpha * 0.8F);
            SimpleFxDraw.ring(buffer, m, cam, end.add(0, 0.05D, 0), radius * 0.6F * grow, 0.2F, 0xFFF6D0, alpha * 0.6F);
            SimpleFxDraw.beam(buffer, m, cam, start, end, 0.2F, 0xFFF0A0, alpha * 0.5F);
        }
    }
}
