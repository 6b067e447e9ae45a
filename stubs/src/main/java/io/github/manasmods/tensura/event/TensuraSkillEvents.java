// Stand-in for Tensura's TensuraSkillEvents (io.github.manasmods.tensura.event): listener lists (Architectury events) for
// skill plunder, skill/spell learning points and skill griefing (pre: may veto; pos: after the blocks changed).
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public interface TensuraSkillEvents {
    Event<SkillPlunderEvent> SKILL_PLUNDER = Event.of(SkillPlunderEvent.class);
    Event<SkillLearningEvent> SKILL_LEARNING = Event.of(SkillLearningEvent.class);
    Event<SkillGriefEvent> SKILL_GRIEF_PRE = Event.of(SkillGriefEvent.class);
    Event<SkillGriefEvent> SKILL_GRIEF_POS = Event.of(SkillGriefEvent.class);

    @FunctionalInterface
    interface SkillPlunderEvent {
        EventResult plunder(@Nullable Entity target, LivingEntity owner, boolean removeFromTarget, Changeable<ManasSkill> skill);
    }

    @FunctionalInterface
    interface SkillLearningEvent {
        /** requirement 0: points is the proposed new mastery (else a per-mode learning value); listeners may change points. */
        EventResult learn(ManasSkillInstance instance, LivingEntity entity, int mode, double requirement, Changeable<Double> points);
    }

    @FunctionalInterface
    interface SkillGriefEvent {
        EventResult grief(@Nullable ManasSkillInstance instance, Level level, @Nullable Entity owner, double x, double y, double z);
    }
}
