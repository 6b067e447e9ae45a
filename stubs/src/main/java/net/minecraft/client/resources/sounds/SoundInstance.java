// Stand-in for Minecraft's SoundInstance (net.minecraft.client.resources.sounds): a sound to play and its settings.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * Has no resolve or getSound, which Minecraft uses to pick the sound.
 */
public interface SoundInstance {
    ResourceLocation getLocation();
    SoundSource getSource();
    boolean isLooping();
    boolean isRelative();
    int getDelay();
    float getVolume();
    float getPitch();
    double getX();
    double getY();
    double getZ();
    Attenuation getAttenuation();
    default boolean canStartSilent() { return false; }

    enum Attenuation {
        NONE, LINEAR
    }
}
