// Stand-in for Tensura's IEffect (io.github.manasmods.tensura.storage.effect): one entity's effect data (severance).
package io.github.manasmods.tensura.storage.effect;

public interface IEffect {
    float getSeveranceAmount();
    void setSeveranceAmount(float amount);
    void increaseSeveranceAmount(float amount);
    int getSeveranceRemoveTime();
    void setSeveranceRemoveTime(int ticks);
    void markDirty();
}
