/*
 * Turns each Keter payload into one effect in a shared list of at most 16, with the oldest dropped
 * first. The list ages the effect each client tick and draws it after particles, and the payload's
 * type byte picks ring or beam drawing on every frame.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.net.msg.MichaelKeterVfxPayload;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Michael's Keter crown: CHARGE draws a golden ring gathering at the caster, BEAM a crown beam to the end point (range = ring size, power = beam width), each kept for the payload's duration.
 */
public final class MichaelKeterVfxClient {
    private static final SimpleFxDraw.Effects ACTIVE = new SimpleFxDraw.Effects("michael_keter", 16);

    private MichaelKeterVfxClient() {}

    public static void init() {
        ACTIVE.init();
    }

    public static void play(MichaelKeterVfxPayload payload) {
        ACTIVE.play(new Shot(payload));
    }

    private static final class Shot extends SimpleFxDraw.Fx {
        final byte type;
        final Vec3 from;
        final Vec3 to;
        final float range;
        final float power;

        Shot(MichaelKeterVfxPayload p) {
            super(p.duration());
            this.type = p.vfxType();
            this.from = new Vec3(p.x(), p.y(), p.z());
            this.to = new Vec3(p.x2(), p.y2(), p.z2());
            // The floors keep the ring at least 0.5 and the beam at least 0.2 wide even when the
            // payload sends zero or negative values.
            this.range = Math.max(0.5F, p.range());
            this.power = Math.max(0.2F, p.power());
        }

        @Override
        public void draw(BufferBuilder buffer, Matrix4f m, Vec3 cam, float alpha) {
            if (type == MichaelKeterVfxPayload.CHARGE) {
                // gather falls from 1 at age 0 towards 0, so the outer ring shrinks from range +
                // 0.5 towards 0.5; with range 4 it is 2.5 at half life.
                float gather = 1.0F - (float) age / life;
                SimpleFxDraw.ring(buffer, m, cam, from, range * gather + 0.5F, 0.25F, 0xFFD86B, alpha);
                SimpleFxDraw.ring(buffer, m, cam, from.add(0, 2.2D, 0), 0.6F, 0.12F, 0xFFF4C2, alpha);
            } else {
                SimpleFxDraw.beam(buffer, m, cam, from, to, power, 0xFFD86B, alpha * 0.7F);
                SimpleFxDraw.beam(buffer, m, cam, from, to, power * 0.3F, 0xFFFFFF, alpha);
            }
        }
    }
}
