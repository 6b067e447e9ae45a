// Stand-in for Tensura's TensuraSoundEvents (io.github.manasmods.tensura.registry.sound): the sound events the mod plays, registered under tensura:.
package io.github.manasmods.tensura.registry.sound;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class TensuraSoundEvents {
    public static final DeferredRegister<SoundEvent> REGISTRY = DeferredRegister.create("tensura", Registries.SOUND_EVENT);

    public static final RegistrySupplier<SoundEvent> BLOOD_RAY = REGISTRY.register("blood_ray", () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensura", "blood_ray")));
    public static final RegistrySupplier<SoundEvent> BUFF_ACTIVATE = REGISTRY.register("buff_activate", () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensura", "buff_activate")));
    public static final RegistrySupplier<SoundEvent> BUFF_DEACTIVATE = REGISTRY.register("buff_deactivate", () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensura", "buff_deactivate")));
    public static final RegistrySupplier<SoundEvent> CAST_DARK = REGISTRY.register("cast_dark", () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensura", "cast_dark")));
    public static final RegistrySupplier<SoundEvent> CAST_EARTH = REGISTRY.register("cast_earth", () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensura", "cast_earth")));
    public static final RegistrySupplier<SoundEvent> CAST_FIRE = REGISTRY.register("cast_fire", () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensura", "cast_fire")));
    public static final RegistrySupplier<SoundEvent> CAST_ICE = REGISTRY.register("cast_ice", () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensura", "cast_ice")));
    public static final RegistrySupplier<SoundEvent> CAST_LIGHT = REGISTRY.register("cast_light", () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensura", "cast_light")));
    public static final RegistrySupplier<SoundEvent> CAST_LIGHTNING = REGISTRY.register("cast_lightning", () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensura", "cast_lightning")));
    public static final RegistrySupplier<SoundEvent> CAST_SPACE = REGISTRY.register("cast_space", () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensura", "cast_space")));
    public static final RegistrySupplier<SoundEvent> CAST_WATER = REGISTRY.register("cast_water", () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensura", "cast_water")));
    public static final RegistrySupplier<SoundEvent> CAST_WIND = REGISTRY.register("cast_wind", () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensura", "cast_wind")));
    public static final RegistrySupplier<SoundEvent> COERCION = REGISTRY.register("coercion", () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensura", "coercion")));
    public static final RegistrySupplier<SoundEvent> DEBUFF_ACTIVATE = REGISTRY.register("debuff_activate", () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensura", "debuff_activate")));
    public static final RegistrySupplier<SoundEvent> ENERGY_DRAIN = REGISTRY.register("energy_drain", () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensura", "energy_drain")));
    public static final RegistrySupplier<SoundEvent> GENERIC_CAST = REGISTRY.register("generic_cast", () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensura", "generic_cast")));
    public static final RegistrySupplier<SoundEvent> GENERIC_CAST_FAIL = REGISTRY.register("generic_cast_fail", () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensura", "generic_cast_fail")));
    public static final RegistrySupplier<SoundEvent> GENERIC_HEAL = REGISTRY.register("generic_heal", () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensura", "generic_heal")));
    public static final RegistrySupplier<SoundEvent> SPATIAL_STORAGE = REGISTRY.register("spatial_storage", () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensura", "spatial_storage")));


    static { REGISTRY.register(); }
}
