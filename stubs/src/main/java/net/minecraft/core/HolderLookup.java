// Stand-in for Minecraft's HolderLookup (net.minecraft.core): Provider hands out registries by key.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

import java.util.Optional;

/**
 * Here lookup is never empty: any key gets a global registry, made if missing, unlike Minecraft.
 */
public interface HolderLookup<T> {
    interface Provider {
        default <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
            @SuppressWarnings("unchecked") ResourceKey<? extends Registry<T>> k = (ResourceKey<? extends Registry<T>>) key;
            return Optional.of(BuiltInRegistries.getOrCreate(k));
        }
        default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) { return this.<T>lookup(key).orElseThrow(); }
        default <V> net.minecraft.resources.RegistryOps<V> createSerializationContext(com.mojang.serialization.DynamicOps<V> ops) {
            return net.minecraft.resources.RegistryOps.create(ops, this);
        }
    }
}
