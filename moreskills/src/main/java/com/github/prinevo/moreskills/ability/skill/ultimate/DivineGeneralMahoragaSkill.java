/*
 * Runs a toggleable ultimate skill that lets a player adapt to the status effects and damage types
 * it meets, keeping all progress in one compound under the player's persistent data. Public static
 * handlers take a ServerPlayer, look up the skill instance themselves and do nothing unless it is
 * toggled; they count hits per lowercased damage key, raise a learned stage, scale outgoing damage
 * by stage, cut incoming damage for keys the player enabled, and can grant a nullification skill.
 * The framework hooks keep regeneration up, tie a resistance-degradation modifier to mastery,
 * record incoming effects and periodically add mastery to learned skills. Menu helpers build an
 * index-ordered entry list from the stored lists and flip enabled flags by that index. One mode
 * summons a tagged, enchanted blade and the other opens the adaptation menu.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.menu.MahoragaAdaptationMenu;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import com.github.prinevo.moreskills.util.SkillObtainmentHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.enchantment.TensuraEnchantmentHelper;
import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Instance methods are skill-framework hooks working on the given instance; the static methods
 * find the instance through SkillAPI by SKILL_ID and share state only through the player's
 * persistent-data compound.
 */
public class DivineGeneralMahoragaSkill extends Skill {
    /**
     * Registry id used by hasMahoraga, isMahoragaToggled and getMahoragaInstance to find this
     * skill in a player's skill storage.
     */
    public static final ResourceLocation SKILL_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "divine_general_mahoraga");

    /**
     * Tuning values are read through .get() at each use rather than copied into fields.
     */
    private static final MoreSkillsConfigs.DivineGeneralMahoraga CONFIG = MoreSkillsConfigs.GRAND.divineGeneralMahoraga;

    /**
     * Mode indexes; nextMode flips between the two, and onPressed treats any mode other than
     * MODE_SUMMON_SWORD as opening the menu.
     */
    private static final int MODE_SUMMON_SWORD = 0;
    private static final int MODE_ADAPTED = 1;

    /**
     * Key of the compound in getPersistentData that holds every PD_ entry below; root() creates it
     * on first access.
     */
    private static final String PD_ROOT = "tms_mahoraga";
    private static final String PD_TAKEN = "takenHits";                 // Compound(rawKey -> hits taken)
    private static final String PD_HIT_COUNTERS = "hitCounters";        // Compound(targetUUID -> Compound(rawKey -> hits))
    private static final String PD_ADAPTED_EFFECTS = "adaptedEffects";  // List<String>
    private static final String PD_ENABLED_EFFECTS = "enabledEffects";  // List<String>
    private static final String PD_ADAPTED_DAMAGE = "adaptedDamage";    // List<String> (raw keys)
    private static final String PD_ENABLED_DAMAGE = "enabledDamage";    // List<String> (raw keys)
    private static final String PD_LEARNED_STAGE = "learnedStage";      // Compound(rawKey -> int stage)
    /**
     * Stored unclamped from below only; getSelectedIndex clamps it to the current list size when
     * read.
     */
    private static final String PD_SELECTED_INDEX = "selectedIndex";
    /**
     * Counts toggled ticks toward the next learning bonus; it lives in the root compound, so a
     * death clone starts it again at zero.
     */
    private static final String PD_GLOBAL_TICK = "globalTick";

    /**
     * Boolean custom-data flag that marks a stack as a summoned blade; isBlade reads it and
     * createBladeStack sets it.
     */
    public static final String TAG_BLADE = "tms_extermination_blade";

    /**
     * A single fixed id, so addOrReplacePermanentModifier keeps at most one such modifier on the
     * attribute and removeModifier can find it.
     */
    private static final ResourceLocation MAHORAGA_DEGRADE_ID =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "mahoraga_resistance_degradation");

    /**
     * Reflected addMasteryPoint overloads, cached after the first successful lookup and then
     * reused for every instance; volatile so a method cached on one thread is seen by others.
     */
    private static volatile Method CACHED_ADD_MASTERY_ENTITY_INT;
    private static volatile Method CACHED_ADD_MASTERY_INT;

    public DivineGeneralMahoragaSkill() {
        super(SkillType.ULTIMATE);
    }

    public double getDefaultAcquiringMagiculeCost() {
        return MoreSkillsConfigs.GRAND.divineGeneralMahoraga.acquirementMagiculeCost.get();
    }

    /**
     * Zero mastery is granted on acquisition.
     */
    public int getAcquirementMastery(LivingEntity entity) {
        return 0;
    }

    /**
     * Delegates to SkillObtainmentHelper with the configured magicule cost, required skill id and
     * whether that skill must be mastered.
     */
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return SkillObtainmentHelper.canAcquire(
                entity,
                MoreSkillsConfigs.GRAND.divineGeneralMahoraga.acquirementMagiculeCost.get(),
                MoreSkillsConfigs.GRAND.divineGeneralMahoraga.requiredSkillId.get(),
                MoreSkillsConfigs.GRAND.divineGeneralMahoraga.requiredSkillMustBeMastered.get()
        );
    }

    @Override
    public @NotNull ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/ultimate/mahoraga.png");
    }

    /**
     * The skill can always be toggled, which is what gates the passive handlers below.
     */
    public boolean canBeToggled(ManasSkillInstance instance, @NotNull LivingEntity livingEntity) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    /**
     * With only two modes, stepping forward or backward lands on the same mode, so the direction
     * flag does not matter.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean backwards) {
        return currentMode == MODE_SUMMON_SWORD ? MODE_ADAPTED : MODE_SUMMON_SWORD;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Indexes outside the two known modes fall back to the parent's id; getModeName below does
        // the same for display names.
        return switch (mode) {
            case MODE_SUMMON_SWORD -> "divine_general_mahoraga.summon_sword";
            case MODE_ADAPTED -> "divine_general_mahoraga.adapted";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public net.minecraft.network.chat.Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_SUMMON_SWORD -> net.minecraft.network.chat.Component.translatable("tensuramoreskills.skill.mode.divine_general_mahoraga.summon_sword");
            case MODE_ADAPTED -> net.minecraft.network.chat.Component.translatable("tensuramoreskills.skill.mode.divine_general_mahoraga.adapted");
            default -> super.getModeName(instance, mode);
        };
    }

    /**
     * Lets onTick run on every tick; onTick itself exits for non-players and while untoggled.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        applyInfiniteRegen(entity);
        syncMasteredDegradationModifier(instance, entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION));
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        syncMasteredDegradationModifier(instance, entity);
    }

    /**
     * Adds the same modifier, with the same id and configured value, that
     * syncMasteredDegradationModifier adds for a mastered instance.
     */
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        var attr = entity.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
        if (attr == null) return;

        attr.addOrReplacePermanentModifier(new AttributeModifier(
                MAHORAGA_DEGRADE_ID,
                CONFIG.masteredResistanceDegradationBonus.get(),
                AttributeModifier.Operation.ADD_VALUE
        ));
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        var attr = entity.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
        if (attr == null) return;
        attr.removeModifier(MAHORAGA_DEGRADE_ID);
    }

    /**
     * Re-applies or removes the modifier on the respawned player according to current mastery.
     */
    public void onRespawn(ManasSkillInstance instance, ServerPlayer owner, boolean keepEverything) {
        syncMasteredDegradationModifier(instance, owner);
    }

    /**
     * Records each newly seen effect id in the adapted list, with an action-bar message, the first
     * time it lands on a toggled server player. The result is true for non-players, an untoggled
     * skill, a missing instance or an unregistered effect, and otherwise the negation of whether
     * the id is in the enabled list, so only enabled effects yield false.
     */
    public boolean onEffectAdded(ManasSkillInstance instance,
                                 LivingEntity entity,
                                 @Nullable Entity sourceEntity,
                                 Changeable<MobEffectInstance> changeable) {
        if (!(entity instanceof ServerPlayer player)) return true;
        if (!instance.isToggled()) return true;

        MobEffectInstance incoming = changeable.get();
        if (incoming == null) return true;

        Holder<MobEffect> effectHolder = incoming.getEffect();
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(effectHolder.value());
        if (id == null) return true;

        String key = id.toString();
        CompoundTag root = root(player);

        // Type 8 is the NBT string tag id; getList hands back a fresh empty list when the key is
        // missing, which is why the modified list is put back into the root on the next lines.
        ListTag adapted = root.getList(PD_ADAPTED_EFFECTS, 8);
        if (!containsString(adapted, key)) {
            adapted.add(StringTag.valueOf(key));
            root.put(PD_ADAPTED_EFFECTS, sanitizeStringList(adapted));
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.divine_general_mahoraga.adapted_effect", key), true);
        }

        ListTag enabled = root.getList(PD_ENABLED_EFFECTS, 8);
        return !containsString(enabled, key);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        if (!instance.isToggled()) return;

        applyInfiniteRegen(player);
        syncMasteredDegradationModifier(instance, player);

        CompoundTag r = root(player);

        // Example with an interval of 200: the counter climbs 1 to 199, reaches 200, resets to 0
        // and grants the bonus, so the bonus fires once per 200 toggled ticks; an interval of 1 or
        // less fires it every tick.
        int t = r.getInt(PD_GLOBAL_TICK) + 1;
        if (t >= CONFIG.learningBonusIntervalTicks.get()) {
            t = 0;
            applyLearningBonus(player, instance, CONFIG.learningBonusAmount.get());
        }
        r.putInt(PD_GLOBAL_TICK, t);

        adaptCurrentlyActiveEffects(player);
        cleanseEnabledEffects(player);
    }

    /**
     * Works on the server player only; the summon mode has its own cooldown, and any other mode
     * opens the adaptation menu whether or not the skill is toggled.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int screenIndex, int mode) {
        if (!(entity instanceof ServerPlayer player)) return;

        if (mode == MODE_SUMMON_SWORD) {
            if (instance.onCoolDown(mode)) return;

            // Owning a blade anywhere in the inventory blocks a second summon: the player gets a
            // grey message and the shorter configured cooldown instead of a new stack.
            if (hasBladeAnywhere(player)) {
                player.displayClientMessage(
                        Component.translatable("tensuramoreskills.skill.divine_general_mahoraga.sword_summon")
                                .withStyle(ChatFormatting.GRAY),
                        true
                );
                instance.setCoolDown(CONFIG.bladeAlreadyOwnedCooldownTicks.get(), mode);
                return;
            }

            // Mastery chooses the mastered enchantment levels for the three enchantments that have
            // them.
            ItemStack blade = BladeUtil.createBladeStack(player, instance.isMastered(player));

            // Placement order is empty main hand, then empty offhand, then any inventory slot; if
            // addItem fails the method returns before setting a cooldown, so the player can try
            // again at once.
            if (player.getMainHandItem().isEmpty()) {
                player.setItemInHand(InteractionHand.MAIN_HAND, blade);
            } else if (player.getOffhandItem().isEmpty()) {
                player.setItemInHand(InteractionHand.OFF_HAND, blade);
            } else if (!player.addItem(blade)) {
                return;
            }

            instance.setCoolDown(CONFIG.bladeCooldownTicks.get(), mode);
            player.displayClientMessage(
                    Component.translatable("tensuramoreskills.skill.divine_general_mahoraga.sword_summon")
                            .withStyle(ChatFormatting.LIGHT_PURPLE),
                    true
            );
            return;
        }

        openAdaptationMenu(player, instance.isToggled());
    }

    /**
     * Counts a survived hit of this damage key, raises the learned stage from the taken count, and
     * at the configured hit count grants the matching nullification skill. Example with
     * gainNullAfterHits 10: the tenth survived hit of a key containing "fire" maps to the fire
     * bucket and teaches flame-attack nullification if the player lacks it.
     */
    public static void handleIncomingDamage(ServerPlayer player, DamageSource source, float amount) {
        Optional<ManasSkillInstance> opt = getMahoragaInstance(player);
        if (opt.isEmpty()) return;

        ManasSkillInstance instance = opt.get();
        if (!instance.isToggled()) return;
        // A hit at least as large as current health is not counted at all, so would-be lethal
        // damage never feeds adaptation.
        if (amount >= player.getHealth()) return;

        String rawKey = rawDamageKey(source);
        String bucket = bucketFromRaw(rawKey);

        // The key joins the adapted damage list before counting, which is what makes it appear in
        // the menu.
        rememberDamageKey(player, rawKey);
        adaptCurrentlyActiveEffects(player);

        CompoundTag root = root(player);
        CompoundTag taken = root.getCompound(PD_TAKEN);
        int newTaken = taken.getInt(rawKey) + 1;
        taken.putInt(rawKey, newTaken);
        root.put(PD_TAKEN, taken);

        // The stage only moves up; a smaller target never lowers a stage already learned from
        // outgoing hits.
        int targetStage = stageFromTaken(newTaken);
        int learned = getLearnedStage(player, rawKey);
        if (targetStage > learned) {
            setLearnedStage(player, rawKey, targetStage);
        }

        // Runs on every hit at or past the threshold; learnIfMissing makes the repeats no-ops, and
        // buckets with no resistance pair grant nothing.
        if (newTaken >= CONFIG.gainNullAfterHits.get()) {
            ResistPair pair = resolveResistPair(bucket);
            if (pair != null && pair.nullificationId() != null) {
                learnIfMissing(player, pair.nullificationId());
            }
        }

        syncMasteredDegradationModifier(instance, player);
    }

    /**
     * Counts hits this player deals per victim and damage key and raises the learned stage from
     * that per-victim count. Example with stage2BuiltHits 5: the fifth hit of one key on one
     * victim lifts the stage to 2; hitting a new victim restarts that count at 1, but the stage
     * stays at 2.
     */
    public static void handleOutgoingDamage(ServerPlayer player, LivingEntity victim, DamageSource source) {
        Optional<ManasSkillInstance> opt = getMahoragaInstance(player);
        if (opt.isEmpty()) return;

        ManasSkillInstance instance = opt.get();
        if (!instance.isToggled()) return;

        String rawKey = rawDamageKey(source);
        rememberDamageKey(player, rawKey);

        int built = incHitCount(player, victim, rawKey);
        int cur = getLearnedStage(player, rawKey);
        int targetStage = stageFromBuilt(built);

        // Taking the max means the stage is written only when the per-victim count has passed the
        // current stage.
        targetStage = Math.max(targetStage, cur);
        if (targetStage > cur) {
            setLearnedStage(player, rawKey, targetStage);
        }

        syncMasteredDegradationModifier(instance, player);
    }

    /**
     * Scales outgoing damage for keys with a learned stage of at least 1. Example: stage 3 with a
     * configured multiplier of 1.5 and a mastered bonus of 0.25 multiplies the event's current
     * damage by 1.75; stage 1 gets 1.0 plus the bonus, and stage 0 returns early so no bonus
     * applies.
     */
    public static void handleOutgoingStageEffects(ServerPlayer player, LivingEntity victim, DamageSource source, LivingDamageEvent.Pre pre) {
        Optional<ManasSkillInstance> opt = getMahoragaInstance(player);
        if (opt.isEmpty()) return;

        ManasSkillInstance instance = opt.get();
        if (!instance.isToggled()) return;

        String rawKey = rawDamageKey(source);
        int stage = getLearnedStage(player, rawKey);
        if (stage <= 0) return;

        float mul = getOutgoingStageDamageMultiplier(rawKey, stage);
        if (instance.isMastered(player)) {
            mul += CONFIG.masteredOutgoingDamageBonus.get().floatValue();
        }
        pre.setNewDamage(pre.getNewDamage() * mul);

        applyOutgoingStageDisruption(victim, stage);
    }

    /**
     * Cuts incoming damage only for damage keys the player has switched on in the menu, using a
     * percentage that grows with hits taken of that key.
     */
    public static void handlePostDamageReduction(ServerPlayer player, DamageSource source, LivingDamageEvent.Pre pre) {
        Optional<ManasSkillInstance> opt = getMahoragaInstance(player);
        if (opt.isEmpty()) return;

        ManasSkillInstance instance = opt.get();
        if (!instance.isToggled()) return;

        String rawKey = rawDamageKey(source);

        // rememberDamageKey returns true when the key is new; active effects are recorded here
        // only when the key was already known.
        if (!rememberDamageKey(player, rawKey)) {
            adaptCurrentlyActiveEffects(player);
        }

        ListTag enabled = root(player).getList(PD_ENABLED_DAMAGE, 8);
        if (!containsString(enabled, rawKey)) return;

        int dr = getDamageReduction(player, rawKey, instance.isMastered(player));
        // Example: a 30 percent reduction gives a multiplier of 0.7; 100 percent or more would
        // give zero or less, so the floor of 0.01 keeps at least one percent of the damage.
        float mul = 1.0F - dr / 100.0F;
        if (mul < 0.01F) mul = 0.01F;

        pre.setNewDamage(pre.getNewDamage() * mul);

        syncMasteredDegradationModifier(instance, player);
    }

    /**
     * The server menu gets the player and toggle state, and the same state is written into the
     * opening buffer through writeExtraData for the client side.
     */
    public static void openAdaptationMenu(ServerPlayer player, boolean toggled) {
        player.openMenu(
                new SimpleMenuProvider(
                        (containerId, inv, p) -> MahoragaAdaptationMenu.server(containerId, inv, player, toggled),
                        Component.translatable("tensuramoreskills.skill.divine_general_mahoraga")
                ),
                buf -> MahoragaAdaptationMenu.writeExtraData(player, buf, toggled)
        );
    }

    /**
     * The client index is checked against a list rebuilt now, so a stale or out-of-range index
     * from the client is dropped.
     */
    public static void selectAdaptationEntry(ServerPlayer player, int clientScroll) {
        List<MahoragaAdaptationMenu.Entry> entries = buildMenuEntries(player);
        if (clientScroll < 0 || clientScroll >= entries.size()) return;
        setSelectedIndex(player, clientScroll);
    }

    /**
     * Resolves the index against the rebuilt list, whose order puts effects first and damage keys
     * after, then flips the entry's enabled flag and reports the new state on the action bar.
     */
    public static void toggleAdaptationEntry(ServerPlayer player, int clientScroll) {
        List<MahoragaAdaptationMenu.Entry> entries = buildMenuEntries(player);
        if (clientScroll < 0 || clientScroll >= entries.size()) return;

        MahoragaAdaptationMenu.Entry entry = entries.get(clientScroll);
        setSelectedIndex(player, clientScroll);

        boolean nowOn;
        if (entry.damage()) {
            nowOn = toggleDamage(player, entry.id());
        } else {
            nowOn = toggleEffect(player, entry.id());
            // An effect just switched on is removed at once instead of waiting for the next
            // cleanse in onTick.
            if (nowOn) removeEnabledEffectNow(player, entry.id());
        }

        player.displayClientMessage(
                Component.translatable(
                        nowOn
                                ? "tensuramoreskills.skill.divine_general_mahoraga.toggled_on"
                                : "tensuramoreskills.skill.divine_general_mahoraga.toggled_off",
                        entry.id()
                ),
                true
        );
    }

    /**
     * Returns false when the player has no skill storage or the skill is not registered; the two
     * lookups below follow the same pattern.
     */
    public static boolean hasMahoraga(ServerPlayer player) {
        Skills skills = SkillAPI.getSkillsFrom(player);
        if (skills == null) return false;

        var manasSkill = SkillAPI.getSkillRegistry().get(SKILL_ID);
        if (manasSkill == null) return false;

        return skills.getSkill(manasSkill).isPresent();
    }

    public static boolean isMahoragaToggled(ServerPlayer player) {
        Skills skills = SkillAPI.getSkillsFrom(player);
        if (skills == null) return false;

        var manasSkill = SkillAPI.getSkillRegistry().get(SKILL_ID);
        if (manasSkill == null) return false;

        return skills.getSkill(manasSkill)
                .map(ManasSkillInstance::isToggled)
                .orElse(false);
    }

    public static Optional<ManasSkillInstance> getMahoragaInstance(ServerPlayer player) {
        Skills skills = SkillAPI.getSkillsFrom(player);
        if (skills == null) return Optional.empty();

        var manasSkill = SkillAPI.getSkillRegistry().get(SKILL_ID);
        if (manasSkill == null) return Optional.empty();

        return skills.getSkill(manasSkill);
    }

    /**
     * Rewrites the four id lists trimmed, deduplicated and without blanks; counters, stages and
     * the selected index are left as stored.
     */
    public static void sanitizeOnLogin(ServerPlayer player) {
        CompoundTag r = root(player);
        r.put(PD_ADAPTED_EFFECTS, sanitizeStringList(r.getList(PD_ADAPTED_EFFECTS, 8)));
        r.put(PD_ENABLED_EFFECTS, sanitizeStringList(r.getList(PD_ENABLED_EFFECTS, 8)));
        r.put(PD_ADAPTED_DAMAGE, sanitizeStringList(r.getList(PD_ADAPTED_DAMAGE, 8)));
        r.put(PD_ENABLED_DAMAGE, sanitizeStringList(r.getList(PD_ENABLED_DAMAGE, 8)));
    }

    /**
     * A non-death clone copies the whole compound. After a death only the adapted and enabled
     * effect lists carry over; damage lists, taken and per-victim counters and learned stages
     * start empty, and the selected index and tick counter are dropped. The result is sanitized
     * and stored on the new player.
     */
    public static void onClone(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean death) {
        // Reads without creating the root on the old player; a missing root yields empty lists on
        // the new one.
        CompoundTag oldRoot = getRootOrEmpty(oldPlayer);

        CompoundTag newRoot;
        if (!death) {
            newRoot = oldRoot.copy();
        } else {
            newRoot = new CompoundTag();
            newRoot.put(PD_ADAPTED_EFFECTS, oldRoot.getList(PD_ADAPTED_EFFECTS, 8).copy());
            newRoot.put(PD_ENABLED_EFFECTS, oldRoot.getList(PD_ENABLED_EFFECTS, 8).copy());

            newRoot.put(PD_ADAPTED_DAMAGE, new ListTag());
            newRoot.put(PD_ENABLED_DAMAGE, new ListTag());

            newRoot.put(PD_TAKEN, new CompoundTag());
            newRoot.put(PD_HIT_COUNTERS, new CompoundTag());
            newRoot.put(PD_LEARNED_STAGE, new CompoundTag());
        }

        newRoot.put(PD_ADAPTED_EFFECTS, sanitizeStringList(newRoot.getList(PD_ADAPTED_EFFECTS, 8)));
        newRoot.put(PD_ENABLED_EFFECTS, sanitizeStringList(newRoot.getList(PD_ENABLED_EFFECTS, 8)));
        newRoot.put(PD_ADAPTED_DAMAGE, sanitizeStringList(newRoot.getList(PD_ADAPTED_DAMAGE, 8)));
        newRoot.put(PD_ENABLED_DAMAGE, sanitizeStringList(newRoot.getList(PD_ENABLED_DAMAGE, 8)));

        newPlayer.getPersistentData().put(PD_ROOT, newRoot);
    }

    /**
     * Effect entries come first with stage and reduction set to zero, then one entry per adapted
     * damage key with its learned stage and current reduction. selectAdaptationEntry and
     * toggleAdaptationEntry rely on this exact order for their indexes.
     */
    public static List<MahoragaAdaptationMenu.Entry> buildMenuEntries(ServerPlayer player) {
        CompoundTag root = root(player);
        List<MahoragaAdaptationMenu.Entry> out = new ArrayList<>();

        ListTag adaptedEffects = root.getList(PD_ADAPTED_EFFECTS, 8);
        ListTag enabledEffects = root.getList(PD_ENABLED_EFFECTS, 8);
        for (int i = 0; i < adaptedEffects.size(); i++) {
            String id = adaptedEffects.getString(i);
            out.add(new MahoragaAdaptationMenu.Entry(false, id, containsString(enabledEffects, id), 0, 0));
        }

        ListTag adaptedDamage = root.getList(PD_ADAPTED_DAMAGE, 8);
        ListTag enabledDamage = root.getList(PD_ENABLED_DAMAGE, 8);
        CompoundTag learnedStage = root.getCompound(PD_LEARNED_STAGE);

        // Mastery is looked up once and reused for every damage entry's reduction.
        boolean mastered = getMahoragaInstance(player).map(inst -> inst.isMastered(player)).orElse(false);

        for (int i = 0; i < adaptedDamage.size(); i++) {
            String id = adaptedDamage.getString(i);
            out.add(new MahoragaAdaptationMenu.Entry(
                    true,
                    id,
                    containsString(enabledDamage, id),
                    learnedStage.getInt(id),
                    getDamageReduction(player, id, mastered)
            ));
        }

        return out;
    }

    /**
     * Example: a stored 7 with a list of 3 returns 2; an empty list returns 0 without reading the
     * stored value.
     */
    public static int getSelectedIndex(ServerPlayer player, int listSize) {
        if (listSize <= 0) return 0;
        CompoundTag r = root(player);
        return Math.max(0, Math.min(listSize - 1, r.getInt(PD_SELECTED_INDEX)));
    }

    public static void setSelectedIndex(ServerPlayer player, int idx) {
        // Negative indexes are stored as 0; the upper bound is applied only when read.
        root(player).putInt(PD_SELECTED_INDEX, Math.max(0, idx));
    }

    /**
     * Turns each enabled effect id into a registry holder; ids that no longer resolve, or have no
     * holder, are skipped. An untoggled skill or a non-player gets an empty list.
     */
    public @NotNull List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, @NotNull LivingEntity entity) {
        List<Holder<MobEffect>> immunes = new ArrayList<>();
        if (!instance.isToggled()) return immunes;
        if (!(entity instanceof ServerPlayer player)) return immunes;

        ListTag enabled = root(player).getList(PD_ENABLED_EFFECTS, 8);
        for (int i = 0; i < enabled.size(); i++) {
            String id = enabled.getString(i);
            MobEffect effect = resolveEffectCached(id);
            if (effect == null) continue;

            ResourceLocation rl = BuiltInRegistries.MOB_EFFECT.getKey(effect);
            if (rl == null) continue;

            var ref = BuiltInRegistries.MOB_EFFECT.getHolder(ResourceKey.create(Registries.MOB_EFFECT, rl));
            ref.ifPresent(immunes::add);
        }
        return immunes;
    }

    /**
     * Flips membership of the effect id in the enabled list and returns the new state; the list is
     * stored back deduplicated.
     */
    private static boolean toggleEffect(ServerPlayer player, String effectId) {
        CompoundTag root = root(player);
        ListTag enabled = root.getList(PD_ENABLED_EFFECTS, 8);

        boolean nowOn;
        if (containsString(enabled, effectId)) {
            removeString(enabled, effectId);
            nowOn = false;
        } else {
            enabled.add(StringTag.valueOf(effectId));
            nowOn = true;
        }

        root.put(PD_ENABLED_EFFECTS, sanitizeStringList(enabled));
        return nowOn;
    }

    private static boolean toggleDamage(ServerPlayer player, String key) {
        CompoundTag root = root(player);
        ListTag enabled = root.getList(PD_ENABLED_DAMAGE, 8);

        // Damage keys are lowercased so they match the lowercase keys rawDamageKey produces.
        String normalized = key.toLowerCase(Locale.ROOT);

        boolean nowOn;
        if (containsString(enabled, normalized)) {
            removeString(enabled, normalized);
            nowOn = false;
        } else {
            enabled.add(StringTag.valueOf(normalized));
            nowOn = true;
        }

        root.put(PD_ENABLED_DAMAGE, sanitizeStringList(enabled));
        return nowOn;
    }

    /**
     * Adds the id of each active effect that is not yet adapted, messaging once per new id, and
     * returns whether any were added; the list is written back only when something changed.
     */
    private static boolean adaptCurrentlyActiveEffects(ServerPlayer player) {
        CompoundTag root = root(player);
        ListTag adapted = root.getList(PD_ADAPTED_EFFECTS, 8);

        boolean changed = false;

        for (MobEffectInstance inst : player.getActiveEffects()) {
            if (inst == null) continue;
            ResourceLocation rl = BuiltInRegistries.MOB_EFFECT.getKey(inst.getEffect().value());
            if (rl == null) continue;

            String id = rl.toString();
            if (!containsString(adapted, id)) {
                adapted.add(StringTag.valueOf(id));
                changed = true;
                player.displayClientMessage(Component.translatable("tensuramoreskills.skill.divine_general_mahoraga.adapted_effect", id), true);
            }
        }

        if (changed) {
            root.put(PD_ADAPTED_EFFECTS, sanitizeStringList(adapted));
        }
        return changed;
    }

    private static void cleanseEnabledEffects(ServerPlayer player) {
        ListTag enabled = root(player).getList(PD_ENABLED_EFFECTS, 8);
        if (enabled.isEmpty()) return;

        // Iterates over a copy because removeEffect changes the player's active effects while the
        // loop runs.
        for (MobEffectInstance inst : new ArrayList<>(player.getActiveEffects())) {
            if (inst == null) continue;

            Holder<MobEffect> holder = inst.getEffect();
            ResourceLocation rl = BuiltInRegistries.MOB_EFFECT.getKey(holder.value());
            if (rl == null) continue;

            if (containsString(enabled, rl.toString())) {
                player.removeEffect(holder);
            }
        }
    }

    /**
     * Resolves the stored id to a holder and removes that effect; an id that no longer resolves is
     * ignored.
     */
    private static void removeEnabledEffectNow(ServerPlayer player, String effectId) {
        MobEffect effect = resolveEffectCached(effectId);
        if (effect == null) return;

        ResourceLocation rl = BuiltInRegistries.MOB_EFFECT.getKey(effect);
        if (rl == null) return;

        var holderOpt = BuiltInRegistries.MOB_EFFECT.getHolder(ResourceKey.create(Registries.MOB_EFFECT, rl));
        holderOpt.ifPresent(player::removeEffect);
    }

    /**
     * Players get instant regeneration and other entities self regeneration, each re-added when
     * missing, when its remaining time drops below the refresh threshold or when its amplifier
     * differs. Example: refresh below 100 with duration 400 reapplies the effect once under 100
     * ticks remain, so it does not lapse while the skill ticks. The three false flags make it
     * non-ambient, without particles and without an icon.
     */
    private static void applyInfiniteRegen(LivingEntity entity) {
        if (entity instanceof Player) {
            var ref = TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION);
            MobEffectInstance inst = entity.getEffect(ref);

            if (inst == null
                    || inst.getDuration() < CONFIG.playerRegenRefreshBelowTicks.get()
                    || inst.getAmplifier() != CONFIG.playerRegenAmplifier.get()) {

                entity.addEffect(new MobEffectInstance(
                        ref,
                        CONFIG.playerRegenDurationTicks.get(),
                        CONFIG.playerRegenAmplifier.get(),
                        false,
                        false,
                        false
                ));
            }
        } else {
            var ref = TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION);
            MobEffectInstance inst = entity.getEffect(ref);

            if (inst == null
                    || inst.getDuration() < CONFIG.mobRegenRefreshBelowTicks.get()
                    || inst.getAmplifier() != CONFIG.mobRegenAmplifier.get()) {

                entity.addEffect(new MobEffectInstance(
                        ref,
                        CONFIG.mobRegenDurationTicks.get(),
                        CONFIG.mobRegenAmplifier.get(),
                        false,
                        false,
                        false
                ));
            }
        }
    }

    /**
     * Gives the bonus to every other learned skill and then once to this skill; the snapshot
     * shields the loop from changes to the learned list, and a failure reading it leaves the
     * snapshot empty so only this skill gains.
     */
    private static void applyLearningBonus(ServerPlayer player, ManasSkillInstance mahoragaInstance, int give) {
        Skills skills = SkillAPI.getSkillsFrom(player);
        if (skills == null) return;

        List<ManasSkillInstance> snapshot = new ArrayList<>();
        try {
            snapshot.addAll(skills.getLearnedSkills());
        } catch (Throwable ignored) {
        }

        for (ManasSkillInstance inst : snapshot) {
            // Skips both this exact instance and any other instance of the same skill, so the
            // skill is not paid twice.
            if (inst == null || inst == mahoragaInstance || inst.getSkill() == mahoragaInstance.getSkill()) continue;
            safeAddMastery(inst, player, give);
        }
        // Mahoraga is skipped in the loop and gains the bonus once here.
        safeAddMastery(mahoragaInstance, player, give);
    }

    /**
     * Does nothing for zero or negative amounts; tries a single batched call first, else adds
     * points one at a time and stops at the first exception.
     */
    private static void safeAddMastery(ManasSkillInstance inst, LivingEntity owner, int give) {
        if (give <= 0) return;

        if (tryInvokeBatchedMastery(inst, owner, give)) return;

        for (int i = 0; i < give; i++) {
            try {
                inst.addMasteryPoint(owner);
            } catch (Throwable ignored) {
                break;
            }
        }
    }

    // Looks up a batched addMasteryPoint overload by reflection, falling back to the int-only one.
    private static boolean tryInvokeBatchedMastery(ManasSkillInstance inst, LivingEntity owner, int give) {
        // The cached method is reused for every later instance whatever its class; when getMethod
        // fails nothing is cached, so the lookup is repeated on each call, and any failure falls
        // through to the int-only overload.
        try {
            Method m2 = CACHED_ADD_MASTERY_ENTITY_INT;
            if (m2 == null) {
                Class<?> c = inst.getClass();
                m2 = c.getMethod("addMasteryPoint", LivingEntity.class, int.class);
                m2.setAccessible(true);
                CACHED_ADD_MASTERY_ENTITY_INT = m2;
            }
            m2.invoke(inst, owner, give);
            return true;
        } catch (Throwable ignored) {
        }

        try {
            Method m1 = CACHED_ADD_MASTERY_INT;
            if (m1 == null) {
                Class<?> c = inst.getClass();
                m1 = c.getMethod("addMasteryPoint", int.class);
                m1.setAccessible(true);
                CACHED_ADD_MASTERY_INT = m1;
            }
            m1.invoke(inst, give);
            return true;
        } catch (Throwable ignored) {
        }

        return false;
    }

    /**
     * Adds the configured ADD_VALUE modifier while mastered and removes it otherwise; it is called
     * from the hooks and damage handlers so the attribute keeps following mastery.
     */
    private static void syncMasteredDegradationModifier(ManasSkillInstance instance, LivingEntity owner) {
        var attr = owner.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
        if (attr == null) return;

        if (instance.isMastered(owner)) {
            attr.addOrReplacePermanentModifier(new AttributeModifier(
                    MAHORAGA_DEGRADE_ID,
                    CONFIG.masteredResistanceDegradationBonus.get(),
                    AttributeModifier.Operation.ADD_VALUE
            ));
        } else {
            attr.removeModifier(MAHORAGA_DEGRADE_ID);
        }
    }

    /**
     * Returns true only when the key was newly added to the adapted damage list.
     */
    private static boolean rememberDamageKey(ServerPlayer player, String rawKey) {
        CompoundTag root = root(player);
        ListTag adapted = root.getList(PD_ADAPTED_DAMAGE, 8);

        if (!containsString(adapted, rawKey)) {
            adapted.add(StringTag.valueOf(rawKey));
            root.put(PD_ADAPTED_DAMAGE, sanitizeStringList(adapted));
            return true;
        }
        return false;
    }

    /**
     * Increments the count for this key under the victim's UUID and returns the new value.
     * Example: the third fire hit on one victim returns 3 while a different victim's count is
     * untouched. getCompound gives a fresh compound for a new victim, hence the two puts.
     */
    private static int incHitCount(ServerPlayer player, LivingEntity victim, String rawKey) {
        CompoundTag root = root(player);
        CompoundTag counters = root.getCompound(PD_HIT_COUNTERS);

        String vKey = victim.getUUID().toString();
        CompoundTag perVictim = counters.getCompound(vKey);

        int next = perVictim.getInt(rawKey) + 1;
        perVictim.putInt(rawKey, next);

        counters.put(vKey, perVictim);
        root.put(PD_HIT_COUNTERS, counters);

        return next;
    }

    /**
     * Thresholds are tested from stage 5 down, so the highest reached wins; any single hit gives
     * stage 1. Example with stage 2 at 5 and stage 3 at 10: seven hits give stage 2.
     */
    private static int stageFromBuilt(int builtHits) {
        if (builtHits >= CONFIG.stage5BuiltHits.get()) return 5;
        if (builtHits >= CONFIG.stage4BuiltHits.get()) return 4;
        if (builtHits >= CONFIG.stage3BuiltHits.get()) return 3;
        if (builtHits >= CONFIG.stage2BuiltHits.get()) return 2;
        if (builtHits >= 1) return 1;
        return 0;
    }

    /**
     * Applies the same configured thresholds to the count of hits taken.
     */
    private static int stageFromTaken(int takenHits) {
        if (takenHits >= CONFIG.stage5BuiltHits.get()) return 5;
        if (takenHits >= CONFIG.stage4BuiltHits.get()) return 4;
        if (takenHits >= CONFIG.stage3BuiltHits.get()) return 3;
        if (takenHits >= CONFIG.stage2BuiltHits.get()) return 2;
        if (takenHits >= 1) return 1;
        return 0;
    }

    /**
     * A key with no stored stage reads as 0.
     */
    private static int getLearnedStage(ServerPlayer player, String rawKey) {
        CompoundTag root = root(player);
        CompoundTag ls = root.getCompound(PD_LEARNED_STAGE);
        return ls.getInt(rawKey);
    }

    private static void setLearnedStage(ServerPlayer player, String rawKey, int stage) {
        CompoundTag root = root(player);
        CompoundTag ls = root.getCompound(PD_LEARNED_STAGE);
        ls.putInt(rawKey, stage);
        root.put(PD_LEARNED_STAGE, ls);
    }

    /**
     * Lowercased damage message id; a throwing call, null or blank id becomes "unknown", which
     * buckets as physical.
     */
    private static String rawDamageKey(DamageSource source) {
        String msgId;
        try {
            msgId = source.getMsgId();
        } catch (Throwable t) {
            msgId = "unknown";
        }
        if (msgId == null || msgId.isBlank()) msgId = "unknown";
        return msgId.toLowerCase(Locale.ROOT);
    }

    /**
     * Substring checks run in order and the first match wins. Examples: "lightning_bolt" contains
     * "light" but is excluded there and ends up as electricity; "dark_flame" becomes darkness
     * because "dark" is tested before "flame"; a key matching nothing falls to physical.
     */
    private static String bucketFromRaw(String rawKeyLower) {
        String key = rawKeyLower;

        if (key.contains("susanoo")) return "susanoo";

        if (key.contains("cook") || key.contains("cooked")) return "cook";

        if (key.contains("sever")) return "severance";
        if (key.contains("spatial")) return "spatial";
        if (key.contains("spirit")) return "spiritual";

        if (key.contains("gravity")) return "gravity";
        if (key.contains("holy")) return "holy";
        if (key.contains("dark")) return "darkness";
        if (key.contains("light") && !key.contains("lightning")) return "light";
        if (key.contains("magic")) return "magic";

        if (key.contains("fire") || key.contains("flame")) return "fire";
        if (key.contains("cold") || key.contains("frost")) return "cold";
        if (key.contains("water")) return "water";
        if (key.contains("wind")) return "wind";
        if (key.contains("earth")) return "earth";

        if (key.contains("electric") || key.contains("lightning")) return "electricity";

        if (key.contains("poison")) return "poison";
        if (key.contains("corrosion") || key.contains("acid")) return "corrosion";

        if (key.contains("pierce")) return "pierce";

        return "physical";
    }

    /**
     * The susanoo, cook and severance buckets have no case and return null, so they never grant
     * nullification and use the plain stage-5 multiplier.
     */
    private static ResistPair resolveResistPair(String bucket) {
        return switch (bucket) {
            case "fire" -> new ResistPair(ResistanceSkills.FLAME_ATTACK_RESISTANCE.getId(), ResistanceSkills.FLAME_ATTACK_NULLIFICATION.getId());
            case "cold" -> new ResistPair(ResistanceSkills.COLD_RESISTANCE.getId(), ResistanceSkills.COLD_NULLIFICATION.getId());
            case "water" -> new ResistPair(ResistanceSkills.WATER_ATTACK_RESISTANCE.getId(), ResistanceSkills.WATER_ATTACK_NULLIFICATION.getId());
            case "wind" -> new ResistPair(ResistanceSkills.WIND_ATTACK_RESISTANCE.getId(), ResistanceSkills.WIND_ATTACK_NULLIFICATION.getId());
            case "earth" -> new ResistPair(ResistanceSkills.EARTH_ATTACK_RESISTANCE.getId(), ResistanceSkills.EARTH_ATTACK_NULLIFICATION.getId());
            case "electricity" -> new ResistPair(ResistanceSkills.ELECTRICITY_RESISTANCE.getId(), ResistanceSkills.ELECTRICITY_NULLIFICATION.getId());

            case "physical" -> new ResistPair(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.getId(), ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.getId());
            case "pierce" -> new ResistPair(ResistanceSkills.PIERCE_RESISTANCE.getId(), ResistanceSkills.PIERCE_NULLIFICATION.getId());
            case "poison" -> new ResistPair(ResistanceSkills.POISON_RESISTANCE.getId(), ResistanceSkills.POISON_NULLIFICATION.getId());
            case "corrosion" -> new ResistPair(ResistanceSkills.CORROSION_RESISTANCE.getId(), ResistanceSkills.CORROSION_NULLIFICATION.getId());

            case "gravity" -> new ResistPair(ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.getId(), ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.getId());
            case "holy" -> new ResistPair(ResistanceSkills.HOLY_ATTACK_RESISTANCE.getId(), ResistanceSkills.HOLY_ATTACK_NULLIFICATION.getId());
            case "darkness" -> new ResistPair(ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.getId(), ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.getId());
            case "light" -> new ResistPair(ResistanceSkills.LIGHT_ATTACK_RESISTANCE.getId(), ResistanceSkills.LIGHT_ATTACK_NULLIFICATION.getId());
            case "magic" -> new ResistPair(ResistanceSkills.MAGIC_RESISTANCE.getId(), ResistanceSkills.MAGIC_NULLIFICATION.getId());

            case "spatial" -> new ResistPair(ResistanceSkills.SPATIAL_ATTACK_RESISTANCE.getId(), ResistanceSkills.SPATIAL_ATTACK_NULLIFICATION.getId());
            case "spiritual" -> new ResistPair(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.getId(), ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.getId());

            default -> null;
        };
    }

    private record ResistPair(ResourceLocation resistanceId, ResourceLocation nullificationId) {
    }

    /**
     * Does nothing when the id is not registered or the player already has the skill; any
     * exception while learning is swallowed.
     */
    private static void learnIfMissing(ServerPlayer player, ResourceLocation skillId) {
        try {
            var skill = SkillAPI.getSkillRegistry().get(skillId);
            if (skill == null) return;

            if (!SkillUtils.hasSkill(player, skill)) {
                SkillHelper.learnSkill(player, new TensuraSkillInstance(skill));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only resolved effects are cached, so an id that fails to resolve is looked up again on each
     * call.
     */
    private static final Map<String, MobEffect> EFFECT_CACHE = new ConcurrentHashMap<>();

    private static MobEffect resolveEffectCached(String idStr) {
        MobEffect m = EFFECT_CACHE.get(idStr);
        if (m != null) return m;
        m = resolveEffect(idStr);
        if (m != null) EFFECT_CACHE.put(idStr, m);
        return m;
    }

    /**
     * A malformed id makes ResourceLocation.parse throw, which is turned into null.
     */
    private static MobEffect resolveEffect(String idStr) {
        try {
            ResourceLocation id = ResourceLocation.parse(idStr);
            return BuiltInRegistries.MOB_EFFECT.get(id);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Creates and stores an empty root on first use; getCompound returns the stored compound, so
     * edits made by callers persist in the player's data.
     */
    private static CompoundTag root(ServerPlayer player) {
        CompoundTag pd = player.getPersistentData();
        if (!pd.contains(PD_ROOT)) pd.put(PD_ROOT, new CompoundTag());
        return pd.getCompound(PD_ROOT);
    }

    /**
     * Unlike root(), it never writes to the player's data and returns a detached empty compound
     * when there is nothing stored.
     */
    private static CompoundTag getRootOrEmpty(ServerPlayer player) {
        CompoundTag pd = player.getPersistentData();
        if (!pd.contains(PD_ROOT)) return new CompoundTag();
        try {
            return pd.getCompound(PD_ROOT);
        } catch (Throwable t) {
            return new CompoundTag();
        }
    }

    /**
     * Trims each string, drops empty ones and keeps the first occurrence in order. Example: [" a",
     * "b", "a", ""] becomes ["a", "b"].
     */
    private static ListTag sanitizeStringList(ListTag in) {
        LinkedHashSet<String> uniq = new LinkedHashSet<>();
        for (int i = 0; i < in.size(); i++) {
            String s;
            try {
                s = in.getString(i);
            } catch (Throwable t) {
                continue;
            }
            if (s == null) continue;
            s = s.trim();
            if (s.isEmpty()) continue;
            uniq.add(s);
        }
        ListTag out = new ListTag();
        for (String s : uniq) out.add(StringTag.valueOf(s));
        return out;
    }

    /**
     * Exact, case-sensitive comparison, which is why damage keys are lowercased before being
     * stored or looked up.
     */
    private static boolean containsString(ListTag list, String value) {
        for (int i = 0; i < list.size(); i++) {
            if (value.equals(list.getString(i))) return true;
        }
        return false;
    }

    /**
     * Walks backwards so removing an element does not shift indexes still to be visited; every
     * copy of the value is removed.
     */
    private static void removeString(ListTag list, String value) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (value.equals(list.getString(i))) list.remove(i);
        }
    }

    /**
     * Searches the main inventory, armor and offhand slots of the player only.
     */
    private static boolean hasBladeAnywhere(ServerPlayer player) {
        for (ItemStack s : player.getInventory().items) if (BladeUtil.isBlade(s)) return true;
        for (ItemStack s : player.getInventory().armor) if (BladeUtil.isBlade(s)) return true;
        for (ItemStack s : player.getInventory().offhand) if (BladeUtil.isBlade(s)) return true;
        return false;
    }

    /**
     * Example with base 10, one extra percent per 5 hits and 23 hits taken: integer division adds
     * 4, giving 14, then capped at the mastered or unmastered maximum.
     */
    private static int getDamageReduction(ServerPlayer player, String rawKey, boolean mastered) {
        int max = mastered
                ? CONFIG.maxDamageReductionMasteredPercent.get()
                : CONFIG.maxDamageReductionUnmasteredPercent.get();

        int taken = getTakenHits(player, rawKey);
        int value = CONFIG.baseDamageReductionPercent.get()
                + (taken / CONFIG.hitsPerExtraReductionPercent.get());

        if (value > max) value = max;
        return value;
    }

    private static int getTakenHits(ServerPlayer player, String rawKey) {
        CompoundTag r = root(player);
        CompoundTag taken = r.getCompound(PD_TAKEN);
        return Math.max(0, taken.getInt(rawKey));
    }

    /**
     * Stages 2 to 4 use their configured multipliers; stage 5 uses the Tensura multiplier when the
     * key's bucket has a resistance pair and the plain one otherwise; stage 1 and anything else
     * give 1.0.
     */
    private static float getOutgoingStageDamageMultiplier(String rawKey, int stage) {
        String bucket = bucketFromRaw(rawKey);
        boolean shouldScale = resolveResistPair(bucket) != null;

        return switch (stage) {
            case 2 -> CONFIG.stage2DamageMultiplier.get().floatValue();
            case 3 -> CONFIG.stage3DamageMultiplier.get().floatValue();
            case 4 -> CONFIG.stage4DamageMultiplier.get().floatValue();
            case 5 -> shouldScale
                    ? CONFIG.stage5TensuraDamageMultiplier.get().floatValue()
                    : CONFIG.stage5DamageMultiplier.get().floatValue();
            default -> 1.0f;
        };
    }

    private static void applyOutgoingStageDisruption(LivingEntity victim, int stage) {
        if (stage < 4) return;
    }

    /**
     * Blade helpers: a blade is recognised only by the boolean flag in its custom data, not by the
     * item type.
     */
    public static final class BladeUtil {
        private BladeUtil() {
        }

        /**
         * A stack without custom data reads as an empty tag, so the flag is false.
         */
        public static boolean isBlade(ItemStack stack) {
            CompoundTag data = getCustomData(stack);
            return data.getBoolean(TAG_BLADE);
        }

        public static ItemStack createBladeStack(ServerPlayer player, boolean mastered) {
            // Sets the flag first and writes it back, then enchants and names the stack.
            ItemStack stack = new ItemStack(TenaddexItems.EXTERMINATION_BLADE.get());

            CompoundTag data = getCustomData(stack);
            data.putBoolean(TAG_BLADE, true);
            setCustomData(stack, data);

            applyBladeEnchantments(player, stack, mastered);
            stack.set(DataComponents.CUSTOM_NAME, Component.literal("Extermination Blade").withStyle(ChatFormatting.LIGHT_PURPLE));

            return stack;
        }

        /**
         * Each enchantment is applied only when it resolves for the player's level and its
         * configured level is above zero; severance, tsukumogami and soul eater take their
         * mastered level when mastered.
         */
        private static void applyBladeEnchantments(ServerPlayer player, ItemStack stack, boolean mastered) {
            var severance = TensuraEnchantmentHelper.getEnchantment(player.level(), TensuraEnchantments.SEVERANCE);
            var tsukumogami = TensuraEnchantmentHelper.getEnchantment(player.level(), TensuraEnchantments.TSUKUMOGAMI);
            var unbreaking = TensuraEnchantmentHelper.getEnchantment(player.level(), Enchantments.UNBREAKING);
            var sharpness = TensuraEnchantmentHelper.getEnchantment(player.level(), Enchantments.SHARPNESS);
            var deadEndRainbow = TensuraEnchantmentHelper.getEnchantment(player.level(), TensuraEnchantments.DEAD_END_RAINBOW);
            var soulEater = TensuraEnchantmentHelper.getEnchantment(player.level(), TensuraEnchantments.SOUL_EATER);
            var energySteal = TensuraEnchantmentHelper.getEnchantment(player.level(), TensuraEnchantments.ENERGY_STEAL);
            var holyWeapon = TensuraEnchantmentHelper.getEnchantment(player.level(), TensuraEnchantments.HOLY_WEAPON);
            var holyCoat = TensuraEnchantmentHelper.getEnchantment(player.level(), TensuraEnchantments.HOLY_COAT);

            if (severance != null && level(mastered, CONFIG.severanceBladeLevel.get(), CONFIG.severanceBladeLevelMastered.get()) > 0) {
                stack.enchant(severance, level(mastered, CONFIG.severanceBladeLevel.get(), CONFIG.severanceBladeLevelMastered.get()));
            }
            if (tsukumogami != null && level(mastered, CONFIG.tsukumogamiLevel.get(), CONFIG.tsukumogamiLevelMastered.get()) > 0) {
                stack.enchant(tsukumogami, level(mastered, CONFIG.tsukumogamiLevel.get(), CONFIG.tsukumogamiLevelMastered.get()));
            }
            if (unbreaking != null && CONFIG.unbreakingLevel.get() > 0) {
                stack.enchant(unbreaking, CONFIG.unbreakingLevel.get());
            }
            if (sharpness != null && CONFIG.sharpnessLevel.get() > 0) {
                stack.enchant(sharpness, CONFIG.sharpnessLevel.get());
            }
            if (deadEndRainbow != null && CONFIG.deadEndRainbowLevel.get() > 0) {
                stack.enchant(deadEndRainbow, CONFIG.deadEndRainbowLevel.get());
            }
            if (soulEater != null && level(mastered, CONFIG.soulEaterLevel.get(), CONFIG.soulEaterLevelMastered.get()) > 0) {
                stack.enchant(soulEater, level(mastered, CONFIG.soulEaterLevel.get(), CONFIG.soulEaterLevelMastered.get()));
            }
            if (energySteal != null && CONFIG.energyStealLevel.get() > 0) {
                stack.enchant(energySteal, CONFIG.energyStealLevel.get());
            }
            if (holyWeapon != null && CONFIG.holyWeaponLevel.get() > 0) {
                stack.enchant(holyWeapon, CONFIG.holyWeaponLevel.get());
            }
            if (holyCoat != null && CONFIG.holyCoatLevel.get() > 0) {
                stack.enchant(holyCoat, CONFIG.holyCoatLevel.get());
            }
        }

        /**
         * Picks the mastered value when mastered, else the base value.
         */
        private static int level(boolean mastered, int base, int masteredValue) {
            return mastered ? masteredValue : base;
        }

        /**
         * copyTag returns a copy, so changes only reach the stack through setCustomData.
         */
        private static CompoundTag getCustomData(ItemStack stack) {
            CustomData cd = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
            return cd.copyTag();
        }

        /**
         * An empty tag removes the component instead of storing an empty one.
         */
        private static void setCustomData(ItemStack stack, CompoundTag tag) {
            if (tag.isEmpty()) {
                stack.remove(DataComponents.CUSTOM_DATA);
            } else {
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            }
        }
    }
}
