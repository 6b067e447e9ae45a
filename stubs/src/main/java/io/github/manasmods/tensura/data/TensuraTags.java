// Stand-in for Tensura's TensuraTags (io.github.manasmods.tensura.data): tag keys under tensura: by kind (members bound
// with TagKey.bind).
package io.github.manasmods.tensura.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;

public class TensuraTags {
    public static class MobEffects {
        public static final TagKey<MobEffect> AFFECTED_BY_LAW_MANIPULATION = TagKey.create(Registries.MOB_EFFECT,
                ResourceLocation.fromNamespaceAndPath("tensura", "affected_by_law_manipulation"));
    }
}
