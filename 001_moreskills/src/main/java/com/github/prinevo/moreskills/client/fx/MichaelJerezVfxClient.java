package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.net.msg.MichaelJerezVfxPayload;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Michael's Jerez Solution: a binding line from caster to target with a closing ring of locks around the target, kept for the payload's duration. The target entity is followed while it is loaded, else the payload's end point is used.
 */
public final class MichaelJerezVfxClient {
    private static final List<Shot> ACTIVE = new ArrayList<>();
    private static boolean initialized;

    private MichaelJerezVfxClient() {}

    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(MichaelJerezVfxClient::tick);
        NeoForge.EVENT_BUS.addListener(MichaelJerezVfxClient::render);
    }

    public static void play(MichaelJerezVfxPayload payload) {
        if (!ClientVfxGate.allowed("michael_jerez")) return;
        init();
        synchronized (ACTIVE) {
            ACTIVE.add(new Shot(payload));
            while (ACTIVE.size() > 16) ACTIVE.remove(0);
        }
    }

    private static void tick(ClientTickEvent.Post event) {
        if (Minecraft.getInstance().level == null) {
            synchronized (ACTIVE) { ACTIVE.clear(); }
            return;
        }
        synchronized (ACTIVE) {
            ACTIVE.removeIf(s -> ++s.age >= s.life);
        }
    }

    private static void render(RenderLevelStageEvent event) {
        if (!SimpleFxDraw.stage(event) || ACTIVE.isEmpty()) return;
        Vec3 cam = SimpleFxDraw.camera();
        Matrix4f m = SimpleFxDraw.matrix(event);
        BufferBuilder buffer = SimpleFxDraw.begin();
        boolean wrote = false;
        synchronized (ACTIVE) {
            for (Shot s : ACTIVE) {
                wrote |= s.draw(buffer, m, cam, SimpleFxDraw.fade(s.age, s.life));
            }
        }
        SimpleFxDraw.finish(buffer, wrote);
    }

    private static final class Shot {
        final int casterId;
        final int targetId;
        final Vec3 from;
        final Vec3 to;
        final float power;
        final int life;
        int age;

        Shot(MichaelJerezVfxPayload p) {
            this.casterId = p.casterId();
            this.targetId = p.targetId();
            this.from = new Vec3(p.x(), p.y(), p.z());
            this.to = new Vec3(p.x2(), p.y2(), p.z2());
            this.power = Math.max(0.5F, p.power());
            this.life = Math.max(1, p.duration());
        }

        boolean draw(BufferBuilder buffer, Matrix4f m, Vec3 cam, float alpha) {
            Minecraft mc = Minecraft.getInstance();
            Entity caster = mc.level.getEntity(casterId);
            Entity target = targetId < 0 ? null : mc.level.getEntity(targetId);
            Vec3 a = caster == null ? from : caster.position().add(0, caster.getBbHeight() * 0.6D, 0);
            Vec3 b = target == null ? to : target.position().add(0, target.getBbHeight() * 0.5D, 0);
            float close = 1.0F - (float) age / life;
            SimpleFxDraw.beam(buffer, m, cam, a, b, 0.12F * power, 0xFFE9A8, alpha * 0.8F);
            SimpleFxDraw.ring(buffer, m, cam, b, (0.8F + 1.6F * close) * power, 0.18F, 0xFFD86B, alpha);
            return true;
        }
    }
}
