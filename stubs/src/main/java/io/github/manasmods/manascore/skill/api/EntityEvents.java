// Stand-in for ManasCore's EntityEvents (io.github.manasmods.manascore.skill.api): living damage/death/effect and
// projectile hit listener lists, fired by SkillStorage's hook entries (and anything that stands in for the host).
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;
import org.jetbrains.annotations.Nullable;

public interface EntityEvents {
    Event<LivingDamageEvent> LIVING_PRE_DAMAGED = Event.of(LivingDamageEvent.class);
    Event<LivingDamageEvent> LIVING_ON_BEING_DAMAGED = Event.of(LivingDamageEvent.class);
    Event<LivingChangeDamageEvent> LIVING_DAMAGE = Event.of(LivingChangeDamageEvent.class);
    Event<EntityEvent.LivingDeath> DEATH_EVENT_FIRST = Event.of(EntityEvent.LivingDeath.class);
    Event<EntityEvent.LivingDeath> DEATH_EVENT_LAST = Event.of(EntityEvent.LivingDeath.class);
    Event<LivingEffectAddedEvent> LIVING_EFFECT_ADDED = Event.of(LivingEffectAddedEvent.class);
    Event<ProjectileHitEvent> PROJECTILE_HIT = Event.of(ProjectileHitEvent.class);

    @FunctionalInterface
    interface LivingDamageEvent {
        EventResult damage(LivingEntity entity, DamageSource source, float amount);
    }

    @FunctionalInterface
    interface LivingChangeDamageEvent {
        EventResult damage(LivingEntity entity, DamageSource source, Changeable<Float> amount);
    }

    @FunctionalInterface
    interface LivingEffectAddedEvent {
        EventResult addEffect(LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect);
    }

    @FunctionalInterface
    interface ProjectileHitEvent {
        void hit(EntityHitResult hitResult, Projectile projectile, Changeable<ProjectileDeflection> deflection, Changeable<ProjectileHitResult> result);
    }

    enum ProjectileHitResult {
        DEFAULT, HIT, HIT_NO_DAMAGE, PASS
    }
}
