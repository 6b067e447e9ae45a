/*
 * Bridges two game events into the Adaptability skill's static handlers. Incoming damage to a
 * server player is wrapped in a MutableDamage and passed to handleIncomingDamage, then the event
 * is cancelled or its amount rewritten from the result. Skill-learning events hand their point
 * holder to handleResistanceLearning, which may change it in place.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class AdaptabilityHooks {
    private AdaptabilityHooks() {
    }

    /**
     * Lowest priority lets listeners at higher priorities change the amount first, so the skill's
     * reduction scales whatever amount they leave.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        AdaptabilitySkill.MutableDamage md = new AdaptabilitySkill.MutableDamage(event.getAmount());
        AdaptabilitySkill.handleIncomingDamage(player, event.getSource(), md);
        if (md.cancel) {
            event.setCanceled(true);
            return;
        }
        // The amount is written back only when the handler changed it, leaving unaffected hits as
        // they were.
        if (md.amount != event.getAmount()) {
            event.setAmount(md.amount);
        }
    }

    static {
        // The static initializer runs once, when the class loads, to register this Tensura
        // listener. The NeoForge damage handler is registered through the class annotation
        // instead.
        TensuraSkillEvents.SKILL_LEARNING.register((TensuraSkillEvents.SkillLearningEvent) AdaptabilityHooks::onSkillLearning);
    }

    private static EventResult onSkillLearning(ManasSkillInstance learnedInstance, LivingEntity entity, int mode,
            double oldMastery, Changeable<Double> pointHolder) {
        AdaptabilitySkill.handleResistanceLearning(learnedInstance, entity, pointHolder);
        // The result is always pass, so learning is never blocked here; any boost comes only from
        // changing pointHolder.
        return EventResult.pass();
    }
}
