// Stand-in for NeoForge's RegisterDimensionSpecialEffectsEvent (net.neoforged.neoforge.client.event): mod-bus event collecting sky/fog
// effects per dimension type effects id, into the map it is made with (the loader hands it DimensionSpecialEffects' own).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.LinkedHashMap;
import java.util.Map;

public class RegisterDimensionSpecialEffectsEvent extends Event implements IModBusEvent {
    private final Map<ResourceLocation, DimensionSpecialEffects> effects;

    public RegisterDimensionSpecialEffectsEvent() { this(new LinkedHashMap<>()); }

    public RegisterDimensionSpecialEffectsEvent(Map<ResourceLocation, DimensionSpecialEffects> effects) { this.effects = effects; }

    public void register(ResourceLocation dimensionType, DimensionSpecialEffects effects) { this.effects.put(dimensionType, effects); }

    public Map<ResourceLocation, DimensionSpecialEffects> getEffects() { return effects; }
}
