/*
 * A four-mode intrinsic skill for Bloodfiends. Mode 0 drains blood in pulses while the key is
 * held. Modes 1 to 3 act once on press. Blood lives in BloodfiendData and is capped by
 * BloodfiendHandler.getMaxBlood. After each change it is synced only to a ServerPlayer owner. The
 * pressed modes pay a blood cost reduced by applyKindredCostReduction before applying their
 * effect, particles, sound, mastery and cooldown. Each drain pulse damages a targeted creature and
 * converts the hit into blood gain, both scaled by the current blood ratio and blood-art power.
 */
package com.github.prinevo.moreskills.ability.skill.intrinsic;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.handler.BloodfiendData;
import com.github.prinevo.moreskills.handler.BloodfiendHandler;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class BloodArtsSkill extends Skill {
    public BloodArtsSkill() {
        super(SkillType.INTRINSIC);
    }

    private MoreskillsRaceConfig.BloodArts cfg() {
        return MoreskillsRaceConfig.get().BloodArts;
    }

    @Override
    public int getMaxMastery() {
        return cfg().maxMastery.get();
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public @NotNull ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/intrinsic/bloodart.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // There are four modes, 0 to 3. nextMode wraps within that range, and getModeId passes
        // anything else to the parent.
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            // Reverse from 0 wraps to 3, and forward from 3 or above wraps to 0.
            return mode <= 0 ? 3 : mode - 1;
        }
        return mode >= 3 ? 0 : mode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "blood_arts.drain_blood";
            case 1 -> "blood_arts.crimson_guard";
            case 2 -> "blood_arts.blood_brand";
            case 3 -> "blood_arts.kindred_rite";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0D;
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Only Drain Blood reports that it can ignore the cooldown. Its per-pulse cooldown is
        // checked inside onHeld instead, and that check keeps the hold alive while waiting.
        return mode == 0;
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // 72000 ticks is one hour at 20 ticks per second, so a drain hold is effectively
        // unbounded.
        return 72000;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!BloodfiendHandler.isBloodfiend(entity)) {
            message(entity, "tensuramoreskills.message.bloodfiend.no_body", ChatFormatting.RED);
            return;
        }

        // The default branch covers mode 0 and any unknown mode. Neither does anything on press;
        // draining happens in onHeld.
        switch (mode) {
            default -> {
                // Drain Blood is active while held.
            }
            case 1 -> crimsonGuard(instance, entity, mode);
            case 2 -> bloodBrand(instance, entity, mode);
            case 3 -> kindredRite(instance, entity, mode);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Returns false for every mode except Drain Blood. For a non-Bloodfiend, the refusal
        // message is sent only when heldTicks is 0, so it is not repeated on every held tick.
        if (mode != 0) {
            return false;
        }
        if (!BloodfiendHandler.isBloodfiend(entity)) {
            if (heldTicks == 0) {
                message(entity, "tensuramoreskills.message.bloodfiend.no_body", ChatFormatting.RED);
            }
            return false;
        }

        MoreskillsRaceConfig.BloodArts cfg = cfg();
        // The interval is clamped to at least 1 so the modulo never divides by zero. With an
        // interval of 5, pulses are attempted on held ticks 0, 5, 10 and so on. The ticks in
        // between return true without acting.
        int interval = Math.max(1, cfg.drainTickInterval.get());
        if (heldTicks % interval != 0) {
            return true;
        }
        if (instance.onCoolDown(mode)) {
            return true;
        }

        return drainBloodPulse(instance, entity, mode, heldTicks);
    }

    private boolean drainBloodPulse(ManasSkillInstance instance, LivingEntity entity, int mode, int heldTicks) {
        MoreskillsRaceConfig.BloodArts cfg = cfg();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, cfg.drainRange.get(), false, true);
        // Self, dead and bloodless targets are rejected. The message appears only on the first
        // held tick, and later misses end silently with false.
        if (target == null || target == entity || !target.isAlive() || RaceUtils.isBloodless(target)) {
            if (heldTicks == 0) {
                message(entity, "tensuramoreskills.message.bloodfiend.no_blood_source", ChatFormatting.RED);
            }
            return false;
        }

        double bloodRatio = BloodfiendHandler.getBloodRatio(entity);
        double power = BloodfiendHandler.getBloodArtPower(entity);
        // Damage scales with the stored blood ratio and art power. For example, drainDamage 4,
        // ratio 0.5 and power 1.2 give 4 × 1.175 × 1.2 = 5.64.
        float damage = (float) (cfg.drainDamage.get() * (1.0D + bloodRatio * 0.35D) * power);
        target.hurt(TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.MAGIC_GENERIC, entity), damage);

        // The gain is rounded up and is at least 1. For example, drainBloodGain 6, power 1.2 and
        // ratio 0.5 give 6 × 1.2 × (0.65 + 0.35) = 7.2, which rounds up to 8.
        int gain = (int) Math.max(1.0D, Math.ceil(cfg.drainBloodGain.get() * power * (0.65D + bloodRatio * 0.70D)));
        if (BloodfiendData.hasBloodBrand(target)) {
            gain *= cfg.bloodBrandDrainMultiplier.get();
        }
        // Branded targets multiply the gain first. A target at or below the configured fraction of
        // its max health then scales the gain again, rounding up. For example, 8 with a multiplier
        // of 1.5 gives 12.
        if (target.getHealth() <= target.getMaxHealth() * cfg.lowHealthDrainBonusThreshold.get()) {
            gain = (int) Math.ceil(gain * cfg.lowHealthDrainBonusMultiplier.get());
        }
        // The same gain counts toward drain progress and stored blood. Stored blood is capped at
        // the entity's max.
        BloodfiendData.addBloodDrainProgress(entity, gain);
        BloodfiendData.addBlood(entity, gain, BloodfiendHandler.getMaxBlood(entity));
        sync(entity);

        BloodfiendHandler.spawnDrainParticles(entity, target);
        // Sound and arm swing play only on held ticks that are multiples of 14, and mastery on
        // multiples of 30, to throttle them during long holds.
        if (heldTicks % 14 == 0) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.ENERGY_DRAIN.get(), SoundSource.PLAYERS, 1.0F, 0.45F + entity.getRandom().nextFloat() * 0.20F);
            entity.swing(InteractionHand.MAIN_HAND, true);
        }
        if (heldTicks % 30 == 0) {
            instance.addMasteryPoint(entity);
        }
        // Each successful pulse sets the cooldown, and the onCoolDown check in onHeld skips pulses
        // until it expires.
        instance.setCoolDown(cfg.drainPulseCooldown.get(), mode);
        return true;
    }

    private void crimsonGuard(ManasSkillInstance instance, LivingEntity entity, int mode) {
        MoreskillsRaceConfig.BloodArts cfg = cfg();
        // Blood is consumed before any effect. If there is too little, the press ends with a
        // message and with no mastery or cooldown.
        int cost = BloodfiendHandler.applyKindredCostReduction(entity, cfg.crimsonGuardCost.get());
        if (!BloodfiendData.consumeBlood(entity, cost)) {
            message(entity, "tensuramoreskills.message.bloodfiend.not_enough_blood", ChatFormatting.DARK_RED);
            return;
        }
        sync(entity);
        BloodfiendData.setCrimsonGuard(entity, cfg.crimsonGuardDuration.get());
        BloodfiendHandler.spawnGuardParticles(entity);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.15F, 0.55F);
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(cfg.crimsonGuardCooldown.get(), mode);
    }

    private void bloodBrand(ManasSkillInstance instance, LivingEntity entity, int mode) {
        MoreskillsRaceConfig.BloodArts cfg = cfg();
        // Uses the same target lookup and range as Drain Blood. Bloodless targets are rejected
        // before any blood is paid.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, cfg.drainRange.get(), false, true);
        if (target == null || target == entity || !target.isAlive()) {
            message(entity, "tensuramoreskills.message.bloodfiend.no_brand_target", ChatFormatting.RED);
            return;
        }
        if (RaceUtils.isBloodless(target)) {
            message(entity, "tensuramoreskills.message.bloodfiend.no_blood_source", ChatFormatting.RED);
            return;
        }
        int cost = BloodfiendHandler.applyKindredCostReduction(entity, cfg.bloodBrandCost.get());
        if (!BloodfiendData.consumeBlood(entity, cost)) {
            message(entity, "tensuramoreskills.message.bloodfiend.not_enough_blood", ChatFormatting.DARK_RED);
            return;
        }
        sync(entity);
        BloodfiendData.setBloodBrand(target, cfg.bloodBrandDuration.get());
        BloodfiendHandler.spawnBrandParticles(entity, target);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.DEBUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.10F, 0.55F);
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(cfg.bloodBrandCooldown.get(), mode);
    }

    private void kindredRite(ManasSkillInstance instance, LivingEntity entity, int mode) {
        MoreskillsRaceConfig.BloodArts cfg = cfg();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, cfg.kindredRiteRange.get(), false, true);
        if (target == null || target == entity || !target.isAlive()) {
            message(entity, "tensuramoreskills.message.bloodfiend.no_kindred_target", ChatFormatting.RED);
            return;
        }
        int cost = BloodfiendHandler.applyKindredCostReduction(entity, cfg.kindredRiteCost.get());
        if (!BloodfiendData.consumeBlood(entity, cost)) {
            message(entity, "tensuramoreskills.message.bloodfiend.not_enough_blood", ChatFormatting.DARK_RED);
            return;
        }
        sync(entity);

        // If the target resists, the cost is refunded (capped at max blood) and synced again. No
        // mastery or cooldown is applied, so the rite can be retried at once.
        boolean turned = BloodfiendHandler.turnKindred(entity, target);
        if (!turned) {
            BloodfiendData.addBlood(entity, cost, BloodfiendHandler.getMaxBlood(entity));
            sync(entity);
            message(entity, "tensuramoreskills.message.bloodfiend.kindred_resisted", ChatFormatting.DARK_RED);
            return;
        }

        BloodfiendHandler.spawnKindredParticles(entity, target);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.10F, 0.35F);
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(cfg.kindredRiteCooldown.get(), mode);
    }

    /**
     * Messages use translation keys and appear on the player's action bar. Non-players get
     * nothing.
     */
    private static void message(LivingEntity entity, String key, ChatFormatting color) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(key).withStyle(color), true);
        }
    }

    /**
     * Only a ServerPlayer's blood is synced. Other entities' blood changes are not sent anywhere.
     */
    private static void sync(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            BloodfiendHandler.syncBlood(player);
        }
    }
}
