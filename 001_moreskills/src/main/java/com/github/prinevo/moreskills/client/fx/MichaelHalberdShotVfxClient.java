package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.net.msg.MichaelHalberdShotVfxPayload;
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
 * Michael's halberd shot: a golden beam from the caster's eye to the end point, kept for the payload's duration and narrowing as it fades.
 */
public final class MichaelHalberdShotVfxClient {
    private static final List<Shot> ACTIVE = new ArrayList<>();
    private static boolean initialized;

    private MichaelHalberdShotVfxClient() {}

    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(MichaelHalberdShotVfxClient::tick);
        NeoForge.EVENT_BUS.addListener(MichaelHalberdShotVfxClient::render);
    }

    public static void play(MichaelHalberdShotVfxPayload payload) {
        if (!ClientVfxGate.allowed("michael_halberd_shot")) return;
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
        final Vec3 from;
        final Vec3 to;
        final int life;
        int age;

        Shot(MichaelHalberdShotVfxPayload p) {
            this.from = new Vec3(p.x(), p.y(), p.z());
            this.to = new Vec3(p.x2(), p.y2(), p.z2());
            this.life = Math.max(1, p.duration());
        }

        boolean draw(BufferBuilder buffer, Matrix4f m, Vec3 cam, float alpha) {
            float width = 0.9F * (1.0F - (float) age / life) + 0.15F;
            SimpleFxDraw.beam(buffer, m, cam, from, to, width, 0xFFD86B, alpha * 0.7F);
            SimpleFxDraw.beam(buffer, m, cam, from, to, width * 0.35F, 0xFFFFFF, alpha);
            return true;
        }
    }
}
