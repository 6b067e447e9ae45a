/*
 * Looping event music at full volume with no distance falloff. Its tick only stops it when the
 * client loses its player or level, so ending it during play is left to LadyDeathMusicClient.stop.
 */
package com.github.prinevo.moreskills.client.audio;

import com.github.prinevo.moreskills.registry.TenaddexSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class LadyDeathEventMusicInstance extends AbstractTickableSoundInstance {

    public LadyDeathEventMusicInstance() {
        super(TenaddexSounds.LADYDEATH_EVENT_MUSIC.get(), SoundSource.MUSIC, RandomSource.create());
        // With looping on and delay 0, the track restarts at once when it ends.
        this.looping = true;
        this.delay = 0;
        this.attenuation = SoundInstance.Attenuation.NONE;
        this.x = 0.0;
        this.y = 0.0;
        this.z = 0.0;
        this.volume = 1.0F;
        this.pitch = 1.0F;
    }

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            this.stop();
        }
    }
}
