// Stand-in for ManasCore's Races (io.github.manasmods.manascore.race.api): the race storage of one living entity.
package io.github.manasmods.manascore.race.api;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

import java.util.Optional;

public class Races {
    private final LivingEntity owner;
    @Nullable private ManasRaceInstance race;
    private boolean dirty;

    public Races(LivingEntity owner) { this.owner = owner; }

    public LivingEntity getOwner() { return owner; }
    public Optional<ManasRaceInstance> getRace() { return Optional.ofNullable(race); }

    public boolean setRace(ManasRace race, boolean evolution) { return setRace(race.createDefaultInstance(), evolution, true, null); }

    /** Sets the race; the message (if any) is sent to the owner. */
    public boolean setRace(ManasRaceInstance instance, boolean evolution, boolean notify, @Nullable Component message) {
        this.race = instance;
        if (notify && message != null) owner.sendSystemMessage(message);
        markDirty();
        return true;
    }

    public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
}
