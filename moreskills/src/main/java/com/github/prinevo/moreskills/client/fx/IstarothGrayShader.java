/*
 * Turns on a gray post-processing shader while the local player has TEMPORAL_SCREEN at amplifier 6
 * or higher, and turns it off otherwise. Each client tick decides whether the shader should be on.
 * enable first checks that the post, program and fragment resources exist and then loads the
 * chain, and disable shuts down the current effect only if it is this gray chain. Static flags
 * track whether this class believes the chain is loaded, whether loading failed for the current
 * effect, and a retry delay. Losing the player or level, or the effect ending, clears the failure
 * and the delay.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.registry.effect.ModMobEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class IstarothGrayShader {
    private static final ResourceLocation GRAY_SHADER =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "shaders/post/istaroth_gray.json");

    /**
     * What this class believes; the game or other code may replace or clear the effect without
     * this flag changing.
     */
    private static boolean active;
    /**
     * Set when resources are missing or loading throws, and blocks further attempts until the
     * effect ends or the world is left.
     */
    private static boolean failedThisEffect;
    /**
     * Ticks to wait after a load that left no effect in place.
     */
    private static int retryCooldown;

    private IstarothGrayShader() {
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        tick();
    }

    private static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;

        // Outside a world, the shader is removed and all failure state is reset.
        if (player == null || minecraft.level == null) {
            disable(minecraft);
            failedThisEffect = false;
            retryCooldown = 0;
            return;
        }

        boolean shouldBeActive = false;
        MobEffectInstance effect = player.getEffect(ModMobEffects.getReference(ModMobEffects.TEMPORAL_SCREEN));

        if (effect != null && effect.getAmplifier() >= 6) {
            shouldBeActive = true;
        }

        if (shouldBeActive) {
            if (!failedThisEffect) {
                enable(minecraft);
            }
        } else {
            disable(minecraft);
            failedThisEffect = false;
            retryCooldown = 0;
        }
    }

    private static void enable(Minecraft minecraft) {
        if (active) {
            // Reloads once the game clears the effect; one that other code put in its place is
            // left alone.
            if (minecraft.gameRenderer.currentEffect() != null) {
                return;
            }
            // The effect was cleared, so the code falls through and loads it again.
            active = false;
        }

        // The value is compared before it is decremented: from 40, the next 40 calls return and
        // the 41st tries again, leaving the counter at -1.
        if (retryCooldown-- > 0) {
            return;
        }

        ResourceLocation programJson =
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "shaders/program/istaroth_gray.json");

        ResourceLocation fragment =
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "shaders/program/istaroth_gray.fsh");

        boolean postExists = minecraft.getResourceManager().getResource(GRAY_SHADER).isPresent();
        boolean programExists = minecraft.getResourceManager().getResource(programJson).isPresent();
        boolean fragmentExists = minecraft.getResourceManager().getResource(fragment).isPresent();

        // Missing shader resources: give up until the effect ends.
        if (!postExists || !programExists || !fragmentExists) {
            active = false;
            failedThisEffect = true;
            return;
        }

        try {
            // A load that throws nothing but leaves no current effect is treated as temporary and
            // retried after 40 ticks.
            minecraft.gameRenderer.loadEffect(GRAY_SHADER);

            if (minecraft.gameRenderer.currentEffect() != null) {
                active = true;
                failedThisEffect = false;
            } else {
                active = false;
                retryCooldown = 40;
            }
        } catch (Throwable ignored) {
            // Any throwable marks the whole effect run as failed, so there is no retry.
            active = false;
            failedThisEffect = true;
        }
    }

    /**
     * Only shuts down an effect whose name matches the gray chain, so a different post effect in
     * its place stays. Errors are ignored, and active is cleared either way.
     */
    private static void disable(Minecraft minecraft) {
        if (!active) {
            return;
        }

        try {
            if (grayEffectLoaded(minecraft)) {
                minecraft.gameRenderer.shutdownEffect();
            }
        } catch (Throwable ignored) {
        }

        active = false;
    }

    private static boolean grayEffectLoaded(Minecraft minecraft) {
        PostChain current = minecraft.gameRenderer.currentEffect();
        // The chain is identified by comparing its name with the resource location string.
        return current != null && GRAY_SHADER.toString().equals(current.getName());
    }
}
