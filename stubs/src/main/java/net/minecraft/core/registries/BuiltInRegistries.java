// Stand-in for Minecraft's BuiltInRegistries (net.minecraft.core.registries): the global map-backed registries.
// getOrCreate(key) hands out (and makes on first use) the registry for any key; NeoForge/Architectury stand-ins
// register into these with Registry.register(registry, id, value).
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.stats.StatType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * getOrCreate makes an empty registry on first use for any key, including data-driven ones such as
 * enchantment that Minecraft does not keep among its built-in registries. Nothing here is ever
 * frozen.
 */
public final class BuiltInRegistries {
    private static final Map<ResourceLocation, Registry<?>> REGISTRIES = new LinkedHashMap<>();
    private BuiltInRegistries() {}

    public static final Registry<Item> ITEM = make(Registries.ITEM, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<Block> BLOCK = make(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("pig"));
    public static final Registry<MobEffect> MOB_EFFECT = make(Registries.MOB_EFFECT, null);
    public static final Registry<Attribute> ATTRIBUTE = make(Registries.ATTRIBUTE, null);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = make(Registries.PARTICLE_TYPE, null);
    public static final Registry<SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT, null);
    public static final Registry<StatType<?>> STAT_TYPE = make(Registries.STAT_TYPE, null);
    public static final Registry<MenuType<?>> MENU = make(Registries.MENU, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = make(Registries.CREATIVE_MODE_TAB, null);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = make(Registries.DATA_COMPONENT_TYPE, null);

    private static synchronized <T> Registry<T> make(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        Registry<T> r = new MappedRegistry<>(key, defaultKey);
        REGISTRIES.put(key.location(), r);
        return r;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> getOrCreate(ResourceKey<? extends Registry<T>> key) {
        Registry<?> r = REGISTRIES.get(key.location());
        return r != null ? (Registry<T>) r : make(key, null);
    }
}
