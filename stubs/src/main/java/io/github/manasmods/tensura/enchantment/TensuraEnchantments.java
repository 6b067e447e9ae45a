// Stand-in for Tensura's TensuraEnchantments (io.github.manasmods.tensura.enchantment): keys of Tensura's enchantments (tensura:<name>).
package io.github.manasmods.tensura.enchantment;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;

public class TensuraEnchantments {
    public static final ResourceKey<Enchantment> BARRIER_PIERCING = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", "barrier_piercing"));
    public static final ResourceKey<Enchantment> BREATHING_SUPPORT = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", "breathing_support"));
    public static final ResourceKey<Enchantment> CRUSHING = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", "crushing"));
    public static final ResourceKey<Enchantment> DEAD_END_RAINBOW = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", "dead_end_rainbow"));
    public static final ResourceKey<Enchantment> ELEMENTAL_BOOST = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", "elemental_boost"));
    public static final ResourceKey<Enchantment> ELEMENTAL_RESISTANCE = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", "elemental_resistance"));
    public static final ResourceKey<Enchantment> ENERGY_STEAL = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", "energy_steal"));
    public static final ResourceKey<Enchantment> HOLY_COAT = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", "holy_coat"));
    public static final ResourceKey<Enchantment> HOLY_WEAPON = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", "holy_weapon"));
    public static final ResourceKey<Enchantment> MAGIC_INTERFERENCE = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", "magic_interference"));
    public static final ResourceKey<Enchantment> SEVERANCE = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", "severance"));
    public static final ResourceKey<Enchantment> SLOTTING = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", "slotting"));
    public static final ResourceKey<Enchantment> SOUL_EATER = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", "soul_eater"));
    public static final ResourceKey<Enchantment> STURDY = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", "sturdy"));
    public static final ResourceKey<Enchantment> SWIFT = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", "swift"));
    public static final ResourceKey<Enchantment> TRANSCENDENCE = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", "transcendence"));
    public static final ResourceKey<Enchantment> TSUKUMOGAMI = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", "tsukumogami"));

    // Tensura's data pack puts these enchantments in the level's enchantment registry.
    static {
        var registry = net.minecraft.core.registries.BuiltInRegistries.getOrCreate(Registries.ENCHANTMENT);
        for (var field : TensuraEnchantments.class.getFields()) {
            try {
                if (field.get(null) instanceof ResourceKey<?> key && !registry.containsKey(key.location()))
                    net.minecraft.core.Registry.register(registry, key.location(), new Enchantment(net.minecraft.network.chat.Component.translatable("enchantment.tensura." + key.location().getPath()), 10));
            } catch (IllegalAccessException ignored) {
            }
        }
    }
}
