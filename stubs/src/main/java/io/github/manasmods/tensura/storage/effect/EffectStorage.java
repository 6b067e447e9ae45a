// Stand-in for Tensura's EffectStorage (io.github.manasmods.tensura.storage.effect): the plain per-entity IEffect;
// camera shake is a client visual and does nothing here.
package io.github.manasmods.tensura.storage.effect;

import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class EffectStorage implements IEffect {
    private float severanceAmount;
    private int severanceRemoveTime;
    private boolean dirty;

    @Override public float getSeveranceAmount() { return severanceAmount; }
    @Override public void setSeveranceAmount(float amount) { severanceAmount = Math.max(0.0F, amount); }
    @Override public void increaseSeveranceAmount(float amount) { setSeveranceAmount(severanceAmount + amount); }
    @Override public int getSeveranceRemoveTime() { return severanceRemoveTime; }
    @Override public void setSeveranceRemoveTime(int ticks) { severanceRemoveTime = ticks; }
    @Override public void markDirty() { dirty = true; }

    public static void clearSeverance(LivingEntity entity) {
        IEffect effect = TensuraStorages.getEffectFrom(entity);
        effect.setSeveranceAmount(0.0F);
        effect.setSeveranceRemoveTime(0);
        effect.markDirty();
    }

    public static void setCameraShake(Entity entity, double range, float strength, int ticks) {}
}
