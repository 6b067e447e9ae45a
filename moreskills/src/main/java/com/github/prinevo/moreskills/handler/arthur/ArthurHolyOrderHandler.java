/*
 * Layers an area pulse on top of the Hero Haki extra skill. Each hook first runs the matching Hero
 * Haki step: press, held or release, plus adding or removing its held attribute modifiers. While
 * the hold continues, it then hits nearby enemies and buffs nearby allies. Cost and the decision
 * to keep holding both come from Hero Haki, so this handler stops whenever that skill's onHeld
 * says to. A pulse fires once on press and then every 10 held ticks.
 */
package com.github.prinevo.moreskills.handler.arthur;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.extra.HeroHakiSkill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public final class ArthurHolyOrderHandler implements ArthurModeHandler {
    private static HeroHakiSkill heroHaki() {
        return (HeroHakiSkill) ExtraSkills.HERO_HAKI.get();
    }

    @Override
    public String modeId() {
        return "arthur_once_and_future_king.holy_order";
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        // Borrows Hero Haki's cost, asked with mode 0 whatever mode this handler runs in.
        return heroHaki().getMagiculeCost(entity, instance, 0);
    }

    @Override
    public void activate(
            ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }
        HeroHakiSkill haki = heroHaki();
        haki.onPressed(instance, entity, keyNumber, mode);
        // Modifiers added here are removed only in onRelease.
        haki.addHeldAttributeModifiers(instance, entity, mode);
        applyHolyOrderPulse(instance, entity, mode);
    }

    @Override
    public boolean onHeld(
            ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) {
            return true;
        }
        HeroHakiSkill haki = heroHaki();
        if (!haki.onHeld(instance, entity, heldTicks, mode)) {
            return false;
        }
        // heldTicks > 0 skips a second pulse at tick 0 right after the one from activate; after
        // that, pulses land at 10, 20, 30 and so on.
        if (heldTicks > 0 && heldTicks % 10 == 0) {
            applyHolyOrderPulse(instance, entity, mode);
        }
        return true;
    }

    private static void applyHolyOrderPulse(
            ManasSkillInstance instance, LivingEntity entity, int mode) {
        double radius = MoreSkillsConfigs.GRAND.arthur.holyOrderRadius.get();
        for (LivingEntity target : RoyalSkillSupport.enemiesInRange(entity, radius)) {
            double soulPoints = RoyalSkillSupport.existence(target).getSoulPoints();
            // Damage scales with the target's soul points with a floor of 12. With a scale of
            // 0.01, for example, 5000 soul points give 50, while 300 give 3, which is raised to
            // 12.
            float damage =
                    (float)
                            Math.max(
                                    12.0D,
                                    soulPoints
                                            * MoreSkillsConfigs.GRAND
                                                    .arthur
                                                    .holyOrderSoulDamageScale
                                                    .get());
            // Clearing the hurt cooldown lets each pulse land in full, even though pulses come
            // every 10 ticks, inside the usual invulnerability window after a hit.
            target.invulnerableTime = 0;
            target.hurt(
                    RoyalSkillSupport.source(
                            entity, instance, mode, TensuraDamageTypes.HOLY_DAMAGE),
                    damage);
            // Effects last 30 ticks while pulses come every 10, so they stay up for the whole hold
            // and end at most 30 ticks after the last pulse.
            RoyalSkillSupport.applyEffect(
                    target, entity, TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 30, 0);
            RoyalSkillSupport.applyEffect(
                    target,
                    entity,
                    TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                    30,
                    1);
            RoyalSkillSupport.applyEffect(
                    target,
                    entity,
                    TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION),
                    30,
                    1);
            RoyalSkillSupport.markCombat(entity, target);
        }
        for (LivingEntity ally : RoyalSkillSupport.alliesInRange(entity, radius)) {
            RoyalSkillSupport.applyEffect(
                    ally,
                    entity,
                    TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN),
                    30,
                    1);
            RoyalSkillSupport.applyEffect(ally, entity, MobEffects.MOVEMENT_SPEED, 30, 0);
            RoyalSkillSupport.applyEffect(
                    ally,
                    entity,
                    TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION),
                    30,
                    0);
        }
    }

    @Override
    public void onRelease(
            ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }
        HeroHakiSkill haki = heroHaki();
        haki.onRelease(instance, entity, heldTicks, keyNumber, mode);
        // Undoes the modifiers added in activate so they last only as long as the hold.
        haki.removeAttributeModifiers(instance, entity, mode);
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(
            ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        return true;
    }
}
