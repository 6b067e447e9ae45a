package com.github.prinevo.moreskills.client.audio;

import com.github.prinevo.moreskills.registry.TenaddexSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Looping event music with no end condition of its own; LadyDeathMusicClient.stop() ends it, or it
 * stops once the player or level is gone.
 */
public class LadyDeathEventMusicInstance extends AbstractTickableSoundInstance {

    public LadyDeathEventMusicInstance() {
        super(TenaddexSounds.LADYDEATH_EVENT_MUSIC.get(), SoundSource.MUSIC, RandomSource.m_216327_());
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        this.f_119575_ = 0.0;
        this.f_119576_ = 0.0;
        this.f_119577_ = 0.0;
        this.f_119573_ = 1.0F;
        this.f_119574_ = 1.0F;
    }

    @Override
    public void m_7788_() {
        Minecraft mc = Minecraft.m_91087_();
        // Only a missing player or level stops this sound from within.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            this.m_119609_();
        }
    }
}
