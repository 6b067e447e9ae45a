// Stand-in for NeoForge's PlayLevelSoundEvent (net.neoforged.neoforge.event): a sound is played in a level; cancellable.
package net.neoforged.neoforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class PlayLevelSoundEvent extends Event implements ICancellableEvent {
    private final Level level;
    private Holder<SoundEvent> sound;
    private SoundSource source;
    /**
     * Only the changeable volume and pitch are kept. NeoForge also keeps the originals, read
     * through getOriginalVolume and getOriginalPitch.
     */
    private float newVolume;
    private float newPitch;

    public PlayLevelSoundEvent(Level level, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        this.level = level;
        this.sound = sound;
        this.source = source;
        this.newVolume = volume;
        this.newPitch = pitch;
    }

    public Level getLevel() { return level; }
    public Holder<SoundEvent> getSound() { return sound; }
    public void setSound(Holder<SoundEvent> sound) { this.sound = sound; }
    public SoundSource getSource() { return source; }
    public float getNewVolume() { return newVolume; }
    public void setNewVolume(float v) { newVolume = v; }
    public float getNewPitch() { return newPitch; }
    public void setNewPitch(float p) { newPitch = p; }

    public static class AtEntity extends PlayLevelSoundEvent {
        private final Entity entity;

        public AtEntity(Entity entity, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
            super(entity.level(), sound, source, volume, pitch);
            this.entity = entity;
        }

        public Entity getEntity() { return entity; }
    }
}
