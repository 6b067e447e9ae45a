/*
 * Cleanses the owner and every ally within the configured radius, once when the law activates and
 * then every 40 ticks, without keeping any state between calls. Each cleanse clears severance and
 * cooked HP, removes effects matched by the cleansing predicate, and strips negative attribute
 * modifiers.
 */
package com.github.prinevo.moreskills.handler.avalon;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.AvalonLawSacredPurityVfxPayload;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.unique.CookSkill;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.effect.EffectStorage;

import java.util.ArrayList;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

final class AvalonLawOfSacredPurityHandler implements AvalonLawHandler {
    @Override public String name() { return "Law of Sacred Purity"; }
    @Override public void sendVfx(ServerLevel server, LivingEntity owner, float radius, int duration, int lawId) {
        AvalonLawSacredPurityVfxPayload.send(server, owner, null, owner.position(), owner.position(), radius, duration, lawId);
    }

    @Override public void onActivate(ManasSkillInstance instance, LivingEntity owner) {
        // The owner is cleansed directly, separately from the allies returned by the range query.
        cleanse(owner);
        for (LivingEntity ally : RoyalSkillSupport.alliesInRange(owner, MoreSkillsConfigs.GRAND.avalon.royalLawRadius.get())) cleanse(ally);
    }

    @Override public void tick(ManasSkillInstance instance, LivingEntity owner) {
        // Every 40 ticks, about once every two seconds at 20 ticks per second.
        if (owner.tickCount % 40 != 0) return;
        cleanse(owner);
        for (LivingEntity ally : RoyalSkillSupport.alliesInRange(owner, MoreSkillsConfigs.GRAND.avalon.royalLawRadius.get())) cleanse(ally);
    }

    private static void cleanse(LivingEntity entity) {
        EffectStorage.clearSeverance(entity);
        CookSkill.removeCookedHP(entity);
        TensuraMobEffect.removePredicateEffect(entity, cleansingPredicate());
        // Every negative attribute modifier is removed, except on the scale attribute.
        ResourceLocation scale = Attributes.SCALE.unwrapKey().orElseThrow().location();
        // Walks the whole attribute registry, so attributes added by other mods are covered too.
        for (Attribute attribute : BuiltInRegistries.ATTRIBUTE) {
            ResourceLocation id = BuiltInRegistries.ATTRIBUTE.getKey(attribute);
            if (id == null || id.equals(scale)) continue;
            Holder<Attribute> holder = BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute);
            AttributeInstance instance = entity.getAttribute(holder);
            // An entity that lacks the attribute returns null and is skipped.
            if (instance == null) continue;
            // Iterates a copy because removal edits the instance's modifier collection. Any
            // strictly negative amount is removed, including negative modifiers that act as buffs,
            // such as the -0.30 magic cost modifier added by the Endless Reservoir law.
            for (AttributeModifier modifier : new ArrayList<>(instance.getModifiers())) if (modifier.amount() < 0) instance.removeModifier(modifier.id());
        }
    }

    /**
     * Matches MAGIC_INTERFERENCE or any effect tagged as affected by law manipulation.
     */
    private static Predicate<Holder<MobEffect>> cleansingPredicate() {
        var useLawManipulation = TensuraTags.MobEffects.AFFECTED_BY_LAW_MANIPULATION;
        return effect -> effect.equals(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE)) || effect.is(useLawManipulation);
    }
}
