/*
 * Ronova's death effect (kind 13): the owner crumbles into ash. A dark crack decal spreads on the
 * ground under the body while grey ash flakes peel off the body and drift up and away, and a few
 * embers glow among them. Like the other kinds it is a pure function of age and the visual's seed,
 * drawn through RonovaGfx; nothing is stored between frames.
 */
package com.github.prinevo.moreskills.client.fx.ronova;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class AshFx {
    private static final int FLAKES = 24;

    private AshFx() {}

    public static void draw(RonovaVisual v, float age, float alpha) {
        if (v == null || v.fx == null || !Float.isFinite(age) || alpha <= 0.01f) return;
        Vec3 feet = v.ownerPos();
        if (!CrowFx.finite(feet)) return;
        Entity e = v.owner();
        float bh = e == null ? 1.8f : Mth.clamp(e.getBbHeight(), 0.4f, 6.0f);
        float bw = e == null ? 0.6f : Mth.clamp(e.getBbWidth(), 0.2f, 4.0f);
        long seed = v.seed();

        // Ground crack grows over the first second.
        float spread = RonovaGfx.smooth(age);
        RonovaGfx.alpha();
        RonovaGfx.rgb(0x1A1412, alpha * 0.8f);
        RonovaGfx.ground(feet.add(0, 0.02, 0), (bw + 1.2f) * (0.4f + 0.6f * spread), RonovaAtlas.ASH_CRACK, RonovaGfx.hash(seed, 1) * 6.283f);

        // Flakes leave the body from the top down and drift away in a loose spiral.
        for (int i = 0; i < FLAKES; i++) {
            float start = RonovaGfx.hash(seed, 100 + i) * 1.2f;
            float k = (age - start) / 2.0f;
            if (k <= 0f || k >= 1f) continue;
            double an = RonovaGfx.hash(seed, 200 + i) * 6.283 + k * 2.0;
            double r = bw * 0.5 + k * (0.8 + RonovaGfx.hash(seed, 300 + i));
            double y = bh * (1.0 - RonovaGfx.hash(seed, 400 + i) * 0.9) + k * 1.6;
            Vec3 p = feet.add(Math.cos(an) * r, y, Math.sin(an) * r);
            float a = alpha * (float) Math.sin(Math.PI * k);
            CrowFx.puff(p, 0.12f + 0.1f * k, a, i % 4 == 0 ? 0x6A615C : 0x3A3532, true, i);
            if (i % 6 == 0) CrowFx.ember(p, 0.1f, k, a, i);
        }
    }
}
