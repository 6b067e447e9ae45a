// Stand-in for Tensura's TensuraEntityTags (io.github.manasmods.tensura.data): tag keys under tensura: (members bound with TagKey.bind).
package io.github.manasmods.tensura.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

public class TensuraEntityTags {
    public static final TagKey<EntityType<?>> NO_FORCED_MOVE = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", "no_forced_move"));
    public static final TagKey<EntityType<?>> NO_SKILL_PLUNDER = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", "no_skill_plunder"));
}
