// Stand-in for Tensura's ITensuraPlayer (io.github.manasmods.tensura.storage.player): per-player data (reputation, schematics, reset counter).
package io.github.manasmods.tensura.storage.player;

public interface ITensuraPlayer {
    void clearReputation();
    void clearSchematics();
    /** How many times this player has been reset (reset scroll). */
    int getResetCounter();
    void increaseResetCounter();
    void markDirty();
}
