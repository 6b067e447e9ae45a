/*
 * The unique skill that, with Pendragon, leads to Arthur. Battlewill hits gain 50 %, physical hits
 * 1 %, and every hit adds mastery. Every 80 ticks a held shield gives Resistance and a held
 * pickaxe Haste (stronger once mastered). While toggled on, an endurance modifier adds 30 melee
 * dodge chance.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.AttributeHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class ChosenKingSkill extends Skill {
    private static final ResourceLocation ENDURANCE = RoyalSkillSupport.id("chosen_king_endurance");

    public ChosenKingSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return RoyalSkillSupport.id("textures/skill/unique/chosen_king.png");
    }

    @Override
    public int getMaxMastery() {
        return 2500;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 100_000D;
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (instance.getMastery() < 0) return true;
        if (TensuraDamageHelper.isPhysicalAttack(source)) amount.set(amount.get() * 1.01F);
        if (TensuraDamageHelper.isBattlewill(source, owner)) amount.set(amount.get() * 1.5F);
        instance.addMasteryPoint(owner);
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide() || entity.tickCount % 80 != 0) return;
        boolean shieldMain = RoyalSkillSupport.isShield(entity.getMainHandItem());
        if (shieldMain || RoyalSkillSupport.isShield(entity.getOffhandItem())) {
            RoyalSkillSupport.applyEffect(entity, entity, MobEffects.DAMAGE_RESISTANCE, 100, shieldMain ? 1 : 0);
        }
        if (RoyalSkillSupport.isPickaxe(entity.getMainHandItem()) || RoyalSkillSupport.isPickaxe(entity.getOffhandItem())) {
            RoyalSkillSupport.applyEffect(entity, entity, MobEffects.DIG_SPEED, 100, instance.isMastered(entity) ? 2 : 1);
        }
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, ENDURANCE, 30.0D, AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        AttributeHelper.removeAttribute(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, ENDURANCE);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        onToggleOff(instance, entity);
        super.onForgetSkill(instance, entity);
    }
}
