/*
 * Makes the player adapt to the damage they take. While the skill is toggled on, each hit either
 * feeds mastery into a learned resistance that resists the damage source, or adds a
 * damage-reduction stack; later damage is scaled down by those stacks. Hits with severance damage
 * are counted, and after enough of them the player becomes permanently immune to severance damage
 * and its blade effect. Pressing the skill gives the player an enchanted blade and starts a
 * cooldown. Every 20 toggled ticks all learned skills gain mastery, and every mastery grant goes
 * through safeAddMastery, which tries several ways to add points.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.enchantment.TensuraEnchantments;
import com.github.prinevo.moreskills.registry.TenaddexItems;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

public class AdaptabilitySkill extends Skill {
    private static final double OBTAIN_COST = 90000d;
    private static final int MAX_MASTERY = 2000;
    /**
     * Fraction of a matching resistance's point requirement that one resisted hit grants as
     * mastery, rounded up before the bonus is added.
     */
    private static final double RESIST_INJECT_FRACTION = 0.20d;
    /**
     * Reduction per stack: 20 stacks give a multiplier of 1 - 20*0.005 = 0.9, and 50 stacks give
     * 0.75.
     */
    private static final float DR_PER_HIT = 0.005f;
    private static final int MAX_STACKS_NORMAL = 50;
    private static final int MAX_STACKS_MASTERED = 90;
    /**
     * The check in recordSeveranceHit is hits > 4, so immunity arrives on the fifth counted
     * severance hit.
     */
    private static final int SEVER_IMMUNE_AFTER = 4;
    public static final String TAG_BLADE = "tms_extermination_blade";
    private static final int BLADE_COOLDOWN = 200;
    /**
     * Sub-compound of the player's persistent data that holds the stacks, severance count,
     * immunity flag and tick counter, so they outlive a single event or tick.
     */
    private static final String PD_ROOT = "tms_adaptability";
    private static final String PD_DR = "drStacks";
    private static final String PD_SEVER_HITS = "severHits";
    private static final String PD_SEVER_IMMUNE = "severImmune";
    private static final String PD_GLOBAL_TICK = "globalTick";
    /**
     * Lazily filled caches shared by every instance. They are volatile so a value resolved on one
     * thread is seen on others; two threads may both resolve it, and the later write wins.
     */
    private static volatile MobEffect CACHED_SEVERANCE_BLADE;
    private static volatile Method CACHED_ADD_MASTERY_ENTITY_INT;
    private static volatile Method CACHED_ADD_MASTERY_INT;

    public AdaptabilitySkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public double getObtainingEpCost() {
        return OBTAIN_COST;
    }

    @Override
    public int getMaxMastery() {
        return MAX_MASTERY;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("tensuramoreskills", "textures/skill/unique/adaptability.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int modes() {
        return 1;
    }

    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        return 1;
    }

    @Override
    public Component getModeName(int mode) {
        return mode == 1 ? Component.m_237115_("tensuramoreskills.skill.mode.adaptability.extermination_blade") : Component.m_237119_();
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Only server players are handled, so every persistent-data change happens on the server.
        if (!(entity instanceof ServerPlayer sp)) return;

        CompoundTag root = getRoot(sp);
        // Runs before the toggle check, so an immune player has the blade effect stripped every
        // tick even with the skill toggled off.
        if (root.m_128471_(PD_SEVER_IMMUNE)) {
            clearSeveranceBladeEffect(sp);
        }

        if (instance.isToggled()) {
            // The counter is kept in persistent data and wraps at 20, so the global bonus fires
            // once every 20 toggled ticks; untoggled ticks pause the count.
            int t = root.m_128451_(PD_GLOBAL_TICK) + 1;
            if (t >= 20) {
                t = 0;
                applyGlobalMasteryBonus(sp, instance);
            }
            root.m_128405_(PD_GLOBAL_TICK, t);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer sp)) return;
        if (instance.onCoolDown()) return;

        CompoundTag root = getRoot(sp);
        boolean severImmune = root.m_128471_(PD_SEVER_IMMUNE);

        // Blade enchantment levels depend on the current immunity flag and on mastery, so a blade
        // summoned later can be stronger than an earlier one.
        ItemStack blade = BladeUtil.createBladeStack(severImmune, instance.isMastered(sp));

        // The blade goes into the empty main hand first, then the empty offhand, then the
        // inventory. If the inventory add fails, the method returns before any cooldown or points
        // are applied.
        if (sp.m_21205_().m_41619_()) {
            sp.m_21008_(InteractionHand.MAIN_HAND, blade);
        } else if (sp.m_21206_().m_41619_()) {
            sp.m_21008_(InteractionHand.OFF_HAND, blade);
        } else if (!sp.m_36356_(blade)) {
            return;
        }

        instance.setCoolDown(BLADE_COOLDOWN);
        // Grants 1 + 15 points, or 1 + 20 when mastered (see addAdaptivePoints).
        addAdaptivePoints(instance, sp, 1);

        sp.m_5661_(
                Component.m_237115_("tensuramoreskills.skill.adaptability.blade_summon").m_130940_(ChatFormatting.LIGHT_PURPLE),
                true
        );
    }

    @Override
    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (event.isCanceled()) return;
        if (!instance.isToggled()) return;

        float amount = event.getAmount();
        // Hits under 1 damage are ignored entirely: they give no stacks, no mastery and no
        // severance count.
        if (amount < 1f) return;

        DamageSource src = event.getSource();
        CompoundTag root = getRoot(sp);

        // Severance counting happens before the resistance lookup, so a severance hit still counts
        // whether or not a resistance matches it.
        if (isSeveranceDamage(src, sp) || hasSeveranceBladeEffect(sp)) {
            recordSeveranceHit(instance, sp, root);
        }

        ResistMatch match = findMatchingResist(sp, src);

        if (match != null) {
            // Example: a requirement of 1000 gives ceil(200) = 200, plus a bonus of 15, for 215. A
            // requirement of 0 is treated as 1, giving ceil(0.2) = 1 + 15 = 16. Large requirements
            // hit the cap of 300.
            int req = Math.max(1, match.resist.pointRequirement());
            int give = (int) Math.ceil(req * RESIST_INJECT_FRACTION);
            give += adaptiveLearningBonus(instance, sp);

            if (give > 300) give = 300;

            safeAddMastery(match.instance, sp, give);
            addAdaptivePoints(instance, sp, 1);
        } else {
            // With no matching resistance the hit adds one reduction stack, up to 50, or 90 when
            // mastered. Once at the cap, the hit gives no stack and no adaptive points.
            int max = instance.isMastered(sp) ? MAX_STACKS_MASTERED : MAX_STACKS_NORMAL;
            int stacks = root.m_128451_(PD_DR);
            if (stacks < max) {
                root.m_128405_(PD_DR, stacks + 1);
                addAdaptivePoints(instance, sp, 1);
            }
        }
    }

    @Override
    public void onTakenDamage(ManasSkillInstance instance, LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (event.isCanceled()) return;

        CompoundTag root = getRoot(sp);

        // The immunity check comes before the toggle check, so severance damage is cancelled
        // outright even while the skill is toggled off.
        if (root.m_128471_(PD_SEVER_IMMUNE) && (isSeveranceDamage(event.getSource(), sp) || hasSeveranceBladeEffect(sp))) {
            event.setCanceled(true);
            clearSeveranceBladeEffect(sp);
            return;
        }

        if (!instance.isToggled()) return;

        int stacks = root.m_128451_(PD_DR);
        if (stacks <= 0) return;

        float mult = 1.0f - (stacks * DR_PER_HIT);
        // The 0.05 floor only takes effect above 190 stacks. The caps of 50 and 90 give minimum
        // multipliers of 0.75 and 0.55.
        if (mult < 0.05f) mult = 0.05f;

        event.setAmount(event.getAmount() * mult);
    }

    // Gives every learned skill the adaptive learning bonus as mastery.
    private static void applyGlobalMasteryBonus(ServerPlayer sp, ManasSkillInstance adaptability) {
        // The learned-skill collection is copied before iterating, so mastery grants that alter
        // the storage do not change the set being looped over.
        final SkillStorage st = SkillAPI.getSkillsFrom(sp);
        if (st == null) return;

        int give = adaptiveLearningBonus(adaptability, sp);

        Collection<ManasSkillInstance> learnedLive = st.getLearnedSkills();
        if (learnedLive == null || learnedLive.isEmpty()) return;

        List<ManasSkillInstance> learned = new ArrayList<>(learnedLive);
        for (ManasSkillInstance inst : learned) {
            if (inst == null) continue;
            safeAddMastery(inst, sp, give);
        }
    }

    /**
     * Tries three routes in order: the Tensura mastery method, then reflective batched methods,
     * then one point per call. An exception in an earlier route falls through to the next.
     */
    private static void safeAddMastery(ManasSkillInstance inst, LivingEntity e, int give) {
        // Zero or negative amounts are dropped before any route is tried.
        if (give <= 0) return;

        try {
            Object skill = inst.getSkill();
            if (skill instanceof TensuraSkill ts) {
                ts.addMasteryPoint(inst, e, give);
                return;
            }
        } catch (Throwable ignored) {
        }

        if (tryInvokeBatchedMastery(inst, e, give)) return;

        // last resort
        for (int i = 0; i < give; i++) {
            try {
                // Adds one point per call and stops at the first failure, so a partial grant is
                // possible.
                inst.addMasteryPoint(e);
            } catch (Throwable ignored) {
                break;
            }
        }
    }

    // Reflective batch caller for (LivingEntity,int) or (int)
    private static boolean tryInvokeBatchedMastery(ManasSkillInstance inst, LivingEntity e, int give) {
        // addMasteryPoint(LivingEntity, int)
        try {
            // The method is looked up on the first instance's runtime class, cached globally, and
            // reused for every later instance. An invoke failure falls through to the
            // single-argument variant.
            Method m = CACHED_ADD_MASTERY_ENTITY_INT;
            if (m == null) {
                m = inst.getClass().getMethod("addMasteryPoint", LivingEntity.class, int.class);
                m.setAccessible(true);
                CACHED_ADD_MASTERY_ENTITY_INT = m;
            }
            m.invoke(inst, e, give);
            return true;
        } catch (Throwable ignored) {
        }

        // addMasteryPoint(int)
        try {
            Method m2 = CACHED_ADD_MASTERY_INT;
            if (m2 == null) {
                m2 = inst.getClass().getMethod("addMasteryPoint", int.class);
                m2.setAccessible(true);
                CACHED_ADD_MASTERY_INT = m2;
            }
            m2.invoke(inst, give);
            return true;
        } catch (Throwable ignored) {
        }

        return false;
    }

    private static int adaptiveLearningBonus(ManasSkillInstance adaptability, LivingEntity e) {
        return adaptability.isMastered(e) ? 20 : 15;
    }

    private static void addAdaptivePoints(ManasSkillInstance adaptability, LivingEntity e, int base) {
        // Example: a base of 10 on a mastered skill gives 10 + 20 = 30, and a base of 1 gives 16
        // or 21. With the bases used here (1 and 10), the cap of 40 is not reached.
        int add = base + (adaptability.isMastered(e) ? 20 : 15);
        if (add > 40) add = 40;
        safeAddMastery(adaptability, e, add);
    }

    /**
     * Returns the first learned resistance, in storage order, whose isDamageResisted accepts the
     * source. A resistance that throws is skipped, and null means no match.
     */
    private static ResistMatch findMatchingResist(ServerPlayer sp, DamageSource src) {
        final SkillStorage st = SkillAPI.getSkillsFrom(sp);
        if (st == null) return null;

        Collection<ManasSkillInstance> learnedLive = st.getLearnedSkills();
        if (learnedLive == null || learnedLive.isEmpty()) return null;

        List<ManasSkillInstance> learned = new ArrayList<>(learnedLive);
        for (ManasSkillInstance inst : learned) {
            if (inst == null) continue;

            Object skill = inst.getSkill();
            if (!(skill instanceof ResistSkill rs)) continue;

            try {
                if (rs.isDamageResisted(src, inst)) return new ResistMatch(rs, inst);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private record ResistMatch(ResistSkill resist, ManasSkillInstance instance) {
    }

    private static CompoundTag getRoot(ServerPlayer sp) {
        CompoundTag pd = sp.getPersistentData();
        // Creates the sub-compound on first access, so reads of absent keys return the tag
        // defaults of 0 and false.
        if (!pd.m_128441_(PD_ROOT)) pd.m_128365_(PD_ROOT, new CompoundTag());
        return pd.m_128469_(PD_ROOT);
    }

    /**
     * First asks SkillUtils. Otherwise it falls back to the damage source's message id and matches
     * "sever" case-insensitively: "severance" counts, "magic" does not. An id with no 's' returns
     * false without lowercasing.
     */
    private static boolean isSeveranceDamage(DamageSource src, LivingEntity victim) {
        try {
            if (SkillUtils.haveSeveranceAttack(src, victim)) return true;
        } catch (Throwable ignored) {
        }
        String id;
        try {
            id = src.m_19385_();
        } catch (Throwable t) {
            id = "";
        }
        if (id == null || id.isEmpty()) return false;
        String s = id;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 's' || c == 'S') {
                String lower = s.toLowerCase();
                return lower.contains("sever");
            }
        }
        return false;
    }

    /**
     * Only a successful registry lookup is cached. A throwing lookup returns null and is retried
     * on the next call.
     */
    private static MobEffect severanceBladeEffect() {
        MobEffect eff = CACHED_SEVERANCE_BLADE;
        if (eff != null) return eff;

        try {
            eff = TensuraMobEffects.SEVERANCE_BLADE.get();
            CACHED_SEVERANCE_BLADE = eff;
            return eff;
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean hasSeveranceBladeEffect(LivingEntity e) {
        try {
            MobEffect eff = severanceBladeEffect();
            return eff != null && e.m_21023_(eff);
        } catch (Throwable t) {
            return false;
        }
    }

    private static void clearSeveranceBladeEffect(LivingEntity e) {
        try {
            MobEffect eff = severanceBladeEffect();
            if (eff != null && e.m_21023_(eff)) e.m_21195_(eff);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The count is stored per player and stops once immunity is set. The fifth hit sets the flag,
     * shows a message, grants base-10 adaptive points (25 or 30) and clears the blade effect.
     */
    private static void recordSeveranceHit(ManasSkillInstance instance, ServerPlayer sp, CompoundTag root) {
        if (root.m_128471_(PD_SEVER_IMMUNE)) return;

        int hits = root.m_128451_(PD_SEVER_HITS) + 1;
        root.m_128405_(PD_SEVER_HITS, hits);

        if (hits > SEVER_IMMUNE_AFTER) {
            root.m_128379_(PD_SEVER_IMMUNE, true);
            sp.m_5661_(Component.m_237115_("tensuramoreskills.skill.adaptability.severance_immunity").m_130940_(ChatFormatting.AQUA), true);
            addAdaptivePoints(instance, sp, 10);
            clearSeveranceBladeEffect(sp);
        }
    }

    public static final class BladeUtil {
        private BladeUtil() {
        }

        public static boolean isBlade(ItemStack s) {
            // A blade is recognised only by the boolean marker tag, not by its item type.
            return !s.m_41619_() && s.m_41782_() && s.m_41783_() != null && s.m_41783_().m_128471_(TAG_BLADE);
        }

        public static ItemStack createBladeStack(boolean severImmune, boolean mastered) {
            ItemStack stack = new ItemStack((ItemLike) TenaddexItems.EXTERMINATION_BLADE.get());

            CompoundTag tag = stack.m_41784_();
            tag.m_128379_(TAG_BLADE, true);
            tag.m_128379_("dummy", true);

            // The stack must already carry its custom tag here, since ensureEp receives the tagged
            // stack.
            ExterminationBladeItem.ensureEp(stack);

            // Severance and Tsukumogami use level 5, or 10 when mastered. The first vanilla
            // enchantment stays at 5, and the second rises from 6 to 8 once the player is
            // severance-immune.
            int lvl = mastered ? 10 : 5;
            stack.m_41663_((Enchantment) TensuraEnchantments.SEVERANCE.get(), lvl);
            stack.m_41663_(Enchantments.f_44986_, 5);
            stack.m_41663_(Enchantments.f_44977_, severImmune ? 8 : 6);
            stack.m_41663_((Enchantment) TensuraEnchantments.TSUKUMOGAMI.get(), lvl);

            // The display name is a literal string, so it is not translated.
            stack.m_41714_(Component.m_237113_("Extermination Blade").m_130940_(ChatFormatting.LIGHT_PURPLE));
            return stack;
        }
    }
}
