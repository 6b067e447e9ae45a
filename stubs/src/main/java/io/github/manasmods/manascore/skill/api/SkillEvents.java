// Stand-in for ManasCore's SkillEvents (io.github.manasmods.manascore.skill.api): skill event listener lists; the skill
// storage stand-in fires UNLOCK/REMOVE/ACTIVATE/RELEASE/TOGGLE/PRE_TICK/MASTERY, damage code fires the damage ones.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public interface SkillEvents {
    Event<UnlockSkillEvent> UNLOCK_SKILL = Event.of(UnlockSkillEvent.class);
    Event<RemoveSkillEvent> REMOVE_SKILL = Event.of(RemoveSkillEvent.class);
    Event<SkillActivationEvent> ACTIVATE_SKILL = Event.of(SkillActivationEvent.class);
    Event<SkillReleaseEvent> RELEASE_SKILL = Event.of(SkillReleaseEvent.class);
    Event<SkillToggleEvent> TOGGLE_SKILL = Event.of(SkillToggleEvent.class);
    Event<SkillTickEvent> SKILL_PRE_TICK = Event.of(SkillTickEvent.class);
    Event<SkillPostTickEvent> SKILL_POST_TICK = Event.of(SkillPostTickEvent.class);
    Event<SkillMasteryEvent> SKILL_MASTERY = Event.of(SkillMasteryEvent.class);
    Event<SkillDamageCalculationEvent> SKILL_DAMAGE_PRE_CALCULATION = Event.of(SkillDamageCalculationEvent.class);
    Event<SkillDamageCalculationEvent> SKILL_DAMAGE_CALCULATION = Event.of(SkillDamageCalculationEvent.class);

    @FunctionalInterface
    interface UnlockSkillEvent {
        EventResult unlockSkill(ManasSkillInstance instance, LivingEntity owner, Changeable<MutableComponent> unlockMessage);
    }

    @FunctionalInterface
    interface RemoveSkillEvent {
        EventResult removeSkill(ManasSkillInstance instance, LivingEntity owner, Changeable<MutableComponent> forgetMessage);
    }

    @FunctionalInterface
    interface SkillActivationEvent {
        EventResult activateSkill(Changeable<ManasSkillInstance> instance, LivingEntity owner, int keyNumber, int mode);
    }

    @FunctionalInterface
    interface SkillReleaseEvent {
        EventResult releaseSkill(Changeable<ManasSkillInstance> instance, LivingEntity owner, int keyNumber, int mode, int heldTicks);
    }

    @FunctionalInterface
    interface SkillToggleEvent {
        EventResult toggleSkill(Changeable<ManasSkillInstance> instance, LivingEntity owner);
    }

    @FunctionalInterface
    interface SkillTickEvent {
        EventResult tick(ManasSkillInstance instance, LivingEntity owner);
    }

    @FunctionalInterface
    interface SkillPostTickEvent {
        void tick(ManasSkillInstance instance, LivingEntity owner);
    }

    @FunctionalInterface
    interface SkillMasteryEvent {
        EventResult gainMastery(ManasSkillInstance instance, LivingEntity owner, Changeable<Double> newMastery);
    }

    @FunctionalInterface
    interface SkillDamageCalculationEvent {
        EventResult calculate(Skills storage, LivingEntity target, DamageSource source, Changeable<Float> amount);
    }
}
