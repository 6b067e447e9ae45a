/*
 * Drives the client renderer through one Cloud Fall effect on a freshly built local player. Each
 * posted client tick makes the renderer compare the effect with what is currently shown. Adding
 * the effect and ticking must set the eclipse post shader and start the omen music; removing it
 * and ticking must clear both. The client's real player and level are swapped out for the test and
 * put back in finally.
 */
package com.github.prinevo.moreskills.client;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.client.audio.CaedrosOmenMusicInstance;
import com.github.prinevo.moreskills.registry.effect.ModEffects;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;

/** CaedrosClientRenderer: Cloud Fall on the local player starts the eclipse post effect and the omen music; its end stops both. */
class CaedrosOmenTest {
    @Test
    void cloudFallStartsAndEndsTheEclipseAndTheOmenMusic() {
        // Reading a static field runs TestGame's static initialization before
        // Minecraft.getInstance() is used.
        TestGame.LEVEL.getClass();
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer oldPlayer = mc.player;
        ClientLevel oldLevel = mc.level;
        // A new level with a player named OmenViewer in it replaces the client's. The old ones are
        // kept to restore.
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "OmenViewer"));
        try {
            mc.player.addEffect(new MobEffectInstance(ModEffects.CLOUD_FALL, 200));
            // Posting the tick event by hand runs its listeners once, standing in for a client
            // frame.
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            assertEquals("tensuramoreskills:shaders/post/caedros_eclipse.json", mc.gameRenderer.currentEffect().getName());
            assertTrue(mc.getSoundManager().getPlaying().stream().anyMatch(s -> s instanceof CaedrosOmenMusicInstance));

            mc.player.removeEffect(ModEffects.CLOUD_FALL);
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            // After the effect is gone and one more tick passes, no post effect may be left.
            assertNull(mc.gameRenderer.currentEffect());
            assertFalse(mc.getSoundManager().getPlaying().stream().anyMatch(s -> s instanceof CaedrosOmenMusicInstance));
        } finally {
            mc.player = oldPlayer;
            mc.level = oldLevel;
        }
    }
}
