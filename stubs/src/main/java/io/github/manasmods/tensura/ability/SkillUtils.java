// Stand-in for Tensura's SkillUtils (io.github.manasmods.tensura.ability): look-ups on an entity's learned skills
// (through ManasCore's skill storage) and the interaction checks other mods hook into.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Answers questions about an entity's skills and state. Skill look-ups go through ManasCore's
 * SkillAPI storage, and the toggle checks treat a missing instance as off. The interaction, jump,
 * teleport and dimension-travel checks only test for Tensura mob effects, and jump reuses the
 * interaction check with mind control included.
 */
public class SkillUtils {
    @Nullable
    public static ManasSkillInstance getSkillOrNull(LivingEntity entity, ManasSkill skill) {
        return SkillAPI.getSkillsFrom(entity).getSkill(skill).orElse(null);
    }

    public static boolean hasSkill(LivingEntity entity, ManasSkill skill) { return getSkillOrNull(entity, skill) != null; }

    public static boolean isSkillToggled(LivingEntity entity, ManasSkill skill) {
        ManasSkillInstance instance = getSkillOrNull(entity, skill);
        return instance != null && instance.isToggled();
    }

    public static boolean isSkillToggled(@Nullable ManasSkillInstance instance) { return instance != null && instance.isToggled(); }

    /** True when the player may fly by right (creative/spectator or allowed flight). */
    /** Tensura's spiritual world dimension (tensura:spiritual_world). */
    public static boolean inSpiritualWorld(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        return dimension != null && dimension.location().getNamespace().equals("tensura") && dimension.location().getPath().equals("spiritual_world");
    }
    public static boolean canFlyLegit(Player player) { return player.getAbilities().mayfly || player.isCreative() || player.isSpectator(); }

    /** True when the entity can't act (paralysed, asleep, mind controlled...). */
    public static boolean shouldCancelInteraction(LivingEntity entity) { return shouldCancelInteraction(entity, true); }
    public static boolean shouldCancelInteraction(LivingEntity entity, boolean checkMindControl) {
        return entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS))
                || entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SLEEP))
                || entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT))
                || (checkMindControl && entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL)));
    }
    public static boolean shouldCancelDimensionTravel(LivingEntity entity) { return entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE)); }
    public static boolean shouldCancelTeleportation(LivingEntity entity) { return entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE)); }
    public static boolean shouldCancelJump(LivingEntity entity) { return shouldCancelInteraction(entity); }
}
