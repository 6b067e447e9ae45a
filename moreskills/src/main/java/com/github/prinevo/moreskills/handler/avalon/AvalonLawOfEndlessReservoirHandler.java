/*
 * Runs an Avalon law that gives allies within the configured radius a magic cost reduction, clears
 * two debuffs from them and refills their magicule when it runs low, while the owner takes back
 * half of what nearby enemies lose. All of this happens in pulse, once on activation and then
 * every ten ticks. Two static maps keyed by the owner's UUID hold the state between pulses: the
 * allies carrying the modifier, and the last magicule reading for each enemy. onActivate resets
 * both maps, pulse recreates them if they are absent, and onDeactivate removes the modifier before
 * dropping them.
 */
package com.github.prinevo.moreskills.handler.avalon;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.AvalonLawEndlessReservoirVfxPayload;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

final class AvalonLawOfEndlessReservoirHandler implements AvalonLawHandler {
    /**
     * One fixed modifier id is used for every ally, so removeAttribute can find the modifier again
     * on any entity by this id alone.
     */
    private static final ResourceLocation COST_REDUCTION = RoyalSkillSupport.id("avalon_endless_reservoir_cost");
    /**
     * Owner UUID to a map of enemy UUID to the magicule that enemy had at the previous pulse.
     */
    private static final Map<UUID, Map<UUID, Double>> LAST_MAGICULE = new HashMap<>();
    /**
     * Owner UUID to the allies that were given the cost modifier and have not yet had it removed.
     */
    private static final Map<UUID, Set<UUID>> BUFFED = new HashMap<>();

    @Override public String name() { return "Law of the Endless Reservoir"; }
    @Override public void sendVfx(ServerLevel server, LivingEntity owner, float radius, int duration, int lawId) {
        AvalonLawEndlessReservoirVfxPayload.send(server, owner, null, owner.position(), owner.position(), radius, duration, lawId);
    }

    /**
     * New maps throw away readings from any earlier activation, so the first pulse only records
     * baselines for enemies. Pulsing right away means the effects start without waiting for the
     * next multiple of ten ticks.
     */
    @Override public void onActivate(ManasSkillInstance instance, LivingEntity owner) { LAST_MAGICULE.put(owner.getUUID(), new HashMap<>()); BUFFED.put(owner.getUUID(), new HashSet<>()); pulse(instance, owner); }

    @Override
    public void tick(ManasSkillInstance instance, LivingEntity owner) {
        // At 20 ticks per second this pulses twice a second.
        if (owner.tickCount % 10 != 0) return;
        pulse(instance, owner);
    }

    private void pulse(ManasSkillInstance instance, LivingEntity owner) {
        double radius = MoreSkillsConfigs.GRAND.avalon.royalLawRadius.get();
        Set<UUID> buffed = BUFFED.computeIfAbsent(owner.getUUID(), ignored -> new HashSet<>());
        Set<UUID> currentAllies = new HashSet<>();
        for (LivingEntity ally : RoyalSkillSupport.alliesInRange(owner, radius)) {
            currentAllies.add(ally.getUUID());
            buffed.add(ally.getUUID());
            // Adds -0.30 to the multiplier, so a base of 1.0 with no other modifiers becomes 0.7.
            AttributeHelper.addPermanentAttribute(ally, TensuraAttributes.MAGIC_COST_MULTIPLIER, COST_REDUCTION, -0.30D, AttributeModifier.Operation.ADD_VALUE);
            ally.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.ENERGY_BLOCKADE));
            ally.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SOUL_DRAIN));
            IExistence storage = TensuraStorages.getExistenceFrom(ally);
            // The refill only happens below 20% of max. For example, with max 1000 and current
            // 150, the ally is below 200 and gains 300.
            if (storage.getMagicule() < EnergyHelper.getMaxMagicule(ally) * 0.20D) EnergyHelper.gainMagicule(ally, EnergyHelper.getMaxMagicule(ally) * 0.3D, EnergyHelper.GainType.NORMAL);
            // pulse is called from tick only on multiples of 10, so this full restore fires on
            // every tenth pulse.
            if (owner.tickCount % 100 == 0) RoyalSkillSupport.restoreEnergyPercent(ally, 0.15D, 0.15D);
        }
        // This runs after the loop so that currentAllies holds every ally in range before anyone
        // is un-buffed.
        removeMissingBuffs(owner, buffed, currentAllies);
        // The owner absorbs half of the magicules that nearby enemies lose between checks.
        Map<UUID, Double> last = LAST_MAGICULE.computeIfAbsent(owner.getUUID(), ignored -> new HashMap<>());
        Set<UUID> currentEnemies = new HashSet<>();
        for (LivingEntity enemy : RoyalSkillSupport.enemiesInRange(owner, radius)) {
            currentEnemies.add(enemy.getUUID());
            double magicule = RoyalSkillSupport.currentMagicule(enemy);
            // put returns the previous reading, which is null for an enemy seen for the first
            // time, so that pulse only sets a baseline. For example, 500 then 300 gives the owner
            // 100. A rise gives nothing but still becomes the new baseline.
            Double previous = last.put(enemy.getUUID(), magicule);
            if (previous != null && magicule < previous) EnergyHelper.gainMagicule(owner, (previous - magicule) * 0.5D, EnergyHelper.GainType.NORMAL);
        }
        // Enemies that left range are forgotten, so on re-entry they get a fresh baseline and any
        // loss outside range is never credited.
        last.keySet().removeIf(uuid -> !currentEnemies.contains(uuid));
    }

    private static void removeMissingBuffs(LivingEntity owner, Set<UUID> buffed, Set<UUID> currentAllies) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        // The loop iterates a copy because matching entries are removed from buffed inside it.
        for (UUID uuid : Set.copyOf(buffed)) {
            if (currentAllies.contains(uuid)) continue;
            Entity found = null;
            // Every loaded level is searched because the ally may now be in another dimension.
            for (ServerLevel any : level.getServer().getAllLevels()) if ((found = any.getEntity(uuid)) != null) break;
            // An ally not loaded right now stays tracked so the modifier can be removed once it is back.
            if (!(found instanceof LivingEntity entity)) continue;
            AttributeHelper.removeAttribute(entity, TensuraAttributes.MAGIC_COST_MULTIPLIER, COST_REDUCTION);
            buffed.remove(uuid);
        }
    }

    @Override public void onDeactivate(ManasSkillInstance instance, LivingEntity owner) {
        if (owner.level() instanceof ServerLevel level) {
            // Each tracked ally is looked up across every loaded level and loses the modifier if
            // found.
            for (UUID uuid : BUFFED.getOrDefault(owner.getUUID(), Set.of())) for (ServerLevel any : level.getServer().getAllLevels()) if (any.getEntity(uuid) instanceof LivingEntity entity) AttributeHelper.removeAttribute(entity, TensuraAttributes.MAGIC_COST_MULTIPLIER, COST_REDUCTION);
        }
        // The owner is cleared separately because it is not necessarily in the tracked ally set.
        AttributeHelper.removeAttribute(owner, TensuraAttributes.MAGIC_COST_MULTIPLIER, COST_REDUCTION);
        LAST_MAGICULE.remove(owner.getUUID()); BUFFED.remove(owner.getUUID());
    }
}
