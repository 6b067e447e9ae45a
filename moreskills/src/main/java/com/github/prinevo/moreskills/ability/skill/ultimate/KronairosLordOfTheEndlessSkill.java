/*
 * Implements an ultimate skill with five modes and a toggled passive state, keeping all persistent
 * state in one sub-compound of the skill instance's tag. While it ticks (toggled, or while a
 * Taker's Will target is stored), onTick doubles a player's EP gains. While toggled it also grants
 * strength scaled by missing health and debuffs nearby non-allies, and on every tick it drives the
 * periodic Taker's Will drain. onPressed runs four of the modes after an energy check; Isolation
 * instead runs through onHeld, which counts held seconds on one target before locking its skills.
 * Methods that change state read the sub-compound, edit it, write it back and mark the instance
 * dirty.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.util.SkillObtainmentHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;

/**
 * Mode ids 0 to 4 key the cost switch, the translation keys and the onPressed dispatch, so a new
 * mode needs an entry in all three and a matching getModes count.
 */
public class KronairosLordOfTheEndlessSkill extends Skill {

    // Mode IDs
    public static final int MODE_TAKERS_WILL = 0;
    public static final int MODE_POWER_HUNGER = 1;
    public static final int MODE_ROOM = 2;
    public static final int MODE_ISOLATION = 3;
    public static final int MODE_DIVINE_LIFESTEAL = 4;

    // Storage (in skill instance tag)
    private static final String TAG_ROOT = "tensuramoreskills_kronairos";
    /**
     * Holds the EP recorded on the previous tick, the baseline for detecting gains. canTick
     * removes it when ticking stops, so a restart sets a new baseline instead of doubling EP
     * gained while inactive.
     */
    private static final String TAG_LAST_EP = "LastEP";

    // Mode state
    private static final String TAG_TW_UUID = "TakersWillTarget";
    /**
     * Both values are absolute game-time ticks, compared against level.getGameTime() in
     * tickTakersWill.
     */
    private static final String TAG_TW_END = "TakersWillEnd";
    private static final String TAG_TW_NEXT = "TakersWillNext";

    /**
     * The Isolation target and its held-seconds counter persist between onHeld calls, so the count
     * survives across ticks but resets when the target changes.
     */
    private static final String TAG_ISO_UUID = "IsolationTarget";
    private static final String TAG_ISO_SECONDS = "IsolationSeconds";

    // Cooldowns (ticks)
    private static final int CD_TAKERS_WILL = 200;
    /**
     * Values are in game ticks at 20 per second, so 200 is ten seconds and 50 is two and a half.
     */
    private static final int CD_POWER_HUNGER = 100;
    private static final int CD_ROOM = 100;
    private static final int CD_ISOLATION = 200;
    private static final int CD_DIVINE_LIFESTEAL = 50;

    // Passive aura
    private static final int TOGGLE_AURA_RADIUS = 3;

    // Takers Will
    private static final int TAKERS_WILL_DURATION = 1200;
    /**
     * With a 1200-tick duration and a drain every 200 ticks, the first drain comes at cast+200 and
     * the last at cast+1200, giving up to six drains.
     */
    private static final int TAKERS_WILL_TICK = 200;

    // Room
    private static final int ROOM_DURATION = 600;

    // Isolation
    private static final int ISOLATION_HOLD_SECONDS = 10;
    /**
     * Isolation needs 10 counted seconds of hold, then locks the victim's skills for 100 ticks.
     */
    private static final int ISOLATION_LOCK_TICKS = 100;

    public KronairosLordOfTheEndlessSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath(
                "tensuramoreskills",
                "textures/skill/ultimate/kronairos_lord_of_the_endless.png"
        );
    }

    /**
     * The acquiring cost and acquirement mastery both come from the grand config section, so
     * changing them needs no code edit.
     */
    public double getDefaultAcquiringMagiculeCost() {
        return MoreSkillsConfigs.GRAND.kronairosLordOfTheEndless.acquirementMagiculeCost.get();
    }

    public int getAcquirementMastery(LivingEntity entity) {
        return MoreSkillsConfigs.GRAND.kronairosLordOfTheEndless.acquirementMastery.get();
    }

    /**
     * The multiplier ignores the mode, so every mode shares one learning cost factor.
     */
    public float getLearningCostMultiplier(int mode) {
        return MoreSkillsConfigs.GRAND.kronairosLordOfTheEndless.learningCostMultiplier.get().floatValue();
    }

    /**
     * newEP is not used; acquisition depends only on the configured magicule cost, required skill
     * id and whether that skill must be mastered.
     */
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return SkillObtainmentHelper.canAcquire(
                entity,
                MoreSkillsConfigs.GRAND.kronairosLordOfTheEndless.acquirementMagiculeCost.get(),
                MoreSkillsConfigs.GRAND.kronairosLordOfTheEndless.requiredSkillId.get(),
                MoreSkillsConfigs.GRAND.kronairosLordOfTheEndless.requiredSkillMustBeMastered.get()
        );
    }

    /**
     * Magicule cost per mode; any id outside 0 to 4 costs nothing.
     */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_TAKERS_WILL -> 25_000D;
            case MODE_POWER_HUNGER -> 35_000D;
            case MODE_ROOM -> 45_000D;
            case MODE_ISOLATION -> 15_000D;
            case MODE_DIVINE_LIFESTEAL -> 60_000D;
            default -> 0D;
        };
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    /**
     * Cycles through the modes and wraps at both ends: forward from 4 returns 0, and reverse from
     * 0 returns getModes-1, which is 4.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            return mode <= 0 ? this.getModes(instance) - 1 : mode - 1;
        }
        return mode >= this.getModes(instance) - 1 ? 0 : mode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Translation keys are numbered from 1 while mode ids start at 0, so mode 0 maps to key
        // suffix 1.
        return switch (mode) {
            case MODE_TAKERS_WILL -> "kronairos_lord_of_the_endless.mode.1"; // The Taker's Will
            case MODE_POWER_HUNGER -> "kronairos_lord_of_the_endless.mode.2"; // Power Hunger
            case MODE_ROOM -> "kronairos_lord_of_the_endless.mode.3"; // Room
            case MODE_ISOLATION -> "kronairos_lord_of_the_endless.mode.4"; // Isolation
            case MODE_DIVINE_LIFESTEAL -> "kronairos_lord_of_the_endless.mode.5"; // Divine Lifesteal
            default -> super.getModeId(instance, mode);
        };
    }

    public boolean canBeToggled(@NotNull ManasSkillInstance instance, @NotNull LivingEntity living) {
        return true;
    }

    /**
     * Also keeps ticking while a Taker's Will target is stored, so the drain continues after the
     * skill is toggled off. Removing the EP baseline on the idle path means the next tick with a
     * baseline of 0 only records EP and doubles nothing.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag root = instance.getOrCreateTag().getCompound(TAG_ROOT);
        boolean ticking = instance.isToggled() || root.hasUUID(TAG_TW_UUID);
        if (!ticking && root.contains(TAG_LAST_EP)) {
            root.remove(TAG_LAST_EP);
            instance.getOrCreateTag().put(TAG_ROOT, root);
            instance.markDirty();
        }
        return ticking;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Only non-temporary skills learned by server players pay the learning charge.
        if (!(entity instanceof ServerPlayer player)) return;
        if (instance.isTemporarySkill()) return;

        IExistence ep = TensuraStorages.getExistenceFrom(player);
        double m = ep.getMagicule();
        // Deducts 2,000,000 magicules only if the player holds at least that much. For example,
        // 2.5M becomes 0.5M, while 1.9M is left untouched.
        if (m >= 2_000_000D) {
            ep.setMagicule(Math.max(0D, m - 2_000_000D));
            ep.markDirty();
        }
    }

    @Override
    public void onTick(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;

        // getCompound yields an empty detached compound when the key is absent, which is why root
        // is written back into the tag at the end of the tick.
        CompoundTag tag = instance.getOrCreateTag();
        CompoundTag root = tag.getCompound(TAG_ROOT);

        // Any EP gained since the last tick is granted a second time
        if (entity instanceof ServerPlayer sp) {
            IExistence ep = TensuraStorages.getExistenceFrom(sp);
            double curr = ep.getEP();
            double last = root.getDouble(TAG_LAST_EP);
            // The last > 0 check skips the first tick after a restart. Example: last 1000 and
            // current 1200 give a gain of 200, so EP becomes 1400.
            if (last > 0D && curr > last) {
                double gained = curr - last;
                ep.setEP(curr + gained);
                ep.markDirty();
            }
            // Stores EP after doubling, so the bonus itself is not seen as a new gain next tick. A
            // drop in EP just moves the baseline down.
            root.putDouble(TAG_LAST_EP, ep.getEP());
        }

        // Buffs and aura need the toggle, but Taker's Will below runs whenever a target is stored.
        if (instance.isToggled()) {
            applyHpBuffs(entity);
            applyAuraDebuffs(level, entity);
        }

        tickTakersWill(level, entity, root);

        tag.put(TAG_ROOT, root);
        instance.markDirty();
    }

    /**
     * Grants Strength with an amplifier by health fraction: below 20% gives 4, below 40% gives 3,
     * below 60% gives 2, below 80% gives 1, and 80% or more gives none. Example: 30 of 100 health
     * is 0.30, so amplifier 3. The 60-tick effect is renewed every tick and fades within three
     * seconds after health recovers.
     */
    private static void applyHpBuffs(LivingEntity entity) {
        float max = entity.getMaxHealth();
        // Guards the division so a zero max health cannot produce NaN or infinity.
        if (max <= 0.0F) return;
        float pct = entity.getHealth() / max;

        int amp;
        if (pct < 0.20F) amp = 4;
        else if (pct < 0.40F) amp = 3;
        else if (pct < 0.60F) amp = 2;
        else if (pct < 0.80F) amp = 1;
        else return;

        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, amp, false, false, false));
    }

    /**
     * Each tick, every living non-ally other than self in the inflated box gets three hidden
     * 60-tick debuffs at amplifier 0, with self recorded as the source.
     */
    private static void applyAuraDebuffs(ServerLevel level, LivingEntity self) {
        AABB box = self.getBoundingBox().inflate(TOGGLE_AURA_RADIUS);
        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box, e ->
                e.isAlive() && e != self && !e.isAlliedTo(self)
        );

        for (LivingEntity e : list) {
            e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 60, 0, false, false, false), self);
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, false, false, false), self);
            e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS), 60, 0, false, false, false), self);
        }
    }

    /**
     * Per-tick state machine: it clears all three keys once the end time has passed, waits until
     * the next drain time, then drains the target and schedules the next drain.
     */
    private static void tickTakersWill(ServerLevel level, LivingEntity owner, CompoundTag root) {
        if (!root.hasUUID(TAG_TW_UUID)) return;

        long end = root.getLong(TAG_TW_END);
        long next = root.getLong(TAG_TW_NEXT);
        long now = level.getGameTime();

        // Uses a strict comparison, so a drain due exactly at the end tick still runs.
        if (now > end) {
            root.remove(TAG_TW_UUID);
            root.remove(TAG_TW_END);
            root.remove(TAG_TW_NEXT);
            return;
        }

        if (now < next) return;

        // Looks the target up only in the owner's current level. If it is not found there, is dead
        // or has become an ally, the effect ends early.
        LivingEntity target = getEntityByUuid(level, root.getUUID(TAG_TW_UUID));
        if (target == null || !target.isAlive() || target.isAlliedTo(owner)) {
            root.remove(TAG_TW_UUID);
            root.remove(TAG_TW_END);
            root.remove(TAG_TW_NEXT);
            return;
        }

        // MAGIC_NULLIFICATION is checked first, so a target with both toggled takes the 1% rate
        // rather than 5%.
        double pct = 0.10D;
        if (SkillUtils.isSkillToggled(target, ResistanceSkills.MAGIC_NULLIFICATION.get())) {
            pct = 0.01D;
        } else if (SkillUtils.isSkillToggled(target, ResistanceSkills.MAGIC_RESISTANCE.get())) {
            pct = 0.05D;
        }

        float damage = (float) (target.getMaxHealth() * pct);
        // Sets health directly instead of dealing damage and never goes below 1, so the drain
        // cannot kill. Example: max 200 gives a drain of 20; health 30 drops to 10, and health 15
        // is clamped to 1.
        target.setHealth(Math.max(1.0F, target.getHealth() - damage));

        root.putLong(TAG_TW_NEXT, now + TAKERS_WILL_TICK);
    }

    /**
     * Applies only while toggled: below 20% health, incoming damage drops by 30% (10 becomes 7),
     * except for damage types tagged as bypassing invulnerability.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (!instance.isToggled()) return true;

        float max = entity.getMaxHealth();
        if (max <= 0.0F) return true;
        float pct = entity.getHealth() / max;

        if (pct < 0.20F && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            amount.set(amount.get() * 0.70F);
        }

        return true;
    }

    /**
     * While toggled, each hit has a 1-in-10 chance to move 1% of the target's magicules to the
     * attacker. Example: 50,000 moves 500. The random roll is skipped when the target has no
     * magicules.
     */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (instance.isToggled()) {
            IExistence attackerData = TensuraStorages.getExistenceFrom(attacker);
            IExistence targetData = TensuraStorages.getExistenceFrom(target);
            double stolen = targetData.getMagicule() * 0.01D;
            if (stolen > 0D && attacker.getRandom().nextInt(10) == 0) {
                targetData.setMagicule(Math.max(0D, targetData.getMagicule() - stolen));
                attackerData.setMagicule(attackerData.getMagicule() + stolen);
                targetData.markDirty();
                attackerData.markDirty();
            }
        }

        // Depends on the skill being slotted, not toggled, and first switches off the target's
        // resistance skills so the imprisonment is applied without them active.
        if (isInSlot(attacker, instance)) {
            disableInfinityPrisonBlockers(target);
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT), 60, 0, false, false, true), attacker);
        }

        return true;
    }

    /**
     * Switches off four resistance skills on the target whenever it has learned them, matched by
     * identity against their registry entries, whether or not they are currently toggled.
     */
    private static void disableInfinityPrisonBlockers(LivingEntity target) {
        Skills skills = SkillAPI.getSkillsFrom(target);
        // Iterates a snapshot, so changes the toggle-off callbacks make to the learned set cannot
        // disturb the loop.
        List<ManasSkillInstance> list = List.copyOf(skills.getLearnedSkills());
        for (ManasSkillInstance inst : list) {
            if (inst == null || inst.getSkill() == null) continue;
            ManasSkill s = inst.getSkill();
            if (s == ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get()
                    || s == ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get()
                    || s == ResistanceSkills.MAGIC_NULLIFICATION.get()
                    || s == ResistanceSkills.MAGIC_RESISTANCE.get()) {
                // Failures are swallowed per skill so that one throwing skill does not stop the
                // rest from being switched off.
                try {
                    inst.setToggled(false);
                    inst.onToggleOff(target);
                    inst.markDirty();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Returns true only while the hold count is still running; every stop path, including the lock
     * firing, returns false.
     */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode != MODE_ISOLATION) return false;
        if (!(entity.level() instanceof ServerLevel level)) return false;

        CompoundTag tag = instance.getOrCreateTag();
        CompoundTag root = tag.getCompound(TAG_ROOT);

        // Re-targets on every held tick within 20 blocks, and losing a valid target clears the
        // stored target and resets the counter.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 20D, false);
        if (target == null || !target.isAlive() || target == entity || target.isAlliedTo(entity)) {
            root.remove(TAG_ISO_UUID);
            root.putInt(TAG_ISO_SECONDS, 0);
            tag.put(TAG_ROOT, root);
            instance.markDirty();
            return false;
        }

        UUID uuid = target.getUUID();
        // Aiming at a different entity restarts the count from zero for the new UUID.
        if (!root.hasUUID(TAG_ISO_UUID) || !root.getUUID(TAG_ISO_UUID).equals(uuid)) {
            root.putUUID(TAG_ISO_UUID, uuid);
            root.putInt(TAG_ISO_SECONDS, 0);
        }

        // Counts one second per 20 held ticks, so reaching 10 takes about ten seconds of
        // continuous hold on the same target.
        if (heldTicks % 20 == 0) {
            root.putInt(TAG_ISO_SECONDS, root.getInt(TAG_ISO_SECONDS) + 1);
        }

        if (entity instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component.literal("Isolation: " + root.getInt(TAG_ISO_SECONDS) + "/" + ISOLATION_HOLD_SECONDS).withStyle(ChatFormatting.GOLD), true);
        }

        // State is reset before the energy check, so if energy runs out the hold ends with no lock
        // and no cooldown and must start again from zero.
        if (root.getInt(TAG_ISO_SECONDS) >= ISOLATION_HOLD_SECONDS) {
            root.putInt(TAG_ISO_SECONDS, 0);
            root.remove(TAG_ISO_UUID);
            tag.put(TAG_ROOT, root);
            instance.markDirty();

            if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return false;
            applyFullSkillLock(entity, target, ISOLATION_LOCK_TICKS);
            instance.setCoolDown(CD_ISOLATION, mode);
            entity.swing(InteractionHand.MAIN_HAND, true);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 2.0F, 1.0F);
            instance.addMasteryPoint(entity);
            return false;
        }

        tag.put(TAG_ROOT, root);
        instance.markDirty();
        return true;
    }

    /**
     * Switches off and cools down all of the victim's skills, then adds anti-skill and
     * imprisonment effects at amplifier 1 for the same duration.
     */
    private static void applyFullSkillLock(LivingEntity caster, LivingEntity victim, int durationTicks) {
        hardDisableAllSkills(victim, durationTicks);
        victim.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), durationTicks, 1, false, false, true), caster);
        victim.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT), durationTicks, 1, false, false, true), caster);
    }

    /**
     * Each learned skill is toggled off and given the lock cooldown on mode 0 only. Errors from
     * individual skills are ignored so that the remaining skills are still processed.
     */
    private static void hardDisableAllSkills(LivingEntity victim, int cdTicks) {
        Skills skills = SkillAPI.getSkillsFrom(victim);
        for (ManasSkillInstance s : List.copyOf(skills.getLearnedSkills())) {
            if (s == null) continue;
            try {
                s.setToggled(false);
                s.onToggleOff(victim);
                s.setCoolDown(cdTicks, 0);
                s.markDirty();
            } catch (Throwable ignored) {
            }
        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Isolation is handled in onHeld, so a press in that mode returns here before the energy
        // check and does nothing else.
        if (mode == MODE_ISOLATION || EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        // No default branch is needed: Isolation returned above, so every other valid id has a
        // case here.
        switch (mode) {
            case MODE_TAKERS_WILL -> takersWill(instance, entity, level, mode);
            case MODE_POWER_HUNGER -> powerHunger(instance, entity, mode);
            case MODE_ROOM -> room(instance, entity, level, mode);
            case MODE_DIVINE_LIFESTEAL -> divineLifesteal(instance, entity, level, mode);
        }
    }

    /**
     * Targets up to 30 blocks away. A miss shows a message and sets only a 20-tick retry cooldown
     * instead of the full one.
     */
    private void takersWill(ManasSkillInstance instance, LivingEntity entity, ServerLevel level, int mode) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 30D, false);
        if (target == null || !target.isAlive() || target == entity || target.isAlliedTo(entity)) {
            if (entity instanceof Player p) {
                p.displayClientMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED), false);
            }
            instance.setCoolDown(20, mode);
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        CompoundTag root = tag.getCompound(TAG_ROOT);
        long now = level.getGameTime();

        // Overwrites any earlier target, so casting again moves the drain to the new target with a
        // fresh duration.
        root.putUUID(TAG_TW_UUID, target.getUUID());
        root.putLong(TAG_TW_END, now + TAKERS_WILL_DURATION);
        // The first drain happens one interval after the cast, not on the cast tick.
        root.putLong(TAG_TW_NEXT, now + TAKERS_WILL_TICK);

        tag.put(TAG_ROOT, root);
        instance.markDirty();

        entity.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
        instance.setCoolDown(CD_TAKERS_WILL, mode);
        instance.addMasteryPoint(entity);
    }

    private void powerHunger(ManasSkillInstance instance, LivingEntity entity, int mode) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 20D, false);
        if (target == null || !target.isAlive() || target == entity) {
            if (entity instanceof Player p) {
                p.displayClientMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED), false);
            }
            instance.setCoolDown(20, mode);
            return;
        }

        double userEp = TensuraStorages.getExistenceFrom(entity).getEP();
        double targetEp = TensuraStorages.getExistenceFrom(target).getEP();
        // Refuses targets holding more than five times the user's EP. Example: with a user at
        // 100k, a target at 500k is allowed and one at 600k is refused.
        if (targetEp > userEp * 5D) {
            if (entity instanceof Player p) {
                p.displayClientMessage(Component.literal("Target EP too high.").withStyle(ChatFormatting.RED), false);
            }
            instance.setCoolDown(40, mode);
            return;
        }

        Skills userSkills = SkillAPI.getSkillsFrom(entity);
        Skills targetSkills = SkillAPI.getSkillsFrom(target);

        // The pool holds only the target's intrinsic, resistance, common and extra skills that the
        // user does not already have.
        List<ManasSkill> pool = new ArrayList<>();
        for (ManasSkillInstance inst : targetSkills.getLearnedSkills()) {
            if (inst == null || !(inst.getSkill() instanceof Skill skill)) continue;
            Skill.SkillType type = skill.getType();
            if (type != Skill.SkillType.INTRINSIC
                    && type != Skill.SkillType.RESISTANCE
                    && type != Skill.SkillType.COMMON
                    && type != Skill.SkillType.EXTRA) {
                continue;
            }
            ManasSkill ms = inst.getSkill();
            if (userSkills.getSkill(ms).isPresent()) continue;
            pool.add(ms);
        }

        if (pool.isEmpty()) {
            if (entity instanceof Player p) {
                p.displayClientMessage(Component.literal("No eligible skills to copy.").withStyle(ChatFormatting.GRAY), false);
            }
            instance.setCoolDown(40, mode);
            return;
        }

        // Uses two independent rolls: 5% gives three copies, otherwise 10% gives two. Overall that
        // is 5% for three, 9.5% for two and 85.5% for one.
        int copies = 1;
        if (entity.getRandom().nextInt(100) < 5) copies = 3;
        else if (entity.getRandom().nextInt(100) < 10) copies = 2;

        List<String> copied = new ArrayList<>();
        int done = 0;
        // Picks without replacement and stops when the pool empties, so a small pool can yield
        // fewer copies than were rolled.
        while (done < copies && !pool.isEmpty()) {
            ManasSkill pick = pool.remove(entity.getRandom().nextInt(pool.size()));
            // Checked again for each pick. If the user already has the skill, its mastery is
            // raised to at least a quarter of max instead of learning it. Example: max 100 and
            // mastery 10 give 25; mastery 40 stays.
            Optional<ManasSkillInstance> existing = SkillAPI.getSkillsFrom(entity).getSkill(pick);
            if (existing.isEmpty()) {
                TensuraSkillInstance copy = new TensuraSkillInstance(pick);
                copy.setMastery(0D);
                // The copy starts at zero mastery and takes this instance's remove time. A failed
                // learn is not counted, but the pick is already out of the pool, so the loop tries
                // another.
                if (SkillHelper.learnSkill(entity, copy, instance.getRemoveTime())) {
                    copied.add(pick.getRegistryName().toString());
                    done++;
                }
                continue;
            }

            ManasSkillInstance learned = existing.get();
            double newMastery = Math.max(learned.getMastery(), learned.getMaxMastery() * 0.25D);
            learned.setMastery(newMastery);
            copied.add(pick.getRegistryName().toString());
            done++;
        }

        if (entity instanceof ServerPlayer sp) {
            // Lists registry names; the list can be empty if every learn attempt failed.
            sp.displayClientMessage(Component.literal("Power Hunger copied: " + String.join(", ", copied)).withStyle(ChatFormatting.GOLD), false);
        }

        entity.swing(InteractionHand.MAIN_HAND, true);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0F, 0.8F);

        instance.setCoolDown(CD_POWER_HUNGER, mode);
        instance.addMasteryPoint(entity);
    }

    /**
     * Catches non-allies within 1.5 blocks of the bounding box, strips their resistance skills,
     * then applies imprisonment at amplifier 1 and anti-skill at amplifier 0 for 600 ticks. The
     * cooldown and mastery apply even when nobody is caught.
     */
    private void room(ManasSkillInstance instance, LivingEntity entity, ServerLevel level, int mode) {
        AABB box = entity.getBoundingBox().inflate(1.5D);
        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box, e ->
                e.isAlive() && e != entity && !e.isAlliedTo(entity)
        );

        for (LivingEntity e : list) {
            disableInfinityPrisonBlockers(e);
            e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT), ROOM_DURATION, 1, false, false, true), entity);
            e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), ROOM_DURATION, 0, false, false, true), entity);
        }

        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.0F);
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.setCoolDown(CD_ROOM, mode);
        instance.addMasteryPoint(entity);
    }

    /**
     * Each non-ally within 2.5 blocks takes spatial and holy damage separately: 0 if that
     * element's nullification is toggled, 2000 with its resistance, otherwise 5000.
     */
    private void divineLifesteal(ManasSkillInstance instance, LivingEntity entity, ServerLevel level, int mode) {
        AABB box = entity.getBoundingBox().inflate(2.5D);
        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box, e ->
                e.isAlive() && e != entity && !e.isAlliedTo(entity)
        );

        DamageSource spaceSrc = createSource(instance, entity, TensuraDamageTypes.SPACE_ELEMENTAL, mode);
        DamageSource holySrc = createSource(instance, entity, TensuraDamageTypes.HOLY_DAMAGE, mode);

        for (LivingEntity t : list) {
            boolean sNull = SkillUtils.isSkillToggled(t, ResistanceSkills.SPATIAL_ATTACK_NULLIFICATION.get());
            boolean sRes = SkillUtils.isSkillToggled(t, ResistanceSkills.SPATIAL_ATTACK_RESISTANCE.get());
            boolean hNull = SkillUtils.isSkillToggled(t, ResistanceSkills.HOLY_ATTACK_NULLIFICATION.get());
            boolean hRes = SkillUtils.isSkillToggled(t, ResistanceSkills.HOLY_ATTACK_RESISTANCE.get());

            float spatialDamage = sNull ? 0F : sRes ? 2000F : 5000F;
            float holyDamage = hNull ? 0F : hRes ? 2000F : 5000F;

            if (spatialDamage > 0F) t.hurt(spaceSrc, spatialDamage);
            if (holyDamage > 0F) t.hurt(holySrc, holyDamage);

            // Healing is 15% of the intended damage, not of the damage actually taken, summed
            // across targets. Example: an unresisted target gives 10000 × 0.15 = 1500; spatial
            // resistance alone gives 7000 → 1050.
            if (spatialDamage > 0F || holyDamage > 0F) {
                entity.heal((spatialDamage + holyDamage) * 0.15F);
            }
        }

        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.0F, 1.0F);
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.setCoolDown(CD_DIVINE_LIFESTEAL, mode);
        instance.addMasteryPoint(entity);
    }

    /**
     * Returns null when the UUID is not a loaded entity in this level or is not a living entity;
     * callers treat null as the target being gone.
     */
    private static LivingEntity getEntityByUuid(ServerLevel level, UUID uuid) {
        Entity e = level.getEntity(uuid);
        return e instanceof LivingEntity le ? le : null;
    }
}
