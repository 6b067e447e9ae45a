/*
 * A toggleable unique skill that lets a player adapt. While it is toggled, each hit can add a
 * capped damage-reduction stack, and enough severance hits grant lasting severance immunity.
 * Resistances still being learned gain extra mastery, and a tick counter periodically adds mastery
 * to every learned skill. Pressing the skill summons a blade item and starts a cooldown. State
 * lives in a sub-tag of the player's persistent data, shared by onTick and the static damage path
 * the hooks call, and most effects also feed mastery back into this skill through
 * addAdaptivePoints.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.registry.TenaddexItems;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.effect.IEffect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;

public class AdaptabilitySkill extends Skill {
    /**
     * Boolean key in an item's custom data that BladeUtil.isBlade checks.
     */
    public static final String TAG_BLADE = "tms_extermination_blade";
    /**
     * Name of the persistent-data sub-tag; the PD_ keys below are stored inside it.
     */
    public static final String PD_ROOT = "tms_adaptability";
    public static final String PD_DR = "drStacks";
    public static final String PD_SEVER_HITS = "severHits";
    public static final String PD_SEVER_IMMUNE = "severImmune";
    public static final String PD_GLOBAL_TICK = "globalTick";

    public static final ResourceLocation SKILL_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "adaptability");

    public AdaptabilitySkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * Tunables are read from the config on every call rather than cached, so changed values apply
     * on the next use.
     */
    private static MoreSkillsConfigs.AdaptabilityConfig cfg() {
        return MoreSkillsConfigs.GRAND.adaptability;
    }

    public double getDefaultAcquiringMagiculeCost() {
        return cfg().obtainCost.get();
    }

    public int getMaxMastery() {
        return cfg().maxMastery.get();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/unique/adaptability.png");
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * The skill has a single mode: nextMode always returns 0 and the mode id is fixed.
     */
    @Override
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean ctrl) {
        return 0;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "adaptability.extermination_blade";
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * Runs only on the server and only while the skill is toggled. Once immunity is earned, any
     * severance damage is cleared every tick. PD_GLOBAL_TICK counts ticks up to the configured
     * interval. For example, with an interval of 1200, counts 1 to 1199 are stored, and at 1200
     * the counter resets to 0 and the global bonus is applied.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        if (!(living instanceof ServerPlayer player)) return;
        if (!instance.isToggled()) return;

        CompoundTag root = getRoot(player);

        if (root.getBoolean(PD_SEVER_IMMUNE)) {
            clearSeveranceDamage(player);
        }

        int t = root.getInt(PD_GLOBAL_TICK) + 1;
        if (t >= cfg().globalMasteryIntervalTicks.get()) {
            t = 0;
            applyGlobalMasteryBonus(player, instance);
        }
        // The counter is kept in persistent data, so it pauses while the skill is untoggled and
        // resumes where it left off.
        root.putInt(PD_GLOBAL_TICK, t);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity living, int keyNumber, int mode) {
        if (!(living instanceof ServerPlayer player)) return;
        if (instance.onCoolDown(mode)) return;

        // Mastery at the moment of pressing decides the blade's enchantments.
        ItemStack blade = BladeUtil.createBladeStack(player, instance.isMastered(player));

        // The blade goes to the main hand if empty, else the off hand, else the inventory, and is
        // dropped at the player only when the inventory is full.
        if (player.getMainHandItem().isEmpty()) player.setItemInHand(InteractionHand.MAIN_HAND, blade);
        else if (player.getOffhandItem().isEmpty()) player.setItemInHand(InteractionHand.OFF_HAND, blade);
        else if (!player.addItem(blade)) player.drop(blade, false);

        instance.setCoolDown(cfg().bladeCooldownTicks.get(), mode);

        addAdaptivePoints(instance, player, 1);

        player.displayClientMessage(
                Component.translatable("tensuramoreskills.skill.adaptability.blade_summon")
                        .withStyle(ChatFormatting.LIGHT_PURPLE),
                true
        );
    }

    /**
     * Does nothing unless the skill is learned and toggled. anced and plain are the severance
     * helper's results with its flag set and unset. The steps run in order: immunity handling,
     * severance counting, stack growth, then reduction.
     */
    public static void handleIncomingDamage(ServerPlayer player, DamageSource source, MutableDamage md) {
        Optional<ManasSkillInstance> opt = getToggledInstance(player);
        if (opt.isEmpty()) return;
        ManasSkillInstance instance = opt.get();

        CompoundTag root = getRoot(player);

        boolean anced = TensuraDamageHelper.isSeveranceDamage(source, player, true);
        boolean plain = TensuraDamageHelper.isSeveranceDamage(source, player, false);
        boolean phys = TensuraDamageHelper.isPhysicalAttack(source);

        // Once immune, an anced hit wipes severance damage and grants a point but still goes on to
        // stacking. A plain severance hit that is not physical is cancelled outright and returns
        // before any stack is added.
        if (root.getBoolean(PD_SEVER_IMMUNE)) {
            if (anced) {
                clearSeveranceDamage(player);
                addAdaptivePoints(instance, player, 1);
            }
            if (plain && !phys) {
                md.amount = 0f;
                md.cancel = true;
                return;
            }
        }

        // Only anced hits count toward immunity; recordSeveranceHit ignores them once immunity is
        // set.
        if (anced) recordSeveranceHit(instance, player, root);

        // Every handled hit adds one stack until the cap is reached, and the cap is higher when
        // the skill is mastered.
        int maxStacks = instance.isMastered(player) ? cfg().maxStacksMastered.get() : cfg().maxStacksNormal.get();
        int stacks = root.getInt(PD_DR);

        if (stacks < maxStacks) {
            root.putInt(PD_DR, stacks + 1);
            addAdaptivePoints(instance, player, 1);
        }

        // Stacks are re-read so the stack just added already reduces this hit. For example, 3
        // stacks at 0.05 each give a multiplier of 0.85, turning 10 damage into 8.5. 20 stacks
        // would give 0.0, which is then raised to the configured minimum.
        stacks = root.getInt(PD_DR);
        if (stacks > 0) {
            float mult = 1f - (float) (stacks * cfg().damageReductionPerHit.get());
            if (mult < cfg().minimumDamageMultiplier.get().floatValue())
                mult = cfg().minimumDamageMultiplier.get().floatValue();
            md.amount *= mult;
        }
    }

    /**
     * Scales only the gain the learning event would add. For example, with old mastery -100,
     * incoming -90 and a multiplier of 2, the holder becomes -100 + 10 × 2 = -80.
     */
    public static void handleResistanceLearning(ManasSkillInstance learnedInstance, LivingEntity living, Changeable<Double> pointHolder) {
        if (!(learnedInstance.getSkill() instanceof ResistSkill)) return;

        // Only resistances that are still being learned (negative mastery) are boosted
        if (learnedInstance.getMastery() >= 0) return;

        Optional<ManasSkillInstance> opt = getToggledInstance(living);
        if (opt.isEmpty()) return;
        ManasSkillInstance adaptiveness = opt.get();

        double oldM = learnedInstance.getMastery();
        double newM = pointHolder.get();
        double gain = newM - oldM;
        // Zero or negative changes are left as they are and earn no adaptive point.
        if (gain <= 0) return;

        double bonus = adaptiveness.isMastered(living) ? cfg().resistanceLearningMultiplierMastered.get() : cfg().resistanceLearningMultiplier.get();
        pointHolder.set(oldM + gain * bonus);

        addAdaptivePoints(adaptiveness, living, 1);
    }

    /**
     * Empty when the entity has no skill storage, has not learned the skill, or has it untoggled.
     */
    private static Optional<ManasSkillInstance> getToggledInstance(LivingEntity living) {
        Skills skills = SkillAPI.getSkillsFrom(living);
        if (skills == null) return Optional.empty();
        Optional<ManasSkillInstance> opt = skills.getSkill(SKILL_ID);
        if (opt.isEmpty()) return Optional.empty();
        ManasSkillInstance inst = opt.get();
        return inst.isToggled() ? opt : Optional.empty();
    }

    /**
     * Zeroes the stored severance amount and its removal time, then marks the effect storage
     * dirty. Any throwable is swallowed so a storage failure cannot interrupt damage handling or
     * ticking.
     */
    private static void clearSeveranceDamage(ServerPlayer player) {
        try {
            IEffect effect = TensuraStorages.getEffectFrom(player);
            if (effect.getSeveranceAmount() > 0) {
                effect.setSeveranceAmount(0f);
                effect.setSeveranceRemoveTime(0);
                effect.markDirty();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Adds the same amount to every learned skill in the collection, this one included if it is
     * listed.
     */
    private static void applyGlobalMasteryBonus(ServerPlayer player, ManasSkillInstance adaptiveness) {
        Skills skills = SkillAPI.getSkillsFrom(player);
        if (skills == null) return;

        Collection<ManasSkillInstance> learnedLive = skills.getLearnedSkills();
        if (learnedLive == null || learnedLive.isEmpty()) return;

        double amount = adaptiveness.isMastered(player)
                ? cfg().globalMasteryBonusMastered.get()
                : cfg().globalMasteryBonus.get();

        // The loop runs over a copy, so mastery changes that alter the live collection cannot
        // disturb iteration. A failure on one skill is swallowed and the rest still receive
        // points.
        List<ManasSkillInstance> snapshot = new ArrayList<>(learnedLive);

        for (ManasSkillInstance inst : snapshot) {
            if (inst == null) continue;
            try {
                inst.addMasteryPoint(player, amount);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Computes base plus the base bonus, plus the mastered bonus when mastered, then caps the sum.
     * For example, base 1 with bonuses 0.5 and 1 gives 2.5, and a cap of 2 yields 2. The cap also
     * limits the base of 5 from immunity.
     */
    private static void addAdaptivePoints(ManasSkillInstance adaptiveness, LivingEntity living, int base) {
        double amount = base + cfg().adaptiveMasteryBaseBonus.get();
        if (adaptiveness.isMastered(living)) {
            amount += cfg().adaptiveMasteryMasteredBonus.get();
        }

        amount = Math.min(amount, cfg().adaptiveMasteryMaxBonus.get());

        try {
            adaptiveness.addMasteryPoint(living, amount);
        } catch (Throwable ignored) {
        }
    }

    /**
     * With a threshold of 3, hits 1 and 2 are only stored, and the third sets immunity, resets the
     * counter, clears severance damage and grants base 5 points.
     */
    private static void recordSeveranceHit(ManasSkillInstance instance, ServerPlayer player, CompoundTag root) {
        if (root.getBoolean(PD_SEVER_IMMUNE)) return;

        int hits = root.getInt(PD_SEVER_HITS) + 1;
        root.putInt(PD_SEVER_HITS, hits);

        if (hits < cfg().severanceHitsForImmunity.get()) return;

        root.putBoolean(PD_SEVER_IMMUNE, true);
        root.putInt(PD_SEVER_HITS, 0);
        clearSeveranceDamage(player);

        player.displayClientMessage(
                Component.translatable("tensuramoreskills.skill.adaptability.severance_immunity")
                        .withStyle(ChatFormatting.AQUA),
                true
        );

        addAdaptivePoints(instance, player, 5);
    }

    /**
     * Creates the sub-tag on first use. The stored compound itself is returned, so writes to it
     * persist in the player's data.
     */
    public static CompoundTag getRoot(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(PD_ROOT)) data.put(PD_ROOT, new CompoundTag());
        return data.getCompound(PD_ROOT);
    }

    /**
     * Carries the possibly reduced amount and a cancel flag, which defaults to false, from
     * handleIncomingDamage back to the hook.
     */
    public static final class MutableDamage {
        public float amount;
        public boolean cancel;

        public MutableDamage(float amount) {
            this.amount = amount;
        }
    }

    public static final class BladeUtil {
        private BladeUtil() {}

        /**
         * Empty stacks are never blades. A stack without custom data is read as an empty tag, so
         * it yields false.
         */
        public static boolean isBlade(ItemStack s) {
            return !s.isEmpty() && s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBoolean(TAG_BLADE);
        }

        /**
         * Builds a fresh blade item and runs the ExterminationBladeItem setup steps on it in
         * order. The mastered flag affects only the enchantments.
         */
        public static ItemStack createBladeStack(ServerPlayer owner, boolean mastered) {
            ItemStack stack = new ItemStack((ItemLike) TenaddexItems.EXTERMINATION_BLADE.get());

            ExterminationBladeItem.markAsBlade(stack);
            ExterminationBladeItem.ensureEp(stack);
            ExterminationBladeItem.applyBladeEnchantments(owner.level(), stack, mastered);
            ExterminationBladeItem.applyBladeName(stack);

            return stack;
        }
    }
}
