// Stand-in for Architectury's DeferredRegister (dev.architectury.registry.registries): collects entries and puts them in
// the Minecraft stand-in registry (BuiltInRegistries.getOrCreate) at register(); later entries go in right away.
package dev.architectury.registry.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public class DeferredRegister<T> {
    private final String modId;
    private final Registrar<T> registrar;
    private final Map<ResourceLocation, Supplier<? extends T>> pending = new LinkedHashMap<>();
    private boolean registered;

    private DeferredRegister(String modId, ResourceKey<? extends Registry<T>> key) {
        this.modId = modId;
        @SuppressWarnings({"unchecked", "rawtypes"})
        Registry<T> registry = BuiltInRegistries.getOrCreate((ResourceKey) key);
        this.registrar = new Registrar<>(registry);
    }

    public static <T> DeferredRegister<T> create(String modId, ResourceKey<? extends Registry<T>> key) { return new DeferredRegister<>(modId, key); }

    public <R extends T> RegistrySupplier<R> register(String id, Supplier<? extends R> supplier) {
        return register(ResourceLocation.fromNamespaceAndPath(modId, id), supplier);
    }

    public synchronized <R extends T> RegistrySupplier<R> register(ResourceLocation id, Supplier<? extends R> supplier) {
        if (registered) registrar.register(id, supplier::get);
        else pending.put(id, supplier);
        return new RegistrySupplier<>(registrar.registry(), id);
    }

    /** Puts every collected entry in the registry; safe to call more than once. */
    public synchronized void register() {
        // A second call does nothing here, while Architectury's DeferredRegister throws
        // IllegalStateException when register() is called twice.
        registered = true;
        pending.forEach((id, s) -> registrar.register(id, s::get));
        pending.clear();
    }

    public Registrar<T> getRegistrar() { return registrar; }
}
