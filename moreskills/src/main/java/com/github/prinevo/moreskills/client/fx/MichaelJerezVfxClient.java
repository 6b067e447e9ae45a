package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.net.msg.MichaelJerezVfxPayload;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Michael's Jerez Solution: a binding line from caster to target with a closing ring of locks around the target, kept for the payload's duration. The target entity is followed while it is loaded, else the payload's end point is used.
 */
public final class MichaelJerezVfxClient {
    private static final SimpleFxDraw.Effects ACTIVE = new SimpleFxDraw.Effects("michael_jerez", 16);

    private MichaelJerezVfxClient() {}

    public static void init() {
        ACTIVE.init();
    }

    public static void play(MichaelJerezVfxPayload payload) {
        ACTIVE.play(new Shot(payload));
    }

    private static final class Shot extends SimpleFxDraw.Fx {
        final int casterId;
        final int targetId;
        final Vec3 from;
        final Vec3 to;
        final float power;

        Shot(MichaelJerezVfxPayload p) {
            super(p.duration());
            this.casterId = p.casterId();
            this.targetId = p.targetId();
            this.from = new Vec3(p.x(), p.y(), p.z());
            this.to = new Vec3(p.x2(), p.y2(), p.z2());
            this.power = Math.max(0.5F, p.power());
        }

        @Override
        public void draw(BufferBuilder buffer, Matrix4f m, Vec3 cam, float alpha) {
            Minecraft mc = Minecraft.getInstance();
            Entity caster = mc.level.getEntity(casterId);
            Entity target = targetId < 0 ? null : mc.level.getEntity(targetId);
            Vec3 a = caster == null ? from : caster.position().add(0, caster.getBbHeight() * 0.6D, 0);
            Vec3 b = target == null ? to : target.position().add(0, target.getBbHeight() * 0.5D, 0);
            float close = 1.0F - (float) age / life;
            SimpleFxDraw.beam(buffer, m, cam, a, b, 0.12F * power, 0xFFE9A8, alpha * 0.8F);
            SimpleFxDraw.ring(buffer, m, cam, b, (0.8F + 1.6F * close) * power, 0.18F, 0xFFD86B, alpha);
        }
    }
}
