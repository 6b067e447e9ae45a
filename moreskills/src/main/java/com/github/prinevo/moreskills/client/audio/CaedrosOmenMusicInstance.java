/*
 * Looping music on the music channel that the sound manager ticks while it plays. Each tick it
 * stops itself if the client has no player or level, or once the player no longer has the Cloud
 * Fall effect.
 */
package com.github.prinevo.moreskills.client.audio;

import com.github.prinevo.moreskills.registry.TenaddexSounds;
import com.github.prinevo.moreskills.registry.effect.ModEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class CaedrosOmenMusicInstance extends AbstractTickableSoundInstance {

    public CaedrosOmenMusicInstance() {
        super(TenaddexSounds.CAEDROS_OMEN_MUSIC.get(), SoundSource.MUSIC, RandomSource.create());
        this.looping = true;
        this.delay = 0;
        // No attenuation plus a fixed origin keeps the volume constant wherever the listener
        // stands.
        this.attenuation = SoundInstance.Attenuation.NONE;
        this.x = 0.0;
        this.y = 0.0;
        this.z = 0.0;
        this.volume = 0.9F;
        this.pitch = 1.0F;
    }

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            this.stop();
            return;
        }

        // Stop when Cloud Fall ends
        if (!mc.player.hasEffect(ModEffects.CLOUD_FALL)) {
            this.stop();
        }
    }
}
