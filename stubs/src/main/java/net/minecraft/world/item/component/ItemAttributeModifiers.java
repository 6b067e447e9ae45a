// Stand-in for Minecraft's ItemAttributeModifiers (net.minecraft.world.item.component): attribute modifiers an item gives per slot group.
// CODEC stores them as one string (a line per entry: attribute id, modifier id, amount, operation, slot group) and reads it back.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public record ItemAttributeModifiers(List<Entry> modifiers, boolean showInTooltip) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of(), true);
    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {}
    /**
     * Minecraft's codec writes a list of modifier objects, while this one packs everything into
     * one newline-joined string whose first line is the tooltip flag. Neither can read the other's
     * data.
     */
    public static final Codec<ItemAttributeModifiers> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemAttributeModifiers input) {
            StringBuilder b = new StringBuilder(String.valueOf(input.showInTooltip()));
            for (Entry e : input.modifiers()) {
                ResourceLocation id = BuiltInRegistries.ATTRIBUTE.getKey(e.attribute().value());
                if (id == null) return DataResult.error(() -> "Unregistered attribute " + e.attribute());
                AttributeModifier m = e.modifier();
                b.append('\n').append(id).append(' ').append(m.id()).append(' ').append(m.amount()).append(' ').append(m.operation()).append(' ').append(e.slot());
            }
            return DataResult.success(ops.createString(b.toString()));
        }
        @Override public <T> DataResult<ItemAttributeModifiers> parse(DynamicOps<T> ops, T input) {
            DataResult<String> text = ops.getStringValue(input);
            if (text.isError()) return DataResult.error(() -> text.errorMessage().orElse("Not a string"));
            String[] lines = text.getOrThrow().split("\n");
            List<Entry> entries = new ArrayList<>();
            try {
                for (int i = 1; i < lines.length; i++) {
                    String[] f = lines[i].split(" ");
                    Holder<Attribute> a = BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse(f[0])).orElse(null);
                    if (a == null) return DataResult.error(() -> "Unknown attribute " + f[0]);
                    entries.add(new Entry(a, new AttributeModifier(ResourceLocation.parse(f[1]), Double.parseDouble(f[2]),
                            AttributeModifier.Operation.valueOf(f[3])), EquipmentSlotGroup.valueOf(f[4])));
                }
            } catch (RuntimeException ex) {
                return DataResult.error(() -> "Bad attribute modifiers: " + ex.getMessage());
            }
            return DataResult.success(new ItemAttributeModifiers(List.copyOf(entries), Boolean.parseBoolean(lines[0])));
        }
    };

    public static Builder builder() { return new Builder(); }
    public ItemAttributeModifiers withModifierAdded(Holder<Attribute> a, AttributeModifier m, EquipmentSlotGroup slot) {
        List<Entry> l = new ArrayList<>(modifiers);
        l.removeIf(e -> e.attribute().equals(a) && e.modifier().id().equals(m.id()));
        l.add(new Entry(a, m, slot));
        return new ItemAttributeModifiers(List.copyOf(l), showInTooltip);
    }
    public static class Builder {
        private final List<Entry> entries = new ArrayList<>();
        public Builder add(Holder<Attribute> a, AttributeModifier m, EquipmentSlotGroup slot) { entries.add(new Entry(a, m, slot)); return this; }
        public ItemAttributeModifiers build() { return new ItemAttributeModifiers(List.copyOf(entries), true); }
    }
}
