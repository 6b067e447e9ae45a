package com.github.prinevo.moreskills.client.fx.arthur;

import com.github.prinevo.moreskills.client.fx.ClientVfxGate;
import com.github.prinevo.moreskills.client.fx.SimpleFxDraw;
import com.github.prinevo.moreskills.net.msg.ArthurAvalonVfxData;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Arthur's Holy Order: a golden seal ring at the target point with a line of light from the caster, kept for the payload's duration.
 */
public final class ArthurHolyOrderVfxClient {
    private static final List<Effect> ACTIVE = new ArrayList<>();
    private static boolean initialized;

    private ArthurHolyOrderVfxClient() {}

    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(ArthurHolyOrderVfxClient::tick);
        NeoForge.EVENT_BUS.addListener(ArthurHolyOrderVfxClient::render);
    }

    public static void spawn(ArthurAvalonVfxData data) {
        if (!ClientVfxGate.allowed("arthur_holy_order")) return;
        init();
        synchronized (ACTIVE) {
            ACTIVE.add(new Effect(data));
            while (ACTIVE.size() > 8) ACTIVE.remove(0);
        }
    }

    private static void tick(ClientTickEvent.Post event) {
        if (Minecraft.getInstance().level == null) {
            synchronized (ACTIVE) { ACTIVE.clear(); }
            return;
        }
        synchronized (ACTIVE) {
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
                float a = SimpleFxDraw.fade(e.age, e.life);
                float grow = Math.min(1.0F, (e.age + 1) / 10.0F);
                SimpleFxDraw.ring(buffer, m, cam, e.end.add(0, 0.05D, 0), e.radius * grow, 0.35F, 0xFFE27A, a * 0.8F);
                SimpleFxDraw.ring(buffer, m, cam, e.end.add(0, 0.05D, 0), e.radius * 0.6F * grow, 0.2F, 0xFFF6D0, a * 0.6F);
                SimpleFxDraw.beam(buffer, m, cam, e.start, e.end, 0.2F, 0xFFF0A0, a * 0.5F);
                wrote = true;
            }
        }
        SimpleFxDraw.finish(buffer, wrote);
    }

    private static final class Effect {
        final Vec3 start;
        final Vec3 end;
        final float radius;
        final int life;
        int age;

        Effect(ArthurAvalonVfxData data) {
            this.start = data.start();
            this.end = data.end();
            this.radius = Math.max(1.0F, data.radius());
            this.life = Math.max(1, data.durationTicks());
        }
    }
}
