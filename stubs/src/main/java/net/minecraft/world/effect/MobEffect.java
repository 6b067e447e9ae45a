// Stand-in for Minecraft's MobEffect (net.minecraft.world.effect): category, colour and attribute modifiers that
// LivingEntity applies while the effect is active (amount times amplifier + 1).
package net.minecraft.world.effect;

import java.util.*;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.damagesource.DamageSource;

public class MobEffect {
    private record Template(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation op) {}
    private final MobEffectCategory category;
    private final int color;
    private final List<Template> modifiers = new ArrayList<>();
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) { this.category = category; this.color = color; }

    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }
    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }
    public boolean isInstantenous() { return false; }
    /** effect.<namespace>.<path> of its registry id (kept once known), as the game makes it. */
    public String getDescriptionId() {
        // An effect missing from the registry gets effect.<class name> here; Minecraft gives
        // effect.unregistered_sadface.
        ResourceLocation id = descriptionId == null ? net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getKey(this) : null;
        if (id != null) descriptionId = "effect." + id.getNamespace() + "." + id.getPath();
        return descriptionId != null ? descriptionId : "effect." + getClass().getSimpleName();
    }
    public MobEffect setDescriptionId(String id) { descriptionId = id; return this; }
    public Component getDisplayName() { return Component.translatable(getDescriptionId()); }

    public boolean applyEffectTick(LivingEntity entity, int amplifier) { return true; }
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }
    public void onEffectStarted(LivingEntity entity, int amplifier) {}
    public void onEffectAdded(LivingEntity entity, int amplifier) {}
    public void onMobRemoved(LivingEntity entity, int amplifier, Entity.RemovalReason reason) {}
    public void onMobHurt(LivingEntity entity, int amplifier, DamageSource source, float amount) {}

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation op) {
        modifiers.add(new Template(attribute, id, amount, op));
        return this;
    }
    /**
     * Minecraft skips attributes the map has no instance for; this stub uses the instance without
     * that check, here and in removeAttributeModifiers.
     */
    public void addAttributeModifiers(AttributeMap map, int amplifier) {
        for (Template t : modifiers) {
            AttributeInstance inst = map.getInstance(t.attribute());
            inst.removeModifier(t.id());
            inst.addPermanentModifier(new AttributeModifier(t.id(), t.amount() * (amplifier + 1), t.op()));
        }
    }
    public void removeAttributeModifiers(AttributeMap map) {
        for (Template t : modifiers) map.getInstance(t.attribute()).removeModifier(t.id());
    }
}
