/*
 * Toggles a damaging holy aura whose on/off state is a boolean in the skill's tag. activate flips
 * the flag and applies or removes a light-boost attribute modifier and two effects. While the flag
 * is on, tick pulses every 10 entity ticks: it spends magicule, refreshes the buffs, damages the
 * area in a holy part and a light part, and sends the effect. The aura switches itself off when
 * the caster dies or a spend fails; cleanup strips the buffs without changing the flag.
 */
package com.github.prinevo.moreskills.handler.avalon;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.AvalonHolyAuraVfxPayload;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.AttributeHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class AvalonHolyAuraHandler implements AvalonModeHandler {
    private static final String ACTIVE = "AvalonHolyAuraActive";
    /**
     * A fixed modifier id, so removeAttribute takes off the same modifier that applyAura added.
     */
    private static final ResourceLocation LIGHT_COATING = RoyalSkillSupport.id("avalon_holy_aura_light_coating");

    @Override
    public String modeId() {
        return "avalon_god_of_eternal_kingdom.holy_aura";
    }

    @Override
    public double magiculeCost(final LivingEntity entity, final ManasSkillInstance skill) {
        // Switching the aura on costs nothing; magicule is spent per pulse in tick.
        return 0.0D;
    }

    @Override
    public void activate(final ManasSkillInstance skill, final LivingEntity entity, final int keyNumber, final int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        final CompoundTag tag = skill.getOrCreateTag();
        // A missing tag key reads as false, so the first activation switches the aura on.
        final boolean active = !tag.getBoolean(ACTIVE);
        tag.putBoolean(ACTIVE, active);
        if (active) {
            applyAura(entity);
            sendVfx(level, entity, 0);
            level.playSound(null, entity.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 2.8F, 1.65F);
            skill.addMasteryPoint(entity);
        } else {
            removeAura(entity);
            sendVfx(level, entity, -1);
            level.playSound(null, entity.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 2.8F, 0.65F);
        }
        skill.markDirty();
    }

    @Override
    public void tick(final ManasSkillInstance skill, final LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        final CompoundTag tag = skill.getOrCreateTag();
        if (!tag.getBoolean(ACTIVE)) return;
        // A dead or removed caster clears the flag and buffs without sending the closing effect.
        if (!entity.isAlive() || entity.isRemoved()) {
            tag.putBoolean(ACTIVE, false);
            removeAura(entity);
            skill.markDirty();
            return;
        }
        // Pulses happen when tickCount is a multiple of 10, which is twice a second at the game's
        // standard 20 ticks per second.
        if (entity.tickCount % 10 != 0) return;
        // A failed spend turns the aura off, exactly as a manual toggle does.
        if (!RoyalSkillSupport.spendMagicule(entity, MoreSkillsConfigs.GRAND.avalon.holyAuraCostPerPulse.get())) {
            tag.putBoolean(ACTIVE, false);
            removeAura(entity);
            sendVfx(level, entity, -1);
            skill.markDirty();
            return;
        }
        // Effects lasting 30 ticks are refreshed every 10, so they do not run out between pulses.
        applyAura(entity);
        final double radius = MoreSkillsConfigs.GRAND.avalon.holyAuraRadius.get();
        final float damage = MoreSkillsConfigs.GRAND.avalon.holyAuraDamage.get().floatValue();
        // The damage is split 65/35: a configured 100 deals 65 holy and 35 light to the area.
        RoyalSkillSupport.damageArea(entity, skill, 6, entity.position(), radius, damage * 0.65F, TensuraDamageTypes.HOLY_DAMAGE);
        RoyalSkillSupport.damageArea(entity, skill, 6, entity.position(), radius, damage * 0.35F, TensuraDamageTypes.LIGHT_ELEMENTAL);
        // The variant is the pulse count, at least 1; 0 marks activation and -1 marks shutdown.
        sendVfx(level, entity, Math.max(1, entity.tickCount / 10));
        // Pulses fall on multiples of 10, so this gives a mastery point on every sixth pulse.
        if (entity.tickCount % 60 == 0) skill.addMasteryPoint(entity);
    }

    private static void applyAura(final LivingEntity entity) {
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.LIGHT_BOOST, LIGHT_COATING, 2.0D, AttributeModifier.Operation.ADD_VALUE);
        RoyalSkillSupport.applyEffect(entity, entity, TensuraMobEffects.getReference(TensuraMobEffects.AURA_SWORD), 30, 2);
        RoyalSkillSupport.applyEffect(entity, entity, TensuraMobEffects.getReference(TensuraMobEffects.HOLY_DAMAGE), 30, 2);
    }

    private static void removeAura(final LivingEntity entity) {
        AttributeHelper.removeAttribute(entity, TensuraAttributes.LIGHT_BOOST, LIGHT_COATING);
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.AURA_SWORD));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.HOLY_DAMAGE));
    }

    private static void sendVfx(final ServerLevel level, final LivingEntity entity, final int variant) {
        final float radius = MoreSkillsConfigs.GRAND.avalon.holyAuraRadius.get().floatValue();
        AvalonHolyAuraVfxPayload.send(level, entity, null, entity.position().add(0.0D, 1.0D, 0.0D), entity.position(), radius, 28, variant);
    }

    @Override
    public void cleanup(final LivingEntity entity) {
        removeAura(entity);
        if (entity.level() instanceof ServerLevel level) sendVfx(level, entity, -1);
    }
}
