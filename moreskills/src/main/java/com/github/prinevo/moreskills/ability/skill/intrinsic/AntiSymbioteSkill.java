/*
 * Clamps the entity's stored parasite relationship into the range 0..antiMaxRelationship and
 * writes it back. It then applies form attributes through ParasiteHandler for the configured
 * duration. This happens only on a server-side press that is not on cooldown. The cooldown is
 * configured in ticks but set in whole seconds, rounded up. Each accepted press also grants
 * mastery and plays a buff sound. Building the skill calls ParasiteHandler.init().
 */
package com.github.prinevo.moreskills.ability.skill.intrinsic;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.ParasiteData;
import com.github.prinevo.moreskills.handler.ParasiteHandler;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;

public class AntiSymbioteSkill extends Skill {
    public AntiSymbioteSkill() {
        super(Skill.SkillType.INTRINSIC);
        ParasiteHandler.init();
    }

    private static MoreSkillsConfigs.ParasiteConfig cfg() {
        return MoreSkillsConfigs.GRAND.parasite;
    }

    @Override
    public @NotNull ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/intrinsic/anti_symbiote.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0D;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        if (instance.onCoolDown(mode)) return;

        // The relationship is clamped from both sides. With antiMaxRelationship 50, a stored 70
        // becomes 50, a stored -5 becomes 0, and 30 stays 30.
        int rel = Math.min(cfg().antiMaxRelationship.get(), Math.max(0, ParasiteData.getRelationship(entity)));
        ParasiteData.setRelationship(entity, rel);
        ParasiteHandler.applyFormAttributes(entity, rel, true, cfg().antiDurationTicks.get());

        // Converts ticks to seconds, rounding up. For example, 30 ticks gives 1.5, which becomes 2
        // seconds. A negative config value is floored to 0.
        int cooldownSeconds = Math.max(0, (int) Math.ceil(cfg().antiCooldownTicks.get() / 20.0D));
        instance.setCoolDown(cooldownSeconds, mode);
        instance.addMasteryPoint(entity);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.4F);
    }

}
