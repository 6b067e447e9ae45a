// Stand-in for Minecraft's AttributeInstance (net.minecraft.world.entity.ai.attributes): a base value plus modifiers by id;
// getValue() applies them as Minecraft does (add, then multiply base, then multiply total) and clamps.
package net.minecraft.world.entity.ai.attributes;

import java.util.*;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<ResourceLocation> permanent = new HashSet<>();
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute) {
        this.attribute = attribute;
        double d = 0;
        // A holder whose value can't be read leaves the base at 0; Minecraft reads the default
        // with no fallback.
        try { d = attribute.value().getDefaultValue(); } catch (RuntimeException ignored) {}
        this.baseValue = d;
    }
    public Holder<Attribute> getAttribute() { return attribute; }
    public double getBaseValue() { return baseValue; }
    /**
     * No change callback exists; Minecraft notifies the attribute map so changed attributes get
     * synced, which nothing does here.
     */
    public void setBaseValue(double v) { baseValue = v; }
    public Set<AttributeModifier> getModifiers() { return new LinkedHashSet<>(modifiers.values()); }
    public AttributeModifier getModifier(ResourceLocation id) { return modifiers.get(id); }
    public boolean hasModifier(ResourceLocation id) { return modifiers.containsKey(id); }
    public void addTransientModifier(AttributeModifier m) {
        if (modifiers.containsKey(m.id())) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.put(m.id(), m);
    }
    public void addOrUpdateTransientModifier(AttributeModifier m) { modifiers.put(m.id(), m); permanent.remove(m.id()); }
    public void addPermanentModifier(AttributeModifier m) { addTransientModifier(m); permanent.add(m.id()); }
    public void addOrReplacePermanentModifier(AttributeModifier m) { modifiers.put(m.id(), m); permanent.add(m.id()); }
    public boolean removeModifier(ResourceLocation id) { permanent.remove(id); return modifiers.remove(id) != null; }
    public void removeModifier(AttributeModifier m) { removeModifier(m.id()); }
    public void removeModifiers() { modifiers.clear(); permanent.clear(); }
    public Collection<AttributeModifier> getPermanentModifiers() { return modifiers.values().stream().filter(m -> permanent.contains(m.id())).toList(); }
    public double getValue() {
        double add = baseValue;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_VALUE) add += m.amount();
        double v = add;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) v += add * m.amount();
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) v *= 1.0 + m.amount();
        // On failure the unclamped value is returned; Minecraft has no such fallback.
        try { return attribute.value().sanitizeValue(v); } catch (RuntimeException e) { return v; }
    }
}
