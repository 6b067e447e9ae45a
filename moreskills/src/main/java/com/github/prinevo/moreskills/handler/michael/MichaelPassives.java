/*
 * Runs the passive side of the Michael skill. init registers two event hooks, once, that refuse
 * instant transmission and forced movement for any living target with Segva seal marks. Toggling
 * on adds a permanent armor modifier and starts the aura trail, and toggling off removes that same
 * modifier by its shared identifier. Each server tick advances seal marks and the watcher whatever
 * the toggle state; only while toggled does it also refresh an area aura that buffs allies and
 * weakens everyone else. cancelIncomingIfNeeded reports whether incoming severance damage meets
 * the conditions for negation.
 */
package com.github.prinevo.moreskills.handler.michael;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.MichaelAuraVfxPayload;
import com.github.prinevo.moreskills.net.msg.MichaelSegvaVfxPayload;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;

public final class MichaelPassives {

    /**
     * Set by the first init call so later calls return before registering the listeners again.
     */
    private static boolean initialized;

    private MichaelPassives() {
    }

    public static void init() {
        if (initialized) {
            return;
        }

        initialized = true;

        // interruptFalse stops the teleport only for a living entity that carries seal marks; any
        // other target passes on to the remaining listeners unchanged.
        TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.register((target, destination, dimension, changeable) ->
            target instanceof LivingEntity living && MichaelSegvaSealing.hasMarks(living)
                    ? EventResult.interruptFalse()
                    : EventResult.pass()
        );

        TensuraEntityEvents.FORCE_MOVEMENT_EVENT.register((target, source, instance, motion) ->
                target instanceof LivingEntity living && MichaelSegvaSealing.hasMarks(living)
                    ? EventResult.interruptFalse()
                    : EventResult.pass()
        );
    }

    public static void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The modifier is keyed by MichaelActions.ARMOR_ELOAH, the same key onToggleOff hands to
        // removeAttribute, so the two must keep the identical id or the armor bonus will outlive
        // the toggle.
        AttributeHelper.addPermanentAttribute(
                entity,
                Attributes.ARMOR,
                MichaelActions.ARMOR_ELOAH,
                MoreSkillsConfigs.GRAND.michaelAngelOfLocks.eloahArmor.get(),
                AttributeModifier.Operation.ADD_VALUE
        );
        MichaelAuraVfxPayload.sendTrail(entity);
    }

    public static void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        AttributeHelper.removeAttribute(entity, Attributes.ARMOR, MichaelActions.ARMOR_ELOAH);
        MichaelAuraVfxPayload.stop(entity);
    }

    public static boolean hasActiveState(LivingEntity entity) {
        return MichaelSegvaSealing.hasMarks(entity);
    }

    public static void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        // Mark and watcher ticking run before the toggle check, so seals placed earlier keep
        // counting down after the skill is switched off.
        MichaelSegvaSealing.tickMarks(entity);
        MichaelSegvaSealing.tickWatcher(entity);

        if (!instance.isToggled()) {
            return;
        }

        // Fires when tickCount is a multiple of the configured interval; with 40 it runs at 0, 40,
        // 80 and so on. The effects last 120 ticks, so an interval of 120 or less keeps them
        // unbroken.
        if (entity.tickCount % MoreSkillsConfigs.GRAND.michaelAngelOfLocks.passiveRefreshTicks.get() == 0) {
            applyPresence(entity, level);
        }

        MichaelAuraVfxPayload.sendTrail(entity);
    }

    private static void applyPresence(LivingEntity entity, ServerLevel level) {
        // inflate grows the box by the radius on every side, so the affected area is a cube and
        // its corners reach farther than the radius.
        double radius = MoreSkillsConfigs.GRAND.michaelAngelOfLocks.kingsPresenceRadius.get();
        AABB box = entity.getBoundingBox().inflate(radius);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            if (target == entity) {
                continue;
            }

            // Alliance is tested in both directions, so a one-sided alliance still counts as
            // allied and gets the buffs.
            if (target.isAlliedTo(entity) || entity.isAlliedTo(target)) {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), 120, 0, true, false, true), entity);
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.GUARDED), 120, 1, true, false, true), entity);
            } else {
                // Unlike the other effects, Weakness is created with its icon hidden.
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 0, true, false, false), entity);
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 120, 0, true, false, true), entity);
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS), 120, 0, true, false, true), entity);
            }
        }
    }

    public static void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (!instance.isToggled()) {
            return;
        }
        // Every hit landed while toggled applies Spatial Blockade for the configured number of
        // ticks and sends the lock visual toward the target.
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), MoreSkillsConfigs.GRAND.michaelAngelOfLocks.spatialSuppressionTicks.get(), 0, true, false, true), attacker);
        MichaelSegvaVfxPayload.sendLock(attacker, target, 70);
    }

    public static boolean cancelIncomingIfNeeded(LivingEntity entity, DamageSource source) {
        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(entity).getSkill(AllSkills.MICHAEL_ANGEL_OF_LOCKS.get());
        if (optional.isEmpty() || !optional.get().isToggled()) {
            return false;
        }
        // True only when the entity owns the skill, has it toggled on, and the source counts as
        // severance without bypassing invulnerability.
        return MichaelActions.isSeverance(source) && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }
}
