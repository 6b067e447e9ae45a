/*
 * A unique skill that permanently adds law- and resistance-degradation modifiers to its owner and
 * periodically clears severance and cooked HP. It offers two modes that pin the owner to a saved
 * snapshot. Lionheart holds a snapshot while the key is held, charges magicule and max-health
 * penalties after a free window, and sets a cooldown on finish. Little King locks onto an owned
 * creature chosen by key press, and holds its snapshot while that creature lives, stays owned and
 * stays in range. All per-owner state lives in the skill instance's tag and is shared by the tick,
 * key, damage and forget hooks. Any damage hook that finds an active snapshot reverts the owner to
 * it.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.UniqueOwnerSkillHandler;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.CookSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.effect.IEffect;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no per-entity fields. Every hook reads and writes the instance tag keys LittleKingHeart,
 * LittleKingName, LittleKingSnapshot, LionheartSnapshot, LionheartActive, LastPenaltyTick,
 * GreedPenaltyTime and GreedHpPenalty, and onForgetSkill clears all of them.
 */
public class AuthorityOfGreedSkill extends Skill {
    /**
     * Mode indices. onHeld and onRelease act only in MODE_LIONHEART, and onPressed acts only in
     * MODE_LITTLE_KING.
     */
    private static final int MODE_LIONHEART = 0;
    private static final int MODE_LITTLE_KING = 1;

