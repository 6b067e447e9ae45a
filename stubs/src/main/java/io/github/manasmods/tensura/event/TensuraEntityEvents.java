// Stand-in for Tensura's TensuraEntityEvents (io.github.manasmods.tensura.event): listener lists (Architectury events) for
// post-damage, spiritual hurt, forced movement, instant transmission, dimension travel, forced taming and engraving.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.player.WarpPoint;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public interface TensuraEntityEvents {
    Event<LivingPostDamageEvent> LIVING_POST_DAMAGE = Event.of(LivingPostDamageEvent.class);
    Event<SpiritualHurtEvent> SPIRITUAL_HURT_EVENT = Event.of(SpiritualHurtEvent.class);
    Event<ForceMovementEvent> FORCE_MOVEMENT_EVENT = Event.of(ForceMovementEvent.class);
    Event<InstantTransmissionEvent> INSTANT_TRANSMISSION_EVENT = Event.of(InstantTransmissionEvent.class);
    Event<DimensionTravelEvent> DIMENSION_TRAVEL_EVENT = Event.of(DimensionTravelEvent.class);
    Event<ForceTameEvent> FORCE_TAME_EVENT = Event.of(ForceTameEvent.class);
    Event<EngraveEvent> ENGRAVE_EVENT = Event.of(EngraveEvent.class);

    @FunctionalInterface
    interface LivingPostDamageEvent {
        void postDamage(LivingEntity entity, DamageSource source, float amount);
    }

    @FunctionalInterface
    interface SpiritualHurtEvent {
        EventResult hurt(LivingEntity target, @Nullable Entity attacker, float originalAmount, Changeable<Float> resistPercentage,
                         Changeable<Float> amount, Changeable<DamageSource> source);
    }

    @FunctionalInterface
    interface ForceMovementEvent {
        EventResult move(Entity target, @Nullable Entity source, @Nullable ManasSkillInstance instance, Changeable<Vec3> movement);
    }

    @FunctionalInterface
    interface InstantTransmissionEvent {
        EventResult transmit(Entity entity, @Nullable Entity source, Changeable<Vec3> destination, WarpPoint.TransmissionType type);
    }

    @FunctionalInterface
    interface DimensionTravelEvent {
        EventResult travel(Entity entity, ResourceKey<Level> destination, Vec3 position);
    }

    @FunctionalInterface
    interface ForceTameEvent {
        EventResult tame(LivingEntity target, LivingEntity owner, boolean force);
    }

    @FunctionalInterface
    interface EngraveEvent {
        EventResult engrave(LivingEntity entity, ItemStack stack, Holder<Enchantment> enchantment, int level);
    }
}
