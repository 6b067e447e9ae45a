// Stand-in for Tensura's TensuraRace (io.github.manasmods.tensura.race): a ManasCore race with attribute modifiers (all under
// DEFAULT_RACE_ID) that are put on an entity when it takes the race and taken off when it leaves it.
package io.github.manasmods.tensura.race;

import io.github.manasmods.manascore.race.api.ManasRace;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import java.util.LinkedHashMap;
import java.util.Map;

public class TensuraRace extends ManasRace {
    public static final ResourceLocation DEFAULT_RACE_ID = ResourceLocation.fromNamespaceAndPath("tensura", "race_default");
    private final Map<Holder<Attribute>, AttributeModifier> attributeModifiers = new LinkedHashMap<>();

    public TensuraRace(Difficulty difficulty) { super(difficulty); }

    public void addAttributeModifier(Holder<Attribute> attribute, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeModifier(DEFAULT_RACE_ID, amount, operation));
    }
    public Map<Holder<Attribute>, AttributeModifier> getAttributeModifiers() { return attributeModifiers; }

    public void applyAttributeModifiers(LivingEntity entity) {
        attributeModifiers.forEach((attribute, modifier) -> {
            AttributeInstance instance = entity.getAttribute(attribute);
            if (instance != null) instance.addOrReplacePermanentModifier(modifier);
        });
    }
    public void removeAttributeModifiers(LivingEntity entity) {
        attributeModifiers.keySet().forEach(attribute -> {
            AttributeInstance instance = entity.getAttribute(attribute);
            if (instance != null) instance.removeModifier(DEFAULT_RACE_ID);
        });
    }
}
