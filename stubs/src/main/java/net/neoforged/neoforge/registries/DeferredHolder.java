// Stand-in for NeoForge's DeferredHolder (net.neoforged.neoforge.registries): a registry entry by id, filled when
// its DeferredRegister handles RegisterEvent; get() then returns the value (else looks the id up in the registry).
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Unlike NeoForge's DeferredHolder, this stub does not implement Holder, so it cannot be passed
 * where a Holder is expected.
 */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    protected final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, valueName));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) { return new DeferredHolder<>(key); }

    void bind(T value) { this.value = value; }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private T lookup() {
        if (value == null) {
            Registry<R> registry = BuiltInRegistries.getOrCreate((ResourceKey) ResourceKey.createRegistryKey(key.registry()));
            value = (T) registry.get(key.location());
        }
        return value;
    }

    @Override
    public T get() {
        T v = lookup();
        if (v == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return v;
    }

    public T value() { return get(); }

    public Optional<T> asOptional() { return Optional.ofNullable(lookup()); }

    public boolean isBound() { return lookup() != null; }

    public ResourceLocation getId() { return key.location(); }

    public ResourceKey<R> getKey() { return key; }

    public boolean is(ResourceLocation id) { return id.equals(key.location()); }

    @Override
    public String toString() { return "DeferredHolder{" + key + "}"; }
}
