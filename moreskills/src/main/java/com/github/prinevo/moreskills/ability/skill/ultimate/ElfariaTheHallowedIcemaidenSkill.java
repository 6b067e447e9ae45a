/*
 * Defines a toggleable ultimate skill with five modes, and reads every cost, cooldown, count,
 * range and damage from the config object returned by cfg() at the moment of use. Mode 0 (Ars
 * Weiss) acts on a single press: it summons or dismisses worker clones tracked by
 * AlbisVinaHandler, or it enters and leaves possession through ElfariaTheHallowedIcemaidenHandler.
 * Modes 1 to 4 are held: onHeld keeps the Myrdas barrier alive or shows cast progress, and
 * onRelease fires the spell once enough ticks have passed. While the skill is toggled, onTick
 * periodically reapplies three attribute modifiers keyed by fixed ids and regrants the handler
 * package, and onToggleOff and onForgetSkill remove those modifiers. Static helpers expose damage
 * multipliers, frost application and resource restoration to other code.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.AlbisVinaHandler;
import com.github.prinevo.moreskills.handler.ElfariaTheHallowedIcemaidenHandler;
import com.github.prinevo.moreskills.net.msg.ElfariaIcemaidenVfxPayload;
import com.github.prinevo.moreskills.registry.entity.ModEntityTypes;
import com.github.prinevo.moreskills.util.SkillObtainmentHelper;
import com.github.prinevo.moreskills.world.entity.ArsWeissCloneEntity;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public class ElfariaTheHallowedIcemaidenSkill extends Skill {
    /**
     * Public id of this skill, in the tensuramoreskills namespace.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "elfaria_the_hallowed_icemaiden");

    /**
     * Fixed modifier ids: addPassiveAttributes and removePassiveAttributes find this skill's
     * modifiers by these ids, so each attribute carries at most one modifier from here.
     */
    private static final ResourceLocation CHANT_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "elfaria_hallowed_icemaiden_chant_speed");
    private static final ResourceLocation PRESENCE_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "elfaria_hallowed_icemaiden_presence_sense");
    private static final ResourceLocation PRESENCE_RADIUS_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "elfaria_hallowed_icemaiden_presence_radius");

    /**
     * Mode indices must stay 0 to 4 and contiguous, because getModes returns 5 and nextMode wraps
     * at the literal bounds 0 and 4.
     */
    public static final int MODE_ARS_WEISS = 0;
    public static final int MODE_MYRDAS_FRIDOLIETE = 1;
    public static final int MODE_STELLAS_NATEA = 2;
    public static final int MODE_FRUZEL_CARDENEIA = 3;
    public static final int MODE_GLACIA_LAST_ALBIS = 4;
    /**
     * Lower bound for the possession and return cooldowns in onPressed: a configured value of 5
     * ticks still gives 20.
     */
    private static final int ARS_WEISS_COMMAND_COOLDOWN_FLOOR = 20;

    public ElfariaTheHallowedIcemaidenSkill() {
        super(SkillType.ULTIMATE);
    }

    /**
     * Every config lookup goes through here and calls get() when used, so no value is cached on
     * the skill.
     */
    private static MoreSkillsConfigs.ElfariaTheHallowedIcemaidenConfig cfg() {
        return MoreSkillsConfigs.GRAND.elfariaTheHallowedIcemaiden;
    }

    @NotNull
    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/ultimate/elfaria.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().acquirementMagiculeCost.get();
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return cfg().acquirementMastery.get();
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return SkillObtainmentHelper.canAcquire(entity,
                cfg().acquirementMagiculeCost.get(),
                cfg().requiredSkillId.get(),
                cfg().requiredSkillMustBeMastered.get());
    }

    @Override
    public int getMaxMastery() {
        return cfg().maxMastery.get();
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Must equal the number of MODE_ constants and agree with the wrap bounds in nextMode.
        return 5;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Cycles with wrap-around: forward from 4 gives 0, reverse from 0 gives 4. Out-of-range
        // input also lands in range: forward from 7 gives 0, reverse from -3 gives 4.
        if (reverse) {
            return mode <= 0 ? 4 : mode - 1;
        }
        return mode >= 4 ? 0 : mode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Maps each mode to its translation-key suffix; any other index falls back to the parent's
        // id.
        return switch (mode) {
            case MODE_ARS_WEISS -> "elfaria_the_hallowed_icemaiden.ars_weiss";
            case MODE_MYRDAS_FRIDOLIETE -> "elfaria_the_hallowed_icemaiden.myrdas_fridoliete";
            case MODE_STELLAS_NATEA -> "elfaria_the_hallowed_icemaiden.stellas_natea";
            case MODE_FRUZEL_CARDENEIA -> "elfaria_the_hallowed_icemaiden.fruzel_cardeneia";
            case MODE_GLACIA_LAST_ALBIS -> "elfaria_the_hallowed_icemaiden.glacia_last_albis";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking is gated on the toggle state, and onTick checks isToggled again.
        return instance.isToggled();
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Each mode has a normal and a mastered cost; the Myrdas mode reads the riville config
        // keys. Unknown modes cost nothing.
        return switch (mode) {
            case MODE_ARS_WEISS -> instance.isMastered(entity) ? cfg().arsWeissCostMastered.get() : cfg().arsWeissCost.get();
            case MODE_MYRDAS_FRIDOLIETE -> instance.isMastered(entity) ? cfg().rivilleCostMastered.get() : cfg().rivilleCost.get();
            case MODE_STELLAS_NATEA -> instance.isMastered(entity) ? cfg().stellasCostMastered.get() : cfg().stellasCost.get();
            case MODE_FRUZEL_CARDENEIA -> instance.isMastered(entity) ? cfg().fruzelCardeneiaCostMastered.get() : cfg().fruzelCardeneiaCost.get();
            case MODE_GLACIA_LAST_ALBIS -> instance.isMastered(entity) ? cfg().glaciaLastAlbisCostMastered.get() : cfg().glaciaLastAlbisCost.get();
            default -> 0.0D;
        };
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Attributes and package are applied to any living entity; the sound and the action-bar
        // message are only for players on the server side.
        addPassiveAttributes(entity, instance);
        ElfariaTheHallowedIcemaidenHandler.grantPackage(entity);
        if (entity.level() instanceof ServerLevel level && entity instanceof Player player) {
            level.playSound(null, player.blockPosition(), TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 0.9F, 1.2F);
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.elfaria_the_hallowed_icemaiden.toggle_on"), true);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Only removes the three modifiers; nothing here revokes what grantPackage gave.
        removePassiveAttributes(entity);
        if (entity.level() instanceof ServerLevel level && entity instanceof Player player) {
            level.playSound(null, player.blockPosition(), TensuraSoundEvents.BUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 0.8F, 0.95F);
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.elfaria_the_hallowed_icemaiden.toggle_off"), true);
        }
    }

    @Override
    public boolean onAbilityEquipped(Player player, Changeable<ManasSkillInstance> instance, Changeable<Integer> mode, Changeable<Integer> slot, Changeable<Integer> preset) {
        // The package is regranted on every equip, but attributes come back only when the skill is
        // already toggled, so equipping alone never turns the passive on. Returning true accepts
        // the equip.
        ElfariaTheHallowedIcemaidenHandler.grantPackage(player);
        if (instance.get().isToggled()) {
            addPassiveAttributes(player, instance.get());
        }
        return true;
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Teardown order: parent handling, then modifier removal, then the handler's per-UUID
        // state. For players, possession is ended and clones are removed before the clone tracking
        // for that UUID is cleared. Finally the skill is untoggled.
        super.onForgetSkill(instance, entity);
        removePassiveAttributes(entity);
        ElfariaTheHallowedIcemaidenHandler.clearPlayer(entity.getUUID());
        if (entity instanceof Player player) {
            ElfariaTheHallowedIcemaidenHandler.forceClearPossession(player);
            AlbisVinaHandler.removeAllClones(player);
            AlbisVinaHandler.clearPlayer(player.getUUID());
        }
        instance.setToggled(false);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Presses only act for players; mobs holding the skill get nothing from a press.
        if (!(entity instanceof Player player)) {
            return;
        }
        // While possessing a clone, a mode 0 press always returns the player, with no energy
        // check, using the floored return cooldown.
        if (mode == MODE_ARS_WEISS && player instanceof ServerPlayer serverPlayer && ElfariaTheHallowedIcemaidenHandler.isPossessing(serverPlayer)) {
            ElfariaTheHallowedIcemaidenHandler.returnFromPossessedClone(serverPlayer, false);
            instance.setCoolDown(Math.max(ARS_WEISS_COMMAND_COOLDOWN_FLOOR, cfg().parallelBodyReturnCooldownTicks.get()), mode);
            instance.addMasteryPoint(entity);
            entity.swing(InteractionHand.MAIN_HAND, true);
            return;
        }
        // The other modes act through onHeld and onRelease, not on a press.
        if (mode != MODE_ARS_WEISS) {
            return;
        }
        // Nothing happens, and no cooldown is set, when EnergyHelper reports too little energy for
        // mode 0.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        // Sneak-press with possession enabled tries possession first; if tryStartPossession fails,
        // control falls through to the normal summon or dismiss below.
        if (player instanceof ServerPlayer serverPlayer && player.isShiftKeyDown() && cfg().parallelBodyPossessionEnabled.get()) {
            if (ElfariaTheHallowedIcemaidenHandler.tryStartPossession(serverPlayer, instance)) {
                instance.setCoolDown(Math.max(ARS_WEISS_COMMAND_COOLDOWN_FLOOR, cfg().parallelBodyPossessCooldownTicks.get()), mode);
                instance.addMasteryPoint(entity);
                entity.swing(InteractionHand.MAIN_HAND, true);
                return;
            }
        }
        // The same key toggles between states: existing clones are dismissed, otherwise a new set
        // is summoned. Both branches share the cooldown and mastery point that follow.
        if (!AlbisVinaHandler.getClones(player.getUUID()).isEmpty()) {
            AlbisVinaHandler.removeAllClones(player.getUUID());
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.displayClientMessage(Component.translatable("tensuramoreskills.skill.elfaria_the_hallowed_icemaiden.ars_weiss_dismiss"), true);
            }
        } else {
            summonClones(instance, player);
        }
        // This cooldown covers both dismissal and summoning, mastered or not.
        instance.setCoolDown(instance.isMastered(entity) ? cfg().arsWeissCooldownTicksMastered.get() : cfg().arsWeissCooldownTicks.get(), mode);
        instance.addMasteryPoint(entity);
        entity.swing(InteractionHand.MAIN_HAND, true);
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // All four held modes get their release when a hold is interrupted; mode 0 is press-only
        // and is not included.
        return mode == MODE_MYRDAS_FRIDOLIETE
                || mode == MODE_STELLAS_NATEA
                || mode == MODE_FRUZEL_CARDENEIA
                || mode == MODE_GLACIA_LAST_ALBIS;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Myrdas checks energy only on ticks 0, 20, 40 and so on; returning false ends the hold. A
        // mastery point comes every masteryHoldTick ticks, skipping tick 0.
        if (mode == MODE_MYRDAS_FRIDOLIETE) {
            if (heldTicks % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                return false;
            }
            ElfariaTheHallowedIcemaidenHandler.holdMyrdasBarrier(entity, instance, heldTicks);
            if (heldTicks > 0 && heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0) {
                instance.addMasteryPoint(entity);
            }
            return true;
        }
        if (mode == MODE_STELLAS_NATEA) {
            // Stellas only shows progress while held; the spell fires in onRelease. The shown
            // value is clamped: with a cast of 40 ticks, a hold of 55 shows 40/40.
            int cast = getCastTicks(instance, entity, mode);
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensuramoreskills.skill.elfaria_the_hallowed_icemaiden.cast",
                        Math.min(heldTicks, cast), cast), true);
            }
            return true;
        }
        if (mode == MODE_FRUZEL_CARDENEIA) {
            // Mastered casting takes half the refresh ticks with a floor of 10, unmastered the
            // full value with a floor of 20. Refresh 30 gives 15 or 30; refresh 12 gives 10 or 20.
            // onRelease repeats this formula, so the two must change together.
            int cast = instance.isMastered(entity)
                    ? Math.max(10, cfg().fruzelCardeneiaRefreshTicks.get() / 2)
                    : Math.max(20, cfg().fruzelCardeneiaRefreshTicks.get());
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensuramoreskills.skill.elfaria_the_hallowed_icemaiden.cast",
                        Math.min(heldTicks, cast), cast), true);
            }
            return true;
        }
        if (mode == MODE_GLACIA_LAST_ALBIS) {
            // Fixed cast lengths, repeated in onRelease; keep the two in step.
            int cast = instance.isMastered(entity) ? 25 : 40;
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensuramoreskills.skill.elfaria_the_hallowed_icemaiden.cast",
                        Math.min(heldTicks, cast), cast), true);
            }
            return true;
        }
        // Mode 0 has no held behaviour.
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (mode == MODE_MYRDAS_FRIDOLIETE) {
            // The barrier stops on every release, but the cooldown and mastery point apply only
            // after more than 5 held ticks, so a quick tap costs no cooldown.
            ElfariaTheHallowedIcemaidenHandler.stopMyrdasBarrier(entity);
            if (heldTicks > 5) {
                instance.setCoolDown(instance.isMastered(entity) ? cfg().rivilleCooldownTicksMastered.get() : cfg().rivilleCooldownTicks.get(), mode);
                instance.addMasteryPoint(entity);
                entity.swing(InteractionHand.MAIN_HAND, true);
            }
            return;
        }
        if (mode == MODE_STELLAS_NATEA) {
            int cast = getCastTicks(instance, entity, mode);
            // Releasing before the cast completes does nothing and sets no cooldown. The energy
            // check runs only once the cast length has been reached.
            if (heldTicks < cast || EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                return;
            }
            releaseStellas(instance, entity);
            instance.setCoolDown(instance.isMastered(entity) ? cfg().stellasCooldownTicksMastered.get() : cfg().stellasCooldownTicks.get(), mode);
            instance.addMasteryPoint(entity);
            entity.swing(InteractionHand.MAIN_HAND, true);
            return;
        }
        if (mode == MODE_FRUZEL_CARDENEIA) {
            int cast = instance.isMastered(entity)
                    ? Math.max(10, cfg().fruzelCardeneiaRefreshTicks.get() / 2)
                    : Math.max(20, cfg().fruzelCardeneiaRefreshTicks.get());
            // Uses the same cast formula as onHeld, so the progress bar filling up coincides with
            // the release becoming valid.
            if (heldTicks < cast || EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                return;
            }
            releaseFruzelCardeneia(instance, entity);
            instance.setCoolDown(instance.isMastered(entity)
                    ? cfg().fruzelCardeneiaCooldownTicksMastered.get()
                    : cfg().fruzelCardeneiaCooldownTicks.get(), mode);
            instance.addMasteryPoint(entity);
            entity.swing(InteractionHand.MAIN_HAND, true);
            return;
        }
        if (mode == MODE_GLACIA_LAST_ALBIS) {
            int cast = instance.isMastered(entity) ? 25 : 40;
            // Same gate with the fixed 25 or 40 tick cast: a release at tick 30 fires when
            // mastered but not when unmastered.
            if (heldTicks < cast || EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                return;
            }
            releaseGlaciaLastAlbis(instance, entity);
            instance.setCoolDown(instance.isMastered(entity)
                    ? cfg().glaciaLastAlbisCooldownTicksMastered.get()
                    : cfg().glaciaLastAlbisCooldownTicks.get(), mode);
            instance.addMasteryPoint(entity);
            entity.swing(InteractionHand.MAIN_HAND, true);
        }
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Returns false when tryMyrdasRevive reports a revive, and true otherwise.
        return !ElfariaTheHallowedIcemaidenHandler.tryMyrdasRevive(entity, instance, source);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.isToggled()) {
            return;
        }
        // Math.max(1, …) keeps the modulo from dividing by zero if the config is zero or negative.
        // With a value of 40, attributes and package refresh on ticks 0, 40, 80 and so on of the
        // entity's tickCount.
        if (entity.tickCount % Math.max(1, cfg().passiveRefreshTicks.get()) == 0) {
            addPassiveAttributes(entity, instance);
            ElfariaTheHallowedIcemaidenHandler.grantPackage(entity);
        }
        if (entity.tickCount % Math.max(1, cfg().masteryTickInterval.get()) == 0) {
            instance.addMasteryPoint(entity);
        }
        // The aura is ticked every tick while the skill is toggled, without the interval gating.
        ElfariaTheHallowedIcemaidenHandler.tickIcemaidenAura(entity, instance);
    }

    public static void applyDiamondDust(LivingEntity owner, LivingEntity target, boolean mastered) {
        // Skips missing or dead targets and any target allied to the owner.
        if (target == null || !target.isAlive() || target.isAlliedTo(owner)) {
            return;
        }
        int duration = mastered ? cfg().diamondDustDurationTicksMastered.get() : cfg().diamondDustDurationTicks.get();
        int amp = mastered ? cfg().diamondDustAmplifierMastered.get() : cfg().diamondDustAmplifier.get();
        // Both effects share one duration and are built as ambient with no particles but with an
        // icon. Frost takes the configured amplifier as is, while movement interference clamps it
        // to at least 0.
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FROST), duration, amp, true, false, true));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), duration, Math.max(0, amp), true, false, true));
    }

    @Override
    public DamageSource damageSource(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Every mode deals ice-elemental damage attributed to the caster.
        return TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.ICE_ELEMENTAL, entity);
    }

    private int getCastTicks(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Cast length for Stellas only, picked by mastery; onHeld and onRelease both read it so
        // the display and the trigger agree.
        return instance.isMastered(entity) ? cfg().stellasCastTicksMastered.get() : cfg().stellasCastTicks.get();
    }

    private void summonClones(ManasSkillInstance instance, Player player) {
        // Clones are created only on the server.
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // Existing clones are cleared first, so repeated summons never stack beyond the count
        // below.
        AlbisVinaHandler.removeAllClones(player);
        int count = instance.isMastered(player) ? cfg().arsWeissCloneCountMastered.get() : cfg().arsWeissCloneCount.get();
        // The configured count is capped: a count of 8 with a hard cap of 6 yields 6 clones.
        count = Math.min(count, cfg().arsWeissHardCap.get());
        int duration = -1;
        for (int i = 0; i < count; i++) {
            Vec3 pos = findClonePosition(player, i, count);
            ArsWeissCloneEntity clone = new ArsWeissCloneEntity(ModEntityTypes.ARS_WEISS_CLONE.get(), level);
            // The same duration value, -1, is passed to every clone.
            clone.setOwnerData(player, duration);
            clone.setElfariaWorkerClone();
            clone.moveTo(pos.x(), pos.y(), pos.z(), player.getYRot(), player.getXRot());
            clone.setYHeadRot(player.getYHeadRot());
            // Each clone takes the owner's display name, position, body and head rotation, and is
            // registered with AlbisVinaHandler after being added to the level.
            clone.setCustomName(player.getDisplayName());
            level.addFreshEntity(clone);
            AlbisVinaHandler.addClone(player.getUUID(), clone);

            TensuraParticleHelper.spawnServerParticles(level,
                    (ParticleOptions) TensuraParticleTypes.SNOWFLAKE_EFFECT.get(),
                    clone.getX(), clone.getY() + 1.0D, clone.getZ(),
                    12, 0.2D, 0.35D, 0.2D, 0.04D, true);
        }
        // The bloom effect and glass sound play once per summon, centred on the player rather than
        // on each clone.
        ElfariaIcemaidenVfxPayload.sendArsWeissBloom(level, player.position(), 4.6F, true);
        level.playSound(null, player.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.8F, 1.75F);
    }

    private Vec3 findClonePosition(Player player, int index, int count) {
        Level level = player.level();
        // The first half of the clones go on the inner ring and the rest on the outer ring. With 5
        // clones, count/2 is 2, so indices 0 and 1 sit at 2.4 and indices 2 to 4 at 4.2. With a
        // single clone, Math.max(1, 0) puts it on the inner ring.
        double ring = index < Math.max(1, count / 2) ? 2.4D : 4.2D;
        // Spaces the clones evenly around the circle and offsets the pattern by the player's yaw
        // in radians, so the formation turns with the player.
        double base = ((Math.PI * 2.0D) / Math.max(1, count)) * index + player.getYRot() * 0.017453292D;
        // Try a few rotated and widened spots until one has two free blocks of headroom
        for (int i = 0; i < 10; i++) {
            // Each retry rotates by a tenth of a full turn and widens the radius by 0, 0.8 or 1.6
            // in turn. A clone on the inner ring can therefore be tried at 2.4, 3.2 and 4.0.
            double angle = base + i * 0.62831853D;
            double radius = ring + (i % 3) * 0.8D;
            Vec3 pos = player.position().add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            BlockPos blockPos = BlockPos.containing(pos);
            if (level.getBlockState(blockPos).isAir() && level.getBlockState(blockPos.above()).isAir()) {
                // The clone is placed at the bottom centre of the first block where both the foot
                // and head blocks are air.
                return Vec3.atBottomCenterOf(blockPos);
            }
        }
        // If all ten tries fail, the fallback is horizontal and perpendicular to the look
        // direction.
        Vec3 side = player.getLookAngle().cross(new Vec3(0.0D, 1.0D, 0.0D));
        // Looking straight up or down makes the cross product nearly zero, so +X is used instead.
        if (side.lengthSqr() < 0.001D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        // The fallback spot is 1.8 blocks to the side at the player's own height, with no air
        // check.
        return player.position().add(side.normalize().scale(1.8D));
    }

    private void releaseStellas(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // The aim point comes from getLookTarget, using the mastered or normal range.
        Vec3 target = getLookTarget(entity, instance.isMastered(entity) ? cfg().stellasRangeMastered.get() : cfg().stellasRange.get());
        int base = instance.isMastered(entity) ? cfg().stellasSpearCountMastered.get() : cfg().stellasSpearCount.get();
        // The spear count is capped by stellasMaxSpears before it drives the area and the loop.
        base = Math.min(base, cfg().stellasMaxSpears.get());
        float damage = instance.isMastered(entity) ? cfg().stellasSpearDamageMastered.get().floatValue() : cfg().stellasSpearDamage.get().floatValue();
        // The area grows with the square root of the spear count but never drops below 6. For 100
        // spears, sqrt(100)×0.8 = 8, so the area is 8; for 25 spears, 4 rounds up to 6.
        float area = Math.max(6.0F, (float) Math.sqrt(base) * 0.8F);
        ElfariaIcemaidenVfxPayload.sendStellasCharge(level, target, area, base, true);
        // Spread the impacts over the area in a golden-angle spiral
        for (int i = 0; i < base; i++) {
            double angle = i * 2.399963D;
            // Scaling the radius by sqrt(i/base) keeps the impacts evenly dense. Spear 0 lands at
            // the centre; with 4 spears and area 6, spear 1 lands at radius 3 and spear 3 at about
            // 5.2.
            double radius = Math.sqrt((double) i / Math.max(1, base)) * area;
            Vec3 impact = target.add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            // Damage is dealt at once for each impact point, while the spear visual is queued. Its
            // third argument rises by one every three spears: 8, 8, 8, 9, 9, 9 and so on.
            ElfariaTheHallowedIcemaidenHandler.damageStellasNatea(entity, instance, impact, damage, true);
            ElfariaTheHallowedIcemaidenHandler.queueSpear(entity.getUUID(), impact, 8 + i / 3, 0.0F, true);
        }
        entity.level().playSound(null, entity.blockPosition(), TensuraSoundEvents.CAST_WATER.get(), SoundSource.PLAYERS, 1.0F, 0.85F);
    }

    private void releaseFruzelCardeneia(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        int duration = instance.isMastered(entity) ? cfg().fruzelCardeneiaDurationTicksMastered.get() : cfg().fruzelCardeneiaDurationTicks.get();
        double radius = instance.isMastered(entity) ? cfg().fruzelCardeneiaRadiusMastered.get() : cfg().fruzelCardeneiaRadius.get();
        // Only the horizontal part of the look direction is used, so pitch does not tilt where the
        // cathedral is placed.
        Vec3 forward = new Vec3(entity.getLookAngle().x, 0.0D, entity.getLookAngle().z);
        // When looking straight up or down, the horizontal part is nearly zero, so +Z is used as
        // forward.
        if (forward.lengthSqr() < 0.001D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        }
        forward = forward.normalize();
        // The cathedral centre sits behind the caster by 55% of the radius, at least 6 blocks. A
        // radius of 20 puts it 11 blocks back; a radius of 8 puts it 6 blocks back.
        Vec3 center = entity.position().subtract(forward.scale(Math.max(6.0D, radius * 0.55D)));
        ElfariaTheHallowedIcemaidenHandler.startCathedral(entity, instance, center, duration);
        level.playSound(null, entity.blockPosition(), TensuraSoundEvents.CAST_ICE.get(), SoundSource.PLAYERS, 1.15F, 0.75F);
    }

    private void releaseGlaciaLastAlbis(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 target = getLookTarget(entity, instance.isMastered(entity) ? cfg().glaciaLastAlbisRangeMastered.get() : cfg().glaciaLastAlbisRange.get());
        float damage = instance.isMastered(entity) ? cfg().glaciaLastAlbisDamageMastered.get().floatValue() : cfg().glaciaLastAlbisDamage.get().floatValue();
        double radius = instance.isMastered(entity) ? cfg().glaciaLastAlbisRadiusMastered.get() : cfg().glaciaLastAlbisRadius.get();
        // Damage is applied before the visuals are sent. The mastery flag is passed separately
        // from the radius and damage already chosen by mastery.
        ElfariaTheHallowedIcemaidenHandler.damageGlaciaLastAlbis(entity, instance, target, damage, radius, true, instance.isMastered(entity));
        // The dive effect starts 3 blocks above the caster's eyes and ends at the impact point,
        // scaled by the same radius as the burst.
        ElfariaIcemaidenVfxPayload.sendPhoenixDive(level, entity.getEyePosition().add(0.0D, 3.0D, 0.0D), target, (float) radius, true);
        ElfariaIcemaidenVfxPayload.sendGlaciaBurst(level, target, (float) radius, true);
        level.playSound(null, BlockPos.containing(target), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 0.9F, 1.55F);
        level.playSound(null, BlockPos.containing(target), TensuraSoundEvents.CAST_ICE.get(), SoundSource.PLAYERS, 1.4F, 0.55F);
    }

    private Vec3 getLookTarget(LivingEntity entity, double range) {
        // A targeted entity wins, and the aim goes to its vertical middle. Otherwise a block
        // raycast finds the point.
        Entity target = ObjectSelectionHelper.getTargetingEntity(entity, range, false, true);
        if (target != null) {
            return target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
        }
        Vec3 start = entity.getEyePosition();
        Vec3 end = start.add(entity.getLookAngle().scale(range));
        // The raycast hits colliders and ignores fluids. On a miss, the hit location is the end
        // point, so the result never lies beyond range.
        BlockHitResult result = entity.level().clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, entity));
        return result.getLocation();
    }

    public static double getWaterIceMultiplier(LivingEntity entity, ManasSkillInstance instance) {
        // The Myrdas multiplier stacks multiplicatively on the base: a base of 1.5 with a Myrdas
        // value of 2.0 gives 3.0.
        double base = instance.isMastered(entity) ? cfg().waterIceDamageMultiplierMastered.get() : cfg().waterIceDamageMultiplier.get();
        if (ElfariaTheHallowedIcemaidenHandler.isInMyrdasMode(entity)) {
            base *= instance.isMastered(entity) ? cfg().myrdasWaterIceDamageMultiplierMastered.get() : cfg().myrdasWaterIceDamageMultiplier.get();
        }
        return base;
    }

    public static double getAllMagicMultiplier(LivingEntity entity, ManasSkillInstance instance) {
        // Same structure as the water and ice multiplier: base by mastery, times the Myrdas factor
        // only while Myrdas mode is active.
        double base = instance.isMastered(entity) ? cfg().allMagicDamageMultiplierMastered.get() : cfg().allMagicDamageMultiplier.get();
        if (ElfariaTheHallowedIcemaidenHandler.isInMyrdasMode(entity)) {
            base *= instance.isMastered(entity) ? cfg().myrdasAllMagicDamageMultiplierMastered.get() : cfg().myrdasAllMagicDamageMultiplier.get();
        }
        return base;
    }

    private void addPassiveAttributes(LivingEntity entity, ManasSkillInstance instance) {
        // Removing first lets this run on every refresh without stacking modifiers, and picks up
        // changes in mastery or Myrdas state.
        removePassiveAttributes(entity);
        double chant = instance.isMastered(entity) ? cfg().chantSpeedMastered.get() : cfg().chantSpeed.get();
        if (ElfariaTheHallowedIcemaidenHandler.isInMyrdasMode(entity)) {
            // The Myrdas bonus is added to chant speed, not multiplied: 0.2 plus a bonus of 0.3
            // gives 0.5. Presence sense and its radius ignore mastery and Myrdas.
            chant += instance.isMastered(entity) ? cfg().myrdasChantSpeedBonusMastered.get() : cfg().myrdasChantSpeedBonus.get();
        }
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.CHANT_SPEED, CHANT_ID, chant, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.PRESENCE_SENSE, PRESENCE_ID, cfg().presenceSense.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.PRESENCE_SENSE_RADIUS, PRESENCE_RADIUS_ID, cfg().presenceSenseRadius.get(), AttributeModifier.Operation.ADD_VALUE);
    }

    public static void refreshPassiveAttributes(LivingEntity entity, ManasSkillInstance instance) {
        // Does nothing unless the instance belongs to this skill and is toggled, so it cannot
        // switch the passive on.
        if (instance.getSkill() instanceof ElfariaTheHallowedIcemaidenSkill skill && instance.isToggled()) {
            skill.addPassiveAttributes(entity, instance);
        }
    }

    private static void removePassiveAttributes(LivingEntity entity) {
        // Removal by id only, so it also runs before any modifier has ever been added.
        AttributeHelper.removeAttribute(entity, TensuraAttributes.CHANT_SPEED, CHANT_ID);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.PRESENCE_SENSE, PRESENCE_ID);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.PRESENCE_SENSE_RADIUS, PRESENCE_RADIUS_ID);
    }

    public static void restoreExistenceResources(LivingEntity entity,
                                                 double healthRatio,
                                                 double minHealth,
                                                 double magiculeRatio,
                                                 double auraRatio,
                                                 double spiritualRatio) {
        // Health is set, not raised: the target is healthRatio of max health, at least minHealth,
        // at most max health. With max 40, ratio 0.25 and minimum 20, health becomes 20, even if
        // it was 35 before.
        entity.setHealth(Math.min(entity.getMaxHealth(), Math.max((float) minHealth, entity.getMaxHealth() * (float) healthRatio)));
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // Magicule, aura and spiritual health only ever go up: each becomes the larger of its
        // current value and the ratio times its maximum.
        existence.setMagicule(Math.max(existence.getMagicule(), EnergyHelper.getMaxMagicule(entity) * magiculeRatio));
        existence.setAura(Math.max(existence.getAura(), EnergyHelper.getMaxAura(entity) * auraRatio));
        existence.setSpiritualHealth(Math.max(existence.getSpiritualHealth(), entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * spiritualRatio));
        // Marks the existence storage as changed after all three writes.
        existence.markDirty();
    }
}
