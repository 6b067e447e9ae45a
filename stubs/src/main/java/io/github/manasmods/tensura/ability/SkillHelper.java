// Stand-in for Tensura's SkillHelper (io.github.manasmods.tensura.ability): learning skills into an entity's ManasCore
// skill storage (optionally temporary, with a chat message; a lasting unlocked skill costs its acquiring magicule if affordable) and skill knockback.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class SkillHelper {
    public static boolean learnSkill(LivingEntity entity, ManasSkill skill) { return learnSkill(entity, skill.createDefaultInstance(), -1, null); }
    public static boolean learnSkill(LivingEntity entity, ManasSkill skill, int removeTime) { return learnSkill(entity, skill.createDefaultInstance(), removeTime, null); }
    public static boolean learnSkill(LivingEntity entity, ManasSkillInstance instance) { return learnSkill(entity, instance, -1, null); }
    public static boolean learnSkill(LivingEntity entity, ManasSkillInstance instance, int removeTime) { return learnSkill(entity, instance, removeTime, null); }

    /** Learns the instance (temporary for removeTime ticks when >= 0); false if it is held already or refused. */
    public static boolean learnSkill(LivingEntity entity, ManasSkillInstance instance, int removeTime, @Nullable Component message) {
        if (SkillAPI.getSkillsFrom(entity).getSkill(instance.getSkill()).isPresent()) return false;
        if (instance.getSkill() instanceof TensuraSkill skill && !skill.canLearnSkill(instance, entity)) return false;
        if (removeTime >= 0) instance.setRemoveTime(removeTime);
        if (!SkillAPI.getSkillsFrom(entity).learnSkill(instance)) return false;
        // An unlocked, lasting skill is paid for when the learner can afford it: its acquiring cost (times the
        // mpSkillCost rule) leaves max and current magicule (the mod's game tests: Arthur, Phainon).
        if (removeTime < 0 && instance.getMastery() >= 0 && instance.getSkill() instanceof TensuraSkill skill && !entity.hasInfiniteMaterials()) {
            double cost = skill.getAcquiringMagiculeCost(instance) * entity.level().getGameRules().getInt(TensuraGameRules.MP_SKILL_COST) / 100.0D;
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            if (cost > 0.0D && EnergyHelper.getBaseMaxMagicule(entity) >= cost && existence.getMagicule() >= cost) {
                EnergyHelper.setMaxMagicule(entity, EnergyHelper.getBaseMaxMagicule(entity) - cost);
                existence.setMagicule(existence.getMagicule() - cost);
                existence.markDirty();
            }
        }
        if (message != null && entity instanceof Player player) player.displayClientMessage(message, false);
        return true;
    }

    /** Pushes target away from attacker. */
    public static void knockBack(Entity attacker, LivingEntity target, float strength) {
        target.knockback(strength, attacker.getX() - target.getX(), attacker.getZ() - target.getZ());
    }

    /** Pushes target along direction (horizontal scale, vertical lift, extra scale per block). */
    public static void knockBack(LivingEntity target, Vec3 direction, double horizontal, double vertical, double extra) {
        target.setDeltaMovement(target.getDeltaMovement().add(direction.x * (horizontal + extra), vertical, direction.z * (horizontal + extra)));
        target.hurtMarked = true;
    }
}
