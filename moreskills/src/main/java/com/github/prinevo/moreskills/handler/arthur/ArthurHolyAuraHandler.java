/*
 * Keeps a toggled self-buff alive on the server. activate flips an entity in or out of the shared
 * ACTIVE set. tick, called every tick, charges magicules on a fixed pulse and re-applies the buff
 * while the entity stays in the set. Applying adds a light-boost attribute modifier under one
 * fixed id plus three timed effects, and removing strips the same four things, so the two helpers
 * must stay in step. An entity leaves the set on a second activate, on death or removal, on an
 * unpaid pulse, or through cleanup.
 */
package com.github.prinevo.moreskills.handler.arthur;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class ArthurHolyAuraHandler implements ArthurModeHandler {
    private static final ResourceLocation LIGHT_COATING =
            RoyalSkillSupport.id("arthur_holy_aura_light_coating");
    /**
     * UUIDs of entities with the aura toggled on, shared by every handler instance and held only
     * in memory.
     */
    private static final Set<UUID> ACTIVE = new HashSet<>();
    private static final int REFRESH_INTERVAL = 40;
    /**
     * Three times REFRESH_INTERVAL, so each refresh lands with about 80 ticks of the previous
     * effects still left and the buff does not lapse between pulses.
     */
    private static final int EFFECT_DURATION = 120;
    /**
     * Checked against the entity's own tickCount, not time since activation, so the first charge
     * comes 0 to 79 ticks after toggling on.
     */
    private static final int COST_INTERVAL = 80;

    @Override
    public String modeId() {
        return "arthur_once_and_future_king.holy_aura";
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        // Zero because the aura is paid per pulse in tick, not up front.
        return 0.0D;
    }

    @Override
    public void activate(
            ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }

        UUID id = entity.getUUID();
        // remove returns true only when the entity was already on, so one method serves as both
        // toggle on and toggle off.
        if (ACTIVE.remove(id)) {
            removeAura(entity);
        } else {
            ACTIVE.add(id);
            applyAura(entity);
            instance.addMasteryPoint(entity);
        }
        instance.markDirty();
    }

    @Override
    public void tick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        // Only toggled-on entities pay costs or get refreshed. A saved light modifier left without
        // an in-memory toggle (for example after a restart) is dropped here.
        if (!ACTIVE.contains(entity.getUUID())) {
            AttributeHelper.removeAttribute(entity, TensuraAttributes.LIGHT_BOOST, LIGHT_COATING);
            return;
        }
        if (!entity.isAlive() || entity.isRemoved()) {
            ACTIVE.remove(entity.getUUID());
            removeAura(entity);
            return;
        }

        // At multiples of 80 both this check and the refresh below match; paying first means a
        // failed payment returns before the aura is re-applied.
        if (entity.tickCount % COST_INTERVAL == 0) {
            if (!RoyalSkillSupport.spendMagicule(
                    entity, MoreSkillsConfigs.GRAND.arthur.holyAuraCostPerPulse.get())) {
                ACTIVE.remove(entity.getUUID());
                removeAura(entity);
                instance.markDirty();
                return;
            }
            instance.addMasteryPoint(entity);
        }

        if (entity.tickCount % REFRESH_INTERVAL == 0) {
            applyAura(entity);
        }
    }

    private static void applyAura(LivingEntity entity) {
        AttributeHelper.addPermanentAttribute(
                entity, TensuraAttributes.LIGHT_BOOST, LIGHT_COATING, 1.0D, AttributeModifier.Operation.ADD_VALUE);
        RoyalSkillSupport.applyEffect(
                entity,
                entity,
                TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_AURA),
                EFFECT_DURATION,
                0);
        RoyalSkillSupport.applyEffect(
                entity,
                entity,
                TensuraMobEffects.getReference(TensuraMobEffects.AURA_SWORD),
                EFFECT_DURATION,
                1);
        RoyalSkillSupport.applyEffect(
                entity,
                entity,
                TensuraMobEffects.getReference(TensuraMobEffects.HOLY_DAMAGE),
                EFFECT_DURATION,
                1);
    }

    private static void removeAura(LivingEntity entity) {
        AttributeHelper.removeAttribute(entity, TensuraAttributes.LIGHT_BOOST, LIGHT_COATING);
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_AURA));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.AURA_SWORD));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.HOLY_DAMAGE));
    }

    @Override
    public void cleanup(LivingEntity entity) {
        ACTIVE.remove(entity.getUUID());
        removeAura(entity);
    }
}
