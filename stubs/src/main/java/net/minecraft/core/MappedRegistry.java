// Stand-in for Minecraft's MappedRegistry (net.minecraft.core): a map-backed registry in registration order.
// A defaulted registry (items, blocks, entity types) answers get() of an unknown id with its default entry, if registered.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.*;
import java.util.stream.Stream;

/**
 * Unlike Minecraft's MappedRegistry, this one never freezes, so register works at any time, and it
 * keeps no tags.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        Objects.requireNonNull(value, "value");
        ResourceLocation id = entryKey.location();
        Holder.Reference<T> existing = byLocation.get(id);
        if (existing != null && existing.isBound())
            throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.location());
        if (byValue.containsKey(value))
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.location());
        Holder.Reference<T> ref = existing != null ? existing : new Holder.Reference<>(entryKey, value);
        ref.bindValue(value);
        if (existing == null) { byLocation.put(id, ref); byId.add(ref); }
        byValue.put(value, ref);
        return ref;
    }

    private T defaultValue() {
        if (defaultKey == null) return null;
        Holder.Reference<T> r = byLocation.get(defaultKey);
        return r != null && r.isBound() ? r.value() : null;
    }

    @Override public T get(ResourceLocation id) {
        Holder.Reference<T> r = id == null ? null : byLocation.get(id);
        return r != null && r.isBound() ? r.value() : defaultValue();
    }
    @Override public T get(ResourceKey<T> k) { return k == null ? defaultValue() : get(k.location()); }
    @Override public Optional<T> getOptional(ResourceLocation id) {
        Holder.Reference<T> r = id == null ? null : byLocation.get(id);
        return r != null && r.isBound() ? Optional.of(r.value()) : Optional.empty();
    }
    @Override public Optional<T> getOptional(ResourceKey<T> k) { return k == null ? Optional.empty() : getOptional(k.location()); }
    @Override public ResourceLocation getKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r.key().location() : defaultKey;
    }
    @Override public Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? Optional.of(r.key()) : Optional.empty();
    }
    @Override public int getId(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? -1 : byId.indexOf(r); }
    @Override public T byId(int id) { return id >= 0 && id < byId.size() && byId.get(id).isBound() ? byId.get(id).value() : defaultValue(); }
    @Override public boolean containsKey(ResourceLocation id) { Holder.Reference<T> r = byLocation.get(id); return r != null && r.isBound(); }
    @Override public boolean containsKey(ResourceKey<T> k) { return containsKey(k.location()); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return getHolder(k.location()); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        Holder.Reference<T> r = byLocation.get(id);
        return r != null && r.isBound() ? Optional.of(r) : Optional.empty();
    }
    /** A reference for the id that is bound once something is registered under it. */
    public synchronized Holder.Reference<T> getOrCreateHolder(ResourceKey<T> k) {
        // An unbound holder takes an id slot as soon as it is first asked for here, so byId order
        // follows first request rather than registration order.
        return byLocation.computeIfAbsent(k.location(), id -> { Holder.Reference<T> r = new Holder.Reference<>(k, null); byId.add(r); return r; });
    }
    @Override public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r : Holder.direct(value);
    }
    @Override public Stream<Holder.Reference<T>> holders() { return List.copyOf(byLocation.values()).stream().filter(Holder.Reference::isBound); }
    @Override public Set<ResourceLocation> keySet() {
        Set<ResourceLocation> s = new LinkedHashSet<>();
        byLocation.forEach((k, v) -> { if (v.isBound()) s.add(k); });
        return Collections.unmodifiableSet(s);
    }
    @Override public Set<ResourceKey<T>> registryKeySet() {
        Set<ResourceKey<T>> s = new LinkedHashSet<>();
        holders().forEach(h -> s.add(h.key()));
        return Collections.unmodifiableSet(s);
    }
    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> s = new LinkedHashSet<>();
        holders().forEach(h -> s.add(Map.entry(h.key(), h.value())));
        return Collections.unmodifiableSet(s);
    }
    @Override public int size() { return (int) holders().count(); }
    @Override public Iterator<T> iterator() { return stream().iterator(); }
    @Override public String toString() { return "Registry[" + key.location() + " (" + size() + ")]"; }
}
