// Stand-in for Architectury's RegistrySupplier (dev.architectury.registry.registries): a handle on one registry entry by id;
// get() answers once the entry is registered in the Minecraft stand-in registry.
package dev.architectury.registry.registries;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.Optional;
import java.util.function.Supplier;

public class RegistrySupplier<T> implements Supplier<T>, Holder<T> {
    private final Registry<? super T> registry;
    private final ResourceLocation id;

    public RegistrySupplier(Registry<? super T> registry, ResourceLocation id) { this.registry = registry; this.id = id; }

    public ResourceLocation getId() { return id; }
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ResourceKey<T> getKey() { return (ResourceKey<T>) ResourceKey.create((ResourceKey) registry.key(), id); }
    public boolean isPresent() { return registry.containsKey(id); }

    @SuppressWarnings("unchecked")
    @Override public T get() {
        Object v = registry.containsKey(id) ? registry.get(id) : null;
        if (v == null) throw new IllegalStateException("Registry entry not present: " + id);
        return (T) v;
    }
    public Optional<T> toOptional() { return isPresent() ? Optional.of(get()) : Optional.empty(); }
    public T orElse(T other) { return isPresent() ? get() : other; }

    @SuppressWarnings("unchecked")
    public Holder<T> getHolder() { return (Holder<T>) ((Registry<Object>) registry).wrapAsHolder(get()); }
    @Override public T value() { return get(); }
    @Override public boolean isBound() { return isPresent(); }
    @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(getKey()); }
    @Override public boolean is(TagKey<T> tag) { return isPresent() && TagKey.contains(tag, get()); }

    @Override public String toString() { return "RegistrySupplier[" + id + "]"; }
}
