/*
 * The unique skill that, with Pendragon, leads to Arthur. Battlewill hits gain 50 %, physical hits
 * 1 %, and every hit adds mastery. Every 80 ticks a held shield gives Resistance and a held
 * pickaxe Haste (stronger once mastered). While toggled on, an endurance modifier adds 30 melee
 * dodge chance. Battlewill arts of the holder gain 3 more learning points. Mode 2 swings Aura Slash
 * from a held sword through an Aura Slash sub-instance, so its hits are Battlewill damage.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.battlewill.MeleeArts;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.AttributeHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * The damage, tick and toggle hooks below all check or change this one skill instance, and the
 * static learning listener looks up the holder's Chosen King instance on its own.
 */
public class ChosenKingSkill extends Skill {
    /**
     * The same modifier id is used to add the dodge bonus in onToggleOn and to remove it in
     * onToggleOff, so removal finds exactly the modifier this skill added.
     */
    private static final ResourceLocation ENDURANCE = RoyalSkillSupport.id("chosen_king_endurance");

    static {
        // Registered once, when the class is first initialized; the listener is static, so it sees
        // every learning event and checks the learner's own skills each time.
        TensuraSkillEvents.SKILL_LEARNING.register(ChosenKingSkill::onLearning);
    }

    public ChosenKingSkill() {
        super(SkillType.UNIQUE);
    }

    /** +3 learning points for a Battlewill art (Tensura's ability.battlewill package) of a Chosen King holder. */
    private static EventResult onLearning(ManasSkillInstance learning, LivingEntity entity, int mode, double requirement, Changeable<Double> points) {
        // All three conditions must hold: points are present, the learned skill's class lives
        // under Tensura's battlewill package, and the learner has Chosen King with mastery not
        // below zero. For example, 5 points become 8.
        if (points.get() != null && learning.getSkill().getClass().getPackageName().startsWith("io.github.manasmods.tensura.ability.battlewill")
                && SkillAPI.getSkillsFrom(entity).getSkill(AllSkills.CHOSEN_KING.get())
                .filter(king -> king.getMastery() >= 0).isPresent()) points.set(points.get() + 3.0D);
        // Always passes, so learning goes on and other listeners still run whether or not points
        // were added.
        return EventResult.pass();
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Of the three modes, only mode 2 does anything when the skill is pressed.
        return 3;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Server only, mode 2 only, non-negative mastery only, and only with a sword in the main
        // hand; any other case returns without effect.
        if (entity.level().isClientSide() || mode != 2 || instance.getMastery() < 0 || !RoyalSkillSupport.isSword(entity.getMainHandItem())) return;
        ManasSkill art = MeleeArts.AURA_SLASH.get();
        // The Aura Slash sub-instance is created on first use, parented to this skill, and kept in
        // the sub-instance map, so later presses reuse it instead of building a new one.
        ManasSkillInstance slash = instance.getSubInstances().computeIfAbsent(art, skill -> {
            ManasSkillInstance sub = skill.createDefaultInstance();
            sub.setParentSkill(this);
            return sub;
        });
        // The key number is passed through, but the art is always pressed in its mode 0.
        slash.onPressed(entity, keyNumber, 0);
        // Marked dirty because the sub-instance map may have gained an entry and the art's state
        // may have changed.
        instance.markDirty();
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
        // With negative mastery the hit is left unchanged and no mastery is gained.
        if (instance.getMastery() < 0) return true;
        if (TensuraDamageHelper.isPhysicalAttack(source)) amount.set(amount.get() * 1.01F);
        // Both multipliers can apply to the same hit, one after the other: 10 damage becomes 10.1,
        // then 15.15.
        if (TensuraDamageHelper.isBattlewill(source, owner)) amount.set(amount.get() * 1.5F);
        // Each hit that reaches this point adds mastery, whether or not either bonus applied.
        instance.addMasteryPoint(owner);
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Effects last 100 ticks but are refreshed every 80, so they overlap by 20 ticks and never
        // lapse while the item is held.
        if (entity.level().isClientSide() || entity.tickCount % 80 != 0) return;
        boolean shieldMain = RoyalSkillSupport.isShield(entity.getMainHandItem());
        if (shieldMain || RoyalSkillSupport.isShield(entity.getOffhandItem())) {
            // Amplifier 1 (Resistance II) when the shield is in the main hand, 0 (Resistance I)
            // when it is only in the off hand.
            RoyalSkillSupport.applyEffect(entity, entity, MobEffects.DAMAGE_RESISTANCE, 100, shieldMain ? 1 : 0);
        }
        if (RoyalSkillSupport.isPickaxe(entity.getMainHandItem()) || RoyalSkillSupport.isPickaxe(entity.getOffhandItem())) {
            // Haste II normally, Haste III once mastered; either hand counts.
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
        // Toggles off first, so forgetting the skill while it is on does not leave the 30 dodge
        // chance behind.
        onToggleOff(instance, entity);
        super.onForgetSkill(instance, entity);
    }
}
