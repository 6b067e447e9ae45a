package com.github.prinevo.moreskills.client;

import com.github.prinevo.moreskills.client.audio.CaedrosOmenMusicInstance;
import com.github.prinevo.moreskills.client.fx.CaedrosPostFx;
import com.github.prinevo.moreskills.registry.effect.ModEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Drives the client side of the CLOUD_FALL effect on each tick. When the effect appears, it starts
 * CaedrosPostFx and the omen music, and when the effect ends it stops both. While the post effect
 * is active, it keeps rain at zero, maps the storm value onto the thunder level and plays thunder
 * on flash spikes. Fog is tinted and drawn closer in step with the effect's intensity. All state
 * is static and is cleared whenever no player or level is loaded.
 */
@EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT)
public class CaedrosClientRenderer {

    /**
     * Holds the previous tick's effect state. Comparing against it makes start and stop run once
     * per change, not on every tick.
     */
    private static boolean wasOmen = false;

    private static float lastFlash = 0.0f;

    private static CaedrosOmenMusicInstance omenMusic = null;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;

        // Leaving a world clears all state, so rejoining with the effect already on counts as a
        // fresh start.
        if (player == null || level == null) {
            wasOmen = false;
            lastFlash = 0.0f;
            if (CaedrosPostFx.isActive()) CaedrosPostFx.stop();
            stopOmenMusic(mc);
            return;
        }

        boolean omen = player.hasEffect(ModEffects.CLOUD_FALL);
        if (omen && !wasOmen) {
            CaedrosPostFx.start(180);
            startOmenMusic(mc);
        }
        if (!omen && wasOmen) {
            CaedrosPostFx.stop();
            stopOmenMusic(mc);
        }
        wasOmen = omen;

        // This runs after the start and stop checks, so the tick that starts the effect also
        // advances it.
        CaedrosPostFx.clientTick();

        if (!CaedrosPostFx.isActive()) {
            lastFlash = 0.0f;
            return;
        }

        float storm = CaedrosPostFx.storm01();
        if (storm > 0.0f) {
            float thunder = Mth.clamp(storm, 0f, 1f);
            level.setRainLevel(0.0f);
            level.setThunderLevel(thunder);
        } else {
            level.setRainLevel(0.0f);
        }

        // Thunder sound when the flash spikes
        float flash = CaedrosPostFx.thunderFlash01();
        // Only an upward crossing of 0.95 plays the sound. A flash going from 0.90 to 0.97 plays
        // it once, but one going from 0.97 to 0.99 does not.
        if (flash >= 0.95f && lastFlash < 0.95f) {
            player.playSound(SoundEvents.LIGHTNING_BOLT_THUNDER, 2.2f, 0.85f + level.random.nextFloat() * 0.25f);
        }
        lastFlash = flash;
    }

    private static void startOmenMusic(Minecraft mc) {
        SoundManager sm = mc.getSoundManager();
        if (sm == null) return;

        // A new instance is made when the old one is no longer active, so the music restarts
        // instead of being skipped.
        if (omenMusic == null || !sm.isActive(omenMusic)) {
            omenMusic = new CaedrosOmenMusicInstance();
            sm.play(omenMusic);
        }
    }

    private static void stopOmenMusic(Minecraft mc) {
        SoundManager sm = mc.getSoundManager();
        if (sm == null) {
            omenMusic = null;
            return;
        }
        if (omenMusic != null) {
            sm.stop(omenMusic);
            omenMusic = null;
        }
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null) return;

        float i = CaedrosPostFx.intensity();
        if (!player.hasEffect(ModEffects.CLOUD_FALL) && i <= 0.0f) return;

        // Blends toward dark red by at most 35%. An intensity of 0.5 moves each channel 17.5% of
        // the way, and intensities above 1 are capped.
        float amt = Mth.clamp(i * 0.35f, 0.0f, 0.35f);

        float r = event.getRed();
        float g = event.getGreen();
        float b = event.getBlue();

        float tr = 0.20f, tg = 0.03f, tb = 0.04f;

        event.setRed(Mth.lerp(amt, r, tr));
        event.setGreen(Mth.lerp(amt, g, tg));
        event.setBlue(Mth.lerp(amt, b, tb));
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;

        float i = CaedrosPostFx.intensity();
        if (!player.hasEffect(ModEffects.CLOUD_FALL) && i <= 0.0f) return;

        // Aggressive fog ramp
        float x = i * i;

        float baseNear = event.getNearPlaneDistance();
        float baseFar  = event.getFarPlaneDistance();

        // Squaring keeps fog close to normal at low intensity. At 0.5, x is 0.25, so the far plane
        // moves a quarter of the way to 64.
        float near = Mth.lerp(x, baseNear, 1.5f);
        float far  = Mth.lerp(x, baseFar, 64.0f);

        event.setNearPlaneDistance(near);
        event.setFarPlaneDistance(far);
        // Cancelling the event is what makes the changed distances take effect.
        event.setCanceled(true);
    }
}
