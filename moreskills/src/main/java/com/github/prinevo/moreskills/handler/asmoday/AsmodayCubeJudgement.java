/*
 * Activate chooses between two paths, both handled by AsmodayFallingCubeJudgement: while sneaking
 * it rains cubes around the caster, otherwise it drops one cube on a target found by findTarget.
 * The mastered flag is passed to both. The swing, mastery point and cooldown follow only when one
 * path actually launches.
 */
package com.github.prinevo.moreskills.handler.asmoday;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Cube Judgement: a great cube falls on the looked-at enemy; sneaking rains cubes all around the caster instead (AsmodayFallingCubeJudgement).
 */
public final class AsmodayCubeJudgement implements AsmodayAttack {
    private static final double TARGET_RANGE = 48.0D;
    /**
     * Flat cost, whoever the user is.
     */
    private static final double COST = 4000.0D;
    private static final int COOLDOWN = 120;

    @Override
    public String modeId() {
        return "asmoday.cube_judgement";
    }

    @Override
    public double magiculeCost(LivingEntity user, ManasSkillInstance instance) {
        return COST;
    }

    @Override
    public void activate(ManasSkillInstance instance, LivingEntity user, int keyNumber, int mode) {
        // Client-side calls do nothing.
        if (!(user.level() instanceof ServerLevel)) return;
        boolean mastered = instance.isMastered(user);
        if (user.isShiftKeyDown()) {
            // The rain path needs no target, so energy is the only check.
            if (EnergyHelper.isOutOfEnergy(user, instance, mode)) return;
            AsmodayFallingCubeJudgement.rain(user, mastered);
        } else {
            LivingEntity target = findTarget(user);
            // The target is looked up first, so a missing target costs nothing; a failed energy
            // check also skips the cooldown.
            if (target == null || EnergyHelper.isOutOfEnergy(user, instance, mode)) return;
            AsmodayFallingCubeJudgement.single(user, target, mastered);
        }
        user.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(user);
        instance.setCoolDown(COOLDOWN, mode);
    }

    /**
     * Package-private lookup. It shows a gray action-bar message only to players; other users just
     * get null back. AsmodaySpatialCubeShot.validEnemy decides who counts as an enemy.
     */
    static LivingEntity findTarget(LivingEntity user) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(user, TARGET_RANGE, false);
        if (target == null || !AsmodaySpatialCubeShot.validEnemy(user, target)) {
            if (user instanceof Player player) {
                player.displayClientMessage(Component.literal("No target in sight.").withStyle(ChatFormatting.GRAY), true);
            }
            return null;
        }
        return target;
    }
}
