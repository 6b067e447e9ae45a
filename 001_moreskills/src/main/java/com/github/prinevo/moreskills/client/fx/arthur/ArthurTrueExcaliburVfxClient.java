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
 * Arthur's True Excalibur: a pillar of golden light rising from the start to the end point with a ground ring of the payload's radius, kept for the payload's duration.
 */
public final class ArthurTrueExcaliburVfxClient {
    private static final List<Effect> ACTIVE = new ArrayList<>();
    private static boolean initialized;

    private ArthurTrueExcaliburVfxClient() {}

    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(ArthurTrueExcaliburVfxClient::tick);
        NeoForge.EVENT_BUS.addListener(ArthurTrueExcaliburVfxClient::render);
    }

    public static void spawn(ArthurAvalonVfxData data) {
        if (!ClientVfxGate.allowed("arthur_true_excalibur")) return;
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
                float rise = Math.min(1.0F, (e.age + 1) / 20.0F);
                Vec3 top = e.start.add(e.end.subtract(e.start).scale(rise));
                SimpleFxDraw.beam(buffer, m, cam, e.start, top, e.radius * 0.25F, 0xFFD54A, a * 0.7F);
                SimpleFxDraw.beam(buffer, m, cam, e.start, top, e.radius * 0.08F, 0xFFFFFF, a);
                SimpleFxDraw.ring(buffer, m, cam, e.start.add(0, 0.05D, 0), e.radius * rise, 0.4F, 0xFFE27A, a * 0.6F);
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
