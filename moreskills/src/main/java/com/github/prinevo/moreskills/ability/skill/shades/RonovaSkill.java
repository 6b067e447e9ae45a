/*
 * An ultimate shade skill with seven modes that passes nearly all behavior to RonovaPlayerHandler.
 * This class supplies mode ids and names, rules for ignoring cooldowns, and the toggle and hold
 * hooks. On learn it registers exclusive ownership and tracking, and on forget it undoes both.
 * Magicule costs are always zero and ticking is disabled.
 */
package com.github.prinevo.moreskills.ability.skill.shades;

import com.github.prinevo.moreskills.handler.UniqueOwnerSkillHandler;
import com.github.prinevo.moreskills.handler.ronova.RonovaDeadLand;
import com.github.prinevo.moreskills.handler.ronova.RonovaPlayerHandler;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class RonovaSkill extends AnimatedShadeSkill {
    public RonovaSkill() {
        super(Skill.SkillType.ULTIMATE, new ResourceLocation[]{ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/ultimate/ronova.png")}, 500L);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 7;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // floorMod keeps the result in 0 to 6. For example, mode 0 in reverse gives -1, which
        // wraps to 6, and mode 6 going forward wraps to 0.
        return Math.floorMod(mode + (reverse ? -1 : 1), 7);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "ronova.death_incarnate";
            case 1 -> "ronova.chains_of_the_underworld";
            case 2 -> "ronova.dislodged_life";
            // The crimson variant comes from "RonovaCrimson", and floorMod keeps it in 0 to 3 even
            // for negative values: -1 gives "ronova.crimson_3", and a missing key reads as 0.
            case 3 -> "ronova.crimson_" + Math.floorMod(instance.getOrCreateTag().getInt("RonovaCrimson"), 4);
            case 4 -> "ronova.gate_of_death";
            case 5 -> "ronova.domain_of_death";
            case 6 -> "ronova.death_abides_no_reason";
            default -> "ronova.death_incarnate";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // The name is derived from the mode id, so the displayed name of mode 3 follows the
        // current crimson variant.
        return Component.translatable("tensuramoreskills.skill.mode." + this.getModeId(instance, mode)).withStyle(ChatFormatting.DARK_RED);
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // The skill can be toggled only while mastery is non-negative and the entity is not
        // suppressed by RonovaPlayerHandler.
        return instance.getMastery() >= 0 && !RonovaPlayerHandler.isSuppressed(entity);
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // && binds tighter than ||, so modes 0 and 3 always ignore cooldown, and mode 5 ignores it
        // only while the owner is inside the dead land.
        return mode == 0 || mode == 3 || mode == 5 && RonovaDeadLand.isOwnerInside(entity);
    }

    @Override
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // A cooldown is shown only while that particular mode is actually cooling down.
        return instance.onCoolDown(mode);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOn(instance, entity);
        RonovaPlayerHandler.passiveChanged(entity, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOff(instance, entity);
        RonovaPlayerHandler.passiveChanged(entity, false);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        RonovaPlayerHandler.press(entity, instance, mode);
    }

    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only mode 4 responds to holding the key, and it continues only while holdGate returns
        // true.
        return mode == 4 && RonovaPlayerHandler.holdGate(entity, instance, heldTicks);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        UniqueOwnerSkillHandler.learnExclusiveSkill(instance, entity);
        RonovaPlayerHandler.track(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // On forget, the player handler is cleared and ownership released before the superclass
        // runs, which is the reverse of the order used on learn.
        RonovaPlayerHandler.clear(entity);
        UniqueOwnerSkillHandler.releaseSkill(instance, entity);
        super.onForgetSkill(instance, entity);
    }
}
