// Stand-in for Minecraft's DamageTypes (net.minecraft.world.damagesource): keys of the vanilla damage types.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = key("in_fire"), LIGHTNING_BOLT = key("lightning_bolt"), ON_FIRE = key("on_fire"),
            DROWN = key("drown"), STARVE = key("starve"), FALL = key("fall"), FELL_OUT_OF_WORLD = key("out_of_world"),
            GENERIC = key("generic"), MAGIC = key("magic"), WITHER = key("wither"), GENERIC_KILL = key("generic_kill"),
            MOB_ATTACK = key("mob_attack"), PLAYER_ATTACK = key("player_attack"), ARROW = key("arrow"),
            MOB_PROJECTILE = key("mob_projectile"), INDIRECT_MAGIC = key("indirect_magic"), THORNS = key("thorns"),
            EXPLOSION = key("explosion"), PLAYER_EXPLOSION = key("player_explosion");

    private static ResourceKey<DamageType> key(String name) { return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name)); }
}
