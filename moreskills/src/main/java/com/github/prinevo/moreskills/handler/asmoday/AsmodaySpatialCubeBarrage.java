/*
 * Activate finds a valid enemy, checks energy, then has AsmodaySpatialCubeShot fire at it,
 * choosing the heavier barrage while the user sneaks. The swing, mastery point and cooldown follow
 * only a successful shot, and the cooldown is half that of Cube Judgement.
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
 * Spatial Cube Barrage: streams of spatial cubes from the caster to the looked-at enemy (AsmodaySpatialCubeShot); sneaking fires the heavier shifted barrage.
 */
public final class AsmodaySpatialCubeBarrage implements AsmodayAttack {
    private static final double TARGET_RANGE = 48.0D;
    /**
     * Flat cost, whoever the user is.
     */
    private static final double COST = 2000.0D;
    private static final int COOLDOWN = 60;

    @Override
    public String modeId() {
        return "asmoday.spatial_cube_barrage";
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
        LivingEntity target = findTarget(user);
        // No target means no energy check and no cost; a failed energy check also leaves the
        // cooldown unset.
        if (target == null || EnergyHelper.isOutOfEnergy(user, instance, mode)) return;
        // The sneak state is read at activation and passed as the last argument, which selects the
        // shifted barrage.
        AsmodaySpatialCubeShot.fire(user, target, mastered, user.isShiftKeyDown());
        user.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(user);
        instance.setCoolDown(COOLDOWN, mode);
    }

    /**
     * Returns null for anything AsmodaySpatialCubeShot.validEnemy rejects, and only players see
     * the gray action-bar message.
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
