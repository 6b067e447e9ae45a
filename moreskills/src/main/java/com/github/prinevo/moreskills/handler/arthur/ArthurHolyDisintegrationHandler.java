/*
 * Runs a charged area strike in two phases, tied together by four keys on the skill instance's
 * tag. activate fixes an aim point, stores it and sends the charging visual. The point is the body
 * centre of a looked-at target within 96 blocks, or else a point 52 blocks along the aim. onHeld
 * counts to CAST_TICKS and, if energy remains, damages everything around the stored point, plays
 * the impact, sets the cooldown and clears the tag. onRelease clears a charge released before it
 * finished.
 */
package com.github.prinevo.moreskills.handler.arthur;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.ArthurHolyDisintegrationVfxPayload;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class ArthurHolyDisintegrationHandler implements ArthurModeHandler {
    /**
     * Set only by activate and removed by clear; onHeld does nothing without it, so a hold that
     * never passed through activate cannot fire.
     */
    private static final String ACTIVE = "ArthurHolyDisintegrationActive";
    private static final String X = "ArthurHolyDisintegrationX";
    private static final String Y = "ArthurHolyDisintegrationY";
    private static final String Z = "ArthurHolyDisintegrationZ";
    /**
     * Charge time in ticks: 100 ticks, or 5 seconds at 20 ticks a second.
     */
    private static final int CAST_TICKS = 100;

    @Override
    public String modeId() {
        return "arthur_once_and_future_king.holy_disintegration";
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return MoreSkillsConfigs.GRAND.arthur.holyDisintegrationCost.get();
    }

    @Override
    public void activate(
            ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()
                || !(entity.level() instanceof ServerLevel level)) return;

        CompoundTag tag = instance.getOrCreateTag();
        LivingEntity target = RoyalSkillSupport.lookTarget(entity, 96.0D);
        // Height times 0.5 aims at the middle of the target's box, e.g. 0.9 above the feet of a
        // 1.8-tall target. The point is frozen here, so a target that moves during the charge is
        // not followed.
        Vec3 position =
                target == null
                        ? RoyalSkillSupport.aimEnd(entity, 52.0D)
                        : target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
        tag.putBoolean(ACTIVE, true);
        tag.putDouble(X, position.x);
        tag.putDouble(Y, position.y);
        tag.putDouble(Z, position.z);
        instance.markDirty();

        ArthurHolyDisintegrationVfxPayload.send(
                level,
                entity,
                target,
                entity.getEyePosition().add(entity.getLookAngle().scale(0.55D)),
                position,
                MoreSkillsConfigs.GRAND.arthur.holyDisintegrationRadius.get().floatValue(),
                CAST_TICKS,
                0);
        level.playSound(
                null,
                entity.blockPosition(),
                SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS,
                3.0F,
                0.45F);
        entity.swing(InteractionHand.MAIN_HAND, true);
    }

    @Override
    public boolean onHeld(
            ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) {
            return true;
        }
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(ACTIVE)) return false;

        // Capping keeps the shown progress from passing the total, e.g. heldTicks 60 shows 3 of 5
        // seconds and anything past 100 shows 5 of 5.
        int capped = Math.min(heldTicks, CAST_TICKS);
        // The action-bar progress is refreshed every 5 ticks, not every tick.
        if (entity instanceof Player player && heldTicks % 5 == 0) {
            player.displayClientMessage(
                    Component.translatable(
                                    "tensura.skill.time_held.max", capped / 20, CAST_TICKS / 20)
                            .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)),
                    true);
        }
        if (heldTicks < CAST_TICKS) {
            return true;
        }
        if (!(entity.level() instanceof ServerLevel level)) return false;

        // Energy is checked at the moment of firing; running out clears the charge with no damage
        // and no cooldown.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            clear(instance);
            return false;
        }

        Vec3 position =
                new Vec3(
                        tag.getDouble(X),
                        tag.getDouble(Y),
                        tag.getDouble(Z));
        float damage = MoreSkillsConfigs.GRAND.arthur.holyDisintegrationDamage.get().floatValue();
        double radius = MoreSkillsConfigs.GRAND.arthur.holyDisintegrationRadius.get();
        // The configured damage is split into two hits at the same point and radius, 65 percent
        // holy and 35 percent light, e.g. 200 becomes 130 plus 70.
        RoyalSkillSupport.damageArea(
                entity,
                instance,
                mode,
                position,
                radius,
                damage * 0.65F,
                TensuraDamageTypes.HOLY_DAMAGE);
        RoyalSkillSupport.damageArea(
                entity,
                instance,
                mode,
                position,
                radius,
                damage * 0.35F,
                TensuraDamageTypes.LIGHT_ELEMENTAL);
        // The phase 1 visual falls from 96 blocks above the point for 54 ticks and marks the
        // strike rather than the charge.
        ArthurHolyDisintegrationVfxPayload.send(
                level,
                entity,
                null,
                position.add(0.0D, 96.0D, 0.0D),
                position,
                (float) radius,
                54,
                1);
        level.playSound(
                null,
                position.x,
                position.y,
                position.z,
                SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.PLAYERS,
                8.0F,
                0.55F);
        level.playSound(
                null,
                position.x,
                position.y,
                position.z,
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS,
                6.0F,
                0.8F);
        level.playSound(
                null,
                position.x,
                position.y,
                position.z,
                SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS,
                4.5F,
                1.7F);
        instance.setCoolDown(
                MoreSkillsConfigs.GRAND.arthur.holyDisintegrationCooldown.get(), mode);
        instance.addMasteryPoint(entity);
        clear(instance);
        // Returning false ends the hold after firing.
        return false;
    }

    @Override
    public void onRelease(
            ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // At 100 ticks or more onHeld has already fired and cleared, so only an early release
        // needs clearing here.
        if (heldTicks < CAST_TICKS) {
            clear(instance);
        }
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(
            ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Returning true asks for release handling when the hold is interrupted, so the
        // early-release branch in onRelease also clears a charge cut short that way.
        return true;
    }

    private static void clear(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(ACTIVE);
        tag.remove(X);
        tag.remove(Y);
        tag.remove(Z);
        instance.markDirty();
    }

    @Override
    public void cleanup(LivingEntity entity) {
    }
}
