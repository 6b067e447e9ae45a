// Stand-in for Tensura's per-world unique-skill owner storage (io.github.manasmods.tensura.storage.unique): who owns which unique skill.
package io.github.manasmods.tensura.storage.unique;

import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UniqueStorage {
    private final Map<ResourceLocation, UUID> owners = new HashMap<>();

    public void setOwner(ResourceLocation skill, UUID owner) { owners.put(skill, owner); }
    public void removeOwner(UUID owner) { owners.values().removeIf(owner::equals); }
}
