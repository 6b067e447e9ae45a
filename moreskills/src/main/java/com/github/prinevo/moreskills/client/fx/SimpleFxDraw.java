package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Shared additive triangle drawing for the small effect clients (the same GL state the Michael
 * clients use): camera-facing beams between two points and flat rings, and the list of active
 * effects those clients keep.
 */
public final class SimpleFxDraw {
    private SimpleFxDraw() {}

    public static boolean stage(RenderLevelStageEvent event) {
        return event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES && Minecraft.getInstance().level != null;
    }

    public static Vec3 camera() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    }

    public static Matrix4f matrix(RenderLevelStageEvent event) {
        return event.getPoseStack().last().pose();
    }

    public static BufferBuilder begin() {
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        return Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
    }

    public static void finish(BufferBuilder buffer, boolean wrote) {
        if (wrote) {
            try { BufferUploader.drawWithShader(buffer.buildOrThrow()); } catch (IllegalStateException ignored) {}
        }
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /** A flat strip from a to b of the given width, turned towards the camera. */
    public static void beam(BufferBuilder buffer, Matrix4f m, Vec3 cam, Vec3 a, Vec3 b, float width, int rgb, float alpha) {
        Vec3 dir = b.subtract(a);
        if (dir.lengthSqr() < 1.0E-6D) return;
        Vec3 side = dir.cross(a.add(b).scale(0.5D).subtract(cam));
        if (side.lengthSqr() < 1.0E-6D) side = dir.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 1.0E-6D) side = new Vec3(1, 0, 0);
        side = side.normalize().scale(width * 0.5D);
        Vec3 p0 = a.subtract(side).subtract(cam), p1 = a.add(side).subtract(cam);
        Vec3 p2 = b.add(side).subtract(cam), p3 = b.subtract(side).subtract(cam);
        tri(buffer, m, p0, p1, p2, rgb, alpha);
        tri(buffer, m, p0, p2, p3, rgb, alpha);
    }

    /** A horizontal ring of the given radius and thickness around center. */
    public static void ring(BufferBuilder buffer, Matrix4f m, Vec3 cam, Vec3 center, float radius, float thickness, int rgb, float alpha) {
        int segments = 32;
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2 * i / segments, a1 = Math.PI * 2 * (i + 1) / segments;
            float in = Math.max(0.0F, radius - thickness), out = radius;
            Vec3 i0 = center.add(Math.cos(a0) * in, 0, Math.sin(a0) * in).subtract(cam);
            Vec3 o0 = center.add(Math.cos(a0) * out, 0, Math.sin(a0) * out).subtract(cam);
            Vec3 i1 = center.add(Math.cos(a1) * in, 0, Math.sin(a1) * in).subtract(cam);
            Vec3 o1 = center.add(Math.cos(a1) * out, 0, Math.sin(a1) * out).subtract(cam);
            tri(buffer, m, i0, o0, o1, rgb, alpha);
            tri(buffer, m, i0, o1, i1, rgb, alpha);
        }
    }

    private static void tri(BufferBuilder buffer, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, int rgb, float alpha) {
        int aa = Math.max(0, Math.min(255, (int) (alpha * 255.0F)));
        if (aa <= 0) return;
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, bl = rgb & 0xFF;
        buffer.addVertex(m, (float) a.x, (float) a.y, (float) a.z).setColor(r, g, bl, aa);
        buffer.addVertex(m, (float) b.x, (float) b.y, (float) b.z).setColor(r, g, bl, aa);
        buffer.addVertex(m, (float) c.x, (float) c.y, (float) c.z).setColor(r, g, bl, aa);
    }

    /** Fades in over the first 15% of life and out over the last 40%. */
    public static float fade(int age, int life) {
        float t = life <= 0 ? 1.0F : (float) age / life;
        return Math.max(0.0F, Math.min(1.0F, Math.min(t / 0.15F, (1.0F - t) / 0.4F)));
    }

    /** One effect, drawn each frame until it has lived its life in client ticks. */
    public abstract static class Fx {
        public final int life;
        public int age;

        protected Fx(int life) {
            this.life = Math.max(1, life);
        }

        /** Draws the effect at the given fade; alpha comes from fade(age, life). */
        public abstract void draw(BufferBuilder buffer, Matrix4f m, Vec3 cam, float alpha);
    }

    /**
     * The active effects of one client VFX id: the oldest go beyond the cap, each ages once a
     * client tick, all are dropped without a level, and they are drawn after the particles.
     */
    public static final class Effects {
        private final String vfxId;
        private final int cap;
        private final List<Fx> active = new ArrayList<>();
        private boolean initialized;

        public Effects(String vfxId, int cap) {
            this.vfxId = vfxId;
            this.cap = cap;
        }

        public void init() {
            if (initialized) return;
            initialized = true;
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
            NeoForge.EVENT_BUS.addListener(this::render);
        }

        /** Adds an effect unless the player turned this VFX off. */
        public void play(Fx fx) {
            if (!ClientVfxGate.allowed(vfxId)) return;
            init();
            synchronized (active) {
                active.add(fx);
                while (active.size() > cap) active.remove(0);
            }
        }

        private void tick() {
            synchronized (active) {
                if (Minecraft.getInstance().level == null) active.clear();
                else active.removeIf(fx -> ++fx.age >= fx.life);
            }
        }

        private void render(RenderLevelStageEvent event) {
            if (!stage(event) || active.isEmpty()) return;
            Vec3 cam = camera();
            Matrix4f m = matrix(event);
            BufferBuilder buffer = begin();
            boolean wrote = false;
            synchronized (active) {
                for (Fx fx : active) {
                    fx.draw(buffer, m, cam, fade(fx.age, fx.life));
                    wrote = true;
                }
            }
            finish(buffer, wrote);
        }
    }
}
