// Stand-in for Minecraft's AttributeSupplier (net.minecraft.world.entity.ai.attributes): default base values per attribute.
package net.minecraft.world.entity.ai.attributes;

import java.util.*;
import net.minecraft.core.Holder;

/**
 * Lacks Minecraft's getValue and getBaseValue lookups, which throw for an attribute the supplier
 * does not hold.
 */
public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> values;

    AttributeSupplier(Map<Holder<Attribute>, Double> values) { this.values = values; }
    void applyTo(AttributeMap map) { values.forEach((a, v) -> { if (v != null) map.getInstance(a).setBaseValue(v); else map.getInstance(a); }); }
    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> values = new LinkedHashMap<>();
        public Builder add(Holder<Attribute> a) { values.put(a, null); return this; }
        public Builder add(Holder<Attribute> a, double v) { values.put(a, v); return this; }
        public AttributeSupplier build() { return new AttributeSupplier(new LinkedHashMap<>(values)); }
    }
}
