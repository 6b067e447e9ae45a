// Stand-in for Architectury's Registrar (dev.architectury.registry.registries): a live view of one Minecraft stand-in
// registry; register() puts the entry in right away.
package dev.architectury.registry.registries;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class Registrar<T> implements Iterable<T> {
    private final Registry<T> registry;

    public Registrar(Registry<T> registry) { this.registry = registry; }
    public static <T> Registrar<T> of(ResourceKey<Registry<T>> key) { return new Registrar<>(BuiltInRegistries.getOrCreate(key)); }

    public Registry<T> registry() { return registry; }
    public ResourceKey<? extends Registry<T>> key() { return registry.key(); }

    public <E extends T> RegistrySupplier<E> register(ResourceLocation id, Supplier<E> supplier) {
        // An id that is already present is skipped without calling the supplier, and the returned
        // handle points at the existing entry; in Minecraft, registering a duplicate id throws.
        if (!registry.containsKey(id)) Registry.register(registry, id, supplier.get());
        return new RegistrySupplier<>(registry, id);
    }

    @Nullable public T get(ResourceLocation id) { return id == null ? null : registry.get(id); }
    @Nullable public T getValue(ResourceLocation id) { return get(id); }
    @Nullable public ResourceLocation getId(T value) { return registry.getResourceKey(value).map(ResourceKey::location).orElse(null); }
    @Nullable public ResourceLocation getKey(T value) { return getId(value); }
    public boolean contains(ResourceLocation id) { return registry.containsKey(id); }
    public Set<ResourceLocation> getIds() { return registry.keySet(); }
    public Set<ResourceLocation> getKeys() { return registry.keySet(); }
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() { return registry.entrySet(); }
    public RegistrySupplier<T> delegate(ResourceLocation id) { return new RegistrySupplier<>(registry, id); }
    @Nullable public Holder<T> getHolder(ResourceLocation id) { return registry.getHolder(id).orElse(null); }
    @Override public Iterator<T> iterator() { return registry.iterator(); }
}
