// Stand-in for ManasCore's ManasCoreAttributes (io.github.manasmods.manascore.attribute.api): its extra attributes,
// registered in the Minecraft stand-in attribute registry.
package io.github.manasmods.manascore.attribute.api;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class ManasCoreAttributes {
    public static final Holder<Attribute> CRITICAL_DAMAGE_MULTIPLIER = Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE,
            ResourceLocation.fromNamespaceAndPath("manascore", "critical_damage_multiplier"),
            new RangedAttribute("manascore.attribute.critical_damage_multiplier", 1.5, 0, 1024));
    public static final Holder<Attribute> CRITICAL_ATTACK_CHANCE = Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE,
            ResourceLocation.fromNamespaceAndPath("manascore", "critical_attack_chance"),
            new RangedAttribute("manascore.attribute.critical_attack_chance", 0, 0, 100));

    private ManasCoreAttributes() {}
}
