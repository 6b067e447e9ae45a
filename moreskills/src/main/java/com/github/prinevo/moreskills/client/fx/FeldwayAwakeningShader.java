/*
 * Turns a post-processing effect on or off each client tick. It is wanted while a living awakening
 * entity is within 230 blocks in the render list, or while FeldwayAvatarBeamClient asks for it.
 * enable checks that the three resource files exist before loading, and a missing file or a thrown
 * error marks the effect failed until it is no longer wanted. A load that leaves no effect current
 * instead retries after a cooldown. active records that this class loaded the effect, and disable
 * only shuts down an effect whose name matches SHADER.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.world.entity.FeldwayAwakeningEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class FeldwayAwakeningShader {
    private static final ResourceLocation SHADER = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "shaders/post/feldway_awakening.json");
    private static boolean active;
    /**
     * Blocks further load attempts until the effect stops being wanted or the world is left, which
     * both clear it.
     */
    private static boolean failedThisEffect;
    /**
     * Ticks left before another load attempt.
     */
    private static int retryCooldown;

    private FeldwayAwakeningShader() {
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        tick();
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null || mc.level == null) {
            disable(mc);
            failedThisEffect = false;
            retryCooldown = 0;
            return;
        }

        boolean shouldBeActive = false;
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof FeldwayAwakeningEntity awakeningEntity && awakeningEntity.isAlive() && awakeningEntity.distanceToSqr(player) <= 230.0D * 230.0D) {
                shouldBeActive = true;
                break;
            }
        }
        if (!shouldBeActive && FeldwayAvatarBeamClient.shouldUseAvatarShader(player)) {
            shouldBeActive = true;
        }

        if (shouldBeActive) {
            if (!failedThisEffect) {
                enable(mc);
            }
        } else {
            disable(mc);
            // Clearing the failure here lets the next occasion the effect is wanted try loading
            // again.
            failedThisEffect = false;
            retryCooldown = 0;
        }
    }

    private static void enable(Minecraft mc) {
        if (active) {
            // Reloads once the game clears the effect; one that other code put in its place is
            // left alone.
            if (mc.gameRenderer.currentEffect() != null) {
                return;
            }
            active = false;
        }
        // The post-decrement skips 40 calls after a cooldown of 40 and attempts on the 41st.
        if (retryCooldown-- > 0) {
            return;
        }

        ResourceLocation programJson = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "shaders/program/feldway_awakening.json");
        ResourceLocation fragment = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "shaders/program/feldway_awakening.fsh");
        // Checking the files first marks the effect failed without calling loadEffect when any
        // file is absent.
        boolean postExists = mc.getResourceManager().getResource(SHADER).isPresent();
        boolean programExists = mc.getResourceManager().getResource(programJson).isPresent();
        boolean fragmentExists = mc.getResourceManager().getResource(fragment).isPresent();
        if (!postExists || !programExists || !fragmentExists) {
            active = false;
            failedThisEffect = true;
            return;
        }

        try {
            mc.gameRenderer.loadEffect(SHADER);
            if (mc.gameRenderer.currentEffect() != null) {
                active = true;
                failedThisEffect = false;
            } else {
                active = false;
                retryCooldown = 40;
            }
        } catch (Throwable ignored) {
            // Any throwable marks the effect failed, so loading is not retried every tick.
            active = false;
            failedThisEffect = true;
        }
    }

    private static void disable(Minecraft mc) {
        if (!active) {
            return;
        }
        // If another effect replaced this one, only the flag is cleared, so that effect keeps
        // running.
        if (!ownsEffect(mc)) {
            active = false;
            return;
        }
        try {
            mc.gameRenderer.shutdownEffect();
        } catch (Throwable ignored) {
        }
        active = false;
    }

    private static boolean ownsEffect(Minecraft mc) {
        PostChain effect = mc.gameRenderer.currentEffect();
        // Matches by comparing the chain's name with the string form of SHADER.
        return effect != null && SHADER.toString().equals(effect.getName());
    }
}
