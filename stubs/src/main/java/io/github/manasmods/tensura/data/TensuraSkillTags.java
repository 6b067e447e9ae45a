// Stand-in for Tensura's TensuraSkillTags (io.github.manasmods.tensura.data): tag keys under tensura: (members bound with TagKey.bind).
package io.github.manasmods.tensura.data;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class TensuraSkillTags {
    public static final TagKey<ManasSkill> ASPECTUAL_MAGIC = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "aspectual_magic"));
    public static final TagKey<ManasSkill> BATTLEWILL = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "battlewill"));
    public static final TagKey<ManasSkill> COPIABLE_MAGIC = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "copiable_magic"));
    public static final TagKey<ManasSkill> MAGIC = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "magic"));
    public static final TagKey<ManasSkill> NECROMANCY_MAGIC = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "necromancy_magic"));
    public static final TagKey<ManasSkill> NO_PLUNDERING = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "no_plundering"));
    public static final TagKey<ManasSkill> SPIRITUAL_MAGIC = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "spiritual_magic"));
    public static final TagKey<ManasSkill> SUMMONING_MAGIC = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "summoning_magic"));
}
