package com.github.prinevo.moreskills.client.audio;

import com.github.prinevo.moreskills.registry.TenaddexSounds;
import com.github.prinevo.moreskills.registry.effect.ModEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Looping music tied to the Cloud Fall effect; it ends itself on the first tick the local player
 * no longer has that effect.
 */
public class CaedrosOmenMusicInstance extends AbstractTickableSoundInstance {

    public CaedrosOmenMusicInstance() {
        // Plays on the MUSIC source, so the music volume slider scales it.
        super(TenaddexSounds.CAEDROS_OMEN_MUSIC.get(), SoundSource.MUSIC, RandomSource.m_216327_());
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        this.f_119575_ = 0.0;
        this.f_119576_ = 0.0;
        this.f_119577_ = 0.0;
        this.f_119573_ = 0.9F;
        this.f_119574_ = 1.0F;
    }

    @Override
    public void m_7788_() {
        Minecraft mc = Minecraft.m_91087_();
        // With no player or level, the sound cannot check the effect, so it stops instead of
        // looping on past a disconnect.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            this.m_119609_();
            return;
        }

        // Stop when Cloud Fall ends
        if (!mc.f_91074_.m_21023_(ModEffects.CLOUD_FALL.get())) {
            this.m_119609_();
        }
    }
}
