// Stand-in for Minecraft's Stats (net.minecraft.stats): the vanilla stat types and the custom stats the mod reads.
package net.minecraft.stats;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public class Stats {
    public static final Registry<ResourceLocation> CUSTOM_STAT =
            BuiltInRegistries.getOrCreate(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("custom_stat")));
    public static final StatType<ResourceLocation> CUSTOM = makeType("custom", CUSTOM_STAT);
    public static final StatType<EntityType<?>> ENTITY_KILLED = makeType("killed", BuiltInRegistries.ENTITY_TYPE);
    public static final ResourceLocation RAID_WIN = makeCustomStat("raid_win");
    public static final ResourceLocation PLAYER_KILLS = makeCustomStat("player_kills");
    public static final ResourceLocation MOB_KILLS = makeCustomStat("mob_kills");
    public static final ResourceLocation DEATHS = makeCustomStat("deaths");

    /**
     * Takes no StatFormatter, unlike the game's, which passes one to CUSTOM.get; here the stat is
     * only created and cached in CUSTOM.
     */
    private static ResourceLocation makeCustomStat(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        Registry.register(CUSTOM_STAT, id, id);
        CUSTOM.get(id);
        return id;
    }
    private static <T> StatType<T> makeType(String name, Registry<T> registry) {
        return Registry.register(BuiltInRegistries.STAT_TYPE, ResourceLocation.withDefaultNamespace(name), new StatType<>(registry));
    }
}
