// Stand-in for Minecraft's SoundManager (net.minecraft.client.sounds): keeps what was played and what is still playing; no audio.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoundManager {
    public final List<SoundInstance> played = new ArrayList<>();
    private final List<SoundInstance> playing = new ArrayList<>();
    private final Map<SoundSource, Float> volumes = new HashMap<>();

    public void play(SoundInstance sound) {
        played.add(sound);
        playing.add(sound);
    }

    /**
     * Ignores delay and plays at once, unlike Minecraft, which starts the sound that many ticks
     * later.
     */
    public void playDelayed(SoundInstance sound, int delay) { play(sound); }
    public void stop(SoundInstance sound) { playing.remove(sound); }
    public void stop() { playing.clear(); }
    public boolean isActive(SoundInstance sound) { return playing.contains(sound); }
    public List<SoundInstance> getPlaying() { return playing; }
    public void updateSourceVolume(SoundSource source, float volume) { volumes.put(source, volume); }
    public float getSourceVolume(SoundSource source) { return volumes.getOrDefault(source, 1F); }
}
