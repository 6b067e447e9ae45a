// Stand-in for Minecraft's TickableSoundInstance (net.minecraft.client.resources.sounds): a sound ticked while it plays.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();
    void tick();
}
