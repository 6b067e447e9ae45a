// Stand-in for Minecraft's AttributeMap (net.minecraft.world.entity.ai.attributes): the attribute instances of one entity.
// Unlike Minecraft it makes an instance (at the attribute's default) for any attribute asked for, so getInstance never returns null.
package net.minecraft.world.entity.ai.attributes;

import java.util.*;
import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) { if (supplier != null) supplier.applyTo(this); }
    public AttributeInstance getInstance(Holder<Attribute> a) { return attributes.computeIfAbsent(a, AttributeInstance::new); }
    public boolean hasAttribute(Holder<Attribute> a) { return attributes.containsKey(a); }
    public double getValue(Holder<Attribute> a) { return getInstance(a).getValue(); }
    public double getBaseValue(Holder<Attribute> a) { return getInstance(a).getBaseValue(); }
    public void assignAllValues(AttributeMap other) {
        other.attributes.forEach((a, inst) -> {
            AttributeInstance mine = getInstance(a);
            mine.removeModifiers();
            mine.setBaseValue(inst.getBaseValue());
            for (AttributeModifier m : inst.getModifiers()) mine.addOrReplacePermanentModifier(m);
        });
    }
    public Collection<AttributeInstance> getSyncableAttributes() { return attributes.values(); }
}
