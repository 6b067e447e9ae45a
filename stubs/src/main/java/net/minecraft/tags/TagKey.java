// Stand-in for Minecraft's TagKey (net.minecraft.tags): a named tag of one registry. Tags keep the values bound to them
// with bind(tag, values...) (there are no data packs here), and contains(tag, value) answers membership.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<TagKey<?>, Set<Object>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    @SafeVarargs
    public static <T> void bind(TagKey<T> tag, T... values) {
        Set<Object> set = MEMBERS.computeIfAbsent(tag, k -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
        Collections.addAll(set, values);
    }

    public static boolean contains(TagKey<?> tag, Object value) {
        Set<Object> set = MEMBERS.get(tag);
        return set != null && value != null && set.contains(value);
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> registry) { return this.registry == registry; }
    @Override public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
