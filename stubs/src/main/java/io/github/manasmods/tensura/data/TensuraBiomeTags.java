// Stand-in for Tensura's TensuraBiomeTags (io.github.manasmods.tensura.data): biome tag keys under tensura:.
package io.github.manasmods.tensura.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

public class TensuraBiomeTags {
    public static final TagKey<Biome> IS_UNSAFE_FOR_SPAWN = TagKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("tensura", "is_unsafe_for_spawn"));
}
