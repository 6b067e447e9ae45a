/*
 * Turns each halberd payload into one effect in a shared list of at most 16, with the oldest
 * dropped first; that list ages the effect each client tick and draws it after particles. play
 * wraps the payload in a Shot and adds it unless this VFX is turned off.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.net.msg.MichaelHalberdShotVfxPayload;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Michael's halberd shot: a golden beam from the caster's eye to the end point, kept for the payload's duration and narrowing as it fades.
 */
public final class MichaelHalberdShotVfxClient {
    private static final SimpleFxDraw.Effects ACTIVE = new SimpleFxDraw.Effects("michael_halberd_shot", 16);

    private MichaelHalberdShotVfxClient() {}

    public static void init() {
        ACTIVE.init();
    }

    public static void play(MichaelHalberdShotVfxPayload payload) {
        ACTIVE.play(new Shot(payload));
    }

    private static final class Shot extends SimpleFxDraw.Fx {
        final Vec3 from;
        final Vec3 to;

        Shot(MichaelHalberdShotVfxPayload p) {
            super(p.duration());
            this.from = new Vec3(p.x(), p.y(), p.z());
            this.to = new Vec3(p.x2(), p.y2(), p.z2());
        }

        @Override
        public void draw(BufferBuilder buffer, Matrix4f m, Vec3 cam, float alpha) {
            // Width narrows linearly from 1.05 at age 0 towards 0.15 near the end of life, so at
            // half life it is 0.6.
            float width = 0.9F * (1.0F - (float) age / life) + 0.15F;
            SimpleFxDraw.beam(buffer, m, cam, from, to, width, 0xFFD86B, alpha * 0.7F);
            // A white core at 35% of the width is drawn over the gold outer beam at full alpha.
            SimpleFxDraw.beam(buffer, m, cam, from, to, width * 0.35F, 0xFFFFFF, alpha);
        }
    }
}
