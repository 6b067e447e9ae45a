// Stand-in for ManasCore's SkillAPI (io.github.manasmods.manascore.skill.api): the skill registry (the Minecraft
// stand-in registry "manascore:skills", seen through an Architectury Registrar) and each living entity's skill storage;
// first use installs SkillEventHooks.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.registry.registries.Registrar;
import io.github.manasmods.manascore.skill.impl.SkillEventHooks;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class SkillAPI {
    private static final ResourceKey<Registry<ManasSkill>> KEY = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "skills"));
    private static final Registrar<ManasSkill> REGISTRY = new Registrar<>(BuiltInRegistries.getOrCreate(KEY));

    static {
        SkillEventHooks.install();
    }

    private SkillAPI() {}

    public static ResourceKey<Registry<ManasSkill>> getSkillRegistryKey() { return KEY; }
    public static Registrar<ManasSkill> getSkillRegistry() { return REGISTRY; }

    /** The entity's skill storage (made on first use and kept with the entity). */
    public static SkillStorage getSkillsFrom(LivingEntity entity) { return SkillStorage.of(entity); }

    /** Client side: tells the server that the skill key was let go (handed straight to the player's storage here). */
    public static void skillReleasePacket(ResourceLocation skillId, int keyNumber, int mode) {
        SkillStorage.releaseForClient(skillId, keyNumber, mode);
    }
}
