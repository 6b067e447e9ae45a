/*
 * An ultimate skill with two modes that lock the user's magicule and aura to a saved snapshot,
 * plus passive law and resistance degradation. Little King, fired by a key press, binds an owned
 * creature within range as a heart; while the heart lives, stays owned and stays in range, ticks
 * restore the snapshot, keep attack and reach bonuses, and refresh a chunk hold on it. Lionheart,
 * fired by holding, arms after a delay, snapshots resources and, past a free window, costs max
 * health each second and lengthens its cooldown. All state lives in the skill instance's NBT tag,
 * which the tick, press, hold, release, damage and cleanup hooks all read and clear. While either
 * lock is active, hits from others are cancelled and the snapshot is restored again.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.TrueAuthorityOfGreedHeartChunks;
import com.github.prinevo.moreskills.handler.UniqueOwnerSkillHandler;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.github.prinevo.moreskills.util.SkillObtainmentHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.TickingSkill;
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

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class TrueAuthorityOfGreedSkill extends Skill {
    /**
     * Mode indices returned by getModes/nextMode/getModeId; onPressed acts only on Little King,
     * onHeld and onRelease only on Lionheart.
     */
    private static final int MODE_LIONHEART = 0;
    private static final int MODE_LITTLE_KING = 1;

    /**
     * Fixed modifier ids, so the modifiers added by applyDamageGreed, applyLittleKingState and
     * punishLionheart can be removed by the same id in removeLittleKingState, tickPenalty,
     * cleanupOnDeath and onForgetSkill.
     */
    private static final ResourceLocation RESISTANCE_PIERCE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "true_authority_of_greed_resistance_pierce");
    private static final ResourceLocation LAW_PIERCE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "true_authority_of_greed_law_pierce");
    private static final ResourceLocation HP_PENALTY = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "true_authority_of_greed_hp_penalty");
    private static final ResourceLocation ACTIVE_ATTACK_DAMAGE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "true_authority_of_greed_active_attack_damage");
    private static final ResourceLocation ACTIVE_ENTITY_RANGE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "true_authority_of_greed_active_entity_range");
    private static final ResourceLocation ACTIVE_BLOCK_RANGE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "true_authority_of_greed_active_block_range");

    public TrueAuthorityOfGreedSkill() {
        super(SkillType.ULTIMATE);
    }

    /**
     * Every tunable number of this skill comes from this config group; the getters call get() on
     * each use rather than caching a value.
     */
    private static MoreSkillsConfigs.TrueAuthorityOfGreedConfig cfg() {
        return MoreSkillsConfigs.GRAND.trueAuthorityOfGreed;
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
        // Acquisition is delegated to the shared helper with this skill's magicule cost, the id of
        // the prerequisite skill and whether that prerequisite must already be mastered.
        return SkillObtainmentHelper.canAcquire(
                entity,
                cfg().acquirementMagiculeCost.get(),
                cfg().requiredSkillId.get(),
                cfg().requiredSkillMustBeMastered.get()
        );
    }

    @Override
    public int getMaxMastery() {
        return cfg().maxMastery.get();
    }

    @Override
    @NotNull
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath(
                "tensuramoreskills",
                "textures/skill/ultimate/authority_of_greed2.png"
        );
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // The toggle is the prevention switch that onHeld reads to end Lionheart automatically; it
        // is offered once mastery is zero or more.
        return instance.getMastery() >= 0.0;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean backward) {
        // With only two modes both directions give the same answer, so the backward flag is
        // ignored and the mode simply flips.
        return currentMode == MODE_LIONHEART ? MODE_LITTLE_KING : MODE_LIONHEART;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int modeId) {
        String id;
        switch (modeId) {
            case MODE_LIONHEART:
                id = "true_authority_of_greed.lionheart";
                break;
            case MODE_LITTLE_KING:
                id = "true_authority_of_greed.little_king";
                break;
            default:
                // Ids other than the two known modes fall back to the parent's naming.
                id = super.getModeId(instance, modeId);
        }
        return id;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Exclusive ownership is claimed first, then the older Authority of Greed is forgotten,
        // then degradation is applied using the value that matches the current mastery state.
        UniqueOwnerSkillHandler.learnExclusiveSkill(instance, entity);
        revokeOldAuthority(entity);
        applyDamageGreed(entity, instance.isMastered(entity));
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        // Reapplies degradation with the mastered flag forced true so the mastered resistance
        // value takes effect at once instead of waiting for the next tick or hit.
        applyDamageGreed(entity, true);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.true_authority_of_greed.prevention.on").withStyle(ChatFormatting.GREEN), true);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.true_authority_of_greed.prevention.off").withStyle(ChatFormatting.RED), true);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.BUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticks every tick while a heart is bound, Lionheart is active or a health penalty is
        // counting down; otherwise only on the repair interval, e.g. with an interval of 20 the
        // idle skill runs once a second.
        CompoundTag tag = instance.getOrCreateTag();
        return tag.contains("LittleKingHeart")
                || tag.getBoolean("LionheartActive")
                || tag.getInt("GreedPenaltyTime") > 0
                || entity.tickCount % cfg().passiveRepairIntervalTicks.get() == 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // All state changes happen on the server; the client copy of the tag is left alone.
        if (entity.level().isClientSide()) {
            return;
        }

        applyDamageGreed(entity, instance.isMastered(entity));
        // The passive repair of severance and cooked HP runs only on interval ticks even when the
        // skill ticks every tick.
        if (entity.tickCount % cfg().passiveRepairIntervalTicks.get() == 0) {
            clearSeverance(entity);
            CookSkill.removeCookedHP(entity);
        }

        // Order matters: the penalty countdown runs first, then Little King may drop its binding
        // and Lionheart may finish, and only then are the bonuses applied or removed, so a state
        // lost this tick also loses its bonuses this tick.
        CompoundTag tag = instance.getOrCreateTag();
        this.tickPenalty(entity, tag);
        this.tickLittleKing(instance, entity, tag);
        this.tickLionheart(instance, entity, tag);
        if (isLittleKingActive(instance) || isLionheartActive(instance)) {
            applyLittleKingState(entity, instance.isMastered(entity));
        } else {
            removeLittleKingState(entity);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int modeId) {
        // Only the Little King mode reacts to a press, and only on the server.
        if (entity.level().isClientSide() || modeId != MODE_LITTLE_KING) {
            return;
        }

        // The target is whatever entity the user is looking at within the mastery-dependent range;
        // it must not be the user and must pass isOwnedBy, otherwise the cast fails with feedback.
        int range = instance.isMastered(entity) ? cfg().heartRangeMastered.get() : cfg().heartRange.get();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, range, false);
        if (target == null || target == entity || !this.isOwnedBy(entity, target)) {
            fail(entity);
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // Any previously bound heart's chunk hold is released before the tag is overwritten with
        // the new heart's UUID, dimension and name.
        this.releaseHeartChunk(entity, tag);
        tag.putUUID("LittleKingHeart", target.getUUID());
        tag.putString("LittleKingDimension", target.level().dimension().location().toString());
        tag.putString("LittleKingName", target.getDisplayName().getString());
        // Resources are snapshotted at the moment of binding; every later restore resets magicule
        // and aura to these values, clamped to the current maximums.
        tag.put("LittleKingSnapshot", saveResourceState(entity));
        // Zero as the last refresh tick lets tickLittleKing refresh the chunk hold as soon as
        // tickCount reaches the refresh interval.
        tag.putInt("LittleKingLastChunkTick", 0);
        // Binding Little King replaces a running Lionheart: its snapshot, active flag and
        // over-time count are dropped here.
        tag.remove("LionheartSnapshot");
        tag.remove("LionheartActive");
        tag.remove("LionheartOverTimeSeconds");
        TrueAuthorityOfGreedHeartChunks.holdHeart(entity, target, tag);
        restoreResourceState(entity, tag.getCompound("LittleKingSnapshot"));
        applyLittleKingState(entity, instance.isMastered(entity));
        // Each successful bind earns one mastery point; holding the binding earns more in
        // tickLittleKing.
        instance.addMasteryPoint(entity);

        entity.swing(InteractionHand.MAIN_HAND, true);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.true_authority_of_greed.little_king.bound").withStyle(ChatFormatting.GOLD), true);
        }
        showLittleKingIndicator(entity, target, range);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int mode) {
        // Returning true keeps the hold alive and false ends it; other modes and the client end it
        // at once.
        if (entity.level().isClientSide() || mode != MODE_LIONHEART) {
            return false;
        }

        // During the arming delay nothing happens but the hold continues; e.g. with 20 arming
        // ticks, ticksHeld 50 gives activeTicks 30.
        if (ticksHeld < cfg().holdArmTicks.get()) {
            return true;
        }
        if (instance.onCoolDown(mode)) {
            return false;
        }

        CompoundTag tag = instance.getOrCreateTag();
        int activeTicks = ticksHeld - cfg().holdArmTicks.get();
        // The first armed tick saves the resource snapshot and the max health before any penalty,
        // which punishLionheart uses as the base for its percentage.
        if (!tag.getBoolean("LionheartActive")) {
            tag.putBoolean("LionheartActive", true);
            tag.put("LionheartSnapshot", saveResourceState(entity));
            tag.putDouble("LionheartOriginalMaxHealth", entity.getAttributeValue(Attributes.MAX_HEALTH));
            tag.putInt("LionheartLastPenaltySecond", 0);
            tag.putInt("LionheartOverTimeSeconds", 0);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 0.7F);
        }

        // Every held tick resets magicule and aura to the snapshot, so anything spent or drained
        // during the hold is undone.
        restoreResourceState(entity, tag.getCompound("LionheartSnapshot"));
        applyLittleKingState(entity, instance.isMastered(entity));

        // With prevention toggled on, Lionheart ends on its own once the free window is used up
        if (instance.isToggled() && activeTicks >= cfg().preventionFreeTicks.get()) {
            // At exactly the free window activeTicks equals it, so finishLionheart counts zero
            // over-seconds and only the base cooldown applies, and the true flag shows the
            // prevention stop message.
            this.finishLionheart(instance, entity, activeTicks, true);
            return false;
        }

        // Past the free window, every further second costs max health
        if (activeTicks > cfg().preventionFreeTicks.get()) {
            // One penalty per new whole second past the window; e.g. with a 200-tick window the
            // first penalty lands at activeTicks 201 (second 10), the next at 220 (second 11), and
            // ticks in between change nothing.
            int currentSecond = activeTicks / 20;
            if (currentSecond > tag.getInt("LionheartLastPenaltySecond")) {
                tag.putInt("LionheartLastPenaltySecond", currentSecond);
                tag.putInt("LionheartOverTimeSeconds", tag.getInt("LionheartOverTimeSeconds") + 1);
                this.punishLionheart(instance, entity);
            }
        }

        // Mastery grows once per masteryHoldTick active ticks, e.g. at 100, 200 and so on with a
        // setting of 100.
        if (activeTicks > 0 && activeTicks % cfg().masteryHoldTick.get() == 0) {
            instance.addMasteryPoint(entity);
        }
        // The action-bar counter updates once per whole second and turns red when the seconds
        // reach the free window in seconds, computed with integer division.
        if (activeTicks % 20 == 0 && entity instanceof Player player) {
            int seconds = activeTicks / 20;
            player.displayClientMessage(Component.literal("Lionheart: " + seconds + "s").withStyle(seconds >= cfg().preventionFreeTicks.get() / 20 ? ChatFormatting.RED : ChatFormatting.GOLD), true);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int keyNumber, int mode) {
        if (entity.level().isClientSide() || mode != MODE_LIONHEART) {
            return;
        }
        // Releasing before arming gives activeTicks 0; if Lionheart never became active,
        // finishLionheart takes its early branch and sets no cooldown.
        int activeTicks = Math.max(0, ticksHeld - cfg().holdArmTicks.get());
        this.finishLionheart(instance, entity, activeTicks, false);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Outgoing hits refresh degradation, and refresh the bonuses while a lock is active;
        // returning true lets the damage proceed unchanged.
        applyDamageGreed(entity, instance.isMastered(entity));
        if (isLittleKingActive(instance) || isLionheartActive(instance)) {
            applyLittleKingState(entity, instance.isMastered(entity));
        }
        return true;
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Cooked HP is stripped before any other check so it is gone whether or not this hit is
        // cancelled.
        CookSkill.removeCookedHP(entity);
        boolean severanceWithEnchant = TensuraDamageHelper.isSeveranceDamage(source, entity, true);
        boolean severanceWithoutEnchant = TensuraDamageHelper.isSeveranceDamage(source, entity, false);
        // Severance from a source counted with enchantments only clears the severance amount and
        // still lets the hit through.
        if (severanceWithEnchant) {
            clearSeverance(entity);
        }
        // Severance counted without enchantments is cancelled outright unless the user is the
        // attacker; self-inflicted severance still applies.
        if (severanceWithoutEnchant && source.getEntity() != entity) {
            clearSeverance(entity);
            amount.set(0.0F);
            return false;
        }
        // Any source whose message id contains "cook" is cancelled after stripping cooked HP.
        if (source.getMsgId().contains("cook") || source.getMsgId().contains("cooked")) {
            CookSkill.removeCookedHP(entity);
            amount.set(0.0F);
            return false;
        }
        // While a state is locked, hits from anyone but the owner are cancelled
        if ((isLittleKingActive(instance) || isLionheartActive(instance))
                && source.getEntity() != entity
                && source.getDirectEntity() != entity) {
            // The snapshot is restored before cancelling so drains applied earlier in the damage
            // chain are undone too.
            restoreActiveResourceState(instance, entity);
            amount.set(0.0F);
            // Zeroing invulnerableTime means the cancelled hit leaves no hurt-immunity window
            // behind.
            entity.invulnerableTime = 0;
            return false;
        }
        return true;
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // Both this hook and onPostBeingDamaged restore the snapshot, so changes made before or
        // during damage are reset at both points; with no lock active this does nothing.
        restoreActiveResourceState(instance, entity);
        return true;
    }

    @Override
    public void onPostBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        restoreActiveResourceState(instance, entity);
        clearSeverance(entity);
        if (source.getMsgId().contains("cook") || source.getMsgId().contains("cooked")) {
            CookSkill.removeCookedHP(entity);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Forgetting releases exclusive ownership, strips all six modifiers this skill adds,
        // releases the heart's chunk hold and removes every key this skill writes to the tag.
        super.onForgetSkill(instance, entity);
        UniqueOwnerSkillHandler.releaseSkill(instance, entity);
        removeLittleKingState(entity);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, RESISTANCE_PIERCE);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.LAW_DEGRADATION, LAW_PIERCE);
        AttributeHelper.removeAttribute(entity, Attributes.MAX_HEALTH, HP_PENALTY);
        CompoundTag tag = instance.getOrCreateTag();
        this.releaseHeartChunk(entity, tag);
        tag.remove("LittleKingHeart");
        tag.remove("LittleKingDimension");
        tag.remove("LittleKingName");
        tag.remove("LittleKingSnapshot");
        tag.remove("LittleKingLastChunkTick");
        tag.remove("LionheartSnapshot");
        tag.remove("LionheartActive");
        tag.remove("LionheartLastPenaltySecond");
        tag.remove("LionheartOverTimeSeconds");
        tag.remove("LionheartOriginalMaxHealth");
        tag.remove("GreedPenaltyTime");
        tag.remove("GreedHpPenalty");
    }

    /**
     * Called from outside the skill hooks on death: drops both locks and the health penalty,
     * releasing the chunk hold first, while the passive degradation modifiers stay in place.
     */
    public void cleanupOnDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        CompoundTag tag = instance.getOrCreateTag();
        this.releaseHeartChunk(entity, tag);
        removeLittleKingState(entity);
        AttributeHelper.removeAttribute(entity, Attributes.MAX_HEALTH, HP_PENALTY);
        tag.remove("LittleKingHeart");
        tag.remove("LittleKingSnapshot");
        tag.remove("LionheartSnapshot");
        tag.remove("LionheartActive");
        tag.remove("LionheartOverTimeSeconds");
        tag.remove("LionheartOriginalMaxHealth");
        tag.remove("GreedPenaltyTime");
        tag.remove("GreedHpPenalty");
    }

    private void tickPenalty(LivingEntity entity, CompoundTag tag) {
        // Runs every tick while the timer is positive because canTick then returns true; each new
        // Lionheart penalty resets it to the full duration, and death ends it early.
        if (tag.getInt("GreedPenaltyTime") <= 0) {
            return;
        }

        // When the timer reaches zero the whole accumulated penalty is lifted at once, e.g. 600
        // ticks after the last penalty with a duration of 600.
        int time = tag.getInt("GreedPenaltyTime") - 1;
        tag.putInt("GreedPenaltyTime", time);
        if (time <= 0 || !entity.isAlive()) {
            tag.remove("GreedPenaltyTime");
            tag.remove("GreedHpPenalty");
            AttributeHelper.removeAttribute(entity, Attributes.MAX_HEALTH, HP_PENALTY);
        }
    }

    private void tickLittleKing(ManasSkillInstance instance, LivingEntity entity, CompoundTag tag) {
        // Little King counts as active only when both the heart UUID and its snapshot exist,
        // matching isLittleKingActive.
        if (!tag.contains("LittleKingHeart") || !tag.contains("LittleKingSnapshot")) {
            return;
        }

        LivingEntity heart = this.findLiving(entity, tag.getUUID("LittleKingHeart"));
        int range = instance.isMastered(entity) ? cfg().heartRangeMastered.get() : cfg().heartRange.get();
        // The binding is dropped when the heart cannot be found, has died, is no longer owned by
        // the user or is farther than the mastery-dependent range.
        if (heart == null || !heart.isAlive() || !this.isOwnedBy(entity, heart) || entity.distanceTo(heart) > range) {
            this.removeLittleKing(entity, tag);
            return;
        }

        restoreResourceState(entity, tag.getCompound("LittleKingSnapshot"));
        applyLittleKingState(entity, instance.isMastered(entity));
        // The second condition covers tickCount being lower than the stored tick, which would
        // otherwise keep the difference negative and stop refreshes.
        if (entity.tickCount - tag.getInt("LittleKingLastChunkTick") >= cfg().heartChunkRefreshTicks.get() || entity.tickCount < tag.getInt("LittleKingLastChunkTick")) {
            tag.putInt("LittleKingLastChunkTick", entity.tickCount);
            TrueAuthorityOfGreedHeartChunks.holdHeart(entity, heart, tag);
        }
        // The indicator is shown on its own interval, independent of the chunk refresh.
        if (entity.tickCount % cfg().indicatorIntervalTicks.get() == 0) {
            this.showLittleKingIndicator(entity, heart, range);
        }
        if (entity.tickCount % cfg().masteryHoldTick.get() == 0) {
            instance.addMasteryPoint(entity);
        }
    }

    private void tickLionheart(ManasSkillInstance instance, LivingEntity entity, CompoundTag tag) {
        if (!tag.getBoolean("LionheartActive") || !tag.contains("LionheartSnapshot")) {
            return;
        }
        // A hold that ended without a release (logout, mode switch) finishes Lionheart here,
        // with the over-time already charged.
        if (!TickingSkill.isTickingSkill(entity, this, MODE_LIONHEART)) {
            // Passing 0 active ticks makes finishLionheart base the cooldown on the stored
            // over-time count alone.
            this.finishLionheart(instance, entity, 0, false);
            return;
        }
        restoreResourceState(entity, tag.getCompound("LionheartSnapshot"));
        applyLittleKingState(entity, instance.isMastered(entity));
    }

    private void finishLionheart(ManasSkillInstance instance, LivingEntity entity, int activeTicks, boolean clearedByMode) {
        CompoundTag tag = instance.getOrCreateTag();
        // A call when Lionheart is not active only clears leftover keys and the bonuses, with no
        // cooldown, sound or message.
        if (!tag.getBoolean("LionheartActive")) {
            tag.remove("LionheartSnapshot");
            tag.remove("LionheartActive");
            tag.remove("LionheartLastPenaltySecond");
            tag.remove("LionheartOverTimeSeconds");
            tag.remove("LionheartOriginalMaxHealth");
            if (!isLittleKingActive(instance)) {
                removeLittleKingState(entity);
            }
            return;
        }

        if (tag.contains("LionheartSnapshot")) {
            restoreResourceState(entity, tag.getCompound("LionheartSnapshot"));
        }
        // Over-seconds are the larger of the counted penalties and the time past the window; e.g.
        // window 200, activeTicks 290 gives 90/20 = 4, stored 5 wins, and with base 600 and 40
        // extra per second the cooldown is 800 ticks.
        int overSeconds = Math.max(tag.getInt("LionheartOverTimeSeconds"), Math.max(0, activeTicks - cfg().preventionFreeTicks.get()) / 20);
        int cooldown = cfg().baseCooldownTicks.get() + overSeconds * cfg().extraCooldownPerOverSecondTicks.get();
        tag.remove("LionheartSnapshot");
        tag.remove("LionheartActive");
        tag.remove("LionheartLastPenaltySecond");
        tag.remove("LionheartOverTimeSeconds");
        tag.remove("LionheartOriginalMaxHealth");
        // The cooldown is set only on the Lionheart mode, so Little King stays usable.
        instance.setCoolDown(cooldown, MODE_LIONHEART);

        // Bonuses stay while a heart is still bound, since Little King uses the same modifiers.
        if (!isLittleKingActive(instance)) {
            removeLittleKingState(entity);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.BUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 0.7F);
        if (clearedByMode && entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.true_authority_of_greed.prevention.stop").withStyle(ChatFormatting.GREEN), true);
        }
    }

    private void punishLionheart(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // The percentage is taken from the max health saved at arming, so earlier penalties do not
        // shrink later ones; the current value is used only if that key is missing.
        double originalMaxHealth = tag.contains("LionheartOriginalMaxHealth")
                ? tag.getDouble("LionheartOriginalMaxHealth")
                : entity.getAttributeValue(Attributes.MAX_HEALTH);
        // Each second adds at least 1; e.g. 40 original max health at 5% per second adds 2, and
        // the total penalty so far is written as the modifier value.
        double addPenalty = Math.max(1.0D, originalMaxHealth * cfg().lionheartOvertimeHpPercentPerSecond.get());
        double penalty = tag.getDouble("GreedHpPenalty") + addPenalty;
        tag.putDouble("GreedHpPenalty", penalty);
        // Every penalty restarts the countdown that tickPenalty uses to lift the penalty later.
        tag.putInt("GreedPenaltyTime", cfg().penaltyDurationTicks.get());
        AttributeHelper.addPermanentAttribute(entity, Attributes.MAX_HEALTH, HP_PENALTY, -penalty, AttributeModifier.Operation.ADD_VALUE);
        // Current health is clamped so it never sits above the reduced maximum.
        if (entity.getHealth() > entity.getMaxHealth()) {
            entity.setHealth(entity.getMaxHealth());
        }
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.true_authority_of_greed.lionheart.penalty").withStyle(ChatFormatting.DARK_RED), true);
        }

        // Once the penalty has eaten all max health, Lionheart ends and the user dies
        if (penalty >= originalMaxHealth || entity.getMaxHealth() <= 0.0D || entity.getHealth() <= 0.0F) {
            // Lionheart is finished first, with activeTicks rebuilt as window plus counted
            // over-seconds so the cooldown reflects all over-time, and the lethal hit names the
            // user as attacker so the cancel branch in onTakenDamage does not block it; e.g. 40
            // max health at 2 per second ends after 20 penalties.
            this.finishLionheart(instance, entity, cfg().preventionFreeTicks.get() + tag.getInt("LionheartOverTimeSeconds") * 20, false);
            entity.hurt(entity.damageSources().mobAttack(entity), Float.MAX_VALUE);
        }
    }

    /**
     * Refills air and clears severance and cooked HP, then sets flat attack damage and equal
     * entity and block reach bonuses, using the mastered reach value when mastered.
     */
    private void applyLittleKingState(LivingEntity entity, boolean mastered) {
        restoreAir(entity);
        clearSeverance(entity);
        CookSkill.removeCookedHP(entity);
        AttributeHelper.addPermanentAttribute(entity, Attributes.ATTACK_DAMAGE, ACTIVE_ATTACK_DAMAGE, cfg().physicalBonusDamage.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, Attributes.ENTITY_INTERACTION_RANGE, ACTIVE_ENTITY_RANGE, mastered ? cfg().physicalRangeBonusMastered.get() : cfg().physicalRangeBonus.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, Attributes.BLOCK_INTERACTION_RANGE, ACTIVE_BLOCK_RANGE, mastered ? cfg().physicalRangeBonusMastered.get() : cfg().physicalRangeBonus.get(), AttributeModifier.Operation.ADD_VALUE);
    }

    private void removeLittleKingState(LivingEntity entity) {
        AttributeHelper.removeAttribute(entity, Attributes.ATTACK_DAMAGE, ACTIVE_ATTACK_DAMAGE);
        AttributeHelper.removeAttribute(entity, Attributes.ENTITY_INTERACTION_RANGE, ACTIVE_ENTITY_RANGE);
        AttributeHelper.removeAttribute(entity, Attributes.BLOCK_INTERACTION_RANGE, ACTIVE_BLOCK_RANGE);
    }

    private void restoreAir(LivingEntity entity) {
        entity.setAirSupply(entity.getMaxAirSupply());
    }

    /**
     * Law degradation is fixed; resistance degradation uses the mastered value once the skill is
     * mastered.
     */
    private void applyDamageGreed(LivingEntity entity, boolean mastered) {
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.LAW_DEGRADATION, LAW_PIERCE, cfg().lawDegradation.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, RESISTANCE_PIERCE, mastered ? cfg().resistanceDegradationMastered.get() : cfg().resistanceDegradation.get(), AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * The snapshot holds only magicule and aura; health and other resources are not locked.
     */
    private CompoundTag saveResourceState(LivingEntity entity) {
        CompoundTag tag = new CompoundTag();
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        tag.putDouble("MP", existence.getMagicule());
        tag.putDouble("AP", existence.getAura());
        return tag;
    }

    /**
     * Does nothing for an empty snapshot or a dead entity; values are clamped to the current
     * maximums, so a lowered maximum is never exceeded, and air is refilled.
     */
    public static void restoreResourceState(LivingEntity entity, CompoundTag tag) {
        if (tag.isEmpty() || !entity.isAlive()) {
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(Math.min(tag.getDouble("MP"), EnergyHelper.getMaxMagicule(entity)));
        existence.setAura(Math.min(tag.getDouble("AP"), EnergyHelper.getMaxAura(entity)));
        existence.markDirty();
        entity.setAirSupply(entity.getMaxAirSupply());
    }

    private static void putAttributeBase(LivingEntity entity, CompoundTag tag, Holder<Attribute> attribute, String key) {
        AttributeInstance attributeInstance = entity.getAttribute(attribute);
        if (attributeInstance != null) {
            tag.putDouble(key, attributeInstance.getBaseValue());
        }
    }

    private static void restoreAttributeBase(LivingEntity entity, CompoundTag tag, Holder<Attribute> attribute, String key) {
        if (!tag.contains(key)) {
            return;
        }
        AttributeInstance attributeInstance = entity.getAttribute(attribute);
        if (attributeInstance != null && attributeInstance.getBaseValue() != tag.getDouble(key)) {
            attributeInstance.setBaseValue(tag.getDouble(key));
        }
    }

    private void restoreActiveResourceState(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag snapshot = getActiveSnapshot(instance);
        if (!snapshot.isEmpty()) {
            restoreResourceState(entity, snapshot);
        }
    }

    /**
     * Lionheart's snapshot takes priority when both locks exist; an empty tag means no lock is
     * active.
     */
    private static CompoundTag getActiveSnapshot(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean("LionheartActive") && tag.contains("LionheartSnapshot")) {
            return tag.getCompound("LionheartSnapshot");
        }
        if (tag.contains("LittleKingHeart") && tag.contains("LittleKingSnapshot")) {
            return tag.getCompound("LittleKingSnapshot");
        }
        return new CompoundTag();
    }

    public static boolean hasLockedState(ManasSkillInstance instance) {
        return !getActiveSnapshot(instance).isEmpty();
    }

    /**
     * Returns whether a lock was active and, if so, has just reset magicule and aura to it.
     */
    public static boolean restoreLockedState(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag snapshot = getActiveSnapshot(instance);
        if (snapshot.isEmpty()) {
            return false;
        }
        restoreResourceState(entity, snapshot);
        return true;
    }

    public static boolean isLittleKingActive(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        return tag.contains("LittleKingHeart") && tag.contains("LittleKingSnapshot");
    }

    public static boolean isLionheartActive(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean("LionheartActive");
    }

    /**
     * Incoming hits are cancelled exactly when either lock is active; note this uses the Lionheart
     * flag alone, unlike getActiveSnapshot.
     */
    public static boolean shouldCancelIncomingHit(ManasSkillInstance instance) {
        return isLittleKingActive(instance) || isLionheartActive(instance);
    }

    /**
     * Returns the configured multiplier while a lock is active, otherwise 1 so damage is
     * unchanged.
     */
    public static float getSpiritualDamageMultiplier(ManasSkillInstance instance) {
        return shouldCancelIncomingHit(instance) ? cfg().spiritualDamageMultiplier.get().floatValue() : 1.0F;
    }

    private void removeLittleKing(LivingEntity entity, CompoundTag tag) {
        this.releaseHeartChunk(entity, tag);
        tag.remove("LittleKingHeart");
        tag.remove("LittleKingDimension");
        tag.remove("LittleKingName");
        tag.remove("LittleKingSnapshot");
        tag.remove("LittleKingLastChunkTick");
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.true_authority_of_greed.little_king.lost").withStyle(ChatFormatting.RED), true);
        }
        // The bonuses are kept while Lionheart is still active, since both states share them.
        if (!tag.getBoolean("LionheartActive")) {
            removeLittleKingState(entity);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.BUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 0.7F);
    }

    private void showLittleKingIndicator(LivingEntity entity, LivingEntity heart, int range) {
        if (entity instanceof Player player) {
            // Distance is truncated to a whole number for the readout, e.g. 12.9 shows as 12.
            int distance = (int) entity.distanceTo(heart);
            player.displayClientMessage(Component.literal("Little King: ").append(heart.getDisplayName()).append(Component.literal(" [" + distance + "/" + range + "]")).withStyle(ChatFormatting.GOLD), true);
        }
        if (heart.level() instanceof ServerLevel serverLevel) {
            // Heart particles appear just above the heart's head and enchant particles around the
            // user's middle.
            serverLevel.sendParticles(ParticleTypes.HEART, heart.getX(), heart.getY() + heart.getBbHeight() + 0.25D, heart.getZ(), 2, 0.2D, 0.2D, 0.2D, 0.0D);
            serverLevel.sendParticles(ParticleTypes.ENCHANT, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(), 3, 0.3D, 0.3D, 0.3D, 0.0D);
        }
    }

    private static void clearSeverance(LivingEntity entity) {
        IEffect effect = TensuraStorages.getEffectFrom(entity);
        // Writes and marks the storage dirty only when there is severance to clear.
        if (effect.getSeveranceAmount() > 0.0F) {
            effect.setSeveranceAmount(0.0F);
            effect.markDirty();
        }
    }

    /**
     * Ownership is checked in order: the subordinate owner's UUID, then the tamable owner, then
     * the permanent owner stored in the target's existence data.
     */
    private boolean isOwnedBy(LivingEntity owner, LivingEntity target) {
        LivingEntity subordinateOwner = SubordinateHelper.getSubordinateOwner(target);
        if (subordinateOwner != null && Objects.equals(subordinateOwner.getUUID(), owner.getUUID())) {
            return true;
        }
        if (target instanceof TamableAnimal tamable) {
            return tamable.isOwnedBy(owner);
        }

        IExistence existence = TensuraStorages.getExistenceFrom(target);
        return Objects.equals(existence.getPermanentOwner(), owner.getUUID());
    }

    private LivingEntity findLiving(LivingEntity owner, UUID uuid) {
        // Returns null on the client, so tickLittleKing would treat the heart as lost there;
        // onTick already returns early on the client.
        if (uuid == null || owner.level().isClientSide()) {
            return null;
        }
        if (owner.level() instanceof ServerLevel serverLevel && serverLevel.getEntity(uuid) instanceof LivingEntity living && living.isAlive()) {
            return living;
        }

        // Fall back to scanning nearby entities when the level lookup finds nothing
        double searchRange = cfg().heartRangeMastered.get() + 16.0D;
        for (LivingEntity candidate : owner.level().getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(searchRange), LivingEntity::isAlive)) {
            if (Objects.equals(candidate.getUUID(), uuid)) {
                return candidate;
            }
        }
        return null;
    }

    private void releaseHeartChunk(LivingEntity entity, CompoundTag tag) {
        TrueAuthorityOfGreedHeartChunks.releaseHeart(entity, tag);
    }

    private void revokeOldAuthority(LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        Skills skills = SkillAPI.getSkillsFrom(entity);
        // Learning this skill removes the older Authority of Greed if present, then marks the
        // skills dirty and syncs the entity.
        Optional<ManasSkillInstance> old = skills.getSkill(AllSkills.AUTHORITY_OF_GREED.get());
        if (old.isPresent()) {
            skills.forgetSkill(AllSkills.AUTHORITY_OF_GREED.get());
            skills.markDirty();
            syncEntity(entity);
        }
    }

    // Calls the sync method added to the entity at runtime, if present
    private void syncEntity(LivingEntity entity) {
        // A missing method and any exception thrown inside it both surface as
        // ReflectiveOperationException and are swallowed, so the sync is skipped without notice.
        try {
            entity.getClass().getMethod("manasCore$sync").invoke(entity);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Shared failure feedback for onPressed: an action-bar message for players and a cast-fail
     * sound for everyone nearby.
     */
    private void fail(LivingEntity entity) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED), true);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }
}
