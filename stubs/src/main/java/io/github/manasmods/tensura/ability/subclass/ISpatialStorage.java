// Stand-in for Tensura's ISpatialStorage (io.github.manasmods.tensura.ability.subclass): a skill with an item storage.
// Opening shows a menu on the client; the plain version only loads the container.
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;

public interface ISpatialStorage {
    SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provider);

    default void openSpatialStorage(LivingEntity entity, ManasSkillInstance instance) {
        getSpatialStorage(instance, entity.registryAccess());
    }
}
