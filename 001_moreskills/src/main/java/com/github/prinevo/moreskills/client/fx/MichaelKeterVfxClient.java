package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.net.msg.MichaelKeterVfxPayload;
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
 * Michael's Keter crown: CHARGE draws a golden ring gathering at the caster, BEAM a crown beam to the end point (range = ring size, power = beam width), each kept for the payload's duration.
 */
public final class MichaelKeterVfxClient {
    private static final List<Shot> ACTIVE = new ArrayList<>();
    private static boolean initialized;

    private MichaelKeterVfxClient() {}

    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(MichaelKeterVfxClient::tick);
        NeoForge.EVENT_BUS.addListener(MichaelKeterVfxClient::render);
    }

    public static void play(MichaelKeterVfxPayload payload) {
        if (!ClientVfxGate.allowed("michael_keter")) return;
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
        final byte type;
        final Vec3 from;
        final Vec3 to;
        final float range;
        final float power;
        final int life;
        int age;

        Shot(MichaelKeterVfxPayload p) {
            this.type = p.vfxType();
            this.from = new Vec3(p.x(), p.y(), p.z());
            this.to = new Vec3(p.x2(), p.y2(), p.z2());
            this.range = Math.max(0.5F, p.range());
            this.power = Math.max(0.2F, p.power());
            this.life = Math.max(1, p.duration());
        }

        boolean draw(BufferBuilder buffer, Matrix4f m, Vec3 cam, float alpha) {
            if (type == MichaelKeterVfxPayload.CHARGE) {
                float gather = 1.0F - (float) age / life;
                SimpleFxDraw.ring(buffer, m, cam, from, range * gather + 0.5F, 0.25F, 0xFFD86B, alpha);
                SimpleFxDraw.ring(buffer, m, cam, from.add(0, 2.2D, 0), 0.6F, 0.12F, 0xFFF4C2, alpha);
            } else {
                SimpleFxDraw.beam(buffer, m, cam, from, to, power, 0xFFD86B, alpha * 0.7F);
                SimpleFxDraw.beam(buffer, m, cam, from, to, power * 0.3F, 0xFFFFFF, alpha);
            }
            return true;
        }
    }
}
