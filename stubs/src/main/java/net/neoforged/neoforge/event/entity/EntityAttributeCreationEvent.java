// Stand-in for NeoForge's EntityAttributeCreationEvent (net.neoforged.neoforge.event.entity): mod-bus event collecting
// each entity type's attribute set; getAttributes() holds what was put.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityAttributeCreationEvent extends Event implements IModBusEvent {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> map;

    public EntityAttributeCreationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier> map) { this.map = map; }
    public EntityAttributeCreationEvent() { this(new LinkedHashMap<>()); }

    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier map) {
        // This stub rejects a type already put in this event; NeoForge's put instead rejects types
        // that have vanilla default attributes.
        if (this.map.containsKey(entity)) throw new IllegalStateException("Duplicate DefaultAttributes entry: " + entity);
        this.map.put(entity, map);
    }

    public Map<EntityType<? extends LivingEntity>, AttributeSupplier> getAttributes() { return map; }
}
