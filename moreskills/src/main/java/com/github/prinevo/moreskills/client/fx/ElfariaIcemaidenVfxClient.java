/*
 * Routes ice effect payloads to the client effect classes and keeps those classes ticking and
 * drawing. spawn reads the payload's two positions, radius, power, seed and main flag, and calls
 * one or two effect classes chosen by vfxType. The first spawn also registers the tick and render
 * listeners. After that, each client tick advances all seven effect classes, and each frame draws
 * them in one fixed order at a single render stage.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.net.msg.ElfariaIcemaidenVfxPayload;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ElfariaIcemaidenVfxClient {
    /**
     * Set by init so that the two listeners are added to the event bus only once. Adding them
     * again would tick and draw every effect twice per event.
     */
    private static boolean initialized;

    private ElfariaIcemaidenVfxClient() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(ElfariaIcemaidenVfxClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(ElfariaIcemaidenVfxClient::render);
    }

    /**
     * Calls init first, so effects that arrive before any explicit init still get ticked and
     * drawn. pos2 is read only by the cases that take a second point.
     */
    public static void spawn(ElfariaIcemaidenVfxPayload payload) {
        init();
        Vec3 pos = new Vec3(payload.x(), payload.y(), payload.z());
        Vec3 pos2 = new Vec3(payload.x2(), payload.y2(), payload.z2());
        switch (payload.vfxType()) {
            case 0 -> {
                // Power is cast to whole ticks with a floor of 8, so 5.7 gives 8 and 35 gives 35.
                // spawnBarrier then raises anything below 16 to 16.
                int life = Math.max(8, (int) payload.power());
                ElfariaMyrdasFridolieteVfxClient.spawnBarrier(pos, payload.radius(), life, payload.seed(), payload.main());
                // Only a main barrier whose power lies between 30 and 40 adds the aura. The aura
                // is 0.28 of the radius but never below 1.8, so radius 10 gives 2.8.
                if (payload.main() && payload.power() >= 30.0f && payload.power() <= 40.0f) {
                    ElfariaPassiveIceStepsVfxClient.spawnReviveAura(pos, Math.max(1.8f, payload.radius() * 0.28f), payload.seed() ^ 0x51e9a11L);
                }
            }
            case 1 -> {
                ElfariaMyrdasFridolieteVfxClient.spawnBreak(pos, payload.radius(), payload.seed());
                // Paired effects XOR the payload seed with a constant, so the second effect gets a
                // seed different from the first.
                ElfariaOpIceShineVfxClient.spawnStorm(pos, payload.radius() * 1.4f, payload.seed() ^ 0xb12eaL, 1100, 2, false);
            }
            case 2 -> ElfariaStellasNateaVfxClient.spawnCharge(pos, payload.radius(), Math.max(1, (int) payload.power()), payload.seed(), payload.main());
            case 3 -> ElfariaStellasNateaVfxClient.spawnStrike(pos, pos2, payload.radius(), payload.seed(), payload.main());
            case 4 -> ElfariaFruzelCardeneiaVfxClient.spawnCathedral(pos, pos2, payload.radius(), Math.max(40, (int) payload.power()), payload.seed(), payload.main());
            case 5 -> ElfariaFruzelCardeneiaVfxClient.spawnSpike(pos, payload.radius(), payload.seed());
            case 6 -> {
                // Non-main payloads of this type draw nothing.
                if (payload.main()) {
                    ElfariaGlaciaLastAlbisVfxClient.spawnPhoenix(pos, pos2, payload.radius(), payload.seed(), true);
                    ElfariaOpIceShineVfxClient.spawnFlight(pos, pos2, payload.radius(), payload.seed() ^ 0x9110e11aL, true);
                }
            }
            case 7 -> {
                ElfariaGlaciaLastAlbisVfxClient.spawnBurst(pos, payload.radius(), payload.seed());
                ElfariaOpIceShineVfxClient.spawnStorm(pos, payload.radius() * 3.2f, payload.seed() ^ 0xb4057L, 3200, 6, true);
            }
            case 8 -> {
                ElfariaPassiveIceStepsVfxClient.spawnStep(pos, pos2, payload.radius(), payload.seed());
                ElfariaOpIceShineVfxClient.spawnStorm(pos, payload.radius() * 1.25f, payload.seed() ^ 0x1ce57efL, 650, 1, false);
            }
            case 9 -> {
                ElfariaArsWeissBloomVfxClient.spawnBloom(pos, payload.radius(), payload.seed());
                ElfariaOpIceShineVfxClient.spawnStorm(pos, payload.radius() * 1.8f, payload.seed() ^ 0xa25L, 1500, 3, false);
            }
            case 10 -> {
                ElfariaMyrdasFridolieteVfxClient.spawnFieldFreeze(pos, payload.radius(), payload.seed());
                ElfariaOpIceShineVfxClient.spawnStorm(pos, payload.radius() * 1.2f, payload.seed() ^ 0xf1e1dL, 900, 2, false);
            }
            // Any unknown type falls back to a step effect with a zero second point.
            default -> ElfariaPassiveIceStepsVfxClient.spawnStep(pos, Vec3.ZERO, payload.radius(), payload.seed());
        }
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        ElfariaMyrdasFridolieteVfxClient.tick();
        ElfariaStellasNateaVfxClient.tick();
        ElfariaFruzelCardeneiaVfxClient.tick();
        ElfariaGlaciaLastAlbisVfxClient.tick();
        ElfariaPassiveIceStepsVfxClient.tick();
        ElfariaArsWeissBloomVfxClient.tick();
        ElfariaOpIceShineVfxClient.tick();
    }

    public static void render(RenderLevelStageEvent event) {
        // Every other stage returns early, so the effects are drawn once per frame, after
        // translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        PoseStack poseStack = event.getPoseStack();
        // The partial tick lets each effect interpolate its age between client ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        ElfariaMyrdasFridolieteVfxClient.render(poseStack, partial);
        ElfariaFruzelCardeneiaVfxClient.render(poseStack, partial);
        ElfariaGlaciaLastAlbisVfxClient.render(poseStack, partial);
        ElfariaStellasNateaVfxClient.render(poseStack, partial);
        ElfariaPassiveIceStepsVfxClient.render(poseStack, partial);
        ElfariaArsWeissBloomVfxClient.render(poseStack, partial);
        ElfariaOpIceShineVfxClient.render(poseStack, partial);
    }
}
