/*
 * Sustains a suppression field while the key is held. activate does nothing; on every tenth held
 * tick onHeld pays a magicule pulse, smothers every living entity around the caster with skill-
 * and magic-blocking effects, and sends the field visual. A failed payment returns false, which
 * stops the hold.
 */
package com.github.prinevo.moreskills.handler.arthur;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.ArthurKingsBattleVfxPayload;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

public final class ArthurKingsBattleHandler implements ArthurModeHandler {
    @Override
    public String modeId() {
        return "arthur_once_and_future_king.kings_battle";
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return 0.0D;
    }

    @Override
    public void activate(
            ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Held skill; all pulses happen in onHeld.
    }

    @Override
    public boolean onHeld(
            ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return true;
        if (!(entity.level() instanceof ServerLevel level)) return true;
        // Only every tenth tick is a pulse; the other ticks just keep the hold alive.
        if (heldTicks % 10 != 0) return true;
        if (!RoyalSkillSupport.spendMagicule(
                entity, MoreSkillsConfigs.GRAND.arthur.kingsBattleCostPerPulse.get())) {
            return false;
        }

        double radius = MoreSkillsConfigs.GRAND.arthur.kingsBattleRadius.get();
        // The area is the caster's own box grown by radius on every axis, so it is a cube rather
        // than a sphere and its corners reach about 1.7 times the radius. Any living entity in it
        // is affected, with no enemy or ally filter.
        for (LivingEntity living : level.getEntitiesOfClass(
                LivingEntity.class, entity.getBoundingBox().inflate(radius))) {
            RoyalSkillSupport.applyEffect(
                    living,
                    entity,
                    TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                    30,
                    0);
            RoyalSkillSupport.applyEffect(
                    living, entity, TensuraMobEffects.getReference(TensuraMobEffects.SILENCE), 30, 0);
            RoyalSkillSupport.applyEffect(
                    living,
                    entity,
                    TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE),
                    30,
                    1);
            // The 30-tick delay matches the effect length, and both outlast the 10-tick gap to the
            // next pulse.
            RoyalSkillSupport.forceUntoggleAndDelay(living, 30);
        }
        // The last argument is the pulse index, e.g. heldTicks 40 sends 4.
        ArthurKingsBattleVfxPayload.send(
                level,
                entity,
                null,
                entity.position(),
                entity.position(),
                (float) radius,
                24,
                heldTicks / 10);
        // The sound plays on every second pulse and mastery is added on every eighth, since 20 and
        // 80 are multiples of the 10-tick pulse.
        if (heldTicks % 20 == 0) {
            level.playSound(
                    null,
                    entity.blockPosition(),
                    SoundEvents.IRON_GOLEM_REPAIR,
                    SoundSource.PLAYERS,
                    2.0F,
                    0.55F);
        }
        if (heldTicks % 80 == 0) {
            instance.addMasteryPoint(entity);
        }
        return true;
    }
}