    /**
     * Modifier ids. onForgetSkill removes each modifier by the same id under which it was added.
     */
    private static final ResourceLocation RESISTANCE_PIERCE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "authority_of_greed_resistance_pierce");
    private static final ResourceLocation LAW_PIERCE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "authority_of_greed_law_pierce");
    /**
     * Carries the negated accumulated Lionheart penalty on MAX_HEALTH. It is a modifier, not a
     * base value, so restoreState leaves it in place.
     */
    private static final ResourceLocation HP_PENALTY = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "authority_of_greed_hp_penalty");

    public AuthorityOfGreedSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * Reads the config on every call, so each tunable is fetched at the moment it is used.
     */
    private static MoreSkillsConfigs.AuthorityOfGreedConfig cfg() {
        return MoreSkillsConfigs.GRAND.authorityOfGreed;
    }

    @Override
    @NotNull
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/unique/authority_of_greed.png");
    }

    /**
     * The toggle is the "prevention" switch, which onHeld reads through SkillUtils.isSkillToggled
     * to cut Lionheart off at the end of the free window.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    /**
     * Ignores reverse. 0 goes to 1, and any other value goes back to 0.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return mode == 0 ? 1 : 0;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_LIONHEART -> "authority_of_greed.lionheart";
            case MODE_LITTLE_KING -> "authority_of_greed.little_king";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Applies the resistance value that matches the current mastery, so a skill learned
        // already mastered gets the mastered figure at once.
        applyDamageGreed(entity, instance.isMastered(entity));
    }

    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        // Switches the resistance modifier to the mastered value as soon as mastery is reached.
        applyDamageGreed(entity, true);
    }

    /**
     * Only feedback. The toggle takes effect when onHeld checks it.
     */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player)
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.authority_of_greed.prevention.on").withStyle(ChatFormatting.GREEN), true);

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player)
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.authority_of_greed.prevention.off").withStyle(ChatFormatting.RED), true);

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.BUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Ticks only when there is work to do: a locked heart, a Lionheart snapshot, a running penalty
     * timer, or a repair tick. With an interval of 20, an idle owner ticks at tickCount 0, 20, 40
     * and so on.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        var tag = instance.getOrCreateTag();
        return tag.contains("LittleKingHeart")
                || tag.contains("LionheartSnapshot")
                || tag.getInt("GreedPenaltyTime") > 0
                || entity.tickCount % cfg().passiveRepairIntervalTicks.get() == 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Runs on the server only, because every step below edits attributes, storages or tags.
        if (entity.level().isClientSide()) return;

        // Re-applied on each tick that runs, so the resistance value follows mastery without
        // waiting for onSkillMastered.
        applyDamageGreed(entity, instance.isMastered(entity));

        // Passive repair on the same interval that canTick uses, so these ticks always get through
        // canTick.
        if (entity.tickCount % cfg().passiveRepairIntervalTicks.get() == 0) {
            clearSeverance(entity);
            CookSkill.removeCookedHP(entity);
        }

        var tag = instance.getOrCreateTag();

        // Counts the penalty down before the Little King restore. A penalty that expires this tick
        // is gone before the snapshot is reapplied.
        tickPenalty(entity, tag);
        tickLittleKing(instance, entity, tag);

        // Runs after tickLittleKing, so when both snapshots are present the Lionheart one is
        // applied last in the tick.
        if (tag.getBoolean("LionheartActive") && tag.contains("LionheartSnapshot"))
            restoreState(entity, tag.getCompound("LionheartSnapshot"));
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Server only, and only in Little King mode.
        if (entity.level().isClientSide() || mode != MODE_LITTLE_KING) return;

        // The mastered range applies both to picking the heart here and to the keep-alive check in
        // tickLittleKing.
        int range = instance.isMastered(entity) ? cfg().heartRangeMastered.get() : cfg().heartRange.get();
        LivingEntity heart = ObjectSelectionHelper.getTargetingEntity(entity, range, false);
        // Rejects three cases: no target, the owner itself, or a target the owner does not own
        // (see isOwnedBy).
        if (heart == null || heart == entity || !isOwnedBy(entity, heart)) {
            fail(entity);
            return;
        }

        var tag = instance.getOrCreateTag();
        tag.putUUID("LittleKingHeart", heart.getUUID());
        tag.putString("LittleKingName", heart.getDisplayName().getString());

        // The state at the moment of locking is the state the owner is held at until the heart is
        // lost.
        tag.put("LittleKingSnapshot", saveState(entity));
        // Dropping the Lionheart keys directly skips finishLionheart, so switching to Little King
        // sets no Lionheart cooldown. A later onRelease then takes finishLionheart's early branch.
        tag.remove("LionheartSnapshot");
        tag.remove("LionheartActive");
        tag.remove("LastPenaltyTick");

        // The snapshot was just taken, so this mainly runs restoreState's side effects: clearing
        // severance and cooked HP and resetting invulnerableTime.
        restoreState(entity, tag.getCompound("LittleKingSnapshot"));
        instance.addMasteryPoint(entity);

        entity.swing(InteractionHand.MAIN_HAND, true);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 0.8F);

        if (entity instanceof Player player) {
            player.displayClientMessage(Component.literal("Little King: LOCKED → ").append(heart.getDisplayName()).withStyle(ChatFormatting.GOLD), true);
            player.sendSystemMessage(Component.literal("Little King pseudo heart placed on ").append(heart.getDisplayName()).withStyle(ChatFormatting.GOLD));
        }

        // First indicator. tickLittleKing refreshes it every 20 ticks.
        showLittleKingIndicator(entity, heart, range);
    }

    /**
     * Returns true to keep the hold going and false to stop it. With holdArmTicks 10, held ticks 0
     * to 9 only arm, and held tick 10 is active tick 0, when Lionheart starts.
     */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide() || mode != MODE_LIONHEART) return false;

        if (heldTicks < cfg().holdArmTicks.get()) return true;
        // A cooldown set by finishLionheart uses mode index 0, which is MODE_LIONHEART, so this
        // check matches it.
        if (instance.onCoolDown(mode)) return false;

        var tag = instance.getOrCreateTag();
        int activeTicks = heldTicks - cfg().holdArmTicks.get();

        // The first active tick saves the snapshot and resets the penalty guard. Later ticks keep
        // that snapshot until a penalty re-saves it.
        if (!tag.getBoolean("LionheartActive")) {
            tag.putBoolean("LionheartActive", true);
            tag.put("LionheartSnapshot", saveState(entity));
            tag.putInt("LastPenaltyTick", 0);

            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 0.7F);
        }

        // Pins the owner to the snapshot on every held tick, on top of the damage hooks and
        // onTick.
        restoreState(entity, tag.getCompound("LionheartSnapshot"));

        // With prevention toggled on, Lionheart ends once the penalty-free window is used up
        if (SkillUtils.isSkillToggled(entity, this) && activeTicks >= cfg().preventionFreeTicks.get()) {
            // Uses >=, so with freePreventionTicks 100 it stops at active tick 100, before the
            // strictly-greater penalty check below can fire. If a release follows, finishLionheart
            // takes its early branch and the cooldown is not set twice.
            finishLionheart(instance, entity, activeTicks, true);
            return false;
        }

        // Penalties fall strictly after the free window, on interval multiples. With free 100 and
        // interval 20 they land at 120, 140 and so on. LastPenaltyTick keeps a repeated call for
        // the same active tick from charging twice.
        if (activeTicks > cfg().preventionFreeTicks.get()
                && activeTicks % cfg().penaltyIntervalTicks.get() == 0
                && tag.getInt("LastPenaltyTick") != activeTicks) {
            tag.putInt("LastPenaltyTick", activeTicks);
            punishLionheart(instance, entity);
            // Re-snapshots after punishing. Otherwise the next restore would give back the lost
            // magicule and the pre-clamp health.
            tag.put("LionheartSnapshot", saveState(entity));
        }

        // Skips active tick 0, so the first point comes after masteryHoldTick ticks of real
        // activity.
        if (activeTicks > 0 && activeTicks % cfg().masteryHoldTick.get() == 0)
            instance.addMasteryPoint(entity);

        // Updates the action bar once per second and turns red past 5 seconds.
        if (activeTicks % 20 == 0 && entity instanceof Player player) {
            int seconds = activeTicks / 20;
            player.displayClientMessage(Component.literal("Lionheart: " + seconds + "s").withStyle(seconds > 5 ? ChatFormatting.RED : ChatFormatting.GOLD), true);
        }

        return true;
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide() || mode != MODE_LIONHEART) return;

        // A release before arming gives 0, and finishLionheart then only clears keys because
        // LionheartActive was never set.
        int activeTicks = Math.max(0, heldTicks - cfg().holdArmTicks.get());
        finishLionheart(instance, entity, activeTicks, false);
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Re-applies the degradation modifiers whenever the owner deals damage, so they are in
        // place for the hit.
        applyDamageGreed(entity, instance.isMastered(entity));
        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // While any snapshot is locked, the hit is cancelled outright. The amount goes to 0, the
        // state is restored, and the method returns false.
        var snapshot = getActiveSnapshot(instance);
        if (!snapshot.isEmpty()) {
            restoreState(entity, snapshot);
            amount.set(0F);
            // Clears the hurt-immunity window so later hits are not absorbed by vanilla
            // invulnerability and still pass through these hooks.
            entity.invulnerableTime = 0;
            return false;
        }

        CookSkill.removeCookedHP(entity);

        boolean severanceWithEnchant = TensuraDamageHelper.isSeveranceDamage(source, entity, true);
        boolean severanceWithoutEnchant = TensuraDamageHelper.isSeveranceDamage(source, entity, false);
        boolean physical = TensuraDamageHelper.isPhysicalAttack(source);

        // Enchant-counted severance only has its accumulated severance wiped, and the damage still
        // goes through.
        if (severanceWithEnchant) clearSeverance(entity);

        // Severance that counts without enchant and is not physical is fully negated.
        if (severanceWithoutEnchant && !physical) {
            clearSeverance(entity);
            amount.set(0F);
            return false;
        }

        // Matches by damage message id, so any source whose id contains the substring counts.
        if (source.getMsgId().contains("cook") || source.getMsgId().contains("cooked"))
            CookSkill.removeCookedHP(entity);

        return true;
    }

    /**
     * Restores before damage is applied but leaves the amount unchanged. onTakenDamage and
     * onPostBeingDamaged handle cancelling and undoing.
     */
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        var snapshot = getActiveSnapshot(instance);
        if (!snapshot.isEmpty()) {
            restoreState(entity, snapshot);
            entity.invulnerableTime = 0;
        }
        return true;
    }

    /**
     * Restores after the damage has landed, so any health, energy or effect loss that got through
     * is reverted to the snapshot.
     */
    public void onPostBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        var snapshot = getActiveSnapshot(instance);
        if (!snapshot.isEmpty()) {
            restoreState(entity, snapshot);
            entity.invulnerableTime = 0;
        }

        // Only the enchant-counted check is repeated here. The non-physical negation stays in
        // onTakenDamage.
        boolean severanceWithEnchant = TensuraDamageHelper.isSeveranceDamage(source, entity, true);
        if (severanceWithEnchant) clearSeverance(entity);

        if (source.getMsgId().contains("cook") || source.getMsgId().contains("cooked"))
            CookSkill.removeCookedHP(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Releases the unique-skill ownership record before stripping the modifiers and every tag
        // key this class uses.
        super.onForgetSkill(instance, entity);
        UniqueOwnerSkillHandler.releaseSkill(instance, entity);

        AttributeHelper.removeAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, RESISTANCE_PIERCE);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.LAW_DEGRADATION, LAW_PIERCE);
        AttributeHelper.removeAttribute(entity, Attributes.MAX_HEALTH, HP_PENALTY);

        var tag = instance.getOrCreateTag();
        tag.remove("LittleKingHeart");
        tag.remove("LittleKingName");
        tag.remove("LittleKingSnapshot");
        tag.remove("LionheartSnapshot");
        tag.remove("LionheartActive");
        tag.remove("LastPenaltyTick");
        tag.remove("GreedPenaltyTime");
        tag.remove("GreedHpPenalty");
    }

    /**
     * Worked cooldown: with base 200, free 100 ticks (5 s) and 170 active ticks, seconds is 8 and
     * extra is 3, giving 203. Integer division truncates, so free 110 still counts as 5 s.
     */
    private void finishLionheart(ManasSkillInstance instance, LivingEntity entity, int activeTicks, boolean preventionStop) {
        var tag = instance.getOrCreateTag();

        // Without an active Lionheart there is nothing to finish. Leftover keys are cleared, and
        // no cooldown, sound or message follows.
        if (!tag.getBoolean("LionheartActive")) {
            tag.remove("LionheartSnapshot");
            tag.remove("LionheartActive");
            tag.remove("LastPenaltyTick");
            return;
        }

        // A last restore before the snapshot is discarded, so the owner leaves Lionheart exactly
        // at the pinned state.
        if (tag.contains("LionheartSnapshot"))
            restoreState(entity, tag.getCompound("LionheartSnapshot"));

        tag.remove("LionheartSnapshot");
        tag.remove("LionheartActive");
        tag.remove("LastPenaltyTick");

        // Cooldown grows by one tick per second held beyond the free window
        int seconds = Math.max(0, activeTicks / 20);
        int freeSeconds = Math.max(0, cfg().preventionFreeTicks.get() / 20);
        int cooldown = cfg().baseCooldownTicks.get() + Math.max(0, seconds - freeSeconds);

        instance.setCoolDown(cooldown, 0);

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.BUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 0.7F);

        // Reports the configured free window in whole seconds, not the ticks actually held.
        if (preventionStop && entity instanceof Player player)
            player.displayClientMessage(Component.literal("Prevention stopped Lionheart at " + freeSeconds + "s").withStyle(ChatFormatting.GREEN), true);
    }

    private void tickLittleKing(ManasSkillInstance instance, LivingEntity entity, CompoundTag tag) {
        // Needs both the heart id and the snapshot. A partial state is ignored rather than
        // repaired.
        if (!tag.contains("LittleKingHeart") || !tag.contains("LittleKingSnapshot")) return;

        LivingEntity heart = findLiving(entity, tag.getUUID("LittleKingHeart"));
        // Range is re-read every tick, so gaining mastery widens the leash immediately.
        int range = instance.isMastered(entity) ? cfg().heartRangeMastered.get() : cfg().heartRange.get();

        // Loses the lock if the heart cannot be found by findLiving, died, changed owner or moved
        // beyond range. Distance is measured from the owner.
        if (heart == null || !heart.isAlive() || !isOwnedBy(entity, heart) || entity.distanceTo(heart) > range) {
            removeLittleKing(entity, tag);
            return;
        }

        // Pins the owner to the lock-time snapshot on every tick while the heart holds.
        restoreState(entity, tag.getCompound("LittleKingSnapshot"));

        if (entity.tickCount % 20 == 0)
            showLittleKingIndicator(entity, heart, range);

        // Keyed on the owner's tickCount, so points come every masteryHoldTick ticks of the lock
        // regardless of when it began.
        if (entity.tickCount % cfg().masteryHoldTick.get() == 0)
            instance.addMasteryPoint(entity);
    }

    /**
     * Sets no cooldown. The owner can lock a new heart at once.
     */
    private void removeLittleKing(LivingEntity entity, CompoundTag tag) {
        tag.remove("LittleKingHeart");
        tag.remove("LittleKingName");
        tag.remove("LittleKingSnapshot");

        if (entity instanceof Player player) {
            player.displayClientMessage(Component.literal("Little King: HEART LOST").withStyle(ChatFormatting.RED), true);
            player.sendSystemMessage(Component.translatable("tensuramoreskills.skill.authority_of_greed.little_king.lost").withStyle(ChatFormatting.RED));
        }

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.BUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 0.7F);
    }

    private void showLittleKingIndicator(LivingEntity entity, LivingEntity heart, int range) {
        if (entity instanceof Player player) {
            // Truncated to whole blocks for the display only. The range check in tickLittleKing
            // uses the exact float.
            int distance = (int) entity.distanceTo(heart);
            player.displayClientMessage(Component.literal("Little King: LOCKED → ").append(heart.getDisplayName()).append(Component.literal(" [" + distance + "/" + range + "]")).withStyle(ChatFormatting.GOLD), true);
        }

        // Particles are sent from the server level so nearby clients see the link between owner
        // and heart.
        if (heart.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.HEART, heart.getX(), heart.getY() + heart.getBbHeight() + 0.25, heart.getZ(), 2, 0.2, 0.2, 0.2, 0D);
            serverLevel.sendParticles(ParticleTypes.ENCHANT, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(), 3, 0.3, 0.3, 0.3, 0D);
        }
    }

    /**
     * Each penalty resets the timer to the full duration (see punishLionheart). Penalties
     * therefore stack until a whole duration passes without a new one.
     */
    private void tickPenalty(LivingEntity entity, CompoundTag tag) {
        if (tag.getInt("GreedPenaltyTime") <= 0) return;

        int time = tag.getInt("GreedPenaltyTime") - 1;
        tag.putInt("GreedPenaltyTime", time);

        // Clears early when the owner is dead, even with time left.
        if (time > 0 && entity.isAlive()) return;

        tag.remove("GreedPenaltyTime");
        tag.remove("GreedHpPenalty");
        AttributeHelper.removeAttribute(entity, Attributes.MAX_HEALTH, HP_PENALTY);
    }

    /**
     * Law degradation is a flat value. Resistance degradation uses the mastered or the normal
     * config value. Called from learn, mastery, tick and outgoing damage.
     */
    private void applyDamageGreed(LivingEntity entity, boolean mastered) {
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.LAW_DEGRADATION, LAW_PIERCE, cfg().lawDegradation.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(
                entity,
                TensuraAttributes.RESISTANCE_DEGRADATION,
                RESISTANCE_PIERCE,
                mastered ? cfg().resistanceDegradationMastered.get() : cfg().resistanceDegradation.get(),
                AttributeModifier.Operation.ADD_VALUE
        );
    }

    /**
     * Stores only attribute base values, not modifiers, so HP_PENALTY and other modifiers survive
     * restores. A missing attribute leaves its key out, and restoreAttributeBase then skips it.
     */
    private CompoundTag saveState(LivingEntity entity) {
        var tag = new CompoundTag();
        IExistence existence = TensuraStorages.getExistenceFrom(entity);

        tag.putFloat("Health", entity.getHealth());
        tag.putFloat("Absorption", entity.getAbsorptionAmount());
        tag.putDouble("SHP", existence.getSpiritualHealth());
        tag.putDouble("MP", existence.getMagicule());
        tag.putDouble("AP", existence.getAura());
        tag.putDouble("EP", EnergyHelper.getMaxEP(entity));
        tag.putInt("Fire", entity.getRemainingFireTicks());

        putAttributeBase(entity, tag, Attributes.MAX_HEALTH, "MaxHPBase");
        putAttributeBase(entity, tag, TensuraAttributes.MAX_SPIRITUAL_HEALTH, "MaxSHPBase");
        putAttributeBase(entity, tag, TensuraAttributes.MAX_MAGICULE, "MaxMPBase");
        putAttributeBase(entity, tag, TensuraAttributes.MAX_AURA, "MaxAPBase");
        putAttributeBase(entity, tag, TensuraAttributes.LIMITED_SPIRITUAL_MAX_MAGICULE, "LimitedMaxMPBase");
        putAttributeBase(entity, tag, TensuraAttributes.LIMITED_SPIRITUAL_MAX_AURA, "LimitedMaxAPBase");

        ListTag effects = new ListTag();
        for (MobEffectInstance effect : entity.getActiveEffects())
            effects.add(effect.save());
        tag.put("Effects", effects);

        return tag;
    }

    // Resets the entity to a saved snapshot: attribute bases, health, energies, fire and effects
    public static void restoreState(LivingEntity entity, CompoundTag tag) {
        // Does nothing on an empty snapshot or a dead entity, so a restore never revives anyone.
        if (tag.isEmpty() || !entity.isAlive()) return;

        // Bases go back first, so the clamps below use the restored maxima.
        restoreAttributeBase(entity, tag, Attributes.MAX_HEALTH, "MaxHPBase");
        restoreAttributeBase(entity, tag, TensuraAttributes.MAX_SPIRITUAL_HEALTH, "MaxSHPBase");
        restoreAttributeBase(entity, tag, TensuraAttributes.MAX_MAGICULE, "MaxMPBase");
        restoreAttributeBase(entity, tag, TensuraAttributes.MAX_AURA, "MaxAPBase");
        restoreAttributeBase(entity, tag, TensuraAttributes.LIMITED_SPIRITUAL_MAX_MAGICULE, "LimitedMaxMPBase");
        restoreAttributeBase(entity, tag, TensuraAttributes.LIMITED_SPIRITUAL_MAX_AURA, "LimitedMaxAPBase");

        IExistence existence = TensuraStorages.getExistenceFrom(entity);

        // Clamped to the current max, which still includes modifiers such as HP_PENALTY. A
        // snapshot taken before a penalty cannot exceed the reduced cap.
        entity.setHealth(Math.min(tag.getFloat("Health"), entity.getMaxHealth()));
        entity.setAbsorptionAmount(tag.getFloat("Absorption"));
        entity.setRemainingFireTicks(tag.getInt("Fire"));

        existence.setSpiritualHealth(Math.min(tag.getDouble("SHP"), entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)));
        existence.setMagicule(Math.min(tag.getDouble("MP"), EnergyHelper.getMaxMagicule(entity)));
        existence.setAura(Math.min(tag.getDouble("AP"), EnergyHelper.getMaxAura(entity)));
        existence.markDirty();

        // Copies the collection first, because removeEffect changes the live effect map during the
        // loop.
        var effects = new ArrayList<>(entity.getActiveEffects());
        for (MobEffectInstance effect : effects)
            entity.removeEffect(effect.getEffect());

        ListTag savedEffects = tag.getList("Effects", Tag.TAG_COMPOUND);
        for (Tag value : savedEffects) {
            // Entries that fail to load give null and are skipped, not added.
            MobEffectInstance effect = MobEffectInstance.load((CompoundTag) value);
            if (effect != null)
                entity.addEffect(effect);
        }

        // Every restore also wipes severance and cooked HP and resets invulnerableTime, whichever
        // hook called it.
        clearSeverance(entity);
        CookSkill.removeCookedHP(entity);
        entity.invulnerableTime = 0;
    }

    private static void putAttributeBase(LivingEntity entity, CompoundTag tag, Holder<Attribute> attribute, String key) {
        AttributeInstance instance = entity.getAttribute(attribute);
        // An entity without this attribute records nothing under the key.
        if (instance != null) tag.putDouble(key, instance.getBaseValue());
    }

    private static void restoreAttributeBase(LivingEntity entity, CompoundTag tag, Holder<Attribute> attribute, String key) {
        if (!tag.contains(key)) return;

        AttributeInstance instance = entity.getAttribute(attribute);
        // Skips setting the base when it already matches, which leaves an unchanged attribute
        // untouched on the many per-tick restores.
        if (instance == null || instance.getBaseValue() == tag.getDouble(key)) return;

        instance.setBaseValue(tag.getDouble(key));
    }

    // Little King snapshot takes priority over an active Lionheart snapshot; empty tag when neither is active
    private static CompoundTag getActiveSnapshot(ManasSkillInstance instance) {
        var tag = instance.getOrCreateTag();
        if (tag.contains("LittleKingHeart") && tag.contains("LittleKingSnapshot"))
            return tag.getCompound("LittleKingSnapshot");

        if (tag.getBoolean("LionheartActive") && tag.contains("LionheartSnapshot"))
            return tag.getCompound("LionheartSnapshot");

        // A fresh, unstored tag. Callers only test isEmpty or skip on it.
        return new CompoundTag();
    }

    /**
     * Lets code outside this class ask whether the owner is currently pinned to a snapshot.
     */
    public static boolean hasLockedState(ManasSkillInstance instance) {
        return !getActiveSnapshot(instance).isEmpty();
    }

    /**
     * Returns false without side effects when nothing is locked. Otherwise it restores, with the
     * same priority as getActiveSnapshot.
     */
    public static boolean restoreLockedState(ManasSkillInstance instance, LivingEntity entity) {
        var snapshot = getActiveSnapshot(instance);
        if (snapshot.isEmpty()) return false;

        restoreState(entity, snapshot);
        return true;
    }

    private void punishLionheart(ManasSkillInstance instance, LivingEntity entity) {
        var tag = instance.getOrCreateTag();
        IExistence existence = TensuraStorages.getExistenceFrom(entity);

        // The percentage config is a multiplier of max magicule. With max 1000 and 0.05, 50 is
        // lost, floored at 0.
        double mpLoss = EnergyHelper.getMaxMagicule(entity) * cfg().lionheartMagiculeLossPercent.get();
        existence.setMagicule(Math.max(0, existence.getMagicule() - mpLoss));
        existence.markDirty();

        // Includes the existing HP_PENALTY modifier, so each new penalty is figured from the
        // already-reduced maximum.
        double maxHealth = entity.getAttributeValue(Attributes.MAX_HEALTH);
        // Worked example: max 40, percent 0.1 and minimum 2 give 4, for a total of 4. Next time,
        // max 36 gives 3.6, for a total of 7.6.
        double addPenalty = Math.max(
                cfg().lionheartMinHpPenalty.get(),
                maxHealth * cfg().lionheartMaxHealthPenaltyPercent.get()
        );

        double penalty = tag.getDouble("GreedHpPenalty") + addPenalty;
        tag.putDouble("GreedHpPenalty", penalty);
        tag.putInt("GreedPenaltyTime", cfg().penaltyDurationTicks.get());

        // The modifier carries the whole accumulated total, not just this increment, under the one
        // HP_PENALTY id.
        AttributeHelper.addPermanentAttribute(entity, Attributes.MAX_HEALTH, HP_PENALTY, -penalty, AttributeModifier.Operation.ADD_VALUE);

        // Lowering max health does not lower current health here, so it is clamped by hand.
        if (entity.getHealth() > entity.getMaxHealth())
            entity.setHealth(entity.getMaxHealth());

        if (entity instanceof Player player)
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.authority_of_greed.lionheart.penalty").withStyle(ChatFormatting.DARK_RED), true);
    }

    private static void clearSeverance(LivingEntity entity) {
        IEffect effect = TensuraStorages.getEffectFrom(entity);
        // Returns early at zero, so the storage is not marked dirty for nothing on every repair
        // tick.
        if (effect.getSeveranceAmount() <= 0) return;

        effect.setSeveranceAmount(0);
        effect.markDirty();
    }

    private boolean isOwnedBy(LivingEntity owner, LivingEntity target) {
        LivingEntity subordinateOwner = SubordinateHelper.getSubordinateOwner(target);
        // Checked in order: subordinate owner, then tame owner, then permanent owner. A tamable
        // that is not owned returns false without reaching the permanent-owner check.
        if (subordinateOwner != null && Objects.equals(subordinateOwner.getUUID(), owner.getUUID()))
            return true;

        if (target instanceof TamableAnimal tamable) return tamable.isOwnedBy(owner);

        IExistence existence = TensuraStorages.getExistenceFrom(target);
        return Objects.equals(existence.getPermanentOwner(), owner.getUUID());
    }

    private LivingEntity findLiving(LivingEntity owner, UUID uuid) {
        if (uuid == null || owner.level().isClientSide()) return null;

        // Always searches with the mastered range plus 16 blocks. The heart can be found a little
        // beyond either range, and tickLittleKing then drops it by distance.
        double searchRange = cfg().heartRangeMastered.get() + 16D;

        // Only living, alive entities are scanned, so a dead heart yields null and the lock is
        // removed.
        for (LivingEntity living : owner.level().getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(searchRange), LivingEntity::isAlive)) {
            if (Objects.equals(living.getUUID(), uuid)) return living;
        }

        return null;
    }

    /**
     * Shared failure feedback for a rejected Little King press: the activation-failed message for
     * players and the cast-fail sound for everyone nearby.
     */
    private void fail(LivingEntity entity) {
        if (entity instanceof Player player)
            player.displayClientMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED), true);

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }
}
